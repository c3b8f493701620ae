/*
 * Exercises the GPS button with taps on the 3D view and clicks on dialog buttons, and checks two
 * things: the location listeners registered with the shadow LocationManager, and the engine's own
 * values read through D3.getConff. Each test starts with permissions granted and the engine's GPS
 * toggle off. The tests cover switching on and off, pause and resume, the map position and GPS
 * setting saved for the next launch, and the dialog shown when the GPS provider is disabled.
 */
package jp.co.torvefen.ARHazardScope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import jp.co.torvefen.ARHazardScopeKG.R;
import jp.co.torvefen.D3;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {
    @Rule
    public final AppRule app = new AppRule();
    ShadowLocationManager location;

    @Before
    public void grantAndSwitchOff() {
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        location = shadowOf((LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE));
        // Each tap on button 1 flips the engine's toggle, so every test starts from off.
        D3.switchGPSToggleButton(false);
    }

    private boolean tracking() {
        // Tracking counts only when ARHSLocationManager listens on both the GPS provider and the
        // network provider.
        return location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(ARHSLocationManager.getInstance())
                && location.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(ARHSLocationManager.getInstance());
    }

    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        location.simulateLocation(fix);
        // Idling the main looper delivers the simulated position and anything posted in response
        // to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSwitchTracksWithTheWaitingMessageUntilAFixAndPauseStopsIt() {
        ActivityController<GL2JNIActivity> controller = app.launch();
        GL2JNIActivity activity = controller.get();
        assertFalse(tracking());

        // Button 1 is the GPS toggle; the first tap turns it on and shows the waiting message
        // until a position arrives.
        AppRule.tap(activity, 1);
        assertTrue(tracking());
        assertEquals(View.VISIBLE, activity.message.getVisibility());
        assertEquals(1, D3.getConff("gpsMessage", 0), 0);

        fix(35.5, 139.5);
        List<String> loaded = RecordingWebViewShadow.loaded(GL2JNIActivity.mapWebView);
        // map_pos takes longitude first, so 35.5, 139.5 becomes map_pos(139.5,35.5).
        assertEquals("javascript:map_pos(139.5,35.5);", loaded.get(loaded.size() - 1));
        assertEquals(139.5, D3.getConff("mapX", 0), 0);
        assertEquals(View.GONE, activity.message.getVisibility());

        // Pause removes the listeners and resume adds them back while the switch stays on.
        controller.pause();
        assertFalse(tracking());
        controller.resume();
        assertTrue(tracking());

        AppRule.tap(activity, 1);
        assertFalse(tracking());
        assertFalse(ARHSLocationManager.getInstance().gpsOn);
    }

    @Test
    public void theMapPositionThePageSavesIsShownAtTheNextLaunchWithGPSOff() {
        GL2JNIActivity first = app.launch().get();
        // saveStat is called here as the map page would call it through the NativeIF name.
        GL2JNIView nativeIF = (GL2JNIView) shadowOf(GL2JNIActivity.mapWebView).getJavascriptInterface("NativeIF");
        nativeIF.saveStat("35.5:139.25:15");
        // After the activity has ended, the stat preferences hold GPS off and zoom 15 from the
        // saved string.
        app.after();

        SharedPreferences stat = first.getSharedPreferences("stat", Context.MODE_PRIVATE);
        assertFalse(stat.getBoolean("GPSStat", true));
        assertEquals(15, stat.getInt("zoomLv", 0));

        GL2JNIActivity second = app.launch().get();
        app.mapPageFinished(second);
        // The saved 35.5:139.25:15 comes back as map_pos_zoom with longitude first.
        assertTrue(RecordingWebViewShadow.loaded(GL2JNIActivity.mapWebView).contains("javascript:map_pos_zoom(139.25,35.5,15);"));
        assertEquals(139.25, D3.getConff("mapX", 0), 0);
        assertEquals(35.5, D3.getConff("mapY", 0), 0);
        assertFalse(tracking());
    }

    @Test
    public void withGPSSavedOnTheNextLaunchZoomsAndTracks() {
        // commit writes synchronously, so the values are stored before launch reads them.
        app.app.getSharedPreferences("stat", Context.MODE_PRIVATE).edit()
                .putBoolean("GPSStat", true).putInt("zoomLv", 12).commit();
        GL2JNIActivity activity = app.launch().get();
        app.mapPageFinished(activity);

        assertTrue(RecordingWebViewShadow.loaded(GL2JNIActivity.mapWebView).contains("javascript:map_zoom_directly(12)"));
        assertTrue(tracking());
    }

    @Test
    public void withLocationOffTheDialogSendsToTheSettingsOrSwitchesBackOff() {
        // The provider is disabled before launch, so turning the toggle on brings up the dialog.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<GL2JNIActivity> controller = app.launch();
        GL2JNIActivity activity = controller.get();

        AppRule.tap(activity, 1);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Location is off", dialog.getTitle());
        assertEquals(activity.getString(R.string.GPSUnable_Message), dialog.getMessage());
        AppRule.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button resets the engine's toggle index to 0 and stops tracking.
        assertEquals(0, D3.getGPSToggleButtonIndex());
        assertFalse(tracking());

        AppRule.tap(activity, 1);
        AppRule.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // the user turns location on and comes back; the first fix tells the engine
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        D3.close(); // the engine holds no GPS setting yet
        fix(35.5, 139.5);
        // The first position after returning sets the engine's GPS value to 1.
        assertEquals(1, D3.getConff("GPS", -1), 0);
    }
}
