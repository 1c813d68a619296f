/*
 * Persists an episode parsed from server JSON and rebuilds it from the episode table. The JSON
 * constructor reads each optional key only when it is present and non-null, builds Audio, Video
 * and Scripture children, then saves the row, so parsing and storing happen together. Rows are
 * keyed by episode id and playlist id together. fromId reads one row back and reloads its
 * scriptures separately, because the media and scripture fields are not columns.
 */
package net.elbenia.sermonnet.model;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "episode")
public class Episode extends Model {

    /**
     * A repeated episode_id and playlist replaces the older row; the same episode in another
     * playlist gets its own row.
     */
    @Column(name = "episode_id", uniqueGroups = {"episode_playlist"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    private long episodeId;

    @Column(name = "title")
    private String title;

    @Column(name = "artwork")
    private String artwork;

    @Column(name = "speaker")
    private String speaker;

    @Column(name = "studio_name")
    private String studioName;

    @Column(name = "posted")
    private Long posted;

    @Column(name = "description")
    private String description;

    @Column(name = "pdf")
    private String pdf;

    @Column(name = "live_start_time")
    private Long liveStartTime;

    @Column(name = "onAir")
    private boolean onAir = false;

    @Column(name = "play_list_id", uniqueGroups = {"episode_playlist"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    private long playlistId;	//Used together with episode_id to identify an episode

    @Column(name = "studio_id")
    private Long studioId;

    @Column(name = "series_title")
    private String seriesTitle;

    @Column(name = "series_part")
    private Integer seriesPart;

    @Column(name = "campus_url")
    private String campusUrl;

    /**
     * Not a column, like audio, video and scriptures below, so these stay null on rows loaded from
     * the database unless they are set again.
     */
    private Video live;

    private Audio audio;

    private Video video;

    private ArrayList<Scripture> scriptures;

    /**
     * Maps each category key title to its value title.
     */
    @Column(name = "category")
    private HashMap<String, String> category;

    /**
     * Defaults to false and stays false when the JSON lacks hasLive.
     */
    @Column(name = "has_live")
    private Boolean hasLive = false;


    /**
     * No-argument constructor used by ActiveAndroid when it loads rows.
     */
    public Episode() {
        super();
    }

    /**
     * Builds an episode in memory only; it does not save, and the studio, series, category and
     * campus fields stay unset.
     */
    public Episode(long id, long playlistId, String title, String artwork, String speaker, long posted, String description,
                   String pdf, Long liveStartTime, boolean onAir, Video live, Audio audio, Video video, ArrayList<Scripture> scriptures) {
        super();
        this.episodeId = id;
        this.playlistId = playlistId;
        this.title = title;
        this.artwork = artwork;
        this.speaker = speaker;
        this.posted = posted;
        this.description = description;
        this.pdf = pdf;
        this.live = live;
        this.liveStartTime = liveStartTime;
        this.onAir = onAir;
        this.audio = audio;
        this.video = video;
        this.scriptures = scriptures;
    }

    public static Episode fromId(long episodeId, long playListId) {
        // Both ids are needed to pick the one row, since the same episode id can appear once per
        // playlist.
        Episode episode = new Select().from(Episode.class).where("episode_id = ?", episodeId).where("play_list_id = ?", playListId).executeSingle();
        // Scriptures are matched by episode id alone, so every playlist's copy of the episode gets
        // the same list.
        episode.scriptures = (ArrayList) new Select().from(Scripture.class).where("episode_id = ?", episodeId).execute();
        return episode;
    }


    public Episode(JSONObject json) throws JSONException {
        super();
        // id and playlistId are read with getLong, so a missing or non-numeric value throws
        // JSONException and the episode is never saved.
        episodeId = json.getLong("id");            //Required field
        if (json.has("studioId") && !json.isNull("studioId"))
            studioId = json.getLong("studioId");
        if (json.has("organization") && !json.isNull("organization"))
            studioName = json.getString("organization");
        if (json.has("description") && !json.isNull("description"))
            description = json.getString("description");
        playlistId = json.getLong("playlistId");
        if (json.has("artwork") && !json.isNull("artwork"))
            artwork = json.getString("artwork");
        if (json.has("title") && !json.isNull("title"))
            title = json.getString("title");
        // speaker may be an object whose name is used, or a plain string; any other non-null type
        // fails the cast.
        if (json.has("speaker") && !json.isNull("speaker")) {
            Object speakerObject = json.get("speaker");
            if (speakerObject instanceof JSONObject) {
                speaker = json.getJSONObject("speaker").getString("name");
            } else {
                speaker = (String) speakerObject;
            }
        }
        if (json.has("posted") && !json.isNull("posted"))
            posted = json.getLong("posted");
        if (json.has("pdf") && !json.isNull("pdf"))
            pdf = json.getString("pdf");
        // Each Video or Audio child parses its own object through Media, so its start and stop
        // times are held in milliseconds.
        if (json.has("live") && !json.isNull("live"))
            live = new Video(json.getJSONObject("live"));
        if (json.has("liveStartTime") && !json.isNull("liveStartTime"))
            liveStartTime = json.getLong("liveStartTime");
        if (json.has("onAir") && !json.isNull("onAir"))
            onAir = json.getBoolean("onAir");
        if (json.has("audio") && !json.isNull("audio"))
            audio = new Audio(json.getJSONObject("audio"));
        else
            audio = null;
        if (json.has("video") && !json.isNull("video"))
            video = new Video(json.getJSONObject("video"));
        else 
            video = null;
        // Stored scriptures for this episode id are removed through
        // Scripture.removeEpisodeScriptures before one Scripture is built per array element.
        // Without the key, stored scriptures are left alone and the field stays null.
        if (json.has("scripture") && !json.isNull("scripture")) {
            Scripture.removeEpisodeScriptures(episodeId);
            JSONArray array = json.getJSONArray("scripture");
            scriptures = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                scriptures.add(new Scripture(episodeId, (JSONObject) array.get(i)));
            }
        }
        if(json.has("series") && !json.isNull("series")) {
            JSONObject series = json.getJSONObject("series");
            // optString and optInt fall back to "" and 0, so a series object without part gives
            // part 0.
            seriesTitle = series.optString("title");
            seriesPart = series.optInt("part");
        }

        if(json.has("category") && !json.isNull("category")) {
            category = new HashMap<>();
            JSONArray cat = json.getJSONArray("category");
            // Elements lacking either key are skipped; a repeated key title overwrites the earlier
            // value, so the last one wins.
            for (int i = 0; i < cat.length(); i++) {
                JSONObject jo = (JSONObject) cat.get(i);
                if(jo.has("categoryKey") && jo.has("categoryValue"))
                    category.put(jo.getJSONObject("categoryKey").getString("title"), jo.getJSONObject("categoryValue").getString("title"));
            }
        }
        if(json.has("hasLive") && !json.isNull("hasLive")) {
            hasLive = json.getBoolean("hasLive");
        }
        if (json.has("iCampusUrl") && !json.isNull("iCampusUrl")) {
            campusUrl = json.getString("iCampusUrl");
        }
        // Saving here means every successful parse writes the row; because episode and playlist
        // form a unique group, re-parsing the same pair replaces the stored row.
        save();
        Log.d("Sermon", "Episode id = " + episodeId + " playListId = " + this.getPlaylistId() + " was saved");
    }

    public Long getStudioId() {
        return studioId;
    }

    public long getEpisodeId() {
        return episodeId;
    }

    public String getCampusUrl() {
        return campusUrl;
    }

    /**
     * Changes only the episode id field, not the database row id, and does not save.
     */
    public void setId(long id) {
        this.episodeId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getDescription() {
        return description;
    }

    public String getPdf() {
        return pdf;
    }

    public Video getLive() {
        return live;
    }

    /**
     * A malformed object is logged and leaves the previous live value unchanged.
     */
    public void setLive(JSONObject liveJson) {
        try {
            live = new Video(liveJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isOnAir() {
        return onAir;
    }

    public void setIsOnAir(boolean onAir) {
        this.onAir = onAir;
    }

    public boolean getHasLive() {
        return hasLive;
    }

    public Long getLiveStartTime() {
        return liveStartTime;
    }

    public Audio getAudio() {
        return audio;
    }

    public Video getVideo() {
        return video;
    }

    public ArrayList<Scripture> getScripture() {
        return scriptures;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public Integer getSeriesPart() {
        return seriesPart;
    }

    public String getStudioName() {
        return studioName;
    }

    /**
     * posted holds seconds, so it is multiplied by 1000 for Date; for example 60 becomes 60000 ms.
     * The result uses the device's date format and is empty when posted is unset.
     */
    public String getPostedFormatted(Context context) {
        if (posted != null) {
            return DateFormat.getDateFormat(context).format(new Date(posted * 1000));
        } else {
            return "";
        }
    }

    public HashMap<String, String> getCategory() {
        return category;
    }
}
