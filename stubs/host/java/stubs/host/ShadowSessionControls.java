/*
 * A plain stand-in for the hand-over that Android's media session service makes from a
 * controller's transport controls to the session's callback, written for this project.
 * Robolectric's sessions have no such service, so the host stand-in joins its session to the
 * controls of the session's controller here, and a seek then reaches the session's callback the
 * way the session itself dispatches it. Whoever runs the host stand-in names this shadow in its
 * @Config.
 */
package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.ForType;

@Implements(MediaController.TransportControls.class)
public class ShadowSessionControls {
    private MediaSession session;

    /** Joins the controls of the session's controller to the session. */
    public static void connect(MediaSession session) {
        ShadowSessionControls controls =
                Shadow.extract(session.getController().getTransportControls());
        controls.session = session;
    }

    /** Posts the seek to the session's callback, from the host's own process. */
    @Implementation
    protected void seekTo(long positionMs) {
        if (session == null) return;
        reflector(SessionReflector.class, session).dispatchSeekTo(
                new MediaSessionManager.RemoteUserInfo(Host.PACKAGE, Process.myPid(),
                        Process.myUid()), positionMs);
    }

    @ForType(MediaSession.class)
    private interface SessionReflector {
        void dispatchSeekTo(MediaSessionManager.RemoteUserInfo caller, long positionMs);
    }
}
