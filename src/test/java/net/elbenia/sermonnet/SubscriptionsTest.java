package net.elbenia.sermonnet;

import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.fragments.SubscriptionFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The subscribed studios list, with the default studio first and a blocked one marked. */
public class SubscriptionsTest extends AppTestCase {

    @Test
    public void subscriptionsListShowsDefaultAndBlockedStudios() throws Exception {
        MainActivity main = launch();
        // The server keys device subscriptions by this token.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("fcm_token", "token-19").apply();
        // Closed Chapel was cached by an earlier studio answer, before it was blocked.
        new Studio(new JSONObject("{\"id\":200002,\"organization\":\"Closed Chapel\",\"speaker\":{\"name\":\"Elder Mark Stone\"},"
                + "\"artwork\":\"" + file("studio.png") + "\"}"));
        // Subscribing returns true for both studios. Only the server's device subscription leaves
        // 200002 out.
        assertTrue(SubscribeStudio.subscribe(112590, main));
        assertTrue(SubscribeStudio.subscribe(200002, main));
        // The server refuses the blocked studio's device subscription.
        waitFor("the device subscription", () -> server.subscriptions.containsKey("token-19")
                && server.subscriptions.get("token-19").equals(Collections.singleton(112590L)));

        // What a root studio page does when the server answers that its studio is blocked.
        main.deletedStudioAction(200002);
        // Exactly 2 rows: the blocked studio stays listed even though it is no longer subscribed.
        waitFor("the subscriptions list", () -> shown(main) instanceof SubscriptionFragment && shown(main).getView() != null
                && ((ListView) shown(main).getView()).getChildCount() == 2);
        ListView list = (ListView) shown(main).getView();
        // Only the default studio's row offers Unsubscribe; the blocked row shows Blocked instead.
        assertEquals(Arrays.asList("Grace Harbor Church", "Pastor John Reed", "Default", "Unsubscribe"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Closed Chapel", "Elder Mark Stone", "Blocked"), texts(list.getChildAt(1)));
        assertFalse(SubscribeStudio.isSubscribed(200002));
        assertTrue(SubscribeStudio.isSubscribed(112590));

        // A studio subscribed after another left takes a position of its own.
        new Studio(new JSONObject("{\"id\":200003,\"organization\":\"Riverside Chapel\",\"artwork\":\"\"}"));
        assertTrue(SubscribeStudio.subscribe(200003, main));
        SubscribeStudio.unsubscribe(112590, main);
        assertTrue(SubscribeStudio.subscribe(112590, main));
        // Grouping by position counts distinct positions. A result of 2 means the resubscribed
        // 112590 did not take 200003's position.
        assertEquals(2, new Select().from(SubscribeStudio.class).groupBy("position").execute().size());

        // Subscribed studios missing from the cache are each fetched by their own id.
        new Delete().from(Studio.class).execute();
        SubscribeStudio.cacheSubscribedStudios();
        waitFor("both studios cached", () -> Studio.fromId(112590) != null && Studio.fromId(200003) != null);
    }
}
