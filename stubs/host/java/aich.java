/*
 * A plain stand-in for the host player app's class aich (a message extension key), written for
 * this project.
 */
public final class aich {
}
