/* A plain stand-in for the host player app's class armg, written for this project. */
public final class armg {
    /** The extension of akmt that holds the action order. */
    public static final aich a = new aich();
}
