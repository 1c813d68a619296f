package net.elbenia.sermonnet;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import net.elbenia.sermonnet.ui.fragments.DatePickerFragment;
import net.elbenia.sermonnet.ui.fragments.LiveBroadcastsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J08: "Lives & Broadcasts" lists what is on air, and the upcoming and finished broadcasts of the
 * day picked in the toolbar calendar.
 */
public class LiveBroadcastsTest extends AppTestCase {

    /**
     * Server and app read days in the default zone; pinning it to the whole-hour offset where it is
     * now about noon keeps "today" and "tomorrow" apart from the machine's zone and time of day.
     */
    static void middayZone() {
        // The current UTC hour, 0 to 23.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        // 12 - utcHour ranges from -11 to +12 and "%+d" always signs it, so at 15:00 UTC the zone
        // is "GMT-3" and the local time is about noon.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
    }

    /** The toolbar calendar opens the app's DatePickerFragment; the day is set and confirmed there. */
    private static void pickDay(MainActivity main, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        assertTrue(shadowOf(main).clickMenuItem(R.id.calendarWidget));
        idle(100);
        DatePickerDialog dialog = (DatePickerDialog) ((DatePickerFragment) main.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // DatePickerDialog and Calendar both count months from 0, so the month is passed
        // unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsByTabAndDate() {
        middayZone();
        MainActivity main = launch();
        tapDrawer(main, "Lives & Broadcasts");
        assertTrue(shown(main) instanceof LiveBroadcastsFragment);
        waitFor("the broadcast on air", () -> texts(main).contains("Sunday Worship Live") && texts(main).contains("ON AIR"));
        // Each loaded row is reported to the list as inserted.
        RecyclerView list = main.findViewById(R.id.liveList);
        List<String> reported = new ArrayList<>();
        // Registered after the first load, so only the loads below are recorded.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                reported.add("changed " + start);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                reported.add("inserted " + start);
            }
        });

        main.findViewById(R.id.upcommingBtn).performClick();
        // The empty-day message shows the date as dd/MM/yyyy in the default zone.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
        waitFor("the empty day's message", () -> texts(main).contains("No broadcasts for " + today));
        pickDay(main, 1);
        waitFor("tomorrow's broadcast", () -> texts(main).contains("Evening Prayer Live"));
        main.findViewById(R.id.onAirBtn).performClick();
        waitFor("the broadcast on air again", () -> texts(main).contains("Sunday Worship Live"));

        main.findViewById(R.id.nowOverBtn).performClick();
        pickDay(main, -1);
        waitFor("yesterday's broadcast", () -> texts(main).contains("Morning Service Live"));
        // The finished tab for yesterday holds one broadcast.
        assertEquals(1, list.getAdapter().getItemCount());
        // Three loads with rows, each reported once as inserted from position 0; none as changed,
        // and the empty day reported nothing.
        assertEquals(Arrays.asList("inserted 0", "inserted 0", "inserted 0"), reported);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        // The row opens the broadcast's episode page, keyed by the episode id.
        assertEquals(1204, shown(main).getArguments().getLong("EPISODE_ID"));
        waitFor("the episode page", () -> "Morning Service Live".equals(main.getSupportActionBar().getTitle()));
    }

    /** The date dialog is recreated when the activity is restored from its saved state. */
    @Test
    public void datePickerRestored() {
        middayZone();
        MainActivity main = launch();
        tapDrawer(main, "Lives & Broadcasts");
        main.findViewById(R.id.upcommingBtn).performClick();
        assertTrue(shadowOf(main).clickMenuItem(R.id.calendarWidget));
        idle(100);

        Bundle state = new Bundle();
        // Saves the state and builds a fresh activity from it, as when the activity is recreated.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        idle(300);
        DatePickerFragment picker = (DatePickerFragment) again.getSupportFragmentManager().findFragmentByTag("datePicker");
        assertTrue(picker.getDialog().isShowing());
    }
}
