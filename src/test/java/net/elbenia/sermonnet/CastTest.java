/*
 * Starts an episode playing on the phone, then registers a MediaRouteProvider that publishes one
 * Cast route. It checks that the Cast button appears and that selecting the route hands playback
 * to a separate player loaded with the episode's audio, while the phone's player pauses. Selecting
 * the default route afterwards must give the controls back to the phone's player and show the
 * video view again.
 */
package net.elbenia.sermonnet;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.gms.cast.framework.CastContext;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CastTest extends PlayerTestCase {
    /** J23: a Cast device appearing shows the Cast button; selecting it loads the episode there; the phone route brings it back. */
    @Test
    public void castDeviceTakesOverAndGivesBackPlayback() {
        MainActivity main = launch();
        openEpisode(main, 1001, 501, "Saved by Grace");
        main.findViewById(R.id.audioBtn).performClick();
        waitForStatus("PLAYING");
        View castButton = main.findViewById(R.id.mediaButton);
        // While no Cast route exists, the media route button stays hidden.
        assertEquals(View.GONE, castButton.getVisibility());

        MediaRouter router = MediaRouter.getInstance(main);
        router.addProvider(castDevice(main, "Living Room TV"));
        waitFor("the Cast button", () -> castButton.getVisibility() == View.VISIBLE);
        // Picks the registered route by its name; get() fails the test if the router never listed
        // it.
        router.getRoutes().stream().filter(route -> route.getName().equals("Living Room TV")).findFirst().get().select();
        idle(300);
        PlayerControlView controls = main.findViewById(R.id.chromecast_controll_view);
        Player cast = controls.getPlayer();
        // The cast controls must drive a player other than the service's own, loaded with the
        // episode's audio file URL. The phone's player must stop wanting to play.
        assertNotSame(service.getExoPlayer(), cast);
        assertEquals(file("sermon.mp3"), cast.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(texts(main).contains("Now playing on Living Room TV"));
        assertFalse(service.getExoPlayer().getPlayWhenReady());

        // Going back to the default route puts the service's player back into the controls and
        // removes the cast banner.
        router.getDefaultRoute().select();
        idle(300);
        assertSame(service.getExoPlayer(), controls.getPlayer());
        assertFalse(texts(main).contains("Now playing on Living Room TV"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_view).getVisibility());
    }

    /** A device publishing one route of the Cast category, as a Cast device nearby does. */
    private static MediaRouteProvider castDevice(Context context, String name) {
        // An empty anonymous subclass is enough, since only the descriptor it publishes is used.
        MediaRouteProvider provider = new MediaRouteProvider(context) {
        };
        IntentFilter cast = new IntentFilter();
        // Copies the control categories from the Cast framework's merged selector. The router then
        // matches this route to that selector, which is what makes the Cast button visible.
        for (String category : CastContext.getSharedInstance(context).getMergedSelector().getControlCategories()) {
            cast.addCategory(category);
        }
        // Marking the route as remote playback and enabled makes it selectable; "tv" is its route
        // id.
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(
                new MediaRouteDescriptor.Builder("tv", name).addControlFilter(cast)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).setEnabled(true).build()).build());
        return provider;
    }
}
