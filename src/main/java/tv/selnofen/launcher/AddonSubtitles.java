/*
 * Finds subtitle options from the account's installed addons, resolves AI translation jobs and
 * downloads subtitle text. discover reads the addon collection and keeps manifests that support
 * subtitles for the resource. It queries each addon on a four-thread pool under one shared
 * 28-second deadline and merges the results. Options with an aiEndpoint are resolved lazily: start
 * calls the progress endpoint once and caches jobUrl on the Option, while plain options return
 * their url directly. text fetches a URL, following up to five redirects by hand, re-checks each
 * hop with StreamPolicy.web, and caps the body at 2 MiB before decoding.
 */
package tv.selnofen.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AddonSubtitles {
  /**
   * An option has either a direct url or an aiEndpoint; jobUrl is volatile so a value set by start
   * is visible to other threads.
   */
  static final class Option {
    final String label, url, aiEndpoint, language;
    volatile String jobUrl;
    Option(String label, String url, String aiEndpoint, String language) {
      this.label = label; this.url = url; this.aiEndpoint = aiEndpoint; this.language = language;
    }
  }

  private static String enc(String value) throws Exception {
    // Form encoding writes spaces as "+", so they are rewritten for path use: "My Movie.mkv"
    // becomes "My%20Movie.mkv".
    return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
  }

  static String language(String tag) {
    String name = Locale.forLanguageTag(tag).getDisplayLanguage(Locale.ENGLISH);
    // "fr" gives "French"; a tag with no display name, such as "und", is returned unchanged.
    return name.isEmpty() ? tag : name;
  }

  static List<Option> discover(AccountState account, String resourceType, String providerId,
      StremioStreams.Source stream, String targetLanguage) throws Exception {
    JSONObject response = AccountHttp.call("https://api.strem.io/api/addonCollectionGet",
        new JSONObject().put("authKey", account.authKey), "");
    JSONObject result = response.optJSONObject("result");
    // A response without "result" is treated as a sign-in problem.
    if (result == null) throw new AccountHttp.Failure("authentication_required");
    JSONArray addons = result.optJSONArray("addons");
    ExecutorService pool = Executors.newFixedThreadPool(4);
    List<Future<List<Option>>> jobs = new ArrayList<>();
    List<Option> options = new ArrayList<>();
    try {
      // Only the first 64 addons are considered, and null entries are skipped.
      for (int i = 0; addons != null && i < Math.min(addons.length(), 64); i++) {
        JSONObject addon = addons.optJSONObject(i);
        if (addon == null) continue;
        JSONObject manifest = addon.optJSONObject("manifest");
        if (!StremioStreams.supportsResource(manifest, "subtitles", resourceType, providerId)) continue;
        String transport = addon.optString("transportUrl");
        String resource;
        // Addons whose subtitles endpoint cannot be built are skipped silently.
        try { resource = StreamPolicy.resourceEndpoint(transport, "subtitles", resourceType, providerId); }
        catch (Exception ignored) { continue; }
        String addonName = manifest.optString("name", "Subtitles");
        // The translator path is taken only when both the manifest id and the transport host
        // match.
        boolean translator = "org.selnofen.subtitle-translator".equals(manifest.optString("id"))
            && "selnofen.tv".equals(URI.create(transport).getHost());
        jobs.add(pool.submit(() -> {
          List<Option> found = new ArrayList<>();
          String sourceQuery = "";
          // videoSize must be 1–18 digits and videoHash exactly 16 hex characters, otherwise they
          // are omitted; a filename "a b.mkv" with size "1234" gives
          // "filename=a%20b.mkv&videoSize=1234".
          if (!stream.filename.isEmpty()) sourceQuery = "filename=" + enc(stream.filename);
          if (stream.videoSize.matches("[0-9]{1,18}")) {
            sourceQuery += (sourceQuery.isEmpty() ? "" : "&") + "videoSize=" + stream.videoSize;
          }
          if (stream.videoHash.matches("[a-fA-F0-9]{16}")) {
            sourceQuery += (sourceQuery.isEmpty() ? "" : "&") + "videoHash=" + stream.videoHash;
          }
          String query = sourceQuery;
          if (translator) {
            String sourceLanguage = "";
            boolean clientTarget = false;
            try {
              // The policy URL replaces manifest.json in the transport URL; if the call fails,
              // sourceLanguage stays empty and clientTarget stays false.
              JSONObject policyResponse = AccountHttp.call(
                  transport.replace("manifest.json", "policy.json"), null, "");
              sourceLanguage = policyResponse.optString("target", "");
              clientTarget = policyResponse.optBoolean("clientTarget", false);
            } catch (Exception ignored) {}
            String override = "";
            // A requested target is forwarded only when the addon's policy accepts client targets,
            // and it then also labels the option.
            if (!targetLanguage.isEmpty() && clientTarget) {
              override = "&selnofenTarget=" + enc(targetLanguage);
              sourceLanguage = targetLanguage;
            }
            // If a target was requested but the addon does not accept it, no AI option is offered,
            // though the search below still runs.
            if (targetLanguage.isEmpty() || clientTarget) {
              String generatedLabel = sourceLanguage.isEmpty() ? "configured language" : language(sourceLanguage);
              // Relies on resource ending in the five characters ".json": ".../tt1.json" with
              // query "filename=x" becomes ".../tt1/filename=x&selnofenMode=progress", and start
              // later appends the playback id and ".json".
              found.add(new Option("Selnofen Subtitles · AI translation → " + generatedLabel,
                  "", resource.substring(0, resource.length() - 5) + "/"
                    + (query.isEmpty() ? "" : query + "&") + "selnofenMode=progress" + override,
                  sourceLanguage));
            }
            query += (query.isEmpty() ? "" : "&") + "selnofenMode=search" + override;
          }
          String url = query.isEmpty() ? resource
              : resource.substring(0, resource.length() - 5) + "/" + query + ".json";
          try {
            JSONArray subtitles = AccountHttp.call(url, null, "").optJSONArray("subtitles");
        // At most 150 items per addon are kept, only those whose url passes StreamPolicy.web; lang
        // defaults to "und", and the label suffix comes from label, falling back to id.
        for (int j = 0; subtitles != null && j < Math.min(subtitles.length(), 150); j++) {
          JSONObject item = subtitles.optJSONObject(j);
          if (item == null || !StreamPolicy.web(item.optString("url"), true)) continue;
          String language = item.optString("lang", "und");
          String label = addonName + " · " + language(language);
          String suffix = item.optString("label", item.optString("id"));
          if (!suffix.isEmpty()) label += " · " + suffix;
          found.add(new Option(label, item.getString("url"), "", language));
        }
          } catch (Exception ignored) {
            // One addon must not hide subtitles supplied by working addons.
          }
          return found;
        }));
      }
      // One deadline covers every job, so the total wait stays near 28 seconds whatever the addon
      // count; the 1 ns floor makes a late job a quick poll.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(28);
      for (Future<List<Option>> job : jobs) {
        try {
          long remaining = Math.max(1, deadline - System.nanoTime());
          options.addAll(job.get(remaining, TimeUnit.NANOSECONDS));
        } catch (InterruptedException interrupted) {
          // Interruption propagates, while a timeout or failure cancels only that job and drops
          // its results.
          throw interrupted;
        } catch (Exception ignored) {
          job.cancel(true);
        }
      }
    } finally { pool.shutdownNow(); }
    return options;
  }

  static String start(Option option) throws Exception {
    if (option.aiEndpoint.isEmpty()) return option.url;
    // A cached job URL is reused so repeated calls do not start new translation jobs.
    if (option.jobUrl != null) return option.jobUrl;
    byte[] playbackId = new byte[32];
    new SecureRandom().nextBytes(playbackId);
    StringBuilder playback = new StringBuilder();
    // 32 random bytes become a 64-character lowercase hex playback id; the progress call allows a
    // 60-second read.
    for (byte part : playbackId) playback.append(String.format(Locale.ROOT, "%02x", part & 0xff));
    JSONObject progress = AccountHttp.call(option.aiEndpoint + "&selnofenPlayback="
        + playback + ".json", null, "", 60_000);
    JSONArray subtitles = progress.optJSONArray("subtitles");
    for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
      JSONObject item = subtitles.optJSONObject(i);
      if (item == null || !StreamPolicy.web(item.optString("url"), true)) continue;
      // When the endpoint carries a client target, only an item whose normalized lang equals the
      // option's language is accepted; otherwise the first item with a valid url wins.
      if (option.aiEndpoint.contains("&selnofenTarget=")
          && !option.language.equals(SubtitleSelection.normalize(item.optString("lang")))) {
        continue;
      }
      option.jobUrl = item.getString("url");
      return option.jobUrl;
    }
    throw new AccountHttp.Failure("no_subtitles_found");
  }

  static boolean selnofenJob(String url) {
    // True only for the service host with a path of two 64-hex segments ending in complete.vtt;
    // any parse error yields false.
    try {
      return "selnofen.tv".equals(URI.create(url).getHost())
          && URI.create(url).getPath()
            .matches("/addons/subtitles/[a-f0-9]{64}/jobs/[a-f0-9]{64}/complete\\.vtt");
    } catch (Exception ignored) { return false; }
  }

  static String text(String address, String trustedLanguage) throws Exception {
    String current = address;
    // Redirects are followed here, at most five, so each hop's URL passes StreamPolicy.web before
    // it is opened.
    for (int redirects = 0; redirects < 5; redirects++) {
      if (!StreamPolicy.web(current, true)) throw new IOException("unsupported_subtitle_url");
      HttpURLConnection conn =
          (HttpURLConnection) new URL(current).openConnection();
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(15_000);
      try {
        int status = conn.getResponseCode();
        if (status >= 300 && status < 400) {
          // Relative Location values are resolved against the current URL.
          current = new URL(new URL(current), conn.getHeaderField("Location")).toString();
          continue;
        }
        if (status != 200) throw new IOException("subtitle_unavailable");
        try (InputStream input = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[8192];
          for (int n; (n = input.read(chunk)) != -1;) {
            // Bodies over 2 MiB fail; the content type and trustedLanguage are passed on for
            // decoding.
            if (buffer.size() + n > 2 * 1024 * 1024) throw new IOException("subtitle_too_large");
            buffer.write(chunk, 0, n);
          }
          return SubtitleText.decode(buffer.toByteArray(), conn.getContentType(), trustedLanguage);
        }
      } finally { conn.disconnect(); }
    }
    throw new IOException("subtitle_redirect_limit");
  }
}
