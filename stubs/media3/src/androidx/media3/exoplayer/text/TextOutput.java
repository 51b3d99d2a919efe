// Stand-in for media3's TextOutput: where text renderers would send cues; the plain one sends none.
package androidx.media3.exoplayer.text;

public interface TextOutput {}
