package tv.selnofen.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where you can watch a title: TMDB's watch providers for the region, matched
 * against the apps installed on this TV or the one the user picked.
 */
final class Providers {

	private Providers() {
	}

	/**
	 * Lower priority values sort first.
	 */
	static final class Provider {
		final int id;
		final String name;
		final String logo;
		final int priority;

		Provider(int id, String name, String logo, int priority) {
			this.id = id;
			this.name = name;
			this.logo = logo;
			this.priority = priority;
		}
	}

	// The region's provider list, cached for six hours per API key.
	private static List<Provider> cached;
	private static long cachedAt;
	private static String cachedKey = "";

	/**
	 * Synchronized so only one fetch and cache update runs at a time. Throws when no key is
	 * configured.
	 */
	static synchronized List<Provider> region() throws Exception {
		String key = Prefs.tmdbKey();
		if (key.isEmpty())
			throw new IllegalStateException("TMDB API key is not configured");
		if (cached != null && cachedKey.equals(key)
				&& System.currentTimeMillis() - cachedAt < 6 * 60 * 60 * 1000L)
			return cached;

		Map<Integer, Provider> byId = new LinkedHashMap<>();
		// One service is often listed for both; take each id once, the first
		// listing wins.
		for (String type : new String[] { "tv", "movie" }) {
			JSONArray results = Tmdb.get(
					"/watch/providers/" + type + "?watch_region=" + Tmdb.REGION)
							.optJSONArray("results");
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject o = results.getJSONObject(i);
				int id = o.getInt("provider_id");
				if (byId.containsKey(id)) continue;
				JSONObject priorities = o.optJSONObject("display_priorities");
				// The region's own rank is used first, then the global rank. 999 puts providers
				// with neither near the end.
				int priority = priorities != null && priorities.has(Tmdb.REGION)
						? priorities.getInt(Tmdb.REGION)
						: o.optInt("display_priority", 999);
				byId.put(id, new Provider(
						id, o.optString("provider_name"), o.optString("logo_path"), priority));
			}
		}
		List<Provider> out = new ArrayList<>(byId.values());
		// The sort is stable, so ties keep tv-then-movie order.
		Collections.sort(out, (a, b) -> Integer.compare(a.priority, b.priority));
		cached = out;
		cachedKey = key;
		cachedAt = System.currentTimeMillis();
		return out;
	}

	/**
	 * Known services and their TV app packages: a provider name fragment
	 * followed by candidate packages, tried in order.
	 */
	private static final String[][] APPS = {
			{ "netflix",       "com.netflix.ninja" },
			{ "amazon prime video", "com.amazon.amazonvideo.livingroom" },
			{ "prime video",   "com.amazon.amazonvideo.livingroom" },
			{ "disney plus",   "com.disney.disneyplus" },
			{ "disney+",       "com.disney.disneyplus" },
			{ "max",           "com.wbd.stream", "com.hbo.hbonow" },
			{ "apple tv",      "com.apple.atve.androidtv.appletv" },
			{ "globoplay",     "com.globo.globotv" },
			{ "paramount",     "com.cbs.ott", "com.cbs.ca" },
			{ "crunchyroll",   "com.crunchyroll.crunchyroid" },
			{ "mubi",          "com.mubi" },
			{ "youtube",       "com.google.android.youtube.tv" },
			{ "pluto tv",      "tv.pluto.android" },
			{ "claro tv",      "com.clarotvmais.android" },
			{ "looke",         "br.com.looke.androidtv" },
			{ "telecine",      "com.telecine.telecineplay" },
			{ "univer",        "br.com.univervideo.tv" },
	};

	/** The service's own app, if we recognise the service and it is installed. */
	static String officialApp(Context context, String providerName) {
		String name = providerName.toLowerCase(Locale.ROOT);
		// Rows are tried in order, and a row whose packages are not installed lets later rows
		// match. For example, "amazon prime video" falls through to "prime video".
		for (String[] known : APPS) {
			// "max" must match as a whole word, not inside other words.
			if (known[0].equals("max")
					? !name.matches(".*\\bmax\\b.*") : !name.contains(known[0]))
				continue;
			for (int i = 1; i < known.length; i++)
				if (installed(context, known[i])) return known[i];
		}
		return null;
	}

	/**
	 * The app to offer for a provider: the user's installed choice wins, then
	 * the service's own installed app.
	 *
	 * @return package name, or null for "off" / no known app.
	 */
	static String app(Context context, int providerId, String providerName) {
		String saved = Prefs.provider(String.valueOf(providerId));
		if ("off".equals(saved)) return null;
		// A saved package that is no longer installed falls back to the service's own app.
		if (!saved.isEmpty() && installed(context, saved)) return saved;
		return officialApp(context, providerName);
	}

	static boolean off(int providerId) {
		return "off".equals(Prefs.provider(String.valueOf(providerId)));
	}

	/** Providers worth showing, in priority order. */
	static List<Provider> usable(Context context) throws Exception {
		List<Provider> out = new ArrayList<>();
		boolean all = Prefs.showAllProviders();
		for (Provider p : region()) {
			if (off(p.id)) continue;
			// Default: only ones that can actually be opened.
			if (!all && app(context, p.id, p.name) == null) continue;
			out.add(p);
		}
		return out;
	}

	static boolean installed(Context context, String packageName) {
		if (packageName == null) return false;
		// Installed only means HomeApps.launchIntent returned an intent for the package.
		return HomeApps.launchIntent(context.getPackageManager(), packageName) != null;
	}

	static String label(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			return String.valueOf(pm.getApplicationLabel(info));
		} catch (Exception e) {
			// Any lookup failure shows the package name instead.
			return packageName;
		}
	}
}
