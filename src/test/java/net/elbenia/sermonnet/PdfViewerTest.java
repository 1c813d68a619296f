package net.elbenia.sermonnet;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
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
        EpisodeFragment episode = new EpisodeFragment();
        Bundle args = new Bundle();
        args.putLong("EPISODE_ID", 1001);
        args.putLong("PLAYLIST_ID", 501);
        episode.setArguments(args);
        main.setCurrentFragment(episode, true);
        waitFor("the PDF button", () -> episode.getView() != null && episode.getView().findViewById(R.id.pdfBtn).isShown());
        episode.getView().findViewById(R.id.pdfBtn).performClick();
        waitFor("the PDF viewer", () -> shown(main) instanceof PDFViewer && shown(main).getView() != null);
        WebView web = shown(main).getView().findViewById(R.id.pdfView);
        Uri viewer = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("https://docs.google.com/gview", viewer.getScheme() + "://" + viewer.getHost() + viewer.getPath());
        assertEquals(server.baseUrl().replace("/api", "/files/notes.pdf"), viewer.getQueryParameter("url"));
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
        assertTrue(shown(main) instanceof StudioFragment);
        assertEquals(0, server.mediaStats(1002, "pdf"));
    }
}
