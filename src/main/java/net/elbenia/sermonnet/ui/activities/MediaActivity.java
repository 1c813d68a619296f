/*
 * Hosts the media screens in a single container. It shows an episode fragment first and, when
 * launched from the player notification, stacks the player fragment on top so Back returns to the
 * episodes. setCurrentFragment is the one path for swapping fragments. Up navigation opens the
 * main activity. The toolbar reference is assigned in onCreate, so hideToolbar and showToolbar
 * must not be called before it.
 */
package net.elbenia.sermonnet.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.exo_service.impl.PlayerNotificationManager;
import net.elbenia.sermonnet.ui.BaseActivity;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

public class MediaActivity extends BaseActivity {
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        setupToolbar();
        // A recreated activity gets its fragments and back stack restored by the fragment manager.
        if (savedInstanceState != null) return;
        setupEpisodeFragment();
        // если запущено из уведомления, то открываем плеер
        if (isFromMediaNotification()) {
            setupMediaPlayerFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This starts MainActivity without finishing this one, and returning true consumes the
            // event so the default Up handling is skipped.
            startMainActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideToolbar() {
        mToolbar.setVisibility(View.GONE);
    }

    public void showToolbar() {
        mToolbar.setVisibility(View.VISIBLE);
    }

    public void setCurrentFragment(Fragment fragment, boolean addToBackStack) {
        // While the activity is finishing, the request is dropped silently and no transaction is
        // begun.
        if (!isFinishing()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Replace removes whatever fragment is in R.id.container, so only one fragment shows
            // at a time.
            transaction.replace(R.id.container, fragment);
            if (addToBackStack) {
                // With no back-stack name, Back pops this transaction and restores the previous
                // fragment, for example player back to episode.
                transaction.addToBackStack(null);
            }
            // Commit is asynchronous, so the swap applies on a later main-thread pass.
            transaction.commit();
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void setupToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The action bar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_keyboard_backspace_black_24dp);
    }

    private void setupEpisodeFragment() {
        setCurrentFragment(new EpisodeFragment(), false);
    }

    private void setupMediaPlayerFragment() {
        MediaPlayerFragment mediaPlayerFragment = new MediaPlayerFragment();
        // The launching intent's extras are passed unchanged as the player's arguments.
        mediaPlayerFragment.setArguments(getIntent().getExtras());
        setCurrentFragment(mediaPlayerFragment, true);
    }

    private boolean isFromMediaNotification() {
        Intent intent = getIntent();
        // A missing extra counts as false.
        return intent != null && intent.getBooleanExtra(PlayerNotificationManager.EXTRA_FROM_MEDIA_NOTIFICATION, false);
    }
}
