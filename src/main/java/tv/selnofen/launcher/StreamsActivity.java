/*
 * Shows the playable sources for one movie or episode, gathered from the signed-in account's
 * Stremio add-ons, beneath a pinned banner that describes the title. The static open and resume
 * methods build the launching Intent; onCreate reads it, builds the result view, and then starts
 * two background threads. The load thread resolves the video id and fetches sources; the artwork
 * thread fills in missing banner artwork and metadata from TMDB. Both threads post back through
 * the main Handler, where current() and the generation counter drop results for a finishing
 * activity, a switched account or a superseded load. Without app access, the Intent is turned into
 * a checked continuation and carried through onboarding.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamsActivity extends Activity {
    /**
     * Number of source cards added per page; appendSources gives the view a loader for the next
     * page only while more sources remain.
     */
    private static final int SOURCES_PER_PAGE = 32;

    /**
     * Matches, case-insensitively, a scheme followed by :// or a magnet: prefix, up to the next
     * whitespace; sourceText removes these matches so links in add-on text are not shown on tiles
     * or in dialogs.
     */
    private static final Pattern LINK =
            Pattern.compile("(?i)\\b(?:[a-z][a-z0-9+.-]*://|magnet:)\\S+");
    /**
     * Matches a line break together with its surrounding whitespace, so multi-line details
     * collapse into a single " · "-separated preview line.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\\s*\\R\\s*");

    /**
     * Handler on the main looper; the worker threads post through it, so views and UI fields are
     * only changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cards shown so far, in source order; its size is the index of the next source to page in,
     * and appendSources compares it with start to ignore stale page requests.
     */
    private final List<StudioHome.Card> cards = new ArrayList<>();

    private KodiHomeView results;
    private Hero hero;
    /**
     * Account captured at creation; current() checks the live account against its authKey and uid,
     * so work started for one account is dropped after a switch.
     */
    private AccountState owner;
    /**
     * Sources from the last finished load; card ids are index + 1 into this list, and load clears
     * it together with the cards so the two stay aligned.
     */
    private List<StremioStreams.Source> sources = Collections.emptyList();
    private Thread worker;
    private Thread artworkWorker;
    private TextView sourcePreview;
    /**
     * Either "movie" or "series"; any kind or type extra other than "movie" counts as a series.
     */
    private String type;
    /**
     * Set only when the load worker posts its resolved id; openSource and openStremio do nothing
     * while it is null.
     */
    private String videoId;
    private String title;
    private String catalogLabel;
    /**
     * True from the start of load until show or an error message runs; it stops a second
     * concurrent load.
     */
    private boolean loading;
    /**
     * Bumped by each load and by onDestroy; every posted callback compares it with the value
     * captured when its work began, so results of an older load are ignored.
     */
    private int generation;

    static void open(Context context, String kind, int id, int season, int episode,
                     String title) {
        open(context, kind, id, season, episode, title, null);
    }

    /**
     * Launches with TMDB-style extras (kind, numeric id, season, episode); the playable video id
     * is resolved later through TMDB external ids. A given hero travels as a nested bundle.
     */
    static void open(Context context, String kind, int id, int season, int episode,
                     String title, Hero hero) {
        Intent intent = new Intent(context, StreamsActivity.class)
                .putExtra("kind", kind)
                .putExtra("id", id)
                .putExtra("season", season)
                .putExtra("episode", episode)
                .putExtra("title", title);
        if (hero != null) hero.put(intent);
        context.startActivity(intent);
    }

    static void resume(Context context, UpNext.Item item, String title) {
        resume(context, item, title, null);
    }

    /**
     * Launches from an Up Next item using its ready-made type and videoId, and ignores items that
     * fail UpNextPolicy. For a next-episode item, position and percent are reset to zero so
     * playback starts at the beginning; otherwise the saved position and progress carry over.
     */
    static void resume(Context context, UpNext.Item item, String title,
                       Hero hero) {
        if (!UpNextPolicy.valid(item.type, item.id, item.videoId)) return;
        Intent intent = new Intent(context, StreamsActivity.class)
                .putExtra("type", item.type)
                .putExtra("videoId", item.videoId)
                .putExtra("title", title)
                .putExtra("positionMs", item.next ? 0L : item.positionMs)
                .putExtra("resumePercent", item.next ? 0.0 : item.progress);
        if (hero != null) hero.put(intent);
        context.startActivity(intent);
    }

    /**
     * When the destination passes continuation's checks, its rebuilt extras ride along under
     * "stream_selection" so afterLogin can restore it. An invalid destination still opens
     * onboarding, just with no return target.
     */
    static Intent loginIntent(Context context, Intent destination) {
        Intent intent = new Intent(context, OnboardingActivity.class);
        Intent safe = continuation(context, destination);
        if (safe != null) {
            intent.putExtra("after_login", "streams")
                    .putExtra("stream_selection", safe.getExtras());
        }
        return intent;
    }

    /**
     * Returns null unless the "after_login" marker is "streams". The stored extras go through
     * continuation again instead of being reused directly, and a RuntimeException while reading
     * the bundle also gives null.
     */
    static Intent afterLogin(Context context, Intent intent) {
        if (!"streams".equals(intent.getStringExtra("after_login"))) return null;
        try {
            Bundle extras = intent.getBundleExtra("stream_selection");
            if (extras == null) return null;
            return continuation(context, new Intent().putExtras(extras));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Copies only known extras into a fresh Intent and checks each one. A videoId wins if present,
     * and its part before the first colon must pass UpNextPolicy.valid. Otherwise id must be
     * positive, season 0..999 and episode 0..9999, and a series needs a nonzero episode; for
     * example, kind "tv", id 42, season 1, episode 0 gives null.
     */
    private static Intent continuation(Context context, Intent source) {
        String kind = "movie".equals(source.getStringExtra("kind"))
                || "movie".equals(source.getStringExtra("type"))
                ? "movie" : "series";
        String videoId = source.getStringExtra("videoId");
        Intent response = new Intent(context, StreamsActivity.class);
        if (videoId != null) {
            if (!UpNextPolicy.valid(kind, videoId.split(":", 2)[0], videoId)) {
                return null;
            }
            response.putExtra("type", kind).putExtra("videoId", videoId);
        } else {
            int id = source.getIntExtra("id", 0);
            int season = source.getIntExtra("season", 0);
            int episode = source.getIntExtra("episode", 0);
            if (id <= 0 || season < 0 || season > 999 || episode < 0 || episode > 9999
                    || ("series".equals(kind) && episode == 0)) {
                return null;
            }
            // The kind is written back as "movie" or "tv"; onCreate treats anything but "movie" as
            // a series.
            response.putExtra("kind", "movie".equals(kind) ? "movie" : "tv")
                    .putExtra("id", id)
                    .putExtra("season", season)
                    .putExtra("episode", episode);
        }
        String passedTitle = displayText(source.getStringExtra("title"), 400);
        response.putExtra("title", passedTitle);
        // Clamped to 0..604800000 ms; a negative position such as -5 becomes 0.
        long position = Math.max(0, Math.min(604800000L,
                source.getLongExtra("positionMs", 0L)));
        double progress = source.getDoubleExtra("resumePercent", 0);
        // NaN or infinite progress becomes 0 before it is clamped to 0..100, so 150.0 is stored as
        // 100.
        if (!Double.isFinite(progress)) progress = 0;
        response.putExtra("positionMs", position)
                .putExtra("resumePercent", Math.max(0, Math.min(100, progress)));
        // The hero goes back through Hero's constructor, which reapplies its length limits and
        // link checks; a missing hero falls back to the title and a "Movie" or "Episode" context.
        Hero.read(source, passedTitle, "movie".equals(kind) ? "Movie" : "Episode")
                .put(response);
        return response;
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Without app access, the activity forwards its Intent to onboarding and finishes before
        // any view exists, which is why the lifecycle methods below check results for null.
        super.onCreate(saved);
        Ui.init(this);
        owner = SelnofenAccount.current();
        if (!AppAccess.ready(this)) {
            startActivity(loginIntent(this, getIntent()));
            finish();
            return;
        }

        Intent intent = getIntent();
        // An empty or missing title falls back to the "Sources" label.
        title = prefer(displayText(intent.getStringExtra("title"), 400),
                streamsLabel());
        type = "movie".equals(intent.getStringExtra("kind"))
                || "movie".equals(intent.getStringExtra("type"))
                ? "movie" : "series";
        hero = Hero.read(intent, title, "movie".equals(type)
                ? Ui.tr("Filme", "Movie") : Ui.tr("Episódio", "Episode"));

        // Choosing a result card calls openSource; the second callback closes the activity.
        results = new KodiHomeView(this, this::openSource,
                this::finish, null, null);
        results.setResultLandscapeOnly();
        results.setResultPrimaryIcon("apps");
        results.setResultVersionBadge("");
        float scale = TvUi.k(this);
        // Preview line for the focused tile. INVISIBLE keeps its space until a tile with detail
        // gains focus, and it is hidden from accessibility because the tile's content description
        // already holds that text.
        sourcePreview = TvUi.text(this, scale, 24, Ui.medium, 0xfff5f6f8);
        sourcePreview.setGravity(Gravity.CENTER_VERTICAL);
        sourcePreview.setMaxLines(2);
        sourcePreview.setEllipsize(TextUtils.TruncateAt.END);
        sourcePreview.setPadding(Math.round(22 * scale), Math.round(12 * scale),
                Math.round(22 * scale), Math.round(12 * scale));
        sourcePreview.setBackground(TvUi.round(0xe8182533, 14 * scale));
        sourcePreview.setVisibility(View.INVISIBLE);
        sourcePreview.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        results.setResultFocusDetails(sourcePreview);
        results.setResultTileDecoration(this::decorateSourceTile);
        setContentView(results);

        results.startResults(streamsLabel(), false);
        StudioHome.Card card = heroCard(hero);
        // The pinned banner's primary action is selectSources and its secondary action is
        // showOptions.
        results.pinResultHero(card, heroDetails(card),
                hero.context, streamsLabel(), this::selectSources, this::showOptions);
        // The source load and the artwork lookup run in parallel and update the view
        // independently.
        load();
        loadArtworkFallback();
    }

    /**
     * True only while the activity is alive and the signed-in account still owns the captured key
     * and uid; it guards every posted callback and user action.
     */
    private boolean current() {
        return !isFinishing() && !isDestroyed()
                && SelnofenAccount.current().owns(owner.authKey, owner.uid);
    }

    private static String streamsLabel() {
        return Ui.tr("Fontes", "Sources");
    }

    /**
     * While loading, or once sources exist, this moves focus into the results; after an error or
     * an empty result it retries the load.
     */
    private void selectSources() {
        if (loading || !sources.isEmpty()) results.focusResults();
        else load();
    }

    /**
     * Resets cards, sources, preview and badge on the main thread, then a worker resolves the id
     * and asks StremioStreams for sources. An IllegalArgumentException from resolveVideoId selects
     * the unsupported-ID message, and any other exception selects the connection message. Every
     * post checks both current() and the captured generation.
     */
    private void load() {
        if (loading || !current()) return;
        loading = true;
        int loadGeneration = ++generation;
        cards.clear();
        sources = Collections.emptyList();
        setSourcePreview(null, "");
        results.setResultPrimaryLabel(streamsLabel());
        results.setResultVersionBadge("");
        // Passing the now-empty list clears the cards left by a previous load.
        results.resultCards(0, streamsLabel(), cards, null, null);
        refreshHero(hero);
        results.resultMessage(Ui.tr("Buscando fontes dos seus add-ons do Stremio…",
                "Finding streams from your Stremio add-ons…"));

        worker = new Thread(() -> {
            try {
                String resolved = resolveVideoId();
                // Handler posts run in order, so videoId is set before show adds any card that
                // openSource could use.
                main.post(() -> {
                    if (current() && generation == loadGeneration) videoId = resolved;
                });
                StremioStreams.Result result =
                        StremioStreams.load(owner, type, resolved);
                // The badge is computed on the worker thread from the display and the source list.
                String badge = HeroVersion.bestLabel(
                        getWindowManager().getDefaultDisplay(), result.sources);
                main.post(() -> {
                    if (!current() || generation != loadGeneration) return;
                    show(result, badge);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!current() || generation != loadGeneration) return;
                    loading = false;
                    showMessage(e instanceof IllegalArgumentException
                            ? Ui.tr("Este título não tem um ID de filme ou episódio compatível.",
                            "This title has no supported IMDb movie or episode ID.")
                            : Ui.tr("Não foi possível carregar seus add-ons. Verifique a conexão e a conta do Stremio.",
                            "Couldn't load your add-ons. Check your connection and Stremio sign-in."));
                });
            }
        }, "stremio-streams");
        worker.start();
    }

    /**
     * Runs on the worker thread. A valid videoId extra is returned as is. Otherwise the numeric
     * TMDB id (plus a positive episode for a series) is turned into an IMDb id through the
     * external_ids endpoint, which StreamPolicy.videoId combines with season and episode. Missing
     * or invalid ids throw IllegalArgumentException.
     */
    private String resolveVideoId() throws Exception {
        Intent intent = getIntent();
        String value = intent.getStringExtra("videoId");
        if (value != null) {
            if (!UpNextPolicy.valid(type, value.split(":", 2)[0], value)) {
                throw new IllegalArgumentException();
            }
            return value;
        }

        int id = intent.getIntExtra("id", 0);
        int episode = intent.getIntExtra("episode", 0);
        if (id <= 0 || ("series".equals(type) && episode <= 0)) {
            throw new IllegalArgumentException();
        }
        JSONObject external = Tmdb.get("/" + tmdbKind() + "/" + id + "/external_ids");
        return StreamPolicy.videoId(external.optString("imdb_id"),
                intent.getIntExtra("season", 0), episode);
    }

    private String tmdbKind() {
        return "movie".equals(type) ? "movie" : "tv";
    }

    /**
     * With no sources, the message separates having no compatible add-ons (addons == 0) from
     * add-ons that returned nothing. Otherwise the label counts sources and failed add-ons; for
     * example, 40 sources and 2 failures give "Sources · 40 · 2 add-ons unavailable".
     */
    private void show(StremioStreams.Result result, String badge) {
        loading = false;
        sources = result.sources;
        results.setResultVersionBadge(badge);
        if (sources.isEmpty()) {
            showMessage(result.addons == 0
                    ? Ui.tr("Nenhum add-on compatível. Gerencie seus add-ons do Stremio e tente novamente.",
                    "No compatible stream add-ons found. Manage your Stremio add-ons and retry.")
                    : Ui.tr("Nenhuma fonte encontrada para este título.",
                    "No streams found for this title."));
            return;
        }
        catalogLabel = streamsLabel() + " · " + sources.size();
        if (result.failures > 0) {
            catalogLabel += " · " + result.failures
                    + Ui.tr(" add-ons indisponíveis", " add-ons unavailable");
        }
        appendSources(0);
    }

    private void showMessage(String text) {
        results.setResultPrimaryLabel(Ui.tr("Tentar novamente", "Retry"));
        refreshHero(hero);
        results.resultMessage(text);
    }

    /**
     * Adds cards for sources start up to end, where end is at most start + 32. With 40 sources,
     * the call for 0 adds 0..31 and hands over a loader for 32, which adds 32..39 and hands over
     * null. The size guard drops repeated or stale page calls. Card ids are i + 1.
     */
    private void appendSources(int start) {
        if (!current() || cards.size() != start) return;
        int end = Math.min(sources.size(), start + SOURCES_PER_PAGE);
        for (int i = start; i < end; i++) {
            StremioStreams.Source source = sources.get(i);
            // The predicate accepts every token; when parsing finds no quality, the first line of
            // the source name is used instead.
            ReleaseQuality quality = ReleaseQuality.parse(source.filename,
                    source.name, source.description, (name, value, enclosed) -> true);
            String quality_label = quality == null
                    ? firstLine(sourceText(source.name, 100)) : quality.label();
            String addon = prefer(firstLine(sourceText(source.addon, 60)),
                    Ui.tr("Add-on", "Add-on"));
            // The card title is the add-on name, followed by " · " and the quality label unless
            // that label is empty or identical to it.
            String versionName = addon;
            if (!quality_label.isEmpty() && !versionName.equals(quality_label)) {
                versionName += " · " + quality_label;
            }
            String detail = sourceDescription(source);
            Tmdb.Title item = new Tmdb.Title("stream", i + 1, versionName,
                    "", "", "", 0);
            item.overview = detail;
            // The action label in the card metadata follows needsStremio, matching the branch
            // openSource will take.
            cards.add(new StudioHome.Card(item, "", "", new JSONObject(
                    Map.of("action", source.needsStremio
                            ? Ui.tr("Abrir no Stremio", "Open in Stremio")
                            : Ui.tr("Assistir no Selnofen", "Play in Selnofen")))));
        }
        results.resultCards(0, catalogLabel, cards,
                end < sources.size() ? () -> appendSources(end) : null, null);
    }

    /**
     * Uses the description (up to 1200 characters, links removed) and falls back to the filename
     * (up to 400).
     */
    private static String sourceDescription(StremioStreams.Source source) {
        return prefer(sourceText(source.description, 1200),
                sourceText(source.filename, 400));
    }

    /**
     * Detail is the filename if present, else the longer of overview and name, flattened into one
     * line. A preview of 45 characters or fewer that already appears in the card title or overview
     * is dropped. The preview joins the content description only when the full detail is not
     * already in the title or overview. Long press opens showSourceInfo.
     */
    private void decorateSourceTile(TvUi.CatalogTile tile, Tmdb.Title source) {
        // source.id - 1 maps the tile back to its source; this holds because the tiles are built
        // from the current list.
        StremioStreams.Source stream = sources.get(source.id - 1);
        String filename = sourceText(stream.filename, 600);
        String name = sourceText(stream.name, 600);
        String overview = source.overview;
        String detail = prefer(filename, overview.length() >= name.length()
                ? overview : name);
        String preview = LINE_BREAK.matcher(detail).replaceAll(" · ");
        if (preview.length() <= 45 && (source.name.contains(preview)
                || overview.contains(preview))) preview = "";
        if (!preview.isEmpty() && !source.name.contains(detail)
                && !overview.contains(detail)) {
            tile.setContentDescription(tile.getContentDescription()
                    + "\n" + preview);
        }
        // Effectively final copy of the preview for the focus listener.
        String visibleDetail = preview;
        // Losing focus clears the preview only if this tile still owns it, so a neighbour that
        // already took focus keeps its text.
        tile.setOnTileFocusChange((view, focused) -> {
            if (focused) setSourcePreview(view, visibleDetail);
            else if (sourcePreview.getTag() == view) setSourcePreview(null, "");
        });
        tile.setOnLongClickListener(view -> {
            showSourceInfo(source);
            return true;
        });
    }

    /**
     * The tag records which tile owns the text; empty text hides the line.
     */
    private void setSourcePreview(View owner, String text) {
        sourcePreview.setTag(owner);
        sourcePreview.setText(text);
        sourcePreview.setVisibility(text.isEmpty()
                ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Lists the name unless the card title already contains it, the filename unless the overview
     * contains it or it equals the name, then the overview. When every part is empty, it falls
     * back to the action label. An index outside the list does nothing.
     */
    private void showSourceInfo(Tmdb.Title source) {
        if (!current()) return;
        int index = source.id - 1;
        if (index < 0 || index >= sources.size()) return;
        StremioStreams.Source stream = sources.get(index);
        List<String> lines = new ArrayList<>();
        String name = sourceText(stream.name, 200);
        if (!name.isEmpty() && !source.name.contains(name)) lines.add(name);
        String filename = sourceText(stream.filename, 600);
        if (!filename.isEmpty() && !source.overview.contains(filename)
                && !filename.equals(name)) lines.add(filename);
        if (!source.overview.isEmpty()) lines.add(source.overview);
        if (lines.isEmpty()) lines.add(stream.needsStremio
                ? Ui.tr("Abrir no Stremio", "Open in Stremio")
                : Ui.tr("Assistir no Selnofen", "Play in Selnofen"));
        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog)
                .setTitle(source.name)
                .setMessage(TextUtils.join("\n\n", lines))
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Non-episodic titles whose hero already has a backdrop and metadata skip the lookup. Episodic
     * means a series launched with a videoId, and it is always looked up so the banner can show
     * the episode. Failures are ignored and the current hero stays.
     */
    private void loadArtworkFallback() {
        Intent intent = getIntent();
        String sourceId = intent.getStringExtra("videoId");
        boolean episodic = "series".equals(type) && sourceId != null;
        Hero current = hero;
        if (!episodic && !current.backdrop.isEmpty()
                && !current.metadata.isEmpty()) return;
        artworkWorker = new Thread(() -> {
            try {
                Hero data = lookupHero(intent, sourceId, episodic, current);
                main.post(() -> {
                    if (current() && data != null) refreshHero(data);
                });
            } catch (Exception ignored) {
            }
        }, "stremio-title-artwork");
        artworkWorker.start();
    }

    /**
     * Uses the numeric id extras when present. Otherwise it maps the IMDb part of the videoId to a
     * TMDB id through StudioHome.tmdbMatch and, for episodic titles, reads season and episode from
     * the second and third colon parts. Returns null without an id, or for a series without a
     * positive episode.
     */
    private Hero lookupHero(Intent intent, String videoId, boolean episodic,
                            Hero current) throws Exception {
        int id = intent.getIntExtra("id", 0);
        int season = intent.getIntExtra("season", 0);
        int episode = intent.getIntExtra("episode", 0);
        if (id <= 0 && videoId != null) {
            String[] parts = videoId.split(":");
            if (!UpNextPolicy.valid(type, parts[0], videoId)) return null;
            JSONObject match = StudioHome.tmdbMatch(parts[0], tmdbKind());
            if (match != null) id = match.optInt("id");
            if (episodic) {
                season = Integer.parseInt(parts[1]);
                episode = Integer.parseInt(parts[2]);
            }
        }
        if (id <= 0) return null;
        String base = "/" + tmdbKind() + "/" + id;
        JSONObject item = Tmdb.get(base);
        String backdrop = KodiHomeView.titleArtwork(
                item.optString("backdrop_path"),
                "https://image.tmdb.org/t/p/original");
        // A movie keeps every existing hero value and takes only the empty ones from TMDB.
        if ("movie".equals(type)) {
            return new Hero(current.name, current.context,
                    prefer(current.backdrop, backdrop), current.logo,
                    prefer(current.metadata, movieMetadata(item)),
                    current.imdbRating,
                    prefer(current.synopsis, item.optString("overview", "")));
        }
        if (episode <= 0) return null;
        JSONObject episodeData = Tmdb.get(base + "/season/" + season
                + "/episode/" + episode);
        String episodeBackdrop = KodiHomeView.titleArtwork(
                episodeData.optString("still_path"),
                "https://image.tmdb.org/t/p/original");
        // Episodic titles prefer the episode still, then the existing backdrop, then the show
        // backdrop; other titles keep the existing backdrop first.
        String backdropValue = episodic
                ? prefer(episodeBackdrop, prefer(current.backdrop, backdrop))
                : prefer(current.backdrop, prefer(episodeBackdrop, backdrop));
        // In the episodic case the banner switches to the episode: its name, the show name plus
        // UpNextPolicy.episode as context, the episode metadata and overview. Logo and rating are
        // cleared there; in the other case existing values only have gaps filled.
        return new Hero(episodic ? prefer(episodeData.optString("name"),
                current.name) : current.name,
                episodic ? prefer(item.optString("name"), current.context)
                        + " · " + UpNextPolicy.episode(videoId) : current.context,
                backdropValue,
                episodic ? "" : current.logo,
                episodic ? episodeMetadata(episodeData)
                        : prefer(current.metadata, episodeMetadata(episodeData)),
                episodic ? "" : current.imdbRating,
                episodic ? episodeData.optString("overview", "")
                        : prefer(current.synopsis,
                        episodeData.optString("overview", "")));
    }

    /**
     * Joins the year (only from a YYYY-MM-DD release date), up to two genre names and a positive
     * runtime. With no valid date, genres Action, Drama and Crime, and runtime 0, the result is
     * "Action, Drama".
     */
    private static String movieMetadata(JSONObject item) {
        List<String> parts = new ArrayList<>();
        String release = item.optString("release_date");
        if (release.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            parts.add(release.substring(0, 4));
        }
        JSONArray genres = item.optJSONArray("genres");
        List<String> names = new ArrayList<>();
        for (int index = 0; genres != null && index < Math.min(2, genres.length());
             index++) {
            JSONObject genre = genres.optJSONObject(index);
            if (genre != null) names.add(genre.optString("name"));
        }
        if (!names.isEmpty()) parts.add(TextUtils.join(", ", names));
        int runtime = item.optInt("runtime");
        if (runtime > 0) parts.add(runtime + " min");
        return TextUtils.join(" · ", parts);
    }

    /**
     * Keeps the whole air date when it matches YYYY-MM-DD, plus a positive runtime; both missing
     * gives "".
     */
    private static String episodeMetadata(JSONObject item) {
        List<String> parts = new ArrayList<>();
        String airDate = item.optString("air_date");
        if (airDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) parts.add(airDate);
        int runtime = item.optInt("runtime");
        if (runtime > 0) parts.add(runtime + " min");
        return TextUtils.join(" · ", parts);
    }

    /**
     * The "year" key carries the whole metadata line for StudioHome.Hero. The id is 0 when the
     * activity was launched by videoId.
     */
    private StudioHome.Card heroCard(Hero data) {
        String kind = "movie".equals(type) ? "movie" : "episode";
        int id = getIntent().getIntExtra("id", 0);
        JSONObject metadata = new JSONObject(Map.of(
                "description", data.synopsis,
                "year", data.metadata,
                "imdbRating", data.imdbRating,
                "logo", data.logo));
        return new StudioHome.Card("stream-title:" + id, data.name, kind,
                "", data.backdrop, data.logo, "", data.synopsis,
                true, false, null, metadata);
    }

    private static StudioHome.Hero heroDetails(StudioHome.Card card) {
        return new StudioHome.Hero(card.metadata);
    }

    /**
     * Replaces the stored hero and redraws the pinned banner; load calls it with the unchanged
     * hero after resetting the results.
     */
    private void refreshHero(Hero data) {
        hero = data;
        StudioHome.Card card = heroCard(data);
        results.updatePinnedResultHero(card, heroDetails(card), data.context);
    }

    /**
     * Null, empty or the literal text "null" take the fallback.
     */
    private static String prefer(String value, String fallback) {
        return value == null || value.isEmpty() || value.equals("null")
                ? fallback : value;
    }

    /**
     * Trims, then cuts to the limit with the ellipsis counted in it: a 401-character title with
     * limit 400 becomes 399 characters plus "…". Null and "null" give "".
     */
    private static String displayText(String value, int limit) {
        if (value == null || value.equals("null")) return "";
        value = value.trim();
        return value.length() <= limit ? value
                : value.substring(0, limit - 1) + "\u2026";
    }

    /**
     * Links are removed before trimming and cutting, so the limit applies only to the remaining
     * text.
     */
    private static String sourceText(String value, int limit) {
        if (value == null) return "";
        return displayText(LINK.matcher(value).replaceAll(""), limit);
    }

    /**
     * First line, trimmed; an empty value stays empty.
     */
    private static String firstLine(String value) {
        return value.split("\\R", 2)[0].trim();
    }

    /**
     * Retry interrupts a running worker and clears loading so that load can start again; the new
     * generation makes any posts from the interrupted worker be ignored.
     */
    private void showOptions() {
        if (!current()) return;
        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog)
                .setTitle(streamsLabel())
                .setItems(new String[] {Ui.tr("Tentar novamente", "Retry")},
                        (dialog, index) -> {
                            if (loading && worker != null) worker.interrupt();
                            loading = false;
                            load();
                        })
                .show();
    }

    /**
     * Index out of range or an unresolved videoId does nothing. Direct sources open the in-app
     * player with the full list and the launch resume values. Stremio-only sources open
     * externalUrl when StreamPolicy.web accepts it, showing a toast if no app handles it;
     * otherwise they fall through to openStremio.
     */
    private void openSource(Tmdb.Title source) {
        if (!current()) {
            finish();
            return;
        }
        int index = source.id - 1;
        if (index < 0 || index >= sources.size() || videoId == null) return;
        StremioStreams.Source selected = sources.get(index);
        if (!selected.needsStremio) {
            SelnofenPlayerActivity.open(this, selected, type, videoId, title,
                    getIntent().getLongExtra("positionMs", 0),
                    getIntent().getDoubleExtra("resumePercent", 0), sources);
            return;
        }
        if (StreamPolicy.web(selected.externalUrl, true)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(selected.externalUrl)));
            } catch (Exception ignored) {
                Toast.makeText(this, "No app can open this source.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        openStremio();
    }

    private void openStremio() {
        if (!current() || videoId == null) return;
        try {
            String metaId = videoId.split(":")[0];
            String deepLink = "stremio:///detail/" + type + "/" + metaId
                    + "/" + videoId;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                    .setPackage("com.stremio.one"));
        } catch (Exception ignored) {
            Toast.makeText(this, "Install Stremio to open this source type.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // results is null only when onCreate redirected to onboarding; an account change while
        // paused finishes the activity here.
        if (results == null) return;
        if (!current()) {
            finish();
            return;
        }
        results.resume();
    }

    @Override
    protected void onPause() {
        if (results != null) results.pause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (results == null || !results.back()) super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Puts focus back on the results when the window regains focus with nothing, or only the
        // root, focused.
        if (focused && results != null && (results.findFocus() == null
                || results.findFocus() == results)) results.focusResults();
    }

    @Override
    protected void onDestroy() {
        // Bumping generation makes queued posts from either worker fail their checks; the workers
        // are then interrupted.
        generation++;
        if (worker != null) worker.interrupt();
        if (artworkWorker != null) artworkWorker.interrupt();
        if (results != null) results.destroy();
        super.onDestroy();
    }

    /**
     * Banner data limited in size: the constructor cuts each text field and blanks any backdrop or
     * logo that StreamPolicy.web rejects, so values taken from Intent extras stay bounded before
     * display.
     */
    static final class Hero {
        final String name;
        final String context;
        final String backdrop;
        final String logo;
        final String metadata;
        final String imdbRating;
        final String synopsis;

        Hero(String name, String context, String backdrop, String logo,
             String metadata, String imdbRating, String synopsis) {
            this.name = displayText(name, 240);
            this.context = displayText(context, 240);
            this.backdrop = StreamPolicy.web(backdrop, true) ? backdrop : "";
            this.logo = StreamPolicy.web(logo, true) ? logo : "";
            this.metadata = displayText(metadata, 500);
            this.imdbRating = displayText(imdbRating, 16);
            this.synopsis = displayText(synopsis, 4000);
        }

        /**
         * Writes all seven fields into a nested "hero" bundle; read is its inverse.
         */
        private void put(Intent intent) {
            Bundle hero = new Bundle();
            hero.putString("name", name);
            hero.putString("context", context);
            hero.putString("backdrop", backdrop);
            hero.putString("logo", logo);
            hero.putString("metadata", metadata);
            hero.putString("imdbRating", imdbRating);
            hero.putString("synopsis", synopsis);
            intent.putExtra("hero", hero);
        }

        /**
         * A missing bundle gives the fallback title and context with every other field empty; an
         * empty or "null" name or context also falls back.
         */
        private static Hero read(Intent intent, String fallbackTitle,
                                 String fallbackContext) {
            Bundle hero = intent.getBundleExtra("hero");
            if (hero == null) {
                return new Hero(fallbackTitle, fallbackContext,
                        "", "", "", "", "");
            }
            return new Hero(prefer(hero.getString("name", ""), fallbackTitle),
                    prefer(hero.getString("context", ""), fallbackContext),
                    hero.getString("backdrop"), hero.getString("logo"),
                    hero.getString("metadata"), hero.getString("imdbRating"),
                    hero.getString("synopsis"));
        }
    }
}
