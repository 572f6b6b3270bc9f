/*
 * Drives adding projects and each project's sidebar menu against PC servers, waiting with until
 * after each tap because answers arrive from other threads while the main looper runs on a virtual
 * clock. Each test checks what the screen shows (rows, toasts, dialogs) and also the PC's own
 * project and chat lists, read under the PC's lock. The helpers at the end are reused elsewhere in
 * the package: until polls, fixture seeds a project and its main chat, menu opens a project's
 * long-press menu, and the rest look up views and project records.
 */
package dev.harbor.app;

import static dev.harbor.app.ChatsTest.click;
import static dev.harbor.app.ChatsTest.desc;
import static dev.harbor.app.ChatsTest.field;
import static dev.harbor.app.ChatsTest.follow;
import static dev.harbor.app.ChatsTest.inDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** Adding a project, and a project's menu. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    @Test public void addsAFolderAndAGithubClone() throws Exception {
        HubServer desk = Env.start().pc("pc_desk");
        Chats c = ChatsTest.workspace("Sam's workspace", "Fix the login crash");
        desc(c, "Add project").performClick();
        NewProject n = follow(c, NewProject.class);
        // Each step's rows load from the PC, so every click waits for its row first.
        until(() -> Env.text(n, "Folders on desk") != null, "the sources");
        click(Env.text(n, "Folders on desk"));
        until(() -> Env.text(n, "src") != null, "the home folder");
        click(Env.text(n, "src"));
        until(() -> Env.text(n, "tide-tables") != null, "src's folders");
        field(n, "Search").setText("tide");
        // Typing "tide" hides "sketches", so its absence shows the filter applied.
        until(() -> Env.text(n, "sketches") == null, "the search");
        click(Env.text(n, "tide-tables"));
        until(() -> Env.text(n, "Add tide-tables") != null, "the add button");
        click(Env.text(n, "Add tide-tables"));
        until(() -> "Added tide-tables on desk".equals(ShadowToast.getTextOfLatestToast()), "the added folder");
        // The PC's record of the added folder carries the expected repository in its github field.
        assertEquals("sam-rivera/tide-tables", project(desk, "tide-tables").getString("github"));

        // A clone is a job the walk polls until the folder is there.
        desc(c, "Add project").performClick();
        NewProject g = follow(c, NewProject.class);
        until(() -> Env.text(g, "GitHub") != null, "the sources");
        click(Env.text(g, "GitHub"));
        until(() -> Env.text(g, "octo-org/shared-ui") != null, "the repositories");
        // A repository that is already a project is marked as such in the list.
        assertNotNull(Env.text(g, "Already a project"));
        click(Env.text(g, "octo-org/shared-ui"));
        until(() -> Env.text(g, "Cloning https://github.com/octo-org/shared-ui.git") != null, "the clone to start");
        // The PC stays put while the clone is polled.
        click(Env.text(g, "On desk"));
        assertNull(ChatsTest.inDialog("Which PC"));
        until(() -> "Added shared-ui on desk".equals(ShadowToast.getTextOfLatestToast()), "the clone");
        // The clone is real on disk: the project's path holds .git/config.
        assertTrue(new java.io.File(project(desk, "shared-ui").getString("path"), ".git/config").isFile());
    }

    @Test public void aCloneThatFailsSaysWhy() throws Exception {
        Env.start();
        Chats c = ChatsTest.workspace("Sam's workspace", "harbor-app");
        desc(c, "Add project").performClick();
        NewProject n = follow(c, NewProject.class);
        until(() -> Env.text(n, "Clone from a link") != null, "the sources");
        click(Env.text(n, "Clone from a link"));
        until(() -> Env.text(n, "Paste the address") != null, "the link step");
        // The field is found by its hint.
        field(n, "https://").setText("https://github.com/nobody/nothing.git");
        until(() -> Env.text(n, "Clone nothing") != null, "the clone row");
        click(Env.text(n, "Clone nothing"));
        // The failure text joins the address with the reason the PC returned.
        until(() -> Env.text(n, "Couldn't clone https://github.com/nobody/nothing.git: repository not found") != null, "the failure");
        // The walk goes on: the rows are back and take taps again.
        assertNotNull(Env.text(n, "Clone nothing"));
        // No "Cloning" progress row is left after the failure.
        assertNull(Env.text(n, "Cloning"));
    }

    @Test public void projectMenuRenamesPinsSetsIconsAndSettles() throws Exception {
        HubServer desk = Env.start().pc("pc_desk");
        fixture(desk, "kite", "Fly the kite");
        // Points the project at a folder named unlike it, so the repo lookup below follows the
        // folder name, not the project name.
        synchronized (desk) { project(desk, "kite").put("path", "/home/sam/src/tide-tables"); }
        Chats c = ChatsTest.workspace("Sam's workspace", "kite");
        menu(c, "kite", "Rename project");
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ChatsTest.find(d.getWindow().getDecorView(), EditText.class)).setText("kite-app");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Renamed kite to kite-app".equals(ShadowToast.getTextOfLatestToast()), "the rename");
        until(() -> Env.text(c, "kite-app") != null, "the new name in the list");
        // Its GitHub views follow the repo named like its folder, whatever the project's name.
        menu(c, "kite-app", "Issues");
        // The issues list's project extra is the repo named after the folder, unchanged by the
        // rename.
        assertEquals("sam-rivera/tide-tables", follow(c, GhList.class).getIntent().getStringExtra("project"));

        menu(c, "kite-app", "Keep on one account");
        until(() -> inDialog("Codex · sam@example.com") != null, "the accounts");
        click(inDialog("Codex · sam@example.com"));
        until(() -> "kite-app stays on Codex · sam@example.com".equals(ShadowToast.getTextOfLatestToast()), "the pin");
        // Pinning writes the chosen account id into the main chat's pin.
        assertEquals("acc_codex", ChatsTest.record(desk, "c_kite").getJSONObject("pin").getString("account"));

        // The icon the PC draws shows beside the project's name.
        menu(c, "kite-app", "Refresh the icon");
        until(() -> "Icon refreshed on desk".equals(ShadowToast.getTextOfLatestToast()), "the icon");
        // A BitmapDrawable background means the drawn icon has replaced the initial.
        until(() -> mark(c, "kite-app").getBackground() instanceof android.graphics.drawable.BitmapDrawable, "the icon beside the name");

        // A picture from the phone becomes the icon.
        java.io.File png = java.io.File.createTempFile("icon", ".png");
        // A 40×40 RGB image written as PNG to a temp file serves as the picked picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        String was = project(desk, "kite-app").getString("icon");
        menu(c, "kite-app", "Choose an icon");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
        // The picker started for a result is answered directly with RESULT_OK and the file's URI.
        shadowOf(c).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        until(() -> "Icon set on desk".equals(ShadowToast.getTextOfLatestToast()), "the chosen icon");
        // The icon field must differ from its value before the pick.
        assertNotEquals(was, project(desk, "kite-app").getString("icon"));

        menu(c, "kite-app", "Settle the project");
        until(() -> "Settled “kite-app”: it's under Settled".equals(ShadowToast.getTextOfLatestToast()), "the settle");
        assertTrue(project(desk, "kite-app").getBoolean("settled"));
        // Settling the project settles its chat too.
        assertTrue(ChatsTest.record(desk, "c_kite").getBoolean("settled"));
    }

    @Test public void movesAProjectToAnotherPcWithProgress() throws Exception {
        Stands s = Env.start();
        fixture(s.pc("pc_desk"), "drone", "Map the field");
        Chats c = ChatsTest.workspace("Sam's workspace", "drone");
        menu(c, "drone", "Move to another PC");
        until(() -> inDialog("lab") != null, "the PCs");
        click(inDialog("lab"));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Move".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText()), "the plan");
        // The plan counts the chats that go with the project, one here.
        assertNotNull(inDialog("and its 1 chat to lab"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> inDialog("To lab: Copying the folder") != null, "the progress");
        until(() -> inDialog("Moved drone to lab") != null, "the end of the move");
        // After the move the project is gone from desk, exists on lab, and its chat on lab points
        // at the new id.
        assertNull(project(s.pc("pc_desk"), "drone"));
        String id = project(s.pc("pc_lab"), "drone").getString("id");
        assertEquals(id, ChatsTest.record(s.pc("pc_lab"), "c_drone").getString("project_id"));
    }

    // ── helpers shared by these tests ───────────────────────────────────────

    /** Runs the main looper, its clock going 100 ms a round, until cond holds; about a minute at most. */
    static void until(BooleanSupplier cond, String what) throws InterruptedException {
        // The condition is checked only after an idle round, so even one already true costs 100 ms
        // of looper time; 1200 rounds give 120 s of looper time.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            // A real 50 ms pause lets server threads answer between rounds.
            Thread.sleep(50);
        }
        // Fails the test with what was awaited.
        fail("timed out waiting for " + what);
    }

    /** A project the user already has on pc, with its main chat c_<name>. */
    static void fixture(HubServer pc, String name, String chat) throws Exception {
        // The whole seed happens under pc's lock, so the server never sees a project without its
        // chat.
        synchronized (pc) {
            // The id is "9" plus the absolute value of the hash modulo 1000, stable per name: a
            // remainder of -42 gives "942".
            pc.list("projects").put(new JSONObject().put("id", "9" + Math.abs(name.hashCode() % 1000)).put("name", name)
                    .put("path", "/home/sam/src/" + name).put("workspace", "home").put("shared", new org.json.JSONArray()).put("icon", ""));
            pc.list("chats").put(new JSONObject().put("id", "c_" + name).put("title", chat).put("role", "lead")
                    .put("project_id", "9" + Math.abs(name.hashCode() % 1000)).put("main", true).put("updated_ms", System.currentTimeMillis()));
            // Signals the server that its lists changed.
            pc.changed(null);
        }
    }

    /** Long-presses a project's head in the sidebar and picks an entry of its menu. */
    static void menu(android.app.Activity a, String project, String entry) throws Exception {
        // The head's content description begins with the project's name and a comma.
        View head = desc(a, project + ",");
        // The dialog shown before the press, so a sheet left from an earlier menu cannot satisfy
        // the wait.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        head.performLongClick();
        // The menu loads from the PC: wait for its own sheet, not an earlier menu's.
        until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before && inDialog(entry) != null, "the menu entry " + entry);
        click(inDialog(entry));
    }

    /** The mark beside a project's name in the sidebar: its initial, or its icon. */
    static View mark(android.app.Activity a, String project) {
        // The mark is the head's second child, so the head's layout must keep it in that place.
        return ((android.view.ViewGroup) desc(a, project + ",")).getChildAt(1);
    }

    /** The text under a screen (or a view) that reads exactly s, or null. */
    static View exact(Object in, String s) {
        // Takes an Activity, searching its decor view, or a View; any other type fails the cast.
        View root = in instanceof android.app.Activity ? ((android.app.Activity) in).getWindow().getDecorView() : (View) in;
        for (View v : ChatsTest.all(root))
            if (v instanceof android.widget.TextView && s.contentEquals(((android.widget.TextView) v).getText())) return v;
        return null;
    }

    /** The stand-in's record of the project with this name, or null. */
    static JSONObject project(HubServer pc, String name) {
        // Searches under pc's lock but returns the live record, so callers read it afterwards
        // outside the lock.
        synchronized (pc) {
            for (int i = 0; i < pc.list("projects").length(); i++)
                if (name.equals(pc.list("projects").optJSONObject(i).optString("name"))) return pc.list("projects").optJSONObject(i);
        }
        return null;
    }
}
