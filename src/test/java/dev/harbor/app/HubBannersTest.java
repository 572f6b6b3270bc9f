/*
 * Checks two banners that a workspace's chat list shows for the lab PC. Pressing Update must end
 * with the new version stored in the pc_lab server's data, and pressing Confirm must remove that
 * data's profile_check entry.
 */
package dev.harbor.app;

import static dev.harbor.app.ProjectsTest.until;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dev.harbor.stubs.HubServer;

/** The PC's update banner and its profile check in the sidebar. */
@RunWith(RobolectricTestRunner.class)
public class HubBannersTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    @Test public void updatesHarborOnThePcAndConfirmsTheProfile() throws Exception {
        HubServer lab = Env.start().pc("pc_lab");
        Chats c = ChatsTest.workspace("Team workspace", "Harbor 0.110.0 is available");
        ProjectsTest.exact(c, "Update").performClick();
        // A toast starts the update, the banner then shows the version with an ellipsis while it
        // runs, and the banner is gone once the update is done.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Updating Harbor on"), "the update to start");
        until(() -> Env.text(c, "Updating Harbor to 0.110.0…") != null, "the update under way");
        until(() -> Env.text(c, "Updating Harbor to 0.110.0") == null, "the update to finish");
        // The server's data is read while holding the server object's lock, the same lock this
        // test uses when it edits that data.
        synchronized (lab) { assertEquals("0.110.0", lab.data.getString("version")); }

        assertNotNull(Env.text(c, "Is this still you?"));
        ProjectsTest.exact(c, "Confirm").performClick();
        until(() -> Env.text(c, "Is this still you?") == null, "the confirmed profile");
        synchronized (lab) { assertFalse(lab.data.has("profile_check")); }
    }

}
