// Stand-in for the CWAC camera library (not served): what a CameraView asks of the app about the camera to open, its sizes and the pictures taken.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface CameraHost {
    enum RecordingHint {
        STILL_ONLY, VIDEO_ONLY, ANY, NONE
    }

    int getCameraId();

    boolean useFrontFacingCamera();

    RecordingHint getRecordingHint();

    DeviceProfile getDeviceProfile();

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    void saveImage(PictureTransaction xact, Bitmap bitmap);

    void handleException(Exception ex);
}
