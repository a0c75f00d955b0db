/*
 * A plain stand-in for the host player app's class vly (an engagement panel header), written for
 * this project.
 */
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class vly {
    /** The header view built last. */
    View F;
    /** The panel's identifier, which names its kind. */
    final String O;
    TextView J;
    private final CharSequence title;

    vly(String O, CharSequence title) {
        this.O = O;
        this.title = title;
    }

    /** Builds the header: a row with the title. */
    View c(Context context) {
        LinearLayout header = new LinearLayout(context);
        J = new TextView(context);
        J.setText(title);
        header.addView(J);
        F = header;
        return header;
    }
}
