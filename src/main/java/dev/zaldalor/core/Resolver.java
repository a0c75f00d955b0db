package dev.zaldalor.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Automatic lookup: searches the enabled sources in their order and picks the candidate of the
 * playing recording, or none when nothing can be trusted.
 */
public final class Resolver {
    /** Asked before each source; true stops the resolve. */
    public interface Cancellation {
        boolean cancelled();
    }

    /** Receives a provisional pick while later sources are still being searched. */
    public interface Partial {
        void accept(Candidate candidate);
    }

    /**
     * Candidates are the timed results of all sources in source order, the pick, with what it
     * borrowed, in place of its own record; errors read "source name：message". A cancelled result
     * holds only what was gathered before the stop.
     */
    public record Result(boolean cancelled, List<String> errors, Candidate selected,
                         List<Candidate> candidates) {}

    public Result resolve(Song song, List<LyricsSource> sources, Cancellation cancelled) {
        return resolve(song, sources, cancelled, candidate -> { });
    }

    /**
     * A failing source is recorded and skipped. After each source but the last, the pick so far,
     * if any, is reported through partial.
     */
    public Result resolve(Song song, List<LyricsSource> sources, Cancellation cancelled,
            Partial partial) {
        List<Candidate> found = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (int index = 0; index < sources.size(); index++) {
            if (cancelled.cancelled()) {
                return new Result(true, List.copyOf(errors), null, List.copyOf(found));
            }
            LyricsSource source = sources.get(index);
            try {
                found.addAll(LyricsResults.timed(source.search(song, "")));
            } catch (Exception error) {
                errors.add(source.name() + "：" + error.getMessage());
            }
            if (index < sources.size() - 1) {
                Candidate pick = select(song, found);
                if (pick != null) partial.accept(pick);
            }
        }
        Candidate selected = select(song, found);
        found.replaceAll(candidate -> selected != null && candidate.id().equals(selected.id())
                && candidate.sourceId().equals(selected.sourceId()) ? selected : candidate);
        return new Result(false, List.copyOf(errors), selected, List.copyOf(found));
    }

    /**
     * Outside videos, a candidate with the same title and artists and a duration within 2 s is
     * usable, and the best usable one by Matching.compare wins; the earliest, in source order,
     * wins ties. When none is usable, or for a video, RecordingFallback decides.
     */
    private static Candidate select(Song song, List<Candidate> candidates) {
        Candidate best = null;
        if (!song.isVideo()) {
            for (Candidate candidate : candidates) {
                if (!LyricsResults.displayable(candidate)
                        || !Matching.sameTitle(song.title(), candidate.title())
                        || !Matching.sameArtists(song.artist(), candidate.artist())
                        || !Matching.near(song.durationMs(), candidate.durationMs(), 2_000)) {
                    continue;
                }
                if (best == null || Matching.compare(song, candidate, best) > 0) best = candidate;
            }
        }
        if (best == null) best = RecordingFallback.select(song, candidates);
        return best == null ? null : borrowTranslation(best, candidates);
    }

    /**
     * A pick without translation takes it from the first candidate of another source that has
     * one and whose timeline confirms the same recording.
     */
    private static Candidate borrowTranslation(Candidate pick, List<Candidate> candidates) {
        if (pick.hasTranslation()) return pick;
        for (Candidate donor : candidates) {
            if (!donor.sourceId().equals(pick.sourceId()) && donor.hasTranslation()
                    && Matching.sameTitle(pick.title(), donor.title())
                    && RecordingFallback.sameRecording(pick, donor)) {
                return pick.withTranslation(donor.timeline(), donor.sourceId());
            }
        }
        return pick;
    }
}
