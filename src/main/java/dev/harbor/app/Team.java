/*
 * Builds and refreshes a drawer panel that lists one chat's team: agents split into working and
 * settled, then processes, wake-ups and webhooks. load fetches the team JSON on the shared pool
 * and posts the result back to the main thread, where render rebuilds the whole list from it.
 * render keeps the last payload, so toggling the settled section redraws without another fetch;
 * lead is left for other package code to read. header, card, line and note only append to list, so
 * the order of calls in render is the order on screen.
 */
package dev.harbor.app;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static dev.harbor.app.Ui.*;

/**
 * The Team side panel: one chat's agents, background processes, wake-ups and webhooks.
 *
 * It loads them with one GET per chat, with at most one request in flight; a load asked for
 * while one is running is repeated once that one finishes.
 */
/*package*/ final class Team {
    private final Base a;
    private final String chat;
    /*package*/ final FrameLayout view;
    private final TextView sub;
    private final LinearLayout list;
    /**
     * Last payload that rendered, null until the first success; it decides whether a failed load
     * may replace the list, and it feeds redraws when the settled toggle is tapped.
     */
    private JSONObject team;
    /*package*/ String lead = "";                                  // the team's lead, "" until loaded
    /**
     * busy and again are read and written by load and its posted callback; showSettled survives
     * redraws because render reads it but never resets it.
     */
    private boolean busy, again, showSettled;

    /**
     * Builds the header and the empty scrolling list only; nothing is fetched until a caller
     * invokes load.
     */
    Team(Base a, String chat) {
        this.a = a;
        this.chat = chat;
        view = new FrameLayout(a);
        view.setBackgroundColor(BG);

        LinearLayout root = col(a);
        LinearLayout head = row(a);
        head.setPadding(dp(20), dp(14), dp(8), 0);
        LinearLayout titles = col(a);
        titles.addView(heading(a, "Team", 26));
        sub = subtitle(text(a, "", 13, G700));
        sub.setVisibility(View.GONE);
        titles.addView(sub);
        head.addView(titles, weight());
        TextView close = iconButton(a, Ui.I_X, FG, v -> a.closeDrawer());
        close.setContentDescription("Close");
        head.addView(close);
        root.addView(head, fill());

        ScrollView scroll = new ScrollView(a);
        list = col(a);
        list.setPadding(0, dp(2), 0, dp(24));
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view take all the height left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        view.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // This placeholder stays until the first render or the first error clears the list.
        note("Loading…", G700);
    }

    /*package*/ void load() {
        // Any number of calls while a fetch runs collapse into a single repeat once it ends.
        if (busy) {
            again = true;
            return;
        }
        busy = true;
        // The hub is captured on the calling thread before the work moves to the pool.
        Hub hub = a.hub;
        Ui.pool.execute(() -> {
            JSONObject result = null;
            String error = null;
            try {
                result = hub.get("/v1/chats/" + chat + "/team");
            } catch (Exception e) {
                error = Hub.why(e);
            }
            // Effectively final copies, so the posted lambda can capture the outcome.
            JSONObject done = result;
            String why = error;
            Ui.main.post(() -> {
                // busy is cleared before anything else, so the load call below can start a new
                // fetch; nothing is drawn once the activity is finishing.
                busy = false;
                if (a.isFinishing()) return;
                if (done != null) render(done);
                else if (team == null) {
                    list.removeAllViews();
                    note(why, RED);
                }
                if (again) {
                    again = false;
                    // Runs exactly one more fetch for every request that arrived during the last
                    // one.
                    load();
                }
            });
        });
    }

    private void render(JSONObject t) {
        team = t;
        lead = t.optString("lead", "");
        // The list is rebuilt from nothing on every call, which is why every section is appended
        // in order below.
        list.removeAllViews();

        // The project's display name comes from the hub's shared state; `home` names the host
        // the processes, wake-ups and webhooks below are on, if the team says so.
        JSONObject st = Hub.states.get(a.hub.id);
        JSONArray projects = st == null ? null : st.optJSONArray("projects");
        String name = "";
        // With a null project_id the lookup is skipped, name stays empty and becomes "No project";
        // if several projects share the id, the last one wins.
        if (projects != null && !t.isNull("project_id")) {
            for (int i = 0; i < projects.length(); i++) {
                JSONObject p = projects.optJSONObject(i);
                if (p != null && p.optString("id").equals(t.optString("project_id"))) name = p.optString("name");
            }
        }
        String home = t.optString("home", "");
        if (name.isEmpty()) name = "No project";
        // For example, name "Site" and home "mini" give "Site · runs on mini".
        sub.setText(home.isEmpty() ? name : name + " · runs on " + home);
        sub.setVisibility(View.VISIBLE);

        // Agents whose settled flag is true go to settled; the rest, including those with no flag,
        // count as working.
        List<JSONObject> working = new ArrayList<>(), settled = new ArrayList<>();
        JSONArray agents = t.optJSONArray("agents");
        if (agents != null) {
            for (int i = 0; i < agents.length(); i++) {
                JSONObject g = agents.optJSONObject(i);
                if (g == null) continue;
                (g.optBoolean("settled") ? settled : working).add(g);
            }
        }

        // The header count covers working agents only; the settled count appears in its own toggle
        // label.
        header(Ui.I_BOT, "Agents", working.size());
        if (working.isEmpty()) note(settled.isEmpty() ? "The lead spawns subagents here as it delegates work."
                : "No agents working. Earlier ones are under Settled.", G700);
        for (JSONObject g : working) list.addView(agent(g), inset());

        if (!settled.isEmpty()) {
            TextView more = label(a, "Settled · " + settled.size() + (showSettled ? "  ▾" : "  ▸"));
            more.setBackground(press(Color.TRANSPARENT, 0, 0));
            // Flips the section and redraws from the cached team, without another fetch.
            more.setOnClickListener(v -> {
                showSettled = !showSettled;
                render(team);
            });
            list.addView(more, fill());
            if (showSettled) for (JSONObject g : settled) list.addView(agent(g), inset());
        }

        JSONArray procs = t.optJSONArray("processes");
        // n is reused for the later sections, each time set from that section's array.
        int n = procs == null ? 0 : procs.length();
        header(Ui.I_ACTIVITY, "Processes", n);
        if (n == 0) note(home.isEmpty() ? "No processes running. Dev servers and watchers the agents start show here."
                : "Its processes run on " + home + ".", G700);
        for (int i = 0; i < n; i++) {
            JSONObject p = procs.optJSONObject(i);
            if (p == null) continue;
            // The isNull check makes a JSON null url count as absent, like a missing one.
            String url = p.isNull("url") ? "" : p.optString("url", "");
            String cmd = p.optString("cmd");
            LinearLayout card = card(Ui.I_ACTIVITY, GREEN, p.optString("name"),
                    "up " + since(p.optLong("started_ms")), G700);
            if (!url.isEmpty()) card.addView(line(url, 12, BLUE, true));
            card.addView(line(cmd, 12, G700, true));
            // Long press copies the URL, or the command when there is none.
            card.setOnLongClickListener(v -> {
                Ui.copy(a, url.isEmpty() ? cmd : url);
                return true;
            });
            list.addView(card, inset());
        }

        JSONArray crons = t.optJSONArray("wakeups");
        n = crons == null ? 0 : crons.length();
        header(Ui.I_CLOCK, "Wake-ups", n);
        if (n == 0) note(home.isEmpty() ? "Ask the lead to check back later, e.g. “look at the deploy in 20 minutes”."
                : "Its wake-ups are on " + home + ".", G700);
        for (int i = 0; i < n; i++) {
            JSONObject c = crons.optJSONObject(i);
            if (c == null) continue;
            // A missing at_ms reads as 0.
            long at = c.optLong("at_ms");
            LinearLayout card = card(Ui.I_CLOCK, G700,
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(at)), until(at), G700);
            String reason = c.optString("reason");
            if (!reason.isEmpty()) card.addView(line(reason, 13, G900, false));
            list.addView(card, inset());
        }

        JSONArray hooks = t.optJSONArray("webhooks");
        n = hooks == null ? 0 : hooks.length();
        header(Ui.I_WEBHOOK, "Webhooks", n);
        // A known home takes priority; only without one is the missing project explained.
        if (n == 0) note(!home.isEmpty() ? "Its webhooks are on " + home + "."
                : t.isNull("project_id") ? "Webhooks belong to a project, and this chat has none."
                : "Ask the lead for a webhook to react to GitHub, Vercel, Stripe…", G700);
        for (int i = 0; i < n; i++) {
            JSONObject w = hooks.optJSONObject(i);
            if (w == null) continue;
            boolean isPublic = w.optBoolean("public");
            LinearLayout card = card(Ui.I_WEBHOOK, G700, w.optString("name"),
                    isPublic ? "Public" : "Local", isPublic ? GREEN : G700);
            long last = w.optLong("last_ms");
            long hits = w.optLong("hits");
            // For example, hits 1 gives "1 call", hits 3 with no last_ms gives "3 calls"; the
            // "last" part appears only when last_ms is positive.
            card.addView(line(hits + (hits == 1 ? " call" : " calls")
                    + (last > 0 ? " · last " + ago(last) : ""), 12, G700, false));
            String described = w.optString("description");
            if (!described.isEmpty()) card.addView(line(described, 13, G900, false));
            String url = w.optString("url");
            card.setOnLongClickListener(v -> {
                Ui.copy(a, url);
                return true;
            });
            list.addView(card, inset());
        }
    }

    // ---- rows --------------------------------------------------------------------------------

    private View agent(JSONObject g) {
        // Status precedence is running, then paused, then queued, then idle; a running agent with
        // 2 queued still shows "working …".
        boolean busy = g.optBoolean("running");
        int queued = g.optInt("queued");
        String paused = g.isNull("paused") ? "" : g.optString("paused", "");
        String status, model;
        int tint;
        if (busy) {
            status = "working " + since(g.optLong("started_ms"));
            tint = BLUE;
        } else if (!paused.isEmpty()) {
            status = "paused · " + paused;
            tint = AMBER;
        } else if (queued > 0) {
            status = queued + " queued";
            tint = AMBER;
        } else {
            status = "idle · " + ago(g.optLong("updated_ms"));
            tint = G700;
        }
        String name = g.optString("name");
        // The icon is blue only while the agent is running, whatever the status tint.
        LinearLayout card = card(Ui.I_BOT, busy ? BLUE : G700,
                name.isEmpty() ? "agent" : name, status, tint);

        String m = g.optString("model");
        String acct = g.optString("account");
        // Model "m" with account "x" gives "m · x"; with only one of them set, that one shows
        // alone; with both empty, no line is added.
        model = m.isEmpty() ? acct : (acct.isEmpty() ? m : m + " · " + acct);
        if (!model.isEmpty()) card.addView(line(model, 12, G700, true));
        String title = g.optString("title");
        if (!title.isEmpty()) card.addView(line(title, 13, G900, false));

        String id = g.optString("id");
        card.setBackground(press(Color.TRANSPARENT, 0, 12));
        // A tap closes the drawer and opens that agent's own chat by its id.
        card.setOnClickListener(v -> {
            a.closeDrawer();
            Chat.open(a, a.hub, id);
        });
        return card;
    }

    private void header(String glyph, String title, int count) {
        LinearLayout h = row(a);
        h.setPadding(dp(20), dp(18), dp(20), dp(4));
        h.addView(icon(a, glyph, 15, G700), new LinearLayout.LayoutParams(dp(18), dp(18)));
        h.addView(text(a, title, 13, G700), margins(wrap(), 8, 0, 0, 0));
        if (count > 0) h.addView(text(a, String.valueOf(count), 13, G600), margins(wrap(), 6, 0, 0, 0));
        list.addView(h, fill());
    }

    /**
     * A card is an icon, a bold title taking the leftover width and a right-aligned status;
     * callers append their extra lines below this top row.
     */
    private LinearLayout card(String glyph, int tint, String title, String status, int tone) {
        LinearLayout card = col(a);
        card.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout top = row(a);
        top.addView(icon(a, glyph, 18, tint), margins(new LinearLayout.LayoutParams(dp(20), dp(20)), 0, 0, 14, 0));
        top.addView(subtitle(bold(a, title, 15, FG)), weight());
        TextView state = subtitle(text(a, status, 13, tone));
        state.setGravity(Gravity.END);
        top.addView(state, margins(wrap(), 10, 0, 0, 0));
        card.addView(top, fill());
        return card;
    }

    private TextView line(String s, float sp, int color, boolean mono) {
        TextView t = subtitle(text(a, s, sp, color));
        if (mono) t.setTypeface(Ui.mono);
        // The left margin of 34 equals the icon's width of 20 plus its right margin of 14, so
        // extra lines line up under the title.
        t.setLayoutParams(margins(fill(), 34, 2, 0, 0));
        return t;
    }

    private void note(String s, int color) {
        TextView t = text(a, s, 13, color);
        t.setPadding(dp(20), dp(2), dp(20), dp(4));
        list.addView(t, fill());
    }

    // ---- durations ---------------------------------------------------------------------------

    private static String since(long ms) {
        // A start time in the future clamps to 0 and shows "<1m"; 3900 seconds gives "1h05m", and
        // 600 seconds gives "10m".
        long s = Math.max(0, (System.currentTimeMillis() - ms) / 1000);
        if (s < 60) return "<1m";
        if (s < 3600) return (s / 60) + "m";
        // Locale.ROOT keeps the zero-padded minutes in ASCII digits, whatever the device locale.
        return (s / 3600) + "h" + String.format(Locale.ROOT, "%02d", (s % 3600) / 60) + "m";
    }

    private static String until(long ms) {
        // A time already past clamps to 0 and shows "in <1m"; 7260 seconds ahead gives "in 2h01m".
        long s = Math.max(0, (ms - System.currentTimeMillis()) / 1000);
        if (s < 60) return "in <1m";
        if (s < 3600) return "in " + (s / 60) + "m";
        return "in " + (s / 3600) + "h" + String.format(Locale.ROOT, "%02d", (s % 3600) / 60) + "m";
    }

}
