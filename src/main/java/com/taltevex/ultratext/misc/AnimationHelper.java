/*
 * Renders each text item as one square bitmap frame and encodes the sequence into a GIF or MP4
 * file in the external cache directory. createFrame paints the background and any image, then
 * draws either a lone sticker or the caption as a centred layout, with stickers drawn over the
 * runs of spaces that StickerHelper puts in their place. generateGifFile tries the native encoder
 * first and falls back to the Java encoder if that fails. generateVideoFile feeds the frames to
 * AvcEncoder. Both generators report to the progress listener and poll the shared cancel flag
 * between frames.
 */
package com.taltevex.ultratext.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.crashlytics.android.Crashlytics;
import com.taltevex.ultratext.FontAdapter;
import com.taltevex.ultratext.LibGifBuild;
import com.taltevex.ultratext.MainActivity;
import com.taltevex.ultratext.R;
import com.taltevex.ultratext.TextItemManager;
import com.taltevex.ultratext.ui.CustomFont;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AnimationHelper {

    private static final String TAG = "AnimationHelper";

    protected static final String TEMP_FILE_GIF_NAME_PS = "ultratext_%s.gif";
    protected static final String TEMP_FILE_MP4_NAME_PS = "ultratext_%s.mp4";

    /**
     * Passed to multiplyH264Stream after all frames have been encoded.
     */
    protected static int VIDEO_REPEAT_COUNT = 5;

    /**
     * Frame size shared by every instance; _textHeight is derived from ImageHeight once, in the
     * constructor, so a later change to the height does not update it.
     */
    public static int ImageWidth = 640;
    public static int ImageHeight = 640;

    /**
     * Used as the delay for every frame in the Java GIF fallback.
     */
    public static int FrameDuration = 500;

    protected MainActivity _activity;
    protected List<TextItemManager.TextItem> _textItems;
    protected Bitmap.Config _bitmapConfig;
    protected Paint _paint;
    protected Rect _textBounds;
    protected Bitmap _watermarkBitmap;
    /**
     * Gap in pixels between the watermark and the right and bottom edges of the frame.
     */
    protected float _watermarkOffset;
    protected int _textHeight;
    private OnProgressListener _onProgressListener;
    /**
     * Set from cancelGeneration and cleared at the start of each generate call.
     */
    private boolean _cancel;

    public AnimationHelper(MainActivity activity, List<TextItemManager.TextItem> items) {
        _activity = activity;
        _textItems = items;
        _bitmapConfig = Bitmap.Config.ARGB_8888;
        _paint = new Paint();
        _textBounds = new Rect();
        _watermarkBitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.watermark);
        _watermarkOffset = 20;
        // With the default height of 640 this is 576 pixels, the starting text size.
        _textHeight = (int) (ImageHeight * 0.9);
    }

    /**
     * Returns an ImageWidth by ImageHeight bitmap, or null if memory runs out. When fileGeneration
     * is true, the app is not unlocked and FACEBOOK_MESSENGER is false, a watermark is added.
     */
    public Bitmap createFrame(int frame, boolean fileGeneration) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(ImageWidth, ImageHeight, _bitmapConfig);
            Canvas canvas = new Canvas(result);
            // An index outside the list gives a fully transparent frame instead of an error.
            if (frame < 0 || frame >= _textItems.size()) {
                _paint.setColor(Color.TRANSPARENT);
                canvas.drawPaint(_paint);
                return result;
            }
            TextItemManager.TextItem item = _textItems.get(frame);
            String wordStringOrg = item.getCaption().trim();
            // The background is filled before the image is drawn at the top-left corner, so the
            // image covers it wherever it is opaque.
            if (item.hasImage()) {
                _paint.reset();
                _paint.setColor(item.getBackgroundColor());
                canvas.drawPaint(_paint);
                _paint.reset();
                canvas.drawBitmap(item.getImage(), 0, 0, _paint);
            }

            if (wordStringOrg == null)
                return result;

            // Removes the picture marker so that it is not drawn as text.
            wordStringOrg = wordStringOrg.replace(TextItemManager.PICTURE_CODE, "");
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(item.getTextColor());
            if (!item.hasImage()) {
                _paint.reset();
                _paint.setColor(item.getBackgroundColor());
                canvas.drawPaint(_paint);
            }

            // A caption that is exactly one char and is a sticker is drawn as a full-width sticker
            // bitmap under the item's offset, rotation and scale, with the rotation and scale
            // pivoting on the item's rotation centre.
            if ((wordStringOrg.length() == 1) && (Stickers.isSticker(wordStringOrg.codePointAt(0)))) {
                canvas.save();
                canvas.translate(item.getTextOffsetX(), item.getTextOffsetY());
                canvas.rotate(item.getRotationDegrees(), item.getRotationCenterX(), item.getRotationCenterY());
                float scale = item.getScale();
                canvas.scale(scale, scale, item.getRotationCenterX(), item.getRotationCenterY());
                int codePoint = wordStringOrg.codePointAt(0);
                Stickers.Sticker sticker = Stickers.getStickerByCodePoint(codePoint);
                // Fits the sticker into an ImageWidth-sided square; OPTIONS_RECYCLE_INPUT recycles
                // the source bitmap returned by getBitmap.
                Bitmap bmp = ThumbnailUtils.extractThumbnail(sticker.getBitmap(_activity), ImageWidth, ImageWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                canvas.drawBitmap(bmp, 0, 0, _paint);
            } else {
                Font font = item.getFont();
                if (font == null) {
                    font = FontAdapter.getDefaultFont();
                }
                Typeface typeface = CustomFont.TypefaceCache.getTypeface(_activity, font.getFileName());
                textPaint.setTypeface(typeface);
                float textSize = _textHeight;
                textPaint.setTextSize(textSize);
                // Captions with emoji are capped at 256 px: at height 640 this is min(576, 256) =
                // 256.
                if (Utils.containsEmoji(wordStringOrg)) {
                    textSize = (int) Math.min(ImageHeight * 0.9, 256);
                    textPaint.setTextSize(textSize);
                }

                // Sticker code points become runs of spaces, so the layout reserves room that the
                // stickers are later drawn over.
                StickerHelper.Result stickerResult = StickerHelper.calculate(wordStringOrg, textPaint, textSize);
                float textWidth = textPaint.measureText(stickerResult.word);
                // An empty caption measures zero, so textSize is used as the width instead.
                if (textWidth == 0)
                    textWidth = textSize;
                // If the text is wider than 90% of the frame it is scaled down to fit: width 800
                // at ImageWidth 640 gives 640 / 800 * 0.9 = 0.72, so 576 becomes 414.72, and
                // stickerWidth takes that same size.
                if (textWidth > ImageWidth * 0.9) {
                    float shrinkFactor = (float) (ImageWidth / textWidth * 0.9);
                    textSize *= shrinkFactor;
                    textPaint.setTextSize(textSize);
                    stickerResult.stickerWidth = textSize;
                }

                // Centres each line across the full frame width and wraps text that is longer than
                // that.
                @SuppressWarnings("deprecation")
                StaticLayout staticLayout = new StaticLayout(stickerResult.word, textPaint, ImageWidth,
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

                canvas.save();
                float centerY = ImageHeight / 2;
                // At textSize 576 and centerY 320, offsetY is -(320 - 288) = -32.
                float offsetY = -(centerY - (textSize / 2));
                float correctedTextSize = textSize / 2;
                // The font's offset factor moves the text vertically: with factor f,
                // correctionOffsetY is -(320 - 288f), so the translation adds 320 - 288f to the
                // item's Y offset.
                float correctionOffsetY = -(centerY - correctedTextSize * font.getOffset());
                canvas.translate(item.getTextOffsetX(), item.getTextOffsetY() - correctionOffsetY);
                canvas.rotate(item.getRotationDegrees(), item.getRotationCenterX(), item.getRotationCenterY());
                float scale = item.getScale();
                canvas.scale(scale, scale, item.getRotationCenterX(), item.getRotationCenterY());
                staticLayout.draw(canvas);
                // The stickers' origin moves down by |offsetY - correctionOffsetY|, which is 288|1
                // - f| in the example above and zero when f is 1.
                canvas.translate(0, Math.abs(offsetY - correctionOffsetY));
                if (!stickerResult.stickerPositions.isEmpty()) {
                    // Every sticker is placed relative to the left edge of the first line, moved
                    // right by the measured width of the word up to that sticker's space run.
                    float x = staticLayout.getLineLeft(0);
                    for (int i = 0; i < stickerResult.stickerPositions.size(); i++) {
                        Stickers.Sticker sticker = stickerResult.stickers.get(i);
                        float left = textPaint.measureText(stickerResult.word, 0, stickerResult.stickerPositions.get(i));
                        Bitmap bmp = ThumbnailUtils.extractThumbnail(sticker.getBitmap(_activity), (int) (stickerResult.stickerWidth), (int) (stickerResult.stickerWidth), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        // All stickers share the same top, derived from half the text size and the
                        // font's sticker offset.
                        float top = correctedTextSize * font.getStickerOffset();
                        canvas.drawBitmap(bmp, x + left, top, _paint);
                    }
                }
            }

            if (!_activity.getApp().isUnlocked() && fileGeneration && !MainActivity.FACEBOOK_MESSENGER) {
                // Undoes the save made in either branch, so the watermark is drawn in
                // untransformed frame coordinates at the bottom-right corner: x = 640 - width -
                // 20.
                canvas.restore();
                _paint.reset();
                canvas.drawBitmap(_watermarkBitmap, ImageWidth - _watermarkBitmap.getWidth() - _watermarkOffset, ImageHeight - _watermarkBitmap.getHeight() - _watermarkOffset, _paint);
            }
        } catch (OutOfMemoryError ex) {
            // Callers skip null frames, so a frame that runs out of memory is left out of the
            // output rather than stopping generation.
            result = null;
        }
        return result;
    }

    public int getCount() {
        int result = 0;
        if (_textItems != null) {
            result = _textItems.size();
        }
        return result;
    }

    public void setOnProgressListener(OnProgressListener l) {
        _onProgressListener = l;
    }

    public void cancelGeneration() {
        // Takes effect only at the next frame boundary, and only in the loops that check the flag:
        // the native GIF loop and the video loop.
        _cancel = true;
    }

    /**
     * Always returns the temp file; when generation is cancelled or fails, that file may be
     * deleted or empty, so callers have to check it.
     */
    public File generateGifFile() {
        _cancel = false;
        if (_onProgressListener != null && _textItems != null) {
            _onProgressListener.onStart(_textItems.size());
        }
        File cacheDir = _activity.getApplicationContext().getExternalCacheDir();
        // Naming files by the current time in milliseconds keeps each run's output separate from
        // earlier ones.
        String tempFileName = String.format(TEMP_FILE_GIF_NAME_PS, System.currentTimeMillis());
        File tempfile = new File(cacheDir, tempFileName);
        tempfile.delete();

        boolean gifGenerated = false;
        // Tracks whether the native encoder still needs finishing if an exception occurs; it is
        // cleared before the normal finish so that finish is not called twice.
        boolean gifOpen = false;
        try {
            if (LibGifBuild.isNativeLibraryAvailable()) {
                LibGifBuild.gifbuild_global_start_gif(tempfile.getAbsolutePath(), ImageWidth, ImageHeight);
                gifOpen = true;
                if (_textItems != null && _textItems.size() > 0) {
                    for (int i = 0; i < _textItems.size(); i++) {
                        if (_onProgressListener != null) {
                            _onProgressListener.onStep(i);
                        }
                        if (_cancel) {
                            LibGifBuild.gifbuild_global_finish();
                            tempfile.delete();
                            return tempfile;
                        }
                        Bitmap bitmap = createFrame(i, true);
                        if (bitmap != null) {
                            // With ARGB_8888 each pixel takes 4 bytes, so a 640 by 640 frame is
                            // 1,638,400 bytes copied per call.
                            int bytes = bitmap.getByteCount();
                            ByteBuffer buffer = ByteBuffer.allocate(bytes);
                            bitmap.copyPixelsToBuffer(buffer);
                            LibGifBuild.gifbuild_global_add_frame(buffer.array());
                            // Each frame is recycled as soon as it has been handed off, so only
                            // one full frame is held at a time.
                            bitmap.recycle();
                        }
                    }
                }
                gifOpen = false;
                LibGifBuild.gifbuild_global_finish();
                // The native path counts as a success only if it wrote a non-empty file.
                gifGenerated = tempfile.length() > 0;
            }
        } catch (Exception e) {
            Utils.SendCrash(TAG, "Error during native GIF generation in LibGifBuild", e);
            if (gifOpen)
                LibGifBuild.gifbuild_global_finish();
        }

        // Reached when the native library is unavailable, has thrown, or produced an empty file.
        // The Java encoder builds the whole GIF in memory before writing it out.
        if (!gifGenerated) {
            Crashlytics.log("Native GIF generation failed on target " + Build.CPU_ABI);
            long s = System.currentTimeMillis();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                encoder.start(bos);
                encoder.setDelay(FrameDuration);

                for (int i = 0; i < _textItems.size(); i++) {
                    if (_onProgressListener != null) {
                        _onProgressListener.onStep(i);
                    }
                    Bitmap bitmap = createFrame(i, true);
                    if (bitmap != null) {
                        encoder.addFrame(bitmap);
                        bitmap.recycle();
                    }
                }
                encoder.finish();

                FileOutputStream outStr = new FileOutputStream(tempfile);
                try {
                    outStr.write(bos.toByteArray());
                    outStr.flush();
                } finally {
                    // Closing in finally releases the file handle even if the write fails.
                    outStr.close();
                }
                if (tempfile.length() > 0) {
                    Crashlytics.log("Java GIF generation succeeded, took " + (System.currentTimeMillis() - s) + " ms");
                }
            } catch (IOException e) {
                Utils.SendCrash(TAG, "Error writing temp image to cache location " + tempfile.getPath(), e);
            } catch (Exception e) {
                Utils.SendCrash(TAG, "Error during native GIF generation in LibGifBuild", e);
            }
        }
        if (_onProgressListener != null) {
            _onProgressListener.onFinish();
        }
        return tempfile;
    }

    public void clearCache() {
        File cacheDir = _activity.getApplicationContext().getExternalCacheDir();
        //noinspection ConstantConditions
        if (cacheDir != null && cacheDir.getAbsoluteFile().toString().length() > 1) {
            Utils.deleteFileRecursive(cacheDir);
        }
    }

    /**
     * Produces one frame per item in the AvcEncoder stream. After the encoder is closed, the
     * stream is multiplied by VIDEO_REPEAT_COUNT and then muxed, in that order. With no items,
     * only the empty, deleted temp file is returned.
     */
    public File generateVideoFile() {
        _cancel = false;
        if (_onProgressListener != null && _textItems != null) {
            _onProgressListener.onStart(_textItems.size());
        }
        File cacheDir = _activity.getApplicationContext().getExternalCacheDir();
        String tempFileName = String.format(TEMP_FILE_MP4_NAME_PS, System.currentTimeMillis());
        File tempfile = new File(cacheDir, tempFileName);
        tempfile.delete();

        if (_textItems != null && _textItems.size() > 0) {
            AvcEncoder encoder = new AvcEncoder(tempfile);
            for (int i = 0; i < _textItems.size(); i++) {
                if (_onProgressListener != null) {
                    _onProgressListener.onStep(i);
                }
                if (_cancel) {
                    encoder.close();
                    tempfile.delete();
                    return tempfile;
                }
                Bitmap bitmap = createFrame(i, true);
                if (bitmap != null) {
                    // The flag is true only for the last item.
                    encoder.addFrame(i, i + 1 == _textItems.size(), bitmap);
                    bitmap.recycle();
                }
            }
            encoder.close();
            encoder.multiplyH264Stream(VIDEO_REPEAT_COUNT);
            encoder.muxH264toMp4();
        }
        if (_onProgressListener != null) {
            _onProgressListener.onFinish();
        }
        return tempfile;
    }

    /**
     * onStart receives the item count and onStep the zero-based index before each frame. onFinish
     * is not called when generation is cancelled, because those paths return early.
     */
    public interface OnProgressListener {
        void onStart(final int size);

        void onStep(int step);

        void onFinish();
    }

    public static class StickerHelper {

        /**
         * Walks the caption by code point and replaces each sticker with stickerWidthScale spaces,
         * recording where each run starts in the new word.
         */
        public static Result calculate(String wordStringOrg, Paint textPaint, float textSize) {
            Result result = new Result();
            StringBuilder sb = new StringBuilder(wordStringOrg.length());
            result.stickerPositions = new ArrayList<>();
            result.stickers = new ArrayList<>();

            int stickerWidthScale = 0;
            result.stickerWidth = 0;
            for (int offset = 0; offset < wordStringOrg.length(); ) {
                final int codePoint = wordStringOrg.codePointAt(offset);
                if (Stickers.isSticker(codePoint)) {
                    // Стикер
                    if (stickerWidthScale == 0) {
                        // это первый, поэтому ширина стикера вычисляется через размер пробела.
                        float spaceWidth = textPaint.measureText(" ");
                        result.stickerWidth = textSize;
                        // Computed once, from the first sticker: textSize 576 with a space width
                        // of 160 gives 3 spaces, after truncation.
                        stickerWidthScale = (int) (result.stickerWidth / spaceWidth);
                    }
                    Stickers.Sticker sticker = Stickers.getStickerByCodePoint(codePoint);
                    if (sticker != null) {
                        result.stickers.add(sticker);
                        // Shifts the input offset by (scale - 1) for each sticker already
                        // recorded: in "a☺b☺" with scale 3, the stickers land at 1 and 1*2 + 3 =
                        // 5, which match the runs in "a   b   ". A code point with no sticker
                        // object still gets spaces but no entry.
                        result.stickerPositions.add(result.stickerPositions.size() * (stickerWidthScale - 1) + offset);
                    }
                    for (int i = 0; i < stickerWidthScale; i++) {
                        sb.append(" ");
                    }
                } else {
                    sb.appendCodePoint(codePoint);
                }
                offset += Character.charCount(codePoint);
            }
            result.word = sb.toString();
            return result;
        }

        /**
         * stickerPositions and stickers are parallel lists; stickerWidth is the sticker's side
         * length in pixels; word is the caption with spaces in place of stickers.
         */
        public static class Result {
            public List<Integer> stickerPositions;
            public List<Stickers.Sticker> stickers;
            public float stickerWidth;
            public String word;
        }

    }
}
