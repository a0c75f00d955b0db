package dev.zaldalor.hook;

import java.util.Objects;

/**
 * The artwork currently wanted: its owner (a song key) and bitmap. Every change starts a new
 * revision, so work begun for an older one can tell that it was replaced. Safe to use from any
 * thread.
 */
final class ArtworkState<T> {
    private String ownerKey;
    private T bitmap;
    private long revision;

    /**
     * Returns null when both the owner and the bitmap are the ones already held; otherwise takes
     * them and returns the new revision.
     */
    synchronized Request update(String ownerKey, T bitmap) {
        boolean ownerChanged = !Objects.equals(this.ownerKey, ownerKey);
        if (!ownerChanged && Objects.equals(this.bitmap, bitmap)) return null;
        this.ownerKey = ownerKey;
        this.bitmap = bitmap;
        return new Request(++revision, ownerChanged);
    }

    /** True while no update has come after the one that returned request. */
    synchronized boolean current(Request request) {
        return request.revision() == revision;
    }

    record Request(long revision, boolean ownerChanged) {
    }
}
