/*
 * A plain stand-in for the host player app's message apsq (the endpoint that opens a panel),
 * written for this project.
 */
public class apsq extends aicy {
    public static final apsq a = new apsq();
    /** The extension of ajrz that carries this endpoint. */
    public static final aich b = new aich();

    public int d;
    public akpj e;
}
