/*
 * Builds the settings screen from the preferences XML resource and makes it behave like the app's
 * other screens. It sets the action bar title and passes the toolbar's home button to
 * BaseFragment.onHomeSelected, because this class extends PreferenceFragmentCompat rather than
 * BaseFragment.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.ui.BaseFragment;

/**
 * Edits the switches kept in the default preferences: settings_refresh and settings_show_badge
 * (read by MainActivity) and settings_push (read by SermonFCMListenerService).
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Without this call the fragment does not receive onOptionsItemSelected for the home
        // button.
        setHasOptionsMenu(true);

        // The host is cast to AppCompatActivity; when it has no action bar, the title is left as
        // it is.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_settings));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return BaseFragment.onHomeSelected((MainActivity) getActivity(), item) || super.onOptionsItemSelected(item);
    }
}
