// Part of the stand-in hub (HubServer): the routes for state, events, alive, hubs, app, chats and
// their items and actions, upload, image, files, inbox, transcribe and usage. It runs no agents:
// a message sent to an idle chat becomes the user's item and a plain agent item answers it; a chat
// runs a turn only when told to resume or continue, and that turn works until it is stopped.
// Everything it says comes from the state it keeps in the PC's record of the starting data file
// ("projects", "chats", "items", "turns", "teams", "inbox", "notes"...).
package dev.harbor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

/**
 * register builds one instance, rewrites the starting data's relative minutes into clock times
 * through load, and only then adds the routes, each wrapped so a Missing becomes a 404. Handlers
 * change the records in h.data in place: the chats list plus the items, turns and teams maps,
 * keyed by chat id. Typing, drafts and client_ids live only in this instance. After a change,
 * touch stamps the changed items with h.rev and refresh rewrites the chat's derived fields. The
 * events and alive routes block in h.wait until the revision or the last note moves past the
 * caller's cursor, so they must run while holding h's monitor, as the clone thread does.
 */
final class HubChats {
    private static final String CHAT = "/v1/chats/([A-Za-z0-9_-]+)";
    /** A long poll answers within this, unchanged when nothing happened. */
    private static final long HOLD_MS = 25_000;

    private final HubServer h;
    /** Who is typing in each chat: chat → device → {device, label, kind, at}. */
    private final Map<String, Map<String, JSONObject>> typing = new HashMap<>();
    /** The shared composer draft of each chat. */
    private final Map<String, JSONObject> drafts = new HashMap<>();
    /** client_ids already taken in, so a resent message is not taken twice. */
    private final Set<String> clientIds = new HashSet<>();
    private int uploaded;
    private final Random random = new Random();

    private HubChats(HubServer h) { this.h = h; }

    static void register(HubServer h) {
        HubChats c = new HubChats(h);
        try { c.load(); } catch (Exception e) { throw new IllegalStateException("bad starting data: " + e, e); }
        c.routes();
    }

    // ── starting data ───────────────────────────────────────────────────────

    /** Turns the starting data's relative times into clock times and numbers the items and notes. */
    private void load() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray chats = h.list("chats");
        for (int i = 0; i < chats.length(); i++) {
            JSONObject c = chats.getJSONObject(i);
            c.put("updated_ms", now - c.optLong("ago_min") * 60_000L);
            c.remove("ago_min");
            JSONArray items = items(c.getString("id"));
            for (int s = 0; s < items.length(); s++) {
                JSONObject it = items.getJSONObject(s);
                dress(it, s, (c.getLong("updated_ms") - (items.length() - s) * 60_000L) / 1000);
                it.put("rev", 1);
            }
        }
        JSONObject turns = map("turns");
        for (Iterator<String> k = turns.keys(); k.hasNext(); ) {
            JSONObject t = turns.getJSONObject(k.next());
            if (t.optBoolean("running")) t.put("since_ms", now);
        }
        JSONObject teams = map("teams");
        for (Iterator<String> k = teams.keys(); k.hasNext(); ) {
            JSONObject t = teams.getJSONObject(k.next());
            for (JSONObject p : objects(t.optJSONArray("processes"))) p.put("started_ms", now - p.optLong("ago_min") * 60_000L).remove("ago_min");
            for (JSONObject w : objects(t.optJSONArray("wakeups"))) w.put("at_ms", now + w.optLong("in_min") * 60_000L).remove("in_min");
            for (JSONObject w : objects(t.optJSONArray("webhooks"))) w.put("last_ms", now - w.optLong("ago_min") * 60_000L).remove("ago_min");
        }
        JSONArray notes = h.list("notes");
        for (int i = 0; i < notes.length(); i++)
            notes.getJSONObject(i).put("n", i + 1).put("at", now / 1000 - 60L * (notes.length() - i));
    }

    /** Fills what every item carries: seq, time, and the actions the Chat screen offers. */
    private void dress(JSONObject it, int seq, long at) throws Exception {
        it.put("seq", seq);
        if (!it.has("at")) it.put("at", at);
        it.put("time", new SimpleDateFormat("H:mm", Locale.US).format(new Date(it.getLong("at") * 1000)));
        String kind = it.optString("kind");
        if (!it.has("actions")) {
            if ("text".equals(kind)) it.put("actions", new JSONArray().put("copy").put("quote").put("mention").put("fork")).put("forkable", true);
            else if ("user".equals(kind)) it.put("actions", new JSONArray().put("copy").put("quote").put("mention"));
        }
        for (JSONObject f : objects(it.optJSONArray("files"))) {
            byte[] b = file(Http.decode(f.optString("url").replaceFirst("^.*[?&]path=([^&]*).*$", "$1")));
            if (b != null) f.put("size", b.length).put("meta", f.optString("meta") + (f.optString("meta").isEmpty() ? "" : " · ") + b.length + " bytes");
        }
    }

    // ── routes ──────────────────────────────────────────────────────────────

    /** Adds a route whose Missing answers 404. */
    private void on(String method, String path, HubServer.Route route) {
        h.on(method, path, (r, m) -> {
            try { return route.run(r, m); }
            catch (Missing e) { return Http.Reply.error(404, "That isn't on " + h.name + " (any more)."); }
        });
    }

    private void routes() {
        on("GET", "/v1/app", (r, m) -> Http.Reply.ok(new JSONObject().put("app", "harbor").put("version", h.data.optString("version"))));
        on("GET", "/v1/state", (r, m) -> Http.Reply.ok(state(r)));
        on("GET", "/v1/events", this::events);
        on("GET", "/v1/hubs", (r, m) -> Http.Reply.ok(new JSONObject().put("hubs", hubs(true))));
        on("POST", "/v1/alive", this::alive);
        on("GET", "/v1/chat_link", this::chatLink);
        on("POST", "/v1/chats", this::newChat);
        on("GET", CHAT + "/items", this::items);
        on("POST", CHAT + "/send", (r, m) -> { send(m.group(1), r.json(), r); return ok(); });
        on("POST", CHAT + "/typing", this::typing);
        on("POST", CHAT + "/stop", this::stop);
        on("POST", CHAT + "/stop_all", this::stopAll);
        on("POST", CHAT + "/continue", (r, m) -> { go(chat(m), true); return ok(); });
        on("POST", CHAT + "/cancel_limit", (r, m) -> { turn(chat(m)).remove("limit"); touch(m.group(1)); return ok(); });
        on("POST", CHAT + "/continue_on", (r, m) -> { chat(m).put("account", r.json().optString("account")); go(chat(m), true); return ok(); });
        on("POST", CHAT + "/queue/(\\d+)/steer", this::queueSteer);
        on("POST", CHAT + "/queue/(\\d+)/move", this::queueMove);
        on("DELETE", CHAT + "/queue/(\\d+)", (r, m) -> { queue(chat(m)).remove(queued(m)); touch(m.group(1)); return ok(); });
        on("PATCH", CHAT + "/queue/(\\d+)", this::queueEdit);
        on("POST", CHAT + "/fork", (r, m) -> Http.Reply.ok(new JSONObject().put("id", fork(chat(m), r.json().optInt("seq", -1)))));
        on("GET", CHAT + "/mention", (r, m) -> mention(chat(m), Integer.parseInt(r.param("seq")), null));
        on("POST", CHAT + "/mention", (r, m) -> mention(chat(m), r.json().optInt("seq"), r.json().optString("text")));
        on("POST", CHAT + "/pin", this::pin);
        on("POST", CHAT + "/use_other", this::useOther);
        on("POST", CHAT + "/clone", this::cloneHere);
        on("POST", CHAT + "/run_on", this::runOn);
        on("GET", CHAT + "/slash", (r, m) -> { chat(m); return Http.Reply.ok(new JSONObject().put("entries", slash()).put("pending", false)); });
        on("POST", CHAT + "/slash", this::slashRun);
        on("GET", CHAT + "/patches", (r, m) -> { chat(m); JSONArray l = map("patches").optJSONArray(m.group(1)); return Http.Reply.ok(new JSONObject().put("links", l == null ? new JSONArray() : l)); });
        on("POST", CHAT + "/context", this::context);
        on("PATCH", CHAT, this::patch);
        on("DELETE", CHAT, this::delete);
        on("POST", CHAT + "/main", (r, m) -> { main(chat(m)); return ok(); });
        on("GET", CHAT + "/move_targets", this::moveTargets);
        on("POST", CHAT + "/move_pc", this::movePc);
        on("GET", CHAT + "/workspaces", (r, m) -> Http.Reply.ok(spaces(chat(m), false)));
        on("POST", CHAT + "/workspace", this::workspace);
        on("GET", CHAT + "/shares", (r, m) -> Http.Reply.ok(spaces(chat(m), true)));
        on("POST", CHAT + "/share", this::share);
        on("GET", CHAT + "/team", this::team);
        on("POST", "/v1/upload", this::upload);
        on("GET", "/v1/image", this::image);
        on("GET", "/v1/file", this::fileRoute);
        on("GET", "/v1/inbox", (r, m) -> Http.Reply.ok(new JSONObject().put("items", inbox())));
        on("GET", "/v1/inbox/([^/]+)", this::inboxBytes);
        on("POST", "/v1/inbox/([^/]+)/done", this::inboxDone);
        on("POST", "/v1/transcribe", this::transcribe);
        on("GET", "/v1/usage", this::usage);
    }

    private static Http.Reply ok() { return Http.Reply.ok(new JSONObject()); }

    /** The chat named in the path; a 404 "no such chat" stops the route when there is none. */
    private JSONObject chat(Matcher m) throws Missing {
        JSONObject c = find(m.group(1));
        if (c == null) throw new Missing();
        return c;
    }

    /** Thrown when a route names a chat this PC does not have; answered as a 404. */
    private static final class Missing extends Exception {}

    private JSONObject find(String id) { return h.chat(id); }

    // ── /v1/state ───────────────────────────────────────────────────────────

    private JSONObject state(Http.Req r) throws Exception {
        JSONObject d = h.data;
        JSONArray chats = h.list("chats");
        int queued = 0;
        for (JSONObject c : objects(chats)) {
            refresh(c);
            queued += c.optInt("queued");
        }
        JSONArray projects = new JSONArray();
        for (JSONObject p : objects(h.list("projects"))) {
            JSONObject o = new JSONObject(p.toString());
            // A project shared from another PC names that PC, where its folder is.
            String pc = p.optString("pc", h.id);
            o.put("here", !elsewhere(p)).put("pc", pc).put("pc_name", pcName(pc)).put("pc_online", true);
            projects.put(o);
        }
        JSONObject s = new JSONObject()
                .put("hub_id", h.id).put("hub_name", h.name).put("hub_fp", h.fp())
                .put("hub_addrs", new JSONArray().put("127.0.0.1:" + h.port()))
                .put("mesh", true).put("hubs", hubs(false))
                .put("you", you(r)).put("fast", false).put("queued", queued)
                .put("devices", d.has("devices") ? d.get("devices") : new JSONArray().put(new JSONObject().put("id", "").put("label", h.name)))
                .put("accounts", accounts(false))
                .put("models", d.opt("models")).put("efforts", d.opt("efforts")).put("access", d.opt("access"))
                .put("default_efforts", d.opt("default_efforts"))
                .put("defaults", d.has("defaults") ? d.get("defaults") : new JSONObject().put("project_id", JSONObject.NULL))
                .put("projects", projects).put("chats", chats).put("tree", tree());
        for (String k : new String[]{"guest", "hub_update", "profile_check"}) if (d.has(k)) s.put(k, d.get(k));
        return s;
    }

    /** This phone's device id, from the device name it sends. */
    private static String you(Http.Req r) {
        String name = r.header("x-harbor-device");
        return "phone-" + (name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
    }

    /** The other PCs of this PC's workspace: for /v1/state, or with their addresses for /v1/hubs. */
    private JSONArray hubs(boolean where) throws Exception {
        JSONArray out = new JSONArray();
        for (HubServer s : h.siblings) {
            if (!s.workspace.equals(h.workspace)) continue;
            JSONObject o = new JSONObject().put("id", s.id).put("name", s.name).put("online", true);
            if (where) o.put("host", "127.0.0.1").put("ip", "127.0.0.1").put("port", s.port()).put("fp", s.fp())
                    .put("addrs", new JSONArray().put("127.0.0.1:" + s.port())).put("phones", true);
            out.put(o);
        }
        return out;
    }

    private JSONArray accounts(boolean limits) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject a : objects(h.list("accounts"))) {
            if (!limits) { out.put(a); continue; }
            JSONArray windows = new JSONArray();
            for (JSONObject u : objects(a.optJSONArray("usage")))
                windows.put(new JSONObject().put("label", u.optString("label")).put("text", u.optString("text")).put("percent", u.optInt("percent")));
            out.put(new JSONObject().put("label", a.optString("label")).put("plan", a.optString("badge"))
                    .put("seen_ms", System.currentTimeMillis()).put("signed_in", a.optBoolean("signed_in", true)).put("windows", windows));
        }
        return out;
    }

    /** Writes what a chat record shows from the state kept beside it: home, run, queue, typing, draft, snooze. */
    private void refresh(JSONObject c) throws Exception {
        String id = c.getString("id");
        JSONObject t = turn(c);
        String home = c.optString("home", h.id);
        c.put("gid", c.optString("gid", id)).put("home", home).put("home_name", pcName(home));
        if (!c.has("workspace")) c.put("workspace", projectWs(c));
        if (!c.has("shared")) c.put("shared", new JSONArray());
        boolean running = t.optBoolean("running");
        c.put("working", running).put("running", running).put("wait", t.has("wait") ? t.get("wait") : JSONObject.NULL)
                .put("queued", queue(c).length()).put("limited", t.has("limit")).put("failed", c.optBoolean("failed"))
                .put("unread", c.optBoolean("unread")).put("syncing", JSONObject.NULL).put("failover", JSONObject.NULL)
                .put("writable", true).put("settled", c.optBoolean("settled"));
        if ("sub".equals(c.optString("role"))) c.remove("snoozed_until_ms");
        else if (!c.has("snoozed_until_ms")) c.put("snoozed_until_ms", JSONObject.NULL);
        c.put("snoozed_label", c.isNull("snoozed_until_ms") || !c.has("snoozed_until_ms") ? "" : when(c.getLong("snoozed_until_ms")));
        if (c.isNull("project_id")) c.remove("main");
        else c.put("main", c.optBoolean("main"));
        JSONArray ids = new JSONArray();
        for (JSONObject a : objects(h.list("accounts"))) ids.put(a.optString("id"));
        JSONObject d = h.data.optJSONObject("defaults");
        for (String k : new String[]{"account", "model", "effort", "access"})
            if (!c.has(k) && d != null) c.put(k, d.optString(k));
        c.put("device", c.optString("device", "")).put("fast", c.optBoolean("fast"))
                .put("allowed_accounts", ids)
                .put("switchable", new JSONObject().put("account", true).put("model", true).put("effort", true)
                        .put("access", true).put("fast", true).put("device", true));
        if (!c.has("pin")) c.put("pin", JSONObject.NULL);
        c.put("typing", typers(id));
        if (drafts.containsKey(id)) c.put("draft", drafts.get(id));
    }

    private String pcName(String id) {
        if (id.equals(h.id)) return h.name;
        for (HubServer s : h.siblings) if (s.id.equals(id)) return s.name;
        return id;
    }

    /** A chat's workspace: its project's, else this PC's. */
    private String projectWs(JSONObject c) {
        JSONObject p = project(c.optString("project_id"));
        return p != null && !p.optString("workspace").isEmpty() ? p.optString("workspace") : h.workspace;
    }

    private JSONObject project(String id) {
        for (JSONObject p : objects(h.list("projects"))) if (p.optString("id").equals(id)) return p;
        return null;
    }

    /** A bare time the way the chat list shows a snooze's end, "Mon 9:00". */
    private static String when(long ms) { return new SimpleDateFormat("EEE H:mm", Locale.US).format(new Date(ms)); }

    private JSONArray typers(String chat) throws Exception {
        JSONArray out = new JSONArray();
        Map<String, JSONObject> t = typing.get(chat);
        if (t == null) return out;
        long now = System.currentTimeMillis();
        // A phone that stopped pinging without saying so stops counting after 20 s.
        t.values().removeIf(o -> now - o.optLong("at") > 20_000);
        for (JSONObject o : t.values())
            out.put(new JSONObject().put("device", o.optString("device")).put("label", o.optString("label")).put("kind", o.optString("kind")));
        return out;
    }

    /** How the chat list files the chats: by project, then threads, settled and snoozed. */
    private JSONObject tree() throws Exception {
        List<JSONObject> chats = new ArrayList<>();
        for (JSONObject c : objects(h.list("chats"))) if (!"sub".equals(c.optString("role"))) chats.add(c);
        chats.sort((a, b) -> Long.compare(b.optLong("updated_ms"), a.optLong("updated_ms")));
        JSONArray projects = new JSONArray(), settledProjects = new JSONArray();
        Set<String> live = new HashSet<>();
        for (JSONObject p : objects(h.list("projects"))) {
            String pid = p.optString("id");
            if (p.optBoolean("settled")) { settledProjects.put(pid); continue; }
            live.add(pid);
            JSONArray ids = new JSONArray();
            Object main = JSONObject.NULL;
            for (JSONObject c : chats) {
                if (!pid.equals(c.optString("project_id")) || c.optBoolean("settled") || snoozed(c)) continue;
                if (c.optBoolean("main") && main == JSONObject.NULL) main = c.optString("id");
                else ids.put(c.optString("id"));
            }
            boolean snoozed = p.has("snoozed_until_ms") && !p.isNull("snoozed_until_ms");
            projects.put(new JSONObject().put("id", pid).put("chats", ids).put("main", main).put("snoozed", snoozed)
                    .put("snoozed_label", snoozed ? when(p.getLong("snoozed_until_ms")) : JSONObject.NULL));
        }
        JSONArray threads = new JSONArray(), settled = new JSONArray(), snoozedChats = new JSONArray();
        for (JSONObject c : chats) {
            boolean inProject = live.contains(c.optString("project_id")) && !c.isNull("project_id");
            if (c.optBoolean("settled") || !inProject && !c.isNull("project_id")) settled.put(c.optString("id"));
            else if (snoozed(c)) snoozedChats.put(c.optString("id"));
            else if (!inProject) threads.put(c.optString("id"));
        }
        return new JSONObject().put("projects", projects).put("threads", threads).put("settled", settled)
                .put("snoozed", snoozedChats).put("settled_projects", settledProjects);
    }

    private static boolean snoozed(JSONObject c) {
        return c.has("snoozed_until_ms") && !c.isNull("snoozed_until_ms") && c.optLong("snoozed_until_ms") > System.currentTimeMillis();
    }

    // ── events and notes ────────────────────────────────────────────────────

    /** Held until something changes past `since`, or about 25 s. */
    private Http.Reply events(Http.Req r, Matcher m) throws Exception {
        long since = Long.parseLong(r.param("since") == null ? "0" : r.param("since"));
        long end = System.currentTimeMillis() + HOLD_MS;
        for (long left; h.rev == since && (left = end - System.currentTimeMillis()) > 0; ) h.wait(left);
        JSONArray changed = new JSONArray();
        for (Map.Entry<String, Long> e : h.changedChats.entrySet()) if (e.getValue() > since) changed.put(e.getKey());
        return Http.Reply.ok(new JSONObject().put("rev", h.rev).put("changed_chats", changed)
                .put("state_changed", h.rev != since).put("inbox", h.list("inbox").length()));
    }

    /** Notes past the phone's cursor, held up to wait_ms while there are none. */
    private Http.Reply alive(Http.Req r, Matcher m) throws Exception {
        JSONObject b = r.json();
        long since = b.optLong("since"), end = System.currentTimeMillis() + Math.min(b.optLong("wait_ms"), 240_000);
        JSONArray notes = h.list("notes");
        for (long left; last(notes) <= since && (left = end - System.currentTimeMillis()) > 0; ) h.wait(left);
        JSONArray out = new JSONArray();
        for (JSONObject n : objects(notes)) if (n.optLong("n") > since) out.put(n);
        return Http.Reply.ok(new JSONObject().put("last", last(notes)).put("notes", out));
    }

    private static long last(JSONArray notes) {
        long n = 0;
        for (int i = 0; i < notes.length(); i++) n = Math.max(n, notes.optJSONObject(i).optLong("n"));
        return n;
    }

    private Http.Reply chatLink(Http.Req r, Matcher m) throws Exception {
        String url = r.param("url") == null ? "" : r.param("url");
        String gid = url.replaceFirst("^harbor://chat/", "").replaceFirst("\\?.*$", "");
        JSONObject c = url.startsWith("harbor://chat/") ? find(gid) : null;
        return Http.Reply.ok(new JSONObject().put("chat", c == null ? JSONObject.NULL : c.optString("id"))
                .put("missing", c == null ? "That chat isn't on " + h.name + "." : ""));
    }

    // ── chats and items ─────────────────────────────────────────────────────

    private Http.Reply newChat(Http.Req r, Matcher m) throws Exception {
        JSONObject b = r.json();
        String project = b.isNull("project_id") ? null : b.optString("project_id", null);
        if (project != null && project(project) == null) return Http.Reply.error(404, "No such project on " + h.name);
        String id = newId();
        String text = b.optString("text").trim();
        JSONObject c = new JSONObject().put("id", id).put("role", "lead")
                .put("title", text.isEmpty() ? "New chat" : text.length() > 40 ? text.substring(0, 40) + "…" : text)
                .put("project_id", project == null ? JSONObject.NULL : project).put("updated_ms", System.currentTimeMillis())
                .put("main", b.optBoolean("main"));
        for (String k : new String[]{"device", "account", "model", "effort", "access"}) c.put(k, b.optString(k));
        c.put("fast", b.optBoolean("fast"));
        if (b.optBoolean("worktree")) {
            c.put("worktree", new JSONObject().put("name", id).put("gone", false)).put("branch", "harbor/" + id);
            // Its branch starts from the base sent (else the checkout's branch) and joins the project's branches.
            JSONObject g = project == null ? null : HubProjects.git(project(project));
            if (g != null) {
                c.put("base", b.optString("base").isEmpty() ? g.optString("current") : b.optString("base"));
                g.getJSONArray("local").put("harbor/" + id);
            }
        }
        h.list("chats").put(c);
        map("items").put(id, new JSONArray());
        if (c.optBoolean("main")) main(c);
        deliver(c, text, b.optJSONArray("files"), null, "", r);
        return Http.Reply.ok(new JSONObject().put("id", id));
    }

    private String newId() {
        String id;
        do id = "c" + Long.toHexString(random.nextLong() & 0xffffffffffL); while (find(id) != null);
        return id;
    }

    private Http.Reply items(Http.Req r, Matcher m) throws Exception {
        String id = m.group(1);
        JSONObject c = find(id);
        if (c == null) return Http.Reply.error(404, "That chat was deleted.");
        long since = Long.parseLong(r.param("since") == null ? "0" : r.param("since"));
        JSONArray all = items(c.getString("id")), out = new JSONArray();
        for (JSONObject it : objects(all)) if (since == 0 || it.optLong("rev") > since) out.put(it);
        JSONObject reply = new JSONObject().put("rev", h.rev).put("items", out).put("count", all.length())
                .put("running", turn(c).optBoolean("running")).put("typing", typers(c.getString("id")))
                .put("status", status(c));
        if (drafts.containsKey(c.getString("id"))) reply.put("draft", drafts.get(c.getString("id")));
        return Http.Reply.ok(reply);
    }

    /** The bars under the transcript: queue, working, wait, limit, folder, sub-agents. */
    private JSONObject status(JSONObject c) throws Exception {
        JSONObject t = turn(c);
        boolean running = t.optBoolean("running");
        JSONObject s = new JSONObject().put("queue", queue(c)).put("held", t.optBoolean("held")).put("can_steer", running)
                .put("suggestion", t.optString("suggestion"));
        if (running) s.put("working", new JSONObject().put("since_ms", t.optLong("since_ms")).put("text", "Working…"));
        if (t.has("wait")) s.put("wait", t.get("wait"));
        // A pinned chat is offered another account for this turn instead of a move.
        JSONObject pin = c.optJSONObject("pin");
        if (t.has("limit")) s.put("limit", new JSONObject(t.get("limit").toString())
                .put("pinned", pin == null ? JSONObject.NULL : new JSONObject().put("scope", pin.optString("scope"))));
        JSONObject p = project(c.optString("project_id"));
        if (elsewhere(p)) s.put("folder", folder(p));
        JSONArray rows = new JSONArray(), waiting = new JSONArray();
        JSONObject team = map("teams").optJSONObject(c.getString("id"));
        for (JSONObject a : objects(team == null ? null : team.optJSONArray("agents"))) {
            JSONObject sub = find(a.optString("id"));
            if (sub == null || !turn(sub).optBoolean("running")) continue;
            refresh(sub);
            rows.put(new JSONObject().put("id", sub.getString("id")).put("name", a.optString("name")).put("logo", logo(sub.optString("account")))
                    .put("badge", "").put("since_ms", turn(sub).optLong("since_ms")).put("task", sub.optString("title"))
                    .put("model", sub.optString("model")));
            waiting.put(new JSONObject().put("name", a.optString("name")));
        }
        if (rows.length() > 0) {
            s.put("agents", new JSONObject().put("rows", rows).put("folded", false).put("header", true).put("title", "Sub-agents"));
            if (!running) s.put("waiting", new JSONObject().put("agents", waiting).put("queued", queue(c).length()));
        }
        return s;
    }

    /** The bundled logo of an account's kind (Labels.logo names the same files). */
    private String logo(String account) {
        for (JSONObject a : objects(h.list("accounts")))
            if (a.optString("id").equals(account))
                switch (a.optString("kind")) {
                    case "claude": return "p-claude-color.rgba";
                    case "codex": return "p-openai.a8";
                    case "opencode": return "p-opencode.a8";
                    default: return "";
                }
        return "";
    }

    // ── sending, the queue, turns ───────────────────────────────────────────

    /** A message in: taken once per client_id; while a turn runs it steers or waits in the queue. */
    private void send(String id, JSONObject b, Http.Req r) throws Exception {
        JSONObject c = find(id);
        if (c == null) throw new Missing();
        String cid = b.optString("client_id");
        if (!cid.isEmpty() && !clientIds.add(cid)) return;
        String text = b.optString("text").trim();
        JSONArray files = b.optJSONArray("files");
        drafts.remove(c.getString("id"));
        Map<String, JSONObject> t = typing.get(c.getString("id"));
        if (t != null) t.remove(you(r));
        if (b.optBoolean("resume") && text.isEmpty() && (files == null || files.length() == 0)) { go(c, false); return; }
        if (turn(c).optBoolean("running") && "queue".equals(b.optString("mode"))) {
            JSONObject q = new JSONObject().put("id", nextQueueId(c)).put("text", text).put("intent", "")
                    .put("sending", false).put("editing", false).put("note", "").put("files", names(files)).put("ids", files == null ? new JSONArray() : files);
            queue(c).put(q);
            touch(c.getString("id"));
            return;
        }
        deliver(c, text, files, b.optJSONArray("mentions"), turn(c).optBoolean("running") ? "steer" : "", r);
    }

    /** The user's item, and a plain item answering it. */
    private void deliver(JSONObject c, String text, JSONArray files, JSONArray mentions, String intent, Http.Req r) throws Exception {
        String id = c.getString("id");
        JSONObject user = new JSONObject().put("kind", "user").put("text", text);
        JSONArray images = new JSONArray(), paths = new JSONArray();
        for (int i = 0; files != null && i < files.length(); i++) {
            String up = files.optString(i), name = up.substring(up.lastIndexOf('/') + 1);
            if (name.matches("(?i).*\\.(png|jpe?g|gif|webp)"))
                images.put(new JSONObject().put("url", "/v1/image?path=" + enc("uploads/" + up) + "&max=512&chat=" + id).put("name", name));
            else paths.put("uploads/" + up);
        }
        if (images.length() > 0) user.put("images", images);
        if (paths.length() > 0) user.put("files", paths);
        if (mentions != null && mentions.length() > 0) user.put("mentions", mentions);
        if (!intent.isEmpty()) user.put("intent", intent).put("look", new JSONObject().put("steer", true));
        add(c, user);
        int n = files == null ? 0 : files.length();
        String said = text.length() > 80 ? text.substring(0, 80) + "…" : text;
        add(c, new JSONObject().put("kind", "text").put("markdown", (said.isEmpty() ? "Received" : "Received “" + said + "”")
                + (n == 0 ? "" : n == 1 ? " with 1 file" : " with " + n + " files")
                + ". No agent runs on " + h.name + ", so nothing else happens."));
        turn(c).remove("wait");
    }

    /** Appends an item under a new revision. */
    private void add(JSONObject c, JSONObject it) throws Exception {
        JSONArray all = items(c.getString("id"));
        dress(it, all.length(), System.currentTimeMillis() / 1000);
        all.put(it);
        c.put("updated_ms", System.currentTimeMillis());
        touch(c.getString("id"), it);
    }

    /** Marks a chat changed, gives its changed items the new revision and brings its record up to date. */
    private void touch(String chat, JSONObject... changed) throws Exception {
        h.changed(chat);
        for (JSONObject it : changed) it.put("rev", h.rev);
        JSONObject c = find(chat);
        if (c != null) refresh(c);
    }

    /**
     * Resume or continue: a held queue is let go and its messages are taken in; with nothing
     * waiting the turn runs again (until it is stopped). continue also clears a usage limit.
     */
    private void go(JSONObject c, boolean limit) throws Exception {
        JSONObject t = turn(c);
        t.put("held", false);
        if (limit) t.remove("limit");
        JSONArray q = queue(c);
        if (q.length() == 0) {
            if (!t.optBoolean("running")) t.put("running", true).put("since_ms", System.currentTimeMillis());
            touch(c.getString("id"));
            return;
        }
        while (q.length() > 0) {
            JSONObject e = (JSONObject) q.remove(0);
            deliver(c, e.optString("text"), e.optJSONArray("ids"), null, t.optBoolean("running") ? "promoted" : "", null);
        }
    }

    private Http.Reply stop(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        JSONArray returned = new JSONArray();
        if (r.json().optBoolean("hold")) {
            for (JSONObject q : objects(queue(c)))
                returned.put(new JSONObject().put("text", q.optString("text")).put("files", q.optJSONArray("ids")));
            turn(c).put("queue", new JSONArray());
        }
        end(c);
        return Http.Reply.ok(new JSONObject().put("returned", returned));
    }

    /** Stops this chat's turn and its sub-agents'; the queue waits (held) until resumed. */
    private Http.Reply stopAll(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        JSONObject team = map("teams").optJSONObject(c.getString("id"));
        for (JSONObject a : objects(team == null ? null : team.optJSONArray("agents"))) {
            JSONObject sub = find(a.optString("id"));
            if (sub != null) end(sub);
        }
        if (queue(c).length() > 0) turn(c).put("held", true);
        end(c);
        return ok();
    }

    /** Ends a turn: its unfinished tool calls are marked stopped. */
    private void end(JSONObject c) throws Exception {
        JSONObject t = turn(c);
        boolean was = t.optBoolean("running");
        t.put("running", false).remove("since_ms");
        t.remove("account");
        List<JSONObject> cut = new ArrayList<>();
        for (JSONObject it : objects(items(c.getString("id"))))
            if ("tool".equals(it.optString("kind")) && !it.optBoolean("done", !it.isNull("result"))) {
                it.put("result", "Stopped").put("done", true).put("is_error", true);
                cut.add(it);
            }
        touch(c.getString("id"), cut.toArray(new JSONObject[0]));
        if (was) add(c, new JSONObject().put("kind", "notice").put("icon", "alert").put("text", "Stopped"));
        // The lead's agent strip changes with its sub-agents.
        for (Iterator<String> k = map("teams").keys(); k.hasNext(); ) {
            String lead = k.next();
            for (JSONObject a : objects(map("teams").getJSONObject(lead).optJSONArray("agents")))
                if (a.optString("id").equals(c.getString("id"))) h.changed(lead);
        }
    }

    private long nextQueueId(JSONObject c) {
        JSONObject t = turn(c);
        long n = t.optLong("next", 1);
        for (JSONObject q : objects(queue(c))) n = Math.max(n, q.optLong("id") + 1);
        try { t.put("next", n + 1); } catch (Exception ignored) {}
        return n;
    }

    /** The index in the queue of the entry the path names; a 404 when it already left. */
    private int queued(Matcher m) throws Exception {
        JSONArray q = queue(chat(m));
        for (int i = 0; i < q.length(); i++) if (q.getJSONObject(i).optLong("id") == Long.parseLong(m.group(2))) return i;
        throw new Missing();
    }

    private Http.Reply queueSteer(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        JSONObject e = (JSONObject) queue(c).remove(queued(m));
        deliver(c, e.optString("text"), e.optJSONArray("ids"), null, turn(c).optBoolean("running") ? "promoted" : "", r);
        return ok();
    }

    private Http.Reply queueMove(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        JSONArray q = queue(c);
        JSONObject e = (JSONObject) q.remove(queued(m));
        int to = Math.max(0, Math.min(r.json().optInt("to"), q.length()));
        JSONArray out = new JSONArray();
        for (int i = 0; i <= q.length(); i++) {
            if (i == to) out.put(e);
            if (i < q.length()) out.put(q.get(i));
        }
        turn(c).put("queue", out);
        touch(c.getString("id"));
        return ok();
    }

    private Http.Reply queueEdit(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), b = r.json();
        JSONObject e = queue(c).getJSONObject(queued(m));
        e.put("editing", b.optBoolean("editing"));
        if (b.has("text")) e.put("text", b.optString("text"));
        touch(c.getString("id"));
        return ok();
    }

    private Http.Reply typing(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), b = r.json();
        String id = c.getString("id"), me = you(r);
        Map<String, JSONObject> t = typing.computeIfAbsent(id, k -> new HashMap<>());
        if (b.optBoolean("typing"))
            t.put(me, new JSONObject().put("device", me).put("label", r.header("x-harbor-device")).put("kind", b.optString("kind", "phone"))
                    .put("at", System.currentTimeMillis()));
        else t.remove(me);
        JSONObject d = b.optJSONObject("draft");
        if (d != null) {
            JSONArray files = new JSONArray();
            for (int i = 0; d.optJSONArray("files") != null && i < d.getJSONArray("files").length(); i++) {
                String up = d.getJSONArray("files").optString(i);
                files.put(new JSONObject().put("id", up).put("name", up.substring(up.lastIndexOf('/') + 1)).put("path", "uploads/" + up));
            }
            drafts.put(id, new JSONObject().put("rev", h.rev + 1).put("by", me).put("text", d.optString("text"))
                    .put("files", files).put("mentions", d.optJSONArray("mentions") == null ? new JSONArray() : d.getJSONArray("mentions")));
        }
        touch(id);
        return ok();
    }

    // ── item actions ────────────────────────────────────────────────────────

    /** A new chat that goes on from an item: it opens with a link back, and the item links to it. */
    private String fork(JSONObject c, int seq) throws Exception {
        JSONArray all = items(c.getString("id"));
        if (seq < 0) seq = all.length() - 1;
        if (seq < 0 || seq >= all.length()) throw new Missing();
        String id = newId();
        JSONObject f = new JSONObject(c.toString());
        for (String k : new String[]{"draft", "typing", "gid", "snoozed_until_ms", "worktree", "branch"}) f.remove(k);
        f.put("id", id).put("title", c.optString("title") + " (fork)").put("main", false).put("settled", false)
                .put("updated_ms", System.currentTimeMillis());
        h.list("chats").put(f);
        map("items").put(id, new JSONArray());
        add(f, new JSONObject().put("kind", "forked_from").put("chat", c.getString("id")));
        JSONObject from = all.getJSONObject(seq);
        JSONArray after = from.optJSONArray("forks_after");
        from.put("forks_after", (after == null ? new JSONArray() : after).put(id));
        touch(c.getString("id"), from);
        return id;
    }

    /** An item, or a piece of it, as a mention for the next message. */
    private Http.Reply mention(JSONObject c, int seq, String piece) throws Exception {
        JSONArray all = items(c.getString("id"));
        if (seq < 0 || seq >= all.length()) return Http.Reply.error(404, "No such message");
        JSONObject it = all.getJSONObject(seq);
        String kind = it.optString("kind"), text = it.optString("markdown", it.optString("text"));
        String from = "user".equals(kind) ? "You" : "message".equals(kind) ? it.optString("from") : "Agent";
        boolean excerpt = piece != null && !piece.isEmpty();
        return Http.Reply.ok(new JSONObject().put("mention", new JSONObject().put("item", seq).put("excerpt", excerpt)
                .put("text", excerpt ? piece : text).put("from", from).put("kind", kind)));
    }

    private Http.Reply pin(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), b = r.json();
        if (b.isNull("account")) c.put("pin", JSONObject.NULL);
        else {
            String label = b.optString("account");
            for (JSONObject a : objects(h.list("accounts"))) if (a.optString("id").equals(label)) label = a.optString("label");
            c.put("pin", new JSONObject().put("scope", "chat").put("label", label).put("tip", "This chat stays on " + label)
                    .put("why", JSONObject.NULL).put("account", b.optString("account")));
            c.put("account", b.optString("account"));
        }
        touch(c.getString("id"));
        refresh(c);
        return Http.Reply.ok(new JSONObject().put("chat", c));
    }

    /** This PC's commands (its "slash" list) and those that only work inside a chat. */
    private JSONArray slash() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject e : objects(h.data.optJSONArray("slash"))) out.put(e);
        String[][] chat = {{"new", "Start a new chat"}, {"fork", "Fork this chat"}, {"settle", "Settle this chat"},
                {"clear-queue", "Drop the waiting messages"}};
        for (String[] e : chat)
            out.put(new JSONObject().put("name", e[0]).put("aliases", new JSONArray()).put("description", e[1]).put("hint", "")
                    .put("source", "builtin").put("badge", "Harbor").put("skill", false).put("command", e[0]));
        return out;
    }

    private Http.Reply slashRun(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        String command = r.json().optString("command");
        switch (command) {
            case "fork": return Http.Reply.ok(new JSONObject().put("id", fork(c, -1)));
            case "clear-queue": {
                int n = queue(c).length();
                turn(c).put("queue", new JSONArray());
                touch(c.getString("id"));
                return Http.Reply.ok(new JSONObject().put("dropped", n));
            }
            case "settle": settle(c, true); return ok();
            case "plan": c.put("access", "plan"); break;
            case "default": c.put("access", h.data.optJSONObject("defaults").optString("access")); break;
            default: return Http.Reply.error(400, "Unknown command /" + command);
        }
        touch(c.getString("id"));
        refresh(c);
        return Http.Reply.ok(new JSONObject().put("chat", c));
    }

    /** Text an app or a link hands to the chat, as a notice the agent and the user can read. */
    private Http.Reply context(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), b = r.json();
        JSONObject app = b.optJSONObject("app");
        String from = app != null ? app.optString("label") : b.isNull("from") ? "" : b.optString("from");
        add(c, new JSONObject().put("kind", "notice").put("icon", "bot")
                .put("text", from.isEmpty() ? "Context from a link" : "Context from " + from).put("detail", b.optString("text")));
        return ok();
    }

    // ── the chat's own settings ─────────────────────────────────────────────

    private Http.Reply patch(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), b = r.json();
        for (String k : new String[]{"account", "model", "effort", "access", "device", "title"})
            if (b.has(k)) c.put(k, b.optString(k));
        if (b.has("fast")) c.put("fast", b.optBoolean("fast"));
        if (b.has("snoozed_until_ms")) c.put("snoozed_until_ms", b.isNull("snoozed_until_ms") ? JSONObject.NULL : b.getLong("snoozed_until_ms"));
        if (b.has("settled")) settle(c, b.optBoolean("settled"));
        touch(c.getString("id"));
        refresh(c);
        return Http.Reply.ok(new JSONObject().put("chat", c));
    }

    private void settle(JSONObject c, boolean on) throws Exception {
        c.put("settled", on);
        // A settled chat gives up its project's main slot.
        if (on && c.optBoolean("main")) c.put("main", false);
        if (on) end(c);
        touch(c.getString("id"));
    }

    private void main(JSONObject c) throws Exception {
        if (c.isNull("project_id")) return;
        for (JSONObject o : objects(h.list("chats")))
            if (c.optString("project_id").equals(o.optString("project_id"))) o.put("main", o == c);
        c.put("settled", false);
        touch(c.getString("id"));
    }

    private Http.Reply delete(Http.Req r, Matcher m) throws Exception {
        String id = chat(m).getString("id");
        drop(id);
        for (Iterator<String> k = map("teams").keys(); k.hasNext(); ) {
            JSONArray agents = map("teams").getJSONObject(k.next()).optJSONArray("agents");
            for (int i = agents == null ? -1 : agents.length() - 1; i >= 0; i--)
                if (id.equals(agents.getJSONObject(i).optString("id"))) agents.remove(i);
        }
        map("teams").remove(id);
        h.changed(id);
        return ok();
    }

    /** Takes a chat and its items out of this PC's record; returns them. */
    private Object[] drop(String id) {
        JSONArray chats = h.list("chats");
        Object record = null;
        for (int i = chats.length() - 1; i >= 0; i--)
            if (id.equals(chats.optJSONObject(i).optString("id"))) record = chats.remove(i);
        map("turns").remove(id);
        drafts.remove(id);
        typing.remove(id);
        return new Object[]{record, map("items").remove(id)};
    }

    // ── moves between PCs and workspaces ────────────────────────────────────

    private Http.Reply moveTargets(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        JSONArray targets = new JSONArray();
        for (HubServer s : h.siblings) targets.put(new JSONObject().put("id", s.id).put("name", s.name).put("why", missing(c, s)));
        return Http.Reply.ok(new JSONObject().put("targets", targets).put("why", JSONObject.NULL));
    }

    /** Why a chat can't move to that PC: its project isn't there. */
    private Object missing(JSONObject c, HubServer to) {
        JSONObject p = project(c.optString("project_id"));
        if (c.isNull("project_id") || p == null) return JSONObject.NULL;
        synchronized (to) {
            for (JSONObject o : objects(to.list("projects"))) if (o.optString("name").equals(p.optString("name"))) return JSONObject.NULL;
        }
        return p.optString("name") + " isn't on " + to.name;
    }

    private Http.Reply movePc(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        String pc = r.json().optString("pc");
        HubServer to = null;
        for (HubServer s : h.siblings) if (s.id.equals(pc)) to = s;
        if (to == null) return Http.Reply.error(404, "No PC " + pc + " here");
        Object why = missing(c, to);
        if (why != JSONObject.NULL) return Http.Reply.error(409, (String) why);
        moveTo(c, to);
        return Http.Reply.ok(new JSONObject().put("to", to.name));
    }

    /** Moves a chat, its items and its run to that PC, in the project of the same name there. */
    private void moveTo(JSONObject c, HubServer to) throws Exception {
        end(c);
        String id = c.getString("id");
        JSONObject p = project(c.optString("project_id"));
        Object[] out = drop(id);
        JSONObject moved = (JSONObject) out[0];
        moved.put("home", to.id).remove("home_name");
        moved.remove("draft");
        synchronized (to) {
            for (JSONObject o : objects(to.list("projects")))
                if (p != null && o.optString("name").equals(p.optString("name"))) moved.put("project_id", o.optString("id"));
            to.list("chats").put(moved);
            JSONObject items = to.data.optJSONObject("items");
            if (items == null) to.data.put("items", items = new JSONObject());
            items.put(id, out[1] == null ? new JSONArray() : out[1]);
            to.changed(id);
        }
        h.changed(id);
    }

    // ── a chat's folder on another PC, and a pinned account at its limit ────

    /** Whether the project's folder is on another PC, which its record names. */
    private boolean elsewhere(JSONObject p) { return p != null && !p.optString("pc", h.id).equals(h.id); }

    /** The folder bar: the project's folder is on its owner's PC, or being cloned here. */
    private JSONObject folder(JSONObject p) throws Exception {
        String name = p.optString("name");
        if (p.has("cloning"))
            return new JSONObject().put("cloning", true).put("text", "Cloning " + name + " into " + p.optString("cloning") + "…");
        String owner = pcName(p.optString("pc"));
        return new JSONObject().put("cloning", false).put("text", name + "'s folder is on " + owner + ", not on " + h.name + ".")
                .put("action", "Clone here").put("suggested", HubProjects.root(h).resolve("src").resolve(name).toString())
                .put("owner", new JSONObject().put("name", owner));
    }

    /** Makes the project's folder at the path on this PC's disk (or uses the folder there), after CLONE_MS. */
    private Http.Reply cloneHere(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), p = project(c.optString("project_id"));
        if (!elsewhere(p)) return Http.Reply.error(409, "Its folder is on " + h.name + " already");
        Path root = HubProjects.root(h), dir = root.resolve(r.json().optString("path")).normalize();
        if (!dir.startsWith(root) || Files.exists(dir) && !Files.isDirectory(dir))
            return Http.Reply.error(400, "Can't use " + dir + " on " + h.name + ": pick a folder under " + root);
        p.put("cloning", dir.toString());
        touchProject(p);
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(HubProjects.CLONE_MS);
                synchronized (h) {
                    Files.createDirectories(dir);
                    p.remove("cloning");
                    p.remove("pc");
                    p.put("path", dir.toString());
                    touchProject(p);
                    h.changed(null);
                }
            } catch (Exception ignored) {}
        }, "clone");
        t.setDaemon(true);
        t.start();
        return ok();
    }

    private void touchProject(JSONObject p) throws Exception {
        for (JSONObject c : objects(h.list("chats")))
            if (p.optString("id").equals(c.optString("project_id"))) touch(c.getString("id"));
    }

    /** Makes the chat on the PC that has its project's folder, as a move there does; answers its id. */
    private Http.Reply runOn(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), p = project(c.optString("project_id"));
        HubServer owner = elsewhere(p) ? HubProjects.pc(h, p.optString("pc")) : null;
        if (owner == null) return Http.Reply.error(409, "Its folder is on " + h.name + " already");
        moveTo(c, owner);
        return Http.Reply.ok(new JSONObject().put("id", c.getString("id")));
    }

    /** This turn goes on with another account than the pinned one; the pin stays. */
    private Http.Reply useOther(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), pin = c.optJSONObject("pin");
        if (pin == null || !turn(c).has("limit")) return Http.Reply.error(409, "No pinned account is at its limit here");
        for (JSONObject a : objects(h.list("accounts")))
            if (!a.optString("id").equals(pin.optString("account"))) {
                turn(c).put("account", a.optString("id"));
                go(c, true);
                return ok();
            }
        return Http.Reply.error(409, "No other account on " + h.name);
    }

    /** The account's workspaces as a menu: where the chat shows (move) or is shared (share). */
    private JSONObject spaces(JSONObject c, boolean share) throws Exception {
        refresh(c);
        String own = c.optString("workspace");
        List<String> shared = new ArrayList<>();
        for (int i = 0; i < c.getJSONArray("shared").length(); i++) shared.add(c.getJSONArray("shared").optString(i));
        JSONArray items = new JSONArray();
        for (JSONObject w : ownersWorkspaces()) {
            String id = w.optString("id");
            if (share && id.equals(own)) {
                items.put(new JSONObject().put("id", id).put("label", w.optString("name")).put("hint", "Its own workspace")
                        .put("on", true).put("owner", true).put("locked", true));
                continue;
            }
            JSONObject o = new JSONObject().put("id", id).put("label", w.optString("name"))
                    .put("on", share ? shared.contains(id) : id.equals(own));
            if (share) o.put("hint", shared.contains(id) ? "Shown there too" : "").put("owner", false).put("locked", false);
            else o.put("hint", id.equals(own) ? "Shows here now" : "");
            items.put(o);
        }
        JSONObject out = new JSONObject().put("why", JSONObject.NULL).put("items", items);
        if (share) out.put("line", "");
        return out;
    }

    /** The account's workspaces this PC's owner belongs to: where its chats can show. */
    private List<JSONObject> ownersWorkspaces() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject w : objects(h.workspaces))
            for (JSONObject m : objects(w.optJSONArray("members")))
                if (m.optString("id").equals(h.data.optString("owner")) && !out.contains(w)) out.add(w);
        return out;
    }

    private String wsName(String id) {
        for (JSONObject w : ownersWorkspaces()) if (w.optString("id").equals(id)) return w.optString("name");
        return id;
    }

    private Http.Reply workspace(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        String ws = r.json().optString("workspace");
        if (wsName(ws).equals(ws)) return Http.Reply.error(404, "No workspace " + ws);
        c.put("workspace", ws);
        touch(c.getString("id"));
        return Http.Reply.ok(new JSONObject().put("notice", "It shows under " + wsName(ws) + " now"));
    }

    private Http.Reply share(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m), b = r.json();
        String ws = b.optString("workspace");
        if (wsName(ws).equals(ws)) return Http.Reply.error(404, "No workspace " + ws);
        refresh(c);
        JSONArray shared = c.getJSONArray("shared"), out = new JSONArray();
        for (int i = 0; i < shared.length(); i++) if (!ws.equals(shared.optString(i))) out.put(shared.optString(i));
        if (b.optBoolean("on")) out.put(ws);
        c.put("shared", out);
        touch(c.getString("id"));
        return Http.Reply.ok(new JSONObject().put("notice", (b.optBoolean("on") ? "Shared with " : "No longer shared with ") + wsName(ws)));
    }

    /** The lead's sub-agents, its processes, wake-ups and webhooks. */
    private Http.Reply team(Http.Req r, Matcher m) throws Exception {
        JSONObject c = chat(m);
        String lead = c.getString("id");
        for (Iterator<String> k = map("teams").keys(); k.hasNext(); ) {
            String l = k.next();
            for (JSONObject a : objects(map("teams").getJSONObject(l).optJSONArray("agents")))
                if (a.optString("id").equals(lead)) lead = l;
        }
        JSONObject team = map("teams").optJSONObject(lead);
        JSONArray agents = new JSONArray();
        for (JSONObject a : objects(team == null ? null : team.optJSONArray("agents"))) {
            JSONObject sub = find(a.optString("id"));
            if (sub == null) continue;
            refresh(sub);
            JSONObject t = turn(sub);
            agents.put(new JSONObject().put("id", sub.getString("id")).put("name", a.optString("name"))
                    .put("settled", sub.optBoolean("settled")).put("running", t.optBoolean("running")).put("queued", queue(sub).length())
                    .put("paused", t.optBoolean("held") ? "held" : JSONObject.NULL).put("started_ms", t.optLong("since_ms"))
                    .put("updated_ms", sub.optLong("updated_ms")).put("model", sub.optString("model")).put("account", sub.optString("account"))
                    .put("title", sub.optString("title")));
        }
        JSONObject l = find(lead);
        return Http.Reply.ok(new JSONObject().put("lead", lead).put("project_id", l == null ? JSONObject.NULL : l.opt("project_id"))
                .put("home", h.name).put("agents", agents)
                .put("processes", arr(team, "processes")).put("wakeups", arr(team, "wakeups")).put("webhooks", arr(team, "webhooks")));
    }

    private static JSONArray arr(JSONObject o, String k) {
        JSONArray a = o == null ? null : o.optJSONArray(k);
        return a == null ? new JSONArray() : a;
    }

    // ── uploads, images, files ──────────────────────────────────────────────

    private Http.Reply upload(Http.Req r, Matcher m) throws Exception {
        String name = r.param("name") == null ? "file" : r.param("name").replaceAll("[/\\\\]", "_");
        String id = "u" + (++uploaded) + "/" + name;
        h.uploads.put(id, r.body);
        return Http.Reply.ok(new JSONObject().put("id", id));
    }

    /** Bytes behind a path: an upload, or a file of the starting data; null when there is none. */
    private byte[] file(String path) {
        if (path.startsWith("uploads/")) return h.uploads.get(path.substring(8));
        JSONObject files = h.data.optJSONObject("files");
        return files == null || !files.has(path) ? null : files.optString(path).getBytes(StandardCharsets.UTF_8);
    }

    private Http.Reply image(Http.Req r, Matcher m) throws Exception {
        String path = r.param("path") == null ? "" : r.param("path");
        byte[] b = file(path);
        if (b != null) return Http.Reply.bytes(200, "application/octet-stream", b);
        int max = r.param("max") == null ? 512 : Integer.parseInt(r.param("max"));
        return Http.Reply.bytes(200, "image/png", png(path, Math.max(16, Math.min(max, 640))));
    }

    /** A picture for a path the PC has no pixels for: a disc on a plain ground, its colours from the path. */
    static byte[] png(String seed, int w) throws Exception {
        int ht = w * 3 / 4, hash = seed.hashCode();
        int ground = 0xFF000000 | (hash & 0x7F7F7F) + 0x404040, disc = 0xFF000000 | ~hash & 0xFFFFFF;
        BufferedImage img = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
        int cx = w / 2, cy = ht / 2, rad = ht / 3;
        for (int y = 0; y < ht; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, (x - cx) * (x - cx) + (y - cy) * (y - cy) <= rad * rad ? disc : ground);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A file's bytes, whole or from a Range (206 with Content-Range, 416 past the end). */
    private Http.Reply fileRoute(Http.Req r, Matcher m) throws Exception {
        byte[] b = file(r.param("path") == null ? "" : r.param("path"));
        if (b == null) return Http.Reply.error(404, "gone");
        String range = r.header("range");
        Matcher rm = range == null ? null : java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (rm == null || !rm.matches()) return Http.Reply.bytes(200, "application/octet-stream", b);
        long from = Long.parseLong(rm.group(1));
        if (from >= b.length) return Http.Reply.error(416, "past the end").header("Content-Range", "bytes */" + b.length);
        long to = rm.group(2).isEmpty() ? b.length - 1 : Math.min(Long.parseLong(rm.group(2)), b.length - 1);
        byte[] part = java.util.Arrays.copyOfRange(b, (int) from, (int) to + 1);
        return Http.Reply.bytes(206, "application/octet-stream", part).header("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
    }

    // ── inbox ───────────────────────────────────────────────────────────────

    private JSONArray inbox() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject i : objects(h.list("inbox")))
            out.put(new JSONObject().put("id", i.optString("id")).put("kind", i.optString("kind")).put("name", i.optString("name"))
                    .put("text", i.optString("text")));
        return out;
    }

    private JSONObject inboxItem(Matcher m) throws Missing {
        String id = Http.decode(m.group(1));
        for (JSONObject i : objects(h.list("inbox"))) if (i.optString("id").equals(id)) return i;
        throw new Missing();
    }

    private Http.Reply inboxBytes(Http.Req r, Matcher m) throws Exception {
        JSONObject i = inboxItem(m);
        String kind = i.optString("kind");
        byte[] b = "image".equals(kind) || "clip-image".equals(kind) ? png(i.optString("name"), 640)
                : ("text".equals(kind) ? i.optString("text") : i.optString("body")).getBytes(StandardCharsets.UTF_8);
        return Http.Reply.bytes(200, "application/octet-stream", b);
    }

    private Http.Reply inboxDone(Http.Req r, Matcher m) throws Exception {
        JSONObject i = inboxItem(m);
        JSONArray all = h.list("inbox");
        for (int k = all.length() - 1; k >= 0; k--) if (all.optJSONObject(k) == i) all.remove(k);
        h.changed(null);
        return ok();
    }

    // ── transcribe and usage ────────────────────────────────────────────────

    /**
     * This PC can't recognise speech: it says how much audio it heard (16-bit PCM above a
     * whisper), or nothing when the recording is silent.
     */
    private Http.Reply transcribe(Http.Req r, Matcher m) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(r.body).order(ByteOrder.LITTLE_ENDIAN);
        if (r.body.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
            return Http.Reply.error(400, "That isn't a WAV recording");
        int rate = 0, channels = 1, at = 12;
        double heard = 0;
        while (at + 8 <= r.body.length) {
            int id = b.getInt(at), len = b.getInt(at + 4);
            if (id == 0x20746d66) { channels = b.getShort(at + 10); rate = b.getInt(at + 12); }
            if (id == 0x61746164 && rate > 0) {
                int loud = 0, n = Math.min(len, r.body.length - at - 8) / 2;
                for (int i = 0; i < n; i++) if (Math.abs(b.getShort(at + 8 + 2 * i)) > 600) loud++;
                heard = loud == 0 ? 0 : (double) n / channels / rate;
            }
            at += 8 + len + (len & 1);
        }
        String text = heard == 0 ? "" : String.format(Locale.US, "[%.1f s of audio; %s can't turn speech into words]", heard, h.name);
        return Http.Reply.ok(new JSONObject().put("text", text).put("command", JSONObject.NULL));
    }

    private Http.Reply usage(Http.Req r, Matcher m) throws Exception {
        return Http.Reply.ok(new JSONObject().put("limits", accounts(true)));
    }

    // ── the records ─────────────────────────────────────────────────────────

    private JSONObject map(String key) {
        JSONObject o = h.data.optJSONObject(key);
        if (o == null) try { h.data.put(key, o = new JSONObject()); } catch (Exception ignored) {}
        return o;
    }

    private JSONArray items(String chat) {
        JSONArray a = map("items").optJSONArray(chat);
        if (a == null) try { map("items").put(chat, a = new JSONArray()); } catch (Exception ignored) {}
        return a;
    }

    /** A chat's run state: running (since_ms), queue, held, wait, limit. */
    private JSONObject turn(JSONObject c) {
        JSONObject t = map("turns").optJSONObject(c.optString("id"));
        if (t == null) try { map("turns").put(c.optString("id"), t = new JSONObject()); } catch (Exception ignored) {}
        return t;
    }

    private JSONArray queue(JSONObject c) {
        JSONObject t = turn(c);
        JSONArray q = t.optJSONArray("queue");
        if (q == null) try { t.put("queue", q = new JSONArray()); } catch (Exception ignored) {}
        return q;
    }

    private static JSONArray names(JSONArray uploads) {
        JSONArray out = new JSONArray();
        for (int i = 0; uploads != null && i < uploads.length(); i++) {
            String s = uploads.optString(i);
            out.put(s.substring(s.lastIndexOf('/') + 1));
        }
        return out;
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private static String enc(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
