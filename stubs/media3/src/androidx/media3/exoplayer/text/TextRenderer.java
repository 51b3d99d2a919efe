// Stand-in for media3's TextRenderer: the plain player decodes no embedded cues, so it shows none.
package androidx.media3.exoplayer.text;

import android.os.Looper;

import androidx.media3.exoplayer.Renderer;

public final class TextRenderer implements Renderer {
    public TextRenderer(TextOutput output, Looper outputLooper) {}

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {}
}
