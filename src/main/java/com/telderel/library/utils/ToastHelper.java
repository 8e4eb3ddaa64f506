/*
 * Shows a string resource as a custom toast near the bottom of the screen from any thread by
 * posting the work to the main looper. The same message is not shown again within ten seconds of
 * the last time it was shown. The last toast, the time and the message id are kept in static
 * fields, so every caller shares one suppression window and a new toast replaces the previous one.
 */
package com.telderel.library.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.telderel.wallpapershd.R;

public class ToastHelper {

    /**
     * Suppression window in milliseconds for repeats of the same message.
     */
    private static final int MAX_DELAY_TOAST = 10000;
    private static long mLastTimeShowToast = 0;
    private static int mLastShownError;
    private static Toast mLastToast;

    /**
     * The lock covers only the posting; the static fields are read and written later inside the
     * runnable on the main thread.
     */
    public static synchronized void showToastText(final Context contextToast, final int err) {
        Context context;
        try {
            // The application context is kept so the posted runnable does not hold the caller's
            // context; a failure here, such as a null argument, drops the toast silently.
            context = contextToast.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Without an inflater, a plain toast is shown, bypassing the repeat check.
                if (inflater == null) {
                    Toast tst = Toast.makeText(context, err, Toast.LENGTH_LONG);
                    tst.show();
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Example: the same err at 0 ms and at 4000 ms is suppressed, while a
                    // different err at 4000 ms is shown; suppressed calls do not update the time,
                    // so the window counts from the last toast actually shown.
                    if (currentTime - mLastTimeShowToast < MAX_DELAY_TOAST
                            && err == mLastShownError) {
                        Log.i("TAG", "time to show error toast not reached, same error ");
                    } else {
                        if (mLastToast != null) {
                            // Cancelling the previous toast lets the new one replace it at once
                            // instead of waiting behind it.
                            mLastToast.cancel();
                        }

                        WindowManager wm = (WindowManager) context
                                .getSystemService(Context.WINDOW_SERVICE);
                        // Lifts the toast one fifth of the display height above the bottom, e.g.
                        // 256 px on a 1280 px tall display.
                        int offset = wm.getDefaultDisplay().getHeight() / 5;
                        View customToast = inflater.inflate(R.layout.custom_toast, null);
                        TextView tv = (TextView) customToast.findViewById(R.id.txt_custom_toast);
                        tv.setText(err);

                        mLastToast = new Toast(context);
                        Log.v("TAG", "toast duration " + mLastToast.getDuration());
                        mLastToast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, offset);
                        mLastToast.setDuration(Toast.LENGTH_LONG);
                        mLastToast.setView(customToast);
                        mLastToast.show();
                        mLastTimeShowToast = currentTime;
                        mLastShownError = err;
                    }
                }
            }
        });
    }

}
