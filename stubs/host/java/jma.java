/*
 * A plain stand-in for the host player app's class jma (binds the sources of an action bar),
 * written for this project.
 */
import android.view.View;

public final class jma {
    /** The action bar. */
    final View a;

    jma(View a) {
        this.a = a;
    }

    /** Binds the action bar to its sources; the stand-in has no actions to lay out. */
    void b(akmt sources, boolean animate) {
    }
}
