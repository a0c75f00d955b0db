/*
 * A plain stand-in for the host player app's class aicy, written for this project: the base of
 * its protobuf-lite messages, holding their extensions. Messages are copied on write through
 * their builder, aics.
 */
import java.util.HashMap;
import java.util.Map;

public class aicy implements Cloneable {
    Map<aich, Object> extensions = new HashMap<>();

    public aics createBuilder() {
        return new aics(this);
    }

    public aics toBuilder() {
        return new aics(this);
    }

    /** The value of an extension, or null. */
    public Object b(aich extension) {
        return extensions.get(extension);
    }

    aicy copy() {
        try {
            aicy copy = (aicy) super.clone();
            copy.extensions = new HashMap<>(extensions);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
