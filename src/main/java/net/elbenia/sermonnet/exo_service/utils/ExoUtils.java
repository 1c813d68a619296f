/*
 * Holds the playback status strings and a PlaybackStatus annotation that limits annotated String
 * values to these seven constants.
 */
package net.elbenia.sermonnet.exo_service.utils;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class ExoUtils {
    public static final String ERROR = "PlaybackStatus_ERROR";
    public static final String STOPPED = "PlaybackStatus_STOPPED";
    public static final String PAUSED = "PlaybackStatus_PAUSED";
    public static final String PLAYING = "PlaybackStatus_PLAYING";
    public static final String ENDED = "PlaybackStatus_ENDED";
    public static final String IDLE = "PlaybackStatus_IDLE";
    public static final String LOADING = "PlaybackStatus_LOADING";

    /**
     * SOURCE retention means lint checks this at build time only; nothing remains at runtime to
     * enforce it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PLAYING, PAUSED, ENDED, IDLE, ERROR, LOADING, STOPPED})
    public @interface PlaybackStatus {}
}
