package dev.harbor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The local API gate as plain state: which app may chat with which chat,
 * the pairing handshake, the rate limits, request routing, the client-id
 * ledger and the cursor codec. None of it touches the socket.
 *
 * Concurrency: the gate's fields are guarded by this object's monitor;
 * the change callback always runs after it is released.
 */
final class LocalGate {

    // ---- Listener -----------------------------------------------------------

    static final int PORT = 47999;

    /** The only Origins a browser may send. */
    static final String[] ORIGINS = {
        "https://localhost",
        "http://localhost",
        "http://localhost:5173",
    };

    // ---- Limits -------------------------------------------------------------

    static final int MAX_TEXT = 16 * 1024;          // UTF-8 bytes of text
    static final int MAX_CONTEXT = 4 * 1024;        // UTF-8 bytes of context
    static final int MAX_BODY = 64 * 1024;          // any request body but a message POST
    static final int MAX_HEAD = 16 * 1024;
    static final int BODIES = 2;                    // message bodies in flight, whole gate
    static final int MAX_POLLS = 2;                 // parked polls, per grant
    static final int MAX_STREAMS = 4;               // open file streams, per grant
    static final int MAX_PENDING = 4;               // pending pairings
    static final long PAIR_TTL = 10 * 60_000;       // pairing window
    static final long SENT_TTL = 15 * 60_000;       // how long a client id is remembered

    // Probe states
    static final int FOUND = 0;
    static final int ABSENT = 1;
    static final int DOWN = 2;
    static final int REFUSED = 3;

    final Clock clock;
    private final Map<String, Grant> grants = new LinkedHashMap<>();   // this phone's grants, keyed by hash
    private final Map<String, Pair> pairs = new LinkedHashMap<>();     // pending + finished, by pair id
    private final Map<String, Sent> sent = new LinkedHashMap<>();      // client ids, by grant hash + id
    /**
     * Gate-wide: three pairing starts at once, then one every 20 s.
     */
    private final Bucket pairStarts = new Bucket(3, 20_000);
    private final Bucket badTokens = new Bucket(20, 3_000);
    private int bodies;                                                // bodies in flight, this phone

    /** Runs on every grant change. */
    volatile Runnable changed;

    static final class Grant {
        final String hash, pkg, label, chat, title;
        final long at;
        /**
         * Changed only under the gate's monitor. The buckets below lock themselves.
         */
        int polls, bodies, streams;     // current counts, not rates
        /**
         * Six sends at once, then one every 10 s. Reads allow 30, then one a second.
         */
        final Bucket sends = new Bucket(6, 10_000);
        final Bucket reads = new Bucket(30, 1_000);
        final Bucket uploads = new Bucket(4, 15_000);
        final Bucket files = new Bucket(60, 250);
        Grant(String hash, String pkg, String label, String chat, String title, long at) {
            this.hash = hash; this.pkg = pkg; this.label = label;
            this.chat = chat; this.title = title; this.at = at;
        }
    }

    /** "pending", "allowed", "denied" — and only pending ones hold capacity. */
    static final class Pair {
        final String id, code, chat, claimed;
        String state = "pending", token = "", pkg = "", label = "";
        final long at;
        Pair(String id, String code, String chat, String claimed, long at) {
            this.id = id; this.code = code; this.chat = chat; this.claimed = claimed; this.at = at;
        }
    }

    /** The gate's source of time, in milliseconds. */
    interface Clock { long now(); }

    LocalGate(Clock clock) { this.clock = clock; }

    // ---- Grants -------------------------------------------------------------

    synchronized List<Grant> grants() { return new ArrayList<>(grants.values()); }
    synchronized Grant byToken(String token) {
        // Only 64 lowercase hex characters, the shape hex(32) makes, are hashed and looked up.
        if (token == null || !token.matches("[0-9a-f]{64}")) return null;
        String hash = sha256(token);
        Grant g = grants.get(hash);
        return g == null || !MessageDigest.isEqual(
            g.hash.getBytes(StandardCharsets.US_ASCII),
            hash.getBytes(StandardCharsets.US_ASCII)) ? null : g;
    }

    // ---- Pairings -----------------------------------------------------------

    /**
     * Start a pairing, or null when {@link #MAX_PENDING} pairings are
     * already waiting. A null {@code code} makes the gate mint one.
     */
    synchronized Pair pairStart(String chat, String claimed, String code) {
        prune();
        int waiting = 0;
        // Only pending pairings count toward the cap. Finished ones waiting to be picked up hold
        // no slot.
        for (Pair p : pairs.values()) if (p.state.equals("pending")) waiting++;
        if (waiting >= MAX_PENDING) return null;
        // hex(16) makes 32 hex characters, the shape the pair route accepts as an id.
        Pair p = new Pair(hex(16), code == null ? hex(16) : code,
            chat, claimed == null ? "" : claimed, clock.now());
        pairs.put(p.id, p);
        return p;
    }

    /** The pending pairing with this code, or null. */
    synchronized Pair pairByCode(String code) {
        prune();
        if (code == null) return null;
        for (Pair p : pairs.values())
            if (p.code.equals(code) && p.state.equals("pending")) return p;
        return null;
    }

    /**
     * The consent approved: mint the grant and answer the pairing,
     * replacing this package's old grant for the same chat — or, with no
     * verified package, the unverified grant under the same label.
     */
    boolean approve(String code, String pkg, String label, String title) {
        synchronized (this) {
            Pair p = pairByCode(code);
            if (p == null) return false;
            // 32 random bytes give 64 hex characters, the only shape byToken accepts. The grant
            // keeps only the hash; the raw token waits in the pairing until it is taken.
            String token = hex(32);
            for (Iterator<Grant> i = grants.values().iterator(); i.hasNext();) {
                Grant g = i.next();
                if (!g.chat.equals(p.chat) || !g.pkg.equals(pkg)) continue;
                // With a verified package, every grant for this chat and package goes. With none,
                // only the one under the same label goes, so unverified apps with different labels
                // keep separate grants.
                if (!pkg.isEmpty() || g.label.equals(label)) i.remove();   // no verified package: one slot per label
            }
            Grant g = new Grant(sha256(token), pkg, label, p.chat, title == null ? "" : title, clock.now());
            grants.put(g.hash, g);
            p.state = "allowed"; p.token = token; p.pkg = pkg; p.label = label;
            // Wakes awaitPair waiters so they see the new state without waiting out their
            // one-second tick.
            notifyAll();
        }
        // Outside the synchronized block, as the class rule requires. A failed approval fires
        // nothing.
        fire();
        return true;
    }

    synchronized void deny(String code) {
        Pair p = pairByCode(code);
        if (p == null) return;
        p.state = "denied";
        notifyAll();
    }

    /** One-shot: a finished pairing is told once, then it is gone. */
    synchronized Pair pairTake(String id) {
        prune();
        Pair p = pairs.get(id);
        // Pending pairings stay so they can be polled again. Only a finished one is handed out
        // once.
        if (p != null && !p.state.equals("pending")) pairs.remove(id);
        return p;
    }

    /**
     * Wait until the pairing leaves "pending" or {@code ms} passes, then
     * take it. Wakes at least once a second to check the clock.
     */
    synchronized Pair awaitPair(String id, long ms) throws InterruptedException {
        long end = clock.now() + ms;
        for (;;) {
            Pair p = pairs.get(id);
            if (p == null || !p.state.equals("pending")) break;
            long left = end - clock.now();
            if (left <= 0) break;
            // Waits at most a second at a time because the deadline is kept on the gate's clock,
            // not the monitor's timer. Approve and deny wake it sooner.
            wait(Math.min(left, 1_000));
        }
        // A pairing still pending at the deadline is returned without being removed, so the caller
        // may wait again. One that expired meanwhile comes back null.
        return pairTake(id);
    }

    /** Forget a grant. Re-pairing is the way back. */
    void revoke(String hash) {
        // Nothing fires when the hash had no grant.
        synchronized (this) { if (grants.remove(hash) == null) return; }
        fire();
    }

    private void fire() { Runnable f = changed; if (f != null) f.run(); }

    private void prune() {
        long now = clock.now();
        // Pending and finished alike go after ten minutes, so a token never taken is dropped along
        // with its pairing.
        pairs.values().removeIf(p -> now - p.at > PAIR_TTL);
    }

    // ---- Saved grants and their codec ---------------------------------------

    /**
     * This phone's grants, one line per grant:
     * {@code esc(hash) TAB esc(pkg) TAB esc(label) TAB esc(chat) TAB
     * esc(title) TAB at}. Escaping keeps a tab or newline inside a field
     * from breaking the split.
     */
    synchronized String save() {
        StringBuilder out = new StringBuilder();
        for (Grant g : grants.values())
            out.append(esc(g.hash)).append('\t').append(esc(g.pkg)).append('\t')
               .append(esc(g.label)).append('\t').append(esc(g.chat)).append('\t')
               .append(esc(g.title)).append('\t').append(g.at).append('\n');
        return out.toString();
    }

    /**
     * Read saved grants back, strictly: a line that is not six valid
     * fields with a well-formed hash and chat id is dropped. Replaces the
     * in-memory grants; pairings are never saved.
     */
    synchronized void load(String text) {
        // Cleared first, so a null or wholly unreadable text leaves no grants at all.
        grants.clear();
        if (text == null) return;
        // split drops trailing empty strings, so a final newline adds no line. An empty text
        // yields one empty line, which fails the field count.
        for (String line : text.split("\n")) {
            // The -1 limit keeps empty trailing fields, so a grant with an empty title still has
            // six.
            String[] f = line.split("\t", -1);
            if (f.length != 6) continue;
            try {
                Grant g = new Grant(unesc(f[0]), unesc(f[1]), unesc(f[2]),
                    unesc(f[3]), unesc(f[4]), Long.parseLong(f[5]));
                // Hash and chat are checked after unescaping. A bad "at" has already thrown in
                // parseLong.
                if (g.hash.matches("[0-9a-f]{64}") && chatId(g.chat)) grants.put(g.hash, g);
            } catch (RuntimeException ignored) { /* one bad line is only that line */ }
        }
    }

    // '%' first so the escape characters can never collide with themselves.
    private static String esc(String s) {
        return s.replace("%", "%25").replace("\t", "%09")
                .replace("\n", "%0A").replace("\r", "%0D").replace("+", "%2B");
    }
    private static String unesc(String s) {
        String d = ChatLink.decode(s);
        if (d == null) throw new IllegalArgumentException("bad field");
        return d;
    }

    // ---- Caller identity ----------------------------------------------------

    /** What Android reported about who called, copied into plain fields. */
    static final class Sources {
        int sdk;
        boolean fresh;                  // a fresh launch rather than a later delivery
        String launchedPkg, launchedUidPkg, currentPkg, currentUidPkg,
               callingPkg, referrer, extraReferrer, extraReferrerName,
               claimed = "";            // the name the caller gives itself

        @Override public String toString() {
            return "sdk=" + sdk + " fresh=" + fresh + " launchedFromPackage=" + launchedPkg
                + " launchedFromUid=" + launchedUidPkg + " currentCaller=" + currentPkg
                + " currentCallerUid=" + currentUidPkg + " callingPackage=" + callingPkg
                + " referrer=" + referrer + " EXTRA_REFERRER=" + extraReferrer
                + " EXTRA_REFERRER_NAME=" + extraReferrerName + " claimed=" + claimed;
        }
    }

    /**
     * Who called, and how we know. A non-empty {@code pkg} is verified;
     * {@code hint} and {@code claimed} are only shown to the human.
     * {@code how} names the source that settled it.
     */
    static final class Who {
        final String pkg;               // verified package, or ""
        final String hint;              // package named by a referrer extra, or ""
        final String claimed;           // the name the caller gives itself, or ""
        final String how;
        String label = "";              // display name of the verified package
        Who(String pkg, String hint, String claimed, String how) {
            this.pkg = pkg; this.hint = hint; this.claimed = claimed; this.how = how;
        }
        boolean verified() { return !pkg.isEmpty(); }
        /** The name a human should see — verified when we have it, hint otherwise. */
        String name() { return verified() ? (label.isEmpty() ? pkg : label)
            : !claimed.isEmpty() ? claimed : hint.isEmpty() ? "An app" : hint; }
        @Override public String toString() {
            return verified() ? "verified " + pkg + " (" + how + ")"
                : "unverified claimed=" + claimed + " hint=" + hint;
        }
    }

    /** The largest body a request of this kind may send. */
    static long maxBody(Kind kind) {
        // A message may carry 15 MB. Every other kind gets 65,536 bytes.
        return kind == Kind.MESSAGES_POST ? LocalFiles.MAX_POST_BODY : MAX_BODY;
    }

    static Who identify(Sources s, String self) {
        String claimed = s.claimed == null ? "" : s.claimed;
        // A fresh launch: who launched us.
        if (s.sdk >= 34 && s.fresh) {
            String p = pkg(s.launchedPkg, self);
            if (p != null) return new Who(p, "", claimed, "launched-from-package");
            p = pkg(s.launchedUidPkg, self);
            if (p != null) return new Who(p, "", claimed, "launched-from-uid");
        }
        // A later delivery: the current caller.
        if (s.sdk >= 35 && !s.fresh) {
            String p = pkg(s.currentPkg, self);
            if (p != null) return new Who(p, "", claimed, "current-caller");
            p = pkg(s.currentUidPkg, self);
            if (p != null) return new Who(p, "", claimed, "current-caller-uid");
        }
        // At any API level, the calling package is used when it is set.
        String p = pkg(s.callingPkg, self);
        if (p != null) return new Who(p, "", claimed, "calling-package");
        // The referrer counts from API 30; below that, and for the extras, it is only a hint.
        String ref = appUri(s.referrer, self);
        if (ref != null && s.sdk >= 30) return new Who(ref, "", claimed, "referrer");
        // The referrer, when it parsed, is preferred over both extras as the hint.
        String hint = ref != null ? ref : appUri(s.extraReferrer, self);
        if (hint == null) hint = appUri(s.extraReferrerName, self);
        return new Who("", hint == null ? "" : hint, claimed, "none");
    }

    /** The package name, or null when it is ours or not a valid application id. */
    static String pkg(String p, String self) {
        if (p == null) return null;
        // Our own package never counts. A name needs at least two dot-separated parts, each
        // starting with a letter: "com.example" passes, while "example" and "com.1x" do not.
        if (p.equals(self) || p.length() > 255
                || !p.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) return null;
        return p;
    }

    /** An android-app referrer's package, or null when it is not one we use. */
    static String appUri(String ref, String self) {
        if (ref == null || !ref.startsWith("android-app://")) return null;
        String p = ref.substring("android-app://".length());
        int slash = p.indexOf('/');
        return pkg(slash < 0 ? p : p.substring(0, slash), self);
    }

    /** The consent prompt's title and message. */
    static String[] prompt(Who who, String title) {
        String name = who.name();
        if (who.verified()) {
            String also = !who.claimed.isEmpty() && !who.claimed.equals(name)
                ? " It calls itself “" + who.claimed + "”." : "";
            return new String[] {
                "Let " + name + " chat with “" + title + "”?",
                name + " (" + who.pkg + ") asks to send messages to this chat and read "
                + "its messages, through Harbor on this phone. It can't see your other chats."
                + also + "\n\nYou can take this back in Settings › Other apps." };
        }
        String asker = !who.claimed.isEmpty() ? "An app calling itself “" + who.claimed + "”"
            : !who.hint.isEmpty() ? "An app that says it is " + who.hint
            : "An app that didn't give its name";
        String also = !who.claimed.isEmpty() && !who.hint.isEmpty()
            ? " (it says it is " + who.hint + ")" : "";
        return new String[] {
            who.claimed.isEmpty() ? "Let an app chat with “" + title + "”?"
                : "Let “" + who.claimed + "” chat with “" + title + "”?",
            asker + also + " asks to send messages to this chat and read its "
            + "messages, through Harbor on this phone. It can't see your other chats."
            + "\n\nHarbor couldn't confirm which app it is: allow it only if you "
            + "just asked for this in that app.\n\nYou can take this back in "
            + "Settings › Other apps." };
    }

    // ---- Brakes -------------------------------------------------------------

    /** A 429 with the wait in whole seconds, also as Retry-After. */
    static LocalHttp.Res tooMany(long waitMs, String what) {
        // Rounds up to whole seconds and never goes below one: 6000 ms gives 6, 6001 gives 7, and
        // 0 or 250 gives 1.
        long s = Math.max(1, (waitMs + 999) / 1000);
        return LocalHttp.error(429, "rate_limited", what + ": try again in " + s + " s")
            .header("Retry-After", String.valueOf(s));
    }

    /**
     * Bucket carries its own lock, so this needs no gate monitor.
     */
    LocalHttp.Res takeSend(Grant g) {
        long w = g.sends.take(clock.now());
        return w == 0 ? null : tooMany(w, "Too many messages");
    }

    /**
     * Takes a poll slot and a read token, or answers why not. The caller
     * releases the slot with {@link #pollDone}.
     */
    LocalHttp.Res pollStart(Grant g) {
        synchronized (this) {
            // The slot is checked before the bucket, so a request turned away for slots spends no
            // read token.
            if (g.polls >= MAX_POLLS) return LocalHttp.error(429, "rate_limited",
                "Too many requests waiting at once").header("Retry-After", "1");
            long w = g.reads.take(clock.now());
            if (w > 0) return tooMany(w, "Too many requests");
            g.polls++;
            return null;
        }
    }

    /**
     * Never goes below zero, however often it is called.
     */
    synchronized void pollDone(Grant g) { if (g.polls > 0) g.polls--; }

    /**
     * Takes the grant's single body slot and one of the gate's
     * {@link #BODIES} slots, or answers why not. Released with
     * {@link #bodyDone}.
     */
    synchronized LocalHttp.Res bodyStart(Grant g) {
        // One body per grant, answered with 429. The gate-wide limit of BODIES is answered with
        // 503.
        if (g.bodies >= 1) return LocalHttp.error(429, "rate_limited",
            "One message with attachments at a time: wait for the last one's answer")
            .header("Retry-After", "2");
        if (bodies >= BODIES) return LocalHttp.error(503, "busy",
            "Harbor is taking other attachments: try again").header("Retry-After", "2");
        g.bodies++; bodies++;
        return null;
    }

    synchronized void bodyDone(Grant g) {
        if (g.bodies > 0) g.bodies--;
        if (bodies > 0) bodies--;
    }

    LocalHttp.Res takeUpload(Grant g) {
        long w = g.uploads.take(clock.now());
        return w == 0 ? null : tooMany(w, "Too many messages with attachments");
    }

    /**
     * Takes a file-stream slot and a file token, or answers why not.
     * Released with {@link #fileDone}.
     */
    LocalHttp.Res fileStart(Grant g) {
        synchronized (this) {
            // As in pollStart, slots are checked before tokens.
            if (g.streams >= MAX_STREAMS) return LocalHttp.error(429, "rate_limited",
                "Too many files being read at once").header("Retry-After", "1");
            long w = g.files.take(clock.now());
            if (w > 0) return tooMany(w, "Too many files read");
            g.streams++;
            return null;
        }
    }

    synchronized void fileDone(Grant g) { if (g.streams > 0) g.streams--; }

    // ---- Sending ------------------------------------------------------------

    /** What a client id has produced, remembered for {@link #SENT_TTL}. */
    static final class Sent {
        String transcript;
        LocalHttp.Res res;
        final Map<Integer, String[]> ups = new HashMap<>();
        boolean running;                // in flight; never evicted
        final long at;
        Sent(long at) { this.at = at; }
    }

    /**
     * The ledger entry for this grant's client id, made if missing.
     * Finished entries expire after {@link #SENT_TTL}, and the ledger
     * keeps to 512 entries where it can.
     */
    synchronized Sent sent(Grant g, String cid) {
        long now = clock.now();
        // Never evict a running entry.
        sent.values().removeIf(e -> !e.running && now - e.at > SENT_TTL);
        // Trims oldest first, in insertion order, until 512 remain. If everything left is running,
        // the ledger stays above 512.
        if (sent.size() > 512)
            for (Iterator<Sent> i = sent.values().iterator(); sent.size() > 512 && i.hasNext();)
                if (!i.next().running) i.remove();
        // The hash is fixed-length hex, so the newline keeps one grant's client ids apart from
        // another's.
        String key = g.hash + "\n" + cid;
        Sent s = sent.get(key);
        if (s == null) { s = new Sent(now); sent.put(key, s); }
        return s;
    }

    static LocalHttp.Res checkMessage(String text, String context) {
        return checkMessage(text, context, 0);
    }

    /**
     * Checks a message's text and context sizes. {@code total} counts the
     * attachments; with any, the text may be empty.
     */
    static LocalHttp.Res checkMessage(String text, String context, int total) {
        // With no attachments, text of only whitespace counts as empty too.
        if (total == 0 && (text == null || text.trim().isEmpty()))
            return LocalHttp.error(400, "bad_request", "`text` is empty");
        // Sizes are UTF-8 bytes, not characters: 6,000 three-byte characters are 18,000 bytes and
        // exceed the 16,384 limit. A null text counts as zero.
        if ((text == null ? "" : text).getBytes(StandardCharsets.UTF_8).length > MAX_TEXT)
            return LocalHttp.error(413, "text_too_large", "`text` is over 16 KB");
        if (context != null && context.getBytes(StandardCharsets.UTF_8).length > MAX_CONTEXT)
            return LocalHttp.error(413, "context_too_large", "`context` is over 4 KB");
        return null;
    }

    // ---- Routing ------------------------------------------------------------

    enum Kind {
        STATUS,
        PAIR_START,
        PAIR_GET,
        MESSAGES_GET,
        MESSAGES_POST,
        FILE_GET
    }

    /** A request's route: either a finished {@code answer}, or what to serve and for whom. */
    static final class Route {
        LocalHttp.Res answer;
        Grant grant;
        Kind kind;
        String origin;
        String arg = "";
        String file = "";
    }

    Route route(LocalHttp.Req req) {
        Route route = new Route();
        String host = req.header("host");
        // The Host must name this port on loopback exactly, case aside. Any other name is refused
        // before Origin or path are looked at.
        if (host == null || !(host.equalsIgnoreCase("127.0.0.1:47999") || host.equalsIgnoreCase("localhost:47999"))) {
            route.answer = LocalHttp.error(400, "bad_host", "Call http://127.0.0.1:47999");
            return route;
        }
        String origin = req.header("origin");
        // A request without Origin is let through. One with it must match a listed origin exactly,
        // scheme and port included, and only then is it echoed in CORS headers.
        if (origin != null) {
            if (!allowedOrigin(origin)) {
                route.answer = LocalHttp.error(400, "origin_not_allowed",
                    "Only apps on this phone may call Harbor's local API");
                return route;
            }
            route.origin = origin;
        }
        String path = req.path;
        if (!path.startsWith("/local/v1/")) {
            route.answer = cors(LocalHttp.error(404, "no_route", "No such call"), route.origin);
            return route;
        }
        // Preflights are answered for any path under the prefix, before route matching and before
        // auth, since a browser sends no Authorization on them.
        if (req.method.equals("OPTIONS")) {
            route.answer = preflight(req, route.origin);
            return route;
        }
        // The -1 limit keeps empty segments, so "status/" splits to ["status", ""] and falls
        // through to no_route instead of matching status.
        String[] parts = path.substring("/local/v1/".length()).split("/", -1);
        String method = "GET";
        if (parts.length == 1 && parts[0].equals("status")) {
            route.kind = Kind.STATUS;
        } else if (parts.length == 1 && parts[0].equals("pair")) {
            route.kind = Kind.PAIR_START;
            method = "POST";
        } else if (parts.length == 2 && parts[0].equals("pair") && parts[1].matches("[0-9a-f]{32}")) {
            route.kind = Kind.PAIR_GET;
            route.arg = parts[1];
        } else if (parts.length == 3 && parts[0].equals("chats") && parts[2].equals("messages")) {
            if (!chatId(parts[1])) {
                route.answer = cors(LocalHttp.error(404, "unknown_chat", "No such chat"), route.origin);
                return route;
            }
            route.arg = parts[1];
            // Any method but POST routes as a read here, so a PUT is refused below with 405 rather
            // than 404.
            route.kind = req.method.equals("POST") ? Kind.MESSAGES_POST : Kind.MESSAGES_GET;
            if (req.method.equals("POST")) method = "POST";
        } else if (parts.length == 4 && parts[0].equals("chats") && parts[2].equals("files")) {
            if (!chatId(parts[1])) {
                route.answer = cors(LocalHttp.error(404, "unknown_chat", "No such chat"), route.origin);
                return route;
            }
            route.arg = parts[1];
            route.file = parts[3];
            route.kind = Kind.FILE_GET;
        } else {
            route.answer = cors(LocalHttp.error(404, "no_route", "No such call"), route.origin);
            return route;
        }
        // The method check comes before Content-Type and auth, so a wrong method never spends a
        // bad-token take.
        if (!req.method.equals(method)) {
            route.answer = cors(LocalHttp.error(405, "method_not_allowed", "Use " + method), route.origin)
                .header("Allow", method + ", OPTIONS");
            return route;
        }
        if (method.equals("POST")) {
            String type = req.header("content-type");
            // A prefix match so parameters pass: "Application/JSON; charset=utf-8" is accepted.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                route.answer = cors(LocalHttp.error(415, "bad_request",
                    "Send JSON (Content-Type: application/json)"), route.origin);
                return route;
            }
        }
        String auth = req.header("authorization");
        // The scheme word is matched case-insensitively and the rest is trimmed, so "bearer
        // <token> " yields the token.
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)
            ? auth.substring(7).trim() : null;
        // Chat calls need a grant; status only looks one up when a token is sent.
        if (route.kind == Kind.MESSAGES_GET || route.kind == Kind.MESSAGES_POST
                || route.kind == Kind.FILE_GET || route.kind == Kind.STATUS && token != null) {
            Grant grant = token == null ? null : byToken(token);
            // Status with an unknown token is not refused: it carries on with no grant.
            if (grant == null && route.kind != Kind.STATUS) {
                // Only a token that was sent but matches no grant spends from the gate-wide
                // bad-token bucket (20, one back every 3 s). A missing token is just told to pair.
                if (token != null && badTokens.take(clock.now()) > 0) {
                    route.answer = cors(tooMany(3_000, "Too many bad tokens"), route.origin);
                    return route;
                }
                route.answer = cors(notAllowed(token == null
                    ? "This app isn't allowed to chat yet: pair first (POST /local/v1/pair)"
                    : "This app isn't allowed (any more): pair again"), route.origin);
                return route;
            }
            // A grant covers one chat, so the chat in the path must be the one it was paired for.
            if (grant != null && route.kind != Kind.STATUS && !grant.chat.equals(route.arg)) {
                route.answer = cors(notAllowed("This app isn't allowed to chat with that chat: pair for it"),
                    route.origin);
                return route;
            }
            route.grant = grant;
        }
        return route;
    }

    static LocalHttp.Res notAllowed(String why) {
        return new LocalHttp.Res(403, "{\"error\":" + LocalHttp.q(why) + ",\"code\":\"not_allowed\",\"pair\":true}");
    }

    static boolean allowedOrigin(String origin) {
        for (String o : ORIGINS) if (o.equals(origin)) return true;
        return false;
    }

    static LocalHttp.Res cors(LocalHttp.Res res, String origin) {
        // No Origin means no CORS headers, so callers outside a browser get plain answers.
        if (origin == null) return res;
        return res.header("Access-Control-Allow-Origin", origin).header("Vary", "Origin")
            .header("Access-Control-Expose-Headers", "Retry-After, Content-Disposition");
    }

    static LocalHttp.Res preflight(LocalHttp.Req req, String origin) {
        return cors(new LocalHttp.Res(204, null), origin)
            .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
            .header("Access-Control-Allow-Headers", "Authorization, Content-Type")
            .header("Access-Control-Allow-Private-Network", "true")
            .header("Access-Control-Max-Age", "600");
    }

    // ---- Pairing brake and ids ----------------------------------------------

    LocalHttp.Res takePairStart() {
        long w = pairStarts.take(clock.now());
        return w == 0 ? null : tooMany(w, "Too many pairing requests");
    }

    /** A chat id: 1..64 letters, digits, '_' or '-'. */
    static boolean chatId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    /** One PC's answer to a chat lookup — see {@link #notFound}. */
    static final class Probe {
        final String ws, why;
        final int state;        // 0 found · 1 absent · 2 down · 3 refused
        final int code;         // 401 means signed out
        Probe(String ws, int state, String why, int code) {
            this.ws = ws; this.state = state; this.why = why == null ? "" : why; this.code = code;
        }
    }

    /** The endpoint for a PC id: "" for our own, the id for a known peer, null otherwise. */
    static String endpointFor(String id, String own, List<String> peers) {
        if (id == null || id.isEmpty()) return null;
        if (id.equals(own)) return "";
        return peers.contains(id) ? id : null;
    }

    // ---- Cursors ------------------------------------------------------------

    /** An opaque paging cursor: {@code 1.<rev>.<r|i>.<hex of via>}. */
    static final class Cursor {
        final long rev; final boolean running; final String via;
        Cursor(long r, boolean ru, String v) { rev = r; running = ru; via = v; }

        @Override public String toString() {
            StringBuilder hex = new StringBuilder();
            // rev 7, running, via "ab" gives "1.7.r.6162".
            for (byte b : via.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b & 0xff));
            return "1." + rev + "." + (running ? "r" : "i") + "." + hex;
        }

        /** Null on anything malformed. */
        static Cursor parse(String s) {
            if (s == null) return null;
            String[] p = s.split("\\.", -1);
            if (p.length != 4 || !p[0].equals("1")
                    || !(p[2].equals("r") || p[2].equals("i")) || p[3].length() % 2 != 0
                    || p[3].length() > 256) return null;    // at most 128 bytes of via
            try {
                long r = Long.parseLong(p[1]);
                // A negative revision is malformed too.
                if (r < 0) return null;
                byte[] via = new byte[p[3].length() / 2];
                for (int i = 0; i < via.length; i++)
                    via[i] = (byte) Integer.parseInt(p[3].substring(i * 2, i * 2 + 2), 16);
                return new Cursor(r, p[2].equals("r"), new String(via, StandardCharsets.UTF_8));
            } catch (NumberFormatException nope) { return null; }
        }
    }

    // ---- Misc ---------------------------------------------------------------

    /** The answer when no PC found a chat, built from what each PC said. */
    static LocalHttp.Res notFound(List<Probe> probes) {
        StringBuilder down = new StringBuilder(), broke = new StringBuilder();
        boolean out = false;
        for (Probe p : probes) {
            if (p.state == DOWN) { down.append(down.length() != 0 ? " " : "").append(line(p)); }
            else if (p.state == REFUSED) {
                if (p.code == 401) out = true;
                broke.append(broke.length() != 0 ? " " : "").append(line(p));
            }
        }
        // Blame goes in this order: any PC down wins, then a 401, then other refusals. Found and
        // absent probes add nothing, so all-absent gives 404.
        if (down.length() > 0) return LocalHttp.error(503, "pc_offline", down.toString());
        // A 401 is reported as signed out rather than as a PC error.
        if (out) return LocalHttp.error(503, "signed_out",
            "Harbor on this phone isn't signed in: open Harbor and sign in");
        if (broke.length() > 0) return LocalHttp.error(502, "pc_error", broke.toString());
        return LocalHttp.error(404, "unknown_chat", "None of your PCs has that chat");
    }

    private static String line(Probe p) {
        String why = p.why.trim();
        if (why.isEmpty()) why = p.state == DOWN ? "No PC answered." : "It answered with an error.";
        if (!why.endsWith(".") && !why.endsWith("?") && !why.endsWith("!")) why += ".";
        // ws "Desk" with why "timed out" gives "Desk: timed out."
        return p.ws.isEmpty() ? why : p.ws + ": " + why;
    }

    // ---- Primitives ----------------------------------------------------------

    private static final SecureRandom random = new SecureRandom();

    /**
     * n random bytes give 2n lowercase hex characters.
     */
    static String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Always 64 lowercase hex characters, the shape load requires of a saved hash.
     */
    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : d) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * The uid of the socket table entry with this local and remote port,
     * or -1 when there is none.
     */
    static int uidFromProcNet(String table, int lport, int peerPort) {
        if (table == null) return -1;
        for (String line : table.split("\n")) {
            String[] f = line.trim().split("\\s+");
            // sl local rem st tx:rx tr:tm retrnsmt uid
            if (f.length < 8 || !f[0].endsWith(":")) continue;
            if (port(f[1]) != lport || port(f[2]) != peerPort) continue;
            // A matching row with an unreadable uid ends the search with -1 rather than trying
            // later rows.
            try { return Integer.parseInt(f[7]); } catch (NumberFormatException nope) { return -1; }
        }
        return -1;
    }

    private static int port(String hexAddr) {
        int colon = hexAddr.lastIndexOf(':');
        if (colon < 0) return -1;       // not an address
        // The port is the hex after the last colon: "0100007F:BB7F" gives 47999.
        try { return Integer.parseInt(hexAddr.substring(colon + 1), 16); }
        catch (NumberFormatException nope) { return -1; }
    }

    /** A token bucket: {@code cap} tokens, one more every {@code every} milliseconds. */
    static final class Bucket {
        final int cap; final long every;
        private double have; private long at = -1;      // the clock arrives as an argument
        Bucket(int cap, long every) { this.cap = cap; this.every = every; have = cap; }

        /** Takes one token, or reports how long until one exists. */
        synchronized long take(long now) {
            // The first take only starts the clock, so a new bucket gives its full cap and earns
            // nothing for the time before.
            if (at < 0) at = now;
            // Refill is fractional and capped: a bucket left idle for hours holds cap tokens,
            // never more.
            have = Math.min(cap, have + (double) (now - at) / every);
            at = now;
            if (have >= 1) { have -= 1; return 0; }
            // With six sends spent and 4 s passed since, have is 0.4 and the wait is ceil(0.6 ×
            // 10000) = 6000 ms. A take never asks for more than one interval.
            return (long) Math.ceil((1 - have) * every);
        }
    }
}
