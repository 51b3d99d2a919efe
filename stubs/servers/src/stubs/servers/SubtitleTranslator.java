package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the AI subtitle translator add-on, https://selnofen.tv/addons/subtitles/<account>/
 * (manifest id org.selnofen.subtitle-translator; StremioApi lists it with each user's account key),
 * behind the supporter lease: policy.json, the add-on's subtitles in "progress" mode, which start a
 * job translating the stand-in media's text track (Media.subtitles), and the job's status.json,
 * partial.vtt and complete.vtt. The translation is a plain stand-in: it returns the source cues
 * with each line marked with the target language ("[pt] line"); it translates nothing.
 */
final class SubtitleTranslator implements Servers.Host {
    private static final Pattern PATH = Pattern.compile(
            "/addons/subtitles/([a-f0-9]{64})/(policy\\.json|subtitles/(movie|series)/([^/]+?)(?:/([^/]*))?\\.json"
                    + "|jobs/([a-f0-9]{64})/(status\\.json|partial\\.vtt|complete\\.vtt))");
    private static final String TARGET = "pt";
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    /** A stand-in translation: each read of its state translates the next two cues. */
    static final class Job {
        final String owner, source, target;
        private int translated;

        Job(String owner, String source, String target) {
            this.owner = owner; this.source = source; this.target = target;
        }

        synchronized void next() { translated = Math.min(count(source), translated + 2); }

        synchronized int translated() { return translated; }

        synchronized String state() {
            return translated == 0 ? "queued" : translated < count(source) ? "running" : "complete";
        }

        /** The cues translated so far, as SRT. */
        synchronized String text() { return mark(source, target, translated); }
    }

    /** The key of stremioUid's add-on, the path segment of its transportUrl. */
    static String account(String stremioUid) throws Exception {
        String key = hex(stremioUid);
        ACCOUNTS.put(key, stremioUid);
        return key;
    }

    @Override public void serve(HttpExchange exchange) throws Exception {
        Matcher path = PATH.matcher(exchange.getRequestURI().getRawPath());
        String uid = path.matches() ? ACCOUNTS.get(path.group(1)) : null;
        if (uid == null) {
            Servers.json(exchange, 404, new JSONObject().put("error", "not_found"));
        } else if (!Account.paying(uid)) {
            Servers.json(exchange, 403, new JSONObject().put("error", "supporter_required"));
        } else if (path.group(2).equals("policy.json")) {
            Servers.json(exchange, 200, new JSONObject().put("target", TARGET).put("clientTarget", true));
        } else if (path.group(6) == null) {
            Map<String, String> hints = new HashMap<>();
            for (String pair : path.group(5) == null ? new String[0] : path.group(5).split("&")) {
                String[] parts = pair.split("=", 2);
                hints.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
            }
            JSONArray subtitles = new JSONArray();
            if ("progress".equals(hints.get("selnofenMode"))) {
                String target = hints.getOrDefault("selnofenTarget", TARGET);
                String video = URLDecoder.decode(path.group(4), "UTF-8");
                // One job per title, source file and target; the playback id does not start another.
                String id = hex(uid + "\n" + video + "\n" + hints.get("filename") + "\n" + target);
                if (!jobs.containsKey(id)) jobs.putIfAbsent(id, new Job(uid, Media.subtitles(), target));
                subtitles.put(new JSONObject().put("id", "selnofen-ai-" + target).put("lang", target)
                        .put("url", "https://selnofen.tv/addons/subtitles/" + path.group(1) + "/jobs/" + id + "/complete.vtt"));
            }
            Servers.json(exchange, 200, new JSONObject().put("subtitles", subtitles));
        } else {
            Job job = jobs.get(path.group(6));
            if (job == null || !job.owner.equals(uid)
                    || path.group(7).equals("complete.vtt") && !job.state().equals("complete")) {
                Servers.json(exchange, 404, new JSONObject().put("error", "not_found"));
            } else if (path.group(7).equals("status.json")) {
                job.next();
                Servers.json(exchange, 200, new JSONObject().put("state", job.state())
                        .put("translated", job.translated()).put("total", count(job.source)));
            } else {
                Servers.send(exchange, 200, "text/vtt; charset=utf-8", ("WEBVTT\n\n"
                        + job.text().replaceAll("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})", "$1.$2")).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The number of cues of an SRT. */
    static int count(String srt) {
        return srt.trim().isEmpty() ? 0 : srt.replace("\r", "").trim().split("\n\\s*\n").length;
    }

    /** The first count cues of an SRT (number, timing, text), each text line marked "[target] ". */
    static String mark(String srt, String target, int count) {
        StringBuilder marked = new StringBuilder();
        String[] cues = srt.replace("\r", "").trim().split("\n\\s*\n");
        for (int i = 0; i < Math.min(count, cues.length); i++) {
            String[] lines = cues[i].split("\n");
            for (int j = 0; j < lines.length; j++) {
                marked.append(j < 2 ? lines[j] : "[" + target + "] " + lines[j]).append('\n');
            }
            marked.append('\n');
        }
        return marked.toString();
    }

    /** SHA-256 of the text, in lowercase hex. */
    static String hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte part : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", part & 0xff));
        }
        return hex.toString();
    }
}
