package dev.zaldalor.core;

/**
 * The track the host is playing, or a queue item. Null strings become "" and a null playback type
 * becomes UNKNOWN, so callers can pass host values straight in.
 */
public record Song(String mediaId, String title, String artist, String album, long durationMs,
                   PlaybackType playbackType) {
    public enum PlaybackType { AUDIO, VIDEO, UNKNOWN }

    public Song {
        mediaId = mediaId == null ? "" : mediaId;
        title = title == null ? "" : title;
        artist = artist == null ? "" : artist;
        album = album == null ? "" : album;
        playbackType = playbackType == null ? PlaybackType.UNKNOWN : playbackType;
    }

    /**
     * The identity under which bindings, offsets and preload entries are stored. A media id wins;
     * without one, title, artist and album name the track. Duration and playback type are left
     * out, so a late duration or a filled-in type keeps the same key.
     */
    public String key() {
        if (!mediaId.isBlank()) return "id:" + mediaId;
        return "meta:" + title + "\u001f" + artist + "\u001f" + album;
    }

    public boolean isVideo() {
        return playbackType == PlaybackType.VIDEO;
    }
}
