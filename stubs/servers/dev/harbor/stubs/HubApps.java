// Part of the stand-in hub (HubServer): the apps agents use (Gmail, WhatsApp, Discord and its join
// captcha), the hub-driven Settings and people screens (/v1/ui), people and the hub's own update.
// Google, WhatsApp and Discord are outside services: Google's consent page is a small loopback page
// here, and a phone scanning a link code is scan(); the captcha is a grid of solid tiles drawn with
// java.awt, solved by tapping every tile of the colour the band above it shows.
package dev.harbor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import static dev.harbor.stubs.HubProjects.fail;
import static dev.harbor.stubs.HubProjects.items;
import static dev.harbor.stubs.HubProjects.list;
import static dev.harbor.stubs.HubProjects.o;
import static dev.harbor.stubs.HubProjects.ok;

public final class HubApps {
    private HubApps() {}

    static void register(HubServer h) {
        h.on("GET", "/v1/apps/gmail", (r, m) -> ok(gmail(h)));
        h.on("POST", "/v1/apps/gmail/(default|signout|code|start|finish)", (r, m) -> gmail(h, m.group(1), r.json()));
        h.on("GET", "/v1/apps/(whatsapp|discord)", (r, m) -> ok(link(h, m.group(1))));
        h.on("POST", "/v1/apps/(whatsapp|discord)/(link|cancel|signout)", (r, m) -> link(h, m.group(1), m.group(2)));
        h.on("GET", "/v1/apps/discord/captcha", (r, m) -> captcha(h, r.param("id"), -1, -1, false));
        h.on("POST", "/v1/apps/discord/captcha/tap", (r, m) -> captcha(h, r.json().optString("id"), r.json().optInt("x"), r.json().optInt("y"), false));
        h.on("POST", "/v1/apps/discord/captcha/close", (r, m) -> captcha(h, r.json().optString("id"), -1, -1, true));
        h.on("POST", "/v1/ui/(settings|people)", (r, m) -> ok(tree(h, h.caller(r), m.group(1), r.json().optJSONArray("prims"))));
        h.on("POST", "/v1/ui/(settings|people)/do", (r, m) -> uiDo(h, h.caller(r), m.group(1), r.json()));
        h.on("PATCH", "/v1/people", (r, m) -> people(h, h.caller(r), r.json()));
        h.on("POST", "/v1/hub/update", (r, m) -> update(h));
    }

    /** The bytes of an upload this PC took (POST /v1/upload), or null. */
    static byte[] upload(HubServer h, String id) {
        return h.uploads.get(id);
    }

    // --- Gmail -----------------------------------------------------------------------------------------

    /** Google's consent page: signs in the hinted (or first) Google account and redirects with a code. */
    private static Http google;
    /** code → {email, state} for codes Google's page handed out. */
    private static final Map<String, JSONObject> codes = new ConcurrentHashMap<>();

    private static synchronized String googleUrl() throws Exception {
        // Google's real consent endpoint shows an account chooser and a consent page and rejects
        // requests without a valid client_id and registered redirect_uri, while this page
        // redirects at once with a 302. It ignores client_id, response_type and prompt, checks
        // only that redirect_uri and state are present, and signs in login_hint, or else the
        // "account" parameter, which Google's endpoint does not define.
        if (google == null) google = new Http(false, 0, r -> {
            String redirect = r.param("redirect_uri"), state = r.param("state"), who = r.param("login_hint");
            if (redirect == null || state == null) return Http.Reply.error(400, "redirect_uri and state are required");
            String code = "4/" + UUID.randomUUID();
            codes.put(code, o("email", who == null ? r.param("account") : who, "state", state));
            return new Http.Reply(302).header("Location", redirect + "?code=" + URLEncoder.encode(code, "UTF-8")
                    + "&state=" + URLEncoder.encode(state, "UTF-8"));
        });
        return "http://127.0.0.1:" + google.port() + "/o/oauth2/v2/auth";
    }

    private static JSONObject gmail(HubServer h) throws Exception {
        JSONObject g = h.data.getJSONObject("gmail");
        return o("accounts", g.getJSONArray("accounts"), "web_client_id", g.opt("web_client_id"), "browser", g.optBoolean("browser"));
    }

    private static Http.Reply gmail(HubServer h, String op, JSONObject body) throws Exception {
        JSONObject g = h.data.getJSONObject("gmail");
        JSONArray accounts = g.getJSONArray("accounts");
        String email = body.optString("email");
        switch (op) {
            case "start": {
                String state = UUID.randomUUID().toString();
                if (!g.has("started")) g.put("started", new JSONObject());
                g.getJSONObject("started").put(state, body.optString("redirect_uri"));
                String first = g.getJSONArray("google").optString(0);
                return ok(o("url", googleUrl() + "?client_id=harbor&response_type=code&prompt=select_account%20consent"
                        + "&account=" + URLEncoder.encode(first, "UTF-8")
                        + "&redirect_uri=" + URLEncoder.encode(body.optString("redirect_uri"), "UTF-8")
                        + "&state=" + URLEncoder.encode(state, "UTF-8"), "state", state));
            }
            case "finish":
            case "code": {
                JSONObject c = codes.remove(body.optString("code"));
                JSONObject started = g.optJSONObject("started");
                if (c == null || op.equals("finish") && (started == null || started.remove(body.optString("state")) == null
                        || !c.optString("state").equals(body.optString("state"))))
                    return fail(400, "Google refused the code: sign in again");
                email = c.optString("email");
                boolean known = false;
                for (JSONObject a : list(accounts)) known |= a.optString("email").equals(email);
                if (!known) accounts.put(o("email", email, "default", accounts.length() == 0));
                return ok(gmail(h).put("email", email));
            }
            case "default":
                for (JSONObject a : list(accounts)) a.put("default", a.optString("email").equals(email));
                return ok(gmail(h));
            default: {
                boolean was = false;
                for (int i = accounts.length() - 1; i >= 0; i--)
                    if (accounts.getJSONObject(i).optString("email").equals(email)) {
                        was = accounts.getJSONObject(i).optBoolean("default");
                        accounts.remove(i);
                    }
                if (was && accounts.length() > 0) accounts.getJSONObject(0).put("default", true);
                return ok(gmail(h));
            }
        }
    }

    // --- WhatsApp and Discord links ----------------------------------------------------------------

    /** What the sheet shows: linked, or pairing with a code to scan. */
    private static JSONObject link(HubServer h, String app) throws Exception {
        JSONObject s = h.data.getJSONObject(app);
        JSONObject pairing = s.optJSONObject("pairing");
        JSONObject out = o("linked", s.optBoolean("linked"),
                "card", s.optBoolean("linked") ? o("text", "Linked as " + s.optString("as"), "tone", 1)
                        : pairing != null ? o("text", "Waiting for the code to be scanned", "tone", 2) : o("text", "Not linked", "tone", 0),
                "qr", o("rows", pairing == null ? new JSONArray() : code(pairing.optString("ref"))));
        return pairing == null ? out : out.put("pairing", pairing);
    }

    private static Http.Reply link(HubServer h, String app, String op) throws Exception {
        JSONObject s = h.data.getJSONObject(app);
        if (op.equals("link")) {
            if (s.optBoolean("linked")) return fail(409, "Already linked");
            s.put("pairing", o("ref", UUID.randomUUID().toString(), "since_ms", System.currentTimeMillis()));
        } else {
            s.remove("pairing");
            if (op.equals("signout")) s.put("linked", false);
        }
        return ok(link(h, app));
    }

    /** The phone scanned the link code of app ("whatsapp" or "discord") on this PC. */
    public static void scan(HubServer h, String app) throws Exception {
        synchronized (h) {
            JSONObject s = h.data.getJSONObject(app);
            if (s.remove("pairing") != null) s.put("linked", true);
        }
    }

    /** A 25-module square code for a pairing reference: three corner marks and the reference's bits. */
    private static JSONArray code(String ref) throws Exception {
        int n = 25;
        Random bits = new Random(ref.hashCode());
        JSONArray rows = new JSONArray();
        for (int y = 0; y < n; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < n; x++) {
                int cx = x < 7 ? x : x >= n - 7 ? x - (n - 7) : -1, cy = y < 7 ? y : y >= n - 7 ? y - (n - 7) : -1;
                boolean mark = cx >= 0 && cy >= 0 && !(x >= n - 7 && y >= n - 7);
                // Beyond the three corner marks, the modules come from a Random seeded with the
                // reference's hashCode, so the same reference always draws the same grid. Unlike a
                // real QR code, there are no timing or format patterns and no error correction,
                // and no encoding of the reference that a scanner could read back.
                boolean dark = mark ? (Math.max(Math.abs(cx - 3), Math.abs(cy - 3)) != 2) : bits.nextBoolean();
                row.append(dark ? '1' : '0');
            }
            rows.put(row.toString());
        }
        return rows;
    }

    // --- the Discord captcha -------------------------------------------------------------------------

    private static final int TILE = 96, GAP = 8, BAND = 72;
    private static final Color[] COLORS = {new Color(0xE5484D), new Color(0x30A46C), new Color(0x3E63DD), new Color(0xF5D90A)};
    private static final int W = GAP + 3 * (TILE + GAP), H = BAND + GAP + 3 * (TILE + GAP);

    /**
     * An agent on this PC asks to join a Discord server: a pending captcha, and its notice in the chat.
     * Returns the captcha's id.
     */
    public static String captcha(HubServer h, String chat, String guild) throws Exception {
        synchronized (h) {
            String id = "cap" + UUID.randomUUID().toString().substring(0, 8);
            JSONObject c = o("id", id, "chat", chat, "guild", guild, "state", "pending", "rev", 1, "marked", new JSONArray());
            shuffle(c, new Random(id.hashCode()));
            h.list("captchas").put(c);
            notice(h, c, "Discord wants a person to solve a captcha to join " + guild);
            return id;
        }
    }

    /** Nine tiles, two or three of them in the target colour. */
    private static void shuffle(JSONObject c, Random rnd) throws Exception {
        int target = rnd.nextInt(COLORS.length);
        List<Integer> tiles = new ArrayList<>();
        int right = 2 + rnd.nextInt(2);
        for (int i = 0; i < 9; i++) tiles.add(i < right ? target : (target + 1 + rnd.nextInt(COLORS.length - 1)) % COLORS.length);
        java.util.Collections.shuffle(tiles, rnd);
        c.put("target", target).put("tiles", new JSONArray(tiles)).put("marked", new JSONArray());
    }

    private static void notice(HubServer h, JSONObject c, String text) throws Exception {
        HubProjects.addItem(h, c.optString("chat"), o("kind", "notice", "icon", "captcha", "text", text,
                "detail", o("captcha", c.optString("id"), "state", c.optString("state"), "guild", c.optString("guild"))));
    }

    private static Http.Reply captcha(HubServer h, String id, int x, int y, boolean close) throws Exception {
        JSONObject c = null;
        for (JSONObject k : list(h.data.optJSONArray("captchas")))
            if (id == null || id.isEmpty() ? "pending".equals(k.optString("state")) : id.equals(k.optString("id"))) c = k;
        if (c == null) return fail(404, "No captcha is waiting");
        if (close && "pending".equals(c.optString("state"))) {
            c.put("state", "closed").put("rev", c.optInt("rev") + 1);
            notice(h, c, "The captcha for " + c.optString("guild") + " was closed");
        } else if (x >= 0 && "pending".equals(c.optString("state"))) {
            int col = (x - GAP) / (TILE + GAP), row = (y - BAND - GAP) / (TILE + GAP);
            boolean onTile = x >= GAP && y >= BAND + GAP && col < 3 && row < 3
                    && (x - GAP) % (TILE + GAP) < TILE && (y - BAND - GAP) % (TILE + GAP) < TILE;
            if (onTile) {
                int tile = row * 3 + col;
                JSONArray marked = c.getJSONArray("marked");
                if (c.getJSONArray("tiles").getInt(tile) != c.getInt("target")) shuffle(c, new Random());
                else if (!items(marked).contains(tile)) marked.put(tile);
                int right = 0;
                for (Object t : items(c.getJSONArray("tiles"))) if ((Integer) t == c.getInt("target")) right++;
                if (c.getJSONArray("marked").length() == right) {
                    c.put("state", "joined");
                    notice(h, c, "Joined " + c.optString("guild"));
                }
                c.put("rev", c.optInt("rev") + 1);
            }
        }
        return ok(o("id", c.optString("id"), "state", c.optString("state"), "server", c.optString("guild"),
                "page", o("w", W, "h", H), "crop", new JSONArray().put(0).put(0).put(W).put(H),
                "png", Base64.getEncoder().encodeToString(page(c)), "rev", c.optInt("rev"), "fast", true));
    }

    /** The captcha page: the target colour in a band, the tiles under it, marked ones with a white square. */
    private static byte[] page(JSONObject c) throws Exception {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2B2D31));
        g.fillRect(0, 0, W, H);
        g.setColor(COLORS[c.getInt("target")]);
        g.fillRect(GAP, GAP, W - 2 * GAP, BAND - 2 * GAP);
        for (int i = 0; i < 9; i++) {
            int tx = GAP + (i % 3) * (TILE + GAP), ty = BAND + GAP + (i / 3) * (TILE + GAP);
            g.setColor(COLORS[c.getJSONArray("tiles").getInt(i)]);
            g.fillRect(tx, ty, TILE, TILE);
            if (items(c.getJSONArray("marked")).contains(i)) {
                g.setColor(Color.WHITE);
                g.fillRect(tx + TILE / 3, ty + TILE / 3, TILE / 3, TILE / 3);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // --- hub-driven screens --------------------------------------------------------------------------

    private static JSONObject row(String title, String sub, JSONObject tap) throws Exception {
        JSONObject r = o("title", title, "sub", sub);
        return tap == null ? r : r.put("tap", tap);
    }

    /** A screen's tree for the caller's account; rows whose tap the app can't draw are left out. */
    private static JSONObject tree(HubServer h, String caller, String screen, JSONArray prims) throws Exception {
        List<Object> can = prims == null ? List.of() : items(prims);
        JSONArray sections = new JSONArray();
        if (screen.equals("people")) {
            JSONArray you = new JSONArray(), them = new JSONArray();
            JSONObject me = HubProjects.byId(h.data.optJSONArray("people"), caller);
            if (me != null) you.put(row(me.optString("name"), me.optString("email"), null));
            if (me != null && can.contains("native:photo"))
                you.put(row("Your photo", me.has("photo") ? "Set from your phone" : "None yet", o("kind", "native", "screen", "photo")).put("chevron", true));
            for (JSONObject p : list(h.data.optJSONArray("people"))) {
                JSONObject r = row(p.optString("name"), p.optString("email"), null).put("tag", p.optString("level"));
                if (!"owner".equals(p.optString("level")) && can.contains("pick"))
                    r.put("tap", o("kind", "pick", "act", "level:" + p.optString("id"), "title", p.optString("name") + " on " + h.name,
                            "note", "What they may do with this PC's chats", "selected", p.optString("level"),
                            "options", new JSONArray().put(o("id", "edit", "label", "Start and write in chats", "sub", "", "enabled", true))
                                    .put(o("id", "read", "label", "Read only", "sub", "", "enabled", true))));
                them.put(r);
            }
            sections.put(o("title", "You", "rows", you)).put(o("title", "People on " + h.name, "rows", them));
            return o("sections", sections);
        }
        JSONObject set = h.data.getJSONObject("settings"), upd = h.data.optJSONObject("hub_update");
        JSONArray pc = new JSONArray(), agents = new JSONArray(), apps = new JSONArray();
        String version = upd == null ? h.data.optString("version") : upd.optString("current");
        boolean offered = upd != null && !upd.optString("version").isEmpty(), installing = offered && upd.optBoolean("installing");
        pc.put(row("Harbor " + version, !offered ? "Up to date" : installing ? "Installing " + upd.optString("version") + "…"
                : upd.optString("version") + " is ready", offered && !installing && can.contains("do") ? o("kind", "do", "act", "update",
                "confirm", o("title", "Update Harbor on " + h.name + "?", "text", "It reloads when it's done; running agents keep going.", "ok", "Update")) : null));
        if (can.contains("url")) pc.put(row("Release notes", set.optString("notes"), o("kind", "url", "url", set.optString("notes"))).put("chevron", true));
        JSONArray options = new JSONArray();
        String dflt = set.optString("default_account");
        for (JSONObject a : list(h.data.optJSONArray("accounts")))
            options.put(o("id", a.optString("id"), "label", a.optString("label", a.optString("id")), "sub", a.optString("kind"), "enabled", true));
        if (options.length() > 0 && can.contains("pick"))
            agents.put(row("Default account", dflt.isEmpty() ? "The first that can start" : dflt,
                    o("kind", "pick", "act", "default_account", "title", "Default account", "note", "New chats start on it",
                            "options", options, "selected", dflt)));
        JSONObject tools = set.getJSONObject("tools");
        String[][] names = {{"web", "Web search"}, {"shell", "Shell commands"}, {"mail", "Mail"}};
        JSONArray items = new JSONArray();
        List<String> on = new ArrayList<>();
        for (String[] t : names) {
            items.put(o("key", t[0], "label", t[1], "on", tools.optBoolean(t[0])));
            if (tools.optBoolean(t[0])) on.add(t[1]);
        }
        if (can.contains("multi"))
            agents.put(row("Agents may use", on.isEmpty() ? "Nothing extra" : String.join(", ", on),
                    o("kind", "multi", "act", "tools", "title", "Agents may use", "items", items)));
        String[][] natives = {{"gmail", "Gmail", h.data.getJSONObject("gmail").getJSONArray("accounts").length() + " accounts"},
                {"whatsapp", "WhatsApp", link(h, "whatsapp").getJSONObject("card").optString("text")},
                {"discord", "Discord", link(h, "discord").getJSONObject("card").optString("text")}};
        for (String[] n : natives)
            if (can.contains("native:" + n[0])) apps.put(row(n[1], n[2], o("kind", "native", "screen", n[0])).put("chevron", true));
        sections.put(o("title", "Harbor on " + h.name, "rows", pc)).put(o("title", "Agents", "rows", agents))
                .put(o("title", "Connected apps", "rows", apps));
        return o("sections", sections);
    }

    private static Http.Reply uiDo(HubServer h, String caller, String screen, JSONObject body) throws Exception {
        String act = body.optString("act"), say;
        if (screen.equals("settings") && act.equals("update")) {
            Http.Reply r = update(h);
            if (r.code != 200) return r;
            say = "Updating Harbor on " + h.name + "…";
        } else if (screen.equals("settings") && act.equals("default_account")) {
            h.data.getJSONObject("settings").put("default_account", body.optString("value"));
            say = "New chats start on " + body.optString("value");
        } else if (screen.equals("settings") && act.equals("tools")) {
            JSONObject values = body.optJSONObject("values"), tools = h.data.getJSONObject("settings").getJSONObject("tools");
            for (String k : values == null ? List.<String>of() : values.keySet()) if (tools.has(k)) tools.put(k, values.getBoolean(k));
            say = "Saved";
        } else if (screen.equals("people") && act.startsWith("level:")) {
            JSONObject p = HubProjects.byId(h.data.optJSONArray("people"), act.substring(6));
            if (p == null || "owner".equals(p.optString("level"))) return fail(404, "No such person here");
            p.put("level", body.optString("value"));
            say = p.optString("name") + ": " + ("read".equals(body.optString("value")) ? "read only" : "can start chats");
        } else return fail(400, "Unknown act " + act);
        h.changed(null);
        return ok(tree(h, caller, screen, body.optJSONArray("prims")).put("say", say));
    }

    private static Http.Reply people(HubServer h, String caller, JSONObject body) throws Exception {
        switch (body.optString("op")) {
            case "confirm":
                h.data.remove("profile_check");
                break;
            case "photo":
                JSONObject me = HubProjects.byId(h.data.optJSONArray("people"), caller);
                if (me == null) return fail(403, "You aren't among the people on " + h.name);
                if (upload(h, body.optString("upload")) == null) return fail(400, "No such upload");
                me.put("photo", body.optString("upload"));
                break;
            default:
                return fail(400, "Unknown op " + body.optString("op"));
        }
        h.changed(null);
        return ok(new JSONObject());
    }

    /** Installs the offered version: installing at once, the new version running a moment later. */
    private static Http.Reply update(HubServer h) throws Exception {
        JSONObject upd = h.data.optJSONObject("hub_update");
        if (upd == null || upd.optString("version").isEmpty()) return fail(409, "Harbor is up to date on " + h.name);
        upd.put("installing", true);
        h.changed(null);
        Thread t = new Thread(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
            synchronized (h) {
                try { h.data.put("version", upd.optString("version")); } catch (Exception e) { return; }
                h.data.remove("hub_update");
                h.changed(null);
            }
        }, "stand-in update");
        t.setDaemon(true);
        t.start();
        return ok(new JSONObject());
    }
}
