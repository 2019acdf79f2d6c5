/*
 * Loads font files from the app's assets under fonts/ and applies them to text views or text
 * spans. Each typeface is created once and then reused from a shared map keyed by asset path.
 */
package com.taltevex.ultratext.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Map;

public class CustomFont {
    public static class TypefaceCache {
        private static final Map<String, Typeface> _typefaceCache = new Hashtable<String, Typeface>();

        public static Typeface getTypeface(Context context, String assetPath) {
            // Locking the map around the check and the insert means concurrent first requests for
            // one path create a single typeface.
            synchronized (_typefaceCache) {
                Typeface typeface;
                if (!_typefaceCache.containsKey(assetPath)) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + assetPath);
                    _typefaceCache.put(assetPath, typeface);
                } else {
                    typeface = _typefaceCache.get(assetPath);
                }
                return typeface;
            }
        }
    }

    public static class CustomFontSpan extends MetricAffectingSpan {
        private final Typeface _typeface;

        public CustomFontSpan(Context context, String assetPath) {
            _typeface = TypefaceCache.getTypeface(context, assetPath);
        }

        /**
         * Measuring and drawing set the same typeface and subpixel flag, so text is laid out with
         * the widths it is drawn with.
         */
        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(_typeface);
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(_typeface);
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    public static void applyFont(Context context, TextView textView, String assetPath) {
        if (assetPath != null) {
            Typeface typeface = TypefaceCache.getTypeface(context, assetPath);
            textView.setTypeface(typeface);
        }
    }

    /**
     * Reads the font name from index 0 of the attributes, so the font attribute must come first in
     * the array. A missing value leaves the current typeface unchanged.
     */
    public static void applyFont(Context context, TextView textView, TypedArray attributes) {
        String fontName = attributes.getString(0);
        if (fontName != null) {
            Typeface typeface = TypefaceCache.getTypeface(context, fontName);
            textView.setTypeface(typeface);
        }
    }
}
