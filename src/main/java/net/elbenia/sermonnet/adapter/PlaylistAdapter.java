/*
 * Feeds a list of playlists into rows showing artwork, title and episode count, reading each row
 * straight from the wrapped PlayList by position. Rows are inflated once with their fonts set,
 * then recycled through a holder kept in the view tag. Each bind reloads the artwork through
 * Glide, refreshes the texts and applies a white or black text color chosen by the dark flag.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.PlayItem;
import net.elbenia.sermonnet.model.PlayList;
import net.elbenia.sermonnet.utils.FontManager;

public class PlaylistAdapter extends BaseAdapter {

    private PlayList playlists;
    private Context context;
    private boolean isDark;

    /**
     * Affects only rows bound after the call. Rows already on screen keep their color until
     * getView runs for them again.
     */
    public void setDark(boolean dark) {
        this.isDark = dark;
    }


    public PlaylistAdapter(Context context, PlayList playlists) {
        this.context = context;
        this.playlists = playlists;
    }

    @Override
    public int getCount() {
        return playlists.getCount();
    }

    @Override
    public PlayItem getItem(int position) {
        return playlists.getPlaylist(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the playlist's own id rather than its position, so an id follows its item when
        // positions change.
        return playlists.getPlaylist(position).getId();
    }

    static class ViewHolder {
        ImageView playlistImg;
        TextView playlistName;
        TextView playlistEpisodesCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.playlist_list_item, parent, false);

            holder = new ViewHolder();
            holder.playlistImg = (ImageView) convertView.findViewById(R.id.playlistIcon);
            holder.playlistName = (TextView) convertView.findViewById(R.id.playlistName);
            holder.playlistEpisodesCount = (TextView) convertView.findViewById(R.id.playlistEpisodesCount);
            // Fonts are set once at inflation because a recycled row keeps its typefaces.
            holder.playlistName.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            holder.playlistEpisodesCount.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Artwork of four characters or fewer is not loaded and the row shows the placeholder;
        // getArtwork must not return null here.
        if (getItem(position).getArtwork().length() > 4)
        Glide
                .with(context)
                .load(getItem(position).getArtwork())
                .placeholder(R.drawable.playlist_placeholder)
                .error(R.drawable.playlist_placeholder)
                .into(holder.playlistImg);
        else {
            // Cancels any Glide load still pending for a recycled image view, so an earlier
            // playlist's artwork cannot replace the placeholder set next.
            Glide.clear(holder.playlistImg);
            holder.playlistImg.setImageResource(R.drawable.playlist_placeholder);
        }
        if (getItem(position).getTitle() != null) {
            holder.playlistName.setText(getItem(position).getTitle());
        }
        // A count of 12 shows "12 episodes".
        holder.playlistEpisodesCount.setText(String.valueOf(getItem(position).getEpisodesCount()) + " episodes");

        // Both colors are set on every bind since a recycled row may still carry the other theme's
        // color.
        if (isDark){
            holder.playlistName.setTextColor(Color.WHITE);
            holder.playlistEpisodesCount.setTextColor(Color.WHITE);
        } else {
            holder.playlistName.setTextColor(Color.BLACK);
            holder.playlistEpisodesCount.setTextColor(Color.BLACK);
        }

        return convertView;
    }
}
