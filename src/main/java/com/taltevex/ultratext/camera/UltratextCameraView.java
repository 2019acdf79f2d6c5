/*
 * Adds focus tracking, tap-to-focus, a camera-opened callback, flash detection and portrait
 * locking to the library camera view. autoFocus raises a flag and onAutoFocus clears it before
 * passing the result to an optional listener. The fragment reads that flag to decide whether to
 * queue work. The camera-opened listener fires after each resume, and lockToPortrait changes the
 * hosting activity's requested orientation.
 */
package com.taltevex.ultratext.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.commonsware.cwac.camera.CameraView;

import java.util.List;

public class UltratextCameraView extends CameraView {
	/**
	 * Set true by autoFocus and false by onAutoFocus; IsAutoFocusing exposes it to the fragment.
	 */
	protected boolean _isAutoFocusing;

	
	public boolean IsAutoFocusing() {
		return _isAutoFocusing;
	}
	
	private OnCameraOpenedListener _onCameraOpenedListener;
	private Camera.AutoFocusCallback _onAutoFocusListener;
	
	public UltratextCameraView(Context context) {
		super(context);		
	}
	
	public UltratextCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public UltratextCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}
	
	public void setOnCameraOpenedListener(OnCameraOpenedListener onCameraOpenedListener) {
		_onCameraOpenedListener = onCameraOpenedListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	  if (event.getAction() == MotionEvent.ACTION_UP) {
	    return(performClick());
	  }

	  // Consuming non-up events keeps the rest of the gesture arriving here, so only a finger lift
	  // triggers the click.
	  return(true);
	}
	
	@Override
	public boolean performClick() {
		autoFocus();		  
	    return(super.performClick());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (_onCameraOpenedListener != null) {
			_onCameraOpenedListener.onCameraOpened();
		}
	}
	
	/**
	 * Reports flash only when a camera is open, its flash mode is non-null, and it supports some
	 * mode other than just off.
	 */
	public boolean hasFlash() {
		if (camera == null) {
			return false;
		}
		
		Camera.Parameters parameters = camera.getParameters();
	
		if (parameters.getFlashMode() == null) {
			return false;
		}
	
		List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		// The && binds tighter than the || operators, so the size test applies only to the
		// single-entry case.
		if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
			return false;
		}
	
		return true;
	}
	
	//override autofocus method to keep track of focus state
	@Override
	public void autoFocus() {
		_isAutoFocusing = true;
		super.autoFocus();		
	}
	
	public void setOnAutoFocusListener(Camera.AutoFocusCallback listener) {
		_onAutoFocusListener = listener;
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {		
		// Cleared before notifying, so anything queued through the fragment during the callback
		// runs at once.
		_isAutoFocusing = false;
		
		super.onAutoFocus(success, camera);
		if (_onAutoFocusListener != null) {
			_onAutoFocusListener.onAutoFocus(success, camera);
		}
	}
	
	public void lockToPortrait(boolean lock) {
		// Needs a view context that is an Activity, because of the cast; the base orientation
		// listener is enabled only while locked.
		if (lock) {						
			((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			onOrientationChange.enable();	
		}
		else {
			((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			onOrientationChange.disable();				
		}
	}
	
	//delegate, or event handler for a parent or containing class
	public interface OnCameraOpenedListener {
		public void onCameraOpened();
	}
}
