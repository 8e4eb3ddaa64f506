/*
 * Checks calls the app makes outside its screens: the ad banner on each activity and the periodic
 * fullscreen-ad load, the image download task, the crash description, cookie handling in
 * Connection, the zipped database download with progress, toast throttling, cubic easing, and the
 * line-splitting output stream. The cookie and zip tests each run their own HttpServer on an
 * ephemeral loopback port (port 0) and stop it in a finally block, so a failed assertion does not
 * leave it running. The image test instead uses the URL served at AppHost.SITE_PORT after
 * AppHost.site().
 */
package com.telderel.wallpapershd;

import static com.telderel.wallpapershd.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import com.revmob.ads.banner.RevMobBanner;
import com.sun.net.httpserver.HttpServer;
import com.telderel.common.Cubic;
import com.telderel.common.CustomStringOutputStream;
import com.telderel.library.utils.Connection;
import com.telderel.library.utils.ToastHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void everyScreenShowsTheBannerAndEveryThirdResumeLoadsAFullscreenAd() throws Exception {
        Activity main = AppHost.start();
        // The banner must be the first child of ads_layout, both on the main screen and on the
        // image grid.
        assertTrue(((ViewGroup) main.findViewById(R.id.ads_layout)).getChildAt(0) instanceof RevMobBanner);
        ActivityController<ImagesGridActivity> grid = Robolectric.buildActivity(ImagesGridActivity.class,
                new Intent(mApp, ImagesGridActivity.class).putExtra("cat_id", 1)).setup();
        assertTrue(((ViewGroup) grid.get().findViewById(R.id.ads_layout)).getChildAt(0) instanceof RevMobBanner);

        // The baseline is taken after setup(), so only the resumes below count. Six pause/resume
        // cycles with a load on every third resume give 6 / 3 = 2 loads. The fullscreen ad's
        // load() answers each one with onRevMobAdNotReceived, and the test expects one
        // BaseActivity log entry per answer.
        int before = ShadowLog.getLogsForTag("BaseActivity").size();
        for (int i = 0; i < 6; i++)
            grid.pause().resume();
        assertEquals("two loads, each answered by no ad", 2, ShadowLog.getLogsForTag("BaseActivity").size() - before);
    }

    @Test
    public void loadImageTaskDownloadsAndDecodesDownsampledOrGivesNull() throws Exception {
        AppHost.site();
        String file = new File(mApp.getCacheDir(), "big.png").getPath();
        String url = "http://localhost:" + AppHost.SITE_PORT + "/img/wall2_2160x1920.png";

        // get() blocks until the task finishes. The image is 2160 pixels wide and comes back
        // narrower, so it is decoded downsampled.
        Bitmap bitmap = new LoadImageUtils.LoadImageTask(mApp, true, null, null).execute(url, file).get();
        assertNotNull(bitmap);
        assertTrue(bitmap.getWidth() < 2160);
        // With the URL but no target file path, the task yields null, as it does for a URL the
        // site does not serve.
        assertNull(new LoadImageUtils.LoadImageTask(mApp, true, null, null).execute(url).get());
        assertNull(new LoadImageUtils.LoadImageTask(mApp, true, null, null).execute(url + "_missing", file).get());
    }

    @Test
    public void theCrashDescriptionHoldsDeviceThreadAndTheWholeTrace() {
        // The exception has a cause, so the description must contain the whole chain, including
        // the "Caused by:" line, along with the device model, the API level and the thread name.
        String description = new AnalyticsExceptionParser(mApp).getDescription("worker",
                new RuntimeException("outer", new IllegalStateException("inner")));

        assertTrue(description.contains("model=" + Build.MODEL));
        assertTrue(description.contains("API:" + Build.VERSION.SDK_INT));
        assertTrue(description.contains("Thread: worker"));
        assertTrue(description.contains("Caused by: java.lang.IllegalStateException: inner"));
    }

    @Test
    public void theStoredCookieGoesWithLaterRequestsUntilAnotherIsGiven() throws Exception {
        // Holds the Cookie header of each request in arrival order, or null where none was sent.
        List<String> sent = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            sent.add(exchange.getRequestHeaders().getFirst("Cookie"));
            if (exchange.getRequestURI().getPath().equals("/login"))
                exchange.getResponseHeaders().add("Set-Cookie", "session=42");
            // The declared length of 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            File file = new File(mApp.getCacheDir(), "page");
            WallpapershdApplication app = (WallpapershdApplication) mApp;

            // initCookie and loadDataToFile each make one request, so the server records login,
            // page, nocookie, page. Indexes 1 and 3 are the two page requests; both carry
            // session=42 because the /nocookie response set no new cookie.
            app.initCookie(base + "/login");
            assertTrue(Connection.loadDataToFile(Connection.getClient(), base + "/page", file));
            app.initCookie(base + "/nocookie");
            assertTrue(Connection.loadDataToFile(Connection.getClient(), base + "/page", file));

            assertEquals("session=42", sent.get(1));
            assertEquals("session=42", sent.get(3));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theZippedDatabaseIsDownloadedWithProgressAndUnpacked() throws Exception {
        // 50000 identical bytes are zipped as a single entry, so the download is much smaller than
        // the unpacked file.
        byte[] db = new byte[50000];
        java.util.Arrays.fill(db, (byte) 7);
        File zip = new File(mApp.getCacheDir(), "db.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("wallpapershd.db"));
            out.write(db);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /db.zip has a handler, so HttpServer answers any other path, such as /missing.zip,
        // with 404.
        server.createContext("/db.zip", exchange -> {
            byte[] body = java.nio.file.Files.readAllBytes(zip.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            String path = new File(mApp.getCacheDir(), "loaded.db").getPath();
            List<Integer> progress = new ArrayList<>();
            // Records each reported percent; getSize gives the zip's length on disk, not the
            // unpacked 50000.
            Connection.ILoadProgress listener = new Connection.ILoadProgress() {
                public void onProgress(int percent) {
                    progress.add(percent);
                }

                public int getSize() {
                    return (int) zip.length();
                }
            };

            // After unpacking, the file must hold all 50000 bytes, the path + "_tmp" file must be
            // gone, and the last reported progress must be 100.
            assertTrue(Connection.loadZipUrlToFile(base + "/db.zip", path, listener));
            assertEquals(db.length, new File(path).length());
            assertFalse(new File(path + "_tmp").exists());
            assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
            try {
                // A 404 must raise IOException rather than return false.
                Connection.loadZipUrlToFile(base + "/missing.zip", path, listener);
                throw new AssertionError("a 404 is a failure");
            } catch (java.io.IOException expected) {
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void toastsUseTheCustomLayoutAndSkipTheSameMessageWithinTenSeconds() throws Exception {
        int shown = ShadowToast.shownToastCount();
        // The same message twice in a row produces only one toast; idle() runs the queued work
        // before the count is read.
        ToastHelper.showToastText(mApp, R.string.wallpaper_set_error);
        ToastHelper.showToastText(mApp, R.string.wallpaper_set_error);
        idle();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(mApp.getString(R.string.wallpaper_set_error), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.txt_custom_toast)).getText().toString());

        // A different message is not held back by the ten-second rule.
        ToastHelper.showToastText(mApp, R.string.toast_wallpaper_set);
        idle();
        assertEquals("another message shows at once", shown + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void easeOutGoesFromStartToStartPlusEnd() {
        // easeOut(t, start, change, duration): at t = 0 it gives 10, and at t = 2 = duration it
        // gives 10 + 5 = 15.
        assertEquals(10f, Cubic.easeOut(0, 10, 5, 2), 1e-6f);
        assertEquals(15f, Cubic.easeOut(2, 10, 5, 2), 1e-6f);
    }

    @Test
    public void theStreamGivesBackItsTextLineByLineAnEmptyFirstLineIncluded() throws Exception {
        CustomStringOutputStream out = new CustomStringOutputStream();
        // The text has a leading newline and a trailing one: the reader must yield an empty first
        // line, and the trailing newline must not add an empty last line.
        out.write("\nfirst\nsecond\n".getBytes());
        List<String> lines = new ArrayList<>();
        while (out.hasNextLine())
            lines.add(out.nextLine());
        assertEquals(java.util.Arrays.asList("", "first", "second"), lines);
    }
}
