/*
 * Robolectric tests of the wallpaper rotation that AlarmReceiver runs over the favorites. Before
 * each test the app is started, which seeds one favorite, two more favorites are added, and stub
 * full-size images are copied into the cache at the paths FileLoader derives from their URLs, so
 * the rotation finds local files without any network. The last path that AlarmReceiver stores is
 * both the rotation's state and what the tests set and read back. Results are awaited with
 * waitFor, because the receiver does its work in the background.
 */
package com.telderel.wallpapershd;

import static com.telderel.wallpapershd.AppHost.idle;
import static com.telderel.wallpapershd.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telderel.library.utils.CryptoHelper;
import com.telderel.library.utils.FileLoader;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.Favorite;
import com.telderel.wallpapershd.database.ImageWallpaper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    /** The app started, favorites for the previews 1 (seeded), 2 and 3, their 640 x 470 files in the cache. */
    @Before
    public void favoritesWithFiles() throws Exception {
        // Starting the app fills the database and seeds the favorite for preview 1, which the
        // later favorites join.
        AppHost.start();
        Favorite.insertFavorite(mApp, new Favorite(5, 2));
        Favorite.insertFavorite(mApp, new Favorite(6, 3));
        // REPLACE_EXISTING keeps the copy from throwing FileAlreadyExistsException when the cache
        // file already exists.
        for (int i = 1; i <= 3; i++)
            Files.copy(Paths.get("stubs/site/img/wall" + i + "_640x470.png"), Paths.get(path("wall" + i + "_640x470.png")),
                    StandardCopyOption.REPLACE_EXISTING);
    }

    private String path(String name) {
        // The URL names the stub site's port, so the result is the same cache path the app
        // computes for the database's own entries.
        return FileLoader.getFilePathByUrl(mApp, "http://localhost:8765/img/" + name);
    }

    /** The files of the favorites, in the order the rotation reads them. */
    private List<String> favoritePaths() {
        List<String> paths = new ArrayList<>();
        // Each favorite preview is mapped through getWallpaperForPreview to its full-size image
        // and then to that image's cache path, giving the order the rotation is expected to
        // follow.
        Cursor c = mApp.getContentResolver().query(DatabaseProvider.FAVORITE_IMAGES_URI, null, null, null, null);
        while (c.moveToNext())
            paths.add(FileLoader.getFilePathByUrl(mApp,
                    AlarmReceiver.getWallpaperForPreview(mApp, new ImageWallpaper(c, new CryptoHelper())).getUrl()));
        c.close();
        return paths;
    }

    @Test
    public void theAlarmSetsTheFirstFavoriteAsWallpaperAndSchedulesTheNext() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        AlarmReceiver.setNextAlarm(mApp);

        // fireAlarm delivers the scheduled PendingIntent; with no last path stored, the rotation
        // should begin at the first favorite.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(waitFor(() -> AlarmReceiver.getLastPath(mApp) != null));

        assertEquals(favoritePaths().get(0), AlarmReceiver.getLastPath(mApp));
        assertNotNull(shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // A new alarm must exist after the first one fires, which shows that the receiver
        // schedules the next step itself.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theRotationWrapsRestartsOnAnUnknownPathAndKeepsTheWallpaperWithoutFavorites() throws Exception {
        List<String> paths = favoritePaths();
        assertEquals(3, paths.size());

        // Pointing the last path at the third and final file checks that the rotation wraps around
        // to the first.
        AlarmReceiver.setLastPath(mApp, paths.get(2));
        AlarmReceiver.actionOnAlarm(mApp);
        assertTrue("after C comes A", waitFor(() -> paths.get(0).equals(AlarmReceiver.getLastPath(mApp))));

        AlarmReceiver.setLastPath(mApp, "/removed.png");
        AlarmReceiver.actionOnAlarm(mApp);
        assertTrue("an unknown path starts at A", waitFor(() -> paths.get(0).equals(AlarmReceiver.getLastPath(mApp))));

        // Removing categories 4, 5 and 6 leaves no favorite at all, so the receiver has nothing to
        // rotate to.
        for (int category : new int[] {4, 5, 6})
            Favorite.removeFavorite(category, mApp);
        AlarmReceiver.setLastPath(mApp, paths.get(1));
        AlarmReceiver.actionOnAlarm(mApp);
        // waitFor cannot wait for something that should not happen, so a fixed 20 idle rounds give
        // any background work time to run before checking that the path is unchanged.
        for (int i = 0; i < 20; i++)
            idle();
        assertEquals(paths.get(1), AlarmReceiver.getLastPath(mApp));
    }

    @Test
    public void theAlarmDoesNothingOutsideTheTimeMode() throws Exception {
        // In screen mode, the alarm broadcast, here with a null intent, must not set any
        // wallpaper.
        AlarmReceiver.setPrefMode(AlarmReceiver.MODE_SCREEN, mApp);
        new AlarmReceiver().onReceive(mApp, null);
        for (int i = 0; i < 20; i++)
            idle();
        assertNull(AlarmReceiver.getLastPath(mApp));
    }

    @Test
    public void withWiFiOnlyTheFullSizeImageIsDownloadedOnlyOverWiFi() throws Exception {
        // The site serves the full-size image that the download needs; the file is deleted before
        // each network type so every round starts without it.
        AppHost.site();
        File full = new File(path("wall1_640x470.png"));
        ImageWallpaper preview = ImageWallpaper.getImageById(mApp.getContentResolver(), 1, null);
        AlarmReceiver.setPrefWiFiOnly(true, mApp);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            full.delete();
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                    true, NetworkInfo.State.CONNECTED));
            // While the full-size file is missing, the preview itself is returned. On mobile,
            // waitFor runs all 500 rounds and the file stays empty; on WiFi the file is
            // downloaded.
            assertTrue(AlarmReceiver.getWallpaperForPreview(mApp, preview).isPreview());
            assertEquals(type == ConnectivityManager.TYPE_WIFI, waitFor(() -> full.length() > 0));
        }
        // Once the WiFi download has finished, the full-size image is used instead of the preview.
        assertFalse(AlarmReceiver.getWallpaperForPreview(mApp, preview).isPreview());
    }
}
