package net.elbenia.sermonnet;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.ui.fragments.EpisodeListFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J04: a playlist's episodes, page by page; and the paging and filtering the list rests on. */
public class EpisodeListTest extends AppTestCase {
    /** Scrolls to the last row until no more rows come, then shows the last row. */
    private static void scrollToEnd(RecyclerView list) {
        // count starts at -1 so the first pass always runs; the loop ends once a scroll and wait
        // add no rows.
        for (int count = -1; count != list.getAdapter().getItemCount(); ) {
            count = list.getAdapter().getItemCount();
            list.scrollToPosition(count - 1);
            // The wait lets the next page's request finish and its rows be appended before the
            // count is read again.
            idle(1000);
        }
    }

    @Test
    public void playlistRowShowsItsEpisodesAndScrollingLoadsTheNextPage() {
        MainActivity main = launch();
        RecyclerView list = openSundaySermons(main);
        assertEquals("Sunday Sermons", main.getSupportActionBar().getTitle());
        assertTrue(texts(list.getChildAt(0)).containsAll(Arrays.asList("Saved by Grace", "Guest Speaker Anna Cole")));
        scrollToEnd(list);
        // The first page holds 10 rows, so 12 means the second page was appended exactly once.
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("New Beginnings"));
    }

    /** The first request is page 1, and after a refresh clears the list the next request is page 1 again. */
    @Test
    public void pagingStartsOverAfterARefresh() throws Exception {
        RecyclerView list = openSundaySermons(launch());
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getItemCount());

        pullToRefresh(list);
        // The refresh empties the list, so reaching 10 rows again means the first page was loaded
        // once more.
        waitFor("the first page again", () -> list.getAdapter().getItemCount() >= 10);
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("New Beginnings"));
    }

    /** A playlist opened without artwork loads its episodes too; a refresh while one is loading doesn't add them twice. */
    @Test
    public void playlistWithoutArtworkLoadsOnceThoughRefreshedMeanwhile() throws Exception {
        MainActivity main = launch();
        EpisodeListFragment playlist = new EpisodeListFragment();
        Bundle args = new Bundle();
        // Only the playlist id is passed, with no artwork, so the fragment must load from the id
        // alone.
        args.putLong("PLAYLIST_ID", 501);
        playlist.setArguments(args);
        main.setCurrentFragment(playlist, true);
        waitFor("the episode rows", () -> playlist.getView() != null
                && ((RecyclerView) playlist.getView().findViewById(R.id.episodeList)).getAdapter().getItemCount() >= 10);
        RecyclerView list = playlist.getView().findViewById(R.id.episodeList);
        pullToRefresh(list);
        // The second refresh arrives while the first one's page is still loading.
        pullToRefresh(list);
        waitFor("the episode rows again", () -> list.getAdapter().getItemCount() >= 10);
        // Gives any late response time to land, so a duplicate append would show in the count.
        idle(1000);
        // Exactly 10: one first page, not two, and no second page since nothing scrolled.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    /** A posting is dropped only when it says it has no live, audio, video, PDF and is not on air; a malformed one is skipped. */
    @Test
    public void listKeepsOnlyPostingsWithSomethingToPlay() throws Exception {
        EpisodeList list = new EpisodeList();
        // The string ends at the "onAir" key so each case can supply its own value.
        String none = "\"hasLive\":false,\"hasAudio\":false,\"hasVideo\":false,\"hasPdf\":false,\"onAir\"";
        // Every flag false and not on air: the only case that is dropped.
        assertFalse(list.addEpisode(new JSONObject("{\"id\":7001,\"playlistId\":501," + none + ":false}")));
        // Being on air keeps a posting even with no media.
        assertTrue(list.addEpisode(new JSONObject("{\"id\":7002,\"playlistId\":501," + none + ":true}")));
        // Missing flags do not count as "no media", so this posting is kept.
        assertTrue(list.addEpisode(new JSONObject("{\"id\":7003,\"playlistId\":501}")));
        // Without a playlistId the posting is skipped and reports false.
        assertFalse(list.addEpisode(new JSONObject("{\"id\":7004}")));
        assertEquals(2, list.getCount());
        // Kept postings stay in insertion order: 7002 at 0, 7003 at 1.
        assertEquals(7003, list.getEpisode(1).getEpisodeId());
    }
}
