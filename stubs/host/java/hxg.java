/*
 * A plain stand-in for the host player app's class hxg (a queue item, which is also the action that
 * plays it), written for this project.
 */
public final class hxg {
    private final long id;
    private final String title;
    private final String artist;
    private final String album;
    private final Tracking tracking;

    /** type is the host's video type code, carried by the item's tracking endpoint. */
    hxg(long id, String title, String artist, String album, int type) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        tracking = new Tracking((ajrz) ajrz.a.createBuilder()
                .e(hlk.TYPE, new hlk.VideoType(type)).build());
    }

    /** The queue id. */
    public long m() {
        return id;
    }

    public String t() {
        return title;
    }

    public String h() {
        return artist;
    }

    public String g() {
        return album;
    }

    public Tracking n() {
        return tracking;
    }

    /** The action's tracking data: b is its endpoint. */
    public static final class Tracking {
        final ajrz b;

        Tracking(ajrz b) {
            this.b = b;
        }
    }
}
