/*
 * Keeps the Up Next rail of partially watched titles for the current account and calls the
 * `changed` callback whenever the items or the status message change. `resume` starts `refresh`.
 * That either fetches progress from the account server on the single-thread `io` executor or, in
 * local mode, projects locally stored watch events. Worker results come back through `main.post`
 * and are dropped if the generation or the owning account moved on; a 30-second poll is then
 * scheduled while active. Artwork and episode lists load on a two-thread pool into caches keyed
 * "kind:id", with a retry delay after failures. Hidden titles live in shared preferences under one
 * string set per account uid.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Up Next rail for partially watched movies and series, from the account server or local progress. */
final class UpNext {
    private static final String HIDDEN_PREFS = "up-next-local-hidden";
    private static final Object HIDDEN_LOCK = new Object();

    /** Display-shaped progress entry. */
    static final class Item {
        /**
         * `type` is "movie" or "series", `id` is a "tt" id and `videoId` is the id itself for
         * movies or "id:season:episode" for series; `picks` only keeps rows that pass
         * `UpNextPolicy.valid`.
         */
        String type, id, videoId;
        /**
         * True when the card offers the following episode rather than resuming the current one.
         */
        boolean next;
        double progress;
        long positionMs, durationMs;

        /** Call-to-action label. */
        String action() { return next ? "Play " + UpNextPolicy.episode(videoId) : "Resume"; }

        /** Secondary line: episode, then remaining time or watched percentage. */
        String detail() {
            String ep = UpNextPolicy.episode(videoId);
            String state;
            if (next) state = "Next episode";
            else if (durationMs > positionMs && durationMs > 0) {
                // Remaining time is rounded up to whole minutes: 90,000 ms left gives (90,000 +
                // 59,999) / 60,000 = 2 minutes.
                long minutes = Math.max(1, (durationMs - positionMs + 59_999) / 60_000);
                state = minutes + " min left";
            } else state = Math.round(progress) + "% watched";
            // Movies produce an empty episode label because their videoId has no colons, so only
            // the state is shown, for example "2 min left"; a series gives "S01 E03 · 2 min left".
            return ep.isEmpty() ? state : ep + " · " + state;
        }
    }

    private final Context context;
    private final Runnable changed;
    /**
     * Every worker result is posted here, so caches, `items` and `generation` are changed on the
     * main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so progress reads and server fetches run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService artworkIo = Executors.newFixedThreadPool(2);
    /**
     * Replaced wholesale on each successful load; callers read a filtered copy through `items()`.
     */
    private List<Recs.Pick> items = new ArrayList<>();
    /**
     * Account the current caches belong to; a different account at refresh time resets everything.
     */
    private AccountState owner = AccountState.EMPTY;
    /**
     * `busy` blocks a second refresh while one is in flight; `destroyed` makes every late callback
     * return early.
     */
    private boolean active, busy, destroyed;
    /**
     * Set once a load has answered, even with an error, so the rail can tell loading from empty.
     */
    boolean loaded;
    /**
     * Bumped for every refresh and on destroy; a response carrying an older value is discarded.
     */
    private int generation;
    private final Map<String, JSONObject> artwork = new HashMap<>();
    private final Set<String> artworkPending = new HashSet<>();
    /**
     * Maps a key to the time before which no new artwork fetch is attempted.
     */
    private final Map<String, Long> artworkFailed = new HashMap<>();
    private JSONArray localEvents = new JSONArray();
    private final Map<String, List<PlayerSessionPolicy.Episode>> localEpisodes = new HashMap<>();
    /**
     * Per-series time before which the episode list is not fetched again.
     */
    private final Map<String, Long> localEpisodesUntil = new HashMap<>();
    private final Set<String> localEpisodesPending = new HashSet<>();
    private String message = "Loading Up Next…";

    /**
     * Re-checks `active` because a post may still fire once after `pause`.
     */
    private final Runnable poll = () -> { if (active) refresh(); };

    UpNext(Context context, Runnable changed) {
        WatchProgress.init(context);
        // The application context is kept because the executors and posted tasks can outlive the
        // caller.
        this.context = context.getApplicationContext();
        this.changed = changed;
    }

    private static String hiddenKey(AccountState id) { return "uid:" + id.uid; }

    static boolean isHidden(Context context, AccountState id, Item item) {
        // Signed-out accounts have an empty uid and never hide anything.
        if (item == null || id.uid.isEmpty()) return false;
        return UpNextLocalPolicy.isHidden(context.getSharedPreferences(HIDDEN_PREFS, Context.MODE_PRIVATE)
                .getStringSet(hiddenKey(id), Collections.emptySet()), item.type, item.id);
    }

    /** Commits synchronously. */
    static boolean setHidden(Context context, AccountState id, Item item, int videoId, boolean hidden) {
        // Writes only while the given account is still the signed-in owner. `commit` returns
        // whether the write reached disk.
        if (item == null || !SelnofenAccount.current().owns(id.authKey, id.uid)) return false;
        // The lock makes the read-modify-write of the string set atomic, so two toggles cannot
        // overwrite each other's entries.
        synchronized (HIDDEN_LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(HIDDEN_PREFS, Context.MODE_PRIVATE);
            String key = hiddenKey(id);
            java.util.Set<String> updated = UpNextLocalPolicy.setHidden(
                    prefs.getStringSet(key, Collections.emptySet()), item.type, item.id, videoId, hidden);
            return prefs.edit().putStringSet(key, updated).commit();
        }
    }

    /** Drops the hidden entries of one title for this account. */
    static void clearHiddenForTitle(Context context, AccountState id, String kind, int tmdbId) {
        // Ids of zero or below, signed-out accounts and accounts no longer current are ignored.
        if (tmdbId <= 0 || id.uid.isEmpty() || !SelnofenAccount.current().owns(id.authKey, id.uid)) return;
        synchronized (HIDDEN_LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(HIDDEN_PREFS, Context.MODE_PRIVATE);
            String key = hiddenKey(id);
            java.util.Set<String> original = prefs.getStringSet(key, Collections.emptySet());
            java.util.Set<String> updated = UpNextLocalPolicy.clearTitle(original, kind, tmdbId);
            // Writes asynchronously and only when at least one entry was removed.
            if (!updated.equals(original)) prefs.edit().putStringSet(key, updated).apply();
        }
    }

    /**
     * Returns a new list each call and an empty one once the signed-in account differs from
     * `owner`. Hidden titles and titles `Tmdb` reports as seen are dropped. Picks without a
     * resolved positive id skip the seen check.
     */
    List<Recs.Pick> items() {
        List<Recs.Pick> visible = new ArrayList<>();
        if (!SelnofenAccount.current().owns(owner.authKey, owner.uid)) return visible;
        for (Recs.Pick item : items)
            if (!isHidden(context, owner, item.continuing)
                    && (item.id <= 0 || !Tmdb.isSeen(context, item.kind, item.id)))
                visible.add(item);
        return visible;
    }

    String message() { return message; }

    /**
     * Two result shapes: catalog metadata whose id starts with "tt" supplies poster, background
     * and logo, while a numeric lookup result supplies the numeric id, paths and rating fields.
     */
    private void applyArtwork(Recs.Pick pick, JSONObject match) {
        if (match.optString("id").startsWith("tt")) {
            pick.imdb = pick.continuing.id;
            pick.poster = match.optString("poster");
            pick.backdrop = match.optString("background");
            pick.logo = match.optString("logo");
        } else {
            pick.id = match.optInt("id");
            pick.poster = match.optString("poster_path", "");
            pick.backdrop = match.optString("backdrop_path", "");
            pick.rating = match.optDouble("vote_average", 0);
            pick.ratingCount = match.optInt("vote_count");
        }
    }

    /**
     * Resolves artwork lazily once per "kind:id" key and does nothing while paused or destroyed. A
     * cached match is applied immediately; otherwise one background fetch is started.
     */
    void enrich(Recs.Pick pick) {
        if (pick.continuing == null || destroyed || !active) return;
        String key = pick.kind + ":" + pick.continuing.id;
        JSONObject match = artwork.get(key);
        if (match != null) { applyArtwork(pick, match); return; }
        // Skips keys already in flight or still inside their failure window.
        if (artworkPending.contains(key) || System.currentTimeMillis() < artworkFailed.getOrDefault(key, 0L)) return;
        artworkPending.add(key);
        // Captures the owning account so a result arriving after an account switch is thrown away.
        AccountState epoch = owner;
        artworkIo.execute(() -> {
            JSONObject result = null;
            try {
                // In local mode the free catalog is asked directly; otherwise the "tt" id is
                // looked up and the first movie or tv result is used.
                if (localMode(epoch)) {
                    result = FreeCatalog.metadata(pick.kind.equals("tv") ? "series" : "movie",
                            pick.continuing.id);
                } else {
                    JSONArray found = Tmdb.get("/find/" + pick.continuing.id + "?external_source=imdb_id")
                            .optJSONArray(pick.kind.equals("tv") ? "tv_results" : "movie_results");
                    if (found != null && found.length() > 0) result = found.optJSONObject(0);
                }
            } catch (Exception ignored) { /* use neutral art, but retry later */ }
            final JSONObject foundItem = result;
            main.post(() -> {
                // On an account switch `refresh` has already cleared the pending set, so returning
                // early leaves nothing stuck.
                if (destroyed || !SelnofenAccount.current().owns(epoch.authKey, epoch.uid)) return;
                artworkPending.remove(key);
                if (foundItem == null) {
                    // A failed or empty lookup is retried no sooner than one minute later.
                    artworkFailed.put(key, System.currentTimeMillis() + 60_000);
                    return;
                }
                artwork.put(key, foundItem);
                // Applies the result to every current pick with the same key, not only the one
                // that asked, then redraws.
                for (Recs.Pick item : items)
                    if ((item.kind + ":" + item.continuing.id).equals(key)) applyArtwork(item, foundItem);
                changed.run();
            });
        });
    }

    void resume() { active = true; refresh(); }

    void pause() { active = false; main.removeCallbacks(poll); }

    /**
     * Bumping `generation` makes in-flight refresh results stale. `shutdownNow` interrupts the
     * workers, and any posts still queued return on `destroyed`.
     */
    void destroy() {
        destroyed = true;
        generation++;
        pause();
        io.shutdownNow();
        artworkIo.shutdownNow();
    }

    private void schedule() {
        // Removing first keeps at most one pending poll, however often this runs.
        main.removeCallbacks(poll);
        if (active) main.postDelayed(poll, 30_000);
    }

    private boolean localMode(AccountState owner) {
        // Local mode: standalone build, a signed-in account, and the account service not ready.
        return AppIdentity.standalone(context) && owner.signedIn() && !SelnofenAccount.ready();
    }

    /**
     * Parses at most 500 rows and skips null or invalid ones. Progress is clamped to 0–100 and
     * negative positions or durations to 0. The card subtitle is computed once from `Item.detail`.
     */
    private static List<Recs.Pick> picks(JSONArray source) {
        List<Recs.Pick> parsed = new ArrayList<>();
        for (int index = 0; source != null && index < Math.min(500, source.length()); index++) {
            JSONObject row = source.optJSONObject(index);
            if (row == null) continue;
            Item item = new Item();
            item.type = row.optString("type");
            item.id = row.optString("id");
            item.videoId = row.optString("videoId", item.id);
            if (!UpNextPolicy.valid(item.type, item.id, item.videoId)) continue;
            item.next = row.optBoolean("upNext");
            item.progress = Math.max(0, Math.min(100, row.optDouble("progress", 0)));
            item.positionMs = Math.max(0, row.optLong("positionMs"));
            item.durationMs = Math.max(0, row.optLong("durationMs"));
            Recs.Pick pick = new Recs.Pick();
            pick.kind = "series".equals(item.type) ? "tv" : "movie";
            pick.imdb = item.id;
            pick.title = row.optString("name", item.id);
            pick.continuing = item;
            pick.meta = item.detail();
            parsed.add(pick);
        }
        return parsed;
    }

    private void publishLocal(AccountState owner) {
        if (destroyed || !SelnofenAccount.current().owns(owner.authKey, owner.uid) || !localMode(owner)) return;
        // `picks` builds fresh Pick objects, so cached artwork is applied again below.
        items = picks(LocalContinue.project(localEvents, localEpisodes, System.currentTimeMillis()));
        for (Recs.Pick item : items) {
            JSONObject match = artwork.get(item.kind + ":" + item.continuing.id);
            if (match != null) applyArtwork(item, match);
        }
        loaded = true;
        // Clears the message when there is something to show.
        message = items.isEmpty() ? "Nothing to continue yet. Start watching a movie or show." : "";
        changed.run();
    }

    /** Loads episode lists for up to eight completed series per pass, each with a retry TTL. */
    private void loadLocalEpisodes(AccountState owner) {
        java.util.List<String> ids = LocalContinue.completedSeries(localEvents);
        // Drops cached episode lists and retry times for series that are no longer in the
        // completed list.
        localEpisodes.keySet().retainAll(ids);
        localEpisodesUntil.keySet().retainAll(ids);
        long now = System.currentTimeMillis(); int started = 0;
        for (String id : ids) {
            // At most eight fetches start per pass; the rest wait for a later pass.
            if (started >= 8) break;
            if (localEpisodesPending.contains(id) || now < localEpisodesUntil.getOrDefault(id, 0L)) continue;
            started++; localEpisodesPending.add(id);
            artworkIo.execute(() -> {
                java.util.List<PlayerSessionPolicy.Episode> episodes = null;
                JSONObject metadata = null;
                try {
                    metadata = FreeCatalog.metadata("series", id);
                    episodes = PlayerEpisodes.fromMetadata(id, metadata);
                } catch (Exception ignored) {}
                java.util.List<PlayerSessionPolicy.Episode> loaded = episodes;
                JSONObject loadedMetadata = metadata;
                main.post(() -> {
                    if (destroyed || !SelnofenAccount.current().owns(owner.authKey, owner.uid)) return;
                    localEpisodesPending.remove(id);
                    // A failed fetch is retried after one minute and a successful one refreshed
                    // after thirty.
                    localEpisodesUntil.put(id, System.currentTimeMillis() + (loaded == null ? 60_000 : 30 * 60_000));
                    if (loaded != null) {
                        localEpisodes.put(id, loaded);
                        // The series metadata doubles as its "tv:" artwork entry, so `enrich`
                        // needs no separate fetch.
                        artwork.put("tv:" + id, loadedMetadata);
                    }
                    // Each finished series republishes the rail, so next-episode cards appear as
                    // soon as their list arrives.
                    publishLocal(owner);
                });
            });
        }
    }

    private void refreshLocal(AccountState owner, int identity) {
        // Reads local progress off the main thread, then applies it on the main looper.
        io.execute(() -> {
            JSONArray source = WatchProgress.local(owner);
            main.post(() -> {
                if (destroyed || identity != generation) return;
                busy = false;
                if (SelnofenAccount.current().owns(owner.authKey, owner.uid)
                        && localMode(owner)) {
                    java.util.Set<String> active = LocalContinue.mediaKeys(source);
                    // Artwork and failure entries are kept only for keys `LocalContinue.mediaKeys`
                    // reports for the new events.
                    artwork.keySet().retainAll(active);
                    artworkFailed.keySet().retainAll(active);
                    localEvents = source;
                    // Publishes first with whatever episode lists are cached, then starts fetching
                    // the missing ones.
                    publishLocal(owner); loadLocalEpisodes(owner);
                }
                // Reschedules even when the account changed, so the next poll can pick up the new
                // account.
                schedule();
            });
        });
    }

    private void refresh() {
        AccountState current = SelnofenAccount.current();
        // An account change resets every cache and shows the loading message before any new data
        // arrives.
        if (!current.owns(owner.authKey, owner.uid)) {
            owner = current; items.clear(); artwork.clear(); artworkFailed.clear();
            artworkPending.clear(); localEvents = new JSONArray();
            localEpisodes.clear(); localEpisodesUntil.clear(); localEpisodesPending.clear();
            loaded = false; message = "Loading Up Next…"; changed.run();
        }
        // When busy, destroyed, or neither server nor local mode is usable, this only re-arms the
        // poll.
        if (busy || destroyed || (!SelnofenAccount.ready() && !localMode(current))) { schedule(); return; }
        // The prefix increment gives this request the new generation that responses are compared
        // with.
        busy = true; int identity = ++generation;
        if (localMode(current)) { refreshLocal(current, identity); return; }
        io.execute(() -> {
            // Pending local progress is pushed first so the fetch below reflects it; a failed push
            // still lets the fetch run.
            try { WatchProgress.flush(current); } catch (Exception ignored) { /* still fetch progress */ }
            try {
                JSONObject response = SelnofenAccount.progress(null, current);
                List<Recs.Pick> parsed = picks(response.optJSONArray("items"));
                // A source reported "unavailable" only changes the wording when the list comes
                // back empty.
                JSONArray providers = response.optJSONArray("sources"); boolean failed = false;
                for (int i = 0; providers != null && i < providers.length(); i++)
                    if ("unavailable".equals(providers.getJSONObject(i).optString("status"))) failed = true;
                boolean providerFailed = failed;
                main.post(() -> {
                    if (destroyed || identity != generation) return;
                    busy = false;
                    if (SelnofenAccount.current().owns(current.authKey, current.uid)) {
                        // Server results replace the list wholesale; cached artwork is reapplied
                        // later through `enrich`.
                        loaded = true; items = parsed;
                        message = parsed.isEmpty() ? (providerFailed
                                ? "Couldn't refresh all progress. Try again shortly."
                                : "Nothing to continue yet. Start watching a movie or show.") : "";
                        changed.run();
                    }
                    schedule();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (destroyed || identity != generation) return;
                    busy = false;
                    if (SelnofenAccount.current().owns(current.authKey, current.uid)) {
                        loaded = true;
                        message = "Couldn't refresh Up Next. Check your connection.";
                        changed.run();
                    }
                    schedule();
                });
            }
        });
    }
}
