// Stand-in for media3's RenderersFactory: builds the player's renderers.
package androidx.media3.exoplayer;

import android.os.Handler;

import androidx.media3.exoplayer.text.TextOutput;

public interface RenderersFactory {
    Renderer[] createRenderers(Handler eventHandler, TextOutput textOutput);
}
