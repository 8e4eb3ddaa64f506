/*
 * Loads images into ImageViews through three tiers and shows RevMob ads. setImage first looks in
 * an in-memory LRU of decoded bitmaps keyed by local file path. If the bitmap is not there, it
 * asks the application's FileLoader to download a missing or empty file, or queues a file already
 * on disk for DecodeThread. Loader messages and the decode thread's MSG_DECODED messages both
 * reach ImageHandler, which applies a bitmap only if the view's ActionOnImageLoad tag still maps
 * to the same file. Subclasses call lockImagesLoad while images must not be applied and
 * unlockImagesLoad afterwards, and onCreate must run before any setImage call.
 */
package com.telderel.wallpapershd;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telderel.common.ImageViewTouch;
import com.telderel.library.utils.FileLoader;
import com.telderel.library.utils.MyLruCache;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.fullscreen.RevMobFullscreen;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BaseActivity extends FragmentActivity {
	
	/**
	 * Callback a subclass sets as an ImageView's tag. Its URL is the one the view currently
	 * expects, and setImageLoadedBitmap ignores results for any other file. onImageLoaded receives
	 * true when a usable bitmap was set and false when the bitmap was null or recycled.
	 */
	public abstract class ActionOnImageLoad {
		
		private String mUrl;
		
		public void setUrl(String url) {
			mUrl = url;
		}
		
		public String getUrl() {
			return mUrl;
		}
		
		public abstract void onImageLoaded(boolean setBitmap);
	}
	
	/**
	 * Filled in onCreate with the default display's size; DecodeThread reads heightPixels from it
	 * to choose a sample size.
	 */
	private final DisplayMetrics outMetrics = new DisplayMetrics();
	private static final int MSG_DECODED = 100;
	
	private ImageHandler mHandler;
	
	protected static final boolean DEBUG = BuildConfig.DEBUG;
	
	private static final String TAG = "BaseActivity";
	
	private static final BitmapFactory.Options mBitmapOpts;
	
	private MyLruCache<String, Bitmap> mMemoryCache;
	
	private FileLoader mFileLoader;
	
	private DecodeThread decodeThread = new DecodeThread();
	
	/**
	 * While set, setImage does not queue decodes and ImageHandler does not apply bitmaps.
	 * Downloads started through FileLoader still go ahead.
	 */
	private boolean mLockImages;
	
	private WallpapershdApplication mApplication;
	
	static {
		mBitmapOpts = new BitmapFactory.Options();
		mBitmapOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		mBitmapOpts.inDither = true;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (WallpapershdApplication) getApplication();
		mFileLoader = mApplication.getFileLoader();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mHandler = new ImageHandler(this);
		// The decode thread lives from here until onDestroy interrupts it. The handler is created
		// first because decoded items are posted to mHandler.
		decodeThread.start();		
		int memoryClassMegabytes = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
		// The cache budget in bytes is a third of the per-app memory class, so a memory class of
		// 48 MB gives 48 * 1024 * 1024 / 3 = 16777216 bytes.
		final int cacheSize  = 1024 * 1024 * memoryClassMegabytes / 3;
		mMemoryCache = new MyLruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap v) {
				// Entries are weighed by pixel bytes. A 1080x1920 RGB_565 bitmap has 2160 bytes
				// per row and costs 2160 * 1920 = 4147200 bytes, so about four of them fit the 16
				// MB example above.
				return v.getRowBytes() * v.getHeight();
			}
		};
	}
	
	private static final int BASE_FULLSCREEN = 2;
	
	protected RevMobBanner mAdView;
	private RevMob revmob;
	private RevMobFullscreen fullscreen;
	private boolean mReceivedAd = false;
	/**
	 * This countdown is static, so every screen derived from this class shares it. onResume lowers
	 * it and onPause reads it.
	 */
	private static int COUNT_FULLSCREEN = BASE_FULLSCREEN;
	
	private RevMobAdsListener mPublisherListener = new RevMobAdsListener() {
		
		@Override
		public void onRevMobSessionNotStarted(String message) {
			Log.i(TAG, "onRevMobSessionNotStarted");
		}
		
		@Override
		public void onRevMobSessionIsStarted() {
			Log.i(TAG, "onRevMobSessionIsStarted");
		}
		
		@Override
		public void onRevMobEulaWasRejected() {
			Log.i(TAG, "onRevMobEulaWasRejected");
		}
		
		@Override
		public void onRevMobEulaWasAcceptedAndDismissed() {
			Log.i(TAG, "onRevMobEulaWasAcceptedAndDismissed");
		}
		
		@Override
		public void onRevMobEulaIsShown() {
			Log.i(TAG, "onRevMobEulaIsShown");
		}

		@Override
		public void onRevMobAdReceived() {
			Log.i(TAG, "onRevMobAdReceived");
			// onPause reads this to decide whether the loaded fullscreen ad can be shown, and
			// clears it once it is shown.
			mReceivedAd = true;
		}

		@Override
		public void onRevMobAdNotReceived(String message) {
			Log.i(TAG, "onRevMobAdNotReceived");
		}

		@Override
		public void onRevMobAdDisplayed() {
			Log.i(TAG, "onRevMobAdDisplayed");
		}

		@Override
		public void onRevMobAdDismiss() {
			Log.i(TAG, "onRevMobAdDismiss");
		}

		@Override
		public void onRevMobAdClicked() {
			Log.i(TAG, "onRevMobAdClicked");
		}
	};
		
	private void reloadAd() {
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#setContentView(int)
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ads_layout);
		// Only layouts that contain an ads container start a RevMob session and get a banner.
		if (layout != null) {
			revmob = RevMob.start(this);
			mAdView = this.revmob.createBanner(this);
			layout.addView(mAdView);
		}
		View v = findViewById(R.id.img_favorite);
		v.setVisibility(View.GONE);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#setTitle(int)
	 */
	@Override
	public void setTitle(int titleId) {
		setTitle(getResources().getString(titleId));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#setTitle(java.lang.CharSequence)
	 */
	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.title_activity)).setText(title);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the decode thread once it waits for work
		decodeThread.interrupt();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Every pause drops all decoded bitmaps, so views are filled again from disk when the
		// screen returns.
		mMemoryCache.evictAll();
		// The ad is shown at most once per countdown cycle, at the pause that follows
		// COUNT_FULLSCREEN returning to 1.
		if (mReceivedAd && COUNT_FULLSCREEN == 1) {
			mReceivedAd = false;
			if (fullscreen != null)
				fullscreen.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starting from 2, successive resumes give 1, 0 and then -1. At -1 the count resets to 2
		// and a fullscreen ad is loaded without being shown. The next resume brings the count to
		// 1, and the pause after that shows the ad if one was received.
		COUNT_FULLSCREEN--;
		if (COUNT_FULLSCREEN < 0) {
			COUNT_FULLSCREEN = BASE_FULLSCREEN;
			// setContentView starts the session only for a layout with an ads container
			if (revmob == null)
				revmob = RevMob.start(this);
			fullscreen = revmob.createFullscreen(this, mPublisherListener);
			fullscreen.load();
			fullscreen.autoshow = false;
		}
	}
	
    /**
     * A bitmap is applied only when the view's tag action points at the same local file, so a
     * reused view that now shows another URL ignores a late result. ImageViewTouch views are reset
     * to fit the new bitmap. The action is told whether a usable bitmap was set, and a null or
     * recycled bitmap reports false so the action can retry.
     */
    private static void setImageLoadedBitmap(Context c, ImageView img, Bitmap bitmap, String filepath) {
    	ActionOnImageLoad action = (ActionOnImageLoad) img.getTag();
    	if (action != null && action.getUrl() != null) {
    		String filepathAction = FileLoader.getFilePathByUrl(c, action.getUrl());
    		if (TextUtils.equals(filepath, filepathAction)) {
		    	if (bitmap != null && !bitmap.isRecycled()) {
					if (img instanceof ImageViewTouch) {
						((ImageViewTouch) img).setImageBitmapReset(bitmap, true);
					} else {
						img.setImageBitmap(bitmap);
					}
		    	}
		    	action.onImageLoaded(bitmap != null && !bitmap.isRecycled());
    		}
    	}
    }
	
	/**
	 * Returns true only when the bitmap was already in the memory cache and was applied
	 * synchronously. False means any result arrives later through ImageHandler. img may be null,
	 * in which case the file is only downloaded.
	 */
	public boolean setImage(ImageView img, String url, Object data) {
		boolean ret = false;
		String filepath = FileLoader.getFilePathByUrl(this, url);
		Bitmap bitmap = getBitmapFromMemCache(filepath);
		if (bitmap != null && !bitmap.isRecycled()) {
			if (img != null) {
				setImageLoadedBitmap(this, img, bitmap, filepath);
			}
			ret = true;
		} else {
			File file = new File(filepath);
			if (!file.exists() || file.length() <= 0) {
				// A zero-length file is fetched again. The loader deletes it when it takes the
				// request, as here it may still be a download in progress.
				// With no view or no data the file is only downloaded into place, with no holder
				// to update.
				if (img != null && data != null) {
					mFileLoader.loadFile(url, filepath, mHandler, new ImageHolder(img, data));
				} else {
					mFileLoader.loadFile(url, filepath, mHandler, null);
				}
			} else if (!mLockImages && img != null) {
				Log.d(TAG, "setImage load image from file");
				// While images are locked no decode is queued here, so callers must call setImage
				// again after unlocking, as FileGridActivity.refreshImages does.
				decodeThread.addItem(filepath, img);
			}
		}
		return ret;
	}
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key is kept, and a later bitmap for the same path is not
		// cached.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}
	
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
	
	/**
	 * Pairs a local file path with the view that asked for it. DecodeThread passes it to
	 * ImageHandler as the message object.
	 */
	private class ImageItem {
		private ImageView image;
		private String mFilePath;
		
		public ImageItem(String filename, ImageView image) {
			this.image = image;
			this.mFilePath = filename;
		}
	}
	
	/**
	 * A single worker that decodes queued on-disk files off the main thread, caches the bitmaps
	 * and posts MSG_DECODED items back to ImageHandler.
	 */
	public class DecodeThread extends Thread {
		private static final int MAX_QUEUE_SIZE = 20;
		
		/**
		 * mQueuePath mirrors mQueue in the same order. It lets addItem skip paths that are already
		 * pending, and an item that is dropped takes its path with it.
		 */
		private final ConcurrentLinkedQueue<ImageItem> mQueue = new ConcurrentLinkedQueue<ImageItem>();
		private final ConcurrentLinkedQueue<String> mQueuePath = new ConcurrentLinkedQueue<String>();
		
		public void run() {
			while (true) {
				// A failure on one item, including errors caught as Throwable below, is printed
				// and the loop moves on to the next item. Only an interrupt while waiting ends the
				// thread.
				try {
					ImageItem imgItem = null;
					// Loops until an item is present, waiting on this thread's monitor until
					// addItem notifies it. The queue is checked again under that monitor, so an
					// item added after the poll is not missed.
					while ((imgItem = mQueue.poll()) == null) {
						synchronized (this) {
							try {
								if (mQueue.isEmpty())
									wait();
							} catch (InterruptedException e) {
								// interrupted by onDestroy
								return;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// The path is released as soon as the item is taken, so a new request for the
					// same file can be queued while this one decodes.
					mQueuePath.remove(imgItem.mFilePath);
					Bitmap bitmap = getBitmapFromMemCache(imgItem.mFilePath);
					// Another request may already have decoded this file, so the cached bitmap is
					// delivered without decoding again.
					if (bitmap != null) {
						mHandler.sendMessage(Message.obtain(mHandler, MSG_DECODED, imgItem));
					} else {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						// The first pass reads only the image dimensions and allocates no pixel
						// memory.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imgItem.mFilePath, opts);
						opts.inJustDecodeBounds = false;
						// downsample images much taller than the screen
						if (opts.outHeight * 2 > outMetrics.heightPixels) {
							// On a 1920-pixel screen, a 3000-pixel image gives 6000 / 1920 = 3. A
							// 1000-pixel image passes the test because 2000 > 1920, but gets 2000
							// / 1920 = 1 and is decoded at full size.
							opts.inSampleSize = opts.outHeight * 2 / outMetrics.heightPixels;
						}
						bitmap = BitmapFactory.decodeFile(imgItem.mFilePath, opts);
						// When the decode returns null, no message is sent and the requesting view
						// gets no callback.
						if (bitmap != null) {
							addBitmapToMemoryCache(imgItem.mFilePath, bitmap);
							mHandler.sendMessage(Message.obtain(mHandler, MSG_DECODED, imgItem));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}	
		}
		
		/**
		 * A path that is already waiting is ignored. Once more than twenty items wait, the oldest
		 * is dropped before the new one is added, and then the decode thread is woken under its
		 * monitor.
		 */
		public void addItem(String filepath, ImageView img) {
			if (!mQueuePath.contains(filepath)) {
				if (mQueue.size() > MAX_QUEUE_SIZE) {
					// The dropped item's own path is released, as the decode thread may have taken
					// the head of mQueue and not yet released its path.
					ImageItem dropped = mQueue.poll();
					if (dropped != null)
						mQueuePath.remove(dropped.mFilePath);
				}
				mQueuePath.add(filepath);
				mQueue.add(new ImageItem(filepath, img));
				synchronized (this) {
					try {
						notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Both queues are emptied together so they stay in step. An item already taken by the
		 * decode thread still completes.
		 */
		public void clearItems() {
			mQueue.clear();
			mQueuePath.clear();
		}
	}
	
	/**
	 * Created in onCreate, so it runs on the main thread. MSG_DECODED carries an ImageItem from
	 * DecodeThread, and any other what value is treated as a FileLoader.FileItem from the file
	 * loader.
	 */
	private static class ImageHandler extends Handler {
		
		private final BaseActivity mActivity;
		
		public ImageHandler(BaseActivity activity) {
			mActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DECODED) {
				// Results that arrive while images are locked are dropped, but the bitmap stays
				// cached for the next setImage call.
				if (mActivity.mLockImages)
					return;
				ImageItem imgItem = (ImageItem) msg.obj;
				Bitmap bitmap = mActivity.getBitmapFromMemCache(imgItem.mFilePath);
				if (bitmap != null && !mActivity.mLockImages) {
					setImageLoadedBitmap(mActivity, imgItem.image, bitmap, imgItem.mFilePath);
				}
			} else {
				FileLoader.FileItem item = (FileLoader.FileItem)msg.obj;
				// Only FileItems with a bitmap or a finished load are handled. Downloads started
				// with no holder end here.
				if (item.mBitmap != null || item.mLoaded) {
					ImageHolder holder = (ImageHolder) item.mData;
					if (holder != null) {
						if (!(item.mData instanceof ImageHolder)) {
							Log.e(TAG, "some error during loading image!");
						} else if (item.mBitmap != null) {
							// A downloaded bitmap is cached even while images are locked, so the
							// refresh after unlocking finds it in memory.
							mActivity.addBitmapToMemoryCache(item.mFileName, item.mBitmap);
							if (!mActivity.mLockImages) {
								setImageLoadedBitmap(mActivity, holder.mImageView, item.mBitmap, item.mFileName);
							}
						} else if (item.mLoaded) {
							// A finished download with no bitmap passes null, so the action
							// reports false. In FileGridActivity that calls setImage again, which
							// now finds the file on disk and queues a decode.
							setImageLoadedBitmap(mActivity, holder.mImageView, item.mBitmap, item.mFileName);
						} else {
							System.gc();
							Log.e(TAG, "Probably no memory in app - force GC start");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sent with a download request and returned on the FileItem as mData, carrying the view to
	 * fill.
	 */
	public final static class ImageHolder {
		public final ImageView mImageView;
		public Object mData;
		
		public ImageHolder(ImageView image, Object data) {
			mImageView = image;
			mData = data;
		}
		
	}
	
	/**
	 * Stops applying images and empties the decode queue. Downloads already requested are not
	 * cancelled.
	 */
	protected final void lockImagesLoad() {
		mLockImages = true;
		decodeThread.clearItems();
	}
	
	protected final void unlockImagesLoad() {
		mLockImages = false;
	}
	
}
