package dev.harbor.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTPS client to a PC: one request per connection, trusted by the PC's
 * pinned certificate fingerprint instead of a CA.
 */
final class Net {
    private Net() {}

    /** Won't connect; the message is for the user. */
    static final class Refused extends IOException {
        Refused(String m) { super(m); }
    }

    /** The PC's certificate isn't the one paired; the message is for the user. */
    static final class WrongKey extends IOException {
        WrongKey(String m) { super(m); }
    }

    private static SSLContext tls;

    /**
     * The CA check is left out on purpose: the pin compared after the handshake is the trust.
     */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        try {
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(null, new TrustManager[] { new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String auth) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String auth) {}
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            return tls = c;
        } catch (GeneralSecurityException e) {
            throw new SSLException("no TLS here: " + e.getMessage(), e);
        }
    }

    /**
     * Connect to host:port and, over TLS, check the certificate against fp (lowercase hex
     * SHA-256 of its DER bytes). Nothing is sent yet: the caller adds headers, then a body or
     * code(). connectTimeoutMs is for each of the host's addresses and the handshake;
     * readTimeoutMs for every read after it.
     */
    static Http open(String host, int port, String fp, String method, String path,
                     int readTimeoutMs, int connectTimeoutMs) throws IOException {
        boolean pinned = fp != null && !fp.isEmpty();
        IOException last = null;
        // Each address of a name is tried in turn; the last failure is thrown.
        for (InetAddress a : InetAddress.getAllByName(host)) {
            Addr.How how = Addr.how(pinned, a.isLoopbackAddress(), false, false);
            if (how != Addr.How.TLS_PINNED && how != Addr.How.PLAIN_LOOPBACK)
                throw new Refused("This PC has no key in your workspace's directory, so Harbor won't connect to it.");
            Socket tcp = new Socket();
            try {
                try {
                    tcp.connect(new InetSocketAddress(a, port), connectTimeoutMs);
                } catch (SocketTimeoutException e) {
                    // Hub.down reads a timeout as the PC being out of reach only when the message
                    // says connect; a read timeout means it was reached.
                    throw new SocketTimeoutException("connect to " + host + ":" + port
                        + " timed out after " + connectTimeoutMs + " ms");
                }
                Socket s = tcp;
                if (how == Addr.How.TLS_PINNED) {
                    tcp.setSoTimeout(connectTimeoutMs);
                    SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(tcp, host, port, true);
                    ssl.startHandshake();
                    Certificate[] chain = ssl.getSession().getPeerCertificates();
                    if (!fp.equals(sha256(chain[0].getEncoded())))
                        throw new WrongKey("This PC's key doesn't match the one it was paired with. "
                            + "If Harbor was reinstalled there, pair it again.");
                    s = ssl;
                }
                s.setSoTimeout(readTimeoutMs);
                return new Http(tcp, s, host, port, method, path);
            } catch (WrongKey e) {
                tcp.close();
                throw e;
            } catch (IOException e) {
                tcp.close();
                last = e;
            } catch (GeneralSecurityException e) {
                tcp.close();
                throw new SSLException(e.getMessage(), e);
            }
        }
        throw last == null ? new java.net.UnknownHostException(host) : last;
    }

    private static String sha256(byte[] der) throws GeneralSecurityException {
        return Account.hex(MessageDigest.getInstance("SHA-256").digest(der));
    }

    /** One request on one connection. */
    static final class Http {
        /** The route this request went through, set by Hub. */
        String pc;

        /** The TCP socket under TLS: closing it aborts a read blocked on another thread. */
        private final Socket tcp, sock;
        private final InputStream in;
        private final OutputStream out;
        private final StringBuilder head = new StringBuilder();
        private boolean sent;
        private int code;
        private final Map<String, String> got = new HashMap<>();
        private InputStream body;
        private volatile boolean closed;

        private Http(Socket tcp, Socket s, String host, int port, String method, String path) throws IOException {
            this.tcp = tcp;
            sock = s;
            in = new BufferedInputStream(s.getInputStream(), 16 * 1024);
            out = new BufferedOutputStream(s.getOutputStream(), 16 * 1024);
            head.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            // A v6 literal goes in brackets.
            header("Host", (host.contains(":") ? "[" + host + "]" : host) + ":" + port);
        }

        void header(String name, String value) {
            head.append(name).append(": ").append(value).append("\r\n");
        }

        private void send(long length) throws IOException {
            if (sent) return;
            sent = true;
            if (length >= 0) header("Content-Length", String.valueOf(length));
            header("Connection", "close");
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** The request body: exactly `length` bytes are to be written. Closing it only flushes. */
        OutputStream body(long length) throws IOException {
            send(length);
            return new FilterOutputStream(out) {
                @Override public void write(byte[] b, int off, int n) throws IOException { out.write(b, off, n); }
                @Override public void close() throws IOException { out.flush(); }
            };
        }

        /** Sends what isn't sent yet, then reads the status line and headers. */
        int code() throws IOException {
            if (code > 0) return code;
            send(-1);
            out.flush();
            String status;
            do {
                status = line();
                String[] p = status.split(" ", 3);
                try {
                    if (p.length < 2 || !p[0].startsWith("HTTP/")) throw new NumberFormatException();
                    code = Integer.parseInt(p[1]);
                } catch (NumberFormatException e) {
                    throw new ProtocolException("bad status line from the PC: " + status);
                }
                got.clear();
                for (String h; !(h = line()).isEmpty(); ) {
                    int c = h.indexOf(':');
                    if (c > 0) got.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
                // An interim answer (100 Continue) is skipped.
            } while (code >= 100 && code < 200);
            return code;
        }

        /** The response's Content-Length, negative when unknown. */
        long length() {
            String v = got.get("content-length");
            if (v == null || chunked()) return -1;
            try { return Long.parseLong(v); } catch (NumberFormatException e) { return -1; }
        }

        /** The response's Content-Range, or null. */
        String range() { return got.get("content-range"); }

        private boolean chunked() {
            String te = got.get("transfer-encoding");
            return te != null && te.toLowerCase(Locale.ROOT).contains("chunked");
        }

        /** The response body, whatever the status. Closing it closes the connection. */
        InputStream in() throws IOException {
            if (body != null) return body;
            code();
            long n = length();
            // No body follows a 204 or 304; otherwise chunks, Content-Length, or up to the close.
            if (code == 204 || code == 304) n = 0;
            return body = chunked() && n != 0 ? new Chunks() : new Body(n);
        }

        /** Ends the connection; safe twice, and from another thread to abort a blocked read. */
        void close() {
            if (closed) return;
            closed = true;
            try { tcp.close(); } catch (IOException ignored) {}
            try { sock.close(); } catch (IOException ignored) {}
        }

        /** One header line, without its CRLF. */
        private String line() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new EOFException("unexpected end of stream");
                if (c != '\r') b.write(c);
            }
            return b.toString("ISO-8859-1");
        }

        /** A body of n bytes, or up to the close when n is negative. */
        private final class Body extends InputStream {
            long left;
            Body(long n) { left = n; }

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (left == 0) return -1;
                if (len == 0) return 0;
                int r = in.read(b, off, left < 0 ? len : (int) Math.min(len, left));
                if (r < 0) {
                    // A body that stops before its Content-Length is a broken connection.
                    if (left > 0) throw new EOFException("unexpected end of stream");
                    return -1;
                }
                if (left > 0) left -= r;
                return r;
            }

            @Override public void close() { Http.this.close(); }
        }

        /** A chunked body. */
        private final class Chunks extends InputStream {
            long left;
            boolean done;

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (done) return -1;
                if (len == 0) return 0;
                if (left == 0) {
                    String size = line();
                    // Chunk extensions after ';' are ignored.
                    int semi = size.indexOf(';');
                    try {
                        left = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                    } catch (NumberFormatException e) {
                        throw new ProtocolException("bad chunk size from the PC: " + size);
                    }
                    if (left == 0) {
                        // The last chunk: skip the trailers up to the blank line.
                        while (!line().isEmpty()) { }
                        done = true;
                        return -1;
                    }
                }
                int r = in.read(b, off, (int) Math.min(len, left));
                if (r < 0) throw new EOFException("unexpected end of stream");
                left -= r;
                // Each chunk ends with its own CRLF.
                if (left == 0) line();
                return r;
            }

            @Override public void close() { Http.this.close(); }
        }
    }
}
