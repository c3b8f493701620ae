/*
 * Opens the camera when the view's surface is created, shows its preview on that surface, and
 * stops and releases it when the surface is destroyed. The constructor registers the view as its
 * own holder callback, so the surface lifecycle alone drives the camera, and size changes are
 * ignored.
 */
package jp.co.torvefen.ARHazardScope;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the back camera's preview while its surface exists.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    Camera camera;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() with no argument opens the first back-facing camera.
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
