/*
 * A plain View with the same ripple handling: each touch event reaches a TouchEffectAnimator
 * before normal dispatch, onDraw paints the ripple only while the enable flag is true, and the
 * animator's end clears that flag and calls the listener if one is set.
 */
package com.sellaren.view.ripple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewRipple extends View {

    private TouchEffectAnimator touchEffectAnimator;
    /**
     * False at start, so a caller must call enableRipple(true) before any ripple appears.
     */
    private Boolean mEnable = false;

    public ViewRipple(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor the animator is not built; onDraw and setAnimationDuration guard
        // against that.
        if (!isInEditMode())
            initRipple();
    }

    public void enableRipple(Boolean enable){
        mEnable = enable;
    }

    public Boolean getEnableRipple(){
        return mEnable;
    }

    private void initRipple() {

        touchEffectAnimator = new TouchEffectAnimator(this, 0) {
            @Override
            protected void animationEnded() {
                // Done first so the listener may turn the ripple back on.
                ViewRipple.this.enableRipple(false);
                if(mOnRippleEndedListener != null) {
                    mOnRippleEndedListener.onRippleEnded();
                }
            }
        };

        touchEffectAnimator.setHasRippleEffect(true);
        touchEffectAnimator.setMaxAlpha(30);
        touchEffectAnimator.setEffectColor(Color.parseColor("#aa000000"));
        touchEffectAnimator.setAnimDuration(300);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchEffectAnimator.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!isInEditMode() && mEnable) {
            touchEffectAnimator.draw(canvas);
        }
        super.onDraw(canvas);
    }

    private OnRippleEndedListener mOnRippleEndedListener;

    public interface OnRippleEndedListener{
        void onRippleEnded();
    }

    public void setOnRippleEndedListener(OnRippleEndedListener onRippleEndedListener){
        this.mOnRippleEndedListener = onRippleEndedListener;
    }

    public void setAnimationDuration(int duration){
        // Null only in the layout editor, so the call then does nothing.
        if(touchEffectAnimator != null){
            touchEffectAnimator.setAnimDuration(duration);
        }
    }
}
