/*
 * A plain stand-in for the host player app's class acaf (builds the metadata of the current video),
 * written for this project.
 */
import android.content.Context;
import android.media.MediaMetadata;

public final class acaf {
    final Context f;
    /** The current endpoint. */
    hey n;
    /** What the host knows of the current video: title, artists, album and duration. */
    MediaMetadata playing;

    acaf(Context f, hey n) {
        this.f = f;
        this.n = n;
    }

    /** Starts the metadata the host publishes next. */
    ek n() {
        return new ek(new MediaMetadata.Builder(playing));
    }
}
