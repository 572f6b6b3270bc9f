/*
 * Tests of a workspace's chat list, plus the helpers that ChatTest imports statically. The helpers
 * find views by text, content description, hint or class by walking the window's view tree with
 * all(), tap through the nearest clickable ancestor, pick entries from the latest AlertDialog by
 * label, and turn a screen's next matching started intent into a running activity with
 * Robolectric. record reads a HubServer's chat list while holding that server's lock, so tests can
 * compare the screen with the data behind it.
 */
package dev.harbor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** A workspace's chats as the user meets them in the sidebar list. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * One pass covers the list's sections, the folded settled group, search, the project filter
     * and the theme toggle.
     */
    @Test public void workspaceListsProjectsThreadsAndSettled() throws Exception {
        Env.start();
        Chats c = workspace("Sam's workspace", "Fix the login crash");
        for (String s : new String[]{"PROJECTS", "harbor-app", "website", "THREADS", "Weeknight recipes"})
            assertNotNull(s, Env.text(c, s));
        // Settled work is folded until asked for.
        assertNull(Env.text(c, "Try the old build script"));
        // Matching the prefix "Settled (" finds the header whatever count it shows.
        click(Env.text(c, "Settled ("));
        assertNotNull(Env.text(c, "old-scripts"));
        assertNotNull(Env.text(c, "Try the old build script"));
        // Search narrows the list by title.
        desc(c, "Search everything").performLongClick();
        field(c, "Search chats").setText("fonts");
        assertNotNull(Env.text(c, "Install the new fonts"));
        assertNull(Env.text(c, "Fix the login crash"));
        field(c, "Search chats").setText("");
        // The project filter keeps one project's chats.
        click(Env.text(c, "Projects"));
        click(inDialog("website"));
        assertNotNull(Env.text(c, "Install the new fonts"));
        assertNull(Env.text(c, "Fix the login crash"));
        assertNull(Env.text(c, "Weeknight recipes"));
        // One tap flips the theme.
        boolean dark = Ui.dark;
        desc(c, dark ? "Light theme" : "Dark theme").performClick();
        assertEquals(!dark, Ui.dark);
    }

    @Test public void chatMenuRenamesSettlesMovesSharesAndDeletes() throws Exception {
        Stands s = Env.start();
        HubServer desk = s.pc("pc_desk");
        Chats c = workspace("Sam's workspace", "Ideas for a blog");
        menu(c, "Ideas for a blog", "Rename");
        // The rename dialog's first EditText holds the title.
        EditText title = (EditText) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
        title.setText("Blog ideas");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Env.idle(() -> Env.text(c, "Blog ideas") != null, "the new title");

        menu(c, "Blog ideas", "Copy link");
        assertEquals("harbor://chat/c_ideas", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
            .getPrimaryClip().getItemAt(0).getText().toString());

        menu(c, "Blog ideas", "Move to workspace…");
        Env.idle(() -> inDialog("Team workspace") != null, "the workspaces");
        click(inDialog("Team workspace"));
        Env.idle(() -> "It shows under Team workspace now".equals(ShadowToast.getTextOfLatestToast()), "the move");
        // The move shows in desk's record as the workspace id "team".
        assertEquals("team", record(desk, "c_ideas").getString("workspace"));

        menu(c, "Blog ideas", Chats.SHARE);
        Env.idle(() -> inDialog("Sam's workspace") != null, "the shares");
        click(inDialog("Sam's workspace"));
        Env.idle(() -> "Shared with Sam's workspace".equals(ShadowToast.getTextOfLatestToast()), "the share");

        menu(c, "Blog ideas", "Settle");
        Env.idle(() -> record(desk, "c_ideas").optBoolean("settled"), "the settle");

        menu(c, "Compress the images", "Make main chat");
        Env.idle(() -> "Its project's header opens it now".equals(ShadowToast.getTextOfLatestToast()), "the main chat");
        // Both project chats are checked: the chosen one becomes main and the former main chat no
        // longer is.
        assertTrue(record(desk, "c_limit").getBoolean("main"));
        assertFalse(record(desk, "c_site").getBoolean("main"));

        menu(c, "Notes for the trip", "Move to PC…");
        Env.idle(() -> inDialog("lab") != null, "the PCs");
        click(inDialog("lab"));
        Env.idle(() -> "Moving to lab…".equals(ShadowToast.getTextOfLatestToast()), "the move to lab");
        // Moving to lab removes the record from desk, and lab's record sets its home to pc_lab.
        assertNull(record(desk, "c_trip"));
        assertEquals("pc_lab", record(s.pc("pc_lab"), "c_trip").getString("home"));

        menu(c, "Scratch", "Delete");
        // Delete asks for confirmation, and its positive button carries out the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Env.idle(() -> Env.text(c, "Scratch") == null, "the deleted chat to leave the list");
        assertNull(record(desk, "c_scratch"));
    }

    @Test public void newSessionStartsAChat() throws Exception {
        Env.start();
        Chats c = workspace("Sam's workspace", "Fix the login crash");
        click(Env.text(c, "New session"));
        NewChat n = follow(c, NewChat.class);
        Env.idle(() -> Env.text(n, "harbor-app") != null, "the project it starts in");
        // With the keyboard up, the project picker waits for it to go; once closed, a later
        // layout of its chip doesn't open it again.
        field(n, "Chat with").requestFocus();
        shadowOf(n).setCurrentFocus(field(n, "Chat with"));     // the host doesn't track it itself
        click(Env.text(n, "harbor-app"));
        // The picker opens only after the keyboard has gone, so the wait polls for the popup
        // instead of expecting it at once.
        ProjectsTest.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, "the project picker");
        android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.dismiss();
        TextView chip = Env.text(n, "harbor-app");
        // Moving the chip down one pixel forces a new layout; after the main looper is drained,
        // the dismissed picker must not have reopened.
        chip.layout(chip.getLeft(), chip.getTop() + 1, chip.getRight(), chip.getBottom() + 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(pop.isShowing());
        field(n, "Chat with").setText("Check the release notes");
        desc(n, "Send").performClick();
        Chat chat = follow(n, Chat.class);
        Env.idle(() -> Env.text(chat, "Received “Check the release notes”") != null, "the answer");
        assertEquals("Check the release notes", chat.barTitle.getText().toString());
    }

    @Test public void anotherWorkspacesPcStandsInWhileHomeIsOff() throws Exception {
        Stands s = Env.start();
        Activity hubs = Env.signIn().get();
        s.pc("pc_desk").power(false);
        try {
            click(Env.text(hubs, "Sam's workspace"));
            Chats c = follow(hubs, Chats.class);
            // Home is off: the list says so, finds lab in the team workspace and moves there once.
            Chats lab = follow(c, Chats.class);
            assertEquals("desk is off: using lab.", ShadowToast.getTextOfLatestToast());
            assertEquals("ws:team", lab.hub.id);
            Env.idle(() -> Env.text(lab, "Plot last week's readings") != null, "lab's chats");
            assertNotNull(Env.text(lab, "Using lab while desk is off"));
            assertNotNull(Env.text(lab, "Its owner lets your chats only edit files there."));
        } finally {
            // desk is powered back on even when an assertion fails.
            s.pc("pc_desk").power(true);
        }
    }

    // ── helpers shared by the chat tests ────────────────────────────────────

    /** Signs in, opens the workspace from Hubs as the user does, and waits for a chat title. */
    static Chats workspace(String name, String shows) throws Exception {
        return workspace(Env.signIn().get(), name, shows);
    }

    /** Opens the workspace from a signed-in Hubs and waits for a chat title. */
    static Chats workspace(Activity hubs, String name, String shows) throws Exception {
        click(Env.text(hubs, name));
        Chats c = follow(hubs, Chats.class);
        Env.idle(() -> Env.text(c, shows) != null, shows);
        return c;
    }

    /** Waits for the activity to start that screen (passing over anything else it starts) and builds it. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) throws InterruptedException {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] i = {null};
        Env.idle(() -> {
            // Takes started intents one at a time and drops any for other screens; for example,
            // with a Chats intent queued ahead of the Chat one, asking for Chat discards the Chats
            // intent and stops at Chat.
            for (Intent n; i[0] == null && (n = shadowOf(from).getNextStartedActivity()) != null; )
                if (n.getComponent() != null && n.getComponent().getClassName().equals(screen.getName())) i[0] = n;
            return i[0] != null;
        }, screen.getSimpleName());
        // setup() runs the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(screen, i[0]).setup().get();
    }

    /** Long-presses a chat row and picks a menu entry. */
    static void menu(Activity a, String chat, String entry) {
        // Climbs from the title text to the first ancestor that accepts a long press, the chat
        // row.
        View row = Env.text(a, chat);
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int at = Arrays.asList(shadowOf(d).getItems()).stream().map(String::valueOf).toList().indexOf(entry);
        // The assertion turns a missing entry into a failure that names it, instead of a click at
        // index -1.
        assertTrue(entry + " in the menu", at >= 0);
        shadowOf(d).clickOnItem(at);
    }

    /** The stand-in's record of a chat, or null. */
    static JSONObject record(HubServer pc, String id) {
        synchronized (pc) {
            // Searches the list in order for the id and returns the first record that matches.
            for (int i = 0; i < pc.list("chats").length(); i++)
                if (id.equals(pc.list("chats").optJSONObject(i).optString("id"))) return pc.list("chats").optJSONObject(i);
        }
        return null;
    }

    /** The view whose content description contains d. */
    static View desc(Activity a, String d) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches any content description containing d, ignoring case.
        a.getWindow().getDecorView().findViewsWithText(out, d, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("nothing described as " + d, out.isEmpty());
        // When several views match, the first one in tree order is used.
        return out.get(0);
    }

    /** The text field whose hint contains hint. */
    static EditText field(Activity a, String hint) {
        // String.valueOf turns a missing hint into "null", so fields without a hint are skipped
        // instead of throwing.
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(hint)) return (EditText) v;
        fail("no field " + hint);
        // fail always throws, so this return only satisfies the compiler.
        return null;
    }

    /** The first text in the dialog or sheet shown last that contains s, or null. */
    static TextView inDialog(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet, so it works as a polling condition for
        // Env.idle.
        if (d == null || d.getWindow() == null) return null;
        for (View v : all(d.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        return null;
    }

    /** Taps a text, or the nearest of its parents that takes taps. */
    static void click(View v) {
        assertNotNull(v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View root, Class<?> kind) {
        // Returns the first view of the given class, or null if there is none.
        for (View v : all(root)) if (kind.isInstance(v)) return v;
        return null;
    }

    /**
     * Builds the list in pre-order, each view before its children, depth first; a view with no
     * children gives a list of one.
     */
    static ArrayList<View> all(View v) {
        ArrayList<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
