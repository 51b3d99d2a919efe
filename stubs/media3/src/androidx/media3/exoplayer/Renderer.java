// Stand-in for media3's Renderer: told the playback position as the player advances.
package androidx.media3.exoplayer;

public interface Renderer {
    void render(long positionUs, long elapsedRealtimeUs);
}
