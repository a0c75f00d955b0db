/*
 * A plain stand-in for the host player app's class afop (a player tab's model), written for this
 * project.
 */
public final class afop {
    final Title a;

    afop(CharSequence title) {
        a = new Title(title);
    }

    /** The tab's title model: e is its text. */
    public static final class Title {
        final CharSequence e;

        Title(CharSequence e) {
            this.e = e;
        }
    }
}
