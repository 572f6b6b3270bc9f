/*
 * Runs the app's update flow under Robolectric against the release server from Env.start: checks
 * driven by Hubs, the Listen service and the Alive job, the install-status broadcasts Update
 * receives, reopening the last chat after an install, and the pure rules beneath them. Update
 * keeps its state both in statics and in Ui.prefs, so forget resets the statics before and after
 * each test. The flows here end at a recorded refusal, checked through the server's request list,
 * prefs and the Update log.
 */
package dev.harbor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import dev.harbor.stubs.Stands;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The app's own updates against the stand-in release server and release news. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    private Context ctx;
    private Stands stands;

    @Before
    public void setUp() throws Exception {
        // stands lets each test publish releases and read the requests the server saw.
        stands = Env.start();
        ctx = RuntimeEnvironment.getApplication();
        // Called here as well as after each test, so the first test in the JVM also starts clean.
        forget();
    }

    /** A fresh process: nothing checked, offered or on screen (the JVM is shared by the tests). */
    @After
    public void forget() {
        // checked and offer are private, so they are set by reflection; the other statics are
        // reachable directly.
        ReflectionHelpers.setStaticField(Update.class, "checked", 0L);
        ReflectionHelpers.setStaticField(Update.class, "offer", null);
        Update.bestCode = 0;
        Update.bestRelease = null;
        Update.bestKind = 2;
        Base.started = Base.resumed = 0;
        ReflectionHelpers.setStaticField(Inbox.class, "lastSweep", 0L);
    }

    // ── the jobs

    @Test
    public void inboxPassChecksAndRefusesTheRelease() throws Exception {
        String tag = Update.latestTag();
        // Its news came earlier, so only Inbox's pass checks
        Ui.prefs(ctx).edit().putString("news_heard", tag).apply();
        // Cleared so that only this test's requests count.
        stands.release.asked.clear();
        ActivityController<Hubs> hubs = Robolectric.buildActivity(Hubs.class).setup();
        try {
            // The check has gone all the way once it asks for the signature of the tag's manifest;
            // the wait is up to 45 s.
            until(45, () -> stands.release.asked.contains(
                "GET /releases/download/v" + tag + "/harbor-app.json.minisig"));
            assertTrue(stands.release.asked.contains("HEAD /releases/latest"));
            // Refused: nothing kept or offered
            assertEquals("", Ui.prefs(ctx).getString("gh_tag", ""));
            // Nothing newer than this phone's own code is known.
            assertTrue(Update.known(ctx) <= Settings.myCode(ctx));
        } finally {
            // In finally, so the activity is torn down even when a wait fails.
            hubs.pause().stop().destroy();
        }
    }

    @Test
    public void inAppLoopHearsNewsAndChecks() throws Exception {
        // Nothing newer than what this phone heard last: the loop waits
        Ui.prefs(ctx).edit().putString("news_heard", Update.latestTag()).apply();
        ActivityController<Hubs> hubs = Robolectric.buildActivity(Hubs.class).setup();
        try {
            // The next release is published only now, so the loop hears it as news and then checks
            // it.
            heardAndRefused(publishNext());
        } finally {
            hubs.pause().stop().destroy();
        }
    }

    @Test
    public void listenHearsNewsAndChecks() throws Exception {
        Ui.prefs(ctx).edit().putString("news_heard", Update.latestTag()).apply();
        // Listen runs while there are workspaces, and Harbor is off screen
        Env.signIn().pause().stop().destroy();
        // Started as the system would start it, with start id 1.
        ServiceController<Listen> listen = Robolectric.buildService(Listen.class).create().startCommand(0, 1);
        try {
            heardAndRefused(publishNext());
        } finally {
            listen.destroy();
        }
    }

    @Test
    public void backgroundRoundRefusesTheApk() throws Exception {
        String tag = Update.latestTag();
        // code turns the tag into a version code, for example 0.110.0 into 110 000.
        long code = code(tag);
        // An offer kept from an earlier check of this tag: the round goes on to the apk
        Ui.prefs(ctx).edit().putString("gh_tag", tag).putLong("known_code", code)
            .putString("known_release", tag).putInt("known_shell", 2).putLong("known_phone", 0)
            .putString("known_phone_release", "").putInt("known_min_shell", Integer.MAX_VALUE).apply();
        // Installs are allowed, so the round can get as far as the downloaded apk.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        Alive job = Robolectric.buildService(Alive.class).create().get();
        // JobParameters is built through its hidden constructor with Alive.JOB as the job id.
        job.onStartJob(new JobParameters(null, null, Alive.JOB, null, null, null, 0,
            false, false, false, null, null, null));
        until(30, () -> shadowOf(job).getIsJobFinished());
        // The refused code is recorded as an automatic failure with the reason.
        assertEquals(code, Ui.prefs(ctx).getLong("auto_fail_code", 0));
        assertTrue(Update.failure(ctx, code).startsWith("the downloaded app isn't Harbor's ("));
        // No downloaded file is left behind in the update folder.
        String[] left = new File(ctx.getNoBackupFilesDir(), "update").list();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void installResultReceiver() throws Exception {
        // A workspace to offer the update in
        Env.signIn().pause().stop().destroy();
        long to = Settings.myCode(ctx) + 1000;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // An unasked install that a verifier refused: recorded, blocked and offered once
        ctx.sendBroadcast(new Intent(ctx, Update.class).setAction("status").putExtra("auto", true)
            .putExtra("to", to)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_BLOCKED)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "VERIFICATION_FAILED"));
        // Broadcasts are delivered on the main looper, so it is run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(to, Ui.prefs(ctx).getLong("auto_fail_code", 0));
        assertTrue(Update.failure(ctx, to).startsWith("VERIFICATION_FAILED (status 2, blocked)"));
        assertTrue(Update.blocked(ctx));
        // The offer is posted under tag "update" with id 1.
        Notification n = shadowOf(nm).getNotification("update", 1);
        assertEquals("Harbor " + Settings.name(to) + " is ready", n.extras.getString(Notification.EXTRA_TITLE));
        // The new Harbor is in: the records of the old one go
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        File stale = new File(new File(ctx.getNoBackupFilesDir(), "update"), "harbor-" + to + ".apk");
        // A leftover apk for the new code, which the replacement has to delete.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        ctx.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The replacement clears the failure and the block, cancels the notification, deletes the
        // apk and starts Listen again.
        assertEquals("", Update.failure(ctx, to));
        assertFalse(Update.blocked(ctx));
        assertNull(shadowOf(nm).getNotification("update", 1));
        assertFalse(stale.exists());
        assertEquals(Listen.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
            .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void reopensTheLastChatAfterAnUpdate() throws Exception {
        Env.signIn().pause().stop().destroy();
        Hub hub = Hub.all(ctx).get(0);
        // The first chat the server holds for this hub's PC.
        String chat = stands.pc(hub.pid).data.getJSONArray("chats").getJSONObject(0).getString("id");
        // Opening and closing the chat records it as the last one shown.
        ActivityController<Chat> open = Robolectric.buildActivity(Chat.class,
            new Intent(ctx, Chat.class).putExtra("hub", hub.id).putExtra("chat", chat)).setup();
        open.pause().stop().destroy();
        // The install started from the code before this one
        Ui.prefs(ctx).edit().putLong("resume_code", Settings.myCode(ctx) - 1000).apply();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // create alone makes Hubs start both screens, since the recorded code differs from this
        // one.
        Hubs after = Robolectric.buildActivity(Hubs.class).create().get();
        // The last started comes first: the chat on top of its list
        Intent top = shadowOf(after).getNextStartedActivity(), chats = shadowOf(after).getNextStartedActivity();
        assertEquals(Chat.class.getName(), top.getComponent().getClassName());
        assertEquals(chat, top.getStringExtra("chat"));
        assertEquals(Chats.class.getName(), chats.getComponent().getClassName());
        assertEquals(hub.id, chats.getStringExtra("hub"));
        // Only once, only when the code changed, and only to a hub that is still there
        assertFalse(Update.resume(after));
        Ui.prefs(ctx).edit().putLong("resume_code", Settings.myCode(ctx)).apply();
        assertFalse(Update.resume(after));
        // The last chat is now recorded against a hub that doesn't exist.
        Update.shown(ctx, "ws:gone", chat);
        Ui.prefs(ctx).edit().putLong("resume_code", 1).apply();
        assertFalse(Update.resume(after));
        // None of these three attempts started anything.
        assertNull(shadowOf(after).getNextStartedActivity());
    }

    // ── the rules they rest on

    @Test
    public void newsIsHeardOncePerVersion() throws Exception {
        String tag = Update.latestTag();
        // The first call returns the latest tag and the second null, since that tag is now heard.
        assertEquals(tag, Update.hear(ctx, 0));
        assertNull(Update.hear(ctx, 0));
        // What GitHub already names isn't news either
        Ui.prefs(ctx).edit().remove("news_heard").putString("gh_tag", tag).apply();
        assertNull(Update.hear(ctx, 0));
    }

    @Test
    public void installStatusRules() throws Exception {
        long to = Settings.myCode(ctx) + 1000;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Update r = new Update();
        // Android wants a confirmation while Harbor is away: recorded, and a notification opens it
        Update.busy = true;
        r.onReceive(ctx, new Intent("status").putExtra("to", to)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        // Handling the status clears busy.
        assertFalse(Update.busy);
        assertEquals("Android wants you to confirm it", Update.failure(ctx, to));
        // The notification's content intent carries the confirmation intent Android sent.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(shadowOf(nm).getNotification("update", 1)
            .contentIntent).getSavedIntent().getAction());
        // An unasked success lifts the verifier block; a manual failure away from Harbor offers nothing
        Ui.prefs(ctx).edit().putBoolean("auto_blocked", true).apply();
        r.onReceive(ctx, new Intent("status").putExtra("auto", true)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(Update.blocked(ctx));
        // Cleared, so the final count shows the storage failure posted nothing.
        nm.cancelAll();
        r.onReceive(ctx, new Intent("status").putExtra("to", to + 1000)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSUFFICIENT_STORAGE"));
        // The failure is kept under the code that was being installed.
        assertEquals("The phone is out of space. INSUFFICIENT_STORAGE (status 6, storage)",
            Update.failure(ctx, to + 1000));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void tagAndManifestRules() throws Exception {
        // The version comes from the last tag segment, with the v removed, and needs three numeric
        // parts: two parts or a suffix give null.
        assertEquals("0.14.3", Update.tagFrom("https://h/o/r/releases/tag/v0.14.3"));
        assertEquals("1.2.3", Update.tagFrom("/tag/x/tag/1.2.3"));
        assertNull(Update.tagFrom("https://h/o/r/releases/tag/v0.14"));
        assertNull(Update.tagFrom("https://h/o/r/releases/tag/v0.14.3-rc1"));
        assertNull(Update.tagFrom("https://h/o/r/releases"));
        Update.Offer o = Update.offerFrom(new JSONObject(
            "{\"apk\":{\"code\":110000,\"release\":\"v0.110.0\",\"shell\":2},\"phone\":{\"code\":110001}}"), "0.110.1");
        assertEquals("0.110.0", o.apkRelease);
        assertEquals("0.110.1", o.codeRelease);
        assertEquals(Integer.MAX_VALUE, o.minShell);
        // An empty manifest gives an apk code of 0.
        assertEquals(0, Update.offerFrom(new JSONObject("{}"), "1.0.0").apkCode);
    }

    // ── helpers

    /** Heard as news, then checked and refused for its foreign signature. */
    private static void heardAndRefused(String v) throws InterruptedException {
        until(30, () -> {
            boolean heard = false;
            // The log is read in order, so the manifest line counts only after the news line for
            // v.
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(Update.TAG))
                if (l.msg.equals("release " + v + " is out (news)")) heard = true;
                else if (heard && l.msg.startsWith("GitHub: the latest release's harbor-app.json: ")) return true;
            return false;
        });
    }

    /** Publishes the release after the latest one. */
    private String publishNext() throws Exception {
        String[] p = Update.latestTag().split("\\.");
        // The minor part goes up by one and the patch resets, so 0.110.3 becomes 0.111.0.
        String v = p[0] + "." + (Integer.parseInt(p[1]) + 1) + ".0";
        stands.release.publish(v);
        return v;
    }

    private static long code(String v) {
        String[] p = v.split("\\.");
        // Three numeric parts are required, or parseLong or the index throws.
        return Long.parseLong(p[0]) * 1_000_000 + Long.parseLong(p[1]) * 1_000 + Long.parseLong(p[2]);
    }

    /** Runs the main looper until done, for at most s seconds. */
    private static void until(int s, BooleanSupplier done) throws InterruptedException {
        // Up to s times 20 rounds of idling the main looper and sleeping 50 ms; the last assert
        // checks the condition once more after the final round.
        for (int i = 0; i < s * 20 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
