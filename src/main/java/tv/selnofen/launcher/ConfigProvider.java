/*
 * Exposes the launcher's config directory through a ContentProvider: openFile and delete first
 * check the calling uid, then file maps the URI's last path segment to a file there once
 * TvConfig.allowedName accepts it. Insert, query, getType and update return null or 0 and touch
 * nothing.
 */
package tv.selnofen.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the ADB shell push and delete the launcher's config files.
 */
public class ConfigProvider extends ContentProvider {
  /**
   * The uid Android assigns to the ADB shell.
   */
  private static final int SHELL_UID = 2000;

  /** Only the ADB shell, root and this app itself may open or delete config files. */
  private static void checkCaller() {
    int caller = Binder.getCallingUid();
    if (caller == SHELL_UID || caller == 0 || caller == android.os.Process.myUid()) return;
    throw new SecurityException("only the ADB shell can push files");
  }

  @Override public boolean onCreate() { return true; }

  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    if (name == null || !TvConfig.allowedName(name)) {
      throw new FileNotFoundException("not a config file: " + name);
    }
    File directory = TvConfig.dir(getContext());
    // Creates the directory on each lookup so a first write has somewhere to land.
    directory.mkdirs();
    return new File(directory, name);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    checkCaller();
    // Any mode containing "w" opens write-only, creating and truncating; every other mode opens
    // read-only.
    int bits = mode.contains("w")
      ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
        | ParcelFileDescriptor.MODE_TRUNCATE
      : ParcelFileDescriptor.MODE_READ_ONLY;
    return ParcelFileDescriptor.open(file(uri), bits);
  }

  @Override public String getType(Uri uri) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) {
    checkCaller();
    // Returns 1 when a file was removed, 0 when it was absent, not deleted or the name was
    // rejected.
    try { return file(uri).delete() ? 1 : 0; } catch (FileNotFoundException none) { return 0; }
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public Cursor query(
      Uri uri, String[] projection, String selection, String[] args, String sort) {
    return null;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
