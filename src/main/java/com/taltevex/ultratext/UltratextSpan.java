/*
 * Marks a range of an Editable with a UUID using a character style that draws nothing, and can be
 * written to a Parcel. Writing records the span's current start and end in the editable; reading
 * restores the id and those two offsets, but not the editable.
 */
package com.taltevex.ultratext;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import java.util.UUID;

public class UltratextSpan extends CharacterStyle implements Parcelable
{
    private Editable _editable;
    private UUID _id;
    private int _start;
    private int _end;

    public UUID getId()
    {
        return _id;
    }

    public int getStart()
    {
        return _start;
    }

    public int getEnd()
    {
        return _end;
    }

    public UltratextSpan(Editable editable,UUID id)
    {
        _editable = editable;
        _id = id;
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. The editable stays null, so a
     * restored span reports its stored offsets only through getStart and getEnd.
     */
    public UltratextSpan(Parcel in)
    {
        ParcelUuid id = in.readParcelable(ParcelUuid.class.getClassLoader());
        _id = id.getUuid();
        _start = in.readInt();
        _end = in.readInt();
    }

    /**
     * Left empty, so the span changes nothing in how its text is drawn.
     */
    public void updateDrawState(TextPaint tp)
    {

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ParcelUuid id = ParcelUuid.fromString(_id.toString());

        dest.writeParcelable(id, 0);
        // Offsets are read live from the editable at write time; Spanned returns -1 for a span
        // that is not attached.
        dest.writeInt(_editable.getSpanStart(this));
        dest.writeInt(_editable.getSpanEnd(this));
    }

    public static final Creator CREATOR = new Creator()
    {
        @Override
        public UltratextSpan createFromParcel(Parcel p)
        {
            return new UltratextSpan(p);
        }

        @Override
        public UltratextSpan[] newArray(int size)
        {
            return new UltratextSpan[size];
        }
    };
}
