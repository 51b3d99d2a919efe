/*
 * Static checks for a login flow: a user id format, an accepted sign-in link, and a polling time
 * limit.
 */
package tv.selnofen.launcher;

import java.net.URI;

final class LoginPolicy {
    /**
     * Ten minutes, that is 600000 ms.
     */
    static final long MAX_POLL_MS = 10L * 60L * 1000L;

    static boolean validUid(String uid) {
        // The (?s) flag lets . match line breaks, so whitespace anywhere rejects the id.
        return uid != null && !uid.isEmpty() && uid.length() <= 128 && !uid.matches("(?s).*\\s.*");
    }

    static boolean trustedLink(String value) {
        try {
            URI uri = new URI(value);
            return value.length() <= 2048
                && "https".equals(uri.getScheme())
                && "link.stremio.com".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception error) {
            // Null or unparsable input lands here and is rejected.
            return false;
        }
    }

    static boolean expired(long elapsedMs) {
        return elapsedMs >= MAX_POLL_MS;
    }
}
