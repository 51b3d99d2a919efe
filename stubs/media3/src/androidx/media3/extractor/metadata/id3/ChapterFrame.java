// Stand-in for media3's ChapterFrame: an ID3 chapter with its start and its sub-frames.
package androidx.media3.extractor.metadata.id3;

public final class ChapterFrame extends Id3Frame {
    public final int startTimeMs;
    private final Id3Frame[] subFrames;

    public ChapterFrame(int startTimeMs, Id3Frame... subFrames) {
        super("CHAP");
        this.startTimeMs = startTimeMs;
        this.subFrames = subFrames;
    }

    public int getSubFrameCount() {
        return subFrames.length;
    }

    public Id3Frame getSubFrame(int index) {
        return subFrames[index];
    }
}
