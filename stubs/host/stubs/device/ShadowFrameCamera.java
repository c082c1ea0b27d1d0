/*
 * Stand-in for the camera device: a Robolectric shadow of android.hardware.Camera whose
 * takePicture hands the JPEG callback a real JPEG frame, the one set with setFrame, else a plain
 * grey frame (Robolectric's own camera hands it an empty array); like a device, it opens only for
 * an app that holds the camera permission. robolectric.properties puts it in place for the start
 * and the tests.
 */
package stubs.device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowFrameCamera extends ShadowCamera {

    private static byte[] frame;

    @RealObject
    private Camera camera;

    /**
     * The JPEG the next pictures hand on; null for the plain frame.
     */
    public static void setFrame(byte[] jpeg) {
        frame = jpeg;
    }

    /**
     * A JPEG frame of the given size and colour, as a sensor in landscape gives it.
     */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * The camera service refuses an app without the camera permission.
     */
    @Implementation
    protected static Camera open() {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        // All callbacks run before takePicture returns, whereas on a device they come later, on
        // the looper of the thread that opened the camera.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(frame != null ? frame : jpeg(640, 480, Color.GRAY), camera);
        }
    }
}
