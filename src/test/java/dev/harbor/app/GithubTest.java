/*
 * Drives a project's Issues and Pull requests screens, opened from the project menu in a
 * workspace's chat list, and checks filtering, search, state changes and handing an item to an
 * agent chat. Each test signs into a workspace with ChatsTest.workspace and opens a GhList from
 * the menu. A tap on a row is followed to a GhItem. Confirming that item's dialog opens a Chat,
 * and the test then looks up that chat's record on the pc_desk server and checks its title.
 */
package dev.harbor.app;

import static dev.harbor.app.ChatsTest.click;
import static dev.harbor.app.ChatsTest.field;
import static dev.harbor.app.ChatsTest.follow;
import static dev.harbor.app.ChatsTest.inDialog;
import static dev.harbor.app.ProjectsTest.menu;
import static dev.harbor.app.ProjectsTest.until;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** A project's issues and pull requests from its menu. */
@RunWith(RobolectricTestRunner.class)
public class GithubTest {
    /**
     * After each test every live screen is paused, stopped and destroyed, so late answers for this
     * test's lists and items are dropped instead of arriving while the next test runs.
     */
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    /**
     * The issue list opens on open issues with one filter active ("Filters · 1"). The Closed and
     * Open toggles swap which issues are listed, and a search narrows the list until the field is
     * emptied.
     */
    @Test public void issuesFilterSearchCloseReopenAndFix() throws Exception {
        HubServer desk = Env.start().pc("pc_desk");
        Chats c = ChatsTest.workspace("Sam's workspace", "harbor-app");
        menu(c, "harbor-app", "Issues");
        GhList l = follow(c, GhList.class);
        until(() -> Env.text(l, "App crashes right after signing in") != null, "the open issues");
        assertNotNull(Env.text(l, "Filters · 1"));
        assertNull(Env.text(l, "Typo in the settings screen"));
        Env.click(l, "Closed");
        until(() -> Env.text(l, "Typo in the settings screen") != null, "the closed issues");
        assertNull(Env.text(l, "App crashes right after signing in"));
        Env.click(l, "Open");
        until(() -> Env.text(l, "App crashes right after signing in") != null, "the open issues again");
        // Searching "flickers" keeps the flickering-theme issue and hides the crash issue;
        // emptying the field must bring the whole list back.
        field(l, "Search issues").setText("flickers");
        until(() -> Env.text(l, "App crashes right after signing in") == null, "the search");
        assertNotNull(Env.text(l, "Dark theme flickers on start"));
        field(l, "Search issues").setText("");
        until(() -> Env.text(l, "App crashes right after signing in") != null, "the whole list");

        // ChatsTest.click taps the TextView found here, and follow then picks up the screen that
        // the tap started.
        click(Env.text(l, "App crashes right after signing in"));
        GhItem item = follow(l, GhItem.class);
        until(() -> Env.text(item, "Any phone, every time.") != null, "the issue");
        // Close and Reopen change which buttons are shown: Reopen appears once the issue is
        // closed, and Fix with Claude is back only after it has been reopened.
        Env.click(item, "Close");
        until(() -> Env.text(item, "Reopen") != null, "the closed issue");
        assertNotNull(Env.text(item, "Closed as completed"));
        assertNotNull(Env.text(item, "updated just now"));
        Env.click(item, "Reopen");
        until(() -> Env.text(item, "Fix with Claude") != null, "the reopened issue");

        // Pressing the dialog's positive button starts the chat. The chat id from the Chat
        // intent's "chat" extra is looked up on the desk PC, and its title must start with "Fix
        // #12".
        Env.click(item, "Fix with Claude");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Chat chat = follow(item, Chat.class);
        assertTrue(ChatsTest.record(desk, chat.getIntent().getStringExtra("chat")).getString("title").startsWith("Fix #12"));
    }

    /**
     * Narrows the pull requests to drafts, marks the draft ready, reads its diff and merges it
     * through an agent chat.
     */
    @Test public void pullRequestReadyDiffAndMergeWithAnAgent() throws Exception {
        Stands s = Env.start();
        Chats c = ChatsTest.workspace("Sam's workspace", "harbor-app");
        menu(c, "harbor-app", "Pull requests");
        GhList l = follow(c, GhList.class);
        until(() -> Env.text(l, "Fix the sign-in crash") != null, "the pull requests");
        // Only drafts, then a review filter that matches nothing.
        Env.click(l, "Filters");
        // The draft filter is chosen through dialogs. With Drafts only, the release pull request
        // disappears while the sign-in fix stays listed.
        click(inDialog("Draft"));
        click(inDialog("Drafts only"));
        until(() -> Env.text(l, "Release 0.110") == null, "drafts only");
        assertNotNull(Env.text(l, "Fix the sign-in crash"));

        click(Env.text(l, "Fix the sign-in crash"));
        GhItem item = follow(l, GhItem.class);
        // The page counts as loaded only when both the ready button and the branch name are shown.
        until(() -> Env.text(item, "Ready for review") != null && Env.text(item, "fix/sign-in") != null, "the pull request");
        Env.click(item, "Ready for review");
        // Once the pull request is ready, its Ready for review button goes away and Merge with
        // takes its place.
        until(() -> Env.text(item, "Ready for review") == null && Env.text(item, "Merge with") != null, "the ready pull request");
        // The Code view must show both a changed source line and the changed file's path.
        Env.click(item, "Code");
        until(() -> Env.text(item, "store.put(\"token\", token);") != null, "the diff");
        assertNotNull(Env.text(item, "app/src/main/java/SignIn.java"));

        // As with the issue, the new chat's record on pc_desk must carry a title starting with
        // "Merge #13".
        Env.click(item, "Merge with");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Chat chat = follow(item, Chat.class);
        assertTrue(ChatsTest.record(s.pc("pc_desk"), chat.getIntent().getStringExtra("chat")).getString("title").startsWith("Merge #13"));
    }
}
