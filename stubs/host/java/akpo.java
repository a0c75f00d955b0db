/*
 * A plain stand-in for the host player app's message akpo (the panel command), written for this
 * project.
 */
public class akpo extends aicy {
    public static final akpo a = new akpo();

    public int b;
    public akpu c;
}
