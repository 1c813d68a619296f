/*
 * Lists the episodes of one studio from a paged search request and lets the user narrow them with
 * a query typed in the action bar. onCreate reads the studio id, name, artwork and dark flag from
 * the arguments and creates the episode list and its adapter. onCreateView builds the list and
 * picks the light or dark scheme, from the artwork bitmap or from stored preferences, and then
 * starts the first empty-query search and wires the listeners. Every search goes through
 * doingSearch, which records the query in searchQuery so endless scroll and swipe refresh repeat
 * it. Results come back on the main thread and are appended to the shared episodeList.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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
import java.util.List;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.EndlessRecyclerViewScrollListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment searches the episodes within a single studio.
 */
public class PlaylistSearchFragment extends BaseFragment
{
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Created only when arguments are present, and handed by reference to the adapter, so
	 * additions show once notifyDataSetChanged is called.
	 */
	private EpisodeList episodeList;
	private RecyclerViewEpisodeAdapter adapter;

	private RecyclerView itemsList;
	private ProgressBar progressBar;

	private SearchView searchView;
	private TextView noSearchResult;

	/**
	 * The latest search request, kept so a new first-page search or onDetach can cancel it.
	 */
	private AsyncTask doingSearchTask;
	/**
	 * Query of the list now shown; when empty, the request carries only the page and studio id.
	 */
	private String searchQuery = "";

	private long studioId;
	private String studioArtwork;
	private String studioName;

	/**
	 * Starts from the argument, then is replaced in onCreateView by the artwork's brightness or by
	 * the stored preference.
	 */
	private boolean isDark = false;

	/**
	 * Kept by this instance, so the scroll position outlives its view while it is on the back
	 * stack; it is captured on save and on any menu selection, and restored in onViewStateRestored.
	 */
	private Parcelable recyclerViewState;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_search, menu);

		// The search view is the menu item's action view, so it exists only after the menu is
		// inflated above.
		searchView = (SearchView) menu.findItem(R.id.search_btn_active_bar).getActionView();
		ColorSchemeManager.customizeSearchView(searchView);
		searchView.setQueryHint(getString(R.string.search_within_ministry));

		// Opens the search box at once when there is artwork, except in the custom-studio build
		// when the studio name equals the new-search menu label.
		if(studioArtwork != null && !(MainActivity.isCustomStudio() && studioName.equals(getString(R.string.custom_menu_new_search)))) {
			searchView.setIconified(false);
		}

		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				// Closing the box reloads the first page with an empty query, replacing any
				// filtered results.
				doingSearch("");

				getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Search").setAction("Search Sermons within Studio").build()
				);

				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				getMainActivity().hideKeyboard();
				doingSearch(query);
				// Returning true marks the submission as handled by this listener.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Typing alone never searches; only a submitted query does.
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(itemsList != null && itemsList.getLayoutManager() != null) {
			// Captures the scroll position before the menu action runs, so onViewStateRestored can
			// return to it.
			recyclerViewState = itemsList.getLayoutManager().onSaveInstanceState();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getArguments();

		if (bundle != null)
		{
			// Bundle.getLong gives 0 when the key is absent.
			studioId = bundle.getLong("STUDIO_ID");
			isDark = bundle.getBoolean("IS_DARK");
			studioArtwork = bundle.getString("ARTWORK");
			studioName = bundle.getString("STUDIO_NAME");

			episodeList = new EpisodeList();

			adapter = new RecyclerViewEpisodeAdapter(episodeList);
		}

		if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null)
		{
			getMainActivity().getSupportActionBar().setTitle(studioName);
		}

		// Without this, onCreateOptionsMenu is not called and the search box never appears.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
	{
		MainActivity.setCrashlyticsLoggingVariables(studioId, null);

		View layout;

		// Both layouts must provide every view id looked up below.
		if (MainActivity.isCustomStudio())
		{
			layout = inflater.inflate(R.layout.fragment_custom_new_search, container, false);
		}
		else
		{
			layout = inflater.inflate(R.layout.fragment_search, container, false);
		}

		swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);
		progressBar = (ProgressBar) layout.findViewById(R.id.progress);
		noSearchResult = (TextView) layout.findViewById(R.id.noSearchResult);

		itemsList = (RecyclerView) layout.findViewById(R.id.itemsList);
		itemsList.setHasFixedSize(false);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		itemsList.setLayoutManager(linearLayoutManager);
		itemsList.setItemAnimator(new DefaultItemAnimator());
		itemsList.setAdapter(adapter);

		// In the custom-studio build without an artwork argument, the artwork is taken from the
		// studio record; a null record shows a network error and falls through to the no-artwork
		// branch below.
		if (MainActivity.isCustomStudio() && studioArtwork == null)
		{
			Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);

			if (studio != null)
			{
				studioArtwork = studio.getArtwork();
			}
			else
			{
				Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
			}
		}

		// The first search and setListeners run only from onResourceReady here, after the dark
		// flag has been applied to the adapter.
		if (studioArtwork != null)
		{
			// Check if we have a dark theme
			Glide.with(this)
			.load(studioArtwork)
			.asBitmap()
			.placeholder(R.drawable.playlist_placeholder)
			.into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
			{
				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
				{
					// Overrides the dark flag from the arguments with one worked out from the
					// artwork's pixels.
					isDark = ColorSchemeManager.isDark(resource);

					if (episodeList != null)
					{
						// The white colour is set first, and the blurred artwork then replaces it
						// as the list background.
						itemsList.setBackgroundColor(Color.WHITE);
						itemsList.setBackgroundDrawable(Blur.blur(resource, getContext()));
					}

					adapter.setDark(isDark);

					if (isDark)
					{
						noSearchResult.setTextColor(Color.WHITE);
					}
					else
					{
						noSearchResult.setTextColor(Color.BLACK);
					}

					// Searches only when the list is empty, so a fragment returning from the back
					// stack with its results keeps them instead of reloading page 0.
					if (episodeList.getCount() == 0)
					{
						doingSearch("");
					}

					setListeners();
				}
			});
		}
		else
		{
			// Outside the custom-studio build the dark flag from the arguments is kept; inside it,
			// the stored preference decides, defaulting to light.
			if ( ! MainActivity.isCustomStudio())
			{
				itemsList.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));
			}
			else
			{
				isDark = getMainActivity()
					.getPreferences(Context.MODE_PRIVATE)
					.getBoolean("IS_DARK", false);

				adapter.setDark(isDark);

				if (isDark)
				{
					noSearchResult.setTextColor(Color.WHITE);
				}
				else
				{
					noSearchResult.setTextColor(Color.BLACK);
				}
			}

			if (episodeList.getCount() == 0)
			{
				doingSearch("");
			}

			setListeners();
		}

		return layout;
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// Applied after the new view is built, so the list reopens at the position captured on
		// save or on a menu selection.
		if (recyclerViewState != null)
		{
			itemsList.getLayoutManager().onRestoreInstanceState(recyclerViewState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (itemsList != null && itemsList.getLayoutManager() != null)
		{
			recyclerViewState = itemsList.getLayoutManager().onSaveInstanceState();
		}
	}

	private void setListeners()
	{
		adapter.setOnItemClickListener(new RecyclerViewEpisodeAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(View itemView, int position)
			{
				getMainActivity().hideKeyboard();

				Bundle bundle = new Bundle();
				// The click position indexes episodeList directly, so the adapter must show the
				// episodes in list order.
				Episode episode = episodeList.getEpisode(position);

				MainActivity.setCrashlyticsLoggingVariables(studioId, episode.getEpisodeId());

				// Go to the episode fragment
				EpisodeFragment episodeFragment = new EpisodeFragment();

				// The episode and playlist ids are the only data passed on; the episode screen
				// reads them from its arguments.
				bundle.putLong("EPISODE_ID",  episode.getEpisodeId());
				bundle.putLong("PLAYLIST_ID", episode.getPlaylistId());

				episodeFragment.setArguments(bundle);

				getMainActivity().setCurrentFragment(episodeFragment, true);

				getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Episode").setAction("To Episode From Studio Search").build()
				);
			}
		});

		// Later pages reuse the query of the list shown; page numbers come from the endless-scroll
		// listener and are appended to the list instead of replacing it.
		itemsList.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) itemsList.getLayoutManager())
		{
			@Override
			public void onLoadMore(int page, int totalItemsCount)
			{
				// The listener supplies the page number, and doingSearch appends that page to what
				// is already shown.
				doingSearch(searchQuery, page);
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A refresh reloads page 0 with the current query, clearing the list first.
				doingSearch(searchQuery);

				// The refresh spinner is hidden after a fixed 500 ms, not when the response
				// arrives; the progress bar tracks the actual request.
				swipeRefreshLayout.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 500);
			}
		});
	}

	// Starts a new search from the first page.
	private void doingSearch(final String query)
	{
		// Stored before the request so later pages and refreshes reuse this query.
		searchQuery = query;
		doingSearch(query, 0);


		// The custom-studio build also refreshes its subscribed-channels data on each new search.
		if (MainActivity.isCustomStudio())
		{
			getMainActivity().updateSubscribedChannelsData();
		}
	}


	/**
	 * Page 0 cancels the request still under way and clears the list before the request; other
	 * pages append. Each call replaces doingSearchTask, so onDetach cancels only the latest
	 * request.
	 */
	private void doingSearch(final String query, final int page)
	{
		MainActivity.setCrashlyticsLoggingVariables(studioId, null);

		// first clear the episodeList
		if (page == 0)
		{
			// A cancelled AsyncTask skips onPostExecute, so a slower earlier response cannot
			// append stale episodes to the cleared list.
			if (doingSearchTask != null)
				doingSearchTask.cancel(true);
			episodeList.clearList();
			adapter.notifyDataSetChanged();
		}

		// Shown for every page, and hidden again in onPostExecute.
		progressBar.setVisibility(View.VISIBLE);

		doingSearchTask = new AsyncTask<Void, Void, API.ServerResponse>()
		{
			@Override
			protected API.ServerResponse doInBackground(Void... params)
			{
				// Parameters are flat name/value pairs; for example, query "grace" on page 2 of
				// studio 15 gives query, grace, page, 2, studioId, 15.
				List<String> parameters = new ArrayList<>();

				if ( ! query.equals(""))
				{
					parameters.add("query");
					parameters.add(query);
				}

				parameters.add("page");
				parameters.add(String.valueOf(page));

				parameters.add("studioId");
				parameters.add(String.valueOf(studioId));

				// Runs on the background thread; only the response is handed to onPostExecute.
				return API.execute(
					API.HttpMethod.GET,
					API.Query.SEARCH_POSTING.format(),
					parameters.toArray(new String[parameters.size()])
				);
			}

			@Override
			protected void onPostExecute(API.ServerResponse response)
			{
				super.onPostExecute(response);

				try
				{
					// onPostExecute runs on the main thread, so the views can be updated here.
					if (response.getError() == API.Error.NO_ERROR)
					{
						try
						{
							JSONArray result = response.getJson().getJSONArray("result");

							for (int i = 0; i < result.length(); i++)
							{
								// Episodes are appended in the order the server returns them,
								// after any earlier pages.
								episodeList.addEpisode((JSONObject) result.get(i));
							}

							// The empty message shows only when this page is empty and nothing was
							// loaded before, so an empty later page leaves the earlier results in
							// view.
							if (result.length() == 0 && adapter.getItemCount() == 0)
							{
								noSearchResult.setVisibility(View.VISIBLE);
							}
							else
							{
								noSearchResult.setVisibility(View.GONE);
							}
						}
						catch (Exception e)
						{
							Log.e("Sermon", "Alert, studio search error!", e);
						}
						// Called even when parsing stopped partway, so the episodes added before
						// the failure still show.
						adapter.notifyDataSetChanged();
					}
					else {
						// A blocked studio shows a message and leaves the fragment through a back
						// press; any other error is only logged.
						if(response.getError() == API.Error.STUDIO_BLOCKED)
						{
							Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
							getMainActivity().onBackPressed();
						}

						Log.d("Sermon", "Error string: " + response.getError());
					}

					// Reached after both success and error responses; the outer catch only logs.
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
	public void onDetach()
	{
		// Cancelling keeps a pending response from updating views after the fragment is detached.
		if (doingSearchTask != null)
		{
			doingSearchTask.cancel(true);
		}

		getMainActivity().hideKeyboard();

		super.onDetach();
	}
}
