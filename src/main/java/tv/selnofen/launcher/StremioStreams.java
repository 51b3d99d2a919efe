/*
 * Fetches the account's add-on collection, queries each add-on whose manifest declares stream
 * support for the given type and id, and gathers the returned streams as Source records. load
 * calls the collection endpoint with the auth key, filters add-ons through supports and
 * supportsResource, builds each endpoint with StreamPolicy, and submits one task per add-on to a
 * six-thread pool. Results are then gathered in submission order under one shared deadline, with
 * counts of add-ons queried and failures kept in a Result. Source parses one stream object, keeps
 * only request headers that PlaybackPolicy allows, and flags streams that need Stremio.
 */
package tv.selnofen.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class StremioStreams {
	static final class Source {
		final String addon, name, description, url, externalUrl;
		final String filename, videoHash, videoSize;
		final boolean needsStremio;
		final Map<String, String> headers = new HashMap<>();

		Source(String addon, JSONObject source) {
			this.addon = addon;
			name = source.optString("name", "Stream");
			// The description falls back to "title", then to an empty string.
			description = source.optString("description", source.optString("title", ""));
			url = source.optString("url");
			externalUrl = source.optString("externalUrl");
			JSONObject hints = source.optJSONObject("behaviorHints");
			filename = hints == null ? "" : hints.optString("filename");
			videoHash = hints == null ? "" : hints.optString("videoHash");
			videoSize = hints == null ? "" : hints.optString("videoSize");
			JSONObject headers = hints == null ? null : hints.optJSONObject("proxyHeaders");
			JSONObject request = headers == null ? null : headers.optJSONObject("request");
			// A header rejected by PlaybackPolicy is left out of headers but still sets
			// needsStremio below.
			boolean ignoredHeaders = false;
			if (request != null) for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (PlaybackPolicy.allowedHeader(key, request.optString(key))) this.headers.put(key, request.optString(key));
				else ignoredHeaders = true;
			}
			// needsStremio is true when url does not pass StreamPolicy.web with the second
			// argument true, or when any proxy header was dropped.
			needsStremio = !StreamPolicy.web(url, true) || ignoredHeaders;
		}
	}

	/**
	 * addons counts add-ons for which a request was submitted. failures counts endpoint-building
	 * errors plus tasks that threw or timed out.
	 */
	static final class Result {
		int addons, failures;
		final List<Source> sources = new ArrayList<>();
	}

	static boolean supports(JSONObject manifest, String type, String id) {
		return supportsResource(manifest, "stream", type, id);
	}

	/**
	 * A resources entry matches when it is the bare resource string, whatever the id. It also
	 * matches as an object with that name, whose own types list (if present) includes type, and
	 * which either has no idPrefixes or has one that id starts with. For example, idPrefixes
	 * ["tt"] matches "tt0111161" but not "kitsu:1", and the loop then moves on to the next entry.
	 */
	static boolean supportsResource(JSONObject manifest, String resource, String type, String id) {
		if (manifest == null || !contains(manifest.optJSONArray("types"), type)) return false;
		JSONArray resources = manifest.optJSONArray("resources");
		for (int i = 0; resources != null && i < resources.length(); i++) {
			Object value = resources.opt(i);
			if (resource.equals(value)) return true;
			if (!(value instanceof JSONObject)) continue;
			JSONObject item = (JSONObject) value;
			if (!resource.equals(item.optString("name"))) continue;
			if (item.has("types") && !contains(item.optJSONArray("types"), type)) continue;
			JSONArray prefixes = item.optJSONArray("idPrefixes");
			if (prefixes == null) return true;
			boolean matched = false;
			for (int j = 0; j < prefixes.length(); j++) {
				if (id.startsWith(prefixes.optString(j))) matched = true;
			}
			if (matched) return true;
		}
		return false;
	}

	/**
	 * A null array yields false; each element is compared in its string form.
	 */
	private static boolean contains(JSONArray values, String wanted) {
		for (int i = 0; values != null && i < values.length(); i++) {
			if (wanted.equals(values.optString(i))) return true;
		}
		return false;
	}

	static Result load(AccountState account, String type, String id) throws Exception {
		JSONObject collection = AccountHttp.call("https://api.strem.io/api/addonCollectionGet", new JSONObject().put("authKey", account.authKey), "");
		// Any non-null error field is treated as an authentication failure. A missing result or
		// addons array means the service is unavailable.
		if (collection.has("error") && !collection.isNull("error")) throw new AccountHttp.Failure("authentication_required");
		JSONObject result = collection.optJSONObject("result");
		JSONArray addons = result == null ? null : result.optJSONArray("addons");
		if (addons == null) throw new AccountHttp.Failure("service_unavailable");
		Result output = new Result();
		ExecutorService executor = Executors.newFixedThreadPool(6);
		List<Future<List<Source>>> tasks = new ArrayList<>();
		try {
			// Only the first 64 add-ons are considered; unsupported ones are counted neither as
			// add-ons nor as failures.
			for (int i = 0; i < Math.min(addons.length(), 64); i++) {
				JSONObject addon = addons.optJSONObject(i);
				JSONObject manifest = addon == null ? null : addon.optJSONObject("manifest");
				if (!supports(manifest, type, id)) continue;
				String endpoint;
				// An endpoint that cannot be built counts as a failure, but not as a queried
				// add-on.
				try {
					endpoint = StreamPolicy.endpoint(addon.optString("transportUrl"), type, id);
				} catch (Exception ignored) {
					output.failures++;
					continue;
				}
				String addonName = manifest.optString("name", "Add-on");
				output.addons++;
				// Each add-on is queried on its own worker.
				tasks.add(executor.submit(() -> {
					// A response without a streams array throws, which reaches task.get below as a
					// failure.
					JSONArray streams = AccountHttp.call(endpoint, null, "").optJSONArray("streams");
					if (streams == null) throw new AccountHttp.Failure("service_unavailable");
					List<Source> collected = new ArrayList<>();
					// Keep only streams with a usable web URL, torrent hash or YouTube id.
					for (int j = 0; j < Math.min(streams.length(), 200); j++) {
						JSONObject source = streams.optJSONObject(j);
						if (source != null && (StreamPolicy.web(source.optString("url"), false) || StreamPolicy.web(source.optString("externalUrl"), true) || source.optString("infoHash").matches("[0-9a-fA-F]{40}") || !source.optString("ytId").isEmpty())) collected.add(new Source(addonName, source));
					}
					return collected;
				}));
			}
			// The deadline starts after all tasks are submitted and the waits run one after
			// another, so a slow first add-on eats into the time left for the rest. For example,
			// if the first takes 30 seconds, the others share the remaining 5.
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(35);
			for (Future<List<Source>> task : tasks) {
				try {
					// All add-ons share one 35-second deadline.
					long remaining = Math.max(1, deadline - System.nanoTime());
					output.sources.addAll(task.get(remaining, TimeUnit.NANOSECONDS));
				} catch (InterruptedException interrupted) {
					// Interruption is rethrown to the caller; the finally block still shuts the
					// pool down.
					throw interrupted;
				} catch (Exception ignored) {
					// A timed-out or failed task is cancelled, and its streams are dropped
					// entirely.
					task.cancel(true);
					output.failures++;
				}
			}
		} finally {
			executor.shutdownNow(); // Interrupt remaining workers without waiting for them.
		}
		return output;
	}
}
