/*
 * Exposes the category, image and favorite tables as a content provider, plus a favorite-images
 * join and a DROP command. A UriMatcher code picks the table. Each single-row code falls through
 * to its table's case after setting the id column, and the id from the URI path is then ANDed into
 * the caller's selection. All operations share one connection from DataBaseHelper, which stays
 * null until a downloaded database file exists. Until then delete, update and bulkInsert return 0,
 * while query retries opening.
 */
package com.telderel.wallpapershd.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class DatabaseProvider extends ContentProvider {

    private static final String TAG = "DatabaseProvider";
    private DataBaseHelper mHelper;
    /**
     * The shared connection; updateDB and oldDB replace it, and query replaces it when it is null
     * or closed.
     */
    private SQLiteDatabase mDatabase;
    private static DatabaseProvider sInstance;
    private static final String DATABASE_AUTHORITIES = "com.telderel.wallpaper.db";
    private static final String DATABASE_CONTENT = "content://";
    public static final Uri IMAGE_URI = Uri.parse(DATABASE_CONTENT + DATABASE_AUTHORITIES + "/"
            + DataBaseHelper.IMAGES_TABLE);
    public static final Uri CATEGORY_URI = Uri.parse(DATABASE_CONTENT + DATABASE_AUTHORITIES + "/"
            + DataBaseHelper.CATEGORY_TABLE);
    public static final Uri FAVORITE_URI = Uri.parse(DATABASE_CONTENT + DATABASE_AUTHORITIES + "/"
            + DataBaseHelper.FAVORITE_TABLE);
    public static final Uri FAVORITE_IMAGES_URI = Uri.parse(DATABASE_CONTENT + DATABASE_AUTHORITIES + "/" + "fav_imgs");
    public static final Uri DROP_URI = Uri.parse(DATABASE_CONTENT + DATABASE_AUTHORITIES + "/" + "DROP");
    private static final int SINGLE_CATEGORY = 5;
    private static final int ALL_CATEGORY = 6;
    private static final int SINGLE_IMAGE = 7;
    private static final int ALL_IMAGE = 8;
    private static final int SINGLE_FAV = 9;
    private static final int ALL_FAV = 10;
    private static final int IMG_FAV = 11;
    private static final int DROP = 100;
    /**
     * A trailing # accepts a numeric id segment, so category_table/7 matches SINGLE_CATEGORY and
     * category_table matches ALL_CATEGORY.
     */
    private static UriMatcher mUriMatcher;
    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(DATABASE_AUTHORITIES, DataBaseHelper.CATEGORY_TABLE, ALL_CATEGORY);
        mUriMatcher.addURI(DATABASE_AUTHORITIES, DataBaseHelper.CATEGORY_TABLE + "/#", SINGLE_CATEGORY);
        mUriMatcher.addURI(DATABASE_AUTHORITIES, DataBaseHelper.IMAGES_TABLE, ALL_IMAGE);
        mUriMatcher.addURI(DATABASE_AUTHORITIES, DataBaseHelper.IMAGES_TABLE + "/#", SINGLE_IMAGE);
        mUriMatcher.addURI(DATABASE_AUTHORITIES, DataBaseHelper.FAVORITE_TABLE, ALL_FAV);
        mUriMatcher.addURI(DATABASE_AUTHORITIES, DataBaseHelper.FAVORITE_TABLE + "/#", SINGLE_FAV);
        mUriMatcher.addURI(DATABASE_AUTHORITIES, "fav_imgs", IMG_FAV);
        mUriMatcher.addURI(DATABASE_AUTHORITIES, "DROP", DROP);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        // No database file yet
        if (mDatabase == null)
            return 0;
        String table;
        String idColumn = null;
        String mySelection = selection;
        boolean isParametrized = false;
        switch (mUriMatcher.match(uri)) {
        // Each SINGLE case has no break and falls through to its ALL case, which sets the table.
        case SINGLE_CATEGORY:
            isParametrized = true;
            idColumn = DataBaseHelper.CATEGORY_ID;
        case ALL_CATEGORY:
            table = DataBaseHelper.CATEGORY_TABLE;
            break;
        case SINGLE_IMAGE:
            isParametrized = true;
            idColumn = DataBaseHelper.IMAGE_ID;
        case ALL_IMAGE:
            table = DataBaseHelper.IMAGES_TABLE;
            break;
        case SINGLE_FAV:
            isParametrized = true;
            idColumn = DataBaseHelper.FAVORITE_ID;
        case ALL_FAV:
            table = DataBaseHelper.FAVORITE_TABLE;
            break;
        case DROP:
            // Drops all three tables through a fresh helper, then reopens the file. The result is
            // 1 whatever was dropped.
            new DataBaseHelper(getContext()).onUpgrade(mDatabase, -1, -1);
            // A new connection, so that no statement prepared before the drop is reused
            updateDB();
            return 1;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

        if (isParametrized) {
            // We take the selection and make sure the item will be selected
            mySelection = idColumn + "=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
        }
        ret = mDatabase.delete(table, mySelection, selectionArgs);
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        String itemType = null;
        // IMG_FAV, DROP and unmatched URIs leave itemType null.
        switch (mUriMatcher.match(uri)) {
        case SINGLE_CATEGORY:
            itemType = "vnd.android.cursor.item/vnd.com.lgerp.weather.category";
            break;
        case ALL_CATEGORY:
            itemType = "vnd.android.cursor.dir/vnd.com.lgerp.weather.categories";
            break;
        case SINGLE_IMAGE:
            itemType = "vnd.android.cursor.item/vnd.com.lgerp.weather.image";
            break;
        case ALL_IMAGE:
            itemType = "vnd.android.cursor.dir/vnd.com.lgerp.weather.images";
            break;
        case SINGLE_FAV:
            itemType = "vnd.android.cursor.item/vnd.com.lgerp.weather.favorite";
            break;
        case ALL_FAV:
            itemType = "vnd.android.cursor.dir/vnd.com.lgerp.weather.favorites";
            break;
        }
        return itemType;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (mDatabase == null)
            return 0;
        String table;
        String nullColumnHack;
        switch (mUriMatcher.match(uri)) {
        case ALL_CATEGORY:
            table = DataBaseHelper.CATEGORY_TABLE;
            nullColumnHack = DataBaseHelper.CATEGORY_ID;
            break;
        case ALL_IMAGE:
            table = DataBaseHelper.IMAGES_TABLE;
            nullColumnHack = DataBaseHelper.IMAGE_ID;
            break;
        case ALL_FAV:
            table = DataBaseHelper.FAVORITE_TABLE;
            nullColumnHack = DataBaseHelper.FAVORITE_ID;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        int ret = 0;
        long id;
        // All rows go in one transaction, and null entries are skipped. A row counts only when
        // insert returns a row id, since SQLiteDatabase.insert reports a failed row as -1.
        mDatabase.beginTransaction();
        for (ContentValues cv : values) {
            if (cv != null) {
                id = mDatabase.insert(table, nullColumnHack, cv);
                if (id != -1) {
                    ret++;
                }
            }
        }
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
        Log.d(TAG, "Inserted in:" + table + " rows:" + ret);
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        long id;
        String table;
        String nullColumnHack;
        switch (mUriMatcher.match(uri)) {
        case ALL_CATEGORY:
            table = DataBaseHelper.CATEGORY_TABLE;
            nullColumnHack = DataBaseHelper.CATEGORY_ID;
            break;
        case ALL_IMAGE:
            table = DataBaseHelper.IMAGES_TABLE;
            nullColumnHack = DataBaseHelper.IMAGE_ID;
            break;
        case ALL_FAV:
            table = DataBaseHelper.FAVORITE_TABLE;
            nullColumnHack = DataBaseHelper.FAVORITE_ID;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        // Any failure, including a connection that never opened, is printed and leaves result
        // null. Only a positive row id builds a URI: id 42 on category_table gives
        // category_table/42.
        try {
            id = mDatabase.insert(table, nullColumnHack, values);
            if (id > 0) {
                result = ContentUris.withAppendedId(uri, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Reports success only when a downloaded database could be opened; sInstance is set either
        // way.
        mHelper = new DataBaseHelper(getContext());
        mDatabase = mHelper.getWritableDatabase();
        sInstance = this;
        return mDatabase != null;
    }

    public static DatabaseProvider getInstance() {
        return sInstance;
    }

    public void updateDB() {
        // Reopens the downloaded file and merges pending favorites, or opens it for the first time
        // if it has been downloaded.
        mDatabase = mHelper.getWritableDatabase(true);
    }

    public void oldDB() {
        // Switches the provider to SQLiteOpenHelper's own database instead of the downloaded file.
        mDatabase = mHelper.getOldDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A missing or closed connection is retried here, so queries start to succeed once the
        // file appears after onCreate.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mHelper.getWritableDatabase(true);
        }
     
        if (mDatabase == null) {
            return null;
        }
        String table = null;
        String mySelection = selection;
        boolean isParametrized = false;
        String idColumn = null;
        String mySortOrder = "";

        switch (mUriMatcher.match(uri)) {
        case SINGLE_IMAGE:
            isParametrized = true;
            idColumn = DataBaseHelper.IMAGE_ID;
        case ALL_IMAGE:
            // Images and categories default to _id order. Favorites keep an empty default, so no
            // ORDER BY is applied to them.
            mySortOrder = "_id";
            table = DataBaseHelper.IMAGES_TABLE;
            break;
        case SINGLE_FAV:
            isParametrized = true;
            idColumn = DataBaseHelper.FAVORITE_ID;
        case ALL_FAV:
            table = DataBaseHelper.FAVORITE_TABLE;
            break;
        case IMG_FAV:
            // Returns preview images that have a favorite row; projection, selection, arguments
            // and sort order are all ignored here.
            String sql = "select image_table.* from image_table, favorite_table where image_table._id = favorite_table.image_id and image_table.is_preview=1";
            return mDatabase.rawQuery(sql, null);
        case SINGLE_CATEGORY:
            isParametrized = true;
            idColumn = DataBaseHelper.CATEGORY_ID;
        case ALL_CATEGORY:
            mySortOrder = "_id";
            table = DataBaseHelper.CATEGORY_TABLE;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // make sure is there is no sort order then it will be in the
        // default order
        if (TextUtils.isEmpty(sortOrder))
            sortOrder = mySortOrder;
        if (isParametrized) {

            // We take the selection and make sure the item will be selected
            mySelection = idColumn + "=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
        }
        return builder.query(mDatabase, projection, mySelection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (mDatabase == null)
            return 0;
        int ret;
        String table = null;
        String mySelection = selection;
        boolean isParametrized = false;
        String idColumn = null;

        switch (mUriMatcher.match(uri)) {
        case SINGLE_CATEGORY:
            isParametrized = true;
            idColumn = DataBaseHelper.CATEGORY_ID;
        case ALL_CATEGORY:
            table = DataBaseHelper.CATEGORY_TABLE;
            break;
        case SINGLE_IMAGE:
            isParametrized = true;
            idColumn = DataBaseHelper.IMAGE_ID;
        case ALL_IMAGE:
            table = DataBaseHelper.IMAGES_TABLE;
            break;
        case SINGLE_FAV:
            isParametrized = true;
            idColumn = DataBaseHelper.FAVORITE_ID;
        case ALL_FAV:
            table = DataBaseHelper.FAVORITE_TABLE;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        if (isParametrized) {
            // We take the selection and make sure the item will be selected
            mySelection = idColumn + "=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
        }
        // Uses the same id scoping as delete and returns the number of rows changed.
        ret = mDatabase.update(table, values, mySelection, selectionArgs);
        return ret;
    }

}
