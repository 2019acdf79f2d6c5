/*
 * A text span that replaces its characters with a chip for one TextItem: a rounded rect in the
 * item's background color or the item's image, the item's word in its text color and font, and its
 * stickers on top. getSize and draw run the same sticker calculation on the same span text, so the
 * width reported matches what is drawn.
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
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import com.taltevex.ultratext.TextItemManager;
import com.taltevex.ultratext.misc.AnimationHelper;
import com.taltevex.ultratext.misc.Font;
import com.taltevex.ultratext.misc.Stickers;

import java.util.List;

// This span renders a colorful rounded rect alongside with stickers.
public class RoundedBackgroundSpan extends ReplacementSpan {
    private TextItemManager.TextItem _item;
    private Context _context;
    /**
     * Pixels, not dp: the space on each side of the word and also the corner radius of the
     * background.
     */
    private final static int _padding = 20;

    public RoundedBackgroundSpan(Context context, TextItemManager.TextItem item) {
        _context = context;
        _item = item;
    }

    public TextItemManager.TextItem getTextItem() {
        return _item;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        TextPaint textPaint = new TextPaint(paint);
        Font font = _item.getFont();
        if (font != null) {
            Typeface typeface = CustomFont.TypefaceCache.getTypeface(_context, font.getFileName());
            textPaint.setTypeface(typeface);
        }
        String spanText = text.subSequence(start, end).toString();
        AnimationHelper.StickerHelper.Result stickerResult = AnimationHelper.StickerHelper.calculate(
                spanText,
                textPaint,
                paint.getTextSize());

        String word = stickerResult.word;
        return (int) (textPaint.measureText(word) + _padding + _padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence fullText,
                     int start, int end, float x, int top, int y, int bottom, Paint paint) {
        String text = fullText.subSequence(start, end).toString();
        // The copy carries the item's typeface and text color, while the background is drawn with
        // the passed paint, whose color is set below.
        TextPaint textPaint = new TextPaint(paint);
        Font font = _item.getFont();
        if (font != null) {
            Typeface typeface = CustomFont.TypefaceCache.getTypeface(_context, font.getFileName());
            textPaint.setTypeface(typeface);
        }

        AnimationHelper.StickerHelper.Result stickerResult = AnimationHelper.StickerHelper.calculate(
                text,
                textPaint,
                textPaint.getTextSize());
        String word = stickerResult.word;
        float stickerWidth = stickerResult.stickerWidth;
        List<Integer> stickerPositions = stickerResult.stickerPositions;
        List<Stickers.Sticker> stickers = stickerResult.stickers;

        float wordWidth = textPaint.measureText(word);

        // getSize placed both paddings to the right of x, so the word starts one padding in and the
        // rectangle fills the slot.
        x += _padding;
        // Example: x = 100 and a 60 px word put the text at 120 and the rect from 100 to 180, the
        // 100 px that getSize reported.
        RectF r = new RectF(x-_padding, top, x + wordWidth+_padding, bottom);
        if (_item.hasImage()) {
            // The image is center-cropped to the word width and the line height, then stretched
            // over the wider rect.
            Bitmap resultBitmap = ThumbnailUtils.extractThumbnail(_item.getImage(), (int) wordWidth, bottom-top);
            Rect src = new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
            canvas.drawBitmap(resultBitmap, src, r, paint);
        }
        else {
            paint.setColor(_item.getBackgroundColor());
            canvas.drawRoundRect(r, _padding, _padding, paint);
        }
        textPaint.setColor(_item.getTextColor());
        // The text sits on the line's baseline y, starting one padding in from the span's start.
        canvas.drawText(word, 0, word.length(), x, y, textPaint);

        if (!stickerPositions.isEmpty()) {
            for (int i=0; i<stickerPositions.size(); i++) {
                int position = stickerPositions.get(i);
                Stickers.Sticker sticker = stickers.get(i);

                // Measure the text size from the beginning of a word till the position of the sticker.
                float leftMargin = textPaint.measureText(word, 0, position);

                Bitmap bitmap = ThumbnailUtils.extractThumbnail(sticker.getBitmap(_context), (int) stickerWidth, (int) stickerWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                // Stickers hang from the line's top, each offset by the width of the text before
                // its position.
                canvas.drawBitmap(bitmap, x+leftMargin, top, paint);
            }
        }

    }
}
