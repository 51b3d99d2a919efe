/*
 * Each request re-reads data/tmdb.json and answers from it. The only state kept between requests
 * is the request tokens, the sessions and the account and list counters, and the synchronized
 * serve guards all of it. The website approval page is answered before any key check.
 * Authentication, account, list, account_states and rating paths go to account(). All other paths
 * are routed on their /3/ segments to builders that assemble TMDB-shaped JSON from the catalogue.
 * The sign-in order is token/new, then the authenticate link, then session/new, then calls that
 * carry session_id.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for TMDB's API v3, https://api.themoviedb.org/3, over data/tmdb.json. Every call needs
 * a key the data names, as api_key or as a Bearer token; any other gets TMDB's 401. It answers the
 * paths the app calls: /configuration; a film's or series' details with append_to_response, or one
 * appended part alone (/movie/{id}/recommendations); seasons and episodes; collections; people
 * with combined_credits; trending, the TMDB lists (top_rated, now_playing, …), discover with its
 * filters and sort, search, find by IMDb id, and the region's watch providers. Lists come in
 * pages with total_pages; names, overviews and genres follow the language parameter. The TMDB
 * account is a plain stand-in: a request token is approved when a phone opens its link on the
 * website, https://www.themoviedb.org/authenticate/{token}, and each session keeps its own
 * watchlist, favourites, ratings and lists in memory.
 */
final class Tmdb implements Servers.Host {
    /** Results per page: TMDB's pages hold 20, these fewer, so that the small catalogue spans pages. */
    private static final int PAGE = 10;
    /** The one watch region of the data (the app's BuildConfig.TMDB_REGION). */
    private static final String REGION = "BR";
    /** Request tokens, and whether the user has approved each. */
    private final Map<String, Boolean> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int accounts, lists;

    /** A signed-in account: watchlist, favorite and rated marks by "movie:id", and its lists. */
    private static final class Session {
        final int account;
        final Map<String, Map<String, Double>> marks = new HashMap<>();
        final Map<Integer, JSONObject> lists = new LinkedHashMap<>();

        Session(int account) { this.account = account; }

        Map<String, Double> marks(String list) {
            return marks.computeIfAbsent(list, name -> new LinkedHashMap<>());
        }
    }

    @Override public synchronized void serve(HttpExchange exchange) throws Exception {
        JSONObject data = new JSONObject(Servers.data("tmdb.json"));
        Map<String, String> query = Servers.query(exchange);
        String path = exchange.getRequestURI().getPath();
        // Any GET of the link approves the token at once, with no sign-in and no key, whereas
        // TMDB's website needs a signed-in user who chooses to approve it.
        if (path.startsWith("/authenticate/")) {
            boolean known = tokens.replace(path.substring(14), true) != null;
            Servers.send(exchange, known ? 200 : 404, "text/plain; charset=utf-8",
                    (known ? "Approved: the app may use your TMDB account." : "Invalid request token.")
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!accepted(exchange, query, data.getJSONObject("keys"))) {
            error(exchange, 401, 7, "Invalid API key: You must be granted a valid key.");
            return;
        }
        String[] at = path.startsWith("/3/") ? path.substring(3).split("/") : new String[]{""};
        String lang = query.containsKey("language") ? query.get("language") : "en-US";
        if (at[0].equals("authentication") || at[0].equals("account") || at[0].equals("list")
                || path.endsWith("/account_states") || path.endsWith("/rating")) {
            account(exchange, data, at, query, lang);
            return;
        }
        JSONObject title = at.length > 1 ? title(data, at[0], at[1]) : null;
        JSONObject reply = null;
        if (path.equals("/3/configuration")) {
            // Only secure_base_url and the poster and backdrop sizes are given, whereas TMDB's
            // configuration also carries base_url, profile, logo and still sizes, and change_keys.
            reply = new JSONObject().put("images", new JSONObject()
                    .put("secure_base_url", "https://image.tmdb.org/t/p/")
                    .put("poster_sizes", new JSONArray().put("w92").put("w185").put("w342").put("w500").put("w780")
                            .put("original"))
                    .put("backdrop_sizes", new JSONArray().put("w300").put("w780").put("w1280").put("original")));
        } else if (at[0].equals("trending") && at.length == 3) {
            // The time window in the last segment is ignored, so day and week give the same list.
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject listed : titles(data, at[1].equals("all") ? null : at[1])) found.add(item(listed, lang));
            if (at[1].equals("all")) {
                for (Iterator<String> ids = data.getJSONObject("people").keys(); ids.hasNext(); ) {
                    found.add(person(data, Integer.parseInt(ids.next())).put("media_type", "person"));
                }
            }
            found.sort(Comparator.comparingDouble((JSONObject item) -> -item.optDouble("popularity")));
            reply = page(found, query);
        } else if (at[0].equals("discover") && at.length == 2) {
            reply = page(discover(data, at[1], query, lang), query);
        } else if ((at[0].equals("movie") || at[0].equals("tv")) && at.length == 2 && title == null) {
            reply = list(data, at[0], at[1], query, lang);
        } else if (at[0].equals("search") && at.length == 2) {
            reply = page(search(data, at[1], query.getOrDefault("query", ""), lang), query);
        } else if (at[0].equals("find") && at.length == 2) {
            // external_source is ignored and only imdb_id is matched. TMDB's reply also holds
            // person_results, tv_episode_results and tv_season_results, which are missing here.
            JSONArray movies = new JSONArray(), series = new JSONArray();
            for (JSONObject listed : titles(data, null)) {
                if (!listed.getString("imdb_id").equals(at[1])) continue;
                (movie(listed) ? movies : series).put(item(listed, lang));
            }
            reply = new JSONObject().put("movie_results", movies).put("tv_results", series);
        } else if (at[0].equals("collection") && at.length == 2) {
            reply = collection(data, at[1], lang);
        } else if (at[0].equals("person") && at.length == 2 && data.getJSONObject("people").has(at[1])) {
            reply = person(data, Integer.parseInt(at[1]), lang);
            if (query.getOrDefault("append_to_response", "").contains("combined_credits")) {
                reply.put("combined_credits", credits(data, Integer.parseInt(at[1]), lang));
            }
        } else if (at[0].equals("watch") && at.length == 3 && at[1].equals("providers")) {
            reply = new JSONObject().put("results", providers(data, at[2], query.get("watch_region")));
        } else if (title != null && at.length == 2) {
            reply = details(data, title, lang);
            for (String part : query.getOrDefault("append_to_response", "").split(",")) {
                JSONObject value = part(data, title, part, query, lang);
                if (value != null) reply.put(part, value);
            }
        } else if (title != null && at.length >= 4 && at[2].equals("season")) {
            JSONObject season = season(title, Integer.parseInt(at[3]));
            reply = season == null || at.length == 4 ? season
                    : at.length == 6 && at[4].equals("episode") ? episode(season, Integer.parseInt(at[5])) : null;
        } else if (title != null) {
            reply = part(data, title, String.join("/", Arrays.copyOfRange(at, 2, at.length)), query, lang);
        }
        if (reply == null) error(exchange, 404, 34, "The resource you requested could not be found.");
        else Servers.json(exchange, 200, reply);
    }

    /** A v3 key as api_key, or a read-access token as "Authorization: Bearer", that the data names. */
    private static boolean accepted(HttpExchange exchange, Map<String, String> query, JSONObject keys)
            throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            return has(keys.getJSONArray("bearer"), header.substring(7));
        }
        return query.containsKey("api_key") && has(keys.getJSONArray("api_key"), query.get("api_key"));
    }

    private static boolean has(JSONArray values, Object value) {
        for (int i = 0; i < values.length(); i++) {
            if (String.valueOf(values.opt(i)).equals(String.valueOf(value))) return true;
        }
        return false;
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws Exception {
        Servers.json(exchange, status, new JSONObject().put("success", false)
                .put("status_code", code).put("status_message", message));
    }

    private static JSONObject page(List<JSONObject> items, Map<String, String> query) throws Exception {
        // A page below 1 gives empty results here, whereas TMDB rejects pages outside 1 to 500
        // with an error. These replies also lack the total_results field that TMDB's pages carry.
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < items.size() && i < page * PAGE; i++) results.put(items.get(i));
        return new JSONObject().put("page", page).put("results", results)
                .put("total_pages", Math.max(1, (items.size() + PAGE - 1) / PAGE));
    }

    // --- The catalogue

    private static boolean movie(JSONObject title) {
        return title.optString("media_type").equals("movie");
    }

    /** The films or series (kind "movie" or "tv"), or all titles for a null kind. */
    private static List<JSONObject> titles(JSONObject data, String kind) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.getJSONArray("titles");
        for (int i = 0; i < all.length(); i++) {
            JSONObject title = all.getJSONObject(i);
            if (kind == null || title.getString("media_type").equals(kind)) found.add(title);
        }
        return found;
    }

    private static JSONObject title(JSONObject data, String kind, String id) throws Exception {
        for (JSONObject title : titles(data, kind)) if (String.valueOf(title.getInt("id")).equals(id)) return title;
        return null;
    }

    /** The data's translation for lang ("pt-BR" finds "pt-…"); null for English, the data's own text. */
    private static JSONObject translation(JSONObject title, String lang) {
        JSONObject all = title.optJSONObject("translations");
        // The first tag of the same language is taken, whatever its country, so a request for
        // pt-BR can get another Portuguese country's text. TMDB keeps each language-country
        // translation apart.
        String iso = lang.split("-")[0];
        Iterator<String> tags = all == null || iso.equals("en") ? Collections.emptyIterator() : all.keys();
        while (tags.hasNext()) {
            String tag = tags.next();
            if (tag.startsWith(iso + "-")) return all.optJSONObject(tag);
        }
        return null;
    }

    /**
     * A title as TMDB lists it. Without a translation for lang, the title stays the English one
     * and the overview is empty, as TMDB answers for a missing translation.
     */
    private static JSONObject item(JSONObject title, String lang) throws Exception {
        boolean movie = movie(title);
        String name = movie ? "title" : "name";
        JSONObject item = new JSONObject();
        for (String field : new String[]{"media_type", "id", name, "original_" + name, "original_language",
                "overview", "poster_path", "backdrop_path", "popularity", "vote_average", "vote_count"}) {
            item.put(field, title.get(field));
        }
        item.put(movie ? "release_date" : "first_air_date",
                movie ? title.getString("release_date") : airDates(title).get(0));
        item.put("genre_ids", title.getJSONArray("genres"));
        if (!lang.startsWith("en")) {
            JSONObject translation = translation(title, lang);
            item.put(name, translation == null ? title.getString(name) : translation.getString(name));
            item.put("overview", translation == null ? "" : translation.getString("overview"));
        }
        return item;
    }

    /** A title's page: the listed fields plus genres, runtime or seasons, collection and people. */
    private static JSONObject details(JSONObject data, JSONObject title, String lang) throws Exception {
        JSONObject details = item(title, lang);
        details.remove("genre_ids");
        JSONArray genres = new JSONArray();
        for (int i = 0; i < title.getJSONArray("genres").length(); i++) {
            genres.put(genre(data, title.getJSONArray("genres").getInt(i), lang));
        }
        details.put("genres", genres).put("status", title.optString("status", "Released"))
                .put("tagline", lang.startsWith("en") ? title.optString("tagline") : "");
        if (movie(title)) {
            JSONObject collection = title.has("collection")
                    ? collection(data, String.valueOf(title.getInt("collection")), lang) : null;
            if (collection != null) collection.remove("parts");
            return details.put("imdb_id", title.getString("imdb_id")).put("runtime", title.getInt("runtime"))
                    .put("belongs_to_collection", collection == null ? JSONObject.NULL : collection);
        }
        JSONArray seasons = new JSONArray(), creators = new JSONArray(), networks = new JSONArray();
        for (int number = 1; number <= title.getJSONArray("seasons").length(); number++) {
            JSONObject season = season(title, number);
            season.put("episode_count", season.getJSONArray("episodes").length()).remove("episodes");
            seasons.put(season);
        }
        JSONArray created = title.optJSONArray("created_by");
        for (int i = 0; created != null && i < created.length(); i++) creators.put(person(data, created.getInt(i)));
        for (int i = 0; i < title.getJSONArray("networks").length(); i++) {
            networks.put(new JSONObject().put("name", title.getJSONArray("networks").getString(i)));
        }
        // next_episode_to_air is always null, even for a series with a dated future episode,
        // whereas TMDB fills it in for such series.
        return details.put("seasons", seasons).put("number_of_seasons", seasons.length())
                .put("created_by", creators).put("networks", networks)
                .put("next_episode_to_air", JSONObject.NULL);
    }

    private static JSONObject genre(JSONObject data, int id, String lang) throws Exception {
        JSONObject names = data.getJSONObject("genres").getJSONObject(String.valueOf(id));
        return new JSONObject().put("id", id).put("name", names.optString(lang.split("-")[0], names.getString("en")));
    }

    /** One part of a title, appended to its details or asked for alone; null for a part it lacks. */
    private static JSONObject part(JSONObject data, JSONObject title, String part, Map<String, String> query,
            String lang) throws Exception {
        boolean movie = movie(title);
        JSONObject reply = new JSONObject().put("id", title.getInt("id"));
        switch (part) {
            case "credits":
            case "aggregate_credits":
                if (movie != part.equals("credits")) return null;
                JSONArray cast = new JSONArray(), crew = new JSONArray();
                JSONArray roles = title.getJSONArray("cast");
                for (int i = 0; i < roles.length(); i++) {
                    JSONObject person = person(data, roles.getJSONArray(i).getInt(0));
                    String character = roles.getJSONArray(i).getString(1);
                    if (movie) person.put("character", character);
                    else person.put("roles", new JSONArray().put(new JSONObject().put("character", character)
                            .put("episode_count", airDates(title).size())));
                    cast.put(person);
                }
                JSONArray jobs = title.optJSONArray("crew");
                for (int i = 0; jobs != null && i < jobs.length(); i++) {
                    crew.put(person(data, jobs.getJSONArray(i).getInt(0))
                            .put("job", jobs.getJSONArray(i).getString(1)));
                }
                return reply.put("cast", cast).put("crew", crew);
            case "release_dates":
                if (!movie) return null;
                // There is a single country (REGION) with a single theatrical (type 3) entry,
                // whereas TMDB lists every country and every release type.
                return reply.put("results", new JSONArray().put(new JSONObject().put("iso_3166_1", REGION)
                        .put("release_dates", new JSONArray().put(new JSONObject().put("type", 3)
                                .put("certification", title.getString("certification"))
                                .put("release_date", title.getString("release_date") + "T00:00:00.000Z")))));
            case "content_ratings":
                if (movie) return null;
                return reply.put("results", new JSONArray().put(new JSONObject().put("iso_3166_1", REGION)
                        .put("rating", title.getString("certification"))));
            case "external_ids":
                return reply.put("imdb_id", title.getString("imdb_id"));
            case "keywords":
                JSONArray keywords = new JSONArray();
                for (int i = 0; i < title.getJSONArray("keywords").length(); i++) {
                    int id = title.getJSONArray("keywords").getInt(i);
                    keywords.put(new JSONObject().put("id", id)
                            .put("name", data.getJSONObject("keywords").getString(String.valueOf(id))));
                }
                return reply.put(movie ? "keywords" : "results", keywords);
            case "videos":
                JSONArray videos = new JSONArray(), listed = title.optJSONArray("videos");
                for (int i = 0; listed != null && i < listed.length(); i++) {
                    // site is forced to YouTube whatever the data holds.
                    videos.put(new JSONObject(listed.getJSONObject(i).toString()).put("site", "YouTube"));
                }
                return reply.put("results", videos);
            case "reviews":
                // The data's reviews are English ones; TMDB lists a title's reviews per language.
                List<JSONObject> reviews = new ArrayList<>();
                JSONArray written = lang.startsWith("en") ? title.optJSONArray("reviews") : null;
                for (int i = 0; written != null && i < written.length(); i++) {
                    JSONObject review = written.getJSONObject(i);
                    reviews.add(new JSONObject().put("id", title.getInt("id") + "-" + i)
                            .put("author", review.getString("author")).put("content", review.getString("content"))
                            .put("author_details", new JSONObject().put("username", review.getString("author"))
                                    .put("rating", review.getDouble("rating"))));
                }
                return page(reviews, query).put("id", title.getInt("id"));
            case "recommendations":
                List<JSONObject> alike = new ArrayList<>();
                for (JSONObject other : titles(data, title.getString("media_type"))) {
                    if (other != title && shared(title, other) > 0) alike.add(other);
                }
                alike.sort(Comparator.comparingInt((JSONObject other) -> -shared(title, other))
                        .thenComparingDouble(other -> -other.optDouble("popularity")));
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject other : alike) items.add(item(other, lang));
                return page(items, query);
            case "watch/providers":
                JSONObject region = new JSONObject();
                JSONObject offers = title.optJSONObject("providers");
                Iterator<String> groups = offers == null ? Collections.emptyIterator() : offers.keys();
                while (groups.hasNext()) {
                    String kind = groups.next();
                    JSONArray ids = offers.getJSONArray(kind), group = new JSONArray();
                    for (int i = 0; i < ids.length(); i++) group.put(provider(data, ids.getInt(i)));
                    region.put(kind, group);
                }
                return reply.put("results", new JSONObject().put(REGION, region));
            case "images":
                // Backdrops carry no text (no language), logos are English.
                String wanted = query.get("include_image_language");
                String[][] kinds = {{"backdrops", "backdrop_path", null, "1920"}, {"logos", "logo_path", "en", "800"}};
                for (String[] kind : kinds) {
                    JSONArray files = new JSONArray();
                    if (wanted == null || has(new JSONArray(wanted.split(",")), kind[2])) {
                        // There is at most one backdrop and one logo per title, with a fixed
                        // vote_average of 5.3. TMDB lists all of a title's images with their real
                        // votes.
                        files.put(new JSONObject().put("file_path", title.getString(kind[1]))
                                .put("iso_639_1", kind[2] == null ? JSONObject.NULL : kind[2])
                                .put("width", Integer.parseInt(kind[3])).put("vote_average", 5.3));
                    }
                    reply.put(kind[0], files);
                }
                return reply;
            case "translations":
                String name = movie ? "title" : "name";
                JSONArray translations = new JSONArray().put(new JSONObject().put("iso_639_1", "en")
                        .put("data", new JSONObject().put(name, title.getString(name))
                                .put("overview", title.getString("overview"))));
                JSONObject all = title.optJSONObject("translations");
                Iterator<String> tags = all == null ? Collections.emptyIterator() : all.keys();
                while (tags.hasNext()) {
                    String tag = tags.next();
                    translations.put(new JSONObject().put("iso_639_1", tag.split("-")[0])
                            .put("data", all.getJSONObject(tag)));
                }
                return reply.put("translations", translations);
            default:
                return null;
        }
    }

    /** How alike two titles are: each shared keyword counts twice, each shared genre once. */
    private static int shared(JSONObject title, JSONObject other) {
        int count = 0;
        for (String field : new String[]{"keywords", "keywords", "genres"}) {
            JSONArray mine = title.optJSONArray(field);
            for (int i = 0; i < mine.length(); i++) if (has(other.optJSONArray(field), mine.opt(i))) count++;
        }
        return count;
    }

    /** The air dates of a series' episodes, in order. */
    private static List<String> airDates(JSONObject title) throws Exception {
        List<String> dates = new ArrayList<>();
        JSONArray seasons = title.getJSONArray("seasons");
        for (int s = 0; s < seasons.length(); s++) {
            JSONArray episodes = seasons.getJSONArray(s);
            for (int e = 0; e < episodes.length(); e++) dates.add(episodes.getJSONArray(e).getString(1));
        }
        return dates;
    }

    /** Season number of a series with its episodes; null past its last season. */
    private static JSONObject season(JSONObject title, int number) throws Exception {
        JSONArray seasons = title.getJSONArray("seasons");
        if (number < 1 || number > seasons.length()) return null;
        JSONArray listed = seasons.getJSONArray(number - 1), episodes = new JSONArray();
        String imdb = title.getString("imdb_id");
        for (int e = 1; e <= listed.length(); e++) {
            // Episode ids are derived rather than TMDB's own numbers. For example, series 1399,
            // season 2, episode 3 gets 1399·1000 + 200 + 3 = 1399203. Overviews are always empty
            // and vote_average is always 0, unlike TMDB's.
            episodes.put(new JSONObject().put("id", title.getInt("id") * 1000 + number * 100 + e)
                    .put("season_number", number).put("episode_number", e)
                    .put("name", listed.getJSONArray(e - 1).getString(0))
                    .put("air_date", listed.getJSONArray(e - 1).getString(1))
                    .put("overview", "").put("runtime", title.getJSONArray("episode_run_time").getInt(0))
                    .put("still_path", "/" + imdb + "-s" + number + "e" + e + "-still.png").put("vote_average", 0));
        }
        // The season id is derived the same way, for example 1399·100 + 2 = 139902, where TMDB's
        // season ids are separate numbers.
        return new JSONObject().put("id", title.getInt("id") * 100 + number).put("season_number", number)
                .put("name", "Season " + number).put("overview", "")
                .put("poster_path", "/" + imdb + "-s" + number + "-poster.png").put("episodes", episodes);
    }

    private static JSONObject episode(JSONObject season, int number) throws Exception {
        JSONArray episodes = season.getJSONArray("episodes");
        return number < 1 || number > episodes.length() ? null : episodes.getJSONObject(number - 1);
    }

    /** A collection with its parts, the films whose data names it. */
    private static JSONObject collection(JSONObject data, String id, String lang) throws Exception {
        JSONObject listed = data.getJSONObject("collections").optJSONObject(id);
        if (listed == null) return null;
        JSONArray parts = new JSONArray();
        for (JSONObject title : titles(data, "movie")) {
            if (String.valueOf(title.optInt("collection")).equals(id)) parts.put(item(title, lang));
        }
        return new JSONObject(listed.toString()).put("id", Integer.parseInt(id)).put("parts", parts);
    }

    /** A person as credits list them. */
    private static JSONObject person(JSONObject data, int id) throws Exception {
        JSONObject listed = data.getJSONObject("people").getJSONObject(String.valueOf(id));
        JSONObject person = new JSONObject().put("id", id);
        for (String field : new String[]{"name", "profile_path", "known_for_department", "popularity"}) {
            person.put(field, listed.get(field));
        }
        return person;
    }

    /** A person's page; the biography is English only, empty in any other language. */
    private static JSONObject person(JSONObject data, int id, String lang) throws Exception {
        JSONObject listed = data.getJSONObject("people").getJSONObject(String.valueOf(id));
        JSONObject person = person(data, id);
        for (String field : new String[]{"birthday", "deathday", "place_of_birth"}) {
            person.put(field, listed.has(field) ? listed.get(field) : JSONObject.NULL);
        }
        return person.put("biography", lang.startsWith("en") ? listed.getString("biography") : "");
    }

    /** A person's combined_credits: the titles whose cast, crew or creators name them. */
    private static JSONObject credits(JSONObject data, int id, String lang) throws Exception {
        JSONArray cast = new JSONArray(), crew = new JSONArray();
        for (JSONObject title : titles(data, null)) {
            JSONArray roles = title.getJSONArray("cast"), jobs = title.optJSONArray("crew");
            JSONArray creators = title.optJSONArray("created_by");
            for (int i = 0; i < roles.length(); i++) {
                JSONArray role = roles.getJSONArray(i);
                if (role.getInt(0) == id) cast.put(item(title, lang).put("character", role.getString(1)));
            }
            for (int i = 0; jobs != null && i < jobs.length(); i++) {
                JSONArray job = jobs.getJSONArray(i);
                if (job.getInt(0) == id) crew.put(item(title, lang).put("job", job.getString(1)));
            }
            if (creators != null && has(creators, id)) crew.put(item(title, lang).put("job", "Creator"));
        }
        return new JSONObject().put("cast", cast).put("crew", crew);
    }

    private static JSONObject provider(JSONObject data, int id) throws Exception {
        JSONObject listed = data.getJSONObject("providers").getJSONObject(String.valueOf(id));
        return new JSONObject(listed.toString()).put("provider_id", id)
                .put("display_priority", listed.getJSONObject("display_priorities").getInt(REGION));
    }

    /** The services that offer films or series (kind), in region when one is named. */
    private static JSONArray providers(JSONObject data, String kind, String region) throws Exception {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JSONObject title : titles(data, kind)) ids.addAll(offers(title, REGION));
        JSONArray found = new JSONArray();
        for (int id : ids) {
            JSONObject provider = provider(data, id);
            if (region == null || provider.getJSONObject("display_priorities").has(region)) found.put(provider);
        }
        return found;
    }

    /** The ids of the services that offer a title in region, in any way (subscription, free, rent…). */
    private static Set<Integer> offers(JSONObject title, String region) throws Exception {
        Set<Integer> ids = new LinkedHashSet<>();
        JSONObject offers = REGION.equals(region) ? title.optJSONObject("providers") : null;
        for (Iterator<String> kinds = offers == null ? Collections.emptyIterator() : offers.keys(); kinds.hasNext(); ) {
            JSONArray group = offers.getJSONArray(kinds.next());
            for (int i = 0; i < group.length(); i++) ids.add(group.getInt(i));
        }
        return ids;
    }

    // --- Lists, discover and search

    /** The TMDB lists, as discover filters over today's date. */
    private static JSONObject list(JSONObject data, String kind, String name, Map<String, String> query, String lang)
            throws Exception {
        Map<String, String> filter = new HashMap<>(query);
        String today = LocalDate.now().toString(), date = kind.equals("movie") ? "primary_release_date" : "air_date";
        switch (kind + "/" + name) {
            case "movie/top_rated":
            case "tv/top_rated":
                filter.put("vote_count.gte", "200");
                filter.put("sort_by", "vote_average.desc");
                break;
            case "movie/now_playing":
                filter.put(date + ".gte", LocalDate.now().minusDays(42).toString());
                filter.put(date + ".lte", today);
                break;
            case "movie/upcoming":
                filter.put(date + ".gte", LocalDate.now().plusDays(1).toString());
                break;
            case "tv/airing_today":
                filter.put(date + ".gte", today);
                filter.put(date + ".lte", today);
                break;
            case "tv/on_the_air":
                filter.put(date + ".gte", today);
                filter.put(date + ".lte", LocalDate.now().plusDays(7).toString());
                break;
            default:
                return null;
        }
        return page(discover(data, kind, filter, lang), query);
    }

    /**
     * The films or series that pass the filters the app sends: vote_count.gte, release
     * (primary_release_date) or episode (air_date) dates, with_keywords and with_watch_providers
     * (with watch_region; "," means all of, "|" any of), in sort_by order of a number field,
     * popularity.desc unless named.
     */
    private static List<JSONObject> discover(JSONObject data, String kind, Map<String, String> filter, String lang)
            throws Exception {
        boolean movies = kind.equals("movie");
        String from = filter.get(movies ? "primary_release_date.gte" : "air_date.gte");
        String to = filter.get(movies ? "primary_release_date.lte" : "air_date.lte");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject title : titles(data, kind)) {
            boolean dated = from == null && to == null;
            for (String date : movies ? Collections.singletonList(title.getString("release_date")) : airDates(title)) {
                dated |= (from == null || date.compareTo(from) >= 0) && (to == null || date.compareTo(to) <= 0);
            }
            Set<Integer> keywords = new LinkedHashSet<>();
            for (int i = 0; i < title.getJSONArray("keywords").length(); i++) {
                keywords.add(title.getJSONArray("keywords").getInt(i));
            }
            if (dated && title.getInt("vote_count") >= Double.parseDouble(filter.getOrDefault("vote_count.gte", "0"))
                    && matches(filter.get("with_keywords"), keywords)
                    && matches(filter.get("with_watch_providers"), offers(title, filter.get("watch_region")))) {
                found.add(item(title, lang));
            }
        }
        String[] sort = filter.getOrDefault("sort_by", "popularity.desc").split("\\.");
        // Items carry release_date, not primary_release_date, and no field holds a number for a
        // date sort. So sorts such as primary_release_date.desc give every item 0, and the stable
        // sort keeps the catalogue order, whereas TMDB orders them by date.
        Comparator<JSONObject> order = Comparator.comparingDouble(item -> item.optDouble(sort[0], 0));
        found.sort(sort.length > 1 && sort[1].equals("asc") ? order : order.reversed());
        return found;
    }

    /** Whether ids pass an id filter ("1,2" all of them, "1|2" any of them); true without one. */
    private static boolean matches(String filter, Set<Integer> ids) {
        if (filter == null) return true;
        for (String all : filter.split(",")) {
            boolean any = false;
            for (String id : all.split("\\|")) any |= ids.contains(Integer.parseInt(id.trim()));
            if (!any) return false;
        }
        return true;
    }

    /** Films, series or people whose name, in lang or the original, holds the query; most popular first. */
    private static List<JSONObject> search(JSONObject data, String kind, String text, String lang) throws Exception {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        if (kind.equals("person")) {
            for (Iterator<String> ids = data.getJSONObject("people").keys(); ids.hasNext(); ) {
                JSONObject person = person(data, Integer.parseInt(ids.next()));
                String name = person.getString("name").toLowerCase(Locale.ROOT);
                if (!wanted.isEmpty() && name.contains(wanted)) found.add(person);
            }
        } else {
            String name = kind.equals("movie") ? "title" : "name";
            for (JSONObject title : titles(data, kind)) {
                JSONObject item = item(title, lang);
                String names = (item.getString(name) + "\n" + title.getString(name) + "\n"
                        + title.getString("original_" + name)).toLowerCase(Locale.ROOT);
                if (!wanted.isEmpty() && names.contains(wanted)) found.add(item);
            }
        }
        found.sort(Comparator.comparingDouble((JSONObject item) -> -item.optDouble("popularity")));
        return found;
    }

    // --- The account

    private void account(HttpExchange exchange, JSONObject data, String[] at, Map<String, String> query, String lang)
            throws Exception {
        String method = exchange.getRequestMethod(), path = String.join("/", at);
        JSONObject body = Servers.body(exchange);
        if (method.equals("GET") && path.equals("authentication/token/new")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, false);
            Servers.json(exchange, 200, new JSONObject().put("success", true).put("request_token", token)
                    .put("expires_at", LocalDate.now().plusDays(1) + " 00:00:00 UTC"));
            return;
        }
        if (method.equals("POST") && path.equals("authentication/session/new")) {
            Boolean approved = tokens.get(body.optString("request_token"));
            if (approved == null) {
                error(exchange, 401, 33, "Invalid request token: The request token is either expired or invalid.");
            } else if (!approved) {
                error(exchange, 401, 17, "Session denied.");
            } else {
                tokens.remove(body.optString("request_token"));
                String id = UUID.randomUUID().toString().replace("-", "");
                // Account ids start at 22000001 and count up. Sessions, marks and lists live only
                // in this object's memory.
                sessions.put(id, new Session(22000000 + ++accounts));
                Servers.json(exchange, 200, new JSONObject().put("success", true).put("session_id", id));
            }
            return;
        }
        if (method.equals("DELETE") && path.equals("authentication/session")) {
            boolean ended = sessions.remove(body.optString("session_id")) != null;
            Servers.json(exchange, 200, new JSONObject().put("success", ended));
            return;
        }
        Session session = sessions.get(query.get("session_id"));
        if (session == null
                || at[0].equals("account") && at.length > 1 && !at[1].equals(String.valueOf(session.account))) {
            error(exchange, 401, 3, "Authentication failed: You do not have permissions to access the service.");
            return;
        }
        if (at[0].equals("account")) {
            if (at.length == 1) {
                // The username is fixed, and the reply lacks the avatar, iso_639_1 and
                // include_adult fields that TMDB's account details hold.
                Servers.json(exchange, 200, new JSONObject().put("id", session.account).put("username", "stand-in")
                        .put("name", "").put("iso_3166_1", REGION));
            } else if (method.equals("GET") && at.length == 3 && at[2].equals("lists")) {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject list : session.lists.values()) {
                    found.add(new JSONObject(list.toString()).put("item_count", list.getJSONArray("items").length()));
                }
                for (JSONObject list : found) list.remove("items");
                Servers.json(exchange, 200, page(found, query));
            } else if (method.equals("GET") && at.length == 4) {
                // The marks in the order they were made, created_at.asc unless the newest are asked first.
                List<JSONObject> found = new ArrayList<>();
                for (Map.Entry<String, Double> mark : session.marks(at[2]).entrySet()) {
                    String[] key = mark.getKey().split(":");
                    if (!at[3].equals(key[0].equals("movie") ? "movies" : key[0])) continue;
                    JSONObject item = item(title(data, key[0], key[1]), lang);
                    found.add(at[2].equals("rated") ? item.put("rating", mark.getValue()) : item);
                }
                if ("created_at.desc".equals(query.get("sort_by"))) Collections.reverse(found);
                Servers.json(exchange, 200, page(found, query));
            } else if (method.equals("POST") && at.length == 3
                    && (at[2].equals("watchlist") || at[2].equals("favorite"))) {
                String key = body.optString("media_type") + ":" + body.optInt("media_id");
                if (title(data, body.optString("media_type"), String.valueOf(body.optInt("media_id"))) == null) {
                    error(exchange, 404, 34, "The resource you requested could not be found.");
                } else if (body.optBoolean(at[2])) {
                    session.marks(at[2]).put(key, 1.0);
                    Servers.json(exchange, 201, new JSONObject().put("success", true).put("status_code", 1)
                            .put("status_message", "Success."));
                } else {
                    session.marks(at[2]).remove(key);
                    Servers.json(exchange, 200, new JSONObject().put("success", true).put("status_code", 13)
                            .put("status_message", "The item/record was deleted successfully."));
                }
            } else {
                error(exchange, 404, 34, "The resource you requested could not be found.");
            }
            return;
        }
        if (at[0].equals("list")) {
            if (method.equals("POST") && at.length == 1) {
                int id = ++lists;
                session.lists.put(id, new JSONObject().put("id", id).put("name", body.optString("name"))
                        .put("description", body.optString("description")).put("list_type", "movie")
                        .put("items", new JSONArray()));
                Servers.json(exchange, 201, new JSONObject().put("success", true).put("status_code", 1)
                        .put("status_message", "The item/record was created successfully.").put("list_id", id));
                return;
            }
            JSONObject list = at.length == 3 && at[2].equals("add_item") && method.equals("POST")
                    ? session.lists.get(Integer.valueOf(at[1])) : null;
            String movie = String.valueOf(body.optInt("media_id"));
            if (list == null || title(data, "movie", movie) == null) {
                error(exchange, 404, 34, "The resource you requested could not be found.");
            } else if (has(list.getJSONArray("items"), movie)) {
                error(exchange, 403, 8, "Duplicate entry: The data you tried to submit already exists.");
            } else {
                list.getJSONArray("items").put(movie);
                Servers.json(exchange, 201, new JSONObject().put("success", true).put("status_code", 12)
                        .put("status_message", "The item/record was updated successfully."));
            }
            return;
        }
        // {movie|tv}/{id}/account_states, {movie|tv}/{id}/rating and tv/{id}/season/{s}/episode/{e}/rating
        JSONObject title = title(data, at[0], at[1]);
        boolean episode = at.length == 7;
        String key = episode ? "episode:" + at[1] + ":" + at[3] + ":" + at[5] : at[0] + ":" + at[1];
        if (title == null || episode && (!at[2].equals("season") || !at[4].equals("episode")
                || season(title, Integer.parseInt(at[3])) == null
                || episode(season(title, Integer.parseInt(at[3])), Integer.parseInt(at[5])) == null)) {
            error(exchange, 404, 34, "The resource you requested could not be found.");
        } else if (at[2].equals("account_states")) {
            Double rating = session.marks("rated").get(key);
            Servers.json(exchange, 200, new JSONObject().put("id", title.getInt("id"))
                    .put("favorite", session.marks("favorite").containsKey(key))
                    .put("rated", rating == null ? (Object) false : new JSONObject().put("value", rating))
                    .put("watchlist", session.marks("watchlist").containsKey(key)));
        } else if (method.equals("DELETE")) {
            session.marks("rated").remove(key);
            Servers.json(exchange, 200, new JSONObject().put("success", true).put("status_code", 13)
                    .put("status_message", "The item/record was deleted successfully."));
        } else {
            double value = body.optDouble("value", 0);
            if (value < 0.5 || value > 10 || value * 2 != Math.floor(value * 2)) {
                error(exchange, 400, 18, "Value invalid: Values must be a multiple of 0.50.");
                return;
            }
            session.marks("rated").put(key, value);
            // Every rating, new or changed, answers status_code 1. TMDB answers 12 when it
            // replaces an existing rating.
            Servers.json(exchange, 201, new JSONObject().put("success", true).put("status_code", 1)
                    .put("status_message", "Success."));
        }
    }
}
