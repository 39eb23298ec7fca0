package com.sellaren.view.ripple;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch effect drawn by its host view: the host passes every touch event to onTouchEvent and calls
 * draw from onDraw. A press grows a circle from the touch point until it covers the view (or, with
 * the ripple effect off, shades the whole view). After the release, once the circle is full, the
 * effect fades out in half the animation duration and animationEnded is called. A cancelled touch,
 * or one that leaves the view, fades out without calling animationEnded.
 */
public class TouchEffectAnimator {

    private final View mView;
    /**
     * Corner radius of the area the effect is drawn in; 0 gives square corners
     */
    private final int mCornerRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private final Path mClip = new Path();

    private boolean mHasRippleEffect = false;
    private int mMaxAlpha = 255;
    private int mEffectColor = Color.BLACK;
    private int mAnimDuration = 300;

    private float mX;
    private float mY;
    private float mRadius;
    /**
     * Current alpha of the effect; 0 draws nothing
     */
    private int mAlpha = 0;
    private boolean mPressed = false;
    private boolean mCancelled = false;
    /**
     * The running growth or fade; null when neither runs
     */
    private ValueAnimator mAnimator;

    public TouchEffectAnimator(View view, int cornerRadius) {
        mView = view;
        mCornerRadius = cornerRadius;
        // A ViewGroup host would otherwise skip onDraw, where the effect is drawn.
        mView.setWillNotDraw(false);
    }

    /**
     * Called when the effect of a completed touch has faded out
     */
    protected void animationEnded() {
    }

    /**
     * @param hasRippleEffect True to grow a circle from the touch point, false to shade the whole
     *                        view
     */
    public void setHasRippleEffect(boolean hasRippleEffect) {
        mHasRippleEffect = hasRippleEffect;
    }

    /**
     * @param maxAlpha Alpha of the effect at full strength, 0-255 (it replaces the color's alpha)
     */
    public void setMaxAlpha(int maxAlpha) {
        mMaxAlpha = maxAlpha;
    }

    public void setEffectColor(int effectColor) {
        mEffectColor = effectColor;
    }

    /**
     * @param animDuration Time in ms the circle takes to cover the view
     */
    public void setAnimDuration(int animDuration) {
        mAnimDuration = animDuration;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < 0 || event.getY() < 0
                        || event.getX() > mView.getWidth() || event.getY() > mView.getHeight()) {
                    release(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                release(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                release(true);
                break;
        }
    }

    public void draw(Canvas canvas) {
        if (mAlpha == 0) {
            return;
        }
        mPaint.setColor(mEffectColor);
        mPaint.setAlpha(mAlpha);
        mBounds.set(0, 0, mView.getWidth(), mView.getHeight());

        canvas.save();
        if (mCornerRadius > 0) {
            mClip.reset();
            mClip.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
            canvas.clipPath(mClip);
        } else {
            canvas.clipRect(mBounds);
        }
        if (mHasRippleEffect) {
            canvas.drawCircle(mX, mY, mRadius, mPaint);
        } else {
            canvas.drawPaint(mPaint);
        }
        canvas.restore();
    }

    private void start(float x, float y) {
        stopAnimator();
        mX = x;
        mY = y;
        mPressed = true;
        mCancelled = false;
        mAlpha = mMaxAlpha;
        // The circle is full when it reaches the farthest corner.
        final float maxRadius = (float) Math.hypot(Math.max(x, mView.getWidth() - x),
                Math.max(y, mView.getHeight() - y));
        mAnimator = ValueAnimator.ofFloat(0, maxRadius);
        mAnimator.setDuration(mAnimDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (Float) animation.getAnimatedValue();
                mView.invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A stopped animator is no longer mAnimator and is ignored.
                if (animation == mAnimator) {
                    mAnimator = null;
                    if (!mPressed) {
                        fadeOut();
                    }
                }
            }
        });
        mAnimator.start();
    }

    /**
     * @param cancelled True if the touch must not count as completed
     */
    private void release(boolean cancelled) {
        if (!mPressed) {
            return;
        }
        mPressed = false;
        mCancelled = cancelled;
        // A completed touch lets the circle finish growing first; the growth's end starts the fade.
        if (cancelled || mAnimator == null) {
            fadeOut();
        }
    }

    private void fadeOut() {
        stopAnimator();
        mAnimator = ValueAnimator.ofInt(mAlpha, 0);
        mAnimator.setDuration(mAnimDuration / 2);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAlpha = (Integer) animation.getAnimatedValue();
                mView.invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation == mAnimator) {
                    mAnimator = null;
                    mAlpha = 0;
                    mView.invalidate();
                    if (!mCancelled) {
                        animationEnded();
                    }
                }
            }
        });
        mAnimator.start();
    }

    private void stopAnimator() {
        final ValueAnimator animator = mAnimator;
        mAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }
}
