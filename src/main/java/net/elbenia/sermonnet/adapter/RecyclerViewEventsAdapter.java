/*
 * Binds a list of events to rows that show a title, a date range and a calendar button, and sends
 * row taps and button taps to one listener. The list is the caller's own object and is read on
 * every bind and click, so changes to it show after a notify call. Whether an event has ended is
 * checked against the current clock on every bind, so a button's state can change between binds
 * without any change to the data. getStartViewPosition also depends on the calendar-mode flag,
 * which is set separately.
 */
package net.elbenia.sermonnet.adapter;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.utils.FontManager;

/**
 * Event rows with the add-to/delete-from calendar button of EventFragment. It keeps the list it is
 * given, because the fragment refills that same list in place.
 */
public class RecyclerViewEventsAdapter extends RecyclerView.Adapter<RecyclerViewEventsAdapter.ViewHolder> {

    /**
     * Stored by reference; every bind, count and click reads the caller's current list.
     */
    private List<Event> events;
    private boolean isDark = false;
    /**
     * Only getStartViewPosition reads this; rows are bound the same way in both modes.
     */
    private boolean isCalendarMode = false;
    private OnItemClickListener listener;

    public RecyclerViewEventsAdapter(List<Event> events) {
        this.events = events;
    }

    /**
     * Rebinds all rows, so rows already on screen take the new text colours.
     */
    public void setDark(boolean dark) {
        this.isDark = dark;
        notifyDataSetChanged();
    }

    /**
     * Nothing is rebound here; the flag only affects the next getStartViewPosition call.
     */
    public void setCalendarMode(boolean calendarMode) {
        this.isCalendarMode = calendarMode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * In list mode the first event that has not ended (the last one when all have ended); in
     * calendar mode, or for an empty list, 0.
     */
    public int getStartViewPosition() {
        // Stopping at size()-1 keeps the result a valid index. With three events that have all
        // ended, the loop stops at 2, the last one; if only the first has ended, it stops at 1. An
        // empty list gives a bound of -1, so the loop never runs and 0 comes back.
        int position = 0;
        if (!isCalendarMode) {
            while (position < events.size() - 1 && isEnded(events.get(position))) {
                position++;
            }
        }
        return position;
    }

    // Event dates are epoch seconds, as in EventFragment.
    private static boolean isEnded(Event event) {
        // The current time is divided down to seconds to match; an event that ends exactly now
        // still counts as not ended.
        return event.getEndDate() < Calendar.getInstance().getTimeInMillis() / 1000l;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Event event = events.get(position);
        holder.title.setText(event.getTitle());
        // The 1000l factor makes each product a long in milliseconds, the unit DateUtils expects.
        holder.date.setText(DateUtils.formatDateRange(holder.itemView.getContext(), event.getStartDate() * 1000l,
                event.getEndDate() * 1000l, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        holder.title.setTextColor(isDark ? Color.WHITE : Color.BLACK);
        holder.date.setTextColor(isDark ? Color.WHITE : Color.BLACK);

        // The button state is read from the event on every bind, so notifyDataSetChanged after
        // "add all" shows it.
        if (isEnded(event)) {
            holder.button.setText(R.string.ended_event_text);
            holder.button.setBackgroundResource(R.drawable.unsubscribe_button);
            holder.button.setTextColor(Color.BLACK);
        } else if (event.isInCalendar()) {
            holder.button.setText(R.string.delete_from_your_calendar);
            holder.button.setBackgroundResource(R.drawable.unsubscribe_button);
            holder.button.setTextColor(Color.BLACK);
        } else {
            holder.button.setText(R.string.add_to_your_calendar);
            holder.button.setBackgroundResource(R.drawable.orange_button);
            holder.button.setTextColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * The class is not static, so the click handlers can reach the adapter's listener, its events
     * and notifyItemChanged.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView date;
        TextView button;

        ViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.event_title);
            date = (TextView) itemView.findViewById(R.id.date_of_passing);
            button = (TextView) itemView.findViewById(R.id.add_event_button);

            // Typefaces are set once per holder here, not on every bind.
            title.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_regular.ttf"));
            date.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            button.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_medium.ttf"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read when the tap happens, so it matches the event the
                        // row is bound to at that moment.
                        listener.onItemClick(v, getLayoutPosition());
                    }
                }
            });

            // An ended event has no action; otherwise the button adds or removes the event and the
            // row is rebound to show the new state.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getLayoutPosition();
                    Event event = events.get(position);
                    if (listener == null || isEnded(event)) {
                        return;
                    }
                    if (event.isInCalendar()) {
                        listener.onRemoveEventClick(v, position);
                    } else {
                        listener.onAddEventClick(v, position);
                    }
                    // The rebind reads isInCalendar again, so the button shows whatever state the
                    // listener left on the event.
                    notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * The add and remove callbacks get the tapped row's layout position; neither is called for an
     * ended event or when no listener is set.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onAddEventClick(View view, int position);

        void onRemoveEventClick(View view, int position);
    }
}
