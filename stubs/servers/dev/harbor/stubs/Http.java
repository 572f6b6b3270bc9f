// Part of the stand-ins (not the app): a small HTTP/1.1 server on loopback, plain or TLS with a
// self-signed certificate, that the stand-in hub, account service and release server answer
// through. One request per connection, a thread per connection (long polls simply block).
package dev.harbor.stubs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Http implements Closeable {

    /** Answers one request; an exception becomes a 500 with its message. */
    public interface Handler { Reply handle(Req r) throws Exception; }

    public static final class Req {
        public String method, target, path, query = "";
        /** Header names lower-cased. */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        /** A query parameter, percent-decoded; null when absent. */
        public String param(String name) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                if (decode(k).equals(name)) return eq < 0 ? "" : decode(kv.substring(eq + 1));
            }
            return null;
        }

        /** The body as a JSON object; an empty body reads as {}. */
        public JSONObject json() throws JSONException {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        }

        /** The bearer token, or "". */
        public String bearer() {
            String a = header("authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : "";
        }
    }

    public static final class Reply {
        public int code;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public Reply(int code) { this.code = code; }

        public Reply header(String name, String value) { headers.put(name, value); return this; }

        public static Reply json(int code, JSONObject o) {
            Reply r = new Reply(code);
            r.body = o.toString().getBytes(StandardCharsets.UTF_8);
            return r.header("Content-Type", "application/json");
        }

        public static Reply ok(JSONObject o) { return json(200, o); }

        public static Reply error(int code, String message) {
            try {
                return json(code, new JSONObject().put("error", message));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public static Reply bytes(int code, String type, byte[] body) {
            Reply r = new Reply(code);
            r.body = body;
            return r.header("Content-Type", type);
        }
    }

    private volatile ServerSocket server;
    private final javax.net.ServerSocketFactory sockets;
    private final InetAddress lo;
    private final Handler handler;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final String fingerprint;
    private volatile boolean closed;

    /** Listens on 127.0.0.1 at a free port (port 0) or the given one. */
    public Http(boolean tls, int port, Handler handler) throws IOException {
        this.handler = handler;
        lo = InetAddress.getByName("127.0.0.1");
        if (tls) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(256);
                KeyPair kp = g.generateKeyPair();
                X500Name name = new X500Name("CN=stand-in");
                long now = System.currentTimeMillis();
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                                new Date(now + 3650L * 86400000L), name, kp.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                ks.setKeyEntry("k", kp.getPrivate(), new char[0], new X509Certificate[]{cert});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, new char[0]);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                sockets = ctx.getServerSocketFactory();
                server = sockets.createServerSocket(port, 50, lo);
                fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("no certificate: " + e, e);
            }
        } else {
            sockets = javax.net.ServerSocketFactory.getDefault();
            server = sockets.createServerSocket(port, 50, lo);
            fingerprint = "";
        }
        pool.execute(this::accept);
    }

    public int port() { return server.getLocalPort(); }

    /** SHA-256 of the certificate's DER bytes as 64 lowercase hex; "" for plain HTTP. */
    public String fingerprint() { return fingerprint; }

    @Override
    public void close() {
        closed = true;
        synchronized (this) { notifyAll(); }
        try { server.close(); } catch (IOException ignored) {}
        pool.shutdownNow();
    }

    /** Stops listening, so connections are refused, until resume(). */
    public synchronized void pause() throws IOException {
        paused = true;
        server.close();
    }

    /** Listens again on the same port with the same certificate. */
    public synchronized void resume() throws IOException {
        if (!paused) return;
        server = sockets.createServerSocket(port(), 50, lo);
        paused = false;
        notifyAll();
    }

    private volatile boolean paused;

    private void accept() {
        while (!closed) {
            Socket s;
            try { s = server.accept(); } catch (IOException e) {
                if (closed) return;
                synchronized (this) {
                    while (paused && !closed) try { wait(); } catch (InterruptedException x) { return; }
                }
                continue;
            }
            pool.execute(() -> serve(s));
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(120000);
            InputStream in = sock.getInputStream();
            Req r = new Req();
            String line = readLine(in);
            if (line == null) return;
            String[] p = line.split(" ");
            if (p.length < 3) return;
            r.method = p[0];
            r.target = p[1];
            int q = r.target.indexOf('?');
            r.path = q < 0 ? r.target : r.target.substring(0, q);
            if (q >= 0) r.query = r.target.substring(q + 1);
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                // Repeated header lines keep only their first value, while HTTP/1.1 lets a
                // recipient combine repeated fields into one comma-separated list.
                if (c > 0) r.headers.putIfAbsent(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            String len = r.header("content-length");
            // Only a Content-Length body is read: a chunked request body (Transfer-Encoding:
            // chunked) is not decoded, though HTTP/1.1 requires servers to parse chunked bodies,
            // so such a body reaches the handler empty.
            if (len != null) r.body = in.readNBytes(Integer.parseInt(len));
            Reply out;
            try {
                out = handler.handle(r);
                if (out == null) out = Reply.error(404, "no such call");
            } catch (Exception e) {
                out = Reply.error(500, String.valueOf(e.getMessage()));
            }
            write(sock.getOutputStream(), out, !"HEAD".equals(r.method));
        } catch (IOException ignored) {
        }
    }

    private static void write(OutputStream os, Reply out, boolean body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(out.code).append(' ')
                .append(reason(out.code)).append("\r\n");
        for (Map.Entry<String, String> h : out.headers.entrySet())
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        if (out.code != 204 && out.code != 304 && !(out.code >= 300 && out.code < 400 && out.body.length == 0))
            head.append("Content-Length: ").append(out.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        os.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body) os.write(out.body);
        os.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            // Codes outside this list, such as 403, 409 and 500, go out with the phrase "Status"
            // instead of their standard reason phrases; only a client that reads the phrase sees
            // the difference.
            default: return "Status";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
