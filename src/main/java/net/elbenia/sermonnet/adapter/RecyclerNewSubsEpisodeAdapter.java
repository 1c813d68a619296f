/*
 * Drives a RecyclerView whose single list mixes episodes, plain-string footers, and title/count
 * pairs used as section headers, choosing a layout and holder by each entry's runtime class.
 * Episode rows show artwork, title, an optional speaker, the posted date and a live indicator.
 * That indicator reads "ON AIR", or counts down to a scheduled live start with a per-row
 * CountDownTimer that is cancelled on rebind and on recycle. The click listeners are static
 * fields, so the last listener set applies to every instance of this adapter. Each click reports
 * the holder's layout position.
 */
package net.elbenia.sermonnet.adapter;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.utils.FontManager;

public class RecyclerNewSubsEpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private boolean isDark = false;

    // The list mixes "Episode" items, "String" footers and "Pair" section headers,
    // all bound to the same RecyclerView. That's why we use List<Object>
    protected List<Object> items;
    /**
     * View type codes returned by getItemViewType and switched on when creating and binding
     * holders.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 2;
    /**
     * Static, so every holder of every adapter instance reads the same listener, and setting one
     * on any instance replaces it for all.
     */
    protected static OnItemClickListener listener;
    protected static OnItemClickListener footerListener;
    protected static OnItemClickListener headerListener;

    public RecyclerNewSubsEpisodeAdapter(List<Object> items) {
        this.items = items;
    }

    public RecyclerNewSubsEpisodeAdapter(List<Object> items, boolean dark) {
        this.items = items;
        this.isDark = dark;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        RecyclerNewSubsEpisodeAdapter.listener = listener;
    }

    public void setOnFooterClickListener(OnItemClickListener listener) {
        RecyclerNewSubsEpisodeAdapter.footerListener = listener;
    }

    public void setOnHeaderClickListener(OnItemClickListener listener) {
        RecyclerNewSubsEpisodeAdapter.headerListener = listener;
    }

    // The function to setup the view
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_list_item_recycle, parent, false);
            return new ViewHolderItem(view);

        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_section, parent, false);
            return new ViewHolderHeader(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_footer, parent, false);
            return new ViewHolderFooter(view);
        }
        // Reached only for a code other than the three types above.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    // Binds episodes, section headers and footers to their view holders
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_ITEM) {
            bindItem((Episode) items.get(position), (ViewHolderItem) holder);
        } else if (holder.getItemViewType() == TYPE_HEADER) {
            // Any entry that is neither an Episode nor a String is treated as a header, so it must
            // be a Pair of title and new-count or this cast fails.
            Pair<String, Integer> header = (Pair) items.get(position);
            ViewHolderHeader holderHeader = (ViewHolderHeader) holder;
            holderHeader.header.setText(header.first);
            // A pair with count 3 shows "3 New"; a count of 0 hides the label.
            holderHeader.newCount.setText(String.valueOf(header.second).concat(" New"));
            if (header.second > 0) {
                holderHeader.newCount.setVisibility(View.VISIBLE);
            } else {
                holderHeader.newCount.setVisibility(View.GONE);
            }
        } else if (holder.getItemViewType() == TYPE_FOOTER) {
            ViewHolderFooter holderFooter = (ViewHolderFooter) holder;
            holderFooter.footer.setText((String) items.get(position));
        }
    }

    /**
     * Binds one episode row; shared with RecyclerViewEpisodeAdapter.
     */
    static void bindItem(final Episode episode, ViewHolderItem holderItem) {
        // Clears the previous episode's image at once, so a recycled row does not show stale
        // artwork while Glide loads.
        holderItem.episodeImg.setImageBitmap(null);
        // The override makes Glide decode the artwork at 200 by 100 pixels.
        Glide
                .with(holderItem.episodeImg.getContext())
                .load(episode.getArtwork())
                .placeholder(R.drawable.episode_placeholder)
                .error(R.drawable.episode_placeholder)
                .override(200,100)
                .into(holderItem.episodeImg);
        holderItem.episodeName.setText(episode.getTitle());

        // A missing speaker hides the view so that it takes no space.
        if (episode.getSpeaker() != null) {
            holderItem.episodeSpeaker.setText(episode.getSpeaker());
            holderItem.episodeSpeaker.setVisibility(View.VISIBLE);
        } else {
            holderItem.episodeSpeaker.setVisibility(View.GONE);
        }

        holderItem.episodeDate.setText(episode.getPostedFormatted(holderItem.itemView.getContext()));

        if (episode.isOnAir()) {
            // A countdown left from an earlier bind of this holder is stopped so that it cannot
            // overwrite the "ON AIR" text.
            if (holderItem.timer != null) holderItem.timer.cancel();
            holderItem.episodeLiveIndicator.setVisibility(View.VISIBLE);
            holderItem.episodeLiveIndicator.setBackgroundResource(R.drawable.episode_live_indicator);
            holderItem.episodeLiveIndicator.setText("ON AIR");
        } else {
            // calculateTimeToLive returns false only when there is no live start time; otherwise
            // its posted task decides the indicator's visibility later.
            if (!calculateTimeToLive(episode, holderItem)) {
                holderItem.episodeLiveIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false and schedules nothing when the episode has no live start time. Otherwise it
     * posts the countdown setup to the main thread and returns true at once, so true only means a
     * start time exists, not that the indicator will stay visible.
     */
    private static boolean calculateTimeToLive(Episode episode, final ViewHolderItem holder) {

        Handler handler = new Handler(Looper.getMainLooper());
        if (episode.getLiveStartTime() != null) {
            // The start time is multiplied by 1000, that is, read as seconds and converted to
            // milliseconds for comparison with Date times.
            final Long liveStartMillis = episode.getLiveStartTime() * 1000L;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    //get the current date
                    DateFormat format = SimpleDateFormat.getDateTimeInstance();
                    try {
                        // Formatting and re-parsing the current time through the default date-time
                        // format keeps only what that format prints. A parse failure falls through
                        // to hiding the indicator.
                        Date current = format.parse(format.format(new Date()));
                        long now = current.getTime();

                        // Only a start still in the future gets a countdown. A start at or before
                        // now reaches the hiding line below.
                        if (liveStartMillis > now) {
                            holder.episodeLiveIndicator.setVisibility(View.VISIBLE);
                            holder.episodeLiveIndicator.setTextColor(Color.WHITE);
                            holder.episodeLiveIndicator.setBackgroundResource(R.drawable.button_for_light);

                            // Cancels any previous counter before creating a new one
                            if (holder.timer != null) {
                                holder.timer.cancel();
                                holder.timer = null;
                            }

                            // Ticks once per second over the time left until the start.
                            holder.timer = new CountDownTimer(liveStartMillis - now, DateUtils.SECOND_IN_MILLIS) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                    long millisTotal = millisUntilFinished;

                                    long tD, tH, tM, tS;

                                    // Splits the remaining time by repeated division and
                                    // remainder. For example, 90,061,000 ms gives 1 day, 1 hour, 1
                                    // minute and 1 second, shown as "Live: 1d 01:01:01".
                                    tD = millisTotal / DateUtils.DAY_IN_MILLIS;
                                    millisTotal %= DateUtils.DAY_IN_MILLIS;

                                    tH = millisTotal / DateUtils.HOUR_IN_MILLIS;
                                    millisTotal %= DateUtils.HOUR_IN_MILLIS;

                                    tM = millisTotal / DateUtils.MINUTE_IN_MILLIS;
                                    millisTotal %= DateUtils.MINUTE_IN_MILLIS;

                                    tS = millisTotal / DateUtils.SECOND_IN_MILLIS;

                                    String days, hours, minutes, seconds;

                                    // Days appear only when non-zero, so a start less than a day
                                    // away shows as, for example, "Live: 05:09:30".
                                    if (tD != 0)
                                        days = String.valueOf(tD) + "d ";
                                    else
                                        days = "";
                                    // Hours and minutes are padded to two digits, and the seconds
                                    // string carries its own leading colon.
                                    hours = tH < 10 ? "0" + String.valueOf(tH) : String.valueOf(tH);
                                    minutes = tM < 10 ? "0" + String.valueOf(tM) : String.valueOf(tM);
                                    seconds = tS < 10 ? ":0" + String.valueOf(tS) : ":" + String.valueOf(tS);


                                    holder.episodeLiveIndicator.setText("Live: " + days + hours + ":" + minutes + seconds);

                                }

                                @Override
                                public void onFinish() {
                                    // When the countdown ends the indicator is hidden; nothing
                                    // here switches it to "ON AIR".
                                    holder.episodeLiveIndicator.setVisibility(View.GONE);
                                }
                            };
                            holder.timer.start();
                            // Returns early so the hiding line below runs only when no countdown
                            // was started.
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    holder.episodeLiveIndicator.setVisibility(View.GONE);
                }
            });

            return true;
        } else {
            return false;
        }
    }

    // A recycled row's countdown stops; the row's next bind starts its own.
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only episode holders own a timer; header and footer holders are skipped.
        if (holder instanceof ViewHolderItem && ((ViewHolderItem) holder).timer != null) {
            ((ViewHolderItem) holder).timer.cancel();
        }
    }

    // This method returns the type of item with chosen position
    @Override
    public int getItemViewType(int position) {
        // Episodes map to item rows and Strings to footers; every other class falls through to the
        // header type.
        if (items.get(position) instanceof Episode) {
            return TYPE_ITEM;
        } else if (items.get(position) instanceof String) {
            return TYPE_FOOTER;
        } else {
            return TYPE_HEADER;
        }
    }

    // The items count
    @Override
    public int getItemCount() {
        return items.size();
    }

    // The class to implement episode
    static class ViewHolderItem extends RecyclerView.ViewHolder {
        ImageView episodeImg;
        TextView episodeName;
        TextView episodeSpeaker;
        TextView episodeDate;
        TextView episodeLiveIndicator;
        /**
         * Countdown owned by this holder. It is replaced whenever a bind finds a future live
         * start, and cancelled on rebind or recycle.
         */
        CountDownTimer timer;

        // Constructor to find all views
        public ViewHolderItem(final View itemView) {
            super(itemView);
            episodeImg = (ImageView) itemView.findViewById(R.id.episodeIcon);
            episodeName = (TextView) itemView.findViewById(R.id.episodeName);
            episodeSpeaker = (TextView) itemView.findViewById(R.id.episodeSpeaker);
            episodeDate = (TextView) itemView.findViewById(R.id.episodeDate);
            episodeLiveIndicator = (TextView) itemView.findViewById(R.id.episodeLiveIndicate);

            // Fonts are applied once per holder, since recycled rows keep them.
            episodeName.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_regular.ttf"));
            episodeSpeaker.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            episodeDate.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_light.ttf"));
            episodeLiveIndicator.setTypeface(FontManager.get(itemView.getContext(), "fonts/roboto_regular.ttf"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getLayoutPosition gives the row's position in the current layout at
                        // click time, not the position at bind time.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }
    }

    // The class to implement header
    class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView header;
        TextView newCount;

        public ViewHolderHeader(final View itemView) {
            super(itemView);

            header = (TextView) itemView.findViewById(R.id.section_text);
            newCount = (TextView) itemView.findViewById(R.id.count_of_new);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (headerListener != null) {
                        headerListener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }
    }

    // The class to implement footer
    class ViewHolderFooter extends RecyclerView.ViewHolder {
        TextView footer;

        public ViewHolderFooter(final View itemView) {
            super(itemView);

            footer = (TextView) itemView.findViewById(R.id.footer_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (footerListener != null) {
                        footerListener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }
    }

    /**
     * Shared by item, header and footer clicks; it receives the clicked row view and its layout
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
