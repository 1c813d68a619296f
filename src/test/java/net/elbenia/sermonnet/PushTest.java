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

    @Test
    public void pushBecomesNotificationThatOpensItsEpisode() {
        SermonFCMListenerService service = Robolectric.buildService(SermonFCMListenerService.class).create().get();
        Bundle data = new Bundle();
        data.putString("title", "New sermon");
        data.putString("text", "Saved by Grace is online");
        data.putString("type", "push_new_episode");
        data.putString("episode", "{\"id\":1001,\"playlistId\":501,\"studioId\":112590,\"title\":\"Saved by Grace\"}");
        data.putString("id", "7");
        service.onMessageReceived(new RemoteMessage(data));

        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("New sermon", shadowOf(notification).getContentTitle());
        assertEquals("Saved by Grace is online", shadowOf(notification).getContentText());
        assertEquals(R.drawable.push_notification_new_episode, notification.getSmallIcon().getResId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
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
        idle(100);
        network.countDown();
        waitFor("the episode page", () -> shown(main) instanceof EpisodeFragment && shown(main).getView() != null
                && texts(shown(main).getView()).contains("Guest Speaker Anna Cole"));
        assertEquals(1001, ((EpisodeFragment) shown(main)).getEpisodeId());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void newTokenIsSentWithThePushSetting() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        settings.edit().putBoolean("settings_push", false).apply();
        Robolectric.buildService(SermonFCMListenerService.class).create().get().onNewToken("fcm:A1+b/c=");

        Map<String, String> device = server.devices.get("fcm:A1+b/c=");
        assertEquals("android", device.get("device[platform]"));
        assertEquals("112590", device.get("device[studioId]"));
        assertEquals(TimeZone.getDefault().getID(), device.get("settings[timezone]"));
        assertEquals("0", device.get("settings[isOnAirPushOn]"));
        assertEquals("0", device.get("settings[isSubscriptionUpdatesPushOn]"));
        assertEquals("fcm:A1+b/c=", settings.getString("fcm_token", null));
        assertTrue(settings.getBoolean("SENT_TOKEN_TO_SERVER", false));
    }
}
