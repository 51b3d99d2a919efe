// Stand-in for media3's DefaultSubtitleParserFactory: plain SubRip, WebVTT and SSA text parsers.
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DefaultSubtitleParserFactory implements SubtitleParser.Factory {
    private static final String TIME = "(?:(\\d+):)?(\\d+):(\\d+)[,.](\\d+)";
    private static final Pattern TIMING = Pattern.compile(TIME + "\\s*-->\\s*" + TIME);
    private static final Pattern TIMESTAMP = Pattern.compile(TIME);

    @Override
    public boolean supportsFormat(Format format) {
        // Only SubRip, WebVTT and SSA are accepted here, while media3's factory also takes formats
        // such as TTML and PGS.
        return MimeTypes.APPLICATION_SUBRIP.equals(format.sampleMimeType)
                || MimeTypes.TEXT_VTT.equals(format.sampleMimeType)
                || MimeTypes.TEXT_SSA.equals(format.sampleMimeType);
    }

    @Override
    public int getCueReplacementBehavior(Format format) {
        return Format.CUE_REPLACEMENT_BEHAVIOR_MERGE;
    }

    @Override
    public SubtitleParser create(Format format) {
        if (!supportsFormat(format))
            throw new IllegalArgumentException("Unsupported subtitle type " + format.sampleMimeType);
        boolean ssa = MimeTypes.TEXT_SSA.equals(format.sampleMimeType);
        return new SubtitleParser() {
            @Override
            public void parse(byte[] data, int offset, int length, OutputOptions outputOptions,
                    Consumer<CuesWithTiming> output) {
                // The output options are ignored, so every cue is output, unlike media3, which can
                // leave out cues before a start time.
                String text = new String(data, offset, length, StandardCharsets.UTF_8);
                if (ssa) parseSsa(text, output);
                else parseBlocks(text, output);
            }

            @Override
            public void reset() {}

            @Override
            public int getCueReplacementBehavior() {
                return Format.CUE_REPLACEMENT_BEHAVIOR_MERGE;
            }
        };
    }

    /** SubRip and WebVTT: blocks with a "start --> end" line followed by the text lines. */
    private static void parseBlocks(String text, Consumer<CuesWithTiming> output) {
        for (String block : text.replace("\r", "").split("\n\\s*\n")) {
            String[] lines = block.split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher timing = TIMING.matcher(lines[i]);
                if (!timing.find()) continue;
                StringBuilder cue = new StringBuilder();
                for (int j = i + 1; j < lines.length; j++) cue.append(cue.length() > 0 ? "\n" : "").append(lines[j]);
                emit(cue.toString().replaceAll("<[^>]*>", ""), microseconds(timing, 1),
                        microseconds(timing, 5), output);
                break;
            }
        }
    }

    /** SSA and ASS: "Dialogue:" lines whose ninth comma ends the fields before the text. */
    private static void parseSsa(String text, Consumer<CuesWithTiming> output) {
        for (String line : text.split("\r?\n")) {
            if (!line.startsWith("Dialogue:")) continue;
            // The fields are taken in a fixed order with the text tenth, whereas media3 reads
            // their order from the file's Format line.
            String[] fields = line.substring(9).split(",", 10);
            if (fields.length < 10) continue;
            Matcher start = TIMESTAMP.matcher(fields[1].trim());
            Matcher end = TIMESTAMP.matcher(fields[2].trim());
            if (!start.matches() || !end.matches()) continue;
            emit(fields[9].replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n"),
                    microseconds(start, 1), microseconds(end, 1), output);
        }
    }

    private static void emit(String text, long startUs, long endUs, Consumer<CuesWithTiming> output) {
        if (text.trim().isEmpty()) return;
        output.accept(new CuesWithTiming(Collections.singletonList(new Cue.Builder().setText(text).build()),
                startUs, endUs - startUs));
    }

    /** Hours (optional), minutes, seconds and a fraction (centiseconds in SSA, milliseconds otherwise). */
    private static long microseconds(Matcher time, int group) {
        long hours = time.group(group) == null ? 0 : Long.parseLong(time.group(group));
        String fraction = (time.group(group + 3) + "000").substring(0, 3);
        return ((hours * 60 + Long.parseLong(time.group(group + 1))) * 60
                + Long.parseLong(time.group(group + 2))) * 1_000_000 + Long.parseLong(fraction) * 1000;
    }
}
