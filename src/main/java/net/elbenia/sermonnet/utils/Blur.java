package net.elbenia.sermonnet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Makes blurred background drawables from artwork: the image is scaled down to a few dozen pixels
 * and the drawable stretches it back with filtering, which smooths away its detail.
 */
public class Blur {
    private static final int SMALL_SIDE = 24;

    // The callers pass bitmap resources (about, background_list).
    public static Drawable blur(Drawable drawable, Context context) {
        // Only a BitmapDrawable is accepted here.
        return blur(((BitmapDrawable) drawable).getBitmap(), context);
    }

    public static Drawable blur(Bitmap bitmap, Context context) {
        // A 480x320 image gives 24/480 = 0.05, so the result is 24x16. The cap at 1 keeps images
        // under 24 px from being enlarged.
        float scale = Math.min(1f, (float) SMALL_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // The floor of 1 keeps a thin side from rounding to 0: 1000x10 gives 10 * 0.024 = 0.24,
        // which becomes 1.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        BitmapDrawable blurred = new BitmapDrawable(context.getResources(), small);
        // Filtering makes the stretched bitmap smooth instead of blocky.
        blurred.setFilterBitmap(true);
        return blurred;
    }
}
