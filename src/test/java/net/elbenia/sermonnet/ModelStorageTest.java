/*
 * Writes Studio, Episode and PlayList rows from JSON through the models' own constructors and
 * factories, then reads them back by id lookups and ActiveAndroid Select queries. The first test
 * checks that nested JSON (links, location, donation) survives the round trip, that a second write
 * with the same id replaces the row, and that an episode is keyed by its id together with its
 * playlist. The second test checks that playlist rows are listed and removed by studio id and a
 * boolean kind flag.
 */
package net.elbenia.sermonnet;

import com.activeandroid.query.Select;

import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.PlayItem;
import net.elbenia.sermonnet.model.PlayList;
import net.elbenia.sermonnet.model.Studio;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The models' rows as the screens read them back from the database. */
public class ModelStorageTest extends AppTestCase {

    @Test
    public void studiosAndEpisodesComeBackWithTheirMapsAndReplaceOnTheirIds() throws Exception {
        // org.json accepts single-quoted strings. The link title with an apostrophe and escaped
        // double quotes, and the URL with '&', check that these characters come back unchanged.
        Studio.fromJSON(new JSONObject("{'id':7,'organization':'Harbor','speaker':'Ann','hasLives':true,"
                + "'location':{'latitude':43.5,'longitude':-70.25},'donate':{'title':'Give','paypalEmail':'g@x.example'},"
                + "'customLinks':[{'title':'Notes','url':'http://a.example/n?x=1&y=2'},{'title':\"Ann's \\\"page\\\"\",'url':'http://a.example/p'}]}"));
        Studio studio = Studio.fromId(7);
        HashMap<String, String> links = new HashMap<>();
        links.put("Notes", "http://a.example/n?x=1&y=2");
        links.put("Ann's \"page\"", "http://a.example/p");
        assertEquals(links, studio.getCustomLinks());
        assertEquals(-70.25, studio.getLatlng().longitude, 0);
        // hasEvents is absent from the JSON and reads back as false.
        assertTrue(studio.hasLives() && !studio.hasEvents() && !studio.isDeleted());
        assertEquals("g@x.example", studio.getDonateFromDB().getEmail());

        // Writing id 7 again with fewer fields replaces the row instead of adding one, and the
        // links missing from the new JSON read back as null. Here the speaker is an object rather
        // than a string.
        new Studio(new JSONObject("{'id':7,'organization':'Harbor Church','speaker':{'name':'Ann'}}"));
        assertEquals(1, new Select().from(Studio.class).execute().size());
        assertEquals("Harbor Church", Studio.fromId(7).getOrganization());
        assertNull(Studio.fromId(7).getCustomLinks());
        // An id never written gives null, not an empty studio.
        assertNull(Studio.fromId(8));

        // %s takes the title, and the two writes differ only there, so the later title reading
        // back shows the second write replaced the first.
        String json = "{'id':1001,'playlistId':501,'studioId':7,'title':'%s','scripture':[{'id':1,'title':'Titus','chapter':3,'verse_from':5}],"
                + "'category':[{'categoryKey':{'title':'Topic'},'categoryValue':{'title':'Grace'}}]}";
        new Episode(new JSONObject(String.format(json, "Draft")));
        new Episode(new JSONObject(String.format(json, "Saved by Grace")));
        Episode episode = Episode.fromId(1001, 501);
        assertEquals("Saved by Grace", episode.getTitle());
        // The category map is keyed by categoryKey's title and holds categoryValue's title.
        assertEquals("Grace", episode.getCategory().get("Topic"));
        assertEquals(1, episode.getScripture().size());
        assertEquals(1, new Select().from(Episode.class).execute().size());
        // The same episode in a second playlist is a row of its own.
        new Episode(new JSONObject(String.format(json, "Saved by Grace").replace("501", "502")));
        assertEquals("Saved by Grace", Episode.fromId(1001, 501).getTitle());
        assertEquals(2, new Select().from(Episode.class).execute().size());
    }

    @Test
    public void playlistRowsAreReadAndDeletedByStudioAndKind() throws Exception {
        PlayList playList = new PlayList();
        // Arguments are the studio id, the kind flag and the playlist JSON: four rows spread over
        // two studios and both kinds.
        playList.addPlaylist(112590, false, new JSONObject("{'id':501,'title':'Sunday Sermons','episodesCount':12}"));
        playList.addPlaylist(112590, false, new JSONObject("{'id':502,'title':'Midweek Bible Study','episodesCount':3}"));
        playList.addPlaylist(112590, true, new JSONObject("{'id':511,'title':'Book of Romans','episodesCount':4}"));
        playList.addPlaylist(200002, false, new JSONObject("{'id':590,'title':'Chapel Sermons','episodesCount':1}"));
        // Comparing the printed lists also fixes the order, 501 before 502.
        assertEquals("[501, 502]", ids(PlayList.getPlayItems(112590, false)));
        assertEquals("[511]", ids(PlayList.getPlayItems(112590, true)));

        // Only rows matching both the studio and the flag go, as the two untouched groups show.
        PlayList.removeStudioPlayItems(112590, false);
        assertEquals("[]", ids(PlayList.getPlayItems(112590, false)));
        assertEquals("[511]", ids(PlayList.getPlayItems(112590, true)));
        assertEquals("[590]", ids(PlayList.getPlayItems(200002, false)));
    }

    /**
     * Maps each item, cast to PlayItem, to its id and prints the ids as "[a, b]", the form the
     * assertions compare.
     */
    private static String ids(List<?> items) {
        List<Long> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(((PlayItem) item).getPlayItemId());
        }
        return ids.toString();
    }
}
