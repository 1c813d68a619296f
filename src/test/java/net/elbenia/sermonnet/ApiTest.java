/*
 * Tests how API builds request paths from a method name and name/value pairs, and how execute maps
 * each kind of answer to an API.Error, against the replacement server that AppTestCase starts. The
 * first test only calls getRequestPath. The second sends real requests: a success, a blocked
 * studio, an unknown method, a bad id, and a 200 answer that is not JSON. It ends by stopping the
 * server so that a failed connection can be checked.
 */
package net.elbenia.sermonnet;

import net.elbenia.sermonnet.api.API;

import org.junit.Test;

import java.lang.reflect.Method;

import static net.elbenia.sermonnet.api.API.HttpMethod.GET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** How API builds its requests and maps the server's answers to errors. */
public class ApiTest extends AppTestCase {

    @Test
    public void requestParametersComeInEncodedPairs() {
        assertEquals("getStudioInfo", API.getRequestPath("getStudioInfo"));
        // Values are form-encoded: a space becomes + and &, = and / are percent-escaped, so no
        // value can split or end a pair.
        assertEquals("searchPosting?studioId=112590&query=faith+%26+hope%3D%2Fyes",
                API.getRequestPath("searchPosting", "studioId", "112590", "query", "faith & hope=/yes"));
        // A name with no value must be refused rather than sent as half a pair.
        try {
            API.getRequestPath("getStudioInfo", "studioId");
            fail("an odd number of parameters was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void answersMapToErrors() throws Exception {
        // getAbout names its studio only through the request header.
        API.ServerResponse about = API.execute(GET, API.Query.ABOUT_INFO.format());
        assertTrue(about.isSuccess());
        assertEquals(API.Error.NO_ERROR, about.getError());
        assertEquals("+1 207 555 0100", about.getJson().getJSONObject("result").getString("phone"));

        // The server answers this studio id as blocked, so isSuccess is false and the error is
        // STUDIO_BLOCKED.
        API.ServerResponse blocked = API.execute(GET, API.Query.STUDIO_INFO.format(), "studioId", "200002");
        assertFalse(blocked.isSuccess());
        assertEquals(API.Error.STUDIO_BLOCKED, blocked.getError());
        // An unknown method path gives NOT_FOUND_PAGE, while a non-numeric studio id falls to
        // UNKNOWN_ERROR.
        assertEquals(API.Error.NOT_FOUND_PAGE, API.execute(GET, "getNothing").getError());
        assertEquals(API.Error.UNKNOWN_ERROR, API.execute(GET, API.Query.STUDIO_INFO.format(), "studioId", "x").getError());
        // A 200 answer that is no JSON: the blog feed of the server's file host, by full URL.
        Method byUrl = API.class.getDeclaredMethod("execute", API.HttpMethod.class, String.class);
        // The private overload takes a full URL rather than a method path, so reflection opens it
        // to fetch a file the server hosts.
        byUrl.setAccessible(true);
        String feed = file("blog.xml");
        // A 200 answer whose body is not JSON still counts as UNKNOWN_ERROR, not NO_ERROR.
        assertEquals(API.Error.UNKNOWN_ERROR, ((API.ServerResponse) byUrl.invoke(null, GET, feed)).getError());

        // With the server stopped the connection fails, which also maps to UNKNOWN_ERROR.
        server.stop();
        assertEquals(API.Error.UNKNOWN_ERROR, API.execute(GET, API.Query.STUDIO_INFO.format(), "studioId", "112590").getError());
    }
}
