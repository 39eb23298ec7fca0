package com.sellaren.view.fonted;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Fonts from the assets folder, each created once and kept for the life of the process, because
 * Typeface.createFromAsset makes a new typeface on every call.
 */
public class TypeFaces {
    private static final HashMap<String, Typeface> mCache = new HashMap<String, Typeface>();

    /**
     * @param assetName File name in the assets folder, e.g. "RobotoCondensed-Light_0.ttf"
     * @return The typeface loaded from that asset; a missing asset throws
     */
    public static synchronized Typeface get(Context context, String assetName) {
        Typeface typeface = mCache.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            mCache.put(assetName, typeface);
        }
        return typeface;
    }
}
