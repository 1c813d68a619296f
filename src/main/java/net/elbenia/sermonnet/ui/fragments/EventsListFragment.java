/*
 * Shows a studio's events either as a scrollable list or, in calendar mode, as a month picker
 * above the events of one picked day, and lets the user copy events into the device calendar or
 * remove them from it. Events are read through Event.getEvents, filtered to the picked day and
 * sorted. They are also fetched page by page from the server in a background task, after which the
 * list is rebuilt from Event.getEvents again. The state these methods share is eventsList (the
 * adapter's backing list), startDateForList (the picked day in UTC seconds, where 0 means all
 * events) and datesWithEvents (the day keys decorated on the picker). Calendar mode, the picker
 * range and the picked day are saved with the instance state and restored in onCreate, before
 * onCreateView builds the views that read them.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.aigestudio.datepicker.bizs.decors.DPDecor;
import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;
import cn.aigestudio.datepicker.views.MonthView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEventsAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.EventTimeComparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsListFragment extends BaseFragment {
    public static final String TAG = "EventsListFragment";

    /**
     * Kept only so onDetach can cancel the server fetch; loadEvents is the one place that assigns
     * it.
     */
    private AsyncTask loadEventsTask;
    private RecyclerViewEventsAdapter adapter;
    /**
     * The adapter's own backing list: every method changes it in place and then notifies the
     * adapter, so it must not be reassigned to a new list.
     */
    private List<Event> eventsList;
    private ProgressBar progressBar;

    /**
     * True shows the picker's app bar and hides the add-all button; the toggle menu item flips it
     * and onSaveInstanceState preserves it.
     */
    private boolean isCalendarMode;
    private DatePicker picker;
    /**
     * Day keys in the form year-month-day, with a 1-based month and no zero padding, matching the
     * strings the picker reports; entries are added but never removed, so keys from earlier months
     * stay decorated.
     */
    private List<String> datesWithEvents = new ArrayList<>();
    private RecyclerView eventsListView;
    private TextView addAllEventsBtn;
    /**
     * Decides which month the picker opens on; onDatePicked later reuses it and switches it to UTC
     * for good.
     */
    private Calendar calendar;

    /**
     * Milliseconds of the first and last day of the month the picker shows, both in UTC, written
     * by the month-change listener and read by getDatesWithEvents.
     */
    private long pickerStartDate;
    private long pickerEndDate;
    /**
     * Picked day as epoch seconds at UTC midnight; 0 means no day filter, so both loaders return
     * every event.
     */
    private long startDateForList;

    private AppBarLayout appBarLayout;
    /**
     * Set here when the permission is already held, otherwise by onRequestPermissionsResult once
     * the user answers.
     */
    private Boolean isPermissionGranted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request calendar permission
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the only one onRequestPermissionsResult handles, and there only
            // the first entry, WRITE_CALENDAR, decides the flag.
            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 0);
        } else {
            isPermissionGranted = true;
        }

        // Init objects and variables
        eventsList = new ArrayList<>();
        // The adapter wraps eventsList itself, so the later clear and addAll calls show up after
        // notifyDataSetChanged without handing over a new list.
        adapter = new RecyclerViewEventsAdapter(eventsList);
        SharedPreferences settings = getMainActivity().getPreferences(Context.MODE_PRIVATE);
        boolean isDarkTheme = settings.getBoolean("IS_DARK", false);
        adapter.setDark(isDarkTheme);

        calendar = Calendar.getInstance();
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; absent long keys fall back to 0,
            // which means no picked day and no month range.
            isCalendarMode = savedInstanceState.getBoolean("net.elbenia.sermonnet.extra.IS_CALENDAR_MODE");
            pickerStartDate = savedInstanceState.getLong("net.elbenia.sermonnet.extra.PICKER_START_DATE", 0);
            pickerEndDate = savedInstanceState.getLong("net.elbenia.sermonnet.extra.PICKER_END_DATE", 0);
            startDateForList = savedInstanceState.getLong("net.elbenia.sermonnet.extra.START_DATE_FOR_LIST", 0);
            // startDateForList holds seconds, hence the times 1000; when it is 0 the calendar
            // keeps the current time, so the picker opens on the current month.
            if (startDateForList != 0) {
                // restore the picked day
                calendar.setTimeInMillis(startDateForList * 1000);
            }
            adapter.setCalendarMode(isCalendarMode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only these four values survive recreation; the event list itself is rebuilt from
        // Event.getEvents and the server.
        outState.putLong("net.elbenia.sermonnet.extra.PICKER_START_DATE", pickerStartDate);
        outState.putLong("net.elbenia.sermonnet.extra.PICKER_END_DATE", pickerEndDate);
        outState.putLong("net.elbenia.sermonnet.extra.START_DATE_FOR_LIST", startDateForList);
        outState.putBoolean("net.elbenia.sermonnet.extra.IS_CALENDAR_MODE", isCalendarMode);
    }

    @Override
    public void onResume() {
        // Runs each time the fragment comes back, for example after EventFragment is left, so the
        // decorations and the day filter are reapplied to whatever Event.getEvents now returns.
        super.onResume();
        //mark dates that have events
        loadDatesOfEventsFromDB();

        //load events from db
        loadEventsFromDB(startDateForList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.custom_menu_events));
        }

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_events_list, container, false);
        // The view stays hidden until the blurred background loads and fades it in. If the studio
        // lookup or the image fails, the view is shown without the background.
        rootView.setVisibility(View.GONE);
        // Get app bar
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar);

        //Get a DatePicker
        picker = (DatePicker) rootView.findViewById(R.id.event_calendar_view);
        // The picker reports a 1-based month. The listener stores that month's first and last day
        // in UTC milliseconds for getDatesWithEvents.
        picker.setOnMonthChangeListener(new DatePicker.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // Only year, month and day are set, so both bounds keep the current time of day;
                // for month 2 in a non-leap year, startDay is 1 and endDay is 28.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.set(year, month - 1, 1);
                int startDay = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                int endDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, startDay);
                pickerStartDate = calendar.getTimeInMillis();
                calendar.set(Calendar.DAY_OF_MONTH, endDay);
                pickerEndDate = calendar.getTimeInMillis();
            }
        });
        picker.setFestivalDisplay(false);
        picker.setDeferredDisplay(false);
        picker.setHolidayDisplay(false);
        // Calendar.MONTH is 0-based while the picker expects 1-based months, hence the plus 1.
        picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        // Single-day mode; the chosen day arrives as a year-month-day string in the
        // OnDatePickedListener set in setListeners.
        picker.setMode(DPMode.SINGLE);
        // Marks each day passed to setDaysWithDecorT with an aquamarine dot centred in its cell,
        // with a radius of a quarter of the cell width: an 80 px cell gets a 20 px radius.
        picker.setDPDecor(new DPDecor() {
            @Override
            public void drawDecorT(Canvas canvas, Rect rect, Paint paint) {
                // init paint
                paint.setColor(getResources().getColor(R.color.aquamarine));
                // draw circle at (x,y) with radius
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 4, paint);
            }
        });

        // Load image for background
        Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
        // Without a studio no artwork can load, so the view is revealed at once and a network
        // error toast is shown.
        if (studio != null) {
            // The artwork is loaded at its original size, blurred into a drawable, set as the
            // background, and then the hidden root view fades in over 1000 ms.
            Glide.with(this)
                    .load(studio.getArtwork())
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            rootView.setBackgroundDrawable(Blur.blur(bitmap, getContext()));
                            AnimationUtils.showViewWithDuration(rootView, 1000);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure the view only becomes visible, with no background.
                            rootView.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            rootView.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
        }


        addAllEventsBtn = (TextView) rootView.findViewById(R.id.add_all_events);
        eventsListView = (RecyclerView) rootView.findViewById(R.id.events_list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        eventsListView.setLayoutManager(new LinearLayoutManager(getContext()));
        eventsListView.setItemAnimator(new DefaultItemAnimator());
        eventsListView.setAdapter(adapter);

        // Fills the list only when it is empty, as on first creation or after onItemClick cleared
        // it. Local events are loaded synchronously first. With none, the server fetch runs;
        // otherwise the days are marked and the server is still queried to refresh.
        if (eventsList.size() == 0) {
            loadEventsFromDB(startDateForList);
            if(adapter.getItemCount() == 0){
                loadEvents(startDateForList);
            } else {
                loadDatesOfEventsFromDB();
                loadEvents(startDateForList);
                if(isCalendarMode){
                    addAllEventsBtn.setVisibility(View.GONE);
                } else if(!eventsList.isEmpty()) {
                    addAllEventsBtn.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }
        }

        // Must run after picker, addAllEventsBtn and eventsListView are assigned above, because
        // every listener refers to them.
        setListeners();

        // set menu for a current fragment
        setHasOptionsMenu(true);

        // Applies the restored mode: the app bar holding the picker collapses to zero height in
        // list mode.
        setCalendarModeAppBar();

        return rootView;
    }

    private void getDatesWithEvents() {
        // Asks the server for the days that have events within the picker's month range, then adds
        // their keys to datesWithEvents and redraws the picker.
        new AsyncTask<Void, List<String>, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... voids) {
                // Parameters alternate name and value, the same convention loadEvents uses for
                // API.execute.
                ArrayList<String> params = new ArrayList<>();
                params.add("studioId");
                params.add(String.valueOf(BuildConfig.CUSTOM_STUDIO_ID));

                params.add("startDate");
                // The start bound is local midnight of pickerStartDate; milliseconds are not
                // cleared, but the division by 1000 drops them.
                Calendar date = Calendar.getInstance(TimeZone.getDefault());
                date.setTimeInMillis(pickerStartDate);
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                params.add(String.valueOf(date.getTimeInMillis() / 1000));

                params.add("endDate");
                date.setTimeInMillis(pickerEndDate);

                // The maximum values are 23, 59 and 59, so the end bound is the last second of
                // pickerEndDate's local day.
                date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
                date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
                date.set(Calendar.SECOND, date.getActualMaximum(Calendar.SECOND));
                params.add(String.valueOf(date.getTimeInMillis() / 1000));


                API.ServerResponse response = API.execute(API.HttpMethod.GET, API.Query.GET_EVENT_DAYS.format(), params.toArray(new String[params.size()]));
                return response;
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                // Only a NO_ERROR response is parsed; any other error leaves the decorations as
                // they were.
                if (response.getError() == API.Error.NO_ERROR) {
                    JSONArray eventsDaysArray;
                    try {
                        eventsDaysArray = response.getJson().getJSONArray("result");
                        Calendar calendar = Calendar.getInstance();
                        for (int i = 0; i < eventsDaysArray.length(); i++) {
                            JSONObject jObj = eventsDaysArray.getJSONObject(i);
                            // Converts server seconds to milliseconds and subtracts the local
                            // offset before reading the date in the local zone, which yields the
                            // UTC calendar day. With UTC+2, a value at 23:00 UTC becomes 21:00
                            // UTC, which is 23:00 local, on the same day.
                            long startDate = jObj.getLong("startDate") * 1000;
                            startDate = startDate - TimeZone.getDefault().getOffset(startDate);
                            calendar.setTimeZone(TimeZone.getDefault());
                            calendar.setTimeInMillis(startDate);
                            datesWithEvents.add(String.valueOf(calendar.get(Calendar.YEAR)) + "-" + String.valueOf(calendar.get(Calendar.MONTH) + 1) + "-" +
                                    String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                        }

                        // Hands over the whole key list and forces a redraw so the new dots
                        // appear.
                        picker.getMonthView().setDaysWithDecorT(datesWithEvents);
                        picker.invalidate();
                    } catch (JSONException e) {
                        Log.d("Events adapter", "Error while parsing JSON " + e.getMessage());
                    }
                }
            }
        }.execute();
    }

    private void setListeners() {
        // Once the month grid is laid out, the month view is asked to restore its last selection,
        // so a picked day is highlighted again after a redraw.
        picker.getMonthView().setOnCalendarRegionReadyListener(new MonthView.OnCalendarRegionReady() {
            @Override
            public void onReady() {
                picker.getMonthView().restoreLastSelected();
            }
        });

        picker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                // Parses the year-month-day string into UTC midnight. A month of 3 becomes index
                // 2; the leftover milliseconds are dropped by the division by 1000.
                String[] arrayDate = date.split("-");
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.set(Integer.valueOf(arrayDate[0]), Integer.valueOf(arrayDate[1]) - 1, Integer.valueOf(arrayDate[2]), 0, 0, 0);
                startDateForList = calendar.getTimeInMillis() / 1000;

                // Local events for the day come first and the server is queried only when none
                // match; otherwise the list scrolls to the adapter's start position.
                loadEventsFromDB(startDateForList);
                if (eventsList.size() == 0) {
                    loadEvents(startDateForList);
                } else {
                    if(isCalendarMode){
                        addAllEventsBtn.setVisibility(View.GONE);
                    } else if(!eventsList.isEmpty()) {
                        addAllEventsBtn.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                    ((LinearLayoutManager) eventsListView.getLayoutManager()).scrollToPositionWithOffset(adapter.getStartViewPosition(), 0);
                }
            }
        });

        addAllEventsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Null entries are skipped; addEventToSystemCalendar also skips events already in
                // the calendar, so repeated taps do not duplicate rows.
                for (int i = 0; i < eventsList.size(); i++) {
                    if (eventsList.get(i) != null) {
                        addEventToSystemCalendar(eventsList.get(i));
                    }
                }
                // Refreshes the rows so they reflect each event's new calendar state.
                adapter.notifyDataSetChanged();
                Toast.makeText(getContext(), getString(R.string.events_have_been_added), Toast.LENGTH_SHORT).show();
            }
        });

        adapter.setOnItemClickListener(new RecyclerViewEventsAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Opens the detail screen by event id. Clearing the list makes onCreateView take
                // its empty-list branch and reload when this fragment's view is rebuilt.
                Fragment fragment = new EventFragment();
                Bundle args = new Bundle();
                args.putInt("EVENT_ID", eventsList.get(position).getEventId());
                fragment.setArguments(args);
                getMainActivity().setCurrentFragment(fragment, true);
                eventsList.clear();
            }

            @Override
            public void onAddEventClick(View view, int position) {
                addEventToSystemCalendar(eventsList.get(position));
                Toast.makeText(getContext(), getString(R.string.event_has_been_added), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRemoveEventClick(View view, int position) {
                removeEventFromSystemCalendar(eventsList.get(position));
            }
        });
    }

    /**
     * Fetches events page by page. A startDate of 0 sends no date filter; otherwise the range runs
     * from startDate to the last second of that UTC day. Paging stops when a request fails, has no
     * JSON, or its result is exactly the empty array, so pages 0 and 1 with data followed by an
     * empty page 2 cost three requests.
     */
    private void loadEvents(final long startDate) {
        loadEventsTask = new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background work, so the spinner shows at once.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Event> doInBackground(Void... params) {
                // Prepare params
                ArrayList<String> paramsList = new ArrayList<>();
                paramsList.add("studioId");
                paramsList.add(String.valueOf(BuildConfig.CUSTOM_STUDIO_ID));

                // For a startDate of X seconds at UTC midnight, the end bound becomes X + 86399.
                if (startDate != 0) {
                    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    date.setTimeInMillis(startDate * 1000);
                    // add start date filter param
                    paramsList.add("startDate");
                    paramsList.add(String.valueOf(date.getTimeInMillis() / 1000));
                    // add end date filter param
                    date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
                    date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
                    date.set(Calendar.SECOND, date.getActualMaximum(Calendar.SECOND));
                    paramsList.add("endDate");
                    paramsList.add(String.valueOf(date.getTimeInMillis() / 1000));
                }

                // add page filter param
                paramsList.add("page");
                int pageInt = 0;
                paramsList.add(String.valueOf(pageInt));

                API.ServerResponse response = API.execute(API.HttpMethod.GET, API.Query.GET_EVENTS.format(), paramsList.toArray(new String[paramsList.size()]));
                List<Event> events = new ArrayList<>();
                try {
                    while (response.isSuccess() && response.getJson() != null && !response.getJson().getString("result").equals("[]")) {
                        // Get events from response
                        JSONArray eventsArray = response.getJson().getJSONArray("result");
                        for (int i = 0; i < eventsArray.length(); i++) {
                            JSONObject jsonObj = eventsArray.getJSONObject(i);
                            events.add(new Event(jsonObj));
                        }
                        // Load next page
                        pageInt++;
                        // The page number is always the last value in paramsList, so it is
                        // overwritten in place for the next request.
                        paramsList.set(paramsList.size() - 1, String.valueOf(pageInt));
                        response = API.execute(API.HttpMethod.GET, API.Query.GET_EVENTS.format(), paramsList.toArray(new String[paramsList.size()]));
                    }
                } catch (JSONException e) {
                    // A parse error ends paging but keeps the events parsed so far.
                    e.printStackTrace();
                }
                return events;
            }

            @Override
            protected void onPostExecute(List<Event> response) {
                // Replaces the list with the fetched events, using natural order when unfiltered
                // and EventTimeComparator for a single day. The following loadEventsFromDB call
                // then clears and rebuilds the list from Event.getEvents for startDateForList, so
                // that is what is finally shown.
                super.onPostExecute(response);
                //clear previous events
                eventsList.clear();
                eventsList.addAll(response);
                // sorting value
                if (startDate == 0) {
                    Collections.sort(eventsList);
                } else {
                    Collections.sort(eventsList, new EventTimeComparator());
                }

                if(isCalendarMode){
                    addAllEventsBtn.setVisibility(View.GONE);
                } else if(!eventsList.isEmpty()) {
                    addAllEventsBtn.setVisibility(View.VISIBLE);
                }
                loadDatesOfEventsFromDB();
                loadEventsFromDB(startDateForList);

                adapter.notifyDataSetChanged();

                ((LinearLayoutManager) eventsListView.getLayoutManager()).scrollToPositionWithOffset(adapter.getStartViewPosition(), 0);

                // The spinner is hidden only here; a cancelled task ends without running
                // onPostExecute.
                progressBar.setVisibility(View.GONE);
            }
        }.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadEventsTask != null) {
            // cancel(true) interrupts the background thread, and AsyncTask then skips
            // onPostExecute, which would touch views after detach.
            loadEventsTask.cancel(true);
        }
    }

    /*Calendar utils*/
    //add event to the system calendar
    private void addEventToSystemCalendar(Event event) {
        // The row stores start and end in milliseconds, the target calendar id from
        // getActualCalendarId and the device's time zone id. The URI returned by the insert is
        // kept on the event so removeEventFromSystemCalendar can delete exactly that row.
        if (!event.isInCalendar()) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, event.getStartDate() * 1000);
            values.put(CalendarContract.Events.DTEND, event.getEndDate() * 1000);
            values.put(CalendarContract.Events.TITLE, event.getTitle());
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
            values.put(CalendarContract.Events.CALENDAR_ID, getActualCalendarId());
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            try {
                if (isPermissionGranted) {
                    Uri insertUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    event.setCalendarUri(insertUri);

                    getActualCalendarId();
                    Log.d(TAG, "Calendar event added");
                }
            } catch (SecurityException e) {
                // Losing the permission between the check and the insert surfaces as a
                // SecurityException, which is only logged.
                Log.d(TAG, "Calendar event not added, permission denied");
            }
        } else {
            Log.d(TAG, "Calendar event not added, already there");
        }
    }

    //id of the calendar owned by its own account, 1 if none
    public int getActualCalendarId() {
        // Starts at 1, and that value is returned only when the query gives no rows. Otherwise it
        // returns the first calendar whose account name equals its owner account, or, if none
        // match, the id of the last row scanned.
        int ActualID = 1;
        ContentResolver contentResolver = getContext().getContentResolver();
        // Fetch all calendars with their account and owner names
        Cursor cursor = contentResolver.query(
                Uri.parse("content://com.android.calendar/calendars"),
                new String[]{
                        CalendarContract.Calendars._ID,                 // 0
                        CalendarContract.Calendars.ACCOUNT_NAME,        // 1
                        CalendarContract.Calendars.OWNER_ACCOUNT          // 2
                }, null, null, null
        );

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ActualID = cursor.getInt(0);
                final String ownerAccount = cursor.getString(2);
                final String accountName = cursor.getString(1);
                if (accountName.equals(ownerAccount)) {
                    // The cursor is closed before the early return, and in the block below on the
                    // fall-through path.
                    cursor.close();
                    return ActualID;
                }
                Log.d("CALENDAR", accountName);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return ActualID;
    }

    private void removeEventFromSystemCalendar(Event event) {
        try {
            if (isPermissionGranted) {
                ContentResolver cr = getActivity().getContentResolver();
                // Deletes the row at the URI stored when the event was added; the returned row
                // count is only logged.
                int rows = cr.delete(event.getCalendarUri(), null, null);
                if (rows > 0) {
                    Log.d(TAG, "Calendar event removed");
                } else {
                    Log.d(TAG, "Calendar event not removed removed");
                }
                // The URI is cleared even when no row was deleted, so the event no longer points
                // at a calendar row.
                event.setCalendarUri(null);
            }
        } catch (SecurityException e) {
            Log.d(TAG, "Calendar event not removed, permission denied");
        }
    }


    /* Permissions utils */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionResult");
        // Only request code 0 from onCreate is handled. An empty result array, which is what an
        // interrupted request gives, counts as not granted.
        switch (requestCode) {
            case 0: {
                isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // add back home button and calendar mode button
        inflater.inflate(R.menu.calendar_widget, menu);
        // Expects the mode toggle to be the first item of the calendar_widget menu. The icon shows
        // the mode a tap will switch to: today in list mode, list in calendar mode.
        MenuItem item = menu.getItem(0);
        if (!isCalendarMode) {
            //set image for list_of_events mode
            item.setIcon(R.drawable.ic_today_black_24dp);
        } else {
            //set image for calendar mode
            item.setIcon(R.drawable.ic_list_black_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.calendarWidget:
                // Leaving calendar mode drops the day filter and the picked day, reloads all
                // events, and moves the picker back to the current month. Entering it uses today's
                // UTC midnight as the filter only when no day is picked yet.
                isCalendarMode = !isCalendarMode;
                setCalendarModeAppBar();
                adapter.setCalendarMode(isCalendarMode);

                if (!isCalendarMode) {
                    item.setIcon(R.drawable.ic_today_black_24dp);
                    addAllEventsBtn.setVisibility(View.VISIBLE);
                    startDateForList = 0;
                    //clear picked date
                    picker.getMonthView().setLastPickedDate(null);
                    //return all list
                    loadEvents(0);

                    Calendar calendar = Calendar.getInstance();
                    picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);

                } else {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Milliseconds are not zeroed, but the division by 1000 drops them, leaving
                    // today's UTC midnight in seconds.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    if (startDateForList == 0) {
                        startDateForList = calendar.getTimeInMillis() / 1000;
                        //select today on the widget
                        picker.getMonthView().selectDay(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                    }
                    item.setIcon(R.drawable.ic_list_black_24dp);
                    addAllEventsBtn.setVisibility(View.GONE);
                }
                return true;
            case android.R.id.home:
                return super.onOptionsItemSelected(item);
            default:
                // Items other than the toggle and home are reported as handled without any action.
                return true;
        }
    }

    private void setCalendarModeAppBar() {
        // A height of 0 hides the app bar that holds the picker in list mode; WRAP_CONTENT shows
        // it in calendar mode.
        int height = AppBarLayout.LayoutParams.WRAP_CONTENT;
        if (!isCalendarMode) {
            height = 0;
        }
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                AppBarLayout.LayoutParams.MATCH_PARENT, height);
        appBarLayout.setLayoutParams(params);
    }

    private void loadEventsFromDB(long startDate) {
        // Clears and notifies first, so the adapter never shows stale rows while the list is
        // rebuilt from Event.getEvents.
        eventsList.clear();
        adapter.notifyDataSetChanged();

        // load events form DB
        List<Event> eventList = Event.getEvents();

        if (startDate == 0) {
            eventsList.addAll(eventList);
        } else {
            //seconds to milliseconds
            startDate = startDate * 1000;
            Calendar calendarForEvent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (Event event : eventList) {
                // Each event's start and end are shifted into local wall-clock time and kept in a
                // UTC frame, with the start truncated to midnight. With UTC+3, an event from 22:00
                // to 23:00 UTC lands on the next local day from 00:00 to 02:00, so only that
                // picked day includes it.
                long eventStartDate = event.getStartDate() * 1000;
                calendarForEvent.setTimeInMillis(eventStartDate + TimeZone.getDefault().getOffset(eventStartDate));
                calendarForEvent.set(Calendar.HOUR_OF_DAY, 0);
                calendarForEvent.set(Calendar.MINUTE, 0);
                calendarForEvent.set(Calendar.SECOND, 0);
                long convertedEventStsrtDate = calendarForEvent.getTimeInMillis();

                long eventEndDate = event.getEndDate() * 1000;
                long convertedEventEndDate = eventEndDate + TimeZone.getDefault().getOffset(eventEndDate);

                if (startDate >= convertedEventStsrtDate && startDate <= convertedEventEndDate) {
                    eventsList.add(event);
                }
            }
        }
        // startDate is still 0 only when no filter was given, since scaling keeps nonzero values
        // nonzero.
        if (startDate == 0) {
            Collections.sort(eventsList);
        } else {
            Collections.sort(eventsList, new EventTimeComparator());
        }
        adapter.notifyDataSetChanged();
    }

    //mark all days that have events on the picker
    private void loadDatesOfEventsFromDB() {
        // For each event, adds the keys of its local start day, of every following whole day
        // reached in 24-hour steps up to its end, and of its end day, skipping duplicates.
        List<Event> eventList = Event.getEvents();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (Event event : eventList) {
            long calendarTime = event.getStartDate() * 1000;
            calendarTime = calendarTime + TimeZone.getDefault().getOffset(calendarTime);

            calendar.setTimeInMillis(calendarTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long calendarLocaleTime = calendar.getTimeInMillis();
            calendar.setTimeInMillis(calendarLocaleTime);
            String date = String.valueOf(calendar.get(Calendar.YEAR)) + "-" + String.valueOf(calendar.get(Calendar.MONTH) + 1) + "-" +
                    String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            if (!isListContainsString(datesWithEvents, date)) {
                datesWithEvents.add(date);
            }

            //add all days between StartDate & EndDate
            long endDate = event.getEndDate() * 1000;
            endDate = endDate + TimeZone.getDefault().getOffset(endDate);
            // 86,400,000 ms, one day, which fits in an int.
            long oneDayMlc = 1000 * 60 * 60 * 24;
            // A local start at 10:00 on day D ending at 15:00 on D+2 starts from midnight of D and
            // adds D+1 and D+2, since each midnight is at or before the end; the end-day key D+2
            // is then already present.
            while (calendarLocaleTime + oneDayMlc <= endDate) {
                calendarLocaleTime = calendarLocaleTime + oneDayMlc;
                calendar.setTimeInMillis(calendarLocaleTime);
                date = String.valueOf(calendar.get(Calendar.YEAR)) + "-" + String.valueOf(calendar.get(Calendar.MONTH) + 1) + "-" +
                        String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                if (!isListContainsString(datesWithEvents, date)) {
                    datesWithEvents.add(date);
                }
            }

            //add EndDate
            calendarLocaleTime = endDate;
            calendar.setTimeInMillis(calendarLocaleTime);
            date = String.valueOf(calendar.get(Calendar.YEAR)) + "-" + String.valueOf(calendar.get(Calendar.MONTH) + 1) + "-" +
                    String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            if (!isListContainsString(datesWithEvents, date)) {
                datesWithEvents.add(date);
            }
        }

        // Publishes the keys, refreshes the adapter and forces a redraw so the dots appear.
        picker.getMonthView().setDaysWithDecorT(datesWithEvents);
        adapter.notifyDataSetChanged();
        picker.invalidate();
    }


    private boolean isListContainsString(List<String> list, String value) {
        // A linear equality scan over the keys; datesWithEvents holds only non-null strings built
        // above, so equals never sees a null.
        for (String str : list) {
            if (str.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
