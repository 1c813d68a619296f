/*
 * Holds one item's title, media URL, artwork URL, media type and start position as fields that are
 * set once in the constructor and only read afterwards. ChromeCastPlayer reads one of these from a
 * CastInfoProvider whenever it loads media onto a cast device.
 */
package net.elbenia.sermonnet.utils.chromecast;

import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

public class CastInfo {
    private String title;
    private String url;
    private String artwork;
    private MediaPlayerFragment.MediaType mediaType;
    /**
     * ChromeCastPlayer passes this straight to CastPlayer.loadItem, which takes it as a start
     * offset in milliseconds.
     */
    private int position;

    public CastInfo(String title, String url, String artwork, MediaPlayerFragment.MediaType mediaType, int position) {
        this.title = title;
        this.url = url;
        this.artwork = artwork;
        this.mediaType = mediaType;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getArtwork() {
        return artwork;
    }

    public MediaPlayerFragment.MediaType getMediaType() {
        return mediaType;
    }

    public int getPosition() {
        return position;
    }
}
