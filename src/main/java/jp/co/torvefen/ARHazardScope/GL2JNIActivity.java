/*
 * Runs the app's single screen: a WebView map page under a native 3D view and a camera view.
 * onCreate loads the saved map status and sets up the GPS singleton. A background thread then
 * copies the "3d" assets once per app version and posts UI work back that shows the GL view, loads
 * the map HTML and asks for location and then camera permission. When the page loads, it gets the
 * proxy port and either starts GPS or goes to the saved position. GPS stops on pause and restarts
 * on resume, and the proxy service is bound in onStart and unbound in onPause.
 */
package jp.co.torvefen.ARHazardScope;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.torvefen.ARHazardScopeKG.R;
import jp.co.torvefen.D3;

public class GL2JNIActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Static and reassigned on every onCreate; GL2JNIView also gets it through its webview field.
     */
    public static WebView mapWebView;
    Handler handler;
    TextView message;


    GL2JNIView mView;

    ProxyServer proxyServer;
    /**
     * Lets onPause unbind only when a binding exists; cleared both there and in
     * onServiceDisconnected.
     */
    boolean isBounded = false;
    /**
     * Cleared at the end of onCreate, before the first onResume reads it.
     */
    boolean isFirstCreated = true;

    ARHSLocationManager locManager;
    MapStatus mapStatus;

    /**
     * These request codes tell the two permission results apart in onRequestPermissionsResult and
     * pick the rationale strings in requestPermission.
     */
    final int REQUEST_CODE_CAMERA = 2;
    final int REQUEST_CODE_FINE_LOC = 1;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);
        mapWebView = findViewById(R.id.webView1);
        mapWebView.getSettings()
                .setJavaScriptEnabled(true);
        mapWebView.getSettings()
                .setGeolocationEnabled(true);
        mapWebView.setVerticalScrollbarOverlay(true);

        GPSMessageViewManager.initGPSMessageView(this);

        // Start proxyServer Service
        startService(new Intent(GL2JNIActivity.this, ProxyServer.class));

        // Initialize MapStatus ( Save and Load Map Status(Location, Zoom level) )
        mapStatus = new MapStatus(GL2JNIActivity.this, false, 35.807743f, 139.724180f, 17);

        // Get CacheRoot Directory. Files for Cache will be stored here
        final String path = getApplication().getFilesDir().getAbsolutePath();
        // The first call passes the cache root under the files dir; alertClearCache later uses the
        // no-argument getInstance.
        FileCacheManager.getInstance(path+"/cacheRoot/");

        // Initialize GPS Manager
        locManager = ARHSLocationManager.getInstance();
        // Must come after mapStatus is built, since it reads the saved GPS flag. The singleton
        // copies that flag only if fine location is already granted.
        locManager.initGPSWithStatus(this, mapStatus.gpsOn);

        // MapWebView
        mapWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true blocks every link navigation inside the page, so the WebView
                // stays on the map HTML.
                return true;
            }

            // Runs once mobile.html, loaded from the posted UI runnable, has finished loading.
            // proxyServer comes from the binding made in onStart.
            @Override
            public void onPageFinished(WebView view, String url) {

                // if GPS is initially on(saved or new), turn on
                if (mapStatus.gpsOn) {
                    // update map position with gps location if GPS is on
                    locManager.startGPS(true);

                    Location gpsLoc = locManager.getUpdatedMapLocation();

                    // Only the saved zoom is applied here; the position comes from later location
                    // updates through updateLocation.
                    mapWebView.loadUrl("javascript:map_zoom_directly(" + mapStatus.zoomLv + ")");

                    if (gpsLoc != null) {
                        Log.i("onPageFin ", mapStatus.zoomLv+"");
                    }
                } else {
                    // Load saved Status only if GPS is off
                    mapStatus.loadStatusToMapWebView();
                }

                // call javascript function to set request port
                mapWebView.loadUrl("javascript:callFromProxyServer(" + proxyServer.getLocalPort() + ")");
            }
        });

        WebChromeClient wc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                GL2JNIActivity.this.setProgress(progress * 1000);
            }

            // result.confirm() sits in finally, so every JavaScript prompt is answered even if
            // super throws.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                try {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                } finally {
                    result.confirm();
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants geolocation to any origin; the false argument means the grant is not
                // remembered.
                callback.invoke(origin, true, false);
            }

            // Alerts are only logged and confirmed, so no dialog is shown.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.i("hell", message);
                result.confirm();
                return true;
            }
        };
        mapWebView.setWebChromeClient(wc);


        // Native paths are set before GL2JNIView is built: the app files dir and the APK path.
        D3.setPath(getApplication().getFilesDir().getAbsolutePath(), getPackageResourcePath());
        mView = new GL2JNIView(getApplication(), null, this);
        mView.webview = mapWebView;
        // Page JavaScript can call the GL view's exposed methods under the name NativeIF.
        mapWebView.addJavascriptInterface(mView, "NativeIF");
        mapWebView.getSettings()
                .setDatabaseEnabled(true);
        mapWebView.getSettings()
                .setDomStorageEnabled(true);

        // WebView DB Save path
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only below KitKat is a database path set explicitly.
            mapWebView.getSettings()
                    .setDatabasePath("/data/data/" + mapWebView.getContext()
                            .getPackageName() + "/databases/");
        }
        // Created on the UI thread, so runnables posted from the worker thread below run on the UI
        // thread.
        handler = new Handler();

        // Either copies assets or sleeps 2 seconds, so the splash stays up for about that long on
        // later launches.
        new Thread(new Runnable() {
            public void run() {
                String strVersion = "";
                try {
                    // If the lookup fails, strVersion keeps its initial value and the lock name
                    // has no version suffix.
                    strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Extract assets only once per app version
                File lock = new File(path + "/_lock" + strVersion);
                // The lock name carries the version, for example "/_lock1.2". A new version has no
                // lock yet, so its assets are copied again.
                if (!lock.exists()) {
                    try {
                        extractAssets(getApplication().getAssets(), path, "3d");
                        // The lock is created only after the copy succeeds; if extraction throws,
                        // no lock is written and the next launch tries again.
                        lock.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }
                handler.post(new Runnable() {
                    public void run() {
                        // The splash is hidden before the GL view is added full screen over the
                        // layout.
                        findViewById(R.id.splashView1).setVisibility(View.GONE);

                        addContentView(mView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                        // Load map HTML file for background
                        mapWebView.loadUrl("file:///android_asset/html/map/mobile.html");

                        // Request for GPS permission => on callback give camera permissino
                        if (PermissionChecker.checkSelfPermission(GL2JNIActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Location is asked first; the camera request follows from
                            // onRequestPermissionsResult whatever the answer.
                            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_FINE_LOC);
                        }
                        // Request for camera permission only. NO need to ask GPS
                        else if (PermissionChecker.checkSelfPermission(GL2JNIActivity.this, Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermission(Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
                        } else {
                            // Reached only when both permissions are already granted.
                            CameraView camView = findViewById(R.id.cameraView1);
                            camView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();

        isFirstCreated = false;
    }

    /**
     * Request Camera or GPS permission
     *
     * @param permission
     * @param requestCode
     */
    private void requestPermission(final String permission, final int requestCode) {
        // True after an earlier denial without "don't ask again". A rationale dialog is shown
        // first, and the system request follows only when OK is pressed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // When DENY is pressed, show rational dialog
            Log.d("Callback", permission + " show dialog");
            int dialog_title = R.string.GPSPermission_Title;
            // The GPS strings are the default and are replaced for the camera request code.
            int dialog_message = R.string.GPSPermission_Message;

            // If requesting CAMERA permission, change some string
            if (requestCode == REQUEST_CODE_CAMERA) {
                dialog_title = R.string.CameraPermission_Title;
                dialog_message = R.string.CameraPermission_Message;
            }

            new AlertDialog.Builder(this)
                    .setTitle(dialog_title)
                    .setMessage(dialog_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(GL2JNIActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .create()
                    .show();

        } else {
            // When never ask was not chosen, Permission request dialog will show.
            Log.d("Callback", permission + " get request");
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    // Callback of requestPermission(). If permission is given, all alters to enable viewing is done here
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CODE_FINE_LOC) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Callback", "GPS granted");
            } else {
                Log.d("Callback", "GPS not granted");

                // Passes "GPS" and 0 to native getConff and discards the return value;
                // ARHSLocationManager passes 1 after a visit to the settings screen.
                D3.getConff("GPS", 0);
            }
            // Request for camera permission only. NO need to ask GPS if denied
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Chains to the camera request, so both permissions are asked in sequence.
                requestPermission(Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
            } else {
                CameraView camView = findViewById(R.id.cameraView1);
                camView.setVisibility(View.VISIBLE);
            }
        }

        if (requestCode == REQUEST_CODE_CAMERA) {
            // Without a grant the camera view stays hidden.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Callback", "CAMERA granted");
                CameraView camView = findViewById(R.id.cameraView1);
                camView.setVisibility(View.VISIBLE);
            } else {
                Log.d("Callback", "CAMERA not granted");
            }
        }
    }


    /**
     * Update map location with given new location
     *
     * @param newPos (latitude and longitude)
     */
    public void updateLocation(Location newPos) {
        // Longitude is X and latitude is Y. The same point is passed as both current and previous
        // position, then the page map moves to it. ARHSLocationManager calls this on the UI
        // thread.
        D3.mapMove(newPos.getLongitude(), newPos.getLatitude(), newPos.getLongitude(), newPos.getLatitude());
        mapWebView.loadUrl("javascript:map_pos(" + newPos.getLongitude() + "," + newPos.getLatitude() + ");");
    }

    /**
     * update loc from other source
     *
     * @param longitude
     * @param latitude
     * @param zoom
     */
    public void updateLocation(double longitude, double latitude, int zoom) {
        Log.i("MAP", "init: " + zoom);
        // Same native move as the Location overload, but the page call also sets the zoom;
        // MapStatus uses it to restore the saved view.
        D3.mapMove(longitude, latitude, longitude, latitude);
        String str = "javascript:map_pos_zoom(" + longitude + "," + latitude + "," + zoom + ");";
        Log.i("MAP", str);

        mapWebView.loadUrl(str);
    }



    // extract asset files
    public static void extractAssets(AssetManager am, String destDir, String assetDir) throws IOException {
        // Flat copy: each entry is written straight into destDir without the assetDir prefix, so
        // "3d/a.bin" becomes destDir + "/a.bin". Entries must be files, since each one is opened
        // as a stream.
        String[] files = am.list(assetDir);
        int total = files.length;
        Log.i("zip", destDir + " count " + total);
        for (int j = 0; j < total; j++) {
            InputStream in = am.open(assetDir + "/" + files[j], AssetManager.ACCESS_STREAMING);
            OutputStream out = new FileOutputStream(destDir + "/" + files[j]);
            byte[] buf = new byte[4096];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            out.close();
            in.close();
        }
    }


    /**
     * An inner class so it can call the activity's updateLocation.
     */
    class MapStatus {
        SharedPreferences stat;

        boolean gpsOn;
        float lat;
        float lon;
        int zoomLv;

        /**
         * Stored values win; the arguments are used only for missing keys. On first launch
         * onCreate's values apply: GPS off, 35.807743, 139.724180, zoom 17.
         */
        public MapStatus(Context context, boolean gps, float latitude, float longitude, int zoom) {

            stat = context.getSharedPreferences("stat", MODE_PRIVATE);

            // if not exists, take gps, latitude, longtitude, zoom parameter
            gpsOn = stat.getBoolean("GPSStat", gps);
            lat = stat.getFloat("lat", latitude);
            lon = stat.getFloat("lon", longitude);
            zoomLv = stat.getInt("zoomLv", zoom);
        }

        // Update Map with Saved Status
        // Current Status only = Location.
        public void loadStatusToMapWebView() {
            // Passes lon first to match updateLocation(longitude, latitude, zoom).
            updateLocation(lon, lat, zoomLv);
        }

        // get Map Status: Location and Zoom level & Update SharedPreferences
        public void saveMapStatus(String status) {
            // Expects "lat:lon:zoom", so "35.8:139.7:17" gives lat 35.8, lon 139.7 and zoom 17.
            // Fewer parts or non-numeric text throws before commit, so nothing is saved.
            String[] stat_each = status.split(":");

            SharedPreferences.Editor editor = stat.edit();

            // Index 0 of the native toggle means off; any other index means on.
            if (D3.getGPSToggleButtonIndex() == 0) {
                editor.putBoolean("GPSStat", false);
            } else {
                editor.putBoolean("GPSStat", true);
            }
            editor.putFloat("lat", Float.parseFloat(stat_each[0]));
            editor.putFloat("lon", Float.parseFloat(stat_each[1]));
            editor.putInt("zoomLv", Integer.parseInt(stat_each[2]));

            // commit writes synchronously and reports success.
            boolean success = editor.commit();

            if (success) {
                Log.i("save", "save stat OK");
            }
        }
    }

    // Proxy service should start when activity start
    ServiceConnection proxyServerConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            isBounded = false;
            proxyServer = null;
        }

        // The binder is cast to ProxyServerBinder to reach the running ProxyServer instance.
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBounded = true;
            ProxyServer.ProxyServerBinder serverBinder = (ProxyServer.ProxyServerBinder) service;
            proxyServer = serverBinder.getServer();
        }
    };

    // activity state changes: onCreate -> onResume -> Rendering Flow -> onPause -> onStop

    // activity start
    protected void onStart() {
        Log.i("hell", "Start");
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, ProxyServer.class), proxyServerConnection, BIND_AUTO_CREATE);
    }

    protected void onResume() {
        // startGPS requests updates only when canRestart is true, and stopGPS in onPause sets it
        // back to true.
        if (!isFirstCreated) {
            // update GPS location info
            locManager.startGPS(false);
        }
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
        Log.i("hell", "resume");
    }

    protected void onPause() {
        // turn off GPS
        locManager.stopGPS();
        super.onPause();
        if (mView != null) {
            mView.onPause();
        }
        Log.i("hell", "pause");

        //If the proxyServer is binded, then unbind it when pause active.
        if (isBounded) {
            unbindService(proxyServerConnection);
            isBounded = false;
        }
    }

    /**
     * After stopping, calls the page's getMapStat function; saveStat stores a status string in
     * preferences.
     */
    protected void onStop() {
        Log.i("hell", "Stop");

        super.onStop();
        // save Map status.
        mapWebView.loadUrl("javascript:getMapStat()");
    }


    // activity restart
    protected void onRestart() {
        Log.i("hell", "Restart");
        // Restarts the service that onDestroy stops.
        super.onRestart();
        // Start proxyServer service again
        startService(new Intent(GL2JNIActivity.this, ProxyServer.class));
    }


    protected void onDestroy() {
        Log.i("hell", "Destroy");
        super.onDestroy();
        // Stop proxyServer service
        stopService(new Intent(GL2JNIActivity.this, ProxyServer.class));
    }

    /**
     * str must use the "lat:lon:zoom" format that saveMapStatus parses.
     */
    public void saveStat(String str) {
        mapStatus.saveMapStatus(str);
    }

    /*** Cache-Setting Alert Function ***/
    public void alertClearCache() {
        FileCacheManager.getInstance()
                .clearAllCache();
    }

    public void alertToChangeMapTypeBeforeStartCache() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.AlertBeforeCache_Message);
        // A null listener means OK only dismisses the dialog.
        alertDialogBuilder.setPositiveButton("OK", null);

        alertDialogBuilder.create().show();
    }


    /*** GPS util functions ***/
    public void gotoLocationSetting() {
        // Opens the system location settings screen.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    public static boolean isOverIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

}
