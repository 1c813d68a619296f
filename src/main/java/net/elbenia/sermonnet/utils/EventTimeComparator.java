package net.elbenia.sermonnet.utils;

import java.util.Comparator;
import java.util.TimeZone;

import net.elbenia.sermonnet.model.Event;

/**
 * Orders one picked day's events by the local time of day of their start, so an event that began
 * on an earlier day sorts by its clock time. A null start sorts first.
 */
public class EventTimeComparator implements Comparator<Event> {

    @Override
    public int compare(Event first, Event second) {
        Long firstStart = first.getStartDate();
        Long secondStart = second.getStartDate();
        if (firstStart == null || secondStart == null) {
            // Null sorts before any start, and two nulls compare equal.
            return firstStart == null ? (secondStart == null ? 0 : -1) : 1;
        }
        return Long.compare(timeOfDay(firstStart), timeOfDay(secondStart));
    }

    /**
     * Milliseconds since local midnight for a start date in epoch seconds.
     */
    private static long timeOfDay(long seconds) {
        long millis = seconds * 1000;
        long day = 24L * 60 * 60 * 1000;
        // The default zone's offset at that instant is used, so daylight time is honoured. The
        // second modulo keeps a negative remainder, such as a pre-1970 instant, within 0..day-1.
        return ((millis + TimeZone.getDefault().getOffset(millis)) % day + day) % day;
    }
}
