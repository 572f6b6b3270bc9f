package dev.harbor.shell;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

/**
 * The shell around the app's code. This build is one apk whose code is its
 * own, never loaded from a staged bundle: it verifies and keeps bundles of
 * phone code, but runs the apk's.
 */
public final class Shell {
    private Shell() {}

    /** Harbor's release key; the same one Update checks manifests and the apk with. */
    private static final String KEY = "RWSaeVHfD2GBvTEgaNXQQs8eQR5rCD50vuckgoo79X6wqhOKXIpUVHNh";
    /** The release asset a bundle of phone code comes as. */
    private static final String CODE = "harbor-phone-code.zip";

    /** The application, kept from the first call that hands in a Context. */
    private static Context app;

    private static Context keep(Context c) {
        if (app == null) app = c.getApplicationContext();
        return c;
    }

    /** Whether the running code came from a staged bundle: never in this build. */
    public static boolean loads() { return false; }

    /** The running code's version: the apk's versionCode. */
    public static long code() {
        PackageInfo p = info();
        if (p == null) return 0;
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    /** The running code's version name, "x.y.z". */
    public static String name() {
        PackageInfo p = info();
        return p == null || p.versionName == null ? "" : p.versionName;
    }

    private static PackageInfo info() {
        if (app == null) return null;
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return keep(c).getSharedPreferences("shell", Context.MODE_PRIVATE);
    }

    private static File kept(Context c, long code) {
        return new File(new File(c.getFilesDir(), "shell"), "code-" + code + ".zip");
    }

    /** The code of the bundle stage() verified and kept, else 0. */
    public static long staged(Context c) {
        long code = prefs(c).getLong("staged", 0);
        return code > 0 && kept(c, code).isFile() ? code : 0;
    }

    /** When that bundle was staged (wall-clock ms), else 0. */
    public static long stagedAt(Context c) {
        return staged(c) > 0 ? prefs(c).getLong("staged_at", 0) : 0;
    }

    /** Whether this code failed to load; nothing loads bundles here, so none has. */
    public static boolean bad(Context c, long code) {
        keep(c);
        return false;
    }

    /**
     * Check a downloaded bundle against Harbor's key for this release, check that this shell can
     * use it, and keep a copy (the caller deletes the download) with its code and the time.
     */
    public static void stage(Context c, File bundle, String minisigText, String release)
            throws IOException, GeneralSecurityException, Boot.Unusable {
        byte[] bytes = Files.readAllBytes(bundle.toPath());
        Minisign.check(KEY, bytes, minisigText, release, CODE);
        long code = Boot.code(bytes);
        File to = kept(c, code), dir = to.getParentFile(), part = new File(dir, "code.part");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("can't make " + dir);
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(bytes);
            out.getFD().sync();
        }
        if (!part.renameTo(to)) throw new IOException("can't keep the app code");
        // Only the newest bundle is kept.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) if (!f.equals(to)) f.delete();
        prefs(c).edit().putLong("staged", code).putLong("staged_at", System.currentTimeMillis()).commit();
    }

    /**
     * End this process. now: open the first screen fresh, through Restart in its own process;
     * otherwise end quietly, and background work comes back through its scheduled job.
     */
    public static void restart(Context c, boolean now) {
        keep(c);
        if (now) {
            try {
                c.startActivity(new Intent(c, Restart.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .putExtra("pid", Process.myPid()));
                // Restart ends this process itself.
                return;
            } catch (RuntimeException ignored) {
                // No Restart: end here, the user opens the app again.
            }
        }
        Process.killProcess(Process.myPid());
    }

    /** Marks the running code healthy; the apk's own code needs no mark. */
    public static void ok() {}

    /** A replacement for an apk asset; bundles bring none here, so null. */
    public static InputStream asset(String path) throws IOException { return null; }

    /** A file copy of an asset that replaces the apk's; none here, so null. */
    public static File assetFile(Context c, String path) {
        keep(c);
        return null;
    }
}
