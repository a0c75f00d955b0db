package dev.zaldalor.hook;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the host's serialized action order (protobuf wire format) so the lyrics action comes
 * first. The entry is the length-delimited field whose bytes carry the lyrics label. At the
 * outermost message where it repeats with siblings of the same field number, it moves ahead of
 * them; otherwise the search goes on inside it. Every other byte is kept as it was.
 */
final class LyricsActionOrder {
    private LyricsActionOrder() {
    }

    /**
     * Returns order itself when no entry carries the label or the entry is already first, else a
     * new array. Malformed wire format throws IllegalArgumentException.
     */
    static byte[] moveFallback(byte[] order, String label) {
        List<Field> fields = parse(order, 0, order.length);
        if (fields == null) throw new IllegalArgumentException("动作顺序不是 protobuf 消息");
        byte[] moved = move(order, fields, label.getBytes(StandardCharsets.UTF_8));
        return moved == null ? order : moved;
    }

    /** Returns the rewritten message, or null when nothing moves inside it. */
    private static byte[] move(byte[] data, List<Field> fields, byte[] label) {
        for (int i = 0; i < fields.size(); i++) {
            Field entry = fields.get(i);
            if (entry.wireType != 2 || !contains(data, entry.value, entry.end, label)) continue;
            int first = -1;
            boolean repeated = false;
            for (int j = 0; j < fields.size(); j++) {
                if (j == i || fields.get(j).number != entry.number) continue;
                repeated = true;
                if (first < 0 && j < i) first = j;
            }
            if (repeated) {
                // Already ahead of its siblings: nothing moves.
                if (first < 0) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
                Field before = fields.get(first);
                out.write(data, fields.get(0).start, before.start - fields.get(0).start);
                out.write(data, entry.start, entry.end - entry.start);
                out.write(data, before.start, entry.start - before.start);
                out.write(data, entry.end, fields.get(fields.size() - 1).end - entry.end);
                return out.toByteArray();
            }
            // A single field: the list is further in, if the payload is a message at all.
            List<Field> inner = parse(data, entry.value, entry.end);
            byte[] moved = inner == null ? null : move(data, inner, label);
            if (moved == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            out.write(data, fields.get(0).start, entry.start - fields.get(0).start);
            // The tag keeps its bytes; only the length prefix is written again.
            out.write(data, entry.start, entry.tagEnd - entry.start);
            writeVarint(out, moved.length);
            out.write(moved, 0, moved.length);
            out.write(data, entry.end, fields.get(fields.size() - 1).end - entry.end);
            return out.toByteArray();
        }
        return null;
    }

    /** Splits data[from, to) into fields, or returns null when it is not a well-formed message. */
    private static List<Field> parse(byte[] data, int from, int to) {
        List<Field> fields = new ArrayList<>();
        int position = from;
        while (position < to) {
            long[] tag = varint(data, position, to);
            if (tag == null || tag[0] >>> 3 == 0) return null;
            int tagEnd = (int) tag[1];
            int value = tagEnd;
            int end;
            switch ((int) (tag[0] & 7)) {
                case 0 -> {
                    long[] number = varint(data, value, to);
                    if (number == null) return null;
                    end = (int) number[1];
                }
                case 1 -> end = value + 8;
                case 2 -> {
                    long[] length = varint(data, value, to);
                    if (length == null || length[0] > to - length[1]) return null;
                    value = (int) length[1];
                    end = value + (int) length[0];
                }
                case 5 -> end = value + 4;
                default -> {
                    return null;
                }
            }
            if (end > to) return null;
            fields.add(new Field(tag[0] >>> 3, (int) (tag[0] & 7), position, tagEnd, value, end));
            position = end;
        }
        return fields;
    }

    /** Reads a varint at position: {value, position after it}, or null past to or 10 bytes. */
    private static long[] varint(byte[] data, int position, int to) {
        long value = 0;
        for (int shift = 0; shift < 70 && position < to; shift += 7) {
            byte next = data[position++];
            value |= (long) (next & 0x7F) << shift;
            if (next >= 0) return new long[]{value, position};
        }
        return null;
    }

    private static void writeVarint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static boolean contains(byte[] data, int from, int to, byte[] label) {
        for (int start = from; start + label.length <= to; start++) {
            int matched = 0;
            while (matched < label.length && data[start + matched] == label[matched]) matched++;
            if (matched == label.length) return true;
        }
        return false;
    }

    /**
     * start: the tag; tagEnd: after the tag (a length prefix follows for wire type 2); value: the
     * payload; end: after the field.
     */
    private record Field(long number, int wireType, int start, int tagEnd, int value, int end) {
    }
}
