/*
 * Shows a bitmap through an image matrix that pinch and drag gestures change in place. Every touch
 * event goes to both gesture detectors, and each one posts its change onto the one shared matrix,
 * so zoom and pan add up over gestures. Fitting is deferred: setImageBitmapReset only records the
 * request, and fitToView applies it once the view has a nonzero size, trying again after each
 * layout. A fit replaces the whole matrix, which drops any zoom and pan made before it.
 */
package com.telderel.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap to the view on reset, zooms with a pinch and pans with a drag.
 */
public class ImageViewTouch extends ImageView
{
    /**
     * Shared by both gesture listeners and fitToView; post* calls compose onto whatever earlier
     * gestures left, so the matrix is the running sum of all zoom and pan since the last fit.
     */
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Set until the bitmap has been fitted to a view that has a size.
     */
    private boolean mReset;

    public ImageViewTouch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Without the MATRIX scale type, ImageView computes its own matrix and setImageMatrix has
        // no visible effect.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The factor is relative to the previous scale event, so posting each one
                // multiplies them together. Scaling around the focus point keeps the spot between
                // the fingers still: a factor of 1.1 at (100, 200) leaves that point where it was.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // distanceX and distanceY are the previous position minus the current one, so they
                // are negated. A drag 30 px to the right gives distanceX -30 and a translation of
                // +30.
                mMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    /**
     * With reset false, the current matrix and any zoom stay as they are. With true, the fit
     * happens now if the view is sized, or at the next layout.
     */
    public void setImageBitmapReset(Bitmap bitmap, boolean reset)
    {
        setImageBitmap(bitmap);
        mReset = reset;
        fitToView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Layout is where the view first gets a size, so a reset that was asked for earlier takes
        // effect here.
        fitToView();
    }

    private void fitToView()
    {
        Drawable d = getDrawable();
        // Before the first layout, width and height are 0; mReset stays set so that a later
        // onLayout can finish the fit.
        if (!mReset || d == null || getWidth() == 0 || getHeight() == 0)
            return;
        // CENTER keeps the aspect ratio and centres the image. A 1000 x 500 bitmap in a 500 x 500
        // view gets scale min(0.5, 1) = 0.5 and becomes 500 x 250, moved down by (500 - 250) / 2 =
        // 125.
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
        // Clearing the flag stops later layouts from undoing the user's zoom and pan.
        mReset = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so the move and up events that follow keep
        // arriving at the detectors.
        return true;
    }
}
