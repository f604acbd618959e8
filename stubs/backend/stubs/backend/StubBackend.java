// Stands in for ORF's radio backend servers (RadioApi, RabApi, PushApi, the message form, the live/on-demand streams, podcast files and images) for the app's runs and tests.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in backend. All hosts the app names (RadioApi, RabApi, PushApi, Constants.HOST) are pointed at
 * {@link #baseUrl()} by the system property "radio.backend"; the backend tells them apart by their paths.
 * Every answer is computed from backend.json (a classpath resource) and the clock.
 */
public final class StubBackend {

    /** A message-form post as received: its text fields and its files (file name to size in bytes). */
    public static final class ContactPost {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, Integer> files = new LinkedHashMap<>();
        public String userAgent;
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final int SAMPLE_RATE_INDEX = 8; // 16000 Hz: 1024 samples per frame = 64 ms
    private static final int FRAME_MS = 64;
    private static final int SEGMENT_FRAMES = 100; // HLS segments of 6.4 s
    /**
     * All AAC audio served here, the live HLS segments, the shoutcast stream and the loopstream
     * alike, is this one silent frame repeated, rather than programme audio.
     */
    private static final byte[] FRAME = silentAdtsFrame();
    private static final int MP3_FRAME_MS = 24; // MPEG-1 Layer III, 1152 samples at 48 kHz
    /**
     * Podcast episode files are this silent frame repeated for the episode's length from
     * backend.json, not recorded audio.
     */
    private static final byte[] MP3_FRAME = silentMp3Frame();

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final ZoneId zone = ZoneId.systemDefault();
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<ContactPost> contactPosts = new CopyOnWriteArrayList<>();
    private final Map<String, String> identifierByToken = new ConcurrentHashMap<>();
    private final Map<String, String> tokenByIdentifier = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

    private StubBackend(int port) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                StubBackend.class.getResourceAsStream("/backend.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the backend on 127.0.0.1 at the port (0: any free port). */
    public static StubBackend start(int port) throws IOException {
        return new StubBackend(port);
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.baseUrl());
    }

    /** "http://127.0.0.1:PORT/", the value for the system property "radio.backend". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request received, as "METHOD /path?query". */
    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    /** The posts the message form received, oldest first. */
    public List<ContactPost> contactPosts() {
        return Collections.unmodifiableList(contactPosts);
    }

    /** The push identifier handed out for a token, or null. */
    public String tokenIdentifier(String token) {
        return identifierByToken.get(token);
    }

    /** The token registered (or updated) for a push identifier, or null. */
    public String token(String tokenIdentifier) {
        return tokenByIdentifier.get(tokenIdentifier);
    }

    /** The ids of the push topics an identifier subscribed to. */
    public Set<String> subscriptions(String tokenIdentifier) {
        return Collections.unmodifiableSet(subscriptions.getOrDefault(tokenIdentifier, Collections.emptySet()));
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        ZonedDateTime now = ZonedDateTime.now(zone);
        Matcher m;
        try {
            if ((m = match("/[^/]+/api/json/current/(highlights|broadcasts|live|search)", path)) != null) {
                switch (m.group(1)) {
                    case "highlights": json(ex, highlights(now)); break;
                    case "broadcasts": json(ex, broadcastDays(now)); break;
                    case "live": json(ex, strip(day(now.toLocalDate(), now), false)); break;
                    default: json(ex, search(q.getOrDefault("q", ""), now));
                }
            } else if ((m = match("/[^/]+/api/json/current/broadcast/([^/]+)/(\\d+)", path)) != null) {
                Map<String, Object> broadcast = broadcast(m.group(1), m.group(2), now);
                if (broadcast == null) send(ex, 404, "text/plain", "no such broadcast"); else json(ex, broadcast);
            } else if ((m = match("/RadioAppBackend/api/v3/[^/]+/(config|liveRadioInfo|getpodcasts|trafficInfo|videonews)", path)) != null) {
                switch (m.group(1)) {
                    case "config": json(ex, config()); break;
                    case "liveRadioInfo": json(ex, map("coverImageUrl", image("live-" + onAir(now)))); break;
                    case "trafficInfo": json(ex, map("trafficItems", traffic(now))); break;
                    case "videonews": json(ex, videoNews(q.get("area"), now)); break;
                    default:
                        if (!q.containsKey("feedUrl")) json(ex, podcasts());
                        else {
                            Object detail = podcastDetail(q.get("feedUrl"));
                            if (detail == null) send(ex, 404, "text/plain", "no such feed"); else json(ex, detail);
                        }
                }
            } else if ((m = match("/Push.WebApi/api/(token|topic)/(\\w+)", path)) != null) {
                push(ex, m.group(2), q, now);
            } else if (path.endsWith("/oe3data.php/Contact.json") && ex.getRequestMethod().equals("POST")) {
                // The post is kept in memory for contactPosts() and answered with a plain OK;
                // nothing is passed on anywhere.
                contactPosts.add(contactPost(ex));
                send(ex, 200, "text/plain", "OK");
            } else if (path.equals("/stream/vbg/playlist.m3u8")) {
                send(ex, 200, "application/vnd.apple.mpegurl", livePlaylist(now));
            } else if (match("/stream/vbg/segment-(\\d+)\\.aac", path) != null) {
                // Any segment number gets the same 100 silent frames; the number is not checked
                // against the window the playlist lists.
                silence(ex, SEGMENT_FRAMES);
            } else if (path.equals("/stream/vbg.aac")) {
                shoutcast(ex);
            } else if (path.startsWith("/loopstream")) {
                loopstream(ex, q, now);
            } else if ((m = match("/podcasts/([^/]+)/(\\d+)\\.mp3", path)) != null) {
                JsonObject episode = episode(m.group(1), Integer.parseInt(m.group(2)));
                if (episode == null) send(ex, 404, "text/plain", "no such episode");
                else silence(ex, episode.get("seconds").getAsLong() * 1000 / MP3_FRAME_MS, MP3_FRAME, "audio/mpeg");
            } else if ((m = match("/images/([\\w.-]+)\\.png", path)) != null) {
                send(ex, 200, "image/png", png(m.group(1)));
            } else if ((m = match("/video/(\\w+)/(\\d{8})\\.html", path)) != null) {
                send(ex, 200, "text/html; charset=utf-8", videoPage(m.group(1), m.group(2)));
            } else if (path.endsWith("/Frontpage")) {
                send(ex, 200, "text/html; charset=utf-8", frontpage(now));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    // ---------------------------------------------------------------- RadioApi: the schedule laid on the clock

    /** The broadcasts of a day, items (those aired by now), streams and marks included. */
    private List<Map<String, Object>> day(LocalDate date, ZonedDateTime now) {
        // The schedule is generated from the templates in backend.json and the clock rather than a
        // real broadcast plan. Template choice depends only on the epoch day and the item's
        // position, so a date always yields the same broadcasts and items, of which only those
        // started by now are listed.
        int epochDay = (int) date.toEpochDay();
        int dayNo = Integer.parseInt(date.format(DAY));
        JsonArray programs = data.getAsJsonArray("programs");
        int[] next = {epochDay * 5, epochDay * 3, epochDay};
        int itemNo = 0;
        List<Map<String, Object>> broadcasts = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            JsonObject p = programs.get(i).getAsJsonObject();
            String key = str(p, "programKey");
            ZonedDateTime start = at(date, str(p, "start")), end = at(date, str(p, "end"));
            boolean aired = !start.isAfter(now);
            List<Map<String, Object>> items = new ArrayList<>();
            JsonArray pattern = p.getAsJsonArray("pattern");
            Deque<JsonElement> hourly = new ArrayDeque<>();
            int patternPos = 0;
            for (ZonedDateTime t = start; t.isBefore(end); itemNo++) {
                if (t.getMinute() == 0 && t.getSecond() == 0) data.getAsJsonArray("hourly").forEach(hourly::add);
                String type;
                JsonObject tpl;
                int songIndex = -1;
                if (!hourly.isEmpty()) {
                    tpl = hourly.poll().getAsJsonObject();
                    type = str(tpl, "type");
                } else {
                    type = pattern.get(patternPos++ % pattern.size()).getAsString();
                    String list = type.equals("M") ? "songs" : type.equals("NS") ? "sports" : "contributions";
                    int slot = type.equals("M") ? 0 : type.equals("NS") ? 2 : 1;
                    JsonArray templates = data.getAsJsonArray(list);
                    int index = Math.floorMod(next[slot]++, templates.size());
                    if (slot == 0) songIndex = index;
                    tpl = templates.get(index).getAsJsonObject();
                }
                long seconds = tpl.has("seconds") ? tpl.get("seconds").getAsLong() : tpl.get("minutes").getAsLong() * 60;
                ZonedDateTime itemEnd = min(min(t.plusSeconds(seconds), t.truncatedTo(ChronoUnit.HOURS).plusHours(1)), end);
                if (!t.isAfter(now)) {
                    String subtitle = type.equals("N") ? str(tpl, "subtitle") + " um " + t.format(DateTimeFormatter.ofPattern("HH:mm")) + " Uhr" : str(tpl, "subtitle");
                    items.add(map("id", epochDay * 10000 + itemNo, "broadcastDay", dayNo, "programKey", key,
                            "title", str(tpl, "title"), "subtitle", subtitle, "isOnDemand", true,
                            "startISO", iso(t), "endISO", iso(itemEnd), "niceTimeISO", iso(t), "selected", false,
                            "programTitle", str(data, "stationTitle"),
                            "images", songIndex < 0 ? null : List.of(img("cover", str(tpl, "title"), "cover-" + songIndex)),
                            "type", type, "interpreter", str(tpl, "interpreter"),
                            "duration", (int) ChronoUnit.MILLIS.between(t, itemEnd)));
                }
                t = itemEnd;
            }
            String loopStreamId = dayNo + "_" + key;
            broadcasts.add(map("id", epochDay * 100 + i, "broadcastDay", dayNo, "programKey", key,
                    "title", str(p, "title"), "subtitle", str(p, "subtitle"), "description", str(p, "description"),
                    "isOnDemand", aired, "startISO", iso(start), "endISO", iso(end), "niceTimeISO", iso(start),
                    "selected", false, "programTitle", str(data, "stationTitle"),
                    "images", List.of(img("imgmod", str(p, "moderator"), "moderator-" + key), img("broadcast", str(p, "title"), "program-" + key)),
                    "items", items,
                    "streams", aired ? List.of(map("alias", str(data, "station"), "title", str(p, "title"), "loopStreamId", loopStreamId,
                            "startISO", iso(start), "endISO", iso(end))) : List.of(),
                    "marks", aired ? List.of(map("type", "in", "timestampISO", iso(start), "timestampOffset", 0),
                            map("type", "out", "timestampISO", iso(end), "timestampOffset", (int) ChronoUnit.MILLIS.between(start, end))) : List.of(),
                    "moderator", str(p, "moderator"), "state", !aired ? "S" : end.isAfter(now) ? "P" : "C"));
        }
        return broadcasts;
    }

    private List<LocalDate> archiveDays(ZonedDateTime now) {
        List<LocalDate> days = new ArrayList<>();
        for (int back = data.get("days").getAsInt() - 1; back >= 0; back--) days.add(now.toLocalDate().minusDays(back));
        return days;
    }

    private List<Object> broadcastDays(ZonedDateTime now) {
        List<Object> days = new ArrayList<>();
        for (LocalDate date : archiveDays(now)) {
            days.add(map("dateISO", iso(date.atStartOfDay(zone)), "day", Integer.parseInt(date.format(DAY)),
                    "broadcasts", strip(day(date, now), true)));
        }
        return days;
    }

    private Map<String, Object> broadcast(String programKey, String broadcastDay, ZonedDateTime now) {
        LocalDate date = LocalDate.parse(broadcastDay, DAY);
        if (!archiveDays(now).contains(date)) return null;
        for (Map<String, Object> broadcast : day(date, now)) {
            if (broadcast.get("programKey").equals(programKey)) return broadcast;
        }
        return null;
    }

    /** Copies of the broadcasts without their items (lists) or with them (live). */
    private static List<Map<String, Object>> strip(List<Map<String, Object>> broadcasts, boolean withoutDetails) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> broadcast : broadcasts) {
            Map<String, Object> copy = new LinkedHashMap<>(broadcast);
            if (withoutDetails) {
                copy.remove("items");
                copy.remove("streams");
                copy.remove("marks");
            }
            result.add(copy);
        }
        return result;
    }

    private String onAir(ZonedDateTime now) {
        for (Map<String, Object> broadcast : day(now.toLocalDate(), now)) {
            if (!ZonedDateTime.parse((String) broadcast.get("endISO"), ISO).isAfter(now)) continue;
            return (String) broadcast.get("programKey");
        }
        return "";
    }

    private List<Object> highlights(ZonedDateTime now) {
        List<Object> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("highlights")) {
            JsonObject h = e.getAsJsonObject();
            LocalDate date = now.toLocalDate().minusDays(h.get("daysAgo").getAsInt());
            Map<String, Object> broadcast = broadcast(str(h, "programKey"), date.format(DAY), now);
            if (broadcast == null || !(Boolean) broadcast.get("isOnDemand")) continue;
            Map<?, ?> featured = broadcast;
            for (Object item : (List<?>) broadcast.get("items")) {
                if ("B".equals(((Map<?, ?>) item).get("type"))) {
                    featured = (Map<?, ?>) item;
                    break;
                }
            }
            ZonedDateTime start = ZonedDateTime.parse((String) broadcast.get("startISO"), ISO);
            result.add(map("entity", featured == broadcast ? "Broadcast" : "BroadcastItem", "id", featured.get("id"),
                    "title", featured.get("title"), "text", featured.get("subtitle"),
                    "programKey", broadcast.get("programKey"), "broadcastDay", broadcast.get("broadcastDay"),
                    "target", baseUrl() + str(data, "station") + "/api/json/current/broadcast/" + broadcast.get("programKey") + "/" + broadcast.get("broadcastDay"),
                    "expiryISO", iso(start.plusDays(data.get("days").getAsInt())),
                    "images", List.of(img("highlight", (String) featured.get("title"), "program-" + broadcast.get("programKey")))));
        }
        return result;
    }

    private Map<String, Object> search(String query, ZonedDateTime now) {
        String needle = query.toLowerCase();
        List<Object> hits = new ArrayList<>();
        List<LocalDate> days = archiveDays(now);
        Collections.reverse(days);
        for (LocalDate date : days) {
            List<Map<String, Object>> broadcasts = day(date, now);
            Collections.reverse(broadcasts);
            for (Map<String, Object> broadcast : broadcasts) {
                Map<String, Object> plain = strip(List.of(broadcast), true).get(0);
                List<?> items = new ArrayList<>((List<?>) broadcast.get("items"));
                Collections.reverse(items);
                for (Object o : items) {
                    @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) o;
                    String title = (String) item.get("title"), interpreter = (String) item.get("interpreter");
                    if (!contains(title, needle) && !contains(interpreter, needle)) continue;
                    hits.add(hit("BroadcastItem", item, plain, query));
                }
                if (contains((String) broadcast.get("title"), needle) || contains((String) broadcast.get("description"), needle)) {
                    hits.add(hit("Broadcast", plain, null, query));
                }
            }
        }
        int total = hits.size();
        List<Object> page = new ArrayList<>(hits.subList(0, Math.min(50, total)));
        return map("length", page.size(), "total", total, "hits", page);
    }

    private Map<String, Object> hit(String entity, Map<String, Object> o, Map<String, Object> broadcast, String query) {
        Object key = o.get("programKey"), day = o.get("broadcastDay");
        Map<String, Object> d = map("href", baseUrl() + str(data, "station") + "/api/json/current/broadcast/" + key + "/" + day,
                "station", str(data, "station"), "entity", entity, "id", o.get("id"), "broadcastDay", day,
                "programKey", key, "program", key, "title", o.get("title"), "type", o.get("type"),
                "subtitle", o.get("subtitle"), "isOnDemand", o.get("isOnDemand"), "isGeoProtected", false,
                "startISO", o.get("startISO"), "endISO", o.get("endISO"), "state", o.get("state"), "description", o.get("description"),
                "interpreter", o.get("interpreter"), "broadcast", broadcast);
        String title = (String) o.get("title");
        String described = (String) (o.get("interpreter") != null ? o.get("interpreter") : o.get("description"));
        return map("data", d, "highlights", map(
                "title", contains(title, query.toLowerCase()) ? List.of(emphasize(title, query)) : null,
                "description", contains(described, query.toLowerCase()) ? List.of(emphasize(described, query)) : null));
    }

    private static boolean contains(String text, String needle) {
        return text != null && !needle.isEmpty() && text.toLowerCase().contains(needle);
    }

    private static String emphasize(String text, String query) {
        return text.replaceAll("(?i)(" + Pattern.quote(query) + ")", "<em>$1</em>");
    }

    // ---------------------------------------------------------------- RabApi

    private Map<String, Object> config() {
        JsonObject v = data.getAsJsonObject("minVersion");
        return map("minVersion", map("minimumVersionCode", v.get("minimumVersionCode").getAsInt(), "updateMessage", str(v, "updateMessage")),
                "audioStreamServer", baseUrl() + "stream/vbg/playlist.m3u8",
                "onDemandAudioStreamServer", baseUrl() + "loopstream/",
                "shoutcastAudioStreamServer", baseUrl() + "stream/vbg.aac");
    }

    private List<Object> podcasts() {
        List<Object> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("podcasts")) {
            JsonObject p = e.getAsJsonObject();
            result.add(map("title", str(p, "title"), "text", str(p, "text"), "info", str(p, "info"), "image", podcastImage(p),
                    "feeds", List.of(map("url", feedUrl(p), "kind", "xml"), map("url", str(p, "spotify"), "kind", "Spotify"))));
        }
        return result;
    }

    private Object podcastDetail(String feedUrl) {
        for (JsonElement e : data.getAsJsonArray("podcasts")) {
            JsonObject p = e.getAsJsonObject();
            if (!feedUrl.endsWith("/podcasts/" + str(p, "slug") + ".xml")) continue;
            List<Object> episodes = new ArrayList<>();
            JsonArray list = p.getAsJsonArray("episodes");
            for (int n = 0; n < list.size(); n++) {
                JsonObject episode = list.get(n).getAsJsonObject();
                long seconds = episode.get("seconds").getAsLong();
                episodes.add(map("podcastTitle", str(p, "title"), "imageUrl", image("podcast-" + str(p, "slug")),
                        "url", baseUrl() + "podcasts/" + str(p, "slug") + "/" + n + ".mp3", "title", str(episode, "title"),
                        "duration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60),
                        "isPlaying", false, "isPaused", false, "currentPosition", 0));
            }
            return map("title", str(p, "title"), "text", str(p, "text"), "info", str(p, "info"), "image", podcastImage(p), "episodes", episodes);
        }
        return null;
    }

    private JsonObject episode(String slug, int n) {
        for (JsonElement e : data.getAsJsonArray("podcasts")) {
            JsonArray list = e.getAsJsonObject().getAsJsonArray("episodes");
            if (str(e.getAsJsonObject(), "slug").equals(slug) && n < list.size()) return list.get(n).getAsJsonObject();
        }
        return null;
    }

    private String feedUrl(JsonObject podcast) {
        return baseUrl() + "podcasts/" + str(podcast, "slug") + ".xml";
    }

    private Map<String, Object> podcastImage(JsonObject podcast) {
        return map("alttext", str(podcast, "title"), "copyright", "ORF", "src", image("podcast-" + str(podcast, "slug")), "height", 64, "width", 64);
    }

    /** The traffic reports valid at this hour, the latest one as headline. */
    private List<Object> traffic(ZonedDateTime now) {
        List<JsonObject> valid = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("traffic")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("fromHour").getAsInt() <= now.getHour() && now.getHour() < t.get("toHour").getAsInt()) valid.add(t);
        }
        valid.sort((a, b) -> b.get("fromHour").getAsInt() - a.get("fromHour").getAsInt());
        List<Object> result = new ArrayList<>();
        for (JsonObject t : valid) {
            result.add(map("id", t.get("id").getAsInt(), "district", str(t, "district"), "text", str(t, "text"),
                    "street", str(t, "street"), "eventCode", t.get("eventCode").getAsInt(),
                    "eventImage", image("event-" + t.get("eventCode").getAsInt()),
                    "coordinates", gson.fromJson(t.get("coordinates"), List.class), "isHeadline", result.isEmpty()));
        }
        return result;
    }

    /** The area's show of each archive day that has been broadcast by now, newest first. */
    private List<Object> videoNews(String area, ZonedDateTime now) {
        JsonObject video = data.getAsJsonObject("videoNews");
        String name = area == null || area.isEmpty() ? str(video, "defaultArea") : area;
        List<Object> result = new ArrayList<>();
        if (!video.getAsJsonObject("areas").has(name)) return result;
        JsonObject show = video.getAsJsonObject("areas").getAsJsonObject(name);
        List<LocalDate> days = archiveDays(now);
        Collections.reverse(days);
        for (LocalDate date : days) {
            ZonedDateTime aired = ZonedDateTime.of(date.atTime(show.get("hour").getAsInt(), show.get("minute").getAsInt()), zone);
            if (aired.isAfter(now)) continue;
            String title = str(show, "title") + " vom " + date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            result.add(map("title", title, "date", iso(aired),
                    "image", map("alttext", title, "copyright", "ORF", "src", image("video-" + name + "-" + date.format(DAY)), "height", 36, "width", 64),
                    "videoUrl", baseUrl() + "video/" + name + "/" + date.format(DAY) + ".html"));
        }
        return result;
    }

    private String videoPage(String area, String day) {
        JsonObject show = data.getAsJsonObject("videoNews").getAsJsonObject("areas").getAsJsonObject(area);
        String title = (show == null ? area : str(show, "title")) + " vom " + LocalDate.parse(day, DAY).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + "<video controls poster=\"" + image("video-" + area + "-" + day) + "\"></video></body></html>";
    }

    private String frontpage(ZonedDateTime now) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(str(data, "stationTitle")).append("</title></head><body><h1>").append(str(data, "stationTitle")).append("</h1><ul>");
        for (Map<String, Object> broadcast : day(now.toLocalDate(), now)) {
            html.append("<li>").append(((String) broadcast.get("startISO")).substring(11, 16)).append(" ").append(broadcast.get("title")).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    // ---------------------------------------------------------------- PushApi

    private void push(HttpExchange ex, String call, Map<String, String> q, ZonedDateTime now) throws IOException {
        String identifier = q.getOrDefault("tokenIdentifier", "");
        switch (call) {
            case "registerToken": {
                String token = q.getOrDefault("token", "");
                // Identifiers are random UUIDs made on a token's first registration and held in
                // memory only, so they are gone once this process ends; registering the same token
                // again returns the same identifier.
                String id = identifierByToken.computeIfAbsent(token, t -> UUID.randomUUID().toString());
                tokenByIdentifier.put(id, token);
                json(ex, map("tokenIdentifier", id));
                return;
            }
            case "updateToken":
                tokenByIdentifier.put(identifier, q.getOrDefault("token", ""));
                identifierByToken.put(q.getOrDefault("token", ""), identifier);
                send(ex, 200, "application/json", "");
                return;
            case "GetTopicsForApplication": {
                List<Object> topics = new ArrayList<>();
                for (JsonElement e : applicationTopics(q.get("applicationName"))) topics.add(topic(e.getAsJsonObject(), null, identifier));
                json(ex, topics);
                return;
            }
            case "subscribeTopic":
            case "unsubscribeTopic": {
                JsonObject topic = findTopic(q.getOrDefault("topicIdOrKey", ""));
                if (topic == null) {
                    send(ex, 404, "text/plain", "no such topic");
                    return;
                }
                Set<String> set = subscriptions.computeIfAbsent(identifier, i -> ConcurrentHashMap.newKeySet());
                if (call.equals("subscribeTopic")) set.add(str(topic, "id")); else set.remove(str(topic, "id"));
                send(ex, 200, "application/json", "");
                return;
            }
            case "getLastReceivedNotifications":
                json(ex, lastNotifications(identifier, now));
                return;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    private JsonArray applicationTopics(String applicationName) {
        JsonObject applications = data.getAsJsonObject("push").getAsJsonObject("applications");
        return applicationName != null && applications.has(applicationName) ? applications.getAsJsonArray(applicationName) : new JsonArray();
    }

    private Map<String, Object> topic(JsonObject t, String parentId, String identifier) {
        List<Object> children = new ArrayList<>();
        if (t.has("children")) for (JsonElement c : t.getAsJsonArray("children")) children.add(topic(c.getAsJsonObject(), str(t, "id"), identifier));
        return map("id", str(t, "id"), "key", str(t, "key"), "name", str(t, "name"), "description", str(t, "description"),
                "isSubscribed", children.isEmpty() ? subscriptions(identifier).contains(str(t, "id")) : null,
                "parentTopicId", parentId, "childTopics", children);
    }

    private JsonObject findTopic(String idOrKey) {
        for (JsonArray topics : allTopicLists()) {
            for (JsonElement e : topics) {
                JsonObject t = e.getAsJsonObject();
                if (str(t, "id").equals(idOrKey) || str(t, "key").equals(idOrKey)) return t;
            }
        }
        return null;
    }

    private List<JsonArray> allTopicLists() {
        List<JsonArray> lists = new ArrayList<>();
        for (Map.Entry<String, JsonElement> app : data.getAsJsonObject("push").getAsJsonObject("applications").entrySet()) {
            lists.add(app.getValue().getAsJsonArray());
            for (JsonElement e : app.getValue().getAsJsonArray()) {
                if (e.getAsJsonObject().has("children")) lists.add(e.getAsJsonObject().getAsJsonArray("children"));
            }
        }
        return lists;
    }

    /** The messages sent in the last days to the topics the identifier subscribed to (a group counts for its children), newest first. */
    private List<Object> lastNotifications(String identifier, ZonedDateTime now) {
        Set<String> subscribed = subscriptions(identifier);
        List<Map<String, Object>> messages = new ArrayList<>();
        for (JsonArray topics : allTopicLists()) {
            for (JsonElement e : topics) {
                JsonObject t = e.getAsJsonObject();
                String parent = parentId(t);
                if (!t.has("messages") || !subscribed.contains(str(t, "id")) && (parent == null || !subscribed.contains(parent))) continue;
                JsonArray templates = t.getAsJsonArray("messages");
                // Nothing is ever pushed to a device; this list is built on each request from the
                // topic's message templates, one per template at its hour on each of the last
                // daysBack days, skipping any not yet due.
                for (int back = 0; back < data.getAsJsonObject("push").get("daysBack").getAsInt(); back++) {
                    LocalDate date = now.toLocalDate().minusDays(back);
                    for (int i = 0; i < templates.size(); i++) {
                        JsonObject m = templates.get(i).getAsJsonObject();
                        ZonedDateTime sent = ZonedDateTime.of(date.atTime(m.get("hour").getAsInt(), 0), zone);
                        if (sent.isAfter(now)) continue;
                        messages.add(map("id", str(t, "id") + "-" + date.format(DAY) + "-" + i, "creationDate", iso(sent),
                                "utcDateTimeToSend", sent.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                                "title", str(m, "title"), "content", str(m, "content"), "imageUrl", image("push-" + str(t, "key")),
                                "urlName", str(m, "urlName"), "url", m.has("path") ? baseUrl() + str(m, "path") : null,
                                "topicKey", str(t, "key")));
                    }
                }
            }
        }
        messages.sort((a, b) -> ((String) b.get("utcDateTimeToSend")).compareTo((String) a.get("utcDateTimeToSend")));
        return new ArrayList<>(messages);
    }

    private String parentId(JsonObject child) {
        for (JsonArray topics : allTopicLists()) {
            for (JsonElement e : topics) {
                JsonObject t = e.getAsJsonObject();
                if (t.has("children") && t.getAsJsonArray("children").contains(child)) return str(t, "id");
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- message form

    private static ContactPost contactPost(HttpExchange ex) throws IOException {
        ContactPost post = new ContactPost();
        post.userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!boundary.find()) return post;
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) post.files.put(file.group(1), content.length());
            else if (name.find()) post.fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return post;
    }

    // ---------------------------------------------------------------- audio

    /**
     * One ADTS frame of AAC-LC silence, mono, 16 kHz: a 7-byte ADTS header (no CRC) and a raw data block holding
     * a single channel element with max_sfb = 0 (no spectral data) followed by the END element.
     */
    private static byte[] silentAdtsFrame() {
        byte[] raw = {0x01, 0x40, 0x20, 0x07}; // SCE tag 0, global_gain 160, long window, max_sfb 0, no tools; END
        int length = 7 + raw.length, profile = 1 /* AAC LC - 1 */, channels = 1;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1; // sync word, MPEG-4, layer 0, no CRC
        frame[2] = (byte) ((profile << 6) | (SAMPLE_RATE_INDEX << 2) | (channels >> 2));
        frame[3] = (byte) (((channels & 3) << 6) | (length >> 11));
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F); // buffer fullness 0x7FF (variable)
        frame[6] = (byte) 0xFC; // one raw data block
        System.arraycopy(raw, 0, frame, 7, raw.length);
        return frame;
    }

    /**
     * One MPEG-1 Layer III frame of silence (the podcast files, MP3 as ORF's are): 128 kbit/s, 48 kHz, mono, no CRC,
     * 384 bytes, its side information and main data all zero.
     */
    private static byte[] silentMp3Frame() {
        byte[] frame = new byte[144 * 128000 / 48000];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // sync word, MPEG-1, layer III, no CRC
        frame[2] = (byte) 0x94; // 128 kbit/s, 48 kHz, no padding
        frame[3] = (byte) 0xC0; // mono
        return frame;
    }

    private static void silence(HttpExchange ex, long frames) throws IOException {
        silence(ex, frames, FRAME, "audio/aac");
    }

    /** A finite file of silent frames, with byte ranges. */
    private static void silence(HttpExchange ex, long frames, byte[] frame, String contentType) throws IOException {
        long total = frames * frame.length, from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start of a Range header is read; an end value is ignored and everything from
        // the start to the end of the file is sent.
        if (range != null && range.startsWith("bytes=")) from = Math.min(total, Long.parseLong(range.substring(6, range.indexOf('-'))));
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, total == from ? -1 : total - from);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] buffer = new byte[frame.length * 512];
            for (long pos = from; pos < total; ) {
                int n = (int) Math.min(buffer.length, total - pos);
                for (int i = 0; i < n; i++) buffer[i] = frame[(int) ((pos + i) % frame.length)];
                out.write(buffer, 0, n);
                pos += n;
            }
        }
    }

    /** The live HLS playlist: the last five complete 6.4 s segments on the wall clock. */
    private static String livePlaylist(ZonedDateTime now) {
        long segmentMs = (long) SEGMENT_FRAMES * FRAME_MS;
        long last = now.toInstant().toEpochMilli() / segmentMs - 1, first = last - 4;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        m3u8.append("#EXT-X-PROGRAM-DATE-TIME:").append(java.time.Instant.ofEpochMilli(first * segmentMs)).append("\n");
        for (long n = first; n <= last; n++) m3u8.append("#EXTINF:").append(segmentMs / 1000.0).append(",\nsegment-").append(n).append(".aac\n");
        return m3u8.toString();
    }

    /** The shoutcast stream: endless silence, a 10 s burst and then in real time, until the client leaves. */
    private static void shoutcast(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/aac");
        ex.getResponseHeaders().set("icy-name", "Radio Vorarlberg");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (long n = 0; !Thread.currentThread().isInterrupted(); n++) {
                out.write(FRAME);
                if (n > 10_000 / FRAME_MS) {
                    out.flush();
                    Thread.sleep(FRAME_MS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The on-demand loopstream: the broadcast's recording (up to now) from offset (ms) on. */
    private void loopstream(HttpExchange ex, Map<String, String> q, ZonedDateTime now) throws IOException {
        Matcher id = Pattern.compile("(\\d{8})_(.+)").matcher(q.getOrDefault("id", ""));
        JsonObject program = null;
        if (id.matches()) {
            for (JsonElement e : data.getAsJsonArray("programs")) {
                if (str(e.getAsJsonObject(), "programKey").equals(id.group(2))) program = e.getAsJsonObject();
            }
        }
        LocalDate date = program == null ? null : LocalDate.parse(id.group(1), DAY);
        if (program == null || at(date, str(program, "start")).isAfter(now)) {
            send(ex, 404, "text/plain", "no such stream");
            return;
        }
        ZonedDateTime start = at(date, str(program, "start")), end = min(at(date, str(program, "end")), now);
        long ms = ChronoUnit.MILLIS.between(start, end) - Long.parseLong(q.getOrDefault("offset", "0"));
        // The offset only shortens the file of silence rather than seeking in a recording, and a
        // broadcast still on air ends at now.
        silence(ex, Math.max(0, ms) / FRAME_MS);
    }

    // ---------------------------------------------------------------- images

    /** A small PNG, its colour taken from its name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Every image is a generated 64x64 checkerboard whose colour comes from the name's hash,
        // not a real picture, and any name under /images/ answers with one.
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? rgb : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String image(String name) {
        return baseUrl() + "images/" + name + ".png";
    }

    private Map<String, Object> img(String category, String text, String name) {
        return map("category", category, "copyright", "ORF", "versions", List.of(map("width", 64, "hashCode", 0, "path", image(name))),
                "text", text, "hashCode", 0, "alt", text);
    }

    // ---------------------------------------------------------------- helpers

    private ZonedDateTime at(LocalDate date, String hhmm) {
        String[] parts = hhmm.split(":");
        LocalDateTime time = date.atStartOfDay().plusHours(Integer.parseInt(parts[0])).plusMinutes(Integer.parseInt(parts[1]));
        return ZonedDateTime.of(time, zone);
    }

    private static ZonedDateTime min(ZonedDateTime a, ZonedDateTime b) {
        return a.isBefore(b) ? a : b;
    }

    private static String iso(ZonedDateTime time) {
        return time.format(ISO);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        send(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
