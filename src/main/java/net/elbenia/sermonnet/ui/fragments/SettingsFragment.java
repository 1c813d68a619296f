package net.elbenia.sermonnet.ui.fragments;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import net.elbenia.sermonnet.R;

/**
 * Edits the switches kept in the default preferences: settings_refresh and settings_show_badge
 * (read by MainActivity) and settings_push (read by SermonFCMListenerService).
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_settings));
        }
    }
}
