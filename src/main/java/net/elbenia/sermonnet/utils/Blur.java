package net.elbenia.sermonnet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Makes blurred background drawables from artwork: the image is scaled down, then box-blurred.
 */
public class Blur {
    private static final int MAX_SIDE = 160;
    private static final int RADIUS = 6;
    private static final int PASSES = 3;

    public static Drawable blur(Drawable drawable, Context context) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return blur(((BitmapDrawable) drawable).getBitmap(), context);
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : MAX_SIDE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : MAX_SIDE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return blur(bitmap, context);
    }

    public static Drawable blur(Bitmap bitmap, Context context) {
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int i = 0; i < PASSES; i++) {
            boxBlur(pixels, buffer, width, height, 1, width);   // rows
            boxBlur(buffer, pixels, height, width, width, 1);   // columns
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(context.getResources(), blurred);
    }

    /**
     * Averages each pixel with its RADIUS neighbours on both sides along one direction. Each of the
     * count lines has length pixels, step apart inside a line and lineStep apart between lines;
     * the edges are clamped.
     */
    private static void boxBlur(int[] in, int[] out, int length, int count, int step, int lineStep) {
        int window = RADIUS * 2 + 1;
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
                int add = in[start + clamp(i + RADIUS + 1, length) * step];
                int drop = in[start + clamp(i - RADIUS, length) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
