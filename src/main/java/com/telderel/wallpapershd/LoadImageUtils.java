/*
 * Downloads an image URL to a file on a background AsyncTask and can then decode that file into a
 * bitmap scaled down for the screen. Callers pass optional callbacks that AsyncTask runs on the
 * main thread before the work starts and with its result. The task must be executed with exactly
 * two strings: the image URL, then the destination file path.
 */
package com.telderel.wallpapershd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.telderel.library.utils.Connection;

import java.io.File;

public class LoadImageUtils {
    private static final String TAG = "LoadImageUtils";

    public interface TaskPreExecute {
        void onPreExecute();
    }

    public interface TaskPostExecute {
        void onPostExecute(Bitmap bitmap);
    }

    public static class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final TaskPreExecute mStartAction;
        private final TaskPostExecute mFinAction;
        private final Context mContext;

        private final boolean mLoadBitmap;

        public LoadImageTask(Context context, boolean loadBitmap, TaskPreExecute startAction, TaskPostExecute finAction) {
            mStartAction = startAction;
            mFinAction = finAction;
            mContext = context;
            mLoadBitmap = loadBitmap;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
            if (mStartAction != null) {
                mStartAction.onPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.i(TAG, "onPostExecute");
            if (mFinAction != null) {
                mFinAction.onPostExecute(bitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Any other argument count returns null without downloading, and the post callback
            // still receives that null.
            if (urls == null || urls.length != 2) {
                return null;
            }
            String urlImage = urls[0];
            String filename = urls[1];
            Bitmap bitmap = null;
            try {
                boolean loaded = Connection.loadDataToFile(Connection.getClient(), urlImage, new File(filename));
                // A failed download, or mLoadBitmap being false, leaves the result null even when
                // the file was written.
                if (loaded && mLoadBitmap) {
                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass only reads the image dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filename, options);
                    // The image is subsampled only when it exceeds twice the screen size, checking
                    // width first. For example, 4000 px wide on a 1080 px screen exceeds 2160, so
                    // inSampleSize is 4000/1080 = 3. Height is checked only when the width is not
                    // oversized.
                    if (options.outWidth > 2 * metrics.widthPixels) {
                        options.inSampleSize = options.outWidth / metrics.widthPixels;
                    } else if (options.outHeight > 2 * metrics.heightPixels) {
                        options.inSampleSize = options.outHeight / metrics.heightPixels;
                    }
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // RGB_565 stores 2 bytes per pixel with no alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeFile(filename, options);
                }
            } catch (Exception e) {
                // Any exception is only printed, and the bitmap stays null unless the final decode
                // already returned.
                e.printStackTrace();
            }
            return bitmap;
        }

    }

}
