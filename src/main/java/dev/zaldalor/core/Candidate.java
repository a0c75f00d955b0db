package dev.zaldalor.core;

import java.util.List;

/**
 * One lyrics record from one source: its track details, the plain and synced LRC texts it came
 * with, and optionally a timeline the source built itself (word timing, translations). Null
 * strings other than plain and synced become "".
 */
public final class Candidate {
    private final String sourceId;
    private final String id;
    private final String title;
    private final String artist;
    private final String album;
    private final long durationMs;
    private final String plain;
    private final String synced;
    private final boolean instrumental;
    private final List<TimedLyrics.Line> enhanced;
    private final String enhancementError;
    private final String translationSourceId;
    /** Parsed once, because the panel reads it line by line. */
    private final List<TimedLyrics.Line> timeline;

    public Candidate(String sourceId, String id, String title, String artist, String album,
                     long durationMs, String plain, String synced, boolean instrumental) {
        this(sourceId, id, title, artist, album, durationMs, plain, synced, instrumental,
                List.of(), "");
    }

    public Candidate(String sourceId, String id, String title, String artist, String album,
                     long durationMs, String plain, String synced, boolean instrumental,
                     List<TimedLyrics.Line> enhanced, String enhancementError) {
        this(sourceId, id, title, artist, album, durationMs, plain, synced, instrumental,
                enhanced, enhancementError, "");
    }

    private Candidate(String sourceId, String id, String title, String artist, String album,
                      long durationMs, String plain, String synced, boolean instrumental,
                      List<TimedLyrics.Line> enhanced, String enhancementError,
                      String translationSourceId) {
        this.sourceId = text(sourceId);
        this.id = text(id);
        this.title = text(title);
        this.artist = text(artist);
        this.album = text(album);
        this.durationMs = durationMs;
        this.plain = plain;
        this.synced = synced;
        this.instrumental = instrumental;
        this.enhanced = enhanced == null ? List.of() : List.copyOf(enhanced);
        this.enhancementError = text(enhancementError);
        this.translationSourceId = text(translationSourceId);
        this.timeline = this.enhanced.isEmpty()
                ? TimedLyrics.fromLrc(synced, durationMs) : this.enhanced;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public String sourceId() { return sourceId; }

    public String id() { return id; }

    public String title() { return title; }

    public String artist() { return artist; }

    public String album() { return album; }

    public long durationMs() { return durationMs; }

    /** The untimed lyrics, or null. */
    public String plain() { return plain; }

    /** The LRC text, or null. */
    public String synced() { return synced; }

    public boolean instrumental() { return instrumental; }

    /** The timeline the source built itself; empty when it gave only LRC text. */
    public List<TimedLyrics.Line> enhanced() { return enhanced; }

    /** Why word timing or a translation could not be had; "" when nothing failed. */
    public String enhancementError() { return enhancementError; }

    /** The source a borrowed translation came from; "" when the translation is the source's own. */
    public String translationSourceId() { return translationSourceId; }

    /** The enhanced lines, or else the synced LRC as lines. */
    public List<TimedLyrics.Line> timeline() { return timeline; }

    /** The timeline as LRC lines, one per timeline line at the same index. */
    public List<Lrc.Line> lines() {
        return timeline.stream().map(line -> new Lrc.Line(line.startMs(), line.text())).toList();
    }

    public boolean hasLyrics() {
        return hasSynced() || (plain != null && !plain.isBlank());
    }

    public boolean hasSynced() {
        return !timeline.isEmpty();
    }

    public boolean hasWords() {
        return timeline.stream().anyMatch(line -> !line.words().isEmpty());
    }

    public boolean hasTranslation() {
        return timeline.stream().anyMatch(line -> !line.translation().isBlank());
    }

    /** 3 for word timing, 2 for line timing, 1 for plain text only, 0 for no lyrics. */
    public int quality() {
        if (hasWords()) return 3;
        if (hasSynced()) return 2;
        return hasLyrics() ? 1 : 0;
    }

    /** The title and artist, as a chooser row names the record. */
    public String label() {
        return artist.isBlank() ? title : title + " - " + artist;
    }

    /**
     * A copy whose timeline takes the translations of lines from the same recording of another
     * source, matched by time as TimedLyrics.translate does. This candidate comes back unchanged
     * when no line gains a translation.
     */
    public Candidate withTranslation(List<TimedLyrics.Line> lines, String sourceId) {
        List<TimedLyrics.Line> merged = TimedLyrics.borrow(timeline, lines);
        if (merged.equals(timeline)) return this;
        return new Candidate(this.sourceId, id, title, artist, album, durationMs, plain, synced,
                instrumental, merged, enhancementError, sourceId);
    }

    /**
     * Keeps what a stored binding had and this fresh fetch lacks: its plain and synced texts, its
     * word-timed lines, and its translations (with the source they were borrowed from). This fetch
     * wins wherever it has the thing itself.
     */
    public Candidate preserveCache(Candidate stored) {
        if (stored == null || stored == this) return this;
        String keptPlain = plain == null || plain.isBlank() ? stored.plain : plain;
        String keptSynced = synced == null || synced.isBlank() ? stored.synced : synced;
        List<TimedLyrics.Line> lines = enhanced;
        String translationSource = translationSourceId;
        if ((!hasWords() && stored.hasWords()) || (!hasSynced() && stored.hasSynced())) {
            // The stored lines keep their own translations unless this fetch has one for a line.
            lines = TimedLyrics.borrow(stored.timeline, timeline);
            if (!hasTranslation()) translationSource = stored.translationSourceId;
        } else if (!hasTranslation() && stored.hasTranslation()) {
            lines = TimedLyrics.borrow(timeline, stored.timeline);
            translationSource = stored.translationSourceId;
        }
        if (lines == enhanced && keptPlain == plain && keptSynced == synced) return this;
        return new Candidate(sourceId, id, title, artist, album, durationMs, keptPlain, keptSynced,
                instrumental, lines, enhancementError, translationSource);
    }
}
