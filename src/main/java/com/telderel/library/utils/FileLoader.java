/*
 * Downloads files from URLs into an external-storage cache directory on a background thread and
 * reports each outcome to a caller-supplied Handler. loadFile and resetLoading post messages to
 * LoaderHandler, which runs on the HandlerTask looper thread and passes FileItems to LoaderTask.
 * LoaderTask keeps two queues plus a map keyed by file name that merges duplicate requests. Its
 * run loop takes an item, creates the target file, streams the URL into it through Connection and
 * sends a MESSAGE_* code with the FileItem back to the item's handler. release stops both threads,
 * and static helpers derive file names and cache paths from URLs.
 */
package com.telderel.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.impl.client.AbstractHttpClient;

public class FileLoader {

    private static final boolean DEBUG = false;
    private static final String TAG = "FileLoader";

    /**
     * Values sent as Message.what to a request's handler, always with the FileItem as obj:
     * finished after a download, already loaded when a non-empty file exists, file error when the
     * file cannot be created, loading error when the download throws.
     */
    public static final int MESSAGE_LOAD_FINISHED = 1;
    public static final int MESSAGE_ALREADY_LOADED = 2;
    public static final int MESSAGE_FILE_ERROR = 3;
    public static final int MESSAGE_LOADING_ERROR = 4;

    public static final int FLAG_DEFAULT = 0;
    /**
     * Marks an item that must not be evicted when mQueue is full.
     */
    public static final int FLAG_NODELETE = 1;

    private Context mContext;
    private LoaderTask mTask;
    private HandlerTask mHandlerTask;
    /**
     * Обработчик в потоке HandlerTask
     */
    private LoaderHandler mLoaderHandler;
    /**
     * Single client shared by every download; in the code here only the loader thread uses it.
     */
    private AbstractHttpClient mConn = Connection.createHttpClient();

    /**
     * Директория с картинками на sd-карте
     */
    private File mCacheDir;
    /**
     * Kept with a trailing '/', so createFile can recognise file names that already contain the
     * cache path.
     */
    private String mCacheDirPath;
    private static File sCacheDir;

    /**
     * Опции загрузки битмапов
     */
    private final static BitmapFactory.Options mBitmapOpts = new BitmapFactory.Options();

    static {
        mBitmapOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        mBitmapOpts.inDither = true;
    }

    /**
     * Both threads start before any field they use is ready, and mLoaderHandler is assigned later
     * on the handler thread, so a loadFile call made right after construction may still find it
     * null and return false.
     */
    public FileLoader(Context context) {
        mTask = new LoaderTask();
        mHandlerTask = new HandlerTask();
        mTask.start();
        mHandlerTask.start();
        mContext = context;

        
        mCacheDir = getCacheDir(mContext);
        if (mCacheDir != null) {
            mCacheDirPath = mCacheDir.getAbsolutePath();
            if (!mCacheDirPath.endsWith("/"))
				mCacheDirPath += "/";
            (new File(mCacheDirPath)).mkdirs();
        }
        
    }

    /**
     * mLinkMap holds queued items and the one being downloaded until finishRequest removes it, so
     * this is true while any request is pending.
     */
    public boolean isWorking() {
        return mTask.mLinkMap.size() > 0;
    }

    public String getCacheDirPath() {
        return mCacheDirPath;
    }

    public boolean loadFile(String url, String filename, Handler listener, Object data) {
        return loadFile(url, filename, listener, data, FLAG_DEFAULT);
    }

    /**
     * Загрузить файл
     *
     * @param url      url файла
     * @param filename путь к файлу
     * @param listener листенер
     * @param data     дата-файл (любой объект, используемый для идентификации)
     * @return true, если запрос принят в обработку
     */
    public boolean loadFile(String url, String filename, Handler listener, Object data, int flag) {
        // mLoaderHandler is null before the handler thread has prepared its looper and after
        // release; in both cases the request is refused.
        if (mLoaderHandler == null)
            return false;
        // Requests are added on the handler thread rather than the caller's, so adds and resets
        // run one at a time in the order they were sent.
        mLoaderHandler.sendMessage(Message.obtain(mLoaderHandler, LoaderHandler.MESSAGE_LOAD_FILE,
                new FileItem(url, filename, listener, data, flag)));
        return true;
    }

    /**
     * Остановить загрузку файлов для обработчика
     *
     * @param listener обработчик
     */
    public void resetLoading(Handler listener) {
        // Only items still waiting in mQueue for this exact handler are dropped; permanent items
        // and the download in progress still complete.
        if (mLoaderHandler != null)
            mLoaderHandler.sendMessage(Message.obtain(mLoaderHandler,
                    LoaderHandler.MESSAGE_LOAD_RESET, listener));
    }

    /**
     * Отменить все загрузки
     */
    public void clear() {
        // Runs on the caller's thread and empties mQueue and the map, leaving mQueuePermanent and
        // the current download untouched.
        mTask.clear();
    }

    public void release() {
        // The loader is stopped first, then the handler thread is told to quit; after
        // mLoaderHandler is nulled, every loadFile call returns false.
        mTask.releaseTask();
        if (mLoaderHandler != null) {
            mLoaderHandler.sendMessage(Message.obtain(mLoaderHandler, LoaderHandler.MESSAGE_RELEASE));
            mLoaderHandler = null;
        }
    }

    public boolean hasStorage() {
        if (mCacheDir != null)
            return true;
        return false;
    }

    public static String getFilePathByUrl(Context context, String url) {
    	if (url == null)
    		return null;
    	final String fileName = getFileNameByUrl(url);
    	if (fileName == null)
    		throw new IllegalArgumentException("Wrong url");
        // Without external storage the name is given as it is, as the loader then takes it
        if (getCacheDir(context) == null)
            return fileName;
        StringBuffer buf = new StringBuffer(getCacheDir(context).getAbsolutePath());
        buf.append('/');
        buf.append(fileName);
        return buf.toString();
    }
    
    /**
     * Вернуть название файла по ссылке
     */
    public static String getFileNameByUrl(String url) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Empty url");
        int sl = url.lastIndexOf('/');
        if (sl == -1)
            return null;
        return url.substring(sl + 1);
    }

    /**
     * Вернуть имя файла по ссылке с заменой расширения на PNG
     *
     * @param url ссылка на файл
     * @return имя файла для сохранения либо null, если ссылка не корректная
     */
    public static String getPNGFileNameByUrl(String url) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Empty url");
        int sl = url.lastIndexOf('/');
        if (sl == -1)
            return null;
        int end = url.lastIndexOf('.');
        if (end == -1)
            return null;
        StringBuffer buf = new StringBuffer(url.substring(sl + 1, end));
        buf.append(".png");
        return buf.toString();
    }

    /**
     * Шаблон загрузки файла
     */
    public class FileItem {

        /**
         * Ссылка на картинку
         */
        public String mUrl;
        /**
         * Имя файла, по которому будет загружено изображение
         */
        public String mFileName;
        /**
         * Ссылка на загруженную битмап
         */
        public Bitmap mBitmap;
        /**
         * Обработчик
         */
        public Handler mHandler;
        /**
         * Доп. данные, идентификатор
         */
        public Object mData;
        /**
         * Загружен ли файл
         */
        public boolean mLoaded;
        /**
         * флаг обработки
         */
        public int mFlags;

        /**
         * mBitmap and mLoaded keep their defaults here; only finishRequest sets mLoaded.
         */
        FileItem(String url, String filename, Handler h, Object data, int flags) {
            mUrl = url;
            mFileName = filename;
            mHandler = h;
            mData = data;
            mFlags = flags;
        }

    }

    /**
     * Runs on the HandlerTask looper, so every addItem and removeItems call happens on that one
     * thread.
     */
    private class LoaderHandler extends Handler {

        public static final int MESSAGE_LOAD_FILE = 1;
        public static final int MESSAGE_LOAD_RESET = 2;
        public static final int MESSAGE_RELEASE = 3;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_LOAD_FILE) {
                mTask.addItem((FileItem) msg.obj);
            } else if (msg.what == MESSAGE_LOAD_RESET) {
                mTask.removeItems((Handler) msg.obj);
            } else if (msg.what == MESSAGE_RELEASE) {
                // Ends Looper.loop in HandlerTask.run, which lets that thread finish.
                Looper.myLooper().quit();
            }
        }

    }

    /**
     * Поток обработки ссылок
     */
    private class HandlerTask extends Thread {

        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare so that the handler binds to this thread's looper;
            // other threads read the field afterwards.
            mLoaderHandler = new LoaderHandler();
            Looper.loop();
            mHandlerTask = null;
        }
    }

    /**
     * Поток загрузки файлов
     */
    private class LoaderTask extends Thread {

        /**
         * Caps mQueue only and sizes the map; mQueuePermanent has no limit.
         */
        private static final int MAX_QUEUE_SIZE = 20;

        private FileItem mCurrentItem;

        private boolean isAlive = true;

        /**
         * Items with non-null mData; they can be evicted or reset, and they are polled before the
         * permanent queue.
         */
        private ConcurrentLinkedQueue<FileItem> mQueue;

        /**
         * Items with null mData; taken only when mQueue is empty, and never touched by eviction,
         * removeItems or clear.
         */
        private ConcurrentLinkedQueue<FileItem> mQueuePermanent;

        /**
         * Keyed by target file name, so two URLs saved to the same name count as one request.
         */
        private ConcurrentHashMap<String, FileItem> mLinkMap;

        LoaderTask() {
            mQueue = new ConcurrentLinkedQueue<FileItem>();
            mQueuePermanent = new ConcurrentLinkedQueue<FileItem>();
            // Concurrency level 2 matches the two threads that change the map, the handler thread
            // and the loader thread.
            mLinkMap = new ConcurrentHashMap<String, FileItem>(MAX_QUEUE_SIZE, 1.0f, 2);
        }

        /**
         * Добавить обработчик на загрузку файла
         *
         * @param item Item
         * @return true, если элемент был добавлен в очередь
         */
        public boolean addItem(FileItem item) {
            boolean success = false;
            if (item != null) {
                // проверить есть ли обработчик на эту же ссылку
                FileItem old = mLinkMap.get(item.mFileName);
                if (old != null) {
                    // перебиваем обработчик или данные, если новый больше не актуальны
                    old.mHandler = item.mHandler;
                    old.mData = item.mData;
                    old.mFlags = item.mFlags;
                } else {
                    // если нет, то добавляем
                    mLinkMap.put(item.mFileName, item);
                    // ограниченный размер очереди
                    if (mQueue.size() >= MAX_QUEUE_SIZE) {
                        // удалить первый пришедший элемент
                        for (FileItem oldFile : mQueue) {
                            if (oldFile != null && oldFile.mData != null
                                    && oldFile.mFlags != FLAG_NODELETE) {
                                mQueue.remove(oldFile);
                                mLinkMap.remove(oldFile.mFileName);
                                break;
                            }
                        }
                    }
                    if (item.mData != null)
                        mQueue.add(item);
                    else
                        mQueuePermanent.add(item);
                    // Wakes the loader from its wait() on the same LoaderTask monitor; notifying
                    // outside synchronized would throw.
                    synchronized (this) {
                        try {
                            notify();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    success = true;
                }
            }
            return success;
        }

        public void removeItems(Handler handler) {
            for (Iterator<FileItem> it = mQueue.iterator(); it.hasNext(); ) {
                FileItem item = it.next();
                // Handlers are compared by identity, and the iterator removal works safely on the
                // concurrent queue while it is being walked.
                if (item.mHandler == handler) {
                    mLinkMap.remove(item.mFileName);
                    it.remove();
                }
            }
        }

        @Override
        public void run() {
            while (isAlive) {
                try {
                    mCurrentItem = mQueue.poll();
                    if (mCurrentItem == null)
                        mCurrentItem = mQueuePermanent.poll();
                } catch (Exception e) {
                    mCurrentItem = null;
                }
                if (mCurrentItem == null) {
                    synchronized (this) {
                        try {
                            // Waits with no timeout and is woken by addItem or releaseTask. Checked
                            // again under their monitor, so a request or release after the poll is
                            // not missed.
                            if (mQueue.isEmpty() && mQueuePermanent.isEmpty() && isAlive)
                                wait();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                } else {
                    // A release seen after polling drops the item without creating its file.
                    if (!isAlive)
                        break;

                    File file = createFile(mCurrentItem.mFileName);
                    // createFile has already sent the already-loaded or file-error message and
                    // cleared the item before returning null.
                    if (file == null)
                        continue;
                    if (isAlive) {
                        try {
                            Connection.loadStreamToFile(mConn, mCurrentItem.mUrl, file);
                            finishRequest(MESSAGE_LOAD_FINISHED);
                        } catch (Exception e) {
                            // The partial file is deleted because a later createFile would treat
                            // any non-empty file as already loaded.
                            file.delete();
                            e.printStackTrace();
                            finishRequest(MESSAGE_LOADING_ERROR);
                        }
                    } else {
                        // Release arrived after the empty file was created, so it is removed to
                        // avoid leaving a zero-length entry behind.
                        file.delete();
                        break;
                    }
                }
            }
        }

        private File createFile(String filename) {
            File file;
            // A name containing the cache path, such as one from getFilePathByUrl, is used as
            // given; a bare name like "a.jpg" is placed inside mCacheDir; without storage the name
            // is always used as given.
            if (mCacheDirPath == null || filename.contains(mCacheDirPath))
                file = new File(filename);
            else
                file = new File(mCacheDir, filename);
            if (file.exists()) {
                // A non-empty file counts as cached, while a zero-length file from an earlier
                // attempt is deleted and downloaded again.
                if (file.length() != 0) {
                    finishRequest(MESSAGE_ALREADY_LOADED);
                    return null;
                } else {
                    file.delete();
                }
            }
            try {
                // createNewFile returns false if the file appeared between the exists check and
                // this call.
                if (!file.createNewFile()) {
                    finishRequest(MESSAGE_FILE_ERROR);
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishRequest(MESSAGE_FILE_ERROR);
                file = null;
            }
            return file;
        }

        /**
         * Must be called once per item. It notifies the item's handler, if any, and always removes
         * the item from the map and clears mCurrentItem, so a later request for the same name is
         * accepted again.
         */
        private void finishRequest(int what) {
            if (mCurrentItem.mHandler != null) {
                mCurrentItem.mLoaded = false;
                // mLoaded ends up true only for a finished or already-loaded item that has data
                // and no bitmap; in every other case it is false.
                if (what == MESSAGE_LOAD_FINISHED || what == MESSAGE_ALREADY_LOADED) {
                    if (mCurrentItem.mBitmap == null && mCurrentItem.mData != null) {
                        try {
                            mCurrentItem.mLoaded = true;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                mCurrentItem.mHandler.sendMessage(Message
                        .obtain(mCurrentItem.mHandler, what, mCurrentItem));
            }
            mLinkMap.remove(mCurrentItem.mFileName);
            mCurrentItem = null;
        }

        /**
         * Завершить задание
         */
        public void releaseTask() {
            // Read by the loader loop before each download; the notify wakes it if it is waiting
            // on empty queues.
            isAlive = false;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Отменить все запросы
         */
        public void clear() {
            mQueue.clear();
            mLinkMap.clear();
        }
    }

    /**
     * The directory is cached statically only once it is found: getExternalCacheDir can return
     * null without external storage, and null is not kept, so the next call tries again. The
     * version check falls back to a fixed path under external storage before API 8.
     */
    public static File getCacheDir(Context context) {
        if (sCacheDir != null)
            return sCacheDir;
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            dir = context.getExternalCacheDir();
        else
            dir = new File(Environment.getExternalStorageDirectory()
                    + "/Android/data/com.telderel.wallpapershd/cache/");
        if (dir != null)
            dir.mkdirs();
        sCacheDir = dir;
        return sCacheDir;
    }

}
