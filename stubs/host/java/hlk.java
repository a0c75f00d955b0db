/*
 * A plain stand-in for the host player app's class hlk (reads an endpoint's video type), written
 * for this project.
 */
public final class hlk {
    /** The extension of ajrz that carries the video type. */
    static final aich TYPE = new aich();

    private hlk() {
    }

    static VideoType H(ajrz endpoint) {
        return (VideoType) endpoint.b(TYPE);
    }

    /** A video type as the host's enum gives it: 1 and 6 are audio, 2 and 3 video. */
    public record VideoType(int code) {
        public int getNumber() {
            return code;
        }
    }
}
