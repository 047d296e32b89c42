/*
 * Holds static URL rules for the embedded portal: its origin and home URL, whether a URI belongs
 * to the portal, which schemes go to other apps, and cleaning of download file names.
 */
package mx.rallato.business;

import android.net.Uri;

import java.util.Locale;

final class PortalPolicy {
    static final String ORIGIN =
            "https://" + BuildConfig.PORTAL_HOST;
    static final String HOME = ORIGIN + BuildConfig.PORTAL_PATH;

    /**
     * Trusted only for https on the portal host in any letter case, with the default port or 443
     * and no user info.
     */
    static boolean trusted(Uri uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && BuildConfig.PORTAL_HOST.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
    }

    /**
     * Schemes handed to other apps; a null or unlisted scheme gives false.
     */
    static boolean external(Uri uri) {
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "http":
            case "https":
            case "mailto":
            case "tel":
            case "geo":
            case "whatsapp":
                return true;
            default:
                return false;
        }
    }

    static String fileName(String raw) {
        // Slashes, backslashes and control characters become underscores and the result is
        // trimmed, so "a/b.pdf" becomes "a_b.pdf". An empty name, "." or ".." gets a default name,
        // and anything over 120 characters is cut.
        String cleaned = raw == null ? "" : raw.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..")) {
            cleaned = "Frozenat-documento";
        }
        return cleaned.length() > 120 ? cleaned.substring(0, 120) : cleaned;
    }
}
