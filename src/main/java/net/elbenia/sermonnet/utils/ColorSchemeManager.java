package net.elbenia.sermonnet.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Picks the colour scheme from artwork, and styles views for the light toolbar.
 */
public class ColorSchemeManager {
    private static final int SAMPLES = 20;
    private static final int DARK_THRESHOLD = 128;

    /**
     * True when the average perceived luminance (0..255) of a grid of sampled pixels is below the
     * threshold, so the screen uses white text and the *_for_dark drawables.
     */
    public static boolean isDark(Bitmap bitmap) {
        // The step is at least 1, so a bitmap smaller than SAMPLES in a direction is sampled at
        // every pixel there. A 1000 px wide bitmap gives step 50 and samples x = 25, 75, ... 975,
        // which is 20 columns.
        int stepX = Math.max(1, bitmap.getWidth() / SAMPLES);
        int stepY = Math.max(1, bitmap.getHeight() / SAMPLES);
        long sum = 0;
        int count = 0;
        for (int y = stepY / 2; y < bitmap.getHeight(); y += stepY) {
            for (int x = stepX / 2; x < bitmap.getWidth(); x += stepX) {
                int p = bitmap.getPixel(x, y);
                // These are the 0.299/0.587/0.114 luminance weights scaled by 1000 to stay in
                // integers. White gives 255 and pure red gives 76.
                sum += (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
                count++;
            }
        }
        // A bitmap with zero width or height gives no samples, so it counts as light and the
        // division never runs.
        return count > 0 && sum / count < DARK_THRESHOLD;
    }

    /**
     * Black query text and icons with a grey hint, to match the light toolbar.
     */
    public static void customizeSearchView(SearchView searchView) {
        tint(searchView);
    }

    /**
     * Only leaf text and image views are tinted, and groups are walked all the way down, so nested
     * icons get the black filter too.
     */
    private static void tint(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.BLACK);
            ((TextView) view).setHintTextColor(Color.GRAY);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(Color.BLACK);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tint(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
