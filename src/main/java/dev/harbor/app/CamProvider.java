/*
 * Serves files from three folders of this app's storage to other apps through content Uris, where
 * the first path segment picks the folder and the rest is the file's path inside it. Uris are
 * built by uri() and resolved back to files by file(), and openFile and query both go through that
 * check. The "received" folder lives in internal files while "shots" and "copied" live in cache.
 * Inserts, deletes and updates change nothing.
 */
package dev.harbor.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/** This app's own files as content Uris: the camera's shots, copied images (Copied) and, below
 *  Android 10, files received from PCs. Uris are content://dev.harbor.app.cam/<dir>/<path>. */
public class CamProvider extends ContentProvider {
    static final String AUTHORITY = "dev.harbor.app.cam";

    /** A fresh, empty slot for the camera app to write a photo into. */
    static Uri newShot(Activity a) {
        // The folder is made now, so that a camera app opening the Uri for writing can create the
        // file in it.
        dir(a, "shots");
        return uri("shots", "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /** Where files received from PCs are saved below Android 10. */
    static File received(Context c) { return dir(c, "received"); }

    static Uri receivedUri(File f) { return uri("received", f.getName()); }

    static Uri uri(String dir, String path) {
        // Uri.encode keeps "/" unescaped, so a nested path such as "a/b.jpg" becomes two path
        // segments rather than one escaped segment.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(dir).appendEncodedPath(Uri.encode(path, "/")).build();
    }

    /** shots and copied are cache; received files are kept. */
    static File dir(Context c, String name) {
        // Each call creates the folder if needed, so callers can write into it straight away.
        File d = new File("received".equals(name) ? c.getFilesDir() : c.getCacheDir(), name);
        d.mkdirs();
        return d;
    }

    private File file(Uri u) throws FileNotFoundException {
        String dir = u.getPathSegments().isEmpty() ? "" : u.getPathSegments().get(0);
        if (!dir.equals("shots") && !dir.equals("copied") && !dir.equals("received"))
            throw new FileNotFoundException(u.toString());
        // Removes the leading "/" and folder name along with the slash after it:
        // "/shots/IMG_1.jpg" gives "shots".length() + 2 = 7, leaving "IMG_1.jpg". Any other first
        // segment is rejected above.
        return new File(dir(getContext(), dir), u.getPath().substring(dir.length() + 2));
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
        File f;
        try { f = file(u); } catch (FileNotFoundException e) { return null; }
        // When no projection is asked for, the name and size columns are returned; any column
        // besides those two gets null.
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(cols[i]) ? f.getName()
                    : OpenableColumns.SIZE.equals(cols[i]) ? (Object) f.length() : null;
        MatrixCursor c = new MatrixCursor(cols, 1);
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri u) {
        // Guessed from the file name's extension, falling back to generic binary.
        String t = URLConnection.guessContentTypeFromName(u.getLastPathSegment());
        return t != null ? t : "application/octet-stream";
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }

    @Override public int delete(Uri u, String s, String[] a) { return 0; }

    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
