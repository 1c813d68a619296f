/*
 * Stores calendar events parsed from server JSON in the Events table, one row per event id. Before
 * saving, the JSON constructor copies the calendar URI from any stored row with the same id, so a
 * refresh from the server keeps the link to a calendar entry made earlier. setCalendarUri persists
 * immediately. Static queries return all events or one event by id, and compareTo orders events by
 * start date.
 */
package net.elbenia.sermonnet.model;

import android.net.Uri;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Events")
public class Event extends Model implements Comparable<Event> {

	/**
	 * Unique with REPLACE: saving an event whose id already exists overwrites that row.
	 */
	@Column(name = "event_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	int eventId;

	@Column(name = "title")
	String title;

	@Column(name = "description")
	String description;

	@Column(name = "contacts")
	String contacts;

	@Column(name = "notes")
	String notes;

	@Column(name = "start_date")
	Long startDate;

	@Column(name = "end_date")
	Long endDate;

	@Column(name = "location")
	String location;

	@Column(name = "is_show_map")
	Boolean isShowMap;

	/**
	 * Kept as a string; getCalendarUri and setCalendarUri convert to and from Uri, and null means
	 * the event is not in a calendar.
	 */
	@Column(name = "calendar_uri")
	String calendarUri;

	static final String TAG = "Event Model";

	public Event() {
		super();
	}

	public Event(final JSONObject json) {
		super();
		// A JSONException, for instance from a key of the wrong type, is logged and the event is
		// not saved; fields read before it stay set on this object.
		try {
			// Without an id, eventId stays 0 and the event is stored under that id.
			if(json.has("id") && !json.isNull("id"))
				eventId = json.getInt("id");
			if(json.has("title") && !json.isNull("title"))
				title = json.getString("title");
			if(json.has("description") && !json.isNull("description"))
				description = json.getString("description");
			if(json.has("contacts") && !json.isNull("contacts"))
				contacts = json.getString("contacts");
			if(json.has("notes") && !json.isNull("notes"))
				notes = json.getString("notes");
			if(json.has("startDate") && !json.isNull("startDate"))
				startDate = json.getLong("startDate");
			if(json.has("endDate") && !json.isNull("endDate"))
				endDate = json.getLong("endDate");
			if(json.has("location") && !json.isNull("location"))
				location = json.getString("location");
			if(json.has("isShowMap") && !json.isNull("isShowMap"))
				isShowMap = json.getBoolean("isShowMap");

			// Must run before save, which would replace the stored row and lose its calendar URI.
			// setCalendarUri saves too, so a known event is written here and again below.
			Event stored = loadFromDBById(eventId);
			if (stored != null)
				setCalendarUri(stored.getCalendarUri());

			save();
		} catch (JSONException e) {
			Log.d(TAG, "Error while parsing JSONObject");
		}
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getContacts() {
		return contacts;
	}

	public String getNotes() {
		return notes;
	}

	public Long getStartDate() {
		return startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public String getLocation() {
		return location;
	}

	public int getEventId() {
		return eventId;
	}

	public Uri getCalendarUri() {
		return calendarUri == null ? null : Uri.parse(calendarUri);
	}

	public void setCalendarUri(final Uri calendarUri) {
		this.calendarUri = (calendarUri == null ? null : calendarUri.toString());
		save();
	}

	public boolean isInCalendar() {
		return calendarUri != null;
	}

	public boolean isShowMap() {
		// A null column value counts as false.
		return isShowMap != null && isShowMap;
	}

	private Event loadFromDBById(int eventId) {
		return new Select().from(getClass()).where("event_id = ?", eventId).executeSingle();
	}

	public static List<Event> getEvents() {
		return new Select().from( Event.class ).execute();
	}

	public static Event findEventById(int eventId) {
		return new Select().from( Event.class ).where("event_id = ?", eventId).executeSingle();
	}

	/**
	 * Orders by start date; equal values, or both null, compare as 0, and no start date comes first.
	 */
	@Override
	public int compareTo(Event event) {
		if(startDate==event.startDate || (startDate != null && startDate.equals(event.startDate)))
			return 0;
		else
			return (startDate == null || (event.startDate != null && startDate < event.startDate)) ? -1 : 1;
	}

	public static String getTAG() {
		return TAG;
	}
}
