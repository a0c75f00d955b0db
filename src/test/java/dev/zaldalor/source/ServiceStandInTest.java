package dev.zaldalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Song;

import java.util.List;

import org.junit.Test;

import stubs.lyrics.LyricsServices;

/** The three sources' own HTTP code, pointed at the lyrics services stand-in by the origin setting. */
public class ServiceStandInTest {
    @Test
    public void sourcesReadTheCatalogThroughTheOriginSetting() throws Exception {
        try (LyricsServices services = LyricsServices.start(0)) {
            System.setProperty("zaldalor.source.origin", services.origin());
            try {
                Song lanterns = new Song("", "Paper Lanterns", "Mira Vale", "Harbor Lights",
                        214_512, Song.PlaybackType.AUDIO);
                // NetEase gives yrc word timing, QQ Music lines with a translation, LRCLIB lines.
                Candidate netease = new NeteaseSource().search(lanterns, "").get(0);
                assertTrue(netease.hasWords());
                assertFalse(netease.hasTranslation());
                Candidate qq = new QqMusicSource().search(lanterns, "").get(0);
                assertFalse(qq.hasWords());
                assertEquals("我们把黄昏折成纸船", qq.timeline().get(0).translation());
                Candidate lrclib = new LrclibSource().search(lanterns, "").get(0);
                assertEquals("18235066", lrclib.id());
                assertTrue(lrclib.hasSynced() && !lrclib.hasWords());

                // QQ Music lists the studio take and the live one; the studio take's QRC words and
                // translation come out of the encrypted payload.
                List<Candidate> takes = new QqMusicSource().search(new Song("", "Tin Roof Summer",
                        "Mira Vale", "Harbor Lights", 198_310, Song.PlaybackType.AUDIO), "");
                assertEquals(List.of("Tin Roof Summer", "Tin Roof Summer (Live)"),
                        takes.stream().map(Candidate::title).toList());
                Candidate studio = takes.get(0);
                assertEquals("", studio.enhancementError());
                assertEquals(10_400, studio.timeline().get(0).words().get(1).startMs());
                assertEquals("雨落在铁皮屋顶，数着夏天", studio.timeline().get(0).translation());
                // NetEase's live take comes with its own translation.
                Candidate live = new NeteaseSource().search(new Song("", "Tin Roof Summer (Live)",
                        "Mira Vale", "Live at Harbor Hall", 236_910, Song.PlaybackType.AUDIO),
                        "").get(0);
                assertEquals("2061842215", live.id());
                assertEquals("和我一起唱", live.timeline().get(4).translation());

                // Without an artist LRCLIB skips the exact get and searches the video's title.
                Song video = new Song("", "Night Ferry (Official Video)", "", "", 250_900,
                        Song.PlaybackType.VIDEO);
                assertEquals(List.of("18240417"), new LrclibSource().search(video, "").stream()
                        .map(Candidate::id).toList());
            } finally {
                System.setProperty("zaldalor.source.origin", "http://127.0.0.1:9");
            }
        }
    }
}
