package jp.co.torvefen.ARHazardScope;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView keeps only the last URL; the app sends several scripts in a row, so this
 * one keeps them all (set in robolectric.properties).
 */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
    final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded.add(url);
    }

    static List<String> loaded(WebView webView) {
        return ((RecordingWebViewShadow) Shadow.extract(webView)).loaded;
    }
}
