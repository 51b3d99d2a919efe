// Stand-in for media3's Timeline: only passed to onTimelineChanged.
package androidx.media3.common;

public abstract class Timeline {}
