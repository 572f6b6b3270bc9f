// Part of the stand-in hub (HubServer): the routes for projects (the add walk over a folder tree the
// stand-in makes in a temporary directory, clone jobs, the menu and its acts, moves to another PC,
// icons), the palette, the work bar (workspace, branches, worktrees), tags and slash outside a chat.
// Projects and chats are the records /v1/state shows, in h.list("projects") and h.list("chats");
// what only this file needs rides along on a project record: github, git, pin_account, settled,
// snoozed_until_ms, snoozed_label.
package dev.harbor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

final class HubProjects {
    private HubProjects() {}

    /** How long a clone or a move takes here. */
    static final long CLONE_MS = 1500, MOVE_MS = 2500;

    private static JSONObject defaults;

    static void register(HubServer h) {
        merge(h);
        h.on("POST", "/v1/projects/rows", (r, m) -> at(h, r, HubProjects::rows));
        h.on("POST", "/v1/projects", (r, m) -> at(h, r, HubProjects::add));
        h.on("POST", "/v1/projects/job", (r, m) -> at(h, r, HubProjects::job));
        h.on("POST", "/v1/projects/menu", (r, m) -> menu(h, r.json()));
        h.on("POST", "/v1/projects/do", (r, m) -> act(h, r.json()));
        h.on("POST", "/v1/projects/move", (r, m) -> at(h, r, HubProjects::move));
        h.on("POST", "/v1/projects/icon", (r, m) -> icon(h, r.json()));
        h.on("GET", "/v1/palette", (r, m) -> palette(h, r));
        h.on("POST", "/v1/palette/run", (r, m) -> run(h, r.json()));
        h.on("GET", "/v1/workspace", (r, m) -> workspace(h, r));
        h.on("GET", "/v1/branches", (r, m) -> branches(h, r));
        h.on("POST", "/v1/branches", (r, m) -> branch(h, r.json()));
        h.on("POST", "/v1/chats/([^/]+)/worktree", (r, m) -> worktree(h, m.group(1)));
        h.on("POST", "/v1/chats/([^/]+)/worktree/rename", (r, m) -> rename(h, m.group(1), r.json()));
        h.on("GET", "/v1/chats/([^/]+)/tags", (r, m) -> tags(h, r, m.group(1)));
        h.on("GET", "/v1/tags", (r, m) -> tags(h, r, null));
        h.on("GET", "/v1/slash", (r, m) -> slash(h, r));
    }

    /** This PC's starting data from pc.json ("all", then its own id), where hub.json has none. */
    private static void merge(HubServer h) {
        try {
            synchronized (HubProjects.class) {
                if (defaults == null) defaults = new JSONObject(new String(Files.readAllBytes(
                        Stands.DATA.resolveSibling("pc.json")), StandardCharsets.UTF_8));
            }
            for (String part : new String[]{h.id, "all"}) {
                JSONObject d = defaults.optJSONObject(part);
                if (d == null) continue;
                for (Iterator<String> k = d.keys(); k.hasNext(); ) {
                    String key = k.next();
                    if (!h.data.has(key)) h.data.put(key, new JSONObject("{\"v\":" + d.get(key) + "}").get("v"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("pc.json: " + e, e);
        }
    }

    // --- shared helpers (also used by HubGithub and HubApps) ----------------------------------------

    /** An object from key/value pairs; a null value is sent as JSON null. */
    static JSONObject o(Object... kv) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }

    static Http.Reply ok(JSONObject o) { return Http.Reply.ok(o); }

    static Http.Reply fail(int code, String why) { return Http.Reply.error(code, why); }

    static JSONObject byId(JSONArray a, String id) {
        for (int i = 0; a != null && id != null && i < a.length(); i++) {
            JSONObject x = a.optJSONObject(i);
            if (x != null && id.equals(x.optString("id"))) return x;
        }
        return null;
    }

    static JSONObject project(HubServer h, String id) { return byId(h.list("projects"), id); }

    static JSONObject chat(HubServer h, String id) { return byId(h.list("chats"), id); }

    /** An id the app sends as a number or a string. */
    static String idOf(JSONObject body, String key) {
        Object v = body.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    static String projectOf(JSONObject chat) {
        return chat == null || chat.isNull("project_id") ? "" : chat.optString("project_id");
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    /** A JSON array's values. */
    static List<Object> items(JSONArray a) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.opt(i));
        return out;
    }

    static boolean has(String text, String q) {
        return q == null || text.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT));
    }

    /** The PC a request names with "pc" ("" or this PC's id = this one), or null when unknown. */
    static HubServer pc(HubServer h, String id) {
        if (id == null || id.isEmpty() || id.equals(h.id)) return h;
        for (HubServer s : h.siblings) if (s.id.equals(id)) return s;
        return null;
    }

    interface On { Http.Reply run(HubServer h, JSONObject body) throws Exception; }

    /** Runs the call on the PC the body names, holding that PC's lock too. */
    private static Http.Reply at(HubServer h, Http.Req r, On call) throws Exception {
        JSONObject body = r.json();
        HubServer t = pc(h, body.optString("pc"));
        if (t == null) return fail(404, "No PC " + body.optString("pc") + " is paired with this one");
        synchronized (t) { return call.run(t, body); }
    }

    /** The GitHub repo a project holds: its own remote, else the repo named like its folder. */
    static String repoOf(JSONObject p) {
        if (p == null) return null;
        if (!p.optString("github").isEmpty()) return p.optString("github");
        String folder = p.optString("path").replaceAll("/+$", "");
        folder = folder.substring(folder.lastIndexOf('/') + 1);
        for (JSONObject repo : list(HubGithub.world().optJSONArray("repos"))) {
            String name = repo.optString("repo");
            if (name.substring(name.indexOf('/') + 1).equalsIgnoreCase(folder)) return name;
        }
        return null;
    }

    /** Adds an item at the end of a chat. */
    static void addItem(HubServer h, String chat, JSONObject item) throws Exception {
        if (!h.data.has("items")) h.data.put("items", new JSONObject());
        JSONObject all = h.data.getJSONObject("items");
        if (!all.has(chat)) all.put(chat, new JSONArray());
        h.changed(chat);
        long now = System.currentTimeMillis();
        item.put("seq", all.getJSONArray(chat).length()).put("rev", h.rev).put("at", now / 1000)
                .put("time", new SimpleDateFormat("H:mm", Locale.US).format(new Date(now)));
        all.getJSONArray(chat).put(item);
        JSONObject c = chat(h, chat);
        if (c != null) c.put("updated_ms", now);
        h.changed(null);
    }

    /** A new chat in a project, its first message the user's text; /v1/state fills in the rest of the record. */
    static JSONObject startChat(HubServer h, String project, String title, String text) throws Exception {
        String id = "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        JSONObject c = o("id", id, "title", title, "role", "lead", "project_id", project, "updated_ms", System.currentTimeMillis(),
                "main", false);
        h.list("chats").put(c);
        addItem(h, id, o("kind", "user", "text", text));
        return c;
    }

    static void touch(HubServer h, JSONObject chat) throws Exception {
        chat.put("updated_ms", System.currentTimeMillis());
        h.changed(chat.optString("id"));
    }

    // --- the add walk --------------------------------------------------------------------------------

    /** The folder tree this PC shows, made on first use from pc.json "folders". */
    static Path root(HubServer h) throws Exception {
        if (h.data.has("disk")) return Paths.get(h.data.getString("disk"));
        Path root = Files.createTempDirectory("pc-" + h.id + "-");
        JSONObject folders = h.data.optJSONObject("folders");
        for (Iterator<String> k = folders == null ? null : folders.keys(); k != null && k.hasNext(); ) {
            String rel = k.next();
            Path dir = Files.createDirectories(root.resolve(rel));
            if (!folders.getString(rel).isEmpty()) gitInit(dir, folders.getString(rel));
        }
        h.data.put("disk", root.toString());
        return root;
    }

    /** A checkout: .git/config naming its remote, and the repo's files when GitHub has it. */
    private static void gitInit(Path dir, String url) throws Exception {
        Files.createDirectories(dir.resolve(".git"));
        // Only .git/config with the origin remote is written, with no HEAD, objects or refs, so
        // git itself would not take the folder as a repository. The files the repo lists are
        // created empty.
        Files.write(dir.resolve(".git/config"), ("[remote \"origin\"]\n\turl = " + url + "\n").getBytes(StandardCharsets.UTF_8));
        JSONObject repo = HubGithub.repo(repoName(url));
        JSONArray files = repo == null ? null : repo.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            Path f = dir.resolve(files.getString(i));
            Files.createDirectories(f.getParent());
            Files.write(f, new byte[0]);
        }
    }

    /** "owner/name" of a GitHub URL, or null. */
    static String repoName(String url) {
        int at = url.indexOf("github.com");
        if (at < 0) return null;
        String rest = url.substring(at + 11).replaceAll("\\.git$", "").replaceAll("/+$", "");
        return rest.split("/").length == 2 ? rest : null;
    }

    /** The GitHub repo of a folder's origin remote, or null. */
    private static String remoteOf(Path dir) {
        try {
            for (String line : Files.readAllLines(dir.resolve(".git/config")))
                if (line.trim().startsWith("url = ")) return repoName(line.trim().substring(6));
        } catch (Exception ignored) {}
        return null;
    }

    private static JSONObject byPath(HubServer h, String path) {
        for (JSONObject p : list(h.list("projects"))) if (p.optString("path").equals(path)) return p;
        return null;
    }

    private static JSONObject row(String icon, String title, String detail, JSONObject act) throws Exception {
        return o("icon", icon, "title", title, "detail", detail, "act", act);
    }

    private static Http.Reply rows(HubServer h, JSONObject q) throws Exception {
        String step = q.optString("step", "sources"), query = q.optString("query");
        Path root = root(h);
        JSONArray rows = new JSONArray(), statuses = new JSONArray();
        JSONObject out = o("step", step, "pc_name", h.name, "label", "Sources", "hint", "Search…",
                "statuses", statuses, "rows", rows);
        switch (step) {
            case "local": {
                Path dir = q.optString("dir").isEmpty() ? root : Paths.get(q.optString("dir")).normalize();
                if (!dir.startsWith(root) || !Files.isDirectory(dir)) dir = root;
                out.put("dir", dir.toString()).put("label", dir.equals(root) ? "Folders on " + h.name
                        : root.relativize(dir).toString()).put("dir_label", dir.equals(root) ? "home" : dir.getFileName().toString())
                        .put("hint", "Search this folder");
                if (!dir.equals(root)) rows.put(row("up", "..", "Up a folder", o("kind", "enter", "dir", dir.getParent().toString())));
                JSONObject here = byPath(h, dir.toString());
                if (here != null) statuses.put(o("text", here.optString("name") + " is already a project", "tone", "warn"));
                boolean exact = false;
                try (Stream<Path> s = Files.list(dir)) {
                    for (Path c : s.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                        String name = c.getFileName().toString();
                        if (name.startsWith(".") || !has(name, query)) continue;
                        exact |= name.equals(query.trim());
                        JSONObject p = byPath(h, c.toString());
                        String remote = remoteOf(c);
                        rows.put(row(Files.isDirectory(c.resolve(".git")) ? "folder-git" : "folder", name,
                                p != null ? "Already a project" : remote != null ? remote : "",
                                o("kind", "enter", "dir", c.toString())));
                    }
                }
                if (!query.trim().isEmpty() && !exact)
                    rows.put(row("folder-plus", "New folder “" + query.trim() + "”", "Made here and added as a project",
                            o("kind", "create", "dir", dir.toString(), "name", query.trim())));
                break;
            }
            case "github": {
                out.put("label", "GitHub").put("hint", "Search your repositories");
                for (JSONObject repo : list(HubGithub.world().optJSONArray("repos"))) {
                    String name = repo.optString("repo");
                    if (!has(name + " " + repo.optString("description"), query)) continue;
                    JSONObject p = null;
                    for (JSONObject x : list(h.list("projects"))) if (name.equals(repoOf(x))) p = x;
                    rows.put(row("github", name, p != null ? "Already a project" : repo.optString("description"),
                            p != null ? o("kind", "add", "dir", p.optString("path"))
                                    : o("kind", "clone", "url", "https://github.com/" + name + ".git")));
                }
                break;
            }
            case "link": {
                out.put("label", "Clone from a link").put("hint", "https://…/repo.git");
                String url = query.trim();
                if (url.contains("://") || url.startsWith("git@"))
                    rows.put(row("link", "Clone " + url.replaceAll("\\.git$", "").replaceAll(".*[/:]", ""), url, o("kind", "clone", "url", url)));
                else statuses.put(o("text", "Paste the address of a git repository", "tone", ""));
                break;
            }
            default: {
                out.put("step", "sources");
                String login = HubGithub.login(h);
                for (JSONObject r : new JSONObject[]{
                        row("folder", "Folders on " + h.name, root.toString(), o("kind", "step", "step", "local")),
                        row("github", "GitHub", "Your repositories as " + login, o("kind", "step", "step", "github")),
                        row("link", "Clone from a link", "Any git address", o("kind", "step", "step", "link"))})
                    if (has(r.optString("title"), query)) rows.put(r);
            }
        }
        return ok(out);
    }

    /** A project id no PC uses yet: numbers count up across the PCs. */
    private static String nextId(HubServer h) throws Exception {
        long id = 0;
        List<HubServer> all = new ArrayList<>(h.siblings);
        all.add(h);
        for (HubServer s : all) {
            for (JSONObject p : list(s.data.optJSONArray("projects")))
                try { id = Math.max(id, Long.parseLong(p.optString("id"))); } catch (NumberFormatException ignored) {}
            for (Iterator<String> k = s.data.optJSONObject("moves") == null ? null : s.data.getJSONObject("moves").keys(); k != null && k.hasNext(); )
                try { id = Math.max(id, Long.parseLong(k.next())); } catch (NumberFormatException ignored) {}
        }
        return String.valueOf(id + 1);
    }

    /** A new project record, as /v1/state lists it. */
    static JSONObject newProject(HubServer h, String name, String path, String github) throws Exception {
        JSONObject p = o("id", nextId(h), "name", name, "path", path,
                "workspace", h.workspace, "shared", new JSONArray(), "icon", "");
        if (github != null) p.put("github", github);
        h.list("projects").put(p);
        h.changed(null);
        return p;
    }

    private static JSONObject added(HubServer h, JSONObject p, boolean existing) throws Exception {
        return o("id", p.optString("id"), "name", p.optString("name"), "pc_name", h.name, "existing", existing);
    }

    private static Http.Reply add(HubServer h, JSONObject body) throws Exception {
        JSONObject a = body.optJSONObject("act");
        if (a == null) return fail(400, "Nothing to add");
        Path root = root(h);
        switch (a.optString("kind")) {
            case "create": {
                String name = a.optString("name").trim();
                if (name.isEmpty() || name.contains("/") || name.startsWith(".")) return fail(400, "That isn't a folder name");
                Path dir = Paths.get(a.optString("dir")).normalize().resolve(name);
                if (!dir.startsWith(root)) return fail(400, "That folder is outside " + root);
                if (Files.exists(dir)) return fail(409, name + " already exists");
                Files.createDirectories(dir);
                a = o("kind", "add", "dir", dir.toString());
            }
            // fall through: the new folder is added
            case "add": {
                Path dir = Paths.get(a.optString("dir")).normalize();
                JSONObject p = byPath(h, dir.toString());
                if (p != null) return ok(added(h, p, true));
                if (!dir.startsWith(root) || !Files.isDirectory(dir)) return fail(404, "No folder " + dir + " on " + h.name);
                return ok(added(h, newProject(h, dir.getFileName().toString(), dir.toString(), remoteOf(dir)), false));
            }
            case "clone": {
                String job = "j" + UUID.randomUUID().toString().substring(0, 8);
                h.data.put("jobs", h.data.optJSONObject("jobs") == null ? new JSONObject() : h.data.getJSONObject("jobs"));
                h.data.getJSONObject("jobs").put(job, o("url", a.optString("url"), "at_ms", System.currentTimeMillis()));
                return ok(o("job", job, "path", ""));
            }
            default:
                return fail(400, "Can't add " + a.optString("kind"));
        }
    }

    /** A clone job: running for CLONE_MS, then the folder and the project exist. */
    private static Http.Reply job(HubServer h, JSONObject body) throws Exception {
        String id = body.optString("job");
        JSONObject jobs = h.data.optJSONObject("jobs"), j = jobs == null ? null : jobs.optJSONObject(id);
        if (j == null) return fail(404, "No such job");
        if (j.has("done")) return ok(j.getJSONObject("done"));
        // Unlike git clone, nothing is fetched: a job only waits CLONE_MS after it was queued. The
        // first poll after that removes the job and makes the folder through gitInit.
        if (System.currentTimeMillis() - j.getLong("at_ms") < CLONE_MS) return ok(o("job", id, "path", ""));
        String url = j.getString("url"), repo = repoName(url);
        jobs.remove(id);
        if (repo == null || HubGithub.repo(repo) == null) return fail(502, "Couldn't clone " + url + ": repository not found");
        Path dir = root(h).resolve("src").resolve(repo.substring(repo.indexOf('/') + 1));
        for (int n = 2; Files.exists(dir); n++) dir = dir.resolveSibling(repo.substring(repo.indexOf('/') + 1) + "-" + n);
        Files.createDirectories(dir);
        gitInit(dir, url);
        JSONObject done = added(h, newProject(h, dir.getFileName().toString(), dir.toString(), repo), false)
                .put("job", id).put("path", dir.toString());
        return ok(done);
    }

    // --- the menu ------------------------------------------------------------------------------------

    private static JSONObject item(String act, String icon, String label, String desc) throws Exception {
        return o("act", act, "icon", icon, "label", label, "desc", desc);
    }

    static JSONObject mainOf(HubServer h, String project) throws Exception {
        for (JSONObject c : list(h.list("chats")))
            if (project.equals(projectOf(c)) && c.optBoolean("main") && !c.optBoolean("settled")) return c;
        return null;
    }

    private static String accountLabel(HubServer h, String id) throws Exception {
        JSONObject a = byId(h.data.optJSONArray("accounts"), id);
        return a == null ? id : a.optString("label", id);
    }

    private static Http.Reply menu(HubServer h, JSONObject body) throws Exception {
        JSONObject p = project(h, idOf(body, "project"));
        if (p == null) return fail(404, "No such project on " + h.name);
        String id = p.optString("id"), repo = repoOf(p);
        boolean settled = p.optBoolean("settled");
        JSONObject main = mainOf(h, id);
        JSONArray items = new JSONArray();
        items.put(item("rename_project", "", "Rename project", p.optString("path")));
        if (repo != null) {
            items.put(item("issues", "circle-dot", "Issues", repo));
            items.put(item("prs", "pr", "Pull requests", repo));
            items.put(item("remote", "external", "Open on GitHub", "https://github.com/" + repo));
        }
        if (main != null) {
            items.put(item("rename_main", "", "Rename the main chat", main.optString("title")).put("sep", true));
            items.put(item("settle_main", "archive", "Settle the main chat", "A new main chat starts next time"));
        }
        items.put(item("move_workspace", "users", "Move to workspace", "").put("sep", true));
        items.put(item("share_workspace", "users", "Share with a workspace", ""));
        items.put(item("move_pc", "monitor", "Move to another PC", "Now on " + h.name));
        String pinned = p.optString("pin_account");
        items.put(item("pin_account", "lock", "Keep on one account",
                pinned.isEmpty() ? "Harbor may switch accounts at a limit" : "On " + accountLabel(h, pinned)).put("sep", true));
        items.put(item("choose_icon", "", "Choose an icon", "A picture from this phone"));
        items.put(item("website_icon", "", "Use the website's icon", "").put("enabled", "chosen".equals(p.optString("icon_from"))));
        items.put(item("refresh_icon", "", "Refresh the icon", ""));
        items.put(item("clean_worktrees", "terminal", "Clean up worktrees", "Removes those of settled chats"));
        items.put(settled ? item("unsettle_project", "unarchive", "Bring the project back", "").put("sep", true)
                : item("settle_project", "archive", "Settle the project", "It and its chats go under Settled").put("sep", true));
        items.put(item("remove", "", "Remove from Harbor", "Nothing on disk is touched"));
        JSONArray choices = new JSONArray();
        for (JSONObject a : list(h.data.optJSONArray("accounts")))
            choices.put(o("id", a.optString("id"), "label", a.optString("label", a.optString("id"))));
        return ok(o("name", p.optString("name"), "pc_name", h.name,
                "snoozed", p.isNull("snoozed_label") || p.optString("snoozed_label").isEmpty() ? null : "until " + p.optString("snoozed_label"),
                "row", new JSONArray().put(item("new_chat", "plus", "New chat", "")).put(item("snooze", "clock", "Snooze", "")),
                "items", items, "main", main, "github", repo == null ? "" : repo,
                "remote", repo == null ? "" : "https://github.com/" + repo,
                "workspaces", spaces(h, p, false), "shares", spaces(h, p, true),
                "pin", pinned.isEmpty() ? null : o("account", pinned, "why", null, "tip", "Its chats stay on " + accountLabel(h, pinned)),
                "pin_choices", choices));
    }

    /** The workspaces this PC's owner belongs to, for moving or sharing a project. */
    private static JSONObject spaces(HubServer h, JSONObject p, boolean share) throws Exception {
        JSONArray items = new JSONArray();
        String own = p.optString("workspace");
        JSONArray shared = p.optJSONArray("shared");
        for (JSONObject ws : list(h.workspaces)) {
            boolean member = false;
            for (JSONObject m : list(ws.optJSONArray("members"))) member |= m.optString("id").equals(h.data.optString("owner"));
            if (!member) continue;
            String id = ws.optString("id");
            boolean on = share ? own.equals(id) || shared != null && items(shared).contains(id) : own.equals(id);
            items.put(o("id", id, "label", ws.optString("name"), "hint", own.equals(id) ? "Its own" : ws.optString("role"),
                    "on", on, "owner", share && own.equals(id), "locked", false));
        }
        return share ? o("why", null, "line", "Owned by its own workspace", "items", items) : o("why", null, "items", items);
    }

    private static String wsName(HubServer h, String id) {
        for (JSONObject ws : list(h.workspaces)) if (ws.optString("id").equals(id)) return ws.optString("name");
        return id;
    }

    private static Http.Reply act(HubServer h, JSONObject body) throws Exception {
        JSONObject p = project(h, idOf(body, "project"));
        if (p == null) return fail(404, "No such project on " + h.name);
        String id = p.optString("id"), name = p.optString("name");
        List<JSONObject> chats = new ArrayList<>();
        for (JSONObject c : list(h.list("chats"))) if (id.equals(projectOf(c))) chats.add(c);
        JSONObject out = new JSONObject();
        switch (body.optString("act")) {
            case "rename":
                if (body.optString("name").trim().isEmpty()) return fail(400, "A project needs a name");
                p.put("name", body.optString("name").trim());
                out.put("said", "Renamed " + name + " to " + p.optString("name"));
                break;
            case "workspace":
                p.put("workspace", body.optString("workspace"));
                out.put("notice", name + " is under " + wsName(h, body.optString("workspace")) + " now");
                break;
            case "share": {
                JSONArray s = p.optJSONArray("shared") == null ? new JSONArray() : p.getJSONArray("shared");
                List<Object> ids = items(s);
                ids.remove(body.optString("workspace"));
                if (body.optBoolean("on")) ids.add(body.optString("workspace"));
                p.put("shared", new JSONArray(ids));
                out.put("notice", (body.optBoolean("on") ? "Shared with " : "No longer shared with ") + wsName(h, body.optString("workspace")));
                break;
            }
            case "pin_account": {
                String acct = body.isNull("account") ? "" : body.optString("account");
                p.put("pin_account", acct);
                for (JSONObject c : chats) {
                    c.put("pin", acct.isEmpty() ? JSONObject.NULL : o("scope", "project", "label", accountLabel(h, acct),
                            "tip", "The project keeps its chats on " + accountLabel(h, acct), "why", null, "account", acct));
                    touch(h, c);
                }
                out.put("text", acct.isEmpty() ? name + " may use any account again" : name + " stays on " + accountLabel(h, acct));
                break;
            }
            case "choose_icon": {
                byte[] bytes = HubApps.upload(h, body.optString("upload"));
                BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
                if (img == null) return fail(400, "That upload isn't a picture");
                BufferedImage icon = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = icon.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, 128, 128, null);
                g.dispose();
                setIcon(h, p, icon, "chosen");
                break;
            }
            case "website_icon":
            case "refresh_icon":
                setIcon(h, p, siteIcon(p), "site");
                break;
            case "clean_worktrees": {
                int n = 0;
                for (JSONObject c : chats) {
                    JSONObject wt = c.optJSONObject("worktree");
                    if (wt != null && c.optBoolean("settled") && !wt.optBoolean("gone")) {
                        wt.put("gone", true);
                        touch(h, c);
                        n++;
                    }
                }
                out.put("said", n == 0 ? "Nothing to clean up" : "Removed " + n + (n == 1 ? " worktree" : " worktrees"));
                break;
            }
            case "settle_project":
            case "unsettle_project":
                p.put("settled", body.optString("act").equals("settle_project"));
                if (p.optBoolean("settled")) for (JSONObject c : chats) { c.put("settled", true); touch(h, c); }
                break;
            case "snooze": {
                long until = body.isNull("until_ms") ? 0 : body.optLong("until_ms");
                p.put("snoozed_until_ms", until == 0 ? JSONObject.NULL : until);
                p.put("snoozed_label", until == 0 ? JSONObject.NULL : new SimpleDateFormat("EEE H:mm", Locale.US).format(new Date(until)));
                break;
            }
            case "remove": {
                remove(h.list("projects"), id);
                for (JSONObject c : chats) {
                    remove(h.list("chats"), c.optString("id"));
                    if (h.data.optJSONObject("items") != null) h.data.getJSONObject("items").remove(c.optString("id"));
                    h.changed(c.optString("id"));
                }
                break;
            }
            default:
                return fail(400, "Unknown act " + body.optString("act"));
        }
        h.changed(null);
        return ok(out);
    }

    static void remove(JSONArray a, String id) throws Exception {
        for (int i = a.length() - 1; i >= 0; i--)
            if (a.optJSONObject(i) != null && id.equals(a.optJSONObject(i).optString("id"))) a.remove(i);
    }

    // --- icons ---------------------------------------------------------------------------------------

    /** The icon a project's website would give: a white disc on a colour of its name (no fonts needed). */
    private static BufferedImage siteIcon(JSONObject p) throws Exception {
        String name = p.optString("name", "?");
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.55f, 0.8f));
        g.fillRoundRect(0, 0, 128, 128, 28, 28);
        g.setColor(Color.WHITE);
        g.fillOval(32, 32, 64, 64);
        g.dispose();
        return img;
    }

    private static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Keeps the PNG under its id (lowercase hex), which the project record names. */
    private static void setIcon(HubServer h, JSONObject p, BufferedImage img, String from) throws Exception {
        byte[] bytes = png(img);
        String id = Http.hex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 12);
        if (!h.data.has("icons")) h.data.put("icons", new JSONObject());
        h.data.getJSONObject("icons").put(id, Base64.getEncoder().encodeToString(bytes));
        p.put("icon", id).put("icon_from", from);
    }

    private static Http.Reply icon(HubServer h, JSONObject body) throws Exception {
        JSONObject p = project(h, idOf(body, "project"));
        if (p == null) return fail(404, "No such project on " + h.name);
        if (p.optString("icon").isEmpty()) return fail(404, "The project " + p.optString("name") + " has no icon");
        JSONObject icons = h.data.optJSONObject("icons");
        String png = icons == null ? "" : icons.optString(p.optString("icon"));
        // An icon named by the starting data is drawn the first time it is asked for.
        if (png.isEmpty()) png = Base64.getEncoder().encodeToString(png(siteIcon(p)));
        return ok(o("png", png));
    }

    // --- moving a project to another PC --------------------------------------------------------------

    private static Http.Reply move(HubServer h, JSONObject body) throws Exception {
        String id = idOf(body, "project");
        JSONObject moves = h.data.optJSONObject("moves");
        JSONObject mv = moves == null ? null : moves.optJSONObject(id);
        String step = body.optString("step");
        if (step.equals("status")) return ok(mv == null ? o("state", "none") : status(h, mv));
        JSONObject p = project(h, id);
        if (p == null) return fail(404, "No such project on " + h.name);
        if (step.equals("targets")) {
            JSONArray t = new JSONArray();
            for (HubServer s : h.siblings) t.put(o("id", s.id, "name", s.name, "why", null));
            return ok(o("targets", t, "why", null));
        }
        HubServer to = pc(h, body.optString("to"));
        if (to == null || to == h) return fail(400, "Pick another PC to move it to");
        int n = 0;
        for (JSONObject c : list(h.list("chats"))) if (id.equals(projectOf(c))) n++;
        if (step.equals("plan"))
            return ok(o("title", "Move " + p.optString("name") + " to " + to.name + "?",
                    "text", "Harbor copies " + p.optString("path") + " and its " + n + (n == 1 ? " chat" : " chats")
                            + " to " + to.name + ", then removes them here. Running agents stop first.", "ok", "Move"));
        if (!step.equals("start")) return fail(400, "Unknown step " + step);
        if (mv != null && "running".equals(mv.optString("state"))) return fail(409, "The project is already moving");
        String newId = nextId(h);
        mv = o("state", "running", "at_ms", System.currentTimeMillis(), "from", h.id, "project", id,
                "to", to.id, "to_name", to.name, "new_id", newId);
        for (HubServer s : new HubServer[]{h, to}) {
            if (!s.data.has("moves")) s.data.put("moves", new JSONObject());
            s.data.getJSONObject("moves").put(s == h ? id : newId, mv);
        }
        return ok(o("ask", o("pc", to.id, "project", newId)));
    }

    /** A move's progress by the clock; the first status after MOVE_MS carries it out. */
    private static JSONObject status(HubServer h, JSONObject mv) throws Exception {
        long took = System.currentTimeMillis() - mv.getLong("at_ms");
        if ("running".equals(mv.optString("state")) && took >= MOVE_MS) finish(pc(h, mv.optString("from")), pc(h, mv.optString("to")), mv);
        if ("running".equals(mv.optString("state"))) {
            int pct = (int) (took * 100 / MOVE_MS);
            return o("state", "running", "stage", pct < 60 ? "Copying the folder" : "Moving the chats",
                    "percent", pct, "to_name", mv.optString("to_name"), "result", "");
        }
        return o("state", mv.optString("state"), "stage", "", "percent", 100, "to_name", mv.optString("to_name"),
                "result", mv.optString("result"));
    }

    private static void finish(HubServer from, HubServer to, JSONObject mv) throws Exception {
        synchronized (from) {
            synchronized (to) {
                String id = mv.getString("project"), newId = mv.getString("new_id");
                JSONObject p = project(from, id);
                if (p == null) { mv.put("state", "failed").put("result", "The project was removed meanwhile"); return; }
                remove(from.list("projects"), id);
                // The folder goes to the same place in the other PC's tree.
                Path dir = Paths.get(p.optString("path", "")), fromRoot = root(from);
                if (!p.optString("path").isEmpty() && dir.startsWith(fromRoot) && Files.isDirectory(dir)) {
                    Path dest = root(to).resolve(fromRoot.relativize(dir).toString());
                    try (Stream<Path> all = Files.walk(dir)) {
                        for (Path f : all.collect(Collectors.toList())) {
                            Path t = dest.resolve(dir.relativize(f).toString());
                            if (Files.isDirectory(f)) Files.createDirectories(t); else Files.copy(f, t);
                        }
                    }
                    try (Stream<Path> all = Files.walk(dir)) {
                        for (Path f : all.sorted(java.util.Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
                    }
                    p.put("path", dest.toString());
                }
                p.put("id", newId).put("workspace", to.workspace);
                to.list("projects").put(p);
                int n = 0;
                for (JSONObject c : list(from.list("chats"))) {
                    if (!id.equals(projectOf(c))) continue;
                    String cid = c.optString("id");
                    remove(from.list("chats"), cid);
                    c.put("project_id", newId).put("home", to.id).put("home_name", to.name);
                    to.list("chats").put(c);
                    JSONObject items = from.data.optJSONObject("items");
                    if (items != null && items.has(cid)) {
                        if (!to.data.has("items")) to.data.put("items", new JSONObject());
                        to.data.getJSONObject("items").put(cid, items.remove(cid));
                    }
                    from.changed(cid);
                    to.changed(cid);
                    n++;
                }
                mv.put("state", "done").put("result", "Its folder and " + n + (n == 1 ? " chat are" : " chats are")
                        + " on " + to.name + " now.");
                from.changed(null);
                to.changed(null);
            }
        }
    }

    // --- palette -------------------------------------------------------------------------------------

    private static JSONObject pick(String kind, String id, String icon, String title, String detail) throws Exception {
        return o("kind", kind, "id", id, "icon", icon, "title", title, "detail", detail);
    }

    private static Http.Reply palette(HubServer h, Http.Req r) throws Exception {
        String q = r.param("q") == null ? "" : r.param("q"), here = r.param("chat");
        JSONArray sections = new JSONArray();
        JSONArray acts = new JSONArray(), projects = new JSONArray(), chats = new JSONArray(), pages = new JSONArray();
        JSONObject cur = here == null ? null : chat(h, here);
        if (cur != null) {
            String t = cur.optString("title");
            acts.put(cur.optBoolean("settled") ? pick("action", "act:unsettle:" + here, "unarchive", "Bring back “" + t + "”", "This chat")
                    : pick("action", "act:settle:" + here, "archive", "Settle “" + t + "”", "This chat"));
        }
        acts.put(pick("new_chat", "new", "compose", "New chat", "No project").put("project", JSONObject.NULL));
        for (JSONObject p : list(h.list("projects")))
            if (!p.optBoolean("settled"))
                projects.put(pick("new_chat", "project:" + p.optString("id"), "folder", p.optString("name"), p.optString("path"))
                        .put("project", p.optString("id")).put("main", true));
        List<Object> recent = h.data.optJSONArray("palette_recent") == null ? List.of() : items(h.data.getJSONArray("palette_recent"));
        List<JSONObject> cs = list(h.list("chats"));
        cs.sort((a, b) -> {
            int ra = recent.indexOf("chat:" + a.optString("id")), rb = recent.indexOf("chat:" + b.optString("id"));
            if (ra != rb) return ra < 0 ? 1 : rb < 0 ? -1 : Integer.compare(ra, rb);
            return Long.compare(b.optLong("updated_ms"), a.optLong("updated_ms"));
        });
        for (JSONObject c : cs) {
            if (c.optString("id").equals(here)) continue;
            JSONObject p = project(h, projectOf(c));
            chats.put(pick("chat", "chat:" + c.optString("id"), "sub".equals(c.optString("role")) ? "bot" : "message",
                    c.optString("title"), p == null ? "No project" : p.optString("name")).put("chat", c.optString("id")));
        }
        pages.put(pick("page", "page:issues", "issue", "Issues", "GitHub").put("page", "issues"));
        pages.put(pick("page", "page:prs", "pr", "Pull requests", "GitHub").put("page", "prs"));
        for (Object[] s : new Object[][]{{"Actions", acts}, {"Projects", projects}, {"Chats", chats}, {"Pages", pages}}) {
            JSONArray hits = new JSONArray();
            for (JSONObject it : list((JSONArray) s[1]))
                if (hits.length() < 8 && has(it.optString("title") + " " + it.optString("detail"), q)) hits.put(it);
            if (hits.length() > 0) sections.put(o("title", s[0], "items", hits));
        }
        return ok(o("sections", sections));
    }

    private static Http.Reply run(HubServer h, JSONObject body) throws Exception {
        String id = body.optString("id");
        if (id.startsWith("act:settle:") || id.startsWith("act:unsettle:")) {
            JSONObject c = chat(h, id.substring(id.lastIndexOf(':') + 1));
            if (c == null) return fail(404, "That chat is gone");
            boolean settle = id.startsWith("act:settle:");
            c.put("settled", settle);
            touch(h, c);
            h.changed(null);
            return ok(o("toast", (settle ? "Settled “" : "Back: “") + c.optString("title") + "”", "open", settle ? null : c.optString("id")));
        }
        // Other picks are only remembered, newest first.
        List<Object> recent = h.data.optJSONArray("palette_recent") == null ? new ArrayList<>() : items(h.data.getJSONArray("palette_recent"));
        recent.remove(id);
        recent.add(0, id);
        h.data.put("palette_recent", new JSONArray(recent.subList(0, Math.min(20, recent.size()))));
        return ok(new JSONObject());
    }

    // --- the work bar --------------------------------------------------------------------------------

    /** A project's git state: whether it is a checkout, its local and remote branches, the checked-out one. */
    static JSONObject git(JSONObject p) throws Exception {
        if (p.has("git")) return p.getJSONObject("git");
        Path path = Paths.get(p.optString("path", ""));
        // A folder of this PC's tree is a checkout only with .git; a project elsewhere is taken as one.
        boolean git = !Files.isDirectory(path) || Files.isDirectory(path.resolve(".git"));
        JSONObject repo = HubGithub.repo(repoOf(p));
        JSONArray remote = repo == null ? new JSONArray() : repo.getJSONArray("branches");
        // Branches live only in this record. Local starts as just main, remote is copied from
        // github.json, and no git command runs, so a switch here never changes files on disk, as
        // git checkout would.
        JSONObject g = o("git", git, "current", "main", "local", new JSONArray().put("main"), "remote", new JSONArray(items(remote)));
        p.put("git", g);
        return g;
    }

    private static boolean in(JSONArray a, String s) { return items(a).contains(s); }

    private static String wtPath(JSONObject p, String name) throws Exception {
        Path path = Paths.get(p.optString("path", "/"));
        return (path.getParent() == null ? path : path.getParent()).resolve(path.getFileName() + ".worktrees").resolve(name).toString();
    }

    private static Http.Reply workspace(HubServer h, Http.Req r) throws Exception {
        String chatId = r.param("chat");
        JSONObject c = chatId == null ? null : chat(h, chatId);
        if (chatId != null && c == null) return fail(404, "No such chat");
        JSONObject p = project(h, c != null ? projectOf(c) : r.param("project"));
        JSONObject out = o("git", false, "mode", "checkout", "name", null, "branch", "", "base", "", "pending", null,
                "can_rename_folder", false, "can_rename", false, "can_move", false, "move_why", null, "path", "",
                "folder_to", null, "pushed", null, "folder_waits", null, "folder_named", false);
        if (p == null) return ok(out);
        JSONObject g = git(p);
        out.put("git", g.getBoolean("git")).put("branch", g.getString("current")).put("base", "main").put("path", p.optString("path"));
        if (c == null) {
            String base = r.param("base") == null || r.param("base").isEmpty() ? g.getString("current") : r.param("base");
            return ok(out.put("mode", "1".equals(r.param("worktree")) ? "worktree" : "checkout").put("base", base));
        }
        JSONObject wt = c.optJSONObject("worktree");
        if (wt == null) return ok(out.put("can_move", g.getBoolean("git")));
        String branch = c.optString("branch");
        return ok(out.put("mode", "worktree").put("name", wt.optString("name")).put("branch", branch).put("base", c.optString("base", "main"))
                .put("path", wtPath(p, wt.optString("name"))).put("can_rename", true).put("can_rename_folder", true)
                .put("pushed", in(g.getJSONArray("remote"), branch) ? "origin/" + branch : JSONObject.NULL)
                .put("folder_named", wt.optBoolean("named")));
    }

    /** The chat's or project's target from a query or a body: {project, git, chat or null}. */
    private static Object[] target(HubServer h, String chatId, String projectId) throws Exception {
        JSONObject c = chatId == null || chatId.isEmpty() ? null : chat(h, chatId);
        JSONObject p = project(h, c != null ? projectOf(c) : projectId);
        return p == null || !git(p).getBoolean("git") ? null : new Object[]{p, git(p), c};
    }

    /** Where a branch is checked out: "the checkout", a worktree's name, or null. */
    private static String where(HubServer h, JSONObject p, JSONObject g, String branch) throws Exception {
        if (g.optString("current").equals(branch)) return "the checkout";
        for (JSONObject c : list(h.list("chats")))
            if (p.optString("id").equals(projectOf(c)) && c.optJSONObject("worktree") != null
                    && !c.getJSONObject("worktree").optBoolean("gone") && branch.equals(c.optString("branch")))
                return "the worktree " + c.getJSONObject("worktree").optString("name");
        return null;
    }

    private static Http.Reply branches(HubServer h, Http.Req r) throws Exception {
        Object[] t = target(h, r.param("chat"), r.param("project"));
        if (t == null) return fail(404, "No git checkout there");
        JSONObject p = (JSONObject) t[0], g = (JSONObject) t[1], c = (JSONObject) t[2];
        boolean wt = c != null && c.optJSONObject("worktree") != null;
        String q = r.param("q") == null ? "" : r.param("q").trim();
        JSONArray out = new JSONArray();
        for (Object b : items(g.getJSONArray("local"))) if (has((String) b, q)) out.put(o("name", b, "remote", false));
        for (Object b : items(g.getJSONArray("remote")))
            if (has((String) b, q) && !in(g.getJSONArray("local"), (String) b)) out.put(o("name", b, "remote", true));
        boolean exists = in(g.getJSONArray("local"), q) || in(g.getJSONArray("remote"), q);
        return ok(o("branch_lock", null, "warning", null,
                "checkout_note", wt ? "In its own worktree, " + c.getJSONObject("worktree").optString("name") : "The checkout is " + p.optString("path"),
                "current", wt ? c.optString("branch") : g.getString("current"), "branches", out,
                "can_create", !q.isEmpty() && !exists && q.matches("[A-Za-z0-9._/-]+")));
    }

    /** Switches a chat's worktree, or the project's checkout and the chats on it, to a branch. */
    private static void checkout(HubServer h, JSONObject p, JSONObject g, JSONObject c, String branch) throws Exception {
        if (c != null && c.optJSONObject("worktree") != null) {
            c.put("branch", branch);
            touch(h, c);
            return;
        }
        g.put("current", branch);
        for (JSONObject x : list(h.list("chats")))
            if (p.optString("id").equals(projectOf(x)) && x.optJSONObject("worktree") == null) { x.put("branch", branch); touch(h, x); }
    }

    private static Http.Reply branch(HubServer h, JSONObject body) throws Exception {
        Object[] t = target(h, idOf(body, "chat"), idOf(body, "project"));
        if (t == null) return fail(404, "No git checkout there");
        JSONObject p = (JSONObject) t[0], g = (JSONObject) t[1], c = (JSONObject) t[2];
        JSONArray local = g.getJSONArray("local");
        String name;
        if (body.has("create")) {
            name = body.optString("create").trim();
            // Git refuses branch names such as "a..b", "topic.lock" or "feature/", but this
            // pattern lets them through; beyond the pattern, only duplicates of a local or remote
            // name are refused.
            if (!name.matches("[A-Za-z0-9._/-]+")) return fail(400, "“" + name + "” can't be a branch name");
            if (in(local, name) || in(g.getJSONArray("remote"), name)) return fail(409, name + " already exists");
            local.put(name);
        } else {
            name = body.optString("switch");
            if (!in(local, name) && !(body.optBoolean("remote") && in(g.getJSONArray("remote"), name)))
                return fail(404, "No branch " + name);
            String busy = where(h, p, g, name);
            if (busy != null) return fail(409, name + " is checked out in " + busy);
            if (!in(local, name)) local.put(name);
        }
        checkout(h, p, g, c, name);
        h.changed(null);
        return ok(o("branch", name));
    }

    static String slug(String s) {
        String out = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return out.length() > 30 ? out.substring(0, 30).replaceAll("-+$", "") : out;
    }

    private static Http.Reply worktree(HubServer h, String chatId) throws Exception {
        JSONObject c = chat(h, chatId);
        if (c == null) return fail(404, "No such chat");
        Object[] t = target(h, chatId, null);
        if (t == null) return fail(400, "It doesn't work in a git checkout");
        if (c.optJSONObject("worktree") != null) return fail(409, "It already has its own worktree");
        JSONObject p = (JSONObject) t[0], g = (JSONObject) t[1];
        String name = slug(c.optString("title"));
        if (name.isEmpty()) name = "chat-" + chatId;
        for (int n = 2; where(h, p, g, name) != null || in(g.getJSONArray("local"), name) && !g.getString("current").equals(name); n++)
            name = slug(c.optString("title")) + "-" + n;
        // The checkout's branch goes with the chat; the checkout goes back to main.
        String branch = g.getString("current");
        if (branch.equals("main")) {
            branch = name;
            g.getJSONArray("local").put(branch);
        } else checkout(h, p, g, null, "main");
        // Unlike git worktree add, no folder is made: wtPath only works out where it would be. A
        // later folder rename changes just the recorded name.
        c.put("worktree", o("name", name, "gone", false)).put("branch", branch);
        touch(h, c);
        h.changed(null);
        return ok(o("name", name));
    }

    private static Http.Reply rename(HubServer h, String chatId, JSONObject body) throws Exception {
        JSONObject c = chat(h, chatId);
        Object[] t = target(h, chatId, null);
        if (c == null || t == null || c.optJSONObject("worktree") == null) return fail(404, "That chat has no worktree");
        JSONObject g = (JSONObject) t[1], wt = c.getJSONObject("worktree");
        JSONObject out = new JSONObject();
        if (body.has("folder")) {
            String folder = body.optString("folder").trim();
            if (!folder.matches("[A-Za-z0-9._-]+")) return fail(400, "“" + folder + "” can't be a folder name");
            wt.put("name", folder).put("named", true);
            out.put("said", "The worktree is " + folder + " now").put("name", folder);
        } else {
            String old = c.optString("branch"), name = body.optString("branch").trim();
            if (!name.matches("[A-Za-z0-9._/-]+")) return fail(400, "“" + name + "” can't be a branch name");
            JSONArray local = g.getJSONArray("local"), remote = g.getJSONArray("remote");
            if (in(local, name) || in(remote, name)) return fail(409, name + " already exists");
            // Only the recorded lists change. With "remote" set, the branch is renamed in the
            // remote list too, where real git would push and delete a ref.
            local.remove(items(local).indexOf(old));
            local.put(name);
            boolean pushed = in(remote, old) && body.optBoolean("remote");
            if (pushed) { remote.remove(items(remote).indexOf(old)); remote.put(name); }
            c.put("branch", name);
            if (!wt.optBoolean("named")) wt.put("name", slug(name));
            out.put("said", "Renamed " + old + " to " + name + (pushed ? " here and on GitHub" : "")).put("branch", name);
        }
        touch(h, c);
        h.changed(null);
        return ok(out);
    }

    // --- tags and slash ------------------------------------------------------------------------------

    private static String fileIcon(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "ts": case "tsx": case "js": case "rs": case "md": case "json": return ext;
            case "sh": return "shell";
            case "png": case "jpg": case "gif": case "svg": return "image";
            case "py": case "java": case "go": case "c": case "kt": return "code";
            default: return "";
        }
    }

    /** A project's files: walked when its folder is on this PC's tree, else the repo's list. */
    private static List<String> files(JSONObject p) throws Exception {
        Path dir = Paths.get(p.optString("path", ""));
        if (!p.optString("path").isEmpty() && Files.isDirectory(dir))
            try (Stream<Path> s = Files.walk(dir, 6)) {
                return s.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString().replace('\\', '/'))
                        .filter(f -> !f.startsWith(".git/")).sorted().limit(500).collect(Collectors.toList());
            }
        JSONObject repo = HubGithub.repo(repoOf(p));
        List<String> out = new ArrayList<>();
        for (Object f : repo == null ? List.of() : items(repo.getJSONArray("files"))) out.add((String) f);
        return out;
    }

    private static Http.Reply tags(HubServer h, Http.Req r, String chatId) throws Exception {
        JSONObject c = chatId == null ? null : chat(h, chatId);
        if (chatId != null && c == null) return fail(404, "No such chat");
        JSONObject p = project(h, c != null ? projectOf(c) : r.param("project"));
        String trig = r.param("trigger") == null ? "@" : r.param("trigger"), q = r.param("q") == null ? "" : r.param("q");
        JSONArray items = new JSONArray();
        if (trig.equals("@") && p != null) {
            for (String f : files(p)) {
                if (items.length() >= 20 || !has(f, q)) continue;
                int cut = f.lastIndexOf('/');
                items.put(o("kind", "file", "icon", fileIcon(f), "name", f.substring(cut + 1), "dir", cut < 0 ? "" : f.substring(0, cut),
                        "path", f, "insert", "@" + f));
            }
        } else if (trig.equals("#") && p != null) {
            JSONObject repo = HubGithub.repo(repoOf(p));
            for (String kind : new String[]{"issues", "prs"})
                for (JSONObject x : list(repo == null ? null : repo.optJSONArray(kind))) {
                    if (items.length() >= 20 || !(String.valueOf(x.optInt("number")).startsWith(q.trim()) || has(x.optString("title"), q))) continue;
                    String state = x.optBoolean("draft") && "open".equals(x.optString("state")) ? "draft" : x.optString("state");
                    items.put(o("kind", kind.equals("prs") ? "pr" : "issue", "number", x.optInt("number"), "title", x.optString("title"),
                            "state", state, "url", HubGithub.url(repo, kind, x), "insert", "#" + x.optInt("number")));
                }
        } else if (trig.equals("$")) {
            for (JSONObject x : list(h.list("chats"))) {
                if (x == c || "sub".equals(x.optString("role")) || !has(x.optString("title"), q) || items.length() >= 20) continue;
                JSONObject xp = project(h, projectOf(x));
                items.put(o("kind", "chat", "chat", x.optString("id"), "title", x.optString("title"), "label", x.optString("title"),
                        "line", xp == null ? "No project" : xp.optString("name"), "status", x.optBoolean("settled") ? "settled" : ""));
            }
        }
        return ok(o("items", items, "pending", false));
    }

    private static Http.Reply slash(HubServer h, Http.Req r) throws Exception {
        boolean inProject = project(h, r.param("project")) != null;
        JSONArray out = new JSONArray();
        for (JSONObject e : list(h.data.optJSONArray("slash")))
            if (inProject || !"project".equals(e.optString("source"))) out.put(e);
        return ok(o("entries", out, "pending", false));
    }
}
