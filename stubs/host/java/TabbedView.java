/*
 * A plain stand-in for the host player app's com.google.android.apps.youtube.music.ui.tabs.
 * TabbedView (the player page's tabs), written for this project. Its C takes the host's afop, a
 * class of the unnamed package, which Java source in a named package cannot name; so this source
 * is in the unnamed package too, and stubs.host.HostLoader defines the class under the host's
 * name. That puts it in another package at run time, so what it uses of the unnamed package is
 * public.
 */
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class TabbedView extends FrameLayout {
    final Tabs a = new Tabs();
    final Tabs b = a;

    public TabbedView(Context context) {
        super(context);
    }

    /** Adds a tab: its model, its button and its content. */
    public void C(afop tab, View button, View content) {
        a.add(new Tab(tab, button, content));
    }

    /** Shows the content of the tab at index. */
    public void r(int index) {
        removeAllViews();
        addView(a.c(index).c);
    }
}
