package net.elbenia.sermonnet;

import android.content.ComponentName;

import net.elbenia.sermonnet.exo_service.impl.ExoPlayerService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Player tests: the service that PlayerManager binds to. */
public abstract class PlayerTestCase extends AppTestCase {
    protected ExoPlayerService service;

    /** Robolectric's bindService does not create the service as a device does, so the test creates it. */
    @Before
    public void bindableService() {
        service = Robolectric.buildService(ExoPlayerService.class).create().get();
        // Registers this instance's binder, so PlayerManager's bindService connects to the same
        // service the tests inspect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, ExoPlayerService.class), service.onBind(null));
    }

    public void waitForStatus(String status) {
        // Statuses are compared by their full name, for example PLAYING is checked as
        // PlaybackStatus_PLAYING.
        waitFor(status, () -> service.getPlaybackStatus().equals("PlaybackStatus_" + status));
    }
}
