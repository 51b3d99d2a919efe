// Stand-in for media3's ColorInfo: the colour transfer of a video track.
package androidx.media3.common;

public final class ColorInfo {
    public final int colorTransfer;

    public ColorInfo(int colorTransfer) {
        this.colorTransfer = colorTransfer;
    }
}
