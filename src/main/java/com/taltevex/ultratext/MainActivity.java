/*
 * Hosts the app's single fragment container and moves the user between the splash, text-creation,
 * share, unlock and store screens by replacing the fragment in R.id.container. It builds the
 * shared TextItemManager, AnimationHelper and ShareHelper in onCreate and hands them to its
 * fragments through getters, restoring the text items from the saved-state bundle when one exists.
 * The first real screen is chosen only after the application reports it is ready, through the
 * listener set in onStart. A gallery image arriving in onActivityResult is stored and only loaded
 * and given to the create-text fragment in onResume, on a worker thread when it must be read
 * through its content URI.
 */
package com.taltevex.ultratext;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.messenger.sdk.MessengerUtils;
import com.taltevex.ultratext.misc.AnimationHelper;
import com.taltevex.ultratext.misc.BitmapHelper;
import com.taltevex.ultratext.misc.PackageDescriptor;
import com.taltevex.ultratext.misc.ShareHelper;
import com.taltevex.ultratext.misc.StartupMessageHelper;
import com.taltevex.ultratext.misc.Utils;

public class MainActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Request codes for startActivityForResult; only REQUEST_CODE_PICK_FROM_GALLERY is checked in
     * this class, in onActivityResult.
     */
    public static final int REQUEST_CODE_PICK_FROM_GALLERY  = 1;
    public static final int REQUEST_CODE_IN_APP_PURCHASE = 2;

    /**
     * Set in onCreate when the launching intent carries Messenger thread parameters. It is public
     * and static, so fragments read it directly to switch the share screen into Messenger mode and
     * skip the unlock screen.
     */
    public static boolean FACEBOOK_MESSENGER  = false;

    private static final String TAG = "MainActivity";
	private TextItemManager _textItemManager;
	private AnimationHelper _animationHelper;
	private ShareHelper _shareHelper;
	/**
	 * Filled lazily by isPickIntent; null means the intent has not been inspected yet, so the
	 * action is read only once per activity instance.
	 */
	private Boolean _isPickIntent = null;
    /**
     * URI from a gallery pick, held from onActivityResult until onResume loads it and sets it back
     * to null.
     */
    private Uri _delayedAddImageUri = null;
	
	public TextItemManager getTextItemManager() {
		return _textItemManager;
	}
	
	public AnimationHelper getAnimationHelper() {
		return _animationHelper;
	}
	
	public ShareHelper getShareHelper() {
		return _shareHelper;
	}
	
	public UltratextApplication getApp() {
		return (UltratextApplication) getApplication();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Crashlytics.start(this);
        setContentView(R.layout.main_activity);

        // The splash is added only when the back stack is empty. It uses replace without
        // addToBackStack, so it never counts as a stack entry and startApp later still sees zero
        // entries.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, new SplashFragment());
            // Commits even if the activity state was already saved, so this transaction does not
            // throw an IllegalStateException.
            ft.commitAllowingStateLoss();            
        }

		// On recreation the items come back from the key written in onSaveInstanceState; if
		// nothing is found, a new manager is created below.
		if(savedInstanceState != null) {
			_textItemManager = savedInstanceState.getParcelable("text_items");
		}
		
		if (getIntent() != null)
			FACEBOOK_MESSENGER = (MessengerUtils.getMessengerThreadParamsForIntent(getIntent()) != null);

        if(_textItemManager == null) {
    	   _textItemManager = new TextItemManager();
        }
		// AnimationHelper gets the manager's item list, so it must be built after _textItemManager
		// is settled; its cache is cleared on each creation.
		_animationHelper = new AnimationHelper(this, _textItemManager.getItems());
        _animationHelper.clearCache();
		_shareHelper = new ShareHelper(this);

        // Registers six package descriptors with ShareHelper before initPackages runs: five are
        // tied to the GIF MIME type and one has a null MIME type.
        _shareHelper.addBlackListedApp( new PackageDescriptor("com.facebook.katana", null) );
        _shareHelper.addBlackListedApp( new PackageDescriptor("com.instagram.android", PackageDescriptor.MIME_TYPE_GIF) );
        _shareHelper.addBlackListedApp( new PackageDescriptor("com.tumblr", PackageDescriptor.MIME_TYPE_GIF) );
        _shareHelper.addBlackListedApp( new PackageDescriptor("com.viber.voip", PackageDescriptor.MIME_TYPE_GIF) );
        _shareHelper.addBlackListedApp( new PackageDescriptor("com.tencent.mm", PackageDescriptor.MIME_TYPE_GIF) );
        _shareHelper.addBlackListedApp( new PackageDescriptor("com.whatsapp", PackageDescriptor.MIME_TYPE_GIF) );
        _shareHelper.initPackages();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is set again on every start; when the application reports it is ready,
		// startApp picks the first screen.
		getApp().setOnApplicationReady(new UltratextApplication.onApplicationReadyListener() {
			
			@Override
			public void onReady() {
				MainActivity.this.startApp();
			}
		});
	}

    @Override
    protected void onResume() {
        super.onResume();

        // The picked image is loaded here rather than in onActivityResult. The content resolver is
        // asked for the file path and display name of the URI.
        if( _delayedAddImageUri != null ) {
            String[] filePathColumn = {MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME};

            Cursor cursor = getContentResolver().query(_delayedAddImageUri,
                    filePathColumn, null, null, null);
            if( cursor != null ) {
                // The first row gives the path; with no row or no path column the image is loaded
                // through the content URI.
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String picturePath = cursor.moveToFirst() && columnIndex != -1 ? cursor.getString(columnIndex) : null;
                if (!TextUtils.isEmpty(picturePath)) {
                    cursor.close();

                    // A readable file path is decoded on the current thread; a null bitmap is
                    // reported with the out-of-memory toast.
                    Bitmap bitmap = BitmapHelper.loadScaledBitmap(picturePath);
                    if (bitmap != null) {
                        addImage(bitmap);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.error_out_of_memory_message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // No local file path, so load the image through the content URI
                    int dispNameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    // Content is fetched only when the cursor has a display-name column; otherwise
                    // nothing is added for this pick.
                    if (dispNameColumnIndex != -1) {
                        // Copied into a final local because the field is set to null at the end of
                        // onResume, before the thread runs.
                        final Uri imageUri = _delayedAddImageUri;
                        new Thread(new Runnable() {
                            public void run() {
                                // addImage posts its own work to the UI thread, so it can be
                                // called from this worker thread.
                                final Bitmap bitmap = BitmapHelper.downloadScaledBitmap(MainActivity.this, imageUri);
                                if (bitmap != null) {
                                    addImage(bitmap);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, R.string.error_out_of_memory_message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }

                    cursor.close();
                }
            }
            else {
                // With no cursor, any non-empty URI is still fetched on a worker thread, and the
                // result is handled the same way as above.
                if( _delayedAddImageUri != null && _delayedAddImageUri.toString().length() > 0) {
                    final Uri imageUri = _delayedAddImageUri;
                    new Thread(new Runnable() {
                        public void run() {
                            final Bitmap bitmap = BitmapHelper.downloadScaledBitmap(MainActivity.this, imageUri);
                            if (bitmap != null) {
                                addImage(bitmap);
                            }
                            else
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, R.string.error_out_of_memory_message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
            // Cleared on every branch, so each pick is processed at most once, even if onResume
            // runs again.
            _delayedAddImageUri = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any file generation in progress when the activity leaves the foreground.
        _animationHelper.cancelGeneration();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // TextItemManager is Parcelable, so the whole item set is saved under the key that
        // onCreate reads back.
        outState.putParcelable("text_items", _textItemManager);
    }

    /**
     * Runs only when the back stack is empty, so an activity whose stack was restored stays on its
     * current screen. When the startup message should show, the create screen is pushed first and
     * the unlock screen on top of it, so Back from unlock returns to create.
     */
    public void startApp() {
		Log.i(TAG, "Start app");

		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.getBackStackEntryCount() == 0) {
            if( StartupMessageHelper.shouldShow(this) ) {
                navigateToCreateTextFragment(false);
                navigateToUnlockFragment();
            }
            else
                navigateToCreateTextFragment(false);
		}
	}

    /**
     * True when the activity was started with ACTION_PICK or ACTION_GET_CONTENT; a missing intent
     * gives false. The answer is cached in _isPickIntent after the first call.
     */
    public boolean isPickIntent() {
        if( _isPickIntent == null ) {
            _isPickIntent = false;
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                _isPickIntent = (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action));
            }
        }
        return _isPickIntent;
    }

    /**
     * Returns the package of the activity that started this one for a result. When there is none,
     * or it is empty, a fixed placeholder string is returned, so the result is never null;
     * ShareTextFragment uses it as an analytics label.
     */
    public String getCallingPackageName()
    {
        ComponentName componentName = getCallingActivity();
        String packageName = null;
        if( componentName != null )
            packageName = componentName.getPackageName();
        if( TextUtils.isEmpty(packageName) )
            packageName = "[ACTION_PICK package not available]";
        return packageName;
    }

    /**
     * Hands the intent back to the calling app with RESULT_OK and closes this activity.
     */
    public void sendIntentActionResult(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs its work on the UI thread so worker threads can call it. If the fragment in the
     * container is not CreateTextFragment, the image is dropped.
     */
    public void addImage(final Bitmap image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
                if( fragment instanceof CreateTextFragment ) {
                    ((CreateTextFragment) fragment).setImage(image);
                }
            }
        });
    }

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getFragmentManager();
		// Back pops the fragment stack; on the first screen it leaves the app.
		if (fragmentManager.getBackStackEntryCount() > 1)
			fragmentManager.popBackStack();
		else
			finish();
	}

    /**
     * Forwards to the create fragment's onBack when it is the visible fragment; otherwise does
     * nothing.
     */
    public void onInputEditBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if( fragment instanceof CreateTextFragment ) {
            ((CreateTextFragment) fragment).onBack();
        }
    }

    /**
     * Cancels any running generation, then replaces the container and pushes the change onto the
     * back stack. Each navigation therefore adds one entry that onBackPressed can pop.
     */
    private void showFragment(Fragment fragment) {
        _animationHelper.cancelGeneration();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * newDocument true clears the text items first; the share screen's clear confirmation passes
     * true, while startApp passes false so restored items are kept. The keyboard is shown for text
     * entry.
     */
    public void navigateToCreateTextFragment(boolean newDocument) {
        Utils.showKeyboard(this, findViewById(android.R.id.content), getWindow());
        if(newDocument)
            _textItemManager.reset();
        _animationHelper.cancelGeneration();
        showFragment(new CreateTextFragment());
    }
	
	public void navigateToShareTextFragment() {
		Utils.hideKeyboard(this, findViewById(android.R.id.content), getWindow());
        showFragment(new ShareTextFragment());
    }

    /**
     * Does nothing in Messenger mode, so neither startApp nor the share screen can open the unlock
     * screen there.
     */
    public void navigateToUnlockFragment() {
        if( !FACEBOOK_MESSENGER ) {
            Utils.hideKeyboard(this, findViewById(android.R.id.content), getWindow());
            _animationHelper.cancelGeneration();
            showFragment(new UnlockFragment());
        }
    }

    /**
     * The argument stored is Class.toString(), which gives the name with a "class " or "interface
     * " prefix. A null storePage opens the store without arguments.
     */
    public void navigateToStoreFragment(Class storePage) {
        Utils.hideKeyboard(this, findViewById(android.R.id.content), getWindow());
        Fragment fragment = new StoreFragment();
        if( storePage != null ) {
            Bundle args = new Bundle();
            args.putString(StoreFragment.PARAM_STORE_CLASS, storePage.toString());
            fragment.setArguments(args);
        }
        showFragment(fragment);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!getApp().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves

            // If an image was picked from the gallery, keep it to be added on resume.
            if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PICK_FROM_GALLERY && data != null && data.getData() != null) {
                _delayedAddImageUri = data.getData();
            }

            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if( R.id.MainTextColorRadioGroup == group.getId() || R.id.MainBackgroundColorRadioGroup == group.getId() ) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
            if( fragment instanceof CreateTextFragment ) {
                ((CreateTextFragment) fragment).onColorFragmentCheckedChangeListener.onCheckedChanged(group, checkedId);
            }
        }
    }
}
