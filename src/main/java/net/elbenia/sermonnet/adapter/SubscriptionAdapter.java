package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.utils.FontManager;

/**
 * Adapter for the subscribed studios, ordered by the stored "position" column. It loads the rows
 * once in the constructor, so later changes to the database are not seen until a new adapter is
 * built.
 */
public class SubscriptionAdapter extends BaseAdapter {
    private Context context;
    private List<SubscribeStudio> studious;
    private List<Studio> items;
    HashMap<Studio, Integer> mIdMap = new HashMap<>();
    final int INVALID_ID = -1;

    public SubscriptionAdapter(Context context) {
        this.context = context;
        // Rows come back sorted by their saved position, which sets the display order.
        this.studious = new Select().from(SubscribeStudio.class).orderBy("position").execute();
        items = new ArrayList<>();
        int i = 0;
        if (studious != null) {
            for (SubscribeStudio studio : studious) {
                Studio tempStudio = new Select()
                        .from(Studio.class)
                        .where("studio_id = ?", studio.getStudioId())
                        .executeSingle();

                // A subscription with no matching Studio row is skipped, and the counter is not
                // advanced for it, so the saved positions are packed again into 0..n-1 with no
                // gaps. For example, saved positions 0, 1, 3 with the second row missing become 0,
                // 1.
                if (tempStudio != null) {
                    items.add(tempStudio);

                    SubscribeStudio.setPosition(tempStudio.getStudioId(), i);
                    // mIdMap holds one entry for each studio in items, so its size equals
                    // items.size().
                    mIdMap.put(tempStudio, i++);
                }
            }
        }
    }
    public List<Studio> getItems() {
        return this.items;
    }

    /**
     * Swaps the saved positions of two subscriptions in the database; items and the displayed
     * order are left as they are. Either position may have no subscription, in which case only the
     * other one moves.
     */
    public void switchItems(int position1 , int position2){
        SubscribeStudio subscribeStudio1 = SubscribeStudio.getByPosition(position1);
        SubscribeStudio subscribeStudio2 = SubscribeStudio.getByPosition(position2);
        if (subscribeStudio1 != null)
            subscribeStudio1.setPosition(position2);

        if (subscribeStudio2 != null)
            subscribeStudio2.setPosition(position1);

        MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Subscribed Channels")
                .setAction("Subscribed order")
                .build());

        // Position 0 is the default studio, so a swap that involves it is reported as its own
        // analytics event.
        if (position1 == 0 || position2 == 0)
            MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Subscribed Channels")
                    .setAction("Change Default Studios")
                    .build());


        Log.d("Adapter", "switch it1 = " + position1 + " it2 = " + position2);
    }
    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Studio getItem(int position) {
        return items.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // An out-of-range position returns INVALID_ID (-1) instead of throwing, using the mIdMap
        // size as the item count.
        if (position >= 0 && position < mIdMap.size())
            return items.get(position).getId();
        else
            return INVALID_ID;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the layout file
     * to the item View.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert this view
     *                    to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.studio_list_item, parent, false);

            holder = new ViewHolder();
            holder.studioImg = (ImageView) convertView.findViewById(R.id.studioIcon);
            holder.studioName = (TextView) convertView.findViewById(R.id.studioName);
            holder.unsubscribeBtn = (TextView) convertView.findViewById(R.id.unsubscribeBtn);
            holder.subscribeBtn = (TextView) convertView.findViewById(R.id.subscribeBtn);
            holder.defaultStudioIndicator = (TextView) convertView.findViewById(R.id.defaultStudioIndicator);
            holder.studioSpeaker = (TextView) convertView.findViewById(R.id.studioSpeaker);
            holder.blockedIndicator = (TextView) convertView.findViewById(R.id.blockedIndicator);

            holder.studioName.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            holder.studioSpeaker.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            holder.unsubscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            holder.subscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            holder.defaultStudioIndicator.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));

            convertView.setTag(holder);
        } else {
            // recycle the already inflated view
            holder = (ViewHolder) convertView.getTag();
        }

        // A deleted studio shows only the blocked indicator, whatever its subscription state, and
        // takes precedence over the subscribe and unsubscribe buttons.
        if (getItem(position).isDeleted()) {
            holder.subscribeBtn.setVisibility(View.GONE);
            holder.unsubscribeBtn.setVisibility(View.GONE);
            holder.blockedIndicator.setVisibility(View.VISIBLE);
        } else if (SubscribeStudio.isSubscribed(getItem(position).getStudioId())) {
            holder.subscribeBtn.setVisibility(View.GONE);
            holder.unsubscribeBtn.setVisibility(View.VISIBLE);
            holder.blockedIndicator.setVisibility(View.GONE);
        } else {
            holder.unsubscribeBtn.setVisibility(View.GONE);
            holder.subscribeBtn.setVisibility(View.VISIBLE);
            holder.blockedIndicator.setVisibility(View.GONE);
        }

        // apply on click event
        holder.unsubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsubscribing hides the button but leaves the studio in items, so the row stays
                // in place until the adapter is rebuilt.
                SubscribeStudio.unsubscribe(getItem(position).getStudioId(), (MainActivity) context);
                holder.unsubscribeBtn.setVisibility(View.GONE);
                holder.subscribeBtn.setVisibility(View.VISIBLE);

                MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Unsubscribed")
                        .setAction("Unsubscribed From Subscribed Page")
                        .build());

            }
        });

        holder.subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons swap only when subscribe returns true.
                if (SubscribeStudio.subscribe(getItem(position).getStudioId(), (MainActivity) context)) {
                    holder.subscribeBtn.setVisibility(View.GONE);
                    holder.unsubscribeBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // update the item view
        if (getItem(position).getArtwork().length() > 4) {
            Glide.with(context)
                    .load(getItem(position).getArtwork())
                    .placeholder(R.drawable.ministry_placeholder)
                    .into(holder.studioImg);
        } else {
            Glide.clear(holder.studioImg);
            holder.studioImg.setImageResource(R.drawable.ministry_placeholder);
        }
        holder.studioName.setText(getItem(position).getOrganization());

        if (getItem(position).getSpeaker() != null) {
            holder.studioSpeaker.setText(getItem(position).getSpeaker());
            holder.studioSpeaker.setVisibility(View.VISIBLE);
        } else {
            holder.studioSpeaker.setVisibility(View.GONE);
        }

        // set the default tag indicator
        if (position == 0 && studious.size() != 0) {
            holder.defaultStudioIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.defaultStudioIndicator.setVisibility(View.GONE);
        }


        return convertView;
    }

    static class ViewHolder {
        ImageView studioImg;
        TextView studioName;
        TextView studioSpeaker;
        TextView subscribeBtn;
        TextView unsubscribeBtn;
        TextView defaultStudioIndicator;
        TextView blockedIndicator;
    }


}
