/*
 * Checks the activity's local tile proxy. Once the map page finishes, the activity passes the
 * proxy's port to the page by script. The proxy answers a tile from the remote server, else from a
 * file in the cache directory, else with 404. A later test checks that a fresh launch after
 * teardown again gets a port.
 */
package jp.co.torvefen.ARHazardScope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Writes size zero bytes as a cache file named Z_X_Y.png. The reported body length then shows
     * which file was served.
     */
    private static void cache(String name, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(FileCacheManager.getInstance().LOCAL_CACHE_ROOT_DIRECTORY + name);
        out.write(new byte[size]);
        out.close();
    }

    @Test
    public void tilesComeFromTheRemoteServerElseTheCacheElse404() throws Exception {
        GL2JNIActivity activity = app.launch().get();
        app.mapPageFinished(activity);
        int port = activity.proxyServer.getLocalPort();
        List<String> loaded = RecordingWebViewShadow.loaded(GL2JNIActivity.mapWebView);
        // The last script loaded into the map page carries the port.
        assertEquals("javascript:callFromProxyServer(" + port + ")", loaded.get(loaded.size() - 1));

        // AppRule.get gives the status line followed by the body length, so the 123 below is the
        // cached file's size.
        assertTrue(AppRule.get(port, "/xyz/std/17/116423/51501.png").startsWith("HTTP/1.1 200 OK "));
        // x = 5 is outside zoom 1, so the remote server has no such tile
        cache("1_5_0.png", 123);
        assertEquals("HTTP/1.1 200 OK 123", AppRule.get(port, "/xyz/std/1/5/0.png"));
        // No cache file exists for this tile, so it answers 404 with an empty body.
        assertEquals("HTTP/1.1 404 Not Found 0", AppRule.get(port, "/xyz/std/1/6/0.png"));
        assertEquals("HTTP/1.1 404 Not Found 0", AppRule.get(port, "/favicon.ico"));
        // A cache file with ".." in its name exists, yet the matching path is still refused.
        cache("1_.._0.png", 10);
        assertEquals("HTTP/1.1 404 Not Found 0", AppRule.get(port, "/xyz/std/1/../0.png"));
    }

    @Test
    public void aLaunchAfterADestroyedOneGetsAPortAgain() {
        app.launch();
        // Tears down the first launch before the second one starts.
        app.after();

        GL2JNIActivity second = app.launch().get();
        app.mapPageFinished(second);
        assertTrue(second.proxyServer.getLocalPort() > 0);
    }
}
