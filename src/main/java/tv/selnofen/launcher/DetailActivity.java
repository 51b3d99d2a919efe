/*
 * Shows the detail page of a movie or show. onCreate fetches the title with its appended
 * sub-resources, the collection, fallback English reviews and the account state on a worker
 * thread, then posts to the main thread, where show() fills a KodiHomeView with a pinned hero and
 * numbered rows. Keyword, review and provider cards register runnables in cardActions under their
 * card key, and openCard checks that map before its default routing. Menu actions that write
 * remotely go through background(), which reports success or failure by toast. Trailer requests
 * are tied to a generation counter that each request and onStop bump, so stale results are
 * dropped.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends Activity {

    private static final String KIND = "kind";
    private static final String ID = "id";
    private static final String IMDB_RATING = "imdb_rating";
    /**
     * Row index of the where-to-watch row; show() fills rows 0 to 5 itself and leaves this one to
     * applyWatchVisibility.
     */
    private static final int PROVIDERS_SLOT = 6;

    /**
     * Unit of work for background(); anything it throws becomes an error toast with the exception
     * message.
     */
    private interface Task { void run() throws Exception; }

    /**
     * Worker threads post every UI change through this handler, because views may only be touched
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private KodiHomeView results;
    private String kind;
    private int id;
    /**
     * Stays null until show() runs, and several menu actions return early while it is null.
     */
    private Tmdb.Title title;
    private String fullInfo;
    private String trailerKey;
    private String imdbId;
    private JSONObject providerRegion;
    /**
     * Volatile because background tasks write favorite and myRating while showOptions reads them
     * on the main thread.
     */
    private volatile boolean favorite;
    private volatile int myRating;
    /**
     * Last visibility applied to the provider row. It starts false, so a first call with the
     * preference off adds nothing.
     */
    private boolean providersVisible;
    private List<Tmdb.Title> seasonCards = Collections.emptyList();
    private List<StudioHome.Card> providerCards = Collections.emptyList();
    /**
     * Maps Title.key() to the click action of a generated card; filled by keywords,
     * ratingsAndReviews and whereToWatch.
     */
    private final Map<String, Runnable> cardActions = new HashMap<>();
    /**
     * Incremented for each trailer request and in onStop; a posted trailer result runs only if its
     * captured value still matches.
     */
    private int trailerGeneration;
    private volatile boolean inList;
    private Thread trailerWorker;

    static void open(Context context, String kind, int id) { open(context, kind, id, ""); }
    /**
     * Person ids go to PersonActivity instead, so recursive opens from cast cards land on the
     * right screen.
     */
    static void open(Context context, String kind, int id, String imdbRating) {
        if ("person".equals(kind)) { PersonActivity.open(context, id); return; }
        Intent intent = new Intent(context, DetailActivity.class)
                .putExtra(KIND, kind).putExtra(ID, id).putExtra(IMDB_RATING, imdbRating);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        // A missing id extra yields 0, which is then used as the TMDB id in the request.
        kind = getIntent().getStringExtra(KIND); id = getIntent().getIntExtra(ID, 0);
        results = new KodiHomeView(this, this::openCard, this::finish, null, null);
        setContentView(results);
        results.startResults(Ui.tr("Detalhes", "Details"), false);
        new Thread(() -> {
            try {
                // Movies and shows keep ratings and credits under different keys; certification(),
                // people() and cast() read the key matching the kind requested here.
                String extra = "movie".equals(kind) ? "release_dates,credits" : "content_ratings,aggregate_credits";
                JSONObject data = Tmdb.get("/" + kind + "/" + id
                        + "?append_to_response=watch/providers,recommendations,videos,reviews,keywords,external_ids," + extra);
                JSONObject collectionRef = data.optJSONObject("belongs_to_collection");
                JSONObject fetchedCollection = null;
                if (collectionRef != null) {
                    // A failed collection fetch is ignored, which leaves collection null so show()
                    // skips the collection row.
                    try { fetchedCollection = Tmdb.get("/collection/" + collectionRef.getInt("id")); }
                    catch (Exception ignored) { }
                }
                // Effectively final copies are needed because the posted lambda captures them.
                JSONObject collection = fetchedCollection;
                JSONArray reviews = data.optJSONObject("reviews") != null
                        ? data.optJSONObject("reviews").optJSONArray("results") : null;
                // When the appended reviews are missing or empty, a second request asks for
                // English reviews; if that fails, the original null or empty array is kept.
                if (reviews == null || reviews.length() == 0) {
                    try { reviews = Tmdb.get("/" + kind + "/" + id + "/reviews?language=en-US").optJSONArray("results"); }
                    catch (Exception ignored) { }
                }
                JSONArray reviewList = reviews;
                JSONObject tmdbState = Tmdb.states(this, kind, id);
                // Signed-in users get the watchlist flag from the remote account state; otherwise
                // a local lookup decides.
                boolean onList = Tmdb.signedIn(this)
                        ? tmdbState.optBoolean("watchlist")
                        : Tmdb.inWatchlist(this, kind, id);
                main.post(() -> {
                    // The activity may have been closed while the requests ran; updating its views
                    // then would touch a dead screen.
                    if (isFinishing() || isDestroyed()) return;
                    inList = onList;
                    favorite = tmdbState.optBoolean("favorite");
                    myRating = Tmdb.ratingOf(tmdbState);
                    show(data, collection, reviewList);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!isFinishing() && !isDestroyed()) results.resultMessage(Ui.tr(
                            "Não deu para abrir este título: ", "Couldn't open this title: ") + e.getMessage());
                });
            }
        }, "selnofen-title-details").start();
    }

    /**
     * Runs on the main thread once, after the fetch. It sets the fields that the menu and card
     * actions rely on, pins the hero and fills rows 0 to 5 in order. Row 6 is then delegated to
     * applyWatchVisibility.
     */
    private void show(JSONObject data, JSONObject collection, JSONArray tmdbReviews) {
        boolean movie = kind.equals("movie");
        String name = data.optString(movie ? "title" : "name");
        String date = data.optString(movie ? "release_date" : "first_air_date");
        // The year is the first four characters of the date, for example 2019 from a date starting
        // with 2019; a shorter string gives an empty year.
        String year = date.length() >= 4 ? date.substring(0, 4) : "";
        double rating = data.optDouble("vote_average", 0);
        String certification = certification(data);
        String imdbRating = getIntent().getStringExtra(IMDB_RATING);
        title = new Tmdb.Title(kind, id, name, data.optString("poster_path"),
                data.optString("backdrop_path"), year, rating);
        title.overview = data.optString("overview");
        JSONObject externalIds = data.optJSONObject("external_ids");
        // Prefers the top-level imdb_id, falls back to external_ids, and clears anything not
        // shaped like tt plus 5 to 12 digits (for example tt1234567 passes).
        imdbId = data.optString("imdb_id", "");
        if (!imdbId.matches("tt[0-9]{5,12}") && externalIds != null) imdbId = externalIds.optString("imdb_id");
        if (!imdbId.matches("tt[0-9]{5,12}")) imdbId = "";
        trailerKey = TrailerResolver.youtubeKey(data);
        // Empty parts are dropped and the rest are separated by blank lines; the Information menu
        // item appears only if the result is non-empty.
        fullInfo = joinInfo(people(data, movie), status(data, movie), data.optString("tagline"), title.overview);
        JSONArray genres = new JSONArray();
        JSONArray tmdbGenres = data.optJSONArray("genres");
        for (int i = 0; tmdbGenres != null && i < tmdbGenres.length(); i++) {
            JSONObject genre = tmdbGenres.optJSONObject(i);
            if (genre != null) genres.put(genre.optString("name"));
        }
        // Map.of throws on null values, hence the substitution of an empty string for a missing
        // IMDb rating extra.
        JSONObject details = new JSONObject(Map.of(
                "year", year, "genres", genres, "description", title.overview,
                "imdbRating", imdbRating != null ? imdbRating : "",
                "runtime", duration(data, movie)));
        StudioHome.Hero hero = new StudioHome.Hero(new JSONObject(Map.of("imdbId", imdbId)),
                new JSONObject[]{details});
        // Inserted at index 0 so the age rating is the first hero tag.
        if (!certification.isEmpty()) hero.tags.add(0, certification);
        StudioHome.Card pinnedTitle = new StudioHome.Card(title,
                KodiHomeView.titleArtwork(title.poster, "https://image.tmdb.org/t/p/w780"),
                KodiHomeView.titleArtwork(title.backdrop, "https://image.tmdb.org/t/p/original"), details);
        seasonCards = movie ? Collections.emptyList() : seasons(data);
        String primaryAction = movie ? "Stremio streams"
                : (seasonCards.isEmpty() ? Ui.tr("Opções", "Options") : Ui.tr("Temporadas", "Seasons"));
        // Movies open the stream list directly. Shows with seasons move focus to the season row,
        // and shows without seasons open the options menu.
        Runnable primary = movie
                ? (() -> StreamsActivity.open(this, "movie", id, 0, 0, title.name, results.snapshotHero(title)))
                : (seasonCards.isEmpty() ? this::showOptions : results::focusResults);
        results.pinResultHero(pinnedTitle, hero,
                Ui.tr(movie ? "Filme" : "Série", movie ? "Movie" : "Show"),
                primaryAction, primary, this::showOptions);
        // Row 0 is always set, and it is empty for movies.
        results.resultCatalog(0, Ui.tr("Temporadas", "Seasons"), seasonCards, null, null);
        JSONObject recommendations = data.optJSONObject("recommendations");
        // Row 1 appears only when recommendations were returned; its trailing runnable opens a
        // full grid of the recommendations endpoint.
        if (recommendations != null) results.resultCatalog(1,
                Ui.tr("Você também pode gostar", "You may also like"), Tmdb.titles(recommendations, kind), null,
                () -> GridActivity.open(this, Ui.tr("Parecidos com ", "Like ") + name,
                        "/" + kind + "/" + id + "/recommendations", kind));
        results.resultCatalog(2, Ui.tr("Elenco", "Cast"), cast(data, movie), null, null);
        if (collection != null) {
            List<Tmdb.Title> parts = Tmdb.titles(collection, "parts", "movie");
            // Years are compared as strings, which orders four-digit years correctly and puts
            // empty years first.
            parts.sort(Comparator.comparing(part -> part.year));
            // A collection with only this one title would add nothing, so the row needs at least
            // two parts.
            if (parts.size() > 1) results.resultCatalog(3, collection.optString("name"), parts, null, null);
        }
        results.resultCatalog(4, Ui.tr("Notas e resenhas", "Ratings & Reviews"),
                ratingsAndReviews(imdbRating, certification, rating,
                        data.optInt("vote_count"), tmdbReviews), null, null);
        results.resultCatalog(5, Ui.tr("Palavras-chave", "Keywords"), keywords(data, movie), null, null);
        JSONObject watchData = data.optJSONObject("watch/providers");
        JSONObject regionProviders = watchData == null ? null : watchData.optJSONObject("results");
        // Only the provider data of Tmdb.REGION is used, both for the row and for firstApp.
        providerRegion = regionProviders == null ? null : regionProviders.optJSONObject(Tmdb.REGION);
        providerCards = whereToWatch(providerRegion);
        if (providerCards.isEmpty()) {
            providerCards = new ArrayList<>();
            // Placeholder card with kind rating and id 4, so its key differs from the rating cards
            // 1 to 3. It has no cardActions entry.
            providerCards.add(new StudioHome.Card(textCard("rating", 4,
                    Ui.tr("Sem serviços de streaming na região.",
                            "No streaming services in this region.")), "", ""));
        }
        applyWatchVisibility();
    }

    /**
     * Movies give, for example, 123 min, or an empty string for runtime 0. Shows give 1 season, 3
     * seasons, or an empty string when the count is 0.
     */
    private static String duration(JSONObject data, boolean movie) {
        if (movie) {
            int runtime = data.optInt("runtime");
            return runtime > 0 ? runtime + " min" : "";
        }
        int seasonCount = data.optInt("number_of_seasons");
        if (seasonCount == 0) return "";
        if (seasonCount == 1) return Ui.tr("1 temporada", "1 season");
        return seasonCount + Ui.tr(" temporadas", " seasons");
    }

    /**
     * Each value must be non-null, since isEmpty is called on it; all callers pass optString
     * results or helper strings that are never null.
     */
    private static String joinInfo(String... values) {
        List<String> present = new ArrayList<>();
        for (String value : values) if (!value.isEmpty()) present.add(value);
        return TextUtils.join("\n\n", present);
    }

    /**
     * Called from show and onResume. The row is rebuilt only when the preference differs from the
     * last applied state, so returning from settings with the option toggled adds or clears the
     * row.
     */
    private void applyWatchVisibility() {
        boolean visible = Prefs.whereToWatch();
        if (title == null || visible == providersVisible) return;
        providersVisible = visible;
        results.resultCards(PROVIDERS_SLOT, Ui.string(this, R.string.where_to_watch_title),
                visible ? providerCards : Collections.emptyList(), null, null);
    }

    /**
     * Season cards carry the season number as their id, so openCard passes item.id here.
     */
    private void openSeason(int number) { SeasonActivity.open(this, id, number, title.name, imdbId); }

    /**
     * Registered card actions win first; otherwise season cards open the season and supported
     * kinds or people reopen this screen (which diverts people).
     */
    private void openCard(Tmdb.Title item) {
        Runnable action = cardActions.get(item.key());
        if (action != null) action.run();
        else if ("season".equals(item.kind)) openSeason(item.id);
        else if (MediaMenu.supported(item.kind) || "person".equals(item.kind))
            open(this, item.kind, item.id);
    }

    private void showOptions() {
        // LinkedHashMap keeps insertion order as the menu order; the labels double as keys, and
        // the click handler looks the action up by labels[which].
        Map<String, Runnable> items = new LinkedHashMap<>();
        if (!fullInfo.isEmpty()) items.put(Ui.tr("Informações", "Information"), () -> showText(title.name, fullInfo));
        if (Prefs.whereToWatch()) {
            // The Watch on item appears only when the where-to-watch preference is on and some
            // provider maps to an installed app choice.
            String[] target = firstApp(providerRegion);
            if (target != null) items.put(Ui.tr("Assistir em ", "Watch on ") + target[1],
                    () -> watch(target[0]));
        }
        if (trailerKey != null) items.put("Trailer", () -> playTrailer(trailerKey, imdbId));
        items.put(Ui.tr(inList ? "Remover da minha lista" : "Adicionar à minha lista",
                inList ? "Remove from My List" : "Add to My List"), this::toggleList);
        // The seen state is read when the menu is built, so the label matches the current local
        // state.
        items.put(Tmdb.isSeen(this, kind, id) ? Ui.tr("Marcar como não assistido", "Mark unwatched")
                : Ui.tr("Marcar como assistido", "Mark watched"), this::toggleSeen);
        // Favorites, personal ratings and custom lists need a signed-in account, and custom lists
        // are offered only for movies.
        if (Tmdb.signedIn(this)) {
            items.put(Ui.tr(favorite ? "Remover dos favoritos" : "Favoritar",
                    favorite ? "Remove from favorites" : "Add to favorites"), this::toggleFavorite);
            items.put(myRating > 0 ? Ui.tr("Sua nota: ", "Your rating: ") + myRating
                    : Ui.tr("Avaliar", "Rate"), this::rate);
            if (kind.equals("movie")) items.put(Ui.tr("Adicionar a uma lista",
                    "Add to a list"), this::addToList);
        }
        String[] labels = items.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog).setTitle(title.name)
                .setItems(labels, (dialog, which) -> items.get(labels[which]).run()).show();
    }

    private void showText(String heading, String text) {
        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog).setTitle(heading)
                .setMessage(text).setPositiveButton("OK", null).show();
    }

    /**
     * Scans the entries of Tmdb.REGION. Shows use that entry's rating; movies take the first
     * non-empty certification among its release dates. L becomes All ages and other values get a
     * plus, for example 14 becomes 14+. Any missing key throws and yields an empty string.
     */
    private String certification(JSONObject data) {
        try {
            boolean movie = kind.equals("movie");
            JSONArray results = movie ? data.getJSONObject("release_dates").getJSONArray("results")
                    : data.getJSONObject("content_ratings").getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject country = results.getJSONObject(i);
                if (!Tmdb.REGION.equals(country.optString("iso_3166_1"))) continue;
                if (!movie) {
                    String value = country.optString("rating");
                    return value.equals("L") ? Ui.tr("Livre", "All ages")
                            : (value.isEmpty() ? "" : value + "+");
                }
                JSONArray releases = country.getJSONArray("release_dates");
                for (int j = 0; j < releases.length(); j++) {
                    String value = releases.getJSONObject(j).optString("certification");
                    if (!value.isEmpty()) return value.equals("L") ? Ui.tr("Livre", "All ages") : value + "+";
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Movies list distinct directors. Shows join the creators with the first network, for example
     * creators X and network Y give Created by X  ·  Y, or just one side when the other is empty.
     */
    private static String people(JSONObject data, boolean movie) {
        List<String> names = new ArrayList<>(); String network = "";
        if (movie) {
            JSONArray crew = data.optJSONObject("credits") == null ? null : data.optJSONObject("credits").optJSONArray("crew");
            for (int i = 0; crew != null && i < crew.length(); i++) {
                JSONObject object = crew.optJSONObject(i);
                if (object != null && "Director".equals(object.optString("job"))
                        && !names.contains(object.optString("name"))) names.add(object.optString("name"));
            }
            return names.isEmpty() ? "" : Ui.tr("Direção: ", "Directed by ") + TextUtils.join(", ", names);
        }
        JSONArray creators = data.optJSONArray("created_by");
        for (int i = 0; creators != null && i < creators.length(); i++) names.add(creators.optJSONObject(i).optString("name"));
        JSONArray networks = data.optJSONArray("networks");
        if (networks != null && networks.length() > 0) network = networks.optJSONObject(0).optString("name");
        String creation = names.isEmpty() ? "" : Ui.tr("Criação: ", "Created by ") + TextUtils.join(", ", names);
        return network.isEmpty() ? creation : (creation.isEmpty() ? network : creation + "  ·  " + network);
    }

    private static String status(JSONObject data, boolean movie) {
        if (movie) return "";
        // A scheduled next episode takes priority over the status field.
        JSONObject next = data.optJSONObject("next_episode_to_air");
        if (next != null) {
            String airDate = next.optString("air_date");
            // A ten-character year-month-day date is reduced to day/month by character positions;
            // other lengths are shown unchanged.
            String date = airDate.length() == 10 ? airDate.substring(8) + "/" + airDate.substring(5, 7) : airDate;
            // For example, season 2 episode 5 gives T2E5 followed by the date.
            return Ui.tr("Próximo episódio: ", "Next episode: ") + "T" + next.optInt("season_number")
                    + "E" + next.optInt("episode_number") + " · " + date;
        }
        // Only Ended and Canceled produce text; any other status gives an empty string, which
        // joinInfo drops.
        String value = data.optString("status");
        return value.equals("Ended") ? Ui.tr("Série encerrada", "Ended")
                : (value.equals("Canceled") ? Ui.tr("Série cancelada", "Canceled") : "");
    }

    /**
     * Each card's id is the season number, and its name adds the episode count. After sorting,
     * seasons 0, 1 and 2 come out as 1, 2, 0.
     */
    private static List<Tmdb.Title> seasons(JSONObject data) {
        List<Tmdb.Title> result = new ArrayList<>();
        JSONArray array = data.optJSONArray("seasons");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject season = array.optJSONObject(i);
            if (season == null) continue;
            int number = season.optInt("season_number");
            String label = number == 0 ? Ui.tr("Especiais", "Specials") : Ui.tr("Temporada ", "Season ") + number;
            String poster = season.optString("poster_path");
            // A literal null poster string is treated as no poster.
            result.add(new Tmdb.Title("season", number, label + " · " + season.optInt("episode_count") + Ui.tr(" ep.", " ep."),
                    "null".equals(poster) ? "" : poster, "", "", 0));
        }
        // Specials (season 0) go last.
        result.sort(Comparator.comparingInt(item -> item.id == 0 ? Integer.MAX_VALUE : item.id));
        return result;
    }

    /**
     * Stops after 60 people. Movies show the character; shows show the first role's character from
     * aggregate credits.
     */
    private static List<Tmdb.Title> cast(JSONObject data, boolean movie) {
        List<Tmdb.Title> result = new ArrayList<>();
        JSONObject credits = data.optJSONObject(movie ? "credits" : "aggregate_credits");
        JSONArray array = credits == null ? null : credits.optJSONArray("cast");
        for (int i = 0; array != null && i < array.length() && result.size() < 60; i++) {
            JSONObject person = array.optJSONObject(i);
            if (person == null) continue;
            String profile = person.optString("profile_path");
            String role = movie ? person.optString("character") : roles(person);
            result.add(new Tmdb.Title("person", person.optInt("id"),
                    person.optString("name") + (role.isEmpty() ? "" : " · " + role),
                    "null".equals(profile) ? "" : profile, "", role, 0));
        }
        return result;
    }

    private static String roles(JSONObject person) {
        JSONArray roles = person.optJSONArray("roles");
        return roles == null || roles.length() == 0 ? "" : roles.optJSONObject(0).optString("character");
    }

    /**
     * Movies keep keywords under keywords, shows under results. Only the first 12 array slots are
     * read, and null slots still count toward the 12. Each card registers a popularity-sorted
     * discover grid for that keyword.
     */
    private List<Tmdb.Title> keywords(JSONObject data, boolean movie) {
        JSONObject root = data.optJSONObject("keywords");
        JSONArray array = root == null ? null : root.optJSONArray(movie ? "keywords" : "results");
        List<Tmdb.Title> result = new ArrayList<>();
        for (int i = 0; array != null && i < Math.min(12, array.length()); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) continue;
            String name = object.optString("name");
            int tmdbId = object.optInt("id");
            Tmdb.Title keyword = textCard("keyword", tmdbId, name);
            result.add(keyword);
            cardActions.put(keyword.key(), () -> GridActivity.open(this,
                    Ui.tr("Com o tema “", "Tagged “") + name + "”",
                    "/discover/" + kind + "?with_keywords=" + tmdbId + "&sort_by=popularity.desc", kind));
        }
        return result;
    }

    /**
     * Rating cards use the fixed ids 1, 2 and 3. Review cards use their array index as id under
     * the review kind, so each key in cardActions stays distinct.
     */
    private List<Tmdb.Title> ratingsAndReviews(String imdbRating, String certification,
                                               double tmdbRating, int votes, JSONArray tmdbReviews) {
        List<Tmdb.Title> result = new ArrayList<>();
        if (imdbRating != null && !imdbRating.isEmpty())
            result.add(textCard("rating", 1, "IMDb · " + imdbRating + " / 10"));
        // The TMDB card needs both a positive average and votes, and the vote count is grouped
        // with the UI locale.
        if (tmdbRating > 0 && votes > 0)
            result.add(textCard("rating", 2, String.format(Ui.locale(), "TMDB · %.1f / 10",
                    tmdbRating) + "\n" + NumberFormat.getIntegerInstance(Ui.locale()).format(votes)
                    + " " + Ui.tr("votos", "votes")));
        if (!certification.isEmpty())
            result.add(textCard("rating", 3, Ui.tr("Classificação etária", "Age Rating")
                    + " · " + certification));
        // Reads the first 12 entries and skips empty bodies. The card collapses whitespace runs to
        // single spaces, while the click dialog shows the full original body.
        for (int i = 0; tmdbReviews != null && i < Math.min(12, tmdbReviews.length()); i++) {
            JSONObject review = tmdbReviews.optJSONObject(i);
            if (review == null) continue;
            String body = review.optString("content").trim();
            if (body.isEmpty()) continue;
            String author = review.optString("author");
            JSONObject details = review.optJSONObject("author_details");
            double score = details == null ? 0 : details.optDouble("rating", 0);
            // A positive author score is rounded to a whole number by %.0f, for example 7.5 shows
            // as 8.
            Tmdb.Title card = textCard("review", i, (score > 0
                    ? author + String.format(Ui.locale(), " · ★ %.0f / 10", score) : author)
                    + "\n" + body.replaceAll("\\s+", " "));
            result.add(card);
            cardActions.put(card.key(), () -> showText(author, body));
        }
        return result;
    }

    private static Tmdb.Title textCard(String kind, int id, String name) {
        return new Tmdb.Title(kind, id, name, "", "", "", 0);
    }

    /**
     * Checks the flatrate, free and ads groups in that order and returns the first provider that
     * Providers.app maps to an app, as {app, provider name}; null if none or no region.
     */
    private String[] firstApp(JSONObject region) {
        if (region == null) return null;
        String[] groups = {"flatrate", "free", "ads"};
        for (String group : groups) {
            JSONArray array = region.optJSONArray(group);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject provider = array.optJSONObject(i);
                String app = Providers.app(this, provider.optInt("provider_id"), provider.optString("provider_name"));
                if (app != null) return new String[]{app, provider.optString("provider_name")};
            }
        }
        return null;
    }

    /**
     * Builds one card per provider per group, in the order subscription, free, free with ads,
     * rent, buy.
     */
    private List<StudioHome.Card> whereToWatch(JSONObject region) {
        List<StudioHome.Card> providers = new ArrayList<>();
        String[][] groups = {{"flatrate", Ui.tr("Assinatura", "Subscription")},
                {"free", Ui.tr("Grátis", "Free")}, {"ads", Ui.tr("Grátis com anúncios", "Free with ads")},
                {"rent", Ui.tr("Aluguel", "Rent")}, {"buy", Ui.tr("Compra", "Buy")}};
        Set<String> seen = new HashSet<>();
        for (String[] group : groups) {
            JSONArray array = region == null ? null : region.optJSONArray(group[0]);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject provider = array.optJSONObject(i);
                if (provider == null) continue;
                int providerId = provider.optInt("provider_id");
                // The identity combines provider id and group, so one provider can appear in both
                // rent and buy but only once within a group.
                String identity = providerId + group[0];
                if (!seen.add(identity)) continue;
                String name = provider.optString("provider_name");
                String logo = KodiHomeView.titleArtwork(provider.optString("logo_path"),
                        "https://image.tmdb.org/t/p/w92");
                String app = Providers.app(this, providerId, name);
                // The id is the card's position in the list, which keeps provider keys distinct in
                // cardActions.
                Tmdb.Title card = textCard("provider", providers.size(), name + " · " + group[1]);
                providers.add(new StudioHome.Card(card, logo, ""));
                cardActions.put(card.key(), () -> {
                    if (app != null) watch(app);
                    else Toast.makeText(this, Ui.tr(
                            "Escolha o app em Ajustes › Serviços.",
                            "Choose an app in Settings › Services."), Toast.LENGTH_LONG).show();
                });
            }
        }
        return providers;
    }

    /**
     * Marks the title seen before launching. The deep-link lookup runs off the main thread; if
     * opening the link fails, RemoteKeys.run is the fallback.
     */
    private void watch(String app) {
        if (title != null) Tmdb.setSeen(this, title, true);
        String titleName = title == null ? "" : title.name;
        new Thread(() -> {
            String link = DeepLinks.find(this, kind, id, titleName).get(app);
            main.post(() -> {
                if (!DeepLinks.open(this, app, link)) RemoteKeys.run(this, app);
            });
        }).start();
    }

    /**
     * The Saved toast is posted after the task returns, so a task that posts its own message shows
     * both toasts.
     */
    private void background(String errorPrefix, Task task) {
        new Thread(() -> {
            try { task.run(); main.post(() -> Toast.makeText(this, Ui.tr("Salvo", "Saved"), Toast.LENGTH_SHORT).show()); }
            catch (Exception e) { main.post(() -> Toast.makeText(this, errorPrefix + e.getMessage(), Toast.LENGTH_LONG).show()); }
        }).start();
    }

    private void toggleList() {
        if (title == null) return;
        // The target is captured now, and inList changes only after the remote write succeeds, so
        // a failed save leaves the menu label as it was.
        boolean target = !inList;
        background(Ui.tr("Não deu para salvar: ", "Couldn't save: "), () -> {
            Tmdb.setWatchlist(this, title, target);
            inList = target;
        });
    }

    private void toggleSeen() {
        if (title == null) return;
        // Seen state is local and synchronous, so no background thread is used here.
        boolean seen = Tmdb.isSeen(this, kind, id);
        Tmdb.setSeen(this, title, !seen);
        Toast.makeText(this, !seen ? Ui.tr("Marcado como assistido", "Marked watched")
                : Ui.tr("Marcado como não assistido", "Marked unwatched"), Toast.LENGTH_SHORT).show();
    }

    private void toggleFavorite() {
        if (title == null) return;
        boolean target = !favorite;
        background(Ui.tr("Não deu para favoritar: ", "Couldn't favorite: "), () -> {
            Tmdb.setFavorite(this, title, target);
            favorite = target;
        });
    }

    private void rate() {
        // Items are ★ 10 down to ★ 1, plus a remove entry at index 10 only when a rating exists.
        String[] values = new String[myRating > 0 ? 11 : 10];
        for (int i = 0; i < 10; i++) values[i] = "★ " + (10 - i);
        if (myRating > 0) values[10] = Ui.tr("Remover minha nota", "Remove my rating");
        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog)
                .setTitle(Ui.tr("Sua nota para ", "Your rating for ") + title.name)
                .setItems(values, (dialog, which) -> background(Ui.tr(
                        "Não deu para salvar a nota: ", "Couldn't save the rating: "), () -> {
                    if (which == 10) {
                        Tmdb.unrate(this, title); myRating = 0;
                    } else {
                        // The index maps to a score as 10 minus which, for example which 0 gives
                        // 10 and which 9 gives 1. Rating a title also marks it seen.
                        Tmdb.rate(this, title, 10 - which); Tmdb.setSeen(this, title, true); myRating = 10 - which;
                    }
                })).show();
    }

    /**
     * The account's lists are loaded off the main thread, and the picker opens only after they
     * arrive.
     */
    private void addToList() {
        new Thread(() -> {
            try { List<String[]> lists = Tmdb.lists(this); main.post(() -> pickList(lists)); }
            catch (Exception e) { main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); }
        }).start();
    }

    private void pickList(List<String[]> lists) {
        // Each list array holds id, name and a third value shown in parentheses; the extra final
        // slot is the new-list entry.
        String[] values = new String[lists.size() + 1];
        for (int i = 0; i < lists.size(); i++)
            values[i] = lists.get(i)[1] + "  (" + lists.get(i)[2] + ")";
        values[lists.size()] = "+  " + Ui.tr("Nova lista…", "New list…");
        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog)
                .setTitle(Ui.tr("Adicionar a uma lista", "Add to a list")).setItems(values, (dialog, which) -> {
                    if (which < lists.size()) {
                        String listId = lists.get(which)[0];
                        String listName = lists.get(which)[1];
                        background(Ui.tr("Não deu para adicionar: ", "Couldn't add: "), () -> {
                            Tmdb.addToList(this, listId, id);
                            main.post(() -> Toast.makeText(this, Ui.tr("Adicionado a ",
                                    "Added to ") + listName, Toast.LENGTH_SHORT).show());
                        });
                    } else {
                        EditText field = new EditText(this);
                        field.setSingleLine(true);
                        field.setHint(Ui.tr("Nome da lista", "List name"));
                        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog).setTitle(
                                        Ui.tr("Nova lista", "New list")).setView(field)
                                .setPositiveButton(Ui.tr("Criar", "Create"), (dialog2, button) -> background(Ui.tr(
                                                "Não deu para criar: ", "Couldn't create: "), () -> {
                                            // Creates the list with the trimmed name, then adds
                                            // this title's id to the id that createList returns.
                                            Tmdb.addToList(this, Tmdb.createList(this,
                                                    field.getText().toString().trim()), id);
                                            main.post(() -> Toast.makeText(this,
                                                    Ui.tr("Lista criada", "List created"),
                                                    Toast.LENGTH_SHORT).show());
                                        }))
                                .setNegativeButton(Ui.tr("Cancelar", "Cancel"), null).show();
                    }
                }).show();
    }

    private void playTrailer(String key, String imdb) {
        // A second request while a trailer is still resolving is ignored.
        if (trailerWorker != null && trailerWorker.isAlive()) return;
        // Results from an older request or after onStop are dropped.
        final int generation = ++trailerGeneration;
        // The account is captured so that a result arriving after the account switched is not
        // played.
        final AccountState accountState = SelnofenAccount.current();
        final String heading = title == null ? "Trailer" : title.name + " · Trailer";
        Toast.makeText(this, "Loading trailer…", Toast.LENGTH_SHORT).show();
        (trailerWorker = new Thread(() -> {
            try {
                TrailerResolver.Result resolved = TrailerResolver.resolve(key, imdb);
                main.post(() -> {
                    // The player opens only if no newer request or onStop intervened, the activity
                    // is alive, and the same account still owns the session.
                    if (generation == trailerGeneration && !isFinishing() && !isDestroyed()
                            && SelnofenAccount.current().owns(accountState.authKey, accountState.uid))
                        SelnofenPlayerActivity.openTrailer(this, resolved, key, heading);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (generation == trailerGeneration && !isFinishing() && !isDestroyed())
                        Toast.makeText(this, "Couldn't load this trailer. Please try again later.",
                                Toast.LENGTH_LONG).show();
                });
            }
        }, "selnofen-trailer")).start();
    }

    @Override protected void onResume() {
        super.onResume();
        // The preference may have changed while another screen was on top, so visibility is
        // re-applied on each resume.
        if (results != null) { results.resume(); applyWatchVisibility(); }
    }

    @Override protected void onPause() {
        if (results != null) results.pause();
        super.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
        // Bumping the generation makes any posted trailer result a no-op, and the interrupt
        // signals the worker.
        trailerGeneration++;
        if (trailerWorker != null) trailerWorker.interrupt();
    }

    @Override protected void onDestroy() {
        if (results != null) results.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // The results view consumes Back first when it has its own state to unwind.
        if (results != null && results.back()) return;
        super.onBackPressed();
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // When the window regains focus with nothing inside the results focused, focus is moved
        // into the results.
        if (focus && results != null && (results.findFocus() == null
                || results.findFocus() == results)) results.focusResults();
    }
}
