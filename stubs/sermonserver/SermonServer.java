/*
 * Stand-in for the SermonShare API server (http://sermonshare.net/api) that net.elbenia.sermonnet.api.API
 * talks to, and for the hosts of the files its answers link to (artwork, audio, PDF, blog feed).
 * It answers the sixteen queries of API.Query under /api/<path> from the data file data.json (its
 * database; times there are [days from today, hour, minute] in local time or seconds from now) and
 * serves files/ under /files/. "{base}" in the data and in text files becomes http://<host:port>.
 */
package sermonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SermonServer
{
    private static final int PAGE_SIZE = 10;
    private static final int API_UNKNOWN_ERROR = 1;

    private final HttpServer http;
    private final JSONObject data;
    private final File files;

    /** saveDevice: device token -> the parameters it was sent with */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** deviceSubscription: device token -> subscribed studio ids */
    public final Map<String, Set<Long>> subscriptions = new ConcurrentHashMap<>();
    /** incrementMediaStats: "<postingId> <type>" -> count, read through mediaStats(postingId, type) */
    private final Map<String, Integer> mediaStats = new ConcurrentHashMap<>();

    private static class Failure extends Exception
    {
        final int status;
        final int error;

        Failure(int status, int error, String message)
        {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    private SermonServer(File dataFile) throws IOException
    {
        try
        {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        }
        catch (JSONException e)
        {
            throw new IOException(dataFile + ": " + e.getMessage());
        }
        files = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/api/", this::api);
        http.createContext("/files/", this::file);
        http.start();
    }

    /**
     * Starts on a free loopback port and points the app's API at it (read once, when API is loaded).
     */
    public static SermonServer start() throws IOException
    {
        SermonServer server = new SermonServer(new File(System.getProperty("sermon.server.data", "stubs/sermonserver/data.json")));
        System.setProperty("sermon.api.url", server.baseUrl());
        return server;
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop()
    {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println(start().baseUrl());
    }

    private void api(HttpExchange ex) throws IOException
    {
        int status = 200;
        String body;
        try
        {
            try
            {
                Object result = answer(ex.getRequestURI().getPath().substring("/api/".length()), ex, params(ex));
                body = new JSONObject().put("error", 0).put("result", result).toString();
            }
            catch (JSONException | RuntimeException e)
            {
                throw new Failure(400, API_UNKNOWN_ERROR, String.valueOf(e));
            }
        }
        catch (Failure f)
        {
            status = f.status;
            body = "{\"error\":" + f.error + ",\"message\":" + JSONObject.quote(f.getMessage()) + "}";
        }
        send(ex, status, "application/json; charset=utf-8", body.replace("{base}", base(ex).replace("/", "\\/")));
    }

    private Object answer(String query, HttpExchange ex, Map<String, List<String>> p) throws Failure, JSONException
    {
        long now = System.currentTimeMillis() / 1000;
        switch (query)
        {
            case "getStudioInfo":
                return studio(number(p, "studioId"));

            case "searchStudio":
            {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject studio : list("studios"))
                {
                    if (!studio.optBoolean("blocked") && matches(studio.optString("organization") + "\n" + studio.optString("description"), p))
                        found.add(studio);
                }
                return page(found, p);
            }

            case "getPlaylists":
            {
                long studioId = studio(number(p, "studioId")).getLong("id");
                boolean series = number(p, "series") == 1;
                JSONArray result = new JSONArray();
                for (JSONObject playlist : list("playlists"))
                {
                    if (playlist.getLong("studioId") == studioId && playlist.getBoolean("series") == series)
                        result.put(new JSONObject(playlist.toString()).put("episodesCount", episodes(playlist.getLong("id"), 0, now).size()));
                }
                return result;
            }

            case "getPlaylistPostings":
                return page(episodes(playlist(number(p, "playlistId")).getLong("id"), 0, now), p);

            case "getPostingInfo":
            {
                long playlistId = playlist(number(p, "playlistId")).getLong("id");
                JSONObject episode = find("episodes", number(p, "postingId"), "posting");
                if (episode.getLong("playlistId") != playlistId)
                    throw new Failure(404, 402, "posting " + episode.getLong("id") + " is not in playlist " + playlistId);
                return episode(episode, now);
            }

            case "searchPosting":
            {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject episode : episodes(0, studio(number(p, "studioId")).getLong("id"), now))
                {
                    if (matches(episode.optString("title") + "\n" + episode.optString("description"), p))
                        found.add(episode);
                }
                return page(found, p);
            }

            case "getAbout":
            {
                String header = ex.getRequestHeaders().getFirst("studioId");
                if (header == null)
                    throw new Failure(400, API_UNKNOWN_ERROR, "missing header studioId");
                JSONObject studio = studio(Long.parseLong(header));
                return new JSONObject().put("phone", studio.opt("phone")).put("mail", studio.opt("mail"))
                        .put("website", studio.opt("website")).put("links", studio.opt("customLinks"));
            }

            case "getOnAirLiveBroadcasts":
            case "getUpcomingLiveBroadcasts":
            case "getFinishedLiveBroadcasts":
            {
                long studioId = p.containsKey("studioId") ? studio(number(p, "studioId")).getLong("id") : 0;
                long day = query.startsWith("getOnAir") ? 0 : number(p, "date");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject episode : episodes(0, studioId, now))
                {
                    if (!episode.has("liveStartTime"))
                        continue;
                    long start = episode.getLong("liveStartTime");
                    boolean onDay = start >= day && start < day + 24 * 3600;
                    if (query.startsWith("getOnAir") ? episode.getBoolean("onAir")
                            : query.startsWith("getUpcoming") ? onDay && start > now
                            : onDay && !episode.getBoolean("hasLive"))
                        found.add(episode);
                }
                if (query.startsWith("getUpcoming"))
                    Collections.reverse(found);
                return page(found, p);
            }

            case "getSubscriptionUpdates":
            {
                long lastUpdate = number(p, "lastUpdate");
                JSONArray result = new JSONArray();
                for (String id : values(p, "studioIds[]"))
                {
                    JSONObject studio = find("studios", Long.parseLong(id));
                    JSONObject update = new JSONObject().put("studioId", Long.parseLong(id));
                    if (studio == null || studio.optBoolean("blocked"))
                    {
                        result.put(update.put("isOnApp", false));
                        continue;
                    }
                    JSONArray episodes = new JSONArray();
                    for (JSONObject episode : episodes(0, studio.getLong("id"), now))
                    {
                        if (episode.getLong("posted") > lastUpdate && episode.getLong("posted") <= now)
                            episodes.put(episode);
                    }
                    result.put(update.put("isOnApp", true).put("total", episodes.length()).put("episodes", episodes));
                }
                return result;
            }

            case "saveDevice":
            {
                Map<String, String> device = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : p.entrySet())
                    device.put(entry.getKey(), entry.getValue().get(0));
                devices.put(value(p, "device[token]"), device);
                return JSONObject.NULL;
            }

            case "deviceSubscription":
            {
                String token = value(p, "device[token]");
                Set<Long> studios = subscriptions.computeIfAbsent(token, k -> ConcurrentHashMap.<Long>newKeySet());
                for (String id : values(p, "studioIds[]"))
                {
                    long studioId = studio(Long.parseLong(id)).getLong("id");
                    if ("DELETE".equals(ex.getRequestMethod()))
                        studios.remove(studioId);
                    else
                        studios.add(studioId);
                }
                return JSONObject.NULL;
            }

            case "getEventDays":
            case "getEvents":
            {
                long studioId = studio(number(p, "studioId")).getLong("id");
                boolean all = query.equals("getEvents") && !p.containsKey("startDate") && !p.containsKey("endDate");
                long from = all ? Long.MIN_VALUE : number(p, "startDate");
                long to = all ? Long.MAX_VALUE : number(p, "endDate");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject event : list("events"))
                {
                    long start = time(event.get("start"), now);
                    long end = time(event.get("end"), now);
                    if (event.getLong("studioId") != studioId || start > to || end < from)
                        continue;
                    JSONObject json = new JSONObject(event.toString()).put("startDate", start).put("endDate", end);
                    json.remove("start");
                    json.remove("end");
                    found.add(query.equals("getEvents") ? json : new JSONObject().put("startDate", start));
                }
                Collections.sort(found, (a, b) -> Long.compare(a.optLong("startDate"), b.optLong("startDate")));
                return query.equals("getEvents") ? page(found, p) : new JSONArray(found);
            }

            case "incrementMediaStats":
            {
                String key = find("episodes", number(p, "postingId"), "posting").getLong("id") + " " + value(p, "type");
                mediaStats.merge(key, 1, Integer::sum);
                return mediaStats.get(key);
            }

            default:
                throw new Failure(404, 402, "unknown query " + query);
        }
    }

    public int mediaStats(long postingId, String type)
    {
        Integer count = mediaStats.get(postingId + " " + type);
        return count == null ? 0 : count;
    }

    // ---- the data ----

    private List<JSONObject> list(String name) throws JSONException
    {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = data.getJSONArray(name);
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject find(String name, long id) throws JSONException
    {
        for (JSONObject item : list(name))
        {
            if (item.getLong("id") == id)
                return item;
        }
        return null;
    }

    private JSONObject find(String name, long id, String what) throws Failure, JSONException
    {
        JSONObject item = find(name, id);
        if (item == null)
            throw new Failure(404, 402, "unknown " + what + " " + id);
        if (name.equals("episodes"))
            playlist(item.getLong("playlistId"));
        return item;
    }

    private JSONObject studio(long id) throws Failure, JSONException
    {
        JSONObject studio = find("studios", id, "studio");
        if (studio.optBoolean("blocked"))
            throw new Failure(200, 302, "studio " + id + " is blocked");
        return studio;
    }

    private JSONObject playlist(long id) throws Failure, JSONException
    {
        JSONObject playlist = find("playlists", id, "playlist");
        studio(playlist.getLong("studioId"));
        return playlist;
    }

    /**
     * The episodes of one playlist or of one studio (0 for any), as the app reads them, newest first.
     */
    private List<JSONObject> episodes(long playlistId, long studioId, long now) throws JSONException
    {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject episode : list("episodes"))
        {
            JSONObject playlist = find("playlists", episode.getLong("playlistId"));
            JSONObject studio = find("studios", playlist.getLong("studioId"));
            if ((playlistId == 0 || playlistId == playlist.getLong("id")) && (studioId == 0 || studioId == studio.getLong("id"))
                    && !studio.optBoolean("blocked"))
                found.add(episode(episode, now));
        }
        Collections.sort(found, (a, b) -> Long.compare(b.optLong("posted"), a.optLong("posted")));
        return found;
    }

    private JSONObject episode(JSONObject stored, long now) throws JSONException
    {
        JSONObject episode = new JSONObject(stored.toString());
        JSONObject playlist = find("playlists", stored.getLong("playlistId"));
        JSONObject studio = find("studios", playlist.getLong("studioId"));
        episode.put("studioId", studio.getLong("id")).put("organization", studio.getString("organization"));
        if (!episode.has("artwork"))
            episode.put("artwork", playlist.getString("artwork"));
        if (!episode.has("speaker"))
            episode.put("speaker", studio.get("speaker"));
        boolean live = stored.has("start");
        long start = live ? time(stored.get("start"), now) : 0;
        long end = start + stored.optLong("length");
        episode.put("posted", live ? start : time(stored.get("posted"), now));
        if (live)
            episode.put("liveStartTime", start);
        episode.put("onAir", live && start <= now && now < end).put("hasLive", live && now < end)
                .put("hasAudio", stored.has("audio")).put("hasVideo", stored.has("video")).put("hasPdf", stored.has("pdf"));
        episode.remove("start");
        episode.remove("length");
        return episode;
    }

    /**
     * [days from today, hour, minute] in local time, or seconds from now.
     */
    private static long time(Object value, long now) throws JSONException
    {
        if (!(value instanceof JSONArray))
            return now + ((Number) value).longValue();
        JSONArray at = (JSONArray) value;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now * 1000);
        calendar.add(Calendar.DAY_OF_MONTH, at.getInt(0));
        calendar.set(Calendar.HOUR_OF_DAY, at.getInt(1));
        calendar.set(Calendar.MINUTE, at.getInt(2));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    // ---- requests ----

    private static boolean matches(String text, Map<String, List<String>> p)
    {
        return !p.containsKey("query") || text.toLowerCase().contains(p.get("query").get(0).toLowerCase());
    }

    private static JSONArray page(List<JSONObject> list, Map<String, List<String>> p) throws Failure
    {
        int page = p.containsKey("page") ? (int) number(p, "page") : 0;
        int from = Math.min(list.size(), page * PAGE_SIZE);
        return new JSONArray(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    private static List<String> values(Map<String, List<String>> p, String name) throws Failure
    {
        if (!p.containsKey(name))
            throw new Failure(400, API_UNKNOWN_ERROR, "missing parameter " + name);
        return p.get(name);
    }

    private static String value(Map<String, List<String>> p, String name) throws Failure
    {
        return values(p, name).get(0);
    }

    private static long number(Map<String, List<String>> p, String name) throws Failure
    {
        try
        {
            return Long.parseLong(value(p, name));
        }
        catch (NumberFormatException e)
        {
            throw new Failure(400, API_UNKNOWN_ERROR, "bad parameter " + name);
        }
    }

    /**
     * Query string and form body together; names like studioIds[] may repeat.
     */
    private static Map<String, List<String>> params(HttpExchange ex) throws IOException
    {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(read(ex.getRequestBody()), "UTF-8");
        Map<String, List<String>> p = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&"))
        {
            int i = pair.indexOf('=');
            if (i > 0)
                p.computeIfAbsent(URLDecoder.decode(pair.substring(0, i), "UTF-8"), k -> new ArrayList<>())
                        .add(URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    // ---- files ----

    private void file(HttpExchange ex) throws IOException
    {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(files, name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile())
        {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".xml") ? "application/rss+xml; charset=utf-8"
                : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "text/html; charset=utf-8";
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (type.contains("charset") || name.endsWith(".m3u8"))
            bytes = new String(bytes, "UTF-8").replace("{base}", base(ex)).getBytes("UTF-8");
        send(ex, 200, type, bytes);
    }

    private String base(HttpExchange ex)
    {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException
    {
        send(ex, status, type, body.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
