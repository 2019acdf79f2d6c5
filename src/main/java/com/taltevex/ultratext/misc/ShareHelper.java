/*
 * Builds the list of share targets for a finished GIF or video, shows it in a dialog and carries
 * out the chosen share. initPackages must run first: it asks the package manager for apps that
 * accept GIF sends and then video sends, drops blacklisted apps and keeps one entry per package.
 * It also records each package's MIME type in _packageDescriptors, sorts by label and puts the
 * save-to-disk entries on top. showShareDialog shows that list and reports the pick through
 * onSharingListener; share then starts the target app, Messenger or a move to external storage.
 * Blacklist entries take effect only if they are added before initPackages.
 */
package com.taltevex.ultratext.misc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.facebook.messenger.sdk.MessengerUtils;
import com.facebook.messenger.sdk.ShareToMessengerParams;
import com.taltevex.ultratext.MainActivity;
import com.taltevex.ultratext.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ShareHelper {
	/**
	 * Consulted through PackageDescriptor.equals, so an entry with a null MIME type blocks its
	 * package for both GIF and video.
	 */
	private final List<PackageDescriptor> _blackListedPackages;
	private final MainActivity _activity;
	private final PackageManager _packageManager;
	/**
	 * Rows shown in the dialog, in display order. initPackages replaces this list with the query
	 * result unless the activity was opened as a pick intent.
	 */
	private List<ResolveInfo> _packages;
	/**
	 * One entry per listed real app, giving the MIME type that app will be sent;
	 * getMimeTypeByPackage reads it.
	 */
	private List<PackageDescriptor> _packageDescriptors;
	private onSharingListener _onSharingListener;
	/**
	 * Marker package names on the pseudo entries that save to disk rather than open another app.
	 */
	public static final String PACKAGE_NAME_SAVE_GIF = "com.taltevex.ultratext.save.gif";
	public static final String PACKAGE_NAME_SAVE_VIDEO = "com.taltevex.ultratext.save.video";
	
	public ShareHelper(MainActivity activity) {
		_activity = activity;
		_packages = new ArrayList<ResolveInfo>();
		_packageDescriptors = new ArrayList<PackageDescriptor>();
		_blackListedPackages = new ArrayList<PackageDescriptor>();		
		_packageManager = activity.getPackageManager();
	}
	
	public interface onSharingListener {
		void onItemSelected(ActivityInfo activityInfo, String mimeType);
		void onBeforeSharing(String nameOfSharingapp);

		void onCancel(); // sharing dialog is canceled.
	}
	
	public void setOnSharingListener(onSharingListener listener) {
		_onSharingListener = listener;
	}
	
	/**
	 * Removes, in place, each entry whose package and mimeType match a blacklisted descriptor. The
	 * list must allow removal through its iterator.
	 */
	protected void applyBlackListFilter(List<ResolveInfo> list, String mimeType) {
		Iterator<ResolveInfo> it = list.iterator();
		while (it.hasNext()) {
			ResolveInfo ri = it.next();
			PackageDescriptor packageDescriptor = new PackageDescriptor(ri.activityInfo.packageName, mimeType);
			if (_blackListedPackages.contains(packageDescriptor))
				it.remove();
		}
	}
	
	public void addBlackListedApp(PackageDescriptor packageDescriptor) {
		_blackListedPackages.add(packageDescriptor);
	}		
	
	public void initPackages() {		
		// In pick mode no other apps are listed; only the save or share-as entries below are
		// added.
		if (!_activity.isPickIntent()) {
			Intent tempIntent = new Intent(Intent.ACTION_SEND);
			tempIntent.setType(PackageDescriptor.MIME_TYPE_GIF);

			_packages = _packageManager.queryIntentActivities(tempIntent, PackageManager.MATCH_DEFAULT_ONLY);
			applyBlackListFilter(_packages, PackageDescriptor.MIME_TYPE_GIF);
			
			for (ResolveInfo resolveInfo : _packages) {
				_packageDescriptors.add(new PackageDescriptor(resolveInfo.activityInfo.packageName, PackageDescriptor.MIME_TYPE_GIF));
			}
			
			tempIntent.setType(PackageDescriptor.MIME_TYPE_VIDEO);
			List<ResolveInfo> packagesVideo = _packageManager.queryIntentActivities(tempIntent, PackageManager.MATCH_DEFAULT_ONLY);
			applyBlackListFilter(packagesVideo, PackageDescriptor.MIME_TYPE_VIDEO);
			
			// Drops video-capable apps already listed for GIF, so each package appears once and
			// keeps GIF as its type.
			for (Iterator<ResolveInfo> it = packagesVideo.iterator(); it.hasNext();) {
				ResolveInfo resolveInfoVideo = it.next();
				
				for (ResolveInfo resolveInfo : _packages) {
					if (resolveInfo.activityInfo.packageName.equals(resolveInfoVideo.activityInfo.packageName)) {
						it.remove();
						break;
					}					
				}
			}
			
			_packages.addAll(packagesVideo);
			
			for (ResolveInfo resolveInfo : packagesVideo) {
				_packageDescriptors.add(new PackageDescriptor(resolveInfo.activityInfo.packageName, PackageDescriptor.MIME_TYPE_VIDEO));
			}

			// Sorting happens before the pseudo entries go in, so those stay at the top whatever
			// their labels.
			Collections.sort(_packages,
					new ResolveInfo.DisplayNameComparator(_packageManager));
		}
		
		// Add 'Save as video' button only for API 16 and higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// This pseudo entry has a bare ActivityInfo with no applicationInfo, so
			// ShareIntentListAdapter shows its nonLocalizedLabel and a bundled icon.
			ResolveInfo resolveInfoSaveVideo = new ResolveInfo();
			resolveInfoSaveVideo.nonLocalizedLabel = _activity.isPickIntent() ? _activity.getString(R.string.share_as_video) : _activity.getString(R.string.share_save_video);
			resolveInfoSaveVideo.activityInfo = new ActivityInfo();
			resolveInfoSaveVideo.activityInfo.packageName = PACKAGE_NAME_SAVE_VIDEO;
			_packages.add(0, resolveInfoSaveVideo);
		}
		
		ResolveInfo resolveInfoSaveGif = new ResolveInfo();
		resolveInfoSaveGif.nonLocalizedLabel = _activity.isPickIntent() ? _activity.getString(R.string.share_as_gif) : _activity.getString(R.string.share_save_gif);
		resolveInfoSaveGif.activityInfo = new ActivityInfo();
		resolveInfoSaveGif.activityInfo.packageName = PACKAGE_NAME_SAVE_GIF;
		// Inserted at 0 after the video entry, so the final order is GIF entry, video entry (API
		// 16 and up), then the sorted apps.
		_packages.add(0, resolveInfoSaveGif);		
	}
	
	/**
	 * Returns GIF or video for the two marker packages, otherwise the type stored for packageName;
	 * the probe's null type matches whatever type was stored. Returns null when the package was
	 * never listed.
	 */
	public String getMimeTypeByPackage(String packageName) {
		String mimeType = null;
		if (PACKAGE_NAME_SAVE_GIF.equals(packageName)) {
			mimeType = PackageDescriptor.MIME_TYPE_GIF;
		} else if (PACKAGE_NAME_SAVE_VIDEO.equals(packageName)) {
			mimeType = PackageDescriptor.MIME_TYPE_VIDEO;
		} else {
			// Search through packages descriptions:
			PackageDescriptor pkg = new PackageDescriptor(packageName, null);
			int pos = _packageDescriptors.indexOf(pkg);
			
			if (pos >= 0) { 
				PackageDescriptor pd = _packageDescriptors.get(pos);
				mimeType = pd.getMimeType();
			}
		}			
		
		return mimeType;
	}	
	
	public void showShareDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle(title);
		
		// The adapter gets a snapshot array of _packages, so later changes to the list do not
		// reach an open dialog.
		final ShareIntentListAdapter<Object> adapter = new ShareIntentListAdapter<Object>(_activity, R.layout.share_list_item, _packages.toArray(), _activity.isPickIntent());
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo resolveInfo = (ResolveInfo) adapter.getItem(which);
				
				String mimeType = getMimeTypeByPackage(resolveInfo.activityInfo.packageName);
				
				// Video targets need API 16. On older versions the user sees an explanatory dialog
				// and the listener is not told.
				if (PackageDescriptor.MIME_TYPE_VIDEO.equals(mimeType) && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					new AlertDialog.Builder(_activity).setTitle(
							R.string.app_name).setMessage(_activity.getString(R.string.error_unsupported_android_version,
								resolveInfo.activityInfo.applicationInfo.loadLabel(_packageManager).toString())).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
				} else {
					if (_onSharingListener != null)
						_onSharingListener.onItemSelected(resolveInfo.activityInfo, mimeType);
				}
			}
		});
		
		// Only a cancel, such as back or a tap outside, reaches onCancel; picking an item does
		// not.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
			public void onCancel(DialogInterface dialog) {
				if (_onSharingListener != null)
					_onSharingListener.onCancel();				
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Returns the first free name. For input "clip" and extension "gif" it tries clip.gif, then
	 * clip (1).gif, clip (2).gif and so on.
	 */
	private File generateSaveToDiskFileName(File dir, String input, String extension) {
		File file = new File(dir, input + "." + extension);
		
		int count = 1;
		while (file.exists()) {
			file = new File(dir, input + " (" + (count++) + ")." + extension);
		}	
		
		return file;
	}
	
	/**
	 * Dispatches on packageName. The Messenger package goes to the SDK, the two markers move the
	 * rendered file into storage, and any other package gets an explicit ACTION_SEND to
	 * packageName/activityName.
	 */
	public void share(String packageName, String activityName, Uri uri, String saveToDiskFileName, String body, boolean unlocked) {
		if ("com.facebook.orca".equals(packageName)) {
			shareWithFacebookMessenger(uri);
		} else if (PACKAGE_NAME_SAVE_GIF.equals(packageName) || PACKAGE_NAME_SAVE_VIDEO.equals(packageName)) {
			// uri must be a file URI whose path is the rendered file. The file is moved, not
			// copied, so after a successful save it is gone from the old path.
			File input = new File(uri.getPath());
			
			File sdCard = Environment.getExternalStorageDirectory();
			
			File dir = new File(sdCard.getAbsolutePath() + "/Ultratext");
			// The mkdirs result is ignored; a missing directory shows up as a failed rename.
			dir.mkdirs();
			
			String extension;			
			if (PACKAGE_NAME_SAVE_GIF.equals(packageName)) {
				extension = "gif";
			} else {
				extension = "mp4";
			}
			
			File output = generateSaveToDiskFileName(dir, saveToDiskFileName, extension);
			
			// renameTo returns false when the move fails, for example across filesystems; the
			// toast reports either outcome.
			boolean saved = input.renameTo(output);
			
			Toast.makeText(_activity, saved ? R.string.share_save_location : R.string.share_save_failed, Toast.LENGTH_LONG).show();	
			
		} else {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setClassName(packageName, activityName);
			
			// Null when packageName was not among the listed apps, which leaves the intent with no
			// type.
			String mimeType = getMimeTypeByPackage(packageName);
			
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// body is attached as text only when unlocked is false.
			if (!unlocked)
				intent.putExtra(Intent.EXTRA_TEXT, body);
			
			// notify the listener
			if (_onSharingListener != null)
				_onSharingListener.onBeforeSharing(packageName);
			
			_activity.startActivity(intent);
		}		
		
	}	
	
	/**
	 * Always sends as image/gif. In pick mode the content goes back through
	 * finishShareToMessenger; otherwise shareToMessenger starts a new share with request code 1.
	 */
	public void shareWithFacebookMessenger(Uri uri) {
		final int SHARE_TO_MESSENGER_REQUEST_CODE = 1;
		
		ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, PackageDescriptor.MIME_TYPE_GIF).build();
		
		if (_activity.isPickIntent())
			MessengerUtils.finishShareToMessenger(_activity, shareToMessengerParams);
		else
			MessengerUtils.shareToMessenger(_activity, SHARE_TO_MESSENGER_REQUEST_CODE, shareToMessengerParams);		
	}
}
