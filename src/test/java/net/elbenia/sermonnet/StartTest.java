/*
 * Covers the first start and the run counter, the badge count from subscription updates, and the
 * settings switches. A @Before step registers a launcher activity for the HOME intent so badge
 * broadcasts can be made and read back. runs reads the counter from MainActivity's own
 * preferences, and badgeCounts collects every badge broadcast sent. The last test turns the
 * switches off through the settings screen, then checks that a new start makes no update or badge
 * and that a push posts no notification.
 */
package net.elbenia.sermonnet;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import net.elbenia.sermonnet.exo_service.impl.ExoPlayerService;
import net.elbenia.sermonnet.ui.fragments.SettingsFragment;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;
import net.elbenia.sermonnet.utils.services.SermonFCMListenerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J01 start and the run counter, J20 subscription updates and the badge, J17 settings. */
public class StartTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The host's part: a device has a home screen, which ShortcutBadger looks up to pick its badger.
     */
    @Before
    public void device() {
        // The launcher activity is added only if absent, and given a MAIN/HOME/DEFAULT filter so
        // that a HOME query resolves to it.
        ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(launcher, home);
    }

    private int runs() {
        // The counter lives in preferences named after MainActivity, and a missing key reads as 0
        // runs.
        return app.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE).getInt("COUNT_OF_APP_RUNS", 0);
    }

    /** The counts ShortcutBadger has broadcast, in order. */
    private List<Integer> badgeCounts() {
        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                // A broadcast without the extra is recorded as -1.
                counts.add(intent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    private static View find(View view, String text) {
        // Only touchable views are searched, so the view found is one that can take the click. If
        // none matches, the AssertionError lists every text in the view.
        for (View v : view.getTouchables()) {
            if (texts(v).contains(text)) {
                return v;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(view));
    }

    @Test
    public void startOpensTheStudioHomeAndCountsRuns() {
        MainActivity main = launch();
        // The first service started is the player service.
        assertEquals(ExoPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Fragment home = shown(main);
        assertTrue(home instanceof StudioFragment);
        assertEquals(112590L, home.getArguments().getLong("STUDIO_ID"));
        assertEquals("Grace Harbor Church", main.getSupportActionBar().getTitle());
        assertTrue(texts(main).contains("Pastor John Reed"));
        assertEquals(1, runs());
        // A second launch must add one run to the stored counter.
        launch();
        assertEquals(2, runs());
    }

    @Test
    public void subscriptionUpdatesCountNewEpisodesOnTheBadge() {
        MainActivity main = launch();
        SharedPreferences own = main.getPreferences(Context.MODE_PRIVATE);
        // The server's subscription update reports 22 new episodes, and the count is stored
        // asynchronously, so it is polled.
        waitFor("the new-episode count", () -> own.getInt("BADGE_TOTAL_NEW_EPISODE", 0) == 22);
        // Within the session, the next drawer move shows the stored count on Search and the launcher.
        shadowOf(app).clearBroadcastIntents();
        openDrawer(main);
        assertEquals(Arrays.asList(22), badgeCounts());
        // Row 1 of the drawer is Search, which carries the badge.
        assertEquals("22", ((TextView) ((ListView) main.findViewById(R.id.navigation_list)).getChildAt(1).findViewById(R.id.menuItemBadge)).getText().toString());

        // The next start's own update rewrites the count in the background; it is held until
        // onCreate has set the badge from the stored count, so the result does not hang on timing.
        List<Runnable> held = new ArrayList<>();
        // Tasks the next start queues on AsyncTask are collected here rather than run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The executor is reset before the held tasks are replayed, so they run instead of being
        // held again.
        ShadowPausedAsyncTask.reset();
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        List<Integer> counts = badgeCounts();
        // Only the last broadcast is checked, because onCreate and the replayed update may each
        // send one; either way the final count is 22.
        assertEquals(22, (int) counts.get(counts.size() - 1));
        ListView drawer = next.findViewById(R.id.navigation_list);
        assertEquals("22", ((TextView) drawer.getChildAt(1).findViewById(R.id.menuItemBadge)).getText().toString());
    }

    @Test
    public void settingsSwitchesReachTheirReaders() throws Exception {
        MainActivity main = launch();
        SharedPreferences own = main.getPreferences(Context.MODE_PRIVATE);
        waitFor("the first update", () -> own.contains("BADGE_TOTAL_NEW_EPISODE"));
        ListView drawer = main.findViewById(R.id.navigation_list);
        // Position 7 is Settings in the drawer's default order.
        drawer.performItemClick(drawer.getAdapter().getView(7, null, drawer), 7, 7);
        idle(500);
        assertTrue(shown(main) instanceof SettingsFragment);
        for (int title : new int[]{R.string.settings_refresh_title, R.string.settings_show_badge_title, R.string.settings_push_title}) {
            // Each switch starts on, so one click turns it off.
            find(shown(main).getView(), main.getString(title)).performClick();
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main);
        for (String key : new String[]{"settings_refresh", "settings_show_badge", "settings_push"}) {
            assertFalse(key, settings.getBoolean(key, true));
        }

        // Clearing MainActivity's own preferences removes any stored last-update time, so the next
        // start is not skipped for that reason.
        own.edit().clear().commit();
        shadowOf(app).clearBroadcastIntents();
        launch();
        idle(500);
        // With refresh off, the start makes no subscription update and sends no badge.
        assertFalse(own.contains("LAST_SUBSCRIPTION_UPDATE"));
        assertTrue(badgeCounts().isEmpty());

        Bundle push = new Bundle();
        push.putString("title", "New sermon");
        push.putString("text", "Saved by Grace");
        push.putString("episode", "{\"id\":1001,\"playlistId\":501,\"studioId\":112590}");
        push.putString("id", "7");
        Robolectric.buildService(SermonFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the push setting off, the message posts no notification.
        assertEquals(0, shadowOf(notifications).size());
    }
}
