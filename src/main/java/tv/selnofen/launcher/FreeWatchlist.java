/*
 * Keeps a per-account list of saved titles as a JSON array in the local-watchlist
 * SharedPreferences, under "user:<uid>" when signed in and "guest" otherwise. cards parses the
 * array back into cards, contains matches by Card.key, and toggle either removes a match or puts
 * the title first, then rewrites the whole array. All three are synchronized on the class, so in
 * this process one toggle's read-modify-write cannot interleave with another.
 */
package tv.selnofen.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FreeWatchlist {
    /**
     * Caps both reading and writing; adding to a full list puts the new title first and drops the
     * last entry.
     */
    private static final int LIMIT = 500;
    private FreeWatchlist() {}

    private static String scope() {
        AccountState account = SelnofenAccount.current();
        return account.signedIn() ? "user:" + account.uid : "guest";
    }

    /**
     * Any exception ends reading and returns the cards gathered so far, possibly none; non-object
     * entries and entries FreeCatalog.card does not turn into a card are skipped.
     */
    static synchronized List<StudioHome.Card> cards(Context context) {
        List<StudioHome.Card> cards = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(context.getSharedPreferences("local-watchlist", 0)
                    .getString(scope(), "[]"));
            for (int i = 0; i < saved.length() && cards.size() < LIMIT; i++) {
                JSONObject item = saved.optJSONObject(i);
                StudioHome.Card card = item == null ? null
                        : FreeCatalog.card(item, item.optString("type"));
                if (card != null) cards.add(card);
            }
        } catch (Exception ignored) {}
        return cards;
    }

    static synchronized boolean contains(Context context, StudioHome.Card target) {
        for (StudioHome.Card card : cards(context)) if (card.key().equals(target.key())) return true;
        return false;
    }

    static synchronized void toggle(Context context, StudioHome.Card target) {
        // Only title cards whose id is "tt" plus 5 to 12 digits are stored; anything else is
        // ignored.
        if (target == null || !target.title() || !target.id.matches("tt[0-9]{5,12}")) return;
        String owner = scope();
        List<StudioHome.Card> cards = cards(context);
        if (!cards.removeIf(card -> card.key().equals(target.key()))) cards.add(0, target);
        JSONArray saved = new JSONArray();
        for (StudioHome.Card card : cards) {
            if (saved.length() >= LIMIT) break;
            try {
                // Each entry is rebuilt from the card's fields; releaseInfo, imdbRating, runtime
                // and genres are copied when the card has metadata, and an entry whose
                // construction throws is left out.
                JSONObject item = new JSONObject().put("id", card.id).put("type", card.type)
                        .put("name", card.name).put("poster", card.image)
                        .put("background", card.background).put("logo", card.logo)
                        .put("description", card.summary);
                JSONObject metadata = card.metadata;
                if (metadata != null) {
                    for (String key : new String[]{"releaseInfo", "imdbRating", "runtime"})
                        item.put(key, metadata.optString(key));
                    if (metadata.optJSONArray("genres") != null)
                        item.put("genres", metadata.optJSONArray("genres"));
                }
                saved.put(item);
            } catch (Exception ignored) {}
        }
        // Skip the write if the account changed while the list was being rebuilt.
        if (owner.equals(scope()))
            context.getSharedPreferences("local-watchlist", 0).edit()
                    .putString(owner, saved.toString()).apply();
    }
}
