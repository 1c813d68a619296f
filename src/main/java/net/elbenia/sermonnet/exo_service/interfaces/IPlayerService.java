/*
 * Playback service contract: play, toggle, pause or stop a titled URL between start and end
 * values, report state to a SimplePlayerStateCallback, expose the SimpleExoPlayer and
 * MediaSessionCompat, and control foreground notification status; ContextWrapperProvider adds
 * Context and Resources.
 */
package net.elbenia.sermonnet.exo_service.interfaces;

import android.app.Notification;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;

public interface IPlayerService extends ContextWrapperProvider {

    void setPlayerStateListener(SimplePlayerStateCallback listener);

    void play(String url, String title, int start, int end);

    void playOrPause(String url, String title, int start, int end);

    void stop();

    void pause();

    boolean isPlaying();

    SimpleExoPlayer getExoPlayer();

    MediaSessionCompat getMediaSession();

    String getCurrentUrl();

    String getVideoTitle();

    String getPlaybackStatus();

    void setNotificationBundle(Bundle bundle);

    void stopForeground(boolean removeNotification);

    void startForeground(int notificationId, Notification notification);
}
