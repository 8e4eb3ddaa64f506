/*
 * Before each test, navigates from the main list to a category grid and then to the viewer for its
 * first preview, waiting with waitFor wherever images load in the background. The tests then check
 * the viewer's title and buttons, that the full-size image is scaled to the view width and that a
 * drag pans it, that the favorite button toggles both the star and its own label, and that setting
 * the wallpaper opens the live wallpaper chooser and shows a toast.
 */
package com.telderel.wallpapershd;

import static com.telderel.wallpapershd.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telderel.common.ImageViewTouch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private Activity mViewer;
    private ImageViewTouch mImage;

    /** Main list, Nature, its first preview (Forests, the favorite seeded at start), the viewer. */
    @Before
    public void openTheViewer() throws Exception {
        AppHost.site();
        Activity main = AppHost.start();
        ListView list = AppHost.list(main);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Activity grid = AppHost.next(main);
        GridView cells = grid.findViewById(R.id.grid);
        // The grid fills in the background, so the test waits until both preview cells exist
        // before clicking the first.
        assertTrue(waitFor(() -> cells.getChildCount() == 2));
        cells.performItemClick(cells.getChildAt(0), 0, cells.getItemIdAtPosition(0));
        mViewer = AppHost.next(grid);
        mImage = mViewer.findViewById(R.id.imageviewer_image);
        // An identity matrix means fitting has not happened yet, so the wait lasts until the image
        // is visible and its matrix is transformed.
        assertTrue(waitFor(() -> mImage.getVisibility() == View.VISIBLE && mImage.getImageMatrix().isAffine()
                && !mImage.getImageMatrix().isIdentity()));
    }

    @Test
    public void theViewerShowsTheFullSizeImageThatFitsTheScreenFittedToTheView() {
        assertEquals("Forests", ((TextView) mViewer.findViewById(R.id.title_activity)).getText().toString());
        assertEquals(View.GONE, mViewer.findViewById(R.id.imageviewer_progress).getVisibility());
        assertTrue(mViewer.findViewById(R.id.btn_add_wallpaper).isEnabled());
        assertTrue(mViewer.findViewById(R.id.btn_set_wallpaper).isEnabled());
        // 470 / 2 = 235: the half-size decode halves the intrinsic height.
        assertEquals("the 640 x 470 image for the 320 x 470 screen, decoded at half size", 235,
                mImage.getDrawable().getIntrinsicHeight());

        // Mapping the drawable's bounds through the image matrix gives the on-screen rectangle.
        // Its width must match the view's width within one pixel, and its height must fit inside
        // the view.
        RectF shown = new RectF(0, 0, mImage.getDrawable().getIntrinsicWidth(), mImage.getDrawable().getIntrinsicHeight());
        mImage.getImageMatrix().mapRect(shown);
        assertEquals(mImage.getWidth(), shown.width(), 1f);
        assertTrue(shown.height() <= mImage.getHeight());

        long now = SystemClock.uptimeMillis();
        Matrix before = new Matrix(mImage.getImageMatrix());
        // A drag from (100, 100) to (160, 130) moves 60 pixels right, so the x translation must
        // grow.
        mImage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mImage.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 160, 130, 0));
        float[] a = new float[9], b = new float[9];
        before.getValues(a);
        mImage.getImageMatrix().getValues(b);
        assertTrue("a drag pans", b[Matrix.MTRANS_X] > a[Matrix.MTRANS_X]);
    }

    @Test
    public void theFavoriteButtonRemovesAndAddsTheCategory() {
        Button add = mViewer.findViewById(R.id.btn_add_wallpaper);
        View star = mViewer.findViewById(R.id.img_favorite);
        // This viewer opens on an image whose category is already a favorite, so the star shows
        // and the button offers removal.
        assertEquals(View.VISIBLE, star.getVisibility());
        assertEquals(mViewer.getString(R.string.del_wallpaper), add.getText().toString());

        // Each click flips the state: the first removes the favorite, hiding the star and
        // switching to the add label; the second brings the star back.
        add.performClick();
        assertEquals(View.GONE, star.getVisibility());
        assertEquals(mViewer.getString(R.string.add_wallpaper), add.getText().toString());
        add.performClick();
        assertEquals(View.VISIBLE, star.getVisibility());
    }

    @Test
    public void setWallpaperWithNoLiveWallpaperOpensTheChooserAndToasts() throws Exception {
        mViewer.findViewById(R.id.btn_set_wallpaper).performClick();

        // The chooser is started from background work, so the test waits until an activity start
        // is recorded before taking it.
        assertTrue(waitFor(() -> shadowOf(mViewer).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(mViewer).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
        assertEquals(mViewer.getString(R.string.toast_wallpaper_set), ShadowToast.getTextOfLatestToast());
    }
}
