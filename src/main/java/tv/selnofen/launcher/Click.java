/*
 * Builds two short click tones as 16-bit mono 48 kHz WAV files in the cache directory, loads them
 * into a SoundPool and plays them quietly when the sounds preference is on. If setup fails the
 * pool is released and nulled, after which move and open do nothing.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Two synthesized click sounds, cached as WAV files. */
final class Click {
  private static final int RATE = 48_000;
  private SoundPool pool;
  private int move;
  private int open;

  Click(Context context) {
    try {
      pool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
      move = pool.load(wav(context, "click-move.wav", 1450, 0.009f, 0.030f), 1);
      open = pool.load(wav(context, "click-open.wav", 880, 0.022f, 0.090f), 1);
    } catch (IOException | RuntimeException problem) {
      AppLog.w("click sound unavailable: " + problem.getMessage());
      release();
    }
  }

  void move() { if (Prefs.sounds() && pool != null) pool.play(move, 0.14f, 0.14f, 1, 0, 1); }

  void open() { if (Prefs.sounds() && pool != null) pool.play(open, 0.18f, 0.18f, 1, 0, 1); }

  void release() { if (pool != null) pool.release(); pool = null; }

  private static String wav(Context context, String name, float frequency, float decay,
      float seconds) throws IOException {
    File file = new File(context.getCacheDir(), name);
    // A file longer than its 44-byte header is reused without regenerating.
    if (file.exists() && file.length() > 44) return file.getPath();
    // The move click lasts 0.030 s: 1440 samples, 2880 data bytes.
    int samples = Math.round(RATE * seconds);
    ByteBuffer bytes = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    bytes.put("RIFF".getBytes("US-ASCII")).putInt(36 + samples * 2)
      .put("WAVE".getBytes("US-ASCII"));
    // PCM with one channel, byte rate RATE times 2 and block size 2, as 16-bit mono needs.
    bytes.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
      .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
    bytes.put("data".getBytes("US-ASCII")).putInt(samples * 2);
    for (int i = 0; i < samples; i++) {
      double time = i / (double) RATE;
      // Linear rise over 1.5 ms, exponential fall with time constant decay; a slightly detuned
      // second harmonic adds a quarter weight.
      double attack = Math.min(1, time / 0.0015);
      double body = Math.exp(-time / decay);
      double tone = Math.sin(2 * Math.PI * frequency * time) * 0.75
        + Math.sin(2 * Math.PI * frequency * 2.01 * time) * 0.25;
      // The tone peaks at most 1, so 0.70 of Short.MAX_VALUE keeps samples in range.
      bytes.putShort((short) Math.round(tone * attack * body * 0.70 * Short.MAX_VALUE));
    }
    try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes.array()); }
    return file.getPath();
  }
}
