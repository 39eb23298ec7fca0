/*
 * A horizontal scroll view that records its latest horizontal scroll offset and passes each scroll
 * change to a single optional listener, which setOnScrollListener replaces and null removes.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class DalmeriaHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollListener {
        public void onScroll(int oldT, int t);
    }

    private OnScrollListener listener;     // holds the custom listener

    public DalmeriaHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DalmeriaHorizontalScrollView(Context context) {
        this(context, null);
    }

    public DalmeriaHorizontalScrollView(Context context, AttributeSet attrs) {
        // Passes the platform's default horizontal scroll view style, so views inflated from XML
        // keep the standard look.
        this(context, attrs, android.R.attr.horizontalScrollViewStyle);

    }

    /**
     * Set on every scroll change and returned by getLastMove, so it reads 0 until the first
     * scroll.
     */
    private int mLastL = 0;
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	mLastL = l;
        super.onScrollChanged(l, t, oldl, oldt);
        // Notify listener on scroll change
        if (listener != null) {
            // Forwards the previous and new horizontal offsets; the vertical values are not passed
            // on.
            listener.onScroll(oldl, l);
        }
    }
    
    public int getLastMove() {
    	return mLastL;
    }
    
    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

}
