/*
 * A RadioButton whose label uses a regular condensed typeface, loaded once and shared through a
 * static field by all instances of this class.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class RadioRCRegular extends RadioButton {
    private static Typeface mFont;

    public RadioRCRegular(Context context) {
        super(context);
        // Skipped when rendered in the layout editor preview.
        if (!isInEditMode()) {
            init();
        }
    }

    public RadioRCRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public RadioRCRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * This null check and the one in getTypefaceCustom guard the same field, so once a non-null
     * face is stored the asset is not read again.
     */
    protected void init() {
        if (mFont == null) {
            mFont = getTypefaceCustom(getContext());
        }
        setTypeface(mFont);
    }

    public static Typeface getTypefaceCustom(Context context) {
        if (mFont == null) {
            mFont = TypeFaces.get(context, "RobotoCondensed-Regular_0.ttf");
        }
        return mFont;
    }
}
