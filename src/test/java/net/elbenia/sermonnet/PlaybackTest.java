package net.elbenia.sermonnet;

import com.google.android.exoplayer2.Player;

import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlaybackTest extends PlayerTestCase {
    /** J06: Audio on episode 1001 plays its mp3 through the service to the end; Video plays the HLS stream. */
    @Test
    public void audioAndVideoPlayFromTheEpisodePage() {
        MainActivity main = launch();
        openEpisode(main, 1001, 501, "Saved by Grace");
        main.findViewById(R.id.audioBtn).performClick();
        waitFor("the player", () -> shown(main) instanceof MediaPlayerFragment);
        assertTrue(texts(shown(main).getView()).contains("Saved by Grace"));
        waitForStatus("PLAYING");
        assertEquals(file("sermon.mp3"), service.getCurrentUrl());
        waitForStatus("ENDED");
        assertEquals(1, server.mediaStats(1001, "AUDIO"));

        main.onBackPressed();
        // As a user does, waits for the page: the popped player unbinds late, and would cut off a player opened before.
        waitFor("the episode page", () -> texts(main).contains("Guest Speaker Anna Cole"));
        main.findViewById(R.id.videoBtn).performClick();
        waitForStatus("PLAYING");
        assertEquals(file("sermon.m3u8"), service.getCurrentUrl());
        assertEquals(Player.STATE_READY, service.getExoPlayer().getPlaybackState());
        assertEquals(1, server.mediaStats(1001, "VIDEO"));
    }

    /** The same URL is resumed, not restarted; playOrPause toggles; after the end it restarts; a new URL is clipped by its stop time. */
    @Test
    public void sameUrlResumesPlayOrPauseTogglesAndStopTimeClips() {
        String mp3 = file("sermon.mp3");
        Player player = service.getExoPlayer();
        service.play(mp3, "Saved by Grace", 0, 0);
        waitForStatus("PLAYING");
        idle(300);
        service.playOrPause(mp3, "Saved by Grace", 0, 0);
        waitForStatus("PAUSED");
        long position = player.getCurrentPosition();
        assertTrue(position > 0);
        service.play(mp3, "Saved by Grace", 0, 0);
        assertTrue(player.getCurrentPosition() >= position);
        waitForStatus("PLAYING");
        service.playOrPause(mp3, "Saved by Grace", 0, 0);
        waitForStatus("PAUSED");
        service.playOrPause(mp3, "Saved by Grace", 0, 0);
        waitForStatus("ENDED");
        service.play(mp3, "Saved by Grace", 0, 0);
        assertEquals(0, player.getCurrentPosition());
        waitForStatus("PLAYING");

        service.play(mp3 + "?part", "Saved by Grace", 0, 1);
        waitForStatus("PLAYING");
        assertEquals(1000, player.getDuration());
    }
}
