/*
 * Builds a Song from a host queue element and returns null when the title or artist text is blank.
 * A blank album is allowed only when the playback type decodes to VIDEO.
 */
package dev.zaldalor.hook;

import dev.zaldalor.core.Song;

final class QueueItemDecoder {
    private QueueItemDecoder() {
    }

    static Song read(Object element) throws ReflectiveOperationException {
        var title = text(HostPanelFactory.call(element, "t"));
        var artist = text(HostPanelFactory.call(element, "h"));
        var album = text(HostPanelFactory.call(element, "g"));
        if (title.isBlank() || artist.isBlank()) return null;
        var playbackType = Song.PlaybackType.UNKNOWN;
        try {
            // A reflective failure keeps UNKNOWN instead of dropping the item.
            playbackType = HostPlaybackType.decode(HostPlaybackType.wireType(element));
        } catch (ReflectiveOperationException ignored) {
        }
        if (album.isBlank() && playbackType != Song.PlaybackType.VIDEO) return null;
        // Queue items carry no duration, so it is 0L.
        return new Song("", title, artist, album, 0L, playbackType);
    }

    private static String text(Object value) {
        // Maps null to an empty string so the blank checks above cannot throw.
        return value == null ? "" : value.toString();
    }
}
