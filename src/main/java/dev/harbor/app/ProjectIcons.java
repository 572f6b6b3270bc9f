package dev.harbor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.LruCache;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Project avatars as PNGs fetched from the hub (POST /v1/projects/icon), cached in memory and on
 *  disk keyed by icon id; failed fetches are not retried for RETRY_MS. */
final class ProjectIcons {
    /**
     * sizeOf is not overridden, so the limit counts entries: at most 64 bitmaps.
     */
    private static final LruCache<String, Bitmap> mem = new LruCache<>(64);
    /**
     * Pool threads share this map, so every access is synchronized on it.
     */
    private static final Map<String, Long> failed = new HashMap<>();
    private static final long RETRY_MS = 300_000;
    private static final int KEEP_FILES = 200;

    private ProjectIcons() {}

    /** Set `view`'s icon to the project's PNG when one exists: text cleared; the tag guards against
     *  a recycled view getting a stale icon (the load is async). */
    static void into(TextView view, Hub hub, String project, String icon) {
        // The tag is set before any async work, and before the return for no icon, so that the
        // check on the main thread can detect a view rebound to another icon or to none.
        view.setTag(icon);
        if (icon == null || icon.isEmpty() || hub == null) return;
        Bitmap cached = mem.get(icon);
        if (cached != null) { set(view, cached); return; }
        final Context app = view.getContext().getApplicationContext();
        Ui.pool.execute(() -> {
            Bitmap loaded = load(app, hub, project, icon);
            if (loaded == null) return;
            view.post(() -> { if (icon.equals(view.getTag())) set(view, loaded); });
        });
    }

    private static void set(TextView view, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        drawable.setFilterBitmap(true);
        view.setBackground(drawable);
        view.setText("");
    }

    private static Bitmap load(Context app, Hub hub, String project, String icon) {
        // Checked again because another pool task may have loaded this icon since the caller
        // looked.
        Bitmap memory = mem.get(icon);
        if (memory != null) return memory;
        File dir = new File(app.getCacheDir(), "project-icons");
        // Only lowercase hex characters are kept, so "Ab-12f" is stored as "b12f.png". Ids
        // differing only in other characters share one file.
        File file = new File(dir, icon.replaceAll("[^0-9a-f]", "") + ".png");
        if (file.isFile()) {
            Bitmap disk = BitmapFactory.decodeFile(file.getPath());
            // An undecodable file falls through to a network fetch.
            if (disk != null) { mem.put(icon, disk); return disk; }
        }
        synchronized (failed) {
            Long at = failed.get(icon);
            // RETRY_MS is 300000 ms, so a failed icon is skipped for five minutes.
            if (at != null && System.currentTimeMillis() - at < RETRY_MS) return null;
        }
        byte[] bytes = null;
        try {
            // A network, JSON or base64 error leaves bytes null. A missing "png" decodes to an
            // empty array. Both count as failures below.
            bytes = Base64.decode(hub.call("POST", "/v1/projects/icon",
                    new JSONObject().put("project", project)).optString("png", ""), Base64.DEFAULT);
        } catch (Exception ignored) {}
        Bitmap decoded = (bytes == null || bytes.length == 0)
                ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (decoded == null) {
            synchronized (failed) { failed.put(icon, System.currentTimeMillis()); }
            return null;
        }
        mem.put(icon, decoded);
        // The bitmap is already cached in memory, so disk problems only cost a refetch after
        // process restart.
        if (dir.isDirectory() || dir.mkdirs()) {
            // Writing to .tmp and renaming means a partly written file never appears under the
            // final name. If the write fails, the rename fails too and nothing is left behind.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(bytes); }
            catch (IOException ignored) { tmp.delete(); }
            if (!tmp.renameTo(file)) tmp.delete();
            prune(dir);
        }
        return decoded;
    }

    /** Bound the disk cache to the newest KEEP_FILES icons. */
    private static void prune(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, and pruning is then skipped.
        if (files == null || files.length <= KEEP_FILES) return;
        // Oldest first by modification time, so with 205 files the 5 oldest are deleted. Leftover
        // .tmp files are counted and deleted the same way.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - KEEP_FILES; i++) files[i].delete();
    }
}
