/*
 * Keeps a rotating list of movie and series recommendations from the TMDB API, with their artwork
 * and per-account ratings, in one process-wide instance. refreshIfStale fetches the list and
 * per-pick details on a single background executor, saves them to SharedPreferences, and tells
 * listeners on the main thread; now, wanted and showcase read that list through an hourly
 * rotation. Backdrops, posters and logos are downloaded into cache folders and decoded on a
 * separate image executor, with small in-memory caches and a 60-second failure backoff, all
 * guarded by the lock on the images map. Ratings come from the account service after a short delay
 * and are cached per user and title. Getters return null or a partial result at once and start the
 * work in the background; Listener.onRecs fires when more is ready, so the UI asks again.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one process; get creates it lazily, and every background job posts its
 * result back through notifyListeners.
 */
final class Recs {

    /**
     * Called on the main thread, through notifyListeners, each time picks, artwork, ratings or the
     * fetch status change.
     */
    interface Listener { void onRecs(); }

    /**
     * Indexed by the value of period(): 0 morning, 1 afternoon, 2 night; every language table
     * below keeps that same order.
     */
    static final String[] PERIOD_LABEL = {"PARA ESTA MANHÃ", "PARA ESTA TARDE", "PARA ESTA NOITE"};
    static final String[] PERIOD_LABEL_RU = {"ЭТИМ УТРОМ", "СЕГОДНЯ ДНЁМ", "СЕГОДНЯ ВЕЧЕРОМ"};
    static final String[] PERIOD_LABEL_EN = {"THIS MORNING", "THIS AFTERNOON", "TONIGHT"};
    static final String[] PERIOD_LABEL_ES = {"PARA ESTA MAÑANA", "PARA ESTA TARDE", "PARA ESTA NOCHE"};
    static final String[] PERIOD_LABEL_DE = {"HEUTE MORGEN", "HEUTE NACHMITTAG", "HEUTE ABEND"};
    static final String[] PERIOD_LABEL_TR = {"BU SABAH", "BU ÖĞLEDEN SONRA", "BU AKŞAM"};
    /**
     * Period indexes returned by period(long) and stored in the period field to detect a change of
     * time of day.
     */
    private static final int MANHA = 0, TARDE = 1, NOITE = 2;

    /**
     * One recommended movie or series; fields are filled first from a list result by add, then
     * completed by fetchDetails, and round-trip through save and parse.
     */
    static final class Pick {
        int id;
        String kind; // "movie" | "tv"
        String title;
        String backdrop;
        String poster;
        String logo = "";   // TMDB logo file path
        String app;         // streaming service label, or null = not on any we know
        String pkg;         // package of that app
        /**
         * Built by fetchDetails, for example "Series · Drama · 3 seasons · Netflix"; empty until
         * details arrive.
         */
        String meta = "";   // genre, runtime or seasons and service, joined by " · "
        String imdb = "";
        double rating;      // TMDB vote average (0-10)
        int ratingCount;
        /**
         * Set by add and fetchDetails when the original language is the UI language or the shown
         * title differs from the original; not saved, so false after a restart.
         */
        boolean localized; // title is in the UI language
        /**
         * Not set anywhere in this class; key() switches to the video id when it is present.
         */
        UpNext.Item continuing; // set for a continue-watching entry
        /**
         * Stays false until fetchDetails completes; refreshIfStale and prefetchAll use it to
         * decide which picks still need a details request.
         */
        boolean detailed;  // details (service, logo, meta) already fetched
    }

    /**
     * Each row holds a lowercase text to look for in a title, a short service id, and an app
     * package; service() scans the rows in order.
     */
    private static final String[][] SERVICES = {
            {"netflix", "netflix", "com.netflix.ninja"},
            {"prime video", "prime", "com.amazon.amazonvideo.livingroom"},
            {"disney", "disney", "com.disney.disneyplus"},
            {"hulu", "hulu", "com.hulu.livingroomplus"},
            {"paramount", "paramount", "com.cbs.ott"},
            {"peacock", "peacock", "com.peacocktv.peacockandroid"},
            {"globoplay", "globoplay", "com.globo.globotv"},
            {"max", "max", "com.wbd.stream"},
            {"max", "max", "com.hbo.hbonow"},
            {"apple tv", "appletv", "com.apple.atve.androidtv.appletv"},
    };
    /**
     * Display names for the short service ids; serviceName and fetchDetails fall back to the raw
     * value when an id is not listed.
     */
    private static final Map<String, String> SERVICE_NAME = new HashMap<>();
    static {
        SERVICE_NAME.put("netflix", "Netflix"); SERVICE_NAME.put("prime", "Prime Video");
        SERVICE_NAME.put("disney", "Disney+"); SERVICE_NAME.put("hulu", "Hulu");
        SERVICE_NAME.put("paramount", "Paramount+"); SERVICE_NAME.put("peacock", "Peacock");
        SERVICE_NAME.put("globoplay", "Globoplay"); SERVICE_NAME.put("max", "Max");
        SERVICE_NAME.put("appletv", "Apple TV");
    }

    /**
     * Six hours in milliseconds; refreshIfStale refetches once the saved list is older than this.
     */
    private static final long LIST_EVERY = 6 * 3600 * 1000L; // re-fetch recommendations 4×/day

    private static final String API = "https://api.themoviedb.org/3";
    private static final String IMAGES = "https://image.tmdb.org/t/p/original";
    /**
     * A stored "version" that differs from this wipes the whole preferences cache in the
     * constructor, and the value is also mixed into sourceStamp.
     */
    private static final int CACHE_VERSION = 10;
    /**
     * Country code used to pick the watch-provider entry from TMDB's per-region results.
     */
    private static final String REGION = "BR".trim().toUpperCase(Locale.ROOT);

    /**
     * A ratings list with its absolute expiry time in epoch milliseconds; entries past it are
     * refetched.
     */
    private static final class RatingsEntry {
        final List<MediaRating> ratings;
        final long until;
        RatingsEntry(List<MediaRating> ratings, long until) { this.ratings = ratings; this.until = until; }
    }

    /**
     * Pairs of TMDB genre name and its translation; genre() matches column 0 without regard to
     * case and returns column 1.
     */
    private static final String[][] GENRES_PT = {
            {"Action & Adventure", "Ação e Aventura"}, {"Sci-Fi & Fantasy", "Ficção Científica e Fantasia"},
            {"War & Politics", "Guerra e Política"}, {"Kids", "Infantil"}, {"News", "Notícias"},
            {"Soap", "Novela"}, {"Talk", "Entrevistas"},
    };
    private static final String[][] GENRES_ES = {
            {"Action & Adventure", "Acción y Aventura"}, {"Sci-Fi & Fantasy", "Ciencia ficción y Fantasía"},
            {"War & Politics", "Guerra y Política"}, {"Kids", "Infantil"}, {"News", "Noticias"},
            {"Soap", "Telenovela"}, {"Talk", "Entrevistas"},
    };
    private static final String[][] GENRES_DE = {
            {"Action & Adventure", "Action & Abenteuer"}, {"War & Politics", "Krieg & Politik"},
            {"Kids", "Kinder"}, {"News", "Nachrichten"}, {"Soap", "Seifenoper"},
            {"Talk", "Talkshow"},
    };
    private static final String[][] GENRES_TR = {
            {"Action & Adventure", "Aksiyon & Macera"}, {"Sci-Fi & Fantasy", "Bilim Kurgu & Fantastik"},
            {"War & Politics", "Savaş & Politika"}, {"Kids", "Çocuk"}, {"News", "Haberler"},
            {"Soap", "Dizi"}, {"Talk", "Sohbet & Talk Show"},
    };

    /**
     * Synchronized on the class, like get, so it can't run while get is creating the instance; it
     * never creates one itself.
     */
    static synchronized void trimLoaded() { // sheds decoded media caches if an instance exists
        if (instance != null) instance.trim();
    }

    /**
     * Volatile so that clearRatingsCache, which reads it without the class lock, sees a fully
     * built instance.
     */
    private static volatile Recs instance;

    /**
     * Uses the application context so the singleton never holds on to the calling activity.
     */
    static synchronized Recs get(Context context) {
        if (instance == null) instance = new Recs(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    /**
     * Single thread for list and detail requests, so refreshIfStale and prefetchAll never run TMDB
     * fetches in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for account ratings, so a slow ratings call never delays list or
     * artwork work.
     */
    private final ExecutorService ratingsIo = Executors.newSingleThreadExecutor();
    /**
     * Keyed by "uid:kind:id"; insertion order makes the first key the oldest, which ratings()
     * evicts past 64 entries.
     */
    private final Map<String, RatingsEntry> ratingCache = new LinkedHashMap<>();
    /**
     * Keys with a ratings load already scheduled; a second request for the same key returns at
     * once instead of queuing another.
     */
    private final Set<String> ratingPending = new HashSet<>();
    /**
     * Bumped by clearRatingsCache; loads started under an older generation drop their results.
     */
    private volatile int ratingsGeneration;
    /**
     * The key of the pick most recently asked for; a delayed load for any other key is skipped, so
     * scrolling fast only loads where the selection stops.
     */
    private volatile String selectedRatingKey = "";
    /**
     * The user for whom the server reported no ratings setup; together with missingRatingsUntil it
     * stops requests for 15 minutes.
     */
    private volatile String missingRatingsUid = "";
    private volatile long missingRatingsUntil;
    /**
     * Runs every backdrop, poster and logo download and decode, one at a time, off the main
     * thread.
     */
    private final ExecutorService imageIo = Executors.newSingleThreadExecutor();
    private final SharedPreferences cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Decoded backdrops keyed by TMDB path; the lock on this map also guards imageFailures,
     * pending, posters, logos and their failure maps.
     */
    private final Map<String, Backdrop> images = new LinkedHashMap<>();
    /**
     * Time of the last failed load per backdrop path; backdrop() won't retry that path for 60
     * seconds.
     */
    private final Map<String, Long> imageFailures = new HashMap<>();
    /**
     * Loads in flight; backdrop keys are raw paths and artwork keys carry a "posters:" or "logos:"
     * prefix, so the same path can be pending as both.
     */
    private final Set<String> pending = new HashSet<>();
    private final Map<String, Bitmap> posters = new LinkedHashMap<>();
    private final Map<String, Bitmap> logos = new LinkedHashMap<>();
    private final Map<String, Long> logoFailures = new HashMap<>();
    private final Map<String, Long> posterFailures = new HashMap<>();

    /**
     * Replaced whole, never edited in place, by fetchList; readers iterate the list they got while
     * details fill in on the Pick objects.
     */
    private volatile List<Pick> picks = new ArrayList<>();
    /**
     * Period of the saved list; -1 until a list has been fetched, so the first refresh always
     * counts as a new period.
     */
    private volatile int period = -1;
    private volatile long listAt, keyStamp;
    private volatile String listLanguage = "";
    private volatile String error = "";
    /**
     * Last per-endpoint error from candidates, used as the message when all four endpoints come
     * back empty.
     */
    private volatile String listFailure = "";
    /**
     * Time of the last complete failure, or 0; refreshIfStale and prefetchAll back off for 10
     * minutes after it.
     */
    private volatile long failedAt;
    private volatile boolean light;
    /**
     * Set on the calling thread before the job is queued and cleared in the job's finally block,
     * so at most one fetch job is queued at a time.
     */
    private volatile boolean fetching;

    /**
     * Restores the last saved list and its stamps so the UI can show picks before any network
     * request.
     */
    private Recs(Context context) {
        this.context = context;
        cache = context.getSharedPreferences("recs", Context.MODE_PRIVATE);
        // A cache written with another CACHE_VERSION is cleared entirely, so the saved fields
        // below read back as their defaults.
        if (cache.getInt("version", 0) != CACHE_VERSION)
            cache.edit().clear().putInt("version", CACHE_VERSION).apply();
        try {
            String saved = cache.getString("picks", null);
            if (saved != null) picks = parse(new JSONArray(saved));
            period = cache.getInt("period", -1);
            listAt = cache.getLong("listAt", 0);
            // Without a "language" entry, falls back to the boolean "english" flag: true gives
            // "en", otherwise "pt".
            listLanguage = cache.getString("language", cache.getBoolean("english", false) ? "en" : "pt");
            keyStamp = cache.getLong("keyStamp", 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignores duplicates, so a listener registered twice still gets one callback per change.
     */
    void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The one gate: does this profile have a key? Only the user's own personal TMDB credential
     * counts.
     */
    static boolean hasKey(Context context) {
        // The context argument isn't used; the check reads only the stored TMDB key.
        return !Prefs.tmdbKey().isEmpty();
    }

    /**
     * The last written recommendation status (count, error, time), or an empty object when there
     * is none or no TMDB key.
     */
    static JSONObject status(Context context) {
        // Reads the file written by writeStatus; without a key the status is hidden even when an
        // old file exists.
        File file = new File(context.getFilesDir(), "recs-status.json");
        // A missing file, no key, or an unreadable file all yield an empty object, never an
        // exception.
        if (!file.exists() || !hasKey(context)) return new JSONObject();
        try (FileInputStream in = new FileInputStream(file)) {
            return new JSONObject(read(in));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Records the pick count, the current error (empty on success) and the time; it runs at the
     * end of every refreshIfStale job, and write failures are ignored.
     */
    private void writeStatus() {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "recs-status.json"))) {
            out.write(new JSONObject().put("count", picks.size()).put("error", error)
                    .put("at", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    String error() {
        return error;
    }

    /**
     * Language flags are checked in order Turkish, Russian, Spanish, German, English, with
     * Portuguese when none is set.
     */
    static String periodLabel() {
        String[] labels = Ui.tr ? PERIOD_LABEL_TR : Ui.ru ? PERIOD_LABEL_RU
                : Ui.es ? PERIOD_LABEL_ES : Ui.de ? PERIOD_LABEL_DE : Ui.en ? PERIOD_LABEL_EN : PERIOD_LABEL;
        return labels[period(System.currentTimeMillis())];
    }

    /**
     * Uses the device's local time zone; for example 04:59 is night, 05:00 morning, 12:00
     * afternoon and 18:00 night again.
     */
    private static int period(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour >= 5 && hour < 12 ? MANHA : hour >= 12 && hour < 18 ? TARDE : NOITE;
    }

    /** The current hourly rotation of the picks: at most 24, one per franchise. */
    List<Pick> now() {
        return now(null);
    }

    /**
     * Filters by kind first, so each kind gets its own rotation over its own picks; null takes
     * every pick.
     */
    List<Pick> now(String kind) {
        List<Pick> source = new ArrayList<>();
        // Without a key the UI gets an empty list even when picks are cached.
        if (!hasKey(context)) return source;
        for (Pick item : picks)
            if (kind == null || kind.equals(item.kind)) source.add(item);
        if (source.isEmpty()) return source;

        // Shift the starting point each clock hour.
        long rotation = System.currentTimeMillis() / 3_600_000;
        // Each hour the start moves 3 places. With 10 picks and rotation 5 the start is 15 % 10 =
        // 5, giving indexes 5..9 then 0..4, cut at 24 picks.
        List<Pick> rotated = new ArrayList<>();
        Set<String> stories = new HashSet<>();
        for (int offset = 0; offset < source.size() && rotated.size() < 24; offset++) {
            // The rotation is widened to long before multiplying so the product can't overflow
            // before the modulo.
            Pick item = source.get((int) ((offset + 3L * rotation) % source.size()));
            // Never repeat one story through its individual seasons or sequels in the same mix.
            if (stories.add(franchise(item.title))) rotated.add(item);
        }
        return rotated;
    }

    /**
     * Cuts a title at its first colon, or failing that at " - ", and lowercases it: "Dune: Part
     * Two" and "Dune" both give "dune". A cut at index 0 is ignored and the whole title kept.
     */
    private static String franchise(String title) {
        String text = title == null ? "" : title.toLowerCase(Locale.ROOT);
        int colon = text.indexOf(':');
        if (colon < 0) colon = text.indexOf(" - ");
        return (colon > 0 ? text.substring(0, colon) : text).trim();
    }

    /**
     * Null pick or no matched app gives an empty string; unknown service names pass through
     * unchanged.
     */
    static String serviceName(Pick item) {
        return item == null || item.app == null ? "" : SERVICE_NAME.containsKey(item.app) ? SERVICE_NAME.get(item.app) : item.app;
    }

    /**
     * Returns the decoded backdrop if it is cached; otherwise starts one background load and
     * returns null, and loadImage notifies listeners when the image is ready.
     */
    Backdrop backdrop(Pick item) {
        if (item == null || item.backdrop == null || item.backdrop.isEmpty()
                || "null".equals(item.backdrop)) return null;
        String key = item.backdrop;
        synchronized (images) {
            Backdrop ready = images.get(key);
            if (ready != null) return ready;
            Long failedAt = imageFailures.get(key);
            // A path that failed less than a minute ago is not retried, so a broken image can't
            // start a new download on every redraw.
            if (failedAt != null && System.currentTimeMillis() - failedAt < 60_000) return null;
            // pending.add returns false when a load for this path is already queued, so repeated
            // calls share one job.
            if (!pending.add(key)) return null;
        }
        // The pending entry is removed in finally so that a failed load can be requested again
        // after the backoff.
        imageIo.execute(() -> {
            try {
                loadImage(item);
            } finally {
                synchronized (images) {
                    pending.remove(key);
                }
            }
        });
        return null;
    }

    /** Posters: loaded once each, off the UI thread, decoded tight to a small edge. */
    Bitmap poster(Pick item) {
        return artwork(item == null ? "" : item.poster, "posters", posters, posterFailures);
    }

    /** The pick's TMDB logo, scaled down on decode so it costs little RAM. */
    Bitmap logo(Pick item) {
        return artwork(item == null ? "" : item.logo, "logos", logos, logoFailures);
    }

    /** Shared body of {@link #poster} and {@link #logo}: a file cache per artwork kind, a bitmap cache
     *  read under {@link #images}'s lock, and the same off-thread download/decode/failure backoff. */
    private Bitmap artwork(String path, String dirName, Map<String, Bitmap> store,
                           Map<String, Long> failures) {
        // TMDB sometimes gives the literal text "null" as a path, so it is treated like an empty
        // one.
        if (path == null || path.isEmpty() || "null".equals(path)) return null;
        // The kind prefix keeps poster and logo loads of the same path apart in the shared pending
        // set.
        String key = dirName + ":" + path;
        synchronized (images) {
            Bitmap ready = store.get(path);
            if (ready != null) return ready;
            Long failedAt = failures.get(path);
            if (failedAt != null && System.currentTimeMillis() - failedAt < 60_000) return null;
            if (!pending.add(key)) return null;
        }
        imageIo.execute(() -> {
            // Slashes are removed so the TMDB path becomes a flat file name inside the per-kind
            // cache folder.
            File file = new File(new File(context.getCacheDir(), "recs-hq-" + dirName), path.replace("/", ""));
            try {
                // Width scales with the screen: 1920 px gives 360, raised to 500 and served as
                // "w500"; 3840 px gives 720, capped at 780, and is fetched from "w780" for posters
                // or "original" for logos.
                int requested = Math.max(500, context.getResources().getDisplayMetrics().widthPixels * 360 / 1920);
                int width = Math.min(780, requested);
                downloadFile(file, "https://image.tmdb.org/t/p/"
                        + (width > 500 ? (dirName.equals("logos") ? "original" : "w780") : "w500") + path);
                // Bounds passed to the decoder: posters get a 2:3 box, for example 500×750, and
                // logos a 2:1 box, for example 500×250.
                Bitmap decoded = Images.decode(file, width, dirName.equals("posters") ? width * 3 / 2 : width / 2);
                if (decoded == null) throw new IOException("unreadable artwork");
                synchronized (images) {
                    // Keeps at most six bitmaps per kind, removing the oldest inserted first.
                    store.put(path, decoded);
                    while (store.size() > 6) store.remove(store.keySet().iterator().next());
                    failures.remove(path);
                }
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // The file is deleted on failure so a corrupt download is not reused; the next
                // attempt after the backoff downloads it again.
                file.delete();
                synchronized (images) {
                    failures.put(path, System.currentTimeMillis());
                }
            } finally {
                synchronized (images) {
                    pending.remove(key);
                }
                // Listeners are notified after success and after failure alike, so the UI redraws
                // either way.
                notifyListeners();
            }
        });
        return null;
    }

    /** Drops all cached and pending account ratings. */
    static void clearRatingsCache() {
        // Reads the volatile instance once; with no instance yet there is nothing to clear.
        Recs recs = instance;
        if (recs == null) return;
        synchronized (recs.ratingCache) {
            // Bumping the generation makes every load already scheduled drop its result instead of
            // refilling the cleared cache.
            recs.ratingsGeneration++;
            recs.ratingCache.clear();
            recs.ratingPending.clear();
            recs.missingRatingsUid = "";
            recs.missingRatingsUntil = 0;
        }
        recs.notifyListeners();
    }

    /** The TMDB score, plus up to 16 account rating sources loaded in the background. */
    List<MediaRating> ratings(Pick item) {
        List<MediaRating> result = new ArrayList<>();
        // The TMDB score from the list is returned at once, so the caller always has something to
        // show while account ratings load.
        MediaRating tmdb = item != null && item.ratingCount > 0
                ? MediaRating.of("tmdb", item.rating, item.ratingCount) : null;
        if (tmdb != null) result.add(tmdb);
        // Without a positive id or a ready account, only the TMDB score is returned and nothing is
        // scheduled.
        if (item == null || item.id <= 0 || !SelnofenAccount.ready()) return result;
        String uid = SelnofenAccount.current().uid;
        String key = uid + ":" + key(item);
        // Records this as the current selection; the delayed job compares against it and skips if
        // another pick was selected since.
        selectedRatingKey = key;
        // While the server has reported no ratings setup for this user, no request goes out for up
        // to 15 minutes.
        if (uid.equals(missingRatingsUid) && System.currentTimeMillis() < missingRatingsUntil) return result;
        // Captured before the lock so the scheduled job can tell whether clearRatingsCache ran in
        // between.
        int generation = ratingsGeneration;
        synchronized (ratingCache) {
            RatingsEntry cached = ratingCache.get(key);
            if (cached != null && cached.until > System.currentTimeMillis())
                return cached.ratings.isEmpty() ? result : cached.ratings;
            // An empty cached list means the server had none, so only the TMDB score is returned
            // until the entry expires.
            if (!ratingPending.add(key)) return result;
        }
        // The 350 ms delay on the main thread before queuing on ratingsIo debounces fast selection
        // changes.
        main.postDelayed(() -> ratingsIo.execute(() -> {
            // The job is dropped if the cache was cleared, the selection moved on, or the account
            // changed; the pending mark is only removed when the generation still matches.
            if (generation != ratingsGeneration || !key.equals(selectedRatingKey)
                    || !uid.equals(SelnofenAccount.current().uid)) {
                synchronized (ratingCache) {
                    if (generation == ratingsGeneration) ratingPending.remove(key);
                }
                return;
            }
            List<MediaRating> loaded = new ArrayList<>();
            long cacheUntil;
            try {
                JSONObject response = SelnofenAccount.ratings(item.kind, item.id);
                // A response without "configured" true marks this user as having no ratings setup,
                // but only if neither the generation nor the user changed meanwhile.
                if (!response.optBoolean("configured")
                        && generation == ratingsGeneration && uid.equals(SelnofenAccount.current().uid)) {
                    missingRatingsUid = uid;
                    missingRatingsUntil = System.currentTimeMillis() + 15 * 60_000;
                }
                JSONArray values = response.optJSONArray("ratings");
                Set<String> sources = new HashSet<>();
                // At most the first 16 entries are read; entries with a null value, an unsupported
                // source or a repeated source are skipped.
                for (int i = 0; values != null && i < Math.min(16, values.length()); i++) {
                    JSONObject data = values.optJSONObject(i);
                    if (data == null || data.isNull("value")) continue;
                    MediaRating rating = MediaRating.of(data.optString("source"),
                            data.optDouble("value", Double.NaN), data.optLong("votes", -1));
                    // Skip unsupported or duplicate sources.
                    if (rating == null || !RatingMarks.supports(rating.source)
                            || !sources.add(rating.source)) continue;
                    loaded.add(rating);
                }
                // Keep the TMDB score even when the server doesn't return it.
                if (tmdb != null && loaded.stream().noneMatch(value -> value.source.equals("tmdb")))
                    loaded.add(tmdb);
                // Sorts by RatingMarks.order so sources always appear in the same sequence
                // whatever order the server used. A normal answer is then cached 15 minutes, one
                // marked "unavailable" only 1 minute.
                loaded.sort((a, b) -> Integer.compare(RatingMarks.order(a.source),
                        RatingMarks.order(b.source)));
                // An "unavailable" answer or an error is cached only briefly.
                cacheUntil = !response.has("unavailable") ? 15 * 60_000 : 60_000;
            } catch (Exception ignored) {
                // Any exception caches an empty list for 1 minute, so the next request after that
                // tries again.
                cacheUntil = 60_000;
            }
            synchronized (ratingCache) {
                // Results are stored only when no clear or account switch happened during the
                // request; otherwise the entry stays unstored and listeners still get notified.
                if (generation == ratingsGeneration && uid.equals(SelnofenAccount.current().uid)) {
                    ratingCache.put(key, new RatingsEntry(loaded, System.currentTimeMillis() + cacheUntil));
                    // Caps the cache at 64 entries by removing the oldest inserted keys.
                    while (ratingCache.size() > 64)
                        ratingCache.remove(ratingCache.keySet().iterator().next());
                    ratingPending.remove(key);
                }
            }
            notifyListeners();
        }), 350);
        return result;
    }

    /**
     * Checks the disk, not memory: true once the full-size backdrop file exists in the cache
     * folder, decoded or not.
     */
    private boolean hasImage(Pick item) {
        return item.backdrop != null && imageFile(item).exists();
    }

    private File imageFile(Pick item) {
        // TMDB paths start with "/"; strip it so the file sits directly in the cache folder.
        return new File(new File(context.getCacheDir(), "recs"), item.backdrop.replace("/", ""));
    }

    /**
     * Refetches the list on a new time-of-day period, a new key, a new language or after the
     * interval, and fills in missing details of the visible picks. The refresh counts as failed
     * only when every detail fetch fails.
     */
    void refreshIfStale() {
        // The fetching flag keeps a second job from being queued while one is running.
        if (!hasKey(context) || fetching) return;
        long now = System.currentTimeMillis();
        long stamp = sourceStamp();
        boolean sourceChanged = stamp != keyStamp;
        // The backoff uses now - failedAt >= 0, so a clock set back before the failure time ends
        // it at once.
        if (!sourceChanged && failedAt != 0 && now - failedAt >= 0 && now - failedAt < 600000)
            return; // 10 min backoff; a changed key always retries
        int tick = period(now);
        // now < listAt catches a clock moved back; a new key, a new period, a new language or an
        // empty list also force a list refetch.
        boolean firstLoad = sourceChanged || tick != period || now - listAt > LIST_EVERY || now < listAt
                || picks.isEmpty() || !listLanguage.equals(Ui.language);
        boolean missingDetails = false;
        // Even with a fresh list, a pick in any of the three rotations without details triggers a
        // details-only job.
        for (Pick item : wanted()) missingDetails |= !item.detailed;
        if (!(firstLoad || missingDetails)) return;
        // Recorded before the job runs, so a failing fetch with the new key still backs off on the
        // next call.
        keyStamp = stamp;
        fetching = true;
        final boolean refetchList = firstLoad;
        // The list is fetched and saved first, then details for the rotations, so cards appear
        // before their meta and services arrive.
        io.execute(() -> {
            try {
                if (refetchList) {
                    fetchList(tick);
                    save();
                    notifyListeners(); // details fill in behind the loaded cards
                }
                // total counts only the picks visited; already detailed picks count as successes,
                // so the job fails only when every missing fetch fails.
                int total = 0, failed = 0;
                String diagnostic = "";
                for (Pick item : wanted()) {
                    total++;
                    try {
                        if (!item.detailed) fetchDetails(item);
                        notifyListeners();
                    } catch (Exception e) {
                        failed++;
                        diagnostic = e.getMessage() == null ? e.toString() : e.getMessage();
                    }
                }
                save();
                // Complete failure is rethrown so the catch below sets the error and the 10-minute
                // backoff.
                if (total > 0 && failed == total)
                    throw new IOException(diagnostic);
                error = "";
                failedAt = 0; // a recovery clears the backoff too
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
                failedAt = System.currentTimeMillis();
                AppLog.w("recommendations: " + error);
            } finally {
                fetching = false;
                writeStatus();
                notifyListeners();
            }
        });
    }

    /**
     * Only a real change clears the decoded backdrops, because Backdrop.make builds them for one
     * mode; disk files stay.
     */
    void setLight(boolean light) {
        if (light == this.light) return;
        this.light = light; // cached backdrops were made for the other mode
        // Clears failures too, so images that failed in the old mode are tried again at once.
        synchronized (images) {
            images.clear();
            imageFailures.clear();
        }
    }

    /** Picks whose backdrop is already on disk, the current rotation first, one per franchise. */
    List<Pick> showcase() {
        // Without a key nothing is shown, even if backdrop files are on disk.
        List<Pick> result = new ArrayList<>();
        if (!hasKey(context)) return result;
        Set<String> stories = new HashSet<>();
        // Picks from the current rotations come first; the second loop then adds any other pick
        // with a backdrop file whose franchise isn't taken yet.
        for (Pick item : wanted())
            if (hasImage(item) && stories.add(franchise(item.title))) result.add(item);
        for (Pick item : picks)
            if (hasImage(item) && stories.add(franchise(item.title))) result.add(item);
        return result;
    }

    /**
     * Null until the backdrop file has been downloaded.
     */
    File readyImage(Pick item) {
        return hasImage(item) ? imageFile(item) : null;
    }

    /**
     * Silent background fetch for the screensaver: details and backdrops for every pick still
     * missing one. Only a complete failure sets the error and the backoff.
     */
    void prefetchAll() {
        // Shares the fetching flag and backoff with refreshIfStale, so the two never queue
        // concurrent jobs.
        if (!hasKey(context) || fetching) return;
        long now = System.currentTimeMillis();
        if (failedAt != 0 && now - failedAt >= 0 && now - failedAt < 600000) return; // 10 min backoff
        List<Pick> pending = new ArrayList<>();
        // A pick is pending if it lacks details or its backdrop file; the local list shadows the
        // pending field.
        for (Pick item : picks) if (!(item.detailed && hasImage(item))) pending.add(item);
        if (pending.isEmpty()) return;
        fetching = true;
        io.execute(() -> {
            try {
                int failed = 0;
                String diagnostic = "";
                for (Pick item : pending) {
                    try {
                        if (!item.detailed) fetchDetails(item);
                        download(item);
                    } catch (Exception e) {
                        failed++;
                        diagnostic = e.getMessage() == null ? e.toString() : e.getMessage();
                    }
                }
                save();
                // Only a failure of every pending pick sets error and failedAt; partial success
                // leaves both unchanged, including an earlier error.
                if (failed == pending.size()) { // flat-out failure sets the backoff
                    error = diagnostic;
                    failedAt = System.currentTimeMillis();
                    AppLog.w("recommendations (screensaver): " + diagnostic);
                }
            } finally {
                fetching = false;
                notifyListeners();
            }
        });
    }

    /** The mixed, movie and series rotations together, without duplicates. */
    List<Pick> wanted() {
        // Up to 24 mixed, 24 movie and 24 series picks, with duplicates removed by key, so at most
        // 72.
        List<Pick> result = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        // Order is mixed rotation first, then movies, then series, and the first occurrence of a
        // key wins.
        for (String kind : new String[]{null, "movie", "tv"})
            for (Pick item : now(kind)) if (keys.add(key(item))) result.add(item);
        return result;
    }

    /**
     * Continue-watching entries key by their video id, others by kind and TMDB id, such as
     * "movie:550".
     */
    static String key(Pick item) {
        return item.continuing != null ? "continue:" + item.continuing.videoId
                : item.kind + ":" + item.id;
    }

    /**
     * Posted to the main looper so listeners can touch views; iterating a copy lets a listener
     * remove itself during onRecs.
     */
    private void notifyListeners() {
        main.post(() -> {
            for (Listener listener : new ArrayList<>(listeners)) listener.onRecs();
        });
    }

    // --- TMDB

    private void fetchList(int tick) throws Exception {
        // Cleared first so the message thrown below reflects only this run's endpoint errors.
        listFailure = "";
        String suffix = "&language=" + lang() + "&include_adult=false&sort_by=popularity.desc";
        // Four requests run in sequence: weekly trending movies and series, then recent releases
        // sorted by popularity.
        List<Pick> trendingMovies = candidates("/trending/movie/week?language=" + lang(), "movie");
        List<Pick> trendingSeries = candidates("/trending/tv/week?language=" + lang(), "tv");
        // Released movies cover the last 365 days with at least 30 votes; released series cover
        // airings in the last 90 days with at least 20 votes.
        List<Pick> releasedMovies = candidates("/discover/movie?vote_count.gte=30&primary_release_date.gte="
                + day(-365) + "&primary_release_date.lte=" + day(0) + suffix, "movie");
        List<Pick> releasedSeries = candidates("/discover/tv?vote_count.gte=20&air_date.gte=" + day(-90)
                + "&air_date.lte=" + day(0) + suffix, "tv");
        // Outside English, localized titles come first.
        if (!Ui.en) {
            // List.sort is stable, so localized titles move to the front while each group keeps
            // TMDB's rank order.
            trendingMovies.sort((a, b) -> Boolean.compare(b.localized, a.localized));
            trendingSeries.sort((a, b) -> Boolean.compare(b.localized, a.localized));
            releasedMovies.sort((a, b) -> Boolean.compare(b.localized, a.localized));
            releasedSeries.sort((a, b) -> Boolean.compare(b.localized, a.localized));
        }
        // Mix the two media types in rank order.
        List<Pick> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // maximum counts the whole list, so releases only fill the room left after trending; with
        // 48 trending picks none are added.
        alternate(result, ids, trendingMovies, trendingSeries, 48);
        alternate(result, ids, releasedMovies, releasedSeries, 48);
        // Empty only when all four endpoints gave nothing usable; the last recorded endpoint error
        // becomes the message.
        if (result.isEmpty())
            throw new IOException(listFailure.isEmpty() ? "TMDB returned no recommendations" : listFailure);
        // The list and its stamps are set only after success, so a failed fetch keeps the old
        // list.
        picks = result;
        period = tick;
        listAt = System.currentTimeMillis();
        listLanguage = Ui.language;
    }

    /**
     * Errors are caught per endpoint, so one failing request only yields an empty list. fetchList
     * fails only when all four come back empty, naming the last error.
     */
    private List<Pick> candidates(String endpoint, String kind) {
        // A failure after some results were added still returns those results.
        List<Pick> result = new ArrayList<>();
        try {
            JSONArray results = get(endpoint).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) add(result, results.getJSONObject(i), kind);
        } catch (Exception e) {
            listFailure = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return result;
    }

    /** The TMDB language tag for the UI language. */
    private static String lang() {
        // Flags are checked in the same order as periodLabel; Spanish uses es-ES only when the
        // device country is Spain.
        if (Ui.tr) return "tr-TR";
        if (Ui.ru) return "ru-RU";
        if (Ui.es) return "ES".equals(Locale.getDefault().getCountry()) ? "es-ES" : "es-MX";
        if (Ui.de) return "de-DE";
        return Ui.en ? "en-US" : "pt-BR";
    }

    /**
     * Takes one from each list in turn, skipping keys already added: [A,B,C] and [X,Y] give
     * A,X,B,Y,C. The size check before each add enforces the cap.
     */
    private static void alternate(List<Pick> target, Set<String> ids, List<Pick> first, List<Pick> second, int maximum) {
        for (int i = 0; i < Math.max(first.size(), second.size()) && target.size() < maximum; i++) {
            if (i < first.size() && ids.add(key(first.get(i)))) target.add(first.get(i));
            if (i < second.size() && target.size() < maximum && ids.add(key(second.get(i)))) target.add(second.get(i));
        }
    }

    /**
     * Local calendar date shifted by offset days, formatted yyyy-MM-dd with US digits, for TMDB's
     * date filters.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Builds a Pick from one list result; movies carry "title" and series "name", with matching
     * "original_" fields.
     */
    private static void add(List<Pick> result, JSONObject object, String kind) {
        String backdrop = object.optString("backdrop_path", "");
        // Results without a backdrop are dropped, so every pick has a backdrop path.
        if (backdrop.isEmpty() || "null".equals(backdrop)) return; // without backdrop there's nothing to show
        String titleKey = kind.equals("movie") ? "title" : "name";
        Pick item = new Pick();
        item.id = object.optInt("id");
        item.kind = kind;
        item.title = object.optString(titleKey);
        item.backdrop = backdrop;
        item.poster = object.optString("poster_path", "");
        item.rating = object.optDouble("vote_average", 0d);
        item.ratingCount = object.optInt("vote_count");
        // Local title check: an original language equal to the UI language, or a shown title
        // unlike the original one ignoring case.
        item.localized = Ui.language.equals(object.optString("original_language"))
                || !item.title.equalsIgnoreCase(object.optString("original_" + titleKey));
        result.add(item);
    }

    /**
     * One request appends providers, images, translations and external ids; images are limited to
     * untagged, UI-language and English ones.
     */
    private void fetchDetails(Pick item) throws Exception {
        JSONObject detail = get("/" + item.kind + "/" + item.id + "?language=" + lang()
                + "&append_to_response=watch/providers,images,translations,external_ids&include_image_language=null,"
                + Ui.language + ",en");
        // The IMDb id is kept only when it looks like "tt" plus 5 to 12 digits; otherwise the
        // field stays as it was.
        String imdb = detail.optJSONObject("external_ids") == null ? ""
                : detail.optJSONObject("external_ids").optString("imdb_id");
        if (imdb.matches("tt[0-9]{5,12}")) item.imdb = imdb;
        // Request the selected system language first; fall back only when TMDB lacks that field.
        item.title = title(item, detail);
        item.rating = detail.optDouble("vote_average", 0d);
        item.ratingCount = detail.optInt("vote_count");
        // Prefer TMDB's transparent logo for the selected system language, then English, then textless.
        item.logo = bestLogo(detail.optJSONObject("images"));
        // Keeps the earlier poster path when details lack one.
        item.poster = detail.optString("poster_path", item.poster != null ? item.poster : "");
        String titleKey = item.kind.equals("movie") ? "title" : "name";
        // Recomputed because title() may have swapped the title for a translated or English one.
        item.localized = Ui.language.equals(detail.optString("original_language"))
                || !item.title.equalsIgnoreCase(detail.optString("original_" + titleKey));
        // A null selection (no backdrops in the response) keeps the backdrop from the list result.
        String selected = bestBackdrop(detail.optJSONObject("images"));
        if (selected != null) item.backdrop = selected;

        // Parts are added in order kind, first genre, runtime or season count, then service, and
        // joined with " · ".
        List<String> meta = new ArrayList<>();
        JSONArray genres = detail.optJSONArray("genres");
        // Only series get a kind label, so movie meta starts with the genre.
        if (item.kind.equals("tv")) meta.add(Ui.tr("Série", "Series"));
        if (genres != null && genres.length() > 0) {
            String genre = genres.getJSONObject(0).optString("name");
            meta.add(Ui.en ? genre : genre(genre));
        }
        if (item.kind.equals("movie")) {
            // Runtime in minutes: 135 gives "2h 15m" in English and "2 h 15 min" in Portuguese,
            // Spanish or German; 45 gives "45m". Zero or missing adds nothing.
            int minutes = detail.optInt("runtime");
            if (minutes > 0) meta.add(Ui.tr
                    ? (minutes >= 60 ? (minutes / 60) + " sa " + (minutes % 60) : minutes) + " dk"
                    : Ui.ru ? (minutes >= 60 ? (minutes / 60) + " ч " + (minutes % 60) : minutes) + " мин"
                    : Ui.en ? (minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) : minutes) + "m"
                    : (minutes >= 60 ? (minutes / 60) + " h " + (minutes % 60) : minutes) + " min");
        } else {
            // Season count, with one-versus-many wording per language; Russian uses Russian.count
            // and Turkish has a single form.
            int seasons = detail.optInt("number_of_seasons");
            if (seasons > 0) meta.add(Ui.tr ? seasons + " sezon"
                    : Ui.ru ? Russian.count(seasons, "сезон", "сезона", "сезонов")
                    : Ui.en ? (seasons == 1 ? "1 season" : seasons + " seasons")
                    : Ui.de ? (seasons == 1 ? "1 Staffel" : seasons + " Staffeln")
                    : seasons == 1 ? "1 temporada" : seasons + " temporadas");
        }

        // Provider data is nested as watch/providers → results → region → flatrate; any missing
        // level gives no service.
        JSONObject providers = detail.optJSONObject("watch/providers");
        JSONObject region = providers == null || providers.optJSONObject("results") == null ? null
                : providers.optJSONObject("results").optJSONObject(REGION);
        JSONArray availability = region == null ? null : region.optJSONArray("flatrate");
        // Stops at the first flat-rate provider that Providers.app maps to a package, keeping
        // TMDB's order.
        for (int i = 0; availability != null && i < availability.length() && item.app == null; i++) {
            JSONObject provider = availability.getJSONObject(i);
            // Map the TMDB provider to an app package on this device.
            String pkg = Providers.app(context, provider.optInt("provider_id"),
                    provider.optString("provider_name"));
            if (pkg != null) { item.app = provider.optString("provider_name"); item.pkg = pkg; }
        }
        // item.app holds the provider name from TMDB, so the lookup in SERVICE_NAME only changes
        // names equal to a short id.
        if (item.app != null) meta.add(SERVICE_NAME.containsKey(item.app) ? SERVICE_NAME.get(item.app) : item.app);
        item.meta = String.join(" · ", meta);
        item.detailed = true;
    }

    /**
     * Chooses the displayed title: the localized one when TMDB gives it, else a translation for
     * the UI language, else English for foreign originals.
     */
    private String title(Pick item, JSONObject detail) {
        String titleKey = item.kind.equals("movie") ? "title" : "name";
        String mainTitle = detail.optString(titleKey, item.title);
        String original = detail.optString("original_" + titleKey);
        String originalLanguage = detail.optString("original_language");
        // An English UI, or a title that already differs from the original, is taken as it stands.
        if (Ui.en || (!mainTitle.isEmpty() && !mainTitle.equals(original))) return mainTitle;
        // Scans translations for the UI language code and takes its first non-empty title.
        JSONObject translations = detail.optJSONObject("translations");
        JSONArray list = translations == null ? null : translations.optJSONArray("translations");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject translation = list.optJSONObject(i);
            if (translation == null || !Ui.language.equalsIgnoreCase(translation.optString("iso_639_1"))) continue;
            JSONObject data = translation.optJSONObject("data");
            String localized = data == null ? "" : data.optString(titleKey).trim();
            if (!localized.isEmpty()) {
                mainTitle = localized;
                break;
            }
        }
        // Keeps the title when it was translated or when the original is in the UI language or
        // English; only other cases fall through to the English request.
        if (mainTitle.isEmpty() || !mainTitle.equals(original) || Ui.language.equals(originalLanguage)
                || "en".equals(originalLanguage)) return mainTitle;
        // The title is still the original one in a foreign language: use the English title instead.
        try {
            // An extra request for the English title, for example when a Korean original has no
            // Portuguese title; a failure or empty answer keeps the current title.
            String english = get("/" + item.kind + "/" + item.id + "?language=en-US").optString(titleKey);
            return english.isEmpty() ? mainTitle : english;
        } catch (Exception ignored) {
            return mainTitle;
        }
    }

    /**
     * Russian goes through Russian.text; other languages use their table, with Portuguese as the
     * default and unmatched names returned unchanged.
     */
    private static String genre(String genre) {
        if (Ui.ru) return Russian.text(genre);
        String[][] genres = Ui.tr ? GENRES_TR : Ui.es ? GENRES_ES : Ui.de ? GENRES_DE : GENRES_PT;
        for (String[] item : genres)
            if (item[0].equalsIgnoreCase(genre)) return item[1];
        return genre;
    }

    /** The best PNG logo for the UI language; JPEG artwork is never accepted as a logo. */
    static String bestLogo(JSONObject images) {
        // Returns "" when no logo qualifies, which fetchDetails stores so artwork() loads nothing.
        JSONArray logos = images == null ? null : images.optJSONArray("logos");
        String selected = "";
        double score = -1;
        for (int index = 0; logos != null && index < logos.length(); index++) {
            JSONObject logo = logos.optJSONObject(index);
            if (logo == null) continue;
            String filePath = logo.optString("file_path");
            boolean isPng = filePath.toLowerCase(Locale.ROOT).endsWith(".png");
            String language = logo.optString("iso_639_1");
            if (!isPng) continue;
            // UI language first, then English, then untagged; other languages never.
            int languageScore = Ui.language.equals(language) ? 3 : "en".equals(language) ? 2
                    : logo.isNull("iso_639_1") || language.isEmpty() ? 1 : 0;
            // Language dominates: its weight of 1,000,000 is beyond the width part, which is
            // capped at 2,000 × 100. A 1,500-px English logo scores 2,150,000 plus votes, beating
            // any untagged logo.
            if (languageScore == 0) continue;
            double candidate = languageScore * 1_000_000d + Math.min(logo.optInt("width"), 2_000) * 100
                    + logo.optDouble("vote_average", 0d);
            if (candidate > score) { selected = filePath; score = candidate; }
        }
        return selected;
    }

    /** The TMDB score as a one-decimal star label, or "" without a usable score. */
    static String ratingText(Pick item) {
        // Requires votes and a finite score in (0, 10]; 7.456 gives "★ 7.5 / 10".
        return item == null || item.ratingCount <= 0 || !Double.isFinite(item.rating)
                || item.rating <= 0 || item.rating > 10 ? ""
                : String.format(Locale.US, "★ %.1f / 10", item.rating);
    }

    /** Prefers untagged (textless) backdrops, then width up to 1920, then votes. */
    private static String bestBackdrop(JSONObject images) {
        // Returns null when no backdrop qualifies, and fetchDetails then keeps the old one.
        JSONArray candidates = images == null ? null : images.optJSONArray("backdrops");
        String selected = null;
        double bestScore = -1;
        for (int index = 0; candidates != null && index < candidates.length(); index++) {
            JSONObject item = candidates.optJSONObject(index);
            if (item == null || item.optString("file_path", "").isEmpty()) continue;
            // isNull is also true when the language key is absent, so untagged and unlisted images
            // count as textless.
            boolean textless = item.isNull("iso_639_1");
            // Width counts up to 1920; anything wider loses a little.
            int width = item.optInt("width");
            // For example width 1920 scores 192,000; width 2500 scores 192,000 − 580; width 1280
            // scores 128,000. The vote average, at most 10, only breaks close ties.
            double qualityScore = Math.min(width, 1_920) * 100
                    - Math.max(0, width - 1_920) + item.optDouble("vote_average", 0d);
            // Textless images stay dominant, independent of their API ordering.
            double score = (textless ? 10_000_000d : 0) + qualityScore;
            if (score > bestScore) {
                bestScore = score;
                selected = item.optString("file_path");
            }
        }
        return selected;
    }

    /**
     * Finds the SERVICES row whose text occurs in the lowercased title, preferring one whose app
     * is installed; otherwise the first match, or null.
     */
    private String[] service(String title) {
        title = title.toLowerCase(Locale.ROOT);
        String[] fallback = null;
        for (String[] service : SERVICES) {
            // "max" must be a whole word, so titles such as "maximum" don't match it.
            boolean matches = service[0].equals("max")
                    ? title.matches(".*\\bmax\\b.*") : title.contains(service[0]);
            if (!matches) continue;
            if (installed(service[2])) return service;
            if (fallback == null) fallback = service;
        }
        return fallback;
    }

    /**
     * Counts a package as installed when HomeApps can build a launch intent for it.
     */
    private boolean installed(String pkg) {
        return HomeApps.launchIntent(context.getPackageManager(), pkg) != null;
    }

    /** Changes with the key, so a new key refetches the list. */
    private long sourceStamp() {
        // A new key changes the hash, which makes refreshIfStale refetch the list; the multiply is
        // done in long arithmetic.
        return Prefs.tmdbKey().hashCode() * 31L + CACHE_VERSION;
    }

    /**
     * Every TMDB request goes through here and returns the parsed JSON body or throws.
     */
    private JSONObject get(String path) throws IOException, JSONException {
        String key = readKey();
        if (key == null) throw new IOException("no TMDB key");
        // Keys that TmdbCredential.bearer accepts go in the Authorization header; others are
        // URL-encoded into an api_key parameter.
        boolean bearer = TmdbCredential.bearer(key); // bearer tokens go in the header, not the query
        String sep = path.contains("?") ? "&" : "?";
        // Appends with "&" when the path already has a query, as every endpoint in this class
        // does.
        String url = API + path + (bearer ? "" : sep + "api_key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer) connection.setRequestProperty("Authorization", "Bearer " + key);
            // 401 gets its own message so the status file can report a rejected key.
            int status = connection.getResponseCode();
            if (status == 401) throw new IOException("TMDB rejected the key");
            if (status != 200) throw new IOException("TMDB returned HTTP " + status);
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null rather than an empty string so get can report a missing key with its own
     * message.
     */
    private String readKey() {
        // Only the user's own personal TMDB credential counts.
        String mine = Prefs.tmdbKey();
        return mine.isEmpty() ? null : mine;
    }

    /**
     * Full-size backdrops go to the "recs" cache folder under the file name imageFile builds.
     */
    private void download(Pick item) throws IOException {
        downloadFile(imageFile(item), IMAGES + item.backdrop);
    }

    /** Streams an image to disk unless it's already there; synchronized so downloads never overlap. */
    private synchronized void downloadFile(File file, String url) throws IOException {
        // An existing file is taken as complete, because only finished downloads are renamed into
        // place.
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        // Bytes go to a ".part" file first, so a crash or error never leaves a truncated image
        // under the final name.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            // A longer read timeout than the API's 8 seconds, since original-size images can be
            // large.
            connection.setReadTimeout(20000);
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
        } catch (IOException failure) {
            part.delete();
            throw failure;
        } finally {
            connection.disconnect();
        }
        // The rename publishes the finished file; prune then runs on that folder after every
        // download.
        if (!part.renameTo(file)) throw new IOException("couldn't save the image");
        prune(file.getParentFile());
    }

    /**
     * Runs on imageIo for backdrop(); the pending entry is cleared by the caller's finally block,
     * not here.
     */
    private void loadImage(Pick item) {
        String key = item.backdrop;
        synchronized (images) {
            // Returns early if another job already decoded this path.
            if (images.containsKey(item.backdrop)) return;
        }
        File file = imageFile(item);
        try {
            // Download the original, read its size for the log, then decode once at the render width.
            download(item);
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            // Reads only the image size for the log line below; no pixels are decoded here.
            BitmapFactory.decodeFile(file.getPath(), probe);
            int screen = context.getResources().getDisplayMetrics().widthPixels;
            // Decode width depends on screen width and the heap limit, through
            // BackdropQualityPolicy.
            int width = BackdropQualityPolicy.renderWidth(screen, Runtime.getRuntime().maxMemory());
            // Decoded into a 16:9 box, for example 1920×1080 for a 1920 render width.
            Bitmap bitmap = Images.decode(file, width, width * 9 / 16);
            if (bitmap == null) throw new IOException("unreadable image");
            AppLog.w("backdrop “" + item.title + "”: " + probe.outWidth + "×" + probe.outHeight);
            // The mode is read once before building, so a switch during Backdrop.make is detected
            // below.
            boolean lightMode = light;
            Backdrop ready = Backdrop.make(bitmap, lightMode, screen);
            // A light/dark switch during the build discards the result without caching it or
            // recording a failure.
            if (lightMode != light) return; // superseded by a light/dark switch, discard
            synchronized (images) {
                images.put(item.backdrop, ready);
                imageFailures.remove(key);
                // The cache size limit depends on the mode and the decode width; the oldest
                // inserted backdrops are evicted first.
                int limit = BackdropQualityPolicy.cacheLimit(lightMode, width);
                while (images.size() > limit) images.remove(images.keySet().iterator().next());
            }
            notifyListeners();
        } catch (IOException | RuntimeException | OutOfMemoryError failure) {
            synchronized (images) {
                // Records the failure time so backdrop() waits 60 seconds; the file is deleted so
                // the retry downloads again.
                imageFailures.put(key, System.currentTimeMillis()); // retry backoff
            }
            file.delete();
            AppLog.w("recommendation image: " + failure.getMessage());
        }
    }

    /**
     * Only the current list's backdrops stay decoded in memory, everything else is dropped (the
     * images stay on disk and are decoded again on demand).
     */
    void trim() {
        // Keeps only the backdrops of the current mixed rotation; disk files aren't touched.
        Set<String> keep = new HashSet<>();
        for (Pick item : now()) if (item.backdrop != null) keep.add(item.backdrop);
        synchronized (images) {
            // Removing keys through keySet also removes their bitmaps from the map.
            images.keySet().retainAll(keep);
            imageFailures.clear(); // an earlier failure shouldn't block the next retry
            posters.clear(); // re-decoded off the UI thread on demand
            posterFailures.clear();
            logos.clear();
            logoFailures.clear();
        }
    }

    /** Drops stale partial downloads and all but the 48 most recently modified images. */
    private static void prune(File directory) {
        // Partials older than 10 minutes are deleted, so a download still running under
        // downloadFile's lock is left alone.
        long staleCutoff = System.currentTimeMillis() - 10 * 60 * 1000L; // a crash mid-download leaves garbage
        File[] partials = directory.listFiles((dir, name) -> name.endsWith(".part"));
        for (int i = 0; partials != null && i < partials.length; i++) {
            if (partials[i].lastModified() < staleCutoff) partials[i].delete();
        }
        // For 50 finished files, sorting by modification time and deleting the first two keeps the
        // 48 newest.
        File[] files = directory.listFiles((dir, name) -> !name.endsWith(".part"));
        if (files == null || files.length <= 48) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - 48; i++) files[i].delete();
    }

    /**
     * Persists the list and its stamps; localized and continuing are not saved, and errors are
     * ignored.
     */
    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (Pick item : picks)
                array.put(new JSONObject().put("id", item.id).put("kind", item.kind).put("title", item.title)
                        .put("backdrop", item.backdrop).put("poster", item.poster == null ? "" : item.poster)
                        .put("logo", item.logo).put("imdb", item.imdb).put("rating", item.rating)
                        .put("ratingCount", item.ratingCount).put("meta", item.meta)
                        .put("app", item.app == null ? "" : item.app)
                        .put("pkg", item.pkg == null ? "" : item.pkg)
                        .put("detailed", item.detailed));
            // Written with apply, so the commit to disk happens asynchronously.
            cache.edit().putString("picks", array.toString()).putInt("period", period).putLong("listAt", listAt)
                    .putString("language", listLanguage).putLong("keyStamp", keyStamp).putInt("version", CACHE_VERSION).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds picks from the saved JSON, skipping entries that aren't objects; localized stays
     * false and continuing null.
     */
    private static List<Pick> parse(JSONArray array) {
        List<Pick> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) continue;
            Pick item = new Pick();
            item.id = object.optInt("id");
            item.kind = object.optString("kind");
            item.title = object.optString("title");
            item.backdrop = object.optString("backdrop");
            item.poster = object.optString("poster");
            item.logo = object.optString("logo");
            item.imdb = object.optString("imdb");
            item.rating = object.optDouble("rating", 0d);
            item.ratingCount = object.optInt("ratingCount");
            item.meta = object.optString("meta");
            // Empty strings were saved for null app and package, so they turn back into null here.
            item.app = object.optString("app").isEmpty() ? null : object.optString("app");
            item.pkg = object.optString("pkg").isEmpty() ? null : object.optString("pkg");
            // The saved flag keeps refreshIfStale from refetching details already done before a
            // restart.
            item.detailed = object.optBoolean("detailed");
            result.add(item);
        }
        return result;
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; it does not close the stream,
     * which callers handle.
     */
    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) > 0) output.write(buffer, 0, read);
        // Decoding happens once at the end, so multi-byte characters split across buffer reads
        // stay intact.
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
