/*
 * A plain stand-in for the host player app's message akpp (an engagement panel model), written for
 * this project.
 */
public class akpp extends aicy {
    public static final akpp b = new akpp();

    public int c;
    public int e;
    public akpj f;
    public akpo g;
    public akpn h;
    public boolean m;
    public boolean A;
    public boolean B;
    public int D;
}
