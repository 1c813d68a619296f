package net.elbenia.sermonnet.adapter;

import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.utils.EventTimeComparator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the live list's row label (J08) and the order of a picked day's events (J12). */
@RunWith(RobolectricTestRunner.class)
public class LiveAndEventRulesTest {

    /**
     * liveStartTime is in Unix seconds. startFromNow is added to the current time and is negative
     * for a start in the past.
     */
    private static Episode live(long startFromNow, boolean onAir) throws JSONException {
        return new Episode(new JSONObject().put("id", 1201).put("playlistId", 503).put("title", "Live")
                .put("liveStartTime", System.currentTimeMillis() / 1000 + startFromNow).put("onAir", onAir));
    }

    /** Binds the episode into the holder, as the list does on a (re)bind, and returns the row's label. */
    private static String bind(RecyclerViewEpisodeAdapter adapter, EpisodeList list, RecyclerNewSubsEpisodeAdapter.ViewHolderItem row,
                               Episode episode) {
        list.clearList();
        list.addEpisode(episode);
        adapter.onBindViewHolder(row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Any visibility other than VISIBLE counts as "hidden", so INVISIBLE and GONE look the
        // same here.
        return row.episodeLiveIndicator.getVisibility() == View.VISIBLE ? row.episodeLiveIndicator.getText().toString() : "hidden";
    }

    @Test
    public void liveCountdown() throws JSONException {
        EpisodeList list = new EpisodeList();
        RecyclerViewEpisodeAdapter adapter = new RecyclerViewEpisodeAdapter(list);
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // This adapter's holder is RecyclerNewSubsEpisodeAdapter.ViewHolderItem, the same type the
        // subs adapter uses below.
        RecyclerNewSubsEpisodeAdapter.ViewHolderItem row = adapter.onCreateViewHolder(parent, 0);

        // The time left is cut to whole seconds, so a second may pass between the test and the app.
        String label = bind(adapter, list, row, live(((24 + 2) * 60 + 3) * 60 + 4, false));
        // 93784 s is 1 day, 2 h, 3 min and 4 s. Past 24 hours the days come first with a "d".
        assertTrue(label, label.matches("Live: 1d 02:03:0[34]"));
        label = bind(adapter, list, row, live((5 * 60 + 3) * 60 + 9, false));
        // 18189 s is 5 h, 3 min and 9 s. Under a day there is no day part.
        assertTrue(label, label.matches("Live: 05:03:0[89]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of main-looper time move the same row from 05:03:09 to 05:02:59 (or :58), so
        // the countdown ticks on that looper.
        assertTrue(row.episodeLiveIndicator.getText().toString().matches("Live: 05:02:5[89]"));

        // A row that either episode list recycles stops counting down.
        adapter.onViewRecycled(row);
        RecyclerNewSubsEpisodeAdapter subs = new RecyclerNewSubsEpisodeAdapter(new ArrayList<Object>(Collections.singletonList(live(3600, false))));
        // View type 1 is requested, and the holder is cast to the episode row type.
        RecyclerNewSubsEpisodeAdapter.ViewHolderItem subsRow = (RecyclerNewSubsEpisodeAdapter.ViewHolderItem) subs.createViewHolder(parent, 1);
        subs.bindViewHolder(subsRow, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String counted = subsRow.episodeLiveIndicator.getText().toString();
        subs.onViewRecycled(subsRow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The recycled row keeps its last text and does not move on by the ten seconds that
        // passed.
        assertTrue(row.episodeLiveIndicator.getText().toString().matches("Live: 05:02:5[89]"));
        // The label was read before recycling and must not change afterwards.
        assertEquals(counted, subsRow.episodeLiveIndicator.getText().toString());

        // A recycled row that counted down shows the live label, and the old countdown stops.
        assertEquals("ON AIR", bind(adapter, list, row, live(-1800, true)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("ON AIR", row.episodeLiveIndicator.getText().toString());

        // The countdown bound here must be replaced by the hidden state on the next bind.
        bind(adapter, list, row, live(3600, false));
        // A start 60 s in the past that is not on air hides the label.
        assertEquals("hidden", bind(adapter, list, row, live(-60, false)));
    }

    /**
     * clear() zeroes seconds and milliseconds, so the start is the exact minute in the default
     * time zone at call time. Each event lasts 86400 s.
     */
    private static Event event(int id, String title, int day, int hour, int minute) throws JSONException {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2026, Calendar.JUNE, day, hour, minute);
        long seconds = start.getTimeInMillis() / 1000;
        return new Event(new JSONObject().put("id", id).put("title", title).put("startDate", seconds).put("endDate", seconds + 86400));
    }

    @Test
    public void pickedDayOrderedByLocalClockTime() throws JSONException {
        // In Tokyo 08:30 local is 23:30 UTC of the day before, so UTC clock times order differently.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // In Tokyo the vigil (June 9, 20:00) is 11:00 UTC, breakfast (08:30) is 23:30 UTC the day
        // before, and the service (10:00) is 01:00 UTC. By UTC clock times the order would be
        // service, vigil, breakfast.
        List<Event> day = new ArrayList<>(Arrays.asList(event(1, "vigil from the day before", 9, 20, 0),
                event(2, "service", 10, 10, 0), event(3, "breakfast", 10, 8, 30)));
        Collections.sort(day, new EventTimeComparator());
        List<String> order = new ArrayList<>();
        for (Event event : day) {
            order.add(event.getTitle());
        }
        assertEquals(Arrays.asList("breakfast", "service", "vigil from the day before"), order);

        // All events in their natural order, where an event with no start date comes first.
        day.add(new Event(new JSONObject().put("id", 4).put("title", "to be announced")));
        // The natural order puts the undated event first and the vigil, the earliest instant,
        // right after it.
        Collections.sort(day);
        assertEquals("to be announced", day.get(0).getTitle());
        assertEquals("vigil from the day before", day.get(1).getTitle());
    }
}
