package dev.harbor.app;

import static dev.harbor.app.ChatsTest.click;
import static dev.harbor.app.ChatsTest.follow;
import static dev.harbor.app.ChatsTest.inDialog;
import static dev.harbor.app.ProjectsTest.until;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;

/** The work bar above the composer: worktrees and branches. */
@RunWith(RobolectricTestRunner.class)
public class WorkBarTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    @Test public void newChatPicksANewWorktreeAndItsBase() throws Exception {
        HubServer desk = Env.start().pc("pc_desk");
        Chats c = ChatsTest.workspace("Sam's workspace", "harbor-app");
        Env.click(c, "New session");
        NewChat n = follow(c, NewChat.class);
        until(() -> Env.text(n, "Current checkout") != null, "the work bar");
        // Picking New worktree from the checkout chooser is expected to replace the checkout label
        // with a base label, which reads "from main" until another base is picked.
        click(Env.text(n, "Current checkout"));
        click(inDialog("New worktree"));
        until(() -> Env.text(n, "from main") != null, "the new worktree");
        click(Env.text(n, "from main"));
        // The base label opens the branch list in a dialog, so the wait is for the release-0.110
        // row there and not on the screen.
        until(() -> inDialog("release-0.110") != null, "the branches");
        click(inDialog("release-0.110"));
        until(() -> Env.text(n, "from release-0.110") != null, "the base");
        // Sent, its branch starts from that base and joins the project's branches.
        ChatsTest.field(n, "Chat with").setText("Try the release branch");
        ChatsTest.desc(n, "Send").performClick();
        // The chat id is read from the "chat" extra of the intent that opened the Chat screen, and
        // the hub's record is looked up by it.
        String id = follow(n, Chat.class).getIntent().getStringExtra("chat");
        // Holding the hub's monitor keeps the two reads together against any code synchronized on
        // the same hub.
        synchronized (desk) {
            assertEquals("release-0.110", ChatsTest.record(desk, id).getString("base"));
            // The check is a substring search on the JSON text of the first project's local
            // branches, so it passes when any branch name there contains the chat id.
            assertTrue(desk.list("projects").getJSONObject(0).getJSONObject("git").getJSONArray("local").toString().contains(id));
        }
    }

    @Test public void chatCreatesSwitchesMovesAndRenamesBranches() throws Exception {
        HubServer desk = Env.start().pc("pc_desk");
        ChatTest.add(desk, "c_wb", "Tidy the work bar");
        Chat chat = ChatTest.open("Tidy the work bar", "Tidy the work bar");
        until(() -> Env.text(chat, "Current checkout") != null, "the work bar");

        // Tapping the branch name opens the picker; typing a name that matches no branch is
        // expected to add a create row for it.
        click(Env.text(chat, "main"));
        until(() -> inDialog("fix/sign-in") != null, "the branches");
        dialogField("Search branches").setText("tidy-bar");
        until(() -> inDialog("Create branch “tidy-bar”") != null, "the create row");
        click(inDialog("Create branch “tidy-bar”"));
        until(() -> "On tidy-bar".equals(ShadowToast.getTextOfLatestToast()), "the new branch");
        until(() -> ProjectsTest.exact(chat, "tidy-bar") != null, "the branch in the bar");

        click(ProjectsTest.exact(chat, "tidy-bar"));
        until(() -> inDialog("fix/sign-in") != null, "the branches");
        // The search is scoped to the latest dialog's decor view, so the click lands on the
        // picker's main row and not on a label of the chat screen.
        click(ProjectsTest.exact(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "main"));
        until(() -> "On main".equals(ShadowToast.getTextOfLatestToast()), "the switch");

        // Into its own worktree, on a branch of its own.
        click(Env.text(chat, "Current checkout"));
        click(inDialog("Move to a new worktree"));
        // The worktree and branch name are expected to be derived from the chat title: "Tidy the
        // work bar" becomes tidy-the-work-bar, and the hub's record keeps it as the chat's branch.
        until(() -> "Moved to tidy-the-work-bar".equals(ShadowToast.getTextOfLatestToast()), "the worktree");
        until(() -> Env.text(chat, "Worktree · tidy-the-work-bar") != null, "the worktree in the bar");
        assertEquals("tidy-the-work-bar", ChatsTest.record(desk, "c_wb").getString("branch"));

        // For a chat in its own worktree, tapping the branch is expected to offer a rename rather
        // than the picker.
        click(ProjectsTest.exact(chat, "tidy-the-work-bar"));
        until(() -> inDialog("Rename branch") != null, "the rename");
        dialogField("New branch name").setText("tidy-work-bar");
        click(ProjectsTest.exact(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Rename"));
        until(() -> "Renamed tidy-the-work-bar to tidy-work-bar".equals(ShadowToast.getTextOfLatestToast()), "the renamed branch");
        until(() -> ProjectsTest.exact(chat, "tidy-work-bar") != null, "the new name in the bar");
    }

    /** The text field of the sheet shown last whose hint contains hint. */
    static EditText dialogField(String hint) {
        // Walks every view of the latest dialog's window. String.valueOf turns a null hint into
        // "null", so a field without a hint is compared against that text instead of throwing.
        for (android.view.View v : ChatsTest.all(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(hint)) return (EditText) v;
        // fail throws an AssertionError, so the return below only satisfies the compiler.
        fail("no field " + hint);
        return null;
    }
}
