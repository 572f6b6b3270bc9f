/*
 * Drives the composer under Robolectric against a hub server: in an open chat it types @, # and $
 * words, waits for the matching files, issues and chats to show, and checks what picking one
 * writes into the field. Then it opens a new session and types slash words until the project's
 * commands are listed and picks one. Every step polls with until, because the lists fill in only
 * after the text changes.
 */
package dev.harbor.app;

import static dev.harbor.app.ChatsTest.click;
import static dev.harbor.app.ChatsTest.follow;
import static dev.harbor.app.ChatsTest.field;
import static dev.harbor.app.ProjectsTest.until;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;

/** Tag and slash suggestions in the composer. */
@RunWith(RobolectricTestRunner.class)
public class SuggestTagsTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    @Test public void tagsInAChatAndSlashInANewChat() throws Exception {
        HubServer desk = Env.start().pc("pc_desk");
        ChatTest.add(desk, "c_tags", "Tag some files");
        Chats c = ChatsTest.workspace("Sam's workspace", "Tag some files");
        Chat chat = ChatTest.open(c, "Tag some files", "Tag some files");
        EditText edit = field(chat, "Chat with");
        edit.requestFocus();
        type(edit, "Look at @signin");
        until(() -> shown(chat, "SignInTest.java"), "the files");
        // signin matches both SignInTest.java and SignIn.java; picking one replaces the typed word
        // with that file's path in the project.
        click(onScreen(chat, "SignIn.java"));
        assertTrue(edit.getText().toString().startsWith("Look at @app/src/main/java/SignIn.java"));
        type(edit, edit.getText() + " for #1");
        until(() -> shown(chat, "App crashes right after signing in"), "the issues");
        // Picking issue 12 completes the partial #1 and leaves a space after it for the next word.
        click(onScreen(chat, "#12"));
        assertTrue(edit.getText().toString().endsWith("for #12 "));
        type(edit, edit.getText() + "like $plan");
        until(() -> shown(chat, "Plan the 0.110 release"), "the chats");
        // Asked again once 15 s old, a changed answer for the same word is drawn.
        ChatTest.add(desk, "c_plan_picnic", "Plan the picnic");
        // Sleeping a little past 15 s makes sure the earlier answer counts as old.
        Thread.sleep(15_100);
        // Setting the same text again makes the composer look up the word once more.
        type(edit, edit.getText().toString());
        until(() -> shown(chat, "Plan the picnic"), "the refreshed chats");
        // Cleared so the draft doesn't follow into the next screen.
        edit.setText("");

        Env.click(c, "New session");
        NewChat n = follow(c, NewChat.class);
        EditText first = field(n, "Chat with");
        first.requestFocus();
        // The project has to be listed first, because its commands are what the slash list offers.
        until(() -> Env.text(n, "harbor-app") != null, "the project");
        type(first, "/rel");
        until(() -> Env.text(n, "/release-notes") != null, "the project's commands");
        type(first, "/pla");
        until(() -> Env.text(n, "/plan") != null, "the commands");
        // Picking /plan sets the chat's mode instead of inserting text: a toast names the mode and
        // the field ends empty.
        click(Env.text(n, "/plan"));
        assertEquals("Read only: this chat reads and plans, and changes nothing", ShadowToast.getTextOfLatestToast());
        assertEquals("", first.getText().toString());
    }

    /** Whether a text on screen reads s; the closed sidebar's chats are not on screen. */
    private static boolean shown(Chat chat, String s) {
        return onScreen(chat, s) != null;
    }

    /** The first text on screen that reads s, or null. */
    private static TextView onScreen(Chat chat, String s) {
        // Walks every view under the window's decor view; isShown filters out text in closed
        // panels.
        return (TextView) ChatsTest.all(chat.getWindow().getDecorView()).stream().filter(v -> v.isShown()
                && v instanceof TextView && ((TextView) v).getText().toString().contains(s)).findFirst().orElse(null);
    }

    /** Types text with the caret at its end, as a keyboard leaves it. */
    private static void type(EditText e, String text) {
        // The suggestion word is read at the caret, so it is moved to the end of the new text.
        e.setText(text);
        e.setSelection(text.length());
    }
}
