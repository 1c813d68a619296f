package net.elbenia.sermonnet.utils.saxRssReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a parsed feed, in document order; the list is empty, never null, for a feed
 * without items.
 */
public class RssFeed {
    /**
     * Returned live by getRssItems; RssHandler adds to it through that getter.
     */
    private List<RssItem> rssItems = new ArrayList<>();

    public List<RssItem> getRssItems() {
        return rssItems;
    }
}
