package dev.harbor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.harbor.stubs.Http;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests to a PC over pinned TLS, and how they fail. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @Before
    public void app() {
        // Sets Ui.app, which the first test reads through Settings.myCode to predict the app
        // header.
        Ui.init(RuntimeEnvironment.getApplication());
    }

    private static Hub hub(int port, String fp) {
        Hub h = new Hub("h1", "Desk", "127.0.0.1", port, "t");
        // fp is the pinned fingerprint; tests pass either the server's real one or a made-up
        // 64-character value.
        h.fp = fp;
        return h;
    }

    @Test
    public void hubCallReachesPinnedServerAndReadsItsJson() throws Exception {
        // The handler echoes method, target and body into "got" and the X-Harbor-App header into
        // "app", so one reply shows what the call sent; port 0 lets the system pick a free port.
        try (Http pc = new Http(true, 0, r -> Http.Reply.ok(new JSONObject()
                .put("got", r.method + " " + r.target + " " + new String(r.body, StandardCharsets.UTF_8))
                .put("app", r.header("X-Harbor-App"))))) {
            JSONObject o = hub(pc.port(), pc.fingerprint()).call("POST", "/v1/chats/c1/send?x=1",
                new JSONObject().put("text", "hi"));
            // The query string stays in the target, and the body is the JSON object written
            // compactly.
            assertEquals("POST /v1/chats/c1/send?x=1 {\"text\":\"hi\"}", o.getString("got"));
            assertEquals(String.valueOf(Settings.myCode(Ui.app)), o.getString("app"));
        }
    }

    @Test
    public void certificateOtherThanThePinIsWrongKey() throws Exception {
        try (Http pc = new Http(true, 0, r -> Http.Reply.ok(new JSONObject()))) {
            // A pin other than the server's must surface as the Net.WrongKey subtype; the
            // assertion message prints the actual exception.
            IOException e = assertThrows(IOException.class, () -> hub(pc.port(), "0".repeat(64)).get("/v1/state"));
            assertTrue(e.toString(), e instanceof Net.WrongKey);
        }
    }

    @Test
    public void closedPortReadsAsHarborNotRunning() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port nothing listens on, so the connect is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        IOException e = assertThrows(IOException.class,
            () -> hub(port, "ab".repeat(32)).get("/v1/state"));
        assertEquals("harbor", Hub.down(e));
    }

    /** One connection answered with these bytes, after the request head is read. */
    private static ServerSocket answering(String reply) throws IOException {
        ServerSocket srv = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (Socket s = srv.accept()) {
                // Counts line feeds in a row, a carriage return leaving the count as it is and any
                // other byte resetting it: "\r\n\r\n" goes 0, 1, 1, 2 and stops.
                for (int c, nl = 0; nl < 2 && (c = s.getInputStream().read()) >= 0; )
                    nl = c == '\n' ? nl + 1 : c == '\r' ? nl : 0;
                OutputStream o = s.getOutputStream();
                // ISO-8859-1 writes each char as one byte, so the reply arrives exactly as
                // written.
                o.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                o.flush();
                // An empty reply keeps the socket open and silent for 10 s, so reads block instead
                // of seeing EOF.
                if (reply.isEmpty()) Thread.sleep(10000);
            } catch (Exception ignored) {}
        });
        // Daemon, so a thread still sleeping does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return srv;
    }

    private static Net.Http plain(ServerSocket srv, int readMs) throws IOException {
        // These servers speak plain HTTP; the third argument is empty here, and the read timeout
        // is the caller's.
        return Net.open("127.0.0.1", srv.getLocalPort(), "", "GET", "/v1/x", readMs, 3000);
    }

    @Test
    public void chunkedReadToCloseAndCutShortBodies() throws Exception {
        // The chunk extension ";x=1" and the trailer "X-T: 1" must both be skipped; the two chunks
        // give 5 + 6 = 11 bytes.
        try (ServerSocket srv = answering("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5;x=1\r\nhello\r\n6\r\n world\r\n0\r\nX-T: 1\r\n\r\n")) {
            Net.Http h = plain(srv, 5000);
            assertEquals(200, h.code());
            // Length is -1 when there is no Content-Length, as with chunked encoding.
            assertEquals(-1, h.length());
            assertEquals("hello world", Hub.read(h.in()));
        }
        // An error status: its body is read up to the close.
        try (ServerSocket srv = answering("HTTP/1.1 409 Conflict\r\n\r\n{\"error\":\"busy\"}")) {
            Net.Http h = plain(srv, 5000);
            assertEquals(409, h.code());
            assertEquals("busy", Hub.error(h, 409, Hub.read(h.in())).getMessage());
        }
        // Content-Length promises 10 bytes but only 3 arrive before the close, so reading must end
        // in EOFException rather than return "abc".
        try (ServerSocket srv = answering("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc")) {
            Net.Http h = plain(srv, 5000);
            assertThrows(EOFException.class, () -> Hub.read(h.in()));
        }
    }

    @Test
    public void silentPcTimesOutAsReadAndCloseAbortsFromAnotherThread() throws Exception {
        try (ServerSocket srv = answering("")) {
            IOException e = assertThrows(SocketTimeoutException.class, () -> plain(srv, 300).code());
            // A read timeout maps to null, unlike the "harbor" given for a refused connection.
            assertNull(Hub.down(e));
        }
        try (ServerSocket srv = answering("")) {
            // A 20 s read timeout outlasts the test, so only the close from another thread can end
            // the blocked code().
            Net.Http h = plain(srv, 20000);
            long t0 = System.currentTimeMillis();
            new Thread(() -> { sleep(300); h.close(); }).start();
            assertThrows(IOException.class, h::code);
            // Under 5 s shows the close broke the read, not the server's 10 s sleep or the
            // timeout.
            assertTrue(System.currentTimeMillis() - t0 < 5000);
            // A second close after the abort must not throw.
            h.close();
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
