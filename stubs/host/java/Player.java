/*
 * A plain stand-in for the host player app's player state, written for this project: the playing
 * video, its queue and the current item. The module reaches it only through providers, so its own
 * name is not known; the same goes for Video and Session.
 */
import android.media.session.MediaSession;

import java.util.List;

public final class Player {
    /** The playing video. */
    final Video a;
    List<hxg> queue = List.of();
    hxg current;

    Player(MediaSession session) {
        a = new Video(new Session(session));
    }

    /** The current item's action. */
    public hxg l() {
        return current;
    }

    /** The ordered queue. */
    public List<hxg> n() {
        return queue;
    }

    static final class Video {
        final Session c;

        Video(Session c) {
            this.c = c;
        }
    }

    /** The session wrapper around the framework's MediaSession. */
    static final class Session {
        final MediaSession a;

        Session(MediaSession a) {
            this.a = a;
        }
    }
}
