// Stand-in for ExoPlayer's cast extension (extension-cast, served at no version) together with the
// Cast receiver it drives: a local SimpleExoPlayer plays what loadItem is given. A session becomes
// available when a MediaRouter route matching CastContext.getMergedSelector() is selected, and
// unavailable when such a route is unselected.
package com.google.android.exoplayer2.ext.cast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

public class CastPlayer extends SimpleExoPlayer {
    private final MediaRouter mediaRouter;
    private SessionAvailabilityListener sessionAvailabilityListener;
    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (sessionAvailabilityListener != null) {
                sessionAvailabilityListener.onCastSessionAvailable();
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // The receiver stops when its session ends.
            stop();
            if (sessionAvailabilityListener != null) {
                sessionAvailabilityListener.onCastSessionUnavailable();
            }
        }
    };

    public interface SessionAvailabilityListener {
        void onCastSessionAvailable();

        void onCastSessionUnavailable();
    }

    // Must be created on the main thread (MediaRouter.getInstance requires it).
    public CastPlayer(CastContext castContext) {
        super(new SimpleExoPlayer.Builder(castContext.getContext()));
        mediaRouter = MediaRouter.getInstance(castContext.getContext());
        // The router only reports routes that match the selector.
        mediaRouter.addCallback(castContext.getMergedSelector(), routerCallback);
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    // Loads the item's content URL and starts buffering it at positionMs; playWhenReady is kept.
    public void loadItem(MediaQueueItem item, long positionMs) {
        // Returns nothing; ExoPlayer's CastPlayer.loadItem returns a PendingResult.
        setMediaItem(MediaItem.fromUri(item.getMedia().getContentId()), positionMs);
        prepare();
    }

    @Override
    public void release() {
        mediaRouter.removeCallback(routerCallback);
        super.release();
    }
}
