/*
 * Maps one scripture reference of an episode onto a row of the scripture table through
 * ActiveAndroid. The JSON constructor fills the fields and saves the row at once, and
 * removeEpisodeScriptures deletes every stored row for one episode id.
 */
package net.elbenia.sermonnet.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "scripture")
public class Scripture extends Model {

    @Column(name = "scripture_id")
    int scriptureId;

    @Column(name = "episode_id")
    long episodeId;

    @Column(name = "title")
    String title;

    @Column(name = "abbreviation")
    String abbreviation;

    /**
     * Chapter and verse bounds are boxed Integers, so a key that is missing from the JSON or set
     * to null stays null instead of reading as 0.
     */
    @Column(name = "chapter")
    Integer chapter;

    @Column(name = "verse_from")
    Integer verseFrom;

    @Column(name = "verse_to")
    Integer verseTo;

    public Scripture() {
        super();
    }

    /**
     * Only "id" is required: getInt throws JSONException when it is missing or cannot be read as
     * an int, and then nothing is saved because save runs last. Every other key is read only when
     * present and not JSON null. Example: {"id":3,"chapter":5,"verse_from":null} gives scriptureId
     * 3 and chapter 5, and leaves title, abbreviation, verseFrom and verseTo null.
     */
    public Scripture(long episode_id, JSONObject object) throws JSONException {
        episodeId = episode_id;

        scriptureId = object.getInt("id");

        if (object.has("title") && !object.isNull("title")) {
            title = object.getString("title");
        }

        if (object.has("abbreviation") && !object.isNull("abbreviation")) {
            abbreviation = object.optString("abbreviation");
        }

        if (object.has("chapter") && !object.isNull("chapter")) {
            chapter = object.getInt("chapter");
        }

        if (object.has("verse_from") && !object.isNull("verse_from")) {
            verseFrom = object.getInt("verse_from");
        }

        if (object.has("verse_to") && !object.isNull("verse_to")) {
            verseTo = object.getInt("verse_to");
        }

        // Each successful construction inserts a row here. The setters below change only the
        // object in memory until save is called again.
        save();
    }

    /**
     * Matches on the episode_id column only, so every reference of that episode is removed,
     * whatever its scripture_id.
     */
    public static void removeEpisodeScriptures(long episode_id) {
        new Delete()
                .from(Scripture.class)
                .where("episode_id = ?", episode_id)
                .execute();
    }

    public int getScriptureId() {
        return scriptureId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public Integer getChapter() {
        return chapter;
    }

    public void setChapter(Integer chapter) {
        this.chapter = chapter;
    }

    public Integer getVerseFrom() {
        return verseFrom;
    }

    public void setVerseFrom(Integer verseFrom) {
        this.verseFrom = verseFrom;
    }

    public Integer getVerseTo() {
        return verseTo;
    }

    public void setVerseTo(Integer verseTo) {
        this.verseTo = verseTo;
    }
}
