/*
 * Sends one GET, or a form POST when a body is given, with 8-second timeouts, fixed headers and no
 * redirect following, and returns the body decoded as UTF-8. target lets a JVM property point
 * every provider address at another origin before the connection opens.
 */
package dev.zaldalor.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** Small bounded HTTP client used by provider adapters. */
final class SourceHttp {
    /**
     * 2 MiB, that is 2,097,152 bytes; a larger body fails instead of being cut short.
     */
    private static final int LIMIT = 2 * 1024 * 1024;
    private SourceHttp() {}

    /** The JVM property zaldalor.source.origin, when set, replaces the address's scheme and host. */
    static String target(String address) {
        String origin = System.getProperty("zaldalor.source.origin");
        // Only a lowercase scheme followed by the host up to the first '/' is replaced, so the
        // path and query string are kept.
        return origin == null ? address : address.replaceFirst("^[a-z]+://[^/]+", origin);
    }

    static String request(String address, String postBody, String referer)
            throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) URI.create(target(address)).toURL().openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        // With redirects off, a 3xx reply ends up as a non-200 status error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Android) ZaldaLor/0.3.0");
        connection.setRequestProperty("Referer", referer);
        connection.setRequestProperty("Accept", "application/json,text/xml,text/plain");
        try {
            if (postBody != null) {
                byte[] body = postBody.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                // The length is fixed from the UTF-8 bytes, so the body is sent unchunked with an
                // exact Content-Length.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // A 429 gets its own message; any status other than 200 fails before the body is read.
            if (status == 429) throw new IOException("请求过于频繁，请稍后重试");
            if (status != 200) throw new IOException("服务返回 HTTP " + status);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each chunk is appended, so the buffer never grows
                    // past LIMIT.
                    if (output.size() + read > LIMIT) throw new IOException("歌词响应过大");
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
