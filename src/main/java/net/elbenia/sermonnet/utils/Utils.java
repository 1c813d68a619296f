package net.elbenia.sermonnet.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

import net.elbenia.sermonnet.api.API;

public class Utils {
    /**
     * How far, in degrees, the device may lean from an upright or sideways hold.
     */
    private static final int ORIENTATION_TOLERANCE = 20;

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Counts one view of an episode's media ("AUDIO", "VIDEO", "LIVE" or "pdf") on the server, in
     * the background; the answer is not used.
     */
    public static void incrementMediaStats(final String type, final long episodeId) {
        // Runs on AsyncTask's shared serial executor, so it queues behind other AsyncTask work.
        // The server's response is dropped.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                API.execute(API.HttpMethod.GET, API.Query.INCREMENT_MEDIA_STATS.format(),
                        "postingId", String.valueOf(episodeId), "type", type);
            }
        });
    }

    public static void setTintColor(MenuItem item, Drawable icon, int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same icon resource.
        Drawable tinted = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(tinted, color);
        item.setIcon(tinted);
    }

    /**
     * Degrees as OrientationEventListener reports them; -1 (unknown) is neither portrait nor
     * landscape.
     */
    public static boolean isPortrait(int degrees) {
        // With a tolerance of 20, the ranges 0..20, 340..359 and 160..200 count as portrait. The
        // degrees >= 0 check keeps -1 out.
        return degrees >= 0 && (degrees <= ORIENTATION_TOLERANCE || degrees >= 360 - ORIENTATION_TOLERANCE
                || Math.abs(degrees - 180) <= ORIENTATION_TOLERANCE);
    }

    public static boolean isLandscape(int degrees) {
        // 70..110 and 250..290 count as landscape. -1 is far from both, so it needs no guard.
        return Math.abs(degrees - 90) <= ORIENTATION_TOLERANCE || Math.abs(degrees - 270) <= ORIENTATION_TOLERANCE;
    }
}
