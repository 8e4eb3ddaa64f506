/*
 * Robolectric tests of the main screen: the first-run database fill, the category list, search,
 * and what happens when the catalogue is empty, dropped or has no top level. Each test starts the
 * app through AppHost.start, which returns once the load spinner is hidden, and then reads the
 * laid-out rows as text. NoTopCategories replaces the content provider in one test so that the
 * catalogue holds data but no top-level category. The other tests change the catalogue directly
 * through the content resolver and start the app again to see how the next start reacts.
 */
package com.telderel.wallpapershd;

import static com.telderel.wallpapershd.AppHost.idle;
import static com.telderel.wallpapershd.AppHost.list;
import static com.telderel.wallpapershd.AppHost.rows;
import static com.telderel.wallpapershd.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telderel.wallpapershd.database.DataBaseHelper;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.Favorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The expected rows with nothing filtered: the header, then each top-level category followed
     * by its image count in parentheses.
     */
    private static final List<String> ALL = Arrays.asList("Favorites Settings", "Nature (2)", "Cities (2)", "Space (2)");

    private final Context mApp = RuntimeEnvironment.getApplication();

    /** The provider over a catalogue that has no top-level category, however often it is filled. */
    public static class NoTopCategories extends DatabaseProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the top-level query, parent_id = 0, is redirected to -1, which matches no row;
            // every other query still sees the real data, so the catalogue counts as filled.
            if ("parent_id=?".equals(selection) && "0".equals(args[0]))
                args = new String[] {"-1"};
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void firstRunCopiesTheDatabaseListsTopCategoriesAndSeedsOneFavorite() throws Exception {
        Activity main = AppHost.start();

        // The database counts as downloaded, the load panel is hidden, and exactly one favorite
        // exists, for image 1.
        assertTrue(DataBaseHelper.haveDownloadedDB(mApp));
        assertEquals(View.GONE, main.findViewById(R.id.layout_load_main).getVisibility());
        assertEquals(ALL, rows(list(main)));
        Favorite[] favorites = Favorite.getFavorites(mApp);
        assertEquals(1, favorites.length);
        assertEquals(1, favorites[0].getImageId());
    }

    @Test
    public void searchFiltersAfterTheDelayAndTheClearButtonShowsAllAgain() throws Exception {
        Activity main = AppHost.start();
        EditText search = main.findViewById(R.id.edit_search);

        // "TUR" matches only Nature, so the filtered list is the header plus Nature, which shows
        // the match ignores case.
        search.setText("TUR");
        // One idle round, about 30 ms, is shorter than the search delay, so the list must still be
        // unfiltered.
        idle();
        assertEquals("filtered only after the delay", ALL, rows(list(main)));
        assertTrue(waitFor(() -> rows(list(main)).size() == 2));
        assertEquals(Arrays.asList("Favorites Settings", "Nature (2)"), rows(list(main)));

        long now = SystemClock.uptimeMillis();
        // A touch at the right edge, x = width - 1, hits the clear button. The text empties at
        // once, and the full list returns after the delay.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, search.getWidth() - 1, 5, 0));
        assertEquals("", search.getText().toString());
        assertTrue(waitFor(() -> rows(list(main)).size() == 4));
    }

    @Test
    public void searchWithNoMatchShowsAnEmptyListAndLoadsNothing() throws Exception {
        Activity main = AppHost.start();

        ((EditText) main.findViewById(R.id.edit_search)).setText("xyz");
        assertTrue(waitFor(() -> rows(list(main)).size() == 1));
        // After the list settles with the header alone, 20 more idle rounds check that an empty
        // result does not bring the load panel back.
        for (int i = 0; i < 20; i++)
            idle();
        assertEquals(View.GONE, main.findViewById(R.id.layout_load_main).getVisibility());
        assertEquals(Arrays.asList("Favorites Settings"), rows(list(main)));
    }

    @Test
    public void aThirdLevelShowsTheExpandableListWithSubcategories() throws Exception {
        // The first start creates the database. Adding category 10 under category 4 gives the
        // catalogue a third level, so the second start must switch to the expandable list.
        AppHost.start();
        ContentValues cv = new ContentValues();
        cv.put("_id", 10);
        cv.put("title", "Pines");
        cv.put("parent_id", 4);
        mApp.getContentResolver().insert(DatabaseProvider.CATEGORY_URI, cv);

        Activity main = AppHost.start();
        ExpandableListView list = main.findViewById(R.id.exlist_categories_main);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(ALL, rows(list));
        list.expandGroup(0);
        // Expanding Nature inserts its subcategories, Forests and Mountains, right under it, ahead
        // of Cities.
        assertTrue(waitFor(() -> rows(list).size() > 4));
        assertEquals(Arrays.asList("Favorites Settings", "Nature (2)", "Forests (1)", "Mountains (1)", "Cities (2)"),
                rows(list));

        View forests = list.getChildAt(2);
        // Tapping Forests starts the grid for category 4.
        list.performItemClick(forests, 2, list.getItemIdAtPosition(2));
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra(ImagesGridActivity.EXTRA_CAT_ID, -1));
    }

    @Test
    public void aFilledCatalogueWithoutTopCategoriesSaysNoDataInsteadOfFillingAgain() throws Exception {
        // Registering the subclass under the provider's authority makes this test's queries go
        // through NoTopCategories.
        Robolectric.setupContentProvider(NoTopCategories.class, "com.telderel.wallpaper.db");
        Activity main = AppHost.start();

        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_load_main).getVisibility());
        // With data present but no top-level rows, the screen shows the no-data text instead of
        // filling the database again.
        assertEquals(mApp.getString(R.string.no_data), ((TextView) main.findViewById(R.id.txt_load_status)).getText().toString());
    }

    @Test
    public void afterDropTheNextStartFillsTheDatabaseAgain() throws Exception {
        AppHost.start();
        // The drop delete reports a count of 1, and the next start must fill the database again.
        assertEquals(1, mApp.getContentResolver().delete(DatabaseProvider.DROP_URI, null, null));

        Activity main = AppHost.start();
        assertEquals(ALL, rows(list(main)));
    }

    @Test
    public void anEmptyCatalogueIsFilledAgainAndKeepsTheFavorites() throws Exception {
        AppHost.start();
        // A second favorite is added before every category is deleted; the refill must list all
        // categories again and keep both favorites.
        Favorite.insertFavorite(mApp, new Favorite(9, 6));
        mApp.getContentResolver().delete(DatabaseProvider.CATEGORY_URI, null, null);

        Activity main = AppHost.start();
        assertEquals(ALL, rows(list(main)));
        assertTrue(Favorite.isFavoriteImage(mApp, 6));
        assertEquals(2, Favorite.getFavorites(mApp).length);
    }

    @Test
    public void firstInstallCleanUpDeletesAnOldDatabaseOnlyWhileNoVersionIsStored() throws Exception {
        // Clearing the preferences removes any stored version. On the first update the old
        // database file is deleted and version 1 is stored; on the second the stored version keeps
        // the file in place.
        SharedPreferences prefs = mApp.getSharedPreferences("com.telderel.wallpapershd._prefs", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        File db = new File(DataBaseHelper.getDBLoadPath(mApp));
        for (boolean wiped : new boolean[] {true, false}) {
            try (FileOutputStream out = new FileOutputStream(db)) {
                out.write(1);
            }
            AlarmReceiver.update(mApp);
            assertEquals(!wiped, db.exists());
            assertEquals(1, prefs.getInt("prev_version_code", -1));
        }
    }
}
