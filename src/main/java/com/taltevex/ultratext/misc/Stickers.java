/*
 * Maps a fixed set of sticker images onto consecutive characters starting at 0xE000, so a sticker
 * can sit in text as one char and be turned back into its image. Each entry pairs a drawable
 * resource with its code point. Lookups go by array index or by code point. The range test and the
 * index-to-character helper both rely on entry i holding code point CODE_POINT_BASE + i.
 */
package com.taltevex.ultratext.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.taltevex.ultratext.R;

public class Stickers {
    /**
     * This is the first code point, at the start of Unicode's Private Use Area. Sticker i uses
     * CODE_POINT_BASE + i, so index 3 becomes 0xE003.
     */
    private static final int CODE_POINT_BASE = 0xE000;

    /**
     * Order matters here: entry i must carry offset i, because getCodePoint(int) and isSticker
     * compute code points from positions instead of reading this array. The 25 entries cover
     * 0xE000 through 0xE018.
     */
    private static Sticker[] _stickers = new Sticker[] {
            new Sticker(R.drawable.sticker_helen_angry, CODE_POINT_BASE),
            new Sticker(R.drawable.sticker_helen_cat, CODE_POINT_BASE+1),
            new Sticker(R.drawable.sticker_helen_coffee, CODE_POINT_BASE+2),
            new Sticker(R.drawable.sticker_helen_dog, CODE_POINT_BASE+3),
            new Sticker(R.drawable.sticker_helen_elated, CODE_POINT_BASE+4),
            new Sticker(R.drawable.sticker_helen_face_palm, CODE_POINT_BASE+5),
            new Sticker(R.drawable.sticker_helen_frog, CODE_POINT_BASE+6),
            new Sticker(R.drawable.sticker_helen_grumpycat, CODE_POINT_BASE+7),
            new Sticker(R.drawable.sticker_helen_happy, CODE_POINT_BASE+8),
            new Sticker(R.drawable.sticker_helen_heart_face, CODE_POINT_BASE+9),
            new Sticker(R.drawable.sticker_helen_hearts, CODE_POINT_BASE+10),
            new Sticker(R.drawable.sticker_helen_lightning_bolt, CODE_POINT_BASE+11),
            new Sticker(R.drawable.sticker_helen_lips, CODE_POINT_BASE+12),
            new Sticker(R.drawable.sticker_helen_middle_finger, CODE_POINT_BASE+13),
            new Sticker(R.drawable.sticker_helen_money, CODE_POINT_BASE+14),
            new Sticker(R.drawable.sticker_helen_pig, CODE_POINT_BASE+15),
            new Sticker(R.drawable.sticker_helen_pizza, CODE_POINT_BASE+16),
            new Sticker(R.drawable.sticker_helen_poo, CODE_POINT_BASE+17),
            new Sticker(R.drawable.sticker_helen_sad, CODE_POINT_BASE+18),
            new Sticker(R.drawable.sticker_helen_skull, CODE_POINT_BASE+19),
            new Sticker(R.drawable.sticker_helen_thumbs_down, CODE_POINT_BASE+20),
            new Sticker(R.drawable.sticker_helen_thumbs_up, CODE_POINT_BASE+21),
            new Sticker(R.drawable.sticker_helen_unicorn, CODE_POINT_BASE+22),
            new Sticker(R.drawable.sticker_helen_weed, CODE_POINT_BASE+23),
            new Sticker(R.drawable.sticker_helen_wolf, CODE_POINT_BASE+24)
    };

    public static class Sticker {
        private int _resourceId;
        private int _codePoint;
        /**
         * Loaded lazily by getDrawable, then reused for every later call.
         */
        private Drawable _drawable;

        public Sticker(int resourceId, int codePoint) {
            _resourceId = resourceId;
            _codePoint = codePoint;
        }

        public int getResourceId() {
            return _resourceId;
        }

        public int getCodePoint() {
            return _codePoint;
        }

        /**
         * Bounds are set only when the drawable is first loaded, so the size from the first call
         * sticks. A later call with another size gets the same drawable with its first bounds.
         */
        public Drawable getDrawable(Context context, int size) {
            if (_drawable == null) {
                _drawable = context.getResources().getDrawable(_resourceId);
                _drawable.setBounds(0, 0, size, size);
            }
            return _drawable;
        }

        /**
         * Decodes a new bitmap from the resource on each call; unlike the drawable, nothing is
         * cached.
         */
        public Bitmap getBitmap(Context context) {
            return BitmapFactory.decodeResource(context.getResources(), _resourceId);
        }
    }

    public static int getCount() {
        return _stickers.length;
    }

    /**
     * An index at or past the end falls back to the first sticker.
     */
    public static Sticker getStickerByIndex(int index) {
        return ( _stickers.length > index ) ? _stickers[index] : _stickers[0];
    }

    /**
     * Linear scan that returns null when no sticker has this code point.
     */
    public static Sticker getStickerByCodePoint(int codePoint) {
        for(Sticker sticker : _stickers) {
            if (sticker.getCodePoint() == codePoint)
                return sticker;
        }
        return null;
    }

    public static CharSequence getCodePoint(int index) {
        return Character.toString((char)(CODE_POINT_BASE + index));
    }

    public static boolean isSticker(int codePoint) {
        // With 25 stickers, 0xE018 is accepted and 0xE019 is not.
        return (codePoint >= CODE_POINT_BASE) && (codePoint < CODE_POINT_BASE + _stickers.length);
    }

}
