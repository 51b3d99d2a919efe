/*
 * Persists skip segments per account and video in shared preferences, and fetches public segments
 * from a remote service. Entries are keyed by a SHA-256 hex digest of the account uid and video
 * id, the same key the frame cache uses for its directory. load returns stored segments only when
 * the saved duration is within two seconds of the current one. save refuses an account the current
 * session does not report owning. Both load and save cap the list at 16 entries.
 */
package tv.selnofen.launcher;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayerSegmentStore {
    static String key(AccountState account, String video) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256")
                    .digest((account.uid + "\n" + video).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            // Produces 64 lowercase hex characters; masking with 0xff keeps each negative byte to
            // two digits.
            for (byte item : raw) text.append(String.format(Locale.US, "%02x", item & 0xff));
            return text.toString();
        } catch (Exception shouldNotHappen) {
            // SHA-256 and UTF-8 are always present on the platform, so this branch is treated as
            // unreachable.
            throw new IllegalStateException();
        }
    }

    static List<PlayerSessionPolicy.Segment> load(Context context, AccountState account,
                                                  String video, long duration) {
        List<PlayerSessionPolicy.Segment> segments = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(context
                    .getSharedPreferences("player-segments", Context.MODE_PRIVATE)
                    .getString(key(account, video), "{}"));
            // A missing entry parses as {} with durationMs 0 and fails this check. For example, a
            // stored 3,600,000 matches a current 3,601,500 but not 3,603,000.
            if (duration <= 0 || Math.abs(root.optLong("durationMs") - duration) > 2_000) {
                return segments;
            }
            JSONArray array = root.optJSONArray("segments");
            // Only the first 16 entries are read; a malformed entry ends parsing, and the segments
            // read before it are still returned.
            for (int i = 0; array != null && i < Math.min(16, array.length()); i++) {
                JSONObject item = array.getJSONObject(i);
                segments.add(new PlayerSessionPolicy.Segment(item.getString("kind"),
                        item.getLong("startMs"), item.getLong("endMs")));
            }
        } catch (Exception ignored) {}
        return segments;
    }

    static boolean save(Context context, AccountState account, String video,
                        long duration, List<PlayerSessionPolicy.Segment> segments) {
        if (!SelnofenAccount.current().owns(account.authKey, account.uid)
                || duration <= 0 || segments.size() > 16) {
            return false;
        }
        try {
            JSONArray array = new JSONArray();
            for (PlayerSessionPolicy.Segment segment : segments) array.put(new JSONObject()
                    .put("kind", segment.kind).put("startMs", segment.start)
                    .put("endMs", segment.end));
            // commit is synchronous, so the return value reports whether the write succeeded.
            return context.getSharedPreferences("player-segments", Context.MODE_PRIVATE).edit()
                    .putString(key(account, video), new JSONObject()
                            .put("durationMs", duration).put("segments", array).toString())
                    .commit();
        }
        catch (Exception ignored) {
            return false;
        }
    }

    static List<PlayerSessionPolicy.Segment> publicSegments(String video) throws Exception {
        // An id with three colon-separated parts is treated as season and episode, and anything
        // else as a movie. A first part that fails the tt-prefixed pattern returns an empty list
        // without a request, and a non-numeric season or episode throws.
        String[] parts = video.split(":");
        if (!parts[0].matches("tt[0-9]{5,12}")) return Collections.emptyList();
        String identity = parts.length == 3
                ? "&season=" + Integer.parseInt(parts[1]) + "&episode=" + Integer.parseInt(parts[2])
                : "&is_movie=true";
        // The method declares throws Exception, so failures from the request and from parsing
        // reach the caller.
        JSONObject root = AccountHttp.call("https://api.introdb.app/segments?imdb_id=" + parts[0] +
                        identity, null, "", 4_000);
        List<PlayerSessionPolicy.Segment> segments = new ArrayList<>();
        for (String kind : new String[]{"intro", "recap", "outro", "post_credits"}) {
            JSONObject item = root.optJSONObject(kind);
            if (item == null) continue;
            long start = item.optLong("start_ms", -1);
            long end = item.optLong("end_ms", -1);
            // Missing times default to -1 and are dropped. outro and post_credits are renamed to
            // credits and preview, the kinds that PlayerSessionPolicy.valid accepts.
            if (start >= 0 && end > start) segments.add(new PlayerSessionPolicy.Segment(
                    kind.equals("outro") ? "credits" : kind.equals("post_credits") ? "preview" : kind,
                    start, end));
        }
        return segments;
    }
}
