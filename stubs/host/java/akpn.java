/*
 * A plain stand-in for the host player app's message akpn (the panel icon), written for this
 * project.
 */
public class akpn extends aicy {
    public static final akpn a = new akpn();

    public int b;
    public apjo c;
}
