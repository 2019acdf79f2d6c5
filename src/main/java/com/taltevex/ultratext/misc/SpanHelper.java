/*
 * Static helpers for Editable text marked with RoundedBackgroundSpan, and for turning generic
 * Parcelable arrays into typed arrays. getSpanIndex walks the spans in text order and uses
 * getRoundedBackgroundSpanForCharacter to find the span covering each stop.
 */
package com.taltevex.ultratext.misc;

import android.os.Parcelable;
import android.text.Editable;

import com.taltevex.ultratext.ui.RoundedBackgroundSpan;

import java.lang.reflect.Array;

public class SpanHelper {
	/**
	 * Returns the zero-based position of span among the spans met in text order, compared with
	 * equals. Returns -1 once a stop has no span under it.
	 */
	public static int getSpanIndex(Editable editable, RoundedBackgroundSpan span) {
		int i = 0;
		// Starting from -1 yields the first transition, which is the start of the first span.
		int index = editable.nextSpanTransition(-1, editable.length(), RoundedBackgroundSpan.class);
		
		RoundedBackgroundSpan loopSpan = getRoundedBackgroundSpanForCharacter(editable, index);
		while (loopSpan != null) {
			if (loopSpan.equals(span))
				return i;
			
			// One transition steps to the current span's end, which is the next span's start when
			// they touch; otherwise a second steps past the gap to the next span's start.
			index = editable.nextSpanTransition(index, editable.length(), RoundedBackgroundSpan.class);
			if (getRoundedBackgroundSpanForCharacter(editable, index) == null)
				index = editable.nextSpanTransition(index, editable.length(), RoundedBackgroundSpan.class);
			
			loopSpan = getRoundedBackgroundSpanForCharacter(editable, index);
			i++;
		}
		
		return -1;
	}
	
	public static RoundedBackgroundSpan getRoundedBackgroundSpanForCharacter(Editable editable, int index) {
		// Collects the spans touching the one character at index; when several overlap, the first
		// is returned.
		RoundedBackgroundSpan[] spans = editable.getSpans(index, index + 1, RoundedBackgroundSpan.class);
		return (spans.length > 0 ? spans[0] : null);
	}
	
	@SuppressWarnings("unchecked")
	public static<T extends Parcelable> T[] castParcelableArray(Class<T> tclass, Parcelable[] parcelableArray) {
		Parcelable[] parcelables = null;
		 
		 if (parcelableArray != null) {
			int length = parcelableArray.length;
			parcelables = (Parcelable[]) Array.newInstance(tclass, length);
			for (int i = 0; i < length; i++) {
				parcelables[i] = parcelableArray[i];
			}
		 }
		 
		 return (T[]) parcelables;
	}	
}
