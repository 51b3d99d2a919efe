/*
 * Parses timed subtitle text into cues sorted by start time, merges two cue lists, and finds the
 * text showing at a playback position. parse reads each timing line and the non-blank lines after
 * it, strips tags and unescapes entities. prefer keeps every preferred cue and adds only those
 * extra cues whose start and end pair is new. at relies on the list being sorted by start, which
 * parse and prefer both ensure.
 */
package tv.selnofen.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TimedSubtitles {
	static final class Cue {
		/**
		 * start and end are in milliseconds.
		 */
		final long start;
		final long end;
		final String text;

		Cue(long start, long end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}
	}

	/**
	 * Hours of up to three digits are optional, milliseconds follow a comma or dot, and anything
	 * after the end time is ignored.
	 */
	private static final Pattern TIMING = Pattern.compile(
		"^((?:\\d{1,3}:)?\\d{2}:\\d{2}[.,]\\d{3})\\s*-->\\s*((?:\\d{1,3}:)?\\d{2}:\\d{2}[.,]\\d{3}).*$");

	private static long time(String value) {
		double seconds = 0;
		// For example, "01:02:03,500" gives 1×3600 + 2×60 + 3.5 = 3723.5 seconds, or 3723500 ms.
		for (String part : value.replace(',', '.').split(":")) {
			seconds = seconds * 60 + Double.parseDouble(part);
		}
		return Math.round(seconds * 1000);
	}

	static List<Cue> parse(String text) {
		if (text.length() > 2 * 1024 * 1024) {
			throw new IllegalArgumentException("subtitle_too_large");
		}
		List<Cue> cues = new ArrayList<>();
		String[] lines = text.replace("\r", "").split("\n");
		// Reading stops once 20000 cues are kept.
		for (int index = 0; index < lines.length && cues.size() < 20000; index++) {
			Matcher timing = TIMING.matcher(lines[index].trim());
			if (!timing.matches()) {
				continue;
			}
			long start = time(timing.group(1));
			long end = time(timing.group(2));
			StringBuilder body = new StringBuilder();
			// Advancing index here stops body lines from being tested as timing lines again.
			while (index + 1 < lines.length && !lines[index + 1].trim().isEmpty()) {
				if (body.length() > 0) {
					body.append('\n');
				}
				body.append(lines[++index]);
			}
			// Tags are removed first, so a "<" produced by unescaping is not stripped.
			String cueText = body.toString().replaceAll("<[^>]*>", "")
				.replace("&amp;", "&")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&nbsp;", " ");
			// Cues with no positive duration or no text are dropped.
			if (end > start && !cueText.isEmpty()) {
				cues.add(new Cue(start, end, cueText));
			}
		}
		// The sort is stable, so cues with the same start keep their file order.
		cues.sort(java.util.Comparator.comparingLong((Cue cue) -> cue.start));
		return Collections.unmodifiableList(cues);
	}

	static List<Cue> prefer(List<Cue> preferred, List<Cue> additional) {
		if (additional.isEmpty()) {
			return preferred;
		}
		if (preferred.isEmpty()) {
			return additional;
		}
		Map<Long, Set<Long>> seen = new HashMap<>();
		for (Cue cue : preferred) {
			seen.computeIfAbsent(cue.start, ignored -> new HashSet<>()).add(cue.end);
		}
		List<Cue> cues = new ArrayList<>(preferred);
		for (Cue cue : additional) {
			Set<Long> ends = seen.get(cue.start);
			// Only an exact start and end match counts as a duplicate.
			if (ends == null || !ends.contains(cue.end)) {
				cues.add(cue);
			}
		}
		cues.sort(java.util.Comparator.comparingLong((Cue cue) -> cue.start));
		return cues;
	}

	static String at(List<Cue> cues, long positionMs) {
		int low = 0;
		int high = cues.size() - 1;
		int candidate = -1;
		// Binary search for the last cue starting at or before the position
		while (low <= high) {
			int middle = (low + high) >>> 1;
			if (cues.get(middle).start <= positionMs) {
				candidate = middle;
				low = middle + 1;
			} else {
				high = middle - 1;
			}
		}
		// The result is empty before the first cue or once that candidate has ended.
		return candidate >= 0 && positionMs < cues.get(candidate).end ? cues.get(candidate).text : "";
	}
}
