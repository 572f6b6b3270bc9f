// Part of the stand-ins (not the app): the account and sign-in service, a server this app only
// calls. It signs in the identity it is given, issues the tokens the stand-in hubs
// accept, and keeps the workspaces, whose PCs are the stand-in hubs' addresses and fingerprints.
// Also the release news feed (GET /v1/release/wait), fed by publish().
//
// State comes from the data file: "account" (the one the browser sign-in signs in), "workspaces"
// (each with "members"; an account sees those it is a member of) and "invites" ({id, ws, email,
// inviter_name}: an invitation of email to workspace ws).
package dev.harbor.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request runs under this object's lock through handle(), and every public method that reads
 * or changes shared state takes the same lock. The sign-in routes and the release wait need no
 * token; every other route first resolves the bearer token through who() to an account. A token
 * belongs to a session: renewing issues a fresh token in the same session, and signing out revokes
 * the session, so all of its tokens fail together. Invite and membership changes bump seq and call
 * notifyAll, which wakes events() long polls; publish() wakes releaseWait(). Both waits use
 * wait(), which releases the lock so other requests can proceed meanwhile.
 */
public final class AccountServer implements Closeable {
    public final Http http;

    /** How long a token lives, in seconds; tests may shorten it. */
    public volatile long lifetimeS = 3600;

    /**
     * The parsed data file, changed in place by invite, leave and answer. Stands hands the same
     * workspaces array to each hub as its workspaces field, so the hubs see these changes too.
     */
    private final JSONObject data;
    private final List<HubServer> pcs;
    /** Accounts by id; the data file's account first. */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /**
     * Empty string when the data file has no "account".
     */
    private final String mainAccount;
    /** Issued tokens: {account, session, exp}. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /**
     * Session ids signed out; checking the session rather than the token also rejects tokens later
     * renewed in that session.
     */
    private final Set<String> revoked = new HashSet<>();
    /** One-time codes of the browser sign-in, to account ids. */
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Event counter; a client whose cursor differs from it is answered at once with "hello".
     */
    private long seq = 1;
    private String what = "hello";
    /**
     * Null until publish(); code(null) is -1, so no release counts as newer before then.
     */
    private String release;

    public AccountServer(JSONObject data, List<HubServer> pcs) throws IOException {
        this.data = data;
        this.pcs = pcs;
        JSONObject a = data.optJSONObject("account");
        mainAccount = a == null ? "" : a.optString("id");
        if (a != null) accounts.put(mainAccount, a);
        http = new Http(false, 0, this::handle);
    }

    /** The base URL the app's account_service setting points at. */
    public String url() { return "http://127.0.0.1:" + http.port(); }

    /** Whether a PC should accept this bearer token. */
    public synchronized boolean tokenOk(String token) { return who(token) != null; }

    /** The account a PC should accept this bearer token for, or null. */
    public synchronized String accountOf(String token) {
        JSONObject t = who(token);
        return t == null ? null : t.optString("account");
    }

    /** Publishes a release: waiting and later /v1/release/wait calls hear of it. */
    public synchronized void publish(String version) {
        release = version;
        // Wakes any releaseWait() threads parked in wait() on this object.
        notifyAll();
    }

    /** Another member invites email to workspace wsId, as its owner would. Returns the invite id. */
    public synchronized String invite(String wsId, String inviterName, String email) throws JSONException {
        String id = "inv_" + secret(6);
        list(data, "invites").put(new JSONObject().put("id", id).put("ws", wsId)
            .put("email", email).put("inviter_name", inviterName));
        // Bumps seq so event long polls return with "invites".
        event("invites");
        return id;
    }

    /** The data file's account leaves workspace wsId (undoes an accepted invitation). */
    public synchronized void leave(String wsId) {
        JSONObject ws = ws(wsId);
        if (ws == null) return;
        JSONArray m = list(ws, "members");
        // Walks backwards so that removing an entry does not shift the next one out of the loop's
        // reach; this removes every entry with the account's id, not just the first.
        for (int i = m.length() - 1; i >= 0; i--)
            if (mainAccount.equals(m.optJSONObject(i).optString("id"))) m.remove(i);
        event("directory");
    }

    @Override
    public void close() { http.close(); }

    // ---- routes --------------------------------------------------------

    private static final Pattern INVITE = Pattern.compile("/v1/invites/([^/]+)");

    /**
     * Synchronized, so routes never run concurrently; events() and releaseWait() release the lock
     * while they wait.
     */
    private synchronized Http.Reply handle(Http.Req r) throws Exception {
        String route = r.method + " " + r.path;
        switch (route) {
            case "GET /v1/signin": {
                // No Google web client here, so the app takes the browser way.
                String nonce = secret(12);
                return Http.Reply.ok(new JSONObject().put("web_client_id", "")
                    .put("nonce", nonce).put("url", url() + "/signin?nonce=" + nonce));
            }
            case "GET /signin": {
                // The browser's trip: Google's choice is the data file's account.
                String code = secret(16);
                // Each visit mints a new one-time code for the data file's account, whatever
                // Google would have chosen.
                codes.put(code, mainAccount);
                return new Http.Reply(302).header("Location", "harbor://signin?code=" + code);
            }
            case "POST /v1/signin/code": {
                // remove() makes the code single-use: a second exchange with the same code finds
                // nothing and gets 401.
                String acct = codes.remove(r.json().optString("code"));
                if (acct == null) return Http.Reply.error(401, "That sign-in link was used or is unknown. Sign in again.");
                return signedIn(acct);
            }
            case "POST /v1/signin/google": return google(r.json().optString("id_token"));
            case "GET /v1/release/wait": return releaseWait(r);
            default: break;
        }
        // Past this point every route needs a live, unrevoked token.
        JSONObject t = who(r.bearer());
        if (t == null) return Http.Reply.error(401, "Sign in again");
        String acct = t.getString("account");
        JSONObject me = accounts.get(acct);
        // Prepared here for the POST /v1/invites/<id> answer route, which the switch below does
        // not cover.
        Matcher m = INVITE.matcher(r.path);
        switch (route) {
            case "POST /v1/renew": {
                // Keeps the old session, so a later signout still revokes the new token; the old
                // token stays valid until its own exp.
                JSONObject n = issue(acct, t.getString("session"));
                return Http.Reply.ok(new JSONObject().put("token", n.getString("token")).put("exp", n.getLong("exp")));
            }
            case "GET /v1/directory": return Http.Reply.ok(new JSONObject().put("workspaces", directory(acct)));
            case "GET /v1/invites": {
                JSONArray out = new JSONArray(), all = list(data, "invites");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject v = all.getJSONObject(i);
                    // Invites are addressed by email, compared case-insensitively with the
                    // caller's email.
                    if (!v.optString("email").equalsIgnoreCase(me.optString("email"))) continue;
                    JSONObject ws = ws(v.optString("ws"));
                    out.put(new JSONObject().put("id", v.getString("id"))
                        .put("ws_name", ws == null ? "" : ws.optString("name"))
                        .put("inviter_name", v.optString("inviter_name")).put("email", v.optString("email")));
                }
                return Http.Reply.ok(new JSONObject().put("invites", out));
            }
            case "GET /v1/events": return events(r);
            case "POST /v1/signout": {
                revoked.add(t.getString("session"));
                return Http.Reply.ok(new JSONObject());
            }
            default: break;
        }
        if (r.method.equals("POST") && m.matches()) return answer(me, m.group(1), r.json().optBoolean("accept"));
        return null;
    }

    private Http.Reply signedIn(String acct) throws JSONException {
        // Each sign-in starts a new session with a random id, so signing out elsewhere does not
        // affect it.
        JSONObject t = issue(acct, secret(8)), a = accounts.get(acct);
        return Http.Reply.ok(new JSONObject().put("token", t.getString("token")).put("exp", t.getLong("exp"))
            .put("account", new JSONObject().put("id", acct).put("name", a.optString("name"))
                .put("email", a.optString("email")).put("image", a.optString("image"))));
    }

    /** Takes the ID token as the identity: its payload's email names the account. */
    private Http.Reply google(String idToken) throws JSONException {
        JSONObject claims;
        try {
            // Decodes the middle, dot-separated segment as base64url JSON. A token with no second
            // segment, or bad base64, throws a RuntimeException and gets 401.
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            return Http.Reply.error(401, "Google's sign-in didn't come through. Try again.");
        }
        String email = claims.optString("email");
        if (email.isEmpty()) return Http.Reply.error(401, "Google named no email address.");
        // An existing account with the same email, in any letter case, is reused before a new one
        // is made.
        for (Map.Entry<String, JSONObject> e : accounts.entrySet())
            if (email.equalsIgnoreCase(e.getValue().optString("email"))) return signedIn(e.getKey());
        // New accounts get "u_" plus the token's sub claim, or a random value when sub is absent.
        String id = "u_" + claims.optString("sub", secret(6));
        accounts.put(id, new JSONObject().put("id", id).put("name", claims.optString("name", email))
            .put("email", email).put("image", claims.optString("picture")));
        return signedIn(id);
    }

    /**
     * Only an invite with this id addressed to the caller's email counts; otherwise the reply is
     * 404. The invite is removed whether it is accepted or declined.
     */
    private Http.Reply answer(JSONObject me, String inviteId, boolean accept) throws JSONException {
        JSONArray all = list(data, "invites");
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            if (!v.getString("id").equals(inviteId) || !v.optString("email").equalsIgnoreCase(me.optString("email")))
                continue;
            all.remove(i);
            JSONObject ws = ws(v.optString("ws"));
            // A decline, or an accept for a workspace that no longer exists, only drops the
            // invite.
            if (!accept || ws == null) {
                event("invites");
                return Http.Reply.ok(new JSONObject());
            }
            // Accepting adds the caller as a plain member; the directory then lists the workspace
            // for them.
            list(ws, "members").put(new JSONObject().put("id", me.optString("id")).put("name", me.optString("name"))
                .put("email", me.optString("email")).put("role", "member"));
            event("directory");
            return Http.Reply.ok(new JSONObject().put("ws_name", ws.optString("name")));
        }
        return Http.Reply.error(404, "That invitation is gone.");
    }

    /**
     * A missing or stale cursor gets an immediate reply with the current seq. With since=3, seq=3
     * and wait=25, the call blocks up to 25 s: an invite bumps seq to 4 and the reply is {seq 4,
     * what "invites"}; a timeout gives {seq 3, what "hello"}.
     */
    private Http.Reply events(Http.Req r) throws Exception {
        long since = parse(r.param("since"), -1);
        long until = System.nanoTime() + Math.max(0, parse(r.param("wait"), 25)) * 1_000_000_000L;
        if (since != seq) return Http.Reply.ok(new JSONObject().put("seq", seq).put("what", "hello"));
        // The remaining time is in milliseconds; the loop re-checks seq after each wakeup and
        // stops once no time is left.
        for (long left; seq == since && (left = (until - System.nanoTime()) / 1_000_000) > 0; ) wait(left);
        // Only the latest kind is reported, so when two changes land before the reply, the earlier
        // kind is lost.
        return Http.Reply.ok(new JSONObject().put("seq", seq).put("what", seq == since ? "hello" : what));
    }

    private Http.Reply releaseWait(Http.Req r) throws Exception {
        // A missing "have" becomes "", whose code is -1, so any readable release counts as newer.
        String have = r.param("have") == null ? "" : r.param("have");
        // The wait defaults to 0, which answers at once: the version, or 204 when there is nothing
        // newer.
        long until = System.nanoTime() + Math.max(0, parse(r.param("wait"), 0)) * 1_000_000_000L;
        for (long left; !newer(release, have) && (left = (until - System.nanoTime()) / 1_000_000) > 0; ) wait(left);
        return newer(release, have) ? Http.Reply.ok(new JSONObject().put("version", release)) : new Http.Reply(204);
    }

    // ---- helpers -------------------------------------------------------

    private JSONArray directory(String acct) throws JSONException {
        // Lists only workspaces where acct appears among the members, taking the role from the
        // last matching member entry.
        JSONArray out = new JSONArray(), wss = list(data, "workspaces");
        for (int i = 0; i < wss.length(); i++) {
            JSONObject ws = wss.getJSONObject(i);
            String role = null;
            JSONArray members = list(ws, "members");
            for (int j = 0; j < members.length(); j++)
                if (acct.equals(members.getJSONObject(j).optString("id"))) role = members.getJSONObject(j).optString("role");
            if (role == null) continue;
            JSONArray pcList = new JSONArray(), in = list(ws, "pcs");
            for (int j = 0; j < in.length(); j++) {
                JSONObject pc = in.getJSONObject(j);
                // Each PC entry gets the loopback address plus the port and fingerprint of the
                // running hub with the same id; with no such hub, the port is 0 and the
                // fingerprint is empty.
                HubServer h = hub(pc.getString("id"));
                pcList.put(new JSONObject().put("id", pc.getString("id")).put("name", pc.optString("name"))
                    .put("owner", pc.optString("owner")).put("owner_name", pc.optString("owner_name"))
                    .put("version", pc.optString("version")).put("host", "127.0.0.1")
                    .put("port", h == null ? 0 : h.port()).put("fp", h == null ? "" : h.fp())
                    .put("addrs", new JSONArray()));
            }
            out.put(new JSONObject().put("id", ws.getString("id")).put("name", ws.optString("name"))
                .put("role", role).put("personal", ws.optBoolean("personal")).put("members", members)
                .put("invites", list(ws, "invites")).put("pcs", pcList));
        }
        return out;
    }

    private JSONObject issue(String acct, String session) throws JSONException {
        String token = secret(24);
        JSONObject t = new JSONObject().put("token", token).put("account", acct).put("session", session)
            .put("exp", System.currentTimeMillis() / 1000 + lifetimeS);
        tokens.put(token, t);
        return t;
    }

    /**
     * Returns null for an unknown token, a revoked session, or an expiry at or before the current
     * time, comparing exp×1000 against milliseconds.
     */
    private JSONObject who(String token) {
        JSONObject t = tokens.get(token);
        if (t == null || revoked.contains(t.optString("session"))
            || t.optLong("exp") * 1000 <= System.currentTimeMillis()) return null;
        return t;
    }

    private void event(String kind) {
        seq++;
        what = kind;
        notifyAll();
    }

    private JSONObject ws(String id) {
        JSONArray wss = list(data, "workspaces");
        for (int i = 0; i < wss.length(); i++)
            if (id.equals(wss.optJSONObject(i).optString("id"))) return wss.optJSONObject(i);
        return null;
    }

    private HubServer hub(String id) {
        for (HubServer h : pcs) if (h.id.equals(id)) return h;
        return null;
    }

    /**
     * Stores a newly created array back into o, so later puts to it land in the data itself.
     */
    private static JSONArray list(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            try { o.put(key, a); } catch (JSONException ignored) {}
        }
        return a;
    }

    private String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Http.hex(b);
    }

    private static long parse(String s, long dflt) {
        // A null or non-numeric string throws NumberFormatException and yields dflt.
        try { return Long.parseLong(s); } catch (RuntimeException e) { return dflt; }
    }

    /** Whether version v ([v]x.y.z) is newer than have; false when v is null or unreadable. */
    private static boolean newer(String v, String have) {
        long a = code(v), b = code(have);
        // Requiring a ≥ 0 means an unreadable v is never newer, even than an unreadable have (-1).
        return a >= 0 && a > b;
    }

    private static long code(String v) {
        if (v == null) return -1;
        // Strips one leading "v" and needs exactly three dot-separated parts, so "1.2" gives -1.
        String[] p = v.replaceFirst("^v", "").split("\\.");
        if (p.length != 3) return -1;
        try {
            // For example, "v0.110.0" gives 110,000,000 and "0.109.3" gives 109,000,003; the order
            // holds only while the second and third parts stay below 1,000,000.
            return Long.parseLong(p[0]) * 1_000_000_000_000L + Long.parseLong(p[1]) * 1_000_000L + Long.parseLong(p[2]);
        } catch (NumberFormatException e) { return -1; }
    }
}
