/*
 * Shows live broadcasts in three tabs (on air, upcoming and finished), filling one shared
 * EpisodeList page by page from the server while the RecyclerView adapter displays it. A tab click
 * records the tab in btnPressed, cancels the other two kinds of task, clears the list and starts
 * that tab's loader at page 0; the scroll listener then asks for further pages of the same tab.
 * The active tab is the one whose button is disabled, which the date picker and paging read, while
 * btnPressed outlives view recreation and restores the buttons and first load in onCreateView.
 * choosenDate holds a local midnight in seconds that the calendar menu item, usable only on the
 * upcoming and finished tabs, replaces before reloading. The background is blurred studio artwork
 * or a blurred default drawable.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.EndlessRecyclerViewScrollListener;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveBroadcastsFragment extends BaseFragment {

	private RecyclerView liveListView;
	private ProgressBar progressBar;
	/**
	 * Set only from the fragment arguments; when there are none it stays null, and every request
	 * then leaves out the studioId parameter.
	 */
	private Long studioId;
	private RecyclerViewEpisodeAdapter adapter;
	/**
	 * One list serves all three tabs, so every tab switch or date change clears it before loading.
	 * It is created in onCreate, so its rows survive a recreated view.
	 */
	private EpisodeList episodeList;
	private TextView noBroadcastsMsg;
	private boolean isDark = false;
	private Button upcomingBtn;
	private Button onAirBtn;
	private Button nowOverBtn;
	private MenuItem calendarWidget;
	/**
	 * Each of these three holds only the latest task of its kind; a new page overwrites the
	 * reference, and tab switches and onDetach cancel through it. Raw AsyncTask type, since only
	 * cancel is called on it.
	 */
	private AsyncTask loadOnAirTask;
	private AsyncTask loadUpcomingTask;
	private AsyncTask loadFinishedTask;
	private Drawable calendarIcon;
	/**
	 * Local midnight of the selected day in epoch seconds; multiplied by 1000 wherever Calendar or
	 * the picker needs milliseconds.
	 */
	private long choosenDate;
	/**
	 * Index 0 is on air, 1 upcoming, 2 finished; onCreate and every tab click leave exactly one
	 * entry true.
	 */
	private boolean[] btnPressed = new boolean[3];
	DatePickerFragment datePicker;

	/**
	 * Reads the studio and theme from the arguments and starts on the on-air tab with today's
	 * date. The adapter is built with the argument theme; a custom studio's preference theme
	 * reaches it later in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();

		if (bundle != null) {
			studioId = bundle.getLong("STUDIO_ID");
			isDark = bundle.getBoolean("IS_DARK");
		}

		calendarIcon = getResources().getDrawable(R.drawable.ic_today_black_24dp);

		btnPressed[0] = true;
		btnPressed[1] = false;
		btnPressed[2] = false;

		episodeList = new EpisodeList();
		adapter = new RecyclerViewEpisodeAdapter(episodeList, isDark);

		// Today's midnight, so the first upcoming or finished load and the empty message use the
		// current day.
		choosenDate = getCurrentDate();
	}

	/**
	 * The calendar item is enabled and tinted black only on the upcoming or finished tab, matching
	 * what the tab listeners set. The item is stored so those listeners can toggle it.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.calendar_widget, menu);

		calendarWidget = menu.findItem(R.id.calendarWidget);
		calendarWidget.setIcon(calendarIcon);

		if (btnPressed[1] || btnPressed[2]) {
			calendarWidget.setEnabled(true);
			Utils.setTintColor(calendarWidget, calendarIcon, Color.BLACK);
		}
		else {
			Utils.setTintColor(calendarWidget, calendarIcon, Color.GRAY);
			calendarWidget.setEnabled(false);
		}
	}

	/**
	 * The calendar item opens a date picker seeded with choosenDate; picking a day replaces
	 * choosenDate and reloads page 0 of the active tab from an empty list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				return super.onOptionsItemSelected(item);

			case R.id.calendarWidget:

				// New instance of date picker
				datePicker = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker months are zero-based like Calendar's, so they pass straight
						// through; clearing time and milliseconds makes the value local midnight,
						// e.g. 14:35:20.123 on the picked day becomes 00:00:00.000 before the
						// division to seconds.
						Calendar cal = Calendar.getInstance();

						// Set the calendar clicked
						cal.set(year, month, day, 00, 00, 00);

						// Clear the milliseconds
						cal.set(Calendar.MILLISECOND, 0);

						choosenDate = cal.getTimeInMillis() / 1000L;

						// The active tab is found by its disabled button. On the on-air tab
						// neither branch runs, which matches the menu item being disabled there.
						if (!upcomingBtn.isEnabled()) {          // we are on the upcoming tab
							if (loadUpcomingTask != null) loadUpcomingTask.cancel(true);
							episodeList.clearList();
							adapter.notifyDataSetChanged();
							loadUpcomingLives(0, choosenDate);
						} else if (!nowOverBtn.isEnabled()) {    // we are on now over tab
							if (loadFinishedTask != null) loadFinishedTask.cancel(true);
							episodeList.clearList();
							adapter.notifyDataSetChanged();
							loadFinishedLives(0, choosenDate);
						}
					}
				}, choosenDate * 1000L);

				// Set min and max date allowed
				if (!upcomingBtn.isEnabled()) {   // we are on the upcoming tab
					// Set the minium date to today
					datePicker.setMinDate(Calendar.getInstance().getTimeInMillis());
				}
				else if (!nowOverBtn.isEnabled()) {  // we are on the now over tab
					// Set the maximum date to today
					datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
				}

				// The limits set just above use the current instant rather than midnight: upcoming
				// allows today onward, finished allows up to today.
				datePicker.show(getMainActivity().getSupportFragmentManager(), "datePicker");

				// Send and event to analytics
				getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Live Broadcasts").setAction("Change Date").build());

				// Returning true marks the calendar click as handled so it is not passed further.
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A cancelled AsyncTask goes to onCancelled instead of onPostExecute, so no result touches the
	 * list or views after the fragment has detached.
	 */
	@Override
	public void onDetach() {
		if (loadOnAirTask != null)  loadOnAirTask.cancel(true);
		if (loadFinishedTask != null)  loadFinishedTask.cancel(true);
		if (loadUpcomingTask != null)  loadUpcomingTask.cancel(true);

		super.onDetach();
	}

	/**
	 * Only the superclass state is saved; the tab and date live in fields and last only as long as
	 * this instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Enable the options menu
		setHasOptionsMenu(true);

		// Set Fragment Title
		if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
			// A set studio outside custom mode gets the single-studio title; a custom studio or no
			// studio gets the menu title.
			if (studioId != null && !MainActivity.isCustomStudio()) {
				getMainActivity().getSupportActionBar().setTitle(getString(R.string.live_broadcast));
			} else {
				getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_live_broadcasts));
			}
		}

		// Log config data
		MainActivity.setCrashlyticsLoggingVariables(studioId, null);

		// The view is inflated again on every creation, while the list and adapter come from
		// onCreate and are reattached below.
		final View rootView = inflater.inflate(R.layout.fragment_live_broadcasts, container, false);

		liveListView = (RecyclerView) rootView.findViewById(R.id.liveList);
		liveListView.setHasFixedSize(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		liveListView.setLayoutManager(layoutManager);
		liveListView.setItemAnimator(new DefaultItemAnimator());
		liveListView.setAdapter(adapter);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		onAirBtn = (Button) rootView.findViewById(R.id.onAirBtn);
		upcomingBtn = (Button) rootView.findViewById(R.id.upcommingBtn);
		nowOverBtn = (Button) rootView.findViewById(R.id.nowOverBtn);
		noBroadcastsMsg = (TextView) rootView.findViewById(R.id.noBroadcastsMsg);

		// The whole view stays invisible until a background is set, whether blurred artwork
		// arrives or the fallback is used. Every branch below makes it visible again, also when
		// the artwork fails to load.
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		liveListView.setVisibility(View.VISIBLE);
		rootView.setVisibility(View.INVISIBLE);

		// Check if this is not a custom studio
		if (!MainActivity.isCustomStudio()) {
			// We have a studio selected
			if (studioId != null) {
				// A null lookup takes the toast branch, which still makes the view visible.
				Studio studio = Studio.fromId(studioId);

				if (studio != null) {
					// Blur studio image as background, loaded at 1000x1000
					Glide.with(this)
							.load(studio.getArtwork())
							.asBitmap()
							.placeholder(R.drawable.episode_placeholder)
							.into(new SimpleTarget(1000, 1000) {
								@Override
								public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
									// Blur
									rootView.setBackgroundDrawable(Blur.blur((Bitmap) resource, getContext()));
									rootView.setVisibility(View.VISIBLE);
									adapter.setDark(isDark);
									liveListView.invalidate();
								}

								@Override
								public void onLoadFailed(Exception e, Drawable errorDrawable) {
									rootView.setVisibility(View.VISIBLE);
								}
							});
				} else {
					// No artwork can be loaded, so the view is revealed on its plain background
					// together with the toast.
					rootView.setVisibility(View.VISIBLE);
					Toast.makeText(getContext(), getString(R.string.error_bad_internet), Toast.LENGTH_LONG).show();
				}
			}
			// No studio selected, so use default background
			else {
				// Without a studio the blurred default drawable is set synchronously, so the view
				// is shown at once.
				rootView.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));
				rootView.setVisibility(View.VISIBLE);
			}
		}
		// Custom studio
		else {
			// Check light or dark theme
			isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK", false);

			// Same lookup and reveal as the non-custom path, but without a placeholder image.
			Studio studio = Studio.fromId(studioId);

			if (studio != null) {
				Glide.with(this)
						.load(studio.getArtwork())
						.asBitmap()
						.into(new SimpleTarget(1000, 1000) {
							@Override
							public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
								// Blur
								rootView.setBackgroundDrawable(Blur.blur((Bitmap) resource, getContext()));
								rootView.setVisibility(View.VISIBLE);
								adapter.setDark(isDark);
								liveListView.invalidate();
							}

							@Override
							public void onLoadFailed(Exception e, Drawable errorDrawable) {
								rootView.setVisibility(View.VISIBLE);
							}
						});
			} else {
				Toast.makeText(getContext(), getString(R.string.error_bad_internet), Toast.LENGTH_LONG).show();
				rootView.setVisibility(View.VISIBLE);
			}
		}

		// This loads the selected tab only while the list is empty, as on first creation. After the
		// view is recreated, the existing rows and tab are kept.
		if (episodeList.getCount() == 0) {
			// Loads page 0 of the tab recorded in btnPressed, with on air as the fallback when
			// neither other flag is set.
			if (btnPressed[1]) loadUpcomingLives(0, choosenDate);
			else if (btnPressed[2]) loadFinishedLives(0, choosenDate);
			else loadOnAirLives(0);
		}

		// Must follow the custom-studio branch, which may have just changed isDark.
		changeColorTheme();
		// Listeners attach to the newly inflated buttons and RecyclerView, so each view creation
		// needs them again.
		setListeners();

		// Each button's enabled state is the inverse of its flag; the date picker and onLoadMore
		// rely on the disabled button to find the active tab.
		onAirBtn.setEnabled(!btnPressed[0]);
		upcomingBtn.setEnabled(!btnPressed[1]);
		nowOverBtn.setEnabled(!btnPressed[2]);

		return rootView;
	}

	/**
	 * Shows the progress bar on the UI thread, then fetches one page of on-air broadcasts in the
	 * background and appends the accepted rows.
	 */
	private void loadOnAirLives(final int page) {
		progressBar.setVisibility(ProgressBar.VISIBLE);

		loadOnAirTask = new AsyncTask<Void, Void, API.ServerResponse>() {
			@Override
			protected API.ServerResponse doInBackground(Void... params) {
				// Arguments alternate name and value, e.g. studio 7 and page 0 give ["studioId",
				// "7", "page", "0"].
				ArrayList<String> queryArgs = new ArrayList<>();

				if (studioId != null) {
					queryArgs.add("studioId");
					queryArgs.add(String.valueOf(studioId));
				}

				queryArgs.add("page");
				queryArgs.add(String.valueOf(page));

				return API.execute(API.HttpMethod.GET, API.Query.GET_ON_AIR_LIVE_BROADCASTS.format(), queryArgs.toArray(new String[queryArgs.size()]));
			}

			@Override
			protected void onPostExecute(API.ServerResponse serverResponse) {
				super.onPostExecute(serverResponse);

				try {
					// A null response also ends up in the outer catch, which only logs it.
					if (serverResponse.getError() == API.Error.NO_ERROR) {
						// Get new episodes list
						try {
							JSONArray result = serverResponse.getJson().getJSONArray("result");

							for (int i = 0; i < result.length(); ++i) {
								// addEpisode reports whether it took the row; rejected rows are
								// skipped and not notified.
								if (episodeList.addEpisode((JSONObject) result.get(i))) {
									// Notify the adapter of the row inserted at the end
									adapter.notifyItemInserted(episodeList.getCount() - 1);
								}
							}

							// Uses the whole list's size, so an empty later page does not show the
							// message while earlier rows remain.
							showHideNoBroadcastMsg(episodeList.getCount() == 0);
						} catch (Exception e) {
							Log.e("Sermon", "Alert, loadOnAirLives error!", e);
						}
					} else {
						Log.d("Sermon", "Error string: " + serverResponse.getError());
					}
				} catch (Exception e) {
					Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
				}

				// Runs after both catches, so the progress bar is hidden on success, server error
				// and exception alike.
				liveListView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			}
		}.execute();
	}

	/**
	 * Same flow as loadOnAirLives, with the date in seconds and the device's default time zone ID
	 * added to the query.
	 */
	private void loadUpcomingLives(final int page, final long date) {
		progressBar.setVisibility(ProgressBar.VISIBLE);

		loadUpcomingTask = new AsyncTask<Void, Void, API.ServerResponse>() {
			@Override
			protected API.ServerResponse doInBackground(Void... params) {
				ArrayList<String> queryArgs = new ArrayList<>();

				if (studioId != null) {
					queryArgs.add("studioId");
					queryArgs.add(String.valueOf(studioId));
				}

				queryArgs.add("date");
				// Uses the date captured when the task was created, not the current choosenDate.
				queryArgs.add(String.valueOf(date));

				queryArgs.add("timeZone");
				// The ID is read when the task runs in the background, from the device's default
				// zone.
				queryArgs.add(TimeZone.getDefault().getID());

				queryArgs.add("page");
				queryArgs.add(String.valueOf(page));

				return API.execute(API.HttpMethod.GET, API.Query.GET_UPCOMING_LIVE_BROADCASTS.format(), queryArgs.toArray(new String[queryArgs.size()]));
			}

			@Override
			protected void onPostExecute(API.ServerResponse serverResponse) {
				super.onPostExecute(serverResponse);

				try {
					if (serverResponse.getError() == API.Error.NO_ERROR) {
						// Get new episodes list
						try {
							JSONArray result = serverResponse.getJson().getJSONArray("result");

							for (int i = 0; i < result.length(); ++i) {
								// Rows are appended after any already loaded pages; only accepted
								// rows notify the adapter.
								if (episodeList.addEpisode((JSONObject) result.get(i))) {
									// Notify the adapter of the row inserted at the end
									adapter.notifyItemInserted(episodeList.getCount() - 1);
								}
							}

							// Same empty check as the on-air loader, dated with choosenDate.
							showHideNoBroadcastMsg(episodeList.getCount() == 0);
						} catch (Exception e) {
							Log.e("Sermon", "Alert, loadUpcomingLives error!", e);
						}
					} else {
						Log.d("Sermon", "Error string: " + serverResponse.getError());
					}
				} catch (Exception e) {
					Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
				}

				liveListView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			}
		}.execute();
	}

	/**
	 * Mirrors loadUpcomingLives, sending the same parameters to the finished-broadcasts query.
	 */
	private void loadFinishedLives(final int page, final long date) {
		progressBar.setVisibility(ProgressBar.VISIBLE);

		loadFinishedTask = new AsyncTask<Void, Void, API.ServerResponse>() {
			@Override
			protected API.ServerResponse doInBackground(Void... params) {
				ArrayList<String> queryArgs = new ArrayList<>();

				if (studioId != null) {
					queryArgs.add("studioId");
					queryArgs.add(String.valueOf(studioId));
				}

				queryArgs.add("date");
				queryArgs.add(String.valueOf(date));

				queryArgs.add("timeZone");
				queryArgs.add(TimeZone.getDefault().getID());

				queryArgs.add("page");
				queryArgs.add(String.valueOf(page));

				return API.execute(API.HttpMethod.GET, API.Query.GET_FINISHED_LIVE_BROADCASTS.format(), queryArgs.toArray(new String[queryArgs.size()]));
			}

			@Override
			protected void onPostExecute(API.ServerResponse serverResponse) {
				super.onPostExecute(serverResponse);

				try {
					if (serverResponse.getError() == API.Error.NO_ERROR) {
						// Get new episodes list
						try {
							JSONArray result = serverResponse.getJson().getJSONArray("result");

							for (int i = 0; i < result.length(); ++i) {
								// Each accepted row is notified at the current last position.
								if (episodeList.addEpisode((JSONObject) result.get(i))) {
									// Notify the adapter of the row inserted at the end
									adapter.notifyItemInserted(episodeList.getCount() - 1);
								}
							}

							showHideNoBroadcastMsg(episodeList.getCount() == 0);
						} catch (Exception e) {
							Log.e("Sermon", "Alert, loadFinishedLives error!", e);
						}
					} else {
						Log.d("Sermon", "Error string: " + serverResponse.getError());
					}
				} catch (Exception e) {
					Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
				}

				liveListView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			}
		}.execute();
	}

	/**
	 * The three tab listeners follow one sequence: reset the date to today, hide the message,
	 * toggle the calendar item, cancel the other two kinds of task, set flags and buttons, clear
	 * the list, then load page 0.
	 */
	private void setListeners() {
		// On Air button listener for broadcasts that are currently on the air
		onAirBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Log config data
				MainActivity.setCrashlyticsLoggingVariables(studioId, null);

				// Reset calendar date to the current date
				choosenDate = getCurrentDate();
				// Hidden at once so the old tab's message does not linger while the new tab loads.
				noBroadcastsMsg.setVisibility(View.GONE);

				// Disable calendarWidget
				calendarWidget.setEnabled(false);
				// On air takes no date, so the calendar item is greyed and disabled.
				Utils.setTintColor(calendarWidget, calendarIcon, Color.GRAY);

				if (loadFinishedTask != null) loadFinishedTask.cancel(true);
				if (loadUpcomingTask != null) loadUpcomingTask.cancel(true);

				btnPressed[0] = true;
				btnPressed[1] = false;
				btnPressed[2] = false;

				upcomingBtn.setEnabled(true);
				nowOverBtn.setEnabled(true);
				onAirBtn.setEnabled(false);
				// Clearing and notifying before the load empties the list right away, so the old
				// tab's rows don't mix with the new ones.
				episodeList.clearList();
				adapter.notifyDataSetChanged();
				loadOnAirLives(0);

				// Send an event to analytics
				getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Live Broadcasts").setAction("On Air").build());
			}
		});

		// Upcoming button listener for upcoming broadcasts
		upcomingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Log config data
				MainActivity.setCrashlyticsLoggingVariables(studioId, null);

				// Reset calendar date to the current date
				choosenDate = getCurrentDate();
				// The date was reset to today just above, so the upcoming load starts from today.
				noBroadcastsMsg.setVisibility(View.GONE);

				// Enable calendarWidget
				calendarWidget.setEnabled(true);
				Utils.setTintColor(calendarWidget, calendarIcon, Color.BLACK);

				if (loadOnAirTask != null) loadOnAirTask.cancel(true);
				if (loadFinishedTask != null) loadFinishedTask.cancel(true);

				btnPressed[0] = false;
				btnPressed[1] = true;
				btnPressed[2] = false;

				upcomingBtn.setEnabled(false);
				nowOverBtn.setEnabled(true);
				onAirBtn.setEnabled(true);
				episodeList.clearList();
				adapter.notifyDataSetChanged();
				// Page 0 with today's midnight as the date.
				loadUpcomingLives(0, choosenDate);

				// Send an event to analytics
				getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Live Broadcasts").setAction("Upcoming").build());
			}
		});

		// Now Over button listener for broadcasts that have already finished
		nowOverBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Log config data
				MainActivity.setCrashlyticsLoggingVariables(studioId, null);

				// Reset calendar date to the current date
				choosenDate = getCurrentDate();
				noBroadcastsMsg.setVisibility(View.GONE);

				// Enable calendarWidget
				calendarWidget.setEnabled(true);
				// Finished broadcasts can be filtered by date, so the calendar item is turned on.
				Utils.setTintColor(calendarWidget, calendarIcon, Color.BLACK);

				if (loadOnAirTask != null) loadOnAirTask.cancel(true);
				if (loadUpcomingTask != null) loadUpcomingTask.cancel(true);

				btnPressed[0] = false;
				btnPressed[1] = false;
				btnPressed[2] = true;

				upcomingBtn.setEnabled(true);
				nowOverBtn.setEnabled(false);
				onAirBtn.setEnabled(true);
				episodeList.clearList();
				adapter.notifyDataSetChanged();
				// Starts the finished list from today's midnight.
				loadFinishedLives(0, choosenDate);

				// Send an event to analytics
				getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Live Broadcasts").setAction("Now Over").build());
			}
		});

		// Handle recycler view episode item clicks
		adapter.setOnItemClickListener(new RecyclerViewEpisodeAdapter.OnItemClickListener() {
			// Position indexes the shared list directly, so it refers to the active tab's rows.
			// The ids go to EpisodeFragment as arguments.
			@Override
			public void onItemClick(View view, int position) {
				Bundle bundle = new Bundle();

				// Send bundle to episode fragment
				bundle.putLong("EPISODE_ID", episodeList.getEpisode(position).getEpisodeId());
				bundle.putLong("STUDIO_ID", episodeList.getEpisode(position).getStudioId());
				bundle.putLong("PLAYLIST_ID", episodeList.getEpisode(position).getPlaylistId());

				EpisodeFragment episodeFragment = new EpisodeFragment();

				// Add the bundle with the arguments
				episodeFragment.setArguments(bundle);
				// Hands the episode fragment to the activity, passing true as the second argument.
				getMainActivity().setCurrentFragment(episodeFragment, true);

				// Send an event to analytics
				getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Episode").setAction("To Episode From Live Broadcasts").build());
			}
		});

		// Recycler view scroll listener for infinite scroll
		liveListView.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager)liveListView.getLayoutManager()) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// The page number comes from the scroll listener; the tab is chosen by which
				// button is disabled, with on air as the fallback.
				if (!upcomingBtn.isEnabled()) {          // we are on the upcoming tab
					loadUpcomingLives(page, choosenDate);
				} else if (!nowOverBtn.isEnabled()) {    // we are on now over tab
					loadFinishedLives(page, choosenDate);
				} else {                                // we are on on air tab
					loadOnAirLives(page);
				}
			}
		});
	}

	/**
	 * Applies light-theme colours and backgrounds to the three buttons and the message; with the
	 * dark theme it does nothing, keeping the inflated look.
	 */
	private void changeColorTheme() {
		if (!isDark) {  // light theme
			nowOverBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
			nowOverBtn.setBackgroundResource(R.drawable.now_over_button_light);
			upcomingBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
			upcomingBtn.setBackgroundResource(R.drawable.upcomming_button_light);
			onAirBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
			onAirBtn.setBackgroundResource(R.drawable.on_air_button_light);
			noBroadcastsMsg.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Shows or hides the empty-list message; when shown it names choosenDate as dd/MM/yyyy in
	 * local time, so on the on-air tab it names today.
	 */
	private void showHideNoBroadcastMsg(boolean isShown) {
		if (isShown) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(choosenDate * 1000L);

			// Calendar.MONTH is zero-based, so 1 is added; checking the raw value against 9 pads
			// months 1 to 9, e.g. index 2 becomes "03" and day 5 becomes "05".
			String month = String.valueOf(cal.get(Calendar.MONTH) + 1 );
			month = (cal.get(Calendar.MONTH) < 9) ? "0" + month : month;
			String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			day = (cal.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + day : day;
			String dateStr = day + "/" + month + "/" + cal.get(Calendar.YEAR);

			noBroadcastsMsg.setText(getString(R.string.no_broadcasts_for) + " " + dateStr);
			noBroadcastsMsg.setVisibility(View.VISIBLE);
		} else {
			noBroadcastsMsg.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns today's local midnight in epoch seconds; HOUR_OF_DAY clears the 24-hour field, so an
	 * afternoon time still maps to midnight of the same day.
	 */
	private long getCurrentDate() {
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);

		return cal.getTimeInMillis() / 1000L;
	}
}
