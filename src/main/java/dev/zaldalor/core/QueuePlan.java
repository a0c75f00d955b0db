package dev.zaldalor.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the host's play queue around the playing track. Items keep the published order; an item
 * whose element could not be decoded has a null song.
 */
public final class QueuePlan {
    public record Item(long queueId, Song song) {}

    private QueuePlan() {}

    /** Up to limit decoded songs after the active item; none when the active item is unknown. */
    public static List<Song> following(List<Item> queue, long activeId, Song song, int limit) {
        int active = active(queue, activeId, song);
        if (active < 0) return List.of();
        List<Song> result = new ArrayList<>();
        for (int index = active + 1; index < queue.size() && result.size() < limit; index++) {
            Song next = queue.get(index).song();
            if (next != null) result.add(next);
        }
        return List.copyOf(result);
    }

    /**
     * The queue's own Song for the playing track, so that its key matches the one the preloader
     * stored under; the song itself when the active item is unknown or shows another track.
     */
    public static Song cacheIdentity(List<Item> queue, long activeId, Song song) {
        Song item = activeSong(queue, activeId, song);
        return item == null ? song : item;
    }

    /**
     * Fills an UNKNOWN playback type from the active item. The same instance comes back when the
     * type is already known or the item has none to give.
     */
    public static Song withPlaybackType(List<Item> queue, long activeId, Song song) {
        if (song.playbackType() != Song.PlaybackType.UNKNOWN) return song;
        Song item = activeSong(queue, activeId, song);
        if (item == null || item.playbackType() == Song.PlaybackType.UNKNOWN) return song;
        return new Song(song.mediaId(), song.title(), song.artist(), song.album(),
                song.durationMs(), item.playbackType());
    }

    /** The active item's song, only when it is the playing track. */
    private static Song activeSong(List<Item> queue, long activeId, Song song) {
        int active = active(queue, activeId, song);
        Song item = active < 0 ? null : queue.get(active).song();
        return item != null && sameTrack(item, song) ? item : null;
    }

    /**
     * The item with the active queue id; without one (no playback state yet gives -1), the first
     * item showing the playing track. -1 when neither is found.
     */
    private static int active(List<Item> queue, long activeId, Song song) {
        for (int index = 0; index < queue.size(); index++) {
            if (queue.get(index).queueId() == activeId) return index;
        }
        for (int index = 0; index < queue.size(); index++) {
            Song item = queue.get(index).song();
            if (song != null && item != null && sameTrack(item, song)) return index;
        }
        return -1;
    }

    /** Queue items carry no media id or duration, so title and artists identify the track. */
    private static boolean sameTrack(Song item, Song song) {
        return Matching.sameTitle(item.title(), song.title())
                && Matching.sameArtists(item.artist(), song.artist());
    }
}
