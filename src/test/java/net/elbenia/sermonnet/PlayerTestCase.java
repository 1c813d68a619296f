package net.elbenia.sermonnet;

import android.content.ComponentName;
import android.os.Bundle;

import net.elbenia.sermonnet.exo_service.impl.ExoPlayerService;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Player tests: the service that PlayerManager binds to, and episode pages opened as a list row does. */
public abstract class PlayerTestCase extends AppTestCase {
    protected ExoPlayerService service;

    /** Robolectric's bindService does not create the service as a device does, so the test creates it. */
    @Before
    public void bindableService() {
        service = Robolectric.buildService(ExoPlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, ExoPlayerService.class), service.onBind(null));
    }

    /** Opens the episode's page with the arguments a playlist row passes, and waits for its title. */
    public static void openEpisode(MainActivity main, long episodeId, long playlistId, String title) {
        EpisodeFragment episode = new EpisodeFragment();
        Bundle args = new Bundle();
        args.putLong("EPISODE_ID", episodeId);
        args.putLong("PLAYLIST_ID", playlistId);
        episode.setArguments(args);
        main.setCurrentFragment(episode, true);
        waitFor(title, () -> texts(main).contains(title));
    }

    /** URL of a file the replacement server serves. */
    public static String media(String name) {
        return server.baseUrl().replace("/api", "/files/") + name;
    }

    public void waitForStatus(String status) {
        waitFor(status, () -> service.getPlaybackStatus().equals("PlaybackStatus_" + status));
    }
}
