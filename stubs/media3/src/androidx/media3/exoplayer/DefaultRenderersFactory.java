// Stand-in for media3's DefaultRenderersFactory: its renderers are the text renderers; it names the video decoder.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;

import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    private final Context context;
    private MediaCodecSelector selector = MediaCodecSelector.DEFAULT;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    /** The plain player's decoder never fails to initialise, so there is nothing to fall back from. */
    public DefaultRenderersFactory setEnableDecoderFallback(boolean enabled) {
        return this;
    }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) {
        this.selector = selector;
        return this;
    }

    /** The decoder that the video renderer initialises for the format: the first listed that takes it, or null. */
    String videoDecoder(Format format) {
        for (MediaCodecInfo decoder : selector.getDecoderInfos(format.sampleMimeType, false, false)) {
            if (decoder.isFormatSupported(context, format)) return decoder.name;
        }
        return null;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, TextOutput textOutput) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        buildTextRenderers(context, textOutput, eventHandler.getLooper(),
                EXTENSION_RENDERER_MODE_OFF, renderers);
        return renderers.toArray(new Renderer[0]);
    }

    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper,
            int extensionRendererMode, ArrayList<Renderer> out) {
        out.add(new TextRenderer(output, outputLooper));
    }
}
