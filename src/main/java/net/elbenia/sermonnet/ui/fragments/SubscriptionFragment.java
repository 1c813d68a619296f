package net.elbenia.sermonnet.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.SubscriptionAdapter;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.BaseFragment;

/**
 * The subscribed studios in their saved order; the first one is the default studio. A tap opens
 * the studio, a long press moves the studio one place up.
 */
public class SubscriptionFragment extends BaseFragment {

    private ListView studiosList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_subscribed_channels));
        }
        // This lets BaseFragment's onOptionsItemSelected receive the home button.
        setHasOptionsMenu(true);

        studiosList = (ListView) inflater.inflate(R.layout.fragment_studio_list, container, false);
        // The adapter reads the subscriptions when it is built, so blocked studios still show
        // their mark once; MainActivity.deletedStudioAction left their removal to this screen.
        studiosList.setAdapter(new SubscriptionAdapter(getMainActivity()));
        SubscribeStudio.removeDeletedStudios();

        studiosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                StudioFragment studioFragment = new StudioFragment();
                Bundle bundle = new Bundle();
                // The adapter is read from the list at click time, because a long press replaces
                // it.
                bundle.putLong("STUDIO_ID", ((SubscriptionAdapter) studiosList.getAdapter()).getItem(position).getStudioId());
                studioFragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(studioFragment, true);
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Studio").setAction("To Studio From Subscribed").build());
            }
        });

        // switchItems only swaps the saved positions, so the list is rebuilt from them.
        studiosList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is already first, so a long press there changes nothing. A long press
                // at 2 swaps saved places 2 and 1.
                if (position > 0) {
                    ((SubscriptionAdapter) studiosList.getAdapter()).switchItems(position, position - 1);
                    studiosList.setAdapter(new SubscriptionAdapter(getMainActivity()));
                }
                // The long press is always consumed, so no tap follows it.
                return true;
            }
        });

        return studiosList;
    }
}
