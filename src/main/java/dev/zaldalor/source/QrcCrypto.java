package dev.zaldalor.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * QQ Music's QRC payload: hex text of zlib data under their own variant of triple DES. The variant
 * is FIPS 46 DES except that each 4-byte half of a block or key is read and written
 * little-endian, the D half of the key is picked one bit late (PC2 below), and two S-box entries
 * differ (S2 row 1 column 7, S4 row 3 column 5). Tables use FIPS 46's 1-based bit positions.
 */
public final class QrcCrypto {
    private static final byte[] KEY =
            "!@#)(*$%123ZXC!@!@#)(NHL".getBytes(StandardCharsets.US_ASCII);
    private static final int[] IP = {
            58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
            62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
            57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
            61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7};
    private static final int[] FP = {
            40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
            38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
            36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
            34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25};
    private static final int[] E = {
            32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
            16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31,
            32, 1};
    private static final int[] P = {
            16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
            2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25};
    private static final int[] PC1 = {
            57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2, 59, 51, 43, 35, 27, 19, 11,
            3, 60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22, 14, 6, 61, 53,
            45, 37, 29, 21, 13, 5, 28, 20, 12, 4};
    /**
     * FIPS PC2 with every D position one higher; it picks from C, D and a trailing zero bit (57).
     */
    private static final int[] PC2 = {
            14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
            42, 53, 32, 38, 48, 56, 31, 41, 52, 46, 34, 49, 45, 50, 40, 57, 35, 54, 47, 43, 51, 37,
            30, 33};
    private static final int[] SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
    /** Each box is 4 rows of 16, indexed by row * 16 + column. */
    private static final int[][] SBOX = {
            {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
                    0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
                    4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
                    15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
            {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
                    3, 13, 4, 7, 15, 2, 8, 15, 12, 0, 1, 10, 6, 9, 11, 5,
                    0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
                    13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
            {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
                    13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
                    13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
                    1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
            {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
                    13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
                    10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
                    3, 15, 0, 6, 10, 10, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
            {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
                    14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
                    4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
                    11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
            {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
                    10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
                    9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
                    4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
            {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
                    13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
                    1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
                    6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
            {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
                    1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
                    7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
                    2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}};
    private static final long[][] SCHEDULES = {schedule(0), schedule(8), schedule(16)};

    private QrcCrypto() {}

    /**
     * Bad hex, a partial block, a wrong key or corrupt zlib data all end as an IOException, a
     * type that both of QqMusicSource's catch blocks take.
     */
    static String decrypt(String hex) throws IOException {
        byte[] data;
        try {
            data = HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException error) {
            throw new IOException("QRC 数据不是有效的十六进制", error);
        }
        if (data.length % 8 != 0) throw new IOException("QRC 数据长度无效");
        Inflater inflater = new Inflater();
        inflater.setInput(tripleDes(data, false));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int read = inflater.inflate(buffer);
                // Nothing came out and nothing more can go in: the stream stops short.
                if (read == 0 && !inflater.finished()
                        && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("QRC 数据不完整");
                }
                output.write(buffer, 0, read);
            }
        } catch (DataFormatException error) {
            throw new IOException("QRC 解压失败", error);
        } finally {
            inflater.end();
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Their triple DES over whole 8-byte blocks (the length must be a multiple of 8). Decryption
     * is DES-decrypt with key part 3, encrypt with part 2, decrypt with part 1; encryption undoes
     * it in reverse order.
     */
    public static byte[] tripleDes(byte[] data, boolean encrypt) {
        byte[] result = new byte[data.length];
        for (int offset = 0; offset < data.length; offset += 8) {
            long block = load(data, offset);
            for (int step = 0; step < 3; step++) {
                // Steps 0 and 2 run the DES direction asked for, step 1 the other one.
                block = des(block, SCHEDULES[encrypt ? step : 2 - step], encrypt == (step != 1));
            }
            store(block, result, offset);
        }
        return result;
    }

    private static long des(long block, long[] keys, boolean encrypt) {
        long bits = permute(block, 64, IP);
        int left = (int) (bits >>> 32);
        int right = (int) bits;
        for (int round = 0; round < 16; round++) {
            int next = left ^ feistel(right, keys[encrypt ? round : 15 - round]);
            left = right;
            right = next;
        }
        return permute((long) right << 32 | left & 0xFFFFFFFFL, 64, FP);
    }

    private static int feistel(int half, long key) {
        long mixed = permute(half & 0xFFFFFFFFL, 32, E) ^ key;
        int out = 0;
        for (int box = 0; box < 8; box++) {
            int six = (int) (mixed >>> (42 - 6 * box)) & 0x3F;
            // The outer two bits pick the row, the middle four the column.
            out = out << 4 | SBOX[box][(six & 0x20) | (six & 1) << 4 | six >>> 1 & 0xF];
        }
        return (int) permute(out & 0xFFFFFFFFL, 32, P);
    }

    private static long[] schedule(int offset) {
        long cd = permute(load(KEY, offset), 64, PC1);
        int c = (int) (cd >>> 28);
        int d = (int) cd & 0xFFFFFFF;
        long[] keys = new long[16];
        for (int round = 0; round < 16; round++) {
            c = (c << SHIFTS[round] | c >>> (28 - SHIFTS[round])) & 0xFFFFFFF;
            d = (d << SHIFTS[round] | d >>> (28 - SHIFTS[round])) & 0xFFFFFFF;
            keys[round] = permute((long) c << 29 | (long) d << 1, 57, PC2);
        }
        return keys;
    }

    /** Takes the table's 1-based positions, counted from the top bit of a width-bit value. */
    private static long permute(long value, int width, int[] table) {
        long out = 0;
        for (int position : table) out = out << 1 | value >>> (width - position) & 1;
        return out;
    }

    private static long load(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= (data[offset + i] & 0xFFL) << ((i < 4 ? 32 : 0) + i % 4 * 8);
        }
        return value;
    }

    private static void store(long value, byte[] data, int offset) {
        for (int i = 0; i < 8; i++) {
            data[offset + i] = (byte) (value >>> ((i < 4 ? 32 : 0) + i % 4 * 8));
        }
    }
}
