/*
 * Binds a StudioList to list rows, inflating studio_list_item only when no recycled row is given
 * and caching its child views in a ViewHolder kept as the row's tag. Each bind loads the artwork,
 * fills in the organization and speaker, and shows exactly one of the subscribe or unsubscribe
 * buttons according to SubscribeStudio. Click listeners call SubscribeStudio and then swap the two
 * buttons in place, without notifying the adapter. The context must be a MainActivity, because
 * both click handlers cast it.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.StudioList;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.utils.FontManager;

public class StudioAdapter extends BaseAdapter {
    private Context context;
    private StudioList studious;

    public StudioAdapter(Context context, StudioList studious) {
        this.context = context;
        this.studious = studious;
    }

    @Override
    public int getCount() {
        return studious.getCount();
    }

    @Override
    public Studio getItem(int position) {
        return studious.getStudio(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the Studio's own id rather than its position.
        return studious.getStudio(position).getId();
    }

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
            holder.studioSpeaker = (TextView) convertView.findViewById(R.id.studioSpeaker);
            holder.subscribeBtn = (TextView) convertView.findViewById(R.id.subscribeBtn);
            holder.unsubscribeBtn = (TextView) convertView.findViewById(R.id.unsubscribeBtn);

            // Typefaces are set only when the row is inflated, because a recycled row keeps the
            // fonts it already has.
            holder.studioName.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            holder.studioSpeaker.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            holder.subscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            holder.unsubscribeBtn.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));

            // Storing the holder as the tag lets the recycle branch get the child views back
            // without calling findViewById again.
            convertView.setTag(holder);
        } else {
            // recycle the already inflated view
            holder = (ViewHolder) convertView.getTag();
        }

        // update the item view
        if (getItem(position).getArtwork().length() > 4) {
            // Artwork of four characters or fewer is treated as absent: no load starts and the
            // row shows the placeholder.
            Glide.with(context)
                    .load(getItem(position).getArtwork())
                    .placeholder(R.drawable.ministry_placeholder)
                    .error(R.drawable.ministry_placeholder)
                    .sizeMultiplier(0.5f)
                    .centerCrop()
                    .into(holder.studioImg);
        } else {
            // A recycled ImageView may still have a Glide request from its previous row, so it is
            // cleared first; otherwise that request could finish later and replace the placeholder
            // with another studio's image.
            Glide.clear(holder.studioImg);
            holder.studioImg.setImageResource(R.drawable.ministry_placeholder);
        }
        holder.studioName.setText(getItem(position).getOrganization());
        // Visibility is set in both branches because a recycled row may still show the speaker
        // line from the row it last held.
        if (getItem(position).getSpeaker() != null) {
            holder.studioSpeaker.setText(getItem(position).getSpeaker());
            holder.studioSpeaker.setVisibility(View.VISIBLE);
        } else {
            holder.studioSpeaker.setVisibility(View.GONE);
        }

        // Both buttons are set on every bind so a recycled row does not keep the subscription
        // state of its previous studio.
        if (!SubscribeStudio.isSubscribed(getItem(position).getStudioId())) {
            holder.subscribeBtn.setVisibility(View.VISIBLE);
            holder.unsubscribeBtn.setVisibility(View.GONE);
        } else {
            holder.subscribeBtn.setVisibility(View.GONE);
            holder.unsubscribeBtn.setVisibility(View.VISIBLE);
        }

        // The listeners are replaced on every bind so that the final position they capture matches
        // the studio this row now shows.
        holder.unsubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscribeStudio.unsubscribe(getItem(position).getStudioId(), (MainActivity) context);
                // The buttons swap after every unsubscribe call, because that call returns no
                // result to check.
                holder.unsubscribeBtn.setVisibility(View.GONE);
                holder.subscribeBtn.setVisibility(View.VISIBLE);

            }
        });

        holder.subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons swap only when subscribe returns true; if it returns false, the
                // subscribe button stays visible.
                if (SubscribeStudio.subscribe(getItem(position).getStudioId(), (MainActivity) context)) {
                    holder.subscribeBtn.setVisibility(View.GONE);
                    holder.unsubscribeBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        ImageView studioImg;
        TextView studioName;
        TextView studioSpeaker;
        TextView subscribeBtn;
        TextView unsubscribeBtn;
    }


}
