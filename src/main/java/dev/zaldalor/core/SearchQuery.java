package dev.zaldalor.core;

/**
 * What a source searches for: the song's title, artist and album, and the keywords, which are the
 * user's typed text when given and otherwise the title and artist.
 */
public record SearchQuery(String title, String artist, String album, String keywords) {
    /**
     * Collaborator credits are removed from the song's fields, so "Song（合作音乐人：X）" is looked up
     * as "Song". A null or blank text means no typed text.
     */
    public static SearchQuery of(Song song, String text) {
        String title = MetadataText.withoutCollaborators(song.title()).strip();
        String artist = MetadataText.withoutCollaborators(song.artist()).strip();
        String album = MetadataText.withoutCollaborators(song.album()).strip();
        String keywords = text == null || text.isBlank()
                ? (title + " " + artist).strip()
                : text.strip();
        return new SearchQuery(title, artist, album, keywords);
    }
}
