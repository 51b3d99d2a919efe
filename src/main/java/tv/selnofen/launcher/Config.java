/*
 * Holds fixed defaults as static constants: content language and region, temperature unit,
 * currency code, a latitude and longitude kept as strings, a city name and two feature switches.
 */
package tv.selnofen.launcher;

/**
 * Committed public defaults.
 */
final class Config {
  private Config() { }

  static final String TMDB_KEY = "";

  static final String LANGUAGE = "en";
  static final String TMDB_REGION = "BR";
  static final String TEMPERATURE = "C";   // "C" or "F"
  static final String CURRENCY = "BRL";    // eg "USD", "BRL"

  static final String LATITUDE = "-23.5505";
  static final String LONGITUDE = "-46.6333";
  static final String CITY = "";

  static final boolean DISABLE_ASSISTANT = false;
  static final boolean SHOW_CRYPTO = false;
}
