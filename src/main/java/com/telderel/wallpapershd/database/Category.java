/*
 * Models a wallpaper category row and loads categories through the content provider at
 * DatabaseProvider.CATEGORY_URI. Each static loader queries rows and builds each Category from the
 * cursor, decrypting the stored URL with a CryptoHelper. getCategories links parents across the
 * whole table. getSubCategories sets a given parent and gathers its children's preview images into
 * that parent's list. getValues maps an instance back to columns, equality is by URL, and ordering
 * puts higher parent ids first, then URL.
 */
package com.telderel.wallpapershd.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.telderel.library.utils.CryptoHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class Category implements Comparable<Category> {
    /**
     * Holds the last id handed out by getNextId. When the table has rows it is reset to their
     * highest id before the increment. When the table is empty the old value is just incremented,
     * so the first call then returns 2.
     */
    public static int ID = 1;
    private static final String TAG = "Category";
    /**
     * Images gathered for this category. getImages returns this same list, so a caller's changes
     * show up here, and addItem keeps duplicates out by equals.
     */
    private final ArrayList<ImageWallpaper> mImages = new ArrayList<ImageWallpaper>();
    private ImageWallpaper mPreviewImage;
    // database values
    private final int mId;
    private final String mTitle;
    private final String mUrl;
    private String mTitleCount;
    private String mNextUrl;
    /**
     * Id of the parent row; getMainCategories treats parent_id 0 as top level.
     */
    private final int mIdParent;
    /**
     * Resolved parent object; stays null until getCategories links rows or setParent is called.
     */
    private Category mParent;

    /**
     * Sorting ids in descending order puts the largest first: ids 3, 17 and 41 give 41, and the
     * method returns 42. Synchronized on the class, so reading the maximum and incrementing ID
     * happen as one step per call.
     */
    public static synchronized int getNextId(ContentResolver cr) {
        Cursor cur = cr.query(DatabaseProvider.CATEGORY_URI, new String[] { DataBaseHelper.CATEGORY_ID }, null, null,
                DataBaseHelper.CATEGORY_ID + " desc");
        if (cur != null && cur.moveToFirst()) {
            ID = cur.getInt(0);
        }
        if (cur != null) {
            cur.close();
        }
        return ++ID;
    }

    public Category(int id, String title, String url, int idParent) {
        Log.i(TAG, "id = " + id + " title=" + title + " url=" + url);
        mId = id;
        mTitle = title;
        mUrl = url;
        mIdParent = idParent;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. The URL column
     * is stored encrypted and is decrypted here; the title and count are read as stored.
     */
    public Category(Cursor cur, CryptoHelper helper) {
        mId = cur.getInt(cur.getColumnIndex(DataBaseHelper.CATEGORY_ID));
        mTitle = cur.getString(cur.getColumnIndex(DataBaseHelper.CATEGORY_TITLE));
        mTitleCount = cur.getString(cur.getColumnIndex(DataBaseHelper.CATEGORY_TITLECOUNT));
        mUrl = helper.decrypt(cur.getString(cur.getColumnIndex(DataBaseHelper.CATEGORY_URL)));
        // getColumnIndex returns -1 when the cursor has no nexturl column, for example under a
        // projection that leaves it out; mNextUrl then stays null.
        int index = cur.getColumnIndex(DataBaseHelper.CATEGORY_NEXTURL);
        if (index >= 0) {
            mNextUrl = cur.getString(index);
        }
        mIdParent = cur.getInt(cur.getColumnIndex(DataBaseHelper.CATEGORY_PARENT));
    }

    public int getIdParent() {
        return mIdParent;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTitleCount(String titleCount) {
        mTitleCount = titleCount;
    }

    public String getTitleCount() {
        return mTitleCount;
    }

    public void setNextUrl(String nextUrl) {
        mNextUrl = nextUrl;
    }

    public String getNextUrl() {
        return mNextUrl;
    }

    public ArrayList<ImageWallpaper> getImages() {
        return mImages;
    }

    public void setParent(Category parent) {
        mParent = parent;
    }

    public Category getParent() {
        return mParent;
    }

    /**
     * Maps each stored field to its column for an insert or update through the provider; mParent
     * and the image list are not written.
     */
    public static ContentValues getValues(Category category) {
        ContentValues cv = new ContentValues();
        cv.put(DataBaseHelper.CATEGORY_ID, category.mId);
        cv.put(DataBaseHelper.CATEGORY_TITLE, category.mTitle);
        cv.put(DataBaseHelper.CATEGORY_TITLECOUNT, category.mTitleCount);
        cv.put(DataBaseHelper.CATEGORY_URL, category.mUrl);
        cv.put(DataBaseHelper.CATEGORY_NEXTURL, category.mNextUrl);
        cv.put(DataBaseHelper.CATEGORY_PARENT, category.mIdParent);
        return cv;
    }

    /**
     * A category is one level below its parent. An empty or unreadable database counts as the two
     * levels of the bundled one.
     */
    public static int getCountCategoriesLevels(Context context) {
        int levels = 2;
        try {
            Category[] categories = getCategories(context);
            if (categories != null) {
                for (Category cat : categories) {
                    // Counts the category itself plus each ancestor: a row whose parent has its
                    // own parent gives 3, which raises the result above the default of 2.
                    int level = 1;
                    for (Category parent = cat.mParent; parent != null; parent = parent.mParent) {
                        level++;
                    }
                    levels = Math.max(levels, level);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return levels;
    }

    public static Category[] getCategories(Context context) {
        Category[] retArray = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(DatabaseProvider.CATEGORY_URI, null, null, null, null);
        // moveToFirst fails on an empty result, so an empty table yields null rather than an empty
        // array.
        if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
            retArray = new Category[cur.getCount()];
            int ptr = 0;
            CryptoHelper helper = new CryptoHelper();
            do {
                try {
                    // A row that throws is skipped and ptr does not advance, so the next row takes
                    // its slot.
                    retArray[ptr] = new Category(cur, helper);
                    ptr++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cur.moveToNext());
            // Rows that failed to load are left out, so no slot is null
            retArray = Arrays.copyOf(retArray, ptr);
            // Compares each pair once, in both directions, because a parent may sit before or
            // after its child in the array. For example, rows (id 1, parent 0) and (id 5, parent
            // 1) give row 5 an mParent of row 1. The cost grows with the square of the row count.
            for (int i = 0; i < retArray.length; i++) {
                Category cat = retArray[i];
                for (int j = i + 1; j < retArray.length; j++) {
                    Category currCat = retArray[j];
                    if (cat.mIdParent == currCat.mId) {
                        cat.mParent = currCat;
                    } else if (currCat.mIdParent == cat.mId) {
                        currCat.mParent = cat;
                    }
                }
            }
        }
        if (cur != null) {
            cur.close();
        }
        return retArray;
    }

    public static Category[] getMainCategories(ContentResolver cr) {
        Category[] retArray = null;
        if (cr != null) {
            // Top-level rows are those with parent_id 0, and no parent objects are set. Unlike in
            // getCategories, a row that fails to build is not caught here.
            Cursor cur = cr.query(DatabaseProvider.CATEGORY_URI, null, DataBaseHelper.CATEGORY_PARENT + "=0", null,
                    null);
            if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
                retArray = new Category[cur.getCount()];
                int counter = 0;
                CryptoHelper helper = new CryptoHelper();
                do {
                    retArray[counter] = new Category(cur, helper);
                    counter++;
                } while (cur.moveToNext());
            }
            if (cur != null) {
                cur.close();
            }
        }
        return retArray;
    }

    public static Category getCategoryById(Context context, int id) {
        Category ret = null;
        ContentResolver cr = context.getContentResolver();
        // The id is passed as a bound argument. Only the first matching row is read, and null is
        // returned when nothing matches.
        Cursor cur = cr.query(DatabaseProvider.CATEGORY_URI, null, DataBaseHelper.CATEGORY_ID + "=?",
                new String[] { String.valueOf(id) }, null);
        if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
            CryptoHelper helper = new CryptoHelper();
            ret = new Category(cur, helper);
        }
        if (cur != null) {
            cur.close();
        }
        return ret;
    }

    public static Category[] getSubCategories(Context context, Category parent) {
        Category[] retArray = null;
        ContentResolver cr = context.getContentResolver();
        // Selects the direct children of parent. When there are none, the method returns null and
        // leaves the parent's image list untouched.
        Cursor cur = cr.query(DatabaseProvider.CATEGORY_URI, null, DataBaseHelper.CATEGORY_PARENT + "=?",
                new String[] { String.valueOf(parent.getId()) }, null);
        if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
            retArray = new Category[cur.getCount()];
            int counter = 0;
            // Emptied before refilling, so the parent ends up holding only the previews of the
            // children found in this call.
            parent.mImages.clear();
            CryptoHelper helper = new CryptoHelper();
            do {
                retArray[counter] = new Category(cur, helper);
                retArray[counter].setParent(parent);
                // getting childs
                ImageWallpaper[] previews = ImageWallpaper.getImagesForCategory(cr, retArray[counter], helper);
                if (previews != null && previews.length > 0) {
                    for (ImageWallpaper preview : previews) {
                        parent.addItem(preview);
                        Log.i(TAG, "getSubCategories addItem " + preview.getUrl());
                    }
                }
                counter++;
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        return retArray;
    }

    public ImageWallpaper getPreview() {
        return mPreviewImage;
    }

    public void setPreview(ImageWallpaper preview) {
        mPreviewImage = preview;
    }

    public void addItem(ImageWallpaper image) {
        // contains compares with ImageWallpaper.equals. A null image is ignored silently; a
        // duplicate is only logged.
        if (image != null && !mImages.contains(image)) {
            mImages.add(image);
        } else if (image != null) {
            Log.v(TAG, "addItem failed - already exists " + image.getUrl());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Category) {
            // Equal when the URLs match, whatever the ids and titles; TextUtils.equals treats two
            // null URLs as equal.
            return TextUtils.equals(mUrl, ((Category) obj).mUrl);
        }
        return false;
    }

    @Override
    public int compareTo(Category cat) {
        // The higher parent id sorts first: parents 3 and 1 give -1 for the category under 3, so
        // it comes first. Equal parents fall back to URL string order, which needs a non-null mUrl
        // on this object.
        if (mIdParent != cat.mIdParent) {
            return mIdParent < cat.mIdParent ? 1 : -1;
        } else {
            return mUrl.compareTo(cat.mUrl);
        }
    }
}
