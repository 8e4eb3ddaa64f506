/*
 * Shows a grid of wallpaper previews read from a content-provider cursor. The grid holds either
 * one category's preview images (images whose category or parent category matches) or, when no
 * category id is given but the favorites extra is present, the favorite images. A CursorAdapter
 * binds each row into a cell that carries a ViewHolder. Each cell's image view tag holds its load
 * callback, and the cell asks setImage to show the picture. A fling locks image loading, and any
 * other scroll state re-requests images for the visible cells. Tapping a preview opens a nested
 * grid when its category has subcategories and the viewer otherwise, while a long press toggles a
 * favorite.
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

import com.telderel.library.utils.Connection;
import com.telderel.library.utils.CryptoHelper;
import com.telderel.wallpapershd.database.Category;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.Favorite;
import com.telderel.wallpapershd.database.ImageWallpaper;

public class ImagesGridActivity extends BaseActivity {

    private static final String TAG = "ImagesGridActivity";
    /**
     * When cat_id is missing or negative, the screen stays open only if favorites_only is present;
     * that extra's value is never read.
     */
    public static final String EXTRA_CAT_ID = "cat_id";
    public static final String EXTRA_FAVORITES_ONLY = "favorites_only";

    private static final int DELAY_REFRESH = 300;

    private int mIdCategory;
    private GridAdapter mAdapter;
    private GridView mGridView;
    /**
     * True only while the grid is flinging, as set by the scroll listener.
     */
    private boolean mScrolling = true;
    private final RefreshRunnable mRefreshRunnable = new RefreshRunnable();
    private LayoutInflater mInflater;
    private Category mMainCategory;
    /**
     * One helper is shared by every ImageWallpaper built from a cursor row on this screen.
     */
    private final CryptoHelper mCryptoHelper = new CryptoHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_grid);

        mInflater = getLayoutInflater();
        mGridView = (GridView) findViewById(R.id.grid);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int prevPosition;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_FLING counts as scrolling, so both touch scrolling and idle go
                // to refreshImages.
                mScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                if (mScrolling) {
                    lockImagesLoad();
                } else {
                    refreshImages();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Defaults to -1 when the extra is absent, which sends control to the favorites branch
        // below.
        mIdCategory = getIntent().getIntExtra(EXTRA_CAT_ID, -1);
        Cursor cursor;
        if (mIdCategory < 0) {
            Log.e(TAG, "id category < 0");
            if (!getIntent().hasExtra(EXTRA_FAVORITES_ONLY)) {
                finish();
                return;
            }
            // favorites
            cursor = getContentResolver().query(DatabaseProvider.FAVORITE_IMAGES_URI, null, null, null, null);
        } else {
            cursor = getContentResolver()
                    .query(DatabaseProvider.IMAGE_URI, null, "(category_id=? OR cat_parent_id=?) AND is_preview=?",
                            new String[]{String.valueOf(mIdCategory), String.valueOf(mIdCategory), "1"}, null);
            // moveToFirst fails on an empty cursor, so an empty category closes its cursor and the
            // screen instead of showing an empty grid. The favorites cursor gets no such check.
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() <= 0) {
                Log.e(TAG, "no data for category " + mIdCategory);
                if (cursor != null)
                    cursor.close();
                finish();
                return;
            }
        }
        // The title and mMainCategory are set only for a real category, so the favorites grid
        // keeps the default title and onResume sets no referer.
        if (mIdCategory >= 0) {
            Category cat = Category.getCategoryById(ImagesGridActivity.this, mIdCategory);
            if (cat != null) {
                if (!TextUtils.isEmpty(cat.getTitle())) {
                    setTitle(cat.getTitle());
                }
                mMainCategory = cat;
            }
        }

        mAdapter = new GridAdapter(ImagesGridActivity.this, cursor);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The cursor is the adapter's own, so its position is saved and restored around
                // reading the clicked row.
                Cursor cursor = mAdapter.getCursor();
                int svPos = cursor.getPosition();
                cursor.moveToPosition(position);
                ImageWallpaper iw = new ImageWallpaper(cursor, mCryptoHelper);
                cursor.moveToPosition(svPos);
                boolean started = false;
                // If the image's category exists and has child categories, this same activity
                // opens for that category. Otherwise the viewer opens with the wallpaper id and
                // this grid's category id, which is -1 for favorites.
                Category cat = Category.getCategoryById(ImagesGridActivity.this, iw.getIdCategory());
                if (cat != null) {
                    Cursor cursorSub = getCursorSubCategories(iw.getIdCategory());
                    if (cursorSub != null && cursorSub.moveToFirst() && cursorSub.getCount() > 0) {
                        Intent intent = new Intent(ImagesGridActivity.this, ImagesGridActivity.class);
                        intent.putExtra(ImagesGridActivity.EXTRA_CAT_ID, iw.getIdCategory());
                        startActivity(intent);
                        started = true;
                    }
                    if (cursorSub != null) {
                        cursorSub.close();
                    }
                }
                if (!started) {
                    Intent intent = new Intent(ImagesGridActivity.this, ImageViewerActivity.class);
                    intent.putExtra("wallpaper_id", iw.getId());
                    intent.putExtra("cat_id", mIdCategory);
                    startActivity(intent);
                }
            }
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = mAdapter.getCursor();
                int svPos = cursor.getPosition();
                cursor.moveToPosition(position);
                ImageWallpaper iw = new ImageWallpaper(cursor, mCryptoHelper);
                cursor.moveToPosition(svPos);
                // The toggle is keyed on the image's category. A favorite category is removed, and
                // anything else gets a favorite pairing the category with this image.
                if (Favorite.isFavoriteCategory(ImagesGridActivity.this, iw.getIdCategory())) {
                    Favorite.removeFavorite(iw.getIdCategory(), ImagesGridActivity.this);
                } else {
                    Favorite f = new Favorite(iw.getIdCategory(), iw.getId());
                    Favorite.insertFavorite(ImagesGridActivity.this, f);
                }
                ImageWallpaper iWall = ImageWallpaper.getImageToScreen(ImagesGridActivity.this, iw, false);
                // Null when the preview has no full-size image
                if (iWall != null)
                    setImage(null, iWall.getUrl(), null);
                // Rebinds the visible cells so the favorite marker set in bindView reflects the
                // change.
                mGridView.invalidateViews();
                return true;
            }
        });
    }

    /**
     * Unlocks loading, then re-requests each visible cell that has a holder, reusing the callback
     * stored in its image view tag. Only attached children are visited, so rows scrolled off
     * screen are handled later by bindView.
     */
    private void refreshImages() {
        unlockImagesLoad();
        int max = mGridView.getChildCount();
        for (int i = 0; i < max; ++i) {
            View view = mGridView.getChildAt(i);
            if (view.getTag() != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                setImage(holder.mImage, holder.mUrl, (ActionOnImageLoad) holder.mImage.getTag());
            }
        }
    }

    /**
     * Queries the child categories of idParent; the caller must close the returned cursor.
     */
    private Cursor getCursorSubCategories(int idParent) {
        return getContentResolver()
                .query(DatabaseProvider.CATEGORY_URI, null, "parent_id=?",
                        new String[]{String.valueOf(idParent)}, null);
    }

    /**
     * If the load reports that no bitmap was set, the callback retries setImage without a
     * callback. Otherwise it swaps the progress view for the image. The retry reads holder.mUrl
     * when it runs, so a recycled cell retries the URL it shows now rather than the url argument.
     */
    private ActionOnImageLoad getLoadAction(final ViewHolder holder, String url) {
        final ActionOnImageLoad ret = new ActionOnImageLoad() {

            @Override
            public void onImageLoaded(boolean setBitmap) {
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

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on return lets favorite changes made on other screens show in the markers.
        mGridView.invalidateViews();
        if (mMainCategory != null) {
            Connection.setReferer(mMainCategory.getUrl());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the adapter's cursor; null when the screen closed before it had one.
        if (mAdapter != null)
            mAdapter.changeCursor(null);
    }

    private class GridAdapter extends CursorAdapter {

        public GridAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            ImageWallpaper iw = new ImageWallpaper(cursor, mCryptoHelper);

            // The callback goes into the tag before setImage runs, and refreshImages reads it back
            // with a cast.
            holder.mImage.setTag(getLoadAction(holder, iw.getUrl()));
            holder.mUrl = iw.getUrl();
            if (Favorite.isFavoriteImage(ImagesGridActivity.this, iw.getId())) {
                holder.mFavorite.setVisibility(View.VISIBLE);
            } else {
                holder.mFavorite.setVisibility(View.GONE);
            }

            // A true result shows the image at once. On false the progress view stays up until the
            // callback reports.
            if (setImage(holder.mImage, iw.getUrl(), holder.mImage.getTag())) {
                holder.mProgress.setVisibility(View.GONE);
                holder.mImage.setVisibility(View.VISIBLE);
            } else {
                holder.mProgress.setVisibility(View.VISIBLE);
                holder.mImage.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is built once per inflated cell, and bindView reuses it each time the
            // cell is recycled.
            View retView = mInflater.inflate(R.layout.category_grid_item, parent, false);
            retView.findViewById(R.id.img_item);
            ViewHolder holder = new ViewHolder((ImageView) retView.findViewById(R.id.img_grid_item),
                    retView.findViewById(R.id.progress_grid_item), retView.findViewById(R.id.img_grid_item_fav));
            retView.setTag(holder);
            return retView;
        }
    }

    private class RefreshRunnable implements Runnable {

        @Override
        public void run() {
            refreshImages();
        }
    }

    /**
     * Caches a cell's views so they are looked up only once. mUrl is rewritten on every bind.
     */
    private static final class ViewHolder {
        public final View mProgress;
        public final ImageView mImage;
        public String mUrl;
        public final View mFavorite;

        public ViewHolder(ImageView img, View progress, View fav) {
            mProgress = progress;
            mImage = img;
            mFavorite = fav;
        }
    }
}
