/*
 * Runs a live wallpaper that shows one favorite image at a time, scaled to the screen height and
 * scrolled sideways with the home-screen offset. Each engine registers in a static list, so the
 * static setWallpaper can push an image chosen in the app to every live engine. Loads run on one
 * background thread per engine, which walks the favorites cursor to the image after the stored
 * preview id, decodes it in setWallpaper and redraws. Shared stored state in AlarmReceiver (last
 * set time, preview and wallpaper ids, hide count) decides when the next favorite is shown, on
 * hide or after an interval.
 */
package com.telderel.wallpapershd;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.telderel.library.utils.CryptoHelper;
import com.telderel.library.utils.FileLoader;
import com.telderel.library.utils.ToastHelper;
import com.telderel.wallpapershd.database.DataBaseHelper;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.ImageWallpaper;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class HDWallpaperService extends WallpaperService {

    private static final String LOCAL_FILENAME = "last_picture.png";
    private static final boolean DEBUG         = false;
    private static final String TAG            = "HDWallpaperService2";

    private MyWallpaperEngine mEngine;

    /**
     * Holds every engine from onCreateEngine until its onDestroy; it is guarded by the static
     * synchronized methods.
     */
    private static final ArrayList<MyWallpaperEngine> mEngines = new ArrayList<MyWallpaperEngine>();
    /**
     * Shared decode options. They are flipped between a bounds-only pass and a real decode inside
     * setWallpaper, and inSampleSize is reset to 1 after each use.
     */
    private final BitmapFactory.Options mBitmapOpts = new BitmapFactory.Options();

    private final DisplayMetrics outMetrics    = new DisplayMetrics();
    private static HDWallpaperService sInstance;
    private static final CryptoHelper sCryptoHelper = new CryptoHelper();
    private int mCounter;

    public HDWallpaperService() {
        super();

        mBitmapOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        mBitmapOpts.inDither = false;
        mBitmapOpts.inPreferQualityOverSpeed = true;
        // Keeps the newest service instance for the static setWallpaper and empties the engine
        // list, because the list is static and would otherwise still hold engines of an earlier
        // instance.
        sInstance = this;
        mEngines.clear();
    }

    /**
     * Applies the preview to each registered engine and returns true when at least one engine took
     * the call without throwing. The engine's own boolean result is ignored. It returns false when
     * no service instance exists or the list is empty, which the viewer uses to open the wallpaper
     * chooser instead.
     */
    public static synchronized boolean setWallpaper(ImageWallpaper preview){
        if (sInstance == null){
            return false;
        }
        boolean hasEngine = false;
        for (MyWallpaperEngine engine : mEngines) {
            try {
                engine.setWallpaper(preview, sInstance);
                hasEngine = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return hasEngine;
    }

    private static synchronized void removeEngineFromList(MyWallpaperEngine engine){
        mEngines.remove(engine);
    }

    @Override
    public Engine onCreateEngine() {
        // Refreshes the screen metrics before the engine exists, since setWallpaper and redraw
        // size the bitmap from outMetrics. Only the newest engine stays in mEngine, while all of
        // them go into mEngines.
        mCounter++;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        Log.w(TAG, "onCreateEngine " + mCounter);
        mEngine = new MyWallpaperEngine(this);

        mEngines.add(mEngine);
        return mEngine;
    }

    /**
     * Reads the current system wallpaper as a bitmap so that a new engine has something to draw
     * before its first decode finishes. The cast assumes the drawable is a BitmapDrawable.
     */
    private synchronized Bitmap getDefaultBitmap(){
        final WallpaperManager manager = WallpaperManager.getInstance(this);
        final Bitmap bmDefault  = ((BitmapDrawable)manager.getDrawable()).getBitmap();
        Log.w(TAG, "getDefaultBitmap default bitmap = " + bmDefault);
        return bmDefault;
    }

    private class MyWallpaperEngine extends Engine{
        public Bitmap mWallpaperBitmap;
        private Thread mBitmapThread;
        private final Context mContext;
        private float mXOffset;
        private boolean mFirstStart = true;
        private boolean mReload;

        public MyWallpaperEngine(Context context) {
            super();
            mContext = context;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "onSurfaceChanged " + holder);
            // Re-applies the stored preview id rather than advancing to the next favorite. It is
            // decoded again, for the screen size that a rotation has changed.
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
            mFirstStart = true;
            getWallpaperBitmap(true);
            redraw();
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            Log.d(TAG, "onSurfaceRedrawNeeded " + holder);
            // Resets the stored time of the last set to 0, so the elapsed-time checks in
            // onVisibilityChanged and setWallpaper measure from boot. The preview engine in the
            // chooser leaves the stored state alone.
            if (!isPreview()) {
                AlarmReceiver.setLastTime(mContext, 0);
            }
            redraw();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "onSurfaceCreated " + holder);
            if (!isPreview()) {
                AlarmReceiver.setLastTime(mContext, 0);
            }
            redraw();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // Draws the system wallpaper at once, then starts the background load of the next
            // favorite, which replaces it.
            mWallpaperBitmap = getDefaultBitmap();
            getWallpaperBitmap();
            if (!isPreview()) {
                AlarmReceiver.setLastTime(mContext, 0);
            }
            redraw();
        }

        @Override
        public void onDestroy() {
            removeEngineFromList(this);
            super.onDestroy();
        }

        public synchronized void redraw(){
            // mReload is set when the preview had no separate wallpaper image, so each redraw
            // retries a load of the same favorite, whose full-size file may have arrived.
            if (mReload) {
                mFirstStart = true;
                getWallpaperBitmap(true);
            }
            if (isVisible()) {
                final SurfaceHolder holder = getSurfaceHolder();
                // Draws only when a surface exists and the bitmap is usable. The else branch
                // starts a new load when the bitmap is missing or recycled.
                if (holder != null && mWallpaperBitmap != null && !mWallpaperBitmap.isRecycled()){
                    Canvas c = null;
                    try {
                        c = holder.lockCanvas();
                        if (c != null) {
                            if (mWallpaperBitmap != null){
                                Paint p = new Paint();
                                p.setAntiAlias(true);
                                p.setFilterBitmap(true);
                                final int width = mWallpaperBitmap.getWidth();
                                final int height = mWallpaperBitmap.getHeight();
                                final int dstWidth = outMetrics.widthPixels;
                                // horizontal scroll position within the wider bitmap
                                int left = (int) (mXOffset * (width - dstWidth));
                                Rect src = new Rect(left, 0, left + dstWidth, height);
                                Rect dest = new Rect(0, 0, dstWidth, height);
                                c.drawBitmap(mWallpaperBitmap, src, dest, p);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The canvas is posted only if lockCanvas returned one, also after a
                        // drawing exception.
                        if (c != null)
                            holder.unlockCanvasAndPost(c);
                    }
                } else {
                    Log.e(TAG, "redraw error! " + holder + " " + mWallpaperBitmap);
                    if (mWallpaperBitmap == null || mWallpaperBitmap.isRecycled())
                        getWallpaperBitmap();
                }
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // An unchanged offset would draw the same strip again, so the redraw is skipped.
            if (mXOffset == xOffset) {
                Log.i(TAG, "\talready done");
            }else{
                mXOffset = xOffset;
                if (mWallpaperBitmap != null)
                    redraw();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            final int mode = AlarmReceiver.getMode(HDWallpaperService.this);
            Log.i(TAG, "onVisibilityChanged " + visible);
            final Context context = HDWallpaperService.this;
            // Hiding is when the next favorite may be switched in. Showing only loads when there
            // is no bitmap yet.
            if (!visible){
                if (mWallpaperBitmap == null){
                    getWallpaperBitmap();
                }else{
                    // MODE_ALARM advances once the elapsed-realtime interval since the last set
                    // has passed.
                    if (mode == AlarmReceiver.MODE_ALARM){
                        final long curTime = SystemClock.elapsedRealtime();
                        final long prevTime = AlarmReceiver.getLastTime(context);
                        if ((curTime - prevTime) > AlarmReceiver.getTimeInterval(context))
                            getWallpaperBitmap();
                    }else if (mode == AlarmReceiver.MODE_SCREEN){
                        // MODE_SCREEN counts hides and advances when the count reaches max. With
                        // max 3, that is every 4th hide.
                        int curr = AlarmReceiver.getScreenCount(context);
                        int max = AlarmReceiver.getScreenInterval(context);
                        if (curr >= max){
                            AlarmReceiver.setScreenCount(context, 0);
                            getWallpaperBitmap();
                        }else{
                            curr++;
                            AlarmReceiver.setScreenCount(context, curr);
                        }
                    }
                    redraw();
                }
            }else{
                if (mWallpaperBitmap == null){
                    getWallpaperBitmap();
                }else {
                    redraw();
                }
            }
        }

        private synchronized void getWallpaperBitmap(){
            getWallpaperBitmap(false);
        }

        /**
         * At most one load thread runs per engine. A request made while mBitmapThread is set is
         * dropped, and every path of getWallpaperBitmapRun clears the field when it ends.
         */
        private synchronized void getWallpaperBitmap(final boolean orientation){
            if (mBitmapThread == null){
                mBitmapThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getWallpaperBitmapRun(orientation);
                    }
                });
                mBitmapThread.start();
            }
        }

        private void getWallpaperBitmapRun(boolean orientation) {
            // With no downloaded database there is nothing to show, so the main activity is
            // started instead. NEW_TASK is needed because mContext is the service here.
            if (!DataBaseHelper.haveDownloadedDB(mContext)){
                final Intent intent = new Intent(mContext, WallpapersHDActivity.class);
                if (!(mContext instanceof Activity))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                mBitmapThread = null;
                return;
            }
            final int idPreview = AlarmReceiver.getIdImgPreview(mContext);
            // True re-applies the stored preview id, as needed after a surface change. False
            // advances through the favorites.
            if (orientation) {
                final ImageWallpaper preview = ImageWallpaper.getImageById(mContext.getContentResolver(), idPreview, sCryptoHelper);
                setWallpaper(preview, mContext);
                mBitmapThread = null;
            }else{
                Cursor c = mContext.getContentResolver().query(DatabaseProvider.FAVORITE_IMAGES_URI, null, null, null, null);
                if (c != null && c.moveToFirst() && c.getCount() > 0){
                    ImageWallpaper preview = new ImageWallpaper(c, sCryptoHelper);
                    boolean set = false;
                    // Picks the favorite after the stored preview id and wraps to the first.
                    // Example: favorites 5, 7, 9 with stored id 9 give 5, and stored id 7 gives 9.
                    // An id of 0, a single favorite or an id not found in the list gives the first
                    // row.
                    if (idPreview != 0 && c.getCount() != 1){
                        boolean rightImage = false;
                        do {
                            ImageWallpaper fav = new ImageWallpaper(c, sCryptoHelper);
                            if (fav.getId() == idPreview ){
                                if (!c.moveToNext())
                                    c.moveToFirst();
                                preview = new ImageWallpaper(c, sCryptoHelper);
                                set = setWallpaper(preview, mContext);
                                rightImage = true;
                            }
                            if (!c.moveToNext()){
                                break;
                            }
                        }while (!rightImage);
                        if (!rightImage){
                            c.moveToFirst();
                            preview = new ImageWallpaper(c, sCryptoHelper);
                            set = setWallpaper(preview, mContext);
                        }
                    }else
                        set = setWallpaper(preview, mContext);
                    // A refused or failed set still redraws the current bitmap.
                    if (!set)
                        redraw();
                }
                if (c != null)
                    c.close();
                mBitmapThread = null;
            }
        }

        public synchronized boolean setWallpaper(final ImageWallpaper preview, final Context context){
            return setWallpaper(preview, context, false);
        }

        public synchronized boolean setWallpaper(final ImageWallpaper preview, final Context context, boolean user)  {
            // A returned reference equal to the preview means no separate wallpaper image exists,
            // and the preview is decoded instead.
            final ImageWallpaper wallpaper = AlarmReceiver.getWallpaperForPreview(context, preview);
            if (wallpaper == preview)
                mReload = true;
            else
                mReload = false;
            String filePath = FileLoader.getFilePathByUrl(context, wallpaper.getUrl());
            int id = AlarmReceiver.getIdImgPreview(context);
            // The image is already shown, so nothing is decoded. mFirstStart forces one real
            // decode after engine creation, a surface change or a redraw that retries a load.
            if (id == preview.getId() && mWallpaperBitmap != null && !mFirstStart){
                redraw();
                return true;
            }else{
                final long time = SystemClock.elapsedRealtime();
                final long prevTime = AlarmReceiver.getLastTime(context);
                // Without the user flag, a set within 10 milliseconds of the last one is refused,
                // except for the first decode after mFirstStart.
                if (!user && (time - prevTime) < 10 && !mFirstStart){
                    return false;
                }
                mFirstStart = false;
                try {
                    if (!isPreview()) {
                        AlarmReceiver.setLastTime(context, time);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (TextUtils.isEmpty(filePath)){
                        return false;
                    }
                    // The old bitmap is kept so it can be restored if decoding fails, or recycled
                    // once a new bitmap exists.
                    final Bitmap bm = mWallpaperBitmap;
                    mBitmapOpts.inJustDecodeBounds = true;
                    mBitmapOpts.inSampleSize = 1;
                    BitmapFactory.decodeFile(filePath, mBitmapOpts);
                    mBitmapOpts.inJustDecodeBounds = false;
                    final int dstHeight = outMetrics.heightPixels;
                    // Scales to the screen height and keeps the aspect ratio. Example: a 2400x1600
                    // file on an 800-pixel-high screen gives dstWidth 1200 and inSampleSize 2. A
                    // file shorter than the screen gives inSampleSize 0, which BitmapFactory
                    // treats as 1.
                    final int dstWidth = (int) (mBitmapOpts.outWidth / ((float) mBitmapOpts.outHeight / outMetrics.heightPixels));
                    mBitmapOpts.inSampleSize = mBitmapOpts.outHeight / dstHeight;
                    mWallpaperBitmap = BitmapFactory.decodeFile(filePath, mBitmapOpts);
                    mBitmapOpts.inSampleSize = 1;
                    if (mWallpaperBitmap == null){
                        Log.i(TAG, "setWallpaper not enough memory to decode bitmap!");
                        mWallpaperBitmap = bm;
                        redraw();
                        return false;
                    }
                    if (bm != null && !bm.isRecycled())
                        bm.recycle();
                    Log.i(TAG, "setWallpaper bitmap=" + mWallpaperBitmap);
                    // tmp is the sampled decode. createScaledBitmap may return the same object
                    // when the size already matches, which is why the recycle below checks that
                    // the two differ.
                    final Bitmap tmp = mWallpaperBitmap;
                    try {
                        mWallpaperBitmap = Bitmap.createScaledBitmap(mWallpaperBitmap, dstWidth, dstHeight, true);
                    } catch (Throwable e) {
                        mWallpaperBitmap = null;
                    }
                    if (mWallpaperBitmap == null){
                        mWallpaperBitmap = tmp;
                        Log.i(TAG, "setWallpaper not enough memory to create scaled bitmap!");
                        return false;
                    }
                    try {
                        // Only the home-screen engine records which images are shown. The chooser
                        // preview engine changes no stored ids.
                        if (!isPreview()) {
                            AlarmReceiver.setIdImgPreview(context, preview);
                            AlarmReceiver.setIdImgWallpaper(context, wallpaper);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    redraw();
                    try {
                        if (!isPreview()) {
                            // Also saves the scaled bitmap as a PNG in the cache directory under
                            // LOCAL_FILENAME, and overwrites it on each set.
                            final String pathLocal = context.getCacheDir().getAbsolutePath() + "/";
                            FileOutputStream out = new FileOutputStream(pathLocal + LOCAL_FILENAME);
                            mWallpaperBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tmp != null && tmp != mWallpaperBitmap)
                        tmp.recycle();
                    System.gc();
                    System.runFinalization();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable thr){
                    thr.printStackTrace();
                }
                if (context instanceof Activity)
                    ToastHelper.showToastText(context, R.string.wallpaper_set_error);
            }
            return false;
        }


    }

}
