package dev.harbor.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-hub routing state machine: which locator the tunnel targets,
 * learned from connect and probe outcomes, kept in memory.
 *
 * The configured host ("") comes first; after LEAVE_AFTER failures in a row
 * the tunnel moves to another locator, and switches back home after
 * RETURN_AFTER consecutive successful probes of it.
 */
final class Route {
    /** Consecutive failures before leaving the live locator. */
    static final int LEAVE_AFTER = 2;
    /** Consecutive failures before a row shows Offline. */
    static final int OFFLINE_AFTER = 3;
    /** Consecutive home successes before preferring it again. */
    static final int RETURN_AFTER = 2;
    /** How long a failed locator stays out of the connect order. */
    static final long DOWN_FOR = 60_000;

    /**
     * Base interval between reverse probes of home while the tunnel runs elsewhere.
     */
    static final long PROBE_EVERY = 30_000;
    /** Probe backoff: doubles when home is left again within FLAP_WITHIN of
        returning to it, capped at PROBE_MAX, otherwise reset to PROBE_EVERY. */
    static final long PROBE_MAX = 30 * 60_000;
    static final long FLAP_WITHIN = 10 * 60_000;

    /** Live locator: a host name, or "" for the configured host. */
    private String cur;
    /** locator -> consecutive failures. */
    private final Map<String, Integer> fails = new HashMap<>();
    /** locator -> (re)marked down at ms. */
    private final Map<String, Long> downAt = new HashMap<>();
    private long probeEvery = PROBE_EVERY;
    private long probedAt;
    private int homeOk;
    /**
     * This stays -1 until the first switch back home, so the first departure never counts as a
     * flap.
     */
    private long backAt = -1;

    Route(String current, long probedAt) {
        cur = current == null ? "" : current;
        this.probedAt = probedAt;
    }

    synchronized String current() { return cur; }
    /** True once the live locator has failed LEAVE_AFTER times in a row. */
    synchronized boolean leaving() { return failsOf(cur) >= LEAVE_AFTER; }

    /**
     * Locators to try now: the live locator first, the non-down rest next,
     * known-down last. While leaving, the live locator goes to the very end.
     * currentOnly returns just the live locator unless it is leaving.
     */
    synchronized List<String> order(List<String> known, boolean currentOnly, long now) {
        // Take live locator a, known [b, "", a] and nothing down: the result is [a, "", b]. Once a
        // has failed twice, it becomes ["", b, a].
        List<String> out = new ArrayList<>();
        boolean shaky = failsOf(cur) >= LEAVE_AFTER;
        if (!shaky) out.add(cur);
        if (currentOnly && !shaky) return out;
        List<String> live = new ArrayList<>(), down = new ArrayList<>();
        List<String> all = new ArrayList<>();
        // configured host first when not live, regardless of put order
        if (!cur.isEmpty()) all.add("");
        for (String e : known) {
            // Duplicates are dropped, and the live locator is skipped because it is placed
            // separately.
            if (!all.contains(e) && !e.equals(cur)) all.add(e);
        }
        for (String e : all) (isDown(e, now) ? down : live).add(e);
        out.addAll(live);
        out.addAll(down);
        if (shaky) out.add(cur);
        return out;
    }

    /**
     * A connect to 'locator' came up. True when the live locator changed to
     * it, which happens only while the current one is leaving.
     */
    synchronized boolean reached(String locator, long now) {
        // A success wipes this locator's streak and down memo, even when it does not become live.
        fails.remove(locator);
        downAt.remove(locator);
        if (locator.equals(cur)) return false;
        int failed = failsOf(cur);
        if (failed < LEAVE_AFTER) {
            // the live locator is still healthy; keep it
            return false;
        }
        // leaving home soon after returning to it backs the probe off
        if (cur.isEmpty() && backAt >= 0 && now - backAt < FLAP_WITHIN) {
            // Each flap doubles the interval, 30s, 60s, 120s and so on, up to 30 minutes.
            probeEvery = Math.min(PROBE_MAX, probeEvery * 2);
        } else if (cur.isEmpty()) {
            // A calm departure from home restarts the backoff at 30s, while leaving any other
            // locator keeps the current interval.
            probeEvery = PROBE_EVERY;
        }
        downAt.put(cur, now); // the locator we leave goes to the back of the line
        cur = locator;
        homeOk = 0;
        // This restarts the probe clock, so home is first probed a full interval after leaving it.
        probedAt = now;
        return true;
    }

    /** A connect via 'locator' failed: count it and memo the locator down
        once it reaches LEAVE_AFTER. immediate forces the streak to at least
        LEAVE_AFTER. */
    synchronized void failed(String locator, boolean immediate, long now) {
        int n = failsOf(locator) + 1;
        // An immediate failure marks the locator down on its very first occurrence.
        if (immediate) n = Math.max(n, LEAVE_AFTER);
        fails.put(locator, n);
        if (n >= LEAVE_AFTER) downAt.put(locator, now);
    }

    /** True when the next reverse-probe tick of home is due. */
    synchronized boolean probeDue(long now) {
        // Probes run only while away from home, and claiming the tick here keeps a second caller
        // from probing in the same interval.
        if (cur.isEmpty() || now - probedAt < probeEvery) return false;
        probedAt = now;
        return true;
    }

    /**
     * One reverse-probe tick of home. True after RETURN_AFTER consecutive
     * successes, when the live locator has switched back to home.
     */
    synchronized boolean probed(boolean ok, long now) {
        if (cur.isEmpty()) return false;
        if (!ok) {
            // One failed probe restarts the success streak, and the next tick comes a full
            // interval later.
            homeOk = 0;
            return false;
        }
        // home alive: its connect ladder starts from healthy numbers
        fails.remove("");
        downAt.remove("");
        if (++homeOk >= RETURN_AFTER) {
            cur = "";
            homeOk = 0;
            backAt = now;
            return true;
        }
        // schedule the confirming tick early, relative to the current interval
        probedAt = now - probeEvery + Math.min(probeEvery, PROBE_EVERY) / 3;
        return false;
    }

    /** Sets the live locator and clears all failure state. */
    synchronized void reset(String current) {
        // The probe interval, probe clock and flap time keep their values.
        cur = current == null ? "" : current;
        fails.clear();
        downAt.clear();
        homeOk = 0;
    }

    /** Current probe interval. */
    synchronized long probeEvery() { return probeEvery; }

    /** Reconnect backoff for the nth attempt: 500ms doubling, capped at 10s. */
    static long retryDelay(int attempt) {
        // Attempts 1 to 5 give 500, 1000, 2000, 4000 and 8000 ms. Attempt 6 and above hit the 10s
        // cap, and 0 or less gives 500.
        return Math.min(10_000, 500L << Math.min(5, Math.max(0, attempt - 1)));
    }

    private int failsOf(String locator) {
        Integer n = fails.get(locator);
        return n == null ? 0 : n;
    }

    private boolean isDown(String locator, long now) {
        Long at = downAt.get(locator);
        // A down memo lapses after DOWN_FOR without being removed. A locator marked at 0 counts as
        // up again at 60000.
        return at != null && now - at < DOWN_FOR;
    }

    /** Offline when leaving, or after OFFLINE_AFTER failures. */
    static boolean showsOffline(boolean leaving, int failures) {
        // A leaving locator shows Offline from 2 failures, before OFFLINE_AFTER is reached.
        return leaving || failures >= OFFLINE_AFTER;
    }
}
