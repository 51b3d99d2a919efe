/*
 * Builds and runs a long-press action menu for movie and TV titles. attach wires a view's long
 * click to show, which copies the anchor rectangle and hands everything to a per-menu Session. The
 * Session fills index-aligned label and action lists, shows them in a popover, and runs the chosen
 * action only while the activity, the parent view and the signed-in account are still the ones
 * captured when the menu opened. When a title has no positive id, actions that need one first
 * resolve it on a background thread, using the continuing item's id as an IMDb id in a find
 * request, then post visible work back to the UI thread.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaMenu {
    /**
     * Only these two kinds get a menu; attach and show both return without effect for any other
     * kind.
     */
    static boolean supported(String kind) { return "movie".equals(kind) || "tv".equals(kind); }

    static void attach(final Activity activity, final View view, final Tmdb.Title title) {
        // A plain attach has no continuing item to resolve an id from, so titles without a
        // positive id get no long-click handler.
        if (!supported(title.kind) || title.id <= 0) return;
        view.setOnLongClickListener(v -> {
            // Long presses open with no continuing item, light off and animation on; after any
            // change the view's seen marker is refreshed.
            show(activity, v, anchor(v), title, null, false, true,
                    () -> TvUi.refreshSeen(view));
            // Returning true marks the long press as handled.
            return true;
        });
    }

    /**
     * Builds a rectangle in window coordinates from the view's position and size; for example, a
     * 200x100 view at (40, 60) gives (40, 60, 240, 160).
     */
    static Rect anchor(View view) {
        int[] point = new int[2];
        view.getLocationInWindow(point);
        return new Rect(point[0], point[1],
                point[0] + view.getWidth(), point[1] + view.getHeight());
    }

    static void show(Activity activity, View parent, Rect anchor, Tmdb.Title title,
                     UpNext.Item continuing, boolean light, boolean animate,
                     Runnable changed) {
        show(activity, parent, anchor, title, continuing, light, animate, changed, null);
    }

    static void show(Activity activity, View parent, Rect anchor, Tmdb.Title title,
                     UpNext.Item continuing, boolean light, boolean animate,
                     Runnable changed, StreamsActivity.Hero movieHero) {
        if (!supported(title.kind)) return;
        // The anchor is copied so later changes to the caller's Rect don't move this menu.
        new Session(activity, parent, new Rect(anchor), title, continuing, light,
                changed, movieHero).show(animate);
    }

    /**
     * Holds the state of one opened menu; title is not final because ensureTitle replaces it with
     * a copy that carries the resolved id.
     */
    private static final class Session {
        final Activity activity;
        final View parent;
        final Rect anchor;
        final boolean light;
        final Runnable changed;
        /**
         * Captured once at creation so that current() can refuse actions after a switch to another
         * account.
         */
        final AccountState owner = SelnofenAccount.current();
        final StreamsActivity.Hero movieHero;
        Tmdb.Title title;
        final UpNext.Item continuing;

        Session(Activity activity, View parent, Rect anchor, Tmdb.Title title,
                UpNext.Item continuing, boolean light, Runnable changed,
                StreamsActivity.Hero movieHero) {
            this.activity = activity;
            this.parent = parent;
            this.anchor = anchor;
            this.title = title;
            this.continuing = continuing;
            this.light = light;
            this.changed = changed;
            this.movieHero = movieHero;
        }

        /**
         * Every check must pass; a finished activity, a detached or hidden parent, or a different
         * account makes the whole session stale.
         */
        boolean current() {
            return !activity.isFinishing() && !activity.isDestroyed()
                    && parent.isAttachedToWindow()
                    && parent.getWindowVisibility() == View.VISIBLE
                    && SelnofenAccount.current().owns(owner.authKey, owner.uid);
        }

        void toast(String text) {
            // Stale sessions drop toasts, including failure toasts posted from background threads.
            if (current()) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }

        void show(boolean animate) {
            if (!current()) return;
            // The popover returns one index for both lists, so each label added needs exactly one
            // matching action in the same order.
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            if (continuing != null) {
                labels.add(continuing.action() + " · " + continuing.detail());
                actions.add(() -> StreamsActivity.resume(activity, continuing, title.name,
                        movieHero));
            }
            labels.add("Open details");
            actions.add(() -> resolve(() -> DetailActivity.open(activity, title.kind,
                    title.id)));
            // Stream choice is offered only for movies shown without a continuing item.
            if (continuing == null && "movie".equals(title.kind)) {
                labels.add("Choose streams");
                actions.add(() -> resolve(this::openStreams));
            }
            labels.add("Play trailer");
            actions.add(this::trailer);
            labels.add("My list");
            actions.add(this::list);
            if (title.id > 0 || continuing != null) {
                // The title counts as seen if either source says so: the local seen flag for a
                // known id, or the continuing item being hidden.
                boolean seen = (title.id > 0 && Tmdb.isSeen(activity, title.kind, title.id))
                        || (continuing != null && UpNext.isHidden(activity, owner, continuing));
                labels.add(seen ? "Mark as unseen on this TV" : "Mark as seen on this TV");
                actions.add(() -> {
                    // Recomputed at click time rather than reusing the label's value, because the
                    // state may have changed while the menu was open; nextSeen is true only when
                    // neither source currently marks it seen.
                    final boolean nextSeen = !(title.id > 0
                            && Tmdb.isSeen(activity, title.kind, title.id))
                            && !(continuing != null && UpNext.isHidden(activity, owner, continuing));
                    // The hidden state is written first; if saving it fails, nothing else changes
                    // and changed is not run.
                    if (continuing != null && !UpNext.setHidden(activity, owner, continuing,
                            title.id, nextSeen)) {
                        toast("Couldn't save this TV's watch status."); return;
                    }
                    if (title.id > 0) Tmdb.setSeen(activity, title, nextSeen);
                    changed.run();
                    // Without an id the local seen flag can't be set yet, so a thread resolves the
                    // id, rechecks the account, sets the flag and saves the hidden state again
                    // with the new id; its errors are ignored since the hidden state is already
                    // saved.
                    if (nextSeen && continuing != null && title.id <= 0) {
                        new Thread(() -> {
                            try {
                                ensureTitle();
                                if (!SelnofenAccount.current().owns(owner.authKey, owner.uid)) return;
                                Tmdb.setSeen(activity, title, true);
                                UpNext.setHidden(activity, owner, continuing, title.id, true);
                            } catch (Exception ignored) {}
                        }, "up-next-seen-lookup").start();
                    }
                });
            }
            final String[] options = labels.toArray(new String[0]);
            TvUi.popover(activity, parent, anchor, title.name, options, index -> {
                // The popover can outlive the activity or the account, so the choice is checked
                // again before running.
                if (!current()) return;
                actions.get(index).run();
            }, light, animate);
        }

        private void openStreams() {
            // Uses the caller's hero when given; otherwise builds one from the title with its
            // backdrop at original size.
            StreamsActivity.Hero hero = movieHero != null ? movieHero
                    : new StreamsActivity.Hero(title.name, Ui.tr("Filme", "Movie"),
                            KodiHomeView.titleArtwork(title.backdrop,
                                    "https://image.tmdb.org/t/p/original"),
                            "", title.year, "", title.overview);
            StreamsActivity.open(activity, "movie", title.id, 0, 0, title.name, hero);
        }

        /**
         * Shows a wait toast, then runs the work on a new thread only if the session is still
         * current; any exception becomes the failure toast on the UI thread, so work must post its
         * own UI changes with runOnUiThread.
         */
        void background(Work work, String failure) {
            toast("Please wait…");
            new Thread(() -> {
                try { if (current()) work.run(); }
                catch (Exception e) { activity.runOnUiThread(
                        () -> toast(failure)); }
            }, "media-action").start();
        }

        void resolve(Runnable ready) {
            // A known id runs ready at once on the calling thread; otherwise the id is resolved in
            // the background and ready is posted back to the UI thread.
            if (title.id > 0) { if (current()) ready.run(); return; }
            background(() -> {
                ensureTitle();
                activity.runOnUiThread(() -> { if (current()) ready.run(); });
            }, "Couldn't load this title. Try again.");
        }

        void ensureTitle() throws Exception {
            if (title.id > 0) return;
            if (continuing == null) throw new IllegalArgumentException();
            // Picks the result list matching the kind and takes its first entry; no match or a
            // non-positive id throws, which background turns into a failure toast.
            String key = "tv".equals(title.kind) ? "tv_results" : "movie_results";
            JSONArray results = Tmdb.get("/find/" + continuing.id
                    + "?external_source=imdb_id").optJSONArray(key);
            JSONObject result = results != null && results.length() != 0
                    ? results.optJSONObject(0) : null;
            if (result == null || result.optInt("id") <= 0)
                throw new IllegalArgumentException();
            // The new title keeps the kind and name and takes poster, backdrop and vote average
            // from the find result.
            title = new Tmdb.Title(title.kind, result.optInt("id"), title.name,
                    result.optString("poster_path", ""),
                    result.optString("backdrop_path", ""), "",
                    result.optDouble("vote_average", 0));
        }

        void list() {
            if (!current()) return;
            // Index 0 adds the title and index 1 removes it; the account is checked again after
            // ensureTitle, since the lookup may take a while.
            TvUi.popover(activity, parent, anchor, "My list · " + title.name,
                    new String[] { "Add to My list", "Remove from My list" }, index ->
                background(() -> {
                    ensureTitle();
                    if (!current()) return;
                    Tmdb.setWatchlist(activity, title, index == 0);
                    activity.runOnUiThread(() -> { if (current()) {
                        changed.run();
                        toast(index == 0 ? "Added to My list" : "Removed from My list");
                    }});
                }, "Couldn't update My list. Try again."), light);
        }

        void trailer() { background(() -> {
            ensureTitle();
            if (!current()) return;
            JSONObject details = Tmdb.get("/" + title.kind + "/" + title.id
                    + "?append_to_response=videos,external_ids");
            String key = TrailerResolver.youtubeKey(details);
            // A missing YouTube key throws so that the failure toast is shown.
            if (key == null) throw new IllegalArgumentException();
            JSONObject ids = details.optJSONObject("external_ids");
            // Takes the top-level imdb_id, falling back to external_ids.imdb_id, else an empty
            // string.
            String imdb = details.optString("imdb_id",
                    ids == null ? "" : ids.optString("imdb_id"));
            TrailerResolver.Result result = TrailerResolver.resolve(key, imdb);
            activity.runOnUiThread(() -> { if (current()) SelnofenPlayerActivity.openTrailer(
                    activity, result, key, title.name + " · Trailer"); });
        }, "Couldn't load this trailer. Please try again later."); }

        /**
         * Like Runnable, but may throw checked exceptions, which background catches.
         */
        interface Work { void run() throws Exception; }
    }
}
