/*
 * Holds a per-thread tint color while one draw runs. draw installs a non-null override, runs the
 * work, then restores the earlier value even on throw, so nested draws unwind.
 */
package dev.zaldalor.hook;

final class ActionDrawScope {
    private final ThreadLocal<Integer> color = new ThreadLocal<>();

    Integer color() {
        return color.get();
    }

    Object draw(Integer override, Work work) throws Throwable {
        Integer previous = color.get();
        if (override != null) color.set(override);
        try {
            return work.draw();
        } finally {
            if (previous == null) color.remove();
            else color.set(previous);
        }
    }

    interface Work {
        Object draw() throws Throwable;
    }
}
