/*
 * Renders each share target as a row with its app label and icon, for the dialog built by
 * ShareHelper. Items are cast to ResolveInfo, so every element must be one. Real apps supply label
 * and icon through their applicationInfo. The save entries lack applicationInfo, so they use their
 * nonLocalizedLabel and a bundled drawable.
 */
package com.taltevex.ultratext.misc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltevex.ultratext.R;

public class ShareIntentListAdapter<T> extends ArrayAdapter<T> {
	private final Context _context;
	private final T[] _items;
	private final int _layoutId;
	private final PackageManager _packageManager;
	private final boolean _isPickIntent;
	
	public ShareIntentListAdapter(Context context, int textViewResourceId, T[] items, boolean isPickIntent) {
		super(context, textViewResourceId, items);
		
		_context = context;
		_items = items;
		_layoutId = textViewResourceId;
		_isPickIntent = isPickIntent;
		_packageManager = _context.getPackageManager();
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call. The layout must contain both ShareListItemTextView
		// and ShareListItemImageView.
		View row = View.inflate(_context, _layoutId, null);
		TextView textView = (TextView) row.findViewById(R.id.ShareListItemTextView);
		
		ResolveInfo resolveInfo = (ResolveInfo) _items[pos];
		String label;
		Drawable icon;
		ActivityInfo activityInfo;
		
		activityInfo = resolveInfo.activityInfo;
		
		// Both checks are needed: ShareHelper's pseudo entries carry an ActivityInfo whose
		// applicationInfo is null.
		if (activityInfo != null && activityInfo.applicationInfo != null) {
			label = activityInfo.applicationInfo.loadLabel(_packageManager).toString();
			icon = activityInfo.applicationInfo.loadIcon(_packageManager);
		} else {
			
			// The fallback needs nonLocalizedLabel to be set, as ShareHelper does for its pseudo
			// entries. Pick mode shows the launcher icon; otherwise it shows the SD card drawable.
			label = resolveInfo.nonLocalizedLabel.toString();			
			if (_isPickIntent)
				icon = _context.getResources().getDrawable(R.drawable.ic_launcher);
			else
				icon = _context.getResources().getDrawable(R.drawable.sdcard);
		}
		
		textView.setText(label);
		
		ImageView imageView = (ImageView) row.findViewById(R.id.ShareListItemImageView);
		imageView.setImageDrawable(icon);
		return row;
	}
}
