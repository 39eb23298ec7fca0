/*
 * An EditText drawn in a regular condensed typeface; the face is read from the asset once and then
 * reused by every instance through a static field.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditViewRCRegular extends EditText {
    private static Typeface mFont;

    public EditViewRCRegular(Context context) {
        super(context);
        // The font is left unset in the layout editor preview.
        if (!isInEditMode()) {
            init();
        }
    }

    public EditViewRCRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public EditViewRCRegular(Context context, AttributeSet attrs, int defStyle) {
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
     * The context is used only for the first load; afterwards the cached face is returned.
     */
    public static Typeface getTypefaceCustom(Context context) {
        if (mFont == null) {
            mFont = TypeFaces.get(context, "RobotoCondensed-Regular_0.ttf");
        }
        return mFont;
    }
}
