package net.elbenia.sermonnet.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the assets; each path is read once and then served from the cache.
 */
public class FontManager {
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public static Typeface get(Context context, String assetPath) {
        Typeface typeface = fonts.get(assetPath);
        // Only the first call for a path reads the asset; later calls return the same Typeface
        // whatever context they pass.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            fonts.put(assetPath, typeface);
        }
        return typeface;
    }
}
