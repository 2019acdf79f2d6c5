/*
 * Hosts a camera preview and holds back picture and flash requests while autofocus is running.
 * onCreateView inflates an UltratextCameraView and gives it an UltratextCameraHost built from the
 * front-camera flag. It locks the screen to portrait, forwards the view's camera-opened event to
 * the listener set here, and registers an autofocus callback. takePicture and nextFlashMode wrap
 * each request in an Action and pass it to queueCameraAction. That method runs the action at once,
 * or queues it while the view reports focusing, and the autofocus callback later runs the queued
 * actions in order.
 */
package com.taltevex.ultratext.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.camera.CameraFragment;
import com.taltevex.ultratext.R;

import java.util.LinkedList;
import java.util.Queue;

public class UltratextCameraFragment extends CameraFragment {
	private UltratextCameraView.OnCameraOpenedListener _onCameraOpenedListener;
	protected UltratextCameraView _cameraView;
	protected boolean _useFFC;
	/**
	 * Pending actions, added only while the view is focusing and run first-in-first-out when focus
	 * completes.
	 */
	protected Queue<Action> _queue = new LinkedList<Action>();
	
	/**
	 * The flag is read only in onCreateView when the host is built, so it must be set before the
	 * view is created to take effect.
	 */
	public static UltratextCameraFragment newInstance(boolean useFFC) {
		UltratextCameraFragment result = new UltratextCameraFragment();
		result.setUseFrontFaceCamera(useFFC);
		return result;
	}
		
	public void setOnCameraOpenedListener(UltratextCameraView.OnCameraOpenedListener onCameraOpenedListener) {
		_onCameraOpenedListener = onCameraOpenedListener;
	}
	
	public void setUseFrontFaceCamera(boolean value) {
		_useFFC = value;
	}
	
	@Override
	  public View onCreateView(LayoutInflater inflater,
	                           ViewGroup container,
	                           Bundle savedInstanceState) {      
	    View cameraView = inflater.inflate(R.layout.camera_fragment, container, false);      
	    _cameraView = (UltratextCameraView) cameraView.findViewById(R.id.camera);
	    _cameraView.setHost(new UltratextCameraHost(getActivity(), _useFFC));	 
	    _cameraView.lockToPortrait(true);
	    
	    // Registers the view with the base fragment so the inherited camera calls act on it.
	    setCameraView(_cameraView);
	    _cameraView.setOnCameraOpenedListener(new UltratextCameraView.OnCameraOpenedListener() {
	      @Override
	      public void onCameraOpened() {
	    	  if (_onCameraOpenedListener != null) {
	    		  _onCameraOpenedListener.onCameraOpened();
	    	  }
	      }
	    });
	    
	    _cameraView.setOnAutoFocusListener(new Camera.AutoFocusCallback() {
			
			@Override
			public void onAutoFocus(boolean success, Camera cam) {
				// Runs every queued action in order; the view's focusing flag is already cleared
				// by the time this runs.
				Action action = _queue.poll();
				while (action != null) {
					executeAction(action);
					action = _queue.poll();
				}
			}
		});
	      
	    return(cameraView);       
	}		
	
	@Override
	public void takePicture(boolean needBitmap, boolean needByteArray) {
		queueCameraAction(new Action(ActionType.TAKE_PICTURE, null,  needBitmap, needByteArray));
	}
	
	@Override
	public void autoFocus() {
		if (isAutoFocusAvailable()) {
			super.autoFocus();
		}
		
	}
	
	public boolean hasFlash() {		
		return _cameraView != null ? _cameraView.hasFlash() : false;
	}
	
	//Switches and returns the new flashmode
	public String nextFlashMode() {
		// Cycles off, then on, then auto, then back to off. Any other non-null mode, such as
		// torch, is returned and re-applied unchanged. A null mode queues nothing and returns
		// "off".
		String result = getFlashMode();
		if (Camera.Parameters.FLASH_MODE_OFF.equals(result)) {
			result = Camera.Parameters.FLASH_MODE_ON;
		}
		else if (Camera.Parameters.FLASH_MODE_ON.equals(result)) {
			result = Camera.Parameters.FLASH_MODE_AUTO;
		}
		else if (Camera.Parameters.FLASH_MODE_AUTO.equals(result)) {
			result = Camera.Parameters.FLASH_MODE_OFF;
		}
		
		if (result != null) {
			queueCameraAction(new Action(ActionType.FLASH, result,  null, null));
		}
		else {
			result = "off";
		}
		return result;
	}
	
	/**
	 * _cameraView is only set in onCreateView, so this must not be called before the view exists.
	 */
	protected void queueCameraAction(Action action) {
		if (_cameraView.IsAutoFocusing()) {
			_queue.add(action);
		}
		else {
			executeAction(action);
		}
	}
	
	/**
	 * Calls the super methods directly, so a picture request is not routed through the queue
	 * again. The Boolean parameters are unboxed here.
	 */
	protected void executeAction(Action action) {
		switch (action.Action) {
			case FLASH:
				super.setFlashMode(action.StringParameter);
				break;
			case TAKE_PICTURE:
				super.takePicture(action.BooleanParameter1, action.BooleanParameter2);
				break;
		}
	}	
	
	private enum ActionType
	{
		TAKE_PICTURE,
		FLASH
	}
	
	/**
	 * FLASH uses only StringParameter; TAKE_PICTURE uses only the two Boolean parameters.
	 */
	private class Action
	{
		public ActionType Action;
		public String StringParameter;
		public Boolean BooleanParameter1;
		public Boolean BooleanParameter2;
		
		public Action(ActionType action, String stringparameter, Boolean booleanparameter1, Boolean booleanparameter2) {
			Action = action;
			StringParameter = stringparameter;
			BooleanParameter1 = booleanparameter1;
			BooleanParameter2 = booleanparameter2;
		}
	}	
}
