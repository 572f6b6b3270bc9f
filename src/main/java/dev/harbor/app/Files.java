package dev.harbor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offered files: one card per file, with a download button that shows
 *  progress, and opening of the saved copy once it is done. */
final class Files {

    /**
     * Download state per hub and URL for the life of the process; got() guards it with a lock.
     */
    private static final Map<String, Got> all = new HashMap<>();

    /** One card per offered file, or null when there are none. */
    static View list(Activity a, Hub hub, JSONArray files) {
        if (files == null || files.length() == 0) return null;
        LinearLayout col = Ui.col(a);
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            // Entries without a URL cannot be downloaded and get no card.
            if (f == null || f.optString("url").isEmpty()) continue;
            col.addView(card(a, hub, f), Ui.margins(Ui.fill(),
                    0, col.getChildCount() == 0 ? 0 : 8, 0, 0));
        }
        // Null also when every entry was skipped.
        return col.getChildCount() == 0 ? null : col;
    }

    private static View card(Activity a, Hub hub, JSONObject f) {
        String name = Inbox.safeName(f.optString("name", "file"));
        String url = f.optString("url");
        /* Hub plus URL: offers from different hubs keep separate download
         * state. */
        String key = hub.id + "|" + url;
        Got got = got(a, key);

        LinearLayout row = Ui.row(a);
        row.setBackground(Ui.round(Ui.CARD, Ui.LINE, 12));
        row.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));

        // Icon tile: the offer's glyph, or a default one when it names none.
        FrameLayout swatch = new FrameLayout(a);
        swatch.setBackground(Ui.round(Ui.G100, 0, 8));
        String glyph = f.optString("glyph");
        swatch.addView(Ui.icon(a, glyph.isEmpty() ? Ui.I_FILE : glyph, 20, Ui.FG),
                new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        row.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(40), Ui.dp(40)));

        LinearLayout text = Ui.col(a);
        TextView title = Ui.bold(a, name, 15, Ui.FG);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        text.addView(title, Ui.fill());

        String meta = f.optString("meta");
        TextView sub = Ui.text(a, meta, 13, Ui.G700);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(sub, Ui.margins(Ui.fill(), 0, 2, 0, 0));

        // The bar is always in the column; "GONE" keeps it out of the way meanwhile.
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(Ui.FG));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.G300));
        text.addView(bar, Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(4)),
                0, 6, 0, 0));
        LinearLayout.LayoutParams main = Ui.weight();
        main.setMargins(Ui.dp(12), 0, Ui.dp(8), 0);
        row.addView(text, main);

        TextView action = Ui.rowButton(a, "Download", false, null);
        action.setBackground(Ui.press(0, Ui.LINE, 18));
        row.addView(action, Ui.wrap());

        boolean apk = FileText.isApk(name);
        Runnable paint = () -> {
            // Busy wins over error, and error wins over saved, so a failed retry shows its message
            // even if an older copy exists.
            boolean busy = got.running;
            bar.setVisibility(busy ? View.VISIBLE : View.GONE);
            // Until the length is known the bar is indeterminate.
            if (busy) {
                bar.setIndeterminate(got.total <= 0);
                // Scaled to the bar's max of 1000 in long before the cast; 3,000,000 of 12,000,000
                // bytes gives 250.
                if (got.total > 0) bar.setProgress((int) (got.done * 1000 / got.total));
                sub.setText(FileText.progress(got.done, got.total));
                sub.setTextColor(Ui.G700);
            } else if (got.error != null) {
                sub.setText("Couldn't download: " + got.error);
                sub.setTextColor(Ui.RED);
            } else if (got.saved != null) {
                sub.setText(meta.isEmpty() ? "In Download/Harbor" : meta + " · In Download/Harbor");
                sub.setTextColor(Ui.G700);
            } else {
                sub.setText(meta);
                sub.setTextColor(Ui.G700);
            }
            action.setText(busy ? "Cancel" : got.saved != null ? (apk ? "Install" : "Open")
                    : got.error != null ? "Retry" : "Download");
        };
        // Only one paint is kept per Got, so only the card built most recently follows the
        // download.
        got.shown = paint;
        paint.run();

        action.setOnClickListener(v -> {
            if (got.running) {                  // progress button as a cancel button
                got.running = false;
            } else if (got.saved != null) {
                open(a, got, key, name, apk);
            } else {
                start(a, hub, url, name, key, got);
            }
        });
        row.setContentDescription(name + ", " + meta);
        return row;
    }

    private static void changed(Got g) {
        Runnable p = g.shown;
        // The paint touches views, so it is posted to the main thread; changed() is called from
        // the worker.
        if (p != null) Ui.main.post(p);
    }

    private static void start(Activity a, Hub hub, String url, String name,
                              String key, Got g) {
        Context ctx = a.getApplicationContext();
        // Set before the worker starts so the card shows Cancel at once and a second tap cannot
        // start another download.
        // Each start takes its own number, so a cancelled worker still blocked in a read finds it
        // changed when it wakes and stops, even though a later tap set running again.
        int run = ++g.run;
        g.running = true; g.error = null; g.done = 0; changed(g);
        Ui.pool.execute(() -> {
            File part = new File(ctx.getCacheDir(),
                    "file-" + Integer.toHexString(key.hashCode()) + "-" + run + ".part");
            try {
                fetch(hub, url, part, g, run);
                if (!g.on(run)) {                   // cancelled: the next tap downloads again
                    changed(g);
                    return;
                }
                Uri uri = Inbox.save(ctx, part, name, Inbox.mime(name, false), false);
                g.saved = uri;
                // Kept in preferences so the saved state outlives the process; got() reads it
                // back.
                ctx.getSharedPreferences("files", 0).edit().putString(key, uri.toString()).apply();
                g.running = false; changed(g);
                // The toast and the installer must start on the main thread.
                Ui.main.post(() -> {
                    Ui.toast(ctx, name + " saved to Download/Harbor");
                    if (FileText.isApk(name)) open(a, g, key, name, true);    // straight to the installer
                });
            } catch (Exception e) {
                if (g.run != run) return;       // a later start owns the card now
                /* The hub's refusals and broken transfers carry their own
                 * message; anything else gets Hub's explanation. */
                g.error = e instanceof Hub.ApiError || e instanceof IOException
                        ? String.valueOf(e.getMessage()) : Hub.why(e);
                g.running = false; changed(g);
            } finally {
                part.delete();
            }
        });
    }

    private static final int TIMEOUT = 30_000;
    private static final int RETRIES = 5;

    /** Download {@code url} into {@code part}, resuming wherever a previous
     *  try left off with a Range request. */
    private static void fetch(Hub hub, String url, File part, Got g, int run) throws IOException {
        byte[] chunk = new byte[65536];
        int tries = 0;
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.setLength(0);
            long at = 0;
            // Runs until a complete body is written or the flag drops; a tap on Cancel only clears
            // g.running, and this loop and the read loop below notice it at the next chunk, as
            // they notice a later start's run.
            while (g.on(run)) {
                Net.Http http = null;
                try {
                    http = hub.open("GET", url, TIMEOUT);
                    http.header("Range", "bytes=" + at + "-");
                    int code = http.code();
                    // 416 means the range starts at or past the end. It counts as done only when
                    // the known total equals what is already written; otherwise it falls to the
                    // refusal below.
                    if (code == 416 && g.total == at) break;    // already complete
                    if (code != 200 && code != 206)
                        throw new Hub.ApiError(code, code == 404
                                ? "it's gone, or the PC that has it is off"
                                : "the PC answered " + code);
                    // A 200 carries the whole body from byte 0, so bytes kept from an earlier try
                    // are dropped instead of being written twice.
                    if (code == 200) { at = 0; out.setLength(0); }  // no Range support: start over
                    // For 206 the full length comes from the response's range, because the body
                    // length then counts only the remaining part.
                    long want = code == 206 ? Blocks.total(http.range()) : http.length();
                    // An unknown length (0 or less) keeps the previous total, so the bar stays
                    // determinate once a length has been seen.
                    if (want > 0) g.total = want;
                    out.seek(at);
                    InputStream in = http.in();
                    long before = at;
                    int n;
                    while (g.on(run) && (n = in.read(chunk)) > 0) {
                        out.write(chunk, 0, n);
                        at += n;
                        g.done = at;
                        long now = System.currentTimeMillis();
                        // Repaints at most about every 100 ms. Only the download thread touches
                        // posted, so it needs no volatile.
                        if (now - g.posted > 100) { g.posted = now; changed(g); }
                    }
                    if (g.total > 0 && at >= g.total) break;
                    if (g.total <= 0 && code == 200) break;     // complete: length unknown
                    // A try that made no progress counts against the retries.
                    if (at == before) throw new IOException("the PC stopped sending it");
                    tries = 0;                                  // progress made: resume at once
                } catch (Hub.ApiError refused) {                // the hub's answer is final
                    throw refused;
                } catch (IOException dropped) {       // the socket broke: try again from "at"
                    // Five failures in a row give up. Between them it waits 500, 1000, 1500 and
                    // 2000 ms, about 5 s in all.
                    if (++tries >= RETRIES) throw dropped;
                    try { Thread.sleep(500L * tries); }
                    catch (InterruptedException e) { throw dropped; }   // cancelled meanwhile
                } finally {
                    if (http != null) http.close();
                }
            }
            // A cancel ends without error. A known length that was not reached is reported as cut
            // short.
            if (g.on(run) && g.total > 0 && at != g.total) throw new IOException("cut short");
        }
    }

    /** Open a saved file, or say why the phone refuses. */
    static void open(Activity a, Got g, String key, String name, boolean install) {
        Uri uri = g.saved;
        if (uri == null) return;
        /* The saved copy may have been deleted since: forget it and say so
         * instead of tapping into nothing. */
        if (!exists(a, uri)) {
            g.saved = null;
            a.getSharedPreferences("files", 0).edit().remove(key).apply();
            changed(g);
            Ui.toast(a, name + " is no longer in Downloads: download it again");
            return;
        }
        if (!install) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, Inbox.mime(name, false))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                return;
            } catch (ActivityNotFoundException none) { /* fall through to sharing */ }
        } else {
            // Without the permission, the user is sent to this app's settings page and taps
            // Install again afterwards.
            if (!a.getPackageManager().canRequestPackageInstalls()) {
                Ui.toast(a, "Allow Harbor to install apps, then tap Install again");
                try {
                    a.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + a.getPackageName())));
                } catch (ActivityNotFoundException ignored) { /* nothing answers: the toast says it */ }
                return;
            }
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                return;
            } catch (ActivityNotFoundException none) { /* fall through to sharing */ }
        }
        // Reached when no app views the file: offer it to any app that accepts it instead.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType(Inbox.mime(name, false))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { a.startActivity(Intent.createChooser(share, name)); }
        catch (ActivityNotFoundException none) {
            Ui.toast(a, "No app on this phone opens " + name);
        }
    }

    /** Does the saved file still exist? */
    private static boolean exists(Context c, Uri uri) {
        // Before API 29 a file: URI is checked on disk. Otherwise opening a descriptor proves the
        // file exists, and any failure counts as gone.
        if (Build.VERSION.SDK_INT < 29 && "file".equals(uri.getScheme()))
            return new File(String.valueOf(uri.getPath())).exists();
        try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(uri, "r")) {
            return pfd != null;
        } catch (Exception gone) {
            return false;
        }
    }

    private static Got got(Context ctx, String key) {
        synchronized (all) {
            Got g = all.get(key);
            if (g == null) {
                g = new Got();
                String saved = ctx.getSharedPreferences("files", 0).getString(key, null);
                if (saved != null) g.saved = Uri.parse(saved);
                all.put(key, g);
            }
            return g;
        }
    }

    /** One offer's download state, shared by every card for the same key. */
    static final class Got {
        volatile boolean running;
        /** Counts starts; a worker whose start is no longer the last stops. Set on the main thread. */
        volatile int run;
        volatile long done;
        /**
         * -1 stands for a length not known yet.
         */
        volatile long total = -1;
        volatile String error;
        volatile Uri saved;
        volatile Runnable shown;
        long posted;

        /** Whether the download that took this run number is still wanted. */
        boolean on(int run) { return running && this.run == run; }
    }
}
