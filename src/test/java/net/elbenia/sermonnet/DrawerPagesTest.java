/*
 * Drives each drawer page as a user would: launch, tap the drawer item, wait for the fragment,
 * then check what it loads or shows. The Bible item and the blog's posts load URLs into a
 * WebViewer, and the about page lists the studio and opens a custom link. Donate builds its page
 * as HTML. One test swaps in a studio whose artwork and feed cannot be loaded. The last test
 * parses a feed string through RssReader without any UI, to check item order and the date
 * fallback.
 */
package net.elbenia.sermonnet;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.fragments.AboutFragment;
import net.elbenia.sermonnet.ui.fragments.RSSViewer;
import net.elbenia.sermonnet.ui.fragments.WebViewer;
import net.elbenia.sermonnet.utils.saxRssReader.RssItem;
import net.elbenia.sermonnet.utils.saxRssReader.RssReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's pages: Bible, blog, about & links, donate. */
public class DrawerPagesTest extends AppTestCase {

    @Test
    public void bibleOpensTheBibleSite() {
        MainActivity main = launch();
        tapDrawer(main, "Bible");
        WebView web = webPage(main);
        // The Bible item loads a fixed site URL, and the action bar takes the drawer item's title.
        assertEquals("https://www.bible.com", shadowOf(web).getLastLoadedUrl());
        assertEquals("Bible", main.getSupportActionBar().getTitle());
    }

    @Test
    public void blogListsThePostsAndOpensOne() {
        MainActivity main = launch();
        tapDrawer(main, "Blog");
        // The feed loads in the background, so the test waits until the fragment is shown, has a
        // view and shows the last post's title.
        waitFor("the blog list", () -> shown(main) instanceof RSSViewer && shown(main).getView() != null
                && texts(shown(main).getView()).contains("Welcome to Our New Blog"));
        // The rows run newest first, each a date followed by a title. day() formats the expected
        // dates in the default zone, so the check holds in any time zone.
        assertEquals(Arrays.asList(day("Mon, 14 Apr 2025 09:00:00 +0000"), "Easter Week Schedule",
                day("Sat, 08 Mar 2025 17:30:00 +0000"), "Volunteer Day Recap",
                day("Wed, 15 Jan 2025 12:00:00 +0000"), "Welcome to Our New Blog"), texts(shown(main).getView()));
        ListView list = shown(main).getView().findViewById(R.id.RSSList);
        // Tapping the second row must open that post's link in a WebViewer titled with the post.
        list.performItemClick(list.getChildAt(1), 1, 0);
        WebView web = webPage(main);
        assertEquals(file("post.html?item=2"), shadowOf(web).getLastLoadedUrl());
        assertEquals("Volunteer Day Recap", main.getSupportActionBar().getTitle());
    }

    @Test
    public void aboutShowsTheStudioAndOpensACustomLink() {
        MainActivity main = launch();
        tapDrawer(main, "About & Links");
        // Waits until the page is actually shown, not merely created.
        waitFor("the about page", () -> shown(main) instanceof AboutFragment && shown(main).getView() != null
                && shown(main).getView().isShown());
        List<String> seen = texts(shown(main).getView());
        // Expects the address, phone, mail and site, each custom link's title, and the map's
        // camera and marker at the studio's location.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("100 Harbor Street, Portland, ME 04101", "+1 207 555 0100",
                "office@graceharbor.example", file("post.html"), "Church Blog", "Sermon Notes",
                "Map\ncamera lat/lng: (43.6591,-70.2568) zoom 17.0\nmarker lat/lng: (43.6591,-70.2568)")));
        ViewGroup links = shown(main).getView().findViewById(R.id.about_container);
        // Finds the custom link row by its label rather than its position, then taps the whole
        // row; that must open the link's PDF URL in a web page.
        for (int i = 0; i < links.getChildCount(); i++) {
            TextView link = links.getChildAt(i).findViewById(R.id.studioCustomLink);
            if (link != null && link.getText().toString().equals("Sermon Notes")) {
                links.getChildAt(i).performClick();
            }
        }
        assertEquals(file("notes.pdf"), shadowOf(webPage(main)).getLastLoadedUrl());
    }

    /** About and the blog show without the artwork behind them, and the blog tells of a feed it can't read. */
    @Test
    public void pagesShowWithoutTheirArtworkAndTellOfAnUnreadableFeed() throws Exception {
        MainActivity main = launch();
        // The drawer pages opened after this must still show, even though this studio's artwork
        // and blog feed URLs point at files whose loads fail.
        new Studio(new JSONObject("{id:112590,organization:'Grace Harbor Church',customLinks:[],blogUrl:'" + file("none.xml")
                + "',artwork:'" + file("none.png") + "'}"));
        tapDrawer(main, "About & Links");
        waitFor("the about page", () -> shown(main) instanceof AboutFragment && shown(main).getView() != null
                && shown(main).getView().isShown());
        tapDrawer(main, "Blog");
        // An unreadable feed shows the unknown-error toast, yet the list stays on screen, empty.
        waitFor("the feed error", () -> main.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main).getView().findViewById(R.id.RSSList).isShown());
    }

    @Test
    public void donateBuildsThePayPalPage() {
        MainActivity main = launch();
        // Donate is a view in the drawer's layout rather than a list item, so the drawer is opened
        // and the view clicked directly.
        openDrawer(main);
        TextView donate = main.findViewById(R.id.custom_donation);
        assertTrue(donate.isShown());
        donate.performClick();
        // The donation page is loaded from built HTML, not from a URL. The checks look for the
        // form's action, the receiver and currency fields, and the studio's heading and thank-you
        // text.
        String page = shadowOf(webPage(main)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<form action=\"https://www.paypal.com/cgi-bin/webscr\" method=\"post\">")
                && page.contains("name=\"business\" value=\"giving@graceharbor.example\"")
                && page.contains("name=\"currency_code\" value=\"USD\"")
                && page.contains("<h2>Support Our Ministry</h2>") && page.contains("Thank you for your generosity."));
        assertEquals("Support Our Ministry", main.getSupportActionBar().getTitle());
    }

    @Test
    public void feedDatesAreNeverMissingAndItemsKeepTheirOrder() throws Exception {
        // Item A has no pubDate, B uses the date form without a day name (the second pattern), and
        // C's date cannot be parsed. The channel's own title sits outside every item and is
        // skipped.
        List<RssItem> items = RssReader.read("<rss><channel><title>Blog</title><item><title>A</title></item>"
                + "<item><title>B</title><pubDate>14 Apr 2025 09:00:00 +0000</pubDate></item>"
                + "<item><title>C</title><pubDate>soon</pubDate></item></channel></rss>").getRssItems();
        assertEquals(3, items.size());
        assertEquals(Arrays.asList("A", "B", "C"), Arrays.asList(items.get(0).getTitle(), items.get(1).getTitle(), items.get(2).getTitle()));
        // B parses to 09:00 UTC; A and C keep the epoch default instead of null.
        assertEquals(ZonedDateTime.parse("2025-04-14T09:00:00Z").toInstant(), items.get(1).getPubDate().toInstant());
        assertNotNull(items.get(0).getPubDate());
        assertNotNull(items.get(2).getPubDate());
    }

    /**
     * Turns a feed date into the dd/MM/yy text a blog row shows in the device's zone.
     */
    private static String day(String rfc1123) {
        return ZonedDateTime.parse(rfc1123, DateTimeFormatter.RFC_1123_DATE_TIME)
                .withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yy"));
    }

    private static WebView webPage(MainActivity main) {
        // The WebView is created with the fragment's view, so the test waits until the WebViewer
        // is shown and its WebView exists.
        waitFor("a web page", () -> shown(main) instanceof WebViewer && ((WebViewer) shown(main)).getWebView() != null);
        return ((WebViewer) shown(main)).getWebView();
    }
}
