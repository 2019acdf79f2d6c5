package com.taltevex.ultratext.misc;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Java GIF encoder used when the native gifbuild library is missing: start, setDelay, one
 * addFrame per frame, then finish. The animation loops for ever; the first frame sets its size.
 */
public class AnimatedGifEncoder {
    private OutputStream _out;
    private GifEncoder _encoder;
    private int _delay;

    public void start(OutputStream out) {
        _out = out;
        // Dropping the encoder makes the next addFrame start a new GIF sized by its own first
        // frame.
        _encoder = null;
    }

    /**
     * Delay between frames in milliseconds.
     */
    public void setDelay(int delay) {
        _delay = delay;
    }

    public void addFrame(Bitmap frame) throws IOException {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Created on the first frame, because the GIF's width and height come from it.
        if (_encoder == null)
            _encoder = new GifEncoder(_out, width, height, 0);
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        // The delay is read per frame, so a setDelay between frames changes only the frames added
        // after it.
        _encoder.addImage(pixels, width, new ImageOptions().setDelay(_delay, TimeUnit.MILLISECONDS));
    }

    public void finish() throws IOException {
        // With no frames added, nothing is encoded. The stream is flushed but not closed; it stays
        // the caller's.
        if (_encoder != null)
            _encoder.finishEncoding();
        _out.flush();
    }
}
