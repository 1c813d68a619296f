/*
 * Fetches the studio page, a playlist and an episode page online, then reports no network, stops
 * the test server and starts the app again from the Application and the splash screen. The same
 * pages must then come back from the database with the same content. openSavedByGrace is used on
 * both runs, so both reach the episode page the same way.
 */
package net.elbenia.sermonnet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.activities.SplashScreenActivity;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: once fetched, and after the app starts again, the studio page, a playlist's episodes and an episode page come back from the DB with no network. */
public class OfflineTest extends AppTestCase {
    /**
     * The RecyclerView binds only rows near the visible area, so episode 1001 is scrolled to
     * before tapRow looks for its title text.
     */
    private static View openSavedByGrace(MainActivity main, RecyclerView list) {
        for (int i = 0; i < EpisodeList.getInstance().getCount(); i++) {
            if (EpisodeList.getInstance().getEpisode(i).getEpisodeId() == 1001) {
                list.scrollToPosition(i);
            }
        }
        idle(300);
        tapRow(list, "Saved by Grace");
        View page = waitShown(main, EpisodeFragment.class).getView();
        // The scripture lines appear after the page itself, so the test waits for them rather than
        // for the fragment alone.
        waitFor("the episode page", () -> texts(page).contains("Ephesians 2:8-9\nTitus 3:5\n"));
        return page;
    }

    @Test
    public void pagesComeFromTheDbWithoutNetwork() {
        MainActivity main = launch();
        openSavedByGrace(main, openSundaySermons(main));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity now reports a disconnected WiFi network, so any network check in the app
        // sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // With the server stopped, any request the app still makes fails, and content can only
        // come from the database.
        server.stop();

        // The app starts again: its Application reopens the database and the splash opens the home page.
        main.finish();
        RuntimeEnvironment.getApplication().onCreate();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // MainActivity is built from the intent the splash started, so the restart follows the
        // same path as a launch from the home screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        View home = waitShown(again, StudioFragment.class).getView();
        waitFor("the cached studio", () -> texts(home).contains("Sunday Sermons"));
        assertTrue(texts(home).contains("Grace Harbor Church"));
        RecyclerView list = openSundaySermons(again);
        idle(500);
        // All 12 episodes of the playlist must come from the database.
        assertEquals(12, list.getAdapter().getItemCount());
        View page = openSavedByGrace(again, list);
        assertTrue(texts(page).contains("Guest Speaker Anna Cole"));
    }
}
