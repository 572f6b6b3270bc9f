/*
 * Runs end-to-end checks of the local HTTP API from inside the app's own process, started by adb
 * broadcasts that hook registers on the application context. Each broadcast picks one action:
 * answering the pairing dialog, closing every screen, or starting run or background on a new
 * thread. run goes through status, CORS, size limits, pairing, messages, files, voice notes and
 * the rate limit in that order, and stores the granted token and chat in the "localrig"
 * preferences, which background later reads. Every request goes through callBytes, which speaks
 * HTTP/1.1 over a raw socket and parses the reply into an Ans. Results pile up in the shared pass
 * and fail counters through check, and are logged under the "harbor-localapi" tag.
 */
package dev.harbor.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * Test rig for the local HTTP API, run on threads in this same process
 * so they see Base.alive.
 *
 *   RIG_LOCAL_PAIR   endpoints, origins and the pairing; waits for the
 *                    pairing dialog to be answered, then the selftest
 *                    carries on
 *   RIG_LOCAL_ALLOW  taps allow on the pairing dialog
 *   RIG_LOCAL_DENY   taps deny; the selftest stops at the denial
 *   RIG_LOCAL_CLOSE  closes every Harbor screen
 *   RIG_LOCAL_BG     pairs nothing: status, messages and long poll with
 *                    the kept pairing, with no Harbor screen in the process
 *
 *   adb shell am broadcast -a dev.harbor.app.RIG_LOCAL_PAIR
 *   adb shell am broadcast -a dev.harbor.app.RIG_LOCAL_ALLOW
 */
final class LocalRig {

    /**
     * run finds the chat it tests by this exact title, and the status check compares against it.
     * If several chats across the hubs carry the title, the last one found wins.
     */
    static final String CHAT_TITLE = "Speed up the checkout page";
    /**
     * These are plain static counters that only check increments, and run and background reset
     * them when they start. Both selftests write to the same pair, so the totals line is only
     * meaningful while one selftest runs at a time.
     */
    private static int pass, fail;

    private LocalRig() { }

    /**
     * Registers one receiver for all five rig actions. Calling this twice registers two receivers,
     * and each broadcast would then act twice.
     */
    static void hook(Context app) {
        BroadcastReceiver r = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // The actions are told apart by suffix. The filter below admits only the five full
                // names, so endsWith cannot mix them up.
                if (i.getAction().endsWith("RIG_LOCAL_ALLOW")
                        || i.getAction().endsWith("RIG_LOCAL_DENY")) {
                    // A DENY action does not end in "ALLOW", so this single test picks the button.
                    boolean allow = i.getAction().endsWith("ALLOW");
                    // The dialog is read and clicked on the main thread. LocalApi.asking is read
                    // when the posted task runs, not when the broadcast arrives, so a dialog that
                    // appears in between is still found.
                    Ui.main.post(() -> {
                        if (LocalApi.asking != null) {
                            // performClick runs the button's listener just as a tap would, so the
                            // pairing is decided through the same path a user takes.
                            LocalApi.asking.getButton(allow ? AlertDialog.BUTTON_POSITIVE
                                    : AlertDialog.BUTTON_NEGATIVE).performClick();
                        } else {
                            Log.i("harbor-localapi", "LOCALAPI FAIL "
                                    + (allow ? "allow" : "deny") + ": no dialog on screen");
                        }
                    });
                    // after the answer no Harbor screen should be left in front
                    Ui.main.postDelayed(() -> Log.i("harbor-localapi", "LOCALAPI "
                            + (Base.resumed == 0 ? "PASS" : "FAIL")
                            + " back to the app (Harbor screens in front: "
                            + Base.resumed + ")"), 2500);
                    // Returning here keeps an allow or deny broadcast from falling through and
                    // starting a second full run.
                    return;
                }
                // background makes blocking socket calls, and Android refuses network I/O on the
                // main thread, where onReceive runs, so it gets its own thread.
                if (i.getAction().endsWith("RIG_LOCAL_BG")) {
                    new Thread(LocalRig::background, "local-rig-bg").start();
                    return;
                }
                if (i.getAction().endsWith("RIG_LOCAL_CLOSE")) {
                    // close every Harbor screen, leaving the process without one
                    Ui.main.post(() -> {
                        // The loop walks a copy, so it does not depend on Base.alive staying the
                        // same while screens finish.
                        for (Base b : new java.util.ArrayList<>(Base.alive)) {
                            b.finishAndRemoveTask();
                        }
                    });
                    return;
                }
                // Given the filter, only RIG_LOCAL_PAIR reaches this point. It starts the full
                // selftest off the main thread.
                new Thread(LocalRig::run, "local-rig").start();
            }
        };
        // The filter holds the exact action names. Other apps' broadcasts with similar names never
        // reach onReceive.
        IntentFilter f = new IntentFilter("dev.harbor.app.RIG_LOCAL_PAIR");
        f.addAction("dev.harbor.app.RIG_LOCAL_ALLOW");
        f.addAction("dev.harbor.app.RIG_LOCAL_DENY");
        f.addAction("dev.harbor.app.RIG_LOCAL_CLOSE");
        f.addAction("dev.harbor.app.RIG_LOCAL_BG");
        // only senders holding DUMP, such as adb shell, can drive the rig
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a runtime receiver must declare whether it is exported.
            // RECEIVER_EXPORTED lets broadcasts from the shell arrive, and the DUMP permission
            // argument limits which senders get through.
            app.registerReceiver(r, f, android.Manifest.permission.DUMP, null,
                    Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(r, f, android.Manifest.permission.DUMP, null);
        }
    }

    /**
     * Builds a string of n copies of c, used to push text and context past the server's limits. A
     * negative n throws NegativeArraySizeException.
     */
    private static String rep(char c, int n) {
        char[] a = new char[n];
        java.util.Arrays.fill(a, c);
        return new String(a);
    }

    /**
     * Failures log their detail so the cause shows up in logcat; passes log only the name.
     */
    private static void check(boolean ok, String name, String detail) {
        if (ok) { pass++; } else { fail++; }
        Log.i("harbor-localapi", "LOCALAPI " + (ok ? "PASS " : "FAIL ")
                + name + (ok ? "" : ": " + detail));
    }

    /**
     * Holds one reply. status is -1 when the call itself failed, and then body holds the exception
     * text. head is stored lowercased, so every header check compares against lowercase strings.
     * The non-null defaults let callers call json() and substring() without null checks.
     */
    private static final class Ans {
        int status; String head = "", body = ""; byte[] bytes = new byte[0];

        /**
         * Any parse failure, including an empty or non-JSON body, gives an empty object. opt calls
         * on it return false, "" or null, so the checks that use them fail instead of throwing.
         */
        JSONObject json() {
            try { return new JSONObject(body); } catch (Exception e) { return new JSONObject(); }
        }
    }

    /// One blocking HTTP call over a plain socket.
    private static Ans call(String method, String path, String origin, String token,
                    String json, String... extra) {
        // Encodes the JSON as UTF-8. A null json sends no body and no Content-Type or
        // Content-Length header.
        return callBytes(method, path, origin, token,
                json == null ? null : json.getBytes(java.nio.charset.StandardCharsets.UTF_8), extra);
    }

    // writes the ISO-8859-1 head and then the raw body to the socket itself,
    // so binary bodies go out unchanged
    private static Ans callBytes(String method, String path, String origin, String token,
                    byte[] body, String... extra) {
        // A fresh socket is opened for each call and closed by try-with-resources. The reply is
        // read until the server closes the stream.
        Ans a = new Ans();
        try (Socket s = new Socket()) {
            // The API is reached only on loopback, with a 3 s connect timeout so a server that is
            // down fails quickly with status -1.
            s.connect(new InetSocketAddress("127.0.0.1", LocalGate.PORT), 3000);
            s.setSoTimeout(150000); // long enough for a held long poll
            // payload is written even when empty; writing zero bytes sends nothing.
            byte[] payload = body == null ? new byte[0] : body;
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\n"
                    + "Host: 127.0.0.1:47999\r\n");
            if (origin != null) head.append("Origin: ").append(origin).append("\r\n");
            if (token != null) head.append("Authorization: Bearer ").append(token).append("\r\n");
            // The search for Content-Type ignores case, so a header in extra like "content-type:
            // ..." also stops the JSON default from being added.
            boolean typed = false;
            for (String h : extra) {
                if (h.toLowerCase().startsWith("content-type:")) typed = true;
            }
            // With a null body no Content-Length is added here. That lets the oversize tests put
            // their own large Content-Length in extra and then send no bytes, so the server must
            // answer from the headers alone.
            if (body != null) {
                // an explicit Content-Type in extra wins; Content-Length is always added
                head.append(typed ? "" : "Content-Type: application/json\r\n")
                        .append("Content-Length: ").append(payload.length).append("\r\n");
            }
            for (String h : extra) {
                head.append(h).append("\r\n");
            }
            // The empty line ends the header block. Without it the server would keep waiting for
            // more headers.
            head.append("\r\n");
            OutputStream out = s.getOutputStream();
            // ISO-8859-1 maps each char below 256 to exactly one byte, so the head goes out byte
            // for byte.
            out.write(head.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            out.write(payload);
            out.flush();
            InputStream in = s.getInputStream();
            java.io.ByteArrayOutputStream acc = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop reads until end of stream. It does not use Content-Length, so it depends on
            // the server closing the connection after each reply.
            for (int n; (n = in.read(buf)) > 0; ) {
                acc.write(buf, 0, n);
            }
            // read the status line and headers only as far as the blank line,
            // then take the body by those exact bytes: a picture is not text
            byte[] all = acc.toByteArray();
            int cut = -1;
            // Finds the first CRLF CRLF. For "HTTP/1.1 200 OK\r\n\r\n{}", cut is 15, and the body
            // starts at index 19.
            for (int i = 0; i + 3 < all.length; i++) {
                if (all[i] == '\r' && all[i + 1] == '\n' && all[i + 2] == '\r' && all[i + 3] == '\n') {
                    cut = i;
                    break;
                }
            }
            // With no blank line, the whole reply is treated as head and the body stays empty.
            String headText = new String(all, 0, cut < 0 ? all.length : cut,
                    java.nio.charset.StandardCharsets.ISO_8859_1);
            // The status is the second space-separated token of the status line: "HTTP/1.1 403
            // Forbidden" gives 403. An empty or malformed reply throws here, and the catch turns
            // it into -1.
            a.status = Integer.parseInt(headText.split(" ")[1]);
            // The whole head, header values included, is lowercased, so checks like "content-type:
            // image/png" match whatever case the server used.
            a.head = headText.toLowerCase();
            // bytes keeps the exact body for binary comparisons such as the PNG and PDF
            // read-backs.
            a.bytes = cut < 0 ? new byte[0]
                    : java.util.Arrays.copyOfRange(all, cut + 4, all.length);
            // The UTF-8 text form of the body is what json() and the logged details use.
            a.body = new String(a.bytes, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A refused connection, a timeout and an unparsable status all end up here, and each
            // makes the caller's status check fail.
            a.status = -1;
            a.body = String.valueOf(e);
        }
        return a;
    }

    /// The phase with no app screen on it: status, messages and long poll
    /// with the kept pairing alone.
    private static void background() {
        // Each background selftest counts from zero.
        pass = 0;
        fail = 0;
        try {
            // The token and chat come from run, which saves them only after a pairing that was not
            // denied.
            android.content.SharedPreferences sp =
                    Ui.app.getSharedPreferences("localrig", Context.MODE_PRIVATE);
            String token = sp.getString("token", null);
            String chat = sp.getString("chat", null);
            // Both values are needed. Without them nothing below can be addressed, so the phase
            // stops after one failure.
            check(token != null && chat != null, "BG token from the pairing",
                    "none kept: run RIG_LOCAL_PAIR and allow it first");
            if (token == null || chat == null) {
                return;
            }
            // Logs a snapshot of the conditions the phase runs under. The process uptime is the
            // time since Process.getStartElapsedRealtime.
            Log.i("harbor-localapi", "LOCALAPI BG Harbor screens: " + Base.alive.size()
                    + " alive, " + Base.resumed + " in front; Listen "
                    + (Listen.listening() ? "running" : "not running") + "; process up "
                    + (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime())
                    + " ms");
            // The check expects no Harbor screen alive, as after RIG_LOCAL_CLOSE. It is recorded,
            // and the phase carries on either way.
            check(Base.alive.isEmpty(), "BG no Harbor screen in this process",
                    Base.alive.size() + " screens");
            // log each hub's home for the chat, and keep it as the hub's pid
            // when none is set
            for (Hub h : Hub.all(Ui.app)) {
                // A chat missing from a hub's state logs "(none said)" and leaves that hub
                // unchanged.
                JSONObject c = Hub.chat(h.state(), chat);
                String home = c == null ? "" : c.optString("home", "");
                Log.i("harbor-localapi", "LOCALAPI BG the chat's home: "
                        + (home.isEmpty() ? "(none said)" : home));
                // A hub's pid is filled only when empty, and Hub.put stores the change. An
                // existing pid is never overwritten.
                if (!home.isEmpty() && h.pid.isEmpty()) {
                    h.pid = home;
                    Hub.put(Ui.app, h);
                }
            }
            String msgs = "/local/v1/chats/" + chat + "/messages";
            // The status check sends both an origin and the kept token, and expects the PC and the
            // chat to be reported online.
            Ans s = call("GET", "/local/v1/status", "https://localhost", token, null);
            JSONObject sj = s.json();
            // The nested optJSONObject is tested for null before its online flag is read, so a
            // missing chat object fails the check instead of throwing.
            check(s.status == 200 && sj.optBoolean("pc_online")
                    && sj.optJSONObject("chat") != null
                    && sj.optJSONObject("chat").optBoolean("online"),
                    "BG status: the chat's PC online", s.status + " " + s.body);
            // pick up the live cursor, then say something and hear it back
            Ans recent = call("GET", msgs, "https://localhost", token, null);
            // The cursor is empty if the reply has none, and the check below then fails.
            String cursor = recent.json().optString("cursor");
            check(recent.status == 200 && !cursor.isEmpty(), "BG recent messages",
                    recent.status + " " + recent.body.substring(0, Math.min(300, recent.body.length())));
            // The millisecond timestamp makes the text unique to this run, so the long poll cannot
            // match an older message. It holds only letters, digits and spaces, so it goes into
            // the JSON unescaped.
            String text = "From the background " + System.currentTimeMillis();
            Ans send = call("POST", msgs, "https://localhost", token,
                    "{\"text\":\"" + text + "\",\"context\":\"Stats: 4 shifts, no gaps\"}");
            check(send.status == 200 && send.json().optBoolean("ok"),
                    "BG send with context", send.status + " " + send.body);
            // wait=15 asks the server to hold the request for up to 15 s, well under the socket's
            // 150 s read timeout.
            Ans wait = call("GET", msgs + "?after=" + cursor + "&wait=15",
                    "https://localhost", token, null);
            org.json.JSONArray ms = wait.json().optJSONArray("messages");
            boolean heard = false;
            // The message must come back with exactly the sent text.
            for (int i = 0; ms != null && i < ms.length(); i++) {
                if (text.equals(ms.optJSONObject(i).optString("text"))) {
                    heard = true;
                }
            }
            check(wait.status == 200 && heard, "BG long poll sees the message",
                    wait.status + " " + wait.body.substring(0, Math.min(600, wait.body.length())));
        } catch (Exception e) {
            // Any unexpected exception counts as one failure, and the totals are still logged.
            check(false, "BG selftest", String.valueOf(e));
        } finally {
            // The finally block also logs the totals when the token check returns early.
            Log.i("harbor-localapi", "LOCALAPI BG SELFTEST " + pass + " passed, " + fail + " failed");
        }
    }

    /// Posts JSON, trying up to three times while the answer is 429.
    private static Ans postRetry(String path, String token, byte[] body) {
        // The loop always runs at least once, so last is never null on return.
        Ans last = null;
        for (int t = 0; t < 3; t++) {
            last = callBytes("POST", path, "https://localhost", token, body,
                    "Content-Type: application/json");
            // Any answer other than 429, a failure of -1 included, is returned at once with no
            // retry.
            if (last.status != 429) {
                return last;
            }
            // wait as Retry-After says, else 2 s
            Matcher m = Pattern.compile("retry-after: (\\d+)").matcher(last.head);
            int wait = m.find() ? Integer.parseInt(m.group(1)) : 2;
            Log.i("harbor-localapi", "LOCALAPI rig: 429, waiting " + wait + " s");
            try {
                // Retry-After: 3 sleeps 3200 ms. The extra 200 ms covers the server's clock
                // rounding the window. After the third 429 that answer is returned as it is.
                Thread.sleep(wait * 1000L + 200);
            } catch (InterruptedException e) {
                // An interrupt stops the retries, and the last 429 is returned.
                break;
            }
        }
        return last;
    }

    // attachment bytes go into the JSON body as base64
    private static String b64(byte[] raw) {
        // NO_WRAP leaves out line breaks. A raw newline inside a JSON string would make the body
        // invalid.
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    /**
     * Builds one attachment object. The base64 alphabet needs no JSON escaping, so only name and
     * mime pass through LocalHttp.q.
     */
    private static String att(String name, String mime, byte[] raw) {
        return "{\"name\":" + LocalHttp.q(name) + ",\"mime\":" + LocalHttp.q(mime)
                + ",\"data_base64\":\"" + b64(raw) + "\"}";
    }

    private static byte[] utf8(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /// A small one-colour PNG.
    private static byte[] png() {
        // These bytes are the reference for the read-back comparison. Their first 16 bytes also
        // start the oversized fake PNG.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF4FB3A9);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /// A one-page PDF made with the platform's PdfDocument.
    private static byte[] pdf() throws java.io.IOException {
        // The page is 200 by 200 points with one line of text. The bytes are the reference the PDF
        // read-back is compared against.
        android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
        android.graphics.pdf.PdfDocument.Page page = pdf.startPage(
                new android.graphics.pdf.PdfDocument.PageInfo.Builder(200, 200, 1).create());
        android.graphics.Paint p = new android.graphics.Paint();
        p.setTextSize(14);
        page.getCanvas().drawText("Shift plan: Mon 9-17", 10, 40, p);
        pdf.finishPage(page);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        pdf.writeTo(out);
        // The document is closed only after writeTo, since its pages are no longer available once
        // closed.
        pdf.close();
        return out.toByteArray();
    }

    /// A 440 Hz mono tone of the given length, encoded by the platform's
    /// encoder for the mime and muxed into a file of the given format.
    private static byte[] tone(String mime, int muxerFormat, int rate, double seconds, float amp)
            throws Exception {
        // AAC gets 64 kbit/s and every other codec gets 32 kbit/s. Only AAC needs a profile, and
        // LC is the one set.
        MediaFormat f = MediaFormat.createAudioFormat(mime, rate, 1);
        f.setInteger(MediaFormat.KEY_BIT_RATE, mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)
                ? 64000 : 32000);
        if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            f.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        // The input size hint is enough for the 1024-sample, 2048-byte chunks fed below.
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        MediaCodec enc = MediaCodec.createEncoderByType(mime);
        enc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        enc.start();

        // MediaMuxer writes to a file path, so the stream goes to a temporary file in the cache
        // dir, which is read back and deleted afterwards.
        File tmp = File.createTempFile("rigtone", ".a", Ui.app.getCacheDir());
        MediaMuxer mux;
        // A format the phone lacks throws here: the encoder and the file go before the caller skips.
        try { mux = new MediaMuxer(tmp.getPath(), muxerFormat); }
        catch (Exception e) { enc.stop(); enc.release(); tmp.delete(); throw e; }
        // track stays -1 until the encoder reports its output format. Only then is the muxer given
        // a track and started.
        int track = -1;
        // total is the number of samples: 1.5 s at 44100 Hz is 66150.
        long total = (long) (seconds * rate), sent = 0;
        boolean fed = false, done = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The 20 s deadline ends the loop even if the encoder never emits end of stream. In that
        // case the file holds whatever was muxed so far.
        long stop = System.currentTimeMillis() + 20000;
        try {
            while (!done && System.currentTimeMillis() < stop) {
                if (!fed) {
                    // The 10000 µs timeouts keep the loop alternating between feeding input and
                    // draining output, so neither side blocks the other.
                    int in = enc.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer b = enc.getInputBuffer(in);
                        if (sent >= total) {
                            // End of stream goes out as an empty buffer stamped at the end time:
                            // 66150 samples at 44100 Hz gives 1500000 µs.
                            enc.queueInputBuffer(in, 0, 0, sent * 1000000 / rate,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            fed = true;
                        } else {
                            // Each chunk is at most half the buffer capacity, since each sample
                            // takes 2 bytes, and at most 1024 samples. For 66150 samples, 64 full
                            // chunks cover 65536 and the last one is 614.
                            int n = (int) Math.min(Math.min(b.capacity() / 2, 1024), total - sent);
                            b.clear();
                            // Raw 16-bit PCM is read by the codec in native byte order.
                            b.order(java.nio.ByteOrder.nativeOrder());
                            for (int i = 0; i < n; i++) {
                                // Scaling by amp times 32767 gives peaks of about 13107 at 0.4. An
                                // amp of 0 gives all-zero samples, the silence used for the
                                // transcribe_failed test.
                                short s = (short) (Math.sin(2 * Math.PI * 440 * (sent + i) / rate)
                                        * amp * 32767);
                                b.putShort(s);
                            }
                            // Timestamps are counted from the samples already sent, in
                            // microseconds. Multiplying in long before dividing keeps precision
                            // and avoids int overflow.
                            enc.queueInputBuffer(in, 0, n * 2,
                                    (sent * 1000000) / rate, 0);
                            sent += n;
                        }
                    }
                }
                int out = enc.dequeueOutputBuffer(info, 10000);
                // Format-changed arrives before any encoded data. The muxer needs the track added
                // before it starts, and before any sample is written.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = mux.addTrack(enc.getOutputFormat());
                    mux.start();
                } else if (out >= 0) {
                    ByteBuffer b = enc.getOutputBuffer(out);
                    // Config buffers carry codec data that the output format already holds.
                    // Zeroing the size keeps them out of the file.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0; // the muxer takes the format from INFO_OUTPUT_FORMAT_CHANGED
                    }
                    // Samples that arrive before the track exists are dropped rather than written
                    // to a muxer that has not started.
                    if (info.size > 0 && track >= 0) {
                        mux.writeSampleData(track, b, info);
                    }
                    // Every dequeued output buffer goes back to the codec, whether or not it was
                    // written, or the codec runs out of buffers.
                    enc.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        done = true;
                    }
                }
            }
        } finally {
            enc.stop();
            enc.release();
            // The muxer is stopped only if it was started, because stopping one that never started
            // throws IllegalStateException.
            if (track >= 0) {
                mux.stop();
            }
            mux.release();
        }
        // The file is read only after the muxer is released, so the container is complete.
        byte[] bytes = java.nio.file.Files.readAllBytes(tmp.toPath());
        tmp.delete();
        return bytes;
    }

    /**
     * Returns the first message with the role whose text contains the fragment, or null for a null
     * array or no match.
     */
    private static JSONObject findMessage(org.json.JSONArray ms, String role, String text) {
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            if (m != null && role.equals(m.optString("role"))
                    && m.optString("text").contains(text)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Polls from the same cursor until the deadline. Each reply holds everything after that
     * cursor, so a match is found however many polls it takes to arrive.
     */
    private static JSONObject awaitMessage(String msgs, String token, String cursor,
                    String role, String containing, int seconds) {
        long until = System.currentTimeMillis() + seconds * 1000L;
        Ans last = null;
        while (System.currentTimeMillis() < until) {
            // Each poll holds for at most 3 s, so the deadline is overshot by a few seconds at
            // most.
            last = call("GET", msgs + "?after=" + cursor + "&wait=3", null, token, null);
            JSONObject m = findMessage(last.json().optJSONArray("messages"), role, containing);
            if (m != null) {
                return m;
            }
            // A failing call, such as status -1, returns at once. The half-second pause keeps
            // errors from spinning the loop.
            if (last.status != 200) {
                try { Thread.sleep(500); } catch (InterruptedException e) { break; }
            }
        }
        // The last reply is logged, cut to 400 characters, so a timeout shows what the server did
        // return.
        Log.i("harbor-localapi", "LOCALAPI rig: no " + role + " message with \"" + containing
                + "\" after " + seconds + " s: "
                + (last == null ? "" : last.body.substring(0, Math.min(400, last.body.length()))));
        return null;
    }

    /// The length from a transcript's "Voice note of X seconds", or -1.
    private static double secondsIn(String text) {
        // "Voice note of 1.52 seconds" gives 1.52. A null or other transcript gives -1, which then
        // fails the tolerance check.
        Matcher m = Pattern.compile("Voice note of ([0-9.]+) seconds").matcher(text == null ? "" : text);
        return m.find() ? Double.parseDouble(m.group(1)) : -1;
    }

    /// Attachments and voice notes through the messages endpoint, and the
    /// files read back.
    private static void files(String chat, String token, String msgs) throws Exception {
        // This prefix is used to request made-up ids directly.
        String filesPath = "/local/v1/chats/" + chat + "/files/";
        byte[] photo = png();
        byte[] doc = pdf();
        // a cursor from before anything is sent, to find "now" again after
        Ans recent = call("GET", msgs + "?limit=200", null, token, null);
        org.json.JSONArray before = recent.json().optJSONArray("messages");
        String cursor = recent.json().optString("cursor");

        // a PDF declared as a PNG is refused
        Ans bad = postRetry(msgs, token,
                utf8("{\"text\":\"x\",\"attachments\":[" + att("a.png", "image/png", doc) + "]}"));
        check(bad.status == 415 && "bad_attachment".equals(bad.json().optString("code")),
                "FILES mime vs bytes: 415", bad.status + " " + bad.body);

        // the whole body has five files
        StringBuilder many = new StringBuilder("{\"text\":\"x\",\"attachments\":[");
        for (int i = 0; i < 5; i++) {
            many.append(i > 0 ? "," : "").append(att(i + ".png", "image/png", photo));
        }
        // Five attachments in one body must be refused as too many.
        Ans tooMany = postRetry(msgs, token, utf8(many.append("]}").toString()));
        check(tooMany.status == 400
                && "too_many_attachments".equals(tooMany.json().optString("code")),
                "FILES five files: 400", tooMany.status + " " + tooMany.body);

        // neither too large a body...
        Ans big = call("POST", msgs, null, token, null,
                "Content-Type: application/json", "Content-Length: 16777216");
        check(big.status == 413 && "attachments_too_large".equals(big.json().optString("code")),
                "FILES body over 15 MB: 413 before reading", big.status + " " + big.body);
        // ...nor a file over 10 MB: a PNG signature followed by zeros
        byte[] fat = new byte[10695475];
        // The first 16 bytes of a real PNG let the fat file pass the mime-against-bytes check, so
        // the size limit is what gets tested.
        System.arraycopy(photo, 0, fat, 0, 16);
        Ans fatRes = postRetry(msgs, token,
                utf8("{\"text\":\"x\",\"attachments\":[" + att("big.png", "image/png", fat) + "]}"));
        check(fatRes.status == 413
                && "attachments_too_large".equals(fatRes.json().optString("code")),
                "FILES over 10 MB decoded: 413", fatRes.status + " " + fatRes.body);

        // one image and a PDF in a single message
        int uploadsBefore = LocalApi.uploads.get();
        // A client_id unique to this run lets the repeat below be recognised as a duplicate.
        String clientId = "rig-files-" + System.currentTimeMillis();
        // the PDF's name tries a path; it must come back cleaned
        byte[] body = utf8("{\"text\":\"Here are today's photo and the plan\",\"client_id\":\""
                + clientId + "\",\"attachments\":["
                + att("photo.png", "image/png", photo) + ","
                + att("../../plan", "application/pdf", doc) + "]}");
        // postRetry absorbs any 429 left over from the earlier rejected posts.
        Ans send = postRetry(msgs, token, body);
        check(send.status == 200 && send.json().optBoolean("ok"),
                "FILES image + PDF sent", send.status + " " + send.body);
        check(LocalApi.uploads.get() - uploadsBefore == 2, "FILES two uploads",
                (LocalApi.uploads.get() - uploadsBefore) + " uploads");

        // the same client_id again: the same answer, and nothing uploaded
        Ans again = postRetry(msgs, token, body);
        check(again.status == 200 && again.body.equals(send.body)
                && LocalApi.uploads.get() - uploadsBefore == 2,
                "FILES a repeat (same client_id) uploads nothing",
                again.status + " " + again.body + " uploads "
                        + (LocalApi.uploads.get() - uploadsBefore));

        // the message arrives with both attachments
        JSONObject seen = awaitMessage(msgs, token, cursor, "user",
                "Here are today's photo and the plan", 30);
        org.json.JSONArray atts = seen == null ? null : seen.optJSONArray("attachments");
        // The text is expected to carry the "[Image #1]" marker for the image.
        check(seen != null && seen.optString("text").contains("[Image #1]")
                && atts != null && atts.length() == 2,
                "FILES the message with its 2 attachments", String.valueOf(seen));
        // The checks below index both attachments, so they stop here when either is missing.
        if (atts == null || atts.length() < 2) {
            return;
        }

        // name, mime and size agree with what was sent; the PDF's name is
        // cleaned of its path
        JSONObject a0 = atts.getJSONObject(0), a1 = atts.getJSONObject(1);
        check("photo.png".equals(a0.optString("name"))
                        && "image/png".equals(a0.optString("mime"))
                        && a0.optLong("size") == photo.length && "image".equals(a0.optString("kind")),
                "FILES image attachment", a0.toString());
        // "../../plan" must come back as "plan.pdf", without its path and with an extension
        // matching its mime.
        check("plan.pdf".equals(a1.optString("name"))
                        && "application/pdf".equals(a1.optString("mime"))
                        && a1.optLong("size") == doc.length && !a1.isNull("url"),
                "FILES PDF attachment: name cleaned, kept here", a1.toString());

        // the image reads back byte for byte
        Ans back = callBytes("GET", a0.optString("url"), "https://localhost", token, null);
        check(back.status == 200 && back.head.contains("content-type: image/png")
                        && java.util.Arrays.equals(back.bytes, photo)
                        && back.head.contains("access-control-allow-origin: https://localhost"),
                "FILES image read back, same bytes, CORS", back.status + " " + back.head);
        // A JPEG begins with the bytes FF D8, which is what the thumbnail is checked for.
        Ans thumb = callBytes("GET", a0.optString("thumb_url"), null, token, null);
        check(thumb.status == 200 && thumb.head.contains("content-type: image/jpeg")
                        && thumb.bytes.length > 2 && (thumb.bytes[0] & 0xff) == 0xff
                        && (thumb.bytes[1] & 0xff) == 0xd8,
                "FILES thumbnail is a JPEG", thumb.status + " " + thumb.head);

        // the PDF the same, and a thumbnail of it is refused
        Ans fetched = callBytes("GET", a1.optString("url"), null, token, null);
        check(fetched.status == 200 && fetched.head.contains("content-type: application/pdf")
                        && java.util.Arrays.equals(fetched.bytes, doc),
                "FILES PDF read back, same bytes", fetched.status + " " + fetched.head);
        // Asking for a thumbnail of a PDF must give 400 no_thumb.
        Ans noThumb = call("GET", a1.optString("url") + "?thumb=1", null, token, null);
        check(noThumb.status == 400 && "no_thumb".equals(noThumb.json().optString("code")),
                "FILES no thumbnail of a PDF", noThumb.status + " " + noThumb.body);

        // a token, the right chat and a known id are required
        Ans noToken = call("GET", a1.optString("url"), null, null, null);
        check(noToken.status == 403, "FILES no token: 403", noToken.status + " " + noToken.body);
        String id = a1.optString("id");
        // A known id under another chat's path must be refused with 403, not served.
        Ans wrongChat = call("GET", "/local/v1/chats/someotherchat/files/" + id, null, token, null);
        check(wrongChat.status == 403, "FILES another chat's path: 403",
                wrongChat.status + " " + wrongChat.body);
        // a changed id and a path in place of an id are 404
        String changed = "l" + id.substring(1, id.lastIndexOf('.')) + "x"
                + id.substring(id.lastIndexOf('.'));
        Ans changedRes = call("GET", filesPath + changed, null, token, null);
        check(changedRes.status == 404 && "unknown_file".equals(changedRes.json().optString("code")),
                "FILES a changed id: 404", changedRes.status + " " + changedRes.body);
        // An encoded path in place of an id must be answered as an unknown file.
        Ans path = call("GET", filesPath + "..%2F..%2Fshared_prefs%2Flocalapi.xml", null, token, null);
        check(path.status == 404, "FILES a path for an id: 404", path.status + " " + path.body);

        // attachments already in the chat: an agent's file, a user's image
        // and a user's document without a url
        JSONObject reply = null, userImg = null, userDoc = null;
        // The earlier snapshot is scanned for attachments. For each kind the last one found wins,
        // and the chat is expected to hold all three kinds beforehand.
        for (int m = 0; before != null && m < before.length(); m++) {
            org.json.JSONArray arr = before.getJSONObject(m).optJSONArray("attachments");
            for (int j = 0; arr != null && j < arr.length(); j++) {
                JSONObject x = arr.getJSONObject(j);
                String r = before.getJSONObject(m).optString("role");
                if (r.equals("agent") && x.optString("kind").equals("file")) {
                    reply = x;
                }
                if (r.equals("user") && x.optString("kind").equals("image")) {
                    userImg = x;
                }
                if (r.equals("user") && x.optString("kind").equals("file")) {
                    userDoc = x;
                }
            }
        }
        check(reply != null && userImg != null && userDoc != null && userDoc.isNull("url"),
                "FILES the rig chat's attachments listed",
                "reply " + reply + " image " + userImg + " doc " + userDoc);
        if (reply != null) {
            Ans got = callBytes("GET", reply.optString("url"), null, token, null);
            // A reply's file must match its listed size and be served with Content-Disposition:
            // attachment.
            check(got.status == 200 && got.bytes.length == reply.optLong("size")
                            && got.head.contains("content-disposition: attachment"),
                    "FILES a reply's file from the PC", got.status + " "
                            + got.head + " " + got.bytes.length + " of " + reply.optLong("size"));
        }
        if (userImg != null) {
            // More than 100 bytes with an image/png type is taken as a real image fetched from the
            // PC.
            Ans got = callBytes("GET", userImg.optString("url"), null, token, null);
            check(got.status == 200 && got.head.contains("content-type: image/png")
                            && got.bytes.length > 100, "FILES a user's image from the PC",
                    got.status + " " + got.head);
        }

        // voice notes in the formats this phone can encode: the transcript
        // becomes part of the message's text and no audio is uploaded
        int transcribedBefore = LocalApi.transcribed.get();
        int uploadsBeforeVoice = LocalApi.uploads.get();
        // Each row holds the file name, the declared mime, the encoder mime, the muxer output
        // format, the sample rate and the length in seconds.
        Object[][] voices = {
            {"note.m4a", "audio/mp4", MediaFormat.MIMETYPE_AUDIO_AAC, 0, 44100, 1.5},
            {"note.webm", "audio/webm;codecs=opus", MediaFormat.MIMETYPE_AUDIO_OPUS, 1, 48000, 1.0},
            {"note.ogg", "audio/ogg", MediaFormat.MIMETYPE_AUDIO_OPUS, 4, 48000, 2.0},
        };
        for (Object[] v : voices) {
            byte[] sound;
            try {
                sound = tone((String) v[2], (int) v[3], (int) v[4], (double) v[5], 0.4f);
            } catch (Exception e) {
                Log.i("harbor-localapi", "LOCALAPI SKIP voice " + v[1] + ": this phone can't"
                        + " encode it (" + e + ")");
                continue;
            }
            String text = "Typed first " + v[0];
            Ans ok = postRetry(msgs, token, utf8("{\"text\":\"" + text
                    + "\",\"attachments\":[" + att((String) v[0], (String) v[1], sound) + "]}"));
            String trans = ok.json().optString("transcript");
            double said = secondsIn(trans);
            // The transcript's stated length must be within 0.35 s of the tone's length: for 1.5
            // s, anything from 1.15 to 1.85.
            check(ok.status == 200 && Math.abs(said - (double) v[5]) < 0.35,
                    "VOICE " + v[1] + " (" + sound.length + " bytes) transcribed",
                    ok.status + " " + ok.body);
            // the message's text is the typed text and the transcript, with
            // no attachment
            JSONObject got = awaitMessage(msgs, token, cursor, "user", text, 30);
            // The stored text must be exactly the typed text, one space, then the transcript, and
            // the message must carry no attachments key.
            check(got != null && got.optString("text").equals(text + " " + trans)
                            && !got.has("attachments"),
                    "VOICE " + v[1] + ": the words are the message's text, no audio kept",
                    String.valueOf(got));
        }
        // no audio was uploaded
        check(LocalApi.uploads.get() == uploadsBeforeVoice, "VOICE no audio uploaded",
                (LocalApi.uploads.get() - uploadsBeforeVoice) + " uploads");
        // If every format was skipped, nothing was transcribed and this check fails.
        check(LocalApi.transcribed.get() > transcribedBefore, "VOICE transcribed by the PC",
                (LocalApi.transcribed.get() - transcribedBefore) + " transcribed");
        // silence: 502 transcribe_failed, and nothing is sent
        byte[] hum = tone(MediaFormat.MIMETYPE_AUDIO_AAC, 0, 44100, 1.0, 0f);
        String lead = "Silent one " + System.currentTimeMillis();
        Ans silent = postRetry(msgs, token, utf8("{\"text\":\"" + lead + "\",\"attachments\":["
                + att("quiet.m4a", "audio/mp4", hum) + "]}"));
        check(silent.status == 502 && "transcribe_failed".equals(silent.json().optString("code")),
                "VOICE no words heard: 502 transcribe_failed", silent.status + " " + silent.body);
        // The 2 s poll is from the cursor taken before the sends, so the silent message's text
        // must not be among the messages.
        Ans nothing = call("GET", msgs + "?after=" + cursor + "&wait=2", null, token, null);
        check(findMessage(nothing.json().optJSONArray("messages"), "user", lead) == null,
                "VOICE a failed one sends nothing", nothing.body.substring(0, Math.min(600, nothing.body.length())));
        // a WAV is not taken
        Ans wav = postRetry(msgs, token, utf8("{\"attachments\":["
                + att("x.wav", "audio/wav", utf8("RIFF0000WAVEfmt ")) + "]}"));
        check(wav.status == 415, "VOICE a WAV isn't taken: 415", wav.status + " " + wav.body);
    }

    /**
     * The full selftest. Each step uses what earlier ones set up, from the chat id to the token,
     * so a failed pairing ends the run.
     */
    private static void run() {
        pass = 0;
        fail = 0;
        try {
            // find the rig chat by its title
            String chat = null;
            // Every hub's chats are searched; the last chat with the title wins.
            for (Hub c : Hub.all(Ui.app)) {
                org.json.JSONArray chats = c.state().optJSONArray("chats");
                for (int i = 0; chats != null && i < chats.length(); i++) {
                    if (CHAT_TITLE.equals(chats.getJSONObject(i).optString("title"))) {
                        chat = chats.getJSONObject(i).optString("id");
                    }
                }
            }
            check(chat != null, "rig chat", "no chat titled " + CHAT_TITLE);
            if (chat == null) {
                return;
            }
            String msgs = "/local/v1/chats/" + chat + "/messages";

            // unpaired status is readable, and says not allowed
            Ans s = call("GET", "/local/v1/status", null, null, null);
            check(s.status == 200 && s.json().optBoolean("signed_in")
                    && !s.json().optBoolean("allowed"), "status", s.status + " " + s.body);

            // preflight answers for the exact origin, with PNA
            Ans pre = call("OPTIONS", msgs, "https://localhost", null, null,
                    "Access-Control-Request-Method: POST",
                    "Access-Control-Request-Headers: content-type",
                    "Access-Control-Request-Private-Network: true");
            check(pre.status == 204
                    && pre.head.contains("access-control-allow-origin: https://localhost")
                    && pre.head.contains("access-control-allow-private-network: true")
                    && pre.head.contains("access-control-allow-headers: authorization, content-type"),
                    "preflight", pre.status + " " + pre.head);
            // a dev origin on localhost is allowed too
            Ans dev = call("OPTIONS", msgs, "http://localhost:5173", null, null,
                    "Access-Control-Request-Method: GET");
            check(dev.status == 204 && dev.head.contains(
                    "access-control-allow-origin: http://localhost:5173"),
                    "preflight dev origin", dev.head);

            // another origin is refused, with no CORS header
            Ans evil = call("GET", "/local/v1/status", "https://evil.example", null, null);
            check(evil.status == 400 && !evil.head.contains("access-control-allow-origin"),
                    "other origin refused", evil.status + " " + evil.head);

            // no token, not allowed, with the origin still legible
            Ans blocked = call("GET", msgs, "https://localhost", null, null);
            check(blocked.status == 403 && "not_allowed".equals(blocked.json().optString("code"))
                    && blocked.head.contains("access-control-allow-origin: https://localhost"),
                    "no token: 403", blocked.status + " " + blocked.body);

            // bodies over 64 KB: /pair refuses them, and a message without a
            // token is refused before its body is read
            Ans huge = call("POST", "/local/v1/pair", null, null, null,
                    "Content-Type: application/json",
                    "Content-Length: " + (LocalGate.MAX_BODY + 6144));
            check(huge.status == 413, "body over 64 KB: 413",
                    huge.status + " " + huge.body);
            // The same oversized declaration on a message path without a token must give 403. That
            // shows the token check runs before the size check.
            Ans paperclip = call("POST", msgs, null, null, null,
                    "Content-Type: application/json",
                    "Content-Length: " + (LocalGate.MAX_BODY + 6144));
            check(paperclip.status == 403,
                    "a message's large body without a token: 403 before reading it",
                    paperclip.status + " " + paperclip.body);

            // ask to pair; the link names the chat and the approve code
            Ans asked = call("POST", "/local/v1/pair", "https://localhost", null,
                    "{\"chat\":\"" + chat + "\",\"app\":\"Planner\"}");
            String pair = asked.json().optString("pair");
            check(asked.status == 200 && asked.json().optString("link").equals(
                    "harbor://chat/" + chat + "?approve=0123456789abcdef0123456789abcdef"),
                    "pair", asked.status + " " + asked.body);

            // the dialog is up on the phone: answer allow or deny, then keep
            // polling so the selftest only carries on after the decision
            long stop = System.currentTimeMillis() + 300_000;
            String tok = null;
            for (; System.currentTimeMillis() < stop; ) {
                Ans poll = call("GET", "/local/v1/pair/" + pair + "?wait=25",
                        "https://localhost", null, null);
                String state = poll.json().optString("state");
                // A pending state polls again at once, since the server already held the request.
                if (state.equals("pending")) {
                    continue;
                }
                // A denial ends the selftest without counting a failure, as RIG_LOCAL_DENY
                // expects.
                if (state.equals("denied")) {
                    Log.i("harbor-localapi", "LOCALAPI pairing denied (RIG_LOCAL_DENY): the rest skipped");
                    return;
                }
                // Any other state, including an empty one from a failed call, is checked once and
                // ends the loop. Allowed must come with a 64-character token.
                check(state.equals("allowed") && poll.json().optString("token").length() == 64,
                        "pairing allowed", poll.status + " " + poll.body);
                Log.i("harbor-localapi", "LOCALAPI paired app " + poll.json().optJSONObject("app"));
                tok = poll.json().optString("token");
                // kept for RIG_LOCAL_BG
                Ui.app.getSharedPreferences("localrig", Context.MODE_PRIVATE).edit()
                        .putString("token", tok).putString("chat", chat).commit();
                break;
            }
            // tok is still null only when every poll before the deadline came back pending.
            if (tok == null) {
                check(false, "pairing allowed", "no answer in 5 minutes");
                return;
            }
            // the token came out once; the pending record did not keep it
            Ans gone = call("GET", "/local/v1/pair/" + pair, null, null, null);
            check(gone.status == 404, "token handed out once", gone.status + " " + gone.body);

            // status with the token names the chat
            Ans st = call("GET", "/local/v1/status", null, tok, null);
            JSONObject sj = st.json();
            check(st.status == 200 && sj.optBoolean("allowed") && sj.optBoolean("pc_online")
                    && sj.optJSONObject("chat") != null
                    && CHAT_TITLE.equals(sj.optJSONObject("chat").optString("title")),
                    "status with token", st.body);

            // recent messages carry a cursor to continue from
            Ans msgsAns = call("GET", msgs, "https://localhost", tok, null);
            JSONObject mj = msgsAns.json();
            check(msgsAns.status == 200 && mj.optJSONArray("messages") != null
                    && mj.optJSONArray("messages").length() > 0
                    && !mj.optString("cursor").isEmpty(), "recent messages",
                    msgsAns.status + " " + msgsAns.body.substring(0, Math.min(400, msgsAns.body.length())));
            String cursor = mj.optString("cursor");

            // long poll: holds, then returns empty, not an error
            Ans idle = call("GET", msgs + "?after=" + cursor + "&wait=2", null, tok, null);
            check(idle.status == 200 && idle.json().optJSONArray("messages") != null
                    && idle.json().optJSONArray("messages").length() == 0,
                    "long poll, nothing new", idle.body);

            // an unknown cursor is refused
            Ans blind = call("GET", msgs + "?after=nonsense", null, tok, null);
            check(blind.status == 400 && "bad_cursor".equals(blind.json().optString("code")),
                    "bad cursor: 400", blind.body);

            // Text 1024 characters over LocalGate.MAX_TEXT must be refused as too large.
            Ans tooBig = call("POST", msgs, null, tok, "{\"text\":\"" + rep('y', LocalGate.MAX_TEXT + 1024) + "\"}");
            check(tooBig.status == 413 && "text_too_large".equals(tooBig.json().optString("code")),
                    "text over 16 KB: 413", tooBig.body);
            // A 5000-character context must be refused as context_too_large.
            Ans bigCtx = call("POST", msgs, null, tok,
                    "{\"text\":\"hi\",\"context\":\"" + rep('z', 5000) + "\"}");
            check(bigCtx.status == 413 && "context_too_large".equals(bigCtx.json().optString("code")),
                    "context over 4 KB: 413", bigCtx.body);

            // another chat: 403
            Ans other = call("GET", "/local/v1/chats/someotherchat/messages", null, tok, null);
            check(other.status == 403, "another chat: 403", other.status + " " + other.body);

            // send with context
            Ans sent = call("POST", msgs, "https://localhost", tok,
                    "{\"text\":\"Hello from the rig app\",\"context\":\"Today: 3 shifts, 1 gap at 14:00\"}");
            check(sent.status == 200 && sent.json().optBoolean("ok"), "send",
                    sent.status + " " + sent.body);
            Log.i("harbor-localapi", "LOCALAPI send answered " + sent.body);

            // the long poll sees the sent message
            Ans heard = call("GET", msgs + "?after=" + cursor + "&wait=10", null, tok, null);
            org.json.JSONArray hm = heard.json().optJSONArray("messages");
            boolean saw = false;
            for (int i = 0; hm != null && i < hm.length(); i++) {
                if ("Hello from the rig app".equals(hm.optJSONObject(i).optString("text"))) {
                    saw = true;
                }
            }
            check(heard.status == 200 && saw, "long poll sees the message",
                    heard.body.substring(0, Math.min(600, heard.body.length())));

            // An exception in the file checks ends run through its catch, which also skips the
            // rate check.
            files(chat, tok, msgs);

            // rate: quick sends come back 429
            int limited = 0;
            for (int i = 0; i < 8; i++) {
                Ans burst = call("POST", msgs, null, tok, "{\"text\":\"burst " + i + "\"}");
                if (burst.status == 429) {
                    limited++;
                }
            }
            check(limited > 0, "rate limit: 429", "no 429 in 8 quick sends");
        } catch (Exception e) {
            // Any unexpected exception counts as one failure named "selftest".
            check(false, "selftest", String.valueOf(e));
        } finally {
            // The totals are logged on every exit path, including the early returns for a missing
            // chat or a denied pairing.
            Log.i("harbor-localapi", "LOCALAPI SELFTEST " + pass + " passed, " + fail + " failed");
        }
    }
}
