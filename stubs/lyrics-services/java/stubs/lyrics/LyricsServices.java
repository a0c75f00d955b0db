/*
 * A plain stand-in for the NetEase Cloud Music, QQ Music and LRCLIB web APIs, written for this
 * project. It listens on 127.0.0.1 only and answers the endpoints that NeteaseSource,
 * QqMusicSource and LrclibSource call, from the made-up songs of /lyrics-services/catalog.json:
 * search by keywords, title and artist, LRCLIB's exact get, and lyric lookup by id, with LRC,
 * translations, NetEase yrc and QQ QRC word timing built from the catalog's timed lines. The
 * module is pointed at it by the JVM property zaldalor.source.origin. main takes an optional port
 * (none or 0 for an ephemeral one) and prints the origin.
 */
package stubs.lyrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LyricsServices implements AutoCloseable {
    private static final List<String> SERVICES = List.of("netease", "qqmusic", "lrclib");

    /** One recording as one service lists it: the catalog entry and that service's listing. */
    private record Track(JSONObject recording, JSONObject listing) {
        long id() { return listing.optLong("id"); }
        String title() { return listing.optString("title", recording.optString("title")); }
        String album() { return listing.optString("album", recording.optString("album")); }
        long durationMs() { return listing.optLong("durationMs"); }
        boolean words() { return listing.optString("timing").equals("words"); }
        boolean translated() { return listing.optBoolean("translation"); }
        boolean instrumental() { return recording.optBoolean("instrumental"); }
        JSONArray lines() { return recording.optJSONArray("lines"); }

        List<String> artists() {
            JSONArray names = listing.has("artists")
                    ? listing.optJSONArray("artists") : recording.optJSONArray("artists");
            List<String> result = new ArrayList<>();
            for (int index = 0; index < names.length(); index++) result.add(names.optString(index));
            return result;
        }
    }

    private record Reply(int status, String type, String body) {}

    private final Map<String, List<Track>> tracks = new HashMap<>();
    private final HttpServer server;

    private LyricsServices(JSONArray recordings, HttpServer server) {
        this.server = server;
        for (String service : SERVICES) {
            List<Track> carried = new ArrayList<>();
            for (int index = 0; index < recordings.length(); index++) {
                JSONObject recording = recordings.optJSONObject(index);
                if (recording.has(service)) {
                    carried.add(new Track(recording, recording.optJSONObject(service)));
                }
            }
            tracks.put(service, carried);
        }
    }

    /** Loads the catalog and listens on 127.0.0.1 at the port, or an ephemeral one for 0. */
    public static LyricsServices start(int port) throws IOException {
        JSONArray recordings;
        try (InputStream input = LyricsServices.class.getResourceAsStream(
                "/lyrics-services/catalog.json")) {
            recordings = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("recordings");
        } catch (JSONException error) {
            throw new IOException("catalog.json is not valid", error);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LyricsServices services = new LyricsServices(recordings, server);
        server.createContext("/", services::handle);
        server.start();
        return services;
    }

    /** The value for zaldalor.source.origin, such as http://127.0.0.1:8181. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        // The server's non-daemon dispatcher thread keeps the JVM running after main returns.
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).origin());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The query string and a POST form body are read alike.
        Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
        form.putAll(form(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)));
        Reply reply;
        try {
            reply = switch (exchange.getRequestURI().getPath()) {
                case "/api/get" -> lrclibGet(form);
                case "/api/search" -> lrclibSearch(form);
                case "/api/cloudsearch/pc" -> neteaseSearch(form);
                case "/api/song/lyric/v1" -> neteaseLyric(form);
                case "/soso/fcgi-bin/client_search_cp" -> qqSearch(form);
                case "/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> qqLyric(form);
                case "/qqmusic/fcgi-bin/lyric_download.fcg" -> qqQrc(form);
                default -> new Reply(404, "text/plain", "Not Found");
            };
        } catch (JSONException error) {
            throw new IOException(error);
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private Reply lrclibGet(Map<String, String> form) throws JSONException {
        // All given fields must fit: title, artist and album compare by their words, the duration
        // within 2 s.
        for (Track track : tracks.get("lrclib")) {
            String album = form.get("album_name");
            String duration = form.get("duration");
            if (same(form.get("track_name"), track.title())
                    && same(form.get("artist_name"), String.join(" ", track.artists()))
                    && (album == null || same(album, track.album()))
                    && (duration == null || Math.abs(Double.parseDouble(duration) * 1_000
                            - track.durationMs()) <= 2_000)) {
                return json(lrclib(track));
            }
        }
        return new Reply(404, "application/json", new JSONObject().put("code", 404)
                .put("name", "TrackNotFound").put("message", "Failed to find specified track")
                .toString());
    }

    private Reply lrclibSearch(Map<String, String> form) throws JSONException {
        // album_name is never read here, so it narrows nothing, whereas LRCLIB's search also
        // accepts album_name as a filter; only q (or track_name) and artist_name shape the result.
        String keywords = form.getOrDefault("q", form.getOrDefault("track_name", ""));
        Set<String> artist = words(form.getOrDefault("artist_name", ""));
        JSONArray items = new JSONArray();
        for (Track track : search("lrclib", keywords)) {
            if (words(String.join(" ", track.artists())).containsAll(artist)) {
                items.put(lrclib(track));
            }
        }
        return json(items);
    }

    private static JSONObject lrclib(Track track) throws JSONException {
        boolean lyrics = !track.instrumental();
        return new JSONObject().put("id", track.id()).put("name", track.title())
                .put("trackName", track.title())
                .put("artistName", String.join(" & ", track.artists()))
                .put("albumName", track.album()).put("duration", track.durationMs() / 1_000.0)
                .put("instrumental", track.instrumental())
                .put("plainLyrics", lyrics ? plain(track.lines()) : JSONObject.NULL)
                .put("syncedLyrics", lyrics ? lrc(track.lines(), 1) : JSONObject.NULL);
    }

    private Reply neteaseSearch(Map<String, String> form) throws JSONException {
        // The type and offset fields are ignored: every request gets songs from the first hit on,
        // whereas NetEase's cloudsearch picks the kind of result by type and pages with offset.
        List<Track> hits = search("netease", form.getOrDefault("s", ""));
        JSONArray songs = new JSONArray();
        for (Track track : hits.subList(0, Math.min(hits.size(), limit(form, "limit")))) {
            JSONArray artists = new JSONArray();
            for (String name : track.artists()) artists.put(new JSONObject().put("name", name));
            songs.put(new JSONObject().put("id", track.id()).put("name", track.title())
                    .put("ar", artists).put("al", new JSONObject().put("name", track.album()))
                    .put("dt", track.durationMs()));
        }
        JSONObject result = new JSONObject().put("songCount", hits.size());
        // With no hits the service leaves the songs list out.
        if (!hits.isEmpty()) result.put("songs", songs);
        return json(new JSONObject().put("result", result).put("code", 200));
    }

    private Reply neteaseLyric(Map<String, String> form) throws JSONException {
        Track track = find("netease", form.get("id"));
        // An unknown id gets an error code, which the source rejects.
        if (track == null) {
            return json(new JSONObject().put("msg", "歌曲不存在").put("code", 404));
        }
        JSONObject body = new JSONObject().put("code", 200);
        if (track.instrumental()) return json(body.put("nolyric", true));
        // Like the service, the lyrics open with a credit line in JSON that is not a lyric.
        String credit = new JSONObject().put("t", 0).put("c", new JSONArray()
                .put(new JSONObject().put("tx", "作词: "))
                .put(new JSONObject().put("tx", String.join("/", track.artists())))) + "\n";
        body.put("lrc", new JSONObject().put("lyric", credit + lrc(track.lines(), 1)));
        if (track.words()) {
            body.put("yrc", new JSONObject().put("lyric", credit + timed(track.lines(), true)));
        }
        if (track.translated()) {
            JSONObject translation = new JSONObject().put("lyric", lrc(track.lines(), 2));
            body.put("tlyric", translation);
            if (track.words()) body.put("ytlrc", translation);
        }
        return json(body);
    }

    private Reply qqSearch(Map<String, String> form) throws JSONException {
        // The page field p is ignored, so results always start at the first hit and curpage below
        // is fixed at 1, while QQ Music's search pages with p.
        List<Track> hits = search("qqmusic", form.getOrDefault("w", ""));
        JSONArray list = new JSONArray();
        for (Track track : hits.subList(0, Math.min(hits.size(), limit(form, "n")))) {
            JSONArray singers = new JSONArray();
            for (String name : track.artists()) singers.put(new JSONObject().put("name", name));
            list.put(new JSONObject().put("songid", track.id()).put("songname", track.title())
                    .put("singer", singers).put("albumname", track.album())
                    .put("interval", track.durationMs() / 1_000));
        }
        return json(new JSONObject().put("code", 0).put("subcode", 0).put("message", "")
                .put("data", new JSONObject().put("keyword", form.getOrDefault("w", ""))
                        .put("song", new JSONObject().put("curpage", 1)
                                .put("curnum", list.length()).put("totalnum", hits.size())
                                .put("list", list))));
    }

    private Reply qqLyric(Map<String, String> form) throws JSONException {
        Track track = find("qqmusic", form.get("musicid"));
        // -1901 is the service's answer for a song it has no lyrics for.
        if (track == null) {
            return json(new JSONObject().put("retcode", -1901).put("code", -1901)
                    .put("subcode", -1901));
        }
        return json(new JSONObject().put("retcode", 0).put("code", 0).put("subcode", 0)
                .put("lyric", base64(header(track) + lrc(track.lines(), 1)))
                .put("trans", track.translated() ? base64(lrc(track.lines(), 2)) : ""));
    }

    private Reply qqQrc(Map<String, String> form) throws JSONException {
        Track track = find("qqmusic", form.get("musicid"));
        if (track == null) return xml("<lyric>\n<result>-1</result>\n</lyric>\n");
        // Songs without word timing answer empty fields. content decrypts to XML whose
        // LyricContent attribute holds the QRC lines; contentts decrypts to the translation's LRC.
        String content = "";
        String translation = "";
        if (track.words()) {
            content = QrcEncoder.encrypt("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<QrcInfos>\n<QrcHeadInfo SaveTime=\"0\" Version=\"100\"/>\n"
                    + "<LyricInfo LyricCount=\"1\">\n"
                    + "<Lyric_1 LyricType=\"1\" LyricContent=\""
                    + attribute(header(track) + timed(track.lines(), false))
                    + "\"/>\n</LyricInfo>\n</QrcInfos>\n");
            if (track.translated()) translation = QrcEncoder.encrypt(lrc(track.lines(), 2));
        }
        return xml("<lyric>\n<result>0</result>\n<content><![CDATA[" + content
                + "]]></content>\n<contentts><![CDATA[" + translation
                + "]]></contentts>\n</lyric>\n");
    }

    /**
     * Tracks whose title, artists and album hold every keyword, or whose title words all appear
     * among the keywords; more keywords matched rank first, then catalog order.
     */
    private List<Track> search(String service, String keywords) {
        // Matching here is by whole lowercase words only, so a partial or misspelled keyword finds
        // nothing, unlike the real services' searches, which also return looser matches ranked by
        // relevance.
        Set<String> wanted = words(keywords);
        List<Track> hits = new ArrayList<>();
        if (wanted.isEmpty()) return hits;
        for (Track track : tracks.get(service)) {
            if (words(text(track)).containsAll(wanted)
                    || wanted.containsAll(words(track.title()))) {
                hits.add(track);
            }
        }
        hits.sort(Comparator.comparingLong(track -> -wanted.stream()
                .filter(words(text(track))::contains).count()));
        return hits;
    }

    private static String text(Track track) {
        return track.title() + " " + String.join(" ", track.artists()) + " " + track.album();
    }

    private Track find(String service, String id) {
        for (Track track : tracks.get(service)) {
            if (Long.toString(track.id()).equals(id)) return track;
        }
        return null;
    }

    /** Lowercase words: runs of letters and digits. */
    private static Set<String> words(String text) {
        Set<String> result = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) result.add(word);
        }
        return result;
    }

    private static boolean same(String wanted, String actual) {
        return wanted != null && List.copyOf(words(wanted)).equals(List.copyOf(words(actual)));
    }

    private static int limit(Map<String, String> form, String name) {
        return Integer.parseInt(form.getOrDefault(name, "10"));
    }

    /** LRC of one column of the catalog's [startMs, text, translation] lines, blanks left out. */
    private static String lrc(JSONArray lines, int column) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < lines.length(); index++) {
            JSONArray line = lines.optJSONArray(index);
            long start = line.optLong(0);
            if (line.optString(column).isEmpty()) continue;
            out.append(String.format(Locale.ROOT, "[%02d:%02d.%02d]%s\n", start / 60_000,
                    start / 1_000 % 60, start / 10 % 100, line.optString(column)));
        }
        return out.toString();
    }

    private static String plain(JSONArray lines) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < lines.length(); index++) {
            out.append(lines.optJSONArray(index).optString(1)).append('\n');
        }
        return out.toString();
    }

    /**
     * Word timing: a line lasts until the next one starts (the last one 5 s) and its words share
     * that time evenly. NetEase yrc: [startMs,durationMs](wordStartMs,wordDurationMs,0)word...;
     * QQ QRC: [startMs,durationMs]word(wordStartMs,wordDurationMs)...
     */
    private static String timed(JSONArray lines, boolean yrc) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < lines.length(); index++) {
            long start = lines.optJSONArray(index).optLong(0);
            long end = index + 1 < lines.length()
                    ? lines.optJSONArray(index + 1).optLong(0) : start + 5_000;
            String[] words = lines.optJSONArray(index).optString(1).split(" ");
            out.append('[').append(start).append(',').append(end - start).append(']');
            for (int word = 0; word < words.length; word++) {
                long from = start + (end - start) * word / words.length;
                long to = start + (end - start) * (word + 1) / words.length;
                String text = words[word] + (word + 1 < words.length ? " " : "");
                out.append(yrc ? "(" + from + "," + (to - from) + ",0)" + text
                        : text + "(" + from + "," + (to - from) + ")");
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static String header(Track track) {
        return "[ti:" + track.title() + "]\n[ar:" + String.join("/", track.artists()) + "]\n[al:"
                + track.album() + "]\n[offset:0]\n";
    }

    private static String attribute(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Reply json(Object body) {
        return new Reply(200, "application/json", body.toString());
    }

    private static Reply xml(String body) {
        return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }
}
