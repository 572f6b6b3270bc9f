// Part of the stand-ins (not the app): the hub program of one PC, which runs agents on the user's
// PC. This plain stand-in runs no agents: it keeps real state (projects, chats, items, inbox,
// notes...) from the starting data file and answers the app's calls over HTTPS with a
// self-signed certificate. The routes live in the Hub* files beside this one.
package dev.harbor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HubServer implements Closeable {

    public interface Route { Http.Reply run(Http.Req r, Matcher m) throws Exception; }

    /** This PC's id (the /v1/state hub_id) and name. */
    public final String id, name;
    /** This PC's records from the starting data file; the routes read and change them. */
    public final JSONObject data;
    /** The other PCs of the same account (for /v1/hubs and moves), set by Stands. */
    public final List<HubServer> siblings = new ArrayList<>();
    public final Http http;
    /** The account of a bearer token the account service issued and has not revoked, else null. */
    private final Function<String, String> tokens;
    private final List<Object[]> routes = new ArrayList<>();

    /** This PC's workspace id and the account's workspaces (the directory's records), set by Stands. */
    public String workspace = "";
    public JSONArray workspaces = new JSONArray();

    /** The events cursor, and the cursor at each chat's last change. */
    long rev = 1;
    final Map<String, Long> changedChats = new HashMap<>();
    /** Uploaded bytes by upload id ("u<n>/<name>"), for every route that takes an upload id. */
    final Map<String, byte[]> uploads = new HashMap<>();

    public HubServer(String id, String name, JSONObject data, Function<String, String> tokens) throws IOException {
        this.id = id;
        this.name = name;
        this.data = data;
        this.tokens = tokens;
        HubChats.register(this);
        HubProjects.register(this);
        HubGithub.register(this);
        HubApps.register(this);
        http = new Http(true, 0, this::handle);
    }

    public int port() { return http.port(); }

    public String fp() { return http.fingerprint(); }

    /** The account id the request's token belongs to, or null. */
    public String caller(Http.Req r) { return tokens.apply(r.bearer()); }

    /** Adds a route; the pattern must match the whole path. */
    public void on(String method, String pathRegex, Route r) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), r});
    }

    private Http.Reply handle(Http.Req r) throws Exception {
        if (caller(r) == null) return Http.Reply.error(401, "Sign in again");
        // The mesh: a call about a chat another PC runs for this workspace is answered there.
        Matcher chat = CHAT.matcher(r.path);
        if (chat.lookingAt() && !shows(chat.group(1), null))
            for (HubServer s : siblings) if (s.shows(chat.group(1), workspace)) return s.handle(r);
        for (Object[] route : routes) {
            Matcher m = ((Pattern) route[1]).matcher(r.path);
            if (route[0].equals(r.method) && m.matches()) {
                synchronized (this) {
                    // Long polls wait inside their route with wait(), which releases this lock.
                    return ((Route) route[2]).run(r, m);
                }
            }
        }
        return Http.Reply.error(404, "no such call");
    }

    private static final Pattern CHAT = Pattern.compile("/v1/chats/([A-Za-z0-9_-]+)");

    /** The record of a chat this PC runs, by id or gid, or null. */
    public synchronized JSONObject chat(String id) {
        JSONArray chats = list("chats");
        for (int i = 0; i < chats.length(); i++) {
            JSONObject c = chats.optJSONObject(i);
            if (id.equals(c.optString("id")) || id.equals(c.optString("gid"))) return c;
        }
        return null;
    }

    /** Whether this PC runs the chat: for any workspace (null), or shown under ws. */
    private synchronized boolean shows(String id, String ws) {
        JSONObject c = chat(id);
        if (c == null || ws == null || ws.equals(c.optString("workspace"))) return c != null;
        JSONArray shared = c.optJSONArray("shared");
        for (int k = 0; shared != null && k < shared.length(); k++) if (ws.equals(shared.optString(k))) return true;
        return false;
    }

    /** Records a change: chat may be null when only the state changed. Wakes the long polls. */
    public synchronized void changed(String chat) {
        rev++;
        if (chat != null) changedChats.put(chat, rev);
        notifyAll();
    }

    /** The array under key in data, created when missing. */
    public JSONArray list(String key) {
        JSONArray a = data.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            try { data.put(key, a); } catch (Exception ignored) {}
        }
        return a;
    }

    /** Switches this PC off (connections are refused) or back on, on the same port. */
    public void power(boolean on) throws IOException {
        if (on) http.resume(); else http.pause();
    }

    @Override
    public void close() { http.close(); }
}
