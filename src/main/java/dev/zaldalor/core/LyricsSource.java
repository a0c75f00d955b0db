package dev.zaldalor.core;

import java.util.List;

public interface LyricsSource {
    String id();

    String name();

    /**
     * Sources opt in by overriding; the default reports no enhancement.
     */
    default boolean supportsEnhancement() {
        return false;
    }

    /** Fetch details and embedded lyrics missed by a source search response. */
    default Candidate refresh(Candidate candidate) throws Exception {
        // By default the candidate is returned unchanged.
        return candidate;
    }

    List<Candidate> search(Song song, String query) throws Exception;
}
