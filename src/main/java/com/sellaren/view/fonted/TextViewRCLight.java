/*
 * A TextView drawing its text in a light condensed typeface, loaded on first use and held in a
 * static field shared by all instances of this class.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRCLight extends TextView {
    private static Typeface mFont;

    public TextViewRCLight(Context context) {
        super(context);
        // No edit-mode check, so the font is also applied in the layout editor preview.
        init();
    }

    public TextViewRCLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewRCLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        if (mFont == null) {
            mFont = getTypefaceCustom(getContext());
        }
        setTypeface(mFont);
    }

    public static Typeface getTypefaceCustom(Context context) {
        if (mFont == null) {
            mFont = TypeFaces.get(context, "RobotoCondensed-Light_0.ttf");
        }
        return mFont;
    }
}
