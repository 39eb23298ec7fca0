/*
 * A Button whose text uses a regular condensed typeface, read once from the named asset and kept
 * in a static field shared by every instance.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRCRegular extends Button {
    private static Typeface mFont;

    public ButtonRCRegular(Context context) {
        super(context);
        // Skipped in the layout editor preview, which keeps the default typeface.
        if (!isInEditMode()) {
            init();
        }
    }

    public ButtonRCRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public ButtonRCRegular(Context context, AttributeSet attrs, int defStyle) {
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
     * Public and static so other code can reuse the cached face without a Button instance.
     */
    public static Typeface getTypefaceCustom(Context context) {
        if (mFont == null) {
            mFont = TypeFaces.get(context, "RobotoCondensed-Regular_0.ttf");
        }
        return mFont;
    }
}
