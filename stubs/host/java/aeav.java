/*
 * A plain stand-in for the host player app's class aeav (a tapped command), written for this
 * project.
 */
public final class aeav {
    private final CharSequence description;

    aeav(CharSequence description) {
        this.description = description;
    }

    /** The command's accessibility description. */
    public CharSequence e() {
        return description;
    }
}
