package dev.zaldalor.ui;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One encoded cover for the renderer background and the header tint. version is the artwork
 * revision it was made for; an empty dataUri means no image.
 */
public record ArtworkFrame(long version, String dataUri, int color) {
    /** The panel's default colour, used while there is no cover. */
    private static final int DEFAULT_COLOR = 0xFF24242B;

    public ArtworkFrame {
        dataUri = dataUri == null ? "" : dataUri;
    }

    public static ArtworkFrame empty(long version) {
        return new ArtworkFrame(version, "", DEFAULT_COLOR);
    }

    /**
     * The object the page's setArtwork reads: version, image (a data URI or "") and color as
     * #rrggbb, for example {"version":3,"image":"","color":"#24242b"}.
     */
    public String json() {
        try {
            return new JSONObject().put("version", version).put("image", dataUri)
                    .put("color", String.format(Locale.ROOT, "#%06x", color & 0xFFFFFF)).toString();
        } catch (JSONException error) {
            throw new IllegalArgumentException("封面数据无法编码", error);
        }
    }
}
