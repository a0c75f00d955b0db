/*
 * A plain stand-in for the host player app's message ajrz (a navigation endpoint, carrying its
 * payload as extensions), written for this project.
 */
public class ajrz extends aicy {
    public static final ajrz a = new ajrz();
}
