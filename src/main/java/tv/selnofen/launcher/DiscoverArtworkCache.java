/*
 * Keeps one size-bounded JSON string of artwork URLs per account in private SharedPreferences,
 * tagged with a hashed owner key. merge folds incoming card artwork into that string and read
 * turns it back into a map from title key to field URLs. Both do nothing unless
 * StudioHome.current(account) holds. Each stored field is an array of [timestamp, url] or
 * [timestamp, url, "thumb"], and retained and publicAsset filter it on both paths. Both methods
 * are synchronized on the class, so two merges cannot interleave their read-modify-write of the
 * string.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiscoverArtworkCache {
  private static final String FILE = "discover-artwork-v2";
  private static final String OWNER = "owner";
  private static final String ARTWORK = "artwork";
  /**
   * LIMIT caps the titles kept and returned, INCOMING_LIMIT caps the titles one merge accepts, and
   * MAX_CHARS caps the persisted JSON length on both write and read.
   */
  private static final int LIMIT = 512, INCOMING_LIMIT = 384, MAX_CHARS = 1_048_576;
  /**
   * An unchanged URL and kind keep their old timestamp until it is an hour old, so repeated merges
   * of the same artwork usually leave the string identical and skip the write.
   */
  private static final long REFRESH_AFTER = 60L * 60L * 1000L;
  private static final long TTL = 7L * 24L * 60L * 60L * 1000L;
  private static final String[] FIELDS = {
    "poster", "landscape", "background", "logo", "landscapeLogo"
  };
  /**
   * movie:tt0111161, series:tmdb:1399 and trailer:plex: followed by 24 lowercase hex digits match;
   * trailer:tt0111161 and movie:tmdb:0 do not.
   */
  private static final Pattern IDENTITY = Pattern.compile(
      "(?:(?:movie|series):(?:tt[0-9]{5,12}|tmdb:[1-9][0-9]{0,9})|"
          + "(?:movie|series|trailer):plex:[a-f0-9]{24})");

  private DiscoverArtworkCache() {}

  /**
   * Returns up to LIMIT titles in stored order and leaves out titles with no surviving field; a
   * JSONException ends the scan and returns what was built so far.
   */
  static synchronized Map<String, JSONObject> read(Context context, AccountState account) {
    Map<String, JSONObject> result = new LinkedHashMap<>();
    if (!StudioHome.current(account)) return result;
    JSONObject stored =
        stored(context.getSharedPreferences(FILE, Context.MODE_PRIVATE), ownerKey(account));
    long now = System.currentTimeMillis();
    try {
      for (Iterator<String> keys = stored.keys();
          keys.hasNext() && result.size() < LIMIT; ) {
        String key = keys.next();
        if (!IDENTITY.matcher(key).matches()) continue;
        // Age and URL are rechecked on every read, so expired entries drop out of results before
        // any merge rewrites storage.
        JSONObject entry = retained(stored.optJSONObject(key), now);
        JSONObject art = new JSONObject();
        for (String name : FIELDS) {
          JSONArray value = entry.optJSONArray(name);
          if (value == null) continue;
          art.put(name, value.optString(1));
          if ("landscape".equals(name) && "thumb".equals(value.optString(2))) {
            art.put("landscapeKind", "thumb");
          }
        }
        if (art.length() > 0) result.put(key, art);
      }
    } catch (JSONException ignored) {
    }
    return result;
  }

  static synchronized void merge(
      Context context, AccountState account, Map<String, JSONObject> incoming) {
    if (incoming.isEmpty() || !StudioHome.current(account)) return;
    SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    String owner = ownerKey(account);
    JSONObject stored = stored(preferences, owner);
    Map<String, JSONObject> next = new LinkedHashMap<>();
    long now = System.currentTimeMillis();
    try {
      for (Map.Entry<String, JSONObject> item : incoming.entrySet()) {
        // Counts accepted titles, not scanned ones, so invalid keys do not use up the 384 slots.
        if (next.size() >= INCOMING_LIMIT) break;
        String key = item.getKey();
        if (key == null || !IDENTITY.matcher(key).matches()) continue;
        JSONObject entry = retained(stored.optJSONObject(key), now);
        // A title with no acceptable incoming URL is not added here, but its stored entry can
        // still return in the fill loop below.
        boolean usable = false;
        for (String name : FIELDS) {
          String url = StudioHome.art(item.getValue(), name);
          if (!publicAsset(url, true)) continue;
          usable = true;
          JSONArray previous = entry.optJSONArray(name);
          String kind =
              "landscape".equals(name)
                      && "thumb".equals(item.getValue().optString("landscapeKind"))
                  ? "thumb"
                  : "";
          // Rewrites the array when the field is new, its URL or kind changed, or its stamp is at
          // least REFRESH_AFTER old.
          if (previous == null
              || !url.equals(previous.optString(1))
              || !kind.equals(previous.optString(2))
              || now - previous.optLong(0) >= REFRESH_AFTER) {
            JSONArray value = new JSONArray().put(now).put(url);
            if (!kind.isEmpty()) value.put(kind);
            entry.put(name, value);
          }
        }
        if (usable) next.put(key, entry);
      }
      // Nothing acceptable came in, so storage is left as it was, stale entries included.
      if (next.isEmpty()) return;
      for (Iterator<String> keys = stored.keys();
          keys.hasNext() && next.size() < LIMIT; ) {
        String key = keys.next();
        if (next.containsKey(key) || !IDENTITY.matcher(key).matches()) continue;
        JSONObject entry = retained(stored.optJSONObject(key), now);
        if (entry.length() > 0) next.put(key, entry);
      }
      JSONObject persisted = new JSONObject();
      // Two characters are reserved for the outer braces, and each entry costs its quoted key, its
      // JSON text and two for colon and comma; movie:tt0111161 quotes to 17 characters, so with a
      // 100-character value it costs 119.
      int remaining = MAX_CHARS - 2;
      for (Map.Entry<String, JSONObject> item : next.entrySet()) {
        int size = JSONObject.quote(item.getKey()).length()
            + item.getValue().toString().length()
            + 2;
        // Skips rather than stops, so a smaller later entry can still fit; incoming titles come
        // first in next and so get the budget first.
        if (size > remaining) continue;
        persisted.put(item.getKey(), item.getValue());
        remaining -= size;
      }
      String value = persisted.toString();
      // Checked again after the work above, so nothing is written if StudioHome.current stopped
      // holding meanwhile.
      if (!StudioHome.current(account)) return;
      if (!owner.equals(preferences.getString(OWNER, ""))
          || !value.equals(preferences.getString(ARTWORK, ""))) {
        preferences
            .edit()
            .putString(OWNER, owner)
            .putString(ARTWORK, value)
            .apply();
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * Yields an empty object unless the saved string belongs to this owner, is non-empty, fits
   * MAX_CHARS and parses, so another account's artwork is not read back.
   */
  private static JSONObject stored(SharedPreferences preferences, String owner) {
    if (owner.equals(preferences.getString(OWNER, ""))) {
      String value = preferences.getString(ARTWORK, "");
      if (!value.isEmpty() && value.length() <= MAX_CHARS) {
        try {
          return new JSONObject(value);
        } catch (JSONException ignored) {
        }
      }
    }
    return new JSONObject();
  }

  /**
   * Keeps a field only if its timestamp lies between now minus TTL and now and its URL still
   * passes publicAsset; a missing timestamp reads as 0 and is dropped.
   */
  private static JSONObject retained(JSONObject stored, long now) throws JSONException {
    JSONObject entry = new JSONObject();
    if (stored == null) return entry;
    for (String name : FIELDS) {
      JSONArray value = stored.optJSONArray(name);
      if (value == null) continue;
      long timestamp = value.optLong(0);
      if (timestamp >= now - TTL
          && timestamp <= now
          && publicAsset(value.optString(1), true)) entry.put(name, value);
    }
    return entry;
  }

  /**
   * Stores an unpadded URL-safe Base64 SHA-256 digest of the uid (43 characters), not the uid
   * itself.
   */
  private static String ownerKey(AccountState account) {
    try {
      byte[] hash =
          MessageDigest.getInstance("SHA-256")
              .digest(account.uid.getBytes(StandardCharsets.UTF_8));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    } catch (NoSuchAlgorithmException error) {
      throw new AssertionError(error);
    }
  }

  static boolean publicAsset(String value) {
    return publicAsset(value, true);
  }

  /**
   * Needs https, no user info, default port, no fragment, a non-empty path and at most 2048
   * characters. TheTVDB and fanart.tv need no query and an image file under their prefix, such as
   * /fanart/movies/12/poster.jpg. Plex and TMDB image hosts take any path, and a query only when
   * allowPlexProxy is set. URI.create failures give false.
   */
  private static boolean publicAsset(String value, boolean allowPlexProxy) {
    if (value.isEmpty() || value.length() > 2048) return false;
    try {
      URI uri = URI.create(value);
      String host = uri.getHost();
      String path = uri.getRawPath();
      if (!"https".equals(uri.getScheme())
          || uri.getUserInfo() != null
          || uri.getPort() != -1
          || uri.getFragment() != null
          || path == null
          || path.isEmpty()) return false;
      String query = uri.getRawQuery();
      String prefix =
          "artworks.thetvdb.com".equalsIgnoreCase(host)
              ? "/banners/"
              : "assets.fanart.tv".equalsIgnoreCase(host) ? "/fanart/" : "";
      if (!prefix.isEmpty()) {
        return query == null
            && path.startsWith(prefix)
            && path.substring(prefix.length())
                .matches("(?:[A-Za-z0-9][A-Za-z0-9_.-]*/)*[A-Za-z0-9][A-Za-z0-9_.-]*[.](?i:jpe?g|png|webp|avif)");
      }
      if (!"images.plex.tv".equalsIgnoreCase(host)
          && !"metadata-static.plex.tv".equalsIgnoreCase(host)
          && !"image.tmdb.org".equalsIgnoreCase(host)) return false;
      if (query == null) return true;
      if (!allowPlexProxy) return false;
      // Only known transform options are accepted; a nested source must itself be a
      // query-free public asset.
      for (String pair : query.split("&", -1)) {
        // A pair without '=' fails, so an empty query from a bare trailing ? is rejected.
        String[] parts = pair.split("=", 2);
        if (parts.length != 2) return false;
        String option = parts[0];
        String data = Uri.decode(parts[1]);
        switch (option) {
          case "size":
            if (!data.matches(
                "(?:small|medium|large|original)(?:-[1-9][0-9]{0,3})?|[1-9][0-9]{0,3}(?:x[1-9][0-9]{0,3})?"))
              return false;
            break;
          case "width":
          case "height":
          case "scale":
          case "quality":
            if (!data.matches("[1-9][0-9]{0,3}(?:\\.[0-9]{1,2})?"))
              return false;
            break;
          case "format":
            if (!data.matches("jpg|jpeg|png|webp|avif")) return false;
            break;
          // Only images.plex.tv/photo may wrap another image, and the recursive check with
          // allowPlexProxy false forbids a query on the wrapped URL, so proxies cannot nest.
          case "url":
            if (!"images.plex.tv".equalsIgnoreCase(host)
                || !"/photo".equals(uri.getPath())
                || !publicAsset(data, false)) return false;
            break;
          default:
            return false;
        }
      }
      return true;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }
}
