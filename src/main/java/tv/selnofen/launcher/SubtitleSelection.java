/*
 * Maps language strings to the two-letter codes in CODES, whose display names sit at the same
 * index in NAMES, and picks the best subtitle track from the user's ordered preferences. normalize
 * feeds both languages, which builds the preference list, and rank, which addon uses to compare
 * tracks.
 */
package tv.selnofen.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SubtitleSelection {
	static final String[] CODES = {"ar", "bs", "bg", "zh", "hr", "cs", "da", "nl", "en", "fa", "fi", "fr", "de", "el", "he", "hi", "hu", "id", "it", "ja", "ko", "mk", "ms", "no", "pl", "pt", "ro", "ru", "sr", "sk", "sl", "es", "sv", "ta", "te", "th", "tr", "uk", "vi"};
	static final String[] NAMES = {"Arabic", "Bosnian", "Bulgarian", "Chinese", "Croatian", "Czech", "Danish", "Dutch", "English", "Farsi", "Finnish", "French", "German", "Greek", "Hebrew", "Hindi", "Hungarian", "Indonesian", "Italian", "Japanese", "Korean", "Macedonian", "Malay", "Norwegian", "Polish", "Portuguese", "Romanian", "Russian", "Serbian", "Slovak", "Slovenian", "Spanish", "Swedish", "Tamil", "Telugu", "Thai", "Turkish", "Ukrainian", "Vietnamese"};

	static String normalize(String value) {
		// The region part is dropped: "pt_BR" becomes "pt-br" and then "pt". Null gives an empty
		// code.
		String code = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-').split("-", 2)[0];
		// Legacy and bibliographic codes mapped to the codes used here.
		switch (code) {
			case "iw": code = "he"; break;
			case "cze": code = "cs"; break;
			case "dut": code = "nl"; break;
			case "nob": case "nno": code = "no"; break;
			case "per": code = "fa"; break;
			case "rum": code = "ro"; break;
			case "chi": code = "zh"; break;
			case "fre": code = "fr"; break;
			case "ger": code = "de"; break;
			case "may": code = "ms"; break;
			case "scc": code = "sr"; break;
			case "scr": code = "hr"; break;
		}
		// Three-letter ISO 639-2 terminology codes are also accepted through
		// Locale.getISO3Language, so "deu" maps to "de". Anything unmatched returns an empty
		// string.
		for (String candidate : CODES) if (candidate.equals(code) || new Locale(candidate).getISO3Language().equals(code)) return candidate;
		return "";
	}

	static List<String> languages(String commaSeparated) {
		List<String> output = new ArrayList<>();
		// Unknown and repeated codes are skipped, and the list stops at five entries.
		for (String value : commaSeparated.split(",")) {
			String code = normalize(value);
			if (!code.isEmpty() && !output.contains(code)) output.add(code);
			if (output.size() == 5) break;
		}
		return output;
	}

	static String name(String code) {
		for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return NAMES[i];
		// An unlisted code is returned unchanged as its own name.
		return code;
	}

	static int rank(List<String> preferences, String language) {
		int rank = preferences.indexOf(normalize(language));
		// Languages not in the preference list share the worst rank.
		return rank < 0 ? Integer.MAX_VALUE : rank;
	}

	/**
	 * The lists are parallel by index, and the result is the index of the winning track, or -1. A
	 * track wins by having a lower rank; on an equal real rank, a preferred track beats a plain
	 * one, which beats a blocked one. Because MAX_VALUE is never below the starting bestRank, an
	 * unranked track is never picked. For example, preferences ["en"] with tracks ["fr", "en"]
	 * give 1, while tracks ["fr"] alone give -1.
	 */
	static int addon(List<String> preferences, List<String> languages, List<Boolean> preferred, List<Boolean> blocked, boolean includeBlocked) {
		int best = -1, bestRank = Integer.MAX_VALUE, bestClass = Integer.MAX_VALUE;
		for (int i = 0; i < languages.size(); i++) {
			if (blocked.get(i) && !includeBlocked) continue;
			int rank = rank(preferences, languages.get(i));
			// Ties on rank go to preferred entries first, blocked entries last.
			int classScore = blocked.get(i) ? 2 : preferred.get(i) ? 0 : 1;
			if (rank < bestRank || (rank != Integer.MAX_VALUE && rank == bestRank && classScore < bestClass)) { best = i; bestRank = rank; bestClass = classScore; }
		}
		return best;
	}
}
