// Part of the stand-in hub (HubServer): the GitHub views. The PC would ask GitHub; this stand-in
// holds a small GitHub of its own (stubs/servers/data/github.json, one per JVM, shared by every PC):
// repos with issues, pull requests and commits, changed by close, reopen and ready. Fix and merge
// start a chat on the PC whose project holds the repo. Also the commit sheet's call.
package dev.harbor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static dev.harbor.stubs.HubProjects.fail;
import static dev.harbor.stubs.HubProjects.items;
import static dev.harbor.stubs.HubProjects.has;
import static dev.harbor.stubs.HubProjects.list;
import static dev.harbor.stubs.HubProjects.o;
import static dev.harbor.stubs.HubProjects.ok;

final class HubGithub {
    private HubGithub() {}

    private static JSONObject world;

    static void register(HubServer h) {
        h.on("GET", "/v1/(issues|prs)", (r, m) -> rows(h, r, m.group(1)));
        h.on("GET", "/v1/(issues|prs)/view", (r, m) -> view(h, r.param("url"), m.group(1)));
        h.on("GET", "/v1/prs/diff", (r, m) -> diffOf(r.param("url")));
        h.on("POST", "/v1/(issues/close|issues/reopen|prs/ready)", (r, m) -> change(m.group(1), r.json().optString("url")));
        h.on("POST", "/v1/(issues/fix|prs/merge)", (r, m) -> agent(h, m.group(1).startsWith("prs"), r.json()));
        h.on("GET", "/v1/chats/([^/]+)/commit", (r, m) -> commit(h, m.group(1), r.param("sha")));
    }

    /** The stand-in GitHub, its times ("..._h": hours ago) turned into epoch ms on load. */
    static synchronized JSONObject world() {
        if (world != null) return world;
        try {
            world = new JSONObject(new String(Files.readAllBytes(Stands.DATA.resolveSibling("github.json")), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            for (JSONObject repo : list(world.getJSONArray("repos"))) {
                List<JSONObject> timed = new ArrayList<>(list(repo.optJSONArray("commits")));
                for (String kind : new String[]{"issues", "prs"})
                    for (JSONObject x : list(repo.optJSONArray(kind))) {
                        timed.add(x);
                        timed.addAll(list(x.optJSONArray("comments")));
                        timed.addAll(list(x.optJSONArray("reviews")));
                    }
                for (JSONObject t : timed) {
                    if (t.has("h")) t.put("at_ms", now - t.getLong("h") * 3600_000L);
                    if (t.has("opened_h")) t.put("created_ms", now - t.getLong("opened_h") * 3600_000L);
                    if (t.has("updated_h")) t.put("updated_ms", now - t.getLong("updated_h") * 3600_000L);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("github.json: " + e, e);
        }
        return world;
    }

    static JSONObject repo(String name) {
        for (JSONObject r : list(world().optJSONArray("repos"))) if (r.optString("repo").equalsIgnoreCase(String.valueOf(name))) return r;
        return null;
    }

    /** The GitHub login of a PC's Harbor. */
    static String login(HubServer h) { return world().optJSONObject("logins").optString(h.id, "you"); }

    static String url(JSONObject repo, String kind, JSONObject x) {
        return "https://github.com/" + repo.optString("repo") + (kind.equals("prs") ? "/pull/" : "/issues/") + x.optInt("number");
    }

    /** The issue or pull request at a GitHub URL: {repo, kind, item}, or null. */
    private static Object[] find(String url) {
        for (JSONObject repo : list(world().optJSONArray("repos")))
            for (String kind : new String[]{"issues", "prs"})
                for (JSONObject x : list(repo.optJSONArray(kind)))
                    if (url(repo, kind, x).equals(url)) return new Object[]{repo, kind, x};
        return null;
    }

    // --- the lists -----------------------------------------------------------------------------------

    /** Whether a login takes part in an item: opened it, is assigned, asked to review, reviewed or mentioned. */
    private static boolean involved(String login, JSONObject x, String how) throws Exception {
        boolean authored = login.equals(x.optString("author"));
        boolean assigned = x.optJSONArray("assignees") != null && items(x.getJSONArray("assignees")).contains(login);
        boolean reviewing = x.optJSONArray("review_requested") != null && items(x.getJSONArray("review_requested")).contains(login);
        for (JSONObject rv : list(x.optJSONArray("reviews"))) reviewing |= login.equals(rv.optString("login"));
        // GitHub counts a mention only for the whole login. Here any "@" followed by the login
        // counts, so for the login "you" a body with "@young" matches too. The same holds for
        // comments below.
        boolean mentioned = x.optString("body").contains("@" + login);
        for (JSONObject c : list(x.optJSONArray("comments"))) mentioned |= c.optString("body").contains("@" + login);
        switch (how) {
            case "authored": return authored;
            case "assigned": return assigned;
            case "reviewing": return reviewing;
            case "mentioned": return mentioned;
            default: return authored || assigned || reviewing || mentioned;
        }
    }

    /** The PCs whose views are gathered: this one first, then the others. */
    private static List<HubServer> pcs(HubServer h) {
        List<HubServer> all = new ArrayList<>();
        all.add(h);
        all.addAll(h.siblings);
        return all;
    }

    /** The repos a PC's projects hold, to the PC's name. */
    private static Map<String, JSONObject> held(HubServer h) throws Exception {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (HubServer s : pcs(h))
            for (JSONObject p : list(s.data.optJSONArray("projects"))) {
                String repo = HubProjects.repoOf(p);
                if (repo != null && !out.containsKey(repo))
                    out.put(repo, o("repo", repo, "name", p.optString("name"), "pc", s.name, "id", s == h ? p.optString("id") : null));
            }
        return out;
    }

    private static String checks(JSONObject pr) throws Exception {
        String out = null;
        for (JSONObject c : list(pr.optJSONArray("checks"))) {
            String s = c.optString("state");
            if (s.equals("fail")) return "failing";
            if (s.equals("pending")) out = "pending";
            else if (out == null) out = "passing";
        }
        return out;
    }

    /** Each reviewer's last review. */
    private static Map<String, JSONObject> reviews(JSONObject pr) throws Exception {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject r : list(pr.optJSONArray("reviews"))) out.put(r.optString("login"), r);
        return out;
    }

    private static String review(JSONObject pr) throws Exception {
        String out = "";
        for (JSONObject r : reviews(pr).values()) {
            if (r.optString("state").equals("CHANGES_REQUESTED")) return "changes";
            if (r.optString("state").equals("APPROVED")) out = "approved";
        }
        return out;
    }

    private static JSONArray labels(JSONObject repo, JSONObject x) throws Exception {
        JSONArray out = new JSONArray();
        for (Object l : items(x.getJSONArray("labels")))
            out.put(o("name", l, "color", repo.getJSONObject("labels").optString((String) l, "ededed")));
        return out;
    }

    private static JSONObject row(JSONObject repo, String kind, JSONObject x, List<String> accounts, String fixOn) throws Exception {
        JSONObject row = o("number", x.optInt("number"), "repo", repo.optString("repo"), "title", x.optString("title"),
                "author", x.optString("author"), "updated_ms", x.optLong("updated_ms"), "state", x.optString("state"),
                "url", url(repo, kind, x), "labels", labels(repo, x), "accounts", new JSONArray(accounts));
        if (kind.equals("prs"))
            return row.put("conflicting", x.optBoolean("conflicting")).put("draft", x.optBoolean("draft"))
                    .put("checks", checks(x) == null ? JSONObject.NULL : checks(x)).put("review", review(x));
        boolean linked = false;
        for (JSONObject pr : list(repo.optJSONArray("prs")))
            linked |= pr.optString("body").matches("(?s).*\\b(Fixes|Closes) #" + x.optInt("number") + "\\b.*");
        return row.put("linked_pr", linked).put("comments", list(x.optJSONArray("comments")).size()).put("fix_on", fixOn);
    }

    private static void count(Map<String, Integer> m, String k) { if (k != null && !k.isEmpty()) m.merge(k, 1, Integer::sum); }

    private static JSONArray counted(Map<String, Integer> m, String key) throws Exception {
        JSONArray out = new JSONArray();
        m.forEach((k, n) -> out.put(o(key, k, "n", n)));
        return out;
    }

    private static Http.Reply rows(HubServer h, Http.Req r, String kind) throws Exception {
        boolean prs = kind.equals("prs");
        Map<String, JSONObject> held = held(h);
        Map<String, Integer> perAccount = new LinkedHashMap<>(), authors = new LinkedHashMap<>(), assignees = new LinkedHashMap<>(),
                milestones = new LinkedHashMap<>(), labelN = new LinkedHashMap<>();
        Map<String, String> labelColor = new LinkedHashMap<>();
        for (HubServer s : pcs(h)) perAccount.put(login(s), 0);
        String state = r.param("state") == null ? "open" : r.param("state");
        List<String> wanted = new ArrayList<>();
        for (String kv : r.query.split("&")) if (kv.startsWith("label=")) wanted.add(Http.decode(kv.substring(6)));
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        List<Object[]> rows = new ArrayList<>();
        int total = 0;
        for (JSONObject repo : list(world().getJSONArray("repos"))) {
            String name = repo.optString("repo");
            for (JSONObject x : list(repo.optJSONArray(kind))) {
                // Seen by the accounts whose PC holds the repo, or who take part in it.
                List<String> who = new ArrayList<>();
                for (HubServer s : pcs(h)) {
                    boolean holds = false;
                    for (JSONObject p : list(s.data.optJSONArray("projects"))) holds |= name.equals(HubProjects.repoOf(p));
                    if (holds || involved(login(s), x, "")) who.add(login(s));
                }
                if (who.isEmpty()) continue;
                total++;
                for (String w : who) perAccount.merge(w, 1, Integer::sum);
                String st = x.optString("state");
                boolean stateOk = state.equals("all") || (state.equals("open") ? st.equals("open")
                        : state.equals("closed") ? (prs ? st.equals("closed") : !st.equals("open")) : st.equals(state));
                if (!stateOk) continue;
                count(authors, x.optString("author"));
                for (Object a : x.optJSONArray("assignees") == null ? List.of() : items(x.getJSONArray("assignees"))) count(assignees, (String) a);
                if (!x.isNull("milestone")) count(milestones, x.optString("milestone"));
                for (Object l : items(x.getJSONArray("labels"))) {
                    count(labelN, (String) l);
                    labelColor.put((String) l, repo.getJSONObject("labels").optString((String) l, "ededed"));
                }
                if (!matches(r, x, name, who, prs, wanted)) continue;
                JSONObject fixOn = held.get(name);
                rows.add(new Object[]{name, row(repo, kind, x, who,
                        fixOn == null || !fixOn.isNull("id") ? "" : fixOn.optString("pc")), x});
            }
        }
        String sort = r.param("sort") == null ? "updated" : r.param("sort");
        rows.sort(Comparator.comparingLong((Object[] a) -> -((JSONObject) a[2]).optLong(
                sort.equals("created") ? "created_ms" : "updated_ms")));
        if (sort.equals("comments")) rows.sort(Comparator.comparingInt(a -> -list(((JSONObject) a[2]).optJSONArray("comments")).size()));
        for (Object[] a : rows) groups.computeIfAbsent((String) a[0], k -> new JSONArray()).put(a[1]);
        JSONArray gs = new JSONArray(), accounts = new JSONArray(), labels = new JSONArray();
        groups.forEach((k, v) -> gs.put(o("label", k, "items", v)));
        for (HubServer s : pcs(h)) accounts.put(o("login", login(s), "pc", s.name, "n", perAccount.get(login(s))));
        labelN.forEach((k, n) -> labels.put(o("name", k, "color", labelColor.get(k), "n", n)));
        JSONArray sorts = new JSONArray().put(o("id", "updated", "label", "Recently updated")).put(o("id", "created", "label", "Newest"));
        if (!prs) sorts.put(o("id", "comments", "label", "Most commented"));
        return ok(o("groups", gs, "total", total, "notes", new JSONArray(), "accounts", accounts, "sorts", sorts,
                "projects", new JSONArray(held.values()), "authors", counted(authors, "login"),
                "assignees", counted(assignees, "login"), "milestones", counted(milestones, "name"), "labels", labels));
    }

    /** The list filters other than state. */
    private static boolean matches(Http.Req r, JSONObject x, String repo, List<String> who, boolean prs, List<String> labels) throws Exception {
        String v;
        if ((v = r.param("account")) != null && !who.contains(v)) return false;
        if ((v = r.param("involvement")) != null) {
            boolean any = false;
            for (String w : who) any |= involved(w, x, v);
            if (!any) return false;
        }
        if ((v = r.param("project")) != null && !v.equalsIgnoreCase(repo)) return false;
        if ((v = r.param("author")) != null && !v.equals(x.optString("author"))) return false;
        JSONArray as = x.optJSONArray("assignees");
        if ((v = r.param("assignee")) != null && !(v.equals("none") ? as.length() == 0 : items(as).contains(v))) return false;
        if ((v = r.param("milestone")) != null && !(v.equals("none") ? x.isNull("milestone") : v.equals(x.optString("milestone")))) return false;
        if (!items(x.getJSONArray("labels")).containsAll(labels)) return false;
        if (prs) {
            if ((v = r.param("draft")) != null && x.optBoolean("draft") != v.equals("only")) return false;
            String review = review(x);
            if ((v = r.param("review")) != null && !(v.equals("required") ? review.isEmpty() && x.getJSONArray("review_requested").length() > 0
                    : v.equals("none") ? reviews(x).isEmpty() : v.equals(review))) return false;
            if ((v = r.param("checks")) != null && !v.equals(checks(x))) return false;
        }
        String q = r.param("q");
        return q == null || q.trim().equals("#" + x.optInt("number")) || has(x.optString("title") + " " + x.optString("body"), q);
    }

    // --- one item ------------------------------------------------------------------------------------

    /** Markdown as render blocks: paragraphs and fenced code. */
    static JSONArray blocks(String md) throws Exception {
        JSONArray out = new JSONArray();
        String[] parts = md.split("```");
        for (int i = 0; i < parts.length; i++) {
            if (i % 2 == 1) {
                int nl = parts[i].indexOf('\n');
                out.put(o("kind", "code", "lang", nl < 0 ? "" : parts[i].substring(0, nl).trim(),
                        "text", (nl < 0 ? parts[i] : parts[i].substring(nl + 1)).replaceAll("\n$", "")));
                continue;
            }
            for (String para : parts[i].split("\n\\s*\n"))
                if (!para.trim().isEmpty()) out.put(o("kind", "paragraph", "spans", new JSONArray().put(o("text", para.trim()))));
        }
        return out;
    }

    private static JSONObject said(String who, long at, String body) throws Exception {
        return o("author", who, "at_ms", at, "body", body, "blocks", blocks(body));
    }

    private static Http.Reply view(HubServer h, String url, String kind) throws Exception {
        Object[] f = url == null ? null : find(url);
        if (f == null || !f[1].equals(kind)) return fail(404, "GitHub has no " + url);
        JSONObject repo = (JSONObject) f[0], x = (JSONObject) f[2];
        JSONObject out = row(repo, kind, x, List.of(login(h)), "");
        JSONObject acct = list(h.data.optJSONArray("accounts")).isEmpty() ? null : list(h.data.optJSONArray("accounts")).get(0);
        if (acct != null) out.put("agent", acct.optString("label", acct.optString("id")));
        JSONArray comments = new JSONArray();
        for (JSONObject c : list(x.optJSONArray("comments"))) comments.put(said(c.optString("author"), c.optLong("at_ms"), c.optString("body")));
        out.put("body", x.optString("body")).put("blocks", blocks(x.optString("body"))).put("comments", comments);
        if (kind.equals("issues"))
            return ok(out.put("assignees", x.optJSONArray("assignees")).put("milestone", x.isNull("milestone") ? JSONObject.NULL : x.optString("milestone")));
        JSONObject d = diff(repo, x);
        JSONArray reviewers = new JSONArray(), checks = new JSONArray(), timeline = new JSONArray();
        for (JSONObject rv : reviews(x).values()) reviewers.put(o("login", rv.optString("login"), "state", rv.optString("state")));
        for (Object who : items(x.getJSONArray("review_requested")))
            if (!reviews(x).containsKey(who)) reviewers.put(o("login", who, "state", ""));
        for (JSONObject c : list(x.optJSONArray("checks")))
            checks.put(o("name", c.optString("name"), "state", c.optString("state"), "url", c.optString("url")));
        List<JSONObject> events = new ArrayList<>();
        events.add(o("kind", "opened", "who", x.optString("author"), "at_ms", x.optLong("created_ms")));
        for (JSONObject c : list(x.optJSONArray("comments")))
            events.add(o("kind", "comment", "who", c.optString("author"), "at_ms", c.optLong("at_ms"), "body", c.optString("body"), "blocks", blocks(c.optString("body"))));
        for (JSONObject rv : list(x.optJSONArray("reviews")))
            events.add(o("kind", "review", "who", rv.optString("login"), "at_ms", rv.optLong("at_ms"), "state", rv.optString("state"),
                    "body", rv.optString("body"), "blocks", blocks(rv.optString("body"))));
        for (JSONObject c : commits(repo, x))
            events.add(o("kind", "commit", "who", c.optString("author"), "at_ms", c.optLong("at_ms"),
                    "sha", c.optString("sha").substring(0, 7), "headline", c.optString("headline")));
        events.sort(Comparator.comparingLong(e -> e.optLong("at_ms")));
        events.forEach(timeline::put);
        return ok(out.put("base", x.optString("base")).put("head", x.optString("head")).put("adds", d.optInt("adds"))
                .put("dels", d.optInt("dels")).put("files", d.optInt("files")).put("reviewers", reviewers)
                .put("checks", checks).put("timeline", timeline));
    }

    private static List<JSONObject> commits(JSONObject repo, JSONObject pr) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (Object sha : pr.optJSONArray("commits") == null ? List.of() : items(pr.getJSONArray("commits")))
            for (JSONObject c : list(repo.optJSONArray("commits"))) if (c.optString("sha").equals(sha)) out.add(c);
        return out;
    }

    /** Unified diff text as the app's diff lines, with per-file and total counts. */
    private static JSONObject lines(List<String> diffs) throws Exception {
        JSONArray lines = new JSONArray();
        int adds = 0, dels = 0, files = 0;
        JSONObject file = null;
        for (String d : diffs)
            for (String l : d.split("\n")) {
                if (l.startsWith("--- ")) continue;
                String t = l.startsWith("+++ ") ? "file" : l.startsWith("@@") ? "hunk" : l.startsWith("+") ? "add" : l.startsWith("-") ? "del" : "ctx";
                if (t.equals("file")) {
                    lines.put(file = o("t", "file", "text", l.substring(4).replaceFirst("^b/", ""), "adds", 0, "dels", 0));
                    files++;
                    continue;
                }
                if ((t.equals("add") || t.equals("del")) && file != null) file.put(t + "s", file.optInt(t + "s") + 1);
                if (t.equals("add")) adds++;
                if (t.equals("del")) dels++;
                lines.put(o("t", t, "text", t.equals("hunk") ? l : l.isEmpty() ? "" : l.substring(1)));
            }
        return o("lines", lines, "clipped", false, "adds", adds, "dels", dels, "files", files);
    }

    private static JSONObject diff(JSONObject repo, JSONObject pr) throws Exception {
        List<String> ds = new ArrayList<>();
        for (JSONObject c : commits(repo, pr)) ds.add(c.optString("diff"));
        return lines(ds);
    }

    private static Http.Reply diffOf(String url) throws Exception {
        Object[] f = url == null ? null : find(url);
        if (f == null || !f[1].equals("prs")) return fail(404, "GitHub has no pull request " + url);
        JSONObject d = diff((JSONObject) f[0], (JSONObject) f[2]);
        return ok(o("lines", d.get("lines"), "clipped", false));
    }

    private static Http.Reply change(String what, String url) throws Exception {
        Object[] f = url == null ? null : find(url);
        boolean pr = what.startsWith("prs");
        if (f == null || f[1].equals("prs") != pr) return fail(404, "GitHub has no " + (pr ? "pull request " : "issue ") + url);
        JSONObject x = (JSONObject) f[2];
        synchronized (HubGithub.class) {
            if (what.endsWith("close")) x.put("state", "done");
            else if (what.endsWith("reopen")) x.put("state", "open");
            else if (!"open".equals(x.optString("state"))) return fail(409, "Only an open pull request can be marked ready");
            else x.put("draft", false);
            x.put("updated_ms", System.currentTimeMillis());
        }
        return ok(new JSONObject());
    }

    /** Fix an issue or merge a pull request: a new chat in the project that holds the repo. */
    private static Http.Reply agent(HubServer h, boolean pr, JSONObject body) throws Exception {
        String url = body.optString("url");
        Object[] f = find(url);
        if (f == null || f[1].equals("prs") != pr) return fail(404, "GitHub has no " + url);
        JSONObject repo = (JSONObject) f[0], x = (JSONObject) f[2];
        for (HubServer s : pcs(h))
            synchronized (s) {
                for (JSONObject p : list(s.data.optJSONArray("projects"))) {
                    if (!repo.optString("repo").equals(HubProjects.repoOf(p))) continue;
                    String ask = (pr ? "Merge pull request #" : "Fix issue #") + x.optInt("number") + " (" + x.optString("title") + "): " + url + "\n\n"
                            + (pr ? "Rebase the branch, fix the checks and the reviews, then merge it with gh pr merge."
                                  : "Find the cause, fix it on a new branch and open a pull request.")
                            + (body.optString("extra").isEmpty() ? "" : "\n\n" + body.optString("extra"));
                    JSONObject chat = HubProjects.startChat(s, p.optString("id"), (pr ? "Merge #" : "Fix #") + x.optInt("number") + ": " + x.optString("title"), ask);
                    return ok(o("id", chat.optString("id")));
                }
            }
        return fail(400, "No project on your PCs holds " + repo.optString("repo"));
    }

    private static Http.Reply commit(HubServer h, String chat, String sha) throws Exception {
        if (HubProjects.chat(h, chat) == null) return fail(404, "No such chat");
        for (JSONObject repo : list(world().getJSONArray("repos")))
            for (JSONObject c : list(repo.optJSONArray("commits"))) {
                if (sha == null || sha.length() < 4 || !c.optString("sha").startsWith(sha)) continue;
                JSONObject d = lines(List.of(c.optString("diff")));
                return ok(o("sha", c.optString("sha"), "short", c.optString("sha").substring(0, 7), "headline", c.optString("headline"),
                        "body", c.optString("body"), "author", c.optString("author"), "at_ms", c.optLong("at_ms"),
                        "adds", d.get("adds"), "dels", d.get("dels"), "files", d.get("files"),
                        "url", "https://github.com/" + repo.optString("repo") + "/commit/" + c.optString("sha"),
                        "lines", d.get("lines"), "clipped", false));
            }
        return fail(404, "No commit " + sha + " here");
    }
}
