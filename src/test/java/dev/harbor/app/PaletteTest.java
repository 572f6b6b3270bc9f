/*
 * Follows the search palette from the chats list and from inside a chat, against one PC given a
 * fixture project. The first half checks that Go pressed before the search has answered starts
 * nothing, then opens the chat once results arrive. The second half opens the palette from the
 * chat's drawer and checks that an action on that chat reaches the PC's record.
 */
package dev.harbor.app;

import static dev.harbor.app.ChatsTest.click;
import static dev.harbor.app.ChatsTest.follow;
import static dev.harbor.app.ChatsTest.desc;
import static dev.harbor.app.ChatsTest.field;
import static dev.harbor.app.ProjectsTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;

/** Search: the palette finds chats, projects and pages, and runs actions on the open chat. */
@RunWith(RobolectricTestRunner.class)
public class PaletteTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    @Test public void findsAChatAndSettlesIt() throws Exception {
        HubServer desk = Env.start().pc("pc_desk");
        ProjectsTest.fixture(desk, "glider", "Trim the glider");
        Chats c = ChatsTest.workspace("Sam's workspace", "glider");
        desc(c, "Search everything").performClick();
        Palette p = follow(c, Palette.class);
        // These two rows show before any filter, marking the full list as loaded.
        until(() -> Env.text(p, "Pull requests") != null && Env.text(p, "harbor-app") != null, "everything");
        field(p, "Projects, chats").setText("trim");
        // Enter before the answer for "trim" runs no hit of the text before it.
        shadowOf(p).clearNextStartedActivities();
        field(p, "Projects, chats").onEditorAction(EditorInfo.IME_ACTION_GO);
        assertNull(shadowOf(p).getNextStartedActivity());
        assertFalse(p.isFinishing());
        // harbor-app disappearing means the filtered results for "trim" are in.
        until(() -> Env.text(p, "harbor-app") == null, "the search");
        click(Env.text(p, "Trim the glider"));
        Chat chat = follow(p, Chat.class);
        assertEquals("c_glider", chat.getIntent().getStringExtra("chat"));

        // Opened from the chat, the palette acts on it.
        chat.openDrawer();
        until(() -> chat.drawerOpen(), "the sidebar");
        desc(chat, "Search everything").performClick();
        Palette inChat = follow(chat, Palette.class);
        field(inChat, "Projects, chats").setText("settle");
        until(() -> Env.text(inChat, "Settle “Trim the glider”") != null, "the action");
        click(Env.text(inChat, "Settle “Trim the glider”"));
        until(() -> "Settled “Trim the glider”".equals(ShadowToast.getTextOfLatestToast()), "the settle");
        // The settle must reach the PC's chat record, not only show a toast.
        assertTrue(ChatsTest.record(desk, "c_glider").getBoolean("settled"));
    }
}
