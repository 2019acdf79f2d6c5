// Stand-in for the CWAC camera library (not served): the host's defaults: the back camera, the largest sizes, pictures dropped.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;

public class SimpleCameraHost implements CameraHost {
    private static final String TAG = "SimpleCameraHost";
    private final DeviceProfile _profile = new DeviceProfile();

    /**
     * The context is ignored in this stub, while the CWAC host keeps it for building its photo
     * paths.
     */
    public SimpleCameraHost(Context context) {
    }

    /** The first camera facing the way useFrontFacingCamera asks, else camera 0. */
    @Override
    public int getCameraId() {
        int facing = useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return 0;
    }

    @Override
    public boolean useFrontFacingCamera() {
        return false;
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.ANY;
    }

    @Override
    public DeviceProfile getDeviceProfile() {
        return _profile;
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return CameraUtils.getBestAspectPreviewSize(displayOrientation, width, height, parameters);
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return CameraUtils.getLargestPictureSize(this, parameters, true);
    }

    /**
     * Unlike the CWAC SimpleCameraHost, which writes each picture to a file, this stub drops the
     * bitmap.
     */
    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
    }

    @Override
    public void handleException(Exception ex) {
        Log.e(TAG, "Camera error", ex);
    }
}
