/*
 * A price text view that turns itself 45 degrees when attached and repositions itself in its
 * RelativeLayout whenever its text changes. It picks top and right margins from the length of the
 * new text and scales them by screen density. Lengths other than 3, 5, 6 and 7 get zero margins.
 */
package com.sellaren.billing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sellaren.view.fonted.TextViewTSemibold;
import com.dalmeria.studio.Global;

public class PriceRibbon extends TextViewTSemibold
{
    public PriceRibbon(Context context)
    {
        super(context);
    }

    public PriceRibbon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PriceRibbon(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        setRotation(45);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        int marginTop = 0;
        int marginLeft = 0;
        int marginRight = 0;

        // lengthAfter is the length of the inserted text, which for setText is the whole new text.
        // At density 2, a 5-character price gets an 18 px top margin, and a 7-character one gets
        // 18 px top and -6 px right.
        switch (lengthAfter)
        {
            case 3:
                marginTop   = getWithDensety(7.5);
                marginLeft  = 0;
                marginRight = getWithDensety(6);
                break;
            case 5:
                marginTop   = getWithDensety(9);
                marginLeft  = 0;
                marginRight = 0;
                break;
            case 6:
                marginTop   = getWithDensety(8);
                marginLeft  = 0;
                marginRight = getWithDensety(-2);
                break;
            case 7:
                marginTop   = getWithDensety(9);
                marginLeft  = 0;
                marginRight = getWithDensety(-3);
                break;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();

        // Params are null until a parent assigns them, so wrap_content params are created in that
        // case.
        if (lp == null)
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.topMargin   = marginTop  ;
        lp.leftMargin  = marginLeft ;
        lp.rightMargin = marginRight;

        setLayoutParams(lp);
    }

    /**
     * Scales a dp value by Global.getDensity() and truncates toward zero: 7.5 at density 1.5 gives
     * 11, and -2 gives -3.
     */
    public int getWithDensety(double px)
    {
        return (int)(px * Global.getDensity());
    }
}
