/*
 * A plain stand-in for the host player app's class hey (a watch endpoint), written for this
 * project.
 */
public final class hey {
    /** Gives the player state, whose current item is the endpoint's action. */
    final Provider<Player> c;

    hey(Provider<Player> c) {
        this.c = c;
    }
}
