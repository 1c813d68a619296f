/*
 * Builds a playable video on top of Media's JSON parsing by reading stream links for auto, high,
 * medium and low quality, plus an audio-only flag. The links come from a nested "hls" object when
 * it is present and non-null, and otherwise from the same keys at the top level.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends Media implements Serializable {
    private String hlsAuto;
    private String hlsHigh;
    private String hlsMedium;
    private String hlsLow;
    private boolean isAudioOnly;

    /**
     * getBoolean throws JSONException for a non-boolean isAudioOnly, so the constructor fails
     * instead of defaulting to false.
     */
    public Video(JSONObject json) throws JSONException {
        super(json);

        // An "hls" key that is present but null falls back to the top-level keys.
        if (json.has("hls") && !json.isNull("hls")) {
            JSONObject jobject = json.getJSONObject("hls");

            if (jobject.has("auto")) {
                hlsAuto = jobject.optString("auto");
            }

            if (jobject.has("high")) {
                hlsHigh = jobject.optString("high");
            }

            if (jobject.has("med")) {
                hlsMedium = jobject.optString("med");
            }

            if (jobject.has("low")) {
                hlsLow = jobject.optString("low");
            }
            if (jobject.has("isAudioOnly")) {
                isAudioOnly = jobject.getBoolean("isAudioOnly");
            }
        } else {

	        if (json.has("auto")) {
	            hlsAuto = json.optString("auto");
	        }
	
	        if (json.has("high")) {
	            hlsHigh = json.optString("high");
	        }
	
	        if (json.has("med")) {
	            hlsMedium = json.optString("med");
	        }
	
	        if (json.has("low")) {
	            hlsLow = json.optString("low");
	        }
            if (json.has("isAudioOnly")) {
                isAudioOnly = json.getBoolean("isAudioOnly");
            }
        }

        Log.d("Video", "hlsAuto = " + hlsAuto + 
        		" \nhlsHigh = " + hlsHigh +
				" \nhlsMed = " + hlsMedium +
				" \nhlsLow = " + hlsLow);
	}

    public String getHlsAuto() {
        return hlsAuto;
    }

    public String getHlsHigh() {
        return hlsHigh;
    }

    public String getHlsMedium() {
        return hlsMedium;
    }

    public String getHlsLow() {
        return hlsLow;
    }

    /**
     * A link counts only when it is non-null and contains "http". An empty or other non-link
     * string counts as absent.
     */
    public boolean hasAuto() {
        return hlsAuto != null && hlsAuto.contains("http");
    }

    public boolean hasHigh() {
        return hlsHigh != null && hlsHigh.contains("http");
    }

    public boolean hasMed() {
        return hlsMedium != null && hlsMedium.contains("http");
    }

    public boolean hasLow() {
        return hlsLow != null && hlsLow.contains("http");
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }
}
