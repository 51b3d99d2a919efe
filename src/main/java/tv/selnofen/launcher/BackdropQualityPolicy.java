/*
 * Picks 3840 render width only when requested and the heap limit is at least 384 MiB, else 1920;
 * scale and cacheLimit derive from that width.
 */
package tv.selnofen.launcher;

/**
 * Limits generated art on memory-constrained TVs.
 */
final class BackdropQualityPolicy {
  private BackdropQualityPolicy() { }

  static int renderWidth(int requested, long maxMemory) {
    return requested >= 3840 && maxMemory >= 384L * 1024 * 1024 ? 3840 : 1920;
  }

  static int scale(int renderWidth) { return renderWidth / Backdrop.W; }
  static int cacheLimit(boolean light, int renderWidth) {
    if (renderWidth >= 3840) return light ? 4 : 2;
    return light ? 10 : 4;
  }
}
