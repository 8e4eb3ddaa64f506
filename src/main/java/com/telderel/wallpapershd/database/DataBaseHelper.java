/*
 * Opens the wallpaper SQLite database from a downloaded file under the app's external cache
 * directory, and defines the table and column names used by Category and DatabaseProvider. Each
 * open of that file through getWritableDatabase inserts the favorites held by the application
 * object into the favorite table, then clears the application's copy. getOldDatabase returns
 * SQLiteOpenHelper's own database instead. The constructor stores the latest helper in a static
 * field that getInstance returns.
 */
package com.telderel.wallpapershd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.telderel.wallpapershd.WallpapershdApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DataBaseHelper";
    private static final String sPackageName = "com.telderel.wallpapershd";
    private static DataBaseHelper sInstance;
    private static String DB_REL_PATH = "/" + sPackageName + "/cache/db/";
    private static String DB_PATH = "/data/data/" + DB_REL_PATH;
    public static String DBNAME = "wallpapershd.db";
    private static final int DBVERSION = 2;
    /**
     * myDataBase is the read-only handle from openDataBase; mDatabase is the connection to the
     * downloaded file. close shuts both.
     */
    private SQLiteDatabase myDataBase;
    private static final String INT_PATH = "/data/data/";
    private static final String EXT_PATH = "/mnt/sdcard/Android/data/";
    private final Context myContext;
    private SQLiteDatabase mDatabase;
    public static final String IMAGES_TABLE = "image_table";
    public static final String CATEGORY_TABLE = "category_table";
    public static final String FAVORITE_TABLE = "favorite_table";
    public static final String CATEGORY_ID = "_id";
    public static final String CATEGORY_TITLE = "title";
    public static final String CATEGORY_URL = "url";
    public static final String CATEGORY_SEARCH = "search";
    public static final String CATEGORY_TITLECOUNT = "title_count";
    public static final String CATEGORY_NEXTURL = "nexturl";
    public static final String CATEGORY_PARENT = "parent_id";
    public static final String FAVORITE_ID = "_id";
    public static final String FAVORITE_IMAGE_ID = "image_id";
    public static final String FAVORITE_CATEGORY_ID = "category_id";
    public static final String FAVORITE_ORDER_ID = "order_fav";
    public static final String IMAGE_ID = "_id";
    public static final String IMAGE_FILENAME = "filename";
    public static final String IMAGE_URL = "url";
    public static final String IMAGE_CATEGORY_ID = "category_id";
    public static final String IMAGE_CAT_PARENT_ID = "cat_parent_id";
    public static final String IMAGE_RESOLUTION = "resolution";
    public static final String IMAGE_ISPREVIEW = "is_preview";
    public static final String IMAGE_MAIN_ID = "main_id";

    /**
     * Constructor. Keeps a reference of the passed context and registers this
     * helper as the shared instance.
     * 
     * @param context
     */
    public DataBaseHelper(Context context) {

        super(context, DBNAME, null, 1);
        this.myContext = context;
        sInstance = this;
    }

    public static DataBaseHelper getInstance() {
        return sInstance;
    }

    /**
     * Opens the default database and calls copyDataBase() when no database
     * exists at DB_PATH yet.
     * */
    public void createDataBase() throws IOException {
        // checkDataBase yields the path or null, so an empty result means the file at DB_PATH
        // could not be opened.
        boolean dbExist = !TextUtils.isEmpty(checkDataBase());
        if (dbExist) {
            // do nothing - database already exist
        } else {
            // Opening through SQLiteOpenHelper creates its own database before copyDataBase runs.
            // Any IOException from the copy is turned into an Error.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase(true);
    }

    /**
     * With a cached connection, a closed handle or firstTry reopens the file and merges favorites
     * again; otherwise the cached handle is returned. With no connection, the file is opened only
     * if haveDownloadedDB finds it non-empty; otherwise null is returned. The no-argument form
     * passes true, so it reopens on every call once a connection exists.
     */
    public synchronized SQLiteDatabase getWritableDatabase(boolean firstTry) {
        if (mDatabase != null) {
            if (!mDatabase.isOpen() || firstTry) {
                mDatabase.close();
                mDatabase = SQLiteDatabase.openDatabase(EXT_PATH + sPackageName + "/cache/" + DBNAME, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
                updateFav();
                return mDatabase;
            } else {
                return mDatabase;
            }
        } else {
            if (haveDownloadedDB(myContext)) {
                if (mDatabase != null) {
                    mDatabase.close();
                }
                mDatabase = SQLiteDatabase.openDatabase(EXT_PATH + sPackageName + "/cache/" + DBNAME, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
                updateFav();
                return mDatabase;
            }
        }
        return null;
    }

    public SQLiteDatabase getOldDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Each favorite is inserted on its own, and a failing insert is only printed. The
     * application's list is cleared afterwards, however many inserts succeeded.
     */
    private void updateFav() {
        WallpapershdApplication app = (WallpapershdApplication) myContext.getApplicationContext();
        Favorite[] favorites = app.getFavorites();
        if (favorites != null) {
            for (Favorite fav : favorites) {
                if (fav != null) {
                    try {
                        mDatabase.insert(FAVORITE_TABLE, FAVORITE_ID, Favorite.getValues(fav));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        app.saveFavorites(null);
    }

    /**
     * True only when the file at getDBLoadPath opens and reports bytes available. A missing file
     * throws, the exception is printed, and the result is false.
     */
    public static boolean haveDownloadedDB(Context context) {
        boolean ret = false;
        FileInputStream in = null;
        try {
            in = new FileInputStream(getDBLoadPath(context));
            if (in.available() > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
        }
        return ret;
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     * 
     * @return the database path if it exists, null if it doesn't
     */
    private String checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DB_PATH + DBNAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
            // database doesn't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
        }

        // Returns the path of the database just opened and closed, or null when opening threw.
        return checkDB != null ? checkDB.getPath() : null;
    }

    /**
     * Creates the cache directory if needed as a side effect, then returns the file path inside
     * it.
     */
    public static String getDBLoadPath(Context context) {
        File file = new File(EXT_PATH + sPackageName + "/cache/");
        file.mkdirs();
        return EXT_PATH + sPackageName + "/cache/" + DBNAME;
    }

    /**
     * Copies nothing; only drops the reference to the opened database.
     */
    public void copyDataBase() throws IOException {
        myDataBase = null;
    }

    public void openDataBase() throws SQLException {

        // Open the database
        String myPath = DB_PATH + DBNAME;
        // The read-only handle stays in myDataBase until close.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    @Override
    public synchronized void close() {

        // Both handles are closed before SQLiteOpenHelper's own connection.
        if (myDataBase != null)
            myDataBase.close();
        if (mDatabase != null)
            mDatabase.close();

        super.close();

    }

    /**
     * Creates no tables, so a database made fresh by SQLiteOpenHelper starts empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the three tables without recreating them. DatabaseProvider's DROP URI calls this
        // directly and then reopens its connection.
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + IMAGES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_TABLE);
    }

}
