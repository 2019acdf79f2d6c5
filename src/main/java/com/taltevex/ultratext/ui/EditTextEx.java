/*
 * A single-word editable chip that keeps a TextItemManager.TextItem and renders its caption, font,
 * colors and optional image as a rounded or image background with centered text and stickers.
 * init(TextItem) must run after construction, because measuring and drawing read _textItem,
 * _internalPadding and _cornerRadius, which only that method sets. Typing a space cuts the text at
 * the space and hands the rest to the OnSpaceListener. A delete with the caret at position 0, from
 * doBackspace or from a keyboard through the wrapped input connection, goes to the
 * OnBackspaceListener instead. The item travels through saved instance state and is re-applied via
 * init.
 */
package com.taltevex.ultratext.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.taltevex.ultratext.MainActivity;
import com.taltevex.ultratext.TextItemManager;
import com.taltevex.ultratext.misc.AnimationHelper;
import com.taltevex.ultratext.misc.ColorTable;
import com.taltevex.ultratext.misc.Font;
import com.taltevex.ultratext.misc.Stickers;
import com.taltevex.ultratext.misc.Utils;

import java.util.List;
import java.util.Random;
import java.util.UUID;

public class EditTextEx extends EditText {
    /**
     * The model behind the chip: the color, font and image setters below write through to it, and
     * onDraw reads colors, image and font from it rather than from the EditText's own text color.
     */
    protected TextItemManager.TextItem _textItem;
    protected Context _context;
    private Font _font;
    /**
     * Pixel sizes converted from 10 dp and 6 dp in init(TextItem); they stay 0 until that call.
     */
    private int _internalPadding, _cornerRadius;
    private Paint _paint;
    private OnTextChangedListener _onTextChangedListener;
    private OnSpaceListener _onSpaceListener;
    private OnBackspaceListener _onBackspaceListener;

    /**
     * Shared by all instances and used only to pick the color scheme of a newly created item.
     */
    private static Random _random = new Random();

    public interface OnTextChangedListener {
        void afterTextChanged(Editable s);
    }

    public interface OnSpaceListener {
        void onSpace(String word);
    }

    public interface OnBackspaceListener {
        void onBackspaceAtBeginning(EditTextEx widget);
    }

    public TextItemManager.TextItem getTextItem() {
        return _textItem;
    }

    public EditTextEx(Context context) {
        super(context);
        init(context, null);
    }

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        _onTextChangedListener = onTextChangedListener;
    }

    public void setOnSpaceListener(OnSpaceListener onSpaceListener) {
        _onSpaceListener = onSpaceListener;
    }

    public void setOnBackspaceListener(OnBackspaceListener onBackspaceListener) {
        _onBackspaceListener = onBackspaceListener;
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Runs from every constructor. It assigns a view id, using a helper before API 17 where
     * View.generateViewId is absent, and creates the paint used for measuring and drawing.
     */
    private void init(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            setId(Utils.generateViewId());
        }
        else {
            setId(View.generateViewId());
        }
        _context = context;
        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Plain text input in capital letters.
        setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }

    /**
     * Binds the widget to an existing item, or creates a fresh one when given null, then registers
     * the watcher that splits on spaces and keeps the caption in sync. _textItem is assigned
     * before setFont because setFont writes the font into the item.
     */
    public void init(TextItemManager.TextItem textItem) {
        _internalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        _cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        if (textItem!=null) {
            _textItem = textItem;
            setFont(_textItem.getFont());
        }
        else {
            _textItem = new TextItemManager.TextItem(UUID.randomUUID());
            _textItem.setCaption("");
            setFont(TextItemManager.getFont());
            _textItem.setBackgroundColorPaletteHint(ColorTable.getActivePalette());
            _textItem.setTextColorPaletteHint(ColorTable.getActivePalette());

            // A coin flip chooses between a colored background with black or white text and a
            // black or white background with colored text.
            if (_random.nextBoolean()) {
                _textItem.setBackgroundColor(ColorTable.getRandomColor());
                _textItem.setTextColor(ColorTable.getRandomBlackOrWhite());
            }
            else {
                _textItem.setBackgroundColor(ColorTable.getRandomBlackOrWhite());
                _textItem.setTextColor(ColorTable.getRandomColor());
            }
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                // If the user typed a space, keep the text before it here
                // and pass the remaining text on via the "space" event.
                int indexOfSpace = text.indexOf(' ');
                // Example: "AB CD" sends "CD" to the space listener and leaves "AB". The replace
                // re-enters this watcher with text that has no space, so that inner pass also
                // stores the caption and notifies the listener.
                if (indexOfSpace>=0) {
                    if (_onSpaceListener!=null) {
                        _onSpaceListener.onSpace(text.substring(indexOfSpace+1, text.length()));
                    }

                    CharSequence trimmed = s.subSequence(0, indexOfSpace);
                    s.replace(0, s.length(), trimmed);
                    text = s.toString();
                }

                // The caption is updated on every change, whether or not a space was typed, so the
                // item holds the visible text.
                _textItem.setCaption(text);
                if (_onTextChangedListener != null) {
                    _onTextChangedListener.afterTextChanged(s);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is fixed at 40 dp whatever the measure specs say, and the size from
        // super.onMeasure is overwritten by setMeasuredDimension below.
        int desiredHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40,
                getResources().getDisplayMetrics());

        if (_textItem != null) {
            Font font = _textItem.getFont();
            if (font != null) {
                // Keeps _paint's typeface in step with the item's font before measuring; onDraw
                // later reuses this paint as configured here.
                Typeface typeface = CustomFont.TypefaceCache.getTypeface(_context, font.getFileName());
                _paint.setTypeface(typeface);
            }
        }

        // The text takes 70% of the height. At density 2, 40 dp is 80 px, so the text size becomes
        // 56 px.
        float textSizePixels = (float) (desiredHeightPixels* 0.7);
        _paint.setTextSize(textSizePixels);

        // Width is measured from the helper's word, the same string onDraw renders, not from the
        // raw text.
        AnimationHelper.StickerHelper.Result stickerResult = AnimationHelper.StickerHelper.calculate(
                getText().toString(),
                _paint,
                _paint.getTextSize());

        String word = stickerResult.word;
        int textWidth = (int) _paint.measureText(word);

        textWidth += _internalPadding + _internalPadding;

        // The chip is never narrower than it is tall. Example at density 2: a 30 px word plus two
        // 20 px paddings is 70 px, which is raised to 80 px, and then the view's own left and
        // right padding are added.
        int width = textWidth;
        if (width<desiredHeightPixels) {
            width = desiredHeightPixels;
        }
        width += getPaddingLeft() + getPaddingRight();

        setMeasuredDimension(width, desiredHeightPixels);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Relies on onMeasure having set _paint's typeface and text size, and recomputes the
        // sticker layout from the current text.
        String text = getText().toString();
        AnimationHelper.StickerHelper.Result stickerResult = AnimationHelper.StickerHelper.calculate(
                text,
                _paint,
                _paint.getTextSize());

        String word = stickerResult.word;
        float stickerWidth = stickerResult.stickerWidth;
        List<Integer> stickerPositions = stickerResult.stickerPositions;
        List<Stickers.Sticker> stickers = stickerResult.stickers;

        float wordWidth = _paint.measureText(word);

        RectF r = new RectF(getPaddingLeft(), 0, getWidth()-getPaddingRight(), getHeight());
        // With an image, a center crop at least as wide as the view height is stretched into the
        // background rect; otherwise a rounded rect in the item's background color is drawn.
        if (_textItem.hasImage()) {
            int desiredWidth = (int) wordWidth;
            if (desiredWidth<getHeight()) {
                desiredWidth=getHeight();
            }
            Bitmap resultBitmap = ThumbnailUtils.extractThumbnail(_textItem.getImage(), desiredWidth, getHeight());

            Rect src = new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
            canvas.drawBitmap(resultBitmap, src, r, _paint);
        }
        else {
            _paint.setColor(_textItem.getBackgroundColor());
            canvas.drawRoundRect(r, _cornerRadius, _cornerRadius, _paint);
        }

        _paint.setColor(_textItem.getTextColor());

        // A StaticLayout as wide as the background rect centers the word horizontally.
        TextPaint textPaint = new TextPaint(_paint);
        StaticLayout staticLayout = new StaticLayout(
                word,
                textPaint,
                (int) r.width(),
                Layout.Alignment.ALIGN_CENTER,
                1f,
                0f,
                false);

        // Algorithmically centered the text vertically.
        float preferredLeft = r.left;
        // The font's offset, scaled by half the text size, moves the layout up from the vertical
        // middle. For example, a height of 80, text size 56 and offset 1 give a top of 40 - 28 =
        // 12.
        float preferredTop = (getHeight()/2)-(_font.getOffset())*(_paint.getTextSize()/2.0f);
        canvas.translate(preferredLeft, preferredTop);
        staticLayout.draw(canvas);

        // Stickers are drawn in the already translated coordinates. Each is a square of
        // stickerWidth placed at the internal padding plus the width of the text before its
        // position. The crop flag recycles the bitmap that getBitmap returned.
        if (!stickerPositions.isEmpty()) {
            for (int i=0; i<stickerPositions.size(); i++) {
                int position = stickerPositions.get(i);
                Stickers.Sticker sticker = stickers.get(i);

                // Measure the text size from the beginning of a word till the position of the sticker.
                float leftMargin = _paint.measureText(word, 0, position);

                Bitmap bitmap = ThumbnailUtils.extractThumbnail(sticker.getBitmap(_context), (int) stickerWidth, (int) stickerWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                canvas.drawBitmap(bitmap, _internalPadding+leftMargin, 0, _paint);
            }
        }

        canvas.translate(_internalPadding, -_internalPadding); // for the default drawing, simulate padding.
        super.onDraw(canvas); // draw the text cursor.
    }

    /**
     * A programmatic backspace. At caret 0 it only notifies the backspace listener and deletes
     * nothing. Otherwise it dispatches a DEL key down, which deletes through the normal key path;
     * no up event is sent.
     */
    public void doBackspace() {
        if (getSelectionStart()==0)
        {
            if (_onBackspaceListener!=null) {
                _onBackspaceListener.onBackspaceAtBeginning(EditTextEx.this);
            }
            return;
        }

        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    // Wrap input connection with ultratext-specific behaviour.
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new UltratextInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    /**
     * Stores which palette the color came from together with the color, then redraws; no relayout
     * is needed because the measured size does not depend on color.
     */
    public void setBackgroundColor(int paletteIndex, int color) {
        _textItem.setBackgroundColorPaletteHint(paletteIndex);
        _textItem.setBackgroundColor(color);
        invalidate();
    }

    public void setTextColor(int paletteIndex, int color) {
        _textItem.setTextColorPaletteHint(paletteIndex);
        _textItem.setTextColor(color);
        invalidate();
    }

    /**
     * Requires _context and _textItem to be set. It updates the drawing paint, the item and the
     * EditText's own typeface, then requests a layout because the measured width depends on the
     * font.
     */
    public void setFont(Font font) {
        _font = font;
        Typeface typeface = CustomFont.TypefaceCache.getTypeface(_context, _font.getFileName());
        _paint.setTypeface(typeface);

        _textItem.setFont(font);
        CustomFont.applyFont(_context, this, font.getFileName());
        requestLayout();
    }

    public void setImage(Bitmap image) {
        _textItem.setImage(image);
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the item reference is added to the saved state, and its colors, font, image and
        // caption come back with it.
        Parcelable superState = super.onSaveInstanceState();
        EditTextEx.SavedState ss = new EditTextEx.SavedState(superState);
        ss._textItem = _textItem;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof EditTextEx.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        EditTextEx.SavedState ss = (EditTextEx.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Re-binding through init re-applies the font and registers a text watcher for the
        // restored item.
        init(ss._textItem);
    }

    /**
     * The parcel constructor must read in the same order that writeToParcel writes: superclass
     * state first, then the item.
     */
    static class SavedState extends BaseSavedState {
        private TextItemManager.TextItem _textItem;
        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            _textItem = in.readParcelable(TextItemManager.TextItem.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(_textItem, flags);
        }

        public static final Parcelable.Creator<EditTextEx.SavedState> CREATOR
                = new Parcelable.Creator<EditTextEx.SavedState>() {
            public EditTextEx.SavedState createFromParcel(Parcel in) {
                return new EditTextEx.SavedState(in);
            }

            public EditTextEx.SavedState[] newArray(int size) {
                return new EditTextEx.SavedState[size];
            }
        };
    }

    private class UltratextInputConnection extends InputConnectionWrapper {
        public UltratextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Process backspace.
            if (event.getAction()== KeyEvent.ACTION_DOWN && event.getKeyCode()== KeyEvent.KEYCODE_DEL) {
                if (getSelectionStart()==0 && _onBackspaceListener!=null) {
                    _onBackspaceListener.onBackspaceAtBeginning(EditTextEx.this);
                    return false;
                }
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Enforce key events.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed before the keyboard sees it, on both down and up. Only the down event
        // reaches the activity, and only when the context is a MainActivity.
        if (keyCode== KeyEvent.KEYCODE_BACK) {
            if (event.getAction()==KeyEvent.ACTION_DOWN && _context instanceof MainActivity) {
                ((MainActivity) _context).onInputEditBackPressed();
            }
            return true; // consume the back key
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
