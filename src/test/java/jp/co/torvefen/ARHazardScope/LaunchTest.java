/*
 * Checks the first launch: assets copied into the files directory next to a lock file, the splash
 * hidden, the 3D view attached and the map page loaded. It also checks that alerts raised by the
 * map page are confirmed at once.
 */
package jp.co.torvefen.ARHazardScope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.co.torvefen.ARHazardScopeKG.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void launchCopiesAssetsOnceAddsThe3DViewAndLoadsTheMapPage() {
        GL2JNIActivity activity = app.launch().get();

        File files = activity.getFilesDir();
        assertTrue(new File(files, "_lock1.0").exists());
        assertTrue(new File(files, "placeholder.txt").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.splashView1).getVisibility());
        assertTrue(activity.mView.getParent() != null);
        assertEquals("file:///android_asset/html/map/mobile.html", shadowOf(GL2JNIActivity.mapWebView).getLastLoadedUrl());
    }

    @Test
    public void anAlertFromTheMapPageIsConfirmedSoItsScriptGoesOn() {
        app.launch();
        final boolean[] confirmed = {false};
        // The receiver captures the result the chrome client reports on this JsResult.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        WebView map = GL2JNIActivity.mapWebView;
        // onJsAlert has to return true and confirm the result; otherwise the page's script would
        // stay blocked on the alert.
        assertTrue(shadowOf(map).getWebChromeClient().onJsAlert(map, "file:///android_asset/html/map/mobile.html", "message", result));
        assertTrue(confirmed[0]);
    }
}
