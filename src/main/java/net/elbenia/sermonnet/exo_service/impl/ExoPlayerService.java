/*
 * Runs ExoPlayer playback inside an Android service that clients bind to in the same process
 * through PlayerBinder. It keeps a status string, a media session and a foreground notification in
 * step with the player. Requests arrive three ways: direct calls such as play(url, ...) and
 * playOrPause from a bound client, intents from notification buttons handled in onStartCommand,
 * and media-session transport callbacks. All of them end in play, pause, resume or stop. Player
 * state changes come back through onPlayerStateChanged, which rewrites status, refreshes the
 * notification and forwards the status to the registered callback. Audio focus is requested before
 * playback and abandoned on pause and stop, and focus changes can pause, stop or duck the player.
 */
package net.elbenia.sermonnet.exo_service.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.TimeUnit;

import net.elbenia.sermonnet.exo_service.interfaces.IPlayerService;
import net.elbenia.sermonnet.exo_service.interfaces.SimplePlayerStateCallback;
import net.elbenia.sermonnet.exo_service.utils.ExoUtils;

public class ExoPlayerService extends Service implements IPlayerService, AudioManager.OnAudioFocusChangeListener, Player.EventListener
{
    /**
     * Intent actions sent by the notification buttons; onStartCommand compares them
     * case-insensitively.
     */
    public static final String ACTION_PLAY =                 "com.github.brozzz.player.ACTION_PLAY";
    public static final String ACTION_PAUSE =               "com.github.brozzz.player.ACTION_PAUSE";
    public static final String ACTION_STOP =                "com.github.brozzz.player.ACTION_STOP";

    /**
     * Last status derived from ExoPlayer's state in onPlayerStateChanged. It starts idle, and
     * isPlaying, onUnbind and the notification all read it.
     */
    private String status= ExoUtils.IDLE;
    private String title ="";

    public SimpleExoPlayer exoPlayer;
    private AudioManager audioManager;

    public MediaSessionCompat mediaSession;
    /**
     * Controller side of the session; calling play, pause or stop on it reaches
     * mediasSessionCallback below, so notification intents take the same path as media buttons.
     */
    private MediaControllerCompat.TransportControls transportControls;
    private SimplePlayerStateCallback simplePlayerStateCallback;

    private PlayerNotificationManager notificationManager;
    /**
     * Routes media-session commands to the service methods; onPlay goes through resume, so it does
     * nothing until init has loaded a URL.
     */
    private MediaSessionCompat.Callback mediasSessionCallback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onPause()
        {
            super.onPause();
            pause();
        }

        @Override
        public void onStop()
        {
            super.onStop();
            stop();
            // Stopping leaves the player idle, and the idle state posts no notification, so the
            // existing one has to be removed here.
            notificationManager.cancelNotify();
        }

        @Override
        public void onPlay()
        {
            super.onPlay();
            resume();
        }

    };

    private final IBinder playerBind = new PlayerBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return playerBind;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // The bound client's callback is dropped on unbind. The notification is removed only when
        // nothing is loaded, so loaded media keeps its foreground notification after the client
        // leaves.
        simplePlayerStateCallback = null;
        if(status.equals(ExoUtils.IDLE)){
            notificationManager.cancelNotify();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = new PlayerNotificationManager(this);

        // The session is set up before the player and its listener, since any notification built
        // from a state change reads the session token.
        initMediaSession();
        exoPlayer = createExoPlayer();
        exoPlayer.addListener(this);

    }

    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        mediaSession.setCallback(mediasSessionCallback);
     }

    /**
     * Builds the player with an adaptive track selector, the default load control and its own
     * bandwidth meter.
     */
    private SimpleExoPlayer createExoPlayer()
    {
        // 1. Create a default TrackSelector
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getApplicationContext());
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create the player
        return new SimpleExoPlayer.Builder(getApplicationContext(), renderersFactory).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(bandwidthMeter).build();
    }

    @Override
    public void setNotificationBundle (Bundle bundle) {
        notificationManager.initActivityIntent(bundle);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Intents without an action are ignored, and START_NOT_STICKY keeps the system from
        // recreating the service for them if it is killed.
        if (TextUtils.isEmpty(action))
        {
            return START_NOT_STICKY;
        }

        // Every notification action first needs audio focus; if the request is refused, the player
        // is stopped and the action is dropped.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            stop();
            return START_NOT_STICKY;
        }


        // ACTION_PLAY goes through the session callback to resume, which plays only when a URL is
        // loaded.
        if (action.equalsIgnoreCase(ACTION_PLAY))
        {
            transportControls.play();
        }
        else if (action.equalsIgnoreCase(ACTION_PAUSE))
        {
            // A pause request from the notification while stopped (the player is idle then) becomes a
            // stop, which also cancels the notification.
            if(ExoUtils.IDLE.equals(status))
            {
                transportControls.stop();
            }else
            {
                transportControls.pause();
            }

        }else if (action.equalsIgnoreCase(ACTION_STOP))
        {
            // Stop from the notification only pauses, which keeps the loaded media so it can
            // resume; it then leaves the foreground and removes the notification.
            pause();
            notificationManager.cancelNotify();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task from recents ends the service, and onDestroy then pauses and
        // releases the player and session.
        super.onTaskRemoved(rootIntent);

        // release resources
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        // Pause abandons audio focus before the player is released, so no focus callback reaches a
        // released player. Its state change posts the notification again, so it is cancelled after.
        pause();
        notificationManager.cancelNotify();
        exoPlayer.release();
        exoPlayer.removeListener(this);
        mediaSession.release();

        super.onDestroy();
    }


    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Regaining focus restores the volume to 0.8 and resumes. Permanent loss stops the player.
        // A transient loss pauses only if playback was requested. A duckable loss drops the volume
        // to 0.1 while playing and leaves it there until focus returns.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                exoPlayer.setVolume(0.8f);
                resume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (exoPlayer.getPlayWhenReady()) pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (exoPlayer.getPlayWhenReady()) exoPlayer.setVolume(0.1f);
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Maps ExoPlayer states to status strings; a ready player becomes PLAYING or PAUSED
        // depending on playWhenReady, so ready with playWhenReady false gives PAUSED.
        switch (playbackState) {

            case Player.STATE_BUFFERING:
                status = ExoUtils.LOADING;
                break;
            case Player.STATE_READY:
                status = (playWhenReady) ? ExoUtils.PLAYING : ExoUtils.PAUSED;
                break;

            case Player.STATE_ENDED:
                status = ExoUtils.ENDED;
                break;
            case Player.STATE_IDLE:
                status = ExoUtils.IDLE;
                break;

            default:
                status = ExoUtils.IDLE;
                break;
        }

        // Status must be set before this call, since startNotify reads it back through
        // getPlaybackStatus to pick the play or pause button; the idle state leaves the
        // notification as it is.
        if(!status.equals(ExoUtils.IDLE))
        {
            notificationManager.startNotify(status);
        }

        if (simplePlayerStateCallback != null)
            simplePlayerStateCallback.onPlayerStateChanged(status);
    }



    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSeekProcessed() {

    }

    private MediaSource buildMediaSource(Uri uri)
    {
        String userAgent = Util.getUserAgent(getApplicationContext(), "VideoPlanet");

        // The media type is picked from the last path segment: a segment containing mp3 or mp4
        // plays progressively, one containing m3u8 plays as HLS, and anything else is treated as a
        // DASH manifest, so .../talk.mp3 gives a progressive source.
        if(uri.getLastPathSegment().contains("mp3") || uri.getLastPathSegment().contains("mp4"))
        {
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
            return  new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        if(uri.getLastPathSegment().contains("m3u8"))
        {
           return new HlsMediaSource.Factory(new DefaultHttpDataSourceFactory(userAgent)).createMediaSource(uri);
        }
        else
        {
            // This is the MediaSource representing the media to be played.
            DefaultDashChunkSource.Factory ds = new DefaultDashChunkSource.Factory(new DefaultHttpDataSourceFactory("ua", new DefaultBandwidthMeter()));
            // DASH segments and the manifest are fetched through separate HTTP data source
            // factories with different user agents.
            DefaultHttpDataSourceFactory manifestDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);

           return new DashMediaSource.Factory(ds, manifestDataSourceFactory).createMediaSource(uri);
        }
    }



    @Override
    public String getPlaybackStatus()
    {
        return status;
    }

    @Override
    public String getVideoTitle()
    {
        return title;
    }

    public void play()
    {
        // A finished item is rewound to the start, so play replays it instead of staying at the
        // end.
        if(ExoUtils.ENDED.equals(status))
        {
            exoPlayer.seekTo(0);
        }

        // Focus is requested without checking the result, and playWhenReady starts playback as
        // soon as the player is ready.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause()
    {
        // Only clears playWhenReady, so the media stays prepared at its position; giving up focus
        // means no focus callbacks arrive until the next request.
        exoPlayer.setPlayWhenReady(false);
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public String getCurrentUrl() {
        return streamUrl;
    }

    private String streamUrl;


    /**
     * Used by the session's play command and by focus regain; with no URL yet nothing is prepared,
     * so it does nothing.
     */
    public void resume()
    {
        if(streamUrl!=null) {
            play();
        }
    }

    @Override
    public void stop()
    {
        // ExoPlayer's stop takes the player to the idle state, which onPlayerStateChanged reports
        // as IDLE without posting a notification.
        exoPlayer.stop();
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Replaces whatever was loaded with a new source and starts it. Start and end are seconds, and
     * clipping applies only when end is positive, so end 0 plays the whole item and ignores start.
     * For example, start 30 and end 90 give a clip from 30,000,000 to 90,000,000 microseconds.
     */
    public void init(String url, String t, int start, int end)
    {
        streamUrl = url;
        title = t;

        MediaSource videoSource = buildMediaSource(Uri.parse(url));

        if (end > 0)
        {
            videoSource = new ClippingMediaSource(videoSource, TimeUnit.SECONDS.toMicros(start), TimeUnit.SECONDS.toMicros(end));
        }

        exoPlayer.prepare(videoSource);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void play(String url, String t, int start, int end)
    {
        // For the same URL it only resumes when not already playing, keeping the position and
        // ignoring the new title, start and end; a different URL, or none loaded yet, is prepared
        // afresh by init.
        if(streamUrl != null && streamUrl.equals(url) )
        {
            if (!status.equals(ExoUtils.PLAYING))
            play();
        }
        else
        {
            init(url,t,start, end);
        }
    }

    @Override
    public void playOrPause(String url, String t, int start, int end)
    {
        // Toggles for the loaded URL; a new URL always starts playing rather than toggling.
        if(streamUrl != null && streamUrl.equals(url))
        {
            if (status.equals(ExoUtils.PLAYING))
            {
                pause();
            }
            else
            {
                play();
            }
        }
        else
        {
            init(url,t,start,end);
        }
    }

    @Override
    public boolean isPlaying()
    {
        return status.equals(ExoUtils.PLAYING);
    }

    @Override
    public void setPlayerStateListener(SimplePlayerStateCallback listener)
    {
        simplePlayerStateCallback = listener;
    }

    @Override
    public MediaSessionCompat getMediaSession()
    {
        return mediaSession;
    }

    @Override
    public SimpleExoPlayer getExoPlayer()
    {
        return exoPlayer;
    }

    /**
     * Playback errors go only to the callback, if one is set; the notification is not touched
     * here.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (simplePlayerStateCallback != null)
            simplePlayerStateCallback.onError(error);
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    /**
     * Local binder that hands out the service instance itself, so clients must run in the same
     * process.
     */
    protected class PlayerBinder extends Binder {

        ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

}
