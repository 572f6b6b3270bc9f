/*
 * Puts a text, an image and a file into the desk PC's inbox on its server and checks how the open
 * app handles each one. The text goes to the clipboard, the image and the file are saved with a
 * toast each, and the items are then removed from the inbox as they are acknowledged.
 */
package dev.harbor.app;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** What a PC sends to the phone while the app is open. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void textGoesToTheClipboardAndImagesAndFilesAreSaved() throws Exception {
        Stands s = Env.start();
        ChatsTest.workspace("Sam's workspace", "Fix the login crash");
        // On the PC the user sends a text, a picture and a file to the phone.
        HubServer desk = s.pc("pc_desk");
        // The three items are added and changed(null) is called inside one synchronized block on
        // the server, so the edit and its notice go together.
        synchronized (desk) {
            desk.list("inbox").put(new JSONObject().put("id", "t1").put("kind", "text").put("text", "wifi: harbor-5g"))
                .put(new JSONObject().put("id", "t2").put("kind", "image").put("name", "diagram.png"))
                .put(new JSONObject().put("id", "t3").put("kind", "file").put("name", "todo.txt").put("body", "pack\nship\n"));
            desk.changed(null);
        }
        // The three toasts may come in any order; the wait ends only once all three have been
        // shown.
        Env.idle(() -> ShadowToast.showedToast("todo.txt from desk saved to Download/Harbor")
            && ShadowToast.showedToast("Image from desk saved to Pictures/Harbor")
            && ShadowToast.showedToast("Copied text from desk"), "the three things to arrive");
        // The clipboard's first item must hold the text item's exact text.
        assertEquals("wifi: harbor-5g", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
            .getPrimaryClip().getItemAt(0).getText().toString());
        // Each is acknowledged, so the PC stops offering it.
        Env.idle(() -> { synchronized (desk) { return !desk.list("inbox").toString().contains("\"t3\""); } }, "the acks");
    }
}
