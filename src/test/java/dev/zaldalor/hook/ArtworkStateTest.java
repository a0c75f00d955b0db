/*
 * Checks that ArtworkState.update returns a Request only when the held id or cover object changes,
 * and null when neither does. Each returned Request raises the revision, so current() holds only
 * for the newest one. ownerChanged() is true when the id changes, including a change to null, and
 * false when only the cover changes.
 */
package dev.zaldalor.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArtworkStateTest {
    @Test
    public void eachChangeStartsARevisionThatOutdatesTheOlderOnes() {
        ArtworkState<Object> state = new ArtworkState<>();
        Object cover = new Object();
        assertNull("nothing held and nothing new", state.update(null, null));

        ArtworkState.Request first = state.update("id:a", cover);
        assertTrue(first.ownerChanged());
        assertTrue(state.current(first));
        assertNull("same song, same bitmap", state.update("id:a", cover));
        assertTrue(state.current(first));

        // A new bitmap for the same song keeps the owner but replaces the pending encode.
        ArtworkState.Request second = state.update("id:a", new Object());
        assertFalse(second.ownerChanged());
        // The revision grows by exactly one per returned Request; the repeated update that
        // returned null did not count.
        assertEquals(first.revision() + 1, second.revision());
        assertFalse(state.current(first));
        assertTrue(state.current(second));

        ArtworkState.Request cleared = state.update(null, null);
        assertTrue(cleared.ownerChanged());
        assertFalse(state.current(second));
    }
}
