/*
 * Parses the fields shared by media subclasses such as Audio from JSON, and keeps the source
 * object for getJson.
 */
package net.elbenia.sermonnet.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class Media implements Serializable {

    private String common;
    private String download;
    private Long startTime;
    private Long stopTime;

    private JSONObject json;

    public Media(JSONObject json) throws JSONException {
        // optString yields an empty string when a key is absent.
        common = json.optString("common");
        download = json.optString("download");

        // Server sends seconds, stored as milliseconds
        if (!json.isNull("startTime"))
            startTime = json.getLong("startTime") * 1000;
        // isNull is also true for a missing key, so an absent or null time leaves the field null;
        // a value of 90 seconds becomes 90000.
        if (!json.isNull("stopTime"))
            stopTime = json.getLong("stopTime") * 1000;

        this.json = json;
    }

    public Long getStartTime() {
        // An unset start time reads as 0, while getStopTime returns null when unset.
        return startTime == null ? 0 : startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getCommon() {
        return common;
    }

    public void setCommon(String common) {
        this.common = common;
    }

    public Long getStopTime() {
        return stopTime;
    }

    public void setStopTime(Long stopTime) {
        this.stopTime = stopTime;
    }

    public JSONObject getJson() {
        return json;
    }
}
