/*
 * Searches the NetEase Cloud Music web API, keeps up to three songs, and fetches the lyric payload
 * for each one to build Candidates. A timeline uses word-timed yrc data when it parses and is
 * non-empty, and otherwise uses the line-timed lrc data, then merges a translation. refresh
 * repeats the fetch for a stored binding and applies preserveCache. Responses are parsed with
 * QqMusicSource.parseJson and must carry code 200.
 */
package dev.zaldalor.source;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.LyricsSource;
import dev.zaldalor.core.SearchQuery;
import dev.zaldalor.core.Song;
import dev.zaldalor.core.TimedLyrics;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final class NeteaseSource implements LyricsSource {
    private static final String BASE = "https://music.163.com/api/";

    interface Transport {
        String get(String url) throws IOException;
    }

    private final Transport transport;

    public NeteaseSource() {
        // The default transport goes through SourceHttp.request with the site root as its third
        // argument.
        this(url -> SourceHttp.request(
                url,
                null,
                "https://music.163.com/"));
    }

    NeteaseSource(Transport transport) {
        this.transport = transport;
    }

    @Override
    public String id() {
        return "netease";
    }

    @Override
    public String name() {
        return "网易云音乐";
    }

    @Override
    public boolean supportsEnhancement() {
        return true;
    }

    @Override
    public List<Candidate> search(Song song, String query) throws Exception {
        // Unlike LrclibSource, this always searches by combined keywords, even with no user text.
        var searchText = SearchQuery.of(song, query).keywords();
        var response = QqMusicSource.parseJson(transport.get(
                BASE + "cloudsearch/pc?csrf_token=&s="
                        + URLEncoder.encode(searchText, StandardCharsets.UTF_8)
                        + "&type=1&offset=0&total=true&limit=3"));
        requireCode(response);
        var result = response.optJSONObject("result");
        if (result == null) {
            throw new IOException("搜索响应缺少结果");
        }

        var songs = result.optJSONArray("songs");
        // A missing list counts as empty only when songCount is exactly 0. An absent songCount
        // reads as -1 and falls through to the error below.
        if (songs == null && result.optInt("songCount", -1) == 0) {
            return List.of();
        }
        if (songs == null) {
            throw new IOException("搜索响应缺少歌曲列表");
        }

        var items = new ArrayList<Candidate>();
        var seen = new HashSet<String>();
        Exception lastFailure = null;
        // The cap of three also guards against the server returning more than the requested limit.
        for (int index = 0; index < Math.min(3, songs.length()); index++) {
            var item = songs.getJSONObject(index);
            var numericId = item.optLong("id");
            // One bad id aborts the whole search instead of skipping that song.
            if (numericId <= 0) {
                throw new IOException("搜索响应缺少数字歌曲 ID");
            }

            var id = Long.toString(numericId);
            // A duplicate is skipped but still uses up one of the three slots.
            if (!seen.add(id)) {
                continue;
            }

            // Artists come from "ar", or from "artists" when that is missing or empty, and blank
            // names are dropped. For example, names "A", "" and "B" give "A, B".
            var artistArray = item.optJSONArray("ar");
            if (artistArray == null || artistArray.length() == 0) {
                artistArray = item.optJSONArray("artists");
            }
            var artistNames = new ArrayList<String>();
            if (artistArray != null) {
                for (int artistIndex = 0; artistIndex < artistArray.length(); artistIndex++) {
                    var artistName = artistArray.getJSONObject(artistIndex).optString("name");
                    if (!artistName.isBlank()) {
                        artistNames.add(artistName);
                    }
                }
            }
            var album = item.optJSONObject("al");
            if (album == null) {
                album = item.optJSONObject("album");
            }

            // dt is preferred when positive, else duration, else 0. Lyrics start as null and are
            // filled in by fetch.
            var candidate = new Candidate(
                    id(),
                    id,
                    item.optString("name"),
                    String.join(", ", artistNames),
                    album == null ? "" : album.optString("name"),
                    item.optLong("dt", 0) > 0
                            ? item.optLong("dt")
                            : item.optLong("duration", 0),
                    null,
                    null,
                    false);
            // A failed fetch drops only that song; only the most recent failure is kept.
            try {
                items.add(fetch(candidate));
            } catch (Exception failure) {
                lastFailure = failure;
            }
        }
        // Throws only when no candidate has lyrics and at least one fetch failed. Example: three
        // songs, two failures, and one success without lyrics throws the last failure; if that
        // success had lyrics, a list of one is returned.
        if (items.stream().noneMatch(Candidate::hasLyrics) && lastFailure != null) {
            throw lastFailure;
        }
        return List.copyOf(items);
    }

    @Override
    public Candidate refresh(Candidate binding) throws Exception {
        // The id must be a positive decimal with no leading zero: "123" passes, while "0" and
        // "0123" fail.
        if (!id().equals(binding.sourceId()) || !binding.id().matches("[1-9]\\d*")) {
            throw new IOException("网易云绑定 ID 无效");
        }

        return fetch(binding).preserveCache(binding);
    }

    private Candidate fetch(Candidate binding) throws Exception {
        var response = QqMusicSource.parseJson(transport.get(
                BASE + "song/lyric/v1?id=" + binding.id()
                        + "&lv=-1&kv=-1&tv=-1&rv=-1&yv=-1&ytv=-1"));
        requireCode(response);
        // A response with only the nolyric flag is still accepted, and it yields a Candidate
        // marked instrumental.
        var hasLyricPayload = response.has("lrc")
                || response.has("yrc")
                || response.optBoolean("nolyric");
        if (!hasLyricPayload) {
            throw new IOException("歌词响应缺少正文");
        }

        var lrc = lyric(response, "lrc");
        var yrc = lyric(response, "yrc");
        var translation = lyric(response, "ytlrc");
        // The ytlrc translation is preferred; tlyric is used when ytlrc is missing or blank.
        if (translation == null || translation.isBlank()) {
            translation = lyric(response, "tlyric");
        }
        List<TimedLyrics.Line> timeline = TimedLyrics.fromLrc(lrc, binding.durationMs());
        // Set before parsing so any yrc error keeps it. A clean parse clears it, even when yrc
        // gives no words.
        var enhancementWarning = "逐字数据无效，已保留逐行歌词";
        try {
            var words = TimedLyrics.yrc(yrc);
            if (!words.isEmpty()) {
                timeline = words;
            }
            enhancementWarning = "";
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            // Malformed word timing keeps the line-level lyrics.
        }
        // The translation is merged into whichever timeline was chosen.
        timeline = TimedLyrics.translate(timeline, translation);

        // If lrc yields no timed lines it is stored as plain text, otherwise as synced text. For
        // example, "hello" without tags becomes plain, while "[00:01.00]hello" becomes synced.
        var noTimestampLyrics = TimedLyrics.fromLrc(lrc, binding.durationMs()).isEmpty();
        return new Candidate(
                id(),
                binding.id(),
                binding.title(),
                binding.artist(),
                binding.album(),
                binding.durationMs(),
                noTimestampLyrics ? lrc : null,
                noTimestampLyrics ? null : lrc,
                response.optBoolean("nolyric"),
                timeline,
                enhancementWarning);
    }

    private static String lyric(JSONObject response, String key) {
        // A missing object or a missing "lyric" field both give null.
        var value = response.optJSONObject(key);
        return value == null ? null : value.optString("lyric", null);
    }

    private static void requireCode(JSONObject payload) throws IOException {
        // An absent code reads as -1 and is rejected like any code other than 200.
        if (payload.optInt("code", -1) != 200) {
            throw new IOException("网易云接口 code=" + payload.optInt("code", -1));
        }
    }
}
