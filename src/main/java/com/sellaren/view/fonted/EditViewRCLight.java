/*
 * An EditText whose input is drawn in a light condensed typeface, cached in a static field after
 * the first load so all instances share one Typeface.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditViewRCLight extends EditText {
    private static Typeface mFont;

    public EditViewRCLight(Context context) {
        super(context);
        // Not run in the layout editor preview.
        if (!isInEditMode()) {
            init();
        }
    }

    public EditViewRCLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public EditViewRCLight(Context context, AttributeSet attrs, int defStyle) {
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
     * Loads through TypeFaces only while the cache is null; later calls return the cached face
     * whatever Context is passed.
     */
    public static Typeface getTypefaceCustom(Context context) {
        if (mFont == null) {
            mFont = TypeFaces.get(context, "RobotoCondensed-Light_0.ttf");
        }
        return mFont;
    }
}
