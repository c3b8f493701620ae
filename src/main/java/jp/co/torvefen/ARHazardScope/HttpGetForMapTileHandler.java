/*
 * Base for AsyncTask subclasses that send HTTP GET requests to one fixed remote host. initHttpCon
 * builds and opens a connection from a path, and connectHttpCon then connects it and returns the
 * status code. The two share the httpCon field, so initHttpCon must run first, and a failed open
 * leaves httpCon null.
 */
package jp.co.torvefen.ARHazardScope;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public abstract class HttpGetForMapTileHandler<T1, T2, T3> extends
        AsyncTask<T1, T2, T3> {

    static final int BUFFER_SIZE = 1024 * 100;

    protected HttpURLConnection httpCon = null;
    /* the system property remote.server.address points it at another server */
    protected static final String REMOTE_SERVER_ADDRESS = System.getProperty("remote.server.address", "http://cyberjapandata.gsi.go.jp");

    protected void initHttpCon(String path) {
        try {
            // Reset first so that if building or opening the URL fails, httpCon is null rather
            // than a connection from an earlier call.
            httpCon = null;
            /* keep the request on the remote server's host */
            if (path != null && !path.startsWith("/")) {
                // For a path of "tiles/1.png", the request goes to REMOTE_SERVER_ADDRESS +
                // "/tiles/1.png".
                path = "/" + path;
            }
            URL url = new URL(REMOTE_SERVER_ADDRESS + path);
            httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setRequestMethod("GET");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected int connectHttpCon() {
        // -1 is returned for any failure to connect or to read the status, so callers can tell it
        // apart from every real HTTP code.
        int responseCode = -1;
        try {
            httpCon.connect();
        } catch (UnknownHostException e) {
            Log.e("HttpGet", "Device is Offline or DNS isn't working");
            return responseCode;
        } catch (IOException e) {
            e.printStackTrace();
            return responseCode;
        }
        try {
            responseCode = httpCon.getResponseCode();
        } catch (IOException e) {
            /* response code stays -1 */
        }
        return responseCode;
    }

    protected void onProgressUpdate(Integer[] values) {
    }
}
