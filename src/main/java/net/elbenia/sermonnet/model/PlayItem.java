/*
 * Stores a studio's play item, flagged as a series or not, parsed from JSON and saved to the
 * playitem table on construction.
 */
package net.elbenia.sermonnet.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "playitem")
public class PlayItem extends Model {

    /**
     * No unique constraint, so each constructed item is inserted as a new row even when its id was
     * stored before.
     */
    @Column(name = "playitem_id")
    private long playItemId;

    @Column(name = "title")
    private String title;

    @Column(name = "artwork")
    private String artwork;

    @Column(name = "episodes_count")
    private int episodesCount;

    @Column(name = "studio_id")
    private long studioId;

    @Column(name = "is_series")
    private boolean isSeries;

    public PlayItem() {
        super();
    }

    public PlayItem(long studioId, boolean isSeries, JSONObject json) throws JSONException {
        super();
        this.studioId = studioId;
        // id and episodesCount are required: getLong and getInt throw JSONException when they are
        // missing, and nothing is saved. artwork and title stay null when absent or null.
        playItemId = json.getLong("id");
        if (json.has("artwork") && !json.isNull("artwork"))
            artwork = json.getString("artwork");
        if(json.has("title") && !json.isNull("title"))
            title = json.getString("title");
        episodesCount = json.getInt("episodesCount");
        this.isSeries = isSeries;
        save();
    }

    public long getPlayItemId() {
        return playItemId;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getArtwork() {
        return artwork;
    }
    
    public int getEpisodesCount() {
        return episodesCount;
    }
}
