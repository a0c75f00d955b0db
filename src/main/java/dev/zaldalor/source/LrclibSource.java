/*
 * Looks up lyrics through the LRCLIB web API. With no free text and a known artist, it first tries
 * the exact "get" endpoint with title, artist, optional album and duration, and a 404 there falls
 * through to the "search" endpoint. Every result is decoded into a Candidate. The package-private
 * constructor lets callers replace the HTTP layer with their own Transport.
 */
package dev.zaldalor.source;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.LyricsSource;
import dev.zaldalor.core.SearchQuery;
import dev.zaldalor.core.Song;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LrclibSource implements LyricsSource {
    private static final String BASE = "https://lrclib.net/api/";

    interface Transport {
        String get(String url, boolean allowNotFound) throws IOException;
    }

    private final Transport transport;

    public LrclibSource() { this(LrclibSource::get); }
    LrclibSource(Transport transport) { this.transport = transport; }

    @Override public String id() { return "lrclib"; }
    @Override public String name() { return "LRCLIB"; }

    @Override
    public List<Candidate> search(Song song, String text) throws Exception {
        var query = SearchQuery.of(song, text);
        // Exact lookup runs only when there is no user text and the artist is known.
        if (text.isBlank() && !query.artist().isBlank()) {
            var url = BASE + "get?track_name=" + encode(query.title()) + "&artist_name=" + encode(query.artist());
            if (!query.album().isBlank()) url += "&album_name=" + encode(query.album());
            // Duration is sent only between 1 s and 1 h, in seconds with a fraction. For example,
            // 215500 ms is sent as 215.5.
            if (song.durationMs() >= 1_000 && song.durationMs() <= 3_600_000)
                url += "&duration=" + song.durationMs() / 1_000.0;
            var body = transport.get(url, true);
            // A null body means 404, so control falls through to the search below.
            if (body != null) return List.of(decode(new JSONObject(body)));
        }
        // Without user text the search uses title plus an optional artist; with text it uses the
        // combined keywords as q.
        var search = text.isBlank()
                ? BASE + "search?track_name=" + encode(query.title()) +
                    (query.artist().isBlank() ? "" : "&artist_name=" + encode(query.artist()))
                : BASE + "search?q=" + encode(query.keywords());
        // allowNotFound is false here, so a 404 from search throws instead of returning null.
        var array = new JSONArray(transport.get(search, false));
        var items = new ArrayList<Candidate>();
        for (int index = 0; index < array.length(); index++) items.add(decode(array.getJSONObject(index)));
        return List.copyOf(items);
    }

    private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    /**
     * The default transport: 8 s connect and 12 s read timeouts, a distinct message for HTTP 429,
     * an exception for any other non-200 code, and disconnect in finally on every path.
     */
    private static String get(String url, boolean allowNotFound) throws IOException {
        var connection = (HttpURLConnection)URI.create(SourceHttp.target(url)).toURL().openConnection();
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestProperty("User-Agent", "ZaldaLor/0.1.0 (Android; personal Xposed module)");
            connection.setRequestProperty("Accept", "application/json");
            var code = connection.getResponseCode();
            if (allowNotFound && code == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (code == 429) throw new IOException("请求过于频繁，请稍后重试");
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("服务返回 HTTP " + code);
            try (var stream = connection.getInputStream()) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    public static Candidate decode(JSONObject item) {
        // The API's duration is in seconds and is rounded to milliseconds: 215.5 becomes 215500,
        // and a missing value becomes 0. optString also turns a numeric id into a string.
        return new Candidate("lrclib", item.optString("id"), item.optString("trackName"),
                item.optString("artistName"), item.optString("albumName"),
                Math.round(item.optDouble("duration", 0) * 1_000), nullable(item, "plainLyrics"),
                nullable(item, "syncedLyrics"), item.optBoolean("instrumental"));
    }

    private static String nullable(JSONObject item, String name) {
        // Both an absent key and JSON null give Java null instead of an empty string.
        return item.isNull(name) ? null : item.optString(name, null);
    }
}
