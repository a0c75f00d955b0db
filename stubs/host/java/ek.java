/*
 * A plain stand-in for the host player app's class ek (a metadata builder), written for this
 * project.
 */
import android.media.MediaMetadata;

public final class ek {
    final MediaMetadata.Builder a;

    ek(MediaMetadata.Builder a) {
        this.a = a;
    }

    ek c(String key, long value) {
        a.putLong(key, value);
        return this;
    }
}
