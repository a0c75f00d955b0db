package dev.zaldalor.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Filters and orders candidate lists for the automatic pick and the chooser. */
public final class LyricsResults {
    private LyricsResults() {}

    /** Only a candidate with timed lines can be shown synced; null is not displayable. */
    public static boolean displayable(Candidate candidate) {
        return candidate != null && candidate.hasSynced();
    }

    /** The displayable candidates, in their order. */
    public static List<Candidate> timed(List<Candidate> candidates) {
        return candidates.stream().filter(LyricsResults::displayable).toList();
    }

    /**
     * Best first: a title match, then an artist match, then Matching.compare against the song. The
     * matches are against the song, or against the typed query when one is given, where the
     * query's text must contain the candidate's title or artist. Equal candidates keep their
     * order, so source order breaks ties. Without a song the order is kept.
     */
    public static List<Candidate> ranked(Song song, String query, List<Candidate> candidates) {
        List<Candidate> result = new ArrayList<>(candidates);
        if (song == null) return List.copyOf(result);
        String typed = query == null ? "" : Matching.normalize(query);
        Comparator<Candidate> order = Comparator
                .comparing((Candidate candidate) -> titleMatches(song, typed, candidate))
                .thenComparing(candidate -> artistMatches(song, typed, candidate))
                .thenComparing((left, right) -> Matching.compare(song, left, right));
        result.sort(order.reversed());
        return List.copyOf(result);
    }

    private static boolean titleMatches(Song song, String typed, Candidate candidate) {
        if (typed.isEmpty()) return Matching.sameTitle(song.title(), candidate.title());
        String title = Matching.normalize(candidate.title());
        return !title.isEmpty() && typed.contains(title);
    }

    private static boolean artistMatches(Song song, String typed, Candidate candidate) {
        if (typed.isEmpty()) return Matching.sameArtists(song.artist(), candidate.artist());
        String artist = Matching.normalize(MetadataText.withoutCollaborators(candidate.artist()));
        return !artist.isEmpty() && typed.contains(artist);
    }
}
