// Stand-in for media3's DefaultRenderersFactory: its renderers are the text renderers.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;

import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    /** The plain player decodes nothing, so there is no decoder to fall back from. */
    public DefaultRenderersFactory setEnableDecoderFallback(boolean enabled) {
        return this;
    }

    /** The plain player decodes nothing, so there is no decoder to select. */
    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) {
        return this;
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
