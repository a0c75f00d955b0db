/*
 * Checks QueuePlan on a six-item queue in which item 3 has no decoded song and a appears twice.
 * The playing track is given as session metadata that shares b's title but has its own id and
 * duration.
 */
package dev.zaldalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

public class QueuePlanTest {
    private static Song queued(String title, Song.PlaybackType type) {
        return new Song("", title, "歌手", "专辑", 0, type);
    }

    private final Song a = queued("一", Song.PlaybackType.AUDIO);
    private final Song b = queued("二", Song.PlaybackType.VIDEO);
    private final Song c = queued("三", Song.PlaybackType.AUDIO);
    private final Song d = queued("四", Song.PlaybackType.UNKNOWN);
    private final List<QueuePlan.Item> queue = List.of(new QueuePlan.Item(1, a),
            new QueuePlan.Item(2, b), new QueuePlan.Item(3, null), new QueuePlan.Item(4, c),
            new QueuePlan.Item(5, d), new QueuePlan.Item(6, a));
    /** The same track as the queue's b, as the session's metadata gives it. */
    private final Song playing = new Song("vid", "二", "歌手", "专辑", 200_000,
            Song.PlaybackType.UNKNOWN);

    @Test
    public void followingSkipsUndecodedItemsAndFindsTheTrackWithoutAnId() {
        // After item 2, item 3 is skipped and c, d and a fill the limit of 3. With id −1 the
        // playing track is still found at b, and an unknown id with nothing playing gives an empty
        // list.
        assertEquals(List.of(c, d, a), QueuePlan.following(queue, 2, playing, 3));
        assertEquals(List.of(c), QueuePlan.following(queue, -1, playing, 1));
        assertEquals(List.of(), QueuePlan.following(queue, 9, null, 3));
    }

    @Test
    public void identityAndTypeComeOnlyFromTheItemShowingThePlayingTrack() {
        // The queue's song replaces the playing track only when the item with the given id shows
        // that track; item 4 holds c, so playing itself is returned.
        assertSame(b, QueuePlan.cacheIdentity(queue, 2, playing));
        assertSame(playing, QueuePlan.cacheIdentity(queue, 4, playing));

        // The playback type comes from b while the key stays the playing track's. A song that
        // already has that type comes back unchanged, and so does one whose item's type is
        // UNKNOWN.
        Song typed = QueuePlan.withPlaybackType(queue, 2, playing);
        assertEquals(Song.PlaybackType.VIDEO, typed.playbackType());
        assertEquals(playing.key(), typed.key());
        assertSame(typed, QueuePlan.withPlaybackType(queue, 2, typed));
        Song fourth = new Song("x", "四", "歌手", "专辑", 0, Song.PlaybackType.UNKNOWN);
        assertSame(fourth, QueuePlan.withPlaybackType(queue, 5, fourth));
    }
}
