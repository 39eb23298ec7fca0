/*
 * A TextView in a regular condensed typeface, loaded lazily and stored in a static field so all
 * instances of this class reuse one Typeface.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRCRegular extends TextView {
    private static Typeface mFont;

    public TextViewRCRegular(Context context) {
        super(context);
        // Skipped in the layout editor preview, which then shows the default typeface.
        if (!isInEditMode()) {
            init();
        }
    }

    public TextViewRCRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public TextViewRCRegular(Context context, AttributeSet attrs, int defStyle) {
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

    /**
     * Also callable without a view, for example to build spans with the same face.
     */
    public static Typeface getTypefaceCustom(Context context) {
        if (mFont == null) {
            mFont = TypeFaces.get(context, "RobotoCondensed-Regular_0.ttf");
        }
        return mFont;
    }
}
