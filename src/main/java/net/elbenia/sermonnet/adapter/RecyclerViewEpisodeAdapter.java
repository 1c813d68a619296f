package net.elbenia.sermonnet.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.EpisodeList;

/**
 * Flat episode list: one row per EpisodeList index, drawn like the episode rows of
 * RecyclerNewSubsEpisodeAdapter. The EpisodeList is read on every call, because its backing list
 * is replaced on reload.
 */
public class RecyclerViewEpisodeAdapter extends RecyclerView.Adapter<RecyclerNewSubsEpisodeAdapter.ViewHolderItem> {

    private EpisodeList episodes;
    private boolean isDark = false;
    private OnItemClickListener listener;

    public RecyclerViewEpisodeAdapter(EpisodeList episodes) {
        this.episodes = episodes;
    }

    public RecyclerViewEpisodeAdapter(EpisodeList episodes, boolean dark) {
        this.episodes = episodes;
        this.isDark = dark;
    }

    // Rows already on screen are rebound, so they take the new text colour at once.
    public void setDark(boolean dark) {
        this.isDark = dark;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerNewSubsEpisodeAdapter.ViewHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_list_item_recycle, parent, false);
        final RecyclerNewSubsEpisodeAdapter.ViewHolderItem holder = new RecyclerNewSubsEpisodeAdapter.ViewHolderItem(view);
        // Replaces the holder's own click listener, which reports to the sibling adapter's static one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a listener is set.
                if (listener != null) {
                    // The position is read at click time, so it matches the row as it is laid out
                    // now, not as it was when the holder was made.
                    listener.onItemClick(v, holder.getLayoutPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerNewSubsEpisodeAdapter.ViewHolderItem holder, int position) {
        RecyclerNewSubsEpisodeAdapter.bindItem(episodes.getEpisode(position), holder);
        // This is set after bindItem, so these colours replace any text colour that bindItem sets.
        int color = isDark ? Color.WHITE : Color.BLACK;
        holder.episodeName.setTextColor(color);
        holder.episodeSpeaker.setTextColor(color);
        holder.episodeDate.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        // The count is read on every call, so it follows the list after a reload without keeping a
        // size of its own.
        return episodes.getCount();
    }

    // A recycled row's countdown stops; the row's next bind starts its own.
    @Override
    public void onViewRecycled(RecyclerNewSubsEpisodeAdapter.ViewHolderItem holder) {
        // A holder can have no timer, so there may be nothing to cancel.
        if (holder.timer != null) {
            holder.timer.cancel();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
