/*
 * Runs a search in one of two modes, fixed at creation from the MENU_POSITION argument. Ministries
 * mode shows the shared StudioList singleton in a ListView; sermons mode fills this fragment's own
 * EpisodeList shown in a RecyclerView. A submitted query, or an empty one when the view is built
 * with nothing loaded, clears the results, requests page 0 in the background and appends the
 * returned JSON rows on the main thread. Only the latest request is kept, and a new search or
 * onDetach cancels it. Row taps open a studio or an episode screen through MainActivity and log an
 * analytics event.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.adapter.StudioAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.model.StudioList;
import net.elbenia.sermonnet.ui.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search over all studios, opened from the drawer of the non-custom menu: MENU_POSITION 0 searches
 * sermons, 1 (the Ministries item) searches ministries.
 */
public class SearchFragment extends BaseFragment {

    /**
     * Set once in onCreate; every branch between studios and episodes reads it afterwards.
     */
    private boolean isMinistries;
    private EpisodeList episodeList = new EpisodeList();
    /**
     * The adapter reads this same EpisodeList object, so rows added by search show after
     * notifyDataSetChanged.
     */
    private RecyclerViewEpisodeAdapter episodeAdapter = new RecyclerViewEpisodeAdapter(episodeList);
    /**
     * Only created in ministries mode, and search uses it only in that mode.
     */
    private StudioAdapter studioAdapter;
    /**
     * This and noSearchResult are only found in sermons mode; ministries mode has no progress or
     * empty-result view.
     */
    private ProgressBar progressBar;
    private TextView noSearchResult;
    /**
     * The latest request, kept so a later search or onDetach can cancel it.
     */
    private AsyncTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, or any position other than 1, the screen searches sermons.
        isMinistries = getArguments() != null && getArguments().getInt("MENU_POSITION") == 1;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_btn_active_bar).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getMainActivity().hideKeyboard();
                search(query);
                // The action name is chosen by mode and sent after the search has started.
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Search").setAction(isMinistries ? "Search Ministries" : "Search Sermons").build());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(getString(isMinistries ? R.string.menu_ministries : R.string.menu_sermons));
        }

        View layout;
        if (isMinistries) {
            // StudioAdapter rows subscribe and unsubscribe through the MainActivity they are given.
            ListView studiosList = (ListView) inflater.inflate(R.layout.fragment_studio_list, container, false);
            // The adapter shows the StudioList singleton, which search clears and refills in
            // ministries mode.
            studioAdapter = new StudioAdapter(getMainActivity(), StudioList.getInstance());
            studiosList.setAdapter(studioAdapter);
            studiosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    StudioFragment studioFragment = new StudioFragment();
                    Bundle bundle = new Bundle();
                    // The studio is looked up at tap time from the list's current contents.
                    bundle.putLong("STUDIO_ID", studioAdapter.getItem(position).getStudioId());
                    studioFragment.setArguments(bundle);
                    getMainActivity().setCurrentFragment(studioFragment, true);
                    getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Studio").setAction("To Studio From Ministries Search").build());
                }
            });
            layout = studiosList;
        } else {
            layout = inflater.inflate(R.layout.fragment_search, container, false);
            // The refresh gesture is turned off, so only a submitted query reloads the results.
            layout.findViewById(R.id.swipe_refresh_layout).setEnabled(false);
            progressBar = (ProgressBar) layout.findViewById(R.id.progress);
            noSearchResult = (TextView) layout.findViewById(R.id.noSearchResult);
            RecyclerView itemsList = (RecyclerView) layout.findViewById(R.id.itemsList);
            itemsList.setLayoutManager(new LinearLayoutManager(getContext()));
            itemsList.setAdapter(episodeAdapter);
            episodeAdapter.setOnItemClickListener(new RecyclerViewEpisodeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Episode episode = episodeList.getEpisode(position);
                    EpisodeFragment episodeFragment = new EpisodeFragment();
                    Bundle bundle = new Bundle();
                    // EpisodeFragment is given both the episode id and its playlist id.
                    bundle.putLong("EPISODE_ID", episode.getEpisodeId());
                    bundle.putLong("PLAYLIST_ID", episode.getPlaylistId());
                    episodeFragment.setArguments(bundle);
                    getMainActivity().setCurrentFragment(episodeFragment, true);
                    getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Episode").setAction("To Episode From Sermons Search").build());
                }
            });
        }

        // An empty query lists everything, as PlaylistSearchFragment does for one studio.
        if ((isMinistries ? StudioList.getInstance().getCount() : episodeList.getCount()) == 0) {
            // Coming back to this screen with results already loaded skips the reload. In
            // ministries mode the check is on the shared StudioList, so studios left there from an
            // earlier visit also skip it.
            search("");
        }
        return layout;
    }

    // Only the first page of results is loaded.
    private void search(final String query) {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so an older request
        // cannot append its rows after the clear below.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // The results are emptied before the request, so old rows disappear at once; the progress
        // bar stays until onPostExecute.
        if (isMinistries) {
            StudioList.getInstance().clearList();
            studioAdapter.notifyDataSetChanged();
        } else {
            episodeList.clearList();
            episodeAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
        }

        searchTask = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... params) {
                // For the query "grace" the parameters are query, grace, page, 0; an empty query
                // sends only page, 0.
                List<String> parameters = new ArrayList<>();
                if (!query.equals("")) {
                    parameters.add("query");
                    parameters.add(query);
                }
                parameters.add("page");
                parameters.add("0");
                // This runs on the background thread; all parsing and list changes wait for
                // onPostExecute on the main thread.
                return API.execute(API.HttpMethod.GET,
                        (isMinistries ? API.Query.SEARCH_STUDIOUS : API.Query.SEARCH_POSTING).format(),
                        parameters.toArray(new String[parameters.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                try {
                    // Only a NO_ERROR response is read; any other error is logged and the results
                    // stay empty.
                    if (response.getError() == API.Error.NO_ERROR) {
                        JSONArray result = response.getJson().getJSONArray("result");
                        // A bad row, from a failed cast or a JSON error, ends the loop but keeps
                        // the rows already added; the catch logs it and the code below still runs.
                        for (int i = 0; i < result.length(); i++) {
                            if (isMinistries) {
                                StudioList.getInstance().addStudio((JSONObject) result.get(i));
                            } else {
                                episodeList.addEpisode((JSONObject) result.get(i));
                            }
                        }
                    } else {
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "Alert, search error!", e);
                }
                // This runs after both success and failure, so the progress bar is hidden and the
                // empty-result text matches the final count.
                if (isMinistries) {
                    studioAdapter.notifyDataSetChanged();
                } else {
                    episodeAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    noSearchResult.setVisibility(episodeList.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        }.execute();
    }

    @Override
    public void onDetach() {
        // Cancelling keeps onPostExecute away from a detached fragment.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDetach();
    }
}
