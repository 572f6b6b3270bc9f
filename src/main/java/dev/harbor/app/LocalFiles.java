package dev.harbor.app;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Reads a message body and names its files. The JSON body is
 *  streamed: {@code data_base64} is decoded straight to a temp file,
 *  so the attachments never sit whole in memory. Only the members a
 *  message uses are read; everything else is skipped. */
final class LocalFiles {
    private LocalFiles() {
    }

    /** The caps on a message's attachments. */
    static final int MAX_FILES = 4;
    static final long MAX_BYTES = 10L << 20;
    static final long MAX_AUDIO_BYTES = 4L << 20;
    static final int MAX_AUDIO_SECONDS = 120;
    /** How long reading a body may take, in milliseconds. */
    static final long BODY_TIME = 60_000L;
    /** What a whole body may weigh. */
    static final long MAX_POST_BODY = 15L << 20;

    /** The types an attachment may have. */
    static final String JPEG = "image/jpeg";
    static final String PNG = "image/png";
    static final String WEBP = "image/webp";
    static final String PDF = "application/pdf";
    static final String WEBM = "audio/webm";
    static final String MP4 = "audio/mp4";
    static final String OGG = "audio/ogg";

    /** An attachment's type, sniffed from its first bytes; null when
     *  none of the accepted types matches. */
    static String sniff(byte[] b, int n) {
        // Each test first requires n to cover every byte it reads, so a short head is never read
        // past what was filled. Bytes are signed, hence the & 0xff.
        if (n >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff)
            return JPEG;
        if (n >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
                && b[4] == 0x0d && b[5] == 0x0a && b[6] == 0x1a && b[7] == 0x0a)
            return PNG;
        // Bytes 4 to 7 of a RIFF file are its size and are not compared.
        if (n >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P')
            return WEBP;
        if (n >= 5 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F' && b[4] == '-')
            return PDF;
        if (n >= 4 && (b[0] & 0xff) == 0x1a && (b[1] & 0xff) == 0x45
                && (b[2] & 0xff) == 0xdf && (b[3] & 0xff) == 0xa3)
            return WEBM;
        // Only "ftyp" at offset 4 is compared; the first four bytes are not.
        if (n >= 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p')
            return MP4;
        if (n >= 4 && b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S')
            return OGG;
        return null;
    }

    /** The file extensions of an accepted type, the preferred one first. */
    static String[] extensions(String mime) {
        // A switch on a null String throws NullPointerException; callers pass a type from sniff or
        // mime.
        switch (mime) {
            case JPEG: return new String[] { "jpg", "jpeg" };
            case WEBP: return new String[] { "webp" };
            case PDF: return new String[] { "pdf" };
            case PNG: return new String[] { "png" };
            case MP4: return new String[] { "m4a", "mp4" };
            case OGG: return new String[] { "ogg", "opus", "oga" };
            case WEBM: return new String[] { "webm" };
            default: return new String[0];
        }
    }

    /** The accepted type a client's MIME claim names, with common aliases
     *  folded in and parameters dropped; empty for anything else. */
    static String mime(String raw) {
        if (raw == null) return "";
        String m = raw.trim().toLowerCase(Locale.ROOT);
        int semi = m.indexOf(';');
        // Parameters and case are dropped: "Image/JPEG; q=1" becomes "image/jpeg".
        if (semi >= 0) m = m.substring(0, semi).trim();
        if (m.equals("image/jpg") || m.equals("image/pjpeg")) return JPEG;
        if (m.equals("audio/x-m4a") || m.equals("audio/m4a")) return MP4;
        if (m.equals("audio/opus")) return OGG;
        return m.equals(JPEG) || m.equals(PNG) || m.equals(WEBP)
                || m.equals(PDF) || m.equals(WEBM) || m.equals(MP4) || m.equals(OGG) ? m : "";
    }

    /** The errors for a malformed body, a bad attachment, and attachments
     *  over the total cap. */
    private static LocalHttp.Bad bad(String msg) {
        return new LocalHttp.Bad(400, "bad_request", msg);
    }

    private static LocalHttp.Bad badAtt(String msg) {
        return new LocalHttp.Bad(415, "bad_attachment", msg);
    }

    static LocalHttp.Bad tooLarge() {
        return new LocalHttp.Bad(413, "attachments_too_large",
                "Attachments may be 10 MB together");
    }

    /** A safe name for an attachment: directories, control characters and
     *  characters not allowed in file names go, as do leading dots; a known
     *  extension of the type is kept, else the type's first one is added;
     *  an empty name becomes document, voice or photo; and the whole fits
     *  in 120 characters. */
    static String cleanName(String name, String mime) {
        if (name == null) name = "";
        // Both separators count, so "C:\dir\a.jpg" and "dir/a.jpg" both reduce to "a.jpg".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // && binds tighter than ||: C0 controls, C1 controls 0x7f to 0x9f, the line and
            // paragraph separators and the listed reserved characters become '_'.
            if (c < 0x20 || c >= 0x7f && c <= 0x9f || c == 0x2028 || c == 0x2029
                    || ":*?\"<>|".indexOf(c) >= 0)
                b.append('_');
            else
                b.append(c);
        }
        String result = b.toString().trim();
        while (result.startsWith(".")) result = result.substring(1);
        String[] ext = extensions(mime);
        String ender = "";
        int dot = result.lastIndexOf('.');
        if (dot > 0) {
            String lc = result.substring(dot + 1).toLowerCase(Locale.ROOT);
            String base = result;
            // The match ignores case but the ending keeps the sender's case: "Scan.PDF" stays
            // "Scan" plus "PDF".
            for (String known : ext)
                if (known.equals(lc)) {
                    base = result.substring(0, dot);
                    ender = result.substring(dot + 1);
                }
            result = base;
        }
        // An ending that isn't one of the type's extensions stays in the stem, so "shot.png"
        // sniffed as JPEG becomes "shot.png.jpg".
        if (ender.isEmpty() && ext.length > 0) ender = ext[0];
        result = result.trim();
        if (result.isEmpty()) {
            if (mime.equals(PDF)) result = "document";
            else if (mime.startsWith("audio/")) result = "voice";
            else result = "photo";
        }
        // The stem's room is 120 minus the dot and extension: 116 for "jpg".
        int space = 120 - (ender.isEmpty() ? 0 : ender.length() + 1);
        if (result.length() > space) {
            // A high surrogate at the cut is dropped too, so a surrogate pair is never split; the
            // space > 0 test keeps charAt off index -1.
            int cut = space > 0 && Character.isHighSurrogate(result.charAt(space - 1)) ? space - 1 : space;
            result = result.substring(0, cut).trim();
        }
        return ender.isEmpty() ? result : result + "." + ender;
    }

    /** The typed text and a recording's transcript, each trimmed, joined
     *  by one space. */
    static String withTranscript(String text, String transcript) {
        String t = text == null ? "" : text.trim();
        String s = transcript == null ? "" : transcript.trim();
        if (s.isEmpty()) return t;
        if (t.isEmpty()) return s;
        // "hi" and "there" give "hi there".
        String sep = Character.isWhitespace(t.charAt(t.length() - 1)) ? "" : " ";
        return t + sep + s;
    }

    /** The text with an {@code [Image #N]} token appended for each 1-based
     *  index up to {@code fileCount} that the text does not name yet. */
    static String withImageTokens(String text, int fileCount) {
        String t = (text == null ? "" : text).trim();
        Set<Integer> named = new HashSet<>();
        Matcher m = TOKEN.matcher(t);
        // Digit runs too long for an int are ignored instead of failing.
        while (m.find()) try {
            named.add(Integer.parseInt(m.group(1)));
        } catch (NumberFormatException ignored) {
        }
        StringBuilder b = new StringBuilder(t);
        for (int n = 1; n <= fileCount; n++) {
            if (named.contains(n)) continue;
            // withImageTokens("look [Image #2]", 3) gives "look [Image #2] [Image #1] [Image #3]";
            // a fileCount of zero or less leaves only the trimmed text.
            if (b.length() > 0 && !Character.isWhitespace(b.charAt(b.length() - 1))) b.append(' ');
            b.append("[Image #").append(n).append(']');
        }
        return b.toString();
    }

    private static final Pattern TOKEN = Pattern.compile("\\[Image #(\\d+)\\]");

    /** A file's MIME type from its name's extension, ignoring any query;
     *  application/octet-stream when the extension is not known. */
    static String mimeOf(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // The query goes first, so "a.PNG?x=1" maps to image/png; a name with no dot maps to
        // application/octet-stream.
        int q = n.indexOf('?');
        if (q >= 0) n = n.substring(0, q);
        int dot = n.lastIndexOf('.');
        String ext = dot >= 0 ? n.substring(dot + 1) : "";
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "heic": return "image/heic";
            case "avif": return "image/avif";
            case "bmp": return "image/bmp";
            case "mp4":
            case "m4v": return "video/mp4";
            case "webm": return "video/webm";
            case "mov": return "video/quicktime";
            case "mkv": return "video/x-matroska";
            case "pdf": return "application/pdf";
            case "apk": return "application/vnd.android.package-archive";
            case "zip": return "application/zip";
            case "txt":
            case "md":
            case "log":
            case "csv":
            // json gets its own type; the other text extensions share text/plain.
            case "json": return ext.equals("json") ? "application/json" : "text/plain";
            default: return "application/octet-stream";
        }
    }

    /** The content-type a served file gets: images other than SVG, videos
     *  and PDFs keep their type, plain text gets UTF-8, and everything else
     *  is served as a download. */
    static String servedType(String mime) {
        // SVG is excluded here and so falls through to a download.
        if (mime.startsWith("image/") && !mime.equals("image/svg+xml")) return mime;
        if (mime.startsWith("video/") || mime.equals("application/pdf")) return mime;
        if (mime.equals("text/plain")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** The kinds a minted token starts with. */
    static final char IMAGE = 'i';
    static final char FILE = 'f';
    static final char VIDEO = 'v';
    static final char LOCAL = 'l';

    /** A kept file's name: a timestamp of ten or more digits, an optional
     *  short counter, then the name it is shown as. */
    private static final Pattern KEPT = Pattern.compile("^(\\d{10,})-(?:\\d{1,4}-)?(.+)$");

    /** What a kept file's name is shown as: the name without its prefix. */
    static String shownName(String path) {
        Matcher m = KEPT.matcher(path == null ? "" : path);
        // "1234567890-7-a.pdf" shows as "a.pdf". A shown part that itself starts with one to four
        // digits and a dash loses them to the counter.
        if (m.matches()) return m.group(2);
        return path == null ? "" : path;
    }

    /** The kept file a name means. A name in the list is itself; otherwise
     *  the kept name with the same shown part whose timestamp is nearest,
     *  within ten minutes. Null when none matches. */
    static String match(String name, List<String> names) {
        if (name == null || name.isEmpty()) return null;
        if (names.contains(name)) return name;
        Matcher m = KEPT.matcher(name);
        if (!m.matches()) return null;
        long stamp;
        try {
            // More than 19 digits overflow a long; such a name matches nothing.
            stamp = Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        String best = null;
        // 600,001 lets a difference of exactly 600,000 through; on a tie the earlier kept name
        // wins, since the test is strict.
        long bestDelta = 600_001L;
        for (String kept : names) {
            Matcher k = KEPT.matcher(kept);
            if (!k.matches() || !k.group(2).equals(m.group(2))) continue;
            try {
                long delta = Math.abs(Long.parseLong(k.group(1)) - stamp);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    best = kept;
                }
            } catch (NumberFormatException ignored) {}
        }
        return best;
    }

    /** Whether a name may be a kept file: not empty, not too long, no
     *  leading dot, no separators and no NUL. */
    static boolean keptName(String name) {
        // 160 characters at most.
        return name != null && !name.isEmpty() && name.length() <= 160
                && !name.startsWith(".") && name.indexOf('/') < 0
                && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !name.equals("..");
    }

    static String baseName(String path) {
        if (path == null) return "";
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** kind + b64url(path) + "." + b64url(first 16 bytes of
     *  HMAC-SHA256(run + "\n" + kind + "\n" + b64url(path))). */
    static String mint(byte[] key, String run, char kind, String path) {
        // The path is UTF-8, base64url-encoded without padding, so the body never contains '.'.
        String body = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(path.getBytes(StandardCharsets.UTF_8));
        return "" + kind + body + "." + sig(key, run, kind, body);
    }

    /** The kind and path a token was minted with, or null. Null for a
     *  wrong-shaped token or a bad signature alike. */
    static String[] open(byte[] key, String run, String token) {
        if (token == null) return null;
        // A token needs at least the kind, a dot and one MAC character; the upper bound limits
        // what is hashed.
        if (token.length() < 3 || token.length() > 4096) return null;
        char kind = token.charAt(0);
        if (kind != LOCAL && kind != IMAGE && kind != FILE && kind != VIDEO) return null;
        // A minted body never contains '.', so the last dot separates the body from the MAC; dot <
        // 1 here means no dot at all.
        int dot = token.lastIndexOf('.');
        if (dot < 1) return null;
        String body = token.substring(1, dot);
        String mac = token.substring(dot + 1);
        // The body is checked for the unpadded base64url alphabet before the MAC is computed.
        if (!body.matches("[A-Za-z0-9_-]*")) return null;
        String want = sig(key, run, kind, body);
        // MessageDigest.isEqual compares the whole value rather than stopping at the first
        // differing byte; unequal lengths give false.
        boolean ok = MessageDigest.isEqual(
                want.getBytes(StandardCharsets.US_ASCII),
                mac.getBytes(StandardCharsets.US_ASCII));
        if (!ok) return null;
        try {
            // A body whose length leaves one character over in a group of four fails to decode,
            // and is refused like a bad signature.
            String path = new String(
                    Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8);
            return new String[] { String.valueOf(kind), path };
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The run and kind are part of the MAC input, so a token minted for one run or kind does not
     * open under another.
     */
    private static String sig(byte[] key, String run, char kind, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] out = mac.doFinal((run + "\n" + kind + "\n" + body)
                    .getBytes(StandardCharsets.UTF_8));
            // The first 16 bytes of the MAC encode to 22 base64url characters without padding.
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(Arrays.copyOf(out, 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL with any {@code max} parameter dropped, and {@code max=512}
     *  added when the image is too big. */
    static String imageUrl(String url, boolean tooBig) {
        int q = url.indexOf('?');
        if (q < 0) return url + (tooBig ? "?max=512" : "");
        StringBuilder b = new StringBuilder(url.substring(0, q + 1));
        boolean first = true;
        for (String kv : url.substring(q + 1).split("&")) {
            // Both a bare "max" and "max=..." are dropped, along with empty pieces left by "&&".
            if (kv.isEmpty() || kv.equals("max") || kv.startsWith("max=")) continue;
            if (!first) b.append('&');
            b.append(kv);
            first = false;
        }
        if (tooBig) b.append(first ? "" : "&").append("max=512");
        String out = b.toString();
        // "/f?max=64" without tooBig leaves "/f?", which becomes "/f".
        return out.endsWith("?") ? out.substring(0, out.length() - 1) : out;
    }

    /** The decoded {@code path} parameter of a URL's query, or empty. */
    static String pathOf(String url) {
        int q = url.indexOf('?');
        if (q < 0) return "";
        // Only the first path= parameter counts.
        for (String kv : url.substring(q + 1).split("&"))
            if (kv.startsWith("path=")) {
                String p = ChatLink.decode(kv.substring("path=".length()));
                return p == null ? "" : p;
            }
        return "";
    }

    /** Float32 mic frames resampled to a 16 kHz PCM16 mono WAV. Channels
     *  are averaged and samples linearly interpolated; past about
     *  {@link #MAX_AUDIO_SECONDS} the message is refused. */
    static final class Wav16k {
        static final int RATE = 16000;
        /** The cap in output samples: 2 minutes at 16 kHz plus 2 seconds
         *  of slack. */
        private final long maxOut = 1_952_000L;
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream(64 * 1024);
        /** The position of the next output sample on the input's sample
         *  axis, and the index of the latest input frame. */
        private double next;
        private long index = -1;
        private float prev;
        private int channels = 1;
        private double step = 1;

        /** The input's sample rate and channel count. */
        void format(int rate, int channels) {
            if (rate <= 0 || channels <= 0)
                throw new IllegalArgumentException("bad audio format");
            this.channels = channels;
            // step is the number of input samples per output sample: 48000 Hz gives 3.0, 44100 Hz
            // gives 2.75625, and rates under 16 kHz give a step below 1, so one input frame yields
            // several outputs.
            step = (double) rate / RATE;
        }

        /** One chunk of interleaved float32 frames; a trailing partial
         *  frame is dropped.
         *  @throws LocalHttp.Bad once the output passes the cap */
        void push(float[] s, int n) throws LocalHttp.Bad {
            for (int f = 0; f + channels <= n; f += channels) {
                float v = 0;
                for (int c = 0; c < channels; c++) v += s[f + c];
                v /= channels;
                // The first frame has no predecessor, so prev starts equal to it and output sample
                // 0 is input frame 0.
                if (++index == 0) prev = v;
                // Every output position at or before the current frame is emitted, interpolated
                // between frames index-1 and index.
                while (next <= index) {
                    // With step 2.75625, the position 2.75625 comes due at frame 3, so frac is
                    // 0.75625 of the way from frame 2 to frame 3.
                    double frac = next - (index - 1);
                    emit(index == 0 ? v : (float) (prev
                            + (v - prev) * Math.max(0, Math.min(1, frac))));
                    next += step;
                }
                prev = v;
            }
        }

        /**
         * Converts one sample to 16-bit PCM and appends it.
         */
        private void emit(float v) throws LocalHttp.Bad {
            // out rises before the check, so sample 1,952,001 is the first refused.
            if (++out > maxOut)
                throw new LocalHttp.Bad(413, "audio_too_long",
                        "A voice message may be about 2 minutes long");
            // Values beyond ±1.0 saturate at the 16-bit limits; -1.0 maps to -32767.
            int x = Math.max(-32768, Math.min(32767, Math.round(v * 32767f)));
            // Low byte first: WAV PCM is little-endian.
            pcm.write(x & 0xff);
            pcm.write(x >> 8 & 0xff);
        }

        /** The 16-bit mono samples emitted so far. */
        long out;

        /** Seconds of 16 kHz audio emitted so far. */
        double seconds() {
            return out / (double) RATE;
        }

        /**
         * The emitted samples wrapped in a 44-byte header; the buffer is not cleared, so later
         * calls repeat the same data.
         */
        byte[] wav() {
            byte[] data = pcm.toByteArray();
            ByteArrayOutputStream o = new ByteArrayOutputStream(44 + data.length);
            o.write('R'); o.write('I'); o.write('F'); o.write('F');
            // The RIFF size counts everything after this field: "WAVE" (4), the fmt chunk with its
            // header (24) and the data chunk header (8), 36 bytes, plus the samples.
            put(o, 36 + data.length, 4);
            for (char c : "WAVEfmt ".toCharArray()) o.write(c);
            put(o, 16, 4);                // fmt chunk size
            put(o, 1, 2);                 // PCM
            put(o, 1, 2);                 // mono
            put(o, RATE, 4);
            // 16000 samples a second, 2 bytes each, is 32000.
            put(o, RATE * 2, 4);          // byte rate
            put(o, 2, 2);                 // block align
            put(o, 16, 2);                // bits per sample
            o.write('d'); o.write('a'); o.write('t'); o.write('a');
            put(o, data.length, 4);
            o.write(data, 0, data.length);
            return o.toByteArray();
        }

        /** Writes {@code n} bytes of {@code v}, little-endian. */
        private static void put(ByteArrayOutputStream o, int v, int n) {
            for (int i = 0; i < n; i++) o.write(v >> (8 * i) & 0xff);
        }
    }

    /** One attachment: its cleaned name, sniffed type, and decoded bytes
     *  in a temp file in the attach dir. */
    static final class Att {
        /** The attachment's cleaned name. */
        String name = "";
        String mime = "";
        /** The decoded bytes, a temp file in the attach dir. */
        File file;
        long size;

        boolean image() {
            return mime.startsWith("image/");
        }

        boolean audio() {
            return mime.startsWith("audio/");
        }
    }

    /** One message's body, parsed and checked. */
    static final class Post {
        String clientId = "";
        String text;
        /** {@code context} arrived and was neither a string nor null. */
        boolean contextBad;
        /** {@code text} arrived and was not a string. */
        boolean textBad;
        /** The optional context string, kept apart from {@code text}. */
        String context;
        final List<Att> atts = new ArrayList<>();

        /**
         * The first recording; read() allows at most one.
         */
        Att audio() {
            for (Att a : atts) if (a.audio()) return a;
            return null;
        }

        /** Deletes the attachments' temp files. */
        void drop() {
            for (Att a : atts) if (a.file != null) a.file.delete();
        }

    }

    /**
     * Parses a body into a Post, writing each attachment's data to a temp file in dir. On any
     * failure the files written so far are deleted before the error is rethrown.
     */
    static Post read(InputStream in, File dir) throws IOException {
        Post out = new Post();
        try {
            new Parser(new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8), 64 * 1024), dir, out).top();
            // Recordings are counted only after the whole body is parsed, so a second one is
            // decoded to disk first and then deleted by drop().
            int audio = 0;
            for (Att a : out.atts) if (a.audio()) audio++;
            if (audio > 1) throw new LocalHttp.Bad(400,
                    "too_many_attachments", "One voice message per message");
        } catch (IOException | RuntimeException e) {
            // A body that fails does not keep its files.
            out.drop();
            throw e;
        }
        return out;
    }

    private static final class Parser {
        private final Reader in;
        private final File dir;
        private final Post out;
        /**
         * -2 marks "nothing peeked" because -1 is end of input.
         */
        private int peeked = -2;
        private boolean attsSeen;
        private long total;

        Parser(Reader in, File dir, Post out) {
            this.in = in;
            this.dir = dir;
            this.out = out;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }

        private int peek() throws IOException {
            if (peeked == -2) peeked = in.read();
            return peeked;
        }

        private int next() throws IOException {
            int c;
            do {
                c = read();
            } while (c == ' ' || c == '\n' || c == '\r' || c == '\t');
            return c;
        }

        private void expect(char want) throws IOException {
            int c = next();
            if (c != want) throw bad(c < 0 ? "The body ended early"
                    : "The body isn't JSON (expected '" + want + "')");
        }

        void top() throws IOException {
            if (next() != '{') throw bad("The body isn't a JSON object");
            members(this::member);
            // Trailing whitespace is allowed; anything else after the object is refused.
            if (next() != -1) throw bad("Something follows the JSON object");
        }

        /** Reads one member's value, given its key. */
        interface Member {
            void take(String key) throws IOException;
        }

        /**
         * Reads an object's members after its '{' has been consumed. An empty object is fine; a
         * trailing comma is refused, because a key must follow every ','.
         */
        private void members(Member m) throws IOException {
            int c = next();
            if (c == '}') return;
            while (true) {
                if (c != '"') throw bad("The body isn't JSON (expected a key)");
                // Keys longer than 256 characters are refused with the generic error.
                String key = string(256, null);
                expect(':');
                m.take(key);
                c = next();
                if (c == '}') return;
                if (c != ',') throw bad("The body isn't JSON (expected ',' or '}')");
                c = next();
            }
        }

        /**
         * c is the value's first character, already consumed, and it is handed on to skip or
         * string. A repeated text, context or client_id keeps the last value; a repeated
         * attachments list is refused.
         */
        private void member(String key) throws IOException {
            int c = next();
            switch (key) {
                case "client_id":
                    if (c == '"') out.clientId = string(256,
                            bad("`client_id` is too long"));
                    else skip(c, 0);
                    return;
                case "text":
                    if (c == '"') out.text = string(LocalGate.MAX_TEXT,
                            new LocalHttp.Bad(413, "text_too_large", "`text` is over 16 KB"));
                    else { out.textBad = true; skip(c, 0); }
                    return;
                case "context":
                    if (c == '"') out.context = string(LocalGate.MAX_CONTEXT,
                            new LocalHttp.Bad(413, "context_too_large",
                                    "`context` is over 4 KB"));
                    else if (c == 'n') skip(c, 0);
                    else { out.contextBad = true; skip(c, 0); }
                    return;
                case "attachments":
                    if (attsSeen) throw bad("`attachments` is there twice");
                    attsSeen = true;
                    if (c == 'n') skip(c, 0);
                    else if (c == '[') attachments();
                    else throw bad("`attachments` must be a list");
                    return;
                default:
                    skip(c, 0);
                    return;
            }
        }

        private void attachments() throws IOException {
            int c = next();
            if (c == ']') return;
            while (true) {
                // The count is checked before each element is read, so a fifth attachment is
                // refused before any of its data is decoded.
                if (out.atts.size() >= MAX_FILES) throw new LocalHttp.Bad(400,
                        "too_many_attachments", "At most 4 attachments in a message");
                if (c != '{') throw bad("Each attachment must be an object {name, mime, data_base64}");
                Att a = new Att();
                // The attachment is listed before it is parsed, so if its parsing fails, read()'s
                // drop() still finds and deletes its temp file.
                out.atts.add(a);
                attachment(a, out.atts.size());
                c = next();
                if (c == ']') return;
                if (c != ',') throw bad("The body isn't JSON (expected ',' or ']')");
                c = next();
            }
        }

        private void attachment(Att a, int idx) throws IOException {
            // One-element arrays let the lambda below write these values back.
            String[] mime = new String[1];
            byte[] head = new byte[16];
            int[] headLen = new int[1];
            members(key -> {
                int c = next();
                switch (key) {
                    case "name":
                        if (c != '"') throw bad("Attachment " + idx + ": `name` must be a string");
                        a.name = string(1024, bad("Attachment " + idx + ": `name` is too long"));
                        return;
                    case "mime":
                        if (c != '"') throw bad("Attachment " + idx + ": `mime` must be a string");
                        mime[0] = string(200, bad("Attachment " + idx + ": `mime` is too long"));
                        return;
                    case "data_base64":
                        if (c != '"') throw bad("Attachment " + idx + ": `data_base64` must be a string");
                        if (a.file != null) throw bad("Attachment " + idx + ": `data_base64` is there twice");
                        // The file is assigned before any byte is written, so a decode that fails
                        // halfway still leaves it on the Att for drop().
                        a.file = File.createTempFile("att", ".part", dir);
                        try (OutputStream fos = new BufferedOutputStream(
                                new FileOutputStream(a.file), 64 * 1024)) {
                            // The limit handed to B64 is what is left of MAX_BYTES after earlier
                            // attachments, so the 10 MB cap covers all files together; the first
                            // byte past it throws tooLarge() from B64.emit.
                            B64 b64 = new B64(fos, MAX_BYTES - total, head);
                            data(b64, idx);
                            b64.finish(idx);
                            a.size = b64.count;
                            headLen[0] = b64.headLen;
                        }
                        total += a.size;
                        return;
                    default:
                        skip(c, 0);
                }
            });
            // These checks wait until all members are read because keys may come in any order;
            // name and mime are judged only against the decoded bytes.
            if (a.file == null) throw badAtt("Attachment " + idx + " has no `data_base64`");
            if (a.size == 0) throw badAtt("Attachment " + idx + " is empty");
            String trusted = sniff(head, headLen[0]);
            if (trusted == null) throw badAtt("Attachment " + idx + " isn't a JPEG, PNG, WebP or PDF file, "
                    + "or a WebM, MP4 or Ogg recording");
            // The sniffed type is the one kept; a claimed type is only
            // checked when one was sent, and refused when it contradicts.
            String claimed = mime(mime[0] == null ? "" : mime[0]);
            // An absent or blank claim is accepted, but a non-blank claim naming no accepted type
            // is refused.
            if (claimed.isEmpty() && mime[0] != null && !mime[0].trim().isEmpty())
                throw badAtt("Attachment " + idx + ": `mime` " + mime[0].trim()
                        + " isn't taken (JPEG, PNG, WebP, PDF; audio/webm, audio/mp4, audio/ogg)");
            // Aliases are folded first, so audio/opus over Ogg bytes passes, while image/jpg over
            // PNG bytes is refused.
            if (!claimed.isEmpty() && !claimed.equals(trusted))
                throw badAtt("Attachment " + idx + " says it is " + claimed
                        + " but its bytes are " + trusted);
            a.mime = trusted;
            a.name = cleanName(a.name, trusted);
            // The audio cap is checked after decoding, on top of the shared 10 MB total.
            if (a.audio() && a.size > MAX_AUDIO_BYTES)
                throw new LocalHttp.Bad(413, "audio_too_large",
                        "A voice message may be 4 MB (about 2 minutes)");
        }

        /** A JSON string's contents, after its opening quote. Longer than
         *  {@code max} throws {@code over}, or a generic error when
         *  {@code over} is null. */
        private String string(int max, LocalHttp.Bad over) throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = read();
                if (c < 0) throw bad("The body ended inside a string");
                if (c == '"') return sb.toString();
                if (c == '\\') c = escape();
                else if (c < 0x20) throw bad("The body isn't JSON (a control character in a string)");
                // The limit counts UTF-16 units, not bytes, and is checked before appending, so
                // exactly max units pass.
                if (sb.length() >= max) {
                    throw over == null ? bad("A string is too long") : over;
                }
                sb.append((char) c);
            }
        }

        /** {@code data_base64}'s value, decoded: either plain base64 or a
         *  data URL, whose part up to the first ',' is skipped. */
        private void data(B64 b64, int idx) throws IOException {
            StringBuilder prefix = new StringBuilder();
            int state = 0; // 0 unknown, 1 inside a data URL's header, 2 base64
            int seen = 0;
            while (true) {
                int c = read();
                if (c < 0) throw bad("The body ended inside attachment " + idx + "'s data");
                if (c == '"') break;
                if (c == '\\') c = escape();
                // State 2 sends every further character to the decoder; states 0 and 1 are still
                // deciding between plain base64 and a data URL.
                if (state == 2) {
                    b64.put((char) c, idx);
                    continue;
                }
                if (state == 1) {
                    if (c == ',') { state = 2; continue; }
                    // A data URL's header is short; give up on a long one.
                    if (++seen > 256)
                        throw badAtt("Attachment " + idx + "'s data URL has no ','");
                    continue;
                }
                prefix.append((char) c);
                // The first character that cannot start "data:" makes the
                // whole value base64, including what was held back.
                if ("data:".startsWith(prefix.toString())) {
                    if (prefix.length() == 5) state = 1;
                } else {
                    for (int i = 0; i < prefix.length(); i++) b64.put(prefix.charAt(i), idx);
                    state = 2;
                }
            }
            // A value like "data:abc" with no ',' is refused rather than decoded.
            if (state == 1) throw badAtt("Attachment " + idx + "'s data URL has no ','");
            // A value too short to rule out "data:", such as "dat", is decoded as base64 as it
            // stands.
            if (state == 0) for (int i = 0; i < prefix.length(); i++) b64.put(prefix.charAt(i), idx);
        }

        private int escape() throws IOException {
            int c = read();
            switch (c) {
                case '"': return '"';
                case '\\': return '\\';
                case '/': return '/';
                case 'b': return '\b';
                case 'f': return '\f';
                case 'n': return '\n';
                case 'r': return '\r';
                case 't': return '\t';
                case 'u': {
                    int u = 0;
                    for (int i = 0; i < 4; i++) {
                        // End of input gives -1, which is no hex digit, so it fails as a bad
                        // escape.
                        int h = Character.digit(read(), 16);
                        if (h < 0) throw bad("The body isn't JSON (a bad \\u escape)");
                        u = u * 16 + h;
                    }
                    return u;
                }
                default: throw bad("The body isn't JSON (a bad escape)");
            }
        }

        /** Skips one value of any shape, nesting at most 16 deep. */
        private void skip(int c, int depth) throws IOException {
            // The depth cap bounds recursion on deeply nested values.
            if (depth > 16) throw bad("The body nests too deep");
            if (c == '"') {
                while (true) {
                    int x = read();
                    if (x < 0) throw bad("The body ended inside a string");
                    if (x == '"') return;
                    if (x == '\\') escape();
                }
            }
            if (c == '{') {
                members(key -> skip(next(), depth + 1));
                return;
            }
            if (c == '[') {
                c = next();
                if (c == ']') return;
                while (true) {
                    skip(c, depth + 1);
                    c = next();
                    if (c == ']') return;
                    if (c != ',') throw bad("The body isn't JSON (expected ',' or ']')");
                    c = next();
                }
            }
            // Scalars: a number, true, false or null, read loosely up to
            // 64 characters.
            if (c == '-' || c >= '0' && c <= '9' || c == 't' || c == 'f' || c == 'n') {
                int len = 1;
                while (true) {
                    int p = peek();
                    if (p < 0 || p != '-' && p != '+' && p != '.'
                            && !(p >= '0' && p <= '9') && !(p >= 'a' && p <= 'z') && p != 'E')
                        return;
                    read();
                    if (++len > 64) throw bad("The body isn't JSON (a value is too long)");
                }
            }
            throw bad(c < 0 ? "The body ended early" : "The body isn't JSON");
        }
    }

    /** base64 to bytes, for {@code data_base64}: whitespace skipped, the
     *  standard and URL alphabets both accepted, padding checked, and the
     *  decoded size counted against what is left of the total. */
    static final class B64 {
        private final OutputStream out;
        /** What is left of MAX_BYTES after the files before this one. */
        private final long max;
        /** The first decoded bytes, for sniffing the type. */
        private final byte[] head;
        /** Decoded bytes written so far. */
        long count;
        private int acc, n, pad;
        /** How many bytes of {@code head} are filled. */
        int headLen;

        B64(OutputStream out, long max, byte[] head) {
            this.out = out;
            this.max = max;
            this.head = head;
        }

        void put(char c, int idx) throws IOException {
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') return;
            if (c == '=') {
                // '=' may follow only two or three characters of a group and appear at most twice,
                // so "QQ==" passes and "Q===" or "QUJD=" fail.
                if (++pad > 2 || n < 2) throw badAtt("Attachment " + idx + "'s data isn't base64");
                return;
            }
            // Nothing may follow padding, so two padded values run together, like "QQ==QQ==", are
            // refused. Padding itself is optional.
            if (pad > 0) throw badAtt("Attachment " + idx + "'s data isn't base64 (data after the padding)");
            int v = value(c);
            if (v < 0) throw badAtt("Attachment " + idx + "'s data isn't base64");
            // The two alphabets may even be mixed within one value; acc holds up to 24 bits, four
            // 6-bit characters.
            acc = acc << 6 | v;
            if (++n == 4) {
                emit(acc >> 16);
                emit(acc >> 8);
                emit(acc);
                acc = 0;
                n = 0;
            }
        }

        void finish(int idx) throws IOException {
            if (n == 1) throw badAtt("Attachment " + idx + "'s data isn't base64 (cut short)");
            // Leftover characters become whole bytes: "QQ" leaves acc 1040, and 1040 >> 4 is 65,
            // 'A'; "QUI" leaves 66824, giving 65 and 66, "AB". One leftover character is only 6
            // bits and cannot form a byte.
            if (n == 2) emit(acc >> 4);
            else if (n == 3) { emit(acc >> 10); emit(acc >> 2); }
            n = 0;
        }

        private void emit(int b) throws IOException {
            // count rises before the check, so exactly the remaining allowance is accepted and the
            // next byte throws.
            if (++count > max) throw tooLarge();
            // Only the first 16 decoded bytes are kept for sniff, which reads at most 12.
            if (headLen < head.length) head[headLen++] = (byte) b;
            out.write(b & 0xff);
        }

        /**
         * Value of one base64 character in either alphabet, or -1.
         */
        private static int value(char c) {
            if (c >= 'A' && c <= 'Z') return c - 'A';
            if (c >= 'a' && c <= 'z') return c - 'a' + 26;
            if (c >= '0' && c <= '9') return c - '0' + 52;
            if (c == '+' || c == '-') return 62;
            if (c == '/' || c == '_') return 63;
            return -1;
        }
    }
}
