/*
 * Checks that a rotation vector event reaches the engine reordered as x, y, z, w.
 */
package jp.co.torvefen.ARHazardScope;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import jp.co.torvefen.D3;

@RunWith(RobolectricTestRunner.class)
public class GL2JNIViewTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void rotationSensorReachesTheEngineAsAQuaternion() {
        SensorManager sensors = (SensorManager) app.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor is added before launch, so the view's onResume finds a default rotation
        // sensor to register with.
        shadowOf(sensors).addSensor(rotation);
        app.launch();

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[]{0.1f, 0.2f, 0.3f}).build());

        assertEquals(0.1, D3.getConff("sensorX", 0), 1e-6);
        assertEquals(0.3, D3.getConff("sensorZ", 0), 1e-6);
        // With only three values, w is derived as sqrt(1 - 0.1² - 0.2² - 0.3²) = sqrt(1 - 0.14),
        // about 0.927.
        assertEquals(Math.sqrt(1 - 0.14), D3.getConff("sensorW", 0), 1e-6);
    }
}
