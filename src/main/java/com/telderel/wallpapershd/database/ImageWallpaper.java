/*
 * Turns rows behind DatabaseProvider.IMAGE_URI into wallpaper objects and picks the image that
 * fits the device screen. Each row holds an image URL that is decrypted with a CryptoHelper when
 * read. Preview rows stand for a category entry, and full-size rows point back to their preview
 * through main_id. The static query helpers build objects from cursors using column indices cached
 * once for the class. getImageToScreen loads the full-size rows of a preview and ranks them
 * against the display metrics.
 */
package com.telderel.wallpapershd.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.telderel.library.utils.CryptoHelper;

import java.util.Arrays;

public class ImageWallpaper implements Comparable<ImageWallpaper> {

	private static final String TAG = "ImageWallpaper";
	public static int ID = 1;
	private final int mId, mIdCategory, mIdMainImage, mIdParentCategory;
	private final String mUrl, mFileName, mResolution;
	private final boolean mIsPreview;

	// aux
	private Category mContainingCategory;
	
	/**
	 * Synchronized so that concurrent callers never get the same value; the shared counter starts
	 * at 1, so the first call returns 2.
	 */
	public synchronized static int getNextId ( ) {
		ID++;
		return ID;
	}
	public int getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getResolution() {
		return mResolution;
	}

	public int getIdCategory() {
		return mIdCategory;
	}
	
	public int getIdMainImage() {
		return mIdMainImage;
	}

	public boolean isPreview() {
		// An image whose id equals its main id is treated as its own preview even when the stored
		// flag is 0.
		return mIsPreview  || mId == mIdMainImage;
	}

	public void setContainingCategory(Category containingCategory) {
		this.mContainingCategory = containingCategory;
	}
	
	public Category getContainingCategory() {
		return this.mContainingCategory;
	}
	
	public int getCatParentId() {
		return this.mIdParentCategory;
	}

	/**
	 * Null input gives null; is_preview is written from isPreview(), so a self-referencing main id
	 * is stored as 1.
	 */
	public static ContentValues getValues (ImageWallpaper image) {
		ContentValues val = null;
		if(image == null) return val;
		val = new ContentValues();
		val.put("_id", image.mId);
		val.put("url", image.mUrl);
		val.put("filename", image.mFileName);
		val.put("resolution", image.mResolution);
		val.put("main_id", image.mIdMainImage);
		val.put("category_id", image.mIdCategory);
		val.put("is_preview", image.isPreview() ? 1 : 0);
		return val;
	}
	

	/**
	 * Found once from the first cursor passed to the constructor and reused for every later
	 * cursor, so all image cursors must share that column layout.
	 */
	private static int IMAGE_ID_ID = -1;
	private static int IMAGE_URL_ID;
	private static int IMAGE_FILENAME_ID;
	private static int IMAGE_RESOLUTION_ID;
	private static int IMAGE_MAIN_ID_ID;
	private static int IMAGE_CATEGORY_ID_ID;
	private static int IMAGE_CAT_PARENT_ID_ID;
	private static int IMAGE_ISPREVIEW_ID;
	
	private static boolean initialized = false;
	
	private static void initIds (Cursor cur) {
		IMAGE_ID_ID = cur.getColumnIndex("_id");
		IMAGE_URL_ID = cur.getColumnIndex("url");
		IMAGE_FILENAME_ID = cur.getColumnIndex("filename");
		IMAGE_RESOLUTION_ID = cur.getColumnIndex("resolution");
		IMAGE_CATEGORY_ID_ID = cur.getColumnIndex("category_id");
		IMAGE_MAIN_ID_ID = cur.getColumnIndex("main_id");
		IMAGE_CAT_PARENT_ID_ID = cur.getColumnIndex("cat_parent_id");
		IMAGE_ISPREVIEW_ID = cur.getColumnIndex("is_preview");
		initialized = true;
	}
	
	public ImageWallpaper(Cursor cur, CryptoHelper cryptoHelper) {

		if(!initialized) {
			initIds(cur);
		}
			

		mId = cur.getInt(IMAGE_ID_ID);
		mUrl = cryptoHelper.decrypt(cur.getString(IMAGE_URL_ID));
		mFileName = cur.getString(IMAGE_FILENAME_ID);
		mResolution = cur.getString(IMAGE_RESOLUTION_ID);
		mIdCategory = cur.getInt(IMAGE_CATEGORY_ID_ID);
		// getColumnIndex gives -1 for a missing main_id column, and then the main id falls back to
		// 0.
		if(IMAGE_MAIN_ID_ID >= 0) mIdMainImage = cur.getInt(IMAGE_MAIN_ID_ID);
		else mIdMainImage = 0;
		mIdParentCategory = cur.getInt(IMAGE_CAT_PARENT_ID_ID);
		mIsPreview = (cur.getInt(IMAGE_ISPREVIEW_ID) == 1);
	}

	/**
	 * Returns only the category's preview rows; a row that throws is logged and skipped, and the
	 * next row takes its slot.
	 */
	public static ImageWallpaper[] getImagesForCategory (ContentResolver resolver, Category category, CryptoHelper cryptoHelper) {
		ImageWallpaper retArray[] = null;
		Log.i(TAG, "getImagesForCategory");
		if(resolver != null && category != null) {
			Cursor cur = resolver.query(DatabaseProvider.IMAGE_URI, null, "category_id=? AND is_preview=1", new String[] {String.valueOf(category.getId())}, null);
			if(cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				retArray = new ImageWallpaper[cur.getCount()];
				int counter = 0;
				do {
					try {
						retArray[counter] = new ImageWallpaper(cur, cryptoHelper);
						counter++;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				} while (cur.moveToNext());
			}
			
			if(cur != null) cur.close();
		}
		
		return retArray;
	}
	
	/**
	 * Matches only preview rows, so asking for a full-size image id returns null; a null
	 * CryptoHelper is replaced with a new one.
	 */
	public static ImageWallpaper getImageById(ContentResolver resolver, int id, CryptoHelper cryptoHelper) {
		ImageWallpaper ret = null;
		if(cryptoHelper == null) {
			cryptoHelper = new CryptoHelper();
		}
		Cursor cur = resolver.query(DatabaseProvider.IMAGE_URI, null, "_id=? AND is_preview=?", new String[] {String.valueOf(id),"1"}, null);
		if(cur != null && cur.moveToFirst() && cur.getCount() > 0) {
			ret = new ImageWallpaper(cur, cryptoHelper);
		}
		
		if(cur != null) cur.close();
		return ret;
	}
	
	public static ImageWallpaper[] getImagesForPreview (ContentResolver resolver, ImageWallpaper preview, CryptoHelper cryptoHelper) {
		ImageWallpaper retArray[] = null;
		if(resolver != null && preview != null) {
			Cursor cur = resolver.query(DatabaseProvider.IMAGE_URI, null, "main_id=? AND is_preview=?", new String[] {String.valueOf(preview.getId()),"0"}, null);
			if(cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				retArray = new ImageWallpaper[cur.getCount()];
				int counter = 0;
				do {
					try {
						retArray[counter] = new ImageWallpaper(cur, cryptoHelper);
						counter++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cur.moveToNext());
				// Rows that failed to load are left out, so no slot is null
				retArray = Arrays.copyOf(retArray, counter);
			}
			
			if(cur != null) cur.close();
		}
		
		return retArray;
	}
	
	public static ImageWallpaper getImageToScreen(Context context, ImageWallpaper preview, boolean pickLessPerfect) {
		ImageWallpaper retWallpaper = null;
		if(context != null && preview != null) {
			// screen parameters
	        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	        final DisplayMetrics dm = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(dm);
			// Twice the screen width over the height: for 1080 x 1920 this gives 2160 / 1920 =
			// 1.125.
			float scrRatio = dm.widthPixels * 2.0F / dm.heightPixels;

			ImageWallpaper[] wallpapers = getImagesForPreview(context.getContentResolver(), preview, new CryptoHelper());
			
			if(wallpapers != null) {
			for (ImageWallpaper imageWallpaper : wallpapers) {
				String res = imageWallpaper.getResolution();
				if(res != null) {
					// Accepts both "2160 x 1920" and "2160x1920"; any other format makes the parse
					// throw.
					String[] resSpl = res.split(" x ");
					if(resSpl == null || resSpl.length < 2) resSpl = res.split("x");
						float wpWidth = Float.parseFloat(resSpl[0]);
						float wpHeight = Float.parseFloat(resSpl[1]);
						// The width is a multiple of twice the screen width (2160 % 2160 = 0). The
						// first such image is kept unless a later one also matches the height
						// exactly.
						if(Math.round(wpWidth) % (dm.widthPixels * 2) == 0) {
							if(retWallpaper == null) retWallpaper = imageWallpaper;
							
							if(Math.round(wpHeight) == dm.heightPixels) {
								retWallpaper = imageWallpaper;
							}
						}
						else if(Math.abs((wpWidth/wpHeight) - scrRatio) < 0.01) {
							Log.w(TAG, "aspect ratio found, "+res);
							if(retWallpaper == null) retWallpaper = imageWallpaper;
						}
						else if (pickLessPerfect && retWallpaper == null && wpWidth > dm.widthPixels) {
							retWallpaper = imageWallpaper;
						}
					}
			}
			}
	
			// When no image matched, the first image that is not a preview is returned, or else
			// the first one loaded.
			if(retWallpaper == null && wallpapers != null && wallpapers.length > 0) {
				for (ImageWallpaper imageWallpaper : wallpapers) {
					if(!imageWallpaper.isPreview()) {
						retWallpaper = imageWallpaper;
						break;
					}
				}

				if(retWallpaper == null) retWallpaper = wallpapers[0];
			}
				
		}
		return retWallpaper;
	}
	
	@Override
	public boolean equals (Object obj) {
	  if (obj == null)
	    return false;
	  if (!(obj instanceof ImageWallpaper))
	    return false;
	    
	  // Equality depends on the decrypted URL alone, so two rows with different ids but the same
	  // URL are equal.
	  return TextUtils.equals(mUrl, ((ImageWallpaper) obj).mUrl);
	}

	@Override
	public int compareTo(ImageWallpaper img) {
		int ret = 0;
		if(mIsPreview == img.mIsPreview) ret = mUrl.compareTo(img.getUrl());
		else if(mIsPreview) ret = 1;
		else ret = -1;
		return ret;
	}
}
