package net.elbenia.sermonnet;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.elbenia.sermonnet.ui.activities.SplashScreenActivity;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.EpisodeListFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sermonserver.SermonServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement server of stubs/, started once per JVM on
 * a loopback port before the API class first reads its address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static, so every test class in one JVM shares a single server. It is started lazily by
     * startServer.
     */
    protected static SermonServer server;

    /** Also the host's part: a device keeps the connectivity broadcast sticky, which screens read in onStart. */
    @Before
    public void startServer() throws IOException {
        if (server == null) {
            server = SermonServer.start();
        }
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Lets the main looper and the app's background work run for about ms milliseconds. */
    public static void idle(long ms) {
        // Bounded by wall-clock time, not the looper's clock, because the app's background threads
        // need real time to run.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Fails after 15 seconds of real time. The condition is checked first, so one already true
        // returns without stepping.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    private static void step() {
        // Advances the paused main looper by 10 ms, running the messages that fall due. Then 10 ms
        // of real sleep lets background threads progress between looper runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the launcher as a user does, follows it into MainActivity and waits for the home page. */
    public static MainActivity launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen's start of MainActivity is only recorded, so the recorded intent is
        // built into the next activity here.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The home page counts as loaded once the "Sunday Sermons" playlist row shows.
        waitFor("the studio's playlists", () -> texts(main).contains("Sunday Sermons"));
        return main;
    }

    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitShown(MainActivity main, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(shown(main)));
        return (T) shown(main);
    }

    /** Taps the row of a list (ListView or RecyclerView) that shows the text. */
    public static void tapRow(ViewGroup list, String text) {
        // Only laid-out rows are children, so the row with the text must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                if (list instanceof AdapterView) {
                    // AdapterView children are counted from the first visible position, so child i
                    // is adapter position first + i. The position is also passed as the id.
                    int position = ((AdapterView<?>) list).getFirstVisiblePosition() + i;
                    ((AdapterView<?>) list).performItemClick(row, position, position);
                } else {
                    row.performClick();
                }
                // Gives the click's fragment change and loading time to run.
                idle(100);
                return;
            }
        }
        fail("no row shows " + text + ": " + texts(list));
    }

    /**
     * Opens the drawer as a swipe does, so its state changes. Host gaps: a device reports the
     * focused view (the home page's scroll view) as the activity's current focus, which
     * Robolectric's activity does only when told; and the slide, which runs as the drawer draws,
     * is completed here.
     */
    public static void openDrawer(MainActivity main) {
        shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
        // The animated call comes first so the drawer's state changes as for a swipe. The
        // non-animated call then finishes the slide.
        main.getDrawerlayout().openDrawer(main.findViewById(R.id.navigation));
        main.getDrawerlayout().openDrawer(main.findViewById(R.id.navigation), false);
        idle(300);
    }

    /** Opens the drawer and taps its item with the title, scrolled into view or not. */
    public static void tapDrawer(MainActivity main, String title) {
        openDrawer(main);
        ListView menu = main.findViewById(R.id.navigation_list);
        int position = 0;
        // Searches the adapter, not the children, so an item scrolled out of view is still found.
        // It fails once the positions run out.
        while (!title.equals(menu.getItemAtPosition(position))) {
            assertTrue("no drawer item " + title, ++position < menu.getCount());
        }
        // A fresh row from the adapter is passed, since the item may have no child on screen.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        // The drawer's close, which the tap starts, runs as it draws; it is completed here.
        main.getDrawerlayout().closeDrawer(main.findViewById(R.id.navigation), false);
        idle(100);
    }

    /** Runs the refresh that pulling the list down starts. */
    public static void pullToRefresh(RecyclerView list) throws Exception {
        // Reads SwipeRefreshLayout's private listener by field name. The list's parent must be the
        // SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    /** Taps the home page's "Sunday Sermons" row and waits for its first page of episodes. */
    public static RecyclerView openSundaySermons(MainActivity main) {
        tapRow((ListView) main.findViewById(R.id.playLists), "Sunday Sermons");
        RecyclerView list = waitShown(main, EpisodeListFragment.class).getView().findViewById(R.id.episodeList);
        // Ten rows mark the first page as loaded. The idle after it lets the layout settle.
        waitFor("the episode rows", () -> list.getAdapter().getItemCount() >= 10);
        idle(300);
        return list;
    }

    /** Opens the episode's page with the arguments a playlist row passes, and waits for its title. */
    public static View openEpisode(MainActivity main, long episodeId, long playlistId, String title) {
        EpisodeFragment episode = new EpisodeFragment();
        Bundle args = new Bundle();
        args.putLong("EPISODE_ID", episodeId);
        args.putLong("PLAYLIST_ID", playlistId);
        episode.setArguments(args);
        main.setCurrentFragment(episode, true);
        // Both checks are needed: an earlier page may still show the same title, so the instance
        // must match too.
        waitFor(title, () -> shown(main) == episode && texts(episode.getView()).contains(title));
        return episode.getView();
    }

    public static View waitForEpisode(MainActivity main, String title) {
        View page = waitShown(main, EpisodeFragment.class).getView();
        waitFor(title, () -> texts(page).contains(title));
        return page;
    }

    /** URL of a file the replacement server serves. */
    public static String file(String name) {
        // Files are served beside the API, so a base URL ending in "/api" becomes one ending in
        // "/files/".
        return server.baseUrl().replace("/api", "/files/") + name;
    }

    /** Texts of the views a user can see, in screen order. */
    public static List<String> texts(MainActivity main) {
        List<String> out = new ArrayList<>();
        collect(main.findViewById(R.id.drawerLayout), out);
        return out;
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
