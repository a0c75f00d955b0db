/*
 * Checks RecordHash's 31-based hash and its record-style string form.
 */
package dev.zaldalor.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordHashTest {
    @Test
    public void hashesAndRecordStringsFollowTheDocumentedExamples() {
        // The first argument is the seed: 2·31 + 5 = 67, and ((1·31 + 2)·31)·31 = 31 713, while
        // swapping 1 and 2 gives 63·961 = 60 543.
        assertEquals(67, RecordHash.hash(2, 5));
        assertEquals(31_713, RecordHash.hash(0, 1, 2, 0, 0));
        assertEquals(60_543, RecordHash.hash(0, 2, 1, 0, 0));
        // Longs with the same high-xor-low value add the same amount.
        assertEquals(RecordHash.hash(0, 1L << 32, 0L), RecordHash.hash(0, 1L, 0L));
        // A null element hashes like 0, and 1231 is Boolean.hashCode(true).
        assertEquals(RecordHash.hash(7, 3L, (Object) null), RecordHash.hash(7, 3L, (Object) 0));
        assertEquals(1231 * 31 + 4, RecordHash.hash(true, (Object) 4));
        assertEquals(RecordHash.hash(5, 6), RecordHash.hash(5L, (Object) 6));
        assertEquals("String[a=1, b=null]",
                RecordHash.recordString(new Object[]{1, null}, String.class, "a;b"));
        assertEquals("String[]", RecordHash.recordString(new Object[0], String.class, ""));
    }
}
