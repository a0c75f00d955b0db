/*
 * A plain stand-in for the host player app's class vko (panel colours), written for this project.
 */
public final class vko {
}
