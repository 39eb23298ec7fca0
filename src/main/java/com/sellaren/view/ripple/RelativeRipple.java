/*
 * A RelativeLayout that passes each touch event to a TouchEffectAnimator before normal dispatch
 * and paints its ripple in onDraw only while the enable flag is true. When the animator reports
 * its end, the flag is cleared and the listener, if set, is called, so the ripple shows again only
 * after another enableRipple(true).
 */
package com.sellaren.view.ripple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeRipple extends RelativeLayout{

    private TouchEffectAnimator touchEffectAnimator;
    /**
     * Starts false, so nothing is painted until enableRipple(true) is called.
     */
    private Boolean mEnable = false;

    public RelativeRipple(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor, which leaves touchEffectAnimator null there.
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
                // Cleared before the listener runs, so a listener that calls enableRipple(true)
                // keeps the ripple on.
                RelativeRipple.this.enableRipple(false);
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
        // The animator sees the event before children and onTouchEvent do, whatever they return.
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
        if(touchEffectAnimator != null){
            touchEffectAnimator.setAnimDuration(duration);
        }
    }
}
