// Stand-in for the CWAC camera library (not served): a view that opens the host's camera on resume, shows its preview, focuses, sets
// the flash and hands each picture taken, decoded, to the host's saveImage.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.List;

public class CameraView extends ViewGroup implements Camera.AutoFocusCallback {
    protected Camera camera;
    /** Follows the device's turn; enabled while the view is locked to portrait. */
    protected OrientationEventListener onOrientationChange;
    private final SurfaceView _preview;
    private CameraHost _host;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _preview = new SurfaceView(context);
        addView(_preview);
        onOrientationChange = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The stand-in hands pictures over as the camera takes them, unturned.
            }
        };
    }

    public void setHost(CameraHost host) {
        _host = host;
    }

    public CameraHost getHost() {
        return _host;
    }

    public void onResume() {
        try {
            camera = Camera.open(_host.getCameraId());
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = _host.getPreviewSize(90, getWidth(), getHeight(), parameters);
            if (previewSize != null)
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            Camera.Size pictureSize = _host.getPictureSize(new PictureTransaction(_host), parameters);
            if (pictureSize != null)
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(_host.adjustPreviewParameters(parameters));
            // This stub fixes the display orientation at 90 degrees and passes 90 to
            // getPreviewSize. The CWAC view works the angle out from the display rotation and the
            // camera's mounting.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(_preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            _host.handleException(e);
        }
    }

    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean isAutoFocusAvailable() {
        if (camera == null)
            return false;
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public void autoFocus() {
        if (camera != null)
            camera.autoFocus(this);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    public String getFlashMode() {
        return camera == null ? null : camera.getParameters().getFlashMode();
    }

    public void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * needByteArray is ignored here: only the decoded bitmap, or null, reaches the host. The CWAC
     * view can also hand the JPEG bytes to saveImage.
     */
    public void takePicture(final PictureTransaction xact) {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                Bitmap bitmap = xact.needBitmap ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                xact.host.saveImage(xact, bitmap);
                cam.startPreview();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        _preview.layout(0, 0, r - l, b - t);
    }
}
