package com.telderel.wallpapershd;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (the Application from the manifest, then its MAIN/LAUNCHER
 * activity), runs the looper until the first-run work ends and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Activity activity = AppHost.start();
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.title_activity)).getText());
        if (activity.findViewById(R.id.layout_load_main).getVisibility() == View.VISIBLE)
            System.out.println("status: " + ((TextView) activity.findViewById(R.id.txt_load_status)).getText());
        for (String row : AppHost.rows(AppHost.list(activity)))
            System.out.println("row: " + row);
    }
}
