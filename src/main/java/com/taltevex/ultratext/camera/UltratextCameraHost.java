/*
 * Configures the camera for the fragment: it uses still-photo mode, picks the front or back camera
 * from a flag, and chooses preview and picture sizes. getPictureSize asks getBestFitPictureSize
 * for a picture size close to the AnimationHelper image dimensions. When no supported size fits
 * the device profile's height range, it falls back to the library's largest size. saveImage
 * center-crops each captured bitmap to those same dimensions and hands it to the MainActivity.
 * Camera exceptions and bad bitmaps are reported through Utils.SendCrash.
 */
package com.taltevex.ultratext.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.taltevex.ultratext.MainActivity;
import com.taltevex.ultratext.misc.AnimationHelper;
import com.taltevex.ultratext.misc.Utils;

import java.util.Collections;
import java.util.List;

public class UltratextCameraHost extends SimpleCameraHost {
	/**
	 * Stays null when the context is not a MainActivity; saveImage passes cropped images to it.
	 */
	protected MainActivity _activity;
	protected boolean _useFFC;
	private static final String TAG = "UltratextCameraHost";

	public UltratextCameraHost(Context context, boolean useFFC) {
		super(context);
		if (context instanceof MainActivity) {
			_activity = (MainActivity) context;
		}
		else {
			Log.e(TAG, "UltratextCameraHost should be instantiated from MainActivity");
		}
		_useFFC = useFFC;
	}
	
	@Override
	public void handleException(Exception ex) {
		Utils.SendCrash(TAG, "Handled Exception while operating the camera", ex);
		// Reports the exception first, then lets the base host handle it as usual.
		super.handleException(ex);
	}
	
	@Override
	public CameraHost.RecordingHint getRecordingHint() {
		return CameraHost.RecordingHint.STILL_ONLY;
	}

	@Override
	public boolean useFrontFacingCamera() {
		//false equals back facing camera
		return _useFFC;
	}

	@Override
	public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
		return(super.adjustPreviewParameters(parameters));
	}
	
	@Override
	public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
		return (CameraUtils.getBestAspectPreviewSize(displayOrientation, width, height, parameters));
	}

	/**
	 * Keeps the largest-area size whose ratio exactly equals aspectRatio, using float equality,
	 * and whose height lies within the device profile bounds. For example, 1600x1200 and 640x480
	 * both give about 1.333, and 1600x1200 wins on area.
	 */
	protected Camera.Size getLargestPictureSize(Camera.Parameters parameters, float aspectRatio) {
		Camera.Size result = null;
		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			float ratio = (float) size.width / size.height;
			if (ratio == aspectRatio && size.height <= getDeviceProfile().getMaxPictureHeight() && size.height >= getDeviceProfile().getMinPictureHeight()) {
				if (result == null) {
					result = size;
				}
				else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					
					if (newArea > resultArea) {
						result = size;
					}
				}
			}
		}
		
		if (result == null) {
			result = CameraUtils.getLargestPictureSize(this, parameters, true);
		}
		
		return result;
	}
	
	protected Camera.Size getBestFitPictureSize(Camera.Parameters parameters, int targetWidth, int targetHeight) {
		Camera.Size result = null;
		
		List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
		// The list is walked in reverse SizeComparator order.
		Collections.sort(supportedSizes, Collections.reverseOrder(new CameraUtils.SizeComparator()));
		for (Camera.Size current : supportedSizes) {
			if (current.height <= getDeviceProfile().getMaxPictureHeight() && current.height >= getDeviceProfile().getMinPictureHeight()) {
				if (result != null) {
					// The first in-range size seeds the result. Later in-range sizes replace it
					// only if both sides exceed both targets and the area is smaller. For example,
					// with a target of 600x400 and sizes visited as 1920x1080, 1280x720 and
					// 800x600, 1920x1080 seeds the result. 1280x720 replaces it, and 800x600 is
					// skipped because 600 is not over 600, giving 1280x720.
					if ((current.width > targetWidth && current.width > targetHeight && current.height > targetWidth && current.height > targetHeight)) {
						int resultArea = result.width * result.height;
						int newArea = current.width * current.height;
						
						if (newArea < resultArea) {
							result = current;
						}
					}
				}
				else {
					result = current;
				}
			}
		}
		
		// Reached only when no supported size has a height within the device profile bounds.
		if (result == null) {
			result = CameraUtils.getLargestPictureSize(this, parameters, true);
		}
		
		return result;
	}


	@Override
	public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
		// Uses the same target dimensions that saveImage crops to, so the crop starts from a size
		// close to them.
		Camera.Size result = getBestFitPictureSize(parameters, AnimationHelper.ImageWidth, AnimationHelper.ImageHeight);		
		Log.d(TAG, "getPictureSize using " + result.width + " x " + result.height);
		return result;
	}

	@Override
	public void saveImage(PictureTransaction xact, Bitmap bitmap) {
		if (bitmap != null) {
			Log.d(TAG, "saveImage returned " + bitmap.getWidth() + " x " + bitmap.getHeight());
			try {
				//crop picture to image dimensions
				Bitmap cropped = ThumbnailUtils.extractThumbnail(bitmap, AnimationHelper.ImageWidth, AnimationHelper.ImageHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				_activity.addImage(cropped);
			}
			catch (IllegalArgumentException ex) {
				Utils.SendCrash(TAG, "saveImage failed, invalid dimensions in bitmap from camera: width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight(), ex);
			}
		}
		else {
			Utils.SendCrash(TAG, "saveImage bitmap was null", null);
		}
	}
}
