/*
 * A plain stand-in for the host player app's class jma (binds the sources of an action bar),
 * written for this project.
 */
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;

public final class jma {
    /** The action bar. */
    final ViewGroup a;

    jma(ViewGroup a) {
        this.a = a;
    }

    /** Binds the action bar to its sources: puts its actions in the order they give. */
    void b(akmt sources, boolean animate) {
        // The order is one short entry message per action (field 1), its label in field 1.
        byte[] order = ((aibu) sources.b(armg.a)).G();
        int index = 0;
        for (int at = 0; at < order.length; at += 2 + order[at + 1]) {
            String label = new String(order, at + 4, order[at + 3], StandardCharsets.UTF_8);
            for (int child = index; child < a.getChildCount(); child++) {
                View action = a.getChildAt(child);
                if (label.contentEquals(action.getContentDescription())) {
                    a.removeViewAt(child);
                    a.addView(action, index++);
                    break;
                }
            }
        }
    }
}
