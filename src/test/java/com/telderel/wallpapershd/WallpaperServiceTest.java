/*
 * HDWallpaperService.setWallpaper reports whether a wallpaper engine took the image. It returns
 * false before the service has created an engine, true while an engine from onCreateEngine is
 * alive, and false again once that engine is destroyed.
 */
package com.telderel.wallpapershd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;

import com.telderel.wallpapershd.database.ImageWallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {

    @Test
    public void setWallpaperReachesTheEnginesTheServiceCreated() throws Exception {
        AppHost.start();
        // Image 1 is looked up with a null CryptoHelper.
        ImageWallpaper preview = ImageWallpaper.getImageById(RuntimeEnvironment.getApplication().getContentResolver(), 1, null);
        HDWallpaperService service = Robolectric.buildService(HDWallpaperService.class).create().get();
        assertFalse("no engine yet", HDWallpaperService.setWallpaper(preview));

        WallpaperService.Engine engine = service.onCreateEngine();
        try {
            assertTrue(HDWallpaperService.setWallpaper(preview));
        } finally {
            // The engine is destroyed even if the assertion fails; the check after it shows a
            // destroyed engine no longer receives the wallpaper.
            engine.onDestroy();
        }
        assertFalse(HDWallpaperService.setWallpaper(preview));
    }
}
