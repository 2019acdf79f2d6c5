/*
 * Holds the ordered list of TextItem entries that make up a composition, and writes and reads the
 * whole list through a Parcel. Each TextItem carries a caption, colors, a transform, a font and an
 * optional bitmap. The font is a static field, so every manager shares it; constructing a manager
 * or reading one from a Parcel overwrites it. getCaption joins captions with single spaces, and
 * getSanitizedCaption maps that text to a restricted character set. reset recycles every item's
 * bitmap before clearing the list, so those bitmaps must not be drawn afterwards.
 */
package com.taltevex.ultratext;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.TextUtils;

import com.taltevex.ultratext.misc.Font;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TextItemManager implements Parcelable {

    /**
     * The String and char forms hold the same single character and must be changed together.
     */
    public static final String PICTURE_CODE = "\u1696";
    public static final char PICTURE_CODE_CHAR = '\u1696';

    /**
     * Returned directly by getItems(), so callers edit this list in place; the manager keeps no
     * copy.
     */
    private final List<TextItem> _textItems;

    public List<TextItem> getItems() {
        return _textItems;
    }

    public TextItemManager() {
        _textItems = new ArrayList<>();
        // This assigns the static font, so creating any manager resets the font shared by all of
        // them to the default.
        _font = FontAdapter.getDefaultFont();
    }

    public void reset() {
        // Recycling frees each bitmap's pixels; an item made with the copy constructor shares the
        // same Bitmap, which becomes unusable too.
        for (TextItem item : _textItems) {
            if (item.hasImage()) {
                item.getImage().recycle();
            }
        }

        _textItems.clear();
    }

    public int getItemCount() {
        return _textItems.size();
    }

    public boolean isEmpty() {
        // Two or more items count as non-empty even when all are blank; one item counts as empty
        // only when its caption is null or "" and it has no image.
        return _textItems != null && (_textItems.size() == 0
                || (_textItems.size() == 1
                && TextUtils.isEmpty(_textItems.get(0).getCaption())
                && !_textItems.get(0).hasImage()));
    }

    /**
     * Example: captions "Hello" and "World" give "Hello World"; a null caption is appended as the
     * text "null" by StringBuilder.
     */
    public String getCaption() {
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < _textItems.size(); ++i) {
            builder.append(_textItems.get(i).getCaption());
            if (i + 1 < _textItems.size()) {
                builder.append(" ");
            }
        }
        return builder.toString();
    }

    public String getSanitizedCaption() {
        // Keeps letters, digits, '-', '_', '.' and spaces, and replaces each other character with
        // '_'; for example, "Hi! ok" becomes "Hi_ ok".
        return getCaption().replaceAll("[^a-zA-Z0-9-_\\. ]", "_");
    }

    private static Font _font;

    public static Font getFont() {
        // Falls back to the default font when the static field is null, so callers never receive
        // null from here.
        return _font != null ? _font : FontAdapter.getDefaultFont();
    }

    public static void setFont(Font font) {
        _font = font;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is written before the font; the Parcel constructor must read them in the same
        // order.
        dest.writeList(_textItems);
        // getFont() is written rather than _font, so the parcel holds a font even when the field
        // is null.
        dest.writeParcelable(getFont(), flags);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TextItemManager createFromParcel(Parcel in) {
            return new TextItemManager(in);
        }

        public TextItemManager[] newArray(int size) {
            return new TextItemManager[size];
        }
    };

    public TextItemManager(Parcel in) {
        // Passing TextItem's class loader lets each list element be rebuilt through
        // TextItem.CREATOR.
        _textItems = in.readArrayList(TextItem.class.getClassLoader());
        // Reading a manager from a Parcel replaces the static font for all managers.
        _font = in.readParcelable(Font.class.getClassLoader());
    }

    public static class TextItem implements Parcelable {
        private UUID _id;
        private String _caption;
        private int _backgroundColorPaletteHint;
        private int _backgroundColor;
        private int _textColorPaletteHint;
        private int _textColor;
        private float _textOffsetX;
        private float _textOffsetY;
        /**
         * A scale of 1 and zero rotation mean no transform; reset() restores these values.
         */
        private float _scale = 1;
        private float _rotationDegrees = 0;
        private float _rotationCenterX = 0;
        private float _rotationCenterY = 0;
        private Font _font;
        private Bitmap _image;

        public TextItem(UUID id) {
            _id = id;
        }

        /**
         * The copy shares the bitmap and leaves the id null; reset() on the manager would recycle
         * the shared image.
         */
        public TextItem(TextItem o) {
            _caption = o._caption;
            _backgroundColorPaletteHint = o._backgroundColorPaletteHint;
            _backgroundColor = o._backgroundColor;
            _textColorPaletteHint = o._textColorPaletteHint;
            _textColor = o._textColor;
            _textOffsetX = o._textOffsetX;
            _textOffsetY = o._textOffsetY;
            _scale = o._scale;
            _rotationDegrees = o._rotationDegrees;
            _rotationCenterX = o._rotationCenterX;
            _rotationCenterY = o._rotationCenterY;
            _font = o._font;
            _image = o._image;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; adding a field means
         * changing both methods at the same position.
         */
        public TextItem(Parcel in) {
            ParcelUuid uuid = in.readParcelable(ParcelUuid.class.getClassLoader());
            _id = uuid.getUuid();

            _caption = in.readString();
            _backgroundColorPaletteHint = in.readInt();
            _backgroundColor = in.readInt();

            _textColorPaletteHint = in.readInt();
            _textColor = in.readInt();
            _textOffsetX = in.readFloat();
            _textOffsetY = in.readFloat();

            _scale = in.readFloat();
            _rotationDegrees = in.readFloat();
            _rotationCenterX = in.readFloat();
            _rotationCenterY = in.readFloat();

            _font = in.readParcelable(Font.class.getClassLoader());
            _image = in.readParcelable(Bitmap.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // _id.toString() requires a non-null id, so an item made with the copy constructor
            // needs setId before it is written.
            ParcelUuid uuid = ParcelUuid.fromString(_id.toString());
            dest.writeParcelable(uuid, 0);

            dest.writeString(_caption);
            dest.writeInt(_backgroundColorPaletteHint);
            dest.writeInt(_backgroundColor);

            dest.writeInt(_textColorPaletteHint);
            dest.writeInt(_textColor);
            dest.writeFloat(_textOffsetX);
            dest.writeFloat(_textOffsetY);

            dest.writeFloat(_scale);
            dest.writeFloat(_rotationDegrees);
            dest.writeFloat(_rotationCenterX);
            dest.writeFloat(_rotationCenterY);

            dest.writeParcelable(_font, 0);
            dest.writeParcelable(_image, 0);
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public TextItem createFromParcel(Parcel in) {
                return new TextItem(in);
            }

            public TextItem[] newArray(int size) {
                return new TextItem[size];
            }
        };

        public UUID getId() {
            return _id;
        }

        public void setId(UUID id) {
            this._id = id;
        }

        public String getCaption() {
            return _caption;
        }

        public void setCaption(String caption) {
            _caption = caption;
        }

        public int getBackgroundColorPaletteHint() {
            return _backgroundColorPaletteHint;
        }

        public void setBackgroundColorPaletteHint(int paletteHint) {
            _backgroundColorPaletteHint = paletteHint;
        }

        public int getBackgroundColor() {
            return _backgroundColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            _backgroundColor = backgroundColor;
        }

        public int getTextColorPaletteHint() {
            return _textColorPaletteHint;
        }

        public void setTextColorPaletteHint(int paletteHint) {
            _textColorPaletteHint = paletteHint;
        }

        public int getTextColor() {
            return _textColor;
        }

        public void setTextColor(int textColor) {
            _textColor = textColor;
        }

        public float getTextOffsetX() {
            return _textOffsetX;
        }

        public float getTextOffsetY() {
            return _textOffsetY;
        }

        public float getScale() {
            return _scale;
        }

        /**
         * setScale and setRotation both overwrite the shared rotation center, so the center from
         * the last call applies to both scale and rotation.
         */
        public void setScale(float scale, float rotationCenterX, float rotationCenterY) {
            _scale = scale;
            _rotationCenterX = rotationCenterX;
            _rotationCenterY = rotationCenterY;
        }

        public float getRotationDegrees() {
            return _rotationDegrees;
        }

        public float getRotationCenterX() {
            return _rotationCenterX;
        }

        public float getRotationCenterY() {
            return _rotationCenterY;
        }

        public void setRotation(float degrees, float rotationCenterX, float rotationCenterY) {
            _rotationDegrees = degrees;
            _rotationCenterX = rotationCenterX;
            _rotationCenterY = rotationCenterY;
        }


        /**
         * Integer offsets are stored as floats, so the offsets keep whole-number values when set
         * here.
         */
        public void setTextOffset(int x, int y) {
            _textOffsetX = x;
            _textOffsetY = y;
        }

        public Bitmap getImage() {
            return _image;
        }

        public void setImage(Bitmap image) {
            _image = image;
        }

        public boolean hasImage() {
            return _image != null;
        }

        /**
         * Clears only the offset, scale and rotation; the rotation center, colors, caption, font
         * and image stay unchanged.
         */
        public void reset() {
            _textOffsetX = 0;
            _textOffsetY = 0;
            _scale = 1;
            _rotationDegrees = 0;
        }

        public Font getFont() {
            return _font;
        }

        public void setFont(Font font) {
            _font = font;
        }
    }
}
