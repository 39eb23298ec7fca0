/*
 * A TextView in a bold typeface, loaded from the asset on the first init and then reused by every
 * later instance through a static field.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewTBold extends TextView {
    private static Typeface mFont;

    public TextViewTBold(Context context) {
        super(context);
        // In the layout editor preview init is skipped, leaving the default typeface.
        if (!isInEditMode()) {
            init();
        };
    }

    public TextViewTBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        };
    }

    public TextViewTBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        };
    }

    protected void init() {
        if (mFont == null) {
            mFont = getTypefaceCustom(getContext());
        }
        setTypeface(mFont);
    }

    /**
     * Static so callers can fetch the same face for spans without creating a view.
     */
    public static Typeface getTypefaceCustom(Context context) {
        if (mFont == null) {
            mFont = TypeFaces.get(context, "Titillium-Bold_0.otf");
        }
        return mFont;
    }
}
