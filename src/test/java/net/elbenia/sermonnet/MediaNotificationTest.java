/*
 * Drives playback through the player's notification instead of the screen. SessionRelay shadows
 * MediaController.TransportControls so that play, pause and stop invoke MediaSession's private
 * dispatch methods on the session stored in its static field, which the test fills from the
 * service first. The test starts audio for an episode, hands each notification button's intent
 * straight to the service's onStartCommand, and passes the content intent to MainActivity through
 * onNewIntent. After each step it checks the playback status, the notification and the fragment
 * stack.
 */
package net.elbenia.sermonnet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;

import net.elbenia.sermonnet.exo_service.impl.ExoPlayerService;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = MediaNotificationTest.SessionRelay.class)
public class MediaNotificationTest extends PlayerTestCase {
    /** The system's part, which Robolectric lacks: a controller's transport calls reach the session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class SessionRelay {
        /**
         * Static because shadow instances are created by Robolectric. dispatch invokes on it, so
         * it must be set before any transport call.
         */
        static MediaSession session;

        @Implementation
        protected void play() throws Exception {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() throws Exception {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() throws Exception {
            dispatch("dispatchStop");
        }

        private static void dispatch(String name) throws Exception {
            // dispatchPlay, dispatchPause and dispatchStop are private MediaSession methods taking
            // the caller's RemoteUserInfo. The info built here names the app's own package, pid
            // and uid.
            Method method = MediaSession.class.getDeclaredMethod(name, MediaSessionManager.RemoteUserInfo.class);
            method.setAccessible(true);
            method.invoke(session, new MediaSessionManager.RemoteUserInfo("net.elbenia.sermonnet", Process.myPid(), Process.myUid()));
        }
    }

    /** J21: the player's notification pauses, resumes and stops playback, and its tap brings back the episode and player. */
    @Test
    public void notificationPausesPlaysStopsAndReopensThePlayer() throws Exception {
        // Taken from the service before the app starts playing, so transport calls made during the
        // test reach this session.
        SessionRelay.session = (MediaSession) service.getMediaSession().getMediaSession();
        MainActivity main = launch();
        openEpisode(main, 1001, 501, "Saved by Grace");
        main.findViewById(R.id.audioBtn).performClick();
        waitForStatus("PLAYING");
        assertEquals("Saved by Grace", notification().extras.getString(Notification.EXTRA_TEXT));
        // Action 0 toggles with the state: while playing its intent is ACTION_PAUSE, and later,
        // while paused, it is ACTION_PLAY.
        tap(notification().actions[0].actionIntent, ExoPlayerService.ACTION_PAUSE);
        waitForStatus("PAUSED");

        // From the home page, a tap on the notification brings back the episode and its player, still paused.
        main.onBackPressed();
        // Two backs leave the player and the episode page.
        main.onBackPressed();
        waitFor("the home page", () -> texts(main).contains("Sunday Sermons"));
        notification().contentIntent.send();
        // MainActivity is singleTop and on top: the system hands it the intent through onNewIntent.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, shadowOf(main).getNextStartedActivity());
        waitFor("the player", () -> shown(main) instanceof MediaPlayerFragment);
        // Both screens come back as back-stack entries, with the episode page under the player,
        // which the final back confirms.
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
        // The wait leaves time for playback to resume if the reopen started it, so PAUSED
        // afterwards shows it did not.
        idle(1500);
        assertEquals("PlaybackStatus_PAUSED", service.getPlaybackStatus());

        tap(notification().actions[0].actionIntent, ExoPlayerService.ACTION_PLAY);
        waitForStatus("PLAYING");
        // Action 1 is stop, which leaves the status PAUSED and removes the notification.
        tap(notification().actions[1].actionIntent, ExoPlayerService.ACTION_STOP);
        waitForStatus("PAUSED");
        assertTrue(notifications().isEmpty());

        main.onBackPressed();
        waitFor("the episode page", () -> shown(main) instanceof EpisodeFragment);
        assertEquals(1001, ((EpisodeFragment) shown(main)).getEpisodeId());
    }

    /**
     * Fails unless exactly one notification is posted, then returns it.
     */
    private Notification notification() {
        List<Notification> all = notifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Sends a notification button's intent; the test delivers it to the service as the system would. */
    private void tap(PendingIntent action, String expected) throws Exception {
        // The pending intent must target a service with the expected action. onStartCommand is
        // then called directly with no flags and start id 1.
        Intent started = shadowOf(action).getSavedIntent();
        assertTrue(shadowOf(action).isServiceIntent());
        assertEquals(expected, started.getAction());
        service.onStartCommand(started, 0, 1);
    }
}
