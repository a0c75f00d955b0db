/*
 * A plain stand-in for the host player app's class vke (an engagement panel presenter), written
 * for this project.
 */
import android.content.Context;
import android.view.View;

import com.google.android.libraries.youtube.rendering.ui.widget.loadingframe.LoadingFrameLayout;

public final class vke {
    private final Context context;
    private final akpp panel;
    /** The panel's loading frame, built by c. */
    LoadingFrameLayout frame;

    vke(Context context, akpp panel) {
        this.context = context;
        this.panel = panel;
    }

    /** Builds the panel's view: a loading frame that its content goes into. */
    View c() {
        frame = new LoadingFrameLayout(context);
        return frame;
    }

    public String w() {
        return panel.f.d;
    }

    /** Marks the panel's content ready; the stand-in has nothing to refresh. */
    public void W() {
    }
}
