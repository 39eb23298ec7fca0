/*
 * Shows the app name in two colors as a logo, rebuilt on each attach: the first three characters
 * are white when the view's tag is "white" and brown otherwise, and the rest is blue.
 */
package com.sellaren.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.sellaren.R;
import com.sellaren.view.fonted.TextViewTBold;

public class LogoText extends TextViewTBold {


    public LogoText(Context context) {
        super(context);
    }

    public LogoText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogoText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The tag must be set, and the app name must have at least three characters for the first
		// span.
		boolean isWhite = getTag().toString().equals("white");
		
        SpannableString span = new SpannableString(getResources().getString(R.string.app_name));
        span.setSpan(new ForegroundColorSpan(getResources().getColor(isWhite?R.color.white:R.color.txt_brown)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 3, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(span);
	}

}
