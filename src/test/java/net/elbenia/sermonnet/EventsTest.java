/*
 * Exercises the Events list, its calendar mode and the event page against two host pieces: a
 * Calendars content provider registered under the calendar authority that records inserted rows,
 * and a Geocoder shadow that resolves one street. launchWithCalendar pins the time zone,
 * optionally grants the calendar permissions, installs the provider and clears its rows before
 * MainActivity starts. Tests then open Events from the drawer, tap rows and add buttons, answer
 * permission prompts, and read back the inserted ContentValues, the month view's marked days and
 * the map's camera and marker.
 */
package net.elbenia.sermonnet;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.aigestudio.datepicker.views.DatePicker;
import cn.aigestudio.datepicker.views.MonthView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.fragments.EventFragment;
import net.elbenia.sermonnet.ui.fragments.EventsListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12 and J13: "Events" lists the server's events, by day in calendar mode, adds them to the
 * device calendar, and a row opens the event page with its map.
 */
@Config(shadows = EventsTest.HostGeocoder.class)
public class EventsTest extends AppTestCase {

    /** The host's calendar provider: keeps the inserted events; it has no calendars of its own. */
    public static class Calendars extends ContentProvider {
        /**
         * Static so the test can read what the provider instance received; it outlives a single
         * test, which is why launchWithCalendar clears it before each launch.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            events.add(values);
            // The returned id is the row's 1-based position in events: the first insert returns
            // the given uri with /1 appended.
            return ContentUris.withAppendedId(uri, events.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // An empty cursor with the requested columns, so any calendar lookup finds no rows.
            return new MatrixCursor(projection);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows affected.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * The host's geocoder: a device asks its location service, Robolectric's blocks the calling
     * thread for a minute. This one knows the church's street.
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLatitude(43.6591);
            address.setLongitude(-70.2568);
            return name.startsWith("100 Harbor Street") ? Collections.singletonList(address) : new ArrayList<Address>();
        }
    }

    /**
     * Now, shifted by whole days in the default zone while keeping the time of day: day(-3) is
     * three days ago at this hour.
     */
    private static Calendar day(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return day;
    }

    /**
     * Calendar months are 0-based, hence the +1, and nothing is zero-padded, so the 5th of March
     * of year Y gives "Y-3-5". This is the format compared against the month view's marked days.
     */
    private static String key(Calendar day) {
        return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Scrolling first gets the row laid out. findViewHolderForAdapterPosition returns null for an
     * unbound position, and the idle gives the list time to bind it.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Starts the app with the host's calendar, whose permission is held when granted. */
    private static MainActivity launchWithCalendar(boolean granted) {
        // The zone is pinned first, so the days computed by day() in the assertions and the days
        // the app reads agree.
        LiveBroadcastsTest.middayZone();
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        }
        // Registered before launch so any calendar access from then on reaches this provider. The
        // rows kept by an earlier test are dropped right after.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        Calendars.events.clear();
        return launch();
    }

    /** The user's answer to the system's calendar permission prompt, delivered as a device does. */
    private static void answerPrompt(MainActivity main, int result) {
        // The permission request appears as an activity started for result, and its intent carries
        // the requested permission names.
        Intent prompt = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] permissions = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow before delivering the result makes later permission checks
            // agree with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
        idle(100);
    }

    private static MainActivity openEvents() {
        MainActivity main = launchWithCalendar(true);
        tapDrawer(main, "Events");
        assertTrue(shown(main) instanceof EventsListFragment);
        waitFor("the events", () -> texts(main).contains("Community Breakfast"));
        return main;
    }

    /** Taps the day's cell of the month calendar, turning to the next month first if needed. */
    private static void pickDay(DatePicker picker, Calendar day) {
        // Only the month is compared, and at most one turn forward is made, so the day must fall
        // in this month or the next.
        if (Calendar.getInstance().get(Calendar.MONTH) != day.get(Calendar.MONTH)) {
            ArrayList<View> next = new ArrayList<>();
            picker.findViewsWithText(next, "Next month", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            next.get(0).performClick();
        }
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Index of the day in a seven-column grid starting on Sunday: the weekday offset of the
        // 1st plus the day of the month minus one. Example: when the 1st is a Wednesday
        // (DAY_OF_WEEK 4), day 10 gives 4-1+10-1 = 12, which is row 1, column 5, a Friday.
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
        MonthView month = picker.getMonthView();
        // The tap lands in the cell's centre: x is column plus 0.5, times a seventh of the width.
        // y adds 1.5 rows of a seventh of the height, so date row 0 falls in the second seventh.
        float x = (cell % 7 + 0.5f) * month.getWidth() / 7;
        float y = (cell / 7 + 1.5f) * month.getHeight() / 7;
        // A down and then an up 10 ms later at the same point make one tap.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void listCalendarModeAndAdding() {
        MainActivity main = openEvents();
        RecyclerView list = main.findViewById(R.id.events_list);
        assertEquals(5, list.getAdapter().getItemCount());
        // The list opens at the first event that has not ended.
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        // Row 1 is Community Breakfast, and its add button inserts one row through the provider.
        row(list, 1).findViewById(R.id.add_event_button).performClick();
        assertEquals("Event has been added to your calendar", ShadowToast.getTextOfLatestToast());
        assertEquals("Community Breakfast", Calendars.events.get(0).getAsString(CalendarContract.Events.TITLE));
        // DTSTART is compared as epoch millis for tomorrow at 08:00:00.000 in the pinned zone.
        // Seconds and milliseconds are cleared because day() keeps the current time.
        Calendar start = day(1);
        start.set(Calendar.HOUR_OF_DAY, 8);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(start.getTimeInMillis(), (long) Calendars.events.get(0).getAsLong(CalendarContract.Events.DTSTART));
        assertEquals("Delete from your calendar", ((TextView) row(list, 1).findViewById(R.id.add_event_button)).getText().toString());

        // The ended event's button says so and adds nothing.
        TextView ended = row(list, 0).findViewById(R.id.add_event_button);
        assertEquals("This event has ended", ended.getText().toString());
        // Comparing the toast count before and after the click shows that the ended event's button
        // raised no toast.
        int toasts = ShadowToast.shownToastCount();
        ended.performClick();
        assertEquals(1, Calendars.events.size());
        assertEquals(toasts, ShadowToast.shownToastCount());

        assertTrue(shadowOf(main).clickMenuItem(R.id.calendarWidget));
        idle(300);
        DatePicker picker = main.findViewById(R.id.event_calendar_view);
        Set<String> marked = new HashSet<>();
        for (int d : new int[]{-3, 1, 2, 4, 5, 6, 7}) {
            marked.add(key(day(d)));
        }
        // daysWithDecorT is a private field of the picker's MonthView read by reflection. Day 3 is
        // absent from the expected set, and entries have the same unpadded form as key().
        assertEquals(marked, new HashSet<>(ReflectionHelpers.<Set<String>>getField(picker.getMonthView(), "daysWithDecorT")));

        // The retreat runs from day 4 to day 6, so day 5 lists it alone.
        pickDay(picker, day(5));
        waitFor("the day's events", () -> list.getAdapter().getItemCount() == 1 && texts(main).contains("Women's Retreat"));
    }

    @Test
    public void eventPageWithMap() {
        MainActivity main = openEvents();
        RecyclerView list = main.findViewById(R.id.events_list);
        row(list, 1).performClick();
        idle(300);
        assertTrue(shown(main) instanceof EventFragment);
        waitFor("the event page", () -> texts(main).contains("Pancakes for the whole neighborhood."));
        assertEquals("Community Breakfast", main.getSupportActionBar().getTitle());
        // Start and end each show a date and a time, both on tomorrow, from 08:00 to 10:00.
        String date = DateFormat.getDateFormat(main).format(day(1).getTime());
        assertTrue(texts(main).contains(date + " 08:00 - " + date + " 10:00"));

        // A one-element array lets the callback store the map. The idle lets a deferred callback
        // run before the map is read.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown(main).getChildFragmentManager().findFragmentById(R.id.event_google_map))
                .getMapAsync(m -> map[0] = m);
        idle(100);
        LatLng camera = map[0].getCameraTarget();
        LatLng marker = map[0].getMarkers().get(0).getPosition();
        // Camera and marker both sit on HostGeocoder's point for the church street, to within 1e-9
        // degrees.
        assertEquals(43.6591, camera.latitude, 1e-9);
        assertEquals(-70.2568, camera.longitude, 1e-9);
        assertEquals(camera.latitude, marker.latitude, 1e-9);
        assertEquals(camera.longitude, marker.longitude, 1e-9);
    }

    /** Declined on the list, the calendar prompt is granted on the event page; adding then inserts. */
    @Test
    public void addingAfterGrantOnEventPage() {
        MainActivity main = launchWithCalendar(false);
        tapDrawer(main, "Events");
        // The list still loads after the prompt is declined.
        answerPrompt(main, PackageManager.PERMISSION_DENIED);
        waitFor("the events", () -> texts(main).contains("Community Breakfast"));
        row(main.findViewById(R.id.events_list), 1).performClick();
        waitFor("the event page", () -> texts(main).contains("Pancakes for the whole neighborhood."));
        // Opening the event page raises the prompt again, and this answer grants the permissions
        // as well as delivering the result.
        answerPrompt(main, PackageManager.PERMISSION_GRANTED);

        // The add button is looked up in the event page's own view, not the list's row.
        shown(main).getView().findViewById(R.id.add_event_button).performClick();
        assertEquals("Event has been added to your calendar", ShadowToast.getTextOfLatestToast());
        assertEquals("Community Breakfast", Calendars.events.get(0).getAsString(CalendarContract.Events.TITLE));
    }

    /** With no studio record (so no artwork for the background) the events and an event's page still show. */
    @Test
    public void shownWithoutStudio() {
        MainActivity main = launchWithCalendar(true);
        // Deleting studio 112590's stored row after launch leaves both Events screens without a
        // studio record.
        Studio.fromId(112590).delete();
        tapDrawer(main, "Events");
        waitFor("the events", () -> texts(main).contains("Community Breakfast"));
        row(main.findViewById(R.id.events_list), 1).performClick();
        waitFor("the event page", () -> texts(main).contains("Pancakes for the whole neighborhood."));
    }
}
