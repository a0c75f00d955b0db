/*
 * Tests LyricsActionBinding on a plain Action through its Port. An action matches when its label
 * is 歌词, and the port reads and writes enabled, clickable and alpha. Around each relabel the test
 * calls beforeLabel, passes the host's setter requests through requested, and then calls
 * afterLabel. The binding keeps the matching action enabled and opaque, remembers what was
 * requested, and gives those values back once the action carries another label.
 */
package dev.zaldalor.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LyricsActionBindingTest {
    /** An action's label and the three values the binding keeps. */
    private static final class Action {
        String label = "";
        boolean enabled = true;
        boolean clickable = true;
        float alpha = 1f;
    }

    /**
     * Each test method gets a fresh binding because JUnit creates a new instance per method.
     */
    private final LyricsActionBinding<Action> binding = new LyricsActionBinding<>(
            new LyricsActionBinding.Port<>() {
                @Override
                public boolean matches(Action action) {
                    return action.label.equals("歌词");
                }
                @Override
                public boolean enabled(Action action) {
                    return action.enabled;
                }
                @Override
                public boolean clickable(Action action) {
                    return action.clickable;
                }
                @Override
                public float alpha(Action action) {
                    return action.alpha;
                }
                @Override
                public void apply(Action action, boolean enabled, boolean clickable, float alpha) {
                    action.enabled = enabled;
                    action.clickable = clickable;
                    action.alpha = alpha;
                }
            });

    @Test
    public void requestsMadeWhileLabellingAreRestoredForTheNextLabel() {
        Action action = new Action();
        // The host labels the action and, within that bind, disables and dims it.
        binding.beforeLabel(action);
        action.label = "歌词";
        // The action gets whatever requested returns; whether the lyrics action keeps its own
        // state is checked only after afterLabel.
        action.enabled = (Boolean) binding.requested(action, "setEnabled", false);
        action.alpha = (Float) binding.requested(action, "setAlpha", 0.4f);
        binding.afterLabel(action);
        assertTrue(action.enabled);
        assertEquals(1f, action.alpha, 0f);

        // Relabelled as another action, it gets back what the host asked for.
        binding.beforeLabel(action);
        // Under a label other than 歌词 the port no longer matches, so afterLabel puts back the
        // requested false and 0.4.
        action.label = "分享";
        binding.afterLabel(action);
        assertFalse(action.enabled);
        assertEquals(0.4f, action.alpha, 0f);
    }
}
