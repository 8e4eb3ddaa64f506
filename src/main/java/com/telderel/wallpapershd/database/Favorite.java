/*
 * Maps one favorite row (category id, image id, sort order) between Java objects and the rows
 * behind DatabaseProvider.FAVORITE_URI, all through the context's ContentResolver. Static helpers
 * insert a row, delete by category, test whether an image or category has any favorite row, and
 * load the whole table into an array. Each loaded Favorite then resolves its category or image
 * through Category and ImageWallpaper lookups.
 */
package com.telderel.wallpapershd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telderel.library.utils.CryptoHelper;

public class Favorite {
	
	private final int mCatId;
	private final int mImageId;
	/**
	 * Stays 0 when the two-argument constructor is used; it is the only field that can change
	 * after construction.
	 */
	private int mOrder;
	
	
	public Favorite (int catId, int imageId) {
		mCatId = catId;
		mImageId = imageId;
	}
	
	public Favorite (int catId, int imageId, int order) {
		this(catId, imageId);
		mOrder = order;
	}
	
	/**
	 * Reads the row the cursor is on now, so the caller positions it first; columns are found by
	 * name on every call.
	 */
	public Favorite(Cursor cur) {
		mCatId = cur.getInt(cur.getColumnIndex("category_id"));
		mImageId = cur.getInt(cur.getColumnIndex("image_id"));
		mOrder = cur.getInt(cur.getColumnIndex("order_fav"));

	}
	
	/**
	 * The keys match the columns the cursor constructor reads, so a stored Favorite loads back
	 * with the same values.
	 */
	public static ContentValues getValues (Favorite fav) {
		ContentValues val = new ContentValues();
		val.put("category_id", fav.getCatId());
		val.put("image_id", fav.getImageId());
		val.put("order_fav", fav.getOrder());
		return val;
	}
	
	public static void insertFavorite(Context context, Favorite fav) {
		context.getContentResolver().insert(DatabaseProvider.FAVORITE_URI, getValues(fav));
	}
	
	/**
	 * A null cursor counts as not favorite; any number of matching rows, including duplicates,
	 * gives true.
	 */
	public static boolean isFavoriteImage(Context context, int imageId) {
		Cursor favImages = context.getContentResolver().query(DatabaseProvider.FAVORITE_URI, 
				null, "image_id=?", new String[] {String.valueOf(imageId)}, null);
		
		boolean result = false;
		if(favImages != null) {
			result = favImages.getCount() > 0;
			favImages.close();
		}
		
		return result;
	}
	
	public static boolean isFavoriteCategory(Context context, int categoryId) {
		Cursor fav = context.getContentResolver().query(DatabaseProvider.FAVORITE_URI, 
                null, "category_id=?", new String[] {String.valueOf(categoryId)}, null);
		
		boolean result = false;
		if(fav != null) {
			result = fav.getCount() > 0;
			fav.close();
		}
		
		return result;
	}
	
	/**
	 * Deletes every favorite row of the category, whatever its image id.
	 */
	public static void removeFavorite (int categoryId, Context context) {
		context.getContentResolver().delete(DatabaseProvider.FAVORITE_URI, "category_id=?", new String[] {String.valueOf(categoryId)});
	}
	
	/**
	 * Returns null, not an empty array, when the table is empty or any exception is thrown;
	 * callers must check for null.
	 */
	public static Favorite[] getFavorites(Context context) {
		Favorite[] ret = null;
		
		Cursor favImages = null;
		try {
			favImages = context.getContentResolver().query(DatabaseProvider.FAVORITE_URI, 
					null, null, null, null);
			if (favImages.moveToFirst() && favImages.getCount() > 0) {
				ret = new Favorite[favImages.getCount()];
				int counter = 0;
				do {
					ret[counter] = new Favorite(favImages);
					counter++;
				} while (favImages.moveToNext());
			}
 		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(favImages != null)
				favImages.close();
		}
		
		return ret;
	}
	
	public Category getCategory(Context context) {
		return Category.getCategoryById(context, mCatId);
	}

	/**
	 * Goes through getImageById, which only matches preview rows, so this returns null if the
	 * stored image id names a non-preview row.
	 */
	public ImageWallpaper getImageWallpaper(Context context) {
		return ImageWallpaper.getImageById(context.getContentResolver(), mImageId, new CryptoHelper());
	}
	
	public int getCatId() {
		return mCatId;
	}

	public int getImageId() {
		return mImageId;
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		this.mOrder = order;
	}
	
	
}
