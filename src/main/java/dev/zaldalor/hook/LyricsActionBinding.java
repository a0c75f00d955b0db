/*
 * Keeps the lyrics action enabled, clickable and opaque while remembering what the host asked for.
 * requested stores host setter values in a per-action State, afterLabel snapshots the current
 * values and forces the defaults, and beforeLabel writes the remembered values back and forgets
 * them. The writing flag lets the binding's own writes pass through requested untouched.
 */
package dev.zaldalor.hook;

import java.util.WeakHashMap;

final class LyricsActionBinding<T> {
    interface Port<T> {
        boolean matches(T action);
        boolean enabled(T action);
        boolean clickable(T action);
        float alpha(T action);
        void apply(T action, boolean enabled, boolean clickable, float alpha);
    }

    /**
     * Weak keys let an action that the host drops take its State with it.
     */
    private final WeakHashMap<T, State> states = new WeakHashMap<>();
    private final Port<T> port;
    private boolean writing;

    LyricsActionBinding(Port<T> port) {
        this.port = port;
    }

    void beforeLabel(T action) {
        // Because the state is removed, it is restored only once. A second beforeLabel without an
        // afterLabel in between changes nothing.
        State state = states.remove(action);
        if (state != null) {
            apply(action, state.enabled, state.clickable, state.alpha);
        }
    }

    /**
     * Returns the value the host setter should really receive. Example: setAlpha(0.4f) stores 0.4
     * and returns 1f, and setEnabled(false) stores false and returns true. Any other method name
     * throws.
     */
    Object requested(T action, String method, Object value) {
        if (writing || !port.matches(action)) return value;
        State state = recorded(action);
        switch (method) {
            case "setEnabled" -> state.enabled = (Boolean) value;
            case "setClickable" -> state.clickable = (Boolean) value;
            case "setAlpha" -> {
                state.alpha = (Float) value;
                return 1f;
            }
            default -> throw new IllegalArgumentException(method);
        }
        return true;
    }

    void afterLabel(T action) {
        if (!port.matches(action)) return;
        // The state is snapshotted before forcing the defaults, so beforeLabel can restore it. A
        // state that requested recorded during this bind already holds the host's values.
        recorded(action);
        apply(action, true, true, 1f);
    }

    /** The recorded state of the action, snapshotted from its current values when there is none. */
    private State recorded(T action) {
        return states.computeIfAbsent(action, ignored -> new State(
                port.enabled(action), port.clickable(action), port.alpha(action)));
    }

    private void apply(T action, boolean enabled, boolean clickable, float alpha) {
        writing = true;
        try {
            port.apply(action, enabled, clickable, alpha);
        } finally {
            writing = false;
        }
    }

    private static final class State {
        boolean enabled;
        boolean clickable;
        float alpha;

        State(boolean enabled, boolean clickable, float alpha) {
            this.enabled = enabled;
            this.clickable = clickable;
            this.alpha = alpha;
        }
    }
}
