package dev.harbor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dev.harbor.stubs.ReleaseServer;
import dev.harbor.stubs.Stands;

/** The Settings screen's jobs, launched as a user does, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Stands stands;
    private Hubs hubs;
    private Hub hub;

    @Before public void signIn() throws Exception {
        stands = Env.start();
        hubs = Env.signIn().get();
        hub = Hub.get(RuntimeEnvironment.getApplication(), "ws:home");
    }

    private Settings open(Intent i) {
        return Robolectric.buildActivity(Settings.class, i).setup().get();
    }

    private Settings open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("hub", hub.id));
    }

    @Test public void opensFromTheSidebarAWorkspaceAndANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Chats chats = Robolectric.buildActivity(Chats.class, new Intent(app, Chats.class).putExtra("hub", hub.id)).setup().get();
        ArrayList<View> button = new ArrayList<>();
        chats.getWindow().getDecorView().findViewsWithText(button, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        Intent fromSidebar = shadowOf(chats).getNextStartedActivity();

        row(hubs, "Sam's workspace").performLongClick();
        Intent fromWorkspace = shadowOf(hubs).getNextStartedActivity();

        Notes.show(app, hub, "", new JSONObject().put("kind", "whatsapp").put("key", "wa").put("title", "WhatsApp"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent fromNote = shadowOf(n.contentIntent).getSavedIntent();

        for (Intent i : new Intent[]{fromSidebar, fromWorkspace, fromNote}) {
            assertEquals(Settings.class.getName(), i.getComponent().getClassName());
            assertEquals(hub.id, i.getStringExtra("hub"));
        }
        Settings s = open(fromNote);
        Env.idle(() -> Env.text(s, "Integrations") != null, "the integrations card");
    }

    @Test public void turnsANotificationKindOffAndSetsQuietHours() throws Exception {
        Settings s = open();
        Switch done = switchOf(row(s, "A lead chat finished"));
        assertTrue(done.isChecked());
        done.performClick();
        assertFalse(Notes.on(s, "done"));

        switchOf(row(s, "Quiet hours")).performClick();
        Env.idle(() -> Env.text(s, "22:00 \u2013 07:00") != null, "quiet hours on");
        tap(s, "From");
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(23, 15);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Env.idle(() -> Env.text(s, "23:15 \u2013 07:00") != null, "the new start");
        assertEquals(23 * 60 + 15, Notes.quietFrom(s));
    }

    @Test public void revokesAnApp() throws Exception {
        LocalGate gate = LocalApi.gate(RuntimeEnvironment.getApplication());
        LocalGate.Pair p = gate.pairStart("c1", "Notes app", null);
        gate.approve(p.code, "com.example.notes", "Notes app", "Plans");
        Settings s = open();
        assertNotNull(Env.text(s, "Chats with \u201cPlans\u201d"));
        ((TextView) Env.text(s, "Remove")).performClick();
        alert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Env.idle(() -> Env.text(s, "Other apps") == null, "the app gone from the list");
        assertTrue(gate.grants().isEmpty());
    }

    @Test public void checksForAnUpdate() throws Exception {
        try (ReleaseServer releases = new ReleaseServer(v -> {})) {
            releases.publish("9.0.0");
            Ui.prefs(RuntimeEnvironment.getApplication()).edit().putString("release_repo", releases.url()).commit();
            Settings s = open();
            tap(s, "Tap to check for updates");
            assertNotNull(Env.text(s, "Checking for updates"));
            // The stand-in signs with a key of its own, so the app refuses its release.
            Env.idle(() -> Env.text(s, "harbor-app.json") != null, "the refusal");
            assertEquals(Ui.RED, Env.text(s, "harbor-app.json").getCurrentTextColor());
            assertNull(Env.text(s, "\u2192"));
            assertTrue(releases.asked.contains("HEAD /releases/latest"));
        }
    }

    // ---- helpers ----

    /** The card row holding the text s. */
    private static ViewGroup row(Activity a, String s) {
        TextView t = Env.text(a, s);
        assertNotNull("nothing reads " + s, t);
        return (ViewGroup) t.getParent().getParent();
    }

    private static Switch switchOf(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof Switch) return (Switch) row.getChildAt(i);
        throw new AssertionError("no switch");
    }

    /** Taps the row or button that holds the text s. */
    private static void tap(Activity a, String s) {
        View v = Env.text(a, s);
        assertNotNull("nothing reads " + s, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
