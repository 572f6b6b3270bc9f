package dev.harbor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account: the card the account service gave (who, the
 * bearer token every PC takes, the directory of workspaces and their PCs,
 * incoming invitations), kept sealed on the phone, and the calls that
 * sign in, renew and refresh it.
 */
final class Account {
    private Account() {}

    /** Called once when a sign-in ends: null signed in, "" nothing to show, else the error. */
    interface Done { void done(String err); }

    /** The account service when no setting names another. */
    static final String SERVICE = "https://accounts.example-dev.com";
    /** The directory is read again when it is older than this. */
    private static final long DIR_STALE = 10 * 60_000L;
    /** How long the events long poll is held by the service, in seconds. */
    private static final int EVENTS_WAIT = 25;

    /** The card, once read from the store `from`; null when signed out. */
    private static JSONObject card;
    private static SharedPreferences from;
    private static final AtomicBoolean renewing = new AtomicBoolean();

    /** The account service's base URL: the ui setting account_service, else SERVICE. */
    static String service() {
        return Ui.app == null ? SERVICE : Ui.prefs(Ui.app).getString("account_service", SERVICE);
    }

    // ---- the card ------------------------------------------------------

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    private static synchronized JSONObject card(Context c) {
        SharedPreferences p = prefs(c);
        if (p == from) return card;
        from = p;
        String box = p.getString("card.enc", null);
        String text = box != null ? Hub.unseal(box) : p.getString("card", null);
        try { card = text == null ? null : new JSONObject(text); } catch (JSONException e) { card = null; }
        return card;
    }

    /** Cache, then save: sealed when the key works, plain otherwise (as Hub.store). Null forgets. */
    private static synchronized void keep(Context c, JSONObject k) {
        card = k;
        from = prefs(c);
        SharedPreferences.Editor e = from.edit();
        String box = k == null ? null : Hub.seal(k.toString());
        if (k == null) e.remove("card.enc").remove("card");
        else if (box != null) e.putString("card.enc", box).remove("card");
        else e.putString("card", k.toString()).remove("card.enc");
        e.apply();
    }

    /** The card's field, "" when signed out. */
    private static String field(Context c, String key) {
        JSONObject k = card(c);
        return k == null ? "" : k.optString(key, "");
    }

    static boolean signedIn(Context c) { return card(c) != null; }

    static boolean needsSignIn(Context c) {
        JSONObject k = card(c);
        return k == null || k.optString("token").isEmpty()
            || k.optLong("exp") * 1000 <= System.currentTimeMillis();
    }

    static String token(Context c) { return field(c, "token"); }
    static String name(Context c) { return field(c, "name"); }
    static String email(Context c) { return field(c, "email"); }
    static String photo(Context c) { return field(c, "image"); }

    static JSONArray invites(Context c) {
        JSONObject k = card(c);
        JSONArray a = k == null ? null : k.optJSONArray("invites");
        return a == null ? new JSONArray() : a;
    }

    private static JSONArray dir(Context c) {
        JSONObject k = card(c), d = k == null ? null : k.optJSONObject("dir");
        JSONArray w = d == null ? null : d.optJSONArray("workspaces");
        return w == null ? new JSONArray() : w;
    }

    static JSONObject workspace(Context c, String wsId) {
        JSONArray w = dir(c);
        for (int i = 0; i < w.length(); i++) {
            JSONObject o = w.optJSONObject(i);
            if (o != null && wsId.equals(o.optString("id"))) return o;
        }
        return null;
    }

    /** Workspace id of a hub written from the directory; null for any other. */
    static String wsOf(Hub h) {
        return h.id.startsWith("ws:") ? h.id.substring(3) : null;
    }

    static Map<String, String> workspaces(Context c) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONArray w = dir(c);
        for (int i = 0; i < w.length(); i++) {
            JSONObject o = w.optJSONObject(i);
            if (o != null) out.put(o.optString("id"), o.optString("name"));
        }
        return out;
    }

    /** PC id to the id of the (first) workspace that lists it. */
    static Map<String, String> pcWorkspaces(Context c) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONArray w = dir(c);
        for (int i = 0; i < w.length(); i++) {
            JSONObject o = w.optJSONObject(i);
            JSONArray pcs = o == null ? null : o.optJSONArray("pcs");
            if (pcs != null) for (int j = 0; j < pcs.length(); j++) {
                JSONObject pc = pcs.optJSONObject(j);
                if (pc != null) out.putIfAbsent(pc.optString("id"), o.optString("id"));
            }
        }
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    // ---- the service ---------------------------------------------------

    private static JSONObject call(Context c, String method, String path, JSONObject body,
                                   boolean authed, int readMs) throws IOException {
        return call(c, method, path, body, authed ? token(c) : null, readMs);
    }

    /** One call to the account service, authorised when token isn't null; a 401 drops that token. */
    private static JSONObject call(Context c, String method, String path, JSONObject body,
                                   String token, int readMs) throws IOException {
        boolean authed = token != null;
        HttpURLConnection h;
        int code;
        String text;
        try {
            h = (HttpURLConnection) new URL(service().replaceAll("/+$", "") + path).openConnection();
        } catch (IOException e) { throw new IOException("No account service: " + e.getMessage(), e); }
        try {
            h.setConnectTimeout(15_000);
            h.setReadTimeout(readMs);
            h.setRequestMethod(method);
            h.setRequestProperty("User-Agent", "harbor-android");
            h.setRequestProperty("Accept", "application/json");
            if (authed) h.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
                h.setDoOutput(true);
                h.setFixedLengthStreamingMode(b.length);
                h.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = h.getOutputStream()) { o.write(b); }
            }
            code = h.getResponseCode();
            InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
            text = in == null ? "" : Hub.read(in);
        } catch (java.net.SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            throw new IOException("Can't reach Harbor's account service. Check this phone's connection.", e);
        } finally {
            h.disconnect();
        }
        JSONObject o = null;
        try { o = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text); } catch (JSONException ignored) {}
        if (code >= 400) {
            if (code == 401 && authed) dropToken(c, token);
            Hub.ApiError e = new Hub.ApiError(code, o != null && !o.optString("error").isEmpty()
                ? o.optString("error") : code == 401 ? "Your sign-in ran out. Sign in again." : "HTTP " + code);
            e.signin = code == 401;
            throw e;
        }
        if (o == null) throw new IOException("Bad answer from Harbor's account service");
        return o;
    }

    /** The service refused this token: keep the card (for "ran out"), without the token. */
    private static synchronized void dropToken(Context c, String token) {
        JSONObject k = card(c);
        if (k == null || !token.equals(k.optString("token"))) return;
        try { keep(c, new JSONObject(k.toString()).put("token", "")); } catch (JSONException ignored) {}
    }

    /** Changes the card: f gets a copy, which then replaces it. */
    private interface Edit { void apply(JSONObject k) throws JSONException; }
    private static synchronized void edit(Context c, Edit f) throws IOException {
        JSONObject k = card(c);
        if (k == null) throw new IOException("Not signed in");
        try {
            JSONObject n = new JSONObject(k.toString());
            f.apply(n);
            keep(c, n);
        } catch (JSONException e) { throw new IOException(e.getMessage()); }
    }

    // ---- sign-in -------------------------------------------------------

    /** Signs in: Google's account sheet on Android 14 and later, else the browser. */
    static void start(Activity a, Done d) {
        Ui.pool.execute(() -> {
            JSONObject cfg;
            try { cfg = call(a, "GET", "/v1/signin", null, false, 25_000); }
            catch (Exception e) { String why = Hub.why(e); Ui.main.post(() -> d.done(why)); return; }
            String web = cfg.optString("web_client_id"), nonce = cfg.optString("nonce"), url = cfg.optString("url");
            Ui.main.post(() -> {
                if (Build.VERSION.SDK_INT < 34 || web.isEmpty()) { browser(a, url, d); return; }
                GooglePicker.pick(a, web, nonce, new GooglePicker.Result() {
                    public void token(String idToken) {
                        Ui.pool.execute(() -> {
                            String err = null;
                            try {
                                signIn(a, "/v1/signin/google", new JSONObject().put("id_token", idToken)
                                    .put("nonce", nonce).put("device", Hub.deviceName())
                                    .put("platform", Hub.platform()));
                            } catch (Exception e) { err = Hub.why(e); }
                            String why = err;
                            Ui.main.post(() -> d.done(why));
                        });
                    }
                    public void canceled() { d.done(""); }
                    public void browser(String why) { Account.browser(a, url, d); }
                });
            });
        });
    }

    /** Opens the service's sign-in page; it comes back as harbor://signin?code=... */
    private static void browser(Activity a, String url, Done d) {
        if (url.isEmpty()) { d.done("The account service gave no sign-in page."); return; }
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
            d.done("");
        } catch (Exception e) { d.done("No browser to sign in with."); }
    }

    /** The browser sign-in's return link. */
    static boolean isCallback(Intent i) {
        Uri u = i.getData();
        return Intent.ACTION_VIEW.equals(i.getAction()) && u != null
            && "harbor".equalsIgnoreCase(u.getScheme()) && "signin".equalsIgnoreCase(u.getHost());
    }

    /** Completes the browser sign-in with the link's one-time code. Blocking. */
    static void finish(Context c, Uri u) throws IOException, JSONException {
        String code = u.getQueryParameter("code");
        if (code == null || code.isEmpty()) throw new IOException("The sign-in link has no code. Sign in again.");
        signIn(c, "/v1/signin/code", new JSONObject().put("code", code));
    }

    /** Exchanges proof of identity for a token, keeps the new card, then reads directory and invites. */
    private static void signIn(Context c, String path, JSONObject body) throws IOException, JSONException {
        JSONObject r = call(c, "POST", path, body, false, 25_000);
        JSONObject who = r.optJSONObject("account");
        if (who == null || r.optString("token").isEmpty()) throw new IOException("Bad answer from Harbor's account service");
        keep(c, new JSONObject().put("id", who.optString("id")).put("name", who.optString("name"))
            .put("email", who.optString("email")).put("image", who.optString("image"))
            .put("token", r.optString("token")).put("token_at", System.currentTimeMillis())
            .put("exp", r.optLong("exp"))
            .put("dir", new JSONObject().put("at", 0).put("workspaces", new JSONArray()))
            .put("invites", new JSONArray()));
        directory(c, true);
        checkInvites(c, true);
    }

    // ---- keeping it fresh ----------------------------------------------

    /**
     * Renews the token when half its life is gone, or when forced; with
     * force, or a stale directory, also reads directory and invites. Blocking.
     */
    static void renew(Context c, boolean force) throws IOException {
        JSONObject k = card(c);
        if (k == null || k.optString("token").isEmpty()) return;
        long at = k.optLong("token_at"), exp = k.optLong("exp") * 1000, now = System.currentTimeMillis();
        if (force || now >= at + (exp - at) / 2) {
            JSONObject r = call(c, "POST", "/v1/renew", new JSONObject(), true, 25_000);
            if (r.optString("token").isEmpty()) throw new IOException("Bad answer from Harbor's account service");
            edit(c, n -> n.put("token", r.optString("token")).put("token_at", System.currentTimeMillis())
                .put("exp", r.optLong("exp")));
        }
        if (force || stale(c)) {
            directory(c, true);
            checkInvites(c, true);
        }
    }

    private static boolean stale(Context c) {
        JSONObject k = card(c), d = k == null ? null : k.optJSONObject("dir");
        return d == null || System.currentTimeMillis() - d.optLong("at") > DIR_STALE;
    }

    /** A PC refused the token: one renewal on the pool, repeats folded into it. */
    static void renewSoon(Context c) {
        if (!renewing.compareAndSet(false, true)) return;
        Context app = c.getApplicationContext();
        Ui.pool.execute(() -> {
            try { renew(app, true); } catch (Exception ignored) {}
            finally { renewing.set(false); }
        });
    }

    /** Reads the incoming invitations. */
    static void checkInvites(Context c, boolean force) throws IOException {
        if (!force && !stale(c)) return;
        JSONArray got = call(c, "GET", "/v1/invites", null, true, 25_000).optJSONArray("invites");
        edit(c, n -> n.put("invites", got == null ? new JSONArray() : got));
    }

    /** Reads the directory and writes one Hub per workspace that has PCs. */
    static void directory(Context c, boolean force) throws IOException {
        if (!force && !stale(c)) return;
        JSONArray w = call(c, "GET", "/v1/directory", null, true, 25_000).optJSONArray("workspaces");
        JSONArray ws = w == null ? new JSONArray() : w;
        edit(c, n -> n.put("dir", new JSONObject().put("at", System.currentTimeMillis()).put("workspaces", ws)));
        List<Hub> hubs = new ArrayList<>();
        for (int i = 0; i < ws.length(); i++) {
            JSONObject o = ws.optJSONObject(i);
            JSONArray pcs = o == null ? null : o.optJSONArray("pcs");
            if (pcs == null || pcs.length() == 0) continue;
            JSONObject own = pcs.optJSONObject(0);
            if (own == null) continue;
            // host and token are written as "" rather than null: Hub.all needs both.
            Hub h = new Hub("ws:" + o.optString("id"), o.optString("name"), own.optString("host", ""),
                own.optInt("port"), "");
            h.ip = own.optString("ip", null);
            h.fp = fp(own);
            h.pid = own.optString("id");
            h.pcName = own.optString("name");
            addrs(own, h.addrs);
            for (int j = 1; j < pcs.length(); j++) {
                JSONObject p = pcs.optJSONObject(j);
                if (p == null) continue;
                Hub.Ep e = new Hub.Ep(p.optString("id"), p.optString("name"), p.optString("host", ""),
                    p.optString("ip", ""), p.optInt("port"), "");
                e.fp = fp(p);
                addrs(p, e.addrs);
                h.eps.add(e);
            }
            hubs.add(h);
        }
        // Workspaces that are gone are forgotten with everything kept for them.
        for (Hub old : Hub.all(c)) {
            boolean kept = false;
            for (Hub h : hubs) kept |= h.id.equals(old.id);
            if (!kept) Hub.remove(c, old.id);
        }
        Hub.save(c, hubs);
    }

    private static String fp(JSONObject pc) {
        String f = Addr.fp(pc.optString("fp"));
        return f == null ? "" : f;
    }

    private static void addrs(JSONObject pc, List<String> into) {
        JSONArray a = pc.optJSONArray("addrs");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty() && !into.contains(s)) into.add(s);
        }
    }

    /** Accepts or declines an invitation; the joined workspace's name, null when declining. */
    static String answer(Context c, String inviteId, boolean accept) throws IOException, JSONException {
        JSONObject r = call(c, "POST", "/v1/invites/" + Uri.encode(inviteId),
            new JSONObject().put("accept", accept), true, 25_000);
        checkInvites(c, true);
        directory(c, true);
        return accept ? r.optString("ws_name") : null;
    }

    /** The account's event feed: held until something changes, or the wait ends. */
    static JSONObject events(Context c, long since) throws IOException {
        return call(c, "GET", "/v1/events?since=" + since + "&wait=" + EVENTS_WAIT, null, true,
            EVENTS_WAIT * 1000 + 15_000);
    }

    /** Forgets the card and every workspace; the session is revoked at the service. */
    static void signOut(Context c) {
        String token = token(c);
        Context app = c.getApplicationContext();
        if (!token.isEmpty()) Ui.pool.execute(() -> {
            try { call(app, "POST", "/v1/signout", new JSONObject(), token, 25_000); } catch (IOException ignored) {}
        });
        keep(app, null);
        for (Hub h : Hub.all(app)) Hub.remove(app, h.id);
    }
}
