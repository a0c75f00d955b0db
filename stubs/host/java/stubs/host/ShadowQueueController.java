/*
 * A plain stand-in for the play queue that Android's media session service hands a session's
 * controller, written for this project. Robolectric's MediaSession keeps no queue, so the host
 * stand-in publishes it here as well, and MediaController.getQueue answers it. Whoever runs the
 * host stand-in names this shadow in its @Config.
 */
package stubs.host;

import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;

import java.util.List;

@Implements(MediaController.class)
public class ShadowQueueController extends ShadowMediaController {
    private List<MediaSession.QueueItem> queue;

    /** Hands the session's controller the queue the session published. */
    public static void publish(MediaSession session, List<MediaSession.QueueItem> queue) {
        ShadowQueueController controller = Shadow.extract(session.getController());
        controller.queue = queue;
    }

    @Implementation
    protected List<MediaSession.QueueItem> getQueue() {
        return queue;
    }
}
