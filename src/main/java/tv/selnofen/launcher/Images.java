/*
 * Loads artwork bitmaps into ImageViews through three cache levels: an in-memory LRU cache, a disk
 * cache, and network downloads. Each view's tag holds a Request, whose key combines the sized URL
 * with the target dimensions. A lookup that misses memory registers one Fetch per key in WAITING,
 * so concurrent callers share one download as recipients. Work runs on one of three executors:
 * VISIBLE for on-screen loads, FALLBACK, or PRELOAD for low-priority background warming, and
 * queued fetches can move between them. WAITING's monitor guards the map and every Fetch's
 * recipients, queue and started flag. Results go into the memory cache and are posted to the main
 * thread.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** Bitmap loader with a bounded memory cache, a disk cache and separate visible, fallback and background preload queues. */
final class Images {
  /**
   * Disk cache cap of 160 MiB. When prune finds more than this, it deletes down to three quarters
   * of it, 120 MiB.
   */
  private static final long DISK_MAX = 160L * 1024L * 1024L;
  /**
   * Seven days. Older disk files are downloaded again but still serve as a stale fallback, and
   * prune deletes files older than twice this, 14 days.
   */
  private static final long TTL = 7L * 24L * 60L * 60L * 1000L;
  /**
   * Volatile so worker threads see the directory once init publishes it. While it is null, fetch
   * returns null without touching disk or network.
   */
  private static volatile File dir;
  /**
   * Charged by bitmap byte count rather than entry count, with a budget of min(24 MiB, heap/8).
   * For example, a 128 MiB heap gives 16 MiB.
   */
  private static final LruCache<String, Bitmap> CACHE =
      new LruCache<>(byteBudget()) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount();
        }
      };
  private static final ThreadPoolExecutor VISIBLE =
      new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
  private static final ThreadPoolExecutor FALLBACK =
      new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
  /**
   * The bounded queue of 24 makes execute throw RejectedExecutionException when it is full and the
   * single thread is busy. Prefetch catches that exception.
   */
  private static final ThreadPoolExecutor PRELOAD =
      new ThreadPoolExecutor(
          1,
          1,
          0L,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(24),
          runnable ->
              new Thread(
                  () -> {
                    // Set inside the new thread, because setThreadPriority applies to the calling
                    // thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                  },
                  "selnofen-artwork-preload"));
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * In-flight fetches keyed by Request.key. Its monitor also guards each Fetch's mutable fields.
   */
  private static final Map<String, Fetch> WAITING = new HashMap<>();

  private Images() {}

  /**
   * Synchronized and guarded by the null check, so concurrent first callers set up the directory
   * and schedule cleanup only once.
   */
  static synchronized void init(Context context) {
    if (dir != null) return;
    dir = new File(context.getApplicationContext().getCacheDir(), "img-v2");
    dir.mkdirs();
    // Delete the old cache directory off the main thread, then prune the current one.
    PRELOAD.execute(
        () -> {
          File old = new File(context.getApplicationContext().getCacheDir(), "img");
          File[] files = old.listFiles();
          if (files != null) {
            for (File file : files) if (file.isFile()) file.delete();
            old.delete();
          }
          prune();
        });
  }

  static void load(ImageView view, String url) {
    load(view, url, false);
  }

  /**
   * With keepCurrent set, the previous drawable stays visible until the new bitmap arrives,
   * instead of blanking.
   */
  static void load(ImageView view, String url, boolean keepCurrent) {
    if (dir == null) init(view.getContext());
    if (url == null || url.isEmpty()) {
      Object old = view.getTag();
      if (old instanceof Request) cancel(view);
      view.setTag(null);
      view.setImageDrawable(null);
      return;
    }
    Request request = new Request(view, url, false);
    Object old = view.getTag();
    // The old request is cancelled only when the key changes. Rebinding the same URL and size
    // keeps the pending fetch, and only the newest tag's callback applies it.
    if (old instanceof Request && !((Request) old).key.equals(request.key)) cancel(view);
    view.setTag(request);
    Bitmap cached = CACHE.get(request.key);
    if (cached != null) {
      view.setImageBitmap(cached);
      return;
    }
    if (!keepCurrent) view.setImageDrawable(null);
    request(
        view,
        request,
        VISIBLE,
        (target, bitmap) -> {
          // The identity check on the tag drops results for views that were rebound or released
          // since this request was made.
          if (bitmap != null && target.getTag() == request) target.setImageBitmap(bitmap);
        });
  }

  /**
   * Cancels pending work and clears the image, but leaves a fresh Request holding the original URL
   * so restore can reload it later.
   */
  static void release(ImageView view) {
    Object old = view.getTag();
    if (!(old instanceof Request)) return;
    cancel(view);
    view.setTag(new Request(view, ((Request) old).original, false));
    view.setImageDrawable(null);
  }

  /**
   * Reloads only views that release cleared. A view that still shows a drawable is left as is.
   */
  static void restore(ImageView view) {
    Object old = view.getTag();
    if (old instanceof Request && view.getDrawable() == null) {
      load(view, ((Request) old).original);
    }
  }

  /**
   * Removes this view's recipients and any recipients whose view was garbage-collected. An
   * unstarted fetch left with no recipients is pulled from its executor and WAITING. Preload
   * fetches keep running to warm the cache.
   */
  static void cancel(ImageView view) {
    synchronized (WAITING) {
      Iterator<Fetch> fetches = WAITING.values().iterator();
      while (fetches.hasNext()) {
        Fetch fetch = fetches.next();
        fetch.recipients.removeIf(
            recipient -> {
              ImageView target = recipient.view.get();
              return target == null || target == view;
            });
        if (fetch.recipients.isEmpty() && !fetch.started && fetch.queue != PRELOAD) {
          fetch.queue.remove(fetch);
          fetches.remove();
        }
      }
    }
  }

  /** Requests artwork sized from the view's maximum dimensions. */
  static void request(
      ImageView view, String url, boolean fallback, BiConsumer<ImageView, Bitmap> consumer) {
    // Always sizes with detail set, so the view's maximum dimensions drive the target size.
    request(view, new Request(view, url, true), fallback ? FALLBACK : VISIBLE, consumer);
  }

  private static void request(
      ImageView view, Request request, ThreadPoolExecutor queue, BiConsumer<ImageView, Bitmap> consumer) {
    // The cache check and the WAITING registration share one lock with Fetch.finish. A fetch that
    // completes concurrently is therefore either seen in CACHE or still joinable in WAITING.
    if (dir == null) init(view.getContext());
    Bitmap cached;
    synchronized (WAITING) {
      cached = CACHE.get(request.key);
      if (cached == null) {
        Fetch fetch = WAITING.get(request.key);
        if (fetch == null) {
          fetch = new Fetch(request, queue);
          WAITING.put(request.key, fetch);
          queue.execute(fetch);
        } else if (!fetch.started
            && (fetch.queue == PRELOAD
                || (queue == FALLBACK && fetch.queue == VISIBLE))
            && fetch.queue.remove(fetch)) {
          // An unstarted fetch moves queues when it sits on PRELOAD, or on VISIBLE while the
          // caller asks for FALLBACK. If remove returns false, a worker has already taken the
          // fetch, so it stays where it is.
          fetch.queue = queue;
          queue.execute(fetch);
        }
        // The recipient is added even to an already running fetch. Finish reads the list after the
        // download, so late joiners are still called back.
        fetch.recipients.add(new Recipient(view, consumer));
      }
    }
    // On a memory hit the consumer runs synchronously on the calling thread, outside the lock.
    if (cached != null) consumer.accept(view, cached);
  }

  /**
   * Warms the caches without any recipient. It skips keys that are already cached or in flight.
   */
  static void prefetch(ImageView view, String url, boolean detail) {
    if (url == null || url.isEmpty()) return;
    if (dir == null) init(view.getContext());
    Request request = new Request(view, url, detail);
    synchronized (WAITING) {
      if (CACHE.get(request.key) != null || WAITING.containsKey(request.key)) return;
      Fetch fetch = new Fetch(request, PRELOAD);
      WAITING.put(request.key, fetch);
      try {
        PRELOAD.execute(fetch);
      } catch (RejectedExecutionException ignored) {
        // The map entry is dropped on rejection, so a later request or prefetch for the key can
        // register again.
        WAITING.remove(request.key);
      }
    }
  }

  static Bitmap fetch(String rawUrl) { return fetch(rawUrl, 1920, 1080); }

  private static Bitmap fetch(String rawUrl, int targetWidth, int targetHeight) {
    // Names the file by the hex hashCode plus the length. For example, a hash of 0x1a2b and length
    // 40 give "1a2b-40".
    File cached = dir == null ? null : new File(dir, Integer.toHexString(rawUrl.hashCode()) + "-" + rawUrl.length());
    if (cached == null) return null;
    Bitmap stale = null;
    if (cached.isFile()) {
      stale = decode(cached, targetWidth, targetHeight);
      // A decodable file younger than TTL is returned directly. An older one is kept as the stale
      // result in case the download fails.
      if (stale != null && System.currentTimeMillis() - cached.lastModified() < TTL) return stale;
    }
    File temp = null;
    try {
      // Downloads to a temporary file in the same directory. The file replaces the cache entry
      // only after it decodes, so a broken download never overwrites a good file.
      temp = File.createTempFile("image-", ".part", dir);
      HttpURLConnection conn = (HttpURLConnection) new URL(rawUrl).openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(15000);
      conn.setUseCaches(false);
      conn.setRequestProperty("Cache-Control", "no-cache");
      try (InputStream in = conn.getInputStream();
          FileOutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[16 * 1024];
        int read;
        long total = 0L;
        while ((read = in.read(buffer)) != -1) {
          total += read;
          // The 20 MiB cap throws into the catch below, which returns the stale bitmap.
          if (total > 20L * 1024L * 1024L) throw new IOException("image too large");
          out.write(buffer, 0, read);
        }
      } finally {
        conn.disconnect();
      }
      Bitmap fresh = decode(temp, targetWidth, targetHeight);
      // Locked on the class, so renames from different worker threads onto the same cache name do
      // not interleave.
      if (fresh != null) synchronized (Images.class) { temp.renameTo(cached); }
      return fresh != null ? fresh : stale;
    } catch (Exception | OutOfMemoryError ignored) {
      return stale;
    } finally {
      // After a successful rename the temporary path no longer exists, and this delete only
      // removes leftovers.
      if (temp != null) temp.delete();
    }
  }

  /**
   * Target size comes from ArtworkPolicy.dimensions, given the source size, the requested bounds
   * and the heap limit. The software allocator keeps pixels in ordinary memory, and any failure
   * returns null.
   */
  static Bitmap decode(File target, int width, int height) {
    try {
      return ImageDecoder.decodeBitmap(
          ImageDecoder.createSource(target),
          (decoder, info, source) -> {
            // Here size holds the source width and current holds the source height.
            int size = info.getSize().getWidth();
            int current = info.getSize().getHeight();
            int[] decodeSize =
                ArtworkPolicy.dimensions(
                    size, current, width, height, Runtime.getRuntime().maxMemory());
            decoder.setTargetSize(decodeSize[0], decodeSize[1]);
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_DEFAULT);
          });
    } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
      return null;
    }
  }

  /**
   * The first pass deletes files older than twice TTL and totals the rest. A second pass runs only
   * if that total exceeds DISK_MAX.
   */
  private static void prune() {
    File[] files = dir.listFiles();
    if (files == null) return;
    long now = System.currentTimeMillis();
    long total = 0;
    List<File> retained = new ArrayList<>();
    for (File file : files) {
      if (now - file.lastModified() > TTL * 2L) {
        file.delete();
      } else {
        retained.add(file);
        total += file.length();
      }
    }
    if (total <= DISK_MAX) return;
    // Deletes oldest-modified files first until the total is at most 120 MiB. For example, 200 MiB
    // retained loses its oldest files until 120 MiB or less remain.
    retained.sort((first, second) -> Long.compare(first.lastModified(), second.lastModified()));
    for (File file : retained) {
      if (total <= DISK_MAX * 3L / 4L) return;
      total -= file.length();
      file.delete();
    }
  }

  /**
   * Clears only the memory cache. Disk files and pending fetches are kept.
   */
  static void trim() { CACHE.evictAll(); }

  private static int byteBudget() {
    long heap = Runtime.getRuntime().maxMemory();
    return (int) Math.min(24L * 1024L * 1024L, heap / 8L);
  }

  private static final class Request {
    final String original, url, key;
    final int width, height;

    Request(ImageView view, String url, boolean detail) {
      original = url;
      // Without detail, the measured size is used, then the layout parameter. MATCH_PARENT and
      // WRAP_CONTENT are negative, so they fall through to the checks below.
      int requestedWidth = detail ? view.getMaxWidth() : view.getWidth() > 0 ? view.getWidth() : (view.getLayoutParams() == null ? 0 : view.getLayoutParams().width);
      int requestedHeight = detail ? view.getMaxHeight() : view.getHeight() > 0 ? view.getHeight() : (view.getLayoutParams() == null ? 0 : view.getLayoutParams().height);
      if (requestedWidth <= 0 && view.getMaxWidth() > 0 && view.getMaxWidth() < Integer.MAX_VALUE) requestedWidth = view.getMaxWidth();
      if (requestedHeight <= 0 && view.getMaxHeight() > 0 && view.getMaxHeight() < Integer.MAX_VALUE) requestedHeight = view.getMaxHeight();
      // The final fallbacks are the display width, then a 16:9 height. For example, a width of
      // 1920 gives a height of 1080.
      if (requestedWidth <= 0) requestedWidth = view.getResources().getDisplayMetrics().widthPixels;
      if (requestedHeight <= 0) requestedHeight = Math.round(requestedWidth * 9f / 16f);
      int[] target = ArtworkPolicy.requestDimensions(requestedWidth, requestedHeight, detail);
      width = target[0];
      height = target[1];
      this.url = ArtworkPolicy.url(url, width, detail);
      // The key includes the size, so the same URL requested at two sizes is cached and fetched
      // separately.
      key = this.url + "@" + width + "x" + height;
    }
  }

  private static final class Recipient {
    /**
     * Weak, so a pending fetch does not keep a detached view alive.
     */
    final WeakReference<ImageView> view;
    final BiConsumer<ImageView, Bitmap> callback;

    Recipient(ImageView view, BiConsumer<ImageView, Bitmap> callback) {
      this.view = new WeakReference<>(view);
      this.callback = callback;
    }
  }

  private static final class Fetch implements Runnable {
    final Request request;
    final List<Recipient> recipients = new ArrayList<>();
    /**
     * Reassigned when request promotes the fetch to another executor. It is read and written under
     * WAITING.
     */
    ThreadPoolExecutor queue;
    boolean started;

    Fetch(Request request, ThreadPoolExecutor queue) {
      this.request = request;
      this.queue = queue;
    }

    @Override
    public void run() {
      synchronized (WAITING) {
        // Returns early for a fetch that has already started, or one that cancel removed from
        // WAITING.
        if (started || WAITING.get(request.key) != this) return;
        started = true;
      }
      Bitmap bitmap = fetch(request.url, request.width, request.height);
      finish(bitmap);
    }

    void finish(Bitmap bitmap) {
      synchronized (WAITING) {
        // Acts only while this fetch is still the registered entry for its key.
        if (WAITING.get(request.key) != this) return;
        if (bitmap != null) CACHE.put(request.key, bitmap);
        WAITING.remove(request.key);
      }
      // Preload fetches normally have no recipients, so nothing is posted for them.
      if (recipients.isEmpty()) return;
      MAIN.post(
          () -> {
            for (Recipient recipient : recipients) {
              ImageView view = recipient.view.get();
              // Callbacks run on the main thread and also receive a null bitmap, so callers can
              // react to failure.
              if (view != null) recipient.callback.accept(view, bitmap);
            }
          });
    }
  }
}
