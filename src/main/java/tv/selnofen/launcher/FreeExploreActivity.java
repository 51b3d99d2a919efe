/*
 * Lets the user browse the catalog: an empty query loads FreeCatalog.rows as Discover, other text
 * runs FreeCatalog.search, and picking a result opens FreeDetailActivity. Requests run on a
 * single-thread executor, so they run in order. Each result is posted to the main thread and
 * applied only if its generation token is still the latest and the account captured at request
 * time is still current. onResume reruns the last query if the account changed while the screen
 * was away.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class FreeExploreActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps requests in submission order; shutdownNow in onDestroy interrupts the one
     * running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private KodiHomeView results;
    private AccountState owner;
    private int generation;
    private String query = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        Images.init(this);
        owner = SelnofenAccount.current();
        results = new KodiHomeView(this, ignored -> {}, this::finish, this::search, this::search);
        results.setResultCardOpener(card -> FreeDetailActivity.open(this, card));
        setContentView(results);
        load("");
        // Posting to the view defers the search prompt until the view has been laid out when the
        // launching intent asks for search.
        if (getIntent().getBooleanExtra("search", false)) results.post(this::search);
    }

    /**
     * A signed-in state must still own the same authKey and uid; a guest state requires that
     * nobody has signed in since.
     */
    private boolean current(AccountState state) {
        AccountState now = SelnofenAccount.current();
        return state.signedIn() ? now.owns(state.authKey, state.uid) : !now.signedIn();
    }

    private void search() {
        search(this, Ui.tr("Buscar filmes e séries", "Search movies and series"), query, this::load);
    }

    /** The search prompt of both Explore screens; its Discover button loads the empty query. */
    static void search(Activity activity, String hint, String query, Consumer<String> load) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setHint(hint);
        field.setText(query);
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Selnofen_MenuDialog)
                .setTitle(Ui.tr("Buscar", "Search")).setView(field)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(Ui.tr("Descobrir", "Discover"), (prompt, which) -> load.accept(""))
                .setPositiveButton(Ui.tr("Buscar", "Search"), (prompt, which) -> load.accept(field.getText().toString())).create();
        // The keyboard's search action acts like the Search button; other editor actions return
        // false and get default handling.
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            dialog.dismiss();
            load.accept(field.getText().toString());
            return true;
        });
        dialog.show();
        field.requestFocus();
    }

    /**
     * Trims the text and caps it at 120 characters, so a 150-character entry is sent as its first
     * 120; the stored query is what onResume reloads.
     */
    private void load(String text) {
        query = text.trim();
        if (query.length() > 120) query = query.substring(0, 120);
        String request = query;
        int token = ++generation;
        // Captures the owner at request time so that a result finished after an account switch is
        // discarded.
        AccountState session = owner;
        results.startResults(request.isEmpty() ? Ui.tr("Descobrir", "Discover") : query, true);
        io.execute(() -> {
            try {
                List<StudioHome.Row> found = request.isEmpty() ? FreeCatalog.rows() : FreeCatalog.search(request);
                main.post(() -> {
                    // Drops results from superseded requests, from a finishing or destroyed
                    // activity, or from an account that is no longer current.
                    if (token != generation || isFinishing() || isDestroyed() || !current(session)) return;
                    int row = 0;
                    for (StudioHome.Row group : found) results.resultCards(row++, group.name, group.cards, null, null);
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

    @Override protected void onResume() {
        super.onResume();
        // An account change while away reruns the current query for the new owner and replaces
        // rows loaded for the old one.
        if (!current(owner)) {
            owner = SelnofenAccount.current();
            load(query);
        }
        results.resume();
    }

    @Override protected void onPause() { results.pause(); super.onPause(); }

    @Override protected void onDestroy() {
        generation++;
        io.shutdownNow();
        results.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (!results.back()) super.onBackPressed();
    }
}
