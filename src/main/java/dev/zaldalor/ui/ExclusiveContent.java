/*
 * Keeps at most one item mounted: show removes the current item before adding the next, clearing
 * current during removal; repeating the same item does nothing, and null only removes.
 */
package dev.zaldalor.ui;

final class ExclusiveContent<T> {
    interface Mount<T> {
        void add(T content);
        void remove(T content);
    }
    private final Mount<T> mount;
    private T current;

    ExclusiveContent(Mount<T> mount) { this.mount=mount; }

    void show(T next) {
        if (current==next) return;
        T previous=current;
        current=null;
        if (previous!=null) mount.remove(previous);
        current=next;
        if (next!=null) mount.add(next);
    }
}
