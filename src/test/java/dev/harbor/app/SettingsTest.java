/*
 * Drives the Settings activity under Robolectric against the HubServer that Env starts, doing each
 * job by tapping views as a user would. Each test first edits desk.data while holding the desk
 * lock, the same lock captcha() reads under. It then opens Settings for the signed-in hub ws:home
 * and waits on the screen with until. Each round of until moves the main looper 100 ms of fake
 * time and sleeps 50 ms of real time, so posted UI work and background requests both advance. The
 * helpers find views by their text, climb to a clickable ancestor to tap, and read dialogs from
 * the latest one shown.
 */
package dev.harbor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import dev.harbor.stubs.HubApps;
import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** The Settings screen's jobs, launched as a user does, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    private Application app;
    private Stands stands;
    private HubServer desk;
    private Hubs hubs;
    private Hub hub;

    /**
     * Runs before each test. It starts the servers through Env, keeps the PC named pc_desk, signs
     * in and keeps the Hubs screen, then loads ws:home, whose id every Settings intent must carry.
     */
    @Before public void signIn() throws Exception {
        stands = Env.start();
        desk = stands.pc("pc_desk");
        hubs = Env.signIn().get();
        app = RuntimeEnvironment.getApplication();
        hub = Hub.get(app, "ws:home");
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when this
     * returns.
     */
    private Settings open(Intent i) {
        return Robolectric.buildActivity(Settings.class, i).setup().get();
    }

    private Settings open() {
        return open(new Intent(app, Settings.class).putExtra("hub", hub.id));
    }

    @Test public void opensFromTheSidebarAWorkspaceAndANotification() throws Exception {
        Chats chats = Robolectric.buildActivity(Chats.class, new Intent(app, Chats.class).putExtra("hub", hub.id)).setup().get();
        ArrayList<View> button = new ArrayList<>();
        // The sidebar's Settings button is matched by content description, not by visible text.
        chats.getWindow().getDecorView().findViewsWithText(button, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        Intent fromSidebar = shadowOf(chats).getNextStartedActivity();

        ((View) Env.text(hubs, "Sam's workspace").getParent().getParent()).performLongClick();
        Intent fromWorkspace = shadowOf(hubs).getNextStartedActivity();

        // All three ways in, including a notification's tap target, must open Settings for the
        // same hub.
        for (Intent i : new Intent[]{fromSidebar, fromWorkspace, note("whatsapp", "wa")}) {
            assertEquals(Settings.class.getName(), i.getComponent().getClassName());
            assertEquals(hub.id, i.getStringExtra("hub"));
        }
        Settings s = open(fromWorkspace);
        // The screen opened from the workspace must load both the hub's own settings and the apps
        // card.
        until(() -> find(s, "Agents may use") != null && find(s, "Integrations") != null, "the hub's settings and the apps");
    }

    @Test public void changesHubSettingsThroughTheTree() throws Exception {
        // hub_update offers 0.110.0 with the PC's current version alongside it, and the test then
        // expects a row reading "0.110.0 is ready".
        synchronized (desk) {
            desk.data.put("hub_update", new JSONObject().put("version", "0.110.0").put("current", desk.data.optString("version")));
        }
        Settings s = open();
        until(() -> find(s, "Default account") != null, "the hub's settings");

        // After Codex is picked in the account dialog, the test waits until acc_codex shows on the
        // screen.
        tap(s, "Default account");
        tap(dialog(), "Codex");
        until(() -> find(s, "acc_codex") != null, "the picked account");

        tap(s, "Agents may use");
        // Checks the third item of the multi-choice list and confirms. The summary must then list
        // Mail after the other two uses.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> find(s, "Web search, Shell commands, Mail") != null, "mail allowed");

        // The confirm dialog's title names the PC desk, and confirming must show the install in
        // progress.
        tap(s, "0.110.0 is ready");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Harbor on desk?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> find(s, "Installing 0.110.0") != null, "the hub updating");

        tap(s, "Release notes");
        // Release notes must start a view intent whose data is the releases page.
        assertEquals("https://github.com/example-dev/harbor/releases", shadowOf(s).getNextStartedActivity().getDataString());

        tap(s, "Discord");
        until(() -> find(dialog(), "can join servers and talk on Discord") != null, "the Discord sheet");
    }

    @Test public void connectsGmail() throws Exception {
        // Gives the gmail entry a web client id before the screen opens.
        synchronized (desk) { desk.data.getJSONObject("gmail").put("web_client_id", "harbor.apps.example"); }
        // No credential service answers here, so Google's account sheet can't open.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Settings s = open();
        until(() -> find(s, "Integrations") != null, "the apps");
        tap(s, "Gmail");
        until(() -> find(dialog(), "Pick it from your phone's accounts") != null, "the Gmail sheet");
        tap(dialog(), "Pick it from your phone's accounts");
        // Google's account sheet isn't here: Android's account chooser comes next.
        shadowOf(s).receiveResult(forResult(s, Gmail.PICK), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "sam.rivera@work.example"));
        // Play services and then AccountManager give no code, so the browser signs in.
        Intent[] browser = new Intent[1];
        // getNextStartedActivity consumes each intent it returns, so every round discards any
        // non-VIEW start until the browser's view intent comes. The array lets the lambda hand
        // that intent back out.
        until(() -> (browser[0] = shadowOf(s).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(browser[0].getAction()), "the browser");
        // The sign-in URL carries the picked account as login_hint. Fetching it over HTTP from the
        // test must return the page that sends the user back to the app.
        assertTrue(browser[0].getDataString().contains("login_hint=sam.rivera"));
        try (java.io.InputStream page = new URL(browser[0].getDataString()).openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("Go back to Harbor"));
        }
        // The sheet must then show the account as connected and name the last path tried.
        until(() -> find(dialog(), "sam.rivera@work.example") != null, "the connected account");
        assertNotNull(find(dialog(), "Last try: Android's token request"));
    }

    @Test public void linksWhatsAppWithItsQr() throws Exception {
        // WhatsApp starts unlinked, with the number it will show once linked.
        synchronized (desk) { desk.data.put("whatsapp", new JSONObject().put("linked", false).put("as", "+1 555 0142")); }
        Settings s = open();
        until(() -> find(s, "Integrations") != null, "the apps");
        tap(s, "WhatsApp");
        until(() -> find(dialog(), "Sign in") != null, "the WhatsApp sheet");
        tap(dialog(), "Sign in");
        // qr() finds the first image wider than 100 px. Its width must equal 33 times the scale
        // DiscordKit gives for a 25-entry array at 240 dp.
        until(() -> qr(dialog()) != null, "the QR code");
        assertEquals(33 * DiscordKit.scale(new String[25], Ui.dp(240)), qr(dialog()).getDrawable().getIntrinsicWidth());
        // HubApps.scan marks the code as scanned on desk, and the open sheet must pick that up
        // while until steps.
        HubApps.scan(desk, "whatsapp");
        until(() -> find(dialog(), "Linked as +1 555 0142") != null, "the link");
        // Closing the sheet leaves Settings on screen. last() is used because the text also
        // matches earlier in view order.
        ShadowDialog.getLatestDialog().dismiss();
        // The apps card, below the hub's own rows, shows the link in the colour of its tone.
        until(() -> last(s, "Linked as +1 555 0142") != null && ((TextView) last(s, "Linked as +1 555 0142")).getCurrentTextColor() == Ui.GREEN, "the apps card redrawn");
    }

    @Test public void linksDiscordAndSolvesItsCaptcha() throws Exception {
        synchronized (desk) { desk.data.put("discord", new JSONObject().put("linked", false).put("as", "sam#0142")); }
        // Opened from a discord-link notification, Settings goes straight to the Discord sheet
        // without any tap.
        Settings s = open(note("discord", "discord-link"));
        until(() -> find(dialog(), "Sign in") != null, "the Discord sheet");
        tap(dialog(), "Sign in");
        until(() -> qr(dialog()) != null, "the login QR");
        HubApps.scan(desk, "discord");
        until(() -> find(dialog(), "Linked as sam#0142") != null, "the link");

        // Posts a captcha for joining Tide Pool on desk, then opens DiscordCaptcha from its
        // notification.
        String id = HubApps.captcha(desk, "c_captcha", "Tide Pool");
        DiscordCaptcha c = Robolectric.buildActivity(DiscordCaptcha.class, note("discord", "discord-captcha")).setup().get();
        until(() -> find(c, "Tap the captcha") != null, "the captcha");
        assertNotNull(find(c, "To join Tide Pool"));
        // The content's first child is the page, and that page's third child is the view that
        // takes the touches.
        View page = (View) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
        page = ((ViewGroup) page).getChildAt(2);
        // Each round reads a fresh copy of the captcha and taps one unmarked tile of the target
        // colour. It then waits until desk has recorded a new mark or the captcha has left
        // pending.
        for (int done = 0; ; ) {
            JSONObject cap = captcha(id);
            if (!"pending".equals(cap.optString("state"))) break;
            int tile = next(cap);
            // The centre of the tile on the 320 × 392 page, mapped into the view as the image is fitted.
            int[] box = DiscordKit.inset(page.getWidth(), page.getHeight(), 320, 392);
            float x = box[0] + (8 + tile % 3 * 104 + 48) * box[2] / 320f, y = box[1] + (80 + tile / 3 * 104 + 48) * box[3] / 392f;
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            // marked is read before the wait begins, so the wait can see the array grow.
            int marked = cap.getJSONArray("marked").length();
            until(() -> captcha(id).getJSONArray("marked").length() > marked || !"pending".equals(captcha(id).optString("state")), "the tap");
            // A fourth tap fails the test, so at most three taps may solve the captcha.
            assertTrue(++done < 4);
        }
        until(() -> find(c, "Discord joined Tide Pool") != null, "the join");
    }

    @Test public void turnsANotificationKindOffAndSetsQuietHours() throws Exception {
        Settings s = open();
        // The switch is taken from the row two levels above the text. The kind starts on, and one
        // click must turn Notes.on false for done.
        Switch done = switchOf(row(s, "A lead chat finished"));
        assertTrue(done.isChecked());
        done.performClick();
        assertFalse(Notes.on(s, "done"));

        // Switching quiet hours on shows 22:00 to 07:00. Moving the start to 23:15 must store 23 ×
        // 60 + 15 = 1395 minutes.
        switchOf(row(s, "Quiet hours")).performClick();
        until(() -> find(s, "22:00 \u2013 07:00") != null, "quiet hours on");
        tap(s, "From");
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(23, 15);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> find(s, "23:15 \u2013 07:00") != null, "the new start");
        assertEquals(23 * 60 + 15, Notes.quietFrom(s));
    }

    @Test public void revokesAnApp() throws Exception {
        // Each existing grant is revoked by its hash first, so the screen lists only the one
        // paired below.
        LocalGate gate = LocalApi.gate(app);
        // Apps paired by earlier tests would keep the list up.
        for (LocalGate.Grant g : gate.grants()) gate.revoke(g.hash);
        // Pairs and approves one app named Notes app for the chat Plans, giving the screen exactly
        // one grant with a Remove button.
        LocalGate.Pair p = gate.pairStart("c1", "Notes app", null);
        gate.approve(p.code, "com.example.notes", "Notes app", "Plans");
        Settings s = open();
        assertNotNull(find(s, "Chats with \u201cPlans\u201d"));
        tap(s, "Remove");
        // Confirming must drop the Other apps heading from the screen and leave no grant in the
        // gate.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> find(s, "Other apps") == null, "the app gone from the list");
        assertTrue(gate.grants().isEmpty());
    }

    @Test public void checksForAnUpdate() throws Exception {
        // Counts the requests the release server has already seen, so only this test's requests
        // are checked at the end.
        int asked = stands.release.asked.size();
        Settings s = open();
        tap(s, "Tap to check for updates");
        assertNotNull(find(s, "Checking for updates"));
        // The stand-in signs with a key of its own, so the app refuses its release.
        until(() -> find(s, "harbor-app.json") != null, "the refusal");
        // The refusal must show in Ui.RED and no arrow may appear. This test's requests must
        // include HEAD /releases/latest.
        assertEquals(Ui.RED, ((TextView) find(s, "harbor-app.json")).getCurrentTextColor());
        assertNull(find(s, "\u2192"));
        assertTrue(stands.release.asked.subList(asked, stands.release.asked.size()).contains("HEAD /releases/latest"));
    }

    @Test public void opensPeopleFromTheProfileCheckAndSetsThePhoto() throws Exception {
        synchronized (desk) {
            // The key includes System.nanoTime, so each run posts a key not used before.
            desk.data.put("profile_check", new JSONObject().put("key", "names-" + System.nanoTime())
                    .put("title", "Is this still you?").put("body", "Harbor shows Sam Rivera on this PC."));
        }
        Chats chats = Robolectric.buildActivity(Chats.class, new Intent(app, Chats.class).putExtra("hub", hub.id)).setup().get();
        until(() -> find(chats, "Review") != null, "the profile check");
        tap(chats, "Review");
        Intent[] people = new Intent[1];
        // Review must start an activity carrying the people extra, and that same intent then opens
        // Settings.
        until(() -> (people[0] = shadowOf(chats).getNextStartedActivity()) != null && people[0].hasExtra("people"), "the people screen started");
        assertTrue(people[0].getBooleanExtra("people", false));
        Settings s = open(people[0]);
        until(() -> find(s, "Your photo") != null, "the people screen");
        // The people screen shows Your photo and has no This phone row.
        assertNull(find(s, "This phone"));

        tap(s, "Your photo");
        // A blank 640 × 480 PNG in the cache dir is returned as the image picker's result. The
        // screen must then say the photo was set from the phone.
        File png = new File(app.getCacheDir(), "me.png");
        ImageIO.write(new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(s).receiveResult(forResult(s, Base.PICK_IMAGE), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        until(() -> find(s, "Set from your phone") != null, "the photo on the PC");
    }

    // ---- helpers ----

    /** The tap target of a notification of this kind and key from the hub's own PC. */
    private Intent note(String kind, String key) throws Exception {
        // Posts through Notes.show, looks the notification up by Notes.tag(hub, key) and id 1, and
        // returns the intent saved in its content PendingIntent.
        Notes.show(app, hub, "", new JSONObject().put("kind", kind).put("key", key).put("title", kind));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Notes.tag(hub, key), 1);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private JSONObject captcha(String id) throws Exception {
        // Reads under the desk lock and returns a copy rebuilt from toString, so later changes to
        // desk.data don't reach the caller's object.
        synchronized (desk) {
            for (int i = 0; i < desk.data.getJSONArray("captchas").length(); i++) {
                JSONObject c = desk.data.getJSONArray("captchas").getJSONObject(i);
                if (id.equals(c.getString("id"))) return new JSONObject(c.toString());
            }
        }
        throw new AssertionError("no captcha " + id);
    }

    /** A tile of the asked colour not marked yet. */
    private static int next(JSONObject cap) throws Exception {
        JSONArray tiles = cap.getJSONArray("tiles"), marked = cap.getJSONArray("marked");
        // The label lets an already marked tile skip straight to the next index. Only indexes 0 to
        // 8 are tried, one per tile of the 3 × 3 grid.
        outer:
        for (int i = 0; i < 9; i++) {
            if (tiles.getInt(i) != cap.getInt("target")) continue;
            for (int j = 0; j < marked.length(); j++) if (marked.getInt(j) == i) continue outer;
            return i;
        }
        throw new AssertionError("nothing left to tap");
    }

    /** The intent the activity started for this request code. */
    private static Intent forResult(Activity a, int code) throws Exception {
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        // Started-for-result intents with other request codes are consumed and passed over.
        until(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null && r[0].requestCode == code, "request " + code);
        return r[0].intent;
    }

    /** One round of the main looper, its clock moved on 100 ms, as the pacing and polls need. */
    private static void step() throws InterruptedException {
        // idleFor moves the main looper's fake clock and runs whatever falls due. The real sleep
        // gives background threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    private interface Check { boolean ok() throws Exception; }

    /** Steps until cond holds; fails after about a minute, for loaded machines. */
    private static void until(Check cond, String what) throws Exception {
        // 1200 rounds, each with at least 50 ms of real sleep, give the minute.
        for (int i = 0; i < 1200; i++) {
            step();
            if (cond.ok()) return;
        }
        fail("timed out waiting for " + what);
    }

    private static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Without a dialog, an empty new View is returned, so find on it gives null instead of
        // throwing.
        return d == null ? new View(RuntimeEnvironment.getApplication()) : d.getWindow().getDecorView();
    }

    /** The first visible view under root showing the text s (case ignored), or null. */
    private static View find(View root, String s) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches text that contains s, so a fragment finds a longer label.
        root.findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(0);
    }

    /** The last visible view showing the text s, or null. */
    private static View last(Activity a, String s) {
        ArrayList<View> out = new ArrayList<>();
        // Searches the whole window like find, but keeps the last match in view order.
        a.getWindow().getDecorView().findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(out.size() - 1);
    }

    private static View find(Activity a, String s) {
        return find(a.getWindow().getDecorView(), s);
    }

    /** Taps the row or button showing the text s, once it shows. */
    private static void tap(View root, String s) throws Exception {
        // Waits for the text to show, then climbs parents until one is clickable, since the text
        // itself may sit inside a clickable row.
        until(() -> find(root, s) != null, s);
        View v = find(root, s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static void tap(Activity a, String s) throws Exception {
        tap(a.getWindow().getDecorView(), s);
    }

    /** The QR code: the one large image. */
    private static ImageView qr(View root) {
        // Searches depth-first: an ImageView whose drawable is wider than 100 px is taken,
        // otherwise the first hit among the children in order.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && ((ImageView) root).getDrawable().getIntrinsicWidth() > 100) return (ImageView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView v = qr(((ViewGroup) root).getChildAt(i));
                if (v != null) return v;
            }
        return null;
    }

    /** The card row holding the text s. */
    private static ViewGroup row(Activity a, String s) {
        View t = find(a, s);
        assertNotNull("nothing reads " + s, t);
        // The row is the text's grandparent, which switchOf then scans.
        return (ViewGroup) t.getParent().getParent();
    }

    private static Switch switchOf(ViewGroup row) {
        // Only direct children are checked, and a row without a Switch fails the test.
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof Switch) return (Switch) row.getChildAt(i);
        throw new AssertionError("no switch");
    }
}
