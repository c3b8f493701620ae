package jp.co.torvefen.ARHazardScope;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import jp.co.torvefen.D3;

/**
 * One listener receives updates from both the GPS and the network provider. initGPSWithStatus must
 * run first, because the permission check and location callbacks use the activity it stores.
 */
public class ARHSLocationManager implements LocationListener {
    GL2JNIActivity gl2jniActivity;
    LocationManager locmanager;


    private static ARHSLocationManager instance = null;

    private static final int GPS_UPDATE_MIN_TIME = 5000;

    public boolean gpsOn = false; // Value is loaded from MapStatus
    boolean visitedGPSSettingScreen = false; // set where the user is sent to the location settings
    private boolean gpsInitFlag = true; // for GPS message view at first launch

    public boolean canRestart = true; // used to pause/de-pause, refresh/de-refresh only if canRestart is true
    String locationProvider;

    Location mapLocation;
    float gpsMinDistance = 10;



    // get instance of this singleton class
    public static ARHSLocationManager getInstance() {
        if (instance == null) {
            instance = new ARHSLocationManager();
        }
        return instance;
    }

    private ARHSLocationManager() {

    }

    /**
     * @return true if GPS permission not given
     */
    public boolean isGPSDisabled() {
        int checkGPSPermission = PermissionChecker.checkSelfPermission(gl2jniActivity,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (checkGPSPermission != PackageManager.PERMISSION_GRANTED) {
            // Permission not given
            return true;
        }
        return false;
    }

    /**
     * Init GPS with gpsStatus
     *
     * @param activity
     * @param startGPS (Gps Status)
     */
    public void initGPSWithStatus(GL2JNIActivity activity, boolean startGPS) {
        gl2jniActivity = activity;

        locmanager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Without location permission, gpsOn keeps its previous value and gpsInitFlag stays true.
        // startGPS can then show the first-launch message once permission is granted later.
        if (!isGPSDisabled()) {
            gpsInitFlag = false;
            if (startGPS) {
                gpsOn = true;
            } else {
                gpsOn = false;
            }
        }
    }

    /**
     * Stop GPS updates
     */
    public void stopGPS() {

        GPSMessageViewManager.hideGPSMessageView();
        // pause GPS
        if (locmanager != null) {
            locmanager.removeUpdates(this);
            canRestart = true;
        }
    }

    /**
     * Set Value of gpsOn
     *
     * @param gpsStatus (Status)
     */
    public void setGPSOn(boolean gpsStatus) {
        gpsOn = gpsStatus;
    }

    /**
     * Start updates of loc. Show message
     *
     * @param showMessage (Show message: true)
     */
    public void startGPS(boolean showMessage) {
        // canRestart is cleared after registering, and only stopGPS sets it again. Repeated calls
        // in between do nothing, so listeners are not registered twice.
        if (canRestart) {
            if (isGPSDisabled()) {
                // Without permission nothing registers and canRestart stays true. The first-launch
                // message is suppressed from then on.
                gpsInitFlag = false;
            } else if (locmanager != null && gpsOn) {
                Log.i("GPS", "" + showMessage);
                // At first launch, show GPS Message View
                if (gpsInitFlag) {
                    GPSMessageViewManager.showGPSMessageView();
                }
                if (showMessage) {
                    GPSMessageViewManager.showGPSMessageView();
                }
                try {
                    // Both providers share the 5000 ms minimum interval and the gpsMinDistance
                    // metre threshold. Whichever reports first sets mapLocation.
                    locmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_MIN_TIME, gpsMinDistance, this);
                    locmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_UPDATE_MIN_TIME, gpsMinDistance, this);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                // This is reached even when the SecurityException was caught, so nothing restarts
                // until stopGPS.
                canRestart = false;
            }
        }
    }


    /**
     * Stop pause/resume of GPS and change gps update minimum distance. Applied from next gps update
     *
     * @param newDistance gps Distance
     */
    public void changeGPSMinDistance(float newDistance) {
        // The comparison uses truncated ints, so a change from 10.0 to 10.9 causes no restart. The
        // distance only takes effect on registration, hence the stop and start.
        if (locmanager != null && (int) gpsMinDistance != (int) newDistance) {
            stopGPS();
            gpsMinDistance = newDistance;
            startGPS(false);
        }
    }

    /**
     * Get current map location
     *
     * @return Location(latitude & longitude)
     */
    public Location getUpdatedMapLocation() {
        // Null until the first fix arrives.
        return mapLocation;
    }

    @Override
    /**
     * When location is changed
     */
    public void onLocationChanged(Location loc) {

        if (visitedGPSSettingScreen) {
            gpsInitFlag = false;

            D3.getConff("GPS", 1);

            visitedGPSSettingScreen = false;
        }

        mapLocation = loc;
        GPSMessageViewManager.hideGPSMessageView();

        // Change map position
        gl2jniActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gl2jniActivity.updateLocation(mapLocation);
            }
        });

    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }


}
