/*
 * Turns raw subtitle bytes into normalized text: it enforces a size limit, inflates gzip data and
 * picks a charset by trying each candidate in turn. The candidates are a UTF-16 byte order mark,
 * the content type's charset, strict UTF-8, and a legacy code page guessed from the language. It
 * then strips a leading BOM, repairs UTF-8 that was read as Latin text, resolves character
 * entities and applies NFC. Every failure leaves decode as an IllegalArgumentException carrying a
 * fixed code.
 */
package tv.selnofen.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class SubtitleText {
	/**
	 * Malformed or unmappable bytes throw here instead of becoming U+FFFD, so decode can reject a
	 * wrong charset and try the next one.
	 */
	private static String strict(byte[] bytes, String charsetName) throws Exception {
		Charset charset = Charset.forName(charsetName);
		return charset.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT)
			.decode(ByteBuffer.wrap(bytes))
			.toString();
	}

	static String decode(byte[] rawBytes, String contentType, String extensionLanguage) {
		// The 2 MiB limit applies to the raw input and again to the inflated output.
		if (rawBytes.length > 2 * 1024 * 1024) {
			throw new IllegalArgumentException("subtitle_too_large");
		}

		try {
			byte[] bytes = rawBytes;
			// Gzip magic number: inflate with the same size limit
			if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
				ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
				try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = gzip.read(buffer)) != -1) {
						// The check runs before each write, so the inflated buffer never exceeds 2
						// MiB.
						if (decompressed.size() + read > 2 * 1024 * 1024) {
							throw new IllegalArgumentException("subtitle_too_large");
						}
						decompressed.write(buffer, 0, read);
					}
				}
				bytes = decompressed.toByteArray();
			}

			String text = null;
			// UTF-16 byte order mark in either endianness
			if (bytes.length >= 2
					&& (((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe)
					|| ((bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff))) {
				// The UTF-16 decoder reads the mark to pick endianness; a strict failure here is
				// not caught locally and becomes subtitle_encoding_unavailable.
				text = strict(bytes, "UTF-16");
			}

			// The quotes are optional, so "text/plain; charset=\"windows-1250\"" yields
			// windows-1250; an unknown name or a failed decode leaves text null for the next step.
			Matcher charsetMatcher = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([a-z0-9._-]+)")
				.matcher(contentType == null ? "" : contentType);
			if (text == null && charsetMatcher.find()) {
				try {
					text = strict(bytes, charsetMatcher.group(1));
				} catch (Exception ignored) {
				}
			}
			if (text == null) {
				try {
					text = strict(bytes, "UTF-8");
				} catch (Exception ignored) {
				}
			}
			if (text == null) {
				// Guess a legacy code page from the subtitle language
				String subtitleLanguage = SubtitleSelection.normalize(extensionLanguage);
				// For example, "pl" gives windows-1250 and an unlisted language gives
				// windows-1252.
				String legacyCharset = Arrays.asList("bs", "hr", "sr", "sl", "cs", "sk", "pl", "hu", "ro")
					.contains(subtitleLanguage) ? "windows-1250"
					: Arrays.asList("ru", "uk", "bg", "mk").contains(subtitleLanguage) ? "windows-1251"
						: subtitleLanguage.equals("tr") ? "windows-1254"
							: subtitleLanguage.equals("el") ? "windows-1253"
								: subtitleLanguage.equals("he") ? "windows-1255"
									: subtitleLanguage.equals("ar") ? "windows-1256"
										: "windows-1252";
				// Unlike strict, this constructor substitutes bad bytes rather than throwing, so
				// text is non-null from here on.
				text = new String(bytes, Charset.forName(legacyCharset));
			}
			if (text.startsWith("\ufeff")) {
				text = text.substring(1);
			}
			// Repair UTF-8 text that was decoded as a single-byte Latin charset
			if (text.matches("(?s).*[\u00c3\u00c2\u00c4\u00c5].*")) {
				// For example, "Ã©" encodes under windows-1252 to bytes C3 A9, which decode as
				// UTF-8 to "é"; the first charset whose round trip succeeds and changes the text
				// wins.
				for (String legacy : new String[] { "windows-1252", "ISO-8859-1" }) {
					try {
						ByteBuffer encoded = Charset.forName(legacy).newEncoder()
							.onUnmappableCharacter(CodingErrorAction.REPORT)
							.encode(CharBuffer.wrap(text));
						byte[] encodedBytes = new byte[encoded.remaining()];
						encoded.get(encodedBytes);
						String repaired = strict(encodedBytes, "UTF-8");
						if (!repaired.equals(text)) {
							text = repaired;
							break;
						}
					} catch (Exception ignored) {
					}
				}
			}
			// Entities are resolved before NFC, so the characters they produce are normalized too.
			return Normalizer.normalize(entities(text), Normalizer.Form.NFC);
		} catch (IllegalArgumentException e) {
			// Size errors keep their own code; other failures, such as a corrupt gzip stream,
			// become subtitle_encoding_unavailable.
			throw e;
		} catch (Exception ignored) {
			throw new IllegalArgumentException("subtitle_encoding_unavailable");
		}
	}

	static String entities(String text) {
		String[] names = { "ccaron", "cacute", "zcaron", "scaron", "dstrok", "Ccaron", "Cacute", "Zcaron", "Scaron", "Dstrok" };
		String[] chars = { "č", "ć", "ž", "š", "đ", "Č", "Ć", "Ž", "Š", "Đ" };
		for (int index = 0; index < names.length; index++) {
			// These ten named entities are the only ones this method resolves.
			text = text.replace("&" + names[index] + ";", chars[index]);
		}
		// Only a lowercase x marks hex. For example, "&#x41;" gives "A" and "&#269;" gives "č".
		Matcher matcher = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(text);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			String replacement = matcher.group();
			try {
				String numeric = matcher.group(1);
				// A number too large for int throws NumberFormatException, and the entity is left
				// as written.
				int code = Integer.parseInt(numeric.startsWith("x") ? numeric.substring(1) : numeric,
					numeric.startsWith("x") ? 16 : 10);
				// Zero, surrogates and values past the Unicode range also keep the original entity
				// text.
				if (Character.isValidCodePoint(code) && code > 0
					&& (code < Character.MIN_SURROGATE || code > Character.MAX_SURROGATE)) {
					replacement = new String(Character.toChars(code));
				}
			} catch (Exception ignored) {
			}
			// Quoting stops a "$" or "\" in the replacement from being read as a group reference.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}
}
