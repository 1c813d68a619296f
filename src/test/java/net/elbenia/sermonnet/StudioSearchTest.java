package net.elbenia.sermonnet;

import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.PlaylistSearchFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** J11: the drawer's "Search" lists the studio's episodes, then those matching a query, or says there are none. */
public class StudioSearchTest extends AppTestCase {
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are read, and the first text of each row is taken as
            // its title.
            out.add(texts(list.getChildAt(i)).get(0));
        }
        return out;
    }

    /** Waits until the search's pages stop coming. */
    private static void settle(RecyclerView list) {
        // The loop stops once the count holds across a one-second idle. Starting at -1 forces at
        // least one idle.
        for (int count = -1; count != list.getAdapter().getItemCount(); idle(1000)) {
            count = list.getAdapter().getItemCount();
        }
    }

    @Test
    public void searchWithinTheStudio() throws Exception {
        MainActivity main = launch();
        tapDrawer(main, "Search");
        View page = waitShown(main, PlaylistSearchFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.itemsList);
        // At least 10, because later pages may still be adding rows; settle then waits for them to
        // stop.
        waitFor("the studio's episodes", () -> list.getAdapter().getItemCount() >= 10);
        settle(list);
        assertEquals("Search", main.getSupportActionBar().getTitle());
        assertEquals(10, list.getAdapter().getItemCount()); // page 0 of all playlists, newest first
        assertEquals(Arrays.asList("Youth Night Live", "Evening Prayer Live", "Sunday Worship Live"), titles(list).subList(0, 3));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_btn_active_bar).getActionView();
        search.setQuery("no such sermon", true);
        waitFor("the no-results text", () -> texts(page).contains("No results"));
        assertEquals(0, list.getAdapter().getItemCount());

        // Closing the search runs it empty again: the query is left out and every episode comes back.
        search.setQuery("", false);
        search.setIconified(true);
        waitFor("the studio's episodes again", () -> list.getAdapter().getItemCount() >= 10);
        assertEquals(View.GONE, page.findViewById(R.id.noSearchResult).getVisibility());

        // A search made while the next page loads shows its matches alone.
        settle(list);
        // 100000 px is far past any end of the list, so the next page load starts before the query
        // goes in.
        list.scrollBy(0, 100000);
        search.setIconified(false);
        search.setQuery("faith", true);
        // Exactly 3: rows from the unfiltered page that was loading must not be appended to the
        // matches.
        waitFor("the matches", () -> list.getAdapter().getItemCount() == 3);
        settle(list);
        List<String> matches = Arrays.asList("Walking by Faith", "Romans: Justified", "Faith and Works");
        assertEquals(matches, titles(list));
        assertEquals(View.GONE, page.findViewById(R.id.noSearchResult).getVisibility());

        // Back from a result, the list, its later pages and its refresh keep to the query that made it.
        tapRow(list, "Walking by Faith");
        waitShown(main, EpisodeFragment.class);
        main.onBackPressed();
        RecyclerView back = waitShown(main, PlaylistSearchFragment.class).getView().findViewById(R.id.itemsList);
        settle(back);
        assertEquals(matches, titles(back));
        assertEquals(3, back.getAdapter().getItemCount());
        // The refresh reloads with the same query, so the count stays at 3.
        pullToRefresh(back);
        settle(back);
        assertEquals(3, back.getAdapter().getItemCount());
    }
}
