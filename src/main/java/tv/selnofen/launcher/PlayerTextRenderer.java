package tv.selnofen.launcher;

import androidx.media3.exoplayer.Renderer;

import java.util.function.LongSupplier;

/**
 * Hands everything to the wrapped text renderer, rendering it at the position minus the subtitle
 * delay. The delay is read on every call, so a change applies without rebuilding the player; a
 * positive delay shows subtitles later.
 */
final class PlayerTextRenderer implements Renderer {
    private final Renderer delegate;
    private final LongSupplier subtitleDelayUs;

    PlayerTextRenderer(Renderer delegate, LongSupplier subtitleDelayUs) {
        this.delegate = delegate;
        this.subtitleDelayUs = subtitleDelayUs;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        delegate.render(positionUs - subtitleDelayUs.getAsLong(), elapsedRealtimeUs);
    }
}
