/*
 * Finds links into streaming apps for a title, given its type and TMDB id, by querying Wikidata,
 * and launches those links in the target apps. find checks an in-memory map first, then a
 * preferences entry up to 30 days old, and only then makes two HTTP calls. The first is a search
 * for the entity holding that id; the second fetches that entity's claims, which value reads and
 * find turns into per-package URLs. open later sends one of those URLs to one package. CACHE is
 * shared across threads and guarded by synchronizing on it.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeepLinks {

    /**
     * User-Agent sent with every request made by get.
     */
    private static final String UA =
            "ExampleTV-Launcher/1.4.0 (https://launcher.example)";
    /**
     * Maps "type:tmdbId" keys to package-to-URL maps. Entries never expire while the process
     * lives, and each access synchronizes on the map.
     */
    private static final Map<String, Map<String, String>> CACHE =
            new HashMap<>();

    private DeepLinks() {
    }

    // Looks up streaming-app deep links for a TMDB id through Wikidata.
    // Results are kept in memory and stored in preferences for 30 days.
    static Map<String, String> find(Context context, String type,
                                    int tmdb, String title) {
        // Example: a movie with id 603 uses the key "movie:603", which is shared by the memory
        // cache and preferences.
        String key = type + ":" + tmdb;
        synchronized (CACHE) {
            if (CACHE.containsKey(key)) {
                return CACHE.get(key);
            }
        }
        SharedPreferences store =
                context.getSharedPreferences("deeplinks", Context.MODE_PRIVATE);
        String stored = store.getString(key, null);
        // Stored entries look like "<millis>|<json object>". An entry with no bar, a bad number or
        // bad JSON throws, is ignored, and falls through to a fresh lookup.
        if (stored != null) {
            int bar = stored.indexOf('|');
            try {
                // The 30L makes the product a long, because 2,592,000,000 ms exceeds the int
                // range. Expired entries are fetched again and overwritten.
                if (System.currentTimeMillis()
                        - Long.parseLong(stored.substring(0, bar))
                        < 30L * 24 * 3600 * 1000) {
                    Map<String, String> map = new HashMap<>();
                    JSONObject json =
                            new JSONObject(stored.substring(bar + 1));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String id = it.next();
                        map.put(id, json.getString(id));
                    }
                    synchronized (CACHE) {
                        CACHE.put(key, map);
                    }
                    return map;
                }
            } catch (Exception ignored) {
            }
        }
        Map<String, String> links = new HashMap<>();
        try {
            // The search property depends on the type: "movie" uses one property and every other
            // type uses the other.
            String claim = type.equals("movie") ? "P4947" : "P4983";
            JSONObject found = new JSONObject(get(
                    "https://www.wikidata.org/w/api.php?action=query"
                            + "&list=search&format=json"
                            + "&srsearch=haswbstatement:" + claim + "="
                            + tmdb));
            JSONArray hits = found.getJSONObject("query")
                    .getJSONArray("search");
            // No hit leaves links empty, and that empty map is cached and stored like a real
            // result, so the lookup is not repeated for 30 days.
            if (hits.length() > 0) {
                // Only the first search hit is used; its title is the entity id used to load that
                // entity's JSON.
                String entityId = hits.getJSONObject(0).getString("title");
                JSONObject entity = new JSONObject(get(
                        "https://www.wikidata.org/wiki/Special:EntityData/"
                                + entityId + ".json"));
                JSONObject claims = entity.getJSONObject("entities")
                        .getJSONObject(entityId).getJSONObject("claims");
                // The slug fills the title segment of the URL forms that include one.
                String slug = slug(title);
                boolean movie = type.equals("movie");
                String netflix = value(claims, "P1874");
                if (netflix != null) {
                    links.put("com.netflix.ninja",
                            "https://www.netflix.com/title/" + netflix);
                }
                String disney = value(claims, movie ? "P7595" : "P7596");
                if (disney != null) {
                    links.put("com.disney.disneyplus",
                            "https://www.disneyplus.com/"
                                    + (movie ? "movies/" : "series/")
                                    + slug + "/" + disney);
                }
                String apple = value(claims, movie ? "P9586" : "P9751");
                if (apple != null) {
                    links.put("com.apple.atve.androidtv.appletv",
                            "https://tv.apple.com/" + (movie ? "movie/" : "show/")
                                    + slug + "/" + apple);
                }
                // The same id produces links for two packages, so the caller can use whichever app
                // is installed.
                String hbo = value(claims, "P8298");
                if (hbo != null) {
                    links.put("com.wbd.stream",
                            "https://play.max.com/" + hbo);
                    links.put("com.hbo.hbonow",
                            "https://play.hbomax.com/" + hbo);
                }
                String prime = value(claims, "P8055");
                if (prime != null) {
                    links.put("com.amazon.amazonvideo.livingroom",
                            "https://app.primevideo.com/detail?gti=" + prime);
                }
            }
        } catch (Exception cause) {
            AppLog.w("deep link " + key + ": " + cause.getMessage());
            return links;
        }
        synchronized (CACHE) {
            CACHE.put(key, links);
        }
        store.edit().putString(key,
                System.currentTimeMillis() + "|" +
                        new JSONObject(links)).apply();
        return links;
    }

    /**
     * Returns false for a null uri, when no activity of that package handles the view intent, or
     * when starting it throws. Returns true once the activity has been started.
     */
    static boolean open(Context context, String packageName, String uri) {
        if (uri == null) {
            return false;
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a context that is not an
        // Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setPackage(packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (packageName.equals("com.netflix.ninja")) {
            // The Netflix TV app gets a fixed "source" extra.
            intent.putExtra("source", "30");
        }
        // Checking resolution first avoids an ActivityNotFoundException when the app is missing or
        // does not accept the link.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            AppLog.w("deep link -> " + uri);
            return true;
        } catch (Exception cause) {
            return false;
        }
    }

    /**
     * Reads the first claim's mainsnak datavalue value and returns it only if it is a string;
     * absent or empty properties give null.
     */
    private static String value(JSONObject claims, String property) {
        JSONArray rows = claims.optJSONArray(property);
        if (rows == null || rows.length() == 0) {
            return null;
        }
        Object value = rows.optJSONObject(0).optJSONObject("mainsnak")
                .optJSONObject("datavalue") == null ? null
                : rows.optJSONObject(0).optJSONObject("mainsnak")
                .optJSONObject("datavalue").opt("value");
        return value instanceof String ? (String) value : null;
    }

    /**
     * Strips accents, lowercases the text, turns each run of other characters into one hyphen, and
     * trims hyphens at the edges. Example: "Amélie: Le Film" becomes "amelie-le-film". A null or
     * symbol-only title gives "x".
     */
    private static String slug(String title) {
        String out = Normalizer.normalize(title == null ? "" : title,
                        Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
        return out.isEmpty() ? "x" : out;
    }

    /**
     * Fetches a URL as text with a 6 s connect timeout and an 8 s read timeout. Any HTTP or I/O
     * failure propagates to find's catch, and the connection is released in every case.
     */
    private static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(address).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", UA);
        connection.setRequestProperty("Accept", "application/json");
        try {
            return Tmdb.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
