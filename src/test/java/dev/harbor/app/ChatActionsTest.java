/*
 * Exercises the chat screen, the composer and the jobs behind them under Robolectric, against the
 * HubServer for the desk PC in the "ws:home" workspace. Before each test the app signs in, and the
 * first test of the run seeds a chat of its own. The chat holds a reply with a commit link and an
 * image, and a second reply with a video. Tests launch Chat or Chats, then use the view-tree
 * helpers at the end to find views by text or content description. They tap those views, wait with
 * Env.idle, and check what reached the PC's data (read under the server's lock). The job tests
 * call Stream and Copied directly.
 */
package dev.harbor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import dev.harbor.stubs.HubApps;
import dev.harbor.stubs.HubServer;
import dev.harbor.stubs.Stands;

/** The chat and composer actions, launched as a user does, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    /**
     * SHA is the full commit id that the seeded reply links to. Its short form "3f1c9a2" is the
     * text shown in the message.
     */
    private static final String CHAT = "c_actions", SHA = "3f1c9a2e5b7d4c6a8e0f1b2c3d4e5f6a7b8c9d0e";
    private static final String CLIP = "clips/demo.mp4";
    private static boolean seeded;
    private final Application app = RuntimeEnvironment.getApplication();
    private HubServer pc;
    private Hub hub;

    @Before public void signIn() throws Exception {
        Stands s = Env.start();
        Env.signIn();
        hub = Hub.get(app, "ws:home");
        pc = s.pc("pc_desk");
        seed(pc);
    }

    /** Once per run: a chat of these tests' own, with a reply with an image and a commit, and one with a video. */
    private static synchronized void seed(HubServer pc) throws Exception {
        // The method is synchronized on the class and the flag is set before any seeding, so the
        // seeding happens once.
        if (seeded) return;
        seeded = true;
        synchronized (pc) { pc.data.getJSONObject("items").put(CHAT, new JSONArray()); }
        ChatTest.add(pc, CHAT, "Actions");
        StringBuilder video = new StringBuilder();
        // The "video" is ASCII text "0,1,2,…" that grows until it reaches 3,000,000 characters.
        // Its byte count equals its character count, which the stream tests compare against.
        for (int i = 0; video.length() < 3_000_000; i++) video.append(i).append(',');
        pc.data.getJSONObject("files").put(CLIP, video.toString());
        add(pc, new JSONObject().put("kind", "text").put("markdown", "See 3f1c9a2 and the chart")
                .put("blocks", new JSONArray().put(new JSONObject().put("kind", "paragraph").put("spans", new JSONArray()
                        .put(new JSONObject().put("text", "See ")).put(new JSONObject().put("text", "3f1c9a2").put("commit", SHA))
                        .put(new JSONObject().put("text", " and the chart")))))
                .put("commits", new JSONObject().put(SHA, new JSONObject().put("short", "3f1c9a2")))
                .put("images", new JSONArray().put(new JSONObject().put("url", "/v1/image?path=shots/copied.png&max=512&chat=" + CHAT)
                        .put("name", "copied.png")))
                .put("actions", new JSONArray().put("copy")));
        add(pc, new JSONObject().put("kind", "text").put("markdown", "The demo run")
                .put("media", new JSONArray().put(new JSONObject().put("url", "/v1/file?path=" + CLIP).put("name", "demo.mp4")
                        .put("kind", "video").put("poster", "/v1/image?path=clips/demo.png&max=512"))));
    }

    private static void add(HubServer pc, JSONObject item) throws Exception {
        synchronized (pc) {
            JSONArray items = pc.data.getJSONObject("items").getJSONArray(CHAT);
            // Each item's seq is its index in the chat, and "at" is in whole seconds. pc.changed
            // then lets the app hear that the chat moved.
            items.put(item.put("seq", items.length()).put("rev", 1).put("at", System.currentTimeMillis() / 1000).put("time", "9:00"));
        }
        pc.changed(CHAT);
    }

    private <T extends Activity> T launch(Class<T> screen, Intent i) {
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    private Chat open(String shows) throws Exception {
        Chat c = launch(Chat.class, new Intent(app, Chat.class).putExtra("hub", hub.id).putExtra("chat", CHAT));
        Env.idle(() -> Env.text(c, shows) != null, shows);
        return c;
    }

    /**
     * A suggestion from the PC first shows as the field's hint and as a chip. Tapping the chip
     * moves the text into the field with the cursor at its end, and the hint goes back to "Chat
     * with…".
     */
    @Test public void suggestionChipFillsTheField() throws Exception {
        synchronized (pc) { pc.data.getJSONObject("turns").put(CHAT, new JSONObject().put("suggestion", "Plot it by week")); }
        try {
            Chat c = open("The demo run");
            EditText field = field(c);
            TextView chip = (TextView) desc(c, "Use the suggested message");
            Env.idle(() -> chip.isShown(), "the chip");
            assertEquals("Plot it by week", field.getHint().toString());
            chip.performClick();
            Env.idle(() -> !chip.isShown(), "the chip to go");
            assertEquals("Plot it by week", field.getText().toString());
            assertEquals(field.length(), field.getSelectionStart());
            assertTrue(field.getHint().toString().startsWith("Chat with"));
        } finally {
            // The suggestion is removed again so that other tests opening this chat see no chip.
            synchronized (pc) { pc.data.getJSONObject("turns").remove(CHAT); }
        }
    }

    /**
     * Copying the reply puts its plain text on the clipboard. Pasting it back brings the image
     * along as an "[Image #1]" token, and sending uploads the full-size image (max=2048, not the
     * 512 the chat shows).
     */
    @Test public void copiesAMessageWithItsImageAndPastesItBack() throws Exception {
        Chat c = open("and the chart");
        copy(c, "and the chart");
        ClipData clip = clipboard().getPrimaryClip();
        assertEquals("See 3f1c9a2 and the chart", clip.getItemAt(0).getText().toString());
        EditText field = field(c);
        field.requestFocus();
        field.onTextContextMenuItem(android.R.id.paste);
        Env.idle(() -> field.getText().toString().contains("[Image #1]"), "the image token");
        assertTrue(field.getText().toString().startsWith("See 3f1c9a2 and the chart"));
        sendAndCheck(c, "copied.png", bytes("/v1/image?path=shots/copied.png&max=2048&chat=" + CHAT));
    }

    @Test public void opensACommit() throws Exception {
        Chat c = open("and the chart");
        TextView t = Env.text(c, "3f1c9a2");
        Spanned s = (Spanned) t.getText();
        // The commit text carries a ClickableSpan. Clicking it opens a dialog with the commit's
        // title, message, line counts, file and diff lines.
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(t);
        Env.idle(() -> inDialog("Point the footer at /docs") != null, "the commit");
        for (String line : new String[]{"Commit 3f1c9a2", "The v1 docs moved.", "+1 −1 · 1 file", "src/footer.tsx", "<a href=\"/docs\">Docs</a>"})
            assertNotNull(line, inDialog(line));
    }

    @Test public void solvesTheCaptchaInTheChat() throws Exception {
        String id = HubApps.captcha(pc, CHAT, "Rust Club");
        Chat c = open("Rust Club. Only the captcha takes your taps");
        ImageView image = (ImageView) desc(c, "Captcha");
        Env.idle(() -> image.isShown() && image.getDrawable() != null, "the captcha picture");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONObject cap = record("captchas", id);
        // The page is 320 x 392: a colour band, then three rows of three 96-pixel tiles.
        JSONArray tiles = cap.getJSONArray("tiles");
        // Only the tiles equal to the target are tapped, each with a down then an up at the same
        // point.
        for (int i = 0; i < 9; i++) {
            if (tiles.getInt(i) != cap.getInt("target")) continue;
            float x = (8 + (i % 3) * 104 + 48) * image.getWidth() / 320f, y = (80 + (i / 3) * 104 + 48) * image.getHeight() / 392f;
            long now = SystemClock.uptimeMillis();
            image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
        Env.idle(() -> "joined".equals(record("captchas", id).optString("state")), "the join");
        Env.idle(() -> Env.text(c, "Joined Rust Club") != null, "the notice");
    }

    @Test public void snoozesAChatAndAProject() throws Exception {
        Chat c = open("The demo run");
        menu(c, "Snooze…");
        click(inDialog("For an hour"));
        Env.idle(() -> !record("chats", CHAT).isNull("snoozed_until_ms"), "the chat snoozed");
        // "For an hour" is checked against the present time plus 3,600,000 ms, with 60 s of slack
        // for the time the test takes.
        assertEquals(System.currentTimeMillis() + 3600_000L, record("chats", CHAT).getLong("snoozed_until_ms"), 60_000);
        Env.idle(() -> !Hub.chat(Hub.states.get(hub.id), CHAT).isNull("snoozed_until_ms"), "the state");
        menu(c, "Snoozed · ");
        assertNotNull(inDialog("Snoozed until "));
        click(inDialog("Unsnooze"));
        Env.idle(() -> record("chats", CHAT).isNull("snoozed_until_ms"), "the chat back");

        Chats list = launch(Chats.class, new Intent(app, Chats.class).putExtra("hub", hub.id));
        Env.idle(() -> Env.text(list, "website") != null, "the projects");
        View head = Env.text(list, "website");
        while (!head.isLongClickable()) head = (View) head.getParent();
        head.performLongClick();
        Env.idle(() -> inDialog("New chat") != null, "the project menu");
        click(inDialog("Snooze"));
        Env.idle(() -> inDialog("Until tomorrow morning") != null, "the times");
        click(inDialog("Until tomorrow morning"));
        // "Until tomorrow morning" means 09:00:00.000 local time on the next calendar day.
        Calendar morning = Calendar.getInstance();
        morning.add(Calendar.DAY_OF_MONTH, 1);
        morning.set(Calendar.HOUR_OF_DAY, 9);
        morning.set(Calendar.MINUTE, 0);
        morning.set(Calendar.SECOND, 0);
        morning.set(Calendar.MILLISECOND, 0);
        Env.idle(() -> record("projects", "2").optLong("snoozed_until_ms") == morning.getTimeInMillis(), "the project snoozed");
        // The test unsnoozes project 2 directly with a null until_ms, so the project is not left
        // snoozed.
        hub.call("POST", "/v1/projects/do", new JSONObject().put("project", "2").put("act", "snooze").put("until_ms", JSONObject.NULL));
    }

    @Test public void takesAPhotoAndAttachesIt() throws Exception {
        Chat c = open("The demo run");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(Env.text(c, "\uE13D"));
        click(inDialog("Camera"));
        ShadowActivity.IntentForResult shot = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera app writes its JPEG where it was told and answers OK.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) { o.write(jpeg.toByteArray()); }
        shadowOf(c).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        Env.idle(() -> field(c).getText().toString().contains("[Image #1]"), "the photo's token");
        String name = out.getLastPathSegment();
        // The photo's name is taken from the output Uri and must have the form IMG_….jpg. The same
        // name is then looked for on the PC.
        assertTrue(name, name.startsWith("IMG_") && name.endsWith(".jpg"));
        sendAndCheck(c, name, jpeg.toByteArray());
        // A picked file whose source gives no size (a file:// Uri) is staged in the cache, then uploaded.
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "pack the charger".getBytes(StandardCharsets.UTF_8));
        click(Env.text(c, "\uE13D"));
        click(inDialog("Files"));
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        Env.idle(() -> Env.text(c, "notes.txt") != null, "the file's chip");
        sendAndCheck(c, "notes.txt", Files.readAllBytes(notes.toPath()));
    }

    @Test public void playsAVideoFromTheChat() throws Exception {
        // The player plays the stream, or the cached file once the stream has it all.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Chat c = open("The demo run");
        click(desc(c, "Play demo.mp4"));
        Env.idle(() -> inDialog("demo.mp4") != null, "the viewer");
        Dialog viewer = ShadowDialog.getLatestDialog();
        Env.idle(() -> !all(viewer.getWindow().getDecorView(), "Pause").isEmpty(), "playing");
        // The stream fills its blocks behind the player until the whole video is kept.
        byte[] want = pc.data.getJSONObject("files").getString(CLIP).getBytes(StandardCharsets.UTF_8);
        File dir = new File(app.getCacheDir(), "video");
        // The test waits until the cache's video directory holds exactly one finished file whose
        // bytes equal the PC's whole video.
        Env.idle(() -> kept(dir, want), "the whole video in the cache");
        // The controls hide while it plays; a double tap on the right then jumps 5 s on from where
        // the video is, not from where it was when they hid.
        for (int i = 0; i < 52; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
        TextView time = inDialog("/ 1:00");
        assertFalse(time.isShown());
        Images.Zoom zoom = (Images.Zoom) all(viewer.getWindow().getDecorView(), null).stream()
                .filter(v -> v instanceof Images.Zoom).findFirst().get();
        zoom.onSide.accept(1);
        // The time reads like "0:15 / 1:00". Characters 2 to 3 are the seconds, which must be at
        // least 15 after a 5 s jump from where the video had played to.
        assertTrue(time.getText().toString(), Integer.parseInt(time.getText().toString().substring(2, 4)) >= 15);
        viewer.dismiss();
    }

    @Test public void dictatesAMessage() throws Exception {
        // The microphone hears a tone, paced as it would be heard.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override public int readInFloatArray(float[] b, int off, int n, boolean blocking) {
                // Sleeping n/16 ms for n samples paces reads at 16 samples per ms. Each sample is
                // a sine of amplitude 0.3.
                try { Thread.sleep(n / 16); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i < n; i++) b[off + i] = (float) (0.3 * Math.sin(t++ * 0.1));
                return n;
            }
        });
        Chat c = open("The demo run");
        click(desc(c, "Dictate"));
        ShadowActivity.PermissionsRequest ask = shadowOf(c).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The test grants the permission and then feeds the result back to the screen by hand,
        // since the request alone grants nothing.
        c.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Env.idle(() -> Env.text(c, "Listening") != null && Env.text(c, "Listening").isShown(), "listening");
        Thread.sleep(1200);
        click(desc(c, "Stop dictation"));
        // The desk PC can't transcribe, so the field receives a note that ends in "s of audio;
        // desk can't turn speech into words]". Afterwards the Transcribing label is hidden and the
        // Dictate button is back.
        Env.idle(() -> field(c).getText().toString().contains("s of audio; desk can't turn speech into words]"), "the words");
        assertFalse(Env.text(c, "Transcribing").isShown());
        assertNotNull(desc(c, "Dictate"));
    }

    // ---- the rules the jobs rest on ----

    @Test public void streamReadsBlocksByRangeAndKeepsTheWholeVideo() throws Exception {
        Activity a = launch(Activity.class, new Intent());
        byte[] want = pc.data.getJSONObject("files").getString(CLIP).getBytes(StandardCharsets.UTF_8);
        Stream s = Stream.open(a, hub, "/v1/file?path=" + CLIP, "demo.mp4");
        assertEquals(want.length, s.getSize());
        assertNull(s.whole);
        // A read far ahead waits for its block.
        byte[] b = new byte[100];
        // This reads 70,000 bytes before the end, well past what the stream has fetched at that
        // point. It returns at least one byte, and the bytes it returns match the file. A read at
        // the very end returns -1.
        long far = want.length - 70_000;
        int n = s.readAt(far, b, 0, 100);
        assertTrue(n > 0);
        assertArrayEquals(Arrays.copyOfRange(want, (int) far, (int) far + n), Arrays.copyOf(b, n));
        assertEquals(-1, s.readAt(want.length, b, 0, 100));
        Env.idle(() -> s.whole != null, "the whole video");
        assertArrayEquals(want, Files.readAllBytes(s.whole.toPath()));
        // Once the whole video is kept, the stream has fetched about its size in KB, within 64 KB.
        assertEquals(want.length / 1024, s.fetchedKb(), 64);
        s.close();
        // Kept: the next open plays from disk without asking the PC.
        Stream again = Stream.open(a, hub, "/v1/file?path=" + CLIP, "demo.mp4");
        assertEquals(s.whole, again.whole);
        assertEquals(0, again.fetchedKb());
        again.close();
        try {
            Stream.open(a, hub, "/v1/file?path=clips/none.mp4", "none.mp4");
            fail("a missing video opens");
        } catch (IOException e) {
            assertEquals("it's gone, or the PC that has it is off", e.getMessage());
        }
    }

    @Test public void onlyTheLastCopyMadeHereIsRecognised() throws Exception {
        Chat c = open("and the chart");
        copy(c, "and the chart");
        ClipData ours = clipboard().getPrimaryClip();
        // Copied.mine accepts only the clip this app made last. The first copy is not "named" and
        // holds one PNG Uri. typed matches that copy's text with surrounding spaces trimmed, but
        // not a part of it. A plain clip with the same text is refused, even with the label
        // Copied.MARK.
        Copied.Info info = Copied.mine(c, ours);
        assertNotNull(info);
        assertFalse(info.named);
        assertEquals(1, info.uris.size());
        assertEquals("image/png", app.getContentResolver().getType(info.uris.get(0)));
        assertEquals(info, Copied.typed(c, "  See 3f1c9a2 and the chart "));
        assertNull(Copied.typed(c, "See 3f1c9a2"));
        assertNull(Copied.mine(c, ClipData.newPlainText("Harbor", "See 3f1c9a2 and the chart")));
        assertNull(Copied.mine(c, ClipData.newPlainText(Copied.MARK, "See 3f1c9a2 and the chart")));
        // A later copy of another message replaces it.
        Copied.copy(c, hub, "Another", List.of(new Images.Src(hub, "/v1/image?path=shots/other.png&max=512", "other.png")), true);
        Env.idle(() -> "Another".contentEquals(clipboard().getPrimaryClip().getItemAt(0).getText()), "the second copy");
        assertTrue(Copied.mine(c, clipboard().getPrimaryClip()).named);
        assertNull(Copied.mine(c, ours));
    }

    // ---- helpers ----

    /** Long-presses the message showing s and picks Copy; waits for the copy with its image. */
    private void copy(Chat c, String s) throws Exception {
        View v = Env.text(c, s);
        while (!v.performLongClick()) v = (View) v.getParent();
        click(inDialog("Copy"));
        Env.idle(() -> clipboard().hasPrimaryClip()
                && Copied.MARK.contentEquals(clipboard().getPrimaryClip().getDescription().getLabel()), "the copy");
    }

    /** Sends once the upload is done; the PC's new message has the image or file with those bytes. */
    private void sendAndCheck(Chat c, String name, byte[] bytes) throws Exception {
        // An image's tile says "Uploading", a file's chip ends in "…" until the upload is done.
        Env.idle(() -> all(c.getWindow().getDecorView(), "Uploading " + name).stream().noneMatch(View::isShown)
                && Env.text(c, name + "  \u2026") == null, "the upload");
        click(desc(c, "Send"));
        String[] url = {null};
        Env.idle(() -> {
            synchronized (pc) {
                JSONArray items = pc.data.optJSONObject("items").optJSONArray(CHAT);
                // The loop scans every user item. The last one whose first image has this name, or
                // whose first file path ends in "/name", gives the URL. A file path is turned into
                // a /v1/file URL with the path encoded.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (!"user".equals(it.optString("kind"))) continue;
                    JSONObject image = it.optJSONArray("images") == null ? null : it.optJSONArray("images").optJSONObject(0);
                    JSONArray files = it.optJSONArray("files");
                    if (image != null && image.optString("name").equals(name)) url[0] = image.optString("url");
                    else if (files != null && files.optString(0).endsWith("/" + name)) url[0] = "/v1/file?path=" + Uri.encode(files.optString(0));
                }
            }
            return url[0] != null;
        }, "the message on the PC");
        assertArrayEquals(bytes, bytes(url[0]));
    }

    /** Bytes of a hub URL, fetched as the app fetches them. */
    private byte[] bytes(String url) throws Exception {
        // The URL is fetched with the hub's own connection and a 20 s timeout, and the test
        // requires HTTP 200. The connection is closed even when a check fails.
        Net.Http h = hub.open("GET", url, 20000);
        try (InputStream in = h.in()) {
            assertEquals(200, h.code());
            return in.readAllBytes();
        } finally {
            h.close();
        }
    }

    private static boolean kept(File dir, byte[] want) {
        // ".part" files are skipped, so the video counts as kept only when exactly one finished
        // file holds all of its bytes.
        File[] files = dir.listFiles((d, n) -> !n.endsWith(".part"));
        try {
            return files != null && files.length == 1 && Arrays.equals(want, Files.readAllBytes(files[0].toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    private void menu(Chat c, String entry) {
        click(Env.text(c, "\uE453"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence i : shadowOf(d).getItems()) items.add(i.toString());
        int at = -1;
        // No break is taken, so when several entries start with the text, the last of them is
        // clicked.
        for (int i = 0; i < items.size(); i++) if (items.get(i).startsWith(entry)) at = i;
        assertTrue(entry + " in " + items, at >= 0);
        shadowOf(d).clickOnItem(at);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's record with that id in one of its lists ("chats", "projects", "captchas"). */
    private JSONObject record(String list, String id) {
        synchronized (pc) {
            // The method reads under the server's lock and returns the live record. A missing id
            // fails the test instead of returning null.
            for (int i = 0; i < pc.list(list).length(); i++)
                if (id.equals(pc.list(list).optJSONObject(i).optString("id"))) return pc.list(list).optJSONObject(i);
        }
        throw new AssertionError("no " + id + " in " + list);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static EditText field(Activity a) {
        // The composer's field is found by its class, Composer.Edit, in the whole window.
        for (View v : all(a.getWindow().getDecorView(), null)) if (v instanceof Composer.Edit) return (EditText) v;
        throw new AssertionError("no composer");
    }

    private static View desc(Activity a, String d) {
        List<View> out = all(a.getWindow().getDecorView(), d);
        assertFalse("nothing described as " + d, out.isEmpty());
        return out.get(0);
    }

    /** The views under v, or those whose content description starts with d. */
    private static List<View> all(View v, String d) {
        // The walk is depth first, with each view before its children. With d null it returns
        // every view, including v.
        List<View> out = new ArrayList<>();
        CharSequence cd = v.getContentDescription();
        if (d == null || cd != null && cd.toString().startsWith(d)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), d));
        return out;
    }

    /** The first text in the dialog or sheet shown last that contains s, or null. */
    private static TextView inDialog(String s) {
        // Only the dialog shown last is searched, and null is returned until it exists and has a
        // window.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || d.getWindow() == null) return null;
        for (View v : all(d.getWindow().getDecorView(), null))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        return null;
    }

    private static void click(View v) {
        assertNotNull(v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }
}
