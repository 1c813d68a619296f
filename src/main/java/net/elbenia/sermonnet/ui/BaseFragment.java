package net.elbenia.sermonnet.ui;

import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import net.elbenia.sermonnet.MainActivity;

/**
 * Common base for the app's screens: gives access to the hosting MainActivity and handles the
 * toolbar's home button, which opens the drawer at the root and goes back otherwise.
 */
public class BaseFragment extends Fragment {

    /**
     * Null when the fragment is detached or hosted by another activity.
     */
    public MainActivity getMainActivity() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back stack is already updated when the shown screen resumes, so the icon follows it.
        if (getMainActivity() != null) {
            getMainActivity().navIconChange();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is handled first, and every other item goes on to Fragment's own
        // handling.
        return onHomeSelected(getMainActivity(), item) || super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar's home button, also for screens that cannot extend this class (SettingsFragment).
     */
    public static boolean onHomeSelected(MainActivity mainActivity, MenuItem item) {
        // With no MainActivity this returns false, so the caller's super handling runs.
        if (item.getItemId() == android.R.id.home && mainActivity != null) {
            // A back stack count of 0 means this is the root screen.
            if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                mainActivity.getDrawerlayout().openDrawer(GravityCompat.START);
            } else {
                mainActivity.onBackPressed();
            }
            return true;
        }
        return false;
    }
}
