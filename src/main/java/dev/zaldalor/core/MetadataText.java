package dev.zaldalor.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Removes collaborator credits without damaging ordinary bracketed song names. */
final class MetadataText {
    /**
     * Matches the collaborator label with either simplified or traditional 乐 and a full-width or
     * ASCII colon.
     */
    private static final String CREDIT = "[\\p{Zs}\\t]*合作音[乐樂]人[\\p{Zs}\\t]*[：:]";
    // Horizontal whitespace, including Unicode space separators.
    private static final String SPACE = "[\\p{Zs}\\t]";
    private static final Pattern COLLABORATORS = Pattern.compile(
            "（" + CREDIT + "[^（）\\r\\n]*）|\\(" + CREDIT + "[^()\\r\\n]*\\)");
    private static final Pattern SPACES = Pattern.compile(SPACE + "+");

    private MetadataText() {}

    /** Removes bracketed collaborator credits and collapses the spaces left behind. */
    static String withoutCollaborators(String text) {
        if (text == null) return "";
        Matcher matcher = COLLABORATORS.matcher(text);
        // Text without a credit is returned untouched, so its spacing is not collapsed.
        if (!matcher.find()) return text;
        // Each credit becomes a space, runs of spaces collapse to one, and the ends are trimmed.
        return SPACES.matcher(matcher.replaceAll(" ")).replaceAll(" ").strip();
    }
}
