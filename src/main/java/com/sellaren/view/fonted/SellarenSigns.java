/*
 * A TextView that renders its text in a custom icon font, plus static helpers that mix those icons
 * into ordinary text. The SIGN_ constants are single characters that the font draws as icons.
 * getSign and appendSignToText attach a CustomTypefaceSpan so that only the icon character uses
 * the icon font, while the rest keeps the view's typeface. The typeface is loaded lazily and
 * cached in one static field.
 */
package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public class SellarenSigns extends TextView {

    /**
     * Private-use characters, which carry no standard glyph, so they show the intended icons only
     * when drawn with the icon font.
     */
    public static final String SIGN_TYPE_IMAGE      = "\ue612";
    public static final String SIGN_TYPE_TEXT       = "\ue613";
    public static final String SIGN_TYPE_VIDEO      = "\ue614";
    public static final String SIGN_PERSON          = "\ue601";
    public static final String SIGN_COMMENTS        = "\ue609";
    public static final String SIGN_LIKES           = "\ue60f";
    public static final String SIGN_DISLIKES        = "\ue61c";
    public static final String SIGN_VIEWS           = "\ue61d";

    public static final String SIGN_BAR_WORLD       = "\ue61e";
    public static final String SIGN_BAR_CONTINENT   = "\ue60a";
    public static final String SIGN_BAR_COUNTRY     = "\ue606";
    public static final String SIGN_BAR_CITY        = "\ue61f";
    public static final String SIGN_BAR_CLUB        = "\ue605";
    public static final String SIGN_BAR_GROUP       = "\ue60d";


    public static final String SIGN_PUBLIC_YES      = "\ue620";
    public static final String SIGN_PUBLIC_NO       = "\ue610";
    public static final String SIGN_INVITE          = "\ue603";

    public static final String SIGN_BET_WON         = "\ue607";
    public static final String SIGN_BET_LOST        = "\ue624";

    public static final String SIGN_RANK            = "\ue615";

    public static final String SIGN_ABOUT_OPEN      = "\ue621";
    public static final String SIGN_ABOUT_CLOSE     = "\ue625";

    public static final String SIGN_MENU_BETTING_POOL   = "\ue600";
    /**
     * Same character as SIGN_PERSON, so both draw the same icon.
     */
    public static final String SIGN_MENU_PROFILE        = "\ue601";
    public static final String SIGN_MENU_BILLING        = "\ue608";
    public static final String SIGN_MENU_HOME           = "\ue623";
    public static final String SIGN_MENU_SETTINGS       = "\ue617";
    public static final String SIGN_MENU_ABOUT          = "\ue611";
    public static final String SIGN_MENU_LOGOUT         = "\ue61b";

    public static final String SIGN_ORDERING_POPULARITY = "\ue638";
    public static final String SIGN_ORDERING_TIME       = "\ue639";




    private static Typeface mFont;

    public SellarenSigns(Context context) {
        super(context);
        // No edit-mode check here, so init also runs in the layout editor preview.
        init();
    }

    public SellarenSigns(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SellarenSigns(Context context, AttributeSet attrs, int defStyle) {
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
            mFont = TypeFaces.get(context, "sellaren_font2.ttf");
        }
        return mFont;
    }

    public static SpannableString getSign(Context context, String s) {
        SpannableString spanSigh = new SpannableString(s);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either end from taking on the icon
        // font.
        spanSigh.setSpan(new CustomTypefaceSpan(getTypefaceCustom(context)), 0, spanSigh.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanSigh;
    }

    public static SpannableStringBuilder appendSignToText(Context context, CharSequence sign, CharSequence... text) {

        SpannableStringBuilder sighBuilder = new SpannableStringBuilder();

        // A SpannableString is taken as already styled, for example a result of getSign, and is
        // appended unchanged; any other CharSequence, including a SpannableStringBuilder, is
        // wrapped and given the icon font over its whole length.
        if (!(sign instanceof SpannableString)) {
            SpannableString spanSigh = new SpannableString(sign);
            spanSigh.setSpan(new CustomTypefaceSpan(getTypefaceCustom(context)), 0, spanSigh.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sighBuilder.append(spanSigh);
        } else {
            sighBuilder.append(sign);
        }
        // The words follow the sign without the icon span, so they keep the view's own typeface:
        // appendSignToText(ctx, SIGN_LIKES, " ", "12") yields the icon followed by " 12" in the
        // surrounding typeface.
        for (CharSequence word : text) {
            sighBuilder.append(word);
        }

        return sighBuilder;
    }
}
