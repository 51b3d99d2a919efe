/*
 * Fetches public movie and series data from two Cinemeta hosts over HTTPS and turns it into
 * StudioHome rows and cards. rows and search build one row per type through catalog. catalog and
 * metadata build fixed API URLs, fetch serves them from a small timed cache, and request follows
 * at most two redirects. checked keeps every hop on the allowed hosts. card cleans the JSON,
 * dropping entries without an IMDb-style id or a name and capping each string and list.
 */
package tv.selnofen.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads public movie and series metadata from the Cinemeta catalog.
 */
final class FreeCatalog {
  /**
   * Lets request run over any HTTP source; fetch passes http.
   */
  interface Transport { Response get(String url) throws Exception; }

  static final class Response {
    final int status; final String location; final JSONObject data;
    Response(int status, String location, JSONObject data) {
      this.status = status; this.location = location; this.data = data;
    }
  }

  static final String API = "https://v3-cinemeta.strem.io";
  private static final int MAX_BYTES = 1024 * 1024;
  private static final class Cached {
    final JSONObject data; final long expires;
    Cached(JSONObject data, long expires) { this.data = data; this.expires = expires; }
  }
  /**
   * Access-ordered, so get marks an entry recent and the least recently used URL is evicted when a
   * 17th arrives; expired entries stay until overwritten or evicted.
   */
  private static final Map<String, Cached> CACHE = new LinkedHashMap<String, Cached>(16, .75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
      return size() > 16;
    }
  };

  private FreeCatalog() {}

  static List<StudioHome.Row> rows() throws Exception { return rows(""); }

  static List<StudioHome.Row> search(String query) throws Exception {
    String safe = text(query, 180);
    return safe.isEmpty() ? rows() : rows(safe);
  }

  /**
   * A failure for one type is held while the other is tried, and it is thrown only when no row
   * resulted, so two empty successes return an empty list instead.
   */
  private static List<StudioHome.Row> rows(String search) throws Exception {
    List<StudioHome.Row> rows = new ArrayList<>(); Exception first = null;
    for (String type : new String[] {"movie", "series"}) {
      try {
        StudioHome.Row row = new StudioHome.Row(type.equals("movie")
            ? (search.isEmpty() ? Ui.tr("Filmes populares", "Popular Movies") : Ui.tr("Filmes", "Movies"))
            : (search.isEmpty() ? Ui.tr("Séries populares", "Popular Series") : Ui.tr("Séries", "Series")));
        row.catalogId = "free:" + type; row.cards.addAll(catalog(type, search, 0));
        if (!row.cards.isEmpty()) rows.add(row);
      } catch (Exception error) { first = error; }
    }
    if (rows.isEmpty() && first != null) throw first;
    return rows;
  }

  static List<StudioHome.Card> catalog(String type, String search, int skip) throws Exception {
    // type maps "tv" to series; an unknown type or a skip outside 0 to 10000 is rejected before
    // any request.
    String kind = type(type); if (kind.isEmpty() || skip < 0 || skip > 10000) throw new IllegalArgumentException();
    String safe = text(search, 180);
    // URLEncoder emits + for spaces, so they are sent as %20; "star wars" with skip 0 gives
    // /catalog/movie/top/search=star%20wars.json.
    String extra = safe.isEmpty() ? "skip=" + skip : "search=" + URLEncoder.encode(safe, "UTF-8").replace("+", "%20") + (skip == 0 ? "" : "&skip=" + skip);
    return parseCatalog(fetch(API + "/catalog/" + kind + "/top/" + extra + ".json"), kind);
  }

  static JSONObject metadata(String type, String id) throws Exception {
    String kind = type(type); if (kind.isEmpty() || !imdb(id)) throw new IllegalArgumentException();
    return parseMetadata(fetch(API + "/meta/" + kind + "/" + id + ".json"), kind, id);
  }

  static List<StudioHome.Card> parseCatalog(JSONObject object, String type) {
    List<StudioHome.Card> cards = new ArrayList<>();
    JSONArray metas = object == null ? null : object.optJSONArray("metas");
    Set<String> seen = new LinkedHashSet<>();
    // Reads at most 100 entries and keeps the first card for each key().
    for (int i = 0; metas != null && i < Math.min(100, metas.length()); i++) {
      StudioHome.Card card = card(metas.optJSONObject(i), type);
      if (card != null && seen.add(card.key())) cards.add(card);
    }
    return cards;
  }

  static JSONObject parseMetadata(JSONObject object, String type, String id) throws Exception {
    StudioHome.Card card = card(object == null ? null : object.optJSONObject("meta"), type);
    // Also rejects a reply whose cleaned card carries an id other than the one requested.
    if (card == null || !card.id.equals(id)) throw new IOException("Title metadata unavailable");
    return card.metadata;
  }

  static StudioHome.Card card(JSONObject meta, String requestedType) {
    if (meta == null) return null;
    String type = type(requestedType), metaType = type(meta.optString("type")), id = text(meta.optString("id"), 32), name = text(meta.optString("name"), 240);
    // A meta with no type takes the requested one; a different type, an id other than tt plus 5 to
    // 12 digits, or an empty cleaned name yields null.
    if (type.isEmpty() || (!meta.optString("type").isEmpty() && !metaType.equals(type)) || !imdb(id) || name.isEmpty()) return null;
    // Any failure while building, such as a JSONException, discards the whole card.
    try {
      JSONObject out = new JSONObject().put("id", id).put("imdbId", id).put("imdb_id", id).put("type", type).put("name", name);
      for (String field : new String[] {"description", "releaseInfo", "year", "released", "runtime", "imdbRating"}) {
        String value = text(meta.optString(field), field.equals("description") ? 6000 : 120);
        if (!value.isEmpty()) out.put(field, value);
      }
      // Image fields are always present, holding "" when missing or not an acceptable https URL.
      for (String field : new String[] {"poster", "background", "logo"}) out.put(field, image(meta.optString(field)));
      JSONArray genres = strings(meta.optJSONArray("genres")); out.put("genres", genres.length() == 0 ? strings(meta.optJSONArray("genre")) : genres);
      JSONArray vids = meta.optJSONArray("videos"); if (vids != null) {
        JSONArray videos = new JSONArray();
        for (int i = 0; i < Math.min(2500, vids.length()); i++) {
          JSONObject raw = vids.optJSONObject(i); if (raw == null) continue;
          String vid = text(raw.optString("id"), 64);
          // The id must be this title's id, a season of 1 to 3 digits and an episode from 1 to
          // 9999; tt0944947:1:3 gives season 1, episode 3, and season 0 is allowed.
          if (!vid.matches(Pattern.quote(id) + ":[0-9]{1,3}:[1-9][0-9]{0,3}")) continue;
          String[] parts = vid.split(":"); String released = text(raw.optString("released"), 80);
          if (released.isEmpty()) released = text(raw.optString("firstAired"), 80);
          videos.put(new JSONObject().put("id", vid)
              .put("name", text(raw.optString("name"), 240)).put("title", text(raw.optString("title"), 240))
              .put("season", Integer.parseInt(parts[1])).put("episode", Integer.parseInt(parts[2]))
              .put("number", Integer.parseInt(parts[2])).put("released", released)
              .put("description", text(raw.optString("description"), 4000))
              .put("thumbnail", image(raw.optString("thumbnail"))));
        }
        out.put("videos", videos);
      }
      return new StudioHome.Card(id, name, type, out.optString("poster"), out.optString("background"), out.optString("logo"), "", out.optString("description"), false, false, null, out);
    } catch (Exception ignored) { return null; }
  }

  static String type(StudioHome.Card card) { return card == null ? "" : type(card.type); }
  static String type(String value) { return "movie".equals(value) ? "movie" : "series".equals(value) || "tv".equals(value) ? "series" : ""; }
  static boolean imdb(String value) { return value != null && value.matches("tt[0-9]{5,12}"); }
  /**
   * Checks only the URL's shape, with no host list; anything failing it or unparseable becomes "".
   */
  static String image(String value) { try { URI uri = value == null || value.length() > 2048 ? null : new URI(value); return uri != null && "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getFragment() == null ? value : ""; } catch (Exception ignored) { return ""; } }
  /**
   * Treats null and the text "null" as empty, removes control characters except newline and tab,
   * trims, then cuts to max characters.
   */
  private static String text(String value, int max) { if (value == null || value.equals("null")) return ""; String safe = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim(); return safe.length() <= max ? safe : safe.substring(0, max); }
  /**
   * Keeps at most the first 30 elements, and only strings that are non-empty after cleaning, each
   * cut to 80 characters.
   */
  private static JSONArray strings(JSONArray source) throws Exception { JSONArray out = new JSONArray(); for (int i = 0; source != null && i < Math.min(30, source.length()); i++) if (source.opt(i) instanceof String && !text((String)source.opt(i), 80).isEmpty()) out.put(text((String)source.opt(i), 80)); return out; }

  private static JSONObject fetch(String url) throws Exception {
    // The lock is released during the network call, so concurrent misses on one URL may each
    // fetch, and the last put wins.
    synchronized (CACHE) { Cached cached = CACHE.get(url); if (cached != null && cached.expires > System.currentTimeMillis()) return cached.data; }
    JSONObject data = request(url, FreeCatalog::http);
    synchronized (CACHE) { CACHE.put(url, new Cached(data, System.currentTimeMillis() + 15 * 60 * 1000L)); }
    return data;
  }

  static JSONObject request(String url, Transport transport) throws Exception {
    String current = checked(url); int redirects = 0;
    while (true) {
      Response response = transport.get(current);
      if (response.status >= 200 && response.status < 300 && response.data != null) return response.data;
      // Only these redirect codes with a non-empty Location are followed, and the post-increment
      // allows two: the third sees redirects == 2 and fails. A 2xx without a parsed body also
      // fails.
      if (!(response.status == 301 || response.status == 302 || response.status == 303 || response.status == 307 || response.status == 308) || redirects++ >= 2 || response.location == null || response.location.isEmpty()) throw new IOException("Public catalog unavailable");
      // Relative locations resolve against the current URL, and the result is checked against the
      // host list again.
      current = checked(new URI(current).resolve(response.location).toString());
    }
  }

  private static String checked(String url) throws Exception {
    // && binds tighter than ||, so the host test fails only when the host is neither Cinemeta
    // host; names are compared exactly, case included.
    URI uri = new URI(url); if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null || !"v3-cinemeta.strem.io".equals(uri.getHost()) && !"cinemeta-catalogs.strem.io".equals(uri.getHost())) throw new IOException("Public catalog unavailable");
    return url;
  }

  private static Response http(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      // Redirects are left to request so that every hop passes checked.
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
      connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "Selnofen Android TV");
      int status = connection.getResponseCode(); JSONObject data = null;
      // Only 2xx bodies are read; for other statuses data stays null and request decides from
      // status and location.
      if (status >= 200 && status < 300) try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        // Fails once the body would exceed MAX_BYTES (1 MiB) rather than truncating it.
        byte[] buffer = new byte[8192]; int read; while ((read = stream.read(buffer)) != -1) { if (out.size() + read > MAX_BYTES) throw new IOException("Public catalog unavailable"); out.write(buffer, 0, read); }
        data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
      return new Response(status, connection.getHeaderField("Location"), data);
    } finally { connection.disconnect(); }
  }
}
