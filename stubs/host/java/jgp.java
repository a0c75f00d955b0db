/*
 * A plain stand-in for the host player app's class jgp (runs the commands of the player's
 * actions), written for this project.
 */
import android.content.Context;

public final class jgp {
    final Context a;

    jgp(Context a) {
        this.a = a;
    }

    /** Runs a tapped command; the host shows its own lyrics here, the stand-in nothing. */
    void d(aeav command) {
    }
}
