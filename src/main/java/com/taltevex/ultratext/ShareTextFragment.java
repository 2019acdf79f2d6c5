/*
 * Shows a looping preview of the animation and turns it into a GIF or video file that is shared,
 * returned to a picking app, or sent to Messenger, depending on how the activity was launched. The
 * preview Animator reposts frames on the image view. GenerationTask stops it while generating,
 * shows each generated frame through progress updates, and restarts it when done. On the share
 * button path the file is generated only after the ShareHelper dialog reports a chosen target. A
 * static flag shared by every instance stops a second generation from starting while one runs.
 */
package com.taltevex.ultratext;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.taltevex.ultratext.misc.AnimationHelper;
import com.taltevex.ultratext.misc.PackageDescriptor;
import com.taltevex.ultratext.misc.ShareHelper;
import com.taltevex.ultratext.misc.Utils;

import java.io.File;

public class ShareTextFragment extends Fragment {
	
	public static final String TAG = "ShareTextFragment";
	private MainActivity _activity;
	private AnimationHelper _animationHelper;
	private TextItemManager _textItemManager;
	private View _rootView;
	private FrameLayout _shareButton;
	private ProgressBar _progressBar;
	private ShareHelper _shareHelper;
	private Animator _animator;
	/**
	 * Static, so it spans fragment instances; set in doInBackground and cleared in onPostExecute.
	 */
	private static boolean _isGenerating = false;
	/**
	 * Static like _isGenerating and checked before generating; the share dialog callbacks set it
	 * to false.
	 */
	private static boolean _isShareDialogShowing;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    _rootView = inflater.inflate(R.layout.share_text_fragment, container, false);
	    _activity = (MainActivity) getActivity();
	    _textItemManager = _activity.getTextItemManager();
		_animationHelper = _activity.getAnimationHelper();
		_shareHelper = _activity.getShareHelper();

        ImageView previewImageView = (ImageView) _rootView.findViewById(R.id.MainPreviewImageView);
		// The preview starts as soon as the view is built, advancing one frame every
		// AnimationHelper.FrameDuration.
		_animator = new Animator(_animationHelper, previewImageView, AnimationHelper.FrameDuration);
		_animator.start();
		
		final ImageButton backButton = (ImageButton) _rootView.findViewById(R.id.MainBackImageButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_activity.onBackPressed();
			}
		});
		// Back and New are hidden when returning a result to a picking app, or in Messenger mode
		// once the app is unlocked.
		if( _activity.isPickIntent() || (MainActivity.FACEBOOK_MESSENGER && _activity.getApp().isUnlocked()) )
			backButton.setVisibility(View.INVISIBLE);

		ImageButton newButton = (ImageButton) _rootView.findViewById(R.id.MainNewImageButton);
		newButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

                // Asks before clearing; yes opens the create screen with newDocument true, which
                // resets the text items.
                new AlertDialog.Builder(_activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.dialog_clear_confirmation_message)
                        .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                _activity.navigateToCreateTextFragment(true);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no_button, null).show();
			}
		});
		if( _activity.isPickIntent() || (MainActivity.FACEBOOK_MESSENGER && _activity.getApp().isUnlocked()) )
			newButton.setVisibility(View.INVISIBLE);

		_shareButton = (FrameLayout) _rootView.findViewById(R.id.MainShareTextMessageFrameLayout);
		_shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until the dialog reports a choice or a cancel, so repeated taps cannot
				// open a second dialog.
				_shareButton.setEnabled(false);

                Tracker t = _activity.getApp().getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory(UltratextApplication.GA_CATEGORY_SHARE).setAction(UltratextApplication.GA_ACTION_TAP).setValue(1).build());

                // defer file generation until a target is selected
				_shareHelper.setOnSharingListener(new ShareHelper.onSharingListener() {

                    @Override
					public void onBeforeSharing(String activityName) { }
					
					@Override
					public void onItemSelected(ActivityInfo ai, String mimeType) {
                        Tracker t = _activity.getApp().getTracker();
                        t.send(new HitBuilders.EventBuilder().setCategory(UltratextApplication.GA_CATEGORY_SHARE).setAction(UltratextApplication.GA_ACTION_FINISH).setValue(1).setLabel(ai.packageName).build());

						// The arguments go in the order doInBackground reads them: package,
						// activity name, MIME type.
						new GenerationTask().execute(ai.packageName, ai.name, mimeType);
						_isShareDialogShowing = false;
						_shareButton.setEnabled(true);
					}
					
					@Override
					public void onCancel() {
                        Tracker t = _activity.getApp().getTracker();
                        t.send(new HitBuilders.EventBuilder().setCategory(UltratextApplication.GA_CATEGORY_SHARE).setAction(UltratextApplication.GA_ACTION_CANCEL).setValue(1).build());

                        _isShareDialogShowing = false;
						_shareButton.setEnabled(true);
					}
				});
				_shareHelper.showShareDialog(_activity.getString(R.string.share_dialog_title));				
			}
		});
		// In Messenger mode the regular share button is removed and the Messenger button below is
		// shown instead.
		_shareButton.setVisibility( MainActivity.FACEBOOK_MESSENGER? View.GONE : View.VISIBLE );

		FrameLayout facebookMessengerFrameLayout = (FrameLayout) _rootView.findViewById(R.id.MainShareFacebookMessengerFrameLayout);
        if( MainActivity.FACEBOOK_MESSENGER ) {
            facebookMessengerFrameLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) _rootView.findViewById(R.id.MainShareFacebookMessengerTextView);
            tv.setText(R.string.messenger_send_button_text);
            facebookMessengerFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Always generates a GIF. Because FACEBOOK_MESSENGER is set in this mode,
                    // onPostExecute sends the file through shareWithFacebookMessenger.
                    new GenerationTask().execute("com.facebook.orca", "Facebook Messenger", PackageDescriptor.MIME_TYPE_GIF);
                }
            });
        }
        else
        {
            facebookMessengerFrameLayout.setVisibility(View.GONE);
        }

		if( !MainActivity.FACEBOOK_MESSENGER ) {
			Button upgradeButton = (Button) _rootView.findViewById(R.id.MainShareUnlockButton);
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.navigateToUnlockFragment();
				}
			});
			// The upgrade button exists only outside Messenger mode and is hidden once the app is
			// unlocked.
			upgradeButton.setVisibility(_activity.getApp().isUnlocked() ? View.INVISIBLE : View.VISIBLE);
		}

        _progressBar = (ProgressBar) _rootView.findViewById(R.id.MainShareProgressBar);

		return _rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

        // The screen-view hit is sent here, after the activity is attached and _activity has been
        // set in onCreateView.
        Tracker t = _activity.getApp().getTracker();
        t.setScreenName(UltratextApplication.GA_SCREEN_SHARE);
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onResume() {
        super.onResume();
        Utils.hideKeyboard(getActivity(), _rootView, getActivity().getWindow());
	}

	@Override
	public void onDestroy() {
		// Removes the pending frame callback so the preview loop no longer updates the view after
		// destroy.
		if(_animator != null) {
			_animator.stop();
		}

		super.onDestroy();
	}
	
	/**
	 * Cycles preview frames on the UI thread by reposting one runnable on the image view; a
	 * _currentFrame of -1 means start has not been called.
	 */
	private class Animator {
		private final AnimationHelper _animationHelper;
		private final ImageView _imageView;
		private final int _frameDuration;
		private Runnable _runnable;
		private int _currentFrame;
		private Bitmap _bitmap;
		
		public Animator(final AnimationHelper animationHelper, final ImageView imageView, final int frameDuration) {
			_animationHelper = animationHelper;
			_imageView = imageView;
			_frameDuration = frameDuration;
			_currentFrame = -1;
		}
		
		public void start() {
			 _currentFrame = 0;
			 _runnable = new Runnable() {
			     @Override
			     public void run() {
			         showFrame(_currentFrame);
			         _currentFrame++;
			         // Wraps around using the current count; for example, with 3 frames the shown
			         // indices run 0, 1, 2, 0.
			         if (_currentFrame >= _animationHelper.getCount()) {
			             _currentFrame = 0;
			         }
			         // Reschedules itself, so the loop continues until stop removes the callback.
			         _imageView.postDelayed(_runnable, _frameDuration);
			     }
			 };
			 _imageView.post(_runnable);
		}

		/**
		 * Removes pending callbacks only. start can be called again later, as onPostExecute does,
		 * and it begins again at frame 0.
		 */
		public void stop() {
			if( _runnable != null )
				_imageView.removeCallbacks(_runnable);
		}

		/**
		 * Indices at or past the current count are ignored. The previous bitmap is recycled before
		 * it is replaced, so the preview holds one frame bitmap at a time.
		 */
		public void showFrame(int frameIndex) {
            if (_animationHelper.getCount() > frameIndex) {
                if (_bitmap != null) {
                    _bitmap.recycle();
                }
                _bitmap = _animationHelper.createFrame(frameIndex, false);
                _imageView.setImageBitmap(_bitmap);
            }
		}
	}
	
	/**
	 * Generates the share file off the UI thread and reports frame progress. START and FINISH are
	 * negative, so they can never be confused with a frame index.
	 */
	private class GenerationTask extends AsyncTask<String, Integer, File> {

		private final static int START = -1;
		private final static int FINISH = -2;
        private String _packageName;
        private String _activityName;
		private String _mimeType;

        @Override
		protected File doInBackground(String... args) {
			File tempFile = null;
			// Cancels itself if a generation is already running, the dialog flag is set, or fewer
			// than three arguments arrive; tempFile then stays null.
			if (_isGenerating || _isShareDialogShowing || args == null || args.length < 3) {
				cancel(true);
			}
			else {
				_isGenerating = true;
				// Turns the helper's callbacks into progress updates, which AsyncTask delivers on
				// the UI thread; the listener removes itself on finish.
				_animationHelper.setOnProgressListener(new AnimationHelper.OnProgressListener() {
				
					@Override
					public void onStart(int count) {
						GenerationTask.this.publishProgress(START);
					}
					
					@Override
					public void onStep(int frameIndex) {
						GenerationTask.this.publishProgress(frameIndex);
					}
					
					@Override
					public void onFinish() {
						GenerationTask.this.publishProgress(FINISH);
						_animationHelper.setOnProgressListener(null);
					}
				});
                try {
                    _packageName = args[0];
                    _activityName = args[1];
                    _mimeType = args[2];
                    // Any MIME type other than GIF produces a video file.
                    if (PackageDescriptor.MIME_TYPE_GIF.equals(_mimeType))
                        tempFile = _animationHelper.generateGifFile();
                    else
                        tempFile = _animationHelper.generateVideoFile();
                } catch (OutOfMemoryError e) {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(_activity, R.string.error_out_of_memory_message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

			return tempFile;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {			
			int value = values[0];
			switch (value) {
			case START:
				_animator.stop();
				_progressBar.setVisibility(View.VISIBLE);
				break;
			case FINISH:
				_progressBar.setVisibility(View.INVISIBLE);
				break;
			default:
				// Non-negative values are frame indices, shown as they are generated so the
				// preview follows the generation.
				_animator.showFrame(value);
				break;
			}
		}
		
		@Override
		protected void onPostExecute(File result) {
			// Reset before the isAdded check, so a detached fragment still clears the flag for
			// later generations.
			_isGenerating = false;

			// The fragment may have been detached while the file was being generated.
			if( !isAdded() )
				return;

			try {
				// Nothing is sent for a cancelled task, a missing file or an empty file; the
				// finally block still restarts the preview.
				if (isCancelled() || result == null || result.length() <= 0)
					return;

                Uri uri = Uri.fromFile(result);

                if( MainActivity.FACEBOOK_MESSENGER ) {
                    // share
                    _shareHelper.shareWithFacebookMessenger(uri);
                    // After sending to Messenger, Back pops the stack, or finishes the activity
                    // when one entry or none is left.
                    _activity.onBackPressed();
                }
                else
                {
                    if( _activity.isPickIntent() ) {
                        Tracker t = _activity.getApp().getTracker();
                        t.send(new HitBuilders.EventBuilder().setCategory(UltratextApplication.GA_CATEGORY_PICK).setAction(UltratextApplication.GA_ACTION_FINISH).setValue(1L).setLabel(_activity.getCallingPackageName()).build());
                        // A picking caller gets the file URI as the intent data; when the app is
                        // not unlocked, a promotional text extra is added.
                        Intent intent = new Intent(null, uri);
                        if( !_activity.getApp().isUnlocked() )
                            intent.putExtra(Intent.EXTRA_TEXT, _activity.getString(R.string.free_version_promotional_message));
                        _activity.sendIntentActionResult(intent);
                    } else {
                        String sanitizedCaption = null;
                        // A caption is attached only for the save-GIF and save-video targets;
                        // other targets get null.
                        if (ShareHelper.PACKAGE_NAME_SAVE_GIF.equals(_packageName) || ShareHelper.PACKAGE_NAME_SAVE_VIDEO.equals(_packageName))
                            sanitizedCaption = _textItemManager.getSanitizedCaption();
                        _shareHelper.share(_packageName, _activityName, uri, sanitizedCaption,
                                _activity.getString(R.string.free_version_promotional_message), _activity.getApp().isUnlocked());
                    }
                }
			} finally {
				// Restarts the preview from frame 0 on every outcome that got past the isAdded
				// check.
				_animator.start();
			}
		}
	}
}
