/*
 * A plain stand-in for the host player app's injected provider (whose get is named hP), written
 * for this project. The module reaches it only through fields, so its own name is not known.
 */
public final class Provider<T> {
    private final T value;

    Provider(T value) {
        this.value = value;
    }

    public T hP() {
        return value;
    }
}
