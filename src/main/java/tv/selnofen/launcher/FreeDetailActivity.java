/*
 * Shows one catalog title by type and id: a movie gets a single Play hero, and a series gets a
 * season list that drills into episode cards. Picking a playable item starts StreamsActivity with
 * hero extras. The static open helpers check type and id before launching, and onCreate checks the
 * intent extras again and finishes on bad input. Metadata is fetched on a background thread and
 * applied on the main looper only while the generation token and account still match, so a newer
 * load, a sign-in change or onDestroy quietly drops older results. seasonCards and episodeCards
 * describe only the cards currently shown and are rebuilt on each screen change.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeDetailActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps the ids of the episode cards currently on screen to their episodes, in insertion order;
     * openCard resolves clicks here, so the map is cleared whenever the view changes.
     */
    private final Map<String, PlayerSessionPolicy.Episode> episodeCards = new LinkedHashMap<>();
    /**
     * Maps "season:N" card ids to season numbers; showSeasons also uses it to skip seasons it has
     * already added.
     */
    private final Map<String, Integer> seasonCards = new LinkedHashMap<>();
    private KodiHomeView results;
    private Thread worker;
    private AccountState owner;
    private String type;
    private String imdb;
    private String name;
    private JSONObject metadata;
    private StudioHome.Card title;
    private List<PlayerSessionPolicy.Episode> episodes = Collections.emptyList();
    private boolean loading;
    private boolean episodeFailure;
    /**
     * Incremented by each load, by an account switch and by onDestroy; a posted result is applied
     * only if its captured token still equals this value.
     */
    private int generation;
    /**
     * -1 while the season list or movie hero is showing, otherwise the season whose episodes are
     * listed; onBackPressed uses it to step back one level.
     */
    private int selectedSeason = -1;

    static void open(Context c, StudioHome.Card card) {
        if (card != null) open(c, FreeCatalog.type(card), card.id, card.name);
    }

    /**
     * Normalizes type through FreeCatalog.type and launches only when that gives a non-empty type
     * and the id passes FreeCatalog.imdb; otherwise the call does nothing.
     */
    static void open(Context c, String type, String imdb, String name) {
        type = FreeCatalog.type(type);
        if (!type.isEmpty() && FreeCatalog.imdb(imdb)) c.startActivity(new Intent(c, FreeDetailActivity.class)
                .putExtra("type", type).putExtra("imdb", imdb).putExtra("name", name));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        Images.init(this);
        owner = SelnofenAccount.current();
        type = FreeCatalog.type(getIntent().getStringExtra("type"));
        imdb = getIntent().getStringExtra("imdb");
        name = getIntent().getStringExtra("name");
        if (name == null) name = "";
        // Finishing here, before setContentView, leaves results null, which is why the lifecycle
        // and back handlers test it before use.
        if (type.isEmpty() || !FreeCatalog.imdb(imdb)) { finish(); return; }
        results = new KodiHomeView(this, ignored -> {}, this::onBackPressed, null, null);
        results.setResultCardOpener(this::openCard);
        results.setResultVersionBadge("");
        setContentView(results);
        load();
    }

    /**
     * True while the activity is alive and the account still matches owner: the same authKey and
     * uid if owner was signed in, or still signed out if owner was a guest.
     */
    private boolean current() {
        if (isFinishing() || isDestroyed()) return false;
        AccountState state = SelnofenAccount.current();
        return owner.signedIn() ? state.owns(owner.authKey, owner.uid) : !state.signedIn();
    }

    private void load() {
        // Stops overlapping loads; loading is cleared only by a posted result or by onResume's
        // account reset.
        if (loading || !current()) return;
        loading = true;
        selectedSeason = -1;
        results.startResults(name, false);
        // Each load takes a fresh token, and both posted callbacks compare it with generation, so
        // the result of a superseded thread is dropped.
        int token = ++generation;
        worker = new Thread(() -> {
            try {
                JSONObject object = FreeCatalog.metadata(type, imdb);
                StudioHome.Card card = FreeCatalog.card(object, type);
                List<PlayerSessionPolicy.Episode> loaded = Collections.emptyList();
                boolean failed = false;
                // An episode parsing failure is kept apart from a metadata failure: the title
                // still shows, and showSeasons reports the episode error with a Retry button.
                if (type.equals("series")) try {
                    loaded = PlayerEpisodes.fromMetadata(imdb, object);
                } catch (Exception unused) { failed = true; }
                List<PlayerSessionPolicy.Episode> done = loaded;
                boolean problem = failed;
                main.post(() -> {
                    if (!current() || generation != token) return;
                    loading = false;
                    metadata = object;
                    title = card;
                    // The intent's name is replaced by the catalog card's name once metadata
                    // arrives.
                    name = card.name;
                    episodes = done;
                    episodeFailure = problem;
                    showSeasons();
                });
            } catch (Exception unused) {
                main.post(() -> {
                    if (!current() || generation != token) return;
                    loading = false;
                    results.resultMessage(Ui.tr("Não foi possível carregar este título. Tente novamente.",
                            "Couldn't load this title. Try again."));
                    new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog).setTitle(name)
                            .setMessage(Ui.tr("Verifique a conexão e tente novamente.",
                                    "Check your connection and try again."))
                            .setPositiveButton(Ui.tr("Tentar novamente", "Retry"), (dialog, which) -> load())
                            .setNegativeButton(Ui.tr("Voltar", "Back"), (dialog, which) -> finish()).show();
                });
            }
        }, "selnofen-public-title");
        worker.start();
    }

    private void pin(String eyebrow, String cta, Runnable ok) {
        // ok is what the hero's primary button runs; its options action always opens showOptions.
        results.pinResultHero(title, new StudioHome.Hero(metadata), eyebrow, cta, ok, this::showOptions);
    }

    /**
     * Rebuilds the top level. For a series, it adds one card per distinct season in the order
     * seasons first appear; for example, episodes in seasons 1, 1, 2, 1 yield Season 1 then Season
     * 2.
     */
    private void showSeasons() {
        selectedSeason = -1;
        seasonCards.clear();
        episodeCards.clear();
        results.startResults(name, false);
        if (type.equals("movie")) {
            pin(Ui.tr("Filme", "Movie"), Ui.tr("Reproduzir", "Play"), () -> play(imdb, ""));
            return;
        }
        List<StudioHome.Card> cards = new ArrayList<>();
        for (PlayerSessionPolicy.Episode episode : episodes) {
            String id = "season:" + episode.season;
            if (seasonCards.containsKey(id)) continue;
            seasonCards.put(id, episode.season);
            cards.add(new StudioHome.Card(id, Ui.tr("Temporada ", "Season ") + episode.season,
                    "season", title.image, title.background, "", "", "", false, null));
        }
        // With no season cards the primary button reruns load; otherwise it moves focus into the
        // season row.
        pin(Ui.tr("Série", "Show"), cards.isEmpty() ? Ui.tr("Tentar novamente", "Retry")
                : Ui.tr("Episódios", "Episodes"), cards.isEmpty() ? this::load : results::focusResults);
        results.resultCards(0, Ui.tr("Temporadas", "Seasons"), cards, null, null);
        if (cards.isEmpty()) results.resultMessage(episodeFailure
                ? Ui.tr("Não foi possível carregar os episódios. Tente novamente.", "Couldn't load episodes. Try again.")
                : Ui.tr("Nenhum episódio disponível.", "No episodes available."));
    }

    /**
     * Enriches each episode with the description and thumbnail of its metadata videos entry,
     * falling back to the title background. Unaired episodes are still listed but marked, and
     * openCard refuses to play them.
     */
    private void showEpisodes(int season) {
        selectedSeason = season;
        episodeCards.clear();
        String label = Ui.tr("Temporada ", "Season ") + season;
        results.startResults(name + " · " + label, false);
        results.setResultLandscapeOnly();
        List<StudioHome.Card> cards = new ArrayList<>();
        for (PlayerSessionPolicy.Episode episode : episodes) {
            if (episode.season != season) continue;
            JSONObject data = episodeMetadata(episode.id);
            String description = data == null ? "" : data.optString("description");
            String thumbnail = data == null ? "" : data.optString("thumbnail");
            if (thumbnail.isEmpty()) thumbnail = title.background;
            String eyebrow = episode.label();
            // Air status is judged against the clock when the list is built; openCard checks it
            // again at click time.
            if (!episode.aired(System.currentTimeMillis()))
                eyebrow += Ui.tr(" · Ainda não exibido", " · Not aired yet");
            episodeCards.put(episode.id, episode);
            cards.add(new StudioHome.Card(episode.id, eyebrow, "episode",
                    thumbnail, title.background, "", "", description, true, null));
        }
        pin(label, Ui.tr("Episódios", "Episodes"), results::focusResults);
        results.resultCards(0, label, cards, null, null);
        if (cards.isEmpty()) results.resultMessage(Ui.tr("Nenhum episódio disponível.", "No episodes available."));
        results.focusResults();
    }

    /**
     * Linear search of the metadata videos array by id, returning null when the array is missing
     * or nothing matches; metadata is set once a load has succeeded, before any episode list is
     * built.
     */
    private JSONObject episodeMetadata(String id) {
        JSONArray videos = metadata.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject item = videos.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * The map lookup and the card type must both agree, so a card that no longer belongs to the
     * current screen is ignored.
     */
    private void openCard(StudioHome.Card card) {
        if (!current()) return;
        Integer season = seasonCards.get(card.id);
        if (season != null && card.type.equals("season")) {
            showEpisodes(season);
            return;
        }
        PlayerSessionPolicy.Episode episode = episodeCards.get(card.id);
        if (episode == null || !card.type.equals("episode")) return;
        if (!episode.aired(System.currentTimeMillis())) {
            Toast.makeText(this, Ui.tr("Este episódio ainda não foi exibido.", "This episode has not aired yet."),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        play(episode.id, episode.label());
    }

    /**
     * UpNextPolicy.valid must accept the id before StreamsActivity is launched; the hero bundle
     * carries display data, and the context falls back to the Movie label when no episode label is
     * given.
     */
    private void play(String videoId, String contextLabel) {
        if (!current() || !UpNextPolicy.valid(type, imdb, videoId)) return;
        StudioHome.Hero hero = new StudioHome.Hero(metadata);
        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putString("context", contextLabel.isEmpty() ? Ui.tr("Filme", "Movie") : contextLabel);
        extras.putString("backdrop", title.background);
        extras.putString("logo", title.logo);
        extras.putString("metadata", TextUtils.join(" · ", hero.tags));
        extras.putString("imdbRating", hero.rating);
        extras.putString("synopsis", hero.description);
        startActivity(new Intent(this, StreamsActivity.class).putExtra("type", type)
                .putExtra("videoId", videoId).putExtra("title", name).putExtra("hero", extras));
    }

    /**
     * The list label and the later toast both use saved as read when the dialog opened, and the
     * account is checked again when an item is picked.
     */
    private void showOptions() {
        if (title == null || !current()) return;
        boolean saved = FreeWatchlist.contains(this, title);
        String list = saved ? Ui.tr("Remover da minha lista", "Remove from My list")
                : Ui.tr("Minha lista", "Add to My list");
        String refresh = Ui.tr("Atualizar", "Refresh");
        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog).setTitle(name)
                .setItems(new String[]{list, refresh}, (dialog, which) -> {
                    if (!current()) return;
                    // Index 1 is Refresh, matching the order of the items array.
                    if (which == 1) load();
                    else {
                        FreeWatchlist.toggle(this, title);
                        Toast.makeText(this, saved ? Ui.tr("Removido da lista", "Removed from My list")
                                : Ui.tr("Adicionado à lista", "Added to My list"), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * The view gets the first chance to consume back; after that an episode list returns to the
     * season list, and only then does the activity leave.
     */
    @Override public void onBackPressed() {
        if (results != null && results.back()) return;
        if (selectedSeason >= 0) showSeasons();
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        if (results == null) return;
        AccountState now = SelnofenAccount.current();
        // Uses the same ownership rule as current(), inverted. If the account changed while
        // paused, the old worker is interrupted, generation is bumped so its result is dropped,
        // all title state is reset, and a fresh load starts for the new owner.
        if (owner.signedIn() ? !now.owns(owner.authKey, owner.uid) : now.signedIn()) {
            generation++;
            if (worker != null) worker.interrupt();
            // Cleared so that load() is not blocked by the abandoned worker.
            loading = false;
            owner = now;
            metadata = null;
            title = null;
            episodes = Collections.emptyList();
            seasonCards.clear();
            episodeCards.clear();
            load();
        }
        results.resume();
    }

    @Override protected void onPause() { if (results != null) results.pause(); super.onPause(); }

    @Override protected void onDestroy() {
        // Bumping generation turns any pending post into a no-op.
        generation++;
        if (worker != null) worker.interrupt();
        if (results != null) results.destroy();
        super.onDestroy();
    }
}
