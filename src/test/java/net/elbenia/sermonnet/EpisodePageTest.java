/*
 * Checks an episode's page through the running activity: reaching it from a playlist row or by
 * episode and playlist id, the fields and category columns it shows, the read-more toggle, the
 * share intent set for it, and which media buttons each episode shows. Each test launches
 * MainActivity afresh through the inherited launch helper. Every assertion reads on-screen text,
 * the action bar title or view visibility after short idle waits.
 */
package net.elbenia.sermonnet;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;


import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J05 an episode's page, J18 sharing it, and the media buttons following the episode's data. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real line counts for the "read more" rule
public class EpisodePageTest extends AppTestCase {
    /**
     * Throws NullPointerException when the page has no view with that id, so a renamed layout id
     * fails the test instead of reading a wrong visibility.
     */
    private static int visibility(View page, int id) {
        return page.findViewById(id).getVisibility();
    }

    @Test
    public void episodeRowOpensItsPage() {
        MainActivity main = launch();
        tapRow(openSundaySermons(main), "Saved by Grace");
        View page = waitForEpisode(main, "Saved by Grace");

        // The expected posting date is two days before now, formatted with the device's short date
        // format, so the check holds on whatever day the test runs.
        Calendar posted = Calendar.getInstance();
        posted.add(Calendar.DAY_OF_MONTH, -2);
        List<String> shown = texts(page);
        assertEquals("Saved by Grace", main.getSupportActionBar().getTitle());
        // The list of shown texts is the failure message, so a failed check prints everything the
        // page displayed.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Saved by Grace", "Guest Speaker Anna Cole",
                DateFormat.getDateFormat(main).format(posted.getTime()),
                "Ephesians 2:8-9\nTitus 3:5\n", "Audio", "Video", "PDF")));
        // Category keys and values are read as two separate text views, each holding one
        // newline-joined string, and only their first text is used.
        String keys = texts(page.findViewById(R.id.categoriesContentTv)).get(0);
        String values = texts(page.findViewById(R.id.episodeCategoriesLabelTv)).get(0);
        assertTrue(keys.contains("Topic:\n") && keys.contains("Language:\n"));
        assertTrue(values.contains("Grace\n") && values.contains("English\n"));
        assertEquals(View.GONE, visibility(page, R.id.liveBtn));
        TextView readMore = page.findViewById(R.id.readMoreBtn);
        readMore.performClick(); // a long description unfolds and folds again
        // The wait lets the toggle settle before the visibilities and the button label are read.
        idle(600);
        assertEquals(View.VISIBLE, visibility(page, R.id.episodeDescription));
        assertEquals(View.GONE, visibility(page, R.id.episodeShortDescription));
        assertEquals("Hide", readMore.getText().toString());
        readMore.performClick();
        idle(600);
        assertEquals(View.GONE, visibility(page, R.id.episodeDescription));
        assertEquals("Read more", readMore.getText().toString());
    }

    @Test
    public void shareActionCarriesTheEpisodeAndItsLink() throws Exception {
        MainActivity main = launch();
        openEpisode(main, 1001, 501, "Saved by Grace");
        // ShareActionProvider keeps its share intent in appcompat's ActivityChooserModel, which is
        // not public, so it is reached by reflection. get returns the model for a context and
        // history file name, and getIntent returns the intent set on it.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        Method intent = model.getMethod("getIntent");
        get.setAccessible(true);
        intent.setAccessible(true);
        // The default history file name is passed, so this is the same model a ShareActionProvider
        // using the default name writes to.
        Intent share = (Intent) intent.invoke(get.invoke(null, main, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text is the quoted title, then a space and the post link from
        // file("post.html"), then a newline and the app line.
        assertEquals("I'm listening to \"Saved by Grace\" " + file("post.html")
                + "\nusing SermonNet app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An episode without audio or a PDF link hides those buttons and shows the one it has. */
    @Test
    public void buttonsFollowTheEpisodesMedia() {
        View page = openEpisode(launch(), 1003, 501, "The Good Shepherd");
        assertEquals(View.VISIBLE, visibility(page, R.id.videoBtn));
        assertEquals(View.GONE, visibility(page, R.id.audioBtn));
        assertEquals(View.GONE, visibility(page, R.id.pdfBtn));
        assertEquals(View.GONE, visibility(page, R.id.liveBtn));
        assertEquals(View.GONE, visibility(page, R.id.readMoreBtn)); // a one-line description needs no "read more"
    }
}
