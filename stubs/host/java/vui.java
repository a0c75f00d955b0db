/*
 * A plain stand-in for the host player app's class vui (a header style), written for this project.
 */
public final class vui {
}
