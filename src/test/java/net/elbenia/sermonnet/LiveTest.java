/*
 * Opens two broadcast episodes of playlist 503 in turn and presses Live on each, using the player
 * harness inherited from PlayerTestCase. The upcoming broadcast keeps the episode page shown and
 * raises the not-on-air toast. The on-air one must open the player with media type LIVE, reach
 * PLAYING on the sermon.m3u8 stream and leave exactly one LIVE media stat on the server for
 * episode 1201.
 */
package net.elbenia.sermonnet;

import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LiveTest extends PlayerTestCase {
    /** J07: Live on an upcoming broadcast says it is not on air; on the broadcast on air it opens the live player. */
    @Test
    public void liveOpensThePlayerOnlyWhenOnAir() {
        MainActivity main = launch();
        openEpisode(main, 1202, 503, "Evening Prayer Live");
        main.findViewById(R.id.liveBtn).performClick();
        idle(300);
        assertEquals(main.getString(R.string.live_not_on_air), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof EpisodeFragment);

        openEpisode(main, 1201, 503, "Sunday Worship Live");
        main.findViewById(R.id.liveBtn).performClick();
        waitFor("the player", () -> shown(main) instanceof MediaPlayerFragment);
        assertEquals("LIVE", shown(main).getArguments().getString("MEDIA_TYPE"));
        waitForStatus("PLAYING");
        assertEquals(file("sermon.m3u8"), service.getCurrentUrl());
        assertEquals(1, server.mediaStats(1201, "LIVE"));
    }
}
