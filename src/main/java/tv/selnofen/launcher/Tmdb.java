package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Minimal TMDB (v3) client. */
final class Tmdb {

    private Tmdb() {}

    static final String LOGO = "https://image.tmdb.org/t/p/w92";
    static final String POSTER = "https://image.tmdb.org/t/p/w780";
    static final String BACKDROP = "https://image.tmdb.org/t/p/original";

    static boolean hasKey() {
        return !Prefs.tmdbKey().isEmpty();
    }

    static final String PROFILE = "https://image.tmdb.org/t/p/w185";
    /** Region for watch providers / certifications / release dates; "BR"
     *  unless a non-blank code is configured. */
    static final String REGION = (BuildConfig.TMDB_REGION == null || BuildConfig.TMDB_REGION.trim().isEmpty())
            ? "BR" : BuildConfig.TMDB_REGION.trim().toUpperCase(java.util.Locale.ROOT);

    /** Locale of the app UI — TMDB localizes names, overviews and genres. */
    static String lang() {
        // Any other UI language falls back to "en-US".
        switch (Ui.language) {
            case "pt": return "pt-BR";
            case "es": return "es-ES";
            case "de": return "de-DE";
            case "tr": return "tr-TR";
            case "ru": return "ru-RU";
            default:   return "en-US";
        }
    }

    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    private static final long TTL = 30 * 60_000L;   // in-memory freshness window
    /** On-disk cache budget: persists across launches; stale entries serve as
     *  fallback when the API is unreachable. */
    private static final long DISK_MAX = 24L * 1024 * 1024;
    private static File disk;
    /**
     * Access-order LinkedHashMap (third argument true) makes this an LRU. Each value is {Long
     * fetch time, JSONObject}, and the key is the full path including the appended language.
     */
    private static final java.util.Map<String, Object[]> CACHE =
            new java.util.LinkedHashMap<String, Object[]>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String, Object[]> e) {
                    // Once a 61st entry is inserted, the least recently used one is evicted.
                    return size() > 60;
                }
            };

    /**
     * Disk freshness per request: lists change often, per-title metadata
     * rarely. 0 = never cached (any request carrying a session_id).
     */
    private static long ttl(String path) {
        // Requests carrying a session are never written to or read from disk.
        if (path.contains("session_id")) return 0;
        if (path.startsWith("/search/")) return 60 * 60_000L;
        if (path.startsWith("/trending/") || path.startsWith("/discover/")
                || path.contains("/now_playing") || path.contains("/upcoming")
                || path.contains("/airing_today") || path.contains("/on_the_air")
                || path.contains("/recommendations")) {
            return 3 * 60 * 60_000L;          // lists: 3h
        }
        // Order matters: session, search and list checks run first. So "/tv/1/recommendations"
        // gets 3h, "/person/1?session_id=x" gets 0, and "/movie/top_rated" reaches this branch for
        // 7d.
        if (path.contains("/images") || path.startsWith("/person/")
                || path.startsWith("/collection/") || path.contains("/season/")
                || path.startsWith("/watch/providers")
                || path.contains("/top_rated")) {
            // 7 days = 604,800,000 ms.
            return 7 * 24 * 60 * 60_000L;     // 7d
        }
        return 12 * 60 * 60_000L;             // everything else: 12h
    }

    static JSONObject get(String path) throws IOException, JSONException {
        if (!hasKey()) {
            throw new IOException("Manage your connection at selnofen.tv, then refresh Stremio & Selnofen.");
        }
        // Localize by default: append the app language unless the path pins one.
        if (!path.contains("language=")) {
            // This runs before ttl() and every cache lookup, so each language gets its own entry.
            // "/movie/550" becomes "/movie/550?language=pt-BR".
            path = path + (path.contains("?") ? "&" : "?") + "language=" + lang();
        }
        long now = System.currentTimeMillis();
        long freshMs = ttl(path);
        synchronized (CACHE) {
            Object[] e = CACHE.get(path);
            // The memory layer applies even when freshMs is 0, because put() below runs for every
            // successful response. A session request is therefore reused for up to 30 minutes.
            if (e != null && now - (Long) e[0] < TTL) return (JSONObject) e[1];
        }
        File file = null;
        if (disk != null && freshMs != 0) {
            // The request length narrows hash collisions without storing
            // URL text in a file name.
            file = new File(disk, Integer.toHexString(path.hashCode()) + "-"
                    + path.length() + ".json");
            // lastModified is the write time, so freshness counts from the last successful fetch.
            if (file.isFile() && now - file.lastModified() < freshMs) {
                try {
                    JSONObject fresh = new JSONObject(readAll(new java.io.FileInputStream(file)));
                    // Stamped with now, so a disk hit restarts the 30-minute memory window.
                    synchronized (CACHE) { CACHE.put(path, new Object[]{now, fresh}); }
                    return fresh;
                } catch (IOException | JSONException ignored) { /* refetch */ }
            }
        }
        final String body;
        try {
            body = call("GET", path, null);
        } catch (IOException e) {
            // The stale copy is served whatever its age, but prune() removes files older than 14
            // days. This result is not put in memory, so the next call retries the network.
            if (file != null && file.isFile()) {   // offline: serve the stale disk copy
                try { return new JSONObject(readAll(new java.io.FileInputStream(file))); }
                catch (IOException | JSONException ignored) { /* fall through */ }
            }
            // Rethrows the network error when no disk copy exists or it fails to parse.
            throw e;
        }
        // Parsed before caching: a malformed body throws JSONException and nothing is stored in
        // memory or on disk.
        JSONObject result = new JSONObject(body);
        synchronized (CACHE) { CACHE.put(path, new Object[]{now, result}); }
        if (file != null) {
            // A write that fails midway can leave a truncated file. The next read then fails to
            // parse and falls back to a refetch.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { /* caching is best-effort */ }
        }
        return result;
    }

    /** Drop the heap cache — the JSON bodies are re-parsed from the disk
     *  layer on demand. */
    static void trimMemory() { synchronized (CACHE) { CACHE.clear(); } }

    /** Keep the on-disk cache inside DISK_MAX: drops entries older than two
     *  weeks, then the oldest ones until under three quarters of the budget. */
    private static void prune() {
        File[] files = disk.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis(), total = 0;
        java.util.List<File> alive = new java.util.ArrayList<>();
        for (File f : files) {
            // 14 days = 1,209,600,000 ms; such files are deleted whatever the total size.
            if (now - f.lastModified() > 14L * 24 * 60 * 60_000L) { f.delete(); continue; }
            alive.add(f);
            total += f.length();
        }
        if (total <= DISK_MAX) return;
        // Oldest write first, so the least recently fetched entries are removed first.
        alive.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : alive) {
            // Stops at 3/4 of 24 MiB = 18 MiB, leaving headroom below the budget.
            if (total <= DISK_MAX * 3 / 4) break;
            total -= f.length();
            f.delete();
        }
    }

    static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        // A null body is sent as "{}".
        return new JSONObject(call("POST", path, body == null ? "{}" : body.toString()));
    }

    static void init(Context context) {
        synchronized (Tmdb.class) {
            if (disk != null) return;
            // Android may delete cache-dir files when storage is low, so every entry here is
            // disposable.
            disk = new File(context.getApplicationContext().getCacheDir(), "tmdb");
            disk.mkdirs();
            // Prune runs once per process, on the first init() call, since the disk != null check
            // returns early afterwards.
            new Thread(Tmdb::prune, "tmdb-prune").start();   // cleanup off-main
        }
    }

    /** Shared transport — callers own their endpoint and auth token, so the
     *  settings screen can validate a credential before persisting it.
     *  HttpURLConnection, no third-party dependency. */
    private static String call(String method, String path, String body, String credential)
            throws IOException {
        if (credential.isEmpty()) throw new IOException(Ui.tr("conexão indisponível", "connection unavailable"));
        boolean bearer = TmdbCredential.bearer(credential);
        String separator = path.contains("?") ? "&" : "?";
        String url = "https://api.themoviedb.org/3" + path
                + (bearer ? "" : separator + "api_key="
                + java.net.URLEncoder.encode(credential, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (bearer) c.setRequestProperty("Authorization", "Bearer " + credential);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // getErrorStream() may return null, which the next line turns into an empty body.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : readAll(in);
            // The status code goes into the message; the error body is read but not included.
            if (code >= 400) throw new IOException(
                    "Catalog unavailable. Please refresh your Selnofen connection and retry (" + code + ").");
            return text;
        } finally {
            c.disconnect();
        }
    }

    /** Validate a candidate before it replaces the active connection. */
    static void validateKey(String credential) throws IOException, JSONException {
        // Uses the candidate directly instead of the stored key, so nothing has to be persisted to
        // test it.
        JSONObject response = new JSONObject(call("GET", "/configuration", null, credential));
        if (!response.has("images")) throw new IOException("Unexpected catalog response");
    }

    /** Forget the signed-in session and the in-memory catalog responses.
     *  Disk entries expire under their normal TTL. */
    static void credentialsChanged(Context context) {
        trimMemory();
        // Only the session keys are removed; local lists, seen and episode markers survive. Disk
        // entries are keyed by path alone, not by credential.
        sp(context).edit().remove("session").remove("account").remove("name").apply();
    }

    private static String call(String method, String path, String body) throws IOException {
        return call(method, path, body, Prefs.tmdbKey());
    }

    static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** Drain a stream into a byte[] without a String round-trip. Closes `in`. */
    static byte[] readBytes(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }

    private static final class JSONObjectSafe {
        private final String text;
        JSONObjectSafe(String text) { this.text = text; }
        String message() {
            try { return new JSONObject(text).optString("status_message", ""); }
            catch (JSONException ignored) { return ""; }
        }
    }

    /** A TMDB title ready for the launcher's cards and detail page. */
    static final class Title {
        /** Synopsis, empty when absent. */
        String overview = "";
        /** Original language (ISO code). */
        String lang = "";
        /** Release date (YYYY-MM-DD). */
        String date = "";
        /** TMDB genre ids. */
        int[] genres = new int[0];
        final String kind;      // "movie" | "tv" | "person"
        final int id;
        final String name;
        final String poster;    // poster path (or the profile path for persons)
        final String backdrop;  // backdrop path
        final String year;
        final double vote;

        Title(String kind, int id, String name, String poster, String backdrop, String year, double vote) {
            this.kind = kind; this.id = id; this.name = name; this.poster = poster;
            this.backdrop = backdrop; this.year = year; this.vote = vote;
        }

        /**
         * Keys look like "movie:550"; the local stores and SEEN match on this form.
         */
        String key() { return kind + ":" + id; }
    }

    /**
     * Parse a TMDB paged "results" array into titles. Entries without usable
     * artwork (no poster/profile, or movie/tv without a poster) are dropped —
     * the lists render cards, so artless entries would be holes.
     */
    static java.util.List<Title> titles(JSONObject page, String fallbackKind) {
        return titles(page, "results", fallbackKind);
    }

    /** {@link #titles(JSONObject, String)} reading an arbitrary array key. */
    static java.util.List<Title> titles(JSONObject page, String array, String fallbackKind) {
        java.util.List<Title> out = new java.util.ArrayList<>();
        JSONArray results = page.optJSONArray(array);
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject o = results.optJSONObject(i);
            if (o == null) continue;
            // Mixed result kinds declare themselves; homogeneous lists fall
            // back to the kind the caller passes.
            String type = o.optString("media_type", fallbackKind);
            if ("person".equals(type)) {
                String profile = o.optString("profile_path", "");
                // A JSON null reads back through optString as the text "null", so both forms are
                // rejected.
                if (!profile.isEmpty() && !"null".equals(profile)) {
                    out.add(new Title("person", o.optInt("id"), o.optString("name"),
                            profile, "", o.optString("known_for_department", ""),
                            o.optDouble("popularity", 0)));
                }
                continue;
            }
            if (!"movie".equals(type) && !"tv".equals(type)) continue;
            String poster = o.optString("poster_path", "");
            if (poster.isEmpty() || "null".equals(poster)) continue;
            String date = o.optString(type.equals("movie") ? "release_date" : "first_air_date", "");
            Title title = new Title(type, o.optInt("id"),
                    o.optString(type.equals("movie") ? "title" : "name"), poster,
                    o.optString("backdrop_path", ""),
                    date.length() >= 4 ? date.substring(0, 4) : "", o.optDouble("vote_average", 0));
            title.overview = o.optString("overview", "");
            title.lang = o.optString("original_language", "");
            title.date = date;
            JSONArray gids = o.optJSONArray("genre_ids");
            if (gids != null) {
                title.genres = new int[gids.length()];
                // Non-integer genre entries become 0.
                for (int g = 0; g < gids.length(); g++) title.genres[g] = gids.optInt(g);
            }
            out.add(title);
        }
        return out;
    }

    // --- Account: TMDB watchlist + ratings. Token flow: create a request
    //     token, the user approves it, we create a session. When signed out,
    //     the watchlist falls back to a LOCAL list ("list"). ----------------

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("tmdb", Context.MODE_PRIVATE);
    }

    static String session(Context context) { return sp(context).getString("session", ""); }
    static int account(Context context) { return sp(context).getInt("account", 0); }
    static String accountName(Context context) { return sp(context).getString("name", ""); }
    /**
     * Both a session and a non-zero account id are required.
     */
    static boolean signedIn(Context context) { return !session(context).isEmpty() && account(context) != 0; }

    /** Create a request token for the user to approve. */
    static String requestToken() throws IOException, JSONException {
        return new org.json.JSONObject(
                call("GET", "/authentication/token/new", null)).getString("request_token");
    }

    /** Exchange an APPROVED request token for a session. */
    static boolean finishSignIn(Context context, String token) throws IOException, JSONException {
        String session;
        try {
            session = post("/authentication/session/new",
                    new org.json.JSONObject().put("request_token", token)).optString("session_id");
        } catch (IOException e) { return false; }   // not approved yet
        if (session.isEmpty()) return false;
        // Nothing is saved until the account lookup succeeds; a failure there leaves prefs
        // unchanged.
        JSONObject account = new JSONObject(
                call("GET", "/account?session_id=" + session, null));
        sp(context).edit()
                .putString("session", session)
                .putInt("account", account.getInt("id"))
                .putString("name", account.optString("username"))
                .apply();
        return true;
    }

    static void signOut(Context context) {
        String session = session(context);
        // Only the session keys are removed; the local "list", "seen" and "episodes" stores
        // in the same prefs file survive.
        sp(context).edit().remove("session").remove("account").remove("name").apply();
        // The session is read before removal so the server-side DELETE can still send it. That
        // call runs off the calling thread and its failure is ignored.
        if (!session.isEmpty()) new Thread(() -> {
            try {
                call("DELETE", "/authentication/session",
                        new org.json.JSONObject().put("session_id", session).toString());
            } catch (Exception ignored) { /* local state is already clear */ }
        }).start();
    }

    // --- List fetchers for the Profile shelves ------------------------------
    static java.util.List<Title> watchlist(Context context) throws IOException, JSONException {
        // When signed out, the local "list" store stands in for the remote watchlist.
        if (!signedIn(context)) return local(context, "list");
        java.util.List<Title> out = new java.util.ArrayList<>();
        // The endpoints use "movies", while Title.kind is "movie". TV results come first and are
        // not merged by date with movies.
        for (String kind : new String[]{"tv", "movies"}) {
            // Calls call() directly, so neither cache layer is used and the language is appended
            // by hand.
            JSONObject page = new JSONObject(call("GET", "/account/" + account(context)
                    + "/watchlist/" + kind + "?session_id=" + session(context)
                    + "&language=" + lang() + "&sort_by=created_at.desc", null));
            out.addAll(titles(page, kind.equals("tv") ? "tv" : "movie"));
        }
        return out;
    }

    static boolean inWatchlist(Context context, String kind, int id) {
        if (!signedIn(context)) return localHas(context, "list", kind + ":" + id);
        try {
            return new JSONObject(call("GET", "/" + kind + "/" + id
                    + "/account_states?session_id=" + session(context), null)).optBoolean("watchlist");
        } catch (Exception e) { return false; }
    }

    static void setWatchlist(Context context, Title t, boolean add) throws IOException, JSONException {
        if (!signedIn(context)) { localSet(context, "list", t, add); return; }
        post("/account/" + account(context) + "/watchlist?session_id=" + session(context),
                new JSONObject().put("media_type", t.kind).put("media_id", t.id).put("watchlist", add));
    }

    static void rate(Context context, Title t, int stars) throws IOException, JSONException {
        post("/" + t.kind + "/" + t.id + "/rating?session_id=" + session(context),
                new JSONObject().put("value", stars));
    }

    /** Full account state of a title — watchlist flag + given rating. Empty
     *  when signed out or on failure. */
    static JSONObject states(Context context, String kind, int id) {
        if (!signedIn(context)) return new JSONObject();
        try {
            return new JSONObject(call("GET", "/" + kind + "/" + id
                    + "/account_states?session_id=" + session(context), null));
        } catch (Exception e) { return new JSONObject(); }
    }

    /** Rating value from account_states (0 when the user hasn't rated). */
    static int ratingOf(JSONObject states) {
        JSONObject rated = states.optJSONObject("rated");
        // Rounded to an int, so 7.5 becomes 8. When "rated" is not an object, the result is 0.
        return rated == null ? 0 : (int) Math.round(rated.optDouble("value"));
    }

    static void setFavorite(Context context, Title t, boolean favorite) throws IOException, JSONException {
        post("/account/" + account(context) + "/favorite?session_id=" + session(context),
                new JSONObject().put("media_type", t.kind).put("media_id", t.id).put("favorite", favorite));
    }

    /** DELETE the title's rating. */
    static void unrate(Context context, Title t) throws IOException {
        call("DELETE", "/" + t.kind + "/" + t.id + "/rating?session_id=" + session(context), null);
    }

    /** Episode-level rating. */
    static void rateEpisode(Context context, int tvId, int season, int episode, int stars)
            throws IOException, JSONException {
        post("/tv/" + tvId + "/season/" + season + "/episode/" + episode
                        + "/rating?session_id=" + session(context),
                new JSONObject().put("value", stars));
    }

    /** Favorites or rated list as titles (mixed movie/tv, like the watchlist). */
    static java.util.List<Title> accountList(Context context, String endpoint)
            throws IOException, JSONException {
        java.util.List<Title> out = new java.util.ArrayList<>();
        // Returns an empty list when signed out; there is no local fallback here.
        if (!signedIn(context)) return out;
        for (String kind : new String[]{"tv", "movies"}) {
            JSONObject page = new JSONObject(call("GET", "/account/" + account(context)
                    + "/" + endpoint + "/" + kind + "?session_id=" + session(context)
                    + "&language=" + lang() + "&sort_by=created_at.desc", null));
            out.addAll(titles(page, kind.equals("tv") ? "tv" : "movie"));
        }
        return out;
    }

    /** {id, name, item_count} per TMDB list of the account. */
    static java.util.List<String[]> lists(Context context) throws IOException, JSONException {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        JSONObject page = new JSONObject(call("GET", "/account/" + account(context)
                + "/lists?session_id=" + session(context), null));
        JSONArray results = page.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            // getJSONObject throws on a non-object entry, aborting the whole call.
            JSONObject list = results.getJSONObject(i);
            out.add(new String[]{String.valueOf(list.getInt("id")),
                    list.optString("name"), String.valueOf(list.optInt("item_count"))});
        }
        return out;
    }

    /** Create a TMDB list and return the id TMDB assigns. */
    static String createList(Context context, String name) throws IOException, JSONException {
        JSONObject created = post("/list?session_id=" + session(context),
                new JSONObject().put("name", name).put("description", "").put("language", "pt"));
        return String.valueOf(created.getInt("list_id"));
    }

    static void addToList(Context context, String listId, int mediaId) throws IOException, JSONException {
        post("/list/" + listId + "/add_item?session_id=" + session(context),
                new JSONObject().put("media_id", mediaId));
    }

    // --- Seen / watched markers (local) -------------------------------------

    static java.util.List<Title> seen(Context context) { return local(context, "seen"); }

    /** Seen state of an EPISODE, kept locally. Keyed
     *  "seriesId:season:episode". */
    static boolean episodeSeen(Context context, int seriesId, int season, int episode) {
        return sp(context).getStringSet("episodes", new HashSet<>())
                .contains(seriesId + ":" + season + ":" + episode);
    }

    static void setEpisodeSeen(Context context, int seriesId, int season, int episode,
                               boolean seen) {
        // Copy first: the set returned by getStringSet must not be modified.
        Set<String> keys = new HashSet<>(sp(context).getStringSet("episodes", new HashSet<>()));
        String key = seriesId + ":" + season + ":" + episode;
        if (seen) keys.add(key); else keys.remove(key);
        sp(context).edit().putStringSet("episodes", keys).apply();
    }

    /**
     * The parsed set is rebuilt only when the stored JSON text differs from the last one parsed.
     */
    static boolean isSeen(Context context, String kind, int id) {
        // Parse the stored list once per prefs change, not per probe.
        String raw = sp(context).getString("seen", "[]");
        // SEEN and seenRaw are guarded together by the SEEN lock.
        synchronized (SEEN) {
            if (!raw.equals(seenRaw)) {
                SEEN.clear();
                for (Title t : local(context, "seen")) SEEN.add(t.key());
                seenRaw = raw;
            }
            return SEEN.contains(kind + ":" + id);
        }
    }
    private static final java.util.Set<String> SEEN = new java.util.HashSet<>();
    private static String seenRaw;

    static void setSeen(Context context, Title t, boolean seen) {
        localSet(context, "seen", t, seen);
        // Marking a title unseen also clears its hidden Up Next state.
        if (!seen) UpNext.clearHiddenForTitle(context, SelnofenAccount.current(), t.kind, t.id);
    }

    // --- Local store --------------------------------------------------------

    private static java.util.List<Title> local(Context context, String key) {
        java.util.List<Title> out = new java.util.ArrayList<>();
        try {
            // The catch sits outside the loop: entries before a malformed one are kept and the
            // rest are dropped. Missing "kind" or "id" counts as malformed.
            JSONArray arr = new JSONArray(sp(context).getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Title(o.getString("kind"), o.getInt("id"), o.optString("name"),
                        o.optString("poster"), o.optString("backdrop"), o.optString("year"),
                        o.optDouble("vote", 0)));
            }
        } catch (JSONException ignored) { }
        return out;
    }

    private static boolean localHas(Context context, String key, String wanted) {
        for (Title t : local(context, key)) if (t.key().equals(wanted)) return true;
        return false;
    }

    private static void localSet(Context context, String key, Title t, boolean add) {
        java.util.List<Title> list = local(context, key);
        // Removing by key then inserting at index 0 keeps one entry per title, most recent first.
        list.removeIf(x -> x.key().equals(t.key()));
        if (add) list.add(0, t);
        JSONArray arr = new JSONArray();
        try {
            // Capped at 200 entries; the oldest, at the tail, are dropped.
            for (Title x : list.subList(0, Math.min(list.size(), 200))) {
                arr.put(new JSONObject().put("kind", x.kind).put("id", x.id).put("name", x.name)
                        .put("poster", x.poster).put("backdrop", x.backdrop)
                        .put("year", x.year).put("vote", x.vote));
            }
        } catch (JSONException ignored) { }
        // Only the card fields are stored; overview, lang, date and genres read back as defaults.
        sp(context).edit().putString(key, arr.toString()).apply();
    }
}
