package dev.harbor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paired hub: where its PC and its sibling PCs are reached, the saved
 * directory of hubs, and the authorised JSON calls made to them.
 */
final class Hub {

    /**
     * This is the Keystore alias. Under another alias the existing sealed directory can't be
     * opened, and load() then starts from "[]".
     */
    private static final String KEY = "harbor-hubs";
    private static String plain;
    private static final Map<String, Route> routes = new HashMap<>();

    /** When each hub's /v1/hubs directory was last read. */
    private static final Map<String, Long> askedHubs = new HashMap<>();
    /** The last answer from each hub, kept in memory; written to storage when
     *  the one before it is missing or over a minute old. */
    private static final Map<String, Long> answeredAt = new HashMap<>();
    /** Bumped on every store(): an instance reloads its endpoints when it changes. */
    private static int generation;

    /** The last /v1/state read of each hub, by hub id. */
    static final Map<String, JSONObject> states = new HashMap<>();
    /** A sibling PC reachable through this hub. */
    static final class Ep {
        String pid, name, host, ip, token, fp = "";
        int port;
        final List<String> addrs = new ArrayList<>();
        Ep(String pid, String name, String host, String ip, int port, String token) {
            this.pid = pid; this.name = name; this.host = host; this.ip = ip;
            this.port = port; this.token = token;
        }
        /**
         * Falls back name, then host, then ip, which may itself be empty.
         */
        String label() { return name != null && !name.isEmpty() ? name : host != null && !host.isEmpty() ? host : ip; }
    }

    String pid = "", pcName = "", fp = "";
    final List<String> addrs = new ArrayList<>();
    String ip;

    final String id;
    String name, host, token;
    int port;
    /** The sibling PCs learned from this hub's mesh. */
    final List<Ep> eps = new ArrayList<>();
    /**
     * Starting at -1 while generation starts at 0 makes the first sync() always reload.
     */
    private int seen = -1;
    private void sync() {
        if (seen == generation || Ui.app == null) return;
        Hub in = get(Ui.app, id);
        // seen is set before the null check, so a hub missing from the directory isn't looked up
        // again until the next store() bumps generation.
        seen = generation;
        if (in == null) return;
        // The list is replaced under its own lock, the one endpoints() reads under.
        synchronized (eps) { eps.clear(); eps.addAll(in.eps); }
        if (!in.pid.isEmpty()) pid = in.pid;
    }
    /** The route state of this hub, created from the saved pick on first use.
     *  An empty route means this hub's own PC. */
    private Route route() {
        synchronized (routes) {
            Route r = routes.get(id);
            // The route map is static and keyed by hub id, so every Hub object built for the same
            // id shares one Route. This matters because all() builds new objects on every read.
            // The saved pick under "via-<id>" only seeds the route the first time.
            if (r == null) routes.put(id, r = new Route(
                Ui.app == null ? "" : prefs(Ui.app).getString("via-" + id, ""),
                System.currentTimeMillis()));
            return r;
        }
    }
    /** Tell the route that a request through `pid` failed; a server answer is not a failure of the route. */
    void failed(String pid, Throwable e) {
        // An ApiError means the PC answered, so the route worked.
        if (e instanceof ApiError) return;
        // A null pid is charged to the currently picked route.
        route().failed(pid == null ? via() : pid, "harbor".equals(down(e)),
            System.currentTimeMillis());
    }
    private void good(String pid) { answered(id); }
    private static void answered(String id) {
        long n = System.currentTimeMillis();
        synchronized (answeredAt) { answeredAt.put(id, n); }
        // Written once a minute has passed since the time stored, so answers every 30 s are
        // stored every minute, and the stored time trails memory by at most a minute.
        if (Ui.app != null && n - prefs(Ui.app).getLong("seen-" + id, 0) > 60_000L) prefs(Ui.app).edit().putLong("seen-" + id, n).apply();
    }
    /** When this hub last answered: from memory, else from storage, else 0. */
    long lastAnswer() {
        synchronized (answeredAt) { Long n = answeredAt.get(id); if (n != null) return n; }
        return Ui.app == null ? 0 : prefs(Ui.app).getLong("seen-" + id, 0);
    }
    /** "harbor" when the connection was refused (the PC is up but Harbor isn't
     *  listening), "pc" when the PC can't be reached at all, null otherwise. */
    static String down(Throwable e) {
        // The cause chain is walked, so a wrapped connect failure is still classified.
        for (; e != null; e = e.getCause()) {
            // These already carry a message for the user, so they are classified as neither.
            if (e instanceof ApiError || e instanceof Net.Refused || e instanceof Net.WrongKey) return null;
            String m = String.valueOf(e.getMessage());
            // The refusal test comes before the general ConnectException test; in the other order
            // every refusal would read as "pc".
            if (e instanceof ConnectException && (m.contains("ECONNREFUSED") || m.toLowerCase(Locale.ROOT).contains("refused"))) return "harbor";
            // A timeout counts only when its message mentions connect; a read timeout means the PC
            // was reached.
            if (e instanceof ConnectException || e instanceof NoRouteToHostException
                || e instanceof UnknownHostException
                || e instanceof SocketTimeoutException && m.contains("connect")) return "pc";
        }
        return null;
    }
    /** A message naming the PC and whether Harbor or the PC itself is down,
     *  with when it last answered. */
    String whyDown(Throwable e) {
        String kind = down(e);
        if (kind == null) return why(e);
        long last = lastAnswer();
        String seen = last > 0 ? " Last answered " + (Ui.ago(last).equals("now")
            ? "just now." : Ui.ago(last) + " ago.") : "";
        String pc = labelOn(via());
        if ("harbor".equals(kind)) return "Harbor isn't running on " + pc + ". Start it there (it can keep running in the background)." + seen;
        return pc + " is offline or out of reach." + seen;
    }
    /** The same diagnosis, short; null when it is neither. */
    private String downNote(String pid, Throwable e) {
        String pc = labelOn(pid), kind = down(e);
        return "harbor".equals(kind) ? "Harbor isn't running on " + pc
            : "pc".equals(kind) ? pc + " is offline" : null;
    }
    /** Heading for the same diagnosis. */
    String downTitle(Throwable e) {
        String kind = down(e), pc = labelOn(via());
        return "harbor".equals(kind) ? "Harbor isn't running on " + pc
            : "pc".equals(kind) ? pc + " is offline" : "Can't reach " + pc;
    }
    String label() {
        return name != null && !name.isEmpty() ? name : host;
    }
    /** The picked PC; a pick that is no longer a known endpoint is dropped,
     *  in memory and on disk. */
    String via() {
        Route r = route();
        String v = r.current();
        // The pick is cleared in the Route and in storage together, so the next start doesn't
        // restore it.
        if (!v.isEmpty() && ep(v) == null) { r.reset(""); saveVia(""); v = ""; }
        return v;
    }
    /** The picked sibling's name, or empty for this hub's own PC. */
    String viaName() { Ep e = ep(via()); return e == null ? "" : e.label(); }
    /** The sibling with this pid, or null for this hub's own PC. */
    Ep ep(String pid) {
        if (pid == null || pid.isEmpty()) return null;
        for (Ep e : eps) if (pid.equals(e.pid)) return e;
        return null;
    }
    private void saveVia(String pid) {
        if (Ui.app != null) prefs(Ui.app).edit().putString("via-" + id, pid).apply();
    }
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("hubs", Context.MODE_PRIVATE);
    }

    /** The Android Keystore AES key the directory is sealed with, created on first use. */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(KEY)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
            return kg.generateKey();
        }
        return (SecretKey) ks.getKey(KEY, null);
    }
    /** IV followed by the AES-GCM ciphertext, base64; null on any failure. */
    static String seal(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV(), ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }
    /** The plaintext of a sealed blob, or null when it can't be opened. */
    static String unseal(String blob) {
        try {
            byte[] all = Base64.decode(blob, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read as the IV that seal() puts in front; the tag is 128
            // bits.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }
    /** The decrypted directory, cached after the first read. */
    private static synchronized String load(Context c) {
        if (plain != null) return plain;
        // The test rig supplies its own directory.
        if (Rig.on()) return plain = Rig.hubs();
        SharedPreferences p = prefs(c);
        String box = p.getString("hubs.enc", null);
        String old = p.getString("hubs", null);
        if (box != null) {
            try {
                byte[] all = Base64.decode(box, Base64.NO_WRAP);
                Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
                ci.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
                // The layout matches store(): the first 12 bytes are the IV, and the rest is
                // ciphertext with a 128-bit tag.
                plain = new String(ci.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
            } catch (Exception e) { plain = "[]"; }   // unreadable: start from an empty directory
        } else if (old != null) {
            // A plaintext directory: seal it now.
            plain = old;
            // store() removes the plaintext "hubs" entry only when sealing succeeds; otherwise the
            // directory stays in plain form.
            store(c, old);
        } else plain = "[]";
        return plain;
    }
    /** Cache, then save: sealed when the key works, plain otherwise; the other copy is removed. */
    private static synchronized void store(Context c, String s) {
        plain = s;
        // Every Hub object compares this against its own seen value in sync() and reloads its
        // siblings on next use.
        generation++;
        SharedPreferences.Editor e = prefs(c).edit();
        try {
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            // The cipher is given no IV, so it picks a fresh one on each init; getIV() reads it
            // back so it can be stored in front of the ciphertext.
            ci.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = ci.getIV(), ct = ci.doFinal(s.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            // apply() writes in the background; readers in this process go through the plain cache
            // set above, not through storage.
            e.putString("hubs.enc", Base64.encodeToString(all, Base64.NO_WRAP)).remove("hubs");
        } catch (Exception ex) { e.putString("hubs", s).remove("hubs.enc"); }
        e.apply();
    }
    static List<Hub> all(Context c) {
        List<Hub> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(load(c));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // id, host, port and token are required. A record missing one throws, and the
                // catch below is outside the loop, so that record and every later one are dropped
                // while the earlier ones are kept.
                Hub h = new Hub(o.getString("id"), o.optString("name"),
                    o.getString("host"), o.getInt("port"), o.getString("token"));
                h.ip = o.optString("ip", null);
                h.pid = o.optString("pid", "");
                h.fp = o.optString("fp", "");
                h.pcName = o.optString("pc_name", "");
                strings(o.optJSONArray("addrs"), h.addrs);
                JSONArray ea = o.optJSONArray("eps");
                if (ea != null) for (int j = 0; j < ea.length(); j++) {
                    JSONObject e = ea.getJSONObject(j);
                    Ep ep = new Ep(e.getString("pid"), e.optString("name"), e.optString("host"),
                        e.optString("ip"), e.getInt("port"), e.getString("token"));
                    ep.fp = e.optString("fp", "");
                    strings(e.optJSONArray("addrs"), ep.addrs);
                    h.eps.add(ep);
                }
                out.add(h);
            }
        } catch (JSONException ignored) {}
        return out;
    }
    private static void strings(JSONArray a, List<String> into) {
        if (a != null) for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            // Blanks and repeats are dropped, and first-seen order is kept.
            if (!s.isEmpty() && !into.contains(s)) into.add(s);
        }
    }
    static Hub get(Context c, String id) {
        for (Hub h : all(c)) if (h.id.equals(id)) return h;
        return null;
    }
    static void save(Context c, List<Hub> hubs) {
        JSONArray a = new JSONArray();
        try {
            for (Hub h : hubs) {
                JSONArray ea = new JSONArray();
                // A null field is dropped by put and reads back as "" (or null for the hub's ip).
                for (Ep e : h.eps) ea.put(new JSONObject().put("pid", e.pid)
                    .put("name", e.name).put("host", e.host).put("ip", e.ip)
                    .put("port", e.port).put("token", e.token).put("fp", e.fp)
                    .put("addrs", new JSONArray(e.addrs)));
                a.put(new JSONObject()
                    .put("id", h.id).put("name", h.name).put("host", h.host)
                    .put("port", h.port).put("token", h.token).put("ip", h.ip).put("pid", h.pid)
                    .put("pc_name", h.pcName).put("fp", h.fp).put("addrs", new JSONArray(h.addrs))
                    .put("eps", ea));
            }
        } catch (JSONException ignored) {}
        store(c, a.toString());
    }
    /** Replace the saved hub that has the same id. */
    static void put(Context c, Hub h) {
        List<Hub> all = all(c);
        // A hub whose id isn't saved is not added.
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(h.id)) all.set(i, h);
        save(c, all);
    }
    /** Forget the hub: its record, its live state, the last-used mark, its
     *  chats and its newchat preferences. */
    static void remove(Context c, String id) {
        List<Hub> all = all(c);
        all.removeIf(h -> h.id.equals(id));
        save(c, all);
        states.remove(id);
        // "last" is cleared only when it pointed at this hub.
        if (id.equals(last(c))) prefs(c).edit().remove("last").apply();
        Chat.forget(c, id, null);
        c.deleteSharedPreferences("newchat-" + id);
    }
    static void setLast(Context c, String id) { prefs(c).edit().putString("last", id).apply(); }
    static String last(Context c) { return prefs(c).getString("last", null); }

    Hub(String id, String name, String host, int port, String token) {
        this.id = id; this.name = name; this.host = host; this.port = port; this.token = token;
    }

    static final int TIMEOUT = 25000;
    static final int POLL_TIMEOUT = 40000;
    /** Largest reply accepted, by Content-Length and as read. */
    static final int MAX_REPLY = 16 * 1024 * 1024;
    /** Attempts for a chat send. */
    static final int SEND_TRIES = 3;
    private static final String TOO_BIG = "The PC's answer is too big for the phone.";

    /** Open an authorised request to path on the picked route. The caller
     *  reads the body and closes the Http. */
    Net.Http open(String method, String path, int connectTimeout) throws IOException {
        return open(method, path, connectTimeout, true);
    }
    /** Every address that might answer for a route, in the order tried: the
     *  last one that connected, the saved addresses, the host name, the IP,
     *  without blanks or repeats. */
    private List<String> candidates(String via, Ep ep) {
        List<String> list = new ArrayList<>();
        String good;
        synchronized (goodAddr) { good = goodAddr.get(id + "/" + via); }
        List<String> src = new ArrayList<>();
        src.add(good);
        src.addAll(ep == null ? addrs : ep.addrs);
        src.add(ep == null ? host : ep.host);
        src.add(ep == null ? ip : ep.ip);
        // The literal "null" is skipped as well, because optString can return it for a JSON null
        // stored in an address field.
        for (String s : src) if (s != null && !s.isEmpty() && !"null".equals(s) && !list.contains(s)) list.add(s);
        return list;
    }
    /** Head start each candidate address gets before the next one is tried. */
    private static final long STAGGER = 700;
    private Net.Http connect(String via, String method, String path, int connectTimeout, int first) throws IOException {
        return connect(via, method, path, connectTimeout, first, first);
    }
    /** Reach `via` ("" = this hub's own PC) by racing its candidate addresses:
     *  the first gets the `first` timeout, the others `other`. The address that
     *  wins is remembered for next time. */
    private Net.Http connect(String via, String method, String path, int connectTimeout, int first, int other) throws IOException {
        Ep ep = ep(via);
        String fp = ep == null ? this.fp : ep.fp;
        int port = ep == null ? this.port : ep.port;
        // The test rig may connect without a fingerprint.
        if ((fp == null || fp.isEmpty()) && !Rig.on())
            throw new IOException("This PC has no key in your workspace's directory.");
        List<String> got = candidates(via, ep);
        boolean[] v6 = {false};
        Object[] r;
        try {
        r = Race.first(got.size(), STAGGER, Ui.pool, i -> {
            String a = got.get(i);
            Object[] hp = Addr.hostPort(a, port);
            try {
                return new Object[]{
                    Net.open((String) hp[0], (int) hp[1], fp, method, path, connectTimeout, i == 0 ? first : other), a};
            } catch (Net.Refused | Net.WrongKey e) {
                throw e;
            } catch (IOException e) {
                String m = String.valueOf(e.getMessage());
                // An IPv6 address with no route: the network may have no IPv6.
                if (((String) hp[0]).contains(":") && (m.contains("ENETUNREACH") || m.contains("unreachable"))) {
                    // The flag is written from the racing tasks, hence the shared array and the
                    // lock.
                    synchronized (v6) { v6[0] = true; }
                }
                throw e;
            }
        }, opened -> ((Net.Http) opened[0]).close());
        } catch (Race.Lost e) {
            // A refusal wins over the other errors; otherwise the last one is thrown.
            IOException last = e.errors.isEmpty() ? new IOException("no address")
                : e.errors.get(e.errors.size() - 1);
            for (IOException x : e.errors) if (x instanceof Net.Refused) throw x;
            synchronized (v6) {
                // A key mismatch is reported as itself rather than as an IPv6 problem.
                if (v6[0] && !(last instanceof Net.WrongKey)) throw new NoV6(last);
            }
            throw last;
        }
        // The winning address is stored under "<id>/<via>", with "" giving "<id>/", and
        // candidates() puts it first next time.
        synchronized (goodAddr) { goodAddr.put(id + "/" + via, (String) r[1]); }
        return (Net.Http) r[0];
    }
    /** A failure where an IPv6 address had no route; carries the real error as its cause. */
    @SuppressWarnings("serial")
    private static final class NoV6 extends IOException {
        /**
         * The message is copied from the cause so why() and logs read the same.
         */
        NoV6(IOException because) { super(because.getMessage(), because); }
    }
    /** The address that last connected, keyed by hub id and route. */
    private static final Map<String, String> goodAddr = new HashMap<>();
    /** Writes in flight: non-GET requests and uploads. */
    static final AtomicInteger writes = new AtomicInteger();

    /** With authed false the sign-in headers are left out. */
    Net.Http open(String method, String path, int connectTimeout, boolean authed) throws IOException {
        return open(method, path, connectTimeout, authed, false);
    }
    /** Try the routes in the order the Route gives and return the first one
     *  that connects; `fresh` is passed on to Route.order. */
    Net.Http open(String method, String path, int connectTimeout, boolean authed, boolean fresh) throws IOException {
        sync();
        Route r = route();
        // home is taken before probeHome() and the connects, which can change the route.
        String home = via();   // snapshot, before a connect can change it
        probeHome(r);
        List<String> order = endpoints();
        // This hub's own pid is reached as "" unless it is the picked route.
        order.removeIf(p -> !p.isEmpty() && p.equals(pid) && !p.equals(home));
        order = r.order(order, fresh, System.currentTimeMillis());
        IOException last = null;
        boolean reconnect = false;
        for (String via : order) {
            // More than one route or address: short waits; the picked route gets at least 6s first.
            int other = order.size() > 1 || candidates(via, ep(via)).size() > 1 ? 3000 : 8000,
                wait = via.equals(home) ? Math.max(other, 6000) : other;
            try {
                Net.Http http = connect(via, method, path, connectTimeout, wait, other);
                // X-Harbor-Ids is only sent with the sign-in headers.
                if (authed) { authorize(http); http.header("X-Harbor-Ids", "global"); }
                http.header("Accept", "application/json");
                http.pc = via;
                if (via.equals(home)) movedWhy = null;
                // The pick is saved only when reached() reports that it changed.
                if (r.reached(via, System.currentTimeMillis())) saveVia(via);
                return http;
            } catch (NoV6 e) {
                last = (IOException) e.getCause();
                reconnect = true;
                // An IPv6 no-route failure is charged as not refused and records no note for the
                // picked PC.
                r.failed(via, false, System.currentTimeMillis()); continue;
            } catch (IOException e) { last = e; }
            r.failed(via, "harbor".equals(down(last)), System.currentTimeMillis());
            if (via.equals(home)) movedWhy = downNote(via, last);
        }
        // The IPv6 message is used only when some route failed that way and the final error is not
        // an answer, a refusal or a key mismatch.
        if (reconnect && !(last instanceof ApiError || last instanceof Net.WrongKey || last instanceof Net.Refused))
            throw new Net.Refused("Can't reach the PC. This phone's network has no IPv6, so away from home your PCs can only be reached on your home Wi-Fi (or a network with IPv6).");
        // last is null only when there were no routes to try.
        throw last == null ? new IOException("no address") : last;
    }
    /** When the route asks for it, check this hub's own PC in the background;
     *  if the route then returns home, the saved pick is cleared. */
    private void probeHome(Route r) {
        if (!r.probeDue(System.currentTimeMillis())) return;
        Ui.pool.execute(() -> {
            boolean up = false;
            try {
                Net.Http h = connect("", "GET", "/v1/app", 10000, 6000, 3000);
                boolean ok;
                // Any HTTP status, an error code included, counts as the PC being up.
                try { authorize(h); h.header("Accept", "application/json"); ok = h.code() > 0; }
                finally { h.close(); }
                up = ok;
            } catch (IOException ignored) {}
            // The route decides whether the probe result returns it home; only then is the saved
            // pick cleared.
            if (r.probed(up, System.currentTimeMillis()))
                saveVia("");
        });
    }
    /** Why the picked PC was last passed over; cleared once it connects again. */
    volatile String movedWhy;
    private void authorize(Net.Http http) {
        // With no app, the bearer token is empty.
        http.header("Authorization", "Bearer " + (Ui.app == null ? "" : Account.token(Ui.app)));
        http.header("X-Harbor-Device", deviceName());
        http.header("X-Harbor-App", String.valueOf(appCode()));
        http.header("X-Harbor-Platform", platform());
    }
    private static String platform;
    /** Maker, model, Android release, SDK level and ABIs, on one line since it
     *  goes in an HTTP header. */
    static String platform() {
        if( Hub.platform == null ) {
            // The maker's first letter is upper-cased; with an empty maker, trim() drops the
            // leading space.
            Hub.platform = (
                ( Build.MANUFACTURER != null && !Build.MANUFACTURER.isEmpty() ? Build.MANUFACTURER.substring( 0, 1 ).toUpperCase() + Build.MANUFACTURER.substring( 1 ) : "" )
                + " " + Build.MODEL
            ).trim()
            + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
            + ", ABIs " + String.join( ", ", Build.SUPPORTED_ABIS );
        }
        return platform.replaceAll( "[\\r\\n]", " " );
    }
    /** Open an authorised request to one PC of this hub: "" is the hub's own
     *  PC, anything else must be a known sibling. */
    Net.Http openOn(String via, String method, String path, int connectTimeout) throws IOException {
        sync();
        Ep ep = ep(via);
        if (!via.isEmpty() && ep == null) throw new IOException("no such PC");
        Net.Http http;
        try {
            // Every address gets 3000ms here. A NoV6 is unwrapped to the error it carries, so
            // callers of openOn never get the IPv6 message.
            http = connect(via, method, path, connectTimeout, 3000);
        } catch (NoV6 e) { throw (IOException) e.getCause(); }
        authorize(http);
        http.header("Accept", "application/json");
        return http;
    }
    JSONObject callOn(String via, String method, String path, JSONObject body) throws IOException {
        boolean w = !"GET".equals(method);
        if (w) writes.incrementAndGet();
        try { return callOn2(via, method, path, body); }
        finally { if (w) writes.decrementAndGet(); }
    }
    private JSONObject callOn2(String via, String method, String path, JSONObject body) throws IOException {
        Net.Http http = openOn(via, method, path, TIMEOUT);
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                http.header("Content-Type", "application/json");
                try (OutputStream os = http.body(bytes.length)) { os.write(bytes); }
            }
            return reply(http);
        } finally {
            http.close();
        }
    }

    static long appCode() { return Ui.app == null ? 0 : Settings.myCode(Ui.app); }
    /** The device name from the system settings, or the model when there is
     *  none; line breaks are removed since it goes in an HTTP header. */
    static String deviceName() {
        String n = null;
        try { n = android.provider.Settings.Global.getString(Ui.app.getContentResolver(),
            "device_name"); } catch (Exception ignored) {}
        // With no app, or no name set, the model is used.
        return (n == null || n.trim().isEmpty() ? Build.MODEL : n)
            .replaceAll("[\\r\\n]", " ").trim();
    }
    /** Write this hub back over its record in a fresh read of the directory. */
    private void persist() {
        if (Ui.app == null) return;
        // This is the same monitor as the static synchronized load() and store(), so the read,
        // replace and save can't interleave with another write of the directory.
        synchronized (Hub.class) {
            List<Hub> a = all(Ui.app);
            for (int i = 0; i < a.size(); i++) if (a.get(i).id.equals(id)) a.set(i, this);
            save(Ui.app, a);
        }
    }

    void alive() throws IOException { alive(0); }
    /** POST /v1/alive on the picked route, then on every other endpoint until
     *  one answers. waitMs is passed to the PC as wait_ms. */
    void alive(int waitMs) throws IOException {
        sync();
        List<String> roads = new ArrayList<>();
        roads.add(via());
        // The picked route goes first, then the other routes, without repeats.
        for (String p : endpoints()) if (!roads.contains(p)) roads.add(p);
        IOException last = null;
        for (String p : roads) {
            try {
                // The timeout grows with wait_ms: 0 gives 15000 and 25000 gives 40000.
                Net.Http h = connect(p, "POST", "/v1/alive", waitMs + 15000, 5000);
                authorize(h);
                // send() closes h in every case.
                JSONObject got = send(h, new JSONObject().put("since", Ui.app == null ? 0L : Notes.since(Ui.app, this, p)).put("wait_ms", waitMs));
                if (Ui.app != null) Notes.take(Ui.app, this, p, got);
                return;
            } catch (IOException e) {
                last = e;
                // A refused sign-in ends the walk.
                if (e instanceof ApiError && ((ApiError) e).signin) break;
            } catch (JSONException e) {
                last = new IOException(e);
            }
        }
        if (last != null) throw last;
    }

    private static JSONObject send(Net.Http h, JSONObject body) throws IOException {
        try {
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            h.header("Content-Type", "application/json");
            try (OutputStream o = h.body(b.length)) { o.write(b); }
            return reply(h);
        } finally { h.close(); }
    }

    /** The routes of this hub: "" for its own PC, then every sibling's pid. */
    List<String> endpoints() {
        sync();
        List<String> pids = new ArrayList<>();
        pids.add("");
        synchronized (eps) {
            // The list is built under the same lock sync() uses, so a sibling list being replaced
            // is never read half done.
            for (Ep e : eps) pids.add(e.pid);
            return pids;
        }
    }
    /** The name of the PC behind a route. */
    String labelOn(String via) {
        Ep ep = ep(via);
        // A sibling's label, else this PC's name, else the hub's label.
        return ep != null ? ep.label() : pcName != null && !pcName.isEmpty() ? pcName : label();
    }

    /** Fold what a state reply says about this hub and its mesh into the saved
     *  record: its own addresses, its PC id, and the sibling PCs from /v1/hubs. */
    void learn(JSONObject s) {
        if (s == null) return;
        // This hub's own addresses, taken only under its own fingerprint.
        if (via().isEmpty() && !fp.isEmpty()
                && fp.equals(Addr.fp(s.optString("hub_fp")))) {
            List<String> mine = new ArrayList<>();
            strings(s.optJSONArray("hub_addrs"), mine);
            if (!mine.isEmpty() && !mine.equals(addrs)) {
                addrs.clear();
                addrs.addAll(mine);
                persist();
            }
        }
        if (!s.optBoolean("mesh")) return;
        String home = s.optString("hub_id", "");
        // The PC id is learned once, and only from the hub's own PC.
        if (via().isEmpty() && pid.isEmpty() && !home.isEmpty()) { pid = home; persist(); }
        // An online sibling not yet known shortens the wait before the directory is read again.
        JSONArray on = s.optJSONArray("hubs");
        boolean grew = false;
        if (on != null) for (int i = 0; i < on.length(); i++) {
            JSONObject v = on.optJSONObject(i);
            String p = v == null ? "" : v.optString("id");
            // Entries that are offline, have no object, or are this hub's own pid never count as
            // growth.
            if (v == null || !v.optBoolean("online") || p.equals(pid)) continue;
            if (ep(p) == null) { grew = true; break; }
        }
        // The directory is read at most every 30s when it grew, else every 10 minutes.
        long n = System.currentTimeMillis();
        synchronized (askedHubs) {
            Long prev = askedHubs.get(id);
            // For example, a read 20s ago is skipped when the directory grew (20000 < 30000). A
            // read 5 minutes ago is skipped when it did not grow (300000 < 600000).
            if (prev != null && n - prev < (grew ? 30_000 : 600_000)) return;
            // The time is marked before the fetch, so a failed read of /v1/hubs still waits the
            // full 30s or 10 minutes before the next try.
            askedHubs.put(id, n);
        }
        try {
            JSONArray hubs = get("/v1/hubs").optJSONArray("hubs");
            if (hubs == null) return;
            boolean changed = false;
            for (int i = 0; i < hubs.length(); i++) {
                JSONObject h = hubs.getJSONObject(i);
                String p = h.optString("id");
                // A PC that takes no phones is dropped.
                if (!h.optBoolean("phones", true)) { changed |= eps.removeIf(x -> x.pid.equals(p)); continue; }
                // Only entries with a fingerprint are taken; this hub's own PC is skipped.
                String fingerprint = Addr.fp(h.optString("fp"));
                // Entries for which Addr.fp gives null, entries with no id, and entries for this
                // hub's own PC (by fingerprint or pid) are skipped.
                if (fingerprint == null || p.isEmpty() || fingerprint.equals(fp) || p.equals(pid)) continue;
                List<String> na = new ArrayList<>();
                strings(h.optJSONArray("addrs"), na);
                Ep e = ep(p);
                if (e == null) {
                    // A sibling learned from the directory has an empty token, and port 0 when
                    // none is given.
                    e = new Ep(p, h.optString("name"), h.optString("host"), h.optString("ip"), h.optInt("port"), "");
                    e.fp = fingerprint;
                    e.addrs.addAll(na);
                    eps.add(e);
                    changed = true;
                } else if (fingerprint.equals(e.fp) && !na.equals(e.addrs) && !na.isEmpty()) {
                    // A known sibling under the same fingerprint: take its new addresses and port.
                    e.addrs.clear();
                    e.addrs.addAll(na);
                    // The port only changes together with new, non-empty addresses.
                    e.port = h.optInt("port", e.port);
                    changed = true;
                }
            }
            if (changed) persist();
        } catch (Exception ignored) {}
    }

    /** A readable message for a failure; server answers pass through as they are. */
    static String why(Throwable e) {
        if (e instanceof ApiError || e instanceof Net.Refused || e instanceof Net.WrongKey) return e.getMessage();
        if (e instanceof UnknownHostException) return "Can't find the PC on this network.";
        if (e instanceof ConnectException || e instanceof NoRouteToHostException)
            return "The PC isn't answering. Is Harbor open there, and this phone on the same network?";
        if (e instanceof SSLException) return "Couldn't set up the encrypted connection to the PC: " + e.getMessage();
        if (e instanceof SocketTimeoutException) return "The PC took too long to answer.";
        if (e instanceof FileNotFoundException) return "Not found";
        String m = e.getMessage();
        if (e instanceof SocketException || e instanceof EOFException
                || e instanceof ProtocolException
                || m != null && m.contains("unexpected end of stream"))
            return "Lost the connection to the PC. Retrying…";
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    /** An error answer from the PC, with its HTTP code. */
    static class ApiError extends IOException {
        boolean signin; final int code;
        ApiError(int code, String m) { super(m); this.code = code; }
    }

    JSONObject get(String path) throws IOException { return call("GET", path, null, TIMEOUT); }

    JSONObject call(String method, String path, JSONObject body) throws IOException { return call(method, path, body, TIMEOUT); }
    /** One call; a GET that fails on the transport is tried once more after 300ms. */
    JSONObject call(String method, String path, JSONObject body, int connectTimeout) throws IOException {
        // An answer from the PC is not retried. A write is not repeated either, since it may
        // already have reached the PC.
        try { return call1(method, path, body, connectTimeout); }
        catch (ApiError e) { throw e; }
        catch (IOException e) {
            if (!"GET".equals(method)) throw e;
            // If interrupted, the first error is thrown without a second try.
            try { Thread.sleep(300); } catch (InterruptedException x) { throw e; }
            return call1(method, path, body, connectTimeout);
        }
    }

    /** Send to a chat, retrying transport failures with a growing pause; an
     *  answer from the PC is not retried. */
    JSONObject send(String chat, JSONObject body) throws IOException {
        IOException last = null;
        for (int i = 0; i < SEND_TRIES; i++) {
            // With SEND_TRIES = 3, the pauses are 400ms before the second try and 800ms before the
            // third.
            if (i > 0) try { Thread.sleep((long) i * 400); } catch (InterruptedException e) { break; }
            try {
                // call1 is used directly, so the GET retry in call() does not stack on these
                // tries.
                return call1("POST", "/v1/chats/" + chat + "/send", body, 15000);
            } catch (ApiError e) { throw e; }
            catch (IOException e) { last = e; }
        }
        throw last == null ? new IOException("not sent") : last;
    }

    private JSONObject call1(String method, String path, JSONObject body, int connectTimeout) throws IOException {
        boolean w = !"GET".equals(method);
        if (w) writes.incrementAndGet();
        try { return call2(method, path, body, connectTimeout); }
        finally { if (w) writes.decrementAndGet(); }
    }
    private JSONObject call2(String method, String path, JSONObject body, int connectTimeout) throws IOException {
        Net.Http http = open(method, path, connectTimeout);
        String pc = http.pc;
        JSONObject out;
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                http.header("Content-Type", "application/json");
                // body() is given the exact length, so the UTF-8 bytes are counted, not
                // characters.
                try (OutputStream os = http.body(bytes.length)) { os.write(bytes); }
            }
            out = reply(http);
            // This hub's last-answer time is updated; the route itself is not named.
            good(pc);
        } catch (IOException e) {
            // The failure is charged to the route that actually answered (http.pc), not to the
            // current pick.
            failed(pc, e);
            throw e;
        } finally {
            http.close();
        }
        return out;
    }

    /** Speech to text on the PC: WAV audio in, the PC's JSON answer out. */
    JSONObject transcribe(byte[] wav, String lang, boolean commands, int connectTimeout) throws IOException {
        // A null language is sent as an empty one.
        Net.Http http = open("POST", "/v1/transcribe?lang=" + URLEncoder.encode(lang == null ? "" : lang, "UTF-8")
            + (commands ? "&cleanup=0&commands=1" : ""), connectTimeout);
        try {
            http.header("Content-Type", "audio/wav");
            try (OutputStream os = http.body(wav.length)) { os.write(wav); }
            return reply(http);
        } finally {
            http.close();
        }
    }

    /** Stream `size` bytes from `in` to the PC as a file, into a chat when one is given. */
    JSONObject upload(String name, String chat, InputStream in, long size) throws IOException {
        String path = "/v1/upload?name=" + URLEncoder.encode(name, "UTF-8")
            + (chat == null ? "" : "&chat=" + URLEncoder.encode(chat, "UTF-8"));
        // The counter goes up once here and comes down exactly once, either when open fails or in
        // the finally below.
        writes.incrementAndGet();
        Net.Http http;
        try {
            http = open("POST", path, 120000);
        } catch (IOException | RuntimeException e) {
            writes.decrementAndGet();
            throw e;
        }
        try {
            http.header("Content-Type", "application/octet-stream");
            try (OutputStream os = http.body(size)) {
                byte[] buf = new byte[65536];
                int n;
                for (; size > 0; size -= n) {
                    // Reads at most the bytes still owed. For example, 100000 bytes go as 65536
                    // and then 34464.
                    n = in.read(buf, 0, (int) Math.min(65536, size));
                    if (n <= 0) break;
                    os.write(buf, 0, n);
                }
                // A stream shorter than size fails here, before any reply is read; the counter is
                // still decremented.
                if (size > 0) throw new IOException("the file ended early");
            }
            return reply(http);
        } finally {
            http.close();
            writes.decrementAndGet();
        }
    }

    /** Read /v1/state, keep it in states, and learn from it. */
    JSONObject state() throws IOException {
        JSONObject s = get("/v1/state");
        // The state is kept before learn() runs; learn() may read /v1/hubs and rewrite the
        // directory.
        states.put(id, s);
        learn(s);
        return s;
    }

    /** /v1/state of one PC of this hub. */
    JSONObject stateOn(String via) throws IOException {
        Net.Http http = openOn(via, "GET", "/v1/state", 12000);
        // Unlike state(), this neither keeps the reply in states nor learns from it.
        try { http.header("X-Harbor-Ids", "global"); return reply(http); } finally { http.close(); }
    }

    /** Point this hub at a sibling PC (or "" for its own) and save the pick. */
    void use(String via) {
        // A null or unknown pid is ignored.
        if (via == null || !(via.isEmpty() || ep(via) != null)) return;
        route().reset(via);
        saveVia(via);
    }

    private static JSONObject reply(Net.Http h) throws IOException {
        int code = h.code();
        // The declared length is checked before reading, and read() checks the stream itself.
        if (h.length() > MAX_REPLY) throw new IOException(TOO_BIG);
        String text = read(h.in());
        if (code >= 400) throw error(h, code, text);
        // An empty body reads as an empty object.
        if (text.trim().isEmpty()) return new JSONObject();
        try { return new JSONObject(text); }
        catch (JSONException e) { throw new IOException("bad reply from the PC"); }
    }

    /** The error field of the body when there is one; a 401 also marks the
     *  error as a sign-in failure and asks for the sign-in to be renewed soon. */
    static ApiError error(Net.Http h, int code, String text) {
        JSONObject o = null; try { o = new JSONObject(text); } catch (JSONException ignored) {}
        String msg = o == null ? null : o.optString("error", null);
        // The body's "error" field wins, then the 401 text, then "HTTP <code>".
        ApiError ae = new ApiError(code, msg != null ? msg
            : code == 401 ? "This PC refused the sign-in. Sign in again." : "HTTP " + code);
        if (code == 401) { ae.signin = true; if (Ui.app != null) Account.renewSoon(Ui.app); }
        return ae;
    }

    static ApiError error(Net.Http h, int code) {
        String body = "";
        // The body is only read when its length is known and under 64 KiB; a negative length
        // leaves it empty.
        try { if (h.length() >= 0 && h.length() < 64 * 1024) body = read(h.in()); }
        catch (IOException ignored) {}
        return error(h, code, body);
    }

    static String read(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        try (InputStream in = is) {
            // Capped while reading too: a chunked reply has no length.
            while ((n = in.read(buf)) > 0) {
                // The check comes before the write, so the buffer never passes 16 MiB (16777216
                // bytes).
                if (out.size() + n > MAX_REPLY) throw new IOException(TOO_BIG);
                out.write(buf, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    /** The chat in a state reply whose id or gid is `tag`, or null. */
    static JSONObject chat(JSONObject s, String tag) {
        JSONArray cs = s == null ? null : s.optJSONArray("chats");
        if (cs != null) for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            // A match on either id or gid is accepted; the first match wins.
            if (c == null || !(tag.equals(c.optString("id")) || tag.equals(c.optString("gid")))) continue;
            return c;
        }
        return null;
    }

    /** The value as a Long when it parses as one, else the string itself. */
    static Object num(String v) {
        // "12" gives the Long 12; "12a" and " 12" stay strings, since parseLong does not trim.
        try { return Long.parseLong(v); } catch (NumberFormatException e) { return v; }
    }

    /** The reply's "queued" field as a count: a number as it is, true as 1. */
    static int queued(JSONObject state) {
        Object n = state.opt("queued");
        // 3 gives 3 and 2.7 gives 2; true gives 1; false, a string or a missing field give 0.
        return n instanceof Number ? ((Number) n).intValue()
            : Boolean.TRUE.equals(n) ? 1 : 0;
    }

    // An entry may be a bare id string or an object with an id.
    static String optId(Object o) {
        // A bare value becomes its string form, so a null entry reads as "null".
        return o instanceof JSONObject ? ((JSONObject) o).optString("id") : String.valueOf(o);
    }
    // An object's label, falling back to its id; a bare string is its own label.
    static String optLabel(Object o) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            String l = j.optString("label", "");
            return l.isEmpty() ? j.optString("id") : l;
        }
        return String.valueOf(o);
    }
    /** The label of the entry with this id, or the id itself. */
    static String labelOf(JSONArray pcs, String pid) {
        if (pcs != null) for (int i = 0; i < pcs.length(); i++) {
            Object o = pcs.opt(i);
            if (optId(o).equals(pid)) return optLabel(o);
        }
        return pid;
    }
}
