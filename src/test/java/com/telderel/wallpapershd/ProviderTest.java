/*
 * Drives the app's content provider through the application's ContentResolver: it counts rows,
 * inserts, updates and deletes one favorite, bulk-inserts and removes images, and looks data up
 * through the Category, ImageWallpaper and Favorite model methods. Every test runs after
 * AppHost.start(), and the fixed counts it asserts (nine categories, one row in the
 * favorite-images join) depend on the data present after that call. Two more tests check that
 * writes report zero rows once the database file is deleted, and that any URI outside the
 * provider's paths is refused with IllegalArgumentException.
 */
package com.telderel.wallpapershd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telderel.library.utils.CryptoHelper;
import com.telderel.wallpapershd.database.Category;
import com.telderel.wallpapershd.database.DataBaseHelper;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.Favorite;
import com.telderel.wallpapershd.database.ImageWallpaper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets this resolver from the
     * current Robolectric application.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void fillTheDatabase() throws Exception {
        AppHost.start();
    }

    /**
     * Queries with no projection and no sort order, then closes the cursor before returning its
     * row count. With no trailing arguments, args is an empty array, not null.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = mResolver.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void theProviderReadsAndWritesTheTablesAndTheFavoriteImagesJoin() {
        assertEquals(9, count(DatabaseProvider.CATEGORY_URI, null));
        // The appended id addresses the single row of image 7, and the selection keeps it only
        // when it is not a preview. A count of 1 shows image 7 is a full-size image, which the
        // null lookup in the model test relies on.
        assertEquals(1, count(ContentUris.withAppendedId(DatabaseProvider.IMAGE_URI, 7), "is_preview=?", "0"));

        // insert returns the URI of the new row, which is reused below to update and delete that
        // row by id.
        Uri fav = mResolver.insert(DatabaseProvider.FAVORITE_URI, Favorite.getValues(new Favorite(9, 6, 3)));
        // The join grows from its one row to two, so the new favorite is joined to an existing
        // image.
        assertEquals(2, count(DatabaseProvider.FAVORITE_IMAGES_URI, null));
        ContentValues order = new ContentValues();
        order.put("order_fav", 1);
        // An update through the row URI reports one changed row, and the selection count that
        // follows confirms order_fav was stored.
        assertEquals(1, mResolver.update(fav, order, null, null));
        assertEquals(1, count(DatabaseProvider.FAVORITE_URI, "order_fav=?", "1"));
        assertEquals(1, mResolver.delete(fav, null, null));
        // Deleting the inserted row brings the join back to its single row.
        assertEquals(1, count(DatabaseProvider.FAVORITE_IMAGES_URI, null));

        // Ids 100 and 101 go under category 9 as previews; the delete with _id>=100 then returns
        // exactly 2, so no other image has an id that high.
        ContentValues[] images = new ContentValues[2];
        for (int i = 0; i < images.length; i++) {
            images[i] = new ContentValues();
            images[i].put("_id", 100 + i);
            images[i].put("category_id", 9);
            images[i].put("is_preview", 1);
        }
        assertEquals(2, mResolver.bulkInsert(DatabaseProvider.IMAGE_URI, images));
        assertEquals(2, mResolver.delete(DatabaseProvider.IMAGE_URI, "_id>=?", new String[] {"100"}));
    }

    @Test
    public void theModelsLookUpCategoriesImagesAndFavorites() {
        Category nature = Category.getCategoryById(RuntimeEnvironment.getApplication(), 1);
        assertEquals("Nature", nature.getTitle());
        assertEquals("http://localhost:8765/nature/", nature.getUrl());
        assertEquals(3, Category.getMainCategories(mResolver).length);
        Category[] subs = Category.getSubCategories(RuntimeEnvironment.getApplication(), nature);
        assertEquals(2, subs.length);
        // Nature has two subcategories and two images; the assertion message states that those
        // images are the subcategories' previews.
        assertEquals("the previews of its subcategories", 2, nature.getImages().size());
        // The lookup is made with a null CryptoHelper and still matches an element of the
        // category's image list.
        assertTrue(nature.getImages().contains(ImageWallpaper.getImageById(mResolver, 2, null)));

        ImageWallpaper preview = ImageWallpaper.getImageById(mResolver, 2, new CryptoHelper());
        assertTrue(preview.isPreview());
        assertEquals("http://localhost:8765/img/preview2.png", preview.getUrl());
        assertEquals(2, ImageWallpaper.getImagesForPreview(mResolver, preview, new CryptoHelper()).length);
        // Image 7 exists as a full-size row, yet this lookup gives null, so getImageById returns
        // preview rows only.
        assertNull("a full-size image is no preview", ImageWallpaper.getImageById(mResolver, 7, null));
        assertEquals(9, ImageWallpaper.getImageToScreen(RuntimeEnvironment.getApplication(), preview, false).getId());

        assertTrue(Favorite.isFavoriteImage(RuntimeEnvironment.getApplication(), 1));
        // After category 4 is removed it is no longer a favorite, and getFavorites then returns
        // null rather than an empty array.
        Favorite.removeFavorite(4, RuntimeEnvironment.getApplication());
        assertFalse(Favorite.isFavoriteCategory(RuntimeEnvironment.getApplication(), 4));
        assertNull(Favorite.getFavorites(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void withoutADatabaseFileWritesChangeNothing() {
        // Deleting the database file and registering the provider again under its authority makes
        // it run without a database; delete, update and bulkInsert must then report 0 rows instead
        // of throwing.
        new File(DataBaseHelper.getDBLoadPath(RuntimeEnvironment.getApplication())).delete();
        Robolectric.setupContentProvider(DatabaseProvider.class, "com.telderel.wallpaper.db");

        assertEquals(0, mResolver.delete(DatabaseProvider.FAVORITE_URI, null, null));
        assertEquals(0, mResolver.update(DatabaseProvider.FAVORITE_URI, new ContentValues(), null, null));
        assertEquals(0, mResolver.bulkInsert(DatabaseProvider.FAVORITE_URI, new ContentValues[] {new ContentValues()}));
    }

    @Test
    public void anUnknownUriIsRefused() {
        Uri unknown = Uri.parse("content://com.telderel.wallpaper.db/unknown");
        // One call for each of the five resolver operations, each aimed at the same unregistered
        // path.
        Runnable[] calls = {
                () -> mResolver.query(unknown, null, null, null, null),
                () -> mResolver.insert(unknown, new ContentValues()),
                () -> mResolver.update(unknown, new ContentValues(), null, null),
                () -> mResolver.delete(unknown, null, null),
                () -> mResolver.bulkInsert(unknown, new ContentValues[0])};
        for (Runnable call : calls) {
            try {
                call.run();
                // AssertionError is not an IllegalArgumentException, so it escapes the catch and
                // fails the test; an exception of any other type propagates too.
                throw new AssertionError("accepted " + unknown);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
