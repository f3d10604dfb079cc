/*
 * Three stateless checks: whether a browser package is handled, whether a URL names an accepted
 * game host and path, and whether a view id names that browser's address bar.
 */
package io.github.dallevio.android;

import java.net.URI;
import java.util.Locale;

/** Pure policy for supported browsers, game URLs and address bar ids. */
final class BrowserPolicy {
    static boolean supported(String packageName) {
        return "com.android.chrome".equals(packageName)
                || "com.microsoft.emmx".equals(packageName)
                || "com.android.chromium".equals(packageName);
    }

    static boolean gameUrl(String raw) {
        if (raw == null || raw.length() > 2048) return false;
        String value = raw.trim();
        if (!value.contains("://")) value = "https://" + value;
        try {
            URI uri = new URI(value);
            // Rejects user info such as "user@" before the host, and allows either no explicit
            // port or an explicit 443.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            if (!host.equals("game.maj-soul.com") && !host.equals("game.maj-soul.net")
                    && !host.equals("game.majsoul.com") && !host.equals("game.majsoul.net")
                    && !host.equals("game.mahjongsoul.com")
                    && !host.equals("game.mahjongsoul.net")) return false;
            // Accepts an empty path, "/", "/1", anything under "/1/", or "/index.html"; query and
            // fragment are not checked, and a malformed URI is caught below as false.
            String path = uri.getPath();
            if (path == null) return false;
            return path.isEmpty() || path.equals("/") || path.equals("/1")
                    || path.startsWith("/1/") || path.equals("/index.html");
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean addressId(String id, String packageName) {
        // The id must be the same package followed by one of three exact suffixes, for example
        // "com.android.chrome:id/url_bar".
        return id != null && supported(packageName) && (
                id.equals(packageName + ":id/url_bar")
                        || id.equals(packageName + ":id/location_bar_edit_text")
                        || id.equals(packageName + ":id/address_bar"));
    }
}
