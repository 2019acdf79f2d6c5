/*
 * Pairs a package name with a MIME type so share targets can be listed, compared and filtered.
 * equals treats a null MIME type as matching any type, which lets a lookup by package name alone
 * find the entry recorded for that package. The nested comparator orders entries by their visible
 * labels.
 */
package com.taltevex.ultratext.misc;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.Comparator;

public class PackageDescriptor extends ResolveInfo {
	private String _packageName;
	
	public String getPackageName() {
		return _packageName;
	}
	
	public void setPackageName(String value) {
		_packageName = value;
	}
	
	private String _mimeType;
	
	public String getMimeType() {
		return _mimeType;
	}
	
	public void setMimeType(String value) {
		_mimeType = value;
	}	
	
	public static class DisplayNameComparator implements Comparator<PackageDescriptor> {
		private PackageManager mPM;
		private final Collator mCollator = Collator.getInstance();

		/**
		 * PRIMARY strength makes the collator ignore case and accents, so labels that differ only
		 * in those compare equal.
		 */
		public DisplayNameComparator(PackageManager pm) {
			mPM = pm;
			mCollator.setStrength(Collator.PRIMARY);
		}

		/**
		 * A null label falls back to the activity's class name, for both a and b.
		 */
		public final int compare(PackageDescriptor a, PackageDescriptor b) {
			CharSequence sa = a.loadLabel(mPM);
			if (sa == null)
				sa = a.activityInfo.name;
			
			CharSequence sb = b.loadLabel(mPM);
			if (sb == null)
				sb = b.activityInfo.name;

			return mCollator.compare(sa.toString(), sb.toString());
		}
	}
	
	public static final String MIME_TYPE_GIF = "image/gif";
	public static final String MIME_TYPE_VIDEO = "video/*";	
	
	public PackageDescriptor(String packageName, String mimeType) {
		_packageName = packageName;
		_mimeType = mimeType;
	}
	
	 @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
			+ ((_mimeType == null) ? 0 : _mimeType.hashCode());				 
		result = prime * result
			+ ((_packageName == null) ? 0 : _packageName.hashCode());
		return result;
	}	
	 
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PackageDescriptor))
			return false;
		PackageDescriptor other = (PackageDescriptor) obj;
		
		// Package names must match, with two nulls counting as equal.
		if (_packageName == null) {
			if (other._packageName != null)
				return false;
		} else if (!_packageName.equals(other._packageName))
			return false;
		
		if (_mimeType != null && other._mimeType != null && !_mimeType.equals(other._mimeType))
			return false;
		
		return true;		
	}	 
}
