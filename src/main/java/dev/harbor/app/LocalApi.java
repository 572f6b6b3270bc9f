/*
 * Runs a loopback HTTP server that lets other apps on the phone pair with a chat, then read its
 * messages, send messages with attachments and fetch its files. A daemon thread accepts
 * connections and hands each one to the pool. handle reads the head and lets the gate route it,
 * then serve dispatches by route kind, with the gate's start/done pairs limiting concurrent work
 * per grant. Nearly every chat operation first finds which workspace's PC has the chat, by probing
 * all hubs in parallel. The key that signs file ids is drawn fresh in each process.
 */
package dev.harbor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local API's server on 127.0.0.1:{@link LocalGate#PORT}: reads each
 * request with LocalHttp, lets LocalGate route and brake it, and does the
 * work on the PC that has the chat. One request per connection.
 */
final class LocalApi {
    private LocalApi() {}

    /** The consent dialog while it is on screen. */
    static volatile AlertDialog asking;
    /** Attachments uploaded to a PC, and voice notes a PC transcribed. */
    static final AtomicInteger uploads = new AtomicInteger(), transcribed = new AtomicInteger();

    private static LocalGate gate;
    /**
     * started keeps a second server thread from starting and goes back to false when the server
     * stops. hooked stays true, so LocalRig.hook runs at most once per process.
     */
    private static boolean started, hooked;
    /** Signs the file ids handed out by this process. */
    private static final byte[] key = new byte[32];
    static { new SecureRandom().nextBytes(key); }

    /** The PC that has a chat: its Hub, the route to it and the state's chat record. */
    static final class Found {
        final Hub hub;
        final String via;
        final JSONObject chat;
        Found(Hub hub, String via, JSONObject chat) { this.hub = hub; this.via = via; this.chat = chat; }
        /** The chat's id on the PC; the app may have named it by its gid. */
        String id(String asked) { return chat.optString("id", asked); }
    }

    /** The one gate, its grants read from prefs "localapi" and written back on every change. */
    static synchronized LocalGate gate(Context c) {
        if (gate == null) {
            LocalGate g = new LocalGate(System::currentTimeMillis);
            // The saved grants are read only when the gate is first built; after that, memory is
            // the source and prefs only receive writes.
            g.load(c.getSharedPreferences("localapi", Context.MODE_PRIVATE).getString("grants", null));
            // The save callback reaches prefs through Ui.app rather than c, so the gate holds no
            // reference to the first caller's Context.
            g.changed = () -> Ui.app.getSharedPreferences("localapi", Context.MODE_PRIVATE).edit()
                .putString("grants", g.save()).apply();
            gate = g;
        }
        return gate;
    }

    /** Starts the server once per process; a failed bind lets the next call try again. */
    static void start(Context c) {
        // The application context is used so the server thread and the gate never hold an
        // Activity.
        Context app = c.getApplicationContext();
        synchronized (LocalApi.class) {
            if (started) return;
            // started is set inside the lock, before any thread exists, so two concurrent callers
            // start only one server.
            started = true;
            if (!hooked) LocalRig.hook(app);
            hooked = true;
        }
        LocalGate g = gate(app);
        Thread t = new Thread(() -> {
            try (ServerSocket ss = new ServerSocket()) {
                // Address reuse lets a restarted server bind the port again while the old socket
                // is still closing.
                ss.setReuseAddress(true);
                // The server binds to loopback only, so only software on this device can connect.
                ss.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), LocalGate.PORT));
                for (;;) {
                    Socket s = ss.accept();
                    // Each connection runs on the pool, so a slow client never holds up accept.
                    Ui.pool.execute(() -> handle(g, s));
                }
            } catch (IOException e) {
                Log.i("harbor-localapi", "LOCALAPI server stopped: " + e);
                // Clearing started lets the next start call bind again; this thread then ends.
                synchronized (LocalApi.class) { started = false; }
            }
        }, "local-api");
        // As a daemon, the server thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    // ---- Consent ------------------------------------------------------------

    /** The consent dialog for the pairing a harbor://chat/<chat>?approve=<code> link names. */
    static void ask(Activity a, String chat, String code, LocalGate.Sources s) {
        LocalGate g = gate(a);
        LocalGate.Pair p = g.pairByCode(code);
        // approve() does not check the chat, so a link naming another chat goes no further.
        if (p == null || !p.chat.equals(chat)) {
            Ui.toast(a, "That request from an app has run out: ask again in the app");
            return;
        }
        // The name the app claimed when pairing goes into the sources before identify, so identify
        // weighs it against what the system reports.
        s.claimed = p.claimed;
        LocalGate.Who w = LocalGate.identify(s, a.getPackageName());
        // The package's label is looked up only for a verified app; if the lookup fails, the label
        // identify set is kept.
        if (w.verified()) try {
            w.label = String.valueOf(a.getPackageManager().getApplicationLabel(
                a.getPackageManager().getApplicationInfo(w.pkg, 0)));
        } catch (Exception ignored) {}
        Ui.pool.execute(() -> {
            // resolve can block for up to 12 seconds, so it runs on the pool; a null result only
            // makes the title fall back to the chat id.
            Found f = resolve(a, chat, new LocalHttp.Res[1]);
            String title = f == null ? chat : f.chat.optString("title", chat);
            Ui.main.post(() -> {
                // If the activity has gone, no dialog is shown and the pairing stays unanswered.
                if (a.isFinishing() || a.isDestroyed()) return;
                String[] t = LocalGate.prompt(w, title);
                AlertDialog d = Ui.dialog(a).setTitle(t[0]).setMessage(t[1])
                    .setPositiveButton("Allow", (x, y) -> g.approve(code, w.pkg, w.name(), title))
                    .setNegativeButton("Deny", (x, y) -> g.deny(code))
                    .setOnCancelListener(x -> g.deny(code))
                    .create();
                // Whatever the answer, the app that asked comes back to the front.
                d.setOnDismissListener(x -> { asking = null; a.moveTaskToBack(true); });
                // asking holds the dialog while it is shown and is cleared again by the dismiss
                // listener.
                asking = d;
                d.show();
            });
        });
    }

    // ---- Finding the chat ---------------------------------------------------

    /** Asks every workspace at once; the first that has the chat wins. Null, with the answer in
     *  miss[0], when none has it by the deadline. */
    static Found resolve(Context c, String chat, LocalHttp.Res[] miss) {
        List<Hub> hubs = Hub.all(c);
        Object lock = new Object();
        Found[] found = new Found[1];
        LocalGate.Probe[] probes = new LocalGate.Probe[hubs.size()];
        for (int i = 0; i < hubs.size(); i++)
            Ui.pool.execute(new Ask(hubs, i, chat, lock, found, probes));
        // The deadline is 12 seconds from now. Answers that arrive later still fill the arrays,
        // but nothing reads them any more.
        long end = System.currentTimeMillis() + 12_000;
        synchronized (lock) {
            for (;;) {
                // The first workspace that has the chat wins at once, even while others have not
                // answered.
                if (found[0] != null) return found[0];
                boolean all = true;
                for (LocalGate.Probe p : probes) if (p == null) all = false;
                long left = end - System.currentTimeMillis();
                if (all || left <= 0) break;
                // wait gives up the lock until an Ask calls notifyAll or the time left runs out;
                // an interrupt stops the wait and reports what is known.
                try { lock.wait(left); } catch (InterruptedException e) { break; }
            }
            List<LocalGate.Probe> said = new ArrayList<>();
            // Workspaces still silent are reported as down. For example, with one absent (404),
            // one signed out (401) and one silent, notFound gets three probes: ABSENT, REFUSED and
            // DOWN.
            for (int i = 0; i < probes.length; i++) said.add(probes[i] != null ? probes[i]
                : new LocalGate.Probe(hubs.get(i).label(), LocalGate.DOWN, "No answer in time", 0));
            miss[0] = LocalGate.notFound(said);
        }
        return null;
    }

    /** Runs {@link #ask} with the six values given to the constructor, passed in the same order. */
    static final class Ask implements Runnable {
        final List<Hub> hubs;
        final int i;
        final String chat;
        final Object lock;
        final Found[] found;
        final LocalGate.Probe[] probes;

        /**
         * Each instance carries one workspace index plus the lock and arrays it shares with
         * resolve's other Asks.
         */
        Ask(List<Hub> hubs, int i, String chat, Object lock, Found[] found, LocalGate.Probe[] probes) {
            this.hubs = hubs;
            this.i = i;
            this.chat = chat;
            this.lock = lock;
            this.found = found;
            this.probes = probes;
        }

        @Override
        public void run() {
            ask(hubs, i, chat, lock, found, probes);
        }
    }

    /** One workspace's answer for {@link #resolve}. */
    static void ask(List<Hub> hubs, int i, String chat, Object lock, Found[] found, LocalGate.Probe[] probes) {
        Hub hub = hubs.get(i);
        Found f = null;
        LocalGate.Probe p;
        try {
            // A null chat from the workspace's state means this workspace does not have it.
            JSONObject c = Hub.chat(hub.state(), chat);
            if (c == null) p = new LocalGate.Probe(hub.label(), LocalGate.ABSENT, "", 404);
            else {
                // The route points at the PC the chat calls home; when endpointFor finds none, the
                // hub's default route is used.
                String via = LocalGate.endpointFor(c.optString("home"), hub.pid, hub.endpoints());
                f = new Found(hub, via == null ? hub.via() : via, c);
                p = new LocalGate.Probe(hub.label(), LocalGate.FOUND, "", 200);
            }
        } catch (Exception e) {
            p = probe(hub, e);
        }
        synchronized (lock) {
            probes[i] = p;
            // Only the first Found is kept; a later hit, or a null from a miss, leaves it alone.
            if (found[0] == null) found[0] = f;
            // notifyAll wakes resolve after every answer, found or not, so it can check whether
            // all have answered.
            lock.notifyAll();
        }
    }

    /** A PC's failure as a probe: an answer is a refusal (401 = signed out), anything else down. */
    private static LocalGate.Probe probe(Hub hub, Exception e) {
        // An ApiError keeps its HTTP code and message as a refusal; any other exception counts as
        // the PC being down, worded by whyDown.
        return e instanceof Hub.ApiError
            ? new LocalGate.Probe(hub.label(), LocalGate.REFUSED, e.getMessage(), ((Hub.ApiError) e).code)
            : new LocalGate.Probe(hub.label(), LocalGate.DOWN, hub.whyDown(e), 0);
    }

    private static LocalHttp.Res trouble(Hub hub, Exception e) {
        // A single failing PC is reported in the same not-found shape that resolve uses for many.
        return LocalGate.notFound(Collections.singletonList(probe(hub, e)));
    }

    // ---- Serving ------------------------------------------------------------

    private static void handle(LocalGate g, Socket sock) {
        try (Socket s = sock) {
            // Each read blocks for at most 20 seconds, so a client that stalls cannot hold a pool
            // thread for ever.
            s.setSoTimeout(20_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String origin = null;
            LocalHttp.Res res;
            try {
                LocalHttp.Req req = LocalHttp.readHead(in, LocalGate.MAX_HEAD);
                LocalGate.Route r = g.route(req);
                // origin is saved right after routing, so later errors still get CORS headers; a
                // Bad thrown while reading the head leaves it null.
                origin = r.origin;
                // An answer the gate gave itself is sent as it is, without the CORS wrapping that
                // served answers get.
                res = r.answer != null ? r.answer : LocalGate.cors(serve(g, r, req, in, out), origin);
            } catch (LocalHttp.Bad b) {
                res = LocalGate.cors(LocalHttp.error(b.status, b.code, b.getMessage()), origin);
            } catch (IOException e) {
                // The outer catch logs it, and nothing is written to the dead socket.
                throw e;        // the caller went away: nothing to answer
            } catch (Exception e) {
                Log.i("harbor-localapi", "LOCALAPI " + e);
                res = LocalGate.cors(LocalHttp.error(500, "internal", String.valueOf(e)), origin);
            }
            // sent is true when stream or jpeg has already written the head and body, so nothing
            // more is written.
            if (!res.sent) LocalHttp.write(out, res);
            out.flush();
        } catch (Exception e) {
            Log.i("harbor-localapi", "LOCALAPI request failed: " + e);
        }
    }

    private static LocalHttp.Res serve(LocalGate g, LocalGate.Route r, LocalHttp.Req req,
                                       InputStream in, OutputStream out) throws Exception {
        switch (r.kind) {
            case STATUS: return status(r.grant);
            case PAIR_START: return pair(g, req, in);
            case PAIR_GET: {
                // wait is in seconds and clamped to 0 to 60: 90 becomes 60, and "abc" or no value
                // gives 0, which takes the pairing's state at once.
                long wait = num(req.param("wait"), 0, 60);
                LocalGate.Pair p = wait > 0 ? g.awaitPair(r.arg, wait * 1000) : g.pairTake(r.arg);
                if (p == null) return LocalHttp.error(404, "unknown_pair", "No such pairing (it ran out, or was already told)");
                JSONObject o = new JSONObject().put("state", p.state)
                    .put("app", new JSONObject().put("label", p.label).put("package", p.pkg));
                // The token goes out only with an allowed state; any other state gives state and
                // app alone.
                if (p.state.equals("allowed")) o.put("token", p.token);
                return ok(o);
            }
            case MESSAGES_GET: {
                // A poll slot is taken per grant; the finally block frees it even when messages
                // throws.
                LocalHttp.Res busy = g.pollStart(r.grant);
                if (busy != null) return busy;
                try { return messages(r.grant.chat, req); } finally { g.pollDone(r.grant); }
            }
            case MESSAGES_POST: {
                // Refused before a byte of the body is read.
                if (req.length > LocalGate.maxBody(r.kind)) throw LocalFiles.tooLarge();
                // Only one body upload runs per grant at a time, by the same start/done pairing.
                LocalHttp.Res busy = g.bodyStart(r.grant);
                if (busy != null) return busy;
                try { return post(g, r.grant, req, in); } finally { g.bodyDone(r.grant); }
            }
            // Every other route kind is a file fetch, limited through fileStart and fileDone.
            default: {
                LocalHttp.Res busy = g.fileStart(r.grant);
                if (busy != null) return busy;
                try { return file(r, req, out); } finally { g.fileDone(r.grant); }
            }
        }
    }

    private static LocalHttp.Res ok(JSONObject o) { return new LocalHttp.Res(200, o.toString()); }

    /** A whole number from a query value, between 0 and max; dflt when absent or unreadable. */
    private static long num(String v, long dflt, long max) {
        // Long.parseLong throws NumberFormatException for null as well as for junk, so a missing
        // value also gives dflt. For example, "-5" gives 0 and "500" with max 200 gives 200.
        try { return Math.max(0, Math.min(max, Long.parseLong(v))); }
        catch (NumberFormatException e) { return dflt; }
    }

    private static LocalHttp.Res status(LocalGate.Grant grant) throws Exception {
        // Only a granted caller makes PCs be contacted. pc_online and chat.online both mean the
        // chat was found.
        JSONObject o = new JSONObject().put("signed_in", !Account.needsSignIn(Ui.app))
            .put("allowed", grant != null);
        if (grant != null) {
            Found f = resolve(Ui.app, grant.chat, new LocalHttp.Res[1]);
            o.put("pc_online", f != null).put("chat", new JSONObject()
                .put("title", f == null ? grant.title : f.chat.optString("title", grant.title))
                .put("online", f != null));
        }
        return ok(o);
    }

    private static LocalHttp.Res pair(LocalGate g, LocalHttp.Req req, InputStream in) throws Exception {
        // The whole body, up to MAX_BODY, is read before parsing.
        LocalHttp.readBody(in, req, LocalGate.MAX_BODY);
        JSONObject o;
        try { o = new JSONObject(req.bodyText()); }
        catch (Exception e) { return LocalHttp.error(400, "bad_request", "Send {\"chat\": \"<chat id>\", \"app\": \"<your app's name>\"}"); }
        String chat = o.optString("chat");
        // A malformed chat id is turned away before a pairing start is taken from the brake.
        if (!LocalGate.chatId(chat)) return LocalHttp.error(404, "unknown_chat", "No such chat");
        LocalHttp.Res brake = g.takePairStart();
        if (brake != null) return brake;
        // The rig checks the link against a fixed code; it is never on in the app.
        LocalGate.Pair p = g.pairStart(chat, o.optString("app"), Rig.on() ? "0123456789abcdef0123456789abcdef" : null);
        // A null pairing means too many are already waiting for an answer.
        if (p == null) return LocalGate.tooMany(20_000, "Too many pairings waiting for an answer");
        // The app polls with the pair id, and the user opens the link, which leads to ask.
        return ok(new JSONObject().put("pair", p.id).put("link", "harbor://chat/" + chat + "?approve=" + p.code));
    }

    // ---- Messages -----------------------------------------------------------

    private static LocalHttp.Res messages(String chat, LocalHttp.Req req) throws Exception {
        String after = req.param("after");
        LocalGate.Cursor from = LocalGate.Cursor.parse(after);
        // A cursor that was given but can't be parsed is an error; with no after at all, reading
        // starts from revision 0.
        if (after != null && from == null)
            return LocalHttp.error(400, "bad_cursor", "That isn't a cursor Harbor gave: read without `after` first");
        // limit defaults to 50 and is capped at 200.
        int limit = (int) num(req.param("limit"), 50, 200);
        // Long polling needs a cursor, so a first read returns at once. With a cursor and wait=10,
        // the loop keeps asking for up to 10 000 ms.
        long end = System.currentTimeMillis() + (from == null ? 0 : num(req.param("wait"), 0, 60) * 1000);
        LocalHttp.Res[] miss = new LocalHttp.Res[1];
        Found f = resolve(Ui.app, chat, miss);
        if (f == null) return miss[0];
        // Revisions count on one PC only: a cursor from another route means nothing here.
        if (from != null && !from.via.equals(f.via))
            return LocalHttp.error(400, "bad_cursor", "The chat is on another PC now: read without `after` first");
        for (;;) {
            JSONObject got;
            try {
                got = f.hub.callOn(f.via, "GET", "/v1/chats/" + f.id(chat) + "/items?since=" + (from == null ? 0 : from.rev), null);
            } catch (IOException e) { return trouble(f.hub, e); }
            JSONArray ms = said(got.optJSONArray("items"), chat);
            // The loop returns as soon as there is a message, or once the deadline has passed,
            // even with an empty list; otherwise it asks again after one second.
            if (ms.length() > 0 || System.currentTimeMillis() >= end) {
                JSONArray last = new JSONArray();
                // Only the newest limit messages are kept: for 120 messages with limit 50, indices
                // 70 to 119. The cursor still carries the rev of the whole answer.
                for (int i = Math.max(0, ms.length() - limit); i < ms.length(); i++) last.put(ms.get(i));
                return ok(new JSONObject().put("messages", last).put("cursor",
                    new LocalGate.Cursor(got.optLong("rev"), got.optBoolean("running"), f.via).toString()));
            }
            Thread.sleep(1000);
        }
    }

    /** The user's and the agent's messages among hub items, in order. */
    private static JSONArray said(JSONArray items, String chat) throws Exception {
        // list() returns null when the folder doesn't exist, which is treated as no kept files.
        String[] names = kept().list();
        List<String> kept = names == null ? new ArrayList<>() : Arrays.asList(names);
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            String kind = it == null ? "" : it.optString("kind");
            boolean user = kind.equals("user");
            // Only user items and agent text items become messages; a null item gets kind "" and
            // is skipped.
            if (!user && !kind.equals("text")) continue;
            String text = it.optString("text");
            // For agent text, non-empty markdown is preferred over plain text.
            if (!user && !it.optString("markdown").isEmpty()) text = it.optString("markdown");
            JSONObject m = new JSONObject().put("role", user ? "user" : "agent").put("text", text);
            JSONArray atts = new JSONArray();
            JSONArray images = it.optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                JSONObject x = images.optJSONObject(j);
                if (x == null) continue;
                String url = x.optString("url");
                // An image the phone sent itself is served from the copy kept here.
                String mine = user ? mine(LocalFiles.baseName(LocalFiles.pathOf(url)), it, kept) : null;
                atts.put(mine != null ? local(chat, mine) : remote(chat, LocalFiles.IMAGE, url, x.optString("name"), -1));
            }
            JSONArray files = it.optJSONArray("files");
            for (int j = 0; files != null && j < files.length(); j++) {
                // A user item's files are plain name strings, while an agent's are objects with
                // url, name and size.
                if (user) {
                    String name = LocalFiles.baseName(files.optString(j));
                    String mine = mine(name, it, kept);
                    // A user file that was not kept gets no id and no chat, so attachment gives it
                    // a null url, and it can't be fetched.
                    atts.put(mine != null ? local(chat, mine) : attachment(null, name,
                        LocalFiles.mimeOf(name), -1, "file", null));
                } else {
                    JSONObject x = files.optJSONObject(j);
                    if (x != null) atts.put(remote(chat, LocalFiles.FILE, x.optString("url"), x.optString("name"), x.optLong("size", -1)));
                }
            }
            // Media (video) is read from agent items only.
            JSONArray media = user ? null : it.optJSONArray("media");
            for (int j = 0; media != null && j < media.length(); j++) {
                JSONObject x = media.optJSONObject(j);
                if (x != null) atts.put(remote(chat, LocalFiles.VIDEO, x.optString("url"), x.optString("name"), -1));
            }
            // Messages without attachments leave out the key altogether.
            if (atts.length() > 0) m.put("attachments", atts);
            out.put(m);
        }
        return out;
    }

    /** The kept copy of a file the user's item names: the PC's own name for it, else the name
     *  as kept at the item's time. Null when the phone didn't keep it. */
    private static String mine(String name, JSONObject item, List<String> kept) {
        String m = LocalFiles.match(name, kept);
        // The second try rebuilds keep's file name from the item's time: at is multiplied by 1000
        // to match keep's millisecond prefix, so at 5 and "a.png" give "5000-a.png".
        return m != null ? m : LocalFiles.match(item.optLong("at") * 1000 + "-" + name, kept);
    }

    /** Where the files this phone sent are kept, two levels below the data directory. */
    private static File kept() { return new File(Ui.app.getFilesDir(), "localapi"); }

    private static JSONObject local(String chat, String name) throws Exception {
        String mime = LocalFiles.mimeOf(name);
        // The id is signed with the process key over chat, kind and kept name; the size is the
        // kept file's length, and the kind comes from the mime type.
        return attachment(LocalFiles.mint(key, chat, LocalFiles.LOCAL, name), LocalFiles.shownName(name), mime,
            new File(kept(), name).length(), mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video" : "file", chat);
    }

    private static JSONObject remote(String chat, char kind, String url, String name, long size) throws Exception {
        // An empty name falls back to the last part of the URL's path parameter, or of the URL
        // itself.
        if (name.isEmpty()) name = LocalFiles.baseName(where(url));
        return attachment(LocalFiles.mint(key, chat, kind, url), name, LocalFiles.mimeOf(name), size,
            kind == LocalFiles.IMAGE ? "image" : kind == LocalFiles.VIDEO ? "video" : "file", chat);
    }

    /** The file a hub URL names: its path parameter, else the URL itself. */
    private static String where(String url) {
        String p = LocalFiles.pathOf(url);
        return p.isEmpty() ? url : p;
    }

    /** An attachment as read back; a null chat means it can't be fetched. */
    private static JSONObject attachment(String id, String name, String mime, long size, String kind, String chat) throws Exception {
        // Without a chat there is no url; thumb_url is set only for fetchable images.
        String url = chat == null ? null : "/local/v1/chats/" + chat + "/files/" + id;
        JSONObject a = new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("name", name)
            .put("mime", mime).put("kind", kind)
            .put("url", url == null ? JSONObject.NULL : url)
            .put("thumb_url", url != null && kind.equals("image") ? url + "?thumb=1" : JSONObject.NULL);
        if (size >= 0) a.put("size", size);
        return a;
    }

    // ---- Sending ------------------------------------------------------------

    private static LocalHttp.Res post(LocalGate g, LocalGate.Grant grant, LocalHttp.Req req, InputStream in) throws Exception {
        // The body streams into LocalFiles.read against a deadline of BODY_TIME from now, which is
        // given the cache directory.
        LocalFiles.Post p = LocalFiles.read(LocalHttp.bodyStream(in, req, g.clock,
            g.clock.now() + LocalFiles.BODY_TIME), Ui.app.getCacheDir());
        try {
            if (p.textBad) return LocalHttp.error(400, "bad_request", "`text` must be a string");
            if (p.contextBad) return LocalHttp.error(400, "bad_request", "`context` must be a string");
            LocalHttp.Res bad = LocalGate.checkMessage(p.text, p.context, p.atts.size());
            if (bad != null) return bad;
            // Without a client id nothing is remembered.
            LocalGate.Sent s = p.clientId.isEmpty() ? new LocalGate.Sent(0) : g.sent(grant, p.clientId);
            // The check and the running mark happen under one lock on g, so two requests with the
            // same client_id never both go on to send.
            synchronized (g) {
                // A repeat of a client_id that already succeeded gets the stored answer again,
                // without sending.
                if (s.res != null) return new LocalHttp.Res(s.res.status, s.res.body);
                if (s.running) return LocalHttp.error(409, "in_flight", "A message with this client_id is being sent now");
                s.running = true;
            }
            try {
                // The send brake is always taken, and the upload brake only when there are
                // attachments; a brake that refuses leaves nothing stored, so the app can retry.
                LocalHttp.Res brake = g.takeSend(grant);
                if (brake == null && !p.atts.isEmpty()) brake = g.takeUpload(grant);
                if (brake != null) return brake;
                LocalHttp.Res res = send(grant, p, s);
                // Only a 200 is remembered; after any failure, the same client_id can try again.
                if (res.status == 200) synchronized (g) { s.res = res; }
                return res;
            } finally {
                // running is cleared on every path, including exceptions.
                synchronized (g) { s.running = false; }
            }
        } finally {
            // drop runs whether the request succeeded, was refused or threw.
            p.drop();
        }
    }

    /** Context, transcript and uploads, then the message. What a client id already got is not
     *  done again. */
    private static LocalHttp.Res send(LocalGate.Grant grant, LocalFiles.Post p, LocalGate.Sent s) throws Exception {
        LocalHttp.Res[] miss = new LocalHttp.Res[1];
        Found f = resolve(Ui.app, grant.chat, miss);
        if (f == null) return miss[0];
        String chat = f.id(grant.chat);
        try {
            // Context is posted before anything else. Its app field is JSON null when the grant
            // has no package.
            if (p.context != null) f.hub.callOn(f.via, "POST", "/v1/chats/" + chat + "/context", new JSONObject()
                .put("text", p.context).put("from", grant.label)
                .put("app", grant.pkg.isEmpty() ? JSONObject.NULL
                    : new JSONObject().put("label", grant.label).put("package", grant.pkg)));
            LocalFiles.Att voice = p.audio();
            // A transcript kept on s from an earlier try is reused, not transcribed again.
            if (voice != null && s.transcript == null) {
                // The voice note is decoded to WAV and transcribed on the PC, with a 60-second
                // timeout.
                JSONObject heard = f.hub.transcribe(LocalVoice.decode(voice.file).wav(), null, false, 60_000);
                transcribed.incrementAndGet();
                String words = heard.optString("text").trim();
                // Nothing is stored when no words were heard, so a retry transcribes again.
                if (words.isEmpty()) return LocalHttp.error(502, "transcribe_failed", "The PC heard no words in the voice message");
                s.transcript = words;
            }
            JSONArray files = new JSONArray();
            int images = 0;
            for (int i = 0; i < p.atts.size(); i++) {
                LocalFiles.Att a = p.atts.get(i);
                // Audio is skipped here because it arrives as the transcript, not as a file.
                if (a.audio()) continue;
                if (a.image()) images++;
                // ups is keyed by attachment index, so a retry with the same client_id skips
                // uploads that already succeeded.
                String[] up = s.ups.get(i);
                if (up == null) {
                    JSONObject got;
                    try (InputStream file = new FileInputStream(a.file)) { got = f.hub.upload(a.name, chat, file, a.size); }
                    uploads.incrementAndGet();
                    // Moving the file into the kept folder lets later reads serve the user's own
                    // attachment from the phone.
                    keep(a);
                    s.ups.put(i, up = new String[] {got.optString("id")});
                }
                files.put(up[0]);
            }
            // The transcript is joined to the text first, and then tokens for the images are
            // added, by count.
            String text = LocalFiles.withImageTokens(LocalFiles.withTranscript(p.text, s.transcript), images);
            // The PC drops repeats of a client id, so one derived from the app's stays the same
            // when the app sends again.
            f.hub.send(chat, new JSONObject().put("text", text).put("files", files).put("client_id",
                p.clientId.isEmpty() ? LocalGate.hex(16) : LocalGate.sha256(grant.hash + "\n" + p.clientId).substring(0, 32)));
        } catch (LocalHttp.Bad e) {
            // Bad is rethrown so handle answers with its own status, where catching it as an
            // IOException would make it a down PC.
            throw e;
        } catch (IOException e) {
            return trouble(f.hub, e);
        }
        // The transcript appears in the answer only when there was a voice note; q quotes it as a
        // JSON string.
        return new LocalHttp.Res(200, "{\"ok\":true" + (s.transcript == null ? ""
            : ",\"transcript\":" + LocalHttp.q(s.transcript)) + "}");
    }

    /** Moves an uploaded attachment into the kept files as {@code <ms>-[n-]<name>}. */
    private static void keep(LocalFiles.Att a) {
        File dir = kept();
        dir.mkdirs();
        long ms = System.currentTimeMillis();
        File to = new File(dir, ms + "-" + a.name);
        // If the name is taken, a counter is inserted: two "a.png" at ms 1000 become "1000-a.png"
        // and "1000-1-a.png".
        for (int n = 1; to.exists(); n++) to = new File(dir, ms + "-" + n + "-" + a.name);
        a.file.renameTo(to);
    }

    // ---- Files --------------------------------------------------------------

    private static LocalHttp.Res file(LocalGate.Route r, LocalHttp.Req req, OutputStream out) throws Exception {
        // k[0] begins with the kind character, and k[1] holds the kept name or the hub URL; null
        // means the id did not open for this chat and file.
        String[] k = LocalFiles.open(key, r.arg, r.file);
        // A local id must also name a file in the kept-name format, or it is answered as unknown.
        if (k == null || k[0].charAt(0) == LocalFiles.LOCAL && !LocalFiles.keptName(k[1]))
            return LocalHttp.error(404, "unknown_file", "No such file");
        char kind = k[0].charAt(0);
        boolean thumb = "1".equals(req.param("thumb"));
        String name = kind == LocalFiles.LOCAL ? LocalFiles.shownName(k[1]) : LocalFiles.baseName(where(k[1]));
        String mime = LocalFiles.mimeOf(name);
        // Thumbnails exist only for hub images, and for kept files whose mime type is an image.
        if (thumb && !(kind == LocalFiles.IMAGE || kind == LocalFiles.LOCAL && mime.startsWith("image/")))
            return LocalHttp.error(400, "no_thumb", "Only images have thumbnails");
        // The CORS headers are taken from a throwaway Res, because stream and jpeg write the head
        // themselves.
        Map<String, String> extras = LocalGate.cors(new LocalHttp.Res(200, null), r.origin).headers;
        if (kind == LocalFiles.LOCAL) {
            File f = new File(kept(), k[1]);
            if (!f.isFile()) return LocalHttp.error(404, "unknown_file", "That file is gone");
            try (InputStream in = new FileInputStream(f)) {
                return thumb ? jpeg(in, out, extras) : stream(in, f.length(), name, mime, out, extras);
            }
        }
        LocalHttp.Res[] miss = new LocalHttp.Res[1];
        // Remote files are fetched from whichever PC has the chat now.
        Found f = resolve(Ui.app, r.arg, miss);
        if (f == null) return miss[0];
        Net.Http h = null;
        try {
            try {
                // Images go through imageUrl, which also picks the thumbnail form; other kinds use
                // the stored URL as it is.
                h = f.hub.openOn(f.via, "GET", kind == LocalFiles.IMAGE ? LocalFiles.imageUrl(k[1], thumb) : k[1], 30_000);
                int code = h.code();
                // A 404 from the PC becomes unknown_file, and other codes of 400 or more go
                // through Hub.error.
                if (code == 404) return LocalHttp.error(404, "unknown_file", "That file is gone from the PC");
                if (code >= 400) throw Hub.error(h, code);
            } catch (IOException e) {
                return trouble(f.hub, e);
            }
            return thumb ? jpeg(h.in(), out, extras) : stream(h.in(), h.length(), name, mime, out, extras);
        } finally {
            // The hub connection is closed on every path once the body has been relayed.
            if (h != null) h.close();
        }
    }

    private static LocalHttp.Res stream(InputStream in, long length, String name, String mime,
                                        OutputStream out, Map<String, String> extras) throws IOException {
        String type = LocalFiles.servedType(mime);
        // Pictures and videos show in place; anything else is a download.
        if (!type.startsWith("image/") && !type.startsWith("video/"))
            extras.put("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
        LocalHttp.head(out, 200, type, length, extras);
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        out.flush();
        // sent(200) tells handle that the answer has already been written.
        return LocalHttp.sent(200);
    }

    /** An image made small (at most 512 px on its longer side) as a JPEG. */
    private static LocalHttp.Res jpeg(InputStream in, OutputStream out, Map<String, String> extras) throws IOException {
        Bitmap b = BitmapFactory.decodeStream(in);
        if (b == null) return LocalHttp.error(400, "no_thumb", "Harbor can't read that image");
        // The longer side is scaled to 512, and smaller images are never enlarged: 2048×1024
        // scales by 0.25 to 512×256, while 300×200 stays as it is.
        float scale = Math.min(1f, 512f / Math.max(b.getWidth(), b.getHeight()));
        if (scale < 1) b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
            Math.max(1, Math.round(b.getHeight() * scale)), true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // The JPEG is encoded into memory first, so Content-Length is the exact size.
        LocalHttp.head(out, 200, "image/jpeg", jpeg.size(), extras);
        jpeg.writeTo(out);
        out.flush();
        return LocalHttp.sent(200);
    }
}
