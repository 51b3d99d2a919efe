/*
 * Keeps a per-account queue of watch-progress events in shared preferences and sends it to the
 * account service in batches. record builds one event per title and replaces any earlier event for
 * the same type and id. In standalone mode it also writes the event to a larger local history,
 * which local reads back. Each record schedules flush on a background thread, which sends up to 20
 * queued events and removes only those the server accepted that were not replaced in the meantime.
 * Until init runs, local, clear and flush find no stores; record calls init itself.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class WatchProgress {
    /**
     * A single thread, so scheduled flushes run one after another and never on the caller's
     * thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Object FLUSH = new Object();
    private static SharedPreferences store;
    private static SharedPreferences history;
    /**
     * Set on each init and read by flush, while record asks AppIdentity directly.
     */
    private static boolean standalone;

    /**
     * The stores are opened only once, from the application context, but the standalone flag is
     * refreshed on every call.
     */
    static synchronized void init(Context c) {
        standalone = AppIdentity.standalone(c);
        if (store == null) store = c.getApplicationContext().getSharedPreferences("watch-progress", Context.MODE_PRIVATE);
        if (history == null) history = c.getApplicationContext().getSharedPreferences("watch-progress-local", Context.MODE_PRIVATE);
    }

    /**
     * Builds the queue key: the lowercase hex of the SHA-256 of uid, a newline and authKey, always
     * 64 characters. Each byte is masked to 0..255 first, so a byte of -1 becomes "ff".
     */
    private static String scope(AccountState as) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] data = sha.digest((as.uid + "\n" + as.authKey).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte value : data) out.append(String.format(Locale.US, "%02x", value & 255));
        return out.toString();
    }

    /**
     * Empties only the sync queue; the local history is kept.
     */
    static synchronized void clear() {
        if (store != null) store.edit().clear().apply();
    }

    static synchronized JSONArray local(AccountState as) {
        JSONArray accepted = new JSONArray();
        // Gives an empty array before init or when the account no longer owns these credentials.
        if (history == null || !SelnofenAccount.current().owns(as.authKey, as.uid)) return accepted;
        try {
            JSONObject pending = new JSONObject(history.getString("uid:" + as.uid, "{}"));
            Iterator<String> keys = pending.keys();
            // Returns at most 500 items; a parse failure keeps whatever was collected so far.
            while (keys.hasNext() && accepted.length() < 500) {
                JSONObject item = pending.optJSONObject(keys.next());
                if (item != null) accepted.put(item);
            }
        } catch (Exception ignored) {}
        return accepted;
    }

    // Drops the entries with the oldest eventAt until at most limit remain.
    private static void bound(JSONObject pending, int limit) throws Exception {
        while (pending.length() > limit) {
            Iterator<String> keys = pending.keys();
            String oldest = null;
            long age = Long.MAX_VALUE;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = pending.optJSONObject(key);
                // An entry that is not an object counts as eventAt 0, so it is dropped first.
                // Because the comparison is a strict <, a tie drops the first key seen.
                long at = item == null ? 0 : item.optLong("eventAt");
                if (oldest == null || at < age) { oldest = key; age = at; }
            }
            pending.remove(oldest);
        }
    }

    static boolean record(Context c, AccountState as, String type, String videoId, String name, long position, long duration, boolean ended) {
        // Rejects foreign credentials, a zero or negative duration and a negative position before
        // doing any work.
        if (!SelnofenAccount.current().owns(as.authKey, as.uid) || duration <= 0 || position < 0) return false;
        // The title id is the part before the first colon, so "abc:1:4" gives "abc".
        String id = videoId.split(":")[0];
        if (!UpNextPolicy.valid(type, id, videoId)) return false;
        init(c);
        final JSONObject event;
        try {
            boolean completed = UpNextPolicy.completed(position, duration, ended);
            // An ended event stores the full duration; otherwise the position is capped, so 7000
            // of 5000 stores 5000. Only movies are flagged watched.
            JSONObject progress = new JSONObject().put("video_id", videoId)
                .put("timeOffset", ended ? duration : Math.min(position, duration))
                .put("duration", duration).put("flaggedWatched", "movie".equals(type) && completed ? 1 : 0);
            event = new JSONObject()
                .put("eventId", UUID.randomUUID().toString()).put("eventAt", System.currentTimeMillis())
                .put("item", new JSONObject().put("_id", id).put("type", type).put("name", name == null ? id : name).put("state", progress));
            synchronized (WatchProgress.class) {
                // Ownership is checked again under the lock, because the account can change after
                // the first check.
                if (!SelnofenAccount.current().owns(as.authKey, as.uid)) return false;
                if (AppIdentity.standalone(c)) {
                    String key = "uid:" + as.uid;
                    JSONObject pending = new JSONObject(history.getString(key, "{}"));
                    // A copy is stored so the extra completed field stays out of the queued event.
                    // The type:id key means a newer event replaces the older one.
                    pending.put(type + ":" + id, new JSONObject(event.toString()).put("completed", completed));
                    bound(pending, 500);
                    if (!history.edit().putString(key, pending.toString()).commit()) return false;
                    // While the account is not ready, the event is saved locally but not queued
                    // for sync, and this still counts as success.
                    if (!SelnofenAccount.ready()) return true;
                }
                String key = scope(as);
                JSONObject pending = new JSONObject(store.getString(key, "{}"));
                pending.put(type + ":" + id, event);
                // The sync queue keeps the 100 newest events, against 500 in the local history.
                bound(pending, 100);
                if (!store.edit().putString(key, pending.toString()).commit()) return false;
            }
            // Any failure in the background flush is dropped, and the events stay queued for the
            // next flush.
            IO.execute(() -> { try { flush(as); } catch (Exception ignored) { } });
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void flush(AccountState as) throws Exception {
        // FLUSH serialises whole flushes. The class lock is held only for the reads and writes, so
        // record is not blocked during the network call.
        synchronized (FLUSH) {
            if (store == null || !SelnofenAccount.current().owns(as.authKey, as.uid)) return;
            if (standalone && !SelnofenAccount.ready()) return;
            String key = scope(as);
            JSONArray changes = new JSONArray();
            synchronized (WatchProgress.class) {
            JSONObject pending = new JSONObject(store.getString(key, "{}"));
            // Takes up to 20 events in key order.
            Iterator<String> keys = pending.keys();
            while (keys.hasNext() && changes.length() < 20) changes.put(pending.getJSONObject(keys.next()));
            }
            if (changes.length() == 0) return;
            if (!SelnofenAccount.current().owns(as.authKey, as.uid)) return;
            if (standalone && !SelnofenAccount.ready()) return;
            JSONObject result = SelnofenAccount.progress(new JSONObject().put("changes", changes), as);
            JSONArray accepted = result.optJSONArray("accepted");
            // With no accepted list, nothing is removed and the same batch is sent again next
            // time.
            if (accepted == null || !SelnofenAccount.current().owns(as.authKey, as.uid)) return;
            synchronized (WatchProgress.class) {
            // Re-reads the queue and removes an entry only if its eventId was accepted and still
            // matches the stored one. An event that record replaced during the call therefore
            // stays queued.
            JSONObject retained = new JSONObject(store.getString(key, "{}"));
            for (int i = 0; i < changes.length(); i++) {
                JSONObject event = changes.getJSONObject(i);
                JSONObject item = event.getJSONObject("item");
                String storeKey = item.getString("type") + ":" + item.getString("_id");
                for (int j = 0; j < accepted.length(); j++) if (event.getString("eventId").equals(accepted.getString(j)) && retained.optJSONObject(storeKey) != null && event.getString("eventId").equals(retained.getJSONObject(storeKey).optString("eventId"))) retained.remove(storeKey);
            }
            store.edit().putString(key, retained.toString()).commit();
            }
        }
    }
}
