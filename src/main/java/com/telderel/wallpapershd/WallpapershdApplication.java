package com.telderel.wallpapershd;

import android.app.Application;
import android.util.Log;

import com.telderel.library.utils.Connection;
import com.telderel.library.utils.FileLoader;
import com.telderel.wallpapershd.database.Favorite;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Keeps one FileLoader and the last saved favorites array for the life of the process. Alarm
 * updates are scheduled at startup.
 */
public class WallpapershdApplication extends Application {

    private FileLoader mFileLoader;
    private Favorite[] mFav;

    @Override
    public void onCreate() {
        super.onCreate();
        mFileLoader = new FileLoader(this);
        AlarmReceiver.update(this);
        AlarmReceiver.updateFavorite(this);
    }

    public FileLoader getFileLoader() {
        return mFileLoader;
    }

    public void saveFavorites(Favorite[] fav) {
        // The array reference is kept as given, and getFavorites returns that same reference.
        mFav = fav;
    }

    public Favorite[] getFavorites() {
        return mFav;
    }

    /**
     * Sends a GET and stores the value of the first "Set-Cookie" response header in Connection. If
     * that header is missing, indexing throws, and the catch leaves the stored cookie as it was.
     */
    public void initCookie(String url) {
        try {
            AbstractHttpClient client = Connection.createHttpClient();
            HttpGet req = new HttpGet(url);
            req.addHeader(Connection.sDefaultHeader);
            HttpResponse response = client.execute(req);
            // Only the headers are read; the body is let go, so the connection is free again
            EntityUtils.consume(response.getEntity());

            Header[] headers = response.getAllHeaders();
            Header headerCookie = response.getHeaders("Set-Cookie")[0];
            if (headerCookie.getValue() != null) {
                Connection.setCookie(headerCookie.getValue());
            }

            if (headers != null) {
                for (int i = 0; i < headers.length; i++) {
                    Log.i("TAG", "" + headers[i]);
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
