package jp.co.torvefen.ARHazardScope;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.torvefen.ARHazardScopeKG.R;
import tiles.TileServer;

/**
 * Launches the app as the Android system would, with the stand-in tile server running, and ends
 * what it launched after each test, so that the app's singletons start the next test at rest.
 */
public class AppRule extends ExternalResource {
    private static boolean tileServerStarted = false;

    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<ProxyServer>> services = new ArrayList<>();
    Application app;

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        if (!tileServerStarted) {
            TileServer.start(URI.create(System.getProperty("remote.server.address")).getPort());
            tileServerStarted = true;
        }
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<ProxyServer> service : services) {
            service.destroy();
        }
        activities.clear();
        services.clear();
    }

    /** Starts ProxyServer and has bindService hand it out, as the system would. */
    ProxyServer proxyServer() {
        ServiceController<ProxyServer> service = Robolectric.buildService(ProxyServer.class).create().startCommand(0, 1);
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyServer.class),
                service.get().onBind(new Intent()));
        return service.get();
    }

    /** GL2JNIActivity created, started and resumed, its splash gone and its 3D view added. */
    ActivityController<GL2JNIActivity> launch() {
        proxyServer();
        ActivityController<GL2JNIActivity> controller = Robolectric.buildActivity(GL2JNIActivity.class).setup();
        activities.add(controller);
        final View splash = controller.get().findViewById(R.id.splashView1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.getVisibility() == View.GONE;
            }
        });
        return controller;
    }

    <T extends android.app.Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        return controller;
    }

    /** A finger lifted on one of the engine's five buttons (1 to 5) across the top of the 3D view. */
    static void tap(GL2JNIActivity activity, int button) {
        float x = activity.mView.getWidth() * (button - 0.5f) / 5;
        activity.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 60, 0));
        activity.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 60, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog on screen. */
    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a real WebView does when the map page has loaded, once the proxy has its port. */
    void mapPageFinished(final GL2JNIActivity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.proxyServer.getLocalPort() != -1;
            }
        });
        shadowOf(GL2JNIActivity.mapWebView).getWebViewClient()
                .onPageFinished(GL2JNIActivity.mapWebView, "file:///android_asset/html/map/mobile.html");
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A GET through the proxy: the status line, then the body's length. */
    static String get(final int port, final String path) throws Exception {
        final Future<String> response = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() throws Exception {
                Socket socket = new Socket("127.0.0.1", port);
                OutputStream out = socket.getOutputStream();
                out.write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    all.write(buffer, 0, n);
                }
                socket.close();
                String text = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
                int body = text.indexOf("\r\n\r\n") + 4;
                return text.substring(0, text.indexOf("\r\n")) + " " + (text.length() - body);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return response.isDone();
            }
        });
        return response.get();
    }
}
