// Stand-in for the CWAC camera library (not served): choosing preview and picture sizes from what the camera supports.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

import java.util.Comparator;

public class CameraUtils {
    /**
     * The preview size whose aspect ratio is nearest to the view's, turned with the display.
     */
    public static Camera.Size getBestAspectPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        double targetRatio = (displayOrientation == 90 || displayOrientation == 270) ? (double) height / width : (double) width / height;
        Camera.Size result = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            double diff = Math.abs((double) size.width / size.height - targetRatio);
            if (diff < minDiff) {
                result = size;
                minDiff = diff;
            }
        }
        return result;
    }

    /**
     * The largest picture size, within the device profile's heights when enforceProfile is set.
     */
    public static Camera.Size getLargestPictureSize(CameraHost host, Camera.Parameters parameters, boolean enforceProfile) {
        Camera.Size result = null;
        DeviceProfile profile = host.getDeviceProfile();
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (enforceProfile && (size.height > profile.getMaxPictureHeight() || size.height < profile.getMinPictureHeight()))
                continue;
            if (result == null || size.width * size.height > result.width * result.height)
                result = size;
        }
        return result;
    }

    /** Orders sizes by area, smallest first. */
    public static class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return Integer.compare(lhs.width * lhs.height, rhs.width * rhs.height);
        }
    }
}
