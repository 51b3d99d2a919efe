/*
 * Wraps Media3's default subtitle parser factory and delegates format support and cue replacement
 * to it unchanged. For SubRip, SSA and WebVTT tracks, the raw sample bytes first go through
 * SubtitleText.decode with the track language. The decoded text is re-encoded as UTF-8 before the
 * default parser sees it. Other formats get the default parser directly.
 */
package tv.selnofen.launcher;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class LatinSubtitleParserFactory implements SubtitleParser.Factory {
  private final DefaultSubtitleParserFactory delegate = new DefaultSubtitleParserFactory();

  @Override public boolean supportsFormat(Format format) { return delegate.supportsFormat(format); }

  @Override public int getCueReplacementBehavior(Format format) { return delegate.getCueReplacementBehavior(format); }

  @Override public SubtitleParser create(Format format) {
    SubtitleParser parser = delegate.create(format);
    String mime = format.sampleMimeType;
    if (!MimeTypes.APPLICATION_SUBRIP.equals(mime)
        && !MimeTypes.TEXT_SSA.equals(mime)
        && !MimeTypes.TEXT_VTT.equals(mime)) return parser;
    return new SubtitleParser() {
      @Override public void parse(byte[] data, int offset, int length, OutputOptions options, Consumer<CuesWithTiming> cues) {
        // Copies only the offset..offset+length slice, because the shared data array can hold
        // bytes outside the sample.
        String fixed =
            SubtitleText.decode(
                Arrays.copyOfRange(data, offset, offset + length), "", format.language);
        byte[] repaired = fixed.getBytes(StandardCharsets.UTF_8);
        // Parses the whole new array from offset 0, because its length can differ from the
        // original slice.
        parser.parse(repaired, 0, repaired.length, options, cues);
      }

      @Override public void reset() { parser.reset(); }

      @Override public int getCueReplacementBehavior() { return parser.getCueReplacementBehavior(); }
    };
  }
}
