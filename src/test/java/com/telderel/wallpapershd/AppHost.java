package com.telderel.wallpapershd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part: starts the launcher activity of the manifest, runs the main looper while the
 * app's background work goes on, reads screens, and serves stubs/site where the database points.
 */
final class AppHost {

    static final int SITE_PORT = 8765;
    private static HttpServer sSite;

    /** The launcher activity of the manifest, resumed, once its first-run work has ended. */
    static Activity start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        View load = activity.findViewById(R.id.progress_wait_main);
        waitFor(() -> load.getVisibility() != View.VISIBLE);
        idle();
        return activity;
    }

    /** Starts the activity that the given activity asked for last. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets background work go on for a moment, then runs what it posted to the main looper. */
    static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles until the condition holds, 500 rounds at most; returns the condition. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            idle();
        return condition.getAsBoolean();
    }

    /** The list that the main screen shows. */
    static ListView list(Activity main) {
        ListView list = main.findViewById(R.id.list_categories_main);
        return list.getVisibility() == View.VISIBLE ? list : main.findViewById(R.id.exlist_categories_main);
    }

    /** The texts of the rows as they are laid out, the header first. */
    static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i)));
        return rows;
    }

    static String text(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty())
                    sb.append(sb.length() > 0 ? " " : "").append(t);
            }
        return sb.toString();
    }

    /** Serves stubs/site on loopback at the port that the database's URLs name. */
    static synchronized HttpServer site() throws IOException {
        if (sSite == null) {
            try {
                sSite = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SITE_PORT), 0);
            } catch (BindException e) {
                return null; // served already by this run
            }
            sSite.createContext("/", exchange -> {
                Path file = Paths.get("stubs/site", exchange.getRequestURI().getPath());
                if (Files.isRegularFile(file)) {
                    byte[] body = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            sSite.start();
        }
        return sSite;
    }
}
