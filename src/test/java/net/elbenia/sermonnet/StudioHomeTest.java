/*
 * Launches the app on the studio's home page and checks its title, its playlist and series tabs,
 * the "More info" fold and the studio data left in the database. A second test binds rows of three
 * list adapters twice through reusedRowImage. The first bind loads real artwork into a fresh row,
 * and the second reuses that row for an item whose artwork is empty. Each adapter must then show
 * its solid placeholder colour, so a stale image left from the first bind fails the test.
 */
package net.elbenia.sermonnet;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import net.elbenia.sermonnet.adapter.PlaylistAdapter;
import net.elbenia.sermonnet.adapter.StudioAdapter;
import net.elbenia.sermonnet.adapter.SubscriptionAdapter;

import net.elbenia.sermonnet.model.PlayList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.StudioList;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J03: the studio's home page with its playlists and series, its "More info" fold, and the studio kept in the DB. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real line counts: the fold shows only for a description over 3 lines
public class StudioHomeTest extends AppTestCase {
    @Test
    public void homeShowsPlaylistsSeriesAndFoldsTheDescription() {
        MainActivity main = launch();
        View page = shown(main).getView();
        // The page shown at launch must already be the studio page, before any navigation.
        assertTrue(shown(main) instanceof StudioFragment);
        assertEquals("Grace Harbor Church", main.getSupportActionBar().getTitle());
        // containsAll allows other texts on the page, so only these labels and episode counts are
        // required.
        assertTrue(texts(page).containsAll(Arrays.asList("Grace Harbor Church", "Pastor John Reed",
                "Sunday Sermons", "12 episodes", "Midweek Bible Study", "3 episodes", "Live Services", "5 episodes")));
        // Series are not listed until their tab is picked.
        assertFalse(texts(page).contains("Book of Romans"));

        // Each tab switch is checked both ways: the new tab's item appears and the other tab's
        // item is gone. idle(100) lets the posted UI work run first.
        page.findViewById(R.id.series_btn).performClick();
        idle(100);
        assertTrue(texts(page).contains("Book of Romans"));
        assertFalse(texts(page).contains("Sunday Sermons"));
        page.findViewById(R.id.playlists_btn).performClick();
        idle(100);
        assertTrue(texts(page).contains("Sunday Sermons"));
        assertFalse(texts(page).contains("Book of Romans"));

        // The same button both opens and closes the fold, so the two views are looked up once and
        // reused for both directions.
        View fold = page.findViewById(R.id.expandableContainer);
        View more = page.findViewById(R.id.showHideMoreBtn);
        assertTrue(texts(page).contains("More info"));
        more.performClick();
        // The longer wait lets the fold finish opening, so its height is laid out and greater than
        // 0 when read.
        idle(600);
        assertEquals(View.VISIBLE, fold.getVisibility());
        assertTrue(fold.getHeight() > 0);
        assertTrue(texts(page).contains("Less info"));
        // The short description hides while the fold is open and comes back when the fold closes.
        assertEquals(View.GONE, page.findViewById(R.id.studioShortDescription).getVisibility());
        more.performClick();
        idle(600);
        assertEquals(View.GONE, fold.getVisibility());
        assertTrue(texts(page).contains("More info"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.studioShortDescription).getVisibility());

        // The database holds what the page showed: false gives the 3 playlists (Sunday Sermons,
        // Midweek Bible Study, Live Services) and true gives the 1 series (Book of Romans).
        assertEquals("Grace Harbor Church", Studio.fromId(112590).getOrganization());
        assertEquals(3, PlayList.getPlayItems(112590, false).size());
        assertEquals(1, PlayList.getPlayItems(112590, true).size());
    }

    /** A list row reused for a playlist or studio without artwork shows the placeholder, not the last image. */
    @Test
    public void reusedRowsWithoutArtworkShowThePlaceholder() throws Exception {
        MainActivity main = launch();
        ListView parent = new ListView(main);
        PlayList playlists = new PlayList();
        // Item 0 has a real image file; item 1 has an empty artwork string, so its row should fall
        // back to the placeholder.
        playlists.addPlaylist(112590, false, new JSONObject().put("id", 501).put("title", "Sunday Sermons").put("episodesCount", 12).put("artwork", file("playlist.png")));
        playlists.addPlaylist(112590, false, new JSONObject().put("id", 504).put("title", "Youth Nights").put("episodesCount", 0).put("artwork", ""));
        // The playlist adapter's placeholder colour differs from the studio adapters' colour
        // checked below.
        assertEquals(0xFF8D6E63, reusedRowImage(new PlaylistAdapter(main, playlists), parent, R.id.playlistIcon).getColor());

        StudioList studios = StudioList.getInstance();
        // StudioList is a shared instance, so it is cleared first to make these two studios
        // exactly items 0 and 1.
        studios.clearList();
        studios.addStudio(Studio.fromId(112590));
        studios.addStudio(new Studio(new JSONObject("{id:200003,organization:'Riverside Chapel',artwork:''}")));
        assertEquals(0xFF78909C, reusedRowImage(new StudioAdapter(main, studios), parent, R.id.studioIcon).getColor());

        // Subscribing in this order puts the studio with artwork first and the one without second,
        // as reusedRowImage expects.
        assertTrue(SubscribeStudio.subscribe(112590, main));
        assertTrue(SubscribeStudio.subscribe(200003, main));
        assertEquals(0xFF78909C, reusedRowImage(new SubscriptionAdapter(main), parent, R.id.studioIcon).getColor());
    }

    /** Binds item 0 into a new row and waits for its artwork, then binds item 1 into the same row. */
    private static ColorDrawable reusedRowImage(Adapter adapter, ViewGroup parent, int icon) {
        // A null convertView makes the adapter build a new row.
        View row = adapter.getView(0, null, parent);
        ImageView image = row.findViewById(icon);
        // A ColorDrawable does not count as loaded, because the placeholder is one, so the wait
        // ends only on real artwork.
        waitFor("the artwork", () -> image.getDrawable() != null && !(image.getDrawable() instanceof ColorDrawable));
        // Passing the old row as convertView forces reuse. The returned view is ignored because
        // image still points into that row.
        adapter.getView(1, row, parent);
        // Gives any pending load for item 0's artwork time to land, so a late overwrite would show
        // up here.
        idle(300);
        // If the row still shows a bitmap, this cast throws instead of returning a colour.
        return (ColorDrawable) image.getDrawable();
    }
}
