/*
 * Sends requests to a remote JSON service and turns each reply into a ServerResponse. The public
 * execute method and sendPostRequest both take key/value varargs. execute puts them in the query
 * string of a URL built from BASE_URL and a path. sendPostRequest writes them as a form-encoded
 * body after a Query path. Both add a User-Agent, read the reply body, store the URL, the body and
 * the time as Crashlytics keys when Fabric is running, and map the HTTP status to an Error code. A
 * response counts as successful only when the status is 200 and the JSON "error" field is 0.
 */
package net.elbenia.sermonnet.api;

import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.utils.InputStreamUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for the low-level and high-level interaction with SermonAPI
 */
public class API
{
    /**
     * Sent to the server inside the User-Agent header of every request.
     */
    public static final String API_VERSION = "1.0";

    public static final String CATEGORY_STUDIO = "Studio";
    public static final String CATEGORY_EPISODE = "Episode";
    public static final String CATEGORY_MENU = "Menu";
    public static final String CATEGORY_SUBSCRIBED_CHANNELS = "Subscribed Channels";
    public static final String CATEGORY_LIVE_BROADCASTS = "Live Broadcasts";
    public static final String CATEGORY_NEW = "New";
    public static final String CATEGORY_SEARCH = "Search";
    public static final String CATEGORY_SUBSCRIBED = "Subscribed";
    public static final String CATEGORY_UNSUBSCRIBED = "Unsubscribed";
    public static final String CATEGORY_SHARING = "Sharing";

    public static final String ACTION_FROM_MENU = "From Menu";
    public static final String ACTION_FROM_STUDIO = "From Studio";
    public static final String ACTION_BIBLE = "Bible";
    public static final String ACTION_GIVING = "Giving";
    public static final String ACTION_ABOUT = "About";
    public static final String ACTION_READ_MORE = "Read More";
    public static final String ACTION_SETTINGS = "Settings";
    public static final String ACTION_AUDIO = "Audio";
    public static final String ACTION_VIDEO = "Video";
    public static final String ACTION_PDF = "Pdf";
    public static final String ACTION_EPISODE = "Episode";
    public static final String ACTION_LIVE = "Live";
    public static final String ACTION_SEE_ALL_EPISODES = "See All Episodes";
    public static final String ACTION_PLAY_AUDIO = "Play Audio";
    public static final String ACTION_PLAY_VIDEO = "Play Video";
    public static final String ACTION_PLAY_PDF = "Play PDF";
    public static final String ACTION_PLAY_LIVE = "Play Live";
    public static final String ACTION_TO_STUDIO_FROM_MINISTRIES_SEARCH = "To Studio From Ministries Search";
    public static final String ACTION_TO_STUDIO_FROM_NEW = "To Studio From New";
    public static final String ACTION_TO_STUDIO_FROM_SUBSCRIBED = "To Studio From Subscribed";
    public static final String ACTION_TO_EPISODE_FROM_STUDIO = "To Episode From Studio";
    public static final String ACTION_TO_EPISODE_FROM_LIVE_BROADCASTS = "To Episode From Live Broadcasts";
    public static final String ACTION_TO_EPISODE_FROM_STUDIO_SEARCH = "To Episode From Studio Search";
    public static final String ACTION_TO_EPISODE_FROM_SERMONS_SEARCH = "To Episode From Sermons Search";
    public static final String ACTION_TO_EPISODE_FROM_NEW = "To Episode From New";
    public static final String ACTION_TO_STUDIO_FROM_EPISODE = "To Studio From Episode";
    public static final String ACTION_SEARCH_MINISTRIES = "Search Ministries";
    public static final String ACTION_SEARCH_SERMONS = "Search Sermons";
    public static final String ACTION_SEARCH_SERMONS_WITHIN_STUDIO = "Search Sermons within Studio";
    public static final String ACTION_SUBSCRIBED_FROM_MINISTRIES = "Subscribed From Ministries";
    public static final String ACTION_UNSUBSCRIBED_FROM_MINISTRIES = "Unsubscribed From Ministries";
    public static final String ACTION_SUBSCRIBED_FROM_STUDIO = "Subscribed From Studio";
    public static final String ACTION_UNSUBSCRIBED_FROM_STUDIO = "Unsubscribed From Studio";
    public static final String ACTION_SUBSCRIBED_FROM_EPISODE = "Subscribed From Episode";
    public static final String ACTION_UNSUBSCRIBED_FROM_EPISODE = "Unsubscribed From Episode";
    public static final String ACTION_UNSUBSCRIBED_FROM_SUBSCRIBED_PAGE = "Unsubscribed From Subscribed Page";
    public static final String ACTION_SUBSCRIBED_SEARCH = "Subscribed Search";
    public static final String ACTION_SUBSCRIBED_ORDER = "Subscribed order";
    public static final String ACTION_NOW_OVER = "Now Over";
    public static final String ACTION_UPCOMING = "Upcoming";
    public static final String ACTION_ON_AIR = "On Air";
    public static final String ACTION_CHANGES_DEFAULT_STUDIOS = "Change Default Studios";
    public static final String ACTION_CHANGE_DATE = "Change Date";

    /**
     * Can be overridden through the system property at class load time; every request URL is this
     * value, a slash, then the query path.
     */
    public static final String BASE_URL = System.getProperty("sermon.api.url", "http://sermonshare.net/api");

    public static final String EVENT_ID = "EVENT_ID";
    public final static String EPISODE_ID = "EPISODE_ID";
    public final static String STUDIO_ID = "STUDIO_ID";
    public final static String PLAYLIST_ID = "PLAYLIST_ID";
    public static final String FROM_SUBSCRIBE = "FROM_SUBSCRIBE";
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    public static final String BADGE_TOTAL_NEW_EPISODE_KEY = "BADGE_TOTAL_NEW_EPISODE";
    public static final String PREFERENCE_SUBS_UPDATE_KEY = "LAST_SUBSCRIPTION_UPDATE";

    public static final String COUNT_OF_APP_RUNS = "COUNT_OF_APP_RUNS";

    public static final String STUDIO_NAME = "STUDIO_NAME";

    //static fields for paypal
    public static final String PAYPAL_CURRENCY = "paypal_currency";
    public static final String PAYPAL_EMAIL = "paypal_email";
    public static final String PAYPAL_MESSAGE = "paypal_message";
    public static final String PAYPAL_TITLE = "paypal_title";

    /**
     * Both timeouts are in milliseconds; execute uses 60 s to read and 15 s to connect, while
     * sendPostRequest uses 15 s for both.
     */
    public static final int DEFAULT_READ_TIMEOUT = 60000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 15000;

    public static final String BIBLE = "https://www.bible.com";

    /**
     * Crashlytics custom-key names; TIME, TIMEZONE, JSON and URL are overwritten by each request,
     * so a crash report shows only the most recent call.
     */
    public static final String CRASHLYTICS_EPISODE_ID = "EPISODE ID";
    public static final String CRASHLYTICS_STUDIO_ID = "STUDIO ID";
    public static final String CRASHLYTICS_JSON = "JSON";
    public static final String CRASHLYTICS_URL = "URL";
    public static final String CRASHLYTICS_TIME = "TIME";
    public static final String CRASHLYTICS_TIMEZONE = "TIMEZONE";

    /**
     * Joins alternating key/value arguments into "k1=v1&k2=v2", URL-encoding only the values; for
     * example ("q", "a b", "page", "2") gives "q=a+b&page=2", and no arguments give "".
     */
    private static String paramsToString(String... params)
    {
        StringBuilder builder = new StringBuilder();
        // An odd count means a key without a value.
        if (params.length % 2 != 0)
        {
            throw new IllegalArgumentException("Request parameters should come in pairs");
        }

        for (int i = 0; i < params.length; i+=2)
        {
            if (i != 0)
                builder.append("&");

            // Keys go in unencoded, so they must already be URL-safe.
            builder.append(params[i]);
            builder.append("=");
            try
            {
                builder.append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // If encoding fails, the pair is still emitted as "key=" with an empty value.
                Log.w("Sermon", "Error occured while encoding request query");
            }
        }

        return builder.toString();
    }

    /**
     * Public so callers can build a path with its query string without sending it; for example
     * ("getPlaylists", "id", "7") gives "getPlaylists?id=7".
     */
    public static String getRequestPath(String queryPath, String... params)
    {
        String requestParams = paramsToString(params);

        // With no parameters the "?" is left off entirely.
        return params.length == 0 ? queryPath :
                String.format("%s?%s", queryPath, requestParams);
    }

    private static String getRequestUrl(String queryPath, String... params)
    {
        return String.format("%s/%s", BASE_URL, getRequestPath(queryPath, params));
    }

    /**
     * URL building runs outside any try block, so an odd parameter count throws
     * IllegalArgumentException to the caller instead of returning UNKNOWN_ERROR.
     */
    public static ServerResponse execute(final HttpMethod method, String queryPath, String... params)
    {
        String requestUrl = getRequestUrl(queryPath, params);
        return execute(method, requestUrl);
    }

    /**
     * Never throws: every exception, including network failures and JSON parse errors from the
     * ServerResponse constructor, becomes an UNKNOWN_ERROR response with no JSON.
     */
    private static ServerResponse execute(final HttpMethod method, String requestUrl)
    {
        Log.d("Sermon", "Executing GET request " + requestUrl);
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();

            // Sends the build-time studio id as a header on every request through this method;
            // sendPostRequest does not send it.
            connection.setRequestProperty("studioId", String.valueOf(BuildConfig.CUSTOM_STUDIO_ID));

            // Identifies the app package, version name and code, studio, API version, Android SDK
            // level and device maker and model.
            connection.setRequestProperty("User-Agent",
                    String.format("%s/%s(%s); Studio %s; ApiVersion %s; platform = android, Version %s, device=%s",
                            BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE, BuildConfig.CUSTOM_STUDIO_ID, API_VERSION,
                            Build.VERSION.SDK_INT, Build.MANUFACTURER + " " + Build.MODEL));

            connection.setRequestMethod(method.toString());
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);

            // This call sends the request and blocks until the status line arrives or a timeout
            // throws.
            int statusCode = connection.getResponseCode();

            String json;
            // Non-200 replies are read from the error stream, because the server still returns a
            // JSON body for them.
            if (statusCode == 200)
            {
                json = InputStreamUtils.toString(connection.getInputStream());
            }
            else
            {
                json = InputStreamUtils.toString(connection.getErrorStream());
            }

            // Crashlytics calls are made only after Fabric has been initialised.
            if (Fabric.isInitialized())
            {
                Crashlytics.setString(CRASHLYTICS_URL, requestUrl);
                Crashlytics.setString(CRASHLYTICS_JSON, json);
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Stored as whole seconds since the epoch.
                Crashlytics.setLong(CRASHLYTICS_TIME, calendar.getTimeInMillis() / 1000);
                Crashlytics.setString(CRASHLYTICS_TIMEZONE, TimeZone.getDefault().getDisplayName());
            }

            // Maps the HTTP status to the code stored in the response; only 200, 303, 404 and 500
            // keep the body, and any other status drops it.
            switch (statusCode)
            {
                case 200:
                    Log.i("Sermon", "Server responded with status code " + statusCode);
                    // The ServerResponse constructor parses the body and may throw, which the
                    // catch below turns into UNKNOWN_ERROR.
                    return new ServerResponse(statusCode, json);

                // A 303 is stored with the STUDIO_BLOCKED code, but getError still comes from the
                // JSON "error" field.
                case 303:
                    return new ServerResponse(Error.STUDIO_BLOCKED.getCode(), json);

                case 404:
                    Log.e("Sermon", "Request failed with status code " + statusCode);
                    return new ServerResponse(Error.NOT_FOUND_PAGE.getCode(), json);

                case 500:
                    Log.e("Sermon", "Request failed with status code " + statusCode);
                    return new ServerResponse(Error.SERVICE_ERROR.getCode(), json);
                default:
                    return new ServerResponse(Error.UNKNOWN_ERROR);
            }
        }
        catch (Exception e)
        {
            // String.valueOf guards against exceptions whose message is null.
            Log.e("Sermon", String.valueOf(e.getMessage()));
            Log.e("Sermon", "Failed to perform " + requestUrl + " request");
            return new ServerResponse(Error.UNKNOWN_ERROR);
        }
    }

    /**
     * Sends params as a URL-encoded form body and returns a ServerResponse; failures, including an
     * odd parameter count here, return UNKNOWN_ERROR instead of throwing.
     */
    public static ServerResponse sendPostRequest(Query query, String... params)
    {
        HttpURLConnection connection;
        OutputStream os;
        try
        {
            // format() is called with no arguments, so the enum path is used as it is.
            String requestUrl = String.format("%s/%s", BASE_URL, query.format());
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent",
                    String.format("%s/%s(%s); Studio %s; ApiVersion %s; platform = android, Version %s, device=%s",
                            BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE, BuildConfig.CUSTOM_STUDIO_ID, API_VERSION,
                            Build.VERSION.SDK_INT, Build.MODEL));

            // The read timeout here is the 15 s connection value, not the 60 s read value.
            connection.setReadTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setRequestMethod(HttpMethod.POST.toString());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Getting the output stream opens the connection, so every header and the method must
            // be set before this line.
            os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is the same "k=v&k=v" string that execute would put in the query string.
            String body = paramsToString(params);
            writer.write(body);

            // The body must be flushed and the stream closed before getResponseCode, which waits
            // for the server's reply.
            writer.flush();
            writer.close();
            os.close();

            // Starts empty so a 200 reply with no body yields "", which then fails JSON parsing
            // and falls through to UNKNOWN_ERROR.
            String json = "";
            int statusCode = connection.getResponseCode();
            if (statusCode == 200)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;

                // Lines are joined without newlines; JSON parsing does not need them.
                while ((line = reader.readLine()) != null)
                {
                    json += line;
                }
            }
            else
            {
                json = InputStreamUtils.toString(connection.getErrorStream());
            }
            if (Fabric.isInitialized())
            {
                Crashlytics.setString(CRASHLYTICS_JSON, json);
                Crashlytics.setString(CRASHLYTICS_URL, url.getQuery());
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Crashlytics.setLong(CRASHLYTICS_TIME, calendar.getTimeInMillis() / 1000);
                Crashlytics.setString(CRASHLYTICS_TIMEZONE, TimeZone.getDefault().getDisplayName());
            }
            // Unlike execute, there is no 303 case, so that status returns UNKNOWN_ERROR without a
            // body.
            switch (statusCode)
            {
                case 200:
                    Log.i("Sermon", "Server responded with status code " + statusCode);
                    return new ServerResponse(statusCode, json);

                case 404:
                    Log.e("Sermon", "Request failed with status code " + statusCode);
                    return new ServerResponse(Error.NOT_FOUND_PAGE.getCode(), json);

                case 500:
                    Log.e("Sermon", "Request failed with status code " + statusCode);
                    return new ServerResponse(Error.SERVICE_ERROR.getCode(), json);

                default:
                    return new ServerResponse(Error.UNKNOWN_ERROR);
            }
        }
        catch (Exception e)
        {
            // Logged at info level, and the URL is not included.
            Log.i("Sermon", "Request " + e.getMessage());
            return new ServerResponse(Error.UNKNOWN_ERROR);
        }
    }

    /**
     * Server endpoint paths, appended after BASE_URL and a slash.
     */
    public enum Query
    {
        STUDIO_INFO("getStudioInfo"),
        SEARCH_STUDIOUS("searchStudio"),
        GET_PLAYLISTS("getPlaylists"),
        GET_POSTING("getPlaylistPostings"),
        GET_POSTING_INFO("getPostingInfo"),
        SEARCH_POSTING("searchPosting"),
        ABOUT_INFO("getAbout"),
        GET_ON_AIR_LIVE_BROADCASTS("getOnAirLiveBroadcasts"),
        GET_UPCOMING_LIVE_BROADCASTS("getUpcomingLiveBroadcasts"),
        GET_FINISHED_LIVE_BROADCASTS("getFinishedLiveBroadcasts"),
        GET_SUBSCRIPTION_UPDATES("getSubscriptionUpdates"),
        POST_REGISTRATE_DEVICE("saveDevice"),
        DEVICE_SUBSCRIPTION_STUDIO("deviceSubscription"),
        GET_EVENT_DAYS("getEventDays"),
        GET_EVENTS("getEvents"),
        INCREMENT_MEDIA_STATS("incrementMediaStats");

        private final String path;

        Query(String path)
        {
            this.path = path;
        }

        /**
         * Treats the path as a String.format pattern; none of these paths contain format
         * specifiers, so any arguments are ignored and the path comes back unchanged.
         */
        public String format(String... args)
        {
            return String.format(path, (Object[]) args);
        }
    }

    /**
     * Codes stored in responses and matched against the JSON "error" field.
     */
    public enum Error
    {
        /**
         * Three constants share code 0, so fromCode(0) always yields NO_ERROR, the first one
         * declared.
         */
        NO_ERROR(0),
        NO_CONNECTION(0),
        REQUEST_ERROR(0),
        UNKNOWN_ERROR(1),
        NOT_FOUND_PAGE(402),
        SERVICE_ERROR(500),
        STUDIO_BLOCKED(302);

        private int code;

        public int getCode()
        {
            return this.code;
        }

        Error(int code)
        {
            this.code = code;
        }

        /**
         * Returns the first constant, in declaration order, whose code matches; for example 500
         * gives SERVICE_ERROR, and an unlisted value such as 7 gives REQUEST_ERROR.
         */
        private static Error fromCode(int code)
        {
            for (Error error : Error.values())
            {
                if (error.getCode() == code)
                {
                    return error;
                }
            }

            return REQUEST_ERROR;
        }
    }

    /**
     * execute sends the constant name as the HTTP method string.
     */
    public enum HttpMethod
    {
        GET,
        POST,
        DELETE
    }

    /**
     * Immutable after construction; the error-only form has statusCode 0 and a null JSON object,
     * so callers should check isSuccess before calling getJson.
     */
    public static final class ServerResponse
    {
        private int statusCode;
        private boolean success;
        private Error error;
        private JSONObject json;

        /**
         * Used when no usable reply body exists, such as exceptions or unmapped statuses.
         */
        public ServerResponse(Error error)
        {
            this.success = false;
            this.error = error;
        }

        /**
         * The body must be a JSON object with an integer "error" field; otherwise JSONException is
         * thrown.
         */
        public ServerResponse(int statusCode, String json) throws IOException, JSONException
        {
            this.statusCode = statusCode;
            this.json = new JSONObject(json);

            Integer errorCode = this.json.getInt("error");
            // Both conditions are needed: a status of 200 with error 3 fails, and so does a status
            // of 500 with error 0.
            this.success = statusCode == 200 && errorCode == 0;
            if (!success)
            {
                // The error comes from the JSON field, not the status; for example, status 402
                // with error 500 gives SERVICE_ERROR, and error 0 with a non-200 status gives
                // NO_ERROR with success false.
                this.error = Error.fromCode(errorCode);
            }
            else
            {
                this.error = Error.NO_ERROR;
            }
        }

        /**
         * Null for responses built from an Error alone.
         */
        public JSONObject getJson()
        {
            return json;
        }

        public boolean isSuccess()
        {
            return success;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public Error getError()
        {
            return error;
        }
    }
}
