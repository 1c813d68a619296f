package net.elbenia.sermonnet.utils.saxRssReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the title, link and pubDate of each RSS 2.0 item. Element names are read from qName,
 * or from localName when the parser is namespace-aware and leaves qName empty.
 */
public class RssHandler extends DefaultHandler {
    // RFC 822 dates; the day name is optional there.
    private static final String[] DATE_PATTERNS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z"};

    private RssFeed feed = new RssFeed();
    private RssItem item;
    private StringBuilder text = new StringBuilder();

    public RssFeed getResult() {
        return feed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("item".equals(name(localName, qName))) {
            item = new RssItem();
        }
        // Cleared at every start tag, so an element's text never includes whitespace or text from
        // before its own start.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several calls, so the pieces are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        String value = text.toString().trim();
        // Cleared here too, so text after a closing tag is not added to an enclosing element's
        // text.
        text.setLength(0);
        // Channel-level elements are skipped; only fields inside an item are kept.
        if (item == null) {
            return;
        }
        if (name.equals("item")) {
            feed.getRssItems().add(item);
            item = null;
        } else if (name.equals("title")) {
            item.title = value;
        } else if (name.equals("link")) {
            item.link = value;
        } else if (name.equals("pubDate")) {
            // The patterns are tried in order. A value matching neither leaves RssItem's epoch
            // default.
            for (String pattern : DATE_PATTERNS) {
                try {
                    // Locale.US lets English day and month names parse whatever the device locale.
                    item.pubDate = new SimpleDateFormat(pattern, Locale.US).parse(value);
                    break;
                } catch (ParseException ignored) {
                }
            }
        }
    }

    private static String name(String localName, String qName) {
        return qName != null && qName.length() > 0 ? qName : localName;
    }
}
