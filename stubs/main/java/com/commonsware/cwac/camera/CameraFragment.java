// Stand-in for the CWAC camera library (not served): a fragment that runs its CameraView with its own resume and pause.
package com.commonsware.cwac.camera;

import android.app.Fragment;

/**
 * Unlike the CWAC class, this stub builds and returns no CameraView in onCreateView, so
 * setCameraView must supply one before onResume.
 */
public class CameraFragment extends Fragment {
    private CameraView _cameraView;

    protected void setCameraView(CameraView cameraView) {
        _cameraView = cameraView;
    }

    @Override
    public void onResume() {
        super.onResume();
        _cameraView.onResume();
    }

    @Override
    public void onPause() {
        _cameraView.onPause();
        super.onPause();
    }

    public void takePicture(boolean needBitmap, boolean needByteArray) {
        _cameraView.takePicture(new PictureTransaction(_cameraView.getHost()).needBitmap(needBitmap).needByteArray(needByteArray));
    }

    public void autoFocus() {
        _cameraView.autoFocus();
    }

    public boolean isAutoFocusAvailable() {
        return _cameraView.isAutoFocusAvailable();
    }

    public String getFlashMode() {
        return _cameraView.getFlashMode();
    }

    public void setFlashMode(String mode) {
        _cameraView.setFlashMode(mode);
    }
}
