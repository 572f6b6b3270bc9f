/*
 * Runs a foreground service with two threads: one keeps contacting every saved hub and backs off
 * while none answer, and the other waits for update news and passes it on. The static running flag
 * and the generation counter gen link the service, its threads and callers of apply and listening.
 * Each thread keeps the generation it started with and quits once gen moves past it or running
 * turns false.
 */
package dev.harbor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class Listen extends Service {
    private static volatile boolean running;
    // Bumped on every new start and on destroy, so older threads notice and quit.
    private static volatile int gen;
    private Thread loop;
    private Thread news;

    /**
     * Starts the service only while the static flag says no listener runs, and drops any failure
     * to start, so callers never see an exception.
     */
    static void apply(Context cx) {
        try {
            if (!running)
            cx.startForegroundService(new Intent(cx, Listen.class));
        } catch (Exception e) {}
    }

    static boolean listening() { return running; }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (Ui.app == null) Ui.app = getApplicationContext();
        LocalApi.start(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("listen",
                "Instant notifications (running)", NotificationManager.IMPORTANCE_MIN));
        Intent tap = new Intent(this, Hubs.class);
        PendingIntent pi = PendingIntent.getActivity(this, 7, tap,
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "listen")
                .setSmallIcon(Ui.statIcon(this))
                .setContentTitle("Listening for your PCs")
                .setContentText("So notifications arrive within seconds.")
                .setContentIntent(pi).setOngoing(true).build();
        try {
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(9, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(9, n);
        } catch (RuntimeException denied) {
            // Going to the foreground can be refused; rather than crash,
            // don't listen just now.
            Log.i("harbor-listen", "can't run in the foreground now: " + denied);
            // Clearing the flag lets a later apply call try again.
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start commands also land here, and new threads start only if either one is
        // missing or has ended, so the two loops never run twice.
        boolean alive = loop != null && loop.isAlive() && news != null && news.isAlive();
        if (alive) return START_STICKY;
        running = true;
        // Each new pair gets a fresh generation, so any older threads that are still running see
        // mine != gen and return.
        final int mine = ++gen;
        loop = new Thread(() -> run(mine), "listen");
        loop.start();
        news = new Thread(() -> news(mine), "update-news");
        news.start();
        return START_STICKY;
    }

    /**
     * Each round tries the hubs in order and passes 240_000 only to the first. While none answers,
     * the pause goes 15 s, 30 s, 60 s, 120 s, 240 s, then stays at 300 s. Having no hubs, or a
     * stop, ends the loop.
     */
    private void run(int mine) {
        for (;;) {
            // Each round that reached a hub starts over with the short pause.
            long pause = 15_000;
            for (;;) {
                if (running && mine == gen) {
                    List<Hub> hubs = Hub.all(this);
                    boolean any = false;
                    for (int i = 0; i < hubs.size() && running && mine == gen; i++) {
                        try {
                            hubs.get(i).alive(i == 0 ? 240_000 : 0);
                            any = true;
                        } catch (Exception e) {}
                    }
                    if (!hubs.isEmpty()) {
                        if (!any) {
                            SystemClock.sleep(pause);
                            pause = Math.min(pause * 2, 5 * 60_000);
                            continue;
                        }
                        break;
                    }
                }
                // Only the current generation clears the flag and stops the service, so an old
                // thread that ends after a restart leaves the new one alone.
                if (mine == gen) { running = false; stopSelf(); }
                return;
            }
        }
    }

    private void news(int mine) {
        int failures = 0;
        while (running && mine == gen) {
            String t = null;
            try {
                t = Update.hear(this, Update.HOLD_S);
                failures = 0;
            } catch (Exception e) { failures++; }
            // A stop during the long hear call ends the thread without acting on its result.
            if (!running || mine != gen) return;
            if (t != null) Update.news(this, t);
            else Update.round(this);
            // failures resets after any successful hear, so Quiet.backoff is given the count of
            // failures in a row.
            if (failures > 0) SystemClock.sleep(Quiet.backoff(failures));
        }
    }

    @Override public void onDestroy() {
        running = false;
        // Bumping gen as well makes this instance's threads fail their mine == gen check, even if
        // a later start sets running again.
        gen++;
        if (loop != null) loop.interrupt();
        if (news != null) news.interrupt();
        super.onDestroy();
    }
}
