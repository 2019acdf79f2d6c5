/*
 * Shows three neighbouring animation frames (previous, current and next) side by side, slides
 * between positions, and lets the user drag, pinch and twist the current text item on them.
 * setPosition records a target and runs an animator that shifts the whole strip by one frame width
 * per run. Each run moves _currentPos one step and resets the shift, and every redraw asks the
 * AnimationHelper for fresh bitmaps around _currentPos. setAnimationHelper must be called before
 * the first draw at run time.
 */
package com.taltevex.ultratext.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltevex.ultratext.R;
import com.taltevex.ultratext.TextItemManager;
import com.taltevex.ultratext.misc.AnimationHelper;

public class AnimationFrameView extends LinearLayout {
    private static final String TAG = "AnimationFrameView";
    private ImageView _prevImageView;
    private ImageView _currentImageView;
    private ImageView _nextImageView;
    private AnimationHelper _animationHelper;
    /**
     * Total slide time in milliseconds for one setPosition call, split evenly across the frames it
     * passes.
     */
    private final int ANIM_SPEED = 300;
    private ObjectAnimator _objectAnimatorNext;
    private ObjectAnimator _objectAnimatorPrev;
    protected Interpolator _accelerateInterpolator;
    protected Interpolator _decelerateInterpolator;
    protected Interpolator _linearInterpolator;

    protected TextItemManager.TextItem _currentTextItem;
    /**
     * The frame in the middle view; it changes only when an animator repeats or ends.
     */
    protected int _currentPos;
    /**
     * Target of the latest setPosition call; the animators step _currentPos toward it.
     */
    protected int _currentPosDelayed;
    protected int _width;
    protected int _height;
    /**
     * Bitmaps built for the last draw; they are recycled and replaced on the next one.
     */
    protected Bitmap _prevBitmap;
    protected Bitmap _currentBitmap;
    protected Bitmap _nextBitmap;

    public AnimationFrameView(Context context) {
        super(context);
        init();
    }

    public AnimationFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        // The sizes must be read before the image views are added, because their layout params and
        // the animators' slide distance use them.
        _width = (int) getResources().getDimension(R.dimen.animation_frame_preview_width);
        _height = (int) getResources().getDimension(R.dimen.animation_frame_preview_height);

        _prevImageView = addImageView();
        _currentImageView = addImageView();
        _nextImageView = addImageView();

        _accelerateInterpolator = new AccelerateInterpolator();
        _decelerateInterpolator = new DecelerateInterpolator();
        _linearInterpolator = new LinearInterpolator();

        // Slides the strip left by one frame width, which brings the next frame into the middle
        // slot.
        _objectAnimatorNext = ObjectAnimator.ofFloat(this, "translationX", -_width);
        _objectAnimatorNext.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Settles on the target and drops the shift. The redraw then shows, at rest, the
                // frame that had slid into the middle.
                _currentPos = _currentPosDelayed;
                setTranslationX(0);
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Advancing the position and resetting the shift together keeps the picture still,
                // because the redraw puts the incoming frame in the middle slot. Going from 2 to
                // 5, the first repeat makes _currentPos 3 and the next run is linear. The second
                // repeat makes it 4, and since 4 + 1 equals 5, the last run decelerates.
                _currentPos++;
                setTranslationX(0);
                invalidate();
                // use different interpolator
                if (_currentPos + 1 == _currentPosDelayed)
                    _objectAnimatorNext.setInterpolator(_decelerateInterpolator);
                else
                    _objectAnimatorNext.setInterpolator(_linearInterpolator);
            }
        });

        // Mirror of the forward animator: it slides right by one frame width to bring the previous
        // frame into the middle.
        _objectAnimatorPrev = ObjectAnimator.ofFloat(this, "translationX", _width);
        _objectAnimatorPrev.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _currentPos = _currentPosDelayed;
                setTranslationX(0);
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Counts down one step per repeat, and the last run toward a lower target
                // decelerates.
                _currentPos--;
                setTranslationX(0);
                invalidate();
                // use different interpolator
                if (_currentPos - 1 == _currentPosDelayed)
                    _objectAnimatorPrev.setInterpolator(_decelerateInterpolator);
                else
                    _objectAnimatorPrev.setInterpolator(_linearInterpolator);
            }
        });
    }

    /**
     * Recycles and clears all three frame bitmaps. dispatchDraw calls this before building new
     * frames, so each draw frees the previous set.
     */
    public void cleanUp() {
        if (_prevBitmap != null) {
            _prevBitmap.recycle();
            _prevBitmap = null;
        }
        if (_currentBitmap != null) {
            _currentBitmap.recycle();
            _currentBitmap = null;
        }
        if (_nextBitmap != null) {
            _nextBitmap.recycle();
            _nextBitmap = null;
        }
    }

    /**
     * Adds a frame-sized, centre-cropped image view with its own touch listener, so each view
     * keeps its own gesture state.
     */
    protected ImageView addImageView() {
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_width, _height);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);

        imageView.setOnTouchListener(new OnTouchListener() {
            // Touch start point and pinch midpoint
            private PointF _startPoint = new PointF();
            private PointF _midPoint = new PointF();

            // Finger distance when the second pointer went down; it divides the current distance
            // to give the pinch ratio.
            private float _previousDistance = 1f;
            // Item scale and rotation captured at touch down, used as the base for pinch and twist
            // changes.
            private float _scaleOffset = 0f;
            private float _rotationOffsetDegrees = 0f;
            // Angle between the two pointers when the pinch began.
            private float _startRotationDegrees = 0f;
            private float _newRotationDegrees = 0f;
            // Non-null only from a second finger going down until a finger lifts or a new touch
            // starts; it only gates rotation.
            private float[] _previousPoint = null;

            // The 3 states (events) which the user is trying to perform
            private static final int NONE = 0;
            private static final int DRAG = 1;
            private static final int ZOOM_ROTATE = 2;
            private int _mode = NONE;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Without a text item, the touch is not consumed.
                if (_currentTextItem != null) {
                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            _startPoint.set(motionEvent.getX(), motionEvent.getY());

                            if (_currentTextItem != null) {
                                // Stores the touch point minus the item's current offset. Later
                                // moves then continue from where the text already was instead of
                                // jumping to the finger.
                                _startPoint.set(motionEvent.getX() - _currentTextItem.getTextOffsetX(), motionEvent.getY() - _currentTextItem.getTextOffsetY());
                                _scaleOffset = _currentTextItem.getScale();
                                _rotationOffsetDegrees = _currentTextItem.getRotationDegrees();
                            }
                            _mode = DRAG;
                            // Clear the "previous" positions:
                            _previousPoint = null;
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            _mode = NONE;
                            // Clear the "previous" positions:
                            _previousPoint = null;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The offset follows pointer 0 in every mode, so a pinch also drags
                            // the text.
                            int dx = (int) (motionEvent.getX() - _startPoint.x);
                            int dy = (int) (motionEvent.getY() - _startPoint.y);
                            _currentTextItem.setTextOffset(dx, dy);
                            if (_mode == ZOOM_ROTATE) {
                                float pointerDistance = calcDistance(motionEvent);

                                // The scale is relative to the finger distance when the pinch
                                // began, not to the previous move event, applied to the item's
                                // scale at touch down.
                                float currentScale = pointerDistance / _previousDistance * _scaleOffset;
                                // For example, fingers 200 px apart at pinch start and 300 px
                                // apart now, on an item at scale 1.5, give 2.25. The pivot is the
                                // midpoint taken at pinch start.
                                _currentTextItem.setScale(currentScale, _midPoint.x, _midPoint.y);

                                if (_previousPoint != null) { // Rotate!
                                    _newRotationDegrees = calcRotationDegrees(motionEvent);
                                    // The twist change is added to the rotation at touch down.
                                    // Pointers starting at 10° and now at 40°, on an item that was
                                    // at 5°, give 35°.
                                    float rotation = _newRotationDegrees - _startRotationDegrees + _rotationOffsetDegrees;
                                    _currentTextItem.setRotation(rotation, _midPoint.x, _midPoint.y);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Distance, midpoint and angle are captured once, when the second
                            // finger lands, and later moves are measured against them.
                            _previousDistance = calcDistance(motionEvent);
                            calcMidPoint(_midPoint, motionEvent);
                            _mode = ZOOM_ROTATE;
                            _previousPoint = new float[]{motionEvent.getX(0), motionEvent.getX(1), motionEvent.getY(0), motionEvent.getY(1)};
                            _startRotationDegrees = calcRotationDegrees(motionEvent);
                            break;
                    }
                    // The redraw rebuilds the three frames, so they show the changed item.
                    invalidate();

                    return true;
                } else {
                    return false;
                }
            }

            private float calcDistance(MotionEvent motionEvent) {
                float x = motionEvent.getX(0) - motionEvent.getX(1);
                float y = motionEvent.getY(0) - motionEvent.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }

            private void calcMidPoint(PointF midPoint, MotionEvent motionEvent) {
                float x = motionEvent.getX(0) + motionEvent.getX(1);
                float y = motionEvent.getY(0) + motionEvent.getY(1);
                midPoint.set(x / 2, y / 2);
            }

            private float calcRotationDegrees(MotionEvent motionEvent) {
                double deltaX = (motionEvent.getX(0) - motionEvent.getX(1));
                double deltaY = (motionEvent.getY(0) - motionEvent.getY(1));
                // Angle of the line from pointer 1 to pointer 0, converted to degrees in the range
                // -180 to 180.
                double radians = Math.atan2(deltaY, deltaX);
                float rotationDegrees = (float) Math.toDegrees(radians);
                return rotationDegrees;
            }
        });

        return imageView;
    }

    public void setAnimationHelper(AnimationHelper animationHelper) {
        _animationHelper = animationHelper;
    }

    public void setPosition(TextItemManager.TextItem textItem, int pos) {
        _currentTextItem = textItem;
        // Skips the call when already at, or already moving toward, this position; a move back to
        // where the running one started is cancelled, and its end settles there.
        if (_currentPos == pos && _currentPosDelayed != pos) {
            _currentPosDelayed = pos;
            _objectAnimatorNext.cancel();
            _objectAnimatorPrev.cancel();
        } else if (_currentPos != pos && _currentPosDelayed != pos) {
            _currentPosDelayed = pos;
            // Number of one-frame runs needed; it is at least 1 here, because the position
            // differs.
            int count = Math.abs(_currentPos - _currentPosDelayed);
            int iterations = count - 1;
            if (_currentPosDelayed > _currentPos) {
                // Only the neighbour on the side sliding into view is shown.
                _prevImageView.setVisibility(INVISIBLE);
                _nextImageView.setVisibility(VISIBLE);
                // Even split of the total time: going from 2 to 5 gives count 3, 100 ms per run
                // and 2 repeats, so 3 runs in all.
                _objectAnimatorNext.setDuration(ANIM_SPEED / count);
                _objectAnimatorNext.setRepeatCount(iterations);
                // Several runs start by accelerating, and the repeat listener later switches them
                // to linear and then decelerating. A single run only decelerates.
                if (iterations > 0)
                    _objectAnimatorNext.setInterpolator(_accelerateInterpolator);
                else
                    _objectAnimatorNext.setInterpolator(_decelerateInterpolator);
                _objectAnimatorNext.start();
            } else {
                _prevImageView.setVisibility(VISIBLE);
                _nextImageView.setVisibility(INVISIBLE);
                _objectAnimatorPrev.setDuration(ANIM_SPEED / count);
                _objectAnimatorPrev.setRepeatCount(iterations);
                if (iterations > 0)
                    _objectAnimatorPrev.setInterpolator(_accelerateInterpolator);
                else
                    _objectAnimatorPrev.setInterpolator(_decelerateInterpolator);
                _objectAnimatorPrev.start();
            }
        }

        // redraw to get new frames
        invalidate();
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        cleanUp();// recycle the previous frame bitmaps

        // In the layout editor no frames are built, and the views stay empty.
        if (!isInEditMode()) {
            // The frames for _currentPos - 1, _currentPos and _currentPos + 1 are rebuilt on every
            // draw, so any change to position or text item shows after invalidate.
            _prevBitmap = _animationHelper.createFrame(_currentPos - 1, false);
            _prevImageView.setImageBitmap(_prevBitmap);
            _currentBitmap = _animationHelper.createFrame(_currentPos, false);
            _currentImageView.setImageBitmap(_currentBitmap);
            _nextBitmap = _animationHelper.createFrame(_currentPos + 1, false);
            _nextImageView.setImageBitmap(_nextBitmap);
        }
        super.dispatchDraw(canvas);
    }

}
