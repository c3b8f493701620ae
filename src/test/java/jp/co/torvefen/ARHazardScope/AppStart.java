/*
 * Prints the state of one run and asserts nothing. After launch and the map-page load, it walks
 * the content view tree depth-first, then reports the map WebView's loaded URLs, the proxy's port
 * and the result of fetching one tile through that proxy.
 */
package jp.co.torvefen.ARHazardScope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: launches the app under Robolectric as the Android system would (location and camera
 * granted, the proxy service bound, the map page's load finished) and prints what the screen holds.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        // Permissions are granted before launch, so the activity has them from its first lifecycle
        // call.
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        GL2JNIActivity activity = app.launch().get();
        app.mapPageFinished(activity);

        System.out.println("== The launched screen (GL2JNIActivity)");
        print(activity.findViewById(android.R.id.content), "");
        int port = activity.proxyServer.getLocalPort();
        List<String> scripts = RecordingWebViewShadow.loaded(GL2JNIActivity.mapWebView);
        // The first recorded load is the page URL; the entries after it are the javascript: calls.
        System.out.println("map WebView URL: " + scripts.get(0));
        System.out.println("scripts sent to the map page: " + scripts.subList(1, scripts.size()));
        System.out.println("tile proxy port: " + port);
        String tile = "/xyz/std/17/116423/51501.png";
        // AppRule.get returns the status line followed by the body length, which is printed here
        // as a byte count.
        System.out.println("GET " + tile + " through the proxy: " + AppRule.get(port, tile) + " bytes");
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String shown = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
        System.out.println(indent + view.getClass().getSimpleName() + id + ": " + shown);
        // A WebView is a ViewGroup, but its internal children are not walked.
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
