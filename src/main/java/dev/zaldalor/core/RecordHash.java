/*
 * Folds values into one int hash with the multiply-by-31 step of the base overload. Each overload
 * turns its arguments into int hash codes (Long.hashCode for longs, Boolean.hashCode for booleans,
 * Objects.hashCode for objects, which gives 0 for null) and feeds them left to right into that
 * step, with the seed or first value starting the chain. Argument order decides the fold, and the
 * overload chosen depends on the static argument types. recordString stands apart and formats
 * positional values under semicolon-separated labels.
 */
package dev.zaldalor.core;

import java.util.Objects;

public final class RecordHash {
    /**
     * Every overload ends in this step. int arithmetic wraps on overflow without error, so large
     * inputs can give negative results instead of failing. Example: hash(1, 2) = 1 * 31 + 2 = 33,
     * while hash(2, 1) = 63, so order matters.
     */
    public static int hash(int seed, int value) {
        return seed * 31 + value;
    }

    /**
     * Applies the step four times, left to right. Example with seed 1 and values 2, 3, 4, 5: 33,
     * then 33 * 31 + 3 = 1026, then 31810, then 986115.
     */
    public static int hash(int seed, int a, int b, int c, int d) {
        return hash(hash(hash(hash(seed, a), b), c), d);
    }

    /**
     * Long.hashCode xors the high and low 32 bits, so any long from 0 to Integer.MAX_VALUE hashes
     * to itself. hash(1, 2L, 3L) therefore equals hash(hash(1, 2), 3) = 1026.
     */
    public static int hash(int seed, long value1, long value2) {
        return hash(hash(seed, Long.hashCode(value1)), Long.hashCode(value2));
    }

    public static int hash(int seed, long value, Object object) {
        return hash(hash(seed, Long.hashCode(value)), Objects.hashCode(object));
    }

    public static int hash(int seed, Object object) {
        return hash(seed, Objects.hashCode(object));
    }

    public static int hash(int seed, Object first, Object second, Object third) {
        return hash(hash(hash(seed, Objects.hashCode(first)), Objects.hashCode(second)),
                Objects.hashCode(third));
    }

    public static int hash(int seed, Object first, Object second, Object third, Object fourth) {
        return hash(hash(hash(hash(seed, Objects.hashCode(first)), Objects.hashCode(second)),
                Objects.hashCode(third)), Objects.hashCode(fourth));
    }

    /**
     * The long seed is reduced with Long.hashCode before the first step. hash(1L, 2L, null) gives
     * 33 * 31 + 0 = 1023, with the null object adding 0.
     */
    public static int hash(long seed, long value, Object object) {
        return hash(hash(Long.hashCode(seed), Long.hashCode(value)), Objects.hashCode(object));
    }

    public static int hash(long seed, long value, Object second, Object third, Object fourth) {
        return hash(hash(hash(hash(Long.hashCode(seed), Long.hashCode(value)),
                Objects.hashCode(second)), Objects.hashCode(third)), Objects.hashCode(fourth));
    }

    public static int hash(long seed, Object first) {
        return hash(Long.hashCode(seed), Objects.hashCode(first));
    }

    public static int hash(long seed, Object first, Object second) {
        return hash(hash(Long.hashCode(seed), Objects.hashCode(first)), Objects.hashCode(second));
    }

    public static int hash(long seed, Object first, Object second, Object third, Object fourth,
            Object fifth) {
        return hash(hash(hash(hash(hash(Long.hashCode(seed), Objects.hashCode(first)),
                Objects.hashCode(second)), Objects.hashCode(third)), Objects.hashCode(fourth)),
                Objects.hashCode(fifth));
    }

    /**
     * There is no constant seed here: the first object's hash code starts the chain. hash(null,
     * null) is therefore 0, the same as for two objects whose hash codes are 0.
     */
    public static int hash(Object first, Object second) {
        return hash(Objects.hashCode(first), Objects.hashCode(second));
    }

    public static int hash(Object first, Object second, Object third, Object fourth) {
        return hash(hash(hash(Objects.hashCode(first), Objects.hashCode(second)),
                Objects.hashCode(third)), Objects.hashCode(fourth));
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so the flag seeds the fold.
     * hash(true, 0, 0) = 1231 * 31 * 31 = 1182991.
     */
    public static int hash(boolean seed, int value1, int value2) {
        return hash(hash(Boolean.hashCode(seed), value1), value2);
    }

    public static int hash(boolean seed, int value, Object second, Object third, Object fourth,
            Object fifth) {
        return hash(hash(hash(hash(hash(Boolean.hashCode(seed), value), Objects.hashCode(second)),
                Objects.hashCode(third)), Objects.hashCode(fourth)), Objects.hashCode(fifth));
    }

    public static int hash(boolean seed, long value, Object object) {
        return hash(hash(Boolean.hashCode(seed), Long.hashCode(value)), Objects.hashCode(object));
    }

    public static int hash(boolean seed, long value, Object object1, Object object2, Object object3,
            Object object4, Object object5, Object object6, Object object7, Object object8,
            Object object9, Object object10) {
        // Runs eleven steps. The long is folded into the boolean's hash first, then object1
        // through object10 in order, with each null adding 0 before the next multiply.
        return hash(hash(hash(hash(hash(hash(hash(hash(hash(hash(
                hash(Boolean.hashCode(seed), Long.hashCode(value)), Objects.hashCode(object1)),
                Objects.hashCode(object2)), Objects.hashCode(object3)), Objects.hashCode(object4)),
                Objects.hashCode(object5)), Objects.hashCode(object6)), Objects.hashCode(object7)),
                Objects.hashCode(object8)), Objects.hashCode(object9)), Objects.hashCode(object10));
    }

    public static int hash(boolean seed, Object first) {
        return hash(Boolean.hashCode(seed), Objects.hashCode(first));
    }

    public static int hash(boolean seed, Object first, Object second) {
        return hash(hash(Boolean.hashCode(seed), Objects.hashCode(first)), Objects.hashCode(second));
    }

    public static int hash(boolean seed, Object first, Object second, Object third) {
        return hash(hash(hash(Boolean.hashCode(seed), Objects.hashCode(first)),
                Objects.hashCode(second)), Objects.hashCode(third));
    }

    public static int hash(boolean seed, boolean value1, boolean value2, long value3,
            Object object1, Object object2, Object object3, Object object4, Object object5,
            Object object6) {
        return hash(hash(hash(hash(hash(hash(hash(hash(
                hash(Boolean.hashCode(seed), Boolean.hashCode(value1)), Boolean.hashCode(value2)),
                Long.hashCode(value3)), Objects.hashCode(object1)), Objects.hashCode(object2)),
                Objects.hashCode(object3)), Objects.hashCode(object4)), Objects.hashCode(object5)),
                Objects.hashCode(object6));
    }

    public static int hash(boolean seed, boolean value1, boolean value2, boolean value3,
            int value4, int value5, int value6, long value7, Object object) {
        // Ints enter the fold unchanged, unlike longs and booleans, so value4 to value6 add their
        // own values after the three boolean steps.
        return hash(hash(hash(hash(hash(hash(hash(
                hash(Boolean.hashCode(seed), Boolean.hashCode(value1)),
                Boolean.hashCode(value2)), Boolean.hashCode(value3)),
                value4), value5), value6),
                Long.hashCode(value7)), Objects.hashCode(object));
    }

    public static int hash(boolean seed, boolean value1, boolean value2, boolean value3, int value4,
            Object object1, Object object2, Object object3, Object object4, Object object5,
            Object object6, Object object7, Object object8, Object object9, Object object10) {
        return hash(hash(hash(hash(hash(hash(hash(hash(hash(hash(hash(hash(hash(
                hash(Boolean.hashCode(seed), Boolean.hashCode(value1)),
                Boolean.hashCode(value2)), Boolean.hashCode(value3)), value4),
                Objects.hashCode(object1)), Objects.hashCode(object2)),
                Objects.hashCode(object3)), Objects.hashCode(object4)),
                Objects.hashCode(object5)), Objects.hashCode(object6)),
                Objects.hashCode(object7)), Objects.hashCode(object8)),
                Objects.hashCode(object9)), Objects.hashCode(object10));
    }

    /**
     * Pairs the semicolon-separated labels with values by position. values needs at least one
     * entry per label or indexing throws, and extra entries are ignored. With "a;b" and {1, null} the
     * result is "Type[a=1, b=null]".
     */
    public static String recordString(Object[] values, Class<?> type, String fieldNames) {
        // "".split(";") yields one empty label, which would print "=" plus values[0]. An empty
        // fieldNames therefore gives "Type[]".
        String[] labels = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
        StringBuilder result = new StringBuilder();
        result.append(type.getSimpleName()).append('[');
        for (int index = 0; index < labels.length; index++) {
            result.append(labels[index]).append('=').append(values[index]);
            // The separator is skipped after the last label, so a single label prints as Type[a=1]
            // with no trailing comma.
            if (index != labels.length - 1) {
                result.append(", ");
            }
        }
        return result.append(']').toString();
    }
}
