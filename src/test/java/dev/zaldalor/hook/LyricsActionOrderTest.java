/*
 * Feeds LyricsActionOrder.moveFallback hand-built protobuf wire bytes and checks how it reorders
 * them. varint writes a wire-type-0 field and fixed32 a wire-type-5 field with four bytes. bytes
 * writes a length-delimited field, and message concatenates parts, with tags and lengths written
 * as base-128 varints by prefix. The tests move the entry holding the given text ahead of its
 * same-field siblings, rewrite a wrapper's length, and return the input array unchanged when
 * nothing needs to move.
 */
package dev.zaldalor.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LyricsActionOrderTest {
    @Test
    public void theLyricsEntryMovesAheadOfItsSiblingsAndTheRestStays() {
        byte[] order = message(varint(1, 7),
                bytes(2, message(bytes(1, text("like")))),
                bytes(3, text("bar")),
                bytes(2, message(bytes(1, text("share")))),
                bytes(2, message(varint(4, 300), bytes(1, text("歌词")))),
                fixed32(5));
        byte[] expected = message(varint(1, 7),
                bytes(2, message(varint(4, 300), bytes(1, text("歌词")))),
                bytes(2, message(bytes(1, text("like")))),
                bytes(3, text("bar")),
                bytes(2, message(bytes(1, text("share")))),
                fixed32(5));
        // The 歌词 entry goes just before the first field-2 entry (like); the field-3 and fixed32
        // fields keep their order and positions around the moved entries.
        assertArrayEquals(expected, LyricsActionOrder.moveFallback(order, "歌词"));
    }

    @Test
    public void aSingleWrapperIsOpenedAndItsLengthWrittenAgain() {
        // The padding makes the wrapper longer than 127 bytes, so its length takes two bytes.
        byte[] pad = bytes(9, new byte[127]);
        // pad is 1 tag byte, 1 length byte and 127 zeros, 129 bytes in all; adding the 6-byte like
        // entry and the 8-byte 歌词 entry gives a 143-byte wrapper, so its length is written as 0x8F
        // 0x01 both before and after the swap.
        byte[] order = bytes(1, message(pad, bytes(2, text("like")), bytes(2, text("歌词"))));
        byte[] expected = bytes(1, message(pad, bytes(2, text("歌词")), bytes(2, text("like"))));
        assertArrayEquals(expected, LyricsActionOrder.moveFallback(order, "歌词"));
    }

    @Test
    public void nothingMovesWhenTheEntryLeadsOrIsMissing() {
        byte[] first = message(bytes(2, text("歌词")), bytes(2, text("like")));
        // assertSame requires the very same array back, not an equal copy.
        assertSame(first, LyricsActionOrder.moveFallback(first, "歌词"));
        byte[] missing = message(bytes(2, text("like")), bytes(2, text("share")));
        assertSame(missing, LyricsActionOrder.moveFallback(missing, "歌词"));
        assertThrows(IllegalArgumentException.class,
                () -> LyricsActionOrder.moveFallback(new byte[]{0x12, 0x05, 'a'}, "歌词"));
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] varint(int field, long value) {
        // The tag is field << 3 with wire type 0; varint(4, 300) gives 0x20, then 300 as 0xAC
        // 0x02.
        return message(prefix(field << 3), prefix(value));
    }

    private static byte[] fixed32(int field) {
        return message(prefix(field << 3 | 5), new byte[]{1, 2, 3, 4});
    }

    private static byte[] bytes(int field, byte[] value) {
        return message(prefix(field << 3 | 2), prefix(value.length), value);
    }

    private static byte[] prefix(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes seven bits at a time, low bits first, with the top bit set on every byte but the
        // last; the unsigned shift makes a negative value end after ten bytes.
        for (; (value & ~0x7FL) != 0; value >>>= 7) out.write((int) (value & 0x7F) | 0x80);
        out.write((int) value);
        return out.toByteArray();
    }

    private static byte[] message(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
