/*
 * Shows one wallpaper chosen by id from the launching intent and lets the user set it or toggle
 * its category as a favorite. The id is resolved to an image and its category, whose URL becomes
 * the connection referer. The screen-sized variant is looked up, and if that is missing the other
 * variant is used. Loading reports back through mAction, which reveals the image and enables both
 * buttons on success. The set button asks the running wallpaper service to show the image, and
 * opens the live wallpaper chooser when no engine accepts it.
 */
package com.telderel.wallpapershd;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telderel.common.ImageViewTouch;
import com.telderel.library.utils.Connection;
import com.telderel.library.utils.CryptoHelper;
import com.telderel.wallpapershd.database.Category;
import com.telderel.wallpapershd.database.Favorite;
import com.telderel.wallpapershd.database.ImageWallpaper;

public class ImageViewerActivity extends BaseActivity {

    private static final String TAG = "ImageViewerActivity";

    private final CryptoHelper mCryptoHelper = new CryptoHelper();

    public static final String EXTRA_WALLPAPER_ID    = "wallpaper_id";
    private ImageWallpaper mWallpaperSelect;

    private ImageViewTouch mImage;

    private ProgressBar mProgressBar;
    private Button mAddBtn;
    private Button mSetBtn;

    /**
     * On failure it calls setImage again for the same URL with a null action, so a second failure
     * does not call back here.
     */
    private final ActionOnImageLoad mAction = new ActionOnImageLoad() {
        @Override
        public void onImageLoaded(boolean success){
            if (success){
                mProgressBar.setVisibility(View.GONE);
                mImage.setVisibility(View.VISIBLE);
                mAddBtn.setEnabled(true);
                mSetBtn.setEnabled(true);
            }else{
                setImage(mImage, mWallpaperSelect.getUrl(), null);
            }
        }
    };

    private View mFavoriteImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageviewer_layout);

        mImage = (ImageViewTouch) findViewById(R.id.imageviewer_image);
        mImage.setTag(mAction);
        mProgressBar = (ProgressBar) findViewById(R.id.imageviewer_progress);
        mFavoriteImage = findViewById(R.id.img_favorite);

        // A missing extra yields -1, and the activity closes without showing anything.
        final int id = getIntent().getIntExtra(EXTRA_WALLPAPER_ID, -1);
        if (id < 0) {
            finish();
            Log.e(TAG, "id < 0!");
            return;
        }
        ImageWallpaper wallpaperMain = ImageWallpaper.getImageById(getContentResolver(), id, mCryptoHelper);
        if (wallpaperMain != null){
            Category category = Category.getCategoryById(ImageViewerActivity.this, wallpaperMain.getIdCategory());
            if (category != null)
                Connection.setReferer(category.getUrl());
        }
        final ImageWallpaper preview = ImageWallpaper.getImageById(getContentResolver(), id, mCryptoHelper);
        mWallpaperSelect = ImageWallpaper.getImageToScreen(this, preview, false);
        // When the lookup with false finds nothing, the lookup with true is used. The title is
        // then left unset and stays only on the first path.
        if (mWallpaperSelect == null){
            mWallpaperSelect = ImageWallpaper.getImageToScreen(this, preview, true);
            loadImage();
        }else{
            loadImage();
            Category cat = Category.getCategoryById(this, preview.getIdCategory());
            if (cat != null && !TextUtils.isEmpty(cat.getTitle()))
                setTitle(cat.getTitle());
        }

        mSetBtn = (Button) findViewById(R.id.btn_set_wallpaper);
        mSetBtn.setEnabled(false);
        mSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs off the UI thread because the service decodes the image file synchronously.
                // Only the chooser and the toast go back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!HDWallpaperService.setWallpaper(preview)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                                    startActivity(intent);
                                    Toast.makeText(ImageViewerActivity.this, R.string.toast_wallpaper_set, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        // Favorites are tracked by category. The button removes the category's favorite if one
        // exists, or else inserts one that links the category to this preview's id.
        mIdCategory = mWallpaperSelect.getIdCategory();
        mAddBtn = (Button) findViewById(R.id.btn_add_wallpaper);
        mAddBtn.setEnabled(false);
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Favorite.isFavoriteCategory(ImageViewerActivity.this, mIdCategory)) {
                    Favorite.removeFavorite(mIdCategory, ImageViewerActivity.this);
                } else {
                    Favorite fav = new Favorite(mIdCategory, preview.getId());
                    Favorite.insertFavorite(ImageViewerActivity.this, fav);
                }
                checkFav();
            }
        });
        checkFav();
    }

    private int mIdCategory;

    @SuppressWarnings("deprecation")
    public void checkFav(){
        if (Favorite.isFavoriteCategory(this, mIdCategory)){
            mFavoriteImage.setVisibility(View.VISIBLE);
            mAddBtn.setText(R.string.del_wallpaper);
        }else{
            mFavoriteImage.setVisibility(View.GONE);
            mAddBtn.setText(R.string.add_wallpaper);
        }
    }

    private void loadImage() {
        mAction.setUrl(mWallpaperSelect.getUrl());
        setImage(mImage, mWallpaperSelect.getUrl(), mAction);
    }
}
