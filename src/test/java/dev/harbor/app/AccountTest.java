/*
 * Tests sign-in and the account through the launcher screen, Hubs, driven under Robolectric. Each
 * test calls Env.start for its Stands, signs in through Env.signIn, then acts on the screens and
 * reads back Account and Hub state. Env.idle takes a condition and a label for what is awaited,
 * and carries the test through background work until that condition holds. The last three tests
 * call Account renewal and the ChatLink parsing, ordering and decoding directly, with no screen
 * involved.
 */
package dev.harbor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** Sign-in and the account, as the user meets them on the launcher Hubs. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * After sign-in the Hubs screen lists the account's email and one row per workspace. Each row
     * then waits for its own PC's status line.
     */
    @Test public void signInShowsWorkspacesAndTheirStatus() throws Exception {
        Stands s = Env.start();
        ActivityController<Hubs> c = Env.signIn();
        assertNotNull(Env.text(c.get(), "sam@example.com"));
        assertNotNull(Env.text(c.get(), "Sam's workspace"));
        assertNotNull(Env.text(c.get(), "Team workspace"));
        // Each row asks its PC, with the account's token over the pinned connection.
        Env.idle(() -> Env.text(c.get(), "desk answers") != null && Env.text(c.get(), "lab answers") != null,
            "both PCs to answer");
        // The directory became one hub record per workspace.
        HubServer desk = s.pc("pc_desk");
        // The workspace "home" becomes the hub record "ws:home". It points at the loopback address
        // with the desk PC's port, certificate fingerprint, PC id and name.
        Hub home = Hub.get(app, "ws:home");
        assertEquals(Arrays.asList("127.0.0.1", desk.port(), desk.fp(), "pc_desk", "desk"),
            Arrays.asList(home.host, home.port, home.fp, home.pid, home.pcName));
        assertEquals("home", Account.wsOf(home));
        // pcWorkspaces maps a PC id to the workspace it belongs to. Here the lab PC sits in
        // "team".
        assertEquals("team", Account.pcWorkspaces(app).get("pc_lab"));
        // The key set is copied into a list so that its order is compared as well: "home" before
        // "team".
        assertEquals(Arrays.asList("home", "team"), List.copyOf(Account.workspaces(app).keySet()));
    }

    /**
     * A declined invitation leaves no hub record. The service can then invite again, and accepting
     * the second invitation makes one.
     */
    @Test public void invitationDeclinedThenAcceptedOnHubs() throws Exception {
        Stands s = Env.start();
        ActivityController<Hubs> c = Env.signIn();
        s.account.invite("kim", "Kim Lee", "sam@example.com");
        Env.idle(() -> Env.text(c.get(), "Join Kim's workspace?") != null, "the invitation");
        Env.click(c.get(), "Decline");
        Env.idle(() -> Env.text(c.get(), "Join Kim") == null, "the declined invitation to go");
        assertNull(Hub.get(app, "ws:kim"));
        s.account.invite("kim", "Kim Lee", "sam@example.com");
        Env.idle(() -> Env.text(c.get(), "Join Kim's workspace?") != null, "the second invitation");
        Env.click(c.get(), "Accept");
        // The finally block leaves the joined workspace whether or not the checks pass, so the
        // membership does not outlast the test.
        try {
            Env.idle(() -> Env.text(c.get(), "Join Kim") == null && Env.text(c.get(), "Kim's workspace") != null,
                "the joined workspace");
            assertEquals("You joined Kim's workspace", ShadowToast.getTextOfLatestToast());
            // Its second PC is reached as a sibling of the first.
            Hub kim = Hub.get(app, "ws:kim");
            HubServer laptop = s.pc("pc_kim_laptop");
            // The hub record's main PC is the workspace's first PC. Its other PC is the first
            // entry of eps, with that PC's own port and fingerprint.
            assertEquals("pc_studio", kim.pid);
            assertEquals(Arrays.asList("pc_kim_laptop", laptop.port(), laptop.fp()),
                Arrays.asList(kim.eps.get(0).pid, kim.eps.get(0).port, kim.eps.get(0).fp));
        } finally {
            s.account.leave("kim");
        }
    }

    /**
     * An invitation that arrives while another screen (Chats) is in front is offered as an
     * AlertDialog there instead of on Hubs.
     */
    @Test public void invitationAcceptedInTheDialogOfAnotherScreen() throws Exception {
        Stands s = Env.start();
        Env.signIn();
        ActivityController<Chats> chats = Robolectric.buildActivity(Chats.class,
            new Intent(app, Chats.class).putExtra("hub", "ws:home")).setup();
        s.account.invite("kim", "Kim Lee", "sam@example.com");
        try {
            // A one-element array lets the lambda keep the dialog it found, for the title check
            // and the click that follow.
            AlertDialog[] d = new AlertDialog[1];
            Env.idle(() -> (d[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null
                && d[0].isShowing(), "the invitation dialog");
            assertEquals("Kim Lee invited you to Kim's workspace", shadowOf(d[0]).getTitle().toString());
            d[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Env.idle(() -> Hub.get(app, "ws:kim") != null, "the joined workspace");
            Env.idle(() -> "You joined Kim's workspace".equals(ShadowToast.getTextOfLatestToast()), "the toast");
        } finally {
            s.account.leave("kim");
        }
    }

    /**
     * Tapping the email opens the account dialog. Its neutral button renews the sign-in, and the
     * test waits until the token differs from the one it had before.
     */
    @Test public void refreshRenewsTheSignIn() throws Exception {
        Env.start();
        ActivityController<Hubs> c = Env.signIn();
        String before = Account.token(app);
        Env.click(c.get(), "sam@example.com");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Env.idle(() -> !Account.token(app).equals(before) && Env.text(c.get(), "Team workspace") != null,
            "a renewed token");
    }

    /**
     * The same dialog's positive button signs out. The test checks that the screen returns to
     * sign-in, that every hub record is gone, and that the service no longer accepts the old
     * token.
     */
    @Test public void signOutForgetsEverythingAndRevokes() throws Exception {
        Stands s = Env.start();
        ActivityController<Hubs> c = Env.signIn();
        String token = Account.token(app);
        Env.click(c.get(), "sam@example.com");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Env.idle(() -> Env.text(c.get(), "Sign in with Google") != null, "the sign-in screen");
        assertTrue(Hub.all(app).isEmpty());
        Env.idle(() -> !s.account.tokenOk(token), "the service to revoke the token");
    }

    /**
     * A chat link that arrives before sign-in is held until sign-in ends. The chat id in the link
     * is the chat's "gid", or its "id" when it has no gid.
     */
    @Test public void chatLinkFromAnotherAppWaitsThroughSignIn() throws Exception {
        Stands s = Env.start();
        JSONObject chat = s.pc("pc_lab").data.getJSONArray("chats").getJSONObject(0);
        String gid = chat.optString("gid", chat.getString("id"));
        ActivityController<Hubs> c = Robolectric.buildActivity(Hubs.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("harbor://chat/" + gid))).setup();
        Env.signIn(c);
        Intent[] open = new Intent[1];
        // This drains every activity started so far and keeps the last one aimed at Chat, so a
        // Hubs start in between can't hide it.
        Env.idle(() -> {
            Intent i;
            while ((i = shadowOf(c.get()).getNextStartedActivity()) != null)
                if (Chat.class.getName().equals(i.getComponent().getClassName())) open[0] = i;
            return open[0] != null;
        }, "the chat to open");
        // The lab PC belongs to "team", so the chat opens through "ws:team", named by the chat's
        // id rather than its gid.
        assertEquals("ws:team", open[0].getStringExtra("hub"));
        assertEquals(chat.getString("id"), open[0].getStringExtra("chat"));
    }

    // ---- the rules these rest on ----------------------------------------

    @Test public void renewalDueRunOutAndRefused() throws Exception {
        // A fresh token is not renewed without force. After force, a wait of 2.1 s goes past half
        // of a 4 s life, and a further 4.1 s (6.2 s in all) goes past the whole life. At that
        // point needsSignIn is true while signedIn still holds.
        Stands s = Env.start();
        Env.signIn();
        String first = Account.token(app);
        Account.renew(app, false);
        assertEquals("not due before half its life", first, Account.token(app));
        // exp is in whole seconds: a 4 s token lives 3 to 4 s, half of it at most 2 s.
        s.account.lifetimeS = 4;
        try {
            Account.renew(app, true);
            String second = Account.token(app);
            assertNotEquals(first, second);
            Thread.sleep(2100);
            Account.renew(app, false);
            assertNotEquals("due past half its life", second, Account.token(app));
            Thread.sleep(4100);
            assertTrue("run out", Account.needsSignIn(app));
            assertTrue(Account.signedIn(app));
            // A PC's 401 asks for a renewal; the service refuses it and the token is dropped.
            Account.renewSoon(app);
            Env.idle(() -> Account.token(app).isEmpty(), "the refused token to be dropped");
        } finally {
            // The finally block puts back a lifetime of 3600 s, so a later sign-in does not run
            // out within the test.
            s.account.lifetimeS = 3600;
        }
    }

    /**
     * The scheme is matched without regard to case. The id rejects an empty value, a dot and 65
     * characters. For a repeated "pc" the first value wins ("Desk PC"). url() keeps only the id
     * and pc, with the space written as "+". Context decoded to 2049 "é" (4098 bytes) is refused
     * as too long, and an invalid UTF-8 escape gets another error. For "studio", only the third
     * workspace has a matching PC name ("Studio"), so the order is 2, 0, 1.
     */
    @Test public void chatLinkParts() {
        assertNull(ChatLink.parse("https://chat/abc"));
        assertNull(ChatLink.parse("harbor://chat/"));
        assertNull(ChatLink.parse("harbor://chat/a.b"));
        assertNull(ChatLink.parse("harbor://chat/" + "a".repeat(65)));
        ChatLink l = ChatLink.parse("Harbor://chat/c_1-X?pc=Desk%20PC&approve=0123456789abcdef0123456789abcdef"
            + "&from=%7B%7D&context=a+b%0Ac%2B&pc=other");
        assertEquals(Arrays.asList("c_1-X", "Desk PC", "0123456789abcdef0123456789abcdef", "{}", "a b\nc+"),
            Arrays.asList(l.gid, l.pc, l.approve, l.from, l.context));
        assertEquals("harbor://chat/c_1-X?pc=Desk+PC", l.url());
        ChatLink bare = ChatLink.parse("harbor://chat/x");
        assertEquals("harbor://chat/x", bare.url());
        assertNull(bare.approve);
        assertNull(bare.from);
        ChatLink big = ChatLink.parse("harbor://chat/x?context=" + "%C3%A9".repeat(2049));
        assertEquals(Arrays.asList(null, "too long"), Arrays.asList(big.context, big.contextError));
        ChatLink bad = ChatLink.parse("harbor://chat/x?context=%E2%28");
        assertNull(bad.context);
        assertNotNull(bad.contextError);
        assertNotEquals("too long", bad.contextError);
        // Workspaces with a PC of the hinted name come first, the rest keep their order.
        List<List<String>> names = Arrays.asList(Arrays.asList("desk"), Arrays.asList("lab"),
            Arrays.asList("lab2", "Studio"));
        assertEquals(Arrays.asList(2, 0, 1), ChatLink.order(names, "studio"));
        assertEquals(Arrays.asList(0, 1, 2), ChatLink.order(names, null));
    }

    /**
     * A "+" decodes to a space, and %C3%A9 decodes to one "é". A truncated escape, a non-hex
     * escape and a lone UTF-8 lead byte each give null. The empty string gives the empty string.
     */
    @Test public void decodeInvertsTheGateEscapes() {
        // LocalGate.esc writes % \t \n \r + as %25 %09 %0A %0D %2B.
        assertEquals("50%\tx\n\r+ é", ChatLink.decode("50%25%09x%0A%0D%2B+%C3%A9"));
        assertEquals("", ChatLink.decode(""));
        assertNull(ChatLink.decode("%4"));
        assertNull(ChatLink.decode("%zz"));
        assertNull(ChatLink.decode("%C3"));
    }
}
