/*
 * Opens the settings screen from the main screen and changes preferences by calling their change
 * listeners, then reads the results back through AlarmReceiver's static getters. It checks that
 * choosing an interval schedules an alarm, that switching mode swaps the interval choices and
 * keeps a separate interval for each mode, that one mode disables the interval, and that reopening
 * the screen shows the stored values.
 */
package com.telderel.wallpapershd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicking layout_settings starts the settings activity, and AppHost.next(main) returns the
     * activity that main started.
     */
    private static PreferenceActivity open() throws Exception {
        Activity main = AppHost.start();
        main.findViewById(R.id.layout_settings).performClick();
        return (PreferenceActivity) AppHost.next(main);
    }

    /** What the screen does when the user picks a value. */
    private static void choose(Preference preference, Object value) {
        // Only the listener is called; nothing calls setValue or setChecked here, so the later
        // checks that a value changed show the listener itself stores it.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsStoreWiFiOnlyTheModeAndAnIntervalPerMode() throws Exception {
        PreferenceActivity settings = open();
        CheckBoxPreference wifi = (CheckBoxPreference) settings.findPreference("wifi_only");
        ListPreference mode = (ListPreference) settings.findPreference("mode");
        ListPreference interval = (ListPreference) settings.findPreference("interval");
        AlarmManager am = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);

        assertFalse(wifi.isChecked());
        choose(wifi, true);
        assertTrue(wifi.isChecked());
        assertTrue(AlarmReceiver.isWiFiOnly(settings));

        // Default mode is "1" and default interval "60000" before anything is chosen.
        assertEquals("1", mode.getValue());
        assertEquals("60000", interval.getValue());
        choose(interval, "900000");
        assertEquals(900000, AlarmReceiver.getTimeInterval(settings));
        assertNotNull("choosing a time interval schedules the alarm", shadowOf(am).peekNextScheduledAlarm());

        choose(mode, "2");
        assertEquals(AlarmReceiver.MODE_SCREEN, AlarmReceiver.getMode(settings));
        // In mode 2 the interval list offers the screen_intervals_int values and shows "5",
        // instead of the time values.
        assertEquals(Arrays.asList(settings.getResources().getStringArray(R.array.screen_intervals_int)),
                Arrays.asList(interval.getEntryValues()));
        assertEquals("5", interval.getValue());
        choose(interval, "10");
        // Choosing "10" in screen mode is stored as the screen interval, while the earlier 900000
        // time interval stays unchanged.
        assertEquals(10, AlarmReceiver.getScreenInterval(settings));
        assertEquals(900000, AlarmReceiver.getTimeInterval(settings));

        choose(mode, "3");
        // Mode "3" disables the interval choice.
        assertFalse(interval.isEnabled());

        // A fresh settings screen must show the checked Wi-Fi box and mode "3" stored earlier.
        PreferenceActivity again = open();
        assertTrue("the stored value is shown", ((CheckBoxPreference) again.findPreference("wifi_only")).isChecked());
        assertEquals("3", ((ListPreference) again.findPreference("mode")).getValue());
    }
}
