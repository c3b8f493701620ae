/*
 * Drives the activity's runtime permission flow under Robolectric. Each test launches the activity
 * through AppRule, reads the last permission request recorded on the shadow activity, and feeds a
 * result back through onRequestPermissionsResult. Together the tests check three things: location
 * is asked for before the camera, the camera view shows only after a granted camera permission and
 * previews once its surface exists, and a rationale dialog comes before each request when the
 * package manager says one is due.
 */
package jp.co.torvefen.ARHazardScope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import jp.co.torvefen.ARHazardScopeKG.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Only the latest request is kept by the shadow, and every assertion reads index 0, so only
     * the first permission of a request is checked.
     */
    private static PermissionsRequest lastRequest(GL2JNIActivity activity) {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * Replies with the request's own code and permissions and a single result. That result must
     * line up with one requested permission. Answering alone records no grant with the shadow
     * application.
     */
    private static void answer(GL2JNIActivity activity, int result) {
        PermissionsRequest request = lastRequest(activity);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void locationIsAskedFirstThenTheCameraWhosePreviewShowsOnceGranted() {
        GL2JNIActivity activity = app.launch().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, lastRequest(activity).requestedPermissions[0]);

        // Denying location does not stop the flow; the camera request still follows.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(Manifest.permission.CAMERA, lastRequest(activity).requestedPermissions[0]);

        // The grant is made on the shadow application before answering GRANTED, so the permission
        // also reads as held.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        CameraView camera = activity.findViewById(R.id.cameraView1);
        assertEquals(View.VISIBLE, camera.getVisibility());

        // the system creates the surface of a visible SurfaceView
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
        // The test calls surfaceCreated on each registered callback by hand; the assertion after
        // shows that this is what starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera.camera).isPreviewing());
    }

    @Test
    public void aDeniedCameraKeepsTheCameraViewHidden() {
        // With location already granted at launch, the first request the activity makes is for the
        // camera.
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GL2JNIActivity activity = app.launch().get();
        assertEquals(Manifest.permission.CAMERA, lastRequest(activity).requestedPermissions[0]);

        answer(activity, PackageManager.PERMISSION_DENIED);
        // After a denial the view is GONE, not merely INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.cameraView1).getVisibility());
    }

    @Test
    public void afterADenialARationaleDialogExplainsAndAsksAgain() {
        // With a rationale due for both permissions, a dialog comes first and the request is sent
        // only after its positive button.
        shadowOf(app.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(app.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        GL2JNIActivity activity = app.launch().get();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.GPSPermission_Title), dialog.getTitle());
        assertEquals(activity.getString(R.string.GPSPermission_Message), dialog.getMessage());
        AppRule.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, lastRequest(activity).requestedPermissions[0]);

        // Granting location moves on to the camera's own rationale dialog.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.CameraPermission_Title), dialog.getTitle());
        AppRule.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, lastRequest(activity).requestedPermissions[0]);
    }
}
