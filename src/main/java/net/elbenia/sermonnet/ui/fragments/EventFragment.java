/*
 * Shows one event's details: title, dates, description, location with a map, a phone contact and
 * notes, plus a button that adds the event to the device calendar or removes it. onCreate reads
 * the event by its EVENT_ID argument, the IS_DARK preference and calendar permission. onCreateView
 * inflates a hidden layout and loads the studio artwork through Glide; either Glide callback
 * starts setupEventPage. That task geocodes the event's address on a background thread into the
 * shared location field, then on the main thread applies the theme, fills the fields, wires the
 * button and fades the page in. onDetach cancels the task and onDestroyView removes the nested map
 * fragment.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.FontManager;

/**
 * EventFragment is fragment, which shows information about event such as name, time, description, location and contacts.
 */
public class EventFragment extends BaseFragment {

    /**
     * Log tag used by this class's log calls, except the account-name log in getActualCalendarId.
     */
    public static final String TAG = "EventFragment";

    /**
     * Set in onCreate from the EVENT_ID argument and left null when there are no arguments.
     * showEventFields skips all work on null, but the background geocoding step and setListeners
     * read it directly, so it must be set before page setup runs.
     */
    private Event event;

    /**
     * Label and background track event.isInCalendar(): orange with white text to add, the
     * unsubscribe style with black text to delete, and the same style for an ended event.
     */
    private TextView tvAddEventButton;

    private TextView tvEventTitle;
    private TextView tvEventLocation;
    private TextView tvEventPhone;
    private TextView tvEventEmail;

    private TextView tvEventNotesTitle;
    private TextView tvEventNotes;

    private View vEventPhoneSeparator;
    private View vEventEmailSeparator;
    private View vEventLocationSeparator;

    private TextView tvDateOfPassing;
    private TextView tvEventDescription;
    /**
     * Written by the background task and read by the map callback and the location click listener.
     * Holds (0,0) when geocoding finds no match or fails, and stays null when the event has no
     * location.
     */
    private LatLng location;
    private ProgressBar progressBar;

    /**
     * Kept so onDetach can cancel it.
     */
    private AsyncTask<Void, Void, Void> setupEventPageTask;

    /**
     * Checked before each calendar insert or delete. Set in onCreate when WRITE_CALENDAR is
     * already held, otherwise by onRequestPermissionsResult.
     */
    private boolean isPermissionGranted = false;

    /**
     * True selects white text, white icons and dark separators in updateColorTheme; the light
     * branch only swaps icons.
     */
    private boolean isDark = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only WRITE_CALENDAR is checked, but both calendar permissions are requested together.
        // The flag is set here when the permission is already held, else from the user's answer in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                    0);
        } else {
            isPermissionGranted = true;
        }
        // Read from the activity's private preferences before any view exists, because
        // updateColorTheme needs it once page setup runs.
        isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK", false);
        if (getArguments() != null) {
            event = Event.findEventById(getArguments().getInt("EVENT_ID"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_event, container, false);

        // Kept hidden until setupEventPage finishes, then shown over 1000 ms by AnimationUtils.
        rootView.setVisibility(View.GONE);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        tvDateOfPassing = (TextView) rootView.findViewById(R.id.date_of_passing);
        tvEventTitle = (TextView) rootView.findViewById(R.id.event_title);
        tvAddEventButton = (TextView) rootView.findViewById(R.id.add_event_button);
        tvEventDescription = (TextView) rootView.findViewById(R.id.event_description);

        tvEventLocation = (TextView) rootView.findViewById(R.id.event_location);
        tvEventPhone = (TextView) rootView.findViewById(R.id.event_phone);
        tvEventEmail = (TextView) rootView.findViewById(R.id.event_email);
        tvEventNotes = (TextView) rootView.findViewById(R.id.event_notes);

        vEventEmailSeparator = rootView.findViewById(R.id.separator_event_email);
        vEventLocationSeparator = rootView.findViewById(R.id.separator_event_location);
        vEventPhoneSeparator = rootView.findViewById(R.id.separator_event_phone);

        tvEventNotesTitle = (TextView) rootView.findViewById(R.id.event_notes_title);

        // Light weight for the date line, medium for the button and the notes heading, regular for
        // the rest.
        tvDateOfPassing.setTypeface(FontManager.get(getContext(), "fonts/roboto_light.ttf"));
        tvEventTitle.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
        tvAddEventButton.setTypeface(FontManager.get(getContext(), "fonts/roboto_medium.ttf"));
        tvEventDescription.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));

        tvEventLocation.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
        tvEventPhone.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
        tvEventEmail.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));

        tvEventNotesTitle.setTypeface(FontManager.get(getContext(), "fonts/roboto_medium.ttf"));
        tvEventNotes.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));

        final Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
        // The studio artwork is decoded as a 1000x1000 bitmap and blurred into the page
        // background. Page setup starts from this callback; if there is no studio or the image
        // fails to load, it starts without the background.
        Glide.with(this).load(studio != null ? studio.getArtwork() : null).
                asBitmap().
                into(new SimpleTarget<Bitmap>(1000, 1000) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The blurred artwork becomes the background before setup starts, so the
                        // fade-in already shows it.
                        rootView.setBackgroundDrawable(Blur.blur(resource, getContext()));
                        setupEventPage(rootView);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        setupEventPage(rootView);
                    }
                });
        // Menu items reach onOptionsItemSelected, which passes every item to the base class.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Splits work by thread: doInBackground does only the geocoder lookup, and onPostExecute,
     * which runs on the main thread, touches the views.
     */
    private void setupEventPage(final View rootView) {
        setupEventPageTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The geocoder lookup can block on I/O, so it stays off the main thread. With no
                // location, the location field is left untouched.
                if(event.getLocation() != null){
                    location = getLocationFromAddress(event.getLocation());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The listeners are attached after showEventFields has set the button's label and
                // style. The progress bar is hidden just before the fade-in.
                updateColorTheme();
                showEventFields(rootView);
                setListeners();
                progressBar.setVisibility(View.GONE);
                AnimationUtils.showViewWithDuration(rootView, 1000);
            }
        }.execute();

    }

    private void setListeners() {

        // End dates are stored in seconds, so the current time in milliseconds is divided by 1000.
        // Example: end 1,700,000,000 and now 1,699,999,000,000 ms gives 1,699,999,000 s, so a
        // listener is set. Ended events get no listener, and an end exactly equal to now gets
        // neither a listener nor the ended label.
        if (event.getEndDate() > Calendar.getInstance().getTimeInMillis() / 1000l) {
            tvAddEventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggles the calendar entry and switches the button label and style to match.
                    // A toast is shown only when the event was added.
                    if (event.isInCalendar()) {
                        removeEventFromSystemCalendar(event);
                        tvAddEventButton.setText(getString(R.string.add_to_your_calendar));
                        tvAddEventButton.setBackgroundResource(R.drawable.orange_button);
                        tvAddEventButton.setTextColor(Color.WHITE);
                    } else {
                        addEventToSystemCalendar(event);
                        // Checked again because the insert is skipped without permission; the
                        // label then stays as it was and no toast is shown.
                        if (event.isInCalendar()) {
                            tvAddEventButton.setText(getString(R.string.delete_from_your_calendar));
                            tvAddEventButton.setBackgroundResource(R.drawable.unsubscribe_button);
                            tvAddEventButton.setTextColor(Color.BLACK);
                            Toast.makeText(getContext(), getString(R.string.event_has_been_added), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * The dark branch sets white text on every text view. The light branch keeps the layout's text
     * colours and only swaps in the dark icons.
     */
    private void updateColorTheme(){
        if (isDark) {
            tvDateOfPassing.setTextColor(Color.WHITE);

            tvEventTitle.setTextColor(Color.WHITE);

            tvEventDescription.setTextColor(Color.WHITE);

            tvEventLocation.setTextColor(Color.WHITE);
            tvEventLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_on_white_24dp, 0, 0, 0);

            tvEventPhone.setTextColor(Color.WHITE);
            tvEventPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_local_phone_white_24dp, 0, 0, 0);

            tvEventEmail.setTextColor(Color.WHITE);
            tvEventEmail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_white_24dp, 0, 0, 0);

            tvEventNotes.setTextColor(Color.WHITE);
            tvEventNotesTitle.setTextColor(Color.WHITE);

            vEventPhoneSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);
            vEventEmailSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);
            vEventLocationSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);

        } else {
            tvEventEmail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_black_24dp, 0, 0, 0);
            tvEventPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.show_more_phone, 0, 0, 0);
            tvEventLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.show_more_map_pin, 0, 0, 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is a child of this fragment, found by its id in the child manager.
        // commitAllowingStateLoss lets the removal go through even after state is saved, where
        // commit would throw.
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.event_google_map);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(mapFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    private void showEventFields(final View view) {

        if (event != null) {
            if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
                getMainActivity().getSupportActionBar().setTitle(event.getTitle());
            }
            // Uses the same seconds comparison as setListeners. Ended events get the ended label,
            // future events already in the calendar get the delete label, and the rest keep the
            // layout's add label.
            if (event.getEndDate() < Calendar.getInstance().getTimeInMillis() / 1000l) {
                tvAddEventButton.setText(getString(R.string.ended_event_text));
                tvAddEventButton.setBackgroundResource(R.drawable.unsubscribe_button);
                tvAddEventButton.setTextColor(Color.BLACK);
            } else {
                if (event.isInCalendar()) {
                    tvAddEventButton.setText(getString(R.string.delete_from_your_calendar));
                    tvAddEventButton.setBackgroundResource(R.drawable.unsubscribe_button);
                    tvAddEventButton.setTextColor(Color.BLACK);
                }
            }

            // Always shown, even when other fields are hidden.
            tvDateOfPassing.setText(processDatesOfEvent());

            if (event.getTitle() != null) {
                tvEventTitle.setText(event.getTitle());
            } else {
                tvEventTitle.setVisibility(View.GONE);
            }

            // An empty string is treated the same as null for description, location, contacts and
            // notes.
            if (event.getDescription() != null && !event.getDescription().equals("")) {
                tvEventDescription.setText(event.getDescription());
            } else {
                tvEventDescription.setVisibility(View.GONE);
            }

            if (event.getLocation() != null && !event.getLocation().equals("")) {
                // The map is set up once getMapAsync delivers it, which may be after this page
                // setup.
                ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.event_google_map)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setBuildingsEnabled(true);
                        googleMap.getUiSettings().setScrollGesturesEnabled(false);
                        // A location can show as text while the map stays hidden when the event's
                        // map flag is off.
                        if (!event.isShowMap()) {
                            view.findViewById(R.id.event_google_map).setVisibility(View.GONE);
                        } else {
                            // anchor(0, 1) pins the marker's bottom-left corner to the point, and
                            // zoom 17 frames the street around it. The point is (0,0) if geocoding
                            // failed.
                            googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.
                                    fromResource(R.drawable.sermon_map_pin)).position(location).anchor(0, 1));
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
                        }
                    }
                });

                tvEventLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The geo URI carries the coordinates, and the q parameter adds the
                        // URL-encoded address text. Even when geocoding gave (0,0), a maps app can
                        // still search by the text.
                        String geo = "geo:" + location.latitude + "," + location.longitude;
                        intent.setData(Uri.parse(geo + "?q=" + Uri.encode(event.getLocation())));
                        // Starting only when some activity handles the intent avoids an
                        // ActivityNotFoundException on devices without a maps app.
                        if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                });

                tvEventLocation.setText(event.getLocation());

            } else {
                // Hides the map, the location row and its separator together.
                view.findViewById(R.id.event_google_map).setVisibility(View.GONE);
                tvEventLocation.setVisibility(View.GONE);
                vEventLocationSeparator.setVisibility(View.GONE);
            }

            // Contacts are always shown as a phone number; the email row stays hidden.
            tvEventEmail.setVisibility(View.GONE);
            vEventEmailSeparator.setVisibility(View.GONE);

            if (event.getContacts() != null && !event.getContacts().equals("")) {
                // The contacts string is shown as a phone number and used as the number to dial.
                tvEventPhone.setText(event.getContacts());

                tvEventPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + event.getContacts()));
                        if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                });
            } else {
                tvEventPhone.setVisibility(View.GONE);
                vEventPhoneSeparator.setVisibility(View.GONE);
            }

            // The notes heading is hidden with the notes so no empty section remains.
            if (event.getNotes() != null && !event.getNotes().equals("")) {
                tvEventNotes.setText(event.getNotes());
            } else {
                tvEventNotes.setVisibility(View.GONE);
                tvEventNotesTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the geocoder for at most one match for the address text. Callers get (0,0) both when
     * there is no match and when the lookup throws, and cannot tell that apart from a real point
     * at (0,0).
     */
    private LatLng getLocationFromAddress(String name) {
        Geocoder coder = new Geocoder(getContext());
        List<Address> address;
        LatLng p1;

        try {
            address = coder.getFromLocationName(name, 1);
            // With a limit of one, a size of 1 means a match was found; null or an empty list fall
            // back to (0,0).
            if (address != null && address.size() == 1) {
                Address location = address.get(0);
                p1 = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                p1 = new LatLng(0, 0);
            }
        } catch (IOException e) {
            Log.d(TAG, "Error while parsing address from location " + e.getMessage());
            p1 = new LatLng(0, 0);
        }
        return p1;
    }

    /**
     * Builds "start - end" from the device's short date pattern plus 24-hour HH:mm. Example: start
     * 3600 seconds becomes 3,600,000 ms before formatting.
     */
    private String processDatesOfEvent() {
        String myDateFormatPattern;
        Date date;
        SimpleDateFormat myFormat;
        java.text.DateFormat shortDateFormat = DateFormat.getDateFormat(getContext());
        // The cast assumes the platform returns a SimpleDateFormat, so its localized pattern can
        // be extended with the time.
        myDateFormatPattern = ((SimpleDateFormat) shortDateFormat).toLocalizedPattern();
        // Only the instant is taken from this GMT calendar. myFormat formats that Date in its own
        // default time zone, so the GMT setting does not change the output.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        calendar.setTimeInMillis(event.getStartDate() * 1000l);
        myFormat = new SimpleDateFormat(myDateFormatPattern + " HH:mm", Locale.getDefault());
        date = calendar.getTime();
        String dates = "";
        dates += myFormat.format(date) + " - ";
        calendar.setTimeInMillis(event.getEndDate() * 1000l);
        date = calendar.getTime();
        dates += myFormat.format(date);
        return dates;
    }

    /**
     * Deletes the calendar row at the event's stored URI, but only when calendar permission was
     * granted. The URI is cleared even when no row was deleted. A
     * SecurityException is logged and swallowed.
     */
    private void removeEventFromSystemCalendar(Event event) {
        try {
            if (this.isPermissionGranted) {
                int rowsDeleted = 0;
                ContentResolver contentResolver = getActivity().getContentResolver();
                // Deletes by the row URI alone, with no selection, so at most that row is
                // affected.
                rowsDeleted = contentResolver.delete(event.getCalendarUri(), null, null);
                if (rowsDeleted > 0) {
                    Log.d(TAG, "Calendar event removed");
                } else {
                    Log.d(TAG, "Calendar event not removed removed");
                }
                event.setCalendarUri(null);
            }
        } catch (SecurityException se) {
            Log.d(TAG, "Calendar event not removed, permission denied");
        }
    }

    /**
     * Inserts the event into the system calendar with start and end converted from seconds to
     * milliseconds and the device's default time zone. The resulting row URI is stored on the
     * event. Nothing is inserted when permission was not granted, or when the event is already in
     * the calendar.
     */
    private void addEventToSystemCalendar(Event event) {

        if (!event.isInCalendar()) {
            ContentResolver contentResolver = getActivity().getContentResolver();

            ContentValues values = new ContentValues();

            values.put(CalendarContract.Events.DTSTART, event.getStartDate().longValue() * 1000l);
            values.put(CalendarContract.Events.DTEND, event.getEndDate().longValue() * 1000l);
            values.put(CalendarContract.Events.TITLE, event.getTitle());
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
            // The calendar id is looked up before the permission check, so the calendars query
            // runs even when nothing will be inserted.
            values.put(CalendarContract.Events.CALENDAR_ID, getActualCalendarId());
            // The zone id is required by the provider for timed events. Start and end are exact
            // instants, so the zone does not shift them.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            Uri calendarUri;
            try {
                if (this.isPermissionGranted) {
                    // The returned row URI is stored on the event for later removal. Without
                    // permission nothing is inserted and the event is not updated.
                    calendarUri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
                    event.setCalendarUri(calendarUri);
                    Log.d(TAG, "Calendar event added");
                }
            } catch (SecurityException se) {
                Log.d(TAG, "Calendar event not added, permission denied");
            }

        } else {
            Log.d(TAG, "Calendar event not added, already there");
        }
    }

    /**
     * Queries the device calendars and returns the first one whose account name equals its owner
     * account. Otherwise it returns the id of the last row read, or 1 if the cursor is null or
     * empty. Example: rows (3,"a","b") then (5,"x","x") return 5; only (3,"a","b") returns 3.
     */
    public int getActualCalendarId() {
        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        String[] l_projection = new String[] { "_id", "account_name", "ownerAccount" };
        Cursor managedCursor = getContext().getContentResolver().query(uri, l_projection, null, null, null);

        int ID = 1;
        if (managedCursor != null && managedCursor.getCount() > 0) {
            while (managedCursor.moveToNext()) {
                ID = managedCursor.getInt(0);
                String accName, ownerAccount;
                accName = managedCursor.getString(1);
                ownerAccount = managedCursor.getString(2);

                if (accName.equals(ownerAccount)) {
                    // The cursor is closed before the early return, since the close below would
                    // not be reached.
                    managedCursor.close();
                    return ID;
                }

                // Logs each calendar skipped because its account name differs from the owner.
                Log.d("CALENDAR", accName);
            }
        }
        if (managedCursor != null) {
            managedCursor.close();
        }

        return ID;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The answer to the request made in onCreate; the first result is WRITE_CALENDAR.
        if (requestCode == 0) {
            // An interrupted request can deliver an empty result array, which is treated as
            // denied.
            isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Cancels the page setup task.
     */
    @Override
    public void onDetach() {
        if (setupEventPageTask != null) {
            // cancel(true) may interrupt the geocoder call. After cancellation, AsyncTask skips
            // onPostExecute, so no views are touched once the fragment is detached.
            setupEventPageTask.cancel(true);
            setupEventPageTask = null;
        }

        super.onDetach();
    }
}
