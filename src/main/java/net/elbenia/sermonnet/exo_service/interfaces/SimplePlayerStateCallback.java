/*
 * Receives player state changes as strings, and playback errors as ExoPlayer exceptions.
 */
package net.elbenia.sermonnet.exo_service.interfaces;

import com.google.android.exoplayer2.ExoPlaybackException;

public interface SimplePlayerStateCallback {
    void onPlayerStateChanged(String state);
    void onError(ExoPlaybackException e);
}
