// Stand-in for media3's LoadControl: the player's buffering policy.
package androidx.media3.exoplayer;

public interface LoadControl {}
