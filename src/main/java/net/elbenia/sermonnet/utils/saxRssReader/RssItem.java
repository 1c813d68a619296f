package net.elbenia.sermonnet.utils.saxRssReader;

import java.util.Date;

/**
 * One feed entry. RssHandler fills the fields; an entry without a readable pubDate keeps the
 * epoch, so getPubDate is never null.
 */
public class RssItem {
    String title;
    String link;
    /**
     * The epoch stays when pubDate is absent or unparseable, as the third item of the feed test
     * shows.
     */
    Date pubDate = new Date(0);

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
