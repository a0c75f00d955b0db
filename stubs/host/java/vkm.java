/*
 * A plain stand-in for the host player app's class vkm (a panel transition), written for this
 * project.
 */
public final class vkm {
}
