/*
 * Sends JSON requests to HTTPS endpoints and turns every unsuccessful outcome into a Failure
 * carrying a short string code. call issues a GET when no body is given and a POST otherwise, then
 * reads the response from the input or error stream under a 1 MiB cap and parses it as a JSON
 * object. Only 2xx responses are returned. Other statuses are mapped to codes based on host, path,
 * status and the body's "error" or "reason" fields. Callers branch on Failure.code, not on the
 * exception type.
 */
package tv.selnofen.launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class AccountHttp {
  /**
   * Convenience overload with a 12-second read timeout.
   */
  static JSONObject call(String endpoint, JSONObject requestBody, String bearer) throws Failure {
    return call(endpoint, requestBody, bearer, 12_000);
  }

  static JSONObject call(
      String endpoint, JSONObject requestBody, String bearer, int readTimeoutMs) throws Failure {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(endpoint);
      if (!url.getProtocol().equals("https") || url.getUserInfo() != null
          || url.getPort() != -1) {
        throw new Failure("service_unavailable");
      }
      connection = (HttpURLConnection) url.openConnection();
      // A 3xx is not followed, so it ends as a failure code instead of being chased to another
      // host.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(readTimeoutMs);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "SelnofenTV-Launcher/1.8.40");
      // An empty bearer sends no Authorization header; a null bearer throws here and surfaces as
      // service_unavailable.
      if (!bearer.isEmpty()) {
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
      }
      // With a null body the connection keeps its default GET method.
      if (requestBody != null) {
        byte[] body = requestBody.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Content-Length is fixed from the UTF-8 byte count, so the body is streamed rather than
        // buffered by the connection.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      }
      int status = connection.getResponseCode();
      JSONObject response;
      // Statuses of 400 and above are read from the error stream, which can be null when there is
      // no body; that case fails below.
      try (InputStream input = status >= 400
          ? connection.getErrorStream() : connection.getInputStream()) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (input == null) throw new Failure("service_unavailable");
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1;) {
          // The check runs before each write, so a body that would pass 1,048,576 bytes fails at
          // the chunk that crosses the limit.
          if (bytes.size() + n > 1024 * 1024) throw new Failure("service_unavailable");
          bytes.write(buffer, 0, n);
        }
        // Error bodies must be JSON objects too; an empty or HTML body throws and is mapped to
        // service_unavailable by the generic catch.
        response = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
      }
      if (status >= 200 && status < 300) return response;
      // Detailed error codes are passed through only for the cloud's own hosts; other hosts get just
      // the 401, 429 or generic mapping.
      if (Arrays.asList("selnofen.tv", "launcher-api.example", "launcher.example", "lumora.example")
          .contains(url.getHost())) {
        // A 409 on player-state is decided before any body field is looked at.
        if (url.getPath().endsWith("/player-state") && status == 409) {
          throw new Failure("revision_conflict");
        }
        if (url.getPath().endsWith("/player-state")
            && response.optString("error").equals("account_binding_changed")) {
          throw new Failure("account_binding_changed");
        }
        String error = response.optString("error");
        // These subtitle codes pass through only from the launcher-subtitles path; the same codes
        // on other paths fall through to the later checks.
        if (url.getPath().endsWith("/launcher-subtitles") && Arrays.asList(
            "subtitle_job_not_found", "subtitle_source_not_found", "invalid_source_subtitle",
            "subtitle_source_unavailable", "subtitle_source_too_large", "umbrel_queue_full",
            "umbrel_translation_failed", "translation_unavailable").contains(error)) {
          throw new Failure(error);
        }
        // Any other 404 from the cloud wins over the supporter and account checks below.
        if (status == 404) throw new Failure("server_update_required");
        // supporter_required is accepted from either the "error" or the "reason" field.
        if (error.equals("supporter_required")
            || response.optString("reason").equals("supporter_required")) {
          throw new Failure("supporter_required");
        }
        if (error.equals("account_link_required")
            || error.equals("account_unavailable")
            || error.equals("tmdb_reconnect_required")
            || error.equals("provider_login_required")
            || error.equals("provider_rate_limited")
            || error.equals("provider_unavailable")) {
          throw new Failure(error);
        }
      }
      // These mappings apply to every host after the host-specific checks, so a 401 whose error is
      // account_unavailable from a listed host yields account_unavailable, not
      // authentication_required.
      if (status == 401) throw new Failure("authentication_required");
      if (status == 429) throw new Failure("rate_limited");
      throw new Failure("service_unavailable");
    } catch (Failure failure) {
      // Rethrown unchanged so the broader catch below cannot flatten a specific code.
      throw failure;
    } catch (Exception failure) {
      // Malformed URLs, I/O errors, timeouts, a failed cast and JSON parse errors all end here.
      throw new Failure("service_unavailable");
    } finally {
      // Runs on every path once a connection exists, including early throws.
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The code is stored both as the exception message and as a field.
   */
  static final class Failure extends Exception {
    final String code;
    Failure(String code) { super(code); this.code = code; }
  }
}
