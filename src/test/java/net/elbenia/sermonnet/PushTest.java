/*
 * Builds Firebase messages by hand and feeds them to the listener service, which must post one
 * notification per message id. Each notification's content intent is then sent, and MainActivity
 * is built from the activity intent Robolectric records, to check that the right episode opens.
 * The second test calls onNewToken and reads what the test server recorded for that token and what
 * was stored in the default preferences.
 */
package net.elbenia.sermonnet;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.utils.services.SermonFCMListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firebase messages become notifications that open their episode; new tokens reach the server. */
public class PushTest extends AppTestCase {

    /**
     * The "id" value is the notification id the test looks up later, e.g. push("7", ...) is read
     * back with getNotification(7).
     */
    private static RemoteMessage push(String id, long episodeId, String title) {
        Bundle data = new Bundle();
        data.putString("title", "New sermon");
        data.putString("text", title + " is online");
        data.putString("type", "push_new_episode");
        // The episode JSON carries the episode, playlist and studio ids the notification has to
        // open.
        data.putString("episode", "{\"id\":" + episodeId + ",\"playlistId\":501,\"studioId\":112590,\"title\":\"" + title + "\"}");
        data.putString("id", id);
        return new RemoteMessage(data);
    }

    @Test
    public void eachPushBecomesANotificationThatOpensItsOwnEpisode() throws Exception {
        SermonFCMListenerService service = Robolectric.buildService(SermonFCMListenerService.class).create().get();
        service.onMessageReceived(push("7", 1001, "Saved by Grace"));
        service.onMessageReceived(push("8", 1002, "Walking by Faith"));

        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification first = shadowOf(notifications).getNotification(7);
        assertEquals("New sermon", shadowOf(first).getContentTitle());
        assertEquals("Saved by Grace is online", shadowOf(first).getContentText());
        assertEquals(R.drawable.push_notification_new_episode, first.getSmallIcon().getResId());

        // Tapped in reverse order, each opens its own episode.
        open(shadowOf(notifications).getNotification(8), 1002, "Trusting God when the road is unclear.");
        open(first, 1001, "Guest Speaker Anna Cole");
    }

    private void open(Notification notification, long episodeId, String text) throws Exception {
        // Sending the PendingIntent makes Robolectric record the activity start instead of
        // launching it.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // On a device the activity is drawn, with the toolbar menu the episode page shares through,
        // before a server answers; here the loopback server is faster, so the app's background
        // tasks (one serial queue) wait until the activity is shown.
        CountDownLatch network = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // While the task queue is blocked, the activity gets time to be created and shown before
        // any server answer can arrive.
        idle(100);
        // Releasing the latch frees the queue, so the app's queued fetches run.
        network.countDown();
        waitFor("the episode page", () -> shown(main) instanceof EpisodeFragment && shown(main).getView() != null
                && texts(shown(main).getView()).contains(text));
        assertEquals(episodeId, ((EpisodeFragment) shown(main)).getEpisodeId());
        // The episode page is opened as the root screen, not pushed onto the back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void newTokenIsSentWithThePushSetting() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With the push setting off, both push flags the service sends are expected as "0".
        settings.edit().putBoolean("settings_push", false).apply();
        Robolectric.buildService(SermonFCMListenerService.class).create().get().onNewToken("fcm:A1+b/c=");

        // The test server files registrations under their token, so the token is the key to the
        // recorded form fields.
        Map<String, String> device = server.devices.get("fcm:A1+b/c=");
        assertEquals("android", device.get("device[platform]"));
        assertEquals("112590", device.get("device[studioId]"));
        assertEquals(TimeZone.getDefault().getID(), device.get("settings[timezone]"));
        assertEquals("0", device.get("settings[isOnAirPushOn]"));
        assertEquals("0", device.get("settings[isSubscriptionUpdatesPushOn]"));
        assertEquals("fcm:A1+b/c=", settings.getString("fcm_token", null));
        // The token counts as registered only once it has been stored and the sent flag set.
        assertTrue(settings.getBoolean("SENT_TOKEN_TO_SERVER", false));
    }
}
