/*
 * Checks that QrcCrypto.decrypt turns the hex sample into QRC XML whose lyric content has word
 * timing, and that malformed or altered input throws IOException.
 */
package dev.zaldalor.source;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class QrcCryptoTest {
    private static String sample() throws IOException {
        try (InputStream input = QrcCryptoTest.class.getResourceAsStream("/qrc-sample.hex")) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8).strip();
        }
    }

    @Test
    public void realPayloadDecryptsToQrcXmlWithWordTiming() throws IOException {
        String xml = QrcCrypto.decrypt(sample());

        assertTrue(xml.startsWith("<?xml"));
        assertTrue(xml.contains("LyricContent=\""));
        // lyricContent reads the LyricContent text. Its first line spans 0 to 1,540 ms, with four
        // characters of 140 ms each.
        assertTrue(QqMusicSource.lyricContent(xml)
                .contains("[0,1540]我(0,140)想(140,140)你(280,140)了(420,140)"));
    }

    @Test
    public void badHexAndCorruptPayloadsThrowIOException() throws IOException {
        String sample = sample();
        char[] flipped = sample.toCharArray();
        // Changes one hex digit deep in the payload, giving the case with one changed block.
        flipped[2000] = flipped[2000] == '0' ? '1' : '0';
        // Not hex, a partial block, a block that fails zlib's header check, a stream cut short and
        // a stream with one changed block.
        for (String hex : List.of("zz", "0011223344", "0011223344556677",
                sample.substring(0, 800), new String(flipped))) {
            // The hex string is the assertion message, so a failing case names its input.
            assertThrows(hex, IOException.class, () -> QrcCrypto.decrypt(hex));
        }
    }
}
