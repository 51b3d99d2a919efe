/*
 * Routes each request by the path left after the API prefix, once Account.supporter has given a
 * user id, and turns the handler's reply into JSON: no reply gives 404, and a reply holding an
 * error key gives 400. Subtitle work lives in two maps shared across requests. The first holds
 * jobs keyed by an id built from the hashed user and a random UUID. The second is a cache that
 * maps the user, video, target, timing kind and hashed cue timings to a job id. A new job files
 * two cache keys, one from start times and one from start:end ranges, so a later cache probe of
 * either kind finds it; reading a job checks its owner first.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the account's cloud catalogue and translation service,
 * https://launcher.example/api/stremio-for-kodi/v1/, behind the supporter lease (Account.supporter):
 * studio-profiles and studio-home (profiles, published rows, folders and their source rows, from
 * data/studio.json), plex-catalogs (browse pages, services, title details, discover artwork and
 * trailers, from data/plex.json) and launcher-subtitles (target languages, a translation job per
 * SRT sent, and a cache of finished jobs by video, target and cue timings). The translation is
 * SubtitleTranslator's plain stand-in.
 */
public final class LauncherCloud implements Servers.Host {
    private static final String API = "/api/stremio-for-kodi/v1/";
    static final List<String> TARGETS = Arrays.asList("pt", "es", "de", "fr");
    private static final Pattern TIMING = Pattern.compile(
            "(\\d{2}):(\\d{2}):(\\d{2}),(\\d{3}) --> (\\d{2}):(\\d{2}):(\\d{2}),(\\d{3})");
    private final Map<String, SubtitleTranslator.Job> jobs = new ConcurrentHashMap<>();
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    @Override public void serve(HttpExchange exchange) throws Exception {
        String uid = Account.supporter(exchange);
        if (uid == null) return;
        String name = exchange.getRequestURI().getPath().replaceFirst("^" + API, "");
        Map<String, String> query = Servers.query(exchange);
        JSONObject body = exchange.getRequestMethod().equals("POST") ? Servers.body(exchange) : null;
        JSONObject reply = name.equals("studio-profiles") ? new JSONObject().put("stremioUid", uid)
                .put("profiles", new JSONObject(Servers.data("studio.json")).getJSONArray("profiles"))
                : name.equals("studio-home") ? studio(uid, query)
                : name.equals("plex-catalogs") ? plex(query, body)
                : name.equals("launcher-subtitles") ? subtitles(uid, query, body) : null;
        if (reply == null) Servers.json(exchange, 404, new JSONObject().put("error", "not_found"));
        else Servers.json(exchange, reply.has("error") ? 400 : 200, reply);
    }

    /**
     * A viewer's published home, or with row and sourceId the items of one source of that row;
     * none for an account that the tests set unpublished (Servers.test).
     */
    private static JSONObject studio(String uid, Map<String, String> query) throws Exception {
        JSONObject studio = new JSONObject(Servers.data("studio.json"));
        JSONObject home = Servers.test("unpublished." + uid) != null ? null
                : studio.getJSONObject("homes").optJSONObject(query.getOrDefault("viewerId", ""));
        if (home == null) return new JSONObject().put("active", false);
        if (!query.containsKey("row")) return home;
        JSONArray items = studio.getJSONObject("sources").optJSONArray(query.get("sourceId"));
        return new JSONObject().put("row", query.get("row")).put("sourceId", query.get("sourceId"))
                .put("unavailable", items == null).put("items", items == null ? new JSONArray() : items);
    }

    private static JSONObject plex(Map<String, String> query, JSONObject body) throws Exception {
        JSONObject plex = new JSONObject(Servers.data("plex.json"));
        if (body != null) {
            String url = body.optString("action").equals("play_trailer")
                    ? plex.getJSONObject("trailers").optString(body.optString("id")) : "";
            return url.isEmpty() ? null : new JSONObject().put("url", url);
        }
        if (query.containsKey("browse")) return plex.getJSONObject("browse").optJSONObject(query.get("browse"));
        if (query.containsKey("service")) return plex.getJSONObject("browse").optJSONObject(query.get("service"));
        if (query.containsKey("detail")) {
            JSONObject hero = plex.getJSONObject("details").optJSONObject(query.get("detail"));
            return hero == null ? null : new JSONObject().put("hero", hero);
        }
        if (!query.containsKey("discoverArtwork")) return null;
        JSONObject known = plex.getJSONObject("artwork"), artwork = new JSONObject();
        for (String key : query.get("discoverArtwork").split(",")) {
            if (known.has(key)) artwork.put(key, known.get(key));
        }
        return new JSONObject().put("artwork", artwork);
    }

    /**
     * GET: the targets, or with job the job's state (each read translates more of it). POST: a
     * cache probe, or a new job for an SRT.
     */
    private JSONObject subtitles(String uid, Map<String, String> query, JSONObject body) throws Exception {
        if (body == null && !query.containsKey("job")) return new JSONObject().put("targets", new JSONArray(TARGETS));
        SubtitleTranslator.Job job;
        String id;
        if (body == null) {
            id = query.get("job");
            job = jobs.get(id);
            if (job == null || !job.owner.equals(uid)) return new JSONObject().put("error", "subtitle_job_not_found");
            job.next();
        } else if (body.optString("mode").equals("cache")) {
            id = cache.getOrDefault(uid + "\n" + body.optString("video") + "\n" + body.optString("target")
                    + "\n" + body.optString("timingKind") + "\n" + body.optString("timing"), "");
            job = jobs.get(id);
            if (job == null) return new JSONObject().put("state", "missing");
        } else {
            String srt = body.optString("srt"), target = body.optString("target");
            if (!TARGETS.contains(target)) return new JSONObject().put("error", "translation_unavailable");
            if (SubtitleTranslator.count(srt) == 0) return new JSONObject().put("error", "invalid_source_subtitle");
            if (srt.getBytes(StandardCharsets.UTF_8).length > 750_000) {
                return new JSONObject().put("error", "subtitle_source_too_large");
            }
            job = new SubtitleTranslator.Job(uid, srt, target);
            id = SubtitleTranslator.hex(uid) + "." + SubtitleTranslator.hex(UUID.randomUUID().toString());
            jobs.put(id, job);
            for (String kind : new String[] {"range", "start"}) {
                cache.put(uid + "\n" + body.optString("video") + "\n" + target + "\n" + kind + "\n"
                        + timing(srt, kind.equals("range")), id);
            }
        }
        JSONObject reply = new JSONObject().put("job", id).put("state", job.state());
        if (job.state().equals("complete")) reply.put("srt", job.text());
        else if (query.containsKey("partial")) reply.put("partialSrt", job.text());
        return reply;
    }

    /** The cue timings as the client keys a track: "start[:end]" in ms, one a line, hashed. */
    private static String timing(String srt, boolean range) throws Exception {
        StringBuilder key = new StringBuilder();
        Matcher cue = TIMING.matcher(srt);
        while (cue.find()) {
            if (key.length() > 0) key.append('\n');
            key.append(ms(cue, 1));
            if (range) key.append(':').append(ms(cue, 5));
        }
        return SubtitleTranslator.hex(key.toString());
    }

    private static long ms(Matcher cue, int from) {
        return ((Long.parseLong(cue.group(from)) * 60 + Long.parseLong(cue.group(from + 1))) * 60
                + Long.parseLong(cue.group(from + 2))) * 1000 + Long.parseLong(cue.group(from + 3));
    }
}
