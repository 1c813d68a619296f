/*
 * Holds one studio's profile, parsed from a JSON object and stored in the studious table through
 * ActiveAndroid. The JSON constructor and fromJSON read the same keys. Both either build a Donate
 * from the donate object or delete the stored Donate rows when that key is null, and then save;
 * fromJSON also accepts a plain string for speaker. fromId and getDonateFromDB read stored rows
 * back, while getDonate returns only what the last parse built. removeBlockedStudio clears a
 * studio's NewSubscriptionEpisodes rows and flags the stored studio as deleted.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "studious")
public class Studio extends Model {

    /**
     * Unique with REPLACE: saving a new Studio whose studio_id is already stored replaces the
     * whole old row. Fields absent from the new JSON therefore come back null, and is_deleted goes
     * back to false.
     */
    @Column(name = "studio_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private long studioId;

    /**
     * Changed only through setIsDeleted, which saves straight away.
     */
    @Column(name = "is_deleted")
    private boolean isDeleted = false;

    @Column(name = "organization")
    private String organization;

    @Column(name = "speaker")
    private String speaker;

    @Column(name = "artwork")
    private String artwork;

    @Column(name = "address")
    private String address;

    @Column(name = "phone")
    private String phone;

    @Column(name = "email")
    private String email;

    @Column(name = "website")
    private String website;

    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "longitude")
    private Double longitude;

    @Column(name = "description")
    private String description;

    /**
     * Keyed by link title. Entries lacking a title or a url are never added, and a repeated title
     * keeps the last url.
     */
    @Column(name = "custom_links")
    private HashMap<String, String> customLinks;

    @Column(name = "rss_link")
    private String rssLink;

    /**
     * Boxed so that a flag absent from the JSON is stored as null; the hasLives, hasPlaylists,
     * hasSeries and hasEvents methods read null as false.
     */
    @Column(name = "has_lives")
    private Boolean hasLives;

    @Column(name = "has_playlists")
    private Boolean hasPlaylists;

    @Column(name = "has_series")
    private Boolean hasSeries;

    @Column(name = "has_events")
    private Boolean hasEvents;

    /**
     * Not a column, so it is never stored with the studio. It holds only the Donate built during
     * the last parse and is null for a studio loaded by fromId.
     */
    private Donate donate;


    public Studio() {
        super();
    }

    /**
     * Expects speaker to be an object with a name; a plain string speaker makes getJSONObject
     * throw JSONException, and then nothing is saved.
     */
    public Studio(JSONObject element) throws JSONException {
        super();

        // Read first because the donate branch below keys Donate rows by it. A missing or
        // non-numeric id throws before anything is stored.
        studioId = element.getLong("id");

        if (element.has("organization") && !element.isNull("organization")) {
            organization = element.getString("organization");
        }

        if (element.has("artwork") && !element.isNull("artwork")) {
            artwork = element.getString("artwork");
        }

        if (element.has("speaker") && !element.isNull("speaker")) {
            speaker = element.getJSONObject("speaker").getString("name");
        }

        if (element.has("description") && !element.isNull("description")) {
            description = element.optString("description");
        }

        if (element.has("address") && !element.isNull("address")) {
            address = element.optString("address");
        }

        if (element.has("phone") && !element.isNull("phone")) {
            phone = element.optString("phone");
        }

        if (element.has("mail") && !element.isNull("mail")) {
            email = element.optString("mail");
        }

        if (element.has("website") && !element.isNull("website")) {
            website = element.optString("website");
        }

        // Once location is present, latitude and longitude are both required; if either is
        // missing, JSONException is thrown and the studio is not saved.
        if (element.has("location") && !element.isNull("location")) {
            JSONObject location = element.getJSONObject("location");

            latitude = location.getDouble("latitude");
            longitude = location.getDouble("longitude");
        }

        if (element.has("customLinks") && !element.isNull("customLinks")) {
            customLinks = new HashMap<>();

            JSONArray links = element.getJSONArray("customLinks");

            // Each array element must be a JSON object, or the cast throws ClassCastException.
            // Example: [{title:"Blog",url:"a"},{url:"b"},{title:"Blog",url:"c"}] yields {Blog=c}.
            for (int j = 0; j < links.length(); j++) {
                JSONObject link = (JSONObject) links.get(j);

                if (link.has("title") && link.has("url")) {
                    customLinks.put(link.getString("title"), link.getString("url"));
                }
            }
        }

        if (element.has("blogUrl") && !element.isNull("blogUrl")) {
            rssLink = element.getString("blogUrl");
        }

        // Three cases: an absent key leaves any stored Donate alone, JSON null deletes the
        // studio's Donate rows, and an object builds a new Donate. The deletion runs before save,
        // so it stays done even if a later key fails to parse.
        if (element.has("donate")) {
            if (element.isNull("donate")) {
                new Delete()
                        .from(Donate.class)
                        .where("studio_id = ?", studioId)
                        .execute();
            }
            else {
                donate = new Donate(studioId, element.getJSONObject("donate"));
            }
        }

        if (element.has("hasLives") && !element.isNull("hasLives")) {
            hasLives = element.getBoolean("hasLives");
        }

        if (element.has("hasPlaylists") && !element.isNull("hasPlaylists")) {
            hasPlaylists = element.getBoolean("hasPlaylists");
        }

        if (element.has("hasSeries") && !element.isNull("hasSeries")) {
            hasSeries = element.getBoolean("hasSeries");
        }

        if (element.has("hasEvents") && !element.isNull("hasEvents")) {
            hasEvents = element.getBoolean("hasEvents");
        }

        // Reached only when every earlier read succeeded. This is the insert, or replace, keyed by
        // studio_id.
        save();

        Log.d("Sermon", "Studio id = " + studioId + " was saved");
    }

    /**
     * Returns null when no row has this studio_id. The returned object's donate field is empty, so
     * use getDonateFromDB for its donation data.
     */
    public static Studio fromId(long id) {
        return new Select()
                .from(Studio.class)
                .where("studio_id = ?", id)
                .executeSingle();
    }

    /**
     * Builds the same record as the JSON constructor, but on a fresh default Studio, and returns
     * it after saving.
     */
    public static Studio fromJSON(JSONObject element) throws JSONException {
        Studio studio = new Studio();

        studio.studioId = element.getLong("id");

        if (element.has("organization") && !element.isNull("organization")) {
            studio.organization = element.getString("organization");
        }

        if (element.has("artwork") && !element.isNull("artwork")) {
            studio.artwork = element.getString("artwork");
        }

        // speaker may be an object, whose name is taken, or any other value, which is cast to
        // String; a number there throws ClassCastException.
        if (element.has("speaker") && !element.isNull("speaker")) {
            Object speaker_obj = element.get("speaker");

            if (speaker_obj instanceof JSONObject) {
                studio.speaker = element.getJSONObject("speaker").getString("name");
            }
            else {
                studio.speaker = (String) speaker_obj;
            }
        }

        if (element.has("description") && !element.isNull("description")) {
            studio.description = element.optString("description");
        }

        if (element.has("address") && !element.isNull("address")) {
            studio.address = element.optString("address");
        }

        if (element.has("phone") && !element.isNull("phone")) {
            studio.phone = element.optString("phone");
        }

        if (element.has("mail") && !element.isNull("mail")) {
            studio.email = element.optString("mail");
        }

        if (element.has("website") && !element.isNull("website")) {
            studio.website = element.optString("website");
        }

        if (element.has("location") && !element.isNull("location")) {
            JSONObject location = element.getJSONObject("location");

            studio.latitude = location.getDouble("latitude");
            studio.longitude = location.getDouble("longitude");
        }

        if (element.has("customLinks") && !element.isNull("customLinks")) {
            studio.customLinks = new HashMap<>();

            JSONArray links = element.getJSONArray("customLinks");

            for (int j = 0; j < links.length(); j++) {
                JSONObject link = (JSONObject) links.get(j);

                if (link.has("title") && link.has("url")) {
                    studio.customLinks.put(link.getString("title"), link.getString("url"));
                }
            }
        }

        if (element.has("blogUrl") && !element.isNull("blogUrl")) {
            studio.rssLink = element.getString("blogUrl");
        }

        if (element.has("donate")) {
            if (element.isNull("donate")) {
                new Delete()
                        .from(Donate.class)
                        .where("studio_id = ?", studio.studioId)
                        .execute();
            }
            else {
                studio.donate = new Donate(studio.studioId, element.getJSONObject("donate"));
            }
        }

        if (element.has("hasLives") && !element.isNull("hasLives")) {
            studio.hasLives = element.getBoolean("hasLives");
        }

        if (element.has("hasPlaylists") && !element.isNull("hasPlaylists")) {
            studio.hasPlaylists = element.getBoolean("hasPlaylists");
        }

        if (element.has("hasSeries") && !element.isNull("hasSeries")) {
            studio.hasSeries = element.getBoolean("hasSeries");
        }

        if (element.has("hasEvents") && !element.isNull("hasEvents")) {
            studio.hasEvents = element.getBoolean("hasEvents");
        }

        studio.save();

        Log.d("Sermon", "Studio id = " + studio.studioId + " was saved");

        return studio;
    }

    /**
     * Returns null unless both coordinates are set, and the parsers only ever set them together
     * from a location object.
     */
    public LatLng getLatlng() {
        if (latitude != null && longitude != null) {
            return new LatLng(latitude, longitude);
        }

        return null;
    }

    public Donate getDonate() {
        return donate;
    }

    /**
     * Queries by this object's studioId, so it also works for studios loaded from the database,
     * whose donate field is empty. Returns null when no Donate is stored.
     */
    public Donate getDonateFromDB() {
        return new Select()
                .from(Donate.class)
                .where("studio_id = ?", studioId)
                .executeSingle();
    }

    public String getRssLink() {
        return rssLink;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getOrganization() {
        return organization;
    }

    public long getStudioId() {
        return studioId;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public Map<String, String> getCustomLinks() {
        return customLinks;
    }

    /**
     * Null means the flag was absent from the JSON and counts as false.
     */
    public boolean hasLives() {
        return hasLives != null && hasLives;
    }

    public boolean hasPlaylists() {
        return hasPlaylists != null && hasPlaylists;
    }

    public boolean hasSeries() {
        return hasSeries != null && hasSeries;
    }

    public boolean hasEvents() {
        return hasEvents != null && hasEvents;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Saves immediately, writing every column of this object and not just the flag.
     */
    public void setIsDeleted(boolean deleted) {
        isDeleted = deleted;
        this.save();
    }

    /**
     * Logs the ActiveAndroid row id from getId, not studioId.
     */
    public static void printAll() {
        List<Studio> studios = new Select()
                .from(Studio.class)
                .execute();

        for (Studio studio : studios) {
            Log.d("Subscribe", "Studio id = " + studio.getId());
        }
    }

    /**
     * Deletes the studio's NewSubscriptionEpisodes rows first, even when the studio itself is not
     * stored, and then flags the stored studio as deleted. SubscribeStudio.removeDeletedStudios
     * runs only when skip_removal is false; passing true leaves that step to the caller.
     */
    public static void removeBlockedStudio(long studio_id, boolean skip_removal) {
        new Delete()
                .from(NewSubscriptionEpisodes.class)
                .where("studio_id = ?", studio_id)
                .execute();

        Studio studio = Studio.fromId(studio_id);

        if (studio != null) {
            studio.setIsDeleted(true);
        }

        if (!skip_removal) {
            SubscribeStudio.removeDeletedStudios();
        }
    }

}
