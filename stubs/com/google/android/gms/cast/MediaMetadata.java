// Stand-in for the Google Cast SDK's MediaMetadata (play-services-cast).
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores values but lacks the Cast SDK's getters, such as getString and getImages.
 */
public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    private final int mediaType;
    private final List<WebImage> images = new ArrayList<>();
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }
}
