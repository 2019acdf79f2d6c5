// Stand-in for the phone's camera, a device of the host: Robolectric's ShadowCamera hands
// takePicture's JPEG callback empty bytes; this shadow hands it the picture that a test or the
// example put in front of the lens, and opens each camera with the focus and flash modes given.
package com.taltevex.ultratext.host;

import android.hardware.Camera;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class LensCamera extends ShadowCamera {
    private static byte[] _picture = new byte[0];
    private static String[] _focusModes = {Camera.Parameters.FOCUS_MODE_AUTO};
    private static String[] _flashModes = {};
    private static Camera _lastOpened;

    @RealObject
    private Camera _realCamera;

    public static void putInFrontOfLens(byte[] jpeg) {
        _picture = jpeg;
    }

    /** The modes each camera reports when opened; the first flash mode is the one set. */
    public static void setModes(String[] focusModes, String... flashModes) {
        _focusModes = focusModes;
        _flashModes = flashModes;
    }

    public static Camera getLastOpened() {
        return _lastOpened;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("focus-mode-values", TextUtils.join(",", _focusModes));
        parameters.set("flash-mode-values", TextUtils.join(",", _flashModes));
        parameters.remove("flash-mode");
        if (_flashModes.length > 0)
            parameters.setFlashMode(_flashModes[0]);
        camera.setParameters(parameters);
        _lastOpened = camera;
        return camera;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Callbacks run here before takePicture returns, while a real camera delivers them later
        // on the looper of the thread that opened it.
        if (shutter != null)
            shutter.onShutter();
        if (jpeg != null)
            jpeg.onPictureTaken(_picture.clone(), _realCamera);
    }
}
