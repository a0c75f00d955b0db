/*
 * A plain stand-in for the host player app's message aibu (an action order, kept as its wire
 * bytes), written for this project.
 */
public final class aibu {
    private final byte[] bytes;

    private aibu(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] G() {
        return bytes.clone();
    }

    public static aibu J(byte[] bytes) {
        return new aibu(bytes.clone());
    }
}
