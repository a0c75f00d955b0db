/*
 * Finds lyrics for a song by searching a JSON search endpoint, then fetching each hit's Base64 LRC
 * and translation plus an encrypted QRC payload, and merging them into one Candidate. Every
 * network call goes through the Transport, which by default is SourceHttp with a fixed Referer;
 * the package-private constructor lets another Transport be passed in. Search and refresh both end
 * in fetch, which collects the failures of its steps instead of stopping at the first one. It
 * throws only when no lyrics came out, and otherwise keeps the joined messages on the candidate.
 */
package dev.zaldalor.source;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Lrc;
import dev.zaldalor.core.LyricsSource;
import dev.zaldalor.core.SearchQuery;
import dev.zaldalor.core.Song;
import dev.zaldalor.core.TimedLyrics;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** QQ Music plain-text and QRC lyrics. */
public final class QqMusicSource implements LyricsSource {
    private static final String SEARCH =
            "https://c.y.qq.com/soso/fcgi-bin/client_search_cp";
    private static final String LYRIC =
            "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg";
    /**
     * Caps both the n= parameter sent to the search endpoint and the number of list entries read
     * back.
     */
    private static final int MAX_SONGS = 3;

    /**
     * A null postBody makes the default SourceHttp transport send a GET; a non-null one is sent as
     * a form POST.
     */
    interface Transport {
        String request(String url, String postBody) throws IOException;
    }

    private final Transport transport;

    public QqMusicSource() {
        this((url, body) -> SourceHttp.request(url, body, "https://y.qq.com/"));
    }

    QqMusicSource(Transport transport) {
        this.transport = transport;
    }

    @Override
    public String id() {
        return "qqmusic";
    }

    @Override
    public String name() {
        return "QQ 音乐";
    }

    @Override
    public List<Candidate> search(Song song, String query) throws Exception {
        String keywords = SearchQuery.of(song, query).keywords();
        String url = SEARCH + "?w=" + URLEncoder.encode(
                keywords, StandardCharsets.UTF_8)
                + "&format=json&p=1&n=" + MAX_SONGS + "&cr=1&aggr=1";
        JSONObject response = parseJson(transport.request(url, null));
        requireCode(response, "搜索");
        JSONObject data = response.optJSONObject("data");
        JSONObject songData = data == null ? null : data.optJSONObject("song");
        JSONArray songs = songData == null ? null : songData.optJSONArray("list");
        // A missing list fails the search, while an empty list simply returns no candidates.
        if (songs == null) throw new IOException("搜索响应缺少歌曲列表");
        List<Candidate> results = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        IOException lastError = null;
        for (int index = 0; index < Math.min(MAX_SONGS, songs.length()); index++) {
            JSONObject source = songs.getJSONObject(index);
            long musicId = source.optLong("songid", 0);
            // A missing or non-positive id aborts the whole search rather than skipping that
            // entry.
            if (musicId <= 0) throw new IOException("搜索响应缺少数字歌曲 ID");
            // Repeated ids are fetched only once.
            if (!ids.add(musicId)) continue;
            try {
                JSONArray artists = source.optJSONArray("singer");
                List<String> artistNames = new ArrayList<>();
                if (artists != null) {
                    for (int i = 0; i < artists.length(); i++) {
                        String name = artists.getJSONObject(i).optString("name", "");
                        if (!name.isBlank()) artistNames.add(name);
                    }
                }
                // The interval is in seconds and becomes milliseconds, with negatives clamped to
                // 0; for example 215 gives 215000.
                Candidate candidate = new Candidate(id(), Long.toString(musicId),
                        source.getString("songname"), String.join(", ", artistNames),
                        source.optString("albumname", ""),
                        Math.max(0, source.optLong("interval", 0)) * 1_000L,
                        null, null, false);
                // Each hit is fetched right away; an IOException is recorded and the loop moves on
                // to the next entry.
                results.add(fetch(candidate));
            } catch (IOException error) {
                lastError = error;
            }
        }
        // The last fetch error is thrown only when no result has lyrics; otherwise partial results
        // are returned and the error is dropped.
        if (results.stream().noneMatch(Candidate::hasLyrics)
                && lastError != null) throw lastError;
        return List.copyOf(results);
    }

    private static void requireCode(JSONObject response, String operation)
            throws IOException {
        // A response without a code reads as -1 and so counts as a failure.
        int code = response.optInt("code", -1);
        if (code != 0) throw new IOException(operation + "接口 code=" + code);
    }

    /**
     * Accepts either a bare JSON object or a JSONP wrapper; for example "cb({...});" loses its
     * trailing ';', "cb" passes the identifier check, and only the text between the outer
     * parentheses is parsed.
     */
    static JSONObject parseJson(String response) throws IOException {
        String text = response.replace("\uFEFF", "").strip();
        if (!text.startsWith("{")) {
            int open = text.indexOf('(');
            if (text.endsWith(";")) text = text.substring(
                    0, text.length() - 1).stripTrailing();
            // open < 1 rejects text with no '(' as well as text that starts with one, since a
            // callback name must come first.
            if (open < 1 || !text.substring(0, open).strip()
                    .matches("[A-Za-z_$][A-Za-z0-9_$]*")
                    || !text.endsWith(")")) {
                throw new IOException("接口未返回 JSON 数据");
            }
            text = text.substring(open + 1, text.length() - 1);
        }
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            throw new IOException("接口 JSON 数据无效", error);
        }
    }

    @Override
    public Candidate refresh(Candidate stored) throws Exception {
        // Only candidates from this source whose id is a run of digits with no leading zero can be
        // refreshed.
        if (!id().equals(stored.sourceId())
                || !stored.id().matches("[1-9]\\d*")) {
            throw new IOException("QQ 绑定数字 ID 无效");
        }
        return fetch(stored).preserveCache(stored);
    }

    /**
     * Steps run in a fixed order: LRC and translation from JSON, timed lines built from that LRC,
     * then the QRC download, which replaces those lines when it decodes to something, then the
     * translations. A failed step adds to errors and leaves its value null, so the later steps
     * still run.
     */
    private Candidate fetch(Candidate base) throws IOException {
        List<IOException> errors = new ArrayList<>();
        String plain = null;
        String translation = null;
        try {
            JSONObject response = parseJson(transport.request(LYRIC
                    + "?musicid=" + base.id()
                    + "&g_tk=5381&format=json", null));
            requireCode(response, "歌词");
            // retcode is checked separately, so a zero code alone does not count as success.
            if (response.optInt("retcode", -1) != 0) {
                throw new IOException("歌词接口 retcode="
                        + response.optInt("retcode", -1));
            }
            plain = base64(response.optString("lyric", ""));
            translation = base64(response.optString("trans", ""));
        } catch (IOException error) {
            // On failure plain and translation stay null, and the lines can still come from the
            // QRC download alone.
            errors.add(error);
        }
        List<TimedLyrics.Line> lines = TimedLyrics.fromLrc(
                plain, base.durationMs());
        String qrc = null;
        try {
            qrc = transport.request(
                    "https://c.y.qq.com/qqmusic/fcgi-bin/lyric_download.fcg",
                    "version=15&miniversion=82&lrctype=4&musicid=" + base.id());
            // The QRC reply must hold a <result>0</result> tag; a missing tag or any other value
            // counts as a refused request.
            Matcher resultMatcher = Pattern.compile(
                    "<result>(-?\\d+)</result>").matcher(qrc);
            if (!resultMatcher.find()
                    || !resultMatcher.group(1).equals("0")) {
                throw new IOException("QRC 接口响应无效或拒绝请求");
            }
        } catch (IOException error) {
            errors.add(new IOException("逐字请求失败：" + error.getMessage(),
                    error));
            // Clearing qrc makes both QRC blocks below skip.
            qrc = null;
        }
        if (qrc != null) {
            String encrypted = qrcField(qrc, "content");
            if (encrypted != null) {
                try {
                    String decrypted = QrcCrypto.decrypt(encrypted);
                    List<TimedLyrics.Line> synced = TimedLyrics.qrc(
                            lyricContent(decrypted));
                    // Decrypted QRC lines win over the LRC lines only when at least one line was
                    // produced.
                    if (!synced.isEmpty()) lines = synced;
                } catch (IOException | IllegalArgumentException | ArithmeticException error) {
                    errors.add(new IOException("逐字原文处理失败："
                            + error.getMessage(), error));
                }
            }
        }
        // The JSON translation is applied first, so a contentts translation found below is applied
        // on top of it.
        lines = TimedLyrics.translate(lines, translation);
        if (qrc != null) {
            String encrypted = qrcField(qrc, "contentts");
            if (encrypted != null) {
                try {
                    // contentts is used as it is when it already parses as LRC; otherwise it is
                    // decrypted and unwrapped the same way as the content field.
                    String plainTranslation = Lrc.parse(encrypted).isEmpty()
                            ? lyricContent(QrcCrypto.decrypt(encrypted))
                            : encrypted;
                    lines = TimedLyrics.translate(lines, plainTranslation);
                } catch (IOException | IllegalArgumentException error) {
                    errors.add(new IOException("译文处理失败："
                            + error.getMessage(), error));
                }
            }
        }
        // The raw text goes into the earlier slot when it has no timed LRC lines, and into the
        // later one when it has.
        boolean plainEmpty = Lrc.parse(plain).isEmpty();
        String error = String.join("；", errors.stream()
                .map(Throwable::getMessage).toList());
        Candidate candidate = new Candidate(id(), base.id(),
                base.title(), base.artist(), base.album(), base.durationMs(),
                plainEmpty ? plain : null, plainEmpty ? null : plain,
                false, lines, error);
        // Only the first collected error is thrown; when lyrics exist, all messages stay on the
        // candidate joined by '；'.
        if (!candidate.hasLyrics() && !errors.isEmpty()) throw errors.get(0);
        return candidate;
    }

    /**
     * An empty value decodes to an empty string; malformed Base64 becomes an IOException.
     */
    private static String base64(String value) throws IOException {
        try {
            return new String(
                    Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException error) {
            throw new IOException("歌词 Base64 数据无效", error);
        }
    }

    /**
     * Returns the stripped CDATA text of the first matching element, or null when it is missing or
     * blank. The \b keeps "content" from matching the "contentts" element.
     */
    private static String qrcField(String xml, String name) {
        Matcher match = Pattern.compile("<" + name + "\\b[^>]*>\\s*<!\\[CDATA\\["
                + "(.*?)]]>", Pattern.DOTALL).matcher(xml);
        return match.find() && !match.group(1).isBlank()
                ? match.group(1).strip() : null;
    }

    //解密后的内容可能是 XML，取出 LyricContent 属性并还原转义实体
    static String lyricContent(String value) {
        // Without a LyricContent attribute the whole value is used. &amp; is replaced last so
        // "&amp;lt;" ends as "&lt;" and not "<".
        Matcher match = Pattern.compile(
                "LyricContent=\"([^\"]*)\"", Pattern.DOTALL).matcher(value);
        String text = match.find() ? match.group(1) : value;
        return text.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    @Override
    public boolean supportsEnhancement() {
        return true;
    }
}
