/*
 * Downloads URLs through one shared Apache HttpClient and process-wide request settings. get
 * builds a GET with the default User-Agent plus the cookie and referer last stored by setCookie
 * and setReferer, rejects any status other than 200, and returns the body stream. copy pumps such
 * a stream into a file, can report whole-percent progress, and closes both ends. loadStreamToFile
 * and loadDataToFile write a body straight to a given file, while loadZipUrlToFile first saves the
 * archive to a temporary file and then extracts its first entry.
 */
package com.telderel.library.utils;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

/**
 * HTTP downloads with Apache HttpClient. Every request made here carries sDefaultHeader and the
 * last cookie and referer given.
 */
public class Connection {

    private static final String TAG = "Connection";

    public static final Header sDefaultHeader = new BasicHeader("User-Agent",
            "Mozilla/5.0 (Linux; Android) WallpapersHD");

    /**
     * Created lazily by getClient and replaced by each createHttpClient call. The pooling
     * connection manager lets a single client serve several threads at once.
     */
    private static AbstractHttpClient sClient;
    /**
     * Static, so a value set once is sent with every later request from any caller; null leaves
     * the header out.
     */
    private static String sCookie;
    private static String sReferer;

    public interface ILoadProgress {
        /**
         * Whole percent of getSize() loaded so far.
         */
        void onProgress(int progress);

        /**
         * Expected size in bytes.
         */
        int getSize();
    }

    /**
     * A new client, which getClient hands out from then on.
     */
    public static synchronized AbstractHttpClient createHttpClient() {
        sClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        return sClient;
    }

    public static synchronized AbstractHttpClient getClient() {
        if (sClient == null)
            createHttpClient();
        return sClient;
    }

    public static void setCookie(String cookie) {
        sCookie = cookie;
    }

    public static void setReferer(String referer) {
        sReferer = referer;
    }

    /**
     * Throws when the answer is not 200 OK.
     */
    private static InputStream get(AbstractHttpClient client, String url) throws IOException {
        HttpGet req = new HttpGet(url);
        req.addHeader(sDefaultHeader);
        if (sCookie != null)
            req.addHeader("Cookie", sCookie);
        if (sReferer != null)
            req.addHeader("Referer", sReferer);
        HttpResponse response = client.execute(req);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Consuming the entity releases the connection back to the pool before the error is
            // thrown. The message joins the URL and the status line, for example "url: HTTP/1.1
            // 404 Not Found".
            EntityUtils.consume(response.getEntity());
            throw new IOException(url + ": " + response.getStatusLine());
        }
        // The caller owns this stream and must close it to free the connection; copy does so.
        return response.getEntity().getContent();
    }

    /**
     * Closes both streams.
     */
    private static void copy(InputStream in, OutputStream out, ILoadProgress progress) throws IOException {
        try {
            byte[] buff = new byte[4096];
            long cnt = 0;
            int len, percentPrev = 0;
            // read returns -1 at the end of the stream, which ends the loop; each chunk is written
            // before it is counted.
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
                cnt += len;
                if (progress != null) {
                    // cnt is a long, so cnt * 100 does not overflow for large files. With getSize
                    // 200000, the first 4096 bytes give 409600 / 200000 = 2 percent. A getSize of
                    // 0 makes this long division throw ArithmeticException.
                    int percent = (int) (cnt * 100 / progress.getSize());
                    // onProgress fires only when the whole percent rises, not once per buffer.
                    if (percent > percentPrev) {
                        progress.onProgress(percent);
                        percentPrev = percent;
                    }
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The file is opened, so created or truncated, before the request is sent. A failed request
     * therefore leaves an empty file behind; the stream is closed before the exception is
     * rethrown.
     */
    public static void loadStreamToFile(AbstractHttpClient client, String url, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        InputStream in;
        try {
            in = get(client, url);
        } catch (IOException e) {
            out.close();
            throw e;
        }
        copy(in, out, null);
    }

    /**
     * Returns false, with the file removed, when the download fails.
     */
    public static boolean loadDataToFile(AbstractHttpClient client, String url, File file) {
        // Any exception, runtime ones included, is turned into false, and the partial or empty
        // file is deleted.
        try {
            loadStreamToFile(client, url, file);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }

    /**
     * Downloads the zip to path + "_tmp", reporting progress, then unpacks its first entry into
     * path.
     */
    public static boolean loadZipUrlToFile(String url, String path, ILoadProgress progress) throws IOException {
        File tmp = new File(path + "_tmp");
        // The progress callback counts compressed bytes, since it watches the archive download and
        // not the extraction.
        copy(get(getClient(), url), new FileOutputStream(tmp), progress);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(tmp));
        // For an empty archive, the temporary file stays on disk and nothing is written at path.
        if (zip.getNextEntry() == null) {
            Log.e(TAG, "empty zip " + url);
            zip.close();
            return false;
        }
        // ZipInputStream.read returns -1 at the end of the current entry, so only the first entry
        // is copied; copy also closes the zip stream, which closes the temporary file.
        copy(zip, new FileOutputStream(path), null);
        // The temporary file is removed only after a successful extraction; an exception thrown
        // earlier leaves it in place.
        tmp.delete();
        return true;
    }
}
