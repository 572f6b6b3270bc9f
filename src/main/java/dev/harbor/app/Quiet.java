package dev.harbor.app;

import android.content.pm.PackageInstaller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decision rules for the background self-updater: version comparison, retry
 * backoff, install-status wording, and when to stage, prompt or restart.
 */
final class Quiet {
    /**
     * Pure decision rules with no state; callers pass in every fact they depend on.
     */
    private Quiet() {}

    /** How long {@link #now} waits on a visible, unopened client before a
     *  staged update applies anyway. */
    static final long GRACE_MS = 10_000;
    /** How long {@link #restart} waits on a visible, unopened client before
     *  restarting anyway. */
    static final long STAGED_MAX_MS = 12L * 3600_000;

    /** {@link #plan}'s verdicts. */
    static final int KEEP = 0;
    static final int INSTALL = 1;
    static final int OFFER = 2;

    /** {@link #route}'s verdicts. */
    static final int NONE = 0;
    static final int CODE = 1;
    static final int APK = 2;

    static final int BLOCKED = 2;

    /**
     * What to do about the listed version {@code vc}: nothing when it is not
     * newer than {@code running}; install it when it differs from
     * {@code offered} and nothing is waiting; otherwise offer it unless it is
     * already {@code staged}.
     */
    static int plan(long vc, long running, long offered, boolean waiting, long staged) {
        // A listed version not newer than the running one always gives KEEP, whatever the offered,
        // waiting and staged values are.
        if (vc <= running) return KEEP;
        // While something is waiting, even a new version skips INSTALL and falls through to the
        // offer check.
        if (vc != offered && !waiting) return INSTALL;
        // A version that is already staged gives KEEP, so the same build is not offered twice.
        if (vc != staged) return OFFER;
        return KEEP;
    }

    /**
     * Whether a staged update may apply now: never while {@code blocked};
     * otherwise when the client is not visible, when it was opened, or once it
     * has been staged for {@link #GRACE_MS}.
     */
    static boolean now(boolean blocked, boolean visible, boolean opened, long stagedMs) {
        // Blocked overrides everything, even a client that is not visible.
        return !blocked && (!visible || opened || stagedMs >= GRACE_MS);
    }

    /**
     * Whether a staged update may restart the client: only when staged, and
     * then when not visible, when opened, or once staged for
     * {@link #STAGED_MAX_MS}.
     */
    static boolean restart(boolean staged, boolean visible, boolean opened, long stagedMs) {
        // STAGED_MAX_MS is 12 × 3,600,000 = 43,200,000 ms.
        return staged && (!visible || opened || stagedMs >= STAGED_MAX_MS);
    }

    /**
     * Which update path to take: the code bundle when it is newer than the
     * running build and needs no higher level, else nothing when the APK is not
     * newer, else the APK unless a bundle exists and the APK's level does not
     * exceed the running one or the bundle's level does not.
     */
    static int route(long running, int level, boolean bundles, long apk, int apkLevel,
                     long code, int codeLevel) {
        // The code bundle wins whenever it qualifies, even if a newer APK is listed.
        if (bundles && code > running && codeLevel <= level) return CODE;
        if (apk <= running) return NONE;
        // Worked example: with running level 3, apkLevel 4 and codeLevel 4 this gives APK. With
        // codeLevel 3 it gives NONE.
        if (bundles && code > 0L && apkLevel != 0) {
            return apkLevel > level && codeLevel > level ? APK : NONE;
        }
        return APK;
    }

    /** Base delay doubling per consecutive failure, capped at five minutes:
     *  0s, 15s, 30s, 1m, 2m, 4m, then 5m. */
    static long backoff(int fails) {
        if (fails <= 0) return 0;
        int shift = Math.min(fails - 1, 5);
        return Math.min(15_000L << shift, 300_000L);
    }

    /** v-prefixed or bare dotted-decimal, numerically per component ("1.10.0"
     *  is newer than "1.9.9"), never lexically. Nine digits per component keeps
     *  Long.parseLong from overflowing. */
    private static long[] parse(String tag) {
        if (tag == null) return null;
        // Exactly three components and nothing after them, so "1.2" and "1.2.0-rc" return null.
        Matcher m = Pattern.compile("^v?(\\d{1,9})\\.(\\d{1,9})\\.(\\d{1,9})$").matcher(tag.trim());
        if (!m.matches()) return null;
        return new long[] { Long.parseLong(m.group(1)), Long.parseLong(m.group(2)),
                Long.parseLong(m.group(3)) };
    }

    /**
     * true when {@code other} is strictly newer. An unparsable {@code mine} is
     * older than anything parsable.
     */
    static boolean newer(String other, String mine) {
        long[] o = parse(other), m = parse(mine);
        if (o == null) return false;
        if (m == null) return true;
        // The first component that differs decides, so 2.0.0 is newer than 1.99.99.
        for (int i = 0; i < 3; i++) if (o[i] != m[i]) return o[i] > m[i];
        return false;
    }

    /**
     * The highest parsable version among the candidates, without its leading
     * "v", or "0.0.0" when none parses.
     */
    static String have(String... candidates) {
        String best = null;
        for (String c : candidates) {
            if (parse(c) == null) continue;
            // Stripping "v" makes "v1.2.0" and "1.2.0" equal. Because newer() is strict, a tie
            // keeps the earlier candidate.
            if (best == null || newer(c, best)) best = c.trim().replaceFirst("^v", "");
        }
        return best != null ? best : "0.0.0";
    }

    /** Whether an install failure came from verification: a blocked status or
     *  a message that mentions VERIFICATION. */
    static boolean verifier(int verdict, String message) {
        return verdict == PackageInstaller.STATUS_FAILURE_BLOCKED
                || (message != null && message.contains("VERIFICATION"));
    }

    /** PackageInstaller.EXTRA_STATUS exposes no readable constant name, so map
     *  the platform numbers by hand for diagnostics. */
    static String status(int s) {
        switch (s) {
            case PackageInstaller.STATUS_FAILURE: return "failed";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "conflict";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            case PackageInstaller.STATUS_FAILURE_TIMEOUT: return "timeout";
            default: return "status " + s;
        }
    }

    /** A device-visible failure: translate the common cases into plain words,
     *  with the raw status and the platform's own message still attached. */
    static String reason(int s, String msg) {
        String m = msg == null ? "" : msg.trim();
        // A known status reads "status 1, failed". An unknown one reads just "status 99", so the
        // number is not repeated.
        String code = "status " + s + (status(s).startsWith("status") ? "" : ", " + status(s));
        String hint = "";
        // The first match wins, and an unmatched message gets no hint.
        if (m.contains("NO_MATCHING_ABIS"))
            hint = "This version wasn't built for this phone's processor: update Harbor on your PC, then try again. ";
        else if (m.contains("INSUFFICIENT_STORAGE"))
            hint = "The phone is out of space. ";
        else if (m.contains("UPDATE_INCOMPATIBLE"))
            hint = "This version is signed differently from the installed app. ";
        // Worked example: "The phone is out of space. INSUFFICIENT_STORAGE (status 6, storage)".
        return hint + (m.isEmpty() ? code : m + " (" + code + ")");
    }

    /** Whether to prompt for {@code version}: it must be newer than
     *  {@code running} and not the one already {@code prompted}. */
    static boolean prompt(long version, long running, long prompted) {
        return version > running && version != prompted;
    }

}
