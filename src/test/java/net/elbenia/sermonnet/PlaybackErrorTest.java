package net.elbenia.sermonnet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;

import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/**
 * Player error path: a media URL that the test server does not serve.
 */
public class PlaybackErrorTest extends PlayerTestCase {
    /** A media URL the server does not have shows "Can't play media!"; its OK leaves the player. */
    @Test
    public void missingMediaShowsTheErrorDialog() {
        MainActivity main = launch();
        openEpisode(main, 1001, 501, "Saved by Grace");
        MediaPlayerFragment player = new MediaPlayerFragment();
        // Copies the episode page's arguments, so the player carries the same episode ids.
        Bundle args = new Bundle(shown(main).getArguments());
        args.putString("MEDIA_TYPE", "AUDIO");
        // MEDIA_CONTENT is JSON with the URL under "common".
        args.putString("MEDIA_CONTENT", "{\"common\": \"" + file("gone.mp3") + "\"}");
        args.putString("MEDIA_NAME", "Saved by Grace");
        player.setArguments(args);
        main.setCurrentFragment(player, true);
        // ExoPlayer gives up on the load after retrying it 1 s and 2 s later (player clock, not wall time).
        for (long end = SystemClock.uptimeMillis() + 10000; ShadowDialog.getLatestDialog() == null; idle(10)) {
            assertTrue("no error dialog", SystemClock.uptimeMillis() < end);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Can't play media!"));
        // The dialog's OK is its negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertTrue(shown(main) instanceof EpisodeFragment);
    }
}
