package net.elbenia.sermonnet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.elbenia.sermonnet.ui.fragments.EpisodeListFragment;

import static org.junit.Assert.fail;

/** Taps a user makes on the way to the studio's playlists, episodes and search. */
public abstract class UserSteps extends AppTestCase {
    /** Taps the row of a list (ListView or RecyclerView) that shows the text. */
    public static void tapRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                if (list instanceof AdapterView) {
                    int position = ((AdapterView<?>) list).getFirstVisiblePosition() + i;
                    ((AdapterView<?>) list).performItemClick(row, position, position);
                } else {
                    row.performClick();
                }
                idle(100);
                return;
            }
        }
        fail("no row shows " + text + ": " + texts(list));
    }

    public static void tapDrawer(MainActivity main, String title) {
        main.getDrawerlayout().openDrawer(main.findViewById(R.id.navigation), false);
        idle(200);
        tapRow((ListView) main.findViewById(R.id.navigation_list), title);
    }

    /** Taps the home page's "Sunday Sermons" row and waits for its first page of episodes. */
    public static RecyclerView openSundaySermons(MainActivity main) {
        tapRow((ListView) main.findViewById(R.id.playLists), "Sunday Sermons");
        RecyclerView list = waitShown(main, EpisodeListFragment.class).getView().findViewById(R.id.episodeList);
        waitFor("the episode rows", () -> list.getAdapter().getItemCount() >= 10);
        idle(300);
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitShown(MainActivity main, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(shown(main)));
        return (T) shown(main);
    }
}
