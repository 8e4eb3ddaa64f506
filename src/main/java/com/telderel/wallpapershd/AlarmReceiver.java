/*
 * Changes the device wallpaper by cycling through favorite images on a one-shot AlarmManager
 * broadcast, and keeps the settings for that cycling in one private SharedPreferences file.
 * onReceive, when the stored mode is the alarm mode, starts actionOnAlarm on a background thread
 * and rearms the alarm through setNextAlarm, so each firing schedules the next one. actionOnAlarm
 * reads the last set path, walks the favorites cursor to the entry after it, resolves previews to
 * downloaded full-size files through getWallpaperForPreview, and hands the path to setWallpaper,
 * which records it for the next round. update and updateFavorite are startup helpers: one wipes
 * leftover files when no version is stored, the other seeds an empty favorites list.
 */
package com.telderel.wallpapershd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telderel.library.utils.CryptoHelper;
import com.telderel.library.utils.FileLoader;
import com.telderel.library.utils.ToastHelper;
import com.telderel.wallpapershd.database.DataBaseHelper;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.Favorite;
import com.telderel.wallpapershd.database.ImageWallpaper;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.telderel.wallpapershd.ACTION_ALARM";
    public static final String ACTION_DEFAULT = "com.telderel.wallpapershd.ACTION_DEFAULT";
    private static final String TAG = "AlarmReceiver";
    private static final int ONE_SECOND_TIME = 1000;
    private static final String PREF_NAME = "com.telderel.wallpapershd._prefs";
    public static final int MODE_ALARM = 1;
    public static final int MODE_SCREEN = 2;
    public static final int MODE_NONE = 3;
    private static final String WIFI_ONLY = "wifi_only";
    private final static String MODE = "working_mode";
    private final static String TIME_INTERVAL = "time_interval";
    private final static String SCREEN_INTERVAL = "screen_interval";
    private final static String SCREEN_CNT_OFF = "screen_cnt_off";
    private final static String LAST_TIME_SET_WALL = "last_time_wall";
    private final static String LAST_PATH = "path";
    private final static String LAST_IMG_PREVIEW_ID = "last_preview_id";
    private final static String LAST_IMG_ID = "last_img_id";
    /**
     * Created lazily by setNextAlarm and reused so that cancel and set always target the same
     * broadcast; while it is still null in this process, clearAlarm does nothing.
     */
    private  static PendingIntent sPendingIntent;
    private static final String VERSION_PREV = "prev_version_code";
    private static final int DAY_MILLIS = 24 * 3600 * ONE_SECOND_TIME;
    private static final CryptoHelper sCryptoHelper = new CryptoHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        // In MODE_SCREEN or MODE_NONE the broadcast is ignored and no new alarm is set, so the
        // alarm chain stops here.
        if (getMode(context) == MODE_ALARM) {
            actionOnAlarm(context);
            setNextAlarm(context);
        }
    }

    /**
     * cancel before set replaces any pending alarm rather than adding a second one.
     * ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device; with
     * an interval of 3,600,000 the receiver fires one hour of elapsed time later.
     */
    public static synchronized void setNextAlarm(Context context) {
        if(sPendingIntent == null) {
            Intent intent = new Intent(ACTION);
            intent.setComponent(new ComponentName(context.getPackageName(), AlarmReceiver.class.getCanonicalName()));
            // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same intent and makes
            // a fresh one.
            sPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                            Context.MODE_PRIVATE);
        int delay = p.getInt(TIME_INTERVAL, DAY_MILLIS);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sPendingIntent);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, sPendingIntent);
        Log.i(TAG, "setNextAlarm " + context + " ms delay = " + delay);
    }

    public static void update(Context context) {
        try {
            SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // -1 is the marker that no version code has ever been written.
            int versionCur = p.getInt(VERSION_PREV, -1);
            // No stored version yet: wipe caches and database files left by older installs
            if(versionCur == -1) {
                // Read before anything is deleted, so the toast reflects whether a downloaded
                // database existed before the wipe.
                boolean isUpdated = DataBaseHelper.haveDownloadedDB(context);
                // clearDir deletes only files, so the directory tree itself is kept.
                File internal = new File("/data/data/" + context.getPackageName());
                if(internal.isDirectory() && internal.exists())
                    clearDir(internal);
                File external = new File("/mnt/sdcard/Android/data/"
                        + "com.telderel.wallpapershd" + "/cache/" + DataBaseHelper.DBNAME);
                // When the database path is a plain file rather than a directory, the file and its
                // "_tmp" sibling are deleted instead.
                if(external.isDirectory() && external.exists())
                    clearDir(external);
                else {
                    external.delete();
                    external = new File("/mnt/sdcard/Android/data/"
                            + "com.telderel.wallpapershd" + "/cache/" + DataBaseHelper.DBNAME + "_tmp");
                    external.delete();
                }
                if(isUpdated) {
                    ToastHelper.showToastText(context, R.string.update_complete_toast);
                }
            }
            // Storing the current versionCode makes later calls skip the wipe; if anything above
            // throws, the catch skips this store and the wipe runs again on the next call.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            int version = pi.versionCode;
            p.edit().putInt(VERSION_PREV, version).commit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateFavorite(Context context) {
        try {
            // Without a downloaded database there are no images to seed a favorite from.
            if(!DataBaseHelper.haveDownloadedDB(context)) {
                return;
            }
            Cursor c = context.getContentResolver().query(DatabaseProvider.FAVORITE_URI,
                    null, null, null, null);
            // No favorites yet: add the first image and make it the wallpaper
            if(c != null && c.getCount() == 0) {
                Cursor imgCursor = context.getContentResolver().query(DatabaseProvider.IMAGE_URI,
                        null, null, null, null);
                if(imgCursor != null && imgCursor.moveToFirst() &&  imgCursor.getCount() > 0) {
                    ImageWallpaper preview = new ImageWallpaper(imgCursor, new CryptoHelper());
                    Favorite f = new Favorite(preview.getIdCategory(), preview.getId());
                    Favorite.insertFavorite(context, f);
                    ImageWallpaper img = ImageWallpaper.getImageToScreen(context, preview, true);
                    final WallpapershdApplication app = (WallpapershdApplication)context.getApplicationContext();
                    FileLoader fl = app.getFileLoader();
                    // The full-size file download starts here, while the wallpaper below is set
                    // from the preview. A preview with no full-size image has none to load.
                    if (img != null) {
                        String filePath = FileLoader.getFilePathByUrl(context, img.getUrl());
                        fl.loadFile(img.getUrl(), filePath, null, null);
                    }
                    // Decoding and setting the bitmap runs on its own thread so the caller is not
                    // held up by it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HDWallpaperService.setWallpaper(preview);
                        }
                    }).start();
                }
                if(imgCursor != null)
                    imgCursor.close();
            }
            if(c != null)
                c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: recurses into subdirectories and deletes files. listFiles returns null when the
     * directory cannot be read, and the resulting exception ends up in update's catch.
     */
    private static void clearDir(File dir) {
        File[] f = dir.listFiles();
        for(File cur : f) {
            if(cur.isDirectory())
                clearDir(cur);
            else
                cur.delete();
        }
    }
    /**
     * Cancels only the PendingIntent held in this process.
     */
    public static void clearAlarm(Context context) {
        if(sPendingIntent != null) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sPendingIntent);
        }
    }
    // Sets the favorite that follows the last used wallpaper, wrapping to the first one
    public static void actionOnAlarm(Context context) {
        // The whole walk runs on a new thread, so actionOnAlarm returns at once and onReceive
        // rearms the alarm without waiting for the wallpaper to change.
        Runnable alarm = new Runnable() {
            @Override
            public void run() {
                String lastFilePath = context.getSharedPreferences(PREF_NAME,
                        Context.MODE_PRIVATE).getString(LAST_PATH, null);
                lastFilePath = sCryptoHelper.decrypt(lastFilePath);
                Cursor c = context.getContentResolver().query(DatabaseProvider.FAVORITE_IMAGES_URI,
                        null, null, null, null);
                if(c != null && c.moveToFirst() &&  c.getCount() > 0) {
                    // With no recorded path the first favorite is set.
                    if(TextUtils.isEmpty(lastFilePath)) {
                        ImageWallpaper w = new ImageWallpaper(c, sCryptoHelper);
                        setWallpaper(context, w);
                    } else {
                        boolean isFind = false;
                        do {
                            ImageWallpaper wall = new ImageWallpaper(c, sCryptoHelper);
                            // Each entry is resolved the same way setWallpaper resolves it before
                            // storing the path, so the comparison matches what was stored; entries
                            // scanned before the match may start their own full-size downloads
                            // here.
                            wall = getWallpaperForPreview(context, wall);
                            String pathCur = FileLoader.getFilePathByUrl(context, wall.getUrl());
                            if (TextUtils.equals(pathCur, lastFilePath)) {
                                isFind = true;
                                // Example: favorites A, B, C with C last set; moveToNext fails, so
                                // the cursor wraps to A.
                                if (!c.moveToNext())
                                    c.moveToFirst();
                                wall = new ImageWallpaper(c, sCryptoHelper);
                                setWallpaper(context, wall);
                                break;
                            }
                        } while (c.moveToNext());
                        // The last path matches no current favorite, for example after it was
                        // removed, so the cycle restarts at the first one.
                        if (!isFind) {
                            c.moveToFirst();
                            ImageWallpaper w = new ImageWallpaper(c, sCryptoHelper);
                            setWallpaper(context, w);
                        }
                    }
                }
                if(c != null)
                    c.close();
            }
        };
        new Thread(alarm).start();

    }
    // Returns the full-size image for a preview if it is already downloaded, otherwise starts its download
    // (only over Wi-Fi when Wi-Fi only is set)
    public static ImageWallpaper getWallpaperForPreview(Context context,
    ImageWallpaper wall) {
        // Images that are not previews are returned unchanged.
        if(wall.isPreview()) {
            ImageWallpaper fullImage =
                    ImageWallpaper.getImageToScreen(context, wall, true);
            if(fullImage == null) {
                fullImage = ImageWallpaper.getImageToScreen(context, wall, false);
            }
            if (fullImage != null && !TextUtils.isEmpty(fullImage.getUrl())) {
                String tmpPath = FileLoader.getFilePathByUrl(context, fullImage.getUrl());
                File tmp = new File(tmpPath);
                // Only a file already on disk replaces the preview; otherwise the preview is
                // returned this time and the full-size file can be used on a later round once it
                // has loaded.
                if (tmp.exists()) {
                    wall = fullImage;
                } else if (!isWiFiOnly(context) || isWiFiConnection(context)) {
                    WallpapershdApplication app = (WallpapershdApplication)
                            context.getApplicationContext();
                    FileLoader fl = app.getFileLoader();
                    fl.loadFile(fullImage.getUrl(), FileLoader.getFilePathByUrl(context, fullImage.getUrl()),
                            null, null, FileLoader.FLAG_NODELETE);
                }
            }
        }
        return wall;
    }
    /**
     * Passes forceSetWall false, so an unchanged path is skipped: with a single favorite A that
     * was last set, actionOnAlarm wraps back to A and nothing is set.
     */
    private static void setWallpaper(Context context, ImageWallpaper wall) {
        wall = getWallpaperForPreview(context, wall);
        String path = FileLoader.getFilePathByUrl(context, wall.getUrl());
        setWallpaper(path, context, false);
    }

    /**
     * Sets the system wallpaper from the file and stores its path. Without forceSetWall, the file
     * that is already the last one set is not set again.
     */
    public synchronized static boolean setWallpaper(String imagePath, Context context, boolean forceSetWall) {
        // Compares against the decrypted stored path.
        if (!forceSetWall && TextUtils.equals(imagePath, getLastPath(context))) {
            return false;
        }
        // decodeFile returns null for a missing or undecodable file; then false is returned and
        // the stored path stays as it was.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            Log.e(TAG, "setWallpaper can't decode " + imagePath);
            return false;
        }
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            // The path is stored only after setBitmap succeeds.
            setLastPath(context, imagePath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public static boolean isWiFiConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // No active network yields false.
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
    public static boolean isWiFiOnly(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return p.getBoolean(WIFI_ONLY, false);
    }
    public static synchronized void setPrefWiFiOnly(boolean bValue, Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        p.edit().putBoolean(WIFI_ONLY, bValue).commit();
    }
    public static synchronized void setPrefMode(int value, Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        p.edit().putInt(MODE, value).commit();
    }

    /**
     * Routes the value to whichever mode is currently stored.
     */
    public static synchronized void setPrefInterval(int value, Context context) {
        setPrefInterval(value, getMode(context), context);
    }
    public static synchronized void setPrefInterval(int value, int mode, Context context) {
        Log.i(TAG, "setPrefInterval " + mode + " " + value + " " + context);
        // In alarm mode the value is milliseconds and the alarm is rearmed at once so the new
        // interval applies now; in screen mode it goes to a separate key, and any other mode
        // stores nothing.
        if(mode == MODE_ALARM) {
            SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            p.edit().putInt(TIME_INTERVAL, value).commit();
            setNextAlarm(context);
        } else if(mode == MODE_SCREEN) {
            SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            p.edit().putInt(SCREEN_INTERVAL, value).commit();
        }
    }
    public static synchronized int getTimeInterval(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        // Defaults to 60,000 ms here, while setNextAlarm defaults to DAY_MILLIS when the same key
        // is unset.
        return p.getInt(TIME_INTERVAL, 60 * ONE_SECOND_TIME);
    }
    public static synchronized int getScreenInterval(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return p.getInt(SCREEN_INTERVAL, 5);
    }
    public static synchronized int getScreenCount(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return p.getInt(SCREEN_CNT_OFF, 0);
    }
    public static synchronized void setScreenCount(Context context, int count) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        p.edit().putInt(SCREEN_CNT_OFF, count).commit();
    }
    public static synchronized int getMode(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        // Defaults to MODE_ALARM, so onReceive acts even before any mode is saved.
        return p.getInt(MODE, MODE_ALARM);
    }
    public static synchronized long getLastTime(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        // An unset value reads as the current elapsed time.
        return p.getLong(LAST_TIME_SET_WALL, SystemClock.elapsedRealtime());
    }
    public static synchronized void setLastTime(Context context, long timeSet) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        p.edit().putLong(LAST_TIME_SET_WALL, timeSet).commit();
    }
    public static synchronized String getLastPath(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        String path = p.getString(LAST_PATH, null);
        // Stored encrypted; a missing value is returned as null.
        if(path != null)
            return sCryptoHelper.decrypt(path);
        return path;
    }
    public static synchronized void setLastPath(Context context, String path) {
        // actionOnAlarm reads this same key and decrypts it directly instead of calling
        // getLastPath.
        String s = sCryptoHelper.encrypt(path);
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        p.edit().putString(LAST_PATH, s).commit();
    }
    public static synchronized void setIdImgPreview(Context context, ImageWallpaper preview) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        p.edit().putInt(LAST_IMG_PREVIEW_ID, preview.getId()).commit();
    }
    public static synchronized int getIdImgPreview(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        int res = p.getInt(LAST_IMG_PREVIEW_ID, 0);
        // 0 counts as unset and falls back to the first favorite's image id, so
        // Favorite.getFavorites must return at least one element here.
        if(res == 0) {
            res = Favorite.getFavorites(context)[0].getImageId();
        }
        return res;
    }
    public static synchronized void setIdImgWallpaper(Context context, ImageWallpaper img) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        p.edit().putInt(LAST_IMG_ID, img.getId()).commit();
    }
    public static synchronized int getIdImgWallpaper(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        // 0 when nothing has been stored.
        return p.getInt(LAST_IMG_ID, 0);
    }

    /**
     * Holds the most recently constructed instance; null until one is constructed.
     */
    private static AlarmReceiver sLastInstance;
    public AlarmReceiver() {
        super();
        sLastInstance = this;
    }
    public static AlarmReceiver getLastInstance() {
        return sLastInstance;
    }
}
