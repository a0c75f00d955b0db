/*
 * A plain stand-in for the host player app's class heo (publishes the play queue on the media
 * session), written for this project.
 */
import android.content.Context;
import android.media.MediaDescription;
import android.media.session.MediaSession;

import java.util.ArrayList;
import java.util.List;

import stubs.host.ShadowQueueController;

public final class heo {
    final Context j;
    /** Gives the player state: a is the playing video. */
    final Provider<Player> c;
    /** Gives the player state: n() is the ordered queue. */
    final Provider<Player> b;

    heo(Context j, Provider<Player> c, Provider<Player> b) {
        this.j = j;
        this.c = c;
        this.b = b;
    }

    /** Publishes the ordered queue on the playing video's session. */
    void j() {
        List<MediaSession.QueueItem> queue = new ArrayList<>();
        for (hxg item : b.hP().n()) {
            queue.add(new MediaSession.QueueItem(new MediaDescription.Builder()
                    .setTitle(item.t()).setSubtitle(item.h()).build(), item.m()));
        }
        MediaSession session = c.hP().a.c.a;
        session.setQueue(queue);
        ShadowQueueController.publish(session, queue);
    }
}
