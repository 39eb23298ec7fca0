package com.sellaren.view.ripple;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PostItemRipple extends RelativeRipple{


    public PostItemRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs after the constructor, so this 700 overrides the 300 set in initRipple.
        this.setAnimationDuration(700);
        this.setOnRippleEndedListener(new OnRippleEndedListener() {
            @Override
            public void onRippleEnded() {
                // The base class disables the ripple just before calling this, so re-enabling
                // first lets performClick below pass its getEnableRipple check.
                PostItemRipple.this.enableRipple(true);
                PostItemRipple.this.performClick();
            }
        });

    }

    @Override
    public boolean performClick() {
        if(!getEnableRipple()){
            return false;
        }
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        notifyRipple(event);
        enableRipple(true);
        return result;
    }

    // dispatchTouchEvent has already shown the event to the ripple animator, and dispatching it
    // again would call onTouchEvent without end; this only redraws the effect.
    private void notifyRipple(MotionEvent event) {
        invalidate();
    }
}
