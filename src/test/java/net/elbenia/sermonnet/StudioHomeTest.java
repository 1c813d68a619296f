package net.elbenia.sermonnet;

import android.view.View;

import net.elbenia.sermonnet.model.PlayList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;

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
        assertTrue(shown(main) instanceof StudioFragment);
        assertEquals("Grace Harbor Church", main.getSupportActionBar().getTitle());
        assertTrue(texts(page).containsAll(Arrays.asList("Grace Harbor Church", "Pastor John Reed",
                "Sunday Sermons", "12 episodes", "Midweek Bible Study", "3 episodes", "Live Services", "5 episodes")));
        assertFalse(texts(page).contains("Book of Romans"));

        page.findViewById(R.id.series_btn).performClick();
        idle(100);
        assertTrue(texts(page).contains("Book of Romans"));
        assertFalse(texts(page).contains("Sunday Sermons"));
        page.findViewById(R.id.playlists_btn).performClick();
        idle(100);
        assertTrue(texts(page).contains("Sunday Sermons"));
        assertFalse(texts(page).contains("Book of Romans"));

        View fold = page.findViewById(R.id.expandableContainer);
        View more = page.findViewById(R.id.showHideMoreBtn);
        assertTrue(texts(page).contains("More info"));
        more.performClick();
        idle(600);
        assertEquals(View.VISIBLE, fold.getVisibility());
        assertTrue(fold.getHeight() > 0);
        assertTrue(texts(page).contains("Less info"));
        assertEquals(View.GONE, page.findViewById(R.id.studioShortDescription).getVisibility());
        more.performClick();
        idle(600);
        assertEquals(View.GONE, fold.getVisibility());
        assertTrue(texts(page).contains("More info"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.studioShortDescription).getVisibility());

        assertEquals("Grace Harbor Church", Studio.fromId(112590).getOrganization());
        assertEquals(3, PlayList.getPlayItems(112590, false).size());
        assertEquals(1, PlayList.getPlayItems(112590, true).size());
    }
}
