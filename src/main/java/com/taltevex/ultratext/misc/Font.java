/*
 * Describes a font by file name, display name and two float offsets, one of them for stickers. It
 * has no setters and implements Parcelable so it can travel in bundles and intents.
 */
package com.taltevex.ultratext.misc;

import android.os.Parcel;
import android.os.Parcelable;

public class Font implements Parcelable {
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Font createFromParcel(Parcel in) {
			return new Font(in);
		}

		public Font[] newArray(int size) {
			return new Font[size];
		}
	};
	private String _fileName;
	private String _displayName;
	private float _offset;
	private float _stickerOffset;
	
	/**
	 * Copies the field values; the two strings are shared, which is harmless because Java strings
	 * cannot change.
	 */
	public Font(Font other) {
		_fileName = other._fileName;
		_displayName = other._displayName;
		_offset = other._offset;
		_stickerOffset = other._stickerOffset;
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them; changing one order without the
	 * other mixes up the values.
	 */
	public Font(Parcel in) {
		_fileName = in.readString();
		_displayName = in.readString();
		_offset = in.readFloat();
		_stickerOffset = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_fileName);
		dest.writeString(_displayName);
		dest.writeFloat(_offset);
		dest.writeFloat(_stickerOffset);
	}

	public String getFileName() {
		return _fileName;
	}
	
	public String getDisplayName() {
		return _displayName;
	}
	
	public float getOffset() {
		return _offset;
	}
	
	public float getStickerOffset() {
		return _stickerOffset;
	}
	
	/**
	 * Leaves the sticker offset at 0.
	 */
	public Font(String fileName, String displayName, float offset) {
		this(fileName, displayName, offset, 0);
	}
	
	public Font(String fileName, String displayName, float offset, float stickerOffset) {
		_fileName = fileName;
		_displayName = displayName;
		_offset = offset;
		_stickerOffset = stickerOffset;
	}
}
