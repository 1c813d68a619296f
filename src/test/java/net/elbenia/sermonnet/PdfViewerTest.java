/*
 * Opens an episode's PDF through its button and checks that the viewer's WebView loads the Docs
 * viewer with the episode's PDF as the url parameter, and that the server counts one view. A
 * viewer opened for episode 1002, which is given no PDF link, must show a toast, close itself and
 * count nothing.
 */
package net.elbenia.sermonnet;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import net.elbenia.sermonnet.ui.fragments.PDFViewer;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An episode's PDF in the Docs viewer. */
public class PdfViewerTest extends AppTestCase {

    @Test
    public void pdfButtonShowsTheEpisodePdfAndCountsTheView() {
        MainActivity main = launch();
        View episode = openEpisode(main, 1001, 501, "Saved by Grace");
        waitFor("the PDF button", () -> episode.findViewById(R.id.pdfBtn).isShown());
        episode.findViewById(R.id.pdfBtn).performClick();
        waitFor("the PDF viewer", () -> shown(main) instanceof PDFViewer && shown(main).getView() != null);
        WebView web = shown(main).getView().findViewById(R.id.pdfView);
        Uri viewer = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Only scheme, host and path are compared, so any other query parameters do not affect the
        // check.
        assertEquals("https://docs.google.com/gview", viewer.getScheme() + "://" + viewer.getHost() + viewer.getPath());
        // getQueryParameter decodes the value, so it is compared with the plain file URL.
        assertEquals(file("notes.pdf"), viewer.getQueryParameter("url"));
        // The view count reaches the server asynchronously, so it is polled.
        waitFor("the PDF view counted", () -> server.mediaStats(1001, "pdf") == 1);
    }

    @Test
    public void episodeWithoutPdfLinkShowsToastAndCloses() {
        MainActivity main = launch();
        PDFViewer viewer = new PDFViewer();
        Bundle args = new Bundle();
        args.putString("MEDIA_NAME", "Walking by Faith");
        args.putLong("EPISODE_ID", 1002);
        viewer.setArguments(args);
        main.setCurrentFragment(viewer, true);
        idle(500);
        assertEquals("URL link to PDF das not valid.", ShadowToast.getTextOfLatestToast());
        // The viewer has removed itself, leaving the studio page that was shown before it.
        assertTrue(shown(main) instanceof StudioFragment);
        assertEquals(0, server.mediaStats(1002, "pdf"));
    }
}
