/*
 * A ScrollView that can switch off its scrolling, report each scroll change to one listener, and
 * move a chosen child view by a fraction of the scroll for a parallax effect. activateParallax and
 * setOnScrollChangeListener only store state; onScrollChanged later reads it on every scroll. The
 * scrolling flag is read by both touch methods, and canScroll compares the first child's height
 * with this view's.
 */
package com.dalmeria.studio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

@SuppressLint("NewApi")
public class DalmeriaScroll extends ScrollView {
    
    public interface OnScrollChange {
        void onScroll(int l, int t, int oldl, int oldt);
    }
    
    View mChildParallax;
    /**
     * mParallaxOffset is the divisor for the parallax shift; mLastOffset holds the whole-pixel
     * shift already applied on older platforms.
     */
    int mParallaxOffset, mLastOffset = 0;
    private OnScrollChange mListener;
    private boolean mScrollable;

    public DalmeriaScroll(Context context) {
        super(context);
        mScrollable = true;
    }

    public DalmeriaScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrollable = true;
    }

    public DalmeriaScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScrollable = true;
    }
    
    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }
    
    public boolean isScrollable() {
        return mScrollable;
    }
    
    public void activateParallax(View childParallax, int offset) {
        mChildParallax = childParallax;
        mParallaxOffset = offset;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null)
            mListener.onScroll(l, t, oldl, oldt);
        
        if (mChildParallax != null) {
            // Move the parallax child at a fraction of the scroll distance
            float offset = (float) t / mParallaxOffset;
                        
            // setTranslationY takes an absolute value, but offsetTopAndBottom shifts relative to
            // the current spot, so the older path applies only the change since the last call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mChildParallax.setTranslationY(offset);
            } else {
                // If the last offset was 100 and the new one is 110.7, the child moves down 10
                // pixels and 110 is stored.
                mChildParallax.offsetTopAndBottom((int)(offset - mLastOffset));
                mLastOffset = (int)offset;
            }
        }
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // When scrolling is disabled, returning false for ACTION_DOWN makes the view decline
            // the gesture, so the rest of that gesture is not delivered here.
            return mScrollable ? super.onTouchEvent(ev) : mScrollable;
        }
        default:
            return super.onTouchEvent(ev);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting while disabled leaves touches with the child views.
        return mScrollable ? super.onInterceptTouchEvent(event) : false;
    }
    
    /**
     * Returns false when there is no child or the child is no taller than this view.
     */
    public boolean canScroll() {
        View child = getChildAt(0);
        if (child != null) {
            return getHeight() < child.getHeight();
        }
        return false;
    }
    
    public void setOnScrollChangeListener(OnScrollChange listener) {
        mListener = listener;
    }
}
