/*
 * Exposes exactly one content path, "/launcher-update.apk", for the downloaded update file, and
 * only once `LauncherUpdates.ready` reports it complete. `openFile` hands out a read-only
 * descriptor and `query` answers the display-name and size columns an installer asks for. Every
 * write operation throws.
 */
package tv.selnofen.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

/** Serves the downloaded APK to Android's installer via a content URI. */
public class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private void check(Uri uri) throws FileNotFoundException {
        // Any other path, or an update that is not ready, is reported as a missing file.
        if (!"/launcher-update.apk".equals(uri.getPath()) || !LauncherUpdates.ready(getContext()))
            throw new FileNotFoundException();
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        check(uri);
        // Only plain read access is granted; "rw" or "w" requests fail as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(LauncherUpdates.apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Unknown or unready URIs answer with a null cursor instead of an exception.
        try { check(uri); } catch (FileNotFoundException e) { return null; }
        // No projection means both name and size are returned.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        // Requested columns other than name and size stay null in the single row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                row[i] = AppIdentity.standalone(getContext()) ? "Selnofen.apk" : "SelnofenTV-Launcher.apk";
            else if (OpenableColumns.SIZE.equals(projection[i]))
                row[i] = LauncherUpdates.apk(getContext()).length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
