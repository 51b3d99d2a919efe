/*
 * Keeps the home screen's crypto prices and current weather: the singleton loads the last raw
 * responses from a private preferences file when it is built, and refreshIfStale fetches new ones
 * on one background thread once they are older than their interval. Each response is parsed into
 * the shared prices, changes or weather fields, written back to the cache, and announced to
 * listeners on the main thread. Fetch and failure timestamps drive staleness and a two-minute
 * retry pause, and settingsChanged clears them to force a fetch. Static helpers format numbers,
 * temperatures, hours, conditions and age text in the UI language, and findCity searches places by
 * name.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crypto prices (Binance 24h ticker) and weather (Open-Meteo) for the home screen,
 * cached in shared preferences and refreshed in the background when stale.
 */
final class HomeData {

    /**
     * Index order here is shared with COIN_NAMES, prices, changes and the Prefs.coin(i) switches;
     * index 3 gets special handling in active() and coinName().
     */
    static final String[] COINS = { "BTC", "ETH", "SOL", "USDT" };
    static final String[] COIN_NAMES = { "Bitcoin", "Ethereum", "Solana", "Dollar" };

    /**
     * Prices go stale after 5 minutes (300,000 ms), weather after 30 minutes.
     */
    private static final long PRICES_EVERY = 300_000L;
    private static final long WEATHER_EVERY = 30 * 60_000L;

    /**
     * Asks for the forecast in the place's own time zone and for two days, so the hourly list can
     * still reach into the next day late in the evening.
     */
    private static final String WEATHER_QUERY = "&current=temperature_2m,weather_code,is_day&daily=temperature_2m_max,temperature_2m_min,sunrise,sunset&hourly=temperature_2m,weather_code,is_day&timezone=auto&forecast_days=2";

    /**
     * A fixed code, so CURRENCY and QUOTE are the same for the whole run, and "USD" would map to
     * the USDT quote below.
     */
    private static final String CURRENCY = "BRL".trim().toUpperCase(Locale.ROOT);

    /** Binance quote asset: USDT stands in for USD. */
    private static final String QUOTE = CURRENCY.equals("USD") ? "USDT" : CURRENCY;

    /**
     * Indexed like COINS; NaN means no value yet and shows as a dash in price(), compact() and
     * brl(). changes holds percent moves against the 24h open price.
     */
    final double[] prices = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
    final double[] changes = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
    /**
     * Replaced whole by each successful parse and never changed in place, so the UI thread always
     * sees one complete Weather.
     */
    volatile Weather weather = new Weather();

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final SharedPreferences cache;

    /**
     * Set before a fetch is queued and cleared in its finally block, so repeated refresh calls do
     * not queue a second fetch of the same kind.
     */
    private volatile boolean fetchingPrices, fetchingWeather;
    /**
     * Time of the last failed fetch, or 0; failedRecently uses it to pause retries for two
     * minutes.
     */
    private volatile long pricesFailedAt, weatherFailedAt;
    /**
     * Time of the last successful fetch or cached load, or 0 when there is none; 0 makes the data
     * count as stale.
     */
    volatile long pricesAt, weatherAt;

    /** Location key stored with the cached weather, so a cache for another place is not reused. */
    private static String weatherPlace() {
        // Any change to the saved coordinates changes this key, which invalidates the cached
        // forecast.
        return Prefs.latitude() + "," + Prefs.longitude();
    }

    private static String weatherUrl() {
        return "https://api.open-meteo.com/v1/forecast?latitude=" + Prefs.latitude() + "&longitude=" + Prefs.longitude()
                + HomeData.WEATHER_QUERY;
    }

    /**
     * 0 when quotes are switched off, which stops refreshIfStale from fetching prices at all.
     */
    static int coinCount() {
        return Prefs.quotes() ? active().length : 0;
    }

    /** Indices into {@link #COINS} of the enabled coins; the dollar only when quoting in BRL. Cached per Prefs.version. */
    static int[] active() {
        // The result is rebuilt only when Prefs.version differs from the version it was built for;
        // activeVersion starts at -1, so the first call always builds it.
        int[] a = activeCoins;
        if (a != null && activeVersion == Prefs.version) return a;
        int[] s = new int[COINS.length];
        int n = 0;
        for (int i = 0; i < COINS.length; i++) {
            if (!Prefs.coin(i)) continue;
            // Index 3 (USDT) is kept only when the currency is BRL.
            if (i >= 3 && !CURRENCY.equals("BRL")) continue;
            s[n++] = i;
        }
        // Trims the scratch array to the n kept entries, e.g. with only BTC and SOL enabled the
        // result is {0, 2}.
        a = Arrays.copyOf(s, n);
        activeCoins = a;
        activeVersion = Prefs.version;
        return a;
    }

    void settingsChanged() {
        // Zeroing both the fetch times and the failure times makes the next refreshIfStale fetch
        // both kinds at once, bypassing the retry pause.
        pricesAt = weatherAt = pricesFailedAt = weatherFailedAt = 0;
    }

    static String coinName(int c) {
        if (c == 3) return Ui.tr("Dólar", "Dollar");
        return COIN_NAMES[c];
    }

    private static String pricesUrl() {
        StringBuilder q = new StringBuilder();
        int[] a = active();
        for (int n = 0; n < a.length; n++) {
            // Builds a percent-encoded JSON array, e.g. BTC and ETH with quote BRL give
            // %22BTCBRL%22,%22ETHBRL%22 inside the %5B...%5D brackets added below.
            q.append(n == 0 ? "" : ",").append("%22").append(COINS[a[n]]).append(QUOTE).append("%22");
        }
        return "https://api.binance.com/api/v3/ticker/24hr?type=MINI&symbols=%5B" + q + "%5D";
    }

    private static HomeData instance;
    private static volatile int[] activeCoins;
    private static volatile int activeVersion = -1;

    /**
     * Synchronized so two threads cannot create two instances; the application context keeps the
     * singleton from holding an activity.
     */
    static synchronized HomeData get(Context context) {
        if (instance == null) instance = new HomeData(context.getApplicationContext());
        return instance;
    }

    private HomeData(Context context) {
        cache = context.getSharedPreferences("homedata", Context.MODE_PRIVATE);
        try {
            // Cached prices are only loaded when quotes are on, so pricesAt stays 0 otherwise.
            if (Prefs.quotes()) {
                String p = cache.getString("prices", null);
                pricesAt = cache.getLong("pricesAt", 0);
                if (p != null) parsePrices(p);
            }
            String w = cache.getString("weather", null);
            // Weather is loaded only when it was stored for the current coordinates; weather is
            // assigned only after the parse completes, so a failed parse leaves the empty default.
            if (w != null && weatherPlace().equals(cache.getString("weatherPlace", ""))) {
                weather = parseWeather(w);
                weatherAt = cache.getLong("weatherAt", 0);
            }
        } catch (Exception ignored) {
            // A broken cache is simply ignored; fresh data replaces it.
        }
    }

    void addListener(Listener listener) {
        // Duplicates are ignored, so a listener added twice is still called once per update.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Starts a background fetch of prices and weather where they are stale and did not fail recently. */
    void refreshIfStale() {
        long now = System.currentTimeMillis();
        // Stale means older than the interval, or stamped in the future (now < pricesAt) after the
        // clock was moved back.
        if (!fetchingPrices && coinCount() > 0 && (now - pricesAt > PRICES_EVERY || now < pricesAt)
                && !failedRecently(pricesFailedAt, now)) {
            fetchingPrices = true;
            // The single-thread executor runs price and weather fetches one after another, never
            // at the same time.
            io.execute(() -> {
                long previous = pricesAt;
                try {
                    String json = get(pricesUrl());
                    // Parsing comes before the cache write, so a response that fails to parse is
                    // never cached; its timestamp is restored and a failure is recorded instead.
                    pricesAt = System.currentTimeMillis();
                    parsePrices(json);
                    cache.edit().putString("prices", json).putLong("pricesAt", pricesAt).apply();
                    notifyListeners();
                } catch (Exception e) {
                    // Restoring the old time keeps the previous data's age, so staleness text
                    // stays honest after a failure.
                    pricesAt = previous;
                    pricesFailedAt = System.currentTimeMillis();
                    AppLog.w("prices: " + e.getMessage());
                } finally {
                    fetchingPrices = false;
                }
            });
        }
        // Weather has no enable switch, so it is fetched whenever it is stale and no recent
        // failure blocks it.
        if (!fetchingWeather && (now - weatherAt > WEATHER_EVERY || now < weatherAt)
                && !failedRecently(weatherFailedAt, now)) {
            fetchingWeather = true;
            io.execute(() -> {
                try {
                    String place = weatherPlace();
                    String json = get(weatherUrl());
                    // If the location changed during the request, the answer is dropped without
                    // touching weatherAt, so the next refresh still sees stale data and fetches
                    // for the new place.
                    if (!place.equals(weatherPlace())) return;
                    weather = parseWeather(json);
                    weatherAt = System.currentTimeMillis();
                    cache.edit().putString("weather", json).putLong("weatherAt", weatherAt)
                            .putString("weatherPlace", place).apply();
                    notifyListeners();
                } catch (Exception e) {
                    weatherFailedAt = System.currentTimeMillis();
                    AppLog.w("weather: " + e.getMessage());
                } finally {
                    fetchingWeather = false;
                }
            });
        }
    }

    private void notifyListeners() {
        // Runs on the main looper; iterating a copy lets a listener remove itself inside onData.
        main.post(() -> { for (Listener l : new ArrayList<>(listeners)) l.onData(); });
    }

    // ---- Fiyat ----

    private void parsePrices(String json) throws Exception {
        // A non-array body or an element without "symbol" throws, which the fetch treats as a
        // failure.
        JSONArray array = new JSONArray(json);
        String quote = QUOTE;
        int found = 0;
        for (int n = 0; n < array.length(); n++) {
            JSONObject o = array.getJSONObject(n);
            String symbol = o.getString("symbol");
            for (int i = 0; i < COINS.length; i++) {
                if (!symbol.equals(COINS[i] + quote)) continue;
                found++;
                // Takes lastPrice, falls back to price, then to NaN; unmatched symbols are
                // skipped.
                double last = Double.parseDouble(o.optString("lastPrice", o.optString("price", "NaN")));
                double open = Double.parseDouble(o.optString("openPrice", "NaN"));
                prices[i] = last;
                // Percent move from the 24h open, e.g. open 100 and last 103 give +3.0; a missing
                // or non-positive open gives NaN.
                changes[i] = open > 0.0 ? (last - open) / open * 100.0 : Double.NaN;
            }
        }
        // Nothing matched: mark prices as stale so they are fetched again.
        if (found == 0) pricesAt = 0;
    }

    // ---- Hava ----

    private static Weather parseWeather(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        // Uses the zone the response names, falling back to the device zone, so timestamps are
        // read as the forecast place's local time.
        TimeZone zone = TimeZone.getTimeZone(root.optString("timezone", TimeZone.getDefault().getID()));
        Weather w = new Weather();
        JSONObject current = root.getJSONObject("current");
        w.temp = current.getDouble("temperature_2m");
        w.code = current.getInt("weather_code");
        w.isDay = current.optInt("is_day", 1) == 1;
        JSONObject daily = root.getJSONObject("daily");
        // Index 0 of each daily array is the first forecast day, i.e. today.
        w.max = daily.getJSONArray("temperature_2m_max").getDouble(0);
        w.min = daily.getJSONArray("temperature_2m_min").getDouble(0);
        w.sunrise = localTime(daily.getJSONArray("sunrise").getString(0), zone);
        w.sunset = localTime(daily.getJSONArray("sunset").getString(0), zone);
        JSONObject hourly = root.optJSONObject("hourly");
        if (hourly != null) {
            JSONArray time = hourly.getJSONArray("time");
            JSONArray temp = hourly.getJSONArray("temperature_2m");
            JSONArray code = hourly.getJSONArray("weather_code");
            JSONArray isDay = hourly.optJSONArray("is_day");
            long now = System.currentTimeMillis();
            // Up to the next six hours after now.
            for (int i = 0; i < time.length() && w.hours.size() < 6; i++) {
                long t = localTime(time.getString(i), zone);
                if (t <= now) continue;
                w.hours.add(t);
                w.hourTemp.add(temp.getDouble(i));
                w.hourCode.add(code.getInt(i));
                w.hourDay.add(isDay == null || isDay.optInt(i, 1) == 1);
            }
        }
        return w;
    }

    /** Parses an Open-Meteo local timestamp in the forecast's own time zone. */
    private static long localTime(String text, TimeZone zone) throws ParseException {
        // A new formatter per call, as SimpleDateFormat keeps mutable state.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        format.setTimeZone(zone);
        return format.parse(text).getTime();
    }

    /** Looks up cities by name; each result is { label, name, latitude, longitude }. */
    static List<String[]> findCity(String name) throws Exception {
        // Returns an empty list when the response has no "results" array; a non-200 reply throws
        // from get().
        JSONArray results = new JSONObject(get("https://geocoding-api.open-meteo.com/v1/search?count=10&format=json&language="
                + Ui.language + "&name=" + URLEncoder.encode(name.trim(), "UTF-8"))).optJSONArray("results");
        List<String[]> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject o = results.getJSONObject(i);
            String city = o.optString("name", "");
            // Entries without a name or coordinates are dropped.
            if (city.isEmpty() || !o.has("latitude") || !o.has("longitude")) continue;
            StringBuilder label = new StringBuilder(city);
            // Appends region and country unless empty or equal to the city, e.g. "Paris,
            // Île-de-France, France".
            for (String part : new String[] { o.optString("admin1", ""), o.optString("country", "") }) {
                if (!part.isEmpty() && !part.equals(city)) label.append(", ").append(part);
            }
            // Results with the same label keep only the first one.
            if (seen.add(label.toString())) {
                list.add(new String[] { label.toString(), city,
                        String.format(Locale.US, "%.4f", o.getDouble("latitude")),
                        String.format(Locale.US, "%.4f", o.getDouble("longitude")) });
            }
        }
        return list;
    }

    /** Dark/light theme settings win; otherwise night is outside sunrise..sunset (6:00..18:00 by default). */
    boolean isNight(long now) {
        String theme = Prefs.theme();
        if (theme.equals("dark")) return true;
        if (theme.equals("light")) return false;
        long t = Shaders.timeOfDay(now, 0L);
        // 21,600,000 ms is 6:00 and 64,800,000 ms is 18:00. With sunrise 6:30 and sunset 19:00,
        // 19:10 counts as night and 12:00 as day.
        long sunrise = Shaders.timeOfDay(weather.sunrise, 21_600_000L);
        long sunset = Shaders.timeOfDay(weather.sunset, 64_800_000L);
        return t < sunrise || t >= sunset;
    }

    private static Locale locale() {
        return Ui.locale();
    }

    static String price(double v) {
        if (Double.isNaN(v)) return "—";
        // 12,345.6 gives "12.3k" and 1,234.5 gives "1.23k"; the decimal separator follows the UI
        // locale.
        if (v >= 10_000) return String.format(locale(), "%.1fk", v / 1000.0);
        if (v >= 1_000) return String.format(locale(), "%.2fk", v / 1000.0);
        return String.format(locale(), "%.2f", v);
    }

    static String compact(double v) {
        if (Double.isNaN(v)) return "—";
        if (v >= 10_000) return String.format(locale(), "%.1fk", v / 1000.0);
        if (v >= 1_000) return String.format(locale(), "%.2fk", v / 1000.0);
        // Unlike price(), values from 100 to below 1,000 lose their decimals, e.g. 250.4 gives
        // "250".
        if (v >= 100) return String.format(locale(), "%.0f", v);
        return String.format(locale(), "%.2f", v);
    }

    static String brl(double v) {
        String sym = currencySymbol();
        if (Double.isNaN(v)) return sym + "—";
        // 12,345.6 gives the symbol plus "12,346" with locale grouping; values below 1,000 keep
        // two decimals.
        return Ui.once("brl", v, () -> v >= 1000
                ? String.format(locale(), sym + "%,.0f", v)
                : String.format(locale(), sym + "%.2f", v));
    }

    /** Text for a WMO weather code in the UI language. */
    static String condition(int code, boolean day) {
        // Negative codes, such as the -1 default of an unloaded Weather, give empty text.
        if (code < 0) return "";
        if (Ui.tr) {
            if (code == 0) return day ? "Güneşli" : "Açık";
            if (code == 1) return "Az Bulutlu";
            if (code == 2) return "Parçalı Bulutlu";
            if (code == 3) return "Bulutlu";
            if (code == 45 || code == 48) return "Sisli";
            if (code >= 51 && code <= 57) return "Çisenti";
            if (code == 65 || code == 67 || code == 82) return "Şiddetli Yağmur";
            if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Karlı";
            if (code >= 95) return "Fırtınalı";
            // Codes not matched above, such as 61, 63 or 80, fall through to the rain text; this
            // holds in each language branch below.
            return "Yağmurlu";
        }
        if (Ui.en) {
            if (code == 0) return "Clear";
            if (code == 1) return day ? "Mostly Sunny" : "Mostly Clear";
            if (code == 2) return "Partly Cloudy";
            if (code == 3) return "Cloudy";
            if (code == 45 || code == 48) return "Fog";
            if (code >= 51 && code <= 57) return "Drizzle";
            if (code == 65 || code == 67 || code == 82) return "Heavy Rain";
            if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Snow";
            if (code >= 95) return "Thunderstorms";
            return "Rain";
        }
        if (Ui.ru) {
            if (code == 0) return "Ясно";
            if (code == 1) return "Малооблачно";
            if (code == 2) return "Переменная облачность";
            if (code == 3) return "Облачно";
            if (code == 45 || code == 48) return "Туман";
            if (code >= 51 && code <= 57) return "Морось";
            if (code == 65 || code == 67 || code == 82) return "Сильный дождь";
            if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Снег";
            if (code >= 95) return "Гроза";
            return "Дождь";
        }
        if (Ui.es) {
            if (code == 0) return day ? "Despejado" : "Noche despejada";
            if (code == 1) return "Mayormente despejado";
            if (code == 2) return "Parcialmente nublado";
            if (code == 3) return "Nublado";
            if (code == 45 || code == 48) return "Niebla";
            if (code >= 51 && code <= 57) return "Llovizna";
            if (code == 65 || code == 67 || code == 82) return "Lluvia fuerte";
            if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Nieve";
            if (code >= 95) return "Tormenta";
            return "Lluvia";
        }
        if (Ui.de) {
            if (code == 0) return day ? "Sonnig" : "Klar";
            if (code == 1) return day ? "Überwiegend sonnig" : "Überwiegend klar";
            if (code == 2) return "Teilweise bewölkt";
            if (code == 3) return "Bewölkt";
            if (code == 45 || code == 48) return "Nebel";
            if (code >= 51 && code <= 57) return "Nieselregen";
            if (code == 65 || code == 67 || code == 82) return "Starker Regen";
            if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Schnee";
            if (code >= 95) return "Gewitter";
            return "Regen";
        }
        // Portuguese is the default.
        if (code == 0) return day ? "Céu limpo" : "Noite limpa";
        if (code == 1) return "Poucas nuvens";
        if (code == 2) return "Parcialmente nublado";
        if (code == 3) return "Nublado";
        if (code == 45 || code == 48) return "Neblina";
        if (code >= 51 && code <= 57) return "Garoa";
        if (code == 65 || code == 67 || code == 82) return "Chuva forte";
        if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Neve";
        if (code >= 95) return "Tempestade";
        return "Chuva";
    }

    private static String currencySymbol() {
        switch (CURRENCY) {
            case "BRL": return "R$ ";
            case "EUR": return "€";
            case "USD": return "$";
            case "GBP": return "£";
            case "JPY": return "¥";
            case "TRY": return "₺";
            // Unknown codes are shown as the code followed by a space, e.g. "CHF ".
            default: return CURRENCY + " ";
        }
    }

    static String degrees(double celsius) {
        if (Double.isNaN(celsius)) return "—";
        // Converts only for display, e.g. 20 °C gives 68°; the result is rounded to a whole
        // degree.
        if (fahrenheit()) celsius = celsius * 9.0 / 5.0 + 32.0;
        return Math.round(celsius) + "°";
    }

    /** Explicit setting first; otherwise Fahrenheit only for the US locale. */
    private static boolean fahrenheit() {
        switch (Prefs.temperature()) {
            case "F": return true;
            case "C": return false;
        }
        // With no explicit F or C setting, only the US country code switches to Fahrenheit.
        return "US".equals(Locale.getDefault().getCountry());
    }

    static String change(double pct) {
        if (Double.isNaN(pct)) return "";
        // Uses the Unicode minus sign, not a hyphen, and one decimal, e.g. -2.345 gives "−2.3%".
        return Ui.once("change", pct, () -> (pct >= 0 ? "+" : "−") + String.format(locale(), "%.1f%%", Math.abs(pct)));
    }

    static String hour(long time) {
        return Ui.once("hour", time, () -> {
            if (Ui.en) return new SimpleDateFormat("h a", Locale.US).format(new Date(time));
            // 15:00 shows as "3 PM" in English, "15:00" in Turkish, Spanish and Russian, "15 Uhr"
            // in German and "15h" otherwise.
            String pattern = Ui.tr || Ui.es || Ui.ru ? "HH:mm" : Ui.de ? "HH 'Uhr'" : "HH'h'";
            return new SimpleDateFormat(pattern, Ui.locale()).format(new Date(time));
        });
    }

    /** "N min ago" text once data is older than twice its refresh interval; empty otherwise. */
    static String staleness(long at, long every) {
        // 0 means never loaded, so there is no age to show.
        if (at == 0) return "";
        long age = System.currentTimeMillis() - at;
        if (age < every * 2) return "";
        // With a 5-minute interval, data 12 minutes old gives "12 min ago"; 135 minutes gives "2 h
        // ago" by integer division.
        long min = age / 60_000L;
        if (Ui.tr) return min < 60 ? min + " dk önce" : min / 60 + " sa önce";
        if (Ui.en) return min < 60 ? min + " min ago" : min / 60 + " h ago";
        if (Ui.ru) return min < 60 ? min + " мин назад" : min / 60 + " ч назад";
        if (Ui.es) return min < 60 ? "hace " + min + " min" : "hace " + min / 60 + " h";
        if (Ui.de) return min < 60 ? "vor " + min + " Min." : "vor " + min / 60 + " Std.";
        return min < 60 ? "há " + min + " min" : "há " + min / 60 + " h";
    }

    /** True within two minutes after a failed fetch. */
    private static boolean failedRecently(long failedAt, long now) {
        // A failure time later than now, after the clock was moved back, does not block a retry.
        return failedAt != 0 && now >= failedAt && now - failedAt < 120_000L;
    }

    // ---- Network ----

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each of connect and read waits at most 6 seconds.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("User-Agent", "HomeBoard-Launcher");
        try {
            // Any status other than 200 becomes an IOException, which the callers record as a
            // failed fetch.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads to end of stream and decodes the whole body as UTF-8.
                for (int n; (n = is.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Defaults mean no data: NaN temperatures show as a dash and code -1 gives empty condition
     * text. The four hour lists run in parallel, one entry per forecast hour.
     */
    static final class Weather {
        long sunrise;
        long sunset;
        double temp = Double.NaN;
        double max = Double.NaN;
        double min = Double.NaN;
        int code = -1;
        boolean isDay = true;
        final List<Long> hours = new ArrayList<>();
        final List<Double> hourTemp = new ArrayList<>();
        final List<Integer> hourCode = new ArrayList<>();
        final List<Boolean> hourDay = new ArrayList<>();
    }

    /**
     * Called on the main thread after new prices or weather are stored.
     */
    interface Listener {
        void onData();
    }
}
