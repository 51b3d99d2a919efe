package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the launcher account service, https://launcher-api.example/api/stremio-for-kodi/v1/:
 * a session for a Stremio authKey, the supporter lease with the account's TMDB key, and, behind the
 * lease, watch progress, ratings (data/ratings.json) and player state. The lease is a purchase:
 * every account answers unpaid (access.active false) unless code among the tests set it paid
 * (Servers.test).
 */
public final class Account implements Servers.Host {
    private static final String API = "/api/stremio-for-kodi/v1/";
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> progress = new HashMap<>();
    private final Map<String, JSONObject> players = new HashMap<>();
    private final Map<String, JSONObject> markers = new HashMap<>();

    /**
     * The lease that code among the tests gave stremioUid (Screens.paid: "expiresInSeconds
     * tmdbKey"), or null: every other account is unpaid, and 0 seconds is a membership that has
     * ended.
     */
    private static String[] lease(String stremioUid) {
        String value = Servers.test("paid." + stremioUid);
        String[] lease = value == null ? null : value.split(" ", 2);
        return lease != null && Long.parseLong(lease[0]) > 0 ? lease : null;
    }

    /** Whether stremioUid is a paying supporter with a lease that has not ended. */
    static boolean paying(String stremioUid) {
        return lease(stremioUid) != null;
    }

    /**
     * For the other hosts behind the lease: the uid of the paying account whose session token
     * (the Bearer of launcher-api.example's session) the request carries. Otherwise it answers
     * 401 authentication_required or 403 supporter_required and gives null.
     */
    static String supporter(HttpExchange exchange) throws Exception {
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String uid = TOKENS.get(bearer.replaceFirst("^Bearer ", ""));
        if (uid == null) {
            Servers.json(exchange, 401, new JSONObject().put("error", "authentication_required"));
        } else if (!paying(uid)) {
            Servers.json(exchange, 403, new JSONObject().put("error", "supporter_required"));
            return null;
        }
        return uid;
    }

    @Override public synchronized void serve(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().replaceFirst("^" + API, "");
        JSONObject body = exchange.getRequestMethod().equals("POST") ? Servers.body(exchange) : null;
        if (name.equals("session") && body != null) {
            String uid = StremioApi.uid(body.optString("authKey"));
            if (uid == null) {
                Servers.json(exchange, 401, new JSONObject().put("error", "authentication_required"));
                return;
            }
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, uid);
            Servers.json(exchange, 200, new JSONObject().put("accessToken", token)
                    .put("expiresAt", Instant.now().getEpochSecond() + 3600));
            return;
        }
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String uid = TOKENS.get(bearer.replaceFirst("^Bearer ", ""));
        if (uid == null) {
            Servers.json(exchange, 401, new JSONObject().put("error", "authentication_required"));
            return;
        }
        String[] paid = lease(uid);
        boolean active = paid != null;
        JSONObject access = new JSONObject().put("active", active)
                .put("expiresIn", active ? Long.parseLong(paid[0]) : 0);
        JSONObject reply = new JSONObject().put("stremioUid", uid);
        if (name.equals("launcher-tmdb")) {
            reply.put("access", access).put("tmdb", active
                    ? new JSONObject().put("configured", true).put("apiKey", paid[1])
                    : new JSONObject().put("configured", false));
        } else if (name.equals("launcher-access")) {
            reply.put("access", access);
        } else if (!active) {
            Servers.json(exchange, 403, new JSONObject().put("error", "supporter_required"));
            return;
        } else if (name.equals("launcher-progress")) {
            progress(uid, body, reply);
        } else if (name.equals("launcher-ratings")) {
            Map<String, String> query = Servers.query(exchange);
            JSONArray ratings = new JSONObject(Servers.data("ratings.json"))
                    .optJSONArray(query.get("type") + ":" + query.get("id"));
            reply.put("configured", true).put("ratings", ratings == null ? new JSONArray() : ratings);
        } else if (name.equals("player-state")) {
            if (!playerState(uid, Servers.query(exchange).getOrDefault("videoId", ""), body, reply)) {
                Servers.json(exchange, 409, new JSONObject().put("error", "revision_conflict"));
                return;
            }
        } else {
            Servers.json(exchange, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        Servers.json(exchange, 200, reply);
    }

    /**
     * A POST keeps the newest event of each title. A GET lists the titles, newest first: one
     * watched to the end (90 %) becomes its next episode from the start, or drops out if a film or
     * a last episode.
     */
    private void progress(String uid, JSONObject body, JSONObject reply) throws Exception {
        Map<String, JSONObject> events = progress.computeIfAbsent(uid, key -> new HashMap<>());
        if (body != null) {
            JSONArray changes = body.getJSONArray("changes"), accepted = new JSONArray();
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i), item = change.getJSONObject("item");
                String key = item.getString("type") + ":" + item.getString("_id");
                if (!events.containsKey(key) || events.get(key).optLong("eventAt") <= change.optLong("eventAt")) {
                    events.put(key, change);
                }
                accepted.put(change.getString("eventId"));
            }
            reply.put("accepted", accepted);
            return;
        }
        List<JSONObject> recent = new ArrayList<>(events.values());
        recent.sort((a, b) -> Long.compare(b.optLong("eventAt"), a.optLong("eventAt")));
        JSONArray items = new JSONArray();
        for (JSONObject change : recent) {
            JSONObject item = change.getJSONObject("item"), state = item.getJSONObject("state");
            long offset = state.getLong("timeOffset"), duration = state.getLong("duration");
            String video = state.getString("video_id");
            boolean done = state.optInt("flaggedWatched") == 1 || offset >= duration * 0.9;
            if (done) {
                video = item.getString("type").equals("series") ? Cinemeta.next(item.getString("_id"), video) : null;
                if (video == null) continue;
            }
            items.put(new JSONObject().put("type", item.getString("type")).put("id", item.getString("_id"))
                    .put("videoId", video).put("upNext", done).put("name", item.optString("name"))
                    .put("positionMs", done ? 0 : offset).put("durationMs", done ? 0 : duration)
                    .put("progress", done ? 0 : 100.0 * offset / duration));
        }
        reply.put("items", items).put("sources", new JSONArray());
    }

    /**
     * Answers the account's preferences and, for a video, its markers, public segments (IntroDb)
     * and episodes (Cinemeta). A POST is applied only on the revision it was based on; false means
     * a stale baseRevision.
     */
    private boolean playerState(String uid, String video, JSONObject body, JSONObject reply) throws Exception {
        JSONObject state = players.get(uid);
        if (state == null) players.put(uid, state = new JSONObject().put("accountBinding", "binding-" + uid)
                .put("prefsRevision", 0).put("preferences", new JSONObject())
                .put("skipPreferences", new JSONObject().put("skipIntro", true).put("skipRecap", true)
                        .put("skipOutro", true).put("skipPostCredits", false)));
        if (body != null) video = body.optString("videoId");
        JSONObject media = markers.get(uid + "\n" + video);
        if (media == null) markers.put(uid + "\n" + video, media = new JSONObject()
                .put("segmentsRevision", 0).put("durationMs", 0).put("segments", new JSONArray()));
        if (body != null) {
            boolean preferences = body.has("preferences");
            JSONObject target = preferences ? state : media;
            String revision = preferences ? "prefsRevision" : "segmentsRevision";
            if (body.optLong("baseRevision") != target.optLong(revision)) return false;
            if (preferences) {
                JSONObject sent = body.getJSONObject("preferences");
                for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    state.getJSONObject("preferences").put(key, sent.get(key));
                }
            } else {
                media.put("durationMs", body.optLong("durationMs")).put("segments", body.getJSONArray("segments"));
            }
            target.put(revision, target.optLong(revision) + 1);
        }
        for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, state.get(key));
        }
        if (video.isEmpty()) return true;
        String[] parts = video.split(":");
        JSONArray common = new JSONArray();
        JSONObject found = IntroDb.find(video);
        for (String kind : new String[] {"intro", "recap", "outro", "post_credits"}) {
            JSONObject item = found == null ? null : found.optJSONObject(kind);
            if (item != null) common.put(new JSONObject().put("kind", kind.equals("outro") ? "credits"
                    : kind.equals("post_credits") ? "preview" : kind)
                    .put("startMs", item.getLong("start_ms")).put("endMs", item.getLong("end_ms")));
        }
        JSONObject navigation = new JSONObject().put("available", parts.length == 3);
        if (parts.length == 3) {
            JSONArray videos = Cinemeta.episodes(parts[0]), episodes = new JSONArray();
            for (int i = 0; i < videos.length(); i++) {
                JSONObject episode = videos.getJSONObject(i);
                String id = episode.getString("id");
                episodes.put(new JSONObject().put("id", id).put("season", episode.getInt("season"))
                        .put("episode", episode.getInt("episode"))
                        .put("aired", Instant.parse(episode.getString("released")).isBefore(Instant.now())));
                if (id.equals(video) && i > 0) {
                    navigation.put("previous", new JSONObject().put("id", videos.getJSONObject(i - 1).getString("id")));
                }
                if (id.equals(video) && i + 1 < videos.length()) {
                    navigation.put("next", new JSONObject().put("id", videos.getJSONObject(i + 1).getString("id")));
                }
            }
            navigation.put("episodes", episodes);
        }
        reply.put("videoId", video).put("type", parts.length == 3 ? "series" : "movie")
                .put("durationMs", media.getLong("durationMs")).put("segments", media.getJSONArray("segments"))
                .put("segmentsRevision", media.getLong("segmentsRevision"))
                .put("publicSegments", common).put("episodeNavigation", navigation);
        return true;
    }
}
