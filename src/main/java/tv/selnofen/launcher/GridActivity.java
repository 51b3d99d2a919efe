/*
 * Shows a grid of titles from one of two sources: a list passed in memory by show(), or a TMDB
 * list path fetched page by page after open(). show() parks the list and its open callback in a
 * static map under a fresh integer token and puts only the token in the intent. onCreate looks the
 * token up, and onDestroy drops it once the activity is finishing. For paths, more() fetches the
 * next page on a worker thread and posts the result to the main thread, which appends it and
 * redraws the catalog.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The catalog as a screen of its own: posters in a grid, loading more pages on demand; OK opens details. */
public class GridActivity extends Activity {
    /**
     * Accessed only inside synchronized blocks on itself; each value holds the title list at index
     * 0 and the open callback at index 1.
     */
    private static final Map<Integer, Object[]> LISTS = new HashMap<>();
    private static int next;
    private static final String TITLE = "title", TOKEN = "token", PATH = "path", KIND = "kind";
    private static final int MAX_PAGES = 20;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Tmdb.Title> titles = new ArrayList<>();
    private String heading, path, kind;
    /**
     * page is the last page loaded (0 before any); pages comes from total_pages in the latest
     * response.
     */
    private int page, pages = 1;
    private boolean loading;
    private KodiHomeView results;

    static void show(Activity from, String title, List<Tmdb.Title> items, TvUi.OnTitle open) {
        int token;
        synchronized (LISTS) {
            token = ++next;
            LISTS.put(token, new Object[] {items, open});
        }
        from.startActivity(new Intent(from, GridActivity.class).putExtra(TITLE, title).putExtra(TOKEN, token));
    }

    /** Opens a grid that pages through a TMDB list path. */
    static void open(Context context, String title, String path, String kind) {
        Intent intent = new Intent(context, GridActivity.class)
                .putExtra(TITLE, title).putExtra(PATH, path).putExtra(KIND, kind);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        heading = getIntent().getStringExtra(TITLE);
        path = getIntent().getStringExtra(PATH);
        kind = getIntent().getStringExtra(KIND);
        TvUi.OnTitle open = item -> DetailActivity.open(this, item.kind, item.id);
        if (path == null) {
            Object[] state;
            synchronized (LISTS) { state = LISTS.get(getIntent().getIntExtra(TOKEN, 0)); }
            // A token missing from the map, as after the process restarts and the static map is
            // empty, leaves nothing to show, so the screen closes.
            if (state == null) { finish(); return; }
            @SuppressWarnings("unchecked") List<Tmdb.Title> items = (List<Tmdb.Title>) state[0];
            titles.addAll(items);
            open = (TvUi.OnTitle) state[1];
        }
        results = new KodiHomeView(this, open, this::finish, null, null);
        setContentView(results);
        results.startResults(heading, false);
        if (path == null) showTitles();
        else more();
    }

    @Override protected void onResume() {
        super.onResume();
        if (results != null) results.resume();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus moves into the results only when nothing inside has focus or the container holds
        // focus itself.
        if (hasFocus && results != null && (results.findFocus() == null || results.findFocus() == results))
            results.focusResults();
    }

    @Override protected void onPause() {
        if (results != null) results.pause();
        super.onPause();
    }

    @Override public void onBackPressed() {
        if (results == null || !results.back()) super.onBackPressed();
    }

    private void showTitles() {
        results.resultCatalog(0, heading, titles, path == null ? null : this::more, null);
        if (titles.isEmpty()) results.resultMessage(Ui.tr("Nada encontrado.", "Nothing found."));
    }

    @Override protected void onDestroy() {
        // The entry is removed only when finishing, so a recreated activity (for example after a
        // configuration change) still finds its list.
        if (isFinishing() && path == null) {
            synchronized (LISTS) { LISTS.remove(getIntent().getIntExtra(TOKEN, 0)); }
        }
        if (results != null) results.destroy();
        super.onDestroy();
    }

    private void more() {
        // With total_pages 35, loading stops after page 20; while a request is in flight, further
        // calls do nothing.
        if (loading || page >= Math.min(pages, MAX_PAGES)) return;
        loading = true;
        int nextPage = page + 1;
        new Thread(() -> {
            try {
                // A path that already has a query gets "&page=2"; one without gets "?page=2".
                JSONObject result = Tmdb.get(path + (path.contains("?") ? "&" : "?") + "page=" + nextPage);
                List<Tmdb.Title> items = Tmdb.titles(result, kind == null ? "movie" : kind);
                main.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    page = nextPage;
                    pages = Math.max(1, result.optInt("total_pages", 1));
                    loading = false;
                    titles.addAll(items);
                    showTitles();
                    // A page with no titles triggers the next one, until something shows or the
                    // page cap is reached.
                    if (titles.isEmpty()) more();
                });
            } catch (Exception e) {
                main.post(() -> {
                    // Clearing the flag lets a later more() call retry the same page, since page
                    // was not advanced.
                    loading = false;
                    if (!isFinishing() && !isDestroyed())
                        results.resultMessage(Ui.tr("N\u00e3o deu para carregar.", "Couldn't load results."));
                });
            }
        }).start();
    }
}
