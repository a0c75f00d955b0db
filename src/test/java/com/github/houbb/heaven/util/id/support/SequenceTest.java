/*
 * Checks Sequence's id layout, its per-millisecond counter and how it reacts to a clock that steps
 * back. Each test overrides timeGen with a scripted clock, so the time part of every id is known
 * in advance.
 */
package com.github.houbb.heaven.util.id.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.junit.Test;

public class SequenceTest {
    /** 1000 ms after the id epoch. */
    private static final long T = 1288834974657L + 1_000;

    /** Worker 5 in datacenter 3, on a clock that reads the given times in turn, then keeps the last. */
    private static Sequence clocked(long... times) {
        // Each timeGen call takes the next scripted time, and once the array is used up the last
        // time repeats, so clocked(T) reads T forever.
        return new Sequence(5, 3) {
            private int reads;

            @Override protected long timeGen() {
                return times[Math.min(reads++, times.length - 1)];
            }
        };
    }

    @Test
    public void idsPackTimeDatacenterWorkerAndSequence() {
        Sequence sequence = clocked(T, T, T + 1);
        long first = sequence.nextId();
        long start = first & 0xfff;
        // With time 1000 ms past the epoch, datacenter 3 and worker 5, the id is 1000 shifted left
        // 22 bits, 3 at bit 17, 5 at bit 12 and the sequence in the low 12 bits.
        assertEquals((1_000L << 22) | (3L << 17) | (5L << 12) | start, first);
        // A new millisecond starts the sequence at 1 or 2; the same millisecond counts on.
        assertTrue(start == 1 || start == 2);
        assertEquals(first + 1, sequence.nextId());
        assertEquals(1_001L, sequence.nextId() >>> 22);

        assertThrows(RuntimeException.class, () -> new Sequence(32, 0));
        assertThrows(RuntimeException.class, () -> new Sequence(0, -1));
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        // The expected worker id hashes the datacenter id joined to the process id, masks it to 16
        // bits and takes it modulo 32 for a maximum of 31.
        assertEquals((("3" + pid).hashCode() & 0xffff) % 32, Sequence.getMaxWorkerId(3, 31));
    }

    @Test
    public void exhaustedMillisecondWaitsForTheNext() {
        // The clock stays at T for more reads than the 4096 sequence values allow, so the
        // generator has to keep reading until the last scripted read returns T + 1.
        long[] times = new long[5_000];
        Arrays.fill(times, T);
        times[times.length - 1] = T + 1;
        Sequence sequence = clocked(times);
        long previous = sequence.nextId();
        long id;
        while ((id = sequence.nextId()) >>> 22 == 1_000L) previous = id;
        // The last id in millisecond 1000 uses sequence 0xfff, and the first id in 1001 has
        // sequence 0.
        assertEquals(0xfffL, previous & 0xfff);
        assertEquals(1_001L << 22 | 3L << 17 | 5L << 12, id);
    }

    @Test
    public void clockMovingBackIsRefusedBeyondFiveMilliseconds() {
        // When the clock is 3 ms back and then returns to T, the second id still gets time 1000.
        Sequence recovered = clocked(T, T - 3, T);
        recovered.nextId();
        assertEquals(1_000L, recovered.nextId() >>> 22);

        // If the clock stays 3 ms behind, nextId throws; at 6 ms behind it throws with a
        // clock-moved-backwards message.
        Sequence stillBehind = clocked(T, T - 3);
        stillBehind.nextId();
        assertThrows(RuntimeException.class, stillBehind::nextId);
        Sequence large = clocked(T, T - 6);
        large.nextId();
        assertTrue(assertThrows(RuntimeException.class, large::nextId).getMessage()
                .contains("Clock moved backwards"));
    }
}
