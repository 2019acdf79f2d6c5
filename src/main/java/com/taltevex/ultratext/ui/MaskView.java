package com.taltevex.ultratext.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.taltevex.ultratext.R;

/**
 * Draws a strip three frames wide: solid background at left and right, and a middle frame whose
 * rounded corners are covered with background color.
 */
public class MaskView extends View {
    private final static String TAG = "MaskView";
    protected int _width;
    protected int _height;
    protected Paint _paint;
    protected Rect _rect;
    protected Bitmap _bitmapCorners;
    protected int _color;

    public MaskView(Context context) {
        super(context);
        init(context);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        _width = (int) getResources().getDimension(R.dimen.animation_frame_preview_width);
        _height = (int) getResources().getDimension(R.dimen.animation_frame_preview_height);
        _paint = new Paint();
        _rect = new Rect();
        _color = context.getResources().getColor(R.color.background);
        prepareBitmapMask();
    }

    // Just prepare a bitmap which marks the corners with background color.
    private void prepareBitmapMask() {
        // The bitmap is frame-sized, from the dimensions in init; a view larger than three frames
        // is left undrawn past the third.
        _bitmapCorners = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(_bitmapCorners);

        // Step 1. Fill the entire canvas with background color.
        _rect.set(0, 0, _width, _height);
        _paint.setColor(_color);
        canvasTemp.drawRect(_rect, _paint);

        // Step 2. Draw round rectangle as a mask.
        Bitmap bitmapMask = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        Canvas canvasMask = new Canvas(bitmapMask);

        RectF rectF = new RectF(0, 0, _width, _height);

        _paint.setColor(_color);

        float cornerRadius = getResources().getDimension(R.dimen.corner_radius);
        canvasMask.drawRoundRect(rectF, cornerRadius, cornerRadius, _paint);

        // Step 3. XOR the mask onto the temp bitmap, as to remove the rounded area from it.
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // XOR clears every pixel where both layers are opaque, leaving background color only
        // outside the rounded rectangle, i.e. in the corners.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        canvasTemp.drawBitmap(bitmapMask, 0, 0, maskPaint); // draw the mask
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw straight background on the left.
        _paint.setColor(_color);
        _rect.set(0, 0, _width, _height);
        canvas.drawRect(_rect, _paint);

        // Draw frame center.
        canvas.drawBitmap(_bitmapCorners, _width, 0, _paint);

        // Draw straight background on the right.
        _paint.setColor(_color);
        _rect.set(_width*2, 0, _width*3, _height);
        canvas.drawRect(_rect, _paint);
    }
}
