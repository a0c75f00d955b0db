/*
 * A plain stand-in for the host player app's message akpj (the panel identity), written for this
 * project.
 */
public class akpj extends aicy {
    public static final akpj a = new akpj();

    public int b;
    public int c;
    public String d;
}
