/*
 * A plain stand-in for the host player app's class vmc (a panel header presenter), written for
 * this project.
 */
import android.content.Context;
import android.view.View;

public final class vmc {
    /** Lays out a header's two title views; the stand-in has no header of its own. */
    void g(Context context, boolean a, boolean b, boolean c, boolean d, View first, View second,
            vui style, boolean e) {
    }
}
