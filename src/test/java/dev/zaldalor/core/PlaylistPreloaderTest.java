/*
 * Drives PlaylistPreloader with a hand-run executor, a map-backed cache, a settable clock and
 * listeners that record progress and errors. Each test therefore controls exactly when queued work
 * runs and what time the preloader sees. update takes the queue, the sources and a busy flag.
 * Results go out through Cache.put, and the tests read back which songs were stored, in what order
 * and with which error-free flag.
 */
package dev.zaldalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PlaylistPreloaderTest {
    /** Holds submitted work until the test runs it. */
    private static final class Manual extends AbstractExecutorService {
        /**
         * FIFO queue of submitted tasks; the tests check its size to see how much work update
         * scheduled.
         */
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

        @Override public void execute(Runnable task) { tasks.add(task); }

        /**
         * Runs tasks until the queue is empty, including any that a running task submits, so a
         * chain that schedules one song after another drains in one call.
         */
        void runAll() { while (!tasks.isEmpty()) tasks.poll().run(); }

        @Override public void shutdown() { }

        @Override public List<Runnable> shutdownNow() { return List.of(); }

        @Override public boolean isShutdown() { return false; }

        @Override public boolean isTerminated() { return false; }

        @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
    }

    private final Manual executor = new Manual();
    /** Song key to the error-free flag it was stored with, in storing order. */
    private final Map<String, Boolean> stored = new HashMap<>();
    private final List<String> puts = new ArrayList<>();
    private final List<PlaylistPreloader.Progress> progress = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();
    /**
     * A one-element array, so the clock lambda sees the changes the test makes to now[0].
     */
    private final long[] now = {0};
    private final PlaylistPreloader.Cache cache = new PlaylistPreloader.Cache() {
        @Override public boolean contains(Song song, PlaylistPreloader.Policy policy) {
            return stored.containsKey(song.key());
        }

        @Override public void put(Song song, PlaylistPreloader.Policy policy,
                List<Candidate> results, boolean errorFree) {
            // Every put checks that the policy keeps the sources' order, qq then lrclib, and that
            // its cache key joins them with a comma.
            assertEquals(List.of("qq", "lrclib"), policy.sourceIds());
            assertEquals("qq,lrclib", policy.cacheKey());
            stored.put(song.key(), errorFree);
            puts.add(song.title());
        }
    };

    private PlaylistPreloader preloader(PlaylistPreloader.Lookup lookup) {
        return new PlaylistPreloader(executor, cache, lookup, () -> now[0], progress::add,
                (song, error) -> errors.add(error));
    }

    /**
     * The default lookup runs the real Resolver over the fake sources.
     */
    private final PlaylistPreloader preloader = preloader(
            (song, sources, cancelled) -> new Resolver().resolve(song, sources, cancelled));
    /**
     * QQ answers with no candidates and LRCLIB always fails with an IOException, so each resolve
     * gives one error and an incomplete result.
     */
    private final ResolverTest.Fake qq = new ResolverTest.Fake("qq", "QQ音乐", List.of(), null);
    private final ResolverTest.Fake lrclib = new ResolverTest.Fake("lrclib", "LRCLIB", null,
            new IOException("超时"));
    private final List<LyricsSource> sources = List.of(qq, lrclib);

    private static Song song(String title) {
        return new Song("", title, "歌手", "专辑", 0, Song.PlaybackType.AUDIO);
    }

    private final Song a = song("一");
    private final Song b = song("二");
    private final Song c = song("三");

    @Test
    public void resolvesUncachedSongsInQueueOrderOneAtATime() {
        // a is already cached, so only b and c are resolved, with one task queued at a time.
        stored.put(a.key(), true);
        preloader.update(List.of(a, b, c), sources, false);
        assertEquals(1, executor.tasks.size());

        executor.runAll();

        assertEquals(List.of("二", "三"), puts);
        // a counts as done from the start, so progress reads 1, 2 and 3 of 3, and the flag is
        // false only on the last report.
        assertEquals(List.of(new PlaylistPreloader.Progress(1, 3, true),
                new PlaylistPreloader.Progress(2, 3, true),
                new PlaylistPreloader.Progress(3, 3, false)), progress);
        // LRCLIB failed for both: stored as incomplete, and reported.
        assertEquals(false, stored.get(b.key()));
        assertEquals(2, errors.size());
        // Each error carries the source name and the failure's message, joined by a full-width
        // colon.
        assertEquals("LRCLIB：超时", errors.get(0).getMessage());
    }

    @Test
    public void pausesWhileBusyAndDropsSongsNoLongerQueued() {
        preloader.update(List.of(a, b), sources, false);
        // The busy update comes before any task runs, so nothing is searched or stored and the
        // last report shows 0 of 2.
        preloader.update(List.of(a, b), sources, true);
        executor.runAll();
        assertEquals(0, qq.searches);
        assertTrue(puts.isEmpty());
        assertEquals(new PlaylistPreloader.Progress(0, 2, false), progress.get(progress.size() - 1));

        preloader.update(List.of(a, b), sources, false);
        // The queue is narrowed to b before the tasks run, so a is never resolved.
        preloader.update(List.of(b), sources, false);
        executor.runAll();
        assertEquals(List.of("二"), puts);
    }

    @Test
    public void aSongWhoseResolveThrowsWaitsBeforeItsRetry() {
        int[] calls = {0};
        PlaylistPreloader failing = preloader((song, sources, cancelled) -> {
            calls[0]++;
            // An unchecked failure from the lookup itself, not from a source.
            throw new IllegalStateException("坏数据");
        });
        failing.update(List.of(a), sources, false);
        executor.runAll();
        // Right after the failure the same queue schedules nothing, and the lookup has been called
        // only once.
        failing.update(List.of(a), sources, false);
        assertTrue(executor.tasks.isEmpty());
        assertEquals(1, calls[0]);
        assertEquals("坏数据", errors.get(0).getMessage());

        // Once the clock is moved to 60 000 ms, the song is tried again.
        now[0] = 60_000;
        failing.update(List.of(a), sources, false);
        executor.runAll();
        assertEquals(2, calls[0]);
    }
}
