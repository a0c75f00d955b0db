/*
 * Checks that LocalLyricsDocument serves its HTML only for a main-frame GET of its own URL, and
 * answers 404 or 405 otherwise.
 */
package dev.zaldalor.ui;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LocalLyricsDocumentTest {
    @Test
    public void servesItsHtmlOnlyForAMainFrameGetOfItsUrl() {
        LocalLyricsDocument lyrics = new LocalLyricsDocument("<p>词</p>");
        // The one-argument constructor serves the lyrics.html URL.
        LocalLyricsDocument.Response page = lyrics.request("https://ytm-lyrics.invalid/lyrics.html", "GET", true);
        assertEquals("text/html 200 OK <p>词</p>", page.mimeType() + " " + page.status() + " "
                + page.reason() + " " + new String(page.body(), StandardCharsets.UTF_8));
        LocalLyricsDocument settings = new LocalLyricsDocument(SettingsDialog.URL, "<p/>");
        assertEquals(200, settings.request(SettingsDialog.URL, "GET", true).status());
        // A document built for the settings URL does not answer the lyrics.html URL.
        assertEquals(404, settings.request("https://ytm-lyrics.invalid/lyrics.html", "GET", true).status());
        // A subresource request for another path also gets 404.
        assertEquals(404, settings.request("https://ytm-lyrics.invalid/favicon.ico", "GET", false).status());
        // The right URL with POST gets 405 rather than 404.
        assertEquals(405, settings.request(SettingsDialog.URL, "POST", true).status());
    }
}
