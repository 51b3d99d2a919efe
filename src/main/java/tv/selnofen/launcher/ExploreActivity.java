package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TMDB browse and search screen, the counterpart of FreeExploreActivity. Requests run one at a
 * time on a single worker, and results that are stale by token or account are discarded. Filters
 * narrows the browse rows to the streaming services that the Services screen leaves on.
 */
public class ExploreActivity extends Activity {
    /**
     * Each entry is the TMDB list path, the kind its titles default to, and the Portuguese and
     * English row names. The order here is the order the rows appear in.
     */
    private static final String[][] ROWS = {
            {"/trending/all/week", "movie", "Em alta", "Trending"},
            {"/movie/now_playing", "movie", "Nos cinemas", "Now Playing"},
            {"/movie/upcoming", "movie", "Em breve", "Coming Soon"},
            {"/tv/airing_today", "tv", "No ar hoje", "Airing Today"},
            {"/tv/on_the_air", "tv", "Séries no ar", "On the Air"},
            {"/movie/top_rated", "movie", "Filmes mais bem avaliados", "Top Rated Movies"},
            {"/tv/top_rated", "tv", "Séries mais bem avaliadas", "Top Rated Series"}
    };
    /** Filter values besides a provider id: every title, or every usable service at once. */
    private static final int ALL = 0, MINE = -1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private KodiHomeView results;
    private AccountState owner;
    private int generation;
    private String query = "";
    private int service = ALL;
    private String serviceName = "";
    private int stamp;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        Images.init(this);
        owner = SelnofenAccount.current();
        results = new KodiHomeView(this, item -> DetailActivity.open(this, item.kind, item.id),
                this::finish, this::search, this::filters);
        setContentView(results);
        load("");
        // The dialog is posted so it opens after the content view is attached.
        if ("search".equals(getIntent().getStringExtra("section"))) results.post(this::search);
    }

    private boolean current(AccountState state) {
        AccountState now = SelnofenAccount.current();
        return state.signedIn() ? now.owns(state.authKey, state.uid) : !now.signedIn();
    }

    private void search() {
        FreeExploreActivity.search(this, Ui.tr("Buscar filmes, séries e pessoas",
                "Search movies, series and people"), query, this::load);
    }

    /** The services come from the worker, since the region's provider list may need a request. */
    private void filters() {
        io.execute(() -> {
            try {
                List<Providers.Provider> usable = Providers.usable(this);
                main.post(() -> { if (!isFinishing() && !isDestroyed()) chooseService(usable); });
            } catch (Exception unused) {
                main.post(() -> Toast.makeText(this, Ui.tr("Não deu para carregar os serviços.",
                        "Couldn't load your services."), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void chooseService(List<Providers.Provider> usable) {
        List<String> names = new ArrayList<>();
        names.add(Ui.tr("Todos os títulos", "All titles"));
        if (!usable.isEmpty()) names.add(Ui.tr("Meus serviços", "My services"));
        for (Providers.Provider provider : usable) names.add(provider.name);
        new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog)
                .setTitle(Ui.tr("Filtros", "Filters"))
                .setItems(names.toArray(new String[0]), (prompt, which) -> {
                    service = which == 0 ? ALL : which == 1 ? MINE : usable.get(which - 2).id;
                    serviceName = which == 0 ? "" : names.get(which);
                    // A filter applies to the browse rows, so it replaces any search.
                    load("");
                }).show();
    }

    private void load(String text) {
        // The query is trimmed and cut to 120 characters. An empty query shows the Discover rows
        // instead of searching.
        query = text.trim();
        if (query.length() > 120) query = query.substring(0, 120);
        String request = query;
        int token = ++generation;
        int filter = service;
        stamp = Prefs.providersStamp();
        // The session is captured now, so a result that arrives after an account switch is dropped
        // even when the token still matches.
        AccountState session = owner;
        results.startResults(!request.isEmpty() ? query
                : filter != ALL ? serviceName : Ui.tr("Descobrir", "Discover"), true);
        io.execute(() -> {
            try {
                List<String[]> rows = rows(request, filter);
                List<List<Tmdb.Title>> found = new ArrayList<>();
                Exception first = null;
                // One failing row still shows the others; an error is reported only when no row
                // loaded.
                for (String[] row : rows) {
                    try {
                        found.add(Tmdb.titles(Tmdb.get(row[0]), row[1]));
                    } catch (Exception error) {
                        found.add(new ArrayList<>());
                        first = error;
                    }
                }
                boolean loaded = false;
                for (List<Tmdb.Title> titles : found) loaded |= !titles.isEmpty();
                if (!loaded && first != null) throw first;
                main.post(() -> {
                    if (token != generation || isFinishing() || isDestroyed() || !current(session)) return;
                    for (int row = 0; row < rows.size(); row++) {
                        String[] source = rows.get(row);
                        String name = Ui.tr(source[2], source[3]);
                        results.resultCatalog(row, name, found.get(row), null,
                                () -> GridActivity.open(this, name, source[0], source[1]));
                    }
                    results.resultMessage(Ui.tr("Nenhum título encontrado.", "No titles found."));
                    results.focusResults();
                });
            } catch (Exception unused) {
                main.post(() -> {
                    if (token != generation || isFinishing() || isDestroyed() || !current(session)) return;
                    results.resultMessage("Couldn't load catalogs. Open Search to try again.");
                });
            }
        });
    }

    /**
     * A query searches movies, series and people. Otherwise the filter picks the rows: the TMDB
     * lists, or discover rows limited to the chosen services. A service that has since been turned
     * off leaves no rows.
     */
    private List<String[]> rows(String request, int filter) throws Exception {
        List<String[]> rows = new ArrayList<>();
        if (!request.isEmpty()) {
            String text = Uri.encode(request);
            rows.add(new String[] {"/search/movie?query=" + text, "movie", "Filmes", "Movies"});
            rows.add(new String[] {"/search/tv?query=" + text, "tv", "Séries", "Series"});
            rows.add(new String[] {"/search/person?query=" + text, "person", "Pessoas", "People"});
            return rows;
        }
        if (filter == ALL) return Arrays.asList(ROWS);
        StringBuilder ids = new StringBuilder();
        for (Providers.Provider provider : Providers.usable(this)) {
            if (filter != MINE && provider.id != filter) continue;
            // "|" asks TMDB for titles on any of the services.
            if (ids.length() > 0) ids.append("|");
            ids.append(provider.id);
        }
        if (ids.length() == 0) return rows;
        String on = "?sort_by=popularity.desc&watch_region=" + Tmdb.REGION
                + "&with_watch_providers=" + Uri.encode(ids.toString());
        rows.add(new String[] {"/discover/movie" + on, "movie", "Filmes", "Movies"});
        rows.add(new String[] {"/discover/tv" + on, "tv", "Séries", "Series"});
        return rows;
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloads with the same query when the account changed while the screen was hidden, or a
        // service filter is on and the Services choices changed.
        if (!current(owner) || (service != ALL && stamp != Prefs.providersStamp())) {
            owner = SelnofenAccount.current();
            load(query);
        }
        results.resume();
    }

    @Override protected void onPause() { results.pause(); super.onPause(); }

    @Override protected void onDestroy() {
        generation++;
        // shutdownNow interrupts the running task, and the token bump covers any result it already
        // posted.
        io.shutdownNow();
        results.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (!results.back()) super.onBackPressed();
    }
}
