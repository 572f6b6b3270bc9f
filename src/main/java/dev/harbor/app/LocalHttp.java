/*
 * Parses a single HTTP/1.1 request from a stream and writes a single answer, always with
 * Connection: close. readHead reads the request line and headers under a byte budget and checks
 * Content-Length. The caller then either reads the whole body with readBody (read does both steps)
 * or streams it with bodyStream under a deadline. Each protocol problem these detect is thrown as
 * Bad, which carries the status and code to answer with, and error turns such a pair into a JSON
 * body. write sends a complete Res, while head writes only the head for a handler that then writes
 * its own body.
 */
package dev.harbor.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A minimal HTTP/1.1 reader and writer: one request per connection, and
 *  the connection closed after the answer. */
final class LocalHttp {
    private LocalHttp() {}

    /**
     * Extends IOException so it passes through the same throws clauses as stream failures, while
     * status and code say what the caller should answer.
     */
    static final class Bad extends IOException {
        final int status;
        final String code;
        Bad(int status, String code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    static final class Req {
        String method = "";
        String path = "";
        String query = "";
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        long length = -1;     // -1: no Content-Length was sent.

        /**
         * readHead stores header names lowercased, so lookups ignore case.
         */
        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        /**
         * The first pair whose raw, undecoded key matches wins, and only the value goes through
         * ChatLink.decode. A bare key with no '=' passes an empty value to it.
         */
        String param(String name) {
            if (query.isEmpty()) return null;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                if (k.equals(name)) return ChatLink.decode(eq < 0 ? "" : pair.substring(eq + 1));
            }
            return null;
        }

        String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    static final class Res {
        boolean sent;
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Res(int status, String body) { this.status = status; this.body = body; }

        /**
         * Returns itself for chaining, and the headers go out in insertion order after the fixed
         * ones.
         */
        Res header(String k, String v) { headers.put(k, v); return this; }
    }

    /** An answer whose head and body the handler already wrote itself. */
    static Res sent(int status) { Res r = new Res(status, null); r.sent = true; return r; }

    static Req readHead(InputStream in, int maxHead) throws IOException {
        Req req = new Req();
        // used counts the head bytes read so far, and each header line may be at most maxHead -
        // used bytes. For example, with maxHead 8192, a 30-byte request line followed by "Host: x"
        // gives used 30 + 7 + 2 = 39, the 2 being that line's CRLF.
        int used = 0;
        String request = line(in, maxHead);
        if (request == null) throw new Bad(400, "bad_request", "no request");
        String[] parts = request.split(" ");
        // Exactly three space-separated parts are required, so a double space or a missing version
        // is rejected.
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) {
            throw new Bad(400, "bad_request", "malformed request line");
        }
        req.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        req.query = q < 0 ? "" : target.substring(q + 1);
        used += request.length();

        String hx;
        while ((hx = line(in, maxHead - used)) != null) {
            used += hx.length() + 2;
            if (used > maxHead) throw new Bad(431, "headers_too_large", "headers too large");
            // The blank line after the headers ends the head, and its 2 bytes have already been
            // counted above.
            if (hx.isEmpty()) break;
            int c = hx.indexOf(':');
            // A colon at index 0 means an empty name, which is rejected just like a missing colon.
            if (c <= 0) throw new Bad(400, "bad_request", "malformed header");
            String name = hx.substring(0, c).trim().toLowerCase(Locale.ROOT);
            // Of repeated headers, the first one wins.
            if (!req.headers.containsKey(name)) req.headers.put(name, hx.substring(c + 1).trim());
        }
        // hx is null only when the stream ended before the blank line.
        if (hx == null) throw new Bad(400, "bad_request", "headers cut off");

        // Chunked bodies are not supported; only a Content-Length is.
        if (req.header("transfer-encoding") != null) {
            throw new Bad(411, "length_required", "send a Content-Length, not chunks");
        }
        String cl = req.header("content-length");
        // A missing header leaves length at -1, which readBody and bodyStream treat as no body.
        if (cl != null) {
            try { req.length = Long.parseLong(cl.trim()); }
            catch (NumberFormatException e) { throw new Bad(400, "bad_request", "bad Content-Length"); }
            if (req.length < 0) throw new Bad(400, "bad_request", "bad Content-Length");
        }
        return req;
    }

    static Req read(InputStream in, int maxHead, int maxBody) throws IOException {
        Req r = readHead(in, maxHead);
        readBody(in, r, maxBody);
        return r;
    }

    static void readBody(InputStream in, Req req, int maxBody) throws IOException {
        // Lengths of 0 and -1 leave the empty body array. The cast to int holds because length is
        // at most maxBody, and the message rounds down, so maxBody 65536 reads "over 64 KB". The
        // loop keeps reading because one read may return fewer bytes than asked.
        if (req.length > 0) {
            if (req.length > maxBody) {
                throw new Bad(413, "too_large", "the request is over " + (maxBody / 1024) + " KB");
            }
            byte[] buf = new byte[(int) req.length];
            int got = 0;
            while (got < buf.length) {
                int n = in.read(buf, got, buf.length - got);
                if (n < 0) throw new Bad(400, "bad_request", "body cut off");
                got += n;
            }
            req.body = buf;
        }
    }

    /** The body as a stream, ending at Content-Length and failing once the
     *  deadline has passed. */
    static InputStream bodyStream(InputStream in, Req req, LocalGate.Clock clock, long deadline) {
        // The count lives in a one-element array so the anonymous stream can change it. A length
        // of -1 becomes 0, which gives an immediately empty stream.
        long[] left = {Math.max(0, req.length)};
        return new InputStream() {
            // The deadline is checked before each read, so a read that blocks past it is caught
            // only on the next call.
            private void inTime() throws Bad {
                if (clock.now() > deadline)
                    throw new Bad(408, "too_slow", "the request took too long to arrive");
            }
            @Override public int read() throws IOException {
                if (left[0] <= 0) return -1;
                inTime();
                int b = in.read();
                if (b < 0) throw new Bad(400, "bad_request", "body cut off");
                left[0]--;
                return b;
            }
            @Override public int read(byte[] buf, int off, int len) throws IOException {
                if (left[0] <= 0) return -1;
                inTime();
                int n = in.read(buf, off, (int) Math.min(len, left[0]));
                // A connection that ends before Content-Length is a cut body, not a normal end.
                if (n < 0) throw new Bad(400, "bad_request", "body cut off");
                left[0] -= n;
                return n;
            }
        };
    }

    /**
     * Reads byte by byte up to LF and drops one trailing CR. ISO-8859-1 maps each byte to one
     * char, so the line's length equals the bytes read. At end of stream it returns null only if
     * nothing was read, and otherwise the partial line. The size check comes before the write, so
     * exactly max bytes pass and one more throws 431. A max of 0 or less fails on the first byte
     * that isn't LF.
     */
    private static String line(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(128);
        for (;;) {
            int b = in.read();
            if (b < 0) return out.size() == 0 ? null : out.toString("ISO-8859-1");
            if (b == '\n') {
                String s = out.toString("ISO-8859-1");
                return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            }
            if (out.size() >= max) throw new Bad(431, "headers_too_large", "headers too large");
            out.write(b);
        }
    }

    /**
     * Meant for handlers that write their own body after it. Nothing is flushed here, and unlike
     * write, no Cache-Control is added.
     */
    static void head(OutputStream out, int status, String contentType, long length,
                     Map<String, String> extras) throws IOException {
        StringBuilder h = new StringBuilder()
                .append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n")
                .append("Content-Type: ").append(contentType).append("\r\n");
        // A negative length leaves Content-Length out.
        if (length >= 0) h.append("Content-Length: ").append(length).append("\r\n");
        h.append("X-Content-Type-Options: nosniff\r\n");
        for (Map.Entry<String, String> e : extras.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        out.write(h.append("Connection: close\r\n\r\n")
                .toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static void write(OutputStream out, Res res) throws IOException {
        // A null body sends Content-Length 0. The length counts UTF-8 bytes rather than chars, so
        // "é" gives 2.
        byte[] body = res.body == null ? new byte[0] : res.body.getBytes(StandardCharsets.UTF_8);
        StringBuilder h = new StringBuilder()
                .append("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
        // No content type without a body.
        if (res.body != null) {
            h.append("Content-Type: application/json; charset=utf-8\r\n");
        }
        h.append("Content-Length: ").append(body.length).append("\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("X-Content-Type-Options: nosniff\r\n");
        for (Map.Entry<String, String> e : res.headers.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        out.write(h.append("Connection: close\r\n\r\n")
                .toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** A JSON string literal: escapes quotes, backslashes, control
     *  characters and the line and paragraph separators U+2028/U+2029. */
    static String q(String s) {
        if (s == null) return "null";
        StringBuilder o = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': o.append("\\\""); break;
            case '\\': o.append("\\\\"); break;
            case '\n': o.append("\\n"); break;
            case '\r': o.append("\\r"); break;
            case '\t': o.append("\\t"); break;
            default:
                if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                    o.append(String.format("\\u%04x", (int) c));
                } else o.append(c);
            }
        }
        return o.append('"').toString();
    }

    /** A JSON error body with a message and a machine-readable code. */
    static Res error(int status, String code, String message) {
        // For example, error(404, "not_found", "no chat") gives {"error":"no
        // chat","code":"not_found"}.
        return new Res(status, "{\"error\":" + q(message) + ",\"code\":" + q(code) + "}");
    }

    /**
     * Any status not listed gets the word Status, so 418 gives the status line HTTP/1.1 418
     * Status.
     */
    static String reason(int status) {
        switch (status) {
        case 200: return "OK";
        case 204: return "No Content";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 408: return "Request Timeout";
        case 409: return "Conflict";
        case 411: return "Length Required";
        case 413: return "Payload Too Large";
        case 415: return "Unsupported Media Type";
        case 429: return "Too Many Requests";
        case 431: return "Request Header Fields Too Large";
        case 502: return "Bad Gateway";
        case 503: return "Service Unavailable";
        case 500: return "Internal Server Error";
        default: return "Status";
        }
    }
}
