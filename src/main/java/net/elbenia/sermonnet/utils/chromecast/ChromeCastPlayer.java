/*
 * Bridges the app's player screen to a Cast receiver through ExoPlayer's CastPlayer. The
 * constructor finds the route button inside the given control view, sets up the CastPlayer, and
 * registers a MediaRouter callback with active discovery that shows or hides the button as routes
 * come and go. When a cast session opens, the current item is read from the CastInfoProvider,
 * built into a queue item and loaded at its position, and a one-second polling loop begins to
 * report playback position. When the session ends, polling stops and the listener is told.
 * setChromeCastPlayerCallbacks must be called before any route is selected or any session event
 * arrives, because those paths call the callbacks without a null check.
 */
package net.elbenia.sermonnet.utils.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

public class ChromeCastPlayer implements Player.EventListener, CastPlayer.SessionAvailabilityListener {
    public final static String TAG = "ChromeCastPlayer";
    /**
     * Created in initCastPlayer; this object listens to its player events and session
     * availability.
     */
    private CastPlayer castPlayer;
    private MediaRouteButton mMediaRouteButton;
    private CastInfoProvider mCastInfoProvider;
    private MediaRouter mMediaRouter;
    /**
     * Added and removed routes both recompute the button visibility, and a selected route passes
     * its display name on to the callbacks.
     */
    private MediaRouter.Callback mMediaRoterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            checkMediaRoutButtonVisibility(router);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            checkMediaRoutButtonVisibility(router);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            chromeCastPlayerCallbacks.onRouteSelected(route.getName());
        }
    };
    private ChromeCastPlayerCallbacks chromeCastPlayerCallbacks;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * this object, so the polling runnable runs on that thread.
     */
    private Handler seekbarHandler = new Handler();
    /**
     * Reschedules itself every 1000 ms until the handler is cleared in onCastSessionUnavailable or
     * release.
     * It reports position only while playing, not while paused or buffering.
     */
    private Runnable seekbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (castPlayer.getPlaybackState() == Player.STATE_READY && castPlayer.getPlayWhenReady())
                chromeCastPlayerCallbacks.onSeekBarChangeChromeCast(castPlayer.getCurrentPosition());
            seekbarHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Order matters here: the button is looked up before initMediaRouter, which sets its
     * visibility at once. The control view must contain a view with id mediaButton.
     */
    public ChromeCastPlayer(Context context, PlayerControlView playerControlView, CastInfoProvider castInfoProvider) {
        mCastInfoProvider = castInfoProvider;
        mMediaRouteButton = playerControlView.findViewById(R.id.mediaButton);
        CastContext castContext = CastContext.getSharedInstance(context);
        initCastPlayer(castContext);
        initMediaRouter(context, castContext);
        initRouteButtons(context);
    }

    public void setChromeCastPlayerCallbacks(ChromeCastPlayerCallbacks chromeCastPlayerCallbacks) {
        this.chromeCastPlayerCallbacks = chromeCastPlayerCallbacks;
    }

    private void initRouteButtons(Context context) {
        CastButtonFactory.setUpMediaRouteButton(context, mMediaRouteButton);
    }

    private void initCastPlayer(CastContext castContext) {
        castPlayer = new CastPlayer(castContext);
        castPlayer.addListener(this);
        castPlayer.setSessionAvailabilityListener(this);
    }

    private void initMediaRouter(Context context, CastContext castContext) {
        mMediaRouter = MediaRouter.getInstance(context);
        // The merged selector from CastContext limits the callbacks to Cast-capable routes, and
        // the discovery flag asks the router to scan actively so that add and remove events arrive
        // while the callback is registered.
        mMediaRouter.addCallback(castContext.getMergedSelector(), mMediaRoterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // Sets the visibility once at start, so the button is correct before any route event comes
        // in.
        this.checkMediaRoutButtonVisibility(mMediaRouter);
    }

    // The button is only shown when more than one route is available.
    private void checkMediaRoutButtonVisibility(MediaRouter router) {
        int visibility = (router.getRoutes().size() > 1) ? View.VISIBLE : View.GONE;
        mMediaRouteButton.setVisibility(visibility);
    }

    /**
     * Builds the queue item the receiver plays. AUDIO gets music-track metadata and an unknown
     * audio MIME type. Every other value, including a null media type, gets movie metadata and an
     * unknown video MIME type. The item is always sent as a buffered stream with the URL as its
     * content.
     */
    private MediaQueueItem buildMediaQueueItem(CastInfo castInfo) {
        MediaMetadata movieMetadata;
        String mimeType;
        if (castInfo.getMediaType() == MediaPlayerFragment.MediaType.AUDIO) {
            movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            mimeType = MimeTypes.AUDIO_UNKNOWN;
        } else {
            movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mimeType = MimeTypes.VIDEO_UNKNOWN;
        }

        String movieThumb = castInfo.getArtwork();

        // The artwork string is parsed as a URI and attached as the only image, and the title goes
        // into the standard title key.
        movieMetadata.addImage(new WebImage(Uri.parse(movieThumb)));
        movieMetadata.putString(MediaMetadata.KEY_TITLE, castInfo.getTitle());
        MediaInfo mediaInfo =
                new MediaInfo.Builder(castInfo.getUrl())
                        .setContentType(mimeType)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(movieMetadata)
                        .build();
        return new MediaQueueItem.Builder(mediaInfo).build();
    }

    public CastPlayer getPlayer() {
        return castPlayer;
    }

    /**
     * Stops polling first so the runnable never reads a released player, then releases the player,
     * and finally unregisters the router callback so route events no longer change the button.
     */
    public void release() {
        seekbarHandler.removeCallbacksAndMessages(null);
        castPlayer.release();
        mMediaRouter.removeCallback(mMediaRoterCallback);
    }

    /**
     * Loads the provider's current item again at its stored position and starts playback. Unlike
     * onCastSessionAvailable, it posts no new polling runnable.
     */
    public void reloadVideo() {
        CastInfo castInfo = mCastInfoProvider.getCurrentCastInfo();
        castPlayer.loadItem(buildMediaQueueItem(castInfo), castInfo.getPosition());
        castPlayer.setPlayWhenReady(true);
    }

    @Override
    public void onCastSessionAvailable() {
        // Runs when a cast session connects. It loads whatever the provider reports at that
        // moment, without setting playWhenReady.
        CastInfo castInfo = mCastInfoProvider.getCurrentCastInfo();
        castPlayer.loadItem(buildMediaQueueItem(castInfo), castInfo.getPosition());

        /* Lets notify about player progress with 1 sec delay */
        seekbarHandler.postDelayed(seekbarRunnable, 1000);
    }

    @Override
    public void onCastSessionUnavailable() {
        // Clears every pending post on the handler, which ends the self-rescheduling position loop
        // before the listener is told that casting stopped.
        seekbarHandler.removeCallbacksAndMessages(null);
        chromeCastPlayerCallbacks.onCastStop();
    }

    /**
     * The Player.EventListener methods from here to the end have empty bodies, so player events
     * other than the polled position are not acted on.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
