/*
 * A plain stand-in for one of the host player app's player tabs, written for this project: d its
 * model, g its button, c its content. The module reaches it only through TabbedView, so its own
 * name is not known.
 */
import android.view.View;

public final class Tab {
    public final afop d;
    public final View g;
    public final View c;

    public Tab(afop d, View g, View c) {
        this.d = d;
        this.g = g;
        this.c = c;
    }
}
