package tv.selnofen.launcher;

/** TMDB accepts both a short v3 API key and a long read-access token. The v3
 *  key is sent as a query parameter; the token is sent as a Bearer header. */
final class TmdbCredential {
    private TmdbCredential() {}

    static String normalize(String input) {
        String trimmed = input == null ? "" : input.trim();
        // Case-insensitive, so "bearer abc" and "Bearer abc" both become "abc".
        if (trimmed.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return trimmed.substring(7).trim();
        }
        return trimmed;
    }

    static boolean validInput(String input) {
        String value = normalize(input);
        return !value.isEmpty()
                && value.length() <= 8192
                && !value.matches("(?s).*\\s.*");
    }

    static boolean bearer(String credential) {
        // Credentials starting with "eyJ" go in a Bearer header; anything else goes as api_key.
        return credential.startsWith("eyJ");
    }
}
