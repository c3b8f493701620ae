/*
 * Bridges an OpenGL surface view and the native engine D3. The renderer thread calls D3.init on
 * each surface size change and D3.step every frame, and a non-empty string from step is posted to
 * the UI thread and run as JavaScript in the map WebView. Touches go to D3.onTouch, and a non-zero
 * button code is handled by onEngineButton, which toggles GPS through ARHSLocationManager, opens a
 * WebActivity page or shows a dialog. While the view is resumed, rotation sensor readings are
 * converted to quaternions and passed to D3.setSensor. The webview field has to be assigned by its
 * owner before the engine first returns a script.
 */
package jp.co.torvefen.ARHazardScope;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.torvefen.ARHazardScopeKG.R;
import jp.co.torvefen.D3;

/**
 * The native engine draws this view and its own buttons. Touches and the rotation sensor go to the
 * engine, and what the engine asks for (a button pressed, JavaScript for the map page) is carried
 * out on the UI thread.
 */
public class GL2JNIView extends GLSurfaceView implements SensorEventListener {
    // Button codes returned by D3.onTouch
    static final int BUTTON_GPS = 1;
    static final int BUTTON_CACHE = 2;
    static final int BUTTON_CLEAR_CACHE = 3;
    static final int BUTTON_QUIZ = 4;

    public WebView webview;
    GL2JNIActivity activity;
    SensorManager sensorManager;

    public GL2JNIView(Context context, AttributeSet attrs, GL2JNIActivity activity) {
        super(context, attrs);
        this.activity = activity;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The context's GL ES version follows what the engine reports, and GLSurfaceView requires
        // it to be set before setRenderer.
        setEGLContextClientVersion(D3.isGLES2() ? 2 : 1);
        setRenderer(new Renderer());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits sensor callbacks to the time the
        // view is resumed; SENSOR_DELAY_GAME asks for a rate suited to games.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The engine is closed once the view leaves the window, after GLSurfaceView's own detach
        // handling.
        D3.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The engine gets the raw action, the view width and the touch point, and answers with the
        // code of the button hit.
        final int button = D3.onTouch(event.getAction(), getWidth(), event.getX(), event.getY());
        // A code of 0 is ignored; a code outside 1 to 4 reaches onEngineButton and matches no case
        // there.
        if (button != 0) {
            // onTouchEvent already runs on the UI thread, so runOnUiThread runs the handler at
            // once.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    onEngineButton(button);
                }
            });
        }
        // Returning true consumes every touch, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // getQuaternionFromVector gives w, x, y, z
        float[] q = new float[4];
        SensorManager.getQuaternionFromVector(q, event.values);
        // The engine takes x, y, z, w, so q[0] moves last. Example: values 0.1, 0.2, 0.3 give q =
        // {0.927, 0.1, 0.2, 0.3} and setSensor(0.1, 0.2, 0.3, 0.927).
        D3.setSensor(q[1], q[2], q[3], q[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // The page calls this from getMapStat() with "lat:lon:zoom".
    @JavascriptInterface
    public void saveStat(String stat) {
        // This runs on the WebView's JavaScript bridge thread, not the UI thread; the string goes
        // to the activity unchanged.
        activity.saveStat(stat);
    }

    void onEngineButton(int button) {
        switch (button) {
            case BUTTON_GPS:
                // The engine has already flipped its toggle
                boolean on = D3.getGPSToggleButtonIndex() != 0;
                // Tracking is switched first; if the GPS provider is off, the dialog follows, and
                // its negative button undoes both the engine's toggle and tracking.
                switchGPS(on);
                if (on && !ARHSLocationManager.getInstance().locmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.GPSUnable_Title)
                            .setMessage(R.string.GPSUnable_Message)
                            .setPositiveButton(R.string.GPSUnable_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set on ARHSLocationManager before the activity opens the
                                    // location settings.
                                    ARHSLocationManager.getInstance().visitedGPSSettingScreen = true;
                                    activity.gotoLocationSetting();
                                }
                            })
                            .setNegativeButton(R.string.GPSUnable_Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    D3.switchGPSToggleButton(false);
                                    switchGPS(false);
                                }
                            })
                            .create()
                            .show();
                }
                break;
            case BUTTON_CACHE:
                // Only the std map type can be cached. The page URL carries the current cache size
                // in MB after '#', as in cache.html#0 for an empty cache.
                if (D3.checkCurrentMapTypeByString("std")) {
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra(WebActivity.PARAM_URL, "file:///android_asset/html/cache.html#"
                            + FileCacheManager.getInstance().getCacheTotalSizeInMB());
                    activity.startActivity(intent);
                } else {
                    activity.alertToChangeMapTypeBeforeStartCache();
                }
                break;
            case BUTTON_CLEAR_CACHE:
                // The cache is cleared only from the OK button; Cancel has no listener and just
                // dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.CacheClear_Title)
                        .setMessage(R.string.CacheClear_Message)
                        .setPositiveButton(R.string.CacheClear_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.alertClearCache();
                            }
                        })
                        .setNegativeButton(R.string.CacheClear_Cancel, null)
                        .create()
                        .show();
                break;
            case BUTTON_QUIZ:
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra(WebActivity.PARAM_URL, "file:///android_asset/html/quiz_html/index.html");
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * The on/off setting is stored in ARHSLocationManager before updates are started or stopped.
     */
    void switchGPS(boolean on) {
        ARHSLocationManager locManager = ARHSLocationManager.getInstance();
        locManager.setGPSOn(on);
        if (on) {
            locManager.startGPS(true);
        } else {
            locManager.stopGPS();
        }
    }

    class Renderer implements GLSurfaceView.Renderer {
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Re-initializes the engine with the new surface size on every size change, including
            // the first one after creation.
            D3.init(width, height);
        }

        public void onDrawFrame(GL10 gl) {
            // A non-empty result is JavaScript for the map page
            final String script = D3.step();
            if (script != null && !script.isEmpty()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // WebView calls have to happen on the UI thread, hence the post from the
                        // GL thread; the javascript: prefix makes loadUrl run the engine's script
                        // in the current page.
                        webview.loadUrl("javascript:" + script);
                    }
                });
            }
        }
    }
}
