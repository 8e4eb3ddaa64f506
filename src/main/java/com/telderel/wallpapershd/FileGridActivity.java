/*
 * Shows a grid of wallpaper previews for one category, including rows linked to it through
 * cat_parent_id, or a grid of favourites, and fills each cell through BaseActivity.setImage. Each
 * cell view carries a ViewHolder tag, and its ImageView carries an ActionOnImageLoad tag whose URL
 * tells BaseActivity which result belongs to that cell. A fling locks image loading, and any other
 * scroll state unlocks it and requests every visible cell again. A tap opens either another grid
 * for a category that has children or the viewer, and a long press toggles a favourite and
 * prefetches the screen-sized image.
 */
package com.telderel.wallpapershd;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telderel.library.utils.CryptoHelper;
import com.telderel.wallpapershd.database.Category;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.Favorite;
import com.telderel.wallpapershd.database.ImageWallpaper;

public class FileGridActivity extends BaseActivity {
	
	private static final String TAG = "ImagesGridActivity";
	
	public static final String EXTRA_CAT_ID = "cat_id";
	public static final String EXTRA_FAVORITES_ONLY = "favorites_only";
	
	private GridView mGridView;
	
	private GridAdapter mAdapter;
	
	private boolean mScrolling = true;
	
	private LayoutInflater mInflater;
	
	private final CryptoHelper mCryptoHelper = new CryptoHelper();
	
	/**
	 * Holds -1 when no category was passed, which is the favourites mode.
	 */
	private int mIdCategory;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.category_grid);
		
		mInflater = getLayoutInflater();
		
		mGridView = (GridView) findViewById(R.id.grid);
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a fling locks loading. Every other state change, including a move from idle
				// to touch scrolling, reloads the visible cells.
				mScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
				if (mScrolling)
					lockImagesLoad();
				else
					refreshImages();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		mIdCategory = getIntent().getIntExtra(EXTRA_CAT_ID, -1);
		Cursor cursor = null;
		if (mIdCategory < 0) {
			Log.e(TAG, "id category < 0");
			// Without a category id the screen is valid only when favourites were requested. The
			// favourites cursor is not checked for rows.
			if (!getIntent().hasExtra(EXTRA_FAVORITES_ONLY)) {
				finish();
				return;
			} else {
				cursor = getContentResolver().query(
						DatabaseProvider.FAVORITE_IMAGES_URI, null, null,
						null, null);
			}
		} else {
			// Matches preview rows (is_preview=1) whose category_id or cat_parent_id equals the
			// requested id.
			cursor = getContentResolver().query(
					DatabaseProvider.IMAGE_URI,
					null,
					"(category_id=? OR cat_parent_id=?) AND is_preview=?",
					new String[] { String.valueOf(mIdCategory),
							String.valueOf(mIdCategory), String.valueOf(1) },
					null);
			// An empty category closes the screen at once, after closing the cursor.
			if (cursor == null || !cursor.moveToFirst() || cursor.getCount() <= 0) {
				Log.e(TAG, "no data for category " + mIdCategory);
				if (cursor != null)
					cursor.close();
				finish();
				return;
			}
		}
		
		if (mIdCategory >= 0) {
			Category cat = Category.getCategoryById(this, mIdCategory);
			if (cat != null && !TextUtils.isEmpty(cat.getTitle()))
				setTitle(cat.getTitle());
		}
		
		// From here the adapter holds the cursor, and onDestroy closes it.
		mAdapter = new GridAdapter(this, cursor);
		
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/* (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Cursor cur = mAdapter.getCursor();
				// The adapter's shared cursor is moved to the tapped row and then restored, so
				// binding that relies on its position is not disturbed.
				int svPos = cur.getPosition();
				cur.moveToPosition(position);
				ImageWallpaper wallpaper = new ImageWallpaper(cur, mCryptoHelper);
				cur.moveToPosition(svPos);
				Category cat = Category.getCategoryById(FileGridActivity.this, wallpaper.getIdCategory());
				boolean started = false;
				if (cat != null) {
					// A preview whose category has child categories opens another grid for that
					// category instead of the viewer.
					Cursor curSubCategories = getCursorSubCategories(wallpaper.getIdCategory());
					if (curSubCategories != null && curSubCategories.moveToFirst() && curSubCategories.getCount() > 0) {
						Intent intent = new Intent(FileGridActivity.this, ImagesGridActivity.class);
						intent.putExtra(EXTRA_CAT_ID, wallpaper.getIdCategory());
						startActivity(intent);
						started = true;
					}
					if (curSubCategories != null)
						curSubCategories.close();
				}
				if (!started) {
					Intent intent = new Intent(FileGridActivity.this, ImageViewerActivity.class);
					// The viewer gets this grid's category id, which is -1 in favourites mode,
					// rather than the wallpaper's own category.
					intent.putExtra("wallpaper_id", wallpaper.getId());
					intent.putExtra(EXTRA_CAT_ID, mIdCategory);
					startActivity(intent);
				}
				
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			/* (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Cursor cur = mAdapter.getCursor();
				int svPos = cur.getPosition();
				cur.moveToPosition(position);
				ImageWallpaper wallpaper = new ImageWallpaper(cur, mCryptoHelper);
				cur.moveToPosition(svPos);
				// The toggle is keyed on the wallpaper's category. If that category is already a
				// favourite it is removed; otherwise a favourite pairing the category with this
				// image is inserted.
				if (Favorite.isFavoriteCategory(FileGridActivity.this, wallpaper.getIdCategory())) {
					Favorite.removeFavorite(wallpaper.getIdCategory(), FileGridActivity.this);
				} else {
					Favorite favorite = new Favorite(wallpaper.getIdCategory(), wallpaper.getId());
					Favorite.insertFavorite(FileGridActivity.this, favorite);
				}
				ImageWallpaper wlp = ImageWallpaper.getImageToScreen(FileGridActivity.this, wallpaper, false);
				// With no view, this only fetches the screen-sized image into the file cache. There is
				// none when the preview has no full-size image.
				if (wlp != null)
					setImage(null, wlp.getUrl(), null);
				// Rebinds the visible cells so the favourite marks reflect the change.
				mGridView.invalidateViews();
				// Returning true consumes the long press, so no click follows.
				return true;
			}
		});
	}
	
	private void refreshImages() {
		unlockImagesLoad();
		// Only views currently attached to the grid are refreshed; other rows are bound when they
		// scroll in.
		int max = mGridView.getChildCount();
		for (int i = 0; i < max; i++) {
			View view = mGridView.getChildAt(i);
			if (view.getTag() != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// The image's own tag action is passed as data, so a missing file is downloaded
				// with a holder and the result comes back to this cell.
				setImage(holder.mImage, holder.mUrl,
						(ActionOnImageLoad) holder.mImage.getTag());
			}
		}
	}
	
	private Cursor getCursorSubCategories(int idParent) {
		return getContentResolver()
		.query(DatabaseProvider.CATEGORY_URI, null, "parent_id=?", new String[] {
				String.valueOf(idParent) }, null);
	}
	
	private ActionOnImageLoad getLoadAction(final ViewHolder holder, final String url) {
		ActionOnImageLoad ret = new ActionOnImageLoad() {
			
			@Override
			public void onImageLoaded(boolean setBitmap) {
				// When no usable bitmap was set, setImage is called again with null data. That
				// queues a decode if the file is now on disk, or downloads it without a holder
				// otherwise.
				if (!setBitmap) {
					setImage(holder.mImage, holder.mUrl, null);
				} else {
					holder.mProgress.setVisibility(View.GONE);
					holder.mImage.setVisibility(View.VISIBLE);
				}
			}
		};
		ret.setUrl(url);
		return ret;
	}
	
	private final class GridAdapter extends CursorAdapter {

		public GridAdapter(Context context, Cursor c) {
			super(context, c);
		}

		/* (non-Javadoc)
		 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			ImageWallpaper wallpaper = new ImageWallpaper(cursor, mCryptoHelper);
			// The tag must be replaced before setImage because results are matched against this
			// action's URL, which makes a reused cell ignore its previous image.
			holder.mImage.setTag(getLoadAction(holder, wallpaper.getUrl()));
			holder.mUrl = wallpaper.getUrl();
			if (Favorite.isFavoriteImage(FileGridActivity.this, wallpaper.getId())) {
				holder.mFavorite.setVisibility(View.VISIBLE);
			} else {
				holder.mFavorite.setVisibility(View.GONE);
			}
			// True means the bitmap came from memory and is already shown. Otherwise the progress
			// view stays until onImageLoaded(true).
			if (setImage(holder.mImage, wallpaper.getUrl(), holder.mImage.getTag())) {
				holder.mProgress.setVisibility(View.GONE);
				holder.mImage.setVisibility(View.VISIBLE);
			} else {
				holder.mProgress.setVisibility(View.VISIBLE);
				holder.mImage.setVisibility(View.GONE);
			}
		}

		/* (non-Javadoc)
		 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View retView = mInflater.inflate(R.layout.category_grid_item, parent, false);
			retView.findViewById(R.id.img_item);
			ViewHolder holder = new ViewHolder((ImageView) retView.findViewById(R.id.img_grid_item),
					retView.findViewById(R.id.progress_grid_item), retView.findViewById(R.id.img_grid_item_fav));
			// The ViewHolder goes on the row view because the ImageView's tag is kept for the load
			// action.
			retView.setTag(holder);
			return retView;
		}
		
	}
	
	/**
	 * Unlike the views it holds, mUrl changes on every bind.
	 */
	private final static class ViewHolder {
		public final ImageView mImage;
		public final View mProgress;
		public String mUrl;
		public final View mFavorite;
		
		public ViewHolder(ImageView image, View progress, View fav) {
			mProgress = progress;
			mImage = image;
			mFavorite = fav;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.telderel.wallpapershd.BaseActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// BaseActivity.onPause emptied the memory cache, so rebinding here reloads the visible
		// images from disk.
		mGridView.invalidateViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the adapter's cursor; null when the screen closed before it had one.
		if (mAdapter != null)
			mAdapter.changeCursor(null);
	}

}
