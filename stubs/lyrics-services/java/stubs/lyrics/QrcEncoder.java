/**
 * A plain stand-in helper, written for this project, that encodes QRC payloads for the local
 * lyrics-services stand-in: the reverse of the module's QrcCrypto.decrypt.
 */
package stubs.lyrics;

import dev.zaldalor.source.QrcCrypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.Deflater;

public final class QrcEncoder {
    private QrcEncoder() {}

    /** UTF-8, zlib deflate, zero padding to whole 8-byte blocks, triple DES, uppercase hex. */
    public static String encrypt(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) output.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        byte[] padded = Arrays.copyOf(output.toByteArray(), (output.size() + 7) / 8 * 8);
        return HexFormat.of().withUpperCase().formatHex(QrcCrypto.tripleDes(padded, true));
    }
}
