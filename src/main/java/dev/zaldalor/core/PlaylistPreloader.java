package dev.zaldalor.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Resolves the queued songs that are not cached yet, in queue order and one at a time, and hands
 * each result to the cache. Nothing runs while the foreground lookup is busy. update() may be
 * called from any thread; the work runs on the given executor.
 */
public final class PlaylistPreloader {
    /** Decides which songs still need work and stores finished results. */
    public interface Cache {
        boolean contains(Song song, Policy policy);

        void put(Song song, Policy policy, List<Candidate> results, boolean errorFree);
    }

    public interface Lookup {
        Resolver.Result resolve(Song song, List<LyricsSource> sources,
                Resolver.Cancellation cancelled);
    }

    /** The enabled source ids in order, and the cache key they make. */
    public record Policy(List<String> sourceIds, String cacheKey) {}

    /** Cached songs out of the expected ones, and whether a resolve is in flight. */
    public record Progress(int cached, int expected, boolean working) {}

    /** How long a song whose resolve threw is skipped. */
    private static final long RETRY_MS = 60_000;

    private final ExecutorService executor;
    private final Cache cache;
    private final Lookup lookup;
    private final LongSupplier clock;
    private final Consumer<Progress> progress;
    private final BiConsumer<Song, Exception> errors;
    private final Map<String, Long> failedAt = new HashMap<>();
    private List<Song> songs = List.of();
    private List<LyricsSource> sources = List.of();
    private Policy policy = new Policy(List.of(), "");
    private boolean busy;
    private Job running;
    private Progress reported;

    private static final class Job {
        final Song song;
        volatile boolean cancelled;

        Job(Song song) { this.song = song; }
    }

    public PlaylistPreloader(ExecutorService executor, Cache cache, Lookup lookup,
            LongSupplier clock, Consumer<Progress> progress,
            BiConsumer<Song, Exception> errors) {
        this.executor = executor;
        this.cache = cache;
        this.lookup = lookup;
        this.clock = clock;
        this.progress = progress;
        this.errors = errors;
    }

    /** The cache key of a source list: its ids in order, so reordering changes the key. */
    public static String policy(List<LyricsSource> sources) {
        return String.join(",", sources.stream().map(LyricsSource::id).toList());
    }

    /**
     * Takes the songs to keep cached. A resolve in flight is cancelled when the foreground turns
     * busy, the sources change, or its song is no longer listed; a cancelled resolve stores nothing.
     */
    public synchronized void update(List<Song> songs, List<LyricsSource> sources, boolean busy) {
        this.songs = List.copyOf(songs);
        this.busy = busy;
        String key = policy(sources);
        if (!key.equals(policy.cacheKey())) {
            this.sources = List.copyOf(sources);
            policy = new Policy(sources.stream().map(LyricsSource::id).toList(), key);
            if (running != null) running.cancelled = true;
        }
        if (running != null && (busy || !this.songs.contains(running.song))) {
            running.cancelled = true;
        }
        schedule();
    }

    /**
     * Starts the first uncached song unless paused or already working, and reports the progress
     * when it changed. A song whose resolve threw waits RETRY_MS; it would otherwise be picked
     * again at once, since nothing was stored for it.
     */
    private void schedule() {
        int cached = 0;
        Song pending = null;
        for (Song song : songs) {
            if (cache.contains(song, policy)) {
                cached++;
            } else if (pending == null) {
                Long failed = failedAt.get(song.key());
                if (failed == null || clock.getAsLong() - failed >= RETRY_MS) pending = song;
            }
        }
        if (running == null && !busy && pending != null && !sources.isEmpty()) {
            Job job = new Job(pending);
            running = job;
            List<LyricsSource> plan = sources;
            Policy target = policy;
            executor.execute(() -> run(job, plan, target));
        }
        Progress next = new Progress(cached, songs.size(), running != null);
        if (next.equals(reported)) return;
        reported = next;
        progress.accept(next);
    }

    /**
     * Source failures are reported after the result is stored, and the next song is started
     * when this one ends, however it ends.
     */
    private void run(Job job, List<LyricsSource> plan, Policy target) {
        Exception failure = null;
        try {
            Resolver.Result result = lookup.resolve(job.song, plan, () -> job.cancelled);
            if (!result.cancelled()) {
                cache.put(job.song, target, result.candidates(), result.errors().isEmpty());
                if (!result.errors().isEmpty()) {
                    failure = new IOException(String.join("；", result.errors()));
                }
            }
        } catch (RuntimeException error) {
            failure = error;
        }
        if (failure != null) errors.accept(job.song, failure);
        synchronized (this) {
            if (failure instanceof RuntimeException) {
                failedAt.put(job.song.key(), clock.getAsLong());
            }
            running = null;
            schedule();
        }
    }
}
