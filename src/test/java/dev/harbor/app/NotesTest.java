/*
 * Drives the notification path end to end: Env.start brings up the PCs, a signed-in screen is
 * paused and Base.resumed zeroed so no app screen counts as in front, then the Listen service or
 * the Alive job posts notes. Notes are found by title in the shadow NotificationManager, their
 * action intents fired as broadcasts, and the PC's data polled until the reply or the continue
 * arrives. Notification permission is granted before anything can post.
 */
package dev.harbor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** Notifications from the PC, and answering them from the notification. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void listenPostsNotesThatReplyAndContinue() throws Exception {
        Stands s = Env.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Env.signIn().pause();
        // No screen of the app is in front (earlier tests' screens in this JVM still count).
        Base.resumed = 0;
        // No flags and start id 1; destroyed in finally so the service does not outlive the test.
        ServiceController<Listen> listen = Robolectric.buildService(Listen.class).create().startCommand(0, 1);
        try {
            Notification ask = note("Install the new fonts"), limit = note("Compress the images");
            assertEquals("Allow running npm install?", ask.extras.getString(Notification.EXTRA_TEXT));
            // Reply from the notification: the text goes to the chat.
            Notification.Action reply = ask.actions[0];
            // The saved intent is what the PendingIntent wraps; adding a RemoteInput result under
            // "text" mimics typing the reply in the notification.
            Intent i = shadowOf(reply.actionIntent).getSavedIntent();
            Bundle typed = new Bundle();
            typed.putCharSequence("text", "Yes, install them");
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), i, typed);
            app.sendBroadcast(i);
            HubServer desk = s.pc("pc_desk");
            // Reads the PC's data under its lock, the same lock the test helpers take when editing
            // it.
            Env.idle(() -> { synchronized (desk) { return desk.data.optJSONObject("items").optJSONArray("c_ask").toString().contains("Yes, install them"); } },
                "the reply in the chat");
            // The two-argument lookup does not wait, so it can be polled inside Env.idle.
            Env.idle(() -> note("Sent", false) != null, "the note saying it was sent");
            // Continue from the limit's notification: the chat goes on.
            assertEquals("Continue", limit.actions[0].title.toString());
            app.sendBroadcast(shadowOf(limit.actions[0].actionIntent).getSavedIntent());
            Env.idle(() -> note("Continuing", false) != null, "the note saying it continues");
            // The continue must reach the PC: the limited chat runs again and is no longer marked
            // limited.
            assertTrue(ChatsTest.record(desk, "c_limit").optBoolean("running"));
            assertFalse(ChatsTest.record(desk, "c_limit").optBoolean("limited"));
        } finally {
            listen.destroy();
        }
    }

    @Test public void aliveJobPostsNotes() throws Exception {
        Env.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Env.signIn().pause();
        Base.resumed = 0;
        // The system runs the periodic job.
        Robolectric.buildService(Alive.class).create().get().onStartJob(new JobParameters(null, "", Alive.JOB,
            null, null, null, 0, false, false, false, null, null, null));
        assertEquals("Allow running npm install?", note("Install the new fonts").extras.getString(Notification.EXTRA_TEXT));
    }

    private Notification note(String title) throws InterruptedException {
        // Waits until a note with this title exists, then looks it up again to return it.
        Env.idle(() -> note(title, false) != null, "the note " + title);
        return note(title, false);
    }

    /**
     * The boolean only sets this overload apart from the waiting one and is never read; it returns
     * the first note whose EXTRA_TITLE equals title exactly, or null.
     */
    private Notification note(String title, boolean unused) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }
}
