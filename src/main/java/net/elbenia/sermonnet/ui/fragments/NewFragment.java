/*
 * Shows the newest episodes of subscribed studios as one flat list grouped by studio. onCreate
 * creates the shared items list and its adapter. onCreateView binds the views, starts loadNews and
 * installs the listeners. Both the first load and each swipe refresh rebuild items through
 * loadNewEpisodesFromDB. The click handlers read entries back out of items by adapter position.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerNewSubsEpisodeAdapter;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.NewSubscriptionEpisodes;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;

public class NewFragment extends BaseFragment {

    private RecyclerView episodeList;
    private RecyclerNewSubsEpisodeAdapter adapter;
    private ProgressBar progressBar;
    private TextView noNewEpisodesMsg;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Mixed list shared with the adapter. Each studio adds a Pair of studio name and total, then
     * its Episode objects, then a footer String if it has at least one episode. It is cleared and
     * refilled in place, never replaced.
     */
    private List<Object> items;
    /**
     * Kept only so onDetach can cancel a load that is still pending.
     */
    private AsyncTask loadNewEpisodesTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        // The adapter is created once per fragment instance. A recreated view reattaches this same
        // adapter in onPostExecute.
        adapter = new RecyclerNewSubsEpisodeAdapter(items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));

        setHasOptionsMenu(true);

        // The title is set only when the activity and its action bar both exist.
        if(getMainActivity() != null && getMainActivity().getSupportActionBar() != null){
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_new));
        }

        View rootView = inflater.inflate(R.layout.fragment_new, container, false);

        episodeList = (RecyclerView)rootView.findViewById(R.id.episodeList);
        episodeList.setHasFixedSize(false);
        episodeList.setLayoutManager(new LinearLayoutManager(getContext()));
        episodeList.setItemAnimator(new DefaultItemAnimator());
        noNewEpisodesMsg = (TextView)rootView.findViewById(R.id.noNewEpisodeMsg);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);

        loadNews();
        setListeners();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setListeners(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload waits a fixed 2000 ms, not for the update to finish, so it shows
                // whatever data is stored at that moment.
                getMainActivity().updateSubscribedChannelsData();
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override public void run() {
                        // This reload runs on the main thread, as the first load in loadNews does.
                        noNewEpisodesMsg.setVisibility(loadNewEpisodesFromDB() == 0 ? View.VISIBLE : View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);

            }
        });

        adapter.setOnItemClickListener(new RecyclerNewSubsEpisodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle = new Bundle();
                // The position indexes items directly, and the cast requires the clicked row to be
                // an Episode. Its episode, studio and playlist IDs go to EpisodeFragment as
                // arguments.
                bundle.putLong("EPISODE_ID", ((Episode)items.get(position)).getEpisodeId());
                bundle.putLong("STUDIO_ID", ((Episode)items.get(position)).getStudioId());
                bundle.putLong("PLAYLIST_ID", ((Episode)items.get(position)).getPlaylistId());

                EpisodeFragment episodeFragment = new EpisodeFragment();
                episodeFragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(episodeFragment, true);
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Episode")
                        .setAction("To Episode From New").build());

            }
        });

        adapter.setOnFooterClickListener(new RecyclerNewSubsEpisodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PlaylistSearchFragment playlistFragment = new PlaylistSearchFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_DARK", false);
                bundle.putString("STUDIO_NAME", getString(R.string.menu_new));
                // A footer is added only right after a studio's last episode, so position - 1 is
                // always an Episode of that studio. For example, with items [header, ep, ep,
                // footer], a click at 3 reads items[2].
                bundle.putLong("STUDIO_ID", ((Episode)items.get(position - 1)).getStudioId());
                playlistFragment.setArguments(bundle);

                getMainActivity().setCurrentFragment(playlistFragment, true);
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("New")
                        .setAction("See All Episodes").build());
            }
        });
    }

    private void loadNews() {
        // Hides the list and shows the progress bar until onPostExecute swaps them back.
        loadNewEpisodesTask = new AsyncTask<Void , Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                episodeList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // The list the adapter shows is rebuilt on the main thread, in onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                // The passed-in count is discarded and replaced by the size of the freshly rebuilt
                // list.
                count = loadNewEpisodesFromDB();
                episodeList.setAdapter(adapter);

                // count is a boxed Integer, so equals(0) compares it with an autoboxed zero.
                if(count.equals(0)) {
                    noNewEpisodesMsg.setVisibility(View.VISIBLE);
                }else{
                    noNewEpisodesMsg.setVisibility(View.GONE);
                }
                episodeList.setVisibility(View.VISIBLE);
                // INVISIBLE hides the bar but keeps its layout space, unlike GONE.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }.execute();
    }

    /**
     * Returns items.size(), which counts headers and footers as well as episodes. Two studios with
     * 3 and 0 episodes give 1+3+1 + 1+0 = 6. The result is zero only when there are no studios at
     * all.
     */
    private int loadNewEpisodesFromDB() {
        List<NewSubscriptionEpisodes> episodes = NewSubscriptionEpisodes.getNewEpisodes();
        // Clearing first keeps repeated refreshes from stacking duplicate entries.
        items.clear();
        if(episodes.size() > 0){
            for(int i = 0; i < episodes.size(); i++){
                Pair header = new Pair<>(episodes.get(i).getStudioName(), episodes.get(i).getTotal());
                items.add(header);
                List<Episode> subEpisodes = episodes.get(i).getEpisodes();
                items.addAll(subEpisodes);
                if(subEpisodes.size() > 0){
                    items.add("See all studio episodes");
                }
            }
        }
        // Must follow the rebuild so the adapter redraws from the new contents of items.
        adapter.notifyDataSetChanged();
        return items.size();
    }

    @Override
    public void onDetach() {
        if (loadNewEpisodesTask != null) {
            // Under the AsyncTask contract, a cancelled task gets onCancelled instead of
            // onPostExecute, so no view is touched after detach.
            loadNewEpisodesTask.cancel(true);
        }
        super.onDetach();
    }
}
