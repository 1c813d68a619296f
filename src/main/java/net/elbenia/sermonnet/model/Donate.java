/*
 * Stores a studio's donation settings, read from a JSON object and saved to the donate table as
 * soon as they are parsed.
 */
package net.elbenia.sermonnet.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "donate")
public class Donate extends Model {

    /**
     * Unique with REPLACE, so saving settings for a studio that already has a row overwrites that
     * row, keeping one row per studio.
     */
    @Column(name = "studio_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    Long studioId;

    /**
     * ActiveAndroid builds rows read from the table through this no-argument constructor.
     */
    public Donate() {
        super();
    }

    @Column(name = "title")
    String title;

    @Column(name = "message")
    String message;

    @Column(name = "email")
    String email;

    @Column(name = "currency")
    String currency;

    public Donate(Long studioId, JSONObject jsonObject) throws JSONException {
        super();
        // optString gives an empty string for an absent key, so missing settings become "" rather
        // than null.
        this.title = jsonObject.optString("title");
        this.message = jsonObject.optString("message");
        this.email = jsonObject.optString("paypalEmail");
        this.currency = jsonObject.optString("defaultCurrency");
        this.studioId = studioId;
        save();
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getEmail() {
        return email;
    }

    public String getCurrency() {
        return currency;
    }
}
