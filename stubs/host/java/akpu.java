/*
 * A plain stand-in for the host player app's message akpu (the panel header), written for this
 * project.
 */
public class akpu extends aicy {
    public static final akpu a = new akpu();

    public int b;
    public akwe e;
}
