/*
 * A plain stand-in for the host player app's message akmt (the sources of an action bar, keyed by
 * extension), written for this project.
 */
public class akmt extends aicy {
}
