// Stand-in for media3's MediaCodecInfo: one decoder of the device for one MIME type.
package androidx.media3.exoplayer.mediacodec;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;

import androidx.media3.common.Format;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final boolean softwareOnly;
    private final CodecCapabilities capabilities;

    MediaCodecInfo(String name, String mimeType, boolean softwareOnly,
            CodecCapabilities capabilities) {
        this.name = name;
        this.mimeType = mimeType;
        this.softwareOnly = softwareOnly;
        this.capabilities = capabilities;
    }

    /** The MIME type must match; a video size, when known, must be one the decoder takes. */
    public boolean isFormatSupported(Context context, Format format) {
        if (!mimeType.equalsIgnoreCase(format.sampleMimeType)) return false;
        return format.width <= 0 || format.height <= 0 || capabilities.getVideoCapabilities() == null
                || capabilities.getVideoCapabilities().isSizeSupported(format.width, format.height);
    }
}
