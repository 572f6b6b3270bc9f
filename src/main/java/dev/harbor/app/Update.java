/*
 * Finds out whether a newer Harbor release exists, downloads and signature-checks either a new apk
 * or a phone-code bundle from it, and installs it, either when the user asks or unasked when
 * nobody is using the phone. A check reads the latest release's tag from a redirect, then reads
 * its signed manifest and turns it into an Offer; pick then sets the shared best* fields, which
 * fetch, stage, prompt and rounds all read. Rounds run on the single worker thread or the news
 * loop, one at a time. Apks install only through commit, whose result comes back as a broadcast to
 * onReceive. Prefs keep copies of the offer, of failures, of what was offered and of what to
 * reopen, so this state survives restarts.
 */
package dev.harbor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import dev.harbor.shell.Boot;
import dev.harbor.shell.Minisign;
import dev.harbor.shell.Shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check-and-install for Harbor's own updates: either a new APK, or new phone code
 * staged for the shell to load. What the latest release offers is remembered in prefs,
 * found by reading GitHub's /latest redirect and the release's signed manifest.
 */
public class Update extends BroadcastReceiver {
    /** Everything a manifest in a release advertises, already normalized. */
    static final class Offer {
        /**
         * Codes of the apk and of the phone code. 0 means that side is absent, and known() also
         * sets a side to 0 when its release name is missing.
         */
        long apkCode, code;
        /**
         * Both go to Quiet.route with the codes. minShell is Integer.MAX_VALUE when the manifest
         * names none.
         */
        int apkShell, minShell;
        /**
         * Release names without a leading "v", used to build download paths. They are empty
         * strings rather than null, so prefs writes and string concatenation need no null checks.
         */
        String apkRelease = "", codeRelease = "";
    }

    /** A download that isn't Harbor's, or can't be used. */
    static final class Bad extends IOException {
        /**
         * Kept apart from other IOExceptions: rounds record it as a failure for the code, while
         * plain network errors are only logged.
         */
        Bad(String m) { super(m); }
    }

    /** Thrown when an automatic install finds Harbor on screen. */
    static final class Away extends IOException {
        /**
         * Lets commit stop an unasked install after the copy. roundOnce swallows it, so no failure
         * is recorded and a later round retries.
         */
        Away() { super("Harbor is on screen"); }
    }

    /** Progress for the download sheet. */
    interface Progress { void at(long done, long total); }

    /**
     * Base of every redirect, manifest and asset URL built in this class, unless the setting
     * release_repo names another (repo()).
     */
    static final String REPO = "https://github.com/example-dev/harbor";
    /**
     * Name of the signed JSON manifest in each release. It is limited to 1 << 20 bytes when
     * downloaded.
     */
    static final String MANIFEST = "harbor-app.json";
    /** The phone-side code bundle, signed with the same key as the apk. */
    static final String CODE = "harbor-phone-code.zip";
    /**
     * Asset fetched for apk updates; its signature is this name plus ".minisig".
     */
    static final String APK = "harbor-android.apk";
    /** How long one wait on the release news service lasts, in seconds. */
    static final int HOLD_S = 240;
    /** How long a non-manual check trusts the last answer. */
    static final long GAP = 5 * 60 * 1000;
    static final String TAG = "harbor-update";

    /**
     * Serializes look(), so two checks never read and rewrite the prefs copy of the offer at the
     * same time.
     */
    private static final Object looking = new Object();
    /**
     * Shared by stage and fetch, so only one download works in the update directory at a time.
     * Each download begins by deleting what is already there.
     */
    private static final Object fetching = new Object();
    /**
     * Wall-clock time of the last networked check. It is set before the request, so a check that
     * fails also holds off non-manual checks for GAP.
     */
    private static volatile long checked;

    /** The best update known: its code, release and kind ({@link Quiet#route}'s verdicts). */
    static volatile long bestCode;
    /**
     * Release name of the best update, or null when there is none. fetch and stage read it
     * together with bestKind to build download paths.
     */
    static volatile String bestRelease;
    /**
     * Starts as APK until the first pick. code() calls known() first, so this default is
     * replaced once an offer is known.
     */
    static volatile int bestKind = Quiet.APK;
    /**
     * In-memory copy of the last offer. It is null until a check runs or known() rebuilds it from
     * prefs.
     */
    private static volatile Offer offer;
    /**
     * True from just before an install session is committed until onReceive gets its status or the
     * commit throws. Rounds, prompt, install and commit all back off while it is set.
     */
    static volatile boolean busy;
    /** Run on the main thread when an install fails. */
    static volatile Runnable changed;
    /**
     * One thread, so catch-ups and rounds started from the screen run one after another, off the
     * main thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Set while the news loop is running. */
    private static final AtomicBoolean holding = new AtomicBoolean();
    /** One round at a time; a round asked for meanwhile runs again afterwards. */
    private static final AtomicBoolean rounding = new AtomicBoolean();
    /**
     * Set when a round is asked for while another one runs. The running round sees it and loops
     * once more instead of dropping the request.
     */
    private static volatile boolean again;
    /** When the screen last asked for a catch-up. */
    private static volatile long openedAt;

    /** The release repository: prefs key release_repo, REPO by default. */
    static String repo() { return Ui.prefs(Ui.app).getString("release_repo", REPO); }

    /** The version GitHub names as the latest release, from its redirect. */
    static String latestTag() throws IOException {
        // The request is a HEAD and does not follow redirects, so the tag can be read from the
        // Location header without fetching the release page.
        HttpURLConnection c = (HttpURLConnection) new URL(repo() + "/releases/latest").openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(15_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("User-Agent", "harbor-android");
            int code = c.getResponseCode();
            // Only a 3xx answer carries the Location header to read; a 200 or an error leaves no
            // tag.
            if (code < 300 || code >= 400)
                throw new IOException("GitHub answered HTTP " + code);
            return tagFrom(c.getHeaderField("Location"));
        } finally {
            c.disconnect();
        }
    }

    /** "0.14.3" from ".../releases/tag/v0.14.3"; null unless it looks like a version */
    static String tagFrom(String location) {
        if (location == null) return null;
        // The last "/tag/" is used, so only the final segment of the path becomes the tag.
        int i = location.lastIndexOf("/tag/");
        if (i < 0) return null;
        String t = location.substring(i + 5).trim();
        // Example: ".../tag/v0.14.3" gives "v0.14.3", then "0.14.3". "0.14" or "0.14.3-rc1" fail
        // the three-number match and give null.
        if (t.startsWith("v")) t = t.substring(1);
        if (!t.matches("\\d+\\.\\d+\\.\\d+")) return null;
        return t;
    }

    /**
     * Builds an Offer from the verified manifest. release is the fallback for each side's release
     * name, and any leading "v" is stripped so names match tags. A missing "apk" or "phone" object
     * leaves that side at 0.
     */
    static Offer offerFrom(JSONObject m, String release) {
        Offer o = new Offer();
        JSONObject a = m.optJSONObject("apk");
        JSONObject c = m.optJSONObject("phone");
        if (a != null) {
            o.apkCode = a.optLong("code");
            o.apkRelease = a.optString("release", release).replaceFirst("^v", "");
            o.apkShell = a.optInt("shell");
        }
        if (c != null) {
            o.code = c.optLong("code");
            o.codeRelease = c.optString("release", release).replaceFirst("^v", "");
            // No minShell means no shell is known to load it
            o.minShell = c.optInt("minShell", Integer.MAX_VALUE);
        }
        return o;
    }

    /** Decides which side of an offer is best and records it in the best* fields. */
    private static long pick(Context ctx, Offer o) {
        // Quiet.route gets the installed code, the shell's load level and both sides of the offer.
        // Its answer is read as CODE for phone code, APK for the apk and anything else for neither.
        long myCode = Settings.myCode(ctx);
        int route = Quiet.route(myCode, Boot.LEVEL, Shell.loads(),
                o.apkCode, o.apkShell, o.code, o.minShell);
        // Phone code that recently failed to load is not offered again
        if (route == Quiet.CODE && Shell.bad(ctx, o.code)) route = Quiet.NONE;
        if (route == Quiet.CODE) {
            bestRelease = o.codeRelease; bestKind = Quiet.CODE; bestCode = o.code;
        } else if (route == Quiet.APK) {
            bestRelease = o.apkRelease; bestKind = Quiet.APK; bestCode = o.apkCode;
        } else {
            // When there is nothing to install, bestCode becomes the installed code, so callers
            // comparing it with Settings.myCode see nothing newer.
            bestRelease = null; bestKind = Quiet.NONE; bestCode = myCode;
        }
        return bestCode;
    }

    static long check(Context ctx, boolean manual) throws IOException {
        // When Rig is on, it answers checks in place of GitHub.
        if (Rig.on()) return Rig.update(ctx, manual);
        return look(ctx, manual);
    }

    static long look(Context ctx, boolean manual) throws IOException {
        synchronized (looking) {
            return lookNow(ctx, manual);
        }
    }

    private static long lookNow(Context ctx, boolean manual) throws IOException {
        // Non-manual checks within GAP (5 minutes) answer from what is already known, without the
        // network.
        if (!manual && System.currentTimeMillis() - checked < GAP) return known(ctx);
        checked = System.currentTimeMillis();
        SharedPreferences sp = Ui.prefs(ctx);
        String tag = latestTag();
        if (tag == null) throw new IOException("GitHub didn't name a latest release");
        // Same tag as last time with a complete prefs copy means the manifest need not be
        // downloaded again. known_min_shell is written together with the other known_* keys, and
        // known() > 0 requires a usable side.
        if (tag.equals(sp.getString("gh_tag", ""))
                && sp.contains("known_min_shell") && known(ctx) > 0)
            return bestCode;

        byte[] man = get(repo() + "/releases/download/v" + tag + "/" + MANIFEST, 1 << 20);
        // The signature is fetched only when a manifest exists. If either is missing (a 404 from
        // get), the old answer is kept instead of failing.
        byte[] sig = man == null ? null : get(repo() + "/releases/download/v" + tag + "/" + MANIFEST + ".minisig", 4096);
        if (man == null || sig == null)
            return known(ctx);
        // The manifest is checked against Harbor's public key before any field is read
        Offer o;
        try {
            Minisign.check("RWSaeVHfD2GBvTEgaNXQQs8eQR5rCD50vuckgoo79X6wqhOKXIpUVHNh", man,
                new String(sig, StandardCharsets.UTF_8), tag, MANIFEST);
            // The tag also serves as each side's fallback release name.
            o = offerFrom(new JSONObject(new String(man, StandardCharsets.UTF_8)), tag);
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException("the latest release's " + MANIFEST + ": " + e.getMessage());
        }
        // A manifest offering neither side leaves the old offer and prefs untouched.
        if (o.apkCode <= 0 && o.code <= 0) return known(ctx);
        offer = o;
        // Copied to prefs so known() can rebuild the offer after a restart without the network.
        sp.edit()
          .putString("gh_tag", tag)
          .putLong("known_code", o.apkCode)
          .putString("known_release", o.apkRelease)
          .putInt("known_shell", o.apkShell)
          .putLong("known_phone", o.code)
          .putString("known_phone_release", o.codeRelease)
          .putInt("known_min_shell", o.minShell)
          .apply();
        return pick(ctx, o);
    }

    /** The best known code, from the last offer or its prefs mirror, without the network. */
    static long known(Context ctx) {
        if (Rig.on()) {
            // Under Rig the best* fields come from Rig, and they are refreshed only while bestCode
            // is not positive.
            if (bestCode <= 0) Rig.update(ctx);
            return bestCode;
        }
        // The in-memory offer is used first. Otherwise one is rebuilt from the prefs copy and
        // cached in offer.
        Offer o = offer;
        if (o == null) {
            SharedPreferences sp = Ui.prefs(ctx);
            o = new Offer();
            o.apkCode = sp.getLong("known_code", 0);
            o.apkRelease = sp.getString("known_release", "");
            o.apkShell = sp.getInt("known_shell", 0);
            o.code = sp.getLong("known_phone", 0);
            o.codeRelease = sp.getString("known_phone_release", "");
            o.minShell = sp.getInt("known_min_shell", Integer.MAX_VALUE);
            // A code without its release name can't be fetched
            if (o.apkRelease.isEmpty()) o.apkCode = 0;
            if (o.codeRelease.isEmpty()) o.code = 0;
            // With neither side usable, nothing is cached and the previous bestCode stands, which
            // is still 0 if nothing was ever picked.
            if (o.apkCode <= 0 && o.code <= 0) return bestCode;
            offer = o;
        }
        // Picking again on every call lets the result follow the installed code, the shell and the
        // failed-code records without a new check.
        return pick(ctx, o);
    }

    /**
     * Downloads a small file whole. A 404 returns null, so callers can treat a missing asset
     * differently from an error.
     */
    private static byte[] get(String url, int max) throws IOException {
        HttpURLConnection c = open(url);
        try {
            int code = c.getResponseCode();
            if (code == 404) return null;
            if (code != 200) throw new IOException("GitHub answered HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Stops as soon as the buffered size passes max, for example over 1,048,576
                    // bytes for the manifest, so an oversized body is never kept.
                    if (out.size() > max) throw new IOException("too big: " + url);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    /** A readable message for a failed check or download. */
    static String why(Throwable t) {
        // Common network failures get short messages. Anything else falls back to its own message
        // or, if that is empty, to its class name.
        if (t instanceof UnknownHostException)
            return "No internet connection (can't find github.com).";
        if (t instanceof ConnectException || t instanceof SocketTimeoutException)
            return "GitHub isn't answering. Try again soon.";
        if (t instanceof SSLException)
            return "Couldn't set up the encrypted connection to GitHub: " + t.getMessage();
        String m = t.getMessage();
        return m != null && !m.isEmpty() ? m : t.getClass().getSimpleName();
    }

    /**
     * Waits up to waitS seconds on the release news service for a version newer than
     * what this phone has. Returns that version, or null if none came.
     */
    static String hear(Context ctx, int waitS) throws IOException {
        SharedPreferences sp = Ui.prefs(ctx);
        // have is what Quiet.have derives from the last GitHub tag, the last version heard and the
        // installed version's name. The service is asked only about versions newer than that.
        String have = Quiet.have(new String[] {
            sp.getString("gh_tag", ""), sp.getString("news_heard", ""), Settings.myName(ctx) });
        String svc = Account.service();
        if (svc == null || svc.isEmpty()) throw new IOException("no release news service");
        HttpURLConnection c = (HttpURLConnection)
            new URL(svc.replaceAll("/+$", "") + "/v1/release/wait?have=" + have
                + "&wait=" + waitS).openConnection();
        try {
            c.setConnectTimeout(15_000);
            // The server may hold the request for up to waitS seconds, so the read timeout adds 30
            // s to that. For example, 240 s gives 270,000 ms.
            c.setReadTimeout(waitS * 1000 + 30_000);
            c.setRequestProperty("User-Agent", "harbor-android");
            int code = c.getResponseCode();
            // 204 means the wait ended without a newer release.
            if (code == 204) return null;
            if (code != 200) throw new IOException("release news: HTTP " + code);
            String v;
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n = 0;
                // Reads at most 4096 bytes; a longer body is cut off before parsing.
                while (n < buf.length) {
                    int read = in.read(buf, n, buf.length - n);
                    if (read <= 0) break;
                    n += read;
                }
                v = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8)).optString("version", "");
            } catch (JSONException e) {
                throw new IOException("release news: " + e.getMessage());
            }
            // Versions that are not newer than have are ignored, so repeated news about the same
            // release triggers no work.
            if (!Quiet.newer(v, have)) return null;
            // Remembered so the next wait's have includes it and the same version is not reported
            // again.
            sp.edit().putString("news_heard", v).apply();
            return v;
        } finally {
            c.disconnect();
        }
    }

    /** A release is out: check GitHub until it names it (at most 12 tries), then round. */
    static void news(Context ctx, String v) {
        long t0 = SystemClock.elapsedRealtime();
        Log.i(TAG, "release " + v + " is out (news)");
        // Keeps checking while GitHub's latest tag is still older than the version heard. That
        // means at most 12 checks with 5 s sleeps between them, about 55 s of waiting.
        for (int i = 0; i < 12 && Quiet.newer(v, Ui.prefs(ctx).getString("gh_tag", "")); i++) {
            if (i > 0) SystemClock.sleep(5_000);
            // Manual, so the GAP throttle does not hand back the cached answer.
            try { check(ctx, true); }
            catch (IOException e) { Log.i(TAG, "GitHub: " + why(e)); }
        }
        Log.i(TAG, "GitHub names " + Ui.prefs(ctx).getString("gh_tag", "?")
            + ", app " + bestCode + " (" + (SystemClock.elapsedRealtime() - t0) + " ms)");
        // Runs whether or not GitHub caught up, so a round still happens with whatever is known.
        round(ctx);
    }

    static void catchUp(Context ctx) {
        try {
            // A zero wait asks for an immediate answer, catching up on news that came while no
            // loop was waiting.
            String v = hear(ctx, 0);
            if (v != null) news(ctx, v);
        } catch (Exception ignored) {}
    }

    /** A screen opened: start the news loop, and catch up at most every 30 s. */
    static void opened(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        if (Rig.on()) return;
        // The loop is asked for on every open; hold keeps it to a single loop.
        hold(ctx);
        // openedAt of 0 means no catch-up has run yet. Otherwise catch-ups run at most once per
        // 30,000 ms.
        if (openedAt != 0 && now - openedAt < 30_000) return;
        openedAt = now;
        worker.execute(() -> catchUp(ctx));
    }

    /** Waits for release news while Harbor is on screen and nothing else listens. */
    private static void hold(Context ctx) {
        // Nothing starts when Listen is already listening or a loop is running. The
        // compare-and-set claims the loop.
        if (Listen.listening() || !holding.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            try {
                int fails = 0;
                // Runs while some Harbor screen is started and Listen is not listening. Each wait
                // can block for HOLD_S seconds, so the thread is a daemon.
                while (Base.started > 0 && !Listen.listening()) {
                    String v;
                    try { v = hear(ctx, HOLD_S); fails = 0; }
                    catch (Exception e) { v = null; fails++; }
                    // Rechecked after the wait, which can last minutes, so a loop that should have
                    // ended does no more work.
                    if (Base.started <= 0 || Listen.listening()) return;
                    // An empty answer still runs a round, so updates are retried after every wait
                    // even without news.
                    if (v != null) news(ctx, v); else round(ctx);
                    // Failures in a row back off by Quiet.backoff of their count; a successful
                    // wait resets the count.
                    if (fails > 0) SystemClock.sleep(Quiet.backoff(fails));
                }
            } finally { holding.set(false); }
        }, "update-news-front");
        t.setDaemon(true);
        t.start();
    }

    /** The screen left: round twice, shortly after and a little later. */
    static void left(Context ctx) {
        // Both are posted on the main thread and each hands a round to the worker, the second 9 s
        // after the first.
        Ui.main.postDelayed(() -> soon(ctx), 1500);
        Ui.main.postDelayed(() -> soon(ctx), 10500);
    }

    static void soon(Context ctx) {
        worker.execute(() -> round(ctx));
    }

    /**
     * Settings shared by every download. Unlike latestTag's request, redirects are followed here.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);
        c.setRequestProperty("User-Agent", "harbor-android");
        return c;
    }

    /** Offers an update on screen, once per code. */
    static void prompt(Base base, long latest) {
        SharedPreferences sp = Ui.prefs(base);
        // No sheet when Harbor is not in front, is finishing, or is installing, or when
        // Quiet.prompt rules this code out against the installed code and the last prompted code.
        if (!base.front || base.isFinishing() || busy
                || !Quiet.prompt(latest, Settings.myCode(base), sp.getLong("prompt_code", 0)))
            return;
        // Phone code that can install unasked is left to the background rounds, with no sheet.
        if (code(base) && silent(base, latest)) return;
        // Recorded before showing, so the same code is prompted only once even if the sheet is
        // dismissed.
        sp.edit().putLong("prompt_code", latest).apply();
        Sheet s = new Sheet(base, "Update available");
        boolean failedBefore = !failure(base, latest).isEmpty();
        // The note is chosen in order. A recorded failure for this code comes first, then an apk
        // blocked by a verifier. Nothing is added when the update cannot install by itself;
        // otherwise it says it will install once Harbor is left.
        String note;
        if (failedBefore) note = "It didn't install by itself.";
        else if (!code(base) && blocked(base)) note = "Google Play Protect may ask to scan it first.";
        else if (!silent(base, latest) && !Rig.on()) note = "";
        else note = "Or it installs by itself once you leave Harbor.";
        LinearLayout card = s.card();
        LinearLayout row = Ui.cardRow(base, Ui.I_DOWNLOAD, "Harbor",
            Settings.myName(base) + " \u2192 " + Settings.name(latest) + (note.isEmpty() ? "" : "\n" + note),
            Ui.FG, null);
        Ui.wrapSub(row, 3);
        card.addView(row, Ui.fill());
        LinearLayout buttons = Ui.row(base);
        buttons.addView(Ui.button(base, "Later", false, v -> s.dismiss()),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(new View(base), new LinearLayout.LayoutParams(Ui.dp(10f), 1));
        buttons.addView(Ui.button(base, "Update", true, v -> {
            s.dismiss();
            // Update opens Settings with the hub id and, under "install", the code to install.
            base.startActivity(new Intent(base, Settings.class).putExtra("hub", base.hub.id).putExtra("install", latest));
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        s.body.addView(buttons, Ui.margins(Ui.fill(), 2f, 0f, 2f, 6f));
        s.show();
    }

    /** Whether nobody is using the phone with Harbor, so an install may run unasked. */
    static boolean quiet(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
        long leftAt = Base.leftAt;
        // Never having left counts as away for Long.MAX_VALUE, so the other conditions decide
        // alone.
        long away = leftAt == 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - leftAt;
        // A missing PowerManager is treated as interactive and a missing KeyguardManager as
        // unlocked.
        return Quiet.now(seen(ctx), pm == null || pm.isInteractive(),
            km != null && km.isKeyguardLocked(), away);
    }

    /** Whether Harbor is, or was in the last 10 minutes, on screen. */
    static boolean seen(Context ctx) {
        // Any started Harbor screen counts at once.
        if (Base.started > 0) return true;
        long outFor = Base.outFor;
        // After Harbor leaves the screen, it still counts as seen for 600,000 ms (10 minutes) from
        // outFor.
        if (outFor != 0 && SystemClock.elapsedRealtime() - outFor < 600_000) return true;
        try {
            ActivityManager am = ctx.getSystemService(ActivityManager.class);
            List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    // Another process of this package that is in the foreground or visible also
                    // counts. This process is skipped because its screens were checked above. Any
                    // failure while listing processes counts as not seen.
                    if (info.pid != android.os.Process.myPid() && info.processName != null
                            && info.processName.startsWith(ctx.getPackageName())
                            && (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE))
                        return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Whether this code can install without the user. */
    static boolean silent(Context ctx, long latest) {
        // Phone code only needs not to have already failed unasked at this code.
        if (code(ctx))
            return Ui.prefs(ctx).getLong("auto_fail_code", 0) != latest;
        // An apk also needs permission to request installs, and no verifier block recorded by
        // onReceive.
        if (ctx.getPackageManager().canRequestPackageInstalls() && !blocked(ctx))
            return Ui.prefs(ctx).getLong("auto_fail_code", 0) != latest;
        return false;
    }

    static boolean blocked(Context ctx) {
        return Ui.prefs(ctx).getBoolean("auto_blocked", false);
    }

    /**
     * Called after an unasked install succeeds, so later apks may again install without the user.
     */
    static void unblock(Context ctx) {
        Ui.prefs(ctx).edit().remove("auto_blocked").apply();
    }

    /** A background round: check, download and, when nobody is looking, install. */
    static void round(Context ctx) {
        if (Rig.on()) return;
        // Only one round runs at a time. A concurrent request sets again and returns at once, and
        // the running round repeats.
        if (!rounding.compareAndSet(false, true)) {
            again = true;
            return;
        }
        try {
            do {
                // Cleared before each pass, so a request arriving during the pass causes exactly
                // one more pass.
                again = false;
                roundOnce(ctx);
            } while (again);
        } finally {
            rounding.set(false);
        }
        // A request that came after the last check of again, while the lock was still held, gets
        // its pass here.
        if (again) round(ctx);
    }

    private static void roundOnce(Context ctx) {
        long latest = 0;
        try {
            if (busy) return;
            // Phone code is handled first. The apk steps run only when codeRound leaves the round
            // to them.
            if (codeRound(ctx)) return;
            // Without permission to request installs, an apk round can do nothing.
            if (!ctx.getPackageManager().canRequestPackageInstalls()) return;
            SharedPreferences sp = Ui.prefs(ctx);
            boolean blocked = blocked(ctx);
            try {
                // Usually answered from the cache, because codeRound has just checked and GAP has
                // not passed.
                latest = check(ctx, false);
            } catch (IOException e) {
                return;
            }
            long myCode = Settings.myCode(ctx);
            if (latest <= myCode) {
                // Nothing newer, so leftover downloads are deleted.
                drop(ctx, null);
                return;
            }
            // Quiet.plan weighs the latest code, the installed code, the failed code, the verifier
            // block and the last offered code. KEEP stops, OFFER only offers a notification, and
            // anything else leads to an install.
            int plan = Quiet.plan(latest, myCode, sp.getLong("auto_fail_code", 0), blocked,
                sp.getLong("offered_code", 0));
            if (plan == Quiet.KEEP) return;
            File f;
            try {
                f = fetch(ctx, null);
            } catch (Bad bad) {
                // A bad download goes to the outer catch, so it is recorded as a failure for the
                // code.
                throw bad;
            } catch (IOException e) {
                Log.i(TAG, "download: " + why(e));
                // OFFER posts the notification only while Harbor has not been seen. On screen,
                // prompt shows the offer instead.
                if (plan == Quiet.OFFER && !seen(ctx)) offer(ctx, latest);
                return;
            }
            if (plan == Quiet.OFFER) {
                if (!seen(ctx)) offer(ctx, latest);
                return;
            }
            // Not quiet now: the apk stays downloaded and a later round tries again.
            if (!quiet(ctx)) return;
            commit(ctx, f, true);
        } catch (Away away) {
            // Harbor came on screen; the next round tries again
        } catch (Exception e) {
            // Falls back to bestCode when the check never produced a code; failed ignores 0.
            failed(ctx, latest <= 0 ? bestCode : latest, why(e));
        }
    }

    /** The phone-code part of a round; true when it handled the round. */
    private static boolean codeRound(Context ctx) {
        long latest;
        try {
            // A failed check ends the whole round, so the apk steps do not check again.
            latest = check(ctx, false);
        } catch (IOException e) {
            return true;
        }
        // Returning false hands the round to the apk steps.
        if (bestKind != Quiet.CODE || latest <= Settings.myCode(ctx)) return false;
        // Code that already failed unasked is not retried.
        if (Ui.prefs(ctx).getLong("auto_fail_code", 0) == latest) return true;
        try {
            // Downloads only when the staged code differs, so repeated rounds do not download it
            // again.
            if (Shell.staged(ctx) != latest) stage(ctx, null);
        } catch (Bad bad) {
            Log.i(TAG, "code " + latest + ": " + bad.getMessage());
            failed(ctx, latest, why(bad));
            return true;
        } catch (IOException e) {
            Log.i(TAG, "download: " + why(e));
            return true;
        }
        long age = System.currentTimeMillis() - Shell.stagedAt(ctx);
        // Quiet.restart weighs whether the phone is idle, whether Listen is listening, whether it
        // could listen again, and how many ms ago the code was staged. It decides between
        // restarting for the code and leaving it staged through Swap.staged.
        if (Quiet.restart(quiet(ctx), Listen.listening(), canRelisten(ctx), age)) restartFor(ctx, false);
        else Swap.staged(ctx);
        return true;
    }

    /** Whether the best known update is phone code rather than an apk. */
    static boolean code(Context ctx) {
        known(ctx);
        return bestKind == Quiet.CODE;
    }

    private static boolean canRelisten(Context ctx) {
        // Below API 31 this is always true. From 31 on, Harbor must be exempt from battery
        // optimizations.
        if (Build.VERSION.SDK_INT < 31) return true;
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** Downloads the newest phone code and stages it for the shell, unless it already is. */
    static void stage(Context ctx, Progress p) throws IOException {
        synchronized (fetching) {
            // known() refreshes the best* fields first, and bestRelease is read right after it,
            // under the download lock.
            long saved = known(ctx);
            String release = bestRelease;
            if (bestKind != Quiet.CODE || saved <= Settings.myCode(ctx) || release == null)
                throw new IOException("no newer version is known");
            // When the code is already staged, only progress is reported, as complete.
            if (Shell.staged(ctx) != saved) {
                File dir = dir(ctx);
                File part = new File(dir, "code-" + saved + ".part");
                // Clears the update directory, including any downloaded apk, before the new
                // download.
                drop(ctx, null);
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("can't make " + dir);
                long t0 = SystemClock.elapsedRealtime();
                String base = repo() + "/releases/download/v" + release + "/";
                // The signature is fetched first, so a release without one fails before the larger
                // download.
                byte[] signed = get(base + CODE + ".minisig", 4096);
                if (signed == null) throw new IOException("the release has no signature for the app code");

                HttpURLConnection c = open(base + CODE);
                try {
                    int code = c.getResponseCode();
                    if (code != 200) throw new IOException("GitHub has no app code to send (HTTP "
                        + code + ")");
                    long size = c.getContentLengthLong();
                    // The loop reads exactly Content-Length bytes, so an unknown size is refused.
                    if (size <= 0) throw new IOException("GitHub sent no size for the app code");
                    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[65536];
                        long done = 0;
                        while (done < size) {
                            // Never asks for more than what remains, so bytes beyond the stated
                            // size are never written.
                            int n = in.read(buf, 0, (int) Math.min(buf.length, size - done));
                            if (n < 0) throw new IOException("the download stopped early");
                            out.write(buf, 0, n);
                            done += n;
                            if (p != null) p.at(done, size);
                        }
                        // Forced to disk before Shell.stage reads the file.
                        out.getFD().sync();
                    }
                    try {
                        // Shell.stage checks the bundle against the signature text and the
                        // release. A failed check or an unusable bundle becomes Bad, which rounds
                        // record as a failure.
                        Shell.stage(ctx, part, new String(signed, StandardCharsets.UTF_8), release);
                    } catch (GeneralSecurityException e) {
                        throw new Bad("the downloaded app code isn't Harbor's (" + e.getMessage() + ")");
                    } catch (Boot.Unusable e) {
                        throw new Bad(e.getMessage());
                    }
                    Log.i(TAG, "app code " + saved + " downloaded and staged (" + size + " bytes, "
                        + (SystemClock.elapsedRealtime() - t0) + " ms)");
                } finally {
                    c.disconnect();
                    // The .part file is deleted both after staging and on failure.
                    part.delete();
                }
            } else if (p != null) p.at(1, 1);
        }
    }

    private static void restartFor(Context ctx, boolean now) {
        // An immediate restart first goes to Swap.now; if that returns true, nothing else happens
        // here.
        if (now && Swap.now(ctx)) return;
        // commit() writes synchronously, so resume_code and update_to are stored before the
        // restart. resume() uses resume_code afterwards.
        Ui.prefs(ctx).edit().putLong("resume_code", Settings.myCode(ctx))
            .putLong("update_to", Shell.staged(ctx)).commit();
        Shell.restart(ctx, now);
    }

    private static void failed(Context ctx, long latest, String why) {
        // A code of 0 or less means nothing is known, so no failure is recorded.
        if (latest <= 0) return;
        Ui.prefs(ctx).edit().putLong("auto_fail_code", latest).putLong("auto_fail_at", System.currentTimeMillis())
            .putString("auto_fail_why", why == null ? "" : why).apply();
    }

    /** Why this code failed to install by itself, or "". */
    static String failure(Context ctx, long latest) {
        SharedPreferences sp = Ui.prefs(ctx);
        return sp.getLong("auto_fail_code", 0) == latest ? sp.getString("auto_fail_why", "") : "";
    }

    /** Remembers the hub and chat on screen, to come back to after an update. */
    static void shown(Context ctx, String hub, String chat) {
        // Stored as "hub\nchat", with a null as an empty part. It is written only when it changes.
        String now = (hub == null ? "" : hub) + "\n" + (chat == null ? "" : chat);
        SharedPreferences sp = Ui.prefs(ctx);
        if (!now.equals(sp.getString("shown", null)))
            sp.edit().putString("shown", now).apply();
    }

    /** After an update, reopens what was on screen. True if it did. */
    static boolean resume(Activity activity) {
        SharedPreferences sp = Ui.prefs(activity);
        // The code that was installed when an update was started.
        long from = sp.getLong("resume_code", 0);
        if (from == 0) return false;
        // Removed first, so the reopening happens at most once.
        sp.edit().remove("resume_code").apply();
        // The same code as before means the update did not happen, so nothing is reopened.
        if (Settings.myCode(activity) == from) return false;
        // The -1 limit keeps an empty chat part: "h1\n" splits into ["h1", ""], so only the chat
        // list opens.
        String[] shown = sp.getString("shown", "").split("\n", -1);
        Hub hub = shown[0].isEmpty() ? null : Hub.get(activity, shown[0]);
        if (hub == null) return false;
        Hub.setLast(activity, hub.id);
        activity.startActivity(new Intent(activity, Chats.class).putExtra("hub", hub.id));
        // Started after Chats, so the chat opens on top of it.
        if (shown.length > 1 && !shown[1].isEmpty())
            activity.startActivity(new Intent(activity, Chat.class).putExtra("hub", hub.id).putExtra("chat", shown[1]));
        return true;
    }

    private static File dir(Context ctx) {
        // Kept in no-backup storage, so downloads are left out of backups.
        return new File(ctx.getNoBackupFilesDir(), "update");
    }

    /** Deletes every download except keep. */
    static void drop(Context ctx, File keep) {
        // A null listing, for example when there is no directory yet, means there is nothing to
        // delete.
        File[] files = dir(ctx).listFiles();
        if (files == null) return;
        for (File f : files)
            if (keep == null || !f.equals(keep)) f.delete();
    }

    /** The code in "harbor-<code>.apk". */
    private static long codeOf(File apk) {
        String name = apk.getName();
        try {
            // "harbor-" is 7 characters and ".apk" is 4, so "harbor-1403.apk" gives 1403. A name
            // that does not parse gives 0.
            return Long.parseLong(name.substring(7, name.length() - 4));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Downloads and checks the newest apk, or returns the one already downloaded. */
    static File fetch(Context ctx, Progress p) throws IOException {
        synchronized (fetching) {
            long code = known(ctx);
            String release = bestRelease;
            // Only for the apk route, and only when the apk is newer than the installed code and
            // has a release name.
            if (bestKind != Quiet.APK || code <= Settings.myCode(ctx) || release == null)
                throw new IOException("no newer version is known");
            File dir = dir(ctx);
            File f = new File(dir, "harbor-" + code + ".apk");
            File part = new File(dir, "harbor-" + code + ".part");
            SharedPreferences sp = Ui.prefs(ctx);
            if (f.isFile() && f.length() == sp.getLong("apk_size", -1)
                && (code + "@" + release).equals(sp.getString("apk_ready", "")))
                { if (p != null) p.at(f.length(), f.length()); return f; }
            // Otherwise everything in the update directory is deleted before downloading again.
            drop(ctx, null);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("can't make " + dir);
            long t0 = SystemClock.elapsedRealtime();
            String base = repo() + "/releases/download/v" + release + "/";
            byte[] sig = get(base + APK + ".minisig", 4096);
            if (sig == null) throw new IOException("the release has no signature for the app");
            // The signature is read first, so the apk is hashed while it downloads
            Minisign.Sig s;
            try {
                s = Minisign.parse(new String(sig, StandardCharsets.UTF_8));
                // Checked against this release and asset before the download, so a signature meant
                // for another file fails early.
                Minisign.signedFor(s, release, APK);
            } catch (GeneralSecurityException e) {
                throw new Bad("the app's signature: " + e.getMessage());
            }
            HttpURLConnection c = open(base + APK);
            try {
                int status = c.getResponseCode();
                if (status != 200) throw new IOException("GitHub has no app to send (HTTP " + status + ")");
                long size = c.getContentLengthLong();
                if (size <= 0) throw new IOException("GitHub sent no size for the app");
                Minisign.Blake2b dig = new Minisign.Blake2b();
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    long done = 0;
                    // Reads exactly size bytes, hashing each chunk as it is written.
                    while (done < size) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, size - done));
                        if (n < 0) throw new IOException("the download stopped early");
                        out.write(buf, 0, n);
                        dig.update(buf, 0, n);
                        done += n;
                        if (p != null) p.at(done, size);
                    }
                    out.getFD().sync();
                }
                try {
                    // The digest of the downloaded bytes is verified with Harbor's public key
                    // against the parsed signature.
                    Minisign.verify("RWSaeVHfD2GBvTEgaNXQQs8eQR5rCD50vuckgoo79X6wqhOKXIpUVHNh", dig.digest(), s);
                } catch (GeneralSecurityException e) {
                    throw new Bad("the downloaded app isn't Harbor's (" + e.getMessage() + ")");
                }
                // Renamed only after verification, so a file named harbor-<code>.apk only ever
                // holds a checked download.
                if (!part.renameTo(f)) throw new IOException("can't keep the download");
                // Recorded after the rename; the reuse test above needs both values.
                sp.edit().putString("apk_ready", code + "@" + release).putLong("apk_size", size).apply();
                Log.i(TAG, "app " + code + " downloaded and checked (" + size + " bytes, "
                    + (SystemClock.elapsedRealtime() - t0) + " ms)");
            } finally {
                c.disconnect();
                // After a successful rename the .part file no longer exists; on failure this
                // removes the partial download.
                part.delete();
            }
            return f;
        }
    }

    /** Installs the best known update: stages phone code and restarts, or installs the apk. */
    static void install(Context ctx, Progress p, boolean auto) throws Exception {
        if (busy) throw new IOException("already updating");
        if (code(ctx)) {
            stage(ctx, p);
            // A manual install restarts now; an unasked one passes now as false to restartFor.
            restartFor(ctx, !auto);
            return;
        }
        commit(ctx, fetch(ctx, p), auto);
    }

    /** Hands the apk to PackageInstaller; the result comes back to onReceive. */
    private static void commit(Context ctx, File apk, boolean auto) throws Exception {
        if (busy) throw new IOException("already updating");
        // Target code read back from the file name, 0 if the name does not match.
        final long to = codeOf(apk);
        long t0 = SystemClock.elapsedRealtime();
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(ctx.getPackageName());
        // From API 31 on, asks that updating Harbor itself need no confirmation. If the system
        // still asks, that comes back as STATUS_PENDING_USER_ACTION.
        if (Build.VERSION.SDK_INT >= 31)
            sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int id = pi.createSession(sp);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk)) {
                try (OutputStream out = s.openWrite("app.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    // Synced before the commit, so the session holds the whole apk.
                    s.fsync(out);
                }
            }
            // Checked after the copy, because the user may have come back during it. Away is
            // caught below, which abandons the session.
            if (auto && !quiet(ctx)) throw new Away();
            // Set before the commit so no other install starts while the system works; onReceive
            // clears it.
            busy = true;
            Ui.prefs(ctx).edit().putLong("resume_code", Settings.myCode(ctx))
                .putLong("update_to", to).apply();
            // Mutable, so the installer can add its status extras
            int flags = (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT;
            // Comes back to this receiver. The action "status" sets it apart from the
            // package-replaced broadcast, and the extras carry the target code and whether the
            // install was unasked.
            Intent status = new Intent(ctx, Update.class)
                .setAction("status")
                .putExtra("auto", auto)
                .putExtra("to", to);
            Log.i(TAG, "installing app " + to + (auto ? " by itself" : "")
                + " (copied in " + (SystemClock.elapsedRealtime() - t0) + " ms)");
            // Using the session id as request code keeps each session's PendingIntent separate.
            s.commit(PendingIntent.getBroadcast(ctx, id, status, flags).getIntentSender());
        } catch (Exception e) {
            // Any failure, Away included, clears busy and abandons the session.
            busy = false;
            pi.abandonSession(id);
            throw e;
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The receiver can run with no activity alive, so Ui's app context is set here.
        if (Ui.app == null) Ui.app = ctx.getApplicationContext();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // A new Harbor is in: failures recorded against the old one are cleared
            Ui.prefs(ctx).edit().remove("auto_fail_code").remove("auto_fail_at")
                .remove("auto_fail_why").remove("auto_blocked").apply();
            // Removes the update notification (tag "update", id 1) that offer and ask share.
            try { ctx.getSystemService(NotificationManager.class).cancel("update", 1); }
            catch (Exception ignored) {}
            drop(ctx, null);
            Alive.schedule(ctx);
            Listen.apply(ctx);
            return;
        }
        // A missing status counts as a failure.
        int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        // Falls back to update_to from prefs when the extra is missing.
        long to = intent.getLongExtra("to", Ui.prefs(ctx).getLong("update_to", 0));
        boolean auto = intent.getBooleanExtra("auto", false);
        boolean foreground = Base.resumed > 0;
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // busy is cleared because the install now waits on the user.
            busy = false;
            if (confirm == null) return;
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // In front, the confirm dialog opens directly. Otherwise, or if starting it throws, a
            // failure is recorded and a notification opens the dialog.
            if (foreground) {
                try {
                    ctx.startActivity(confirm);
                    return;
                } catch (Exception ignored) {}
            }
            failed(ctx, to, "Android wants you to confirm it");
            ask(ctx, confirm, to);
        } else {
            busy = false;
            if (st == PackageInstaller.STATUS_SUCCESS) {
                // Success of an unasked install clears the verifier block.
                if (auto) unblock(ctx);
                return;
            }
            String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            String why = Quiet.reason(st, detail);
            failed(ctx, to, why);
            // Copied to a local, so the value checked is the one posted.
            Runnable changed = Update.changed;
            if (changed != null) Ui.main.post(changed);
            if (auto) {
                // When Quiet.verifier sees a verifier rejection in the status and message, later
                // apks are marked as not installable unasked.
                if (Quiet.verifier(st, detail))
                    Ui.prefs(ctx).edit().putBoolean("auto_blocked", true).apply();
                offer(ctx, to);
            } else if (foreground) {
                // A manual failure is shown as a toast only while a Harbor screen is resumed.
                Toast.makeText(ctx, "Harbor couldn't update: " + why, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** A notification offering to install a code that didn't install by itself, once per code. */
    static void offer(Context ctx, long latest) {
        String text = "It couldn't install by itself: tap to install it.";
        SharedPreferences sp = Ui.prefs(ctx);
        // Once per code: offered_code is set only after the notification is posted.
        if (latest <= 0 || sp.getLong("offered_code", 0) == latest) return;
        Hub hub = Hub.get(ctx, Hub.last(ctx));
        // Falls back to the first hub when the last one is gone. With no hub there is nothing to
        // open Settings for.
        if (hub == null && !Hub.all(ctx).isEmpty()) hub = Hub.all(ctx).get(0);
        if (hub == null) return;
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                "update", "App updates", NotificationManager.IMPORTANCE_LOW));
            // Opens Hubs as a fresh task with Settings on top, carrying the code to install.
            // Request code 12 keeps this intent apart from ask's 11.
            PendingIntent open = PendingIntent.getActivities(ctx, 12, new Intent[] {
                new Intent(ctx, Hubs.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                new Intent(ctx, Settings.class).putExtra("hub", hub.id).putExtra("install", latest) },
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Same tag and id as ask, so either notification replaces the other.
            nm.notify("update", 1,
                new Notification.Builder(ctx, "update")
                    .setSmallIcon(Ui.statIcon(ctx))
                    .setContentTitle("Harbor " + Settings.name(latest) + " is ready")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(blocked(ctx)
                        ? "It couldn't install by itself: tap to install it. Google Play Protect may ask to scan it first (Scan app)."
                        : text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
            sp.edit().putLong("offered_code", latest).apply();
        } catch (Exception ignored) {}
    }

    /** A notification that opens Android's confirm dialog for an install. */
    private static void ask(Context ctx, Intent dialog, long code) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                "update", "App updates", NotificationManager.IMPORTANCE_LOW));
            // Immutable, since the system's confirm intent is passed on as it is.
            PendingIntent open = PendingIntent.getActivity(ctx, 11, dialog,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String who = code > 0 ? " " + Settings.name(code) : "";
            nm.notify("update", 1,
                new Notification.Builder(ctx, "update")
                    .setSmallIcon(Ui.statIcon(ctx))
                    .setContentTitle("Harbor" + who + " is ready")
                    .setContentText("Android asks you to confirm the update: tap to install it.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
            // Marks the code as offered, so offer() will not post over this notification for the
            // same code.
            if (code > 0) Ui.prefs(ctx).edit().putLong("offered_code", code).apply();
        } catch (Exception ignored) {}
    }
}
