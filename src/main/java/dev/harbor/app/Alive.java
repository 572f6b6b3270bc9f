package dev.harbor.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;

import java.util.List;

/**
 * Keep-alive job: a periodic JobScheduler job, plus a one-shot burst,
 * that renews the account, catches up on updates and pings every hub.
 */
public class Alive extends JobService {

    static final int JOB = 4711;
    static final int BURST = 4712;
    static final long EVERY_MS = 15 * 60 * 1000L;   // the nominal cadence
    /* How long a burst run keeps looping. */
    static final long BURST_MS = 8 * 60 * 1000L;

    /**
     * Set before the scheduler is tried, so a failed registration is not retried in this process.
     */
    private static boolean scheduled;

    /** Register the periodic job once per process. */
    static synchronized void schedule(Context ctx) {
        if (scheduled) return;
        scheduled = true;
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js == null) return;
            /* Leave a pending job with the same id and interval alone;
             * anything else gets replaced by a fresh schedule. */
            for (JobInfo j : js.getAllPendingJobs())
                if (j.getId() == JOB && j.getIntervalMillis() == EVERY_MS)
                    return;                     // already registered
            js.schedule(new JobInfo.Builder(JOB,
                new ComponentName(ctx, Alive.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(EVERY_MS)
                .setPersisted(true)
                .build());
        } catch (Exception ignored) {}
    }

    /** One-shot burst run; skipped while the listener is connected. */
    static void burst(Context ctx) {
        if (Listen.listening()) return;
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js == null) return;
            // Scheduling the same id replaces a pending burst rather than adding a second.
            js.schedule(new JobInfo.Builder(BURST,
                new ComponentName(ctx, Alive.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
        } catch (Exception ignored) {}
    }

    /** The server answered — the burst can stop quietly. */
    static void calm(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js != null) js.cancel(BURST);
        } catch (Exception ignored) {}
    }

    /* Cooperative stop: set by onStopJob and checked before each
     * external effect of the running job. */
    private static volatile boolean stop;

    @Override public boolean onStartJob(JobParameters p) {
        if (Ui.app == null) Ui.app = getApplicationContext();
        boolean fast = p.getJobId() == BURST;
        stop = false;   /* fresh run */
        Ui.pool.execute(() -> {
            /* Deadline by elapsed time, unaffected by wall-clock changes. */
            long burstUntil = SystemClock.elapsedRealtime()
                + (fast ? BURST_MS : 0L);
            try { Account.renew(this, false); } catch (Exception ignored) {}
            if (!stop) Update.catchUp(this);
            // Only a burst repeats, until stopped, past its deadline, or when Base.resumed rises
            // above zero.
            do {
                List<Hub> clients = Hub.all(this);
                for (int i = 0; i < clients.size(); i++) {
                    if (stop) break;
                    /* In a burst the first hub may linger up to a minute,
                     * bounded by the shared burst deadline. */
                    int linger = 0;
                    // Linger is the time left, capped at a minute: 3 min left gives 60000 ms, 20 s
                    // gives 20000, past the deadline 0. The cap keeps the int cast in range.
                    if (fast && i == 0)
                        linger = (int) Math.min(60_000L,
                            Math.max(0L,
                                burstUntil - SystemClock.elapsedRealtime()));
                    try { clients.get(i).alive(linger); }
                    catch (Exception e) {
                        /* Space out failed attempts during a burst. */
                        if (fast) SystemClock.sleep(10_000);
                    }
                }
                if (!stop)
                    Update.round(this);
            } while (fast && !stop && Base.resumed <= 0
                && SystemClock.elapsedRealtime() < burstUntil);
            // Passing false asks for no retry; the periodic job recurs on its own schedule.
            jobFinished(p, false);
        });
        // True means the work continues on the pool thread and the job stays held until
        // jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters p) {
        /* Flag the end for the running loop; only the periodic job
         * asks to be rescheduled. */
        stop = true;
        // True asks the scheduler to retry the periodic job; a stopped burst is dropped.
        return p.getJobId() == JOB;
    }
}
