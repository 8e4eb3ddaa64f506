/*
 * Settings screen for the Wi-Fi-only flag, the update mode and the update interval, whose values
 * are all held through AlarmReceiver. onCreate loads each value from AlarmReceiver into its
 * preference. onPreferenceChange writes each change back through AlarmReceiver and returns false,
 * so the framework does not persist anything itself. The interval list's entries depend on the
 * mode and are rebuilt by updateIntervalList whenever the mode is set.
 */
package com.telderel.wallpapershd;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "SettingsActivity";

    private static final String KEY_WIFI = "wifi_only";
    private static final String KEY_MODE = "mode";
    private static final String KEY_INTERVAL = "interval";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        PreferenceScreen prefsScreen = getPreferenceScreen();

        CheckBoxPreference wifiPref = (CheckBoxPreference) prefsScreen.findPreference(KEY_WIFI);
        wifiPref.setOnPreferenceChangeListener(this);
        // The checkbox state comes from AlarmReceiver, not from the preference's own saved value.
        wifiPref.setChecked(AlarmReceiver.isWiFiOnly(this));

        int mode = AlarmReceiver.getMode(this);

        ListPreference modePref = (ListPreference) prefsScreen.findPreference(KEY_MODE);
        modePref.setOnPreferenceChangeListener(this);
        // ListPreference values are strings, so the resource entry values must be the decimal form
        // of the mode constants to match.
        modePref.setDefaultValue(String.valueOf(mode));
        modePref.setValue(String.valueOf(mode));

        ListPreference intervalPref = (ListPreference) getPreferenceScreen().findPreference(KEY_INTERVAL);
        intervalPref.setOnPreferenceChangeListener(this);
        // Fills the interval list for the current mode after its listener is in place.
        updateIntervalList(mode);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (TextUtils.equals(key, KEY_WIFI)) {
            // The cast assumes the checkbox delivers a Boolean.
            boolean val = (Boolean) newValue;
            AlarmReceiver.setPrefWiFiOnly(val, this);
            ((CheckBoxPreference) preference).setChecked(val);
        } else if (TextUtils.equals(key, KEY_MODE)) {
            // parseInt throws NumberFormatException if an entry value is not numeric.
            int mode = Integer.parseInt((String) newValue);
            // The mode is saved before the list is rebuilt, so updateIntervalList sees the new
            // mode.
            AlarmReceiver.setPrefMode(mode, this);
            updateIntervalList(mode);
            ((ListPreference) preference).setValue((String) newValue);
        } else if (TextUtils.equals(key, KEY_INTERVAL)) {
            int val = Integer.parseInt((String) newValue);
            // The interval is stored under whichever mode AlarmReceiver currently holds.
            int mode = AlarmReceiver.getMode(this);
            // MODE_NONE has no interval. The list is disabled instead, and nothing is stored.
            // Intervals are stored per mode.
            if (mode != AlarmReceiver.MODE_NONE) {
                AlarmReceiver.setPrefInterval(val, mode, this);
            } else {
                preference.setEnabled(false);
            }
            ((ListPreference) preference).setValue((String) newValue);
        }
        // Returning false stops the framework from applying the change itself. The value is stored
        // above and set on the preference explicitly.
        return false;
    }

    /**
     * MODE_ALARM offers time intervals and MODE_SCREEN screen intervals, each preselected from its
     * stored value. MODE_NONE disables the list. Any other mode leaves the list as it was.
     */
    private void updateIntervalList(int mode) {
        // Both the default and the current value come from the stored interval, so the selection
        // matches what AlarmReceiver holds.
        Log.i(TAG, "updateIntervalList " + mode);
        ListPreference listPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_INTERVAL);
        if (mode == AlarmReceiver.MODE_ALARM) {
            listPreference.setEnabled(true);
            listPreference.setEntries(R.array.time_intervals_string);
            listPreference.setEntryValues(R.array.time_intervals_int);
            listPreference.setDefaultValue(String.valueOf(AlarmReceiver.getTimeInterval(this)));
            listPreference.setValue(String.valueOf(AlarmReceiver.getTimeInterval(this)));
        } else if (mode == AlarmReceiver.MODE_SCREEN) {
            listPreference.setEnabled(true);
            listPreference.setEntries(R.array.screen_intervals_string);
            listPreference.setEntryValues(R.array.screen_intervals_int);
            listPreference.setDefaultValue(String.valueOf(AlarmReceiver.getScreenInterval(this)));
            listPreference.setValue(String.valueOf(AlarmReceiver.getScreenInterval(this)));
        } else if (mode == AlarmReceiver.MODE_NONE) {
            listPreference.setEnabled(false);
        }

    }
}
