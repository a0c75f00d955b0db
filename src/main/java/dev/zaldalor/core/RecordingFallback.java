package dev.zaldalor.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A metadata-blocked video can retrieve false candidates by searching only its displayed title. Allow
 * that fallback only when the same title uniquely identifies one lyric-bearing recording.
 */
final class RecordingFallback {
    private RecordingFallback() {}

    static Candidate select(Song request, List<Candidate> candidates) {
        boolean missingArtist = Matching.normalize(MetadataText.withoutCollaborators(request.artist())).isEmpty();
        // For videos or artist-less requests, candidates by other artists stay eligible but must
        // pass the stricter tiers below.
        boolean strictArtist = request.isVideo() || missingArtist;
        // A title that is itself the album has no independent recording metadata, so neither tier may trust it.
        boolean substantiveAlbum = !Matching.albumKey(request.album()).isEmpty()
                && !Matching.sameTitle(request.title(), request.album());
        ArrayList<Candidate> corroborated = new ArrayList<>();
        ArrayList<Candidate> fingerprintable = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (!Matching.sameTitle(request.title(), candidate.title())
                    || !LyricsResults.displayable(candidate)
                    || Matching.normalize(MetadataText.withoutCollaborators(candidate.artist())).isEmpty()
                    || candidate.instrumental()) continue;
            boolean sameArtist = Matching.sameArtists(request.artist(), candidate.artist());
            if (!sameArtist && !strictArtist) continue;

            boolean durationUnknown = request.durationMs() <= 0 || candidate.durationMs() <= 0;
            boolean durationClose = Matching.near(request.durationMs(), candidate.durationMs(), 1_000);
            // The direct tier requires an album match plus one of two things: the same artist with
            // exactly one side's duration known, or a missing artist with a substantive album and
            // durations within 1 s.
            if (Matching.albumMatches(request, candidate) && ((sameArtist && durationUnknown
                    && (request.durationMs() > 0 || candidate.durationMs() > 0))
                    || (missingArtist && substantiveAlbum && durationClose))) {
                corroborated.add(candidate);
            }
            // Candidates within one second form a pool that is confirmed below by comparing lyric timelines.
            if (strictArtist && durationClose && (!substantiveAlbum
                    || Matching.albumMatches(request, candidate)
                    || Matching.albumKey(candidate.album()).isEmpty())) fingerprintable.add(candidate);
        }
        // The direct tier takes priority over timeline fingerprinting.
        if (!corroborated.isEmpty()) return unambiguousBest(request, corroborated, false);
        // Cross-confirmation needs at least two candidates.
        if (fingerprintable.size() < 2) return null;

        // Keep candidates whose recording is corroborated by a candidate from another source.
        ArrayList<Candidate> recording = new ArrayList<>();
        for (Candidate candidate : fingerprintable) {
            for (Candidate other : fingerprintable) {
                // Only a candidate from a different source can corroborate a recording.
                if (!candidate.sourceId().equals(other.sourceId()) && sameRecording(candidate, other)) {
                    recording.add(candidate);
                    break;
                }
            }
        }
        return unambiguousBest(request, recording, true);
    }

    /** Rank with Matching.compare and reject pools that split into different recordings or artists. */
    private static Candidate unambiguousBest(Song request, List<Candidate> equivalent, boolean identified) {
        Candidate best = null;
        for (Candidate candidate : equivalent) {
            // Because the comparison is strictly greater, the earliest candidate wins ties.
            if (best == null || Matching.compare(request, candidate, best) > 0) best = candidate;
        }
        if (best == null) return null;
        for (Candidate candidate : equivalent) {
            boolean sameRecording = identified
                    ? sameRecording(best, candidate)
                    : Matching.sameArtists(best.artist(), candidate.artist());
            // Any candidate that disagrees with the best rejects the whole pool.
            if (candidate == best || sameRecording) continue;
            return null;
        }
        if (!identified) {
            // Cap the whole pool's duration span so two 1-second-distinct sources cannot borrow trust from one another.
            long first = Long.MAX_VALUE;
            // Unknown durations are skipped. If none are known, last stays 0 and the span check
            // does not apply.
            long last = 0;
            for (Candidate candidate : equivalent) {
                if (candidate.durationMs() <= 0) continue;
                first = Math.min(first, candidate.durationMs());
                last = Math.max(last, candidate.durationMs());
            }
            // For example, durations of 180000 and 182500 ms span 2500 ms, so the pool is
            // rejected.
            if (last > 0 && last - first > 2_000) return null;
        }
        return best;
    }

    static boolean sameRecording(Candidate left, Candidate right) {
        String leftAlbum = Matching.albumKey(left.album());
        String rightAlbum = Matching.albumKey(right.album());
        // An empty album on either side is treated as compatible.
        return Matching.sameArtists(left.artist(), right.artist())
                && Matching.near(left.durationMs(), right.durationMs(), 1_000)
                && (leftAlbum.isEmpty() || rightAlbum.isEmpty() || leftAlbum.equals(rightAlbum))
                    && LyricAlignment.compare(left.timeline(), right.timeline()).corroboratesRecording();
    }
}
