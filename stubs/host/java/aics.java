/*
 * A plain stand-in for the host player app's class aics, written for this project: the builder of
 * its protobuf-lite messages. The message it started from is copied before the first write, so a
 * prototype or a built message is never changed.
 */
public final class aics {
    aicy instance;
    private boolean copied;

    aics(aicy instance) {
        this.instance = instance;
    }

    public void copyOnWrite() {
        if (copied) return;
        instance = instance.copy();
        copied = true;
    }

    /** Sets an extension. */
    public aics e(aich extension, Object value) {
        copyOnWrite();
        instance.extensions.put(extension, value);
        return this;
    }

    public aicy build() {
        copied = false;
        return instance;
    }
}
