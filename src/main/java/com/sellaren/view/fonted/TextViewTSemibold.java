/*
 * A TextView in a semibold typeface cached in a static field for all instances, with fontMe for
 * applying the same face to part of other text through a span.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewTSemibold extends TextView {
    private static Typeface mFont;

    public TextViewTSemibold(Context context) {
        super(context);
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            init();
        }
    }

    public TextViewTSemibold(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public TextViewTSemibold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    protected void init() {
        if (mFont == null) {
            mFont = getTypefaceCustom(getContext());
        }
        setTypeface(mFont);
    }

    public static Typeface getTypefaceCustom(Context context) {
        if (mFont == null) {
            mFont = TypeFaces.get(context, "Titillium-SemiboldUpright_0.otf");
        }
        return mFont;
    }


    /**
     * Returns the name with the semibold face spanned over its full length, for use inside a
     * longer builder or a view with another typeface; the exclusive flags keep text inserted at
     * its edges outside the span.
     */
    public static SpannableString fontMe(Context context, String name) {
        SpannableString span = new SpannableString(name);
        span.setSpan(new CustomTypefaceSpan(getTypefaceCustom(context)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
