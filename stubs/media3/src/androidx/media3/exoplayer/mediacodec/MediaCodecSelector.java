// Stand-in for media3's MediaCodecSelector: DEFAULT lists the device's decoders for a MIME type.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public interface MediaCodecSelector {
    /**
     * Both requirement flags are ignored in this stub, unlike media3, whose default selector lists
     * only decoders that meet a secure or tunnelling requirement.
     */
    MediaCodecSelector DEFAULT = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
        List<MediaCodecInfo> decoders = new ArrayList<>();
        for (android.media.MediaCodecInfo codec
                : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) decoders.add(new MediaCodecInfo(codec.getName(), type,
                        codec.isSoftwareOnly(), codec.getCapabilitiesForType(type)));
            }
        }
        return decoders;
    };

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder);
}
