/* A plain stand-in for the host player app's enum apjo (an icon type), written for this project. */
public enum apjo {
    a
}
