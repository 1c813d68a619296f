/*
 * Drives MainActivity's navigation drawer, toolbar home button and back button as a user would
 * under Robolectric, and checks which fragment is shown after each move. The helpers home, back
 * and tap each end in settle, which brings the shadow's focus and the drawer's slide to rest
 * before anything is asserted. titles reads the drawer's labels from its list, and tap finds an
 * item by label, so the tests depend on item order only through those labels. Other tests cover a
 * blocked or unknown studio id and the drawer rebuilding when a Studio with other switches is
 * created. launch, shown, idle, waitFor and file are inherited from AppTestCase.
 */
package net.elbenia.sermonnet;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.fragments.AboutFragment;
import net.elbenia.sermonnet.ui.fragments.EpisodeListFragment;
import net.elbenia.sermonnet.ui.fragments.EventsListFragment;
import net.elbenia.sermonnet.ui.fragments.LiveBroadcastsFragment;
import net.elbenia.sermonnet.ui.fragments.PlaylistSearchFragment;
import net.elbenia.sermonnet.ui.fragments.RSSViewer;
import net.elbenia.sermonnet.ui.fragments.SettingsFragment;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;
import net.elbenia.sermonnet.ui.fragments.SubscriptionFragment;
import net.elbenia.sermonnet.ui.fragments.WebViewer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J02 drawer, J24 back and up, J25 blocked studio, and the drawer's refresh from the studio's switches. */
public class NavigationTest extends AppTestCase {

    /** The toolbar's home (hamburger / arrow) button, as a user taps it. */
    private static void home(MainActivity main) {
        // Every ImageButton child of the toolbar is clicked, so this relies on the home button
        // being the toolbar's ImageButton child.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Without settling, the drawer would still be sliding and isDrawerOpen would not yet
        // report the result of the tap.
        settle(main);
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        settle(main);
    }

    /**
     * The host's part: a device reports the focused view as the current focus (Robolectric keeps
     * its own field) and runs the drawer's slide while drawing frames (Robolectric draws none).
     */
    private static void settle(MainActivity main) {
        shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
        // Fifteen rounds of 50 ms advance 750 ms of looper time. computeScroll is called before
        // each round, so the drawer's scroller steps forward as it would on a drawn frame.
        for (int i = 0; i < 15; i++) {
            main.getDrawerlayout().computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void tap(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.navigation_list);
        // The position comes from the label, so the same call works whichever items the drawer
        // holds at the moment.
        int position = titles(main).indexOf(title);
        // The row view is built from the adapter with no view to reuse, so the click does not
        // depend on the row being laid out as a child of the list. The row id passed is the
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(main);
    }

    private static List<String> titles(MainActivity main) {
        ListView list = main.findViewById(R.id.navigation_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The cast requires the drawer's adapter to hold its labels as Strings.
            out.add((String) list.getItemAtPosition(i));
        }
        return out;
    }

    private static boolean drawerOpen(MainActivity main) {
        // The drawer is attached to the start edge, so START is the side whose state is read.
        return main.getDrawerlayout().isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void drawerOpensEachSection() {
        MainActivity main = launch();
        // items and screens are paired by index: tapping items[i] must show an instance of
        // screens[i].
        String[] items = {"Media", "Search", "Blog", "Lives & Broadcasts", "About & Links", "Events", "Bible", "Settings"};
        Class<?>[] screens = {StudioFragment.class, PlaylistSearchFragment.class, RSSViewer.class,
                LiveBroadcastsFragment.class, AboutFragment.class, EventsListFragment.class, WebViewer.class, SettingsFragment.class};
        // Before anything is tapped, the drawer shows all eight sections in this order.
        assertEquals(Arrays.asList(items), titles(main));
        // Walking backwards makes "Media" the last tap, so StudioFragment is shown when the loop
        // ends. For example, i = 7 opens SettingsFragment first and i = 0 ends on StudioFragment.
        for (int i = items.length - 1; i >= 0; i--) {
            home(main);
            assertTrue("home opens the drawer over " + shown(main), drawerOpen(main));
            tap(main, items[i]);
            assertEquals(screens[i], shown(main).getClass());
            assertFalse(drawerOpen(main));
            // Each drawer tap replaces the root screen rather than stacking on it, so the back
            // stack stays empty.
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        }
        // The StudioFragment that "Media" reopens carries the launched studio's id.
        assertEquals(112590L, shown(main).getArguments().getLong("STUDIO_ID"));
    }

    @Test
    public void backAndUp() {
        MainActivity main = launch();
        home(main);
        assertTrue(drawerOpen(main));
        // Back pressed with the drawer open only closes the drawer and stays on the studio page.
        back(main);
        assertFalse(drawerOpen(main));
        assertTrue(shown(main) instanceof StudioFragment);

        ListView playlists = shown(main).getView().findViewById(R.id.playLists);
        // The first playlist row opens that playlist's episode list.
        playlists.performItemClick(playlists.getChildAt(0), 0, 0);
        idle(500);
        assertTrue(shown(main) instanceof EpisodeListFragment);
        // On a nested screen, the home button acts as up: it returns to the studio page without
        // opening the drawer.
        home(main);
        assertTrue(shown(main) instanceof StudioFragment);
        assertFalse(drawerOpen(main));

        home(main);
        tap(main, "Bible");
        WebView web = ((WebViewer) shown(main)).getWebView();
        // The host's part: a device's WebView records the pages it loads; then the user follows a link.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // With two history entries the WebView can go back, so the next back press goes to the
        // earlier page instead of leaving the screen.
        shadowOf(web).pushEntryToHistory("https://www.bible.com/bible/1/JHN.3.16");
        main.onBackPressed();
        // After going back, the WebView shows the first recorded entry, the Bible page's start
        // URL.
        assertEquals("https://www.bible.com", web.getUrl());
        assertTrue(shown(main) instanceof WebViewer);
        // With no history left, the first back press only shows the exit toast; the app finishes
        // only on the second one.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_from_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void blockedStudioAtTheRootLeavesForSubscriptions() {
        MainActivity main = launch();
        StudioFragment studio = new StudioFragment();
        Bundle bundle = new Bundle();
        // The test expects the studio with this id to be reported as blocked.
        bundle.putLong("STUDIO_ID", 200002L);
        studio.setArguments(bundle);
        main.setCurrentFragment(studio, false);
        // The studio answer arrives asynchronously, so the switch to subscriptions is polled.
        waitFor("the subscriptions screen", () -> shown(main) instanceof SubscriptionFragment);
        assertEquals(main.getString(R.string.studio_blocked), ShadowToast.getTextOfLatestToast());

        // A studio the server doesn't know is told of, and the spinner stops.
        StudioFragment unknown = new StudioFragment();
        Bundle unknownId = new Bundle();
        unknownId.putLong("STUDIO_ID", 999L);
        unknown.setArguments(unknownId);
        main.setCurrentFragment(unknown, false);
        // The toast is polled because the error arrives after the failed fetch returns.
        waitFor("the error", () -> main.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must be hidden even though no studio was loaded.
        assertFalse(unknown.getView().findViewById(R.id.progress).isShown());
    }

    /** The drawer follows blogUrl, hasLives and hasEvents when it moves; items are found by icon. */
    @Test
    public void drawerFollowsTheStudiosSwitches() throws Exception {
        MainActivity main = launch();
        // No call follows the constructor, so the drawer must react to a Studio for the current id
        // being built from JSON.
        new Studio(new JSONObject("{id:112590,hasLives:false,hasEvents:false}"));
        home(main);
        // With no blogUrl and both switches false, Blog, Lives & Broadcasts and Events drop out of
        // the drawer.
        assertEquals(Arrays.asList("Media", "Search", "About & Links", "Bible", "Settings"), titles(main));
        // The drawer is closed so the next home press reopens it, by which time the second Studio
        // has been built.
        back(main);
        String blog = file("blog.xml");
        // The blog URL points at the test server's blog.xml, so the Blog item comes back with a
        // feed that can load.
        new Studio(new JSONObject("{id:112590,hasLives:true,hasEvents:true,blogUrl:'" + blog + "'}"));
        home(main);
        tap(main, "Events");
        assertTrue(shown(main) instanceof EventsListFragment);
        home(main);
        tap(main, main.getString(R.string.menu_live_broadcasts));
        assertTrue(shown(main) instanceof LiveBroadcastsFragment);
        home(main);
        tap(main, "Blog");
        assertTrue(shown(main) instanceof RSSViewer);
    }
}
