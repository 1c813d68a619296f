/*
 * Shows the episodes of one playlist in a RecyclerView, filling a shared EpisodeList page by page
 * from the server or, with no internet, from the local database. onCreate reads the playlist
 * arguments and empties the shared list, and onCreateView wires the views and starts the first
 * load once the artwork background is settled. loadEpisodes picks between getEpisodes and
 * loadFromDB for every load, whether it comes from the first load, swipe-to-refresh (page 0) or
 * scrolling near the end (the next page). Tapping an item opens an EpisodeFragment for that
 * episode, and a connectivity receiver stays registered from onStart to onStop.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.EndlessRecyclerViewScrollListener;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodeListFragment extends BaseFragment
{
    private RecyclerViewEpisodeAdapter adapter;
    private RecyclerView episodeList;
    private long playlistId;
    private String studioName;
    private String playlistArtwork;
    /**
     * The instance from EpisodeList.getInstance(); the adapter displays this same object, so
     * adding or clearing here changes what the list shows once notifyDataSetChanged runs.
     */
    private EpisodeList episodes;
    private TextView noSearchResultMsg;
    private ProgressBar progressBar;
    private AsyncTask getEpisodesTask;
    private String playlistName;
    /**
     * Set from the artwork's brightness; it picks the adapter's dark mode and the empty-message
     * text colour, and stays false when there is no artwork or it fails to load.
     */
    private boolean isDark = false;
    private SwipeRefreshLayout swipeToRefresh;
    private IntentFilter connectivityChangeFilter;

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();

        // Uses the filter built in onCreate, so onCreate must have run first; this registration is
        // paired with the unregister in onStop.
        getMainActivity().registerReceiver(connectionReceiver, connectivityChangeFilter);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this relies on the matching call in onStart.
        getMainActivity().unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // Without arguments the exception is thrown and caught at once, so only its stack trace is
        // printed and the playlist fields keep their defaults.
        if (bundle != null)
        {
            // Bundle.getLong returns 0 when the key is absent.
            playlistId = bundle.getLong("PLAYLIST_ID");
            studioName = bundle.getString("STUDIO_NAME");
            playlistArtwork = bundle.getString("PLAYLIST_ARTWORK");
            playlistName = bundle.getString("PLAYLIST_NAME");

            episodes = EpisodeList.getInstance();
            // Emptying the shared list drops any episodes of an earlier playlist and makes
            // getCount() zero, which is what lets onCreateView trigger the first load.
            episodes.clearList();

            adapter = new RecyclerViewEpisodeAdapter(episodes);
        }
        else
        {
            try
            {
                throw new Exception("Wrong playlist id");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Matches the system broadcast sent when network connectivity changes; onStart registers
        // the receiver with it.
        connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No episode is selected on this screen, so both crash-report variables are reset.
        MainActivity.setCrashlyticsLoggingVariables(null, null);

        View view = inflater.inflate(R.layout.fragment_episode_list, container, false);
        setHasOptionsMenu(true);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        episodeList = (RecyclerView) view.findViewById(R.id.episodeList);
        noSearchResultMsg = (TextView) view.findViewById(R.id.noSearchResultEpisodeList);
        swipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);

        episodeList.setHasFixedSize(false);

        // Must be a LinearLayoutManager, because setListeners casts the layout manager to that
        // type for the endless scroll listener.
        episodeList.setLayoutManager(new LinearLayoutManager(getContext()));
        episodeList.setItemAnimator(new DefaultItemAnimator());
        episodeList.setAdapter(adapter);

        // Runs after the layout manager and adapter are set, since it reads both.
        setListeners();

        if (playlistName != null)
        {
            if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null)
            {
                getMainActivity().getSupportActionBar().setTitle(playlistName);
            }
        }

        if (playlistArtwork != null)
        {
            // The bitmap is requested at its original size; first-page loading waits for one of
            // the two callbacks below.
            Glide
                    .with(this)
                    .load(playlistArtwork)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    {
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
                        {
                            isDark = ColorSchemeManager.isDark(resource);

                            if (episodeList != null)
                                episodeList.setBackgroundDrawable(Blur.blur(resource, getContext()));

                            // Passes the brightness result on so the adapter can style its rows
                            // for a dark or light background.
                            adapter.setDark(isDark);

                            if (noSearchResultMsg != null)
                            {
                                if (isDark)
                                    noSearchResultMsg.setTextColor(Color.WHITE);
                                else
                                    noSearchResultMsg.setTextColor(Color.BLACK);
                            }

                            // The first page is loaded once the artwork bitmap arrives, or fails
                            // to, and only if the list is still empty.
                            if (episodes.getCount() == 0)
                                loadEpisodes(0);
                        }

                        // On failure the background and colours are left unchanged, but the list
                        // is still filled.
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable)
                        {
                            if (episodes.getCount() == 0)
                                loadEpisodes(0);
                        }
                    });
        }
        else
        {
            // With no artwork, the first page is loaded at once.
            episodeList.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));
            if (episodes.getCount() == 0)
                loadEpisodes(0);
        }
        return view;
    }

    private void setListeners()
    {
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadEpisodes(0);
                // The refresh spinner is stopped at once; progressBar shows the load itself.
                swipeToRefresh.setRefreshing(false);
            }
        });

        adapter.setOnItemClickListener(new RecyclerViewEpisodeAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                getMainActivity().hideKeyboard();
                // The position indexes the same shared list the adapter draws, so it maps straight
                // to the tapped episode.
                Episode episode = episodes.getEpisode(position);
                MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episode.getEpisodeId());

                EpisodeFragment fragment = new EpisodeFragment();
                Bundle bundle = new Bundle();
                // PLAYLIST_ID and STUDIO_NAME use the same keys this fragment reads in onCreate.
                bundle.putLong("EPISODE_ID", episode.getEpisodeId());
                bundle.putLong("PLAYLIST_ID", playlistId);
                bundle.putString("STUDIO_NAME", studioName);
                fragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(fragment, true);
                // Records an analytics event with category "Episode" and action "From Studio".
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Episode").setAction("From Studio").build());
            }
        });

        episodeList.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) episodeList.getLayoutManager())
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
                // Offline, this page number is not used: loadEpisodes hands loadFromDB only the
                // playlist id.
                loadEpisodes(page);
            }
        });
    }

    private void getEpisodes(final long playlistId, final int page)
    {
        // Page 0 means a full reload: a load still under way is cancelled, the old items are
        // cleared, the view jumps to the top and the empty message is hidden before the request
        // starts.
        if (page == 0)
        {
            if (getEpisodesTask != null)
                getEpisodesTask.cancel(true);
            noSearchResultMsg.setVisibility(View.GONE);
            episodes.clearList();
            episodeList.scrollToPosition(0);
            adapter.notifyDataSetChanged();
        }

        progressBar.setVisibility(View.VISIBLE);

        // Each call starts a new task and overwrites this reference, so a quick scroll can leave
        // earlier tasks running; only the latest one is cancelled in onDetach or by a reload.
        getEpisodesTask = new AsyncTask<Void, Void, API.ServerResponse>()
        {
            @Override
            protected API.ServerResponse doInBackground(Void... params)
            {
                // The API takes flat name/value pairs; for playlist 42 and page 2 the array is
                // ["playlistId", "42", "page", "2"].
                ArrayList<String> arguments = new ArrayList<>();
                arguments.add("playlistId");
                arguments.add(String.valueOf(playlistId));
                arguments.add("page");
                arguments.add(String.valueOf(page));
                return API.execute(API.HttpMethod.GET, API.Query.GET_POSTING.format(), arguments.toArray(new String[arguments.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse serverResponse)
            {
                super.onPostExecute(serverResponse);

                try
                {
                    // Each item of the "result" array is tagged with this playlist's id before
                    // being added, and the items are appended after those already in the list, so
                    // page 1 follows page 0's items.
                    if (serverResponse.getError() == API.Error.NO_ERROR)
                    {
                        // A malformed item stops the loop partway; items added before it stay and
                        // the adapter is still notified below.
                        try
                        {
                            JSONArray eps = serverResponse.getJson().getJSONArray("result");

                            for (int i = 0; i < eps.length(); i++)
                            {
                                ((JSONObject) eps.get(i)).put("playlistId", playlistId);
                                episodes.addEpisode((JSONObject) eps.get(i));
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("Sermon", "Alert, Episode postings error!", e);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // A blocked studio shows a toast and leaves the screen via back press;
                        // every other error is only logged.
                        if (serverResponse.getError() == API.Error.STUDIO_BLOCKED)
                        {
                            Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                            getMainActivity().onBackPressed();
                        }
                        Log.d("Sermon", "Error string: " + serverResponse.getError());
                    }

                    episodeList.invalidate();

                    progressBar.setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDetach()
    {
        // cancel(true) may interrupt the running background call, and a cancelled AsyncTask does
        // not run onPostExecute, so no result touches the views after detach.
        if (getEpisodesTask != null)
            getEpisodesTask.cancel(true);

        super.onDetach();

    }

    public void loadEpisodes(int page)
    {
        // Reset on every load, as in onCreateView, so no episode is tied to crash reports while
        // the list is shown.
        MainActivity.setCrashlyticsLoggingVariables(null, null);
        //get playlist's episodes

        if (!Utils.isInternetAvailable(getActivity()))
        {
            episodes.loadFromDB(playlistId);
            adapter.notifyDataSetChanged();
        }
        else
        {
            getEpisodes(playlistId, page);
        }
    }
}
