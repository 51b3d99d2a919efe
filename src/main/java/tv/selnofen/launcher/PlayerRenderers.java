/*
 * Extends the default renderer factory so that each text renderer it builds is wrapped in
 * PlayerTextRenderer, together with a supplier of the current subtitle delay in microseconds.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.os.Looper;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.text.TextOutput;

import java.util.ArrayList;
import java.util.function.LongSupplier;

final class PlayerRenderers extends DefaultRenderersFactory {
    private final LongSupplier subtitleDelayUs;

    PlayerRenderers(Context context, LongSupplier subtitleDelayUs) {
        super(context);
        this.subtitleDelayUs = subtitleDelayUs;
    }

    @Override
    protected void buildTextRenderers(
            Context context,
            TextOutput output,
            Looper looper,
            int extensionRendererMode,
            ArrayList<Renderer> rendererList
    ) {
        // The size is recorded before the super call, so only the renderers that call appends get
        // wrapped and earlier entries stay as they are.
        int first = rendererList.size();
        super.buildTextRenderers(context, output, looper, extensionRendererMode, rendererList);
        for (int i = first; i < rendererList.size(); i++) {
            rendererList.set(i, new PlayerTextRenderer(rendererList.get(i), subtitleDelayUs));
        }
    }
}
