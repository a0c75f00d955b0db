/*
 * A plain stand-in for the host player app's message akwe (a formatted text), written for this
 * project.
 */
public class akwe extends aicy {
    public static final akwe a = new akwe();

    public int b;
    public String d;
}
