package net.elbenia.sermonnet;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.google.android.exoplayer2.Player;

import net.elbenia.sermonnet.exo_service.impl.PlayerManager;
import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Player tests against the ExoPlayerService that PlayerTestCase makes bindable.
 */
public class PlaybackTest extends PlayerTestCase {
    /**
     * J06: Audio on episode 1001 plays its mp3 through the service to the end; Video plays the HLS
     * stream and pauses for a call. The player turned to landscape and left no longer follows the tilt.
     */
    @Test
    public void audioAndVideoPlayFromTheEpisodePage() {
        MainActivity main = launch();
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // Gives the activity an accelerometer, so there is a tilt for the player to follow.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        openEpisode(main, 1001, 501, "Saved by Grace");
        main.findViewById(R.id.audioBtn).performClick();
        MediaPlayerFragment player = waitShown(main, MediaPlayerFragment.class);
        assertTrue(texts(shown(main).getView()).contains("Saved by Grace"));
        waitForStatus("PLAYING");
        assertEquals(file("sermon.mp3"), service.getCurrentUrl());
        waitForStatus("ENDED");
        // Exactly one AUDIO view is counted for episode 1001 once playback ends.
        assertEquals(1, server.mediaStats(1001, "AUDIO"));
        // Turned to landscape, then left.
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Only the configuration callback runs. The activity is not recreated.
        main.onConfigurationChanged(landscape);

        main.onBackPressed();
        // As a user does, waits for the page: the popped player unbinds late, and would cut off a player opened before.
        waitFor("the episode page", () -> texts(main).contains("Guest Speaker Anna Cole"));
        // A null activity means the fragment is detached, and with it the player unbound.
        waitFor("the player to go", () -> player.getActivity() == null);
        // The device held on its side, as turned before.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        // Unbound, the manager no longer drives the service.
        PlayerManager.with(main).playOrPause(file("sermon.mp3"), "Saved by Grace", 0, 0);
        idle(300);
        // Still ENDED, so the playOrPause above did not reach the service.
        assertEquals("PlaybackStatus_ENDED", service.getPlaybackStatus());
        main.findViewById(R.id.videoBtn).performClick();
        waitForStatus("PLAYING");
        assertEquals(file("sermon.m3u8"), service.getCurrentUrl());
        // STATE_READY shows that the HLS stream really loaded, beyond the status string.
        assertEquals(Player.STATE_READY, service.getExoPlayer().getPlaybackState());
        assertEquals(1, server.mediaStats(1001, "VIDEO"));

        // A call takes the audio focus for a while: the video pauses.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        // The service must have asked for audio focus, or there is no listener to call.
        assertNotNull("no audio focus requested", focus);
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitForStatus("PAUSED");
    }

    /** The same URL is resumed, not restarted; playOrPause toggles; after the end it restarts; a new URL is clipped by its stop time. */
    @Test
    public void sameUrlResumesPlayOrPauseTogglesAndStopTimeClips() {
        String mp3 = file("sermon.mp3");
        Player player = service.getExoPlayer();
        // Drives the service directly, with no activity.
        service.play(mp3, "Saved by Grace", 0, 0);
        waitForStatus("PLAYING");
        // Lets playback run, so the paused position is above zero.
        idle(300);
        service.playOrPause(mp3, "Saved by Grace", 0, 0);
        waitForStatus("PAUSED");
        long position = player.getCurrentPosition();
        assertTrue(position > 0);
        service.play(mp3, "Saved by Grace", 0, 0);
        // Resuming keeps the position, where a restart would put it back to 0.
        assertTrue(player.getCurrentPosition() >= position);
        waitForStatus("PLAYING");
        service.playOrPause(mp3, "Saved by Grace", 0, 0);
        waitForStatus("PAUSED");
        service.playOrPause(mp3, "Saved by Grace", 0, 0);
        waitForStatus("ENDED");
        service.play(mp3, "Saved by Grace", 0, 0);
        // After the end, play starts again from 0.
        assertEquals(0, player.getCurrentPosition());
        waitForStatus("PLAYING");

        // The query makes it a different URL, so it is not resumed. Stop time 1 clips it to a
        // duration of 1000 ms.
        service.play(mp3 + "?part", "Saved by Grace", 0, 1);
        waitForStatus("PLAYING");
        assertEquals(1000, player.getDuration());
    }
}
