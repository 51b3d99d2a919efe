/*
 * Builds home-screen data from a remote account API: viewer profiles, the published studio layout,
 * folder rows merged from several source requests, catalog rows of cards, and hero details and
 * artwork drawn from several metadata sources. Every remote call goes through request, which
 * checks that the account is still current before and after the call, so a response that arrives
 * after the account changes fails with identity_mismatch. Parsing uses value to trim fields and
 * blank missing ones, objects to drop non-object entries, and art to keep only https image URLs
 * that have a host and no user info. Rows are capped at ROW_LIMIT cards, and streaming-service
 * logos are cached in static state under a lock.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudioHome {
    /**
     * Base prefix for every request path; the query string, if any, is appended after a question
     * mark.
     */
    private static final String API = "https://launcher.example/api/stremio-for-kodi/v1/";
    /**
     * Cap on cards per row, applied both when parsing items in titles and after merging sources in
     * combine.
     */
    private static final int ROW_LIMIT = 60;
    /**
     * Six hours in milliseconds (6 × 3,600,000 = 21,600,000) before streamingLogo reloads the
     * provider list.
     */
    private static final long LOGO_TTL_MS = 6 * 3_600_000L;
    /**
     * Normalized service name to logo URL, shared by all callers and accessed only inside the
     * synchronized streamingLogo.
     */
    private static final Map<String, String> STREAMING_LOGOS = new LinkedHashMap<>();
    /**
     * Starts at zero, so the first streamingLogo call always finds the cache expired and loads it.
     */
    private static long logosLoadedAt;
    static final class Profile {
        final String id;
        final String name;
        Profile(String id, String name) { this.id = id; this.name = name; }
    }
    static final class Card {
        final String id;
        final String name;
        final String type;
        final String image;
        final String background;
        final String logo;
        final String detail;
        final String summary;
        final boolean landscape;
        final boolean portraitArtwork;
        final JSONObject entry;
        final JSONObject metadata;
        final Tmdb.Title savedTitle;
        /**
         * Cards built from a saved title carry a small metadata object with just year and
         * description.
         */
        Card(Tmdb.Title title, String image, String background) {
            this(title, image, background, savedMetadata(title));
        }
        Card(Tmdb.Title title, String image, String background, JSONObject metadata) {
            // A saved title's kind "tv" becomes type "series", so key() and title() treat it like
            // catalog series; only this path sets savedTitle, which makes hero take the savedHero
            // route.
            this("tmdb:" + title.id, title.name, title.kind.equals("tv") ? "series" : title.kind, image,
                    background, "", "", title.overview, false, false, null, metadata, title);
        }
        Card(String id, String name, String type, String image, String background, String logo, String detail,
                String summary, boolean landscape, JSONObject entry) {
            this(id, name, type, image, background, logo, detail, summary, landscape, false, entry, null);
        }
        Card(String id, String name, String type, String image, String background, String logo, String detail,
                String summary, boolean landscape, boolean portraitArtwork, JSONObject entry, JSONObject metadata) {
            this(id, name, type, image, background, logo, detail, summary, landscape, portraitArtwork, entry, metadata, null);
        }
        private Card(String id, String name, String type, String image, String background, String logo,
                String detail, String summary, boolean landscape, boolean portraitArtwork,
                JSONObject entry, JSONObject metadata, Tmdb.Title savedTitle) {
            this.id = id; this.name = name; this.type = type; this.image = image;
            this.background = background;
            this.logo = logo; this.detail = detail; this.summary = summary;
            this.landscape = landscape; this.portraitArtwork = portraitArtwork; this.entry = entry;
            this.metadata = metadata; this.savedTitle = savedTitle;
        }
        /**
         * Identity used for de-duplication and consensus in combine and as an artwork map key,
         * e.g. type "movie" with id "tmdb:550" gives "movie:tmdb:550".
         */
        String key() { return type + ":" + id; }
        /**
         * Cards with a row entry (studio folders and catalogs) or of type service or genre open
         * further content instead of a title.
         */
        boolean folder() { return entry != null || type.equals("service") || type.equals("genre"); }
        boolean title() { return type.equals("movie") || type.equals("series"); }
    }
    static final class Row {
        /**
         * catalogId stays empty unless a parser sets it; freeToWatch rows are skipped when
         * discoverArtwork collects artwork.
         */
        String catalogId = ""; boolean freeToWatch;
        final String name; final boolean discover;
        final List<Card> cards = new ArrayList<>();
        Row(String name, boolean discover) { this.name = name; this.discover = discover; }
        Row(String name) { this(name, false); }
    }
    static final class Home {
        final List<Row> rows = new ArrayList<>();
        final List<Card> catalogs = new ArrayList<>();
        /**
         * Maps each published Row or catalog Card to its position in the response, so the two
         * lists can be shown in their original interleaved order. Neither class overrides equals,
         * so keys compare by identity.
         */
        final Map<Object, Integer> order = new LinkedHashMap<>();
        boolean hasPublishedRows() { return !order.isEmpty(); }
    }
    static final class Hero {
        final String background;
        final String logo;
        final String description;
        final String rating;
        final List<String> tags = new ArrayList<>();
        final JSONObject discover;
        /**
         * Sources are listed by priority; a null entry is allowed and skipped.
         */
        Hero(JSONObject discover, JSONObject[] metadata) {
            this.discover = discover;
            JSONObject values = new JSONObject();
            try {
                // Each field comes from the first source that has a non-empty value for it.
                for (String key : new String[]{"background", "logo", "description", "imdbRating",
                        "released", "releaseInfo", "year", "genres", "runtime"}) {
                    for (JSONObject source : metadata) {
                        if (source == null || value(source, key).isEmpty()) continue;
                        // value() turns an empty array into a non-empty string, so genres need
                        // this extra check; a genres value that is not an array is also skipped
                        // here.
                        if (key.equals("genres")
                                && (source.optJSONArray(key) == null || source.optJSONArray(key).length() == 0)) continue;
                        values.put(key, source.opt(key));
                        break;
                    }
                }
            } catch (JSONException e) {
                // put only fails for values it cannot store, such as non-finite numbers, which are
                // reported as bad input.
                throw new IllegalArgumentException("Invalid hero metadata", e);
            }
            background = art(values, "background");
            logo = art(values, "logo");
            description = value(values, "description");
            String value = value(values, "imdbRating");
            // Keeps ratings from 0 to 10 with at most one decimal digit: "7.8" and "10.0" pass,
            // "7.85" and "10.5" become empty.
            rating = value.matches("(?:[0-9](?:\\.[0-9])?|10(?:\\.0)?)") ? value : "";
            String released = value(values, "released");
            // A full date such as "2021-05-04" or "2021-05-04T00:00:00Z" contributes only its year
            // "2021"; otherwise the first non-empty of releaseInfo and year is used as it stands.
            if (released.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}(?:T.*)?")) tags.add(released.substring(0, 4));
            else if (!(value = value(values, "releaseInfo")).isEmpty() || !(value = value(values, "year")).isEmpty())
                tags.add(value);
            JSONArray genres = values.optJSONArray("genres");
            List<String> names = new ArrayList<>();
            // Only the first two array positions are read, so in ["Drama", "", "Crime"] the blank
            // second entry is dropped and "Crime" never appears.
            for (int i = 0; genres != null && i < Math.min(2, genres.length()); i++) {
                String genre = genres.optString(i);
                if (!genre.isEmpty()) names.add(genre);
            }
            if (!names.isEmpty()) tags.add(TextUtils.join(", ", names));
            String runtime = value(values, "runtime");
            // Accepts "N min" or "N mins" with up to four digits; any other non-empty runtime text
            // is shown unchanged.
            Matcher minutes = Pattern.compile("([0-9]{1,4}) min(?:s)?").matcher(runtime);
            if (minutes.matches()) {
                int total = Integer.parseInt(minutes.group(1));
                // Whole hours are split out: 135 gives "2 h 15 min", 60 gives "1 h 0 min", 45
                // gives "45 min", and 0 adds nothing.
                if (total > 0) tags.add((total >= 60 ? total / 60 + " h " + (total % 60) : String.valueOf(total)) + " min");
            } else if (!runtime.isEmpty()) tags.add(runtime);
        }
        Hero(JSONObject... metadata) { this(null, metadata); }
    }
    private StudioHome() {}
    /**
     * The stored profile is per account uid and defaults to "main" when none has been saved.
     */
    static String selection(Context context, AccountState account) {
        return context.getSharedPreferences("studio-home", Context.MODE_PRIVATE)
                .getString(account.uid, "main");
    }
    static void select(Context context, AccountState account, String profileId) {
        // Saves only for a signed-in, still-current account and an id that validProfile accepts,
        // so a bad or stale id never replaces the stored selection.
        if (account.signedIn() && validProfile(profileId) && current(account)) context
                .getSharedPreferences("studio-home", Context.MODE_PRIVATE)
                .edit().putString(account.uid, profileId).apply();
    }
    static boolean current(AccountState account) {
        return SelnofenAccount.current().owns(account.authKey, account.uid);
    }
    static List<Profile> profiles(AccountState account) throws Exception {
        JSONObject response = request(account, "studio-profiles", "");
        // The response must name the same account uid that was asked for; otherwise the profile
        // list is rejected.
        if (!account.uid.equals(response.optString("stremioUid"))) {
            throw new AccountHttp.Failure("identity_mismatch");
        }
        List<Profile> profiles = new ArrayList<>();
        for (JSONObject entry : objects(response.optJSONArray("profiles"))) {
            String id = entry.optString("id");
            String name = value(entry, "name");
            // Profiles with an invalid id or a blank name are dropped rather than failing the
            // whole list.
            if (validProfile(id) && !name.isEmpty()) profiles.add(new Profile(id, name));
        }
        return profiles;
    }
    static Home read(AccountState account, String profileId) throws Exception {
        return studioRows(request(account, "studio-home", query("viewerId", profileId)));
    }
    static Home studioRows(JSONObject response) {
        Home home = new Home();
        // An inactive studio layout yields an empty Home, which hasPublishedRows reports as false.
        if (!response.optBoolean("active")) return home;
        Map<String, Row> rows = new LinkedHashMap<>();
        Map<String, JSONObject> collections = new LinkedHashMap<>();
        JSONObject runtime = response.optJSONObject("runtimeProfile");
        // Indexes every folder of the runtime profile under "studio-folder:" plus its id, so
        // layout rows that lack an inline collection can be matched to their folder by row id.
        if (runtime != null) {
            for (JSONObject collection : objects(runtime.optJSONArray("collections"))) {
                for (JSONObject folder : objects(collection.optJSONArray("folders"))) {
                    JSONObject entry = new JSONObject();
                    try {
                        entry.put("id", collection.optString("id"))
                             .put("name", collection.optString("name"))
                             .put("folder", folder.optString("name"))
                             .put("cover", folder.optString("cover"))
                             .put("logo", folder.optString("logo"));
                    } catch (JSONException e) { throw new IllegalStateException(e); }
                    // A folder id that appears twice keeps the entry from its last occurrence.
                    collections.put("studio-folder:" + folder.optString("id"), entry);
                }
            }
        }
        for (JSONObject entry : objects(response.optJSONArray("rows"))) {
            String rowId = value(entry, "id");
            String name = value(entry, "label");
            // Rows without an id or label are ignored.
            if (rowId.isEmpty() || name.isEmpty()) continue;
            JSONObject collection = entry.optJSONObject("collection");
            if (collection == null) collection = collections.get(rowId);
            // A row with no collection at all becomes a standalone catalog card that records its
            // position in the shared order.
            if (collection == null) {
                Card card = new Card(rowId, name, "catalog", "", "", "", "", "",
                        landscape(entry), entry);
                home.catalogs.add(card); home.order.put(card, home.order.size());
                continue;
            }
            String catalogId = value(collection, "id");
            String collectionName = value(collection, "name");
            String folderName = value(collection, "folder");
            // Collection rows missing any of id, name or folder name are dropped.
            if (catalogId.isEmpty() || collectionName.isEmpty() || folderName.isEmpty()) continue;
            Row row = rows.get(catalogId);
            // Folders of the same collection share one Row, placed at the position of the
            // collection's first folder; later folders only add cards.
            if (row == null) {
                row = new Row(collectionName); row.catalogId = catalogId; rows.put(catalogId, row);
                home.rows.add(row); home.order.put(row, home.order.size());
            }
            // Folder cards use the cover as both image and background, are always landscape, and
            // keep the row entry so folder() is true and catalog can read its sourceRows and
            // composition.
            row.cards.add(new Card(rowId, folderName, "folder", art(collection, "cover"),
                    art(collection, "cover"), art(collection, "logo"), "", "", true, entry));
        }
        return home;
    }
    static Row catalog(AccountState account, String profileId, Card folder) throws Exception {
        Map<String, List<Card>> sources = new LinkedHashMap<>();
        boolean unavailable = false;
        JSONArray requested = folder.entry.optJSONArray("sourceRows");
        // Each distinct non-empty source id is fetched once, in listed order; once the account is
        // no longer current the remaining sources are skipped instead of requested.
        for (int index = 0; requested != null && index < requested.length(); index++) {
            String sourceId = requested.optString(index);
            if (sourceId.isEmpty() || sources.containsKey(sourceId) || !current(account)) continue;
            try {
                JSONObject response = request(account, "studio-home",
                        query("viewerId", profileId)
                                + "&" + query("row", folder.id)
                                + "&" + query("sourceId", sourceId));
                // A response that does not echo the requested row and source is dropped and the
                // source stays unrecorded, so a leaf in the composition that names it yields no
                // cards.
                if (!response.optString("row").equals(folder.id)
                        || !response.optString("sourceId").equals(sourceId)) continue;
                unavailable |= response.optBoolean("unavailable");
                sources.put(sourceId, titles(response.optJSONArray("items"), landscape(folder.entry)));
            } catch (AccountHttp.Failure failure) {
                sources.put(sourceId, new ArrayList<>());
                unavailable = true;
                if (failure.code.equals("authentication_required")
                        || failure.code.equals("identity_mismatch")) throw failure;
            }
        }
        Row row = new Row(folder.name);
        JSONObject composition = folder.entry.optJSONObject("composition");
        // Without a composition, all fetched sources are interleaved in request order.
        row.cards.addAll(composition == null
                ? combine(new ArrayList<>(sources.values()), "interleave")
                : compose(composition, sources));
        // An empty row is only an error when some source was unavailable; otherwise an empty Row
        // is returned.
        if (row.cards.isEmpty() && unavailable) throw new AccountHttp.Failure("service_unavailable");
        return row;
    }
    /**
     * Walks a composition tree: a node naming a source returns that source's cards (an unknown
     * name gives an empty list), and any other node combines its members' recursive results using
     * its strategy.
     */
    private static List<Card> compose(JSONObject composition, Map<String, List<Card>> sources) {
        String source = value(composition, "source");
        if (!source.isEmpty()) return sources.getOrDefault(source, new ArrayList<>());
        List<List<Card>> members = new ArrayList<>();
        for (JSONObject member : objects(composition.optJSONArray("members"))) {
            members.add(compose(member, sources));
        }
        return combine(members, composition.optString("strategy"));
    }
    /**
     * "sequential" concatenates sources; every other strategy, including "consensus", an empty
     * string or an unknown value, interleaves them round-robin. For [A, B, C] and [D],
     * interleaving gives A, D, B, C.
     */
    private static List<Card> combine(List<List<Card>> sources, String strategy) {
        List<Card> selected = new ArrayList<>();
        if (strategy.equals("sequential")) for (List<Card> source : sources) selected.addAll(source);
        else {
            int length = 0;
            for (List<Card> source : sources) length = Math.max(length, source.size());
            for (int index = 0; index < length; index++) {
                for (List<Card> source : sources) if (index < source.size()) selected.add(source.get(index));
            }
        }
        // "consensus" keeps only cards present in every source.
        Set<String> eligible = null;
        // With no sources, eligible stays null and nothing is filtered. Example: [A, B] and [B, C]
        // interleave to A, B, B, C, eligible is {B}, and the result is [B].
        if (strategy.equals("consensus")) for (List<Card> source : sources) {
            Set<String> keys = new HashSet<>();
            for (Card card : source) keys.add(card.key());
            if (eligible == null) eligible = keys;
            else eligible.retainAll(keys);
        }
        List<Card> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Card card : selected) {
            String key = card.key();
            // The first card for each key wins, and the list stops at ROW_LIMIT.
            if ((eligible == null || eligible.contains(key)) && seen.add(key)) rows.add(card);
            if (rows.size() == ROW_LIMIT) break;
        }
        return rows;
    }
    static List<Row> plex(AccountState account, String browseId) throws Exception {
        // An empty browse id asks for the home catalogs.
        JSONObject response = request(account, "plex-catalogs",
                query("browse", browseId.isEmpty() ? "home" : browseId));
        // When browsing a "plex:service:" id does not return a discover layout, the same id is
        // requested again through the service parameter and that response replaces the first.
        if (!browseId.isEmpty() && !response.optString("layout").equals("discover")
                && browseId.startsWith("plex:service:")) {
            response = request(account, "plex-catalogs", query("service", browseId));
        }
        return plexRows(response);
    }
    static List<Row> plexRows(JSONObject response) {
        boolean discover = response.optString("layout").equals("discover");
        // Discover layouts always use landscape cards; other layouts use them only when the
        // response asks for landscape artwork.
        boolean landscape = discover || response.optString("artwork").equals("landscape");
        List<Row> rows = new ArrayList<>();
        for (JSONObject entry : objects(response.optJSONArray("rows"))) {
            String name = value(entry, "label");
            if (name.isEmpty()) continue;
            boolean pms = entry.optString("id").startsWith("pms:");
            // Outside discover layouts, labels are prefixed by origin, and only rows whose id
            // lacks "pms:" are flagged discover.
            Row row = new Row(discover ? name : (pms ? "Plex" : "Plex Discover") + " \u00b7 " + name,
                    !pms);
            // catalogId falls back to the label when the entry has no id.
            row.catalogId = entry.optString("id", name);
            row.freeToWatch = entry.optString("source").equals("free");
            row.cards.addAll(titles(entry.optJSONArray("items"), landscape));
            if (!row.cards.isEmpty()) rows.add(row);
        }
        // Sorting on the boolean puts non-discover rows first; List.sort is stable, so each group
        // keeps its response order.
        if (!discover) rows.sort(Comparator.comparing(row -> row.discover));
        if (discover && Log.isLoggable("SelnofenHomeCatalogs", Log.DEBUG)) {
            long free = rows.stream().filter(row -> row.freeToWatch).count();
            Log.d("SelnofenHomeCatalogs", "Catalog rows: " + rows.size()
                    + "; Free to Watch: " + free);
        }
        return rows;
    }
    static JSONObject plexDetail(AccountState account, Card card) throws Exception {
        // Cards without a detail id need no request and give null.
        if (card.detail.isEmpty()) return null;
        return request(account, "plex-catalogs", query("detail", card.detail)).optJSONObject("hero");
    }
    static JSONObject lookupDiscoverArtwork(AccountState account, List<String> keys) throws Exception {
        // Keys are sent as one comma-separated parameter; the result is the response's "artwork"
        // object, or null if there is none.
        return request(account, "plex-catalogs",
                query("discoverArtwork", String.join(",", keys))).optJSONObject("artwork");
    }
    /**
     * Picks the most portable artwork key: for titles, a tt-prefixed id from the card or its
     * metadata (e.g. "movie:tt0111161"), then a "tmdb:" numeric id; for trailers, a 24-hex
     * plexDetailId. Anything else that is not a title or trailer gives "", and the remaining cases
     * fall back to discoverDetailKey.
     */
    static String discoverKey(Card card) {
        if (card.title()) {
            String imdb = imdbIdentity(card);
            if (!imdb.isEmpty()) return card.type + ":" + imdb;
            if (card.id.matches("tmdb:[1-9][0-9]{0,9}")) return card.key();
        } else if (card.type.equals("trailer")) {
            String parent = value(card.metadata, "plexDetailId");
            if (parent.matches("[a-f0-9]{24}")) return "trailer:plex:" + parent;
        } else return "";
        return discoverDetailKey(card);
    }
    static String discoverDetailKey(Card card) {
        if (!card.title() && !card.type.equals("trailer")) return "";
        // A 24-hex detail id gives a key such as "series:plex:<detail>"; titles without one can
        // still use a card id of the form "plex:<24 hex>".
        if (card.detail.matches("[a-f0-9]{24}")) return card.type + ":plex:" + card.detail;
        return card.title() && card.id.matches("plex:[a-f0-9]{24}") ? card.key() : "";
    }
    private static String imdbIdentity(Card card) {
        // Checks the card id first, then imdbId and imdb_id in the metadata; value() returns ""
        // when metadata is null.
        if (card.id.matches("tt[0-9]{5,12}")) return card.id;
        String imdb = value(card.metadata, "imdbId");
        if (!imdb.matches("tt[0-9]{5,12}")) imdb = value(card.metadata, "imdb_id");
        return imdb.matches("tt[0-9]{5,12}") ? imdb : "";
    }
    /**
     * At most three external-id lookups run at once; the pool is shared by all calls to
     * resolveDiscoverArtwork.
     */
    private static final ExecutorService DISCOVER_ID_LOOKUPS = Executors.newFixedThreadPool(3);
    /**
     * Callers pass only keys shaped like "movie:tmdb:123" or "series:tmdb:123", so parts[2] is the
     * numeric id; any failure or an id not shaped like tt plus digits gives "".
     */
    private static String discoverTmdbIdentity(String key) {
        String[] parts = key.split(":");
        String kind = parts[0].equals("series") ? "tv" : "movie";
        try {
            String imdb = value(Tmdb.get("/" + kind + "/" + parts[2] + "/external_ids"), "imdb_id");
            if (imdb.matches("tt[0-9]{5,12}")) return parts[0] + ":" + imdb;
        } catch (Exception ignored) {}
        return "";
    }
    static JSONObject resolveDiscoverArtwork(AccountState account, List<String> keys,
            Map<String, String> fallbackTitles) throws Exception {
        Map<String, CompletableFuture<String>> resolving = new LinkedHashMap<>();
        // Lookups start for all tmdb keys before any is joined, so they run in parallel on the
        // shared pool.
        for (String key : keys) if (key.matches("(?:movie|series):tmdb:[1-9][0-9]{0,9}")) {
            resolving.put(key, CompletableFuture.supplyAsync(() -> discoverTmdbIdentity(key), DISCOVER_ID_LOOKUPS));
        }
        Map<String, String> identities = new LinkedHashMap<>();
        Set<String> lookup = new LinkedHashSet<>();
        for (String key : keys) {
            // Keys that need no lookup are their own identity; join blocks in key order until each
            // lookup finishes.
            String identity = resolving.containsKey(key) ? resolving.get(key).join() : key;
            identities.put(key, identity);
            String alias = fallbackTitles.getOrDefault(key, "");
            if (!alias.isEmpty()) lookup.add(alias);
            if (!identity.isEmpty()) lookup.add(identity);
        }
        JSONObject resolved = new JSONObject();
        // The ordered set combines aliases and identities without duplicates, so a single server
        // request covers every key.
        if (lookup.isEmpty()) return resolved;
        JSONObject server = lookupDiscoverArtwork(account, new ArrayList<>(lookup));
        if (server == null) return resolved;
        Map<String, JSONObject> found = new LinkedHashMap<>();
        for (String key : keys) {
            String identity = identities.get(key);
            String alias = fallbackTitles.getOrDefault(key, "");
            // Trailers prefer the resolved identity's artwork; titles prefer the alias.
            if (key.startsWith("trailer:")) {
                mergeDiscover(found, key, discoverFields(server.optJSONObject(identity)));
                mergeDiscover(found, key, discoverFields(server.optJSONObject(alias)));
                continue;
            }
            mergeDiscover(found, key, discoverFields(server.optJSONObject(alias)));
            mergeDiscover(found, key, discoverFields(server.optJSONObject(identity)));
        }
        // The result holds only keys for which some artwork was found.
        for (Map.Entry<String, JSONObject> entry : found.entrySet()) resolved.put(entry.getKey(), entry.getValue());
        return resolved;
    }
    static String trailer(AccountState account, Card card, String browseId) throws Exception {
        // Asks the catalog endpoint to start a trailer for the card within the given browse
        // context.
        JSONObject response = request(account, "plex-catalogs", "", new JSONObject()
                .put("action", "play_trailer").put("id", card.id).put("browse", browseId));
        // The returned URL passes through the same https check as artwork; anything else gives "".
        return safeImage(response.optString("url"));
    }
    private static List<Card> titles(JSONArray source, boolean landscape) {
        List<Card> cards = new ArrayList<>();
        for (JSONObject entry : objects(source)) {
            String id = value(entry, "id");
            String name = value(entry, "name");
            String type = value(entry, "type");
            boolean service = type.equals("service");
            boolean trailer = type.equals("trailer");
            // An item needs a name, an id that is either tt plus 5 to 12 digits or "plex:" plus 1
            // to 160 allowed characters, and one of the five known types.
            if (name.isEmpty() || (!id.matches("tt[0-9]{5,12}")
                    && !id.matches("plex:[a-zA-Z0-9_.:-]{1,160}"))
                    || (!service && !trailer && !type.equals("genre")
                    && !type.equals("movie") && !type.equals("series"))) continue;
            // Services and trailers are always wide, whatever the row shape.
            boolean wide = landscape || service || trailer;
            // Services show their logo, wide cards their landscape art, and portrait cards their
            // poster; wide non-service cards without landscape art use the background.
            String image = service ? art(entry, "serviceLogo")
                    : wide ? art(entry, "landscape") : art(entry, "poster");
            if (image.isEmpty() && wide && !service) image = art(entry, "background");
            String background = art(entry, "background");
            // Wide non-service cards without a background reuse the image chosen above.
            if (background.isEmpty() && wide && !service) background = image;
            String poster = art(entry, "poster");
            // Wide cards without landscape art fall back to the poster.
            boolean portrait = wide && (type.equals("movie") || type.equals("series") || trailer)
                    && image.isEmpty() && !poster.isEmpty();
            if (portrait) image = poster;
            String logo = art(entry, "logo");
            if (logo.isEmpty() && wide && !service) logo = art(entry, "landscapeLogo");
            String detail = value(entry, "plexDetailId");
            // Trailers are tied to their parent title's detail id when one is given.
            if (trailer && !value(entry, "plexParentId").isEmpty()) detail = value(entry, "plexParentId");
            // The raw item is kept as metadata, not as entry, so these cards are not folders
            // unless their type is service or genre.
            cards.add(new Card(id, name, type, image, background, logo, detail,
                    value(entry, "description"), wide, portrait, null, entry));
            if (cards.size() == ROW_LIMIT) break;
        }
        return cards;
    }
    private static JSONObject savedMetadata(Tmdb.Title title) {
        try {
            // put only fails on values it cannot store, such as non-finite numbers, so this is
            // treated as bad input.
            return new JSONObject().put("year", title.year).put("description", title.overview);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    private static Hero savedHero(Card card) {
        Tmdb.Title title = card.savedTitle;
        try {
            JSONObject detail = Tmdb.get("/" + title.kind + "/" + title.id
                    + "?append_to_response=external_ids");
            JSONObject metadata = savedMetadata(title);
            // An empty overview is written as "", which Hero skips, so the card's own description
            // still shows.
            metadata.put("description", value(detail, "overview"));
            metadata.put("released", value(detail, title.kind.equals("movie")
                    ? "release_date" : "first_air_date"));
            JSONArray genres = new JSONArray();
            for (JSONObject genre : objects(detail.optJSONArray("genres"))) genres.put(value(genre, "name"));
            metadata.put("genres", genres);
            int runtime = detail.optInt("runtime");
            // Written as "N min" so Hero's runtime parsing turns, for example, 135 into "2 h 15
            // min".
            if (runtime > 0) metadata.put("runtime", runtime + " min");
            JSONObject external = detail.optJSONObject("external_ids");
            String imdb = value(external, "imdb_id");
            // Uses the external_ids block first and falls back to a top-level imdb_id.
            if (imdb.isEmpty()) imdb = value(detail, "imdb_id");
            JSONObject discover = imdb.matches("tt[0-9]{5,12}")
                    ? new JSONObject().put("imdbId", imdb) : null;
            // The fresh details win over the card's stored metadata, field by field.
            return new Hero(discover, new JSONObject[]{metadata, card.metadata});
        } catch (Exception e) {
            // Any lookup or parsing failure degrades to a hero built from the card's own metadata.
            return new Hero(card.metadata);
        }
    }
    static Hero hero(AccountState account, Card card) {
        if (card.savedTitle != null) return savedHero(card);
        JSONObject discover;
        // Detail lookups that fail degrade to null instead of failing the hero.
        if (!card.detail.isEmpty()) {
            try {
                discover = plexDetail(account, card);
            } catch (Exception e) {
                discover = null;
            }
        } else {
            discover = null;
        }
        String imdb = value(discover, "imdbId");
        // Without detail data, the card's own id and type are tried as the tt identity and media
        // type.
        if (imdb.isEmpty()) imdb = card.id;
        String type = value(discover, "mediaType");
        if (type.isEmpty()) type = card.type;
        JSONObject cinemeta = null;
        // The external metadata service is only asked when there is a valid tt id, a movie or
        // series type, and no detail description to show.
        if (imdb.matches("tt[0-9]{5,12}") && (type.equals("series") || type.equals("movie"))
                && (discover == null || value(discover, "description").isEmpty())) {
            try {
                JSONObject meta = AccountHttp.call("https://v3-cinemeta.strem.io/meta/"
                        + type + "/" + imdb + ".json", null, "", 6500).optJSONObject("meta");
                // The response is used only if its id matches the one requested.
                if (meta != null && imdb.equals(value(meta, "id"))) cinemeta = meta;
            } catch (AccountHttp.Failure ignored) {}
        }
        // Priority is detail data, then the card's metadata, then the external metadata.
        return new Hero(discover, new JSONObject[]{discover, card.metadata, cinemeta});
    }
    static Map<String, JSONObject> discoverArtwork(List<Row> rows) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        // Discover rows are read first so their artwork wins, because mergeDiscover keeps existing
        // fields. Free-to-watch rows are never used, and in the second pass only cards whose
        // metadata says plexArtwork "discover" count.
        for (boolean discoverPass : new boolean[]{true, false}) for (Row row : rows) {
            if (row.discover != discoverPass || row.freeToWatch) continue;
            for (Card card : row.cards) {
                if (card.metadata == null || (!card.title() && !card.type.equals("trailer"))
                        || (!discoverPass && !"discover".equals(card.metadata.optString("plexArtwork")))) continue;
                JSONObject artwork = discoverFields(card.metadata);
                // The same artwork is stored under the card key, its discover key and, for titles,
                // its detail key, so later lookups match by any of these identities.
                mergeDiscover(result, card.key(), artwork);
                String discoverKey = discoverKey(card);
                if (!discoverKey.isEmpty()) mergeDiscover(result, discoverKey, artwork);
                String detailKey = discoverDetailKey(card);
                if (card.title() && !detailKey.isEmpty()) mergeDiscover(result, detailKey, artwork);
            }
        }
        return result;
    }
    static JSONObject discoverFields(JSONObject metadata) {
        JSONObject artwork = new JSONObject();
        for (String field : new String[]{"poster", "landscape", "background", "logo", "landscapeLogo"}) {
            String image = art(metadata, field);
            // Fields that DiscoverArtworkCache.publicAsset rejects are dropped.
            if (DiscoverArtworkCache.publicAsset(image)) {
                try { artwork.put(field, image); } catch (JSONException e) { throw new IllegalArgumentException(e); }
            }
        }
        // The thumb marker is kept only if a landscape image was kept.
        if (artwork.has("landscape") && "thumb".equals(value(metadata, "landscapeKind"))) {
            try { artwork.put("landscapeKind", "thumb"); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        }
        return artwork;
    }
    static void mergeDiscover(Map<String, JSONObject> target, String key, JSONObject source) {
        // Empty artwork does not create an entry for the key.
        if (source.length() == 0) return;
        JSONObject existing = target.computeIfAbsent(key, ignored -> new JSONObject());
        try {
            String landscape = art(source, "landscape");
            // A landscape is added when none exists, or replaces one that is only the background
            // when the source has a distinct cover; its landscapeKind moves with it.
            if (!landscape.isEmpty() && (!existing.has("landscape")
                    || (landscapeCover(existing).isEmpty() && !landscapeCover(source).isEmpty()))) {
                existing.put("landscape", landscape);
                if ("thumb".equals(value(source, "landscapeKind"))) existing.put("landscapeKind", "thumb");
                else existing.remove("landscapeKind");
            }
            // All other fields keep their first value, and landscapeKind is only set together with
            // landscape above.
            for (Iterator<String> fields = source.keys(); fields.hasNext();) {
                String field = fields.next();
                if (!field.equals("landscape") && !field.equals("landscapeKind") && !existing.has(field)) {
                    existing.put(field, source.optString(field));
                }
            }
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    static String landscapeCover(JSONObject metadata) {
        String landscape = art(metadata, "landscape");
        // A landscape counts as a cover when marked thumb or when it differs from the background;
        // a landscape equal to the background and not marked thumb gives "".
        return "thumb".equals(value(metadata, "landscapeKind"))
                || !landscape.equals(art(metadata, "background")) ? landscape : "";
    }
    static String cardArtwork(JSONObject metadata, boolean landscape) {
        if (!landscape) return art(metadata, "poster");
        String image = art(metadata, "landscape");
        // Landscape cards fall back to the background when no landscape image exists.
        return image.isEmpty() ? art(metadata, "background") : image;
    }
    static JSONObject tmdbMatch(String imdb, String kind) throws Exception {
        // Ids not shaped like tt plus digits return null without a request.
        if (!imdb.matches("tt[0-9]{5,12}")) return null;
        JSONArray results = Tmdb.get("/find/" + imdb + "?external_source=imdb_id")
                .optJSONArray(kind.equals("tv") ? "tv_results" : "movie_results");
        // Only the first match is used; an empty or missing result list gives null.
        return results == null ? null : results.optJSONObject(0);
    }
    static String backdrop(Card card) throws Exception {
        String kind = card.type.equals("series") ? "tv" : "movie";
        // A "tmdb:" card id is fetched directly; otherwise the card's tt identity is looked up,
        // and with none, value(null) gives "" and no backdrop.
        JSONObject item = card.id.matches("tmdb:[1-9][0-9]{0,9}")
                ? Tmdb.get("/" + kind + "/" + card.id.substring("tmdb:".length()))
                : tmdbMatch(imdbIdentity(card), kind);
        String path = value(item, "backdrop_path");
        // Only a simple path such as "/abc123.jpg" is appended to the full-size image base URL.
        return path.matches("/[A-Za-z0-9_.-]+")
                ? "https://image.tmdb.org/t/p/original" + path : "";
    }
    static synchronized String streamingLogo(Card card) throws Exception {
        long now = System.currentTimeMillis();
        // Reloads the whole provider list when six hours have passed since the last load.
        if (now - logosLoadedAt >= LOGO_TTL_MS) {
            JSONArray results = Tmdb.get("/watch/providers/movie").optJSONArray("results");
            // A missing results array leaves the old cache and timestamp in place, so the next
            // call tries again; a thrown lookup failure also leaves the cache untouched because it
            // happens before clear.
            if (results == null) return "";
            STREAMING_LOGOS.clear();
            for (JSONObject provider : objects(results)) {
                String path = value(provider, "logo_path");
                if (!path.matches("/[A-Za-z0-9_.-]+")) continue;
                // When two providers normalize to the same name, the first one's logo is kept.
                STREAMING_LOGOS.putIfAbsent(serviceName(value(provider, "provider_name")),
                        "https://image.tmdb.org/t/p/w780" + path);
            }
            logosLoadedAt = now;
        }
        // Only the part of the card name before " · " names the service, so "Example Plus ·
        // Movies" looks up "example+".
        String service = serviceName(card.name.split(" \u00b7 ", 2)[0]);
        return STREAMING_LOGOS.getOrDefault(service, "");
    }
    static String serviceName(String source) {
        // Lower-cases, drops a leading "amazon ", and rewrites every " plus" as "+"; the three
        // aliases that follow then match what the provider list uses.
        String name = source.toLowerCase(Locale.ROOT).replaceFirst("^amazon ", "").replace(" plus", "+");
        return name.equals("max") ? "hbo max" : name.equals("apple tv") ? "apple tv+"
                : name.equals("peacock premium") ? "peacock" : name;
    }
    private static boolean landscape(JSONObject source) { return "landscape".equals(source.optString("shape")); }
    /**
     * The value is URL-encoded; the name is used as given.
     */
    private static String query(String name, String value) { return name + "=" + Uri.encode(value); }
    /**
     * Accepts only "main" or exactly 32 lowercase hex characters.
     */
    private static boolean validProfile(String value) { return value.matches("main|[a-f0-9]{32}"); }
    private static JSONObject request(AccountState account, String path, String query) throws Exception {
        return request(account, path, query, null);
    }
    private static JSONObject request(AccountState account, String path, String query, JSONObject body) throws Exception {
        // The account is checked before the token is refreshed and again after the response, so a
        // switch of account during the call discards the response.
        if (!current(account)) throw new AccountHttp.Failure("identity_mismatch");
        String token = SelnofenAccount.updateToken(account);
        JSONObject response = AccountHttp.call(API + path + (query.isEmpty() ? "" : "?" + query),
                body, token, 25000);
        if (!current(account)) throw new AccountHttp.Failure("identity_mismatch");
        return response;
    }
    private static List<JSONObject> objects(JSONArray source) {
        List<JSONObject> result = new ArrayList<>();
        // A null array gives an empty list, and non-object elements are skipped.
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject value = source.optJSONObject(i);
            if (value != null) result.add(value);
        }
        return result;
    }
    static String art(JSONObject source, String key) { return safeImage(value(source, key)); }
    private static String value(JSONObject source, String key) {
        // A missing key or JSON null gives "", and values are trimmed; non-string values come back
        // as their string form.
        return source == null || source.isNull(key) ? "" : source.optString(key).trim();
    }
    private static String safeImage(String url) {
        try {
            URI uri = URI.create(url);
            // Keeps URLs that are https, have a host, have no user info and are at most 4096
            // characters; anything else, including text URI.create cannot parse, becomes "".
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && url.length() <= 4096 ? url : "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }
}
