/*
 * Robolectric tests that drive the chat screen as a user would, by tapping texts, long-pressing
 * rows and typing into hinted fields, then checking what the screen shows and what the HubServer
 * records hold. Each test calls Env.start, reaches a Chat through the helpers statically imported
 * from ChatsTest (sign in, open a workspace, tap a row, follow the started intent), and polls with
 * Env.idle before asserting on anything that arrives asynchronously. Reads of a HubServer's data
 * happen inside synchronized blocks on that server object, the same lock that record and queued
 * take.
 */
package dev.harbor.app;

import static dev.harbor.app.ChatsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** One chat as the user reads and writes it. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * JUnit applies this rule from Env around every test method in the class.
     */
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    /**
     * The application context, used here only to reach the clipboard service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The chat opened here holds one item of each kind, so one pass checks rendering, folding and
     * links together.
     */
    @Test public void readsEveryKindOfItemWithFoldsAndLinks() throws Exception {
        Env.start();
        Chat c = open("harbor-app", "Release plan");
        // Each string's own text is the assertion message, so a failure names the item that did
        // not render.
        for (String s : new String[]{"Here is the crash screenshot", "crash.log", "Thinking", "3 tool calls",
                "Release plan", "Owner", "npm test", "plan.md", "Worktree release-0.110 made", "lead → tester",
                "tester works in its own chat", "The API refused one call", "The fix is on the branch"})
            assertNotNull(s, Env.text(c, s));
        // Folds open on a tap: the thinking, the run of tool calls, a call's result, a notice's detail.
        assertNull(Env.text(c, "The log points at"));
        // The thinking text was absent above and becomes findable only after this tap.
        click(Env.text(c, "Thinking"));
        assertNotNull(Env.text(c, "The log points at the sign-in screen"));
        // The call's file path is already in the view tree but hidden; isShown also checks the
        // ancestors' visibility, so it stays false until the run of calls is opened.
        assertFalse(Env.text(c, "logs/crash.log").isShown());
        click(Env.text(c, "3 tool calls"));
        // This fold sits inside the run of calls, so it can only be tapped after the tap on "3
        // tool calls" has opened it.
        click(Env.text(c, "logs/crash.log"));
        assertNotNull(Env.text(c, "SignIn.onResume(SignIn.java:42)"));
        click(Env.text(c, "Worktree release-0.110 made"));
        assertNotNull(Env.text(c, "git worktree add"));
        // Links open the chats they name.
        click(Env.text(c, "Open chat"));
        // follow takes the next Chat the screen starts, and the "chat" extra carries the id the
        // link names.
        assertEquals("c_sub1", follow(c, Chat.class).getIntent().getStringExtra("chat"));
        click(Env.text(c, "Open fork"));
        assertEquals("c_fork", follow(c, Chat.class).getIntent().getStringExtra("chat"));
    }

    @Test public void sendsSteeringOrQueuedAndEditsTheQueue() throws Exception {
        Stands s = Env.start();
        Chat c = open("Fix the login crash", "Fix the login crash");
        // One message is already queued before anything is sent, so the later count of 2 comes
        // from the Queue entry and not from Send.
        Env.idle(() -> Env.text(c, "Up next · 1 queued") != null, "the queue");
        // While the agent works, Send steers it.
        say(c, "Look at the token store too", "Steer message");
        Env.idle(() -> Env.text(c, "Received “Look at the token store too”") != null, "the steer to arrive");
        assertNotNull(Env.text(c, "Steer"));
        // The send menu queues instead.
        field(c, "Chat with").setText("Then write the release note");
        // A long press on the same button opens the send menu, whose Queue entry adds to the queue
        // instead of steering.
        desc(c, "Steer message").performLongClick();
        click(inDialog("Queue"));
        Env.idle(() -> Env.text(c, "Up next · 2 queued") != null, "the second queued message");
        // A tap edits a queued message in the composer; Send puts it back.
        click(Env.text(c, "Then write the release note"));
        assertEquals("Then write the release note", field(c, "Chat with").getText().toString());
        field(c, "Chat with").setText("Then write a short release note");
        // Once a queued item is loaded into the composer, the send button is described "Update
        // queued message".
        desc(c, "Update queued message").performClick();
        Env.idle(() -> Env.text(c, "Then write a short release note") != null, "the edited message");
        // A long press moves it up, or removes one.
        queueMenu(c, "Then write a short release note", "Move up");
        // The new order is checked on the server side: queued lists the c_fix queue in order, so
        // the edited text must come first.
        Env.idle(() -> queued(s.pc("pc_desk")).startsWith("[Then write a short"), "the move");
        // Removing the other message leaves one, which the header count and the server's queue
        // both confirm.
        queueMenu(c, "Also check the sign-out path", "Remove");
        Env.idle(() -> Env.text(c, "Up next · 1 queued") != null, "the removal");
        assertEquals("[Then write a short release note]", queued(s.pc("pc_desk")));
    }

    @Test public void stopsAndResumes() throws Exception {
        Env.start();
        Chat c = open("Install the new fonts", "Install the new fonts for the site");
        desc(c, "Resume").performClick();
        Env.idle(() -> Env.text(c, "Working…") != null, "the agent to work again");
        field(c, "Chat with").setText("Then shrink the logo");
        desc(c, "Steer message").performLongClick();
        click(inDialog("Queue"));
        Env.idle(() -> Env.text(c, "Up next · 1 queued") != null, "the queued message");
        // The composer is emptied before Stop, so the text found there afterwards can only be the
        // returned queued message.
        field(c, "Chat with").setText("");
        desc(c, "Stop").performClick();
        // The turn ends and the waiting message comes back to the composer.
        Env.idle(() -> Env.text(c, "Stopped") != null, "the stop");
        assertEquals("Then shrink the logo", field(c, "Chat with").getText().toString());
        assertEquals("The waiting message is back in the composer", ShadowToast.getTextOfLatestToast());
        assertNull(Env.text(c, "Working…"));
    }

    @Test public void itemActionsCopyQuoteMentionAndFork() throws Exception {
        Stands s = Env.start();
        Chat c = open("harbor-app", "Release plan");
        itemAction(c, "The fix is on the branch", "Copy");
        // Copy places the item's whole text on the clipboard, which is longer than the snippet
        // used to find the item.
        assertEquals("The fix is on the branch; tester writes the test now.",
            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        itemAction(c, "The fix is on the branch", "Quote in reply");
        // Quote in reply prefixes the composer text with "> ", so only the start is checked.
        assertTrue(field(c, "Chat with").getText().toString().startsWith("> The fix is on the branch"));
        itemAction(c, "The fix is on the branch", "Mention in your next message");
        Env.idle(() -> Env.text(c, "❝ Agent: The fix is on the branch") != null, "the mention chip");
        itemAction(c, "The fix is on the branch", "Fork from this response");
        // Forking starts a new Chat screen; its bar title takes the source chat's title with "
        // (fork)" added.
        Chat fork = follow(c, Chat.class);
        Env.idle(() -> Env.text(fork, "Open source conversation") != null, "the fork");
        assertEquals("Plan the 0.110 release (fork)", fork.barTitle.getText().toString());
        // The fork's id comes from the intent, and the server must hold a chat record under it.
        assertNotNull(record(s.pc("pc_desk"), fork.getIntent().getStringExtra("chat")));
    }

    @Test public void teamPanelShowsAgentsProcessesWakeupsAndWebhooks() throws Exception {
        Env.start();
        Chat c = open("harbor-app", "Release plan");
        desc(c, "Team: agents, processes").performClick();
        // The panel loads asynchronously, so the wait covers one agent and one process before the
        // rest are checked.
        Env.idle(() -> Env.text(c, "tester") != null && Env.text(c, "dev server") != null, "the team");
        for (String s : new String[]{"Write the sign-in test", "npm run dev", "Check the nightly build", "CI results"})
            assertNotNull(s, Env.text(c, s));
    }

    @Test public void usageSheetShowsEachAccountsLimits() throws Exception {
        Env.start();
        Chat c = open("Weeknight recipes", "Pasta with peas");
        // The usage menu is reached by tapping an icon text on the chat screen, then its "Claude
        // usage" entry.
        click(Env.text(c, "\uE13D"));
        click(inDialog("Claude usage"));
        Env.idle(() -> inDialog("42% · resets 15:00") != null, "the usage sheet");
        assertNotNull(inDialog("Codex · sam@example.com"));
    }

    @Test public void aChatDeletedElsewhereCloses() throws Exception {
        Env.start();
        Chat c = open("Birthday gift ideas", "A kneeling pad");
        // Another device deletes it.
        Hub home = Hub.get(app, "ws:home");
        // The delete runs on its own thread so the test thread stays free to wait in Env.idle; any
        // error is swallowed because the check is whether the screen closes.
        new Thread(() -> { try { home.call("DELETE", "/v1/chats/c_gifts", null); } catch (Exception ignored) {} }).start();
        // Polls until the activity is finishing, which is how the screen reacts to the deletion.
        Env.idle(c::isFinishing, "the chat screen to close");
        assertEquals("This chat was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test public void limitAndFolderBarsChangeTheHub() throws Exception {
        Stands s = Env.start();
        HubServer desk = s.pc("pc_desk"), lab = s.pc("pc_lab");
        // A pinned account at its limit: this turn goes on with another account, the pin stays.
        Activity hubs = Env.signIn().get();
        // This open passes the signed-in Hubs, because the same activity is reused later for the
        // team workspace.
        Chat c = open(workspace(hubs, "Sam's workspace", "Shrink the hero video"), "Shrink the hero video", "Use another account this time");
        assertNotNull(Env.text(c, "Unpin"));
        click(Env.text(c, "Use another account this time"));
        Env.idle(() -> Env.text(c, "Use another account this time") == null && Env.text(c, "Working") != null, "the turn");
        // Under the server's lock, the chat's pin still names acc_claude while the running turn
        // names acc_codex.
        synchronized (desk) {
            assertEquals("acc_claude", record(desk, "c_pinned").getJSONObject("pin").getString("account"));
            assertEquals("acc_codex", desk.data.getJSONObject("turns").getJSONObject("c_pinned").getString("account"));
        }
        // A project whose folder is on desk, not on lab: run the chat on desk, which opens it there.
        Chats team = workspace(hubs, "Team workspace", "Add a cookie banner");
        Chat b = open(team, "Add a cookie banner", "Run on desk");
        click(Env.text(b, "Run on desk"));
        Chat there = follow(b, Chat.class);
        Env.idle(() -> Env.text(there, "Add a cookie banner to every page.") != null, "the chat on desk");
        // Running on desk sets the chat's home to pc_desk, and lab holds no record of it.
        assertEquals("pc_desk", record(desk, "c_banner").getString("home"));
        assertNull(record(lab, "c_banner"));
        // Or clone it here: a folder outside the PC's tree is refused, the suggested one is made.
        Chat f = open(team, "Fix the footer links", "Clone here");
        click(Env.text(f, "Clone here"));
        // The clone dialog's path field comes pre-filled; that suggestion is kept so a later step
        // can look for the folder on disk.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText path = (EditText) find(d.getWindow().getDecorView(), EditText.class);
        String suggested = path.getText().toString();
        path.setText("/etc/website");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing toast into "null" rather than throwing while the wait
        // polls.
        Env.idle(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Can't use /etc/website on lab"), "the refusal");
        click(Env.text(f, "Clone here"));
        // The second attempt leaves the suggested path in place and confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Env.idle(() -> Env.text(f, "Cloning website into") != null, "the clone");
        // The chat is done once both the cloning notice and the folder bar are gone.
        Env.idle(() -> Env.text(f, "Cloning website") == null && Env.text(f, "Clone here") == null, "the folder");
        // The suggested folder now exists as a directory on the machine running the test.
        assertTrue(java.nio.file.Files.isDirectory(java.nio.file.Paths.get(suggested)));
    }

    /** Opens the workspace and the chat from its row (a project's header opens its main chat). */
    static Chat open(String row, String shows) throws Exception {
        // The row text also serves as the text to wait for in the workspace list, so the row must
        // already be visible there.
        return open(workspace("Sam's workspace", row), row, shows);
    }

    /** Opens the chat from its row in the list and waits until it shows that text. */
    static Chat open(Chats list, String row, String shows) throws Exception {
        click(Env.text(list, row));
        Chat c = follow(list, Chat.class);
        // The wait also needs a non-empty bar title, so callers that read barTitle right away see
        // it set.
        Env.idle(() -> Env.text(c, shows) != null && c.barTitle.getText().length() > 0, shows);
        return c;
    }

    /** Adds a lead chat in harbor-app on desk, for a test of its own. */
    static void add(HubServer desk, String id, String title) throws Exception {
        // The new chat is added to desk's chat list and desk.changed(null) is called while the
        // lock is still held, so other readers never see the list half-updated.
        synchronized (desk) {
            desk.list("chats").put(new JSONObject().put("id", id).put("title", title).put("role", "lead")
                    .put("project_id", "1").put("updated_ms", System.currentTimeMillis()));
            desk.changed(null);
        }
    }

    private static void say(Chat c, String text, String button) {
        // Types into the composer, found by its hint, then taps the button with the given
        // description.
        EditText f = field(c, "Chat with");
        f.setText(text);
        desc(c, button).performClick();
    }

    private static void queueMenu(Chat c, String text, String entry) {
        Env.text(c, text).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The menu items are turned into strings so the entry can be found by its label and
        // clicked by index.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).stream().map(String::valueOf).toList().indexOf(entry));
    }

    private static void itemAction(Chat c, String text, String action) throws InterruptedException {
        // Starts at the text's parent and climbs until it reaches the first ancestor that accepts
        // a long press, normally the item's row.
        View v = (View) Env.text(c, text).getParent();
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        // The action menu can appear later than the long press, so the wait runs before the entry
        // is clicked.
        Env.idle(() -> inDialog(action) != null, action);
        click(inDialog(action));
    }

    /** The queued texts the stand-in holds for c_fix. */
    private static String queued(HubServer pc) {
        synchronized (pc) {
            // Reads turns.c_fix.queue; queued texts "A" and "B" give "[A, B]", and an empty queue
            // gives "[]".
            JSONArray q = pc.data.optJSONObject("turns").optJSONObject("c_fix").optJSONArray("queue");
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < q.length(); i++) out.append(i > 0 ? ", " : "").append(q.optJSONObject(i).optString("text"));
            return out.append("]").toString();
        }
    }
}
