/*
 * Caches JPEG preview frames on disk for one account and video, and loads back the frame nearest a
 * seek position. save and show both run on one background thread, so writes, pruning and reads
 * happen in the order they were submitted. A shared generation counter lets show, clearPreview and
 * close make earlier work stale. save stores each frame in a ten-second bucket, keeps the newest
 * 120 files for this video and then trims all videos to a size cap. show picks the closest bucket
 * within 15 seconds and hands it to the main handler only if no newer request has arrived.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

final class PlayerFrameCache {
    /**
     * The single thread puts all file access in one sequence, so a save never overlaps a read or
     * prune of the same directory.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * show, clearPreview and close bump this counter; tasks and callbacks compare it with the
     * value they captured to tell they were superseded.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final File directory;
    private final Handler main;

    PlayerFrameCache(Context context, AccountState account, String video, Handler main) {
        // There is one subdirectory per account and video, named by the hashed key, under a shared
        // parent that trim walks.
        directory = new File(new File(context.getCacheDir(), "player-frames"),
                PlayerSegmentStore.key(account, video));
        this.main = main;
    }

    void save(long position, Bitmap source) {
        // The counter is captured on the caller's thread, so a show or clearPreview issued before
        // the task runs cancels this write.
        int requested = generation.get();
        io.execute(() -> {
            try {
                if (requested != generation.get()) return;
                directory.mkdirs();
                // The position is rounded down to a 10-second bucket: 23,456 ms becomes 20000.jpg,
                // so a later frame in the same bucket overwrites it.
                long bucket = position / 10_000L * 10_000L;
                File output = new File(directory, bucket + ".jpg");
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    source.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                }
                File[] frames = directory.listFiles((dir, name) -> name.matches("[0-9]+\\.jpg"));
                if (frames != null && frames.length > 120) {
                    // Files are sorted oldest first by modification time; with 125 files the first
                    // 5 are deleted.
                    Arrays.sort(frames, Comparator.comparingLong(File::lastModified));
                    for (int i = 0; i < frames.length - 120; i++) frames[i].delete();
                }
                // This runs after the per-video limit, so the cross-video cap counts the already
                // reduced set.
                trim(directory.getParentFile());
            } catch (Exception ignored) {
            } finally {
                // The bitmap is recycled even when the save is skipped or fails, so the caller
                // hands over ownership and must not use it afterwards.
                source.recycle();
            }
        });
    }

    void show(long position, Consumer<Bitmap> consumer) {
        // Incrementing here makes any queued save and any earlier show stale.
        int requested = generation.incrementAndGet();
        io.execute(() -> {
            Bitmap bitmap = null;
            try {
                File[] frames = directory.listFiles((dir, name) -> name.matches("[0-9]+\\.jpg"));
                File nearest = null;
                // The search starts just above the 15-second window, so only a frame inside it can
                // be chosen. For position 42,000 with files 30000 and 50000, the offsets are
                // 12,000 and 8,000, so 50000 wins.
                long distance = 15_001;
                if (frames != null) for (File candidate : frames) {
                    long offset = Math.abs(Long.parseLong(candidate.getName()
                            .replace(".jpg", "")) - position);
                    if (offset < distance) {
                        nearest = candidate;
                        distance = offset;
                    }
                }
                if (nearest != null && distance <= 15_000) {
                    bitmap = BitmapFactory.decodeFile(nearest.getAbsolutePath());
                }
            } catch (Exception ignored) {}
            Bitmap preview = bitmap;
            // A stale result is recycled instead of delivered, and the consumer receives null when
            // no frame was close enough or decoding failed.
            main.post(() -> {
                if (requested == generation.get()) consumer.accept(preview);
                else if (preview != null) preview.recycle();
            });
        });
    }

    /**
     * Makes queued saves and any undelivered preview stale without touching the files.
     */
    void clearPreview() { generation.incrementAndGet(); }

    void close() {
        generation.incrementAndGet();
        // The counter is bumped first, so queued saves skip and queued previews are recycled;
        // shutdown still lets already queued tasks run.
        io.shutdown();
    }

    // Deletes the oldest frames of all videos until the whole cache fits the size cap.
    private static void trim(File videos) {
        // The cap is 24 MiB across every video directory under the parent.
        final long maximum = 24L * 1024L * 1024L;
        List<File> frames = new ArrayList<>();
        long total = 0;
        File[] directories = videos.listFiles();
        if (directories != null) for (File directory : directories) {
            File[] files = directory.listFiles((dir, name) -> name.matches("[0-9]+\\.jpg"));
            if (files != null) for (File file : files) {
                frames.add(file);
                total += file.length();
            }
        }
        frames.sort(Comparator.comparingLong(File::lastModified));
        for (File frame : frames) {
            // Stops as soon as the total fits; a frame that fails to delete leaves the total
            // unchanged, and the loop moves on.
            if (total <= maximum) return;
            long size = frame.length();
            if (frame.delete()) total -= size;
        }
    }
}
