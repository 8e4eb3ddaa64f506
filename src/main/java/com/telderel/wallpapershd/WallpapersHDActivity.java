/*
 * Shows wallpaper categories read through DatabaseProvider and opens ImagesGridActivity for the
 * category, favorites or settings row the user taps. onCreate picks a flat ListView or an
 * ExpandableListView from the category level count, then either starts DownloadDBTask or calls
 * initList straight away. DownloadDBTask copies the bundled database asset, or downloads a zip if
 * that copy fails, then hands the file to DataBaseHelper and DatabaseProvider and calls initList.
 * initList runs again after each debounced search edit, and it restarts the download when a query
 * fails or returns nothing. mFilledDB stops that restart from looping once a download has
 * finished.
 */
package com.telderel.wallpapershd;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telderel.common.SearchWatcher;
import com.telderel.library.utils.Connection;
import com.telderel.library.utils.CryptoHelper;
import com.telderel.wallpapershd.database.Category;
import com.telderel.wallpapershd.database.DataBaseHelper;
import com.telderel.wallpapershd.database.DatabaseProvider;
import com.telderel.wallpapershd.database.Favorite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WallpapersHDActivity extends BaseActivity {

    private final static String TAG = "WallpapersHDActivity";
    /**
     * Handed to SearchWatcher.setWatcher together with mSearchRunnable, so initList runs on the
     * search text once edits pause for this delay.
     */
    private static final int SEARCH_DELAY = 500;
    private LayoutInflater mInflater;
    private ProgressBar mLoadProgress;
    private View mLoadLayout;
    private View mListLayout;
    private TextView mLoadText;
    /**
     * Used only in flat-list mode; created by the first successful initList, then reused through
     * changeCursor.
     */
    private CategoriesCursorAdapter mAdapter;
    private ListView mListView;
    private ExpandableListView mExListView;
    private View mHeaderFavorites;
    private View mHeaderAds;
    private View mHeaderSearch;
    private EditText mEditText;
    /**
     * Shared by every Category built from a cursor row, in both adapters and in the click
     * listener.
     */
    private final CryptoHelper mCryptoHelper = new CryptoHelper();
    /**
     * Set once DownloadDBTask has filled the database, which is then not filled again.
     */
    private boolean mFilledDB;



    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Makes sure the external cache directory exists before anything writes into it.
        new File(getExternalCacheDir().toString()).mkdirs();
        mInflater = getLayoutInflater();
        mLoadText = (TextView) findViewById(R.id.txt_load_status);
        mLoadProgress = (ProgressBar) findViewById(R.id.progress_wait_main);
        mLoadLayout = findViewById(R.id.layout_load_main);
        mListLayout = findViewById(R.id.layout_categories_list_main);
        mListView = (ListView) findViewById(R.id.list_categories_main);
        mExListView = (ExpandableListView) findViewById(R.id.exlist_categories_main);
        mEditText = (EditText) findViewById(R.id.edit_search);
        SearchWatcher.setWatcher(mEditText, mSearchRunnable, SEARCH_DELAY);
        // Inflated once and added as a header to whichever list is shown, so favorites and
        // settings sit above the categories.
        mHeaderFavorites = mInflater.inflate(R.layout.favorites_category_layout, null);
        mHeaderFavorites.findViewById(R.id.layout_favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WallpapersHDActivity.this, ImagesGridActivity.class);
                // The grid gets favorites_only=true in place of a cat_id.
                intent.putExtra("favorites_only", true);
                startActivity(intent);
            }
        });
        mHeaderFavorites.findViewById(R.id.layout_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WallpapersHDActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // A level count of exactly 2 keeps the flat ListView; any other count hides it and shows
        // the expandable list. initList later checks this visibility to choose its adapter.
        if (Category.getCountCategoriesLevels(this) == 2) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Header rows come before cursor rows, so clicks on them are ignored here.
                    // With one header, position 3 maps to cursor row 2.
                    if (position < mListView.getHeaderViewsCount()) {
                        return;
                    }
                    Intent intent = new Intent(WallpapersHDActivity.this, ImagesGridActivity.class);
                    Cursor cur = mAdapter.getCursor();
                    // The adapter's shared cursor is moved to read the clicked row and then put
                    // back, so binding continues from the same row.
                    int svPosition = cur.getPosition();
                    cur.moveToPosition(position - mListView.getHeaderViewsCount());
                    Category cat = new Category(cur, mCryptoHelper);
                    intent.putExtra("cat_id", cat.getId());
                    cur.moveToPosition(svPosition);
                    startActivity(intent);
                }
            });
            mListView.addHeaderView(mHeaderFavorites);
        } else {
            mListView.setVisibility(View.GONE);
            mExListView.setVisibility(View.VISIBLE);
            mExListView.addHeaderView(mHeaderFavorites);
            mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                        int childPosition, long id) {
                    Log.i(TAG, "onChildClick");
                    // The id comes from the ViewHolder that bindChildView filled, so no cursor has
                    // to be moved here.
                    int catId = ((ViewHolder) v.getTag()).mCatId;

                    Intent intent = new Intent(WallpapersHDActivity.this, ImagesGridActivity.class);
                    intent.putExtra("cat_id", catId);
                    startActivity(intent);
                    return true;
                }
            });
        }
        // Without a downloaded database the list is filled only after DownloadDBTask finishes.
        if (!DataBaseHelper.haveDownloadedDB(this)) {
            new DownloadDBTask().execute();
        } else {
            initList(null);
        }
    }

    private final Runnable mSearchRunnable = new Runnable() {
        public void run() {
            // The text is read when the runnable fires, so only the latest search after the delay
            // is used.
            initList(mEditText.getText().toString());
        }
    };

    private void initList(String filter) {
        Cursor cursor = null;
        // No filter means the top-level categories, those with parent_id 0.
        if (TextUtils.isEmpty(filter)) {
            try {
                cursor = getContentResolver().query(DatabaseProvider.CATEGORY_URI, null,
                        "parent_id=?", new String[] {
                            0 + ""
                        }, null);
                // Inside the try, so a failure here also deletes the database and triggers a fresh
                // download.
                AlarmReceiver.updateFavorite(this);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "initList");
                // Both the database file and its _tmp companion are removed before DownloadDBTask
                // rebuilds them.
                new File(DataBaseHelper.getDBLoadPath(this)).delete();
                new File(DataBaseHelper.getDBLoadPath(this) + "_tmp").delete();
                new DownloadDBTask().execute();
                return;
            }

        } else {
            // The filter is lowercased and wrapped in % for a substring LIKE on the search column,
            // still limited to top-level rows. For example, "Cars" becomes "%cars%".
            cursor = getContentResolver().query(
                    DatabaseProvider.CATEGORY_URI,
                    null,
                    "search like ? AND parent_id=?", new String[] {
                        "%" + filter.toLowerCase() + "%", 0 + ""
                    }, null);
        }
        // A null cursor, or zero rows without a filter, starts a new DownloadDBTask, or says
        // no_data when the database has just been filled. A filter that matches nothing shows an
        // empty list.
        if (cursor != null && (cursor.getCount() > 0 || !TextUtils.isEmpty(filter))) {

            // The visibility set in onCreate decides which adapter the cursor goes to.
            if (mListView.getVisibility() == View.VISIBLE) {
                if (mAdapter == null) {
                    mAdapter = new CategoriesCursorAdapter(this, cursor);
                    mListView.setAdapter(mAdapter);
                } else {
                    // changeCursor closes the previous cursor, so each search swaps the data
                    // without building a new adapter.
                    mAdapter.changeCursor(cursor);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                }
            } else {
                // The expandable adapter is rebuilt on each call, and it queries the children of
                // every group on demand.
                mExListView.setAdapter(new CategoriesExAdapter(cursor, this));
            }

        } else {
            Log.e(TAG, "initList");
            if (cursor != null)
                cursor.close();
            // After a finished download, an empty result shows no_data instead of starting the
            // download again, which would otherwise repeat without end.
            if (mFilledDB) {
                mListLayout.setVisibility(View.GONE);
                mLoadLayout.setVisibility(View.VISIBLE);
                mLoadText.setText(R.string.no_data);
            } else {
                new DownloadDBTask().execute();
            }
        }
    }

    /**
     * Shows progress on the load layout while it fills the database file in the background. It
     * returns true, false or null to onPostExecute.
     */
    private class DownloadDBTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Used only when copying the bundled asset throws.
         */
        private static final String URL_DB = "https://docs.google.com/uc?authuser=0&id=0B1dFSRVD2bavUGNGMERDY0UwT3ozU296b1FBRWlnR3hMWVdVPQ&export=download&revision=true";
        /**
         * Forwards Connection's download progress to publishProgress. getSize returns a fixed
         * value to Connection.
         */
        private final Connection.ILoadProgress mProgress = new Connection.ILoadProgress() {

            @Override
            public void onProgress(int progress) {
                publishProgress(progress);
            }

            @Override
            public int getSize() {
                return 586965;
            }
        };

        @Override
        protected void onPreExecute() {
            // Hides the list and shows the progress bar with load_wait until onPostExecute swaps
            // them back.
            mLoadProgress.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.GONE);
            mLoadLayout.setVisibility(View.VISIBLE);
            mLoadText.setText(R.string.load_wait);
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            mLoadProgress.setProgress(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLoadProgress.setVisibility(View.GONE);
            // A null result means both the asset copy and the download failed. False means the
            // download call reported failure.
            if (result != null && result) {
                try {
                    // copyDataBase runs before updateDB. If either throws, the error is only
                    // printed and the list is still reloaded.
                    DataBaseHelper.getInstance().copyDataBase();
                    DatabaseProvider.getInstance().updateDB();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mListLayout.setVisibility(View.VISIBLE);
                mLoadLayout.setVisibility(View.GONE);
                // Set before initList, so if the new database is empty, initList shows no_data
                // instead of starting another task.
                mFilledDB = true;
                initList(null);
            } else {
                mListLayout.setVisibility(View.GONE);
                mLoadLayout.setVisibility(View.VISIBLE);
                mLoadText.setText(R.string.no_data);
            }
        }

        public DownloadDBTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Kept for DataBaseHelper.updateFav, which puts them back into the new database
            ((WallpapershdApplication) getApplication()).saveFavorites(Favorite.getFavorites(WallpapersHDActivity.this));
            // Copy the bundled database from assets; download it only if that fails
            InputStream is;
            try {
                AssetManager assetManager = getResources().getAssets();
                is = assetManager.open(DataBaseHelper.DBNAME);
                FileOutputStream os = new FileOutputStream(DataBaseHelper.getDBLoadPath(WallpapersHDActivity.this));
                byte[] buff = new byte[4096];
                int cnt = 0;
                // available() serves as the total for the percentage. For example, with fullLen
                // 8192, the first 4096-byte read gives cnt 4096 and 50 percent.
                int fullLen = is.available();
                int percent, percentPrev = 0;
                while (true) {
                    int len = is.read(buff);
                    if (len > 0) {
                        os.write(buff, 0, len);
                    } else {
                        break;
                    }
                    cnt += len;
                    // Progress is published only when the percentage rises, so repeated values
                    // send no extra UI updates.
                    if ((percent = (int) ((float) cnt / fullLen * 100)) > percentPrev) {
                        publishProgress(percent);
                    }
                    percentPrev = percent;
                }
                os.close();
                is.close();
                // True tells onPostExecute to load the copied file; the download fallback below is
                // skipped.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The HTTP client is created before loadZipUrlToFile uses Connection.
                Connection.createHttpClient();
                return Connection.loadZipUrlToFile(URL_DB, DataBaseHelper.getDBLoadPath(WallpapersHDActivity.this),
                        mProgress);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when both sources threw; onPostExecute then shows no_data.
            return null;
        }

    }

    /**
     * Attached as the tag of each category row so bind calls reuse the two TextViews. mCatId is
     * rewritten on every bind and read by the child click listener.
     */
    private class ViewHolder {
        public final TextView mCategoryText;
        public final TextView mCountText;
        public int mCatId;

        public ViewHolder(TextView category, TextView count) {
            mCategoryText = category;
            mCountText = count;
        }
    }

    /**
     * Flat adapter over the top-level cursor. newView inflates and tags a row, and bindView fills
     * it from the current cursor row.
     */
    private class CategoriesCursorAdapter extends CursorAdapter {

        public CategoriesCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            Category cat = new Category(cursor, mCryptoHelper);
            holder.mCategoryText.setText(Html.fromHtml(cat.getTitle()));
            holder.mCountText.setText(Html.fromHtml(cat.getTitleCount()));
            holder.mCatId = cat.getId();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View retView = mInflater.inflate(R.layout.category_item, parent, false);
            retView.setTag(new ViewHolder((TextView) retView.findViewById(R.id.txt_category_title_item),
                    (TextView) retView.findViewById(R.id.txt_category_count_item)));
            return retView;
        }
    }

    /**
     * Tree adapter whose groups are the top-level cursor rows. Each group's children come from a
     * separate query in getChildrenCursor.
     */
    public class CategoriesExAdapter extends CursorTreeAdapter {

        public CategoriesExAdapter(Cursor cursor, Context context) {
            super(cursor, context);
        }

        public CategoriesExAdapter(Cursor cursor, Context context, boolean autoRequery) {
            super(cursor, context, autoRequery);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded,
                ViewGroup parent) {
            View retView = mInflater.inflate(R.layout.category_item, parent, false);
            retView.setTag(new ViewHolder((TextView) retView.findViewById(R.id.txt_category_title_item),
                    (TextView) retView.findViewById(R.id.txt_category_count_item)));
            return retView;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            ViewHolder holder = (ViewHolder) view.getTag();
            Category cat = new Category(cursor, mCryptoHelper);
            holder.mCategoryText.setText(Html.fromHtml(cat.getTitle()));
            holder.mCountText.setText(Html.fromHtml(cat.getTitleCount()));
            holder.mCatId = cat.getId();
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // The group row's id selects its children. For example, a group with id 5 queries
            // parent_id="5".
            Category catParent = new Category(groupCursor, mCryptoHelper);
            return getContentResolver().query(DatabaseProvider.CATEGORY_URI, null,
                    "parent_id=?", new String[] {
                        catParent.getId() + ""
                    }, null);
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild,
                ViewGroup parent) {
            View retView = mInflater.inflate(R.layout.category_item, parent, false);
            retView.setTag(new ViewHolder((TextView) retView.findViewById(R.id.txt_category_title_item),
                    (TextView) retView.findViewById(R.id.txt_category_count_item)));
            return retView;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            // The same binding as the group rows, so child rows also carry mCatId for
            // onChildClick.
            ViewHolder holder = (ViewHolder) view.getTag();
            Category cat = new Category(cursor, mCryptoHelper);
            holder.mCategoryText.setText(Html.fromHtml(cat.getTitle()));
            holder.mCountText.setText(Html.fromHtml(cat.getTitleCount()));
            holder.mCatId = cat.getId();
        }

    }
}
