/*
 * Runs as an AsyncTask. doInBackground walks urlArr in order, and for each path that parses to a
 * cache identifier and has no cached file, it fetches the tile over the inherited connection,
 * writes it under the cache root and adds its length to the running total. Progress counts every
 * path that parsed, whether it was downloaded, already cached or failed. onProgressUpdate and
 * onPostExecute push that count and the final size to the cache page's WebView on the UI thread. A
 * cancel, or a tile that would pass the size limit, ends the loop.
 */
package jp.co.torvefen.ARHazardScope;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the tiles chosen on the cache page into the local cache, one after another, and reports
 * the tiles done and at the end the new cache size to the page. Tiles already cached are left
 * alone; the download stops at the cache size limit or when cancelled.
 */
public class HttpGetForMapTileFromCacheSettingHandler extends
        HttpGetForMapTileHandler<Void, Integer, Void> {

    private static final String TAG = "CACHEGET";

    private String[] urlArr;

    public HttpGetForMapTileFromCacheSettingHandler(String[] urlArr) {
        super();
        this.urlArr = urlArr;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        FileCacheManager cacheManager = FileCacheManager.getInstance();
        int done = 0;
        for (String path : urlArr) {
            // Cancellation is checked only between tiles, so a tile already in progress still
            // completes.
            if (isCancelled()) {
                break;
            }
            String identifierString;
            try {
                identifierString = FileCacheManager.parsePathToIdentifierString(path);
            } catch (IllegalArgumentException e) {
                // Unparseable paths get no progress step, so the count can end below
                // urlArr.length: a favicon path plus one tile reports 1 of 2.
                Log.i(TAG, "skip " + path);
                continue;
            }
            // -1 means the tile has no cached file.
            if (cacheManager.getFileModifiedTimeFromPath(path) == -1) {
                try {
                    byte[] tile = getTileFromRemoteServer(path);
                    if (tile != null) {
                        // The limit is checked with the downloaded length before anything is
                        // written, so the tile that would pass it is dropped and nothing after it
                        // is fetched.
                        if (cacheManager.checkCacheSizeWillExcessBeforeDownload(tile.length)) {
                            Log.i(TAG, "cache size limit reached");
                            break;
                        }
                        FileOutputStream fos = new FileOutputStream(cacheManager.LOCAL_CACHE_ROOT_DIRECTORY + identifierString);
                        fos.write(tile);
                        fos.close();
                        // The total grows only after the file has been written.
                        cacheManager.addCacheSizeToTotalCache(tile.length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            publishProgress(++done);
        }
        return null;
    }

    /**
     * The tile's bytes, or null when the remote server does not answer 200.
     */
    private byte[] getTileFromRemoteServer(String path) throws IOException {
        initHttpCon(path);
        if (connectHttpCon() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        InputStream is = httpCon.getInputStream();
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        // read returns the number of bytes it placed in buffer, or -1 at the end of the stream.
        for (int index = is.read(buffer, 0, BUFFER_SIZE); index != -1; index = is.read(buffer, 0, BUFFER_SIZE)) {
            tile.write(buffer, 0, index);
        }
        is.close();
        return tile.toByteArray();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the count of tiles done, shown against the full list length.
        WebActivity.webview.loadUrl("javascript:updateProgress(" + values[0] + "," + urlArr.length + ")");
    }

    @Override
    protected void onPostExecute(Void result) {
        WebActivity.webview.loadUrl("javascript:updateDiskSize(\""
                + FileCacheManager.getInstance().getCacheTotalSizeInMB() + "\")");
    }
}
