/*
 * Tests how SubtitleText turns downloaded subtitle bytes into text: unpacking gzip, choosing a
 * charset, repairing double-encoded UTF-8, composing accents, enforcing a size cap and decoding
 * HTML entities. Failures are IllegalArgumentExceptions whose messages are codes, which the error
 * helper reads.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

public class SubtitleTextTest {
    /**
     * Compresses in memory. Closing the stream in try-with-resources writes the gzip trailer
     * before the array is read.
     */
    private static byte[] gzip(byte[] bytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(bytes);
        }
        return output.toByteArray();
    }

    /**
     * Decodes with no content type and an empty language, and returns the message of the expected
     * IllegalArgumentException.
     */
    private static String error(byte[] bytes) {
        return assertThrows(IllegalArgumentException.class,
                () -> SubtitleText.decode(bytes, null, "")).getMessage();
    }

    @Test
    public void charsetComesFromTheBomTheContentTypeUtf8OrTheLanguage() throws Exception {
        // A byte-order mark decides the charset even with no other hint, here UTF-16LE, and it is
        // dropped from the text. Gzip input is unpacked before decoding.
        assertEquals("čaj", SubtitleText.decode("\ufeffčaj".getBytes(StandardCharsets.UTF_16LE), null, ""));
        assertEquals("čaj", SubtitleText.decode("\ufeffčaj".getBytes(StandardCharsets.UTF_8), "text/srt", ""));
        assertEquals("čaj", SubtitleText.decode(gzip("čaj".getBytes(StandardCharsets.UTF_8)), null, ""));
        // The same byte must read as č when the content type declares ISO-8859-2. With an unknown
        // charset it falls back to the language, and hr also gives č. An unknown language gives è,
        // and rus turns 0xf8 into ш.
        byte[] legacy = {(byte) 0xe8, 'a', 'j'};
        assertEquals("čaj", SubtitleText.decode(legacy, "text/plain; charset=\"ISO-8859-2\"", ""));
        assertEquals("čaj", SubtitleText.decode(legacy, "text/plain; charset=nope", "hr"));
        assertEquals("èaj", SubtitleText.decode(legacy, null, "xx"));
        assertEquals("шaj", SubtitleText.decode(new byte[] {(byte) 0xf8, 'a', 'j'}, null, "rus"));
        // UTF-8 that was read as Latin-1 and encoded again is repaired to café, while a genuine Ä
        // is left alone.
        assertEquals("café", SubtitleText.decode("cafÃ©".getBytes(StandardCharsets.UTF_8), null, ""));
        assertEquals("Ärger", SubtitleText.decode("Ärger".getBytes(StandardCharsets.UTF_8), null, ""));
    }

    @Test
    public void sizeCapsAndBrokenGzipAreReportedAsCodes() throws Exception {
        // The cap of 2 MiB applies both to raw bytes and to the unpacked size of gzip input, which
        // is small when compressed. A gzip header with a truncated body gives
        // subtitle_encoding_unavailable.
        assertEquals("subtitle_too_large", error(new byte[2 * 1024 * 1024 + 1]));
        assertEquals("subtitle_too_large", error(gzip(new byte[2 * 1024 * 1024 + 1])));
        assertEquals("subtitle_encoding_unavailable", error(new byte[] {0x1f, (byte) 0x8b, 0, 0}));
    }

    @Test
    public void entitiesAreDecodedOnlyWhenTheyNameAValidCharacter() {
        // Only named entities from its own set and decimal or lowercase-hex numeric ones decode.
        // Uppercase &#X, code point 0, a surrogate, a number beyond Unicode and a name outside the
        // set such as &eacute; stay as written.
        assertEquals("č Đ A $ é", SubtitleText.entities("&ccaron; &Dstrok; &#x41; &#36; &#233;"));
        assertEquals("&#X41; &#0; &#xD800; &#99999999999; &eacute;",
                SubtitleText.entities("&#X41; &#0; &#xD800; &#99999999999; &eacute;"));
        // decode also composes e followed by a combining acute into the single code point é.
        assertEquals("\u00e9", SubtitleText.decode("e\u0301".getBytes(StandardCharsets.UTF_8), null, ""));
    }
}
