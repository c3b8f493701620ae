/*
 * Serves one accepted local socket connection as a small HTTP proxy for map tiles. It reads the
 * request line from the client, fetches the same path from the remote tile server, and streams the
 * body back behind a bare 200 status line. If the remote fetch does not return 200, it tries a
 * cached tile file through FileCacheManager, and if that fails too it writes a bare 404. The
 * request work runs in doInBackground and onPostExecute closes the streams and socket; the remote
 * body is handed from getHttpResponseFromRemoteServer to sendClientHttpResponse through the field
 * is.
 */
package jp.co.torvefen.ARHazardScope;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.StringTokenizer;

public class HttpGetForMapTileFromProxyServerHandler extends
        HttpGetForMapTileHandler<Void, Void, Void> {

    /**
     * Reader over the client's request and stream back to the client; both are opened at the start
     * of doInBackground before anything else touches them.
     */
    protected BufferedReader in;
    protected DataOutputStream out;

    /**
     * Holds the remote response body, set only when the remote server answered 200;
     * sendClientHttpResponse reads it to the end.
     */
    protected InputStream is;
    protected BufferedReader rd;

    protected Socket client;


    private static final String TAG = "TILEGET";

    /**
     * Status lines with no headers; the blank line ends the header block, so whatever bytes follow
     * are taken as the body.
     */
    private static String okResponse = "HTTP/1.1 200 OK\r\n\r\n";
    private static String notFoundResponse = "HTTP/1.1 404 Not Found\r\n\r\n";

    /**
     * Only keeps the socket; nothing is read or written until the task is executed.
     */
    public HttpGetForMapTileFromProxyServerHandler(Socket socket)
            throws IOException {
        super();
        client = socket;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            out = new DataOutputStream(client.getOutputStream());
            in = new BufferedReader(new InputStreamReader(
                    client.getInputStream()));
            // An empty string comes back when the client sent nothing or only whitespace, and that
            // empty path is still requested from the remote server.
            String tilePath = getClientRequestURLPath(in);

            // The remote server is tried first and the local cache only as a fallback, so a cached
            // tile is served only when the remote request fails.
            boolean successOfAccessRemoteServer = getHttpResponseFromRemoteServer(tilePath);

            if (successOfAccessRemoteServer) {
                sendClientHttpResponse();
            } else {
                /* Retry to access local cache */
                boolean successToAccessLocalCache = getLocalMapTileStream(tilePath);
                if (successToAccessLocalCache) {
                    Log.i(TAG, "Got MapTile from local cache.. end task");
                } else {
                    /* if tile hasn't found from remote or local cache, notify error or loading failure message to client */
                    notifyClientImageLoadFailure();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a write failure toward the client, ends the task by
            // cancelling it.
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (is != null) {
                is.close();
            }
            if (rd != null) {
                rd.close();
            }
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens and connects a GET for the path and returns true only on 200, leaving the body in is;
     * -1 means the connection or the response-code read failed, and any other code has its error
     * body read only to be logged.
     */
    protected boolean getHttpResponseFromRemoteServer(String path) throws IOException {
        boolean success = false;
        initHttpCon(path);
        int responseCode = connectHttpCon();
        switch (responseCode) {
            case -1:
                /* offline or other network error */
                break;
            case HttpURLConnection.HTTP_OK:
                is = httpCon.getInputStream();
                success = true;
                break;
            default:
                /* the body of a failed request is only available as the error stream */
                InputStream errorStream = httpCon.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (errorStream != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            errorStream));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                }
                Log.e("HttpGet", "Not OK : " + sb.toString());
        }
        return success;
    }

    /**
     * Only the first request line is read and its second space-separated token returned, e.g. "GET
     * /a/b.png HTTP/1.1" gives "/a/b.png"; header lines after it are never consumed.
     */
    private String getClientRequestURLPath(BufferedReader in) throws IOException {
        String urlToCall = "";
        String inputLine;
        if ((inputLine = in.readLine()) != null) {
            try {
                StringTokenizer tok = new StringTokenizer(inputLine);
                tok.nextToken();
            } catch (Exception e) {
                Log.e("PS", "get client request fail");
                return urlToCall;
            }

            urlToCall = inputLine.split(" ")[1];
            Log.i("PS", "Client Request : " + urlToCall);
        }
        return urlToCall;
    }

    /**
     * Paths with a ".." segment are refused both as sent and after percent-decoding, e.g.
     * "/%2E%2E/x" decodes to "/../x". Otherwise the whole cached file is loaded into memory and
     * written after the 200 line; false lets doInBackground fall back to the 404.
     */
    private boolean getLocalMapTileStream(String filePath) {
        boolean success = false;
        Log.i(TAG, "filePath:" + filePath);
        if (filePath == null || hasParentSegment(filePath)
                || hasParentSegment(Uri.decode(filePath))) {
            Log.i(TAG, "file not find");
            return success;
        }
        File file = FileCacheManager.getInstance().getMapTileFromFilePath(
                filePath);
        if (file == null) {
            Log.i(TAG, "file not find");
        } else {
            byte[] bitmapDataBytes;
            try {
                // The buffer is sized from the file length cast to int, so the whole tile is held
                // in memory at once.
                bitmapDataBytes = new byte[(int) file.length()];
                FileInputStream fis = new FileInputStream(file);
                fis.read(bitmapDataBytes);
                fis.close();
                int bitmapDataSize = bitmapDataBytes.length;
                ByteArrayInputStream bs = new ByteArrayInputStream(
                        bitmapDataBytes);
                out.write(okResponse.getBytes());
                // The loop reads the buffer back into itself: for a non-empty file the first read
                // returns the full size and the next returns -1, so the file goes out in one
                // write; an empty file sends only the status line.
                for (int index = bs
                        .read(bitmapDataBytes, 0, bitmapDataSize); index != -1; index = bs
                        .read(bitmapDataBytes, 0, bitmapDataSize)) {
                    out.write(bitmapDataBytes, 0, index);
                }
                out.flush();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Splits on both forward and back slashes and matches whole segments only, so "a/../b" and
     * "a\..\b" are true while "a..b" is false.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires is to hold an open 200 body; copies it in BUFFER_SIZE chunks until end of stream,
     * and rethrows so doInBackground cancels the task.
     */
    protected void sendClientHttpResponse() throws IOException {
        try {
            /* If response code is 200 OK, then read the image stream */
            out.write(okResponse.getBytes());

            byte[] response = new byte[BUFFER_SIZE];
            for (int index = is.read(response, 0, BUFFER_SIZE); index != -1; index = is
                    .read(response, 0, BUFFER_SIZE)) {
                out.write(response, 0, index);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The local is shadows the field; the byte-array stream hands back the whole 404 response in
     * one read and then -1, so it is written once.
     */
    protected void notifyClientImageLoadFailure() throws IOException {
        byte[] notFoundResponseByte = notFoundResponse.getBytes();
        int responseSize = notFoundResponseByte.length;
        InputStream is = new ByteArrayInputStream(notFoundResponseByte);
        for (int index = is.read(notFoundResponseByte, 0, responseSize); index != -1; index = is
                .read(notFoundResponseByte, 0, responseSize)) {
            out.write(notFoundResponseByte, 0, index);
        }
        out.flush();
    }
}
