/*
 * Checks how QqMusicSource parses JSONP search and LRC replies and fetches QRC word timing by form
 * POST. It also checks how translations are merged and how line lyrics are kept when word timing
 * or a translation fails. The fetcher lambda gets a URL and a body, and the body is null for GETs.
 * The search URL returns the given list, GETs answer by the musicid in the URL, and POSTs answer
 * by the musicid at the end of the form body. A missing entry fails like an HTTP 500.
 */
package dev.zaldalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Song;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class QqMusicSourceTest {
    /**
     * Duration 0, so the candidate's duration comes from the search's interval.
     */
    private static final Song SONG = new Song("vid", "我想你了", "小蓝背心", "", 0,
            Song.PlaybackType.AUDIO);
    /**
     * A [ti:] header tag plus two timed lines. The candidates below keep two timeline lines, so
     * the tag line is not one of them.
     */
    private static final String LRC = "[ti:我想你了]\n[00:00.00]我想你了 - 小蓝背心\n[00:01.54]词：姜冉";

    /**
     * Turns each number in ids into one search hit with a 200-second interval, inside the
     * MusicJsonCallback wrapper.
     */
    private static String search(String ids) {
        return "MusicJsonCallback({\"code\":0,\"data\":{\"song\":{\"list\":[" + ids.replaceAll(
                "(\\d+)", "{\"songid\":$1,\"songname\":\"我想你了\",\"singer\":[{\"name\":\"小蓝背心\"}],"
                        + "\"interval\":200}") + "]}}});";
    }

    private static String lyric(String translation) {
        Base64.Encoder base64 = Base64.getEncoder();
        // The lyric and trans fields hold UTF-8 text encoded as Base64 inside a
        // MusicJsonCallback_lrc wrapper.
        return "MusicJsonCallback_lrc({\"retcode\":0,\"code\":0,\"lyric\":\""
                + base64.encodeToString(LRC.getBytes(StandardCharsets.UTF_8)) + "\",\"trans\":\""
                + base64.encodeToString(translation.getBytes(StandardCharsets.UTF_8)) + "\"})";
    }

    private static String qrc(int result, String content, String contentts) {
        // The QRC reply is XML wrapped in an HTML comment, with a result code, encrypted hex
        // content and plain-text contentts translation in CDATA.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!--\n<lyric><result>" + result
                + "</result><content timetag=\"0\"><![CDATA[" + content + "]]></content>"
                + "<contentts><![CDATA[" + contentts + "]]></contentts></lyric>\n-->";
    }

    /** Search answers with its list; LRC requests and QRC form POSTs answer by song id. */
    private static QqMusicSource source(String search, Map<String, String> lyrics,
                                        Map<String, String> qrcs) {
        return new QqMusicSource((url, body) -> {
            if (url.contains("client_search_cp")) return search;
            String reply = body == null ? lyrics.get(url.replaceAll(".*musicid=(\\d+)&.*", "$1"))
                    : qrcs.get(body.replaceAll(".*musicid=", ""));
            if (reply == null) throw new IOException("服务返回 HTTP 500");
            return reply;
        });
    }

    @Test
    public void searchDecryptsQrcWordTimingAndMergesBothTranslations() throws Exception {
        String sample;
        // The same hex resource that QrcCryptoTest decrypts.
        try (InputStream input = getClass().getResourceAsStream("/qrc-sample.hex")) {
            sample = new String(input.readAllBytes(), StandardCharsets.UTF_8).strip();
        }
        // Song 101 is listed twice but kept once. Song 102's LRC reply is an error code and its
        // QRC result is -1.
        List<Candidate> found = source(search("101,101,102"), Map.of("101",
                        lyric("[00:00.00]我想你了（译）\n[00:01.54]Lyrics: Jiang Ran"), "102", "{\"code\":-1901}"),
                Map.of("101", qrc(0, sample, "[00:00.00]I miss you"), "102", qrc(-1, "", "")))
                .search(SONG, "");

        // 102 fails both requests and has no lyrics, so only 101 is kept.
        assertEquals(1, found.size());
        Candidate candidate = found.get(0);
        // An interval of 200 seconds gives 200,000 ms.
        assertEquals(200_000, candidate.durationMs());
        assertEquals("", candidate.enhancementError());
        // The 57 lines come from the decrypted QRC, not from the two LRC lines.
        assertEquals(57, candidate.timeline().size());
        assertEquals("我想你了 - 小蓝背心", candidate.timeline().get(0).text());
        // The second word of the first line starts at 140 ms.
        assertEquals(140, candidate.timeline().get(0).words().get(1).startMs());
        // contentts wins over trans where both have the line.
        assertEquals("I miss you", candidate.timeline().get(0).translation());
        // trans fills the line that contentts lacks.
        assertEquals("Lyrics: Jiang Ran", candidate.timeline().get(1).translation());
    }

    @Test
    public void failedWordTimingKeepsLineLyricsWithTheError() throws Exception {
        // Song 201's QRC result is -1, so its request counts as failed. Song 202's content is a
        // single block that fails zlib's header check. Both songs still keep their two LRC lines.
        List<Candidate> found = source(search("201,202"), Map.of("201", lyric(""), "202", lyric("")),
                Map.of("201", qrc(-1, "", ""), "202", qrc(0, "0011223344556677", "")))
                .search(SONG, "");

        assertEquals(2, found.get(0).timeline().size());
        assertEquals("逐字请求失败：QRC 接口响应无效或拒绝请求", found.get(0).enhancementError());
        assertEquals(2, found.get(1).timeline().size());
        assertTrue(found.get(1).enhancementError().startsWith("逐字原文处理失败："));
    }

    @Test
    public void badTranslationKeepsTheLyricsWithTheError() throws Exception {
        // The minutes overflow a long, so the tag fails to parse.
        List<Candidate> found = source(search("301"), Map.of("301", lyric("")),
                Map.of("301", qrc(0, "", "[99999999999999999999:00.00]我想你了"))).search(SONG, "");

        // The translation error leaves the two LRC lines in place.
        assertEquals(2, found.get(0).timeline().size());
        assertTrue(found.get(0).enhancementError().startsWith("译文处理失败："));
    }

    @Test
    public void badSearchResponsesAreThrown() {
        // Each response is paired with its expected message: a non-zero code, a body with no JSON,
        // and a songid of 0, which counts as no numeric id.
        Map.of("{\"code\":500001}", "搜索接口 code=500001", "<html>busy</html>", "接口未返回 JSON 数据",
                search("0"), "搜索响应缺少数字歌曲 ID").forEach((response, message) -> assertEquals(
                message, assertThrows(IOException.class, () -> source(response, Map.of(), Map.of())
                        .search(SONG, "")).getMessage()));
    }
}
