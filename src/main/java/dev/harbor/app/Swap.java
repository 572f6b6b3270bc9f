package dev.harbor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import dev.harbor.shell.Restart;
import dev.harbor.shell.Shell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The in-band swap.
 *
 * When the shell has newer code staged than the running process, this waits for a quiet moment on
 * screen, saves the open screens, restarts into the new code and puts those screens back.
 */
final class Swap {

    static final String TAG = "harbor-update";
    static final String KEY = "live_state";

    /** The staged code being waited for. 0 = nothing heard yet. */
    private static volatile long target;
    /** When {@link #target} was armed. */
    private static volatile long armedAt;
    /**
     * Set by go and never cleared in this process; every entry point checks it, so a swap starts
     * at most once.
     */
    private static volatile boolean swapping;
    /** Whether a finger is down on the foreground screen. */
    private static volatile boolean fingerDown;
    /** When the user last gave any input. */
    private static volatile long lastInput = SystemClock.elapsedRealtime();
    /** Identity and content of the focused field as last seen. */
    private static int lastField;
    /** Last reported "not yet" reason, so the tick does not repeat the same line every second. */
    private static String lastWhy;

    /** Whether this process has already looked for staged code. */
    private static volatile boolean looked;

    private Swap() {}

    // ── Observation: Base and its dispatch feed us ───────────────────────────────────────

    /** Every touch on the foreground screen. */
    static void touch(MotionEvent ev) {
        lastInput = SystemClock.elapsedRealtime();
        int a = ev.getActionMasked();
        // A second finger does not change the flag, and lifting one of several fingers leaves it
        // set. It only clears on the final UP or on CANCEL.
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            fingerDown = true;
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            fingerDown = false;
        }
    }

    /** Any other input. */
    static void input() {
        lastInput = SystemClock.elapsedRealtime();
    }

    /** Newer code was staged. */
    static void staged(Context app) {
        if (!Shell.loads()) return;
        long newest = Shell.staged(app);
        // arm runs on the main thread, like tick, so target, lastWhy and lastField are only
        // changed there.
        Ui.main.post(() -> arm(newest));
    }

    /**
     * A screen came up. Re-schedules a pending swap, or looks once per process for code that was
     * staged before this process started.
     */
    static void resumed(Base screen) {
        if (!Shell.loads()) return;
        // A swap is already under way: nothing to wait for.
        if (swapping) return;
        // A target is armed but not reached. The tick stops when no screen is on top, so a screen
        // coming up starts it again.
        if (target > Shell.code()) {
            schedule(400);
            return;
        }
        // Staged code that is not announced after startup is found by this one background look per
        // process.
        if (looked) return;
        looked = true;
        Context app = screen.getApplicationContext();
        Ui.pool.execute(() -> {
            long newest = Shell.staged(app);
            if (newest > Shell.code()) Ui.main.post(() -> arm(newest));
        });
    }

    // ── Arming and the waiting ────────────────────────────────────────────────────────────

    private static void arm(long newest) {
        if (newest <= Shell.code() || swapping) return;
        // Re-arming the same target keeps armedAt, so armedMs counts from the first time it was
        // heard.
        if (target != newest) {
            target = newest;
            armedAt = SystemClock.elapsedRealtime();
            lastWhy = null;
            Log.i(TAG, "live: code " + Settings.name(newest)
                    + " is staged; restarting into it at the next quiet moment on screen");
        }
        schedule(400);
    }

    private static void schedule(long in) {
        // Removing first keeps at most one tick pending, however often arm, resumed or tick
        // reschedule it.
        Ui.main.removeCallbacks(tick);
        Ui.main.postDelayed(tick, in);
    }

    private static final Runnable tick = Swap::tick;

    private static void tick() {
        if (swapping || target <= Shell.code()) return;
        Base screen = Base.top;
        if (screen == null) return;   // nothing on screen; onResume starts the clock again

        Live.Moment m = moment(screen);
        String why = Live.why(m);
        if (why == null) {
            // The label only goes into the log line. A swap within NAV_MS of a screen coming up
            // is reported as that, before composing or idle.
            String quiet = m.shownMs < Live.NAV_MS ? "a screen just came up"
                    : m.composing ? "a pause in the message" : "idle";
            go(screen, quiet);
            return;
        }
        if (!why.equals(lastWhy)) {
            lastWhy = why;
            Log.i(TAG, "live: not yet (" + why + ")");
        }
        // Not quiet yet: check again each second. The log line is written only when the reason
        // changes.
        schedule(1000);
    }

    private static Live.Moment moment(Base screen) {
        long now = SystemClock.elapsedRealtime();
        Live.Moment m = new Live.Moment();
        m.front = screen.front && !screen.isFinishing();
        m.focused = screen.hasWindowFocus();
        m.restorable = Live.keep(screen.getClass().getSimpleName()) != null;
        m.recording = Voice.anyActive();
        m.playing = Video.anyPlaying();
        m.writing = Hub.writes.get() > 0;
        m.outForAnswer = Base.outFor != 0L;
        m.fingerDown = fingerDown;

        View f = screen.getCurrentFocus();
        if (f instanceof EditText) {
            CharSequence t = ((EditText) f).getText();
            // A change of focused field or of its text counts as input.
            int h = System.identityHashCode(f) * 31 + (t != null ? t.toString().hashCode() : 0);
            if (h != lastField) {
                lastField = h;
                lastInput = now;
            }
            if (t != null && t.length() > 0) {
                // Text in the screen's live field means a message is being composed; text in any
                // other field is typing.
                if (f == screen.liveField()) m.composing = true;
                else m.typingField = true;
            }
        }
        m.idleMs = now - lastInput;
        m.shownMs = now - screen.resumedAt;
        m.armedMs = now - armedAt;
        return m;
    }

    // ── Swapping now: the user asked ─────────────────────────────────────────────────────

    /** The Settings button. Returns whether a swap was started. */
    static boolean now(Context app) {
        if (!Shell.loads() || Base.top == null) return false;
        long newest = Shell.staged(app);
        if (newest <= Shell.code()) return false;
        Ui.main.post(() -> {
            // A tap takes whatever is staged now, even if it differs from the armed target.
            target = newest;
            Base screen = Base.top;
            if (screen != null) go(screen, "Update tapped");
            else Shell.restart(app, true); // nothing on screen any more
        });
        return true;
    }

    private static void go(Base screen, String reason) {
        if (swapping) return;
        swapping = true;

        Live.Saved snap = new Live.Saved();
        snap.from = Shell.code();
        snap.to = target;
        snap.at = System.currentTimeMillis();

        StringBuilder path = new StringBuilder();
        // Iterates over a copy of Base.alive. Hubs is left out because restore starts the saved
        // screens on top of it.
        for (Base s : new ArrayList<>(Base.alive)) {
            if (s.isFinishing()) continue;
            Live.Screen cap = null;
            // A screen whose capture throws is left out rather than stopping the swap.
            try { cap = s.liveScreen(); } catch (RuntimeException ignored) { }
            if (cap == null || "Hubs".equals(cap.cls)) continue;
            snap.screens.add(cap);
            path.append(path.length() == 0 ? "" : " > ").append(cap.cls);
        }

        // Committed synchronously, before the restart below.
        Ui.prefs(screen).edit().putString(KEY, Live.encode(snap)).commit();

        Log.i(TAG, "live: restarting into code " + Settings.name(snap.to) + " (" + reason + "), keeping "
                + (path.length() == 0 ? "the first screen" : path));

        Context app = screen.getApplicationContext();
        try {
            // The pid lets Restart know which process to end.
            screen.startActivity(new Intent(screen, Restart.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .putExtra("pid", android.os.Process.myPid()));
            screen.overridePendingTransition(0, 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "live: Restart didn't open: " + e);
            Shell.restart(app, true);
        }
        // Fallback in case the Restart screen never restarts the process.
        Ui.main.postDelayed(() -> Shell.restart(app, true), 6000);
    }

    // ── Restoring: the first screen of a fresh process asks ──────────────────────────────

    /**
     * True when this process follows a live swap: the saved screens are started again on top of
     * Hubs, bottom to top, in their old order.
     */
    static boolean restore(Hubs hubs) {
        SharedPreferences prefs = Ui.prefs(hubs);
        String raw = prefs.getString(KEY, null);
        if (raw == null) return false;

        Live.Saved snap = Live.decode(raw);
        if (!Live.fresh(snap, System.currentTimeMillis())) {
            prefs.edit().remove(KEY).apply();
            return false;
        }
        // The count is written before any screen starts, so it survives a crash during the restore
        // and the next launch sees it.
        snap.tries++;
        prefs.edit().putString(KEY, Live.encode(snap)).commit();

        if (Build.VERSION.SDK_INT >= 34) hubs.overrideActivityTransition(0, 0, 0);

        // False when the shell runs different code from the code the swap was aimed at.
        boolean took = Shell.code() == snap.to;
        Log.i(TAG, "live: back on " + snap.screens.size() + " screen(s), code " + Shell.name()
                + (took ? "" : " (not " + Settings.name(snap.to)
                        + ": the shell kept or rolled back to this one)")
                + ", restore " + snap.tries);

        List<Intent> chain = new ArrayList<>();
        for (Live.Screen s : snap.screens) {
            Object hub = s.extras.get("hub");
            // A screen whose hub no longer exists is dropped, together with every screen saved
            // above it.
            if (hub instanceof String && Hub.get(hubs, (String) hub) == null) break;
            Class<?> cls;
            try {
                cls = Class.forName("dev.harbor.app." + s.cls);
            } catch (ClassNotFoundException e) {
                // This build does not know the screen: keep only the screens below it.
                break;
            }
            Intent i = new Intent(hubs, cls).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Only String, Long, Integer and Boolean extras are carried over; any other type is
            // dropped.
            for (Map.Entry<String, Object> e : s.extras.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) i.putExtra(e.getKey(), (String) v);
                else if (v instanceof Long) i.putExtra(e.getKey(), (long) (Long) v);
                else if (v instanceof Integer) i.putExtra(e.getKey(), (int) (Integer) v);
                else if (v instanceof Boolean) i.putExtra(e.getKey(), (boolean) (Boolean) v);
            }
            for (Map.Entry<String, String> e : s.state.entrySet()) {
                // Read back through state() under the same prefix.
                i.putExtra("live." + e.getKey(), e.getValue());
            }
            if (chain.isEmpty() && hub instanceof String) {
                Hub.setLast(hubs, (String) hub);
            }
            chain.add(i);
        }
        Context after = hubs.getApplicationContext();
        // The toast shows only on the first restore of this snapshot, not on retries after a
        // crash.
        if (took && snap.tries == 1) {
            Ui.main.postDelayed(() -> Toast.makeText(
                    after, "Updated to " + Shell.name(), Toast.LENGTH_SHORT).show(), 700);
        }
        Ui.main.postDelayed(() -> {
            // The snapshot is kept if no screen is resumed after 8 s, so the next launch tries the
            // restore again.
            if (Base.resumed > 0) Ui.prefs(after).edit().remove(KEY).apply();
        }, 8000);
        // Nothing to stack: Hubs itself is the restored screen.
        if (chain.isEmpty()) return true;
        hubs.restoring = true;
        hubs.startActivities(chain.toArray(new Intent[0]));
        hubs.overridePendingTransition(0, 0);
        return true;
    }

    /**
     * The transient value a screen saved under {@code key}. A state Bundle wins even when empty, so
     * the saved extra is only read when there is none.
     */
    static String state(Base screen, Bundle saved, String key) {
        // A non-null Bundle means the system restored this screen; the saved extra would be older,
        // so it is ignored.
        return saved != null ? null : screen.getIntent().getStringExtra("live." + key);
    }
}
