package dev.zaldalor.ui;

import java.nio.charset.StandardCharsets;

/**
 * One in-memory page for a WebView whose network loads are blocked: a main-frame GET of its URL
 * gets the html, every other request an error status.
 */
final class LocalLyricsDocument {
    private static final String DEFAULT_URL = "https://ytm-lyrics.invalid/lyrics.html";
    private final String url;
    private final byte[] html;

    record Response(String mimeType, int status, String reason, byte[] body) {}

    LocalLyricsDocument(String html) {
        this(DEFAULT_URL, html);
    }

    LocalLyricsDocument(String url, String html) {
        this.url = url;
        this.html = html.getBytes(StandardCharsets.UTF_8);
    }

    Response request(String requestUrl, String method, boolean mainFrame) {
        if (!"GET".equalsIgnoreCase(method)) return error(405, "Method Not Allowed");
        // Subresources and other addresses, such as a favicon probe, have nothing to load.
        if (!mainFrame || !url.equals(requestUrl)) return error(404, "Not Found");
        return new Response("text/html", 200, "OK", html);
    }

    private static Response error(int status, String reason) {
        return new Response("text/plain", status, reason, reason.getBytes(StandardCharsets.UTF_8));
    }
}
