/*
 * A plain stand-in for the host player app as the start and the tests drive it, written for this
 * project: the host's own calls that the module hooks. The host's classes live in the unnamed
 * package, which a named package cannot name, so HostApp there implements this.
 */
package stubs.host;

import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import java.util.List;

public interface Host extends AutoCloseable {
    String PACKAGE = "com.google.android.apps.youtube.music";

    /** A queue item; type is the host's video type code (1, 6 audio; 2, 3 video; 0 unknown). */
    record Track(String title, String artist, String album, long durationMs, int type) {}

    /**
     * Starts the host's main process, with the module APK (system property zaldalor.module.apk)
     * loaded into it through the framework, and its player Activity, started and visible, which
     * shows the views built below.
     */
    static Host start(XposedFramework framework) throws ReflectiveOperationException {
        return (Host) Class.forName("HostApp").getConstructor(XposedFramework.class)
                .newInstance(framework);
    }

    /** The modules the framework loaded. */
    List<XposedModule> modules();

    /**
     * Ends the player Activity and closes its windows, so that the module's work still in flight
     * touches no shown view.
     */
    @Override
    void close();

    /**
     * Plays item index of the queue from positionMs: publishes the item's metadata (built by
     * acaf.n) and its playing state.
     */
    void play(List<Track> queue, int index, long positionMs) throws Throwable;

    /** Publishes the play queue (heo.j). */
    void publishQueue() throws Throwable;

    /** Builds the player's tabs (TabbedView.C) and shows the lyrics tab (r); returns the tabs. */
    ViewGroup openLyricsTab() throws Throwable;

    /** The lyrics tab's button, which the host leaves disabled. */
    View lyricsTabButton();

    /**
     * Builds the video action bar the way the host does: labels its actions (ComponentHost,
     * setContentDescription), disables and dims the lyrics action, binds the action order (jma.b)
     * and draws the actions (dispatchDraw, whose icons draw as fsd); returns the bar.
     */
    ViewGroup showActionBar() throws Throwable;

    /**
     * Taps the lyrics action of a new action bar (performClick, whose click runs jgp.d), then
     * builds the engagement panel the tap opened: its body (vke.c), whose loading frame shows
     * loading (g), and its header (vly.c, vmc.g, vlf.C and F). Returns the sheet, header above
     * body, or null when no panel opened.
     */
    ViewGroup tapLyricsAction() throws Throwable;
}
