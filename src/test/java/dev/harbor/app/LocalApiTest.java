package dev.harbor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The local API as another app on the phone uses it, over a socket to the server the app starts,
 *  against the stand-in hub (chat c_plan on the PC "desk"). */
@RunWith(RobolectricTestRunner.class)
public class LocalApiTest {
    @Rule public final TestRule leaveScreens = Env.leaveScreens();

    /**
     * The messages path of c_plan, the only chat the tests' grants cover.
     */
    private static final String MSGS = "/local/v1/chats/c_plan/messages";
    /**
     * The Hubs screen from sign-in; pair() hands the consent link to it.
     */
    private ActivityController<Hubs> hubs;

    @Before
    public void signIn() throws Exception {
        Env.start();
        hubs = Env.signIn();    // a Harbor screen starts the server
        // The port is the machine's: another process running Harbor's screens may hold it for a while.
        String mine = token();
        // At most 90 tries, about a second apart, with the server restarted before each retry.
        for (int i = 0; i < 90 && !call("GET", "/local/v1/status", mine, null).text().contains("\"allowed\":true"); i++) {
            Thread.sleep(1000);
            LocalApi.start(Ui.app);
        }
        assertTrue("127.0.0.1:47999 is held by another process",
            call("GET", "/local/v1/status", mine, null).json().getBoolean("allowed"));
    }

    @Test
    public void statusAndPairingAskTheUser() throws Exception {
        // Without a token, status reports a signed-in user but no access.
        JSONObject st = call("GET", "/local/v1/status", null, null).json();
        assertTrue(st.getBoolean("signed_in"));
        assertFalse(st.getBoolean("allowed"));

        String[] allowed = pair("allow");
        // Asks for the pairing's outcome using the pair id returned by pair(), with wait=5.
        Ans got = call("GET", "/local/v1/pair/" + allowed[0] + "?wait=5", null, null);
        assertEquals("allowed", got.json().getString("state"));
        String token = got.json().getString("token");
        // The token is 64 lowercase hex characters.
        assertTrue(token.matches("[0-9a-f]{64}"));
        // The consent dialog's title quotes both the asking app's name and the chat's title in
        // curly quotes.
        assertTrue(allowed[1], allowed[1].contains("“Planner”") && allowed[1].contains("“Plan the 0.110 release”"));
        // Once the outcome has been fetched, asking for the same pair again gives 404, so a token
        // is handed out only once.
        assertEquals("told once", 404, call("GET", "/local/v1/pair/" + allowed[0], null, null).status);
        st = call("GET", "/local/v1/status", token, null).json();
        assertTrue(st.getBoolean("allowed") && st.getBoolean("pc_online"));
        assertEquals("Plan the 0.110 release", st.getJSONObject("chat").getString("title"));
        // The grant persists in the "localapi" preferences under "grants".
        assertTrue("the grant is kept", Ui.app.getSharedPreferences("localapi", 0).getString("grants", "").contains("Planner"));

        // A denied request reports "denied" and carries no token.
        String[] denied = pair("deny");
        got = call("GET", "/local/v1/pair/" + denied[0] + "?wait=5", null, null);
        assertEquals("denied", got.json().getString("state"));
        assertFalse(got.json().has("token"));
    }

    /** Asks to pair for c_plan as "Planner", opens the link on Hubs as the app would, and answers. */
    private String[] pair(String answer) throws Exception {
        JSONObject asked = call("POST", "/local/v1/pair", null, "{\"chat\":\"c_plan\",\"app\":\"Planner\"}").json();
        assertTrue(asked.getString("link").startsWith("harbor://chat/c_plan?approve="));
        hubs.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(asked.getString("link"))));
        Env.idle(() -> LocalApi.asking != null, "the consent dialog");
        String said = shadowOf(LocalApi.asking).getTitle().toString();
        LocalApi.asking.getButton(answer.equals("allow") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Env.idle(() -> LocalApi.asking == null, "the dialog to close");
        // After the answer, Hubs has moved its task to the back.
        assertTrue("the app that asked is in front again", shadowOf(hubs.get()).isTaskMovedToBack());
        return new String[] {asked.getString("pair"), said};
    }

    @Test
    public void readsMessagesAndLongPolls() throws Exception {
        String tk = token();
        JSONObject all = call("GET", MSGS + "?limit=200", tk, null).json();
        JSONArray ms = all.getJSONArray("messages");
        // The first two messages are the user's request and the agent's reply.
        JSONObject first = ms.getJSONObject(0), reply = ms.getJSONObject(1);
        assertEquals("user", first.getString("role"));
        assertTrue(first.getString("text").startsWith("Plan the 0.110 release."));
        JSONArray atts = first.getJSONArray("attachments");
        assertEquals("image", atts.getJSONObject(0).getString("kind"));
        // The second attachment of the first message has a null url.
        assertTrue("a log the phone didn't send has no url", atts.getJSONObject(1).isNull("url"));
        assertEquals("agent", reply.getString("role"));
        assertTrue(reply.getString("text").startsWith("## Release plan"));
        // limit=1 caps the answer at one message.
        assertEquals(1, call("GET", MSGS + "?limit=1", tk, null).json().getJSONArray("messages").length());

        String cursor = all.getString("cursor");
        long t0 = System.currentTimeMillis();
        // The cursor marks the end of the list, so after=cursor with wait=1 returns nothing, and
        // only after at least a second.
        assertEquals(0, call("GET", MSGS + "?after=" + cursor + "&wait=1", tk, null).json().getJSONArray("messages").length());
        assertTrue(System.currentTimeMillis() - t0 >= 1000);
        // A cursor that can't be parsed gives bad_cursor instead of a list.
        assertEquals("bad_cursor", call("GET", MSGS + "?after=nonsense", tk, null).json().getString("code"));

        // A 20-second poll runs on another thread and must still be open after 1.5 s. The POST
        // from this thread must then end it, carrying only the sent text; context is not part of
        // the text, and a message without attachments has no attachments key.
        CompletableFuture<Ans> held = CompletableFuture.supplyAsync(() -> call("GET", MSGS + "?after=" + cursor + "&wait=20", tk, null));
        Thread.sleep(1500);
        assertFalse(held.isDone());
        assertEquals(200, call("POST", MSGS, tk, "{\"text\":\"Hello from another app\",\"context\":\"Today: 3 shifts\"}").status);
        JSONArray heard = held.get().json().getJSONArray("messages");
        assertEquals("Hello from another app", heard.getJSONObject(0).getString("text"));
        assertFalse(heard.getJSONObject(0).has("attachments"));
    }

    @Test
    public void sendsImagesAndPdfsAndServesTheirFiles() throws Exception {
        String tk = token();
        byte[] photo = png(), doc = "%PDF-1.4\nShift plan: Mon 9-17\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        String cursor = call("GET", MSGS, tk, null).json().getString("cursor");
        // LocalApi.uploads counts uploaded files: the two attachments add 2.
        int before = LocalApi.uploads.get();
        // The name "../../plan" comes back as "plan.pdf", so the served name has neither the ../
        // parts nor a missing extension.
        String body = "{\"text\":\"Here are the photo and the plan\",\"client_id\":\"c1\",\"attachments\":["
            + att("photo.png", "image/png", photo) + "," + att("../../plan", "application/pdf", doc) + "]}";
        Ans sent = call("POST", MSGS, tk, body);
        assertEquals(sent.text(), 200, sent.status);
        assertEquals(before + 2, LocalApi.uploads.get());
        // Sending again with the same client_id "c1" gets a byte-identical answer and leaves the
        // upload count unchanged.
        Ans again = call("POST", MSGS, tk, body);
        assertEquals("a repeated client_id gets the first answer", sent.text(), again.text());
        assertEquals("and uploads nothing", before + 2, LocalApi.uploads.get());

        JSONObject m = call("GET", MSGS + "?after=" + cursor, tk, null).json().getJSONArray("messages").getJSONObject(0);
        // The image adds " [Image #1]" to the message text.
        assertEquals("Here are the photo and the plan [Image #1]", m.getString("text"));
        JSONObject img = m.getJSONArray("attachments").getJSONObject(0), pdf = m.getJSONArray("attachments").getJSONObject(1);
        assertEquals(Arrays.asList("photo.png", "image/png", (long) photo.length),
            Arrays.asList(img.getString("name"), img.getString("mime"), img.getLong("size")));
        assertEquals(Arrays.asList("plan.pdf", "application/pdf", (long) doc.length),
            Arrays.asList(pdf.getString("name"), pdf.getString("mime"), pdf.getLong("size")));

        // The image url serves the original PNG bytes. The thumb_url serves a JPEG, checked by its
        // first two bytes 0xFF 0xD8, the JPEG start marker.
        Ans back = call("GET", img.getString("url"), tk, null);
        assertTrue(back.head.contains("content-type: image/png"));
        assertArrayEquals(photo, back.body);
        Ans thumb = call("GET", img.getString("thumb_url"), tk, null);
        assertTrue(thumb.head.contains("content-type: image/jpeg") && (thumb.body[0] & 0xff) == 0xff && (thumb.body[1] & 0xff) == 0xd8);
        // The PDF is served as an attachment download. It has no thumbnail, so ?thumb=1 gives
        // no_thumb.
        back = call("GET", pdf.getString("url"), tk, null);
        assertTrue(back.head.contains("content-disposition: attachment"));
        assertArrayEquals(doc, back.body);
        assertEquals("no_thumb", call("GET", pdf.getString("url") + "?thumb=1", tk, null).json().getString("code"));

        // files the PC holds: the agent's report, and a picture's thumbnail
        JSONArray old = call("GET", MSGS + "?limit=200", tk, null).json().getJSONArray("messages");
        // On the reply, the second attachment is the plan.md report, whose listed size must equal
        // the bytes served. The first attachment has a thumbnail that is served as JPEG.
        JSONArray replyAtts = old.getJSONObject(1).getJSONArray("attachments");
        JSONObject report = replyAtts.getJSONObject(1);
        assertEquals("plan.md", report.getString("name"));
        back = call("GET", report.getString("url"), tk, null);
        assertEquals(report.getLong("size"), back.body.length);
        assertTrue(new String(back.body, StandardCharsets.UTF_8).length() > 0);
        thumb = call("GET", replyAtts.getJSONObject(0).getString("thumb_url"), tk, null);
        assertTrue(thumb.head, thumb.head.contains("content-type: image/jpeg"));

        String id = img.getString("id");
        // Swaps only the id's last character between A and B, e.g. "…xA" becomes "…xB", so an id
        // that differs by one character must be unknown_file.
        String changed = id.substring(0, id.length() - 1) + (id.endsWith("A") ? "B" : "A");
        assertEquals("unknown_file", call("GET", "/local/v1/chats/c_plan/files/" + changed, tk, null).json().getString("code"));
        // An encoded ../ path is refused with 404 and does not reach the app's preference files.
        assertEquals(404, call("GET", "/local/v1/chats/c_plan/files/..%2F..%2Fshared_prefs%2Flocalapi.xml", tk, null).status);
    }

    @Test
    public void voiceNoteIsTranscribedOnThePc() throws Exception {
        String tk = token();
        // Robolectric has no codecs: the decoder hands its input through as 16-bit PCM
        ShadowMediaCodec.addDecoder("audio/opus", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        String cursor = call("GET", MSGS, tk, null).json().getString("cursor");
        // A transcribed note raises transcribed by 1 and leaves uploads unchanged.
        int uploads = LocalApi.uploads.get(), heard = LocalApi.transcribed.get();
        // 1.5 s at amplitude 10000. The transcript starts "[1.5 s of audio" and is appended to the
        // typed text after a space; the message keeps no attachment.
        Ans ok = voice(tk, "Typed first", tone(1.5, 10000));
        assertEquals(ok.text(), 200, ok.status);
        String words = ok.json().getString("transcript");
        assertTrue(words, words.startsWith("[1.5 s of audio"));
        JSONObject m = call("GET", MSGS + "?after=" + cursor, tk, null).json().getJSONArray("messages").getJSONObject(0);
        assertEquals("Typed first " + words, m.getString("text"));
        assertFalse(m.has("attachments"));
        assertEquals(heard + 1, LocalApi.transcribed.get());
        assertEquals("no audio is uploaded", uploads, LocalApi.uploads.get());

        // Amplitude 0 gives all-zero samples: the request fails with 502 transcribe_failed and no
        // message with that text is stored.
        Ans quiet = voice(tk, "Silent one", tone(1, 0));
        assertEquals(502, quiet.status);
        assertEquals("transcribe_failed", quiet.json().getString("code"));
        JSONArray after = call("GET", MSGS + "?after=" + cursor, tk, null).json().getJSONArray("messages");
        for (int i = 0; i < after.length(); i++) assertNotEquals("Silent one", after.getJSONObject(i).getString("text"));
    }

    @Test
    public void gateRefusesWhatItShould() throws Exception {
        String tk = token();
        // This uses raw because call always sends the correct Host.
        assertEquals("bad_host", raw("GET /local/v1/status HTTP/1.1\r\nHost: example.com:47999\r\n\r\n").json().getString("code"));
        // A foreign Origin is refused with no CORS header, while the localhost:5173 preflight gets
        // 204 with that origin echoed back.
        Ans evil = call("GET", "/local/v1/status", null, null, "Origin: https://evil.example");
        assertEquals("origin_not_allowed", evil.json().getString("code"));
        assertFalse(evil.head.contains("access-control-allow-origin"));
        Ans pre = call("OPTIONS", MSGS, null, null, "Origin: http://localhost:5173");
        assertEquals(204, pre.status);
        assertTrue(pre.head.contains("access-control-allow-origin: http://localhost:5173"));
        // answer lowercases the headers, so header checks are written in lowercase.
        Ans put = call("PUT", MSGS, tk, null);
        assertEquals(405, put.status);
        assertTrue(put.head.contains("allow: get, options"));
        // Requests without a token, with an unknown 64-hex token, or with a valid token for
        // another chat all get 403.
        Ans none = call("GET", MSGS, null, null);
        assertEquals(403, none.status);
        assertTrue(none.json().getBoolean("pair"));
        assertEquals(403, call("GET", MSGS, "ab".repeat(32), null).status);
        assertEquals("another chat", 403, call("GET", "/local/v1/chats/c_fix/messages", tk, null).status);

        // The headers alone, declaring 16777216 bytes (16 × 1024 × 1024), are refused as
        // attachments_too_large with no body sent.
        assertEquals("attachments_too_large", raw("POST " + MSGS + " HTTP/1.1\r\nHost: 127.0.0.1:47999\r\nAuthorization: Bearer " + tk
            + "\r\nContent-Type: application/json\r\nContent-Length: 16777216\r\n\r\n").json().getString("code"));
        // A pairing body of over 70,000 characters gives too_large, and a 17,000-character text
        // gives text_too_large.
        assertEquals("too_large", call("POST", "/local/v1/pair", null, "{\"chat\":\"c_plan\",\"app\":\"" + "x".repeat(70_000) + "\"}").json().getString("code"));
        assertEquals("text_too_large", call("POST", MSGS, tk, "{\"text\":\"" + "y".repeat(17_000) + "\"}").json().getString("code"));

        // The header declares 40 bytes, but the body {"text":"cut short"} is 20. shutdownOutput
        // ends the stream early, so the short body must give bad_request.
        try (Socket s = new Socket("127.0.0.1", LocalGate.PORT)) {
            s.getOutputStream().write(("POST " + MSGS + " HTTP/1.1\r\nHost: 127.0.0.1:47999\r\nAuthorization: Bearer " + tk
                + "\r\nContent-Type: application/json\r\nContent-Length: 40\r\n\r\n{\"text\":\"cut short\"}").getBytes(StandardCharsets.ISO_8859_1));
            s.shutdownOutput();
            assertEquals("a body cut off before its length", "bad_request", answer(s).json().getString("code"));
        }

        Ans limited = null;
        // Up to 8 quick sends: each one must be 200 until the first 429, which must carry a
        // retry-after header.
        for (int i = 0; i < 8 && limited == null; i++) {
            Ans a = call("POST", MSGS, tk, "{\"text\":\"burst " + i + "\"}");
            if (a.status == 429) limited = a;
            else assertEquals(200, a.status);
        }
        assertNotNull("quick sends are braked", limited);
        assertTrue(limited.head.contains("retry-after: "));
    }

    // ---- An app's side of the wire --------------------------------------------------

    /** A grant for c_plan, as the consent dialog makes it. */
    private static String token() {
        // Makes a grant directly through the gate, with no dialog: pairStart, then approve with
        // the pair's code, then pairTake by the pair's id.
        LocalGate g = LocalApi.gate(Ui.app);
        LocalGate.Pair p = g.pairStart("c_plan", "Tester", null);
        g.approve(p.code, "", "Tester", "Plan the 0.110 release");
        return g.pairTake(p.id).token;
    }

    /**
     * The defaults (status -1, empty head and body) stand for a failed connection; call returns
     * such an Ans on IOException.
     */
    private static final class Ans {
        int status = -1;
        String head = "";
        byte[] body = new byte[0];
        String text() { return new String(body, StandardCharsets.UTF_8); }
        /**
         * A body that isn't JSON fails the test with the status, headers and body in the message.
         */
        JSONObject json() {
            try { return new JSONObject(text()); } catch (Exception e) { throw new AssertionError(status + " " + head + text()); }
        }
    }

    /**
     * Builds the request line, Host and optional Bearer header. Content-Type and Content-Length
     * are added only when there is JSON, and the extra headers come after them. Headers are sent
     * as ISO-8859-1 and the body as UTF-8, so Content-Length counts bytes; for example “ counts 3.
     * IOException is turned into an empty Ans, which also lets this run inside supplyAsync.
     */
    private static Ans call(String method, String path, String token, String json, String... headers) {
        StringBuilder h = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:47999\r\n");
        if (token != null) h.append("Authorization: Bearer ").append(token).append("\r\n");
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) h.append("Content-Type: application/json\r\nContent-Length: ").append(body.length).append("\r\n");
        for (String x : headers) h.append(x).append("\r\n");
        try (Socket s = new Socket("127.0.0.1", LocalGate.PORT)) {
            OutputStream out = s.getOutputStream();
            out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            return answer(s);
        } catch (IOException e) {
            return new Ans();
        }
    }

    /**
     * Sends the request exactly as written, for requests that call can't form.
     */
    private static Ans raw(String request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", LocalGate.PORT)) {
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return answer(s);
        }
    }

    /**
     * Reads until the server closes the socket and splits at the first CRLFCRLF. The status is the
     * second word of the lowercased head, e.g. "http/1.1 204 no content" gives 204. With no blank
     * line the body is empty, because Math.min caps the start at the array's length.
     */
    private static Ans answer(Socket s) throws IOException {
        byte[] all = s.getInputStream().readAllBytes();
        int cut = 0;
        while (cut + 3 < all.length && !(all[cut] == '\r' && all[cut + 1] == '\n' && all[cut + 2] == '\r' && all[cut + 3] == '\n')) cut++;
        Ans a = new Ans();
        a.head = new String(all, 0, cut, StandardCharsets.ISO_8859_1).toLowerCase();
        a.status = Integer.parseInt(a.head.split(" ")[1]);
        a.body = Arrays.copyOfRange(all, Math.min(all.length, cut + 4), all.length);
        return a;
    }

    /**
     * One attachment object with its name and mime quoted by LocalHttp.q and its bytes
     * Base64-encoded.
     */
    private static String att(String name, String mime, byte[] raw) {
        return "{\"name\":" + LocalHttp.q(name) + ",\"mime\":" + LocalHttp.q(mime)
            + ",\"data_base64\":\"" + Base64.getEncoder().encodeToString(raw) + "\"}";
    }

    /**
     * A 64×48 single-colour bitmap, compressed to PNG bytes.
     */
    private static byte[] png() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF4FB3A9);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** 16 kHz 16-bit mono samples of a 440 Hz tone. */
    private static byte[] tone(double seconds, int amp) {
        // 16000 samples per second at 2 bytes each: 1.5 s gives 24000 samples, or 48000 bytes. An
        // amp of 0 gives all zeros.
        byte[] pcm = new byte[(int) (seconds * 16000) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * i / 16000) * amp);
            // Low byte first, so the samples are little-endian.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /**
     * Posts an Ogg voice note. Robolectric's extractor only knows files it is told about, so once
     * the phone has begun writing the note to its file, the file's sound is registered under that
     * path; then the rest of the body goes out.
     */
    private static Ans voice(String token, String text, byte[] pcm) throws Exception {
        // The note is "OggS" followed by the raw samples.
        byte[] ogg = new byte[4 + pcm.length];
        System.arraycopy("OggS".getBytes(StandardCharsets.US_ASCII), 0, ogg, 0, 4);
        System.arraycopy(pcm, 0, ogg, 4, pcm.length);
        byte[] body = ("{\"text\":\"" + text + "\",\"attachments\":[" + att("note.ogg", "audio/ogg", ogg) + "]}")
            .getBytes(StandardCharsets.UTF_8);
        // "data_base64" is 11 characters and ":" with its quotes is 3 more, so the first write
        // stops 16 characters into the Base64 data. The text here is ASCII, so character and byte
        // offsets agree.
        int cut = new String(body, StandardCharsets.UTF_8).indexOf("data_base64") + 30;
        File cache = Ui.app.getCacheDir();
        try (Socket s = new Socket("127.0.0.1", LocalGate.PORT)) {
            OutputStream out = s.getOutputStream();
            out.write(("POST " + MSGS + " HTTP/1.1\r\nHost: 127.0.0.1:47999\r\nAuthorization: Bearer " + token
                + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body, 0, cut);
            out.flush();
            // Waits for an att*.part file in the cache directory, the file the phone writes the
            // note to, and keeps the first one found.
            File[] part = new File[1];
            Env.idle(() -> {
                File[] fs = cache.listFiles((d, n) -> n.startsWith("att") && n.endsWith(".part"));
                return fs != null && fs.length > 0 && (part[0] = fs[0]) != null;
            }, "the note's file");
            // The track is registered as mono 16 kHz opus holding the raw samples, which the
            // pass-through decoder returns unchanged.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(part[0].getPath()),
                MediaFormat.createAudioFormat("audio/opus", 16000, 1), pcm);
            // The rest of the body is sent only after the track is registered, and then the answer
            // is read.
            out.write(body, cut, body.length - cut);
            return answer(s);
        }
    }
}
