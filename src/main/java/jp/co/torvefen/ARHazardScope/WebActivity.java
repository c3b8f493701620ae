/*
 * Sets up a WebView with script, DOM storage and zoom enabled, loads the URL given in the intent,
 * and registers the activity itself as the page's native bridge. The URL may carry configuration
 * text after '#'. That text is stored in the static strConf before the page loads, then pushed
 * into cache.html through updateDiskSize or read by page script through getConf. Pausing the
 * activity always cancels any tile download in the FileCacheManager singleton. Back and
 * closeWebView cancel it only when the page title is ARHS_Cache, and both then finish the
 * activity.
 */
package jp.co.torvefen.ARHazardScope;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import jp.co.torvefen.ARHazardScopeKG.R;

/**
 * Hosts the HTML pages and exposes FileCacheManager controls to page script as NativeIF. Links
 * without "quiz_html" are handed to an external browser instead.
 */
public class WebActivity extends Activity {

    /* 欲しいパラメータ別に定義するそれのキーを書く */
    public static final String PARAM_URL = "param_url";
    /**
     * Static, so it is shared by all instances of this activity, and each onCreate replaces it.
     */
    static WebView webview;

    /**
     * Keeps the value from an earlier launch when a later intent URL has no '#', because only
     * setConf writes it.
     */
    static String strConf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webactivity);

        webview = findViewById(R.id.webView1);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);//WEBSTORAGEを有効に
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setVerticalScrollbarOverlay(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("url", url);

                // Returning true stops the WebView from loading the link itself, while false lets
                // any URL containing quiz_html load in place.
                if (!url.contains("quiz_html")) {
                    //quiz_html以外のURLが呼ばればブラウザを起動
                    view.stopLoading();
                    // ブラウザの起動
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only a local cache.html page receives the configuration, once each time it
                // finishes loading.
                if (url.contains("cache.html") && url.startsWith("file:///")) {
                    /* escape the value so it stays a single JavaScript string */
                    String conf = String.valueOf(strConf).replace("\\", "\\\\").replace("\"", "\\\"");
                    view.loadUrl("javascript:updateDiskSize(\"" + conf + "\")");
                }
            }

        });
        webview.setWebChromeClient(new WebChromeClient() {
        });

        webview.addJavascriptInterface(this, "NativeIF");

        String[] s = getIntent().getStringExtra(PARAM_URL).split("#");
        if (s.length > 1) setConf(s[1]);
        webview.loadUrl(s[0]);
    }

    public void onClickBack(View v) {
        // Runs on the UI thread because closeWebView calls this from the JavaScript bridge, and
        // WebView methods such as getTitle must be called on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (webview != null) {
                    Log.i("check", "webview not null");
                    String title = webview.getTitle();
                    if (title != null) {
                        Log.i("check", "yes title " + title);
                        if (title.equals("ARHS_Cache")) {
                            FileCacheManager.getInstance().cancelDownloadProcess();
                        }
                    } else {
                        Log.i("check", "no title");
                    }
                }
                WebActivity.this.finish();
            }
        });
    }

    /**
     * 画面が離れた時に呼び出される
     */
    @Override
    protected void onPause() {
        // Any download started from the page is cancelled whenever the activity leaves the
        // foreground, not only on back.
        notifyCancel();
        super.onPause();
    }

    @JavascriptInterface
    public void sendString(String msg) throws IOException {
        // Page script joins several paths with '@', so "a@b" becomes the two paths "a" and "b".
        final String[] filePaths = msg.split("@");

        FileCacheManager.getInstance().downloadTilesFromCacheSetting(filePaths);
    }

    @JavascriptInterface
    public void notifyCancel() {
        Log.i("CACHE_START", "detect cancel");
        FileCacheManager.getInstance().cancelDownloadProcess();
    }

    @JavascriptInterface
    public void closeWebView() {
        // Passes a null view, which onClickBack never reads.
        onClickBack(null);
    }

    @JavascriptInterface
    public String getConf() {
        // Returns null to the page if no configuration has been set since the class was loaded.
        return strConf;
    }

    public void setConf(String s) {
        strConf = s;
    }
}
