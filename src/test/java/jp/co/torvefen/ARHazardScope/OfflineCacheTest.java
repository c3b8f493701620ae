/*
 * Drives the offline cache through the 3D view's buttons: 2 opens the cache page, 3 opens the
 * clear dialog, 4 opens the quiz page, and 5 changes the map type away from std, with a second tap
 * restoring it. Results are observed through started intents, dialogs, the WebView's recorded
 * loads and the files under the cache root. Each test starts launched with an empty cache. A
 * download runs as FileCacheManager's mapTileHandler task and is awaited by polling its status
 * while the main looper idles.
 */
package jp.co.torvefen.ARHazardScope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.torvefen.ARHazardScopeKG.R;
import jp.co.torvefen.D3;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    /**
     * Neighbouring tiles at zoom 16, cached as files named zoom_x_y.png, as the size check below
     * reads them.
     */
    private static final String TILE_A = "/xyz/std/16/58211/25750.png";
    private static final String TILE_B = "/xyz/std/16/58212/25750.png";

    @Rule
    public final AppRule app = new AppRule();
    GL2JNIActivity activity;
    FileCacheManager cache;

    @Before
    public void launchWithAnEmptyCache() {
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        activity = app.launch().get();
        cache = FileCacheManager.getInstance();
        // Clearing after launch gives each test no cached files and a zero total.
        cache.clearAllCache();
    }

    /** The cache page as the 3D view's cache button opens it. */
    private WebActivity openCachePage() {
        AppRule.tap(activity, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An empty cache puts 0 after the '#'.
        assertEquals("file:///android_asset/html/cache.html#0", intent.getStringExtra(WebActivity.PARAM_URL));
        WebActivity page = app.start(WebActivity.class, intent).get();
        // Calling onPageFinished by hand is what makes the activity send the first updateDiskSize.
        shadowOf(WebActivity.webview).getWebViewClient().onPageFinished(WebActivity.webview, "file:///android_asset/html/cache.html");
        return page;
    }

    private void waitForDownload() {
        AppRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // FINISHED is set after onPostExecute has run, so the final updateDiskSize has
                // been recorded by then.
                return cache.mapTileHandler.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    private static boolean cached(String path) {
        return FileCacheManager.getInstance().getMapTileFromFilePath(path) != null;
    }

    @Test
    public void theCachePageDownloadsTheChosenTilesAndCloses() throws Exception {
        WebActivity page = openCachePage();
        List<String> loaded = RecordingWebViewShadow.loaded(WebActivity.webview);
        assertEquals("file:///android_asset/html/cache.html", loaded.get(0));
        assertEquals("javascript:updateDiskSize(\"0\")", loaded.get(1));

        // Paths for the page are joined with '@'.
        page.sendString(TILE_A + "@" + TILE_B);
        waitForDownload();
        assertTrue(cached(TILE_A));
        assertTrue(cached(TILE_B));
        // The total equals the sum of the two written files' sizes.
        assertEquals(new File(cache.LOCAL_CACHE_ROOT_DIRECTORY, "16_58211_25750.png").length()
                + new File(cache.LOCAL_CACHE_ROOT_DIRECTORY, "16_58212_25750.png").length(), cache.getCacheTotalSize());
        assertTrue(loaded.contains("javascript:updateProgress(2,2)"));
        // The last load is the final disk size, which for these two tiles is still reported as 0
        // MB.
        assertEquals("javascript:updateDiskSize(\"0\")", loaded.get(loaded.size() - 1));

        // imageButton1 closes the page.
        page.findViewById(R.id.imageButton1).performClick();
        AppRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
    }

    @Test
    public void aCancelStopsTheDownload() throws Exception {
        WebActivity page = openCachePage();
        StringBuilder paths = new StringBuilder(TILE_A);
        // There are 301 paths in all, so a cancel sent right after them leaves fewer than 301
        // files.
        for (int y = 0; y < 300; y++) {
            paths.append("@/xyz/std/16/58000/").append(y).append(".png");
        }
        page.sendString(paths.toString());
        page.notifyCancel();
        AppRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cache.mapTileHandler.isCancelled();
            }
        });
        // The sleep lets a tile already in progress finish before the files are counted.
        Thread.sleep(500);
        assertTrue(new File(cache.LOCAL_CACHE_ROOT_DIRECTORY).list().length < 301);
    }

    @Test
    public void theDownloadStopsAtTheCacheSizeLimit() throws Exception {
        WebActivity page = openCachePage();
        // The total is left 100 bytes below 200 MiB; TILE_A then fails the limit check before it
        // is written.
        cache.addCacheSizeToTotalCache(200 * 1024 * 1024 - 100);
        page.sendString(TILE_A);
        waitForDownload();
        assertFalse(cached(TILE_A));
    }

    @Test
    public void aPathThatDoesNotParseIsSkipped() throws Exception {
        WebActivity page = openCachePage();
        // /favicon.ico does not parse, so it gets no progress step and the count ends at 1 of 2.
        page.sendString("/favicon.ico@" + TILE_A);
        waitForDownload();
        assertTrue(cached(TILE_A));
        assertTrue(RecordingWebViewShadow.loaded(WebActivity.webview).contains("javascript:updateProgress(1,2)"));
    }

    @Test
    public void withAnotherMapTypeTheCacheButtonAsksToChangeIt() {
        AppRule.tap(activity, 5);
        try {
            AppRule.tap(activity, 2);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(R.string.AlertBeforeCache_Message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            // The second tap on 5 restores the std map type even when an assertion fails.
            AppRule.tap(activity, 5);
        }
    }

    @Test
    public void clearCacheEmptiesTheCacheOnOKOnly() throws Exception {
        // An empty file named like a tile counts as one cache entry.
        assertTrue(new File(cache.LOCAL_CACHE_ROOT_DIRECTORY, "1_0_0.png").createNewFile());
        AppRule.tap(activity, 3);
        assertEquals(activity.getString(R.string.CacheClear_Title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        AppRule.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves the file in place.
        assertEquals(1, new File(cache.LOCAL_CACHE_ROOT_DIRECTORY).list().length);

        AppRule.tap(activity, 3);
        AppRule.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new File(cache.LOCAL_CACHE_ROOT_DIRECTORY).list().length);
    }

    @Test
    public void theQuizPageKeepsItsOwnLinksAndOpensOthersInTheBrowser() {
        AppRule.tap(activity, 4);
        WebActivity quiz = app.start(WebActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        WebView webview = WebActivity.webview;
        assertEquals("file:///android_asset/html/quiz_html/index.html", shadowOf(webview).getLastLoadedUrl());

        // false lets this WebView load links under the quiz's own asset folder.
        assertFalse(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "file:///android_asset/html/quiz_html/answer.html?choice=high"));
        assertNull(shadowOf(quiz).getNextStartedActivity());
        // true keeps the outside page out of this WebView and away from NativeIF
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "https://www.jma.go.jp/"));
        // The outside URL goes to the browser in an ACTION_VIEW intent instead.
        Intent browser = shadowOf(quiz).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.jma.go.jp/", browser.getDataString());
    }
}
