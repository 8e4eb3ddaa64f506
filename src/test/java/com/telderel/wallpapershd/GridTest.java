/*
 * Robolectric tests of the two grid screens, ImagesGridActivity and FileGridActivity, which are
 * fed by the stub site. Each test serves stubs/site on loopback and starts the main activity;
 * openCategory taps a row of the main list and launches the intent that the tap produced. A grid
 * counts as loaded only when shown finds exactly the expected number of cells, each with a visible
 * image that has a drawable and a hidden spinner. The tests cover downloading previews, pausing
 * during a fling, favorite badges and toggling, taps into the viewer or a nested grid, cleanup on
 * destroy, and closing when there is nothing to show.
 */
package com.telderel.wallpapershd;

import static com.telderel.wallpapershd.AppHost.list;
import static com.telderel.wallpapershd.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telderel.library.utils.CryptoHelper;
import com.telderel.library.utils.FileLoader;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.Favorite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GridTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private Activity mMain;

    @Before
    public void startAndServe() throws Exception {
        // The site must be up before start, so that first-run work and preview downloads can reach
        // the URLs stored in the database. A null return only means an earlier test already bound
        // the port.
        AppHost.site();
        mMain = AppHost.start();
    }

    /** Taps the main list's row (0 is the Favorites and Settings header) and opens the grid. */
    private Activity openCategory(int row) {
        ListView list = list(mMain);
        // Row 0 is the header, so category rows start at 1, in the order Nature, Cities, Space.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        return AppHost.next(mMain);
    }

    private static GridView cells(Activity grid) {
        return grid.findViewById(R.id.grid);
    }

    /**
     * A cell whose spinner is still visible, or whose image has no drawable yet, makes this false
     * even when the cell count is right.
     */
    private static boolean shown(GridView cells, int count) {
        if (cells.getChildCount() != count)
            return false;
        for (int i = 0; i < count; i++) {
            ImageView image = cells.getChildAt(i).findViewById(R.id.img_grid_item);
            if (image.getVisibility() != View.VISIBLE || image.getDrawable() == null
                    || cells.getChildAt(i).findViewById(R.id.progress_grid_item).getVisibility() != View.GONE)
                return false;
        }
        return true;
    }

    private static long decodeThreads() {
        // This counts DecodeThread instances across the whole JVM, so comparing counts before and
        // after isolates the thread of the one grid under test.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof BaseActivity.DecodeThread).count();
    }

    private static int badge(GridView cells, int position) {
        return cells.getChildAt(position).findViewById(R.id.img_grid_item_fav).getVisibility();
    }

    @Test
    public void aCategoryGridDownloadsItsPreviewsAndShowsThemUnderItsTitle() throws Exception {
        // Deleting the cached preview first means the later length check proves the grid
        // downloaded it from the site.
        new File(FileLoader.getFilePathByUrl(mApp, "http://localhost:8765/img/preview3.png")).delete();
        Activity grid = openCategory(2);

        assertEquals("Cities", ((TextView) grid.findViewById(R.id.title_activity)).getText().toString());
        assertTrue(waitFor(() -> shown(cells(grid), 2)));
        assertTrue(new File(FileLoader.getFilePathByUrl(mApp, "http://localhost:8765/img/preview3.png")).length() > 0);
        // The first Cities preview is not a favorite, so its badge stays hidden.
        assertEquals(View.GONE, badge(cells(grid), 0));
    }

    @Test
    public void withoutExternalStorageAFileIsNamedAsTheUrlNamesIt() throws Exception {
        // Clearing the static cached directory by reflection makes getFilePathByUrl resolve the
        // directory again from the context passed in; with no external cache directory, the result
        // is the bare file name taken from the URL.
        Field cacheDir = FileLoader.class.getDeclaredField("sCacheDir");
        cacheDir.setAccessible(true);
        cacheDir.set(null, null);
        Context unmounted = new ContextWrapper(mApp) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        assertEquals("preview1.png", FileLoader.getFilePathByUrl(unmounted, "http://localhost:8765/img/preview1.png"));
    }

    @Test
    public void aFlingPausesLoadingUntilTheGridRests() throws Exception {
        Activity grid = openCategory(3);
        GridView cells = cells(grid);
        AbsListView.OnScrollListener scroll = shadowOf(cells).getOnScrollListener();

        // Calling the scroll listener directly simulates a fling. During it, waitFor runs all 500
        // rounds and still finds the cells not loaded; the idle state then lets loading finish.
        scroll.onScrollStateChanged(cells, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertFalse(waitFor(() -> shown(cells, 2)));
        scroll.onScrollStateChanged(cells, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(waitFor(() -> shown(cells, 2)));
    }

    @Test
    public void theFavoritesHeaderOpensTheFavoritesGrid() throws Exception {
        ((View) mMain.findViewById(R.id.layout_favorites)).performClick();
        Activity grid = AppHost.next(mMain);

        assertTrue(waitFor(() -> shown(cells(grid), 1)));
        // The only favorite is the preview seeded at start, so the favorites grid has one cell,
        // and that cell is badged.
        assertEquals("the favorite seeded at start", View.VISIBLE, badge(cells(grid), 0));
    }

    @Test
    public void aLongPressTogglesTheCategoryAsFavorite() throws Exception {
        Activity grid = openCategory(1);
        GridView cells = cells(grid);
        assertTrue(waitFor(() -> shown(cells, 2)));
        // In Nature, preview 1 is the seeded favorite and the second cell belongs to category 5,
        // which starts as not favorite.
        assertEquals(View.VISIBLE, badge(cells, 0));
        assertEquals(View.GONE, badge(cells, 1));

        // Two long presses on the same cell turn category 5 on and then off again; each time, both
        // the badge and the database must agree.
        for (boolean favorite : new boolean[] {true, false}) {
            cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(1), 1, cells.getItemIdAtPosition(1));
            assertTrue(waitFor(() -> badge(cells, 1) == (favorite ? View.VISIBLE : View.GONE)));
            assertEquals(favorite, Favorite.isFavoriteCategory(mApp, 5));
        }
    }

    @Test
    public void aLongPressOnAPreviewWithoutFullSizeImagesTogglesItsCategory() throws Exception {
        // A single preview row in a new category 9 is inserted, with its URL stored encrypted
        // because the url column holds CryptoHelper ciphertext.
        ContentValues cv = new ContentValues();
        cv.put("_id", 20);
        cv.put("url", new CryptoHelper().encrypt("http://localhost:8765/img/preview5.png"));
        cv.put("category_id", 9);
        cv.put("cat_parent_id", 3);
        cv.put("is_preview", 1);
        cv.put("main_id", 20);
        mApp.getContentResolver().insert(DatabaseProvider.IMAGE_URI, cv);

        for (Class<? extends Activity> cls : Arrays.asList(ImagesGridActivity.class, FileGridActivity.class)) {
            GridView cells = cells(Robolectric.buildActivity(cls, new Intent(mApp, cls).putExtra("cat_id", 9)).setup().get());
            assertTrue(waitFor(() -> cells.getChildCount() == 2));
            cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(1), 1, cells.getItemIdAtPosition(1));
            // Only ImagesGridActivity toggles the category on a long press; after
            // FileGridActivity, category 9 is still not a favorite.
            assertEquals(cls == ImagesGridActivity.class, Favorite.isFavoriteCategory(mApp, 9));
        }
    }

    @Test
    public void closingAGridEndsItsDecodeThreadAndClosesItsCursor() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(ImagesGridActivity.class, FileGridActivity.class)) {
            long before = decodeThreads();
            ActivityController<? extends Activity> grid = Robolectric.buildActivity(cls,
                    new Intent(mApp, cls).putExtra("cat_id", 1)).setup();
            Cursor cursor = ((CursorAdapter) cells(grid.get()).getAdapter()).getCursor();
            // Setting up one grid must start exactly one decode thread.
            assertEquals(before + 1, decodeThreads());

            grid.pause().stop().destroy();
            // The decode thread ends on its own schedule, so the test waits for it, while the
            // adapter's cursor must already be closed once destroy has returned.
            assertTrue(waitFor(() -> decodeThreads() == before));
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void aTapOpensTheViewerOrANestedGridWhenTheImageCategoryHasSubcategories() throws Exception {
        Activity grid = openCategory(1);
        GridView cells = cells(grid);
        assertTrue(waitFor(() -> shown(cells, 2)));

        // Category 5 has no subcategories yet, so tapping its cell opens the viewer for image 2.
        cells.performItemClick(cells.getChildAt(1), 1, cells.getItemIdAtPosition(1));
        Intent viewer = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra(ImageViewerActivity.EXTRA_WALLPAPER_ID, -1));

        // Giving category 5 a subcategory makes the same tap open a nested grid titled with
        // category 5's name, Mountains, which shows one cell.
        ContentValues cv = new ContentValues();
        cv.put("_id", 10);
        cv.put("title", "Peaks");
        cv.put("parent_id", 5);
        mApp.getContentResolver().insert(DatabaseProvider.CATEGORY_URI, cv);
        cells.performItemClick(cells.getChildAt(1), 1, cells.getItemIdAtPosition(1));
        Activity nested = AppHost.next(grid);
        assertEquals(ImagesGridActivity.class, nested.getClass());
        assertEquals("Mountains", ((TextView) nested.findViewById(R.id.title_activity)).getText().toString());
        assertTrue(waitFor(() -> shown(cells(nested), 1)));
    }

    @Test
    public void fileGridOpensACategoryAndTheFavorites() throws Exception {
        // Opened straight by cat_id, the grid shows the Nature title and its two previews.
        Activity category = Robolectric.buildActivity(FileGridActivity.class,
                new Intent(mApp, FileGridActivity.class).putExtra("cat_id", 1)).setup().get();
        assertEquals("Nature", ((TextView) category.findViewById(R.id.title_activity)).getText().toString());
        assertTrue(waitFor(() -> shown(cells(category), 2)));

        // With favorites_only set, the grid lists the single seeded favorite.
        Activity favorites = Robolectric.buildActivity(FileGridActivity.class,
                new Intent(mApp, FileGridActivity.class).putExtra("favorites_only", true)).setup().get();
        assertTrue(waitFor(() -> shown(cells(favorites), 1)));
    }

    @Test
    public void aGridWithoutPreviewsOrWithoutCategoryAndFavoritesCloses() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(ImagesGridActivity.class, FileGridActivity.class)) {
            // Category 999 has no previews, and an intent without extras names neither a category
            // nor the favorites; both classes must finish in either case.
            assertTrue(Robolectric.buildActivity(cls, new Intent(mApp, cls).putExtra("cat_id", 999)).setup().get().isFinishing());
            assertTrue(Robolectric.buildActivity(cls, new Intent(mApp, cls)).setup().get().isFinishing());
        }
    }
}
