/*
 * Shows one GitHub issue or pull request and lets the user act on it through the hub. onCreate
 * reads the list row, the kind and the project list from the intent, then builds a scroll column
 * of three containers: head, tab bar and body. drawHead paints the head straight away from cur(),
 * the list row, and load() fetches the detailed object on a worker thread. When that object is
 * posted back to the main thread it becomes full, and drawHead and draw repaint from it. The tab
 * field chooses which body draw() builds for a pull request, and the Code tab fetches its diff
 * separately the first time it is shown. Close, reopen and ready go through post(), which is
 * guarded by busy and always ends by calling load() again.
 */
package dev.harbor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineBackgroundSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One issue or pull request – the reading view. Draws from the row the list already has;
 * the full object (body, reviewers, every comment) replaces it once it is loaded.
 * A pull request also gets Timeline and Code tabs.
 */
public class GhItem extends Base {
    /**
     * True for anything whose "kind" extra is not exactly "issues", including a missing extra.
     */
    private boolean pr;
    /**
     * The list row. It becomes an empty object when the extra is missing or does not parse.
     */
    private JSONObject row;
    /**
     * Project objects. projectId() matches them against this item's repo.
     */
    private JSONArray projects;
    /**
     * Taken from the row's "url". It identifies the item in every hub call and is what gets opened
     * or copied.
     */
    private String url;

    /**
     * A failed reload keeps the previous value. The null check on this field is what tells a
     * first-load failure apart from a later one.
     */
    private JSONObject full;  // the detailed object, once it lands
    /**
     * Refresh sets it back to null, so the next time the Code tab draws it fetches again.
     */
    private JSONObject diff;  // pull requests only, loaded lazily by the Code tab
    /**
     * Set while a diff request is in flight, so repeated draws of the Code tab don't start a
     * second request.
     */
    private boolean diffLoading;
    /**
     * One of "summary", "timeline" or "code". It is only consulted for pull requests.
     */
    private String tab = "summary";
    /**
     * True while a post() verb runs. It blocks further posts and dims the small buttons.
     */
    private boolean busy;

    /**
     * Each redraw clears one of these three containers and refills it.
     */
    private LinearLayout head, tabBar, body;
    /**
     * Shared renderer for the description. Each comment card makes its own Render with a
     * copy-on-long-press callback.
     */
    private Render md;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When noHub() reports true, none of the views are built.
        if (noHub()) return;
        // Any kind other than "issues" counts as a pull request.
        pr = !"issues".equals(getIntent().getStringExtra("kind"));
        try { row = new JSONObject(getIntent().getStringExtra("row")); }
        catch (Exception e) { row = new JSONObject(); }
        try { projects = new JSONArray(getIntent().getStringExtra("projects")); }
        catch (Exception e) { projects = new JSONArray(); }
        url = row.optString("url");
        md = new Render(this, null);

        // optInt yields 0 when the row has no number, so the title then reads "#0".
        LinearLayout root = frame("#" + row.optInt("number"), true);
        sub(row.optString("repo").toLowerCase(), Ui.G700);
        action(Ui.I_EXTERNAL, v -> openWeb()).setContentDescription("Open on GitHub");
        action(Ui.I_MENU, v -> more()).setContentDescription("More");

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        col.setPadding(0, 0, 0, Ui.dp(32));
        head = Ui.col(this);
        head.setPadding(Ui.dp(20), Ui.dp(4), Ui.dp(20), Ui.dp(4));
        col.addView(head, Ui.fill());
        tabBar = Ui.row(this);
        col.addView(tabBar, Ui.margins(Ui.fill(), 20, 10, 20, 4));
        body = Ui.col(this);
        body.setPadding(Ui.dp(20), Ui.dp(4), Ui.dp(20), 0);
        col.addView(body, Ui.fill());
        scroll.addView(col);
        // Height 0 with weight 1, so the scroll view takes the space left under the frame's bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Painting the head first shows the row data at once; load() then replaces it with the
        // full object.
        drawHead();
        load();
    }

    // --- data --------------------------------------------------------------

    private void load() {
        String ep = "/v1/" + (pr ? "prs" : "issues") + "/view?url=" + enc(url);
        // Copied to a local so the worker uses the hub captured when the load started.
        Hub hub = this.hub;
        Ui.pool.execute(() -> {
            JSONObject got = null;
            String err;
            // The call runs off the main thread. Any exception becomes a readable message through
            // Hub.why.
            try { got = hub.call("GET", ep, null, 40000); err = null; }
            catch (Exception e) { err = Hub.why(e); }
            // Effectively-final copies, so the main-thread lambda can capture them.
            JSONObject d = got;
            String why = err;
            Ui.main.post(() -> {
                // Once the activity is finishing, the result is dropped so no views are touched.
                if (isFinishing()) return;
                // There are three outcomes. Success replaces full. A failure with nothing loaded
                // yet replaces the body with a red error and skips the redraw. A later failure
                // only toasts and repaints the data already held.
                if (d != null) full = d;
                else if (full == null) {
                    body.removeAllViews();
                    body.addView(Ui.text(this, why, 14, Ui.RED));
                    return;
                } else Ui.toast(this, why);
                drawHead();
                draw();
            });
        });
    }

    private static String enc(String s) {
        // Falls back to the raw string if encoding throws.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Whichever object is freshest; the list row paints in until the real one lands. */
    private JSONObject cur() { return full != null ? full : row; }

    /** The Harbor project that holds this repo, or null when it is not on the hub. */
    private String projectId() {
        // Uses the full object's repo and falls back to the row's repo when that field is absent.
        String repo = cur().optString("repo", row.optString("repo"));
        for (int i = 0; i < projects.length(); i++) {
            JSONObject p = projects.optJSONObject(i);
            // The match ignores case and the first match wins. Entries with a missing or JSON-null
            // id are skipped.
            if (p != null && p.optString("repo").equalsIgnoreCase(repo)
                    && p.has("id") && !p.isNull("id")) return p.optString("id");
        }
        return null;
    }

    /**
     * Only the exact state "open" counts. Any other value, or none at all, is treated as not open.
     */
    private boolean open() { return "open".equals(cur().optString("state")); }

    // --- the head ----------------------------------------------------------

    private void drawHead() {
        // Rebuilt from scratch on each call, so calling it again is how any head state change,
        // including busy, becomes visible.
        head.removeAllViews();
        JSONObject j = cur();
        // stateLook returns an icon name, a colour int and a label, in that order, as the casts
        // below read them.
        Object[] st = GhList.stateLook(pr, j);
        LinearLayout pill = Ui.row(this);
        pill.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(12), Ui.dp(4));
        pill.setBackground(Ui.round(Ui.G100, 0, 12));
        pill.addView(Ui.icon(this, (String) st[0], 14, (int) st[1]));
        pill.addView(Ui.text(this, (String) st[2], 13, Ui.FG),
                Ui.margins(Ui.wrap(), 6, 0, 0, 0));
        head.addView(pill, Ui.wrap());

        TextView title = Ui.bold(this, j.optString("title"), 20, Ui.FG);
        title.setOnLongClickListener(v -> { Ui.copy(this, j.optString("title")); return true; });
        head.addView(title, Ui.margins(Ui.fill(), 0, 10, 0, 0));

        // optLong gives 0 when the field is missing, and 0 drops the "updated" part entirely.
        long at = j.optLong("updated_ms");
        String ago = Ui.ago(at);
        // When ago returns "now" the text reads "just now". Any other value X reads "updated X
        // ago".
        head.addView(Ui.text(this, j.optString("author")
                        + (at > 0 ? " · updated " + (ago.equals("now") ? "just now" : ago + " ago") : ""),
                13, Ui.G700), Ui.margins(Ui.fill(), 0, 4, 0, 0));

        // Branches and diff stats come only from the full object, so the row alone never shows
        // them.
        if (pr && full != null) {
            LinearLayout br = Ui.row(this);
            // The base branch turns amber when the pull request conflicts.
            TextView base = Ui.text(this, full.optString("base"), 12,
                    full.optBoolean("conflicting") ? Ui.AMBER : Ui.G700);
            base.setTypeface(Ui.mono);
            br.addView(base);
            br.addView(Ui.text(this, "  ←  ", 12, Ui.G600));
            TextView head_ = Ui.subtitle(Ui.text(this, full.optString("head"), 12, Ui.G700));
            head_.setTypeface(Ui.mono);
            // Tapping the head branch name copies it.
            head_.setOnClickListener(v -> Ui.copy(this, full.optString("head")));
            br.addView(head_, Ui.weight());
            head.addView(br, Ui.margins(Ui.fill(), 0, 8, 0, 0));

            // This local diff holds only the stats text and shadows the diff field.
            SpannableStringBuilder diff = new SpannableStringBuilder();
            span(diff, "+" + full.optLong("adds"), Ui.GREEN);
            diff.append("  ");
            span(diff, "−" + full.optLong("dels"), Ui.RED);
            // With adds 12, dels 3 and files 2 the line reads "+12  −3  ·  2 files". Exactly one
            // file reads "1 file".
            diff.append("  ·  ").append(String.valueOf(full.optLong("files")))
                    .append(full.optLong("files") == 1 ? " file" : " files");
            TextView stat = Ui.text(this, diff, 12, Ui.G700);
            stat.setTypeface(Ui.mono);
            head.addView(stat, Ui.margins(Ui.fill(), 0, 4, 0, 0));

            if (full.optBoolean("conflicting")) {
                head.addView(Ui.text(this, "Has conflicts with " + full.optString("base"),
                        13, Ui.AMBER), Ui.margins(Ui.fill(), 0, 4, 0, 0));
            }
        }

        // Actions. The agent button shows only when a project holds this repo (or another
        // PC has it); otherwise a line says what is missing.
        LinearLayout acts = Ui.row(this);
        // Empty until full arrives. The button label then falls back to "an agent".
        String agent = full == null ? "" : full.optString("agent", "");
        // Only issues read "fix_on" from the row. It names another PC that has the project.
        String elsewhere = pr ? "" : row.optString("fix_on");
        // An agent can run when a local project holds the repo or another PC is named.
        boolean canAgent = projectId() != null || !elsewhere.isEmpty();
        // The agent button needs three things: the item is open, an agent can run, and the full
        // object is loaded.
        if (open() && canAgent && full != null) {
            TextView ask = Ui.button(this,
                    (pr ? "Merge with " : "Fix with ") + (agent.isEmpty() ? "an agent" : agent),
                    true, v -> agentThread());
            ask.setPadding(Ui.dp(16), Ui.dp(9), Ui.dp(16), Ui.dp(9));
            acts.addView(ask, Ui.margins(Ui.wrap(), 0, 0, 8, 0));
        }
        // "draft" is read from cur(), so the button can appear from the row before full loads.
        // While busy it reads "Marking ready…".
        if (pr && open() && j.optBoolean("draft")) {
            acts.addView(small(busy ? "Marking ready…" : "Ready for review",
                    () -> post("ready")), Ui.margins(Ui.wrap(), 0, 0, 8, 0));
        }
        if (!pr && full != null) {
            // The lambda calls open() again at click time, so the verb sent matches the state when
            // tapped.
            acts.addView(small(open() ? "Close" : "Reopen",
                    () -> post(open() ? "close" : "reopen")), Ui.margins(Ui.wrap(), 0, 0, 8, 0));
        }
        // The actions row is only added when at least one button went into it.
        if (acts.getChildCount() > 0) head.addView(acts, Ui.margins(Ui.fill(), 0, 14, 0, 0));

        // Shown when no local project matches but another PC is named.
        if (open() && projectId() == null && !elsewhere.isEmpty() && full != null) {
            head.addView(Ui.text(this, "The agent runs on " + elsewhere
                    + ", which has this project.", 12, Ui.G700),
                    Ui.margins(Ui.fill(), 0, 8, 0, 0));
        }
        // Shown when neither a local project nor another PC can run the agent.
        if (open() && !canAgent && full != null) {
            head.addView(Ui.text(this, "Add this repo as a project on the PC to let an agent work on it.",
                    12, Ui.G700), Ui.margins(Ui.fill(), 0, 8, 0, 0));
        }
        // Tabs are redrawn here, so every head refresh also refreshes the tab bar.
        drawTabs();
    }

    private static void span(SpannableStringBuilder b, String s, int color) {
        // The colour covers exactly the text just appended. The exclusive flags keep later appends
        // from inheriting it.
        int a = b.length(); b.append(s);
        b.setSpan(new ForegroundColorSpan(color), a, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private TextView small(String text, Runnable go) {
        TextView t = Ui.button(this, text, false, v -> go.run());
        t.setPadding(Ui.dp(16), Ui.dp(9), Ui.dp(16), Ui.dp(9));
        // The alpha reflects busy at draw time. A tap still fires, but post() returns early while
        // busy.
        t.setAlpha(busy ? 0.5f : 1f);
        return t;
    }

    // --- tabs --------------------------------------------------------------

    private void drawTabs() {
        tabBar.removeAllViews();
        // For issues the bar is cleared and left empty.
        if (!pr) return;  // only pull requests have tabs
        LinearLayout seg = Ui.row(this);
        seg.setBackground(Ui.round(Ui.G100, 0, 12));
        seg.setPadding(Ui.dp(3), Ui.dp(3), Ui.dp(3), Ui.dp(3));
        // Each pair is a key stored in tab and the label shown for it.
        String[][] tabs = {{"summary", "Summary"}, {"timeline", "Timeline"}, {"code", "Code"}};
        for (String[] it : tabs) {
            boolean on = it[0].equals(tab);
            TextView t = on ? Ui.bold(this, it[1], 14, Ui.FG)
                            : Ui.text(this, it[1], 14, Ui.G700);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
            // The selected segment gets a card background. Its second argument is Ui.LINE only in
            // light mode and 0 in dark mode.
            t.setBackground(on ? Ui.round(Ui.CARD, Ui.dark ? 0 : Ui.LINE, 10)
                               : Ui.press(0, 0, 10));
            // A tap redraws the tabs and the body; the head stays as it is.
            t.setOnClickListener(v -> { tab = it[0]; drawTabs(); draw(); });
            // Zero width with weight 1 gives the three segments equal widths.
            seg.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        }
        tabBar.addView(seg, Ui.weight());
    }

    // --- top bar actions ----------------------------------------------------

    private void openWeb() {
        // If no app can open the link, it is copied instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Ui.copy(this, url); }
    }

    private void more() {
        Sheet sh = new Sheet(this, (pr ? "Pull request #" : "Issue #") + cur().optInt("number"));
        LinearLayout c = sh.card();
        c.addView(Ui.cardRow(this, Ui.I_REFRESH, "Refresh", null, Ui.FG, v -> {
            sh.dismiss();
            // Clearing the cached diff makes the Code tab fetch it again. load() then repaints the
            // head and the body.
            diff = null;
            load();
        }), Ui.fill());
        c.addView(Ui.gap(this));
        c.addView(Ui.cardRow(this, Ui.I_EXTERNAL, "Open on GitHub", null, Ui.FG, v -> {
            sh.dismiss(); openWeb();
        }), Ui.fill());
        c.addView(Ui.gap(this));
        c.addView(Ui.cardRow(this, Ui.I_LINK, "Copy link", null, Ui.FG, v -> {
            sh.dismiss(); Ui.copy(this, url);
        }), Ui.fill());
        c.addView(Ui.gap(this));
        c.addView(Ui.cardRow(this, Ui.I_COPY, pr ? "Copy PR number" : "Copy issue number",
                null, Ui.FG, v -> {
            sh.dismiss(); Ui.copy(this, String.valueOf(cur().optInt("number")));
        }), Ui.fill());
        if (pr) {
            c.addView(Ui.gap(this));
            c.addView(Ui.cardRow(this, Ui.I_TERMINAL, "Copy checkout command",
                    "gh pr checkout " + cur().optInt("number"), Ui.FG, v -> {
                sh.dismiss();
                Ui.copy(this, "gh pr checkout " + cur().optInt("number"));
            }), Ui.fill());
            // The review entry is only offered when a project on the hub holds this repo.
            String pid = projectId();
            if (pid != null) {
                sh.card().addView(Ui.cardRow(this, Ui.I_SPARKLES,
                        "Review with an agent", "a new chat in the project, ready to send", Ui.FG, v -> {
                    sh.dismiss();
                    // For number 5 titled "Fix x" the prompt begins "Review PR #5 (Fix x). Read it
                    // with `gh pr view 5` and `gh pr diff 5`…".
                    String ask = "Review PR #" + cur().optInt("number") + " ("
                            + cur().optString("title") + "). Read it with `gh pr view "
                            + cur().optInt("number") + "` and `gh pr diff " + cur().optInt("number")
                            + "`, then list concrete problems by severity.";
                    // Opens a new chat prefilled with the prompt, for the hub and project found
                    // above.
                    startActivity(new Intent(this, NewChat.class)
                            .putExtra("hub", hub.id).putExtra("project", pid).putExtra("text", ask));
                }), Ui.fill());
            }
        }
        sh.show();
    }

    /** Close / reopen / ready, then re-read the truth. */
    private void post(String verb) {
        // Ignores taps while a verb is already running. drawHead then shows the dimmed or "Marking
        // ready…" state.
        if (busy) return;
        busy = true;
        drawHead();
        // Closing an issue, for example, posts {"url": url} to "/v1/issues/close".
        String ep = "/v1/" + (pr ? "prs" : "issues") + "/" + verb;
        JSONObject b = new JSONObject();
        try { b.put("url", url); } catch (Exception ig) {}
        Hub hub = this.hub;
        Ui.pool.execute(() -> {
            String err;
            try { hub.call("POST", ep, b, 40000); err = null; }
            catch (Exception e) { err = Hub.why(e); }
            String why = err;
            Ui.main.post(() -> {
                // busy is cleared before the finishing check, so the flag resets even when the
                // result is dropped.
                busy = false;
                if (isFinishing()) return;
                if (why != null) Ui.toast(this, why);
                else GhList.stale = true;  // the lists are out of date now
                load();
            });
        });
    }

    private void agentThread() {
        // Empty when no agent name is known, and the dialog then says "an agent".
        String agent = full == null ? "" : full.optString("agent");
        String who = agent.isEmpty() ? "an agent" : agent;
        EditText note = Ui.input(this, "Instructions (optional)", true);
        note.setMinLines(3);
        FrameLayout wrap = new FrameLayout(this);
        wrap.setPadding(Ui.dp(20), Ui.dp(8), Ui.dp(20), 0);
        wrap.addView(note);

        // Tell the user what the agent will do before it starts.
        String s = pr
                ? "It rebases the branch, fixes checks and reviews, then merges it (gh pr merge)."
                : "It looks for the cause, fixes it on a new branch and opens a pull request.";
        Ui.dialog(this).setTitle((pr ? "Merge with " : "Fix with ") + who + "?")
                .setMessage("A new chat on the PC. " + s)
                .setView(wrap)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Start", (d, w) -> {
                    // The body carries the url and the trimmed instructions, which may be empty.
                    JSONObject b = new JSONObject();
                    try { b.put("url", url).put("extra", note.getText().toString().trim()); }
                    catch (Exception ig) {}
                    // The second lambda receives the JSON that the call returned. A chat opens
                    // only when that JSON has a non-empty "id".
                    Ui.bg(this, () -> hub.call("POST", "/v1/" + (pr ? "prs/merge" : "issues/fix"), b),
                            res -> { String id = res.optString("id"); if (!id.isEmpty()) Chat.open(this, hub, id); });
                }).show();
    }

    // --- the body ----------------------------------------------------------

    private void draw() {
        // The body stays on "Loading…" until full arrives, whichever tab is chosen.
        body.removeAllViews();
        if (full == null) {
            body.addView(Ui.text(this, "Loading…", 14, Ui.G700), Ui.margins(Ui.fill(), 0, 16, 0, 0));
            return;
        }
        // Issues always get the summary, whatever tab holds.
        if (!pr || "summary".equals(tab)) summary();
        else if ("timeline".equals(tab)) timeline();
        else code();
    }

    private TextView header(String text) {
        // Section heading with padding above to separate it from the previous section.
        TextView t = Ui.bold(this, text, 15, Ui.FG);
        t.setPadding(0, Ui.dp(18), 0, Ui.dp(6));
        return t;
    }

    /** One labelled row of the details section – the gh reviewers/labels shape. */
    private void field(String icon, String label, View value) {
        // The icon is fixed at 18dp and the label column at 84dp. The value takes the rest through
        // its weight.
        LinearLayout r = Ui.row(this);
        r.setGravity(Gravity.TOP);
        r.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        r.addView(Ui.icon(this, icon, 15, Ui.G700),
                Ui.margins(new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 0, 1, 8, 0));
        r.addView(Ui.text(this, label, 13, Ui.G700), new LinearLayout.LayoutParams(Ui.dp(84), -2));
        r.addView(value, Ui.weight());
        body.addView(r, Ui.fill());
    }

    private TextView none() { return Ui.text(this, "None", 14, Ui.G600); }

    // --- summary -----------------------------------------------------------

    private void summary() {
        // Reads only the full object; draw() calls this only once it exists.
        JSONObject j = full;

        if (pr) {
            JSONArray reviewers = j.optJSONArray("reviewers");
            // A missing or empty reviewers array shows "None".
            if (reviewers == null || reviewers.length() == 0) field(Ui.I_USERS, "Reviewers", none());
            else {
                LinearLayout list = Ui.col(this);
                for (int i = 0; i < reviewers.length(); i++) {
                    JSONObject r = reviewers.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (r == null) continue;
                    // reviewTone supplies the icon, colour and words for the reviewer's state.
                    Object[] st = reviewTone(r.optString("state"));
                    LinearLayout line = Ui.row(this);
                    line.addView(Ui.text(this, r.optString("login"), 14, Ui.FG));
                    line.addView(Ui.icon(this, (String) st[0], 13, (int) st[1]),
                            Ui.margins(new LinearLayout.LayoutParams(Ui.dp(16), Ui.dp(16)), 6, 0, 4, 0));
                    line.addView(Ui.text(this, (String) st[2], 12, Ui.G700));
                    list.addView(line);
                }
                field(Ui.I_USERS, "Reviewers", list);
            }
        } else {
            JSONArray as = j.optJSONArray("assignees");
            // Assignees are joined with ", " through optString, so entries that are not strings
            // appear in their string form.
            field(Ui.I_USER, "Assignees", as == null || as.length() == 0
                    ? none() : Ui.text(this, join(as), 14, Ui.FG));
        }

        JSONArray labels = j.optJSONArray("labels");
        field(Ui.I_TAG, "Labels", labels == null || labels.length() == 0 ? none() : wrapLabels(labels));

        if (!pr) {
            // isNull is checked first, so an explicit JSON null shows "None" rather than its
            // string form.
            String ms = j.isNull("milestone") ? "" : j.optString("milestone", "");
            field(Ui.I_MILESTONE, "Milestone",
                    ms.isEmpty() ? none() : Ui.text(this, ms, 14, Ui.FG));
        }

        // The body, rendered.
        body.addView(header("Description"));
        JSONArray blocks = j.optJSONArray("blocks");
        // A rendered description needs both a non-blank raw "body" and a "blocks" array; otherwise
        // the placeholder shows.
        if (j.optString("body").trim().isEmpty() || blocks == null) {
            body.addView(Ui.text(this, "No description provided.", 14, Ui.G700));
        } else {
            LinearLayout col = Ui.col(this);
            md.blocks(col, blocks);
            body.addView(col, Ui.fill());
        }

        // Checks, each with a web link tappable to its page.
        if (pr) {
            JSONArray checks = j.optJSONArray("checks");
            // Only "fail" adds to bad and only "pending" adds to wip. Every other state counts
            // toward the total alone.
            int n = checks == null ? 0 : checks.length(), bad = 0, wip = 0;
            for (int i = 0; i < n; i++) {
                String s = checks.optJSONObject(i) == null ? "" : checks.optJSONObject(i).optString("state");
                if ("fail".equals(s)) bad++;
                else if ("pending".equals(s)) wip++;
            }
            // Failures take precedence over running checks. Five checks with two failing read "2
            // of 5 checks failing"; none failing and one pending reads "1 check running".
            String verdict = n == 0 ? "No checks reported"
                    : bad > 0 ? bad + " of " + n + (n == 1 ? " check failing" : " checks failing")
                    : wip > 0 ? wip + (wip == 1 ? " check running" : " checks running") : "All checks passed";
            // The colour follows the same order: grey, red, amber, then green.
            int vc = n == 0 ? Ui.G700 : bad > 0 ? Ui.RED : wip > 0 ? Ui.AMBER : Ui.GREEN;
            // This local head is only the Checks header row and shadows the head field.
            LinearLayout head = Ui.row(this);
            head.setPadding(0, Ui.dp(18), 0, Ui.dp(6));
            head.addView(Ui.bold(this, "Checks", 15, Ui.FG));
            head.addView(Ui.text(this, "  " + verdict, 13, vc));
            body.addView(head, Ui.fill());
            for (int i = 0; i < n; i++) {
                JSONObject ck = checks.optJSONObject(i);
                if (ck == null) continue;
                // checkTone maps pass to green, fail to red and skipped to grey. Any other state,
                // pending included, is amber.
                Object[] st = checkTone(ck.optString("state"));
                LinearLayout r = Ui.row(this);
                r.setPadding(Ui.dp(4), Ui.dp(6), Ui.dp(4), Ui.dp(6));
                r.setBackground(Ui.press(0, 0, 8));
                r.addView(Ui.icon(this, (String) st[0], 15, (int) st[1]),
                        new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));
                r.addView(Ui.subtitle(Ui.text(this, ck.optString("name"), 14, Ui.FG)),
                        Ui.margins(Ui.weight(), 8, 0, 0, 0));
                String href = ck.optString("url");
                // A row becomes tappable only when Render.web accepts its url. If no app opens it,
                // the link is copied.
                if (Render.web(href)) r.setOnClickListener(v -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href))); }
                    catch (Exception e) { Ui.copy(this, href); }
                });
                body.addView(r, Ui.fill());
            }
        }

        // Comments, from the last one back.
        JSONArray comments = j.optJSONArray("comments");
        int cn = comments == null ? 0 : comments.length();
        body.addView(header("Comments (" + cn + ")"));
        if (cn == 0) body.addView(Ui.text(this, "No comments yet.", 14, Ui.G700));
        // The loop walks from the end of the array back to the start, so the last entry shows
        // first.
        for (int i = cn - 1; i >= 0; i--) {
            JSONObject c = comments.optJSONObject(i);
            if (c == null) continue;
            body.addView(comment(c.optString("author"), "commented", c.optLong("at_ms"),
                    c.optJSONArray("blocks"), c.optString("body")), Ui.margins(Ui.fill(), 0, 0, 0, 8));
        }
    }

    private String join(JSONArray a) {
        StringBuilder b = new StringBuilder();
        // Example: ["a","b"] becomes "a, b".
        for (int i = 0; i < a.length(); i++) b.append(i > 0 ? ", " : "").append(a.optString(i));
        return b.toString();
    }

    private View wrapLabels(JSONArray labels) {
        // Two labels to a row.
        LinearLayout col = Ui.col(this);
        // Five labels give rows [0,1], [2,3] and [4]. Every row after the first gets a 4dp top
        // margin.
        for (int i = 0; i < labels.length(); i += 2) {
            JSONArray two = new JSONArray();
            two.put(labels.opt(i));
            if (i + 1 < labels.length()) two.put(labels.opt(i + 1));
            col.addView(GhList.labels(this, two, 2), Ui.margins(Ui.fill(), 0, i == 0 ? 0 : 4, 0, 0));
        }
        return col;
    }

    private View comment(String author, String verb, long at, JSONArray blocks, String raw) {
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(Ui.CARD, Ui.LINE, 14));
        card.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(12));
        LinearLayout head = Ui.row(this);
        head.addView(Ui.bold(this, author, 14, Ui.FG));
        head.addView(Ui.subtitle(Ui.text(this, "  " + verb + " · " + Ui.ago(at), 13, Ui.G700)),
                Ui.weight());
        card.addView(head);
        // The text area is added only when blocks exist and the raw body is not blank, so an empty
        // comment shows just its header.
        if (blocks != null && !raw.trim().isEmpty()) {
            LinearLayout col = Ui.col(this);
            // A long press on the rendered text copies the raw body.
            new Render(this, v -> { Ui.copy(this, raw); return true; }).blocks(col, blocks);
            card.addView(col, Ui.margins(Ui.fill(), 0, 6, 0, 0));
        }
        return card;
    }

    /** What a review looks like, as an icon and a line you can read at a glance. */
    static Object[] reviewTone(String state) {
        // Any unknown state, including an empty one, reads "review requested".
        switch (state) {
            case "APPROVED":          return new Object[]{Ui.I_CIRCLE_CHECK, Ui.GREEN, "approved"};
            case "CHANGES_REQUESTED": return new Object[]{Ui.I_CIRCLE_X, Ui.AMBER, "requested changes"};
            case "COMMENTED":         return new Object[]{Ui.I_CHAT, Ui.G700, "commented"};
            case "DISMISSED":         return new Object[]{Ui.I_CIRCLE_SLASH, Ui.G600, "review dismissed"};
            default:                  return new Object[]{Ui.I_CIRCLE_DASHED, Ui.G600, "review requested"};
        }
    }

    static Object[] checkTone(String state) {
        // Only pass, fail and skipped get their own look; everything else gets the dashed amber
        // circle.
        switch (state) {
            case "pass":  return new Object[]{Ui.I_CIRCLE_CHECK, Ui.GREEN};
            case "fail":  return new Object[]{Ui.I_CIRCLE_X, Ui.RED};
            case "skipped": return new Object[]{Ui.I_CIRCLE_SLASH, Ui.G600};
            default:      return new Object[]{Ui.I_CIRCLE_DASHED, Ui.AMBER};
        }
    }

    // --- timeline ----------------------------------------------------------

    /** One axis of time: the opening, reviews, comments and pushed commits in list order. */
    private void timeline() {
        // Reads the timeline array from the full object. A missing or empty array shows "Nothing
        // yet.".
        JSONArray tl = full.optJSONArray("timeline");
        if (tl == null || tl.length() == 0) {
            body.addView(Ui.text(this, "Nothing yet.", 14, Ui.G700),
                    Ui.margins(Ui.fill(), 0, 12, 0, 0));
            return;
        }
        for (int i = 0; i < tl.length(); i++) {
            JSONObject ev = tl.optJSONObject(i);
            if (ev == null) continue;
            String kind = ev.optString("kind"), who = ev.optString("who");
            long at = ev.optLong("at_ms");
            boolean hasText = !ev.optString("body").trim().isEmpty();
            // && binds tighter than ||, so every comment becomes a card, but a review becomes a
            // card only when its body is not blank. A review with no text falls through to a
            // one-line row.
            if ("comment".equals(kind) || "review".equals(kind) && hasText) {
                // A review card's verb is its reviewTone text; APPROVED, for example, gives
                // "approved".
                String verb = "comment".equals(kind) ? "commented" : (String) reviewTone(ev.optString("state"))[2];
                body.addView(comment(who, verb, at, ev.optJSONArray("blocks"), ev.optString("body")),
                        Ui.margins(Ui.fill(), 0, 6, 0, 6));
                continue;
            }
            // The quiet events collapse to one line each.
            Object[] look;
            String text;
            // Three looks are used. Openings read "<who> opened this pull request". Commits show
            // the sha and headline without an author. Anything else takes its reviewTone words,
            // such as "<who> approved".
            if ("opened".equals(kind)) { look = new Object[]{Ui.I_PR_OPEN, Ui.GREEN}; text = who + " opened this pull request"; }
            else if ("commit".equals(kind)) { look = new Object[]{Ui.I_BRANCH, Ui.G700}; text = ev.optString("sha") + "  " + ev.optString("headline"); }
            else { look = reviewTone(ev.optString("state")); text = who + " " + look[2]; }
            LinearLayout r = Ui.row(this);
            // A minimum height keeps the one-line rows even.
            r.setMinimumHeight(Ui.dp(32));
            r.addView(Ui.icon(this, (String) look[0], 14, (int) look[1]),
                    new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));
            // Commits use smaller monospace text.
            TextView t = Ui.subtitle(Ui.text(this, text, "commit".equals(kind) ? 12.5f : 14, Ui.FG));
            if ("commit".equals(kind)) t.setTypeface(Ui.mono);
            r.addView(t, Ui.margins(Ui.weight(), 8, 0, 8, 0));
            r.addView(Ui.text(this, Ui.ago(at), 12, Ui.G700));
            body.addView(r, Ui.fill());
        }
    }

    // --- code --------------------------------------------------------------

    private void code() {
        // The diff is fetched the first time the Code tab draws. The placeholder stays until it
        // arrives.
        if (diff == null) {
            body.addView(Ui.text(this, "Loading the diff…", 14, Ui.G700), Ui.margins(Ui.fill(), 0, 12, 0, 0));
            // A request is already running; its result will trigger the redraw.
            if (diffLoading) return;
            diffLoading = true;
            String ep = "/v1/prs/diff?url=" + enc(url);
            Hub hub = this.hub;
            Ui.pool.execute(() -> {
                JSONObject got = null;
                String err;
                try { got = hub.call("GET", ep, null, 40000); err = null; }
                catch (Exception e) { err = Hub.why(e); }
                JSONObject d = got;
                String why = err;
                Ui.main.post(() -> {
                    // A failure toasts and leaves diff null, so the next visit to the Code tab
                    // tries again.
                    diffLoading = false;
                    if (isFinishing()) return;
                    if (d == null) { Ui.toast(this, why); return; }
                    diff = d;
                    // Redraws only if the user is still on the Code tab.
                    if ("code".equals(tab)) draw();
                });
            });
            return;
        }
        // Renders the fetched lines, passing the "clipped" flag so a notice follows the last file
        // when the diff was cut short.
        diffInto(this, body, diff.optJSONArray("lines"), diff.optBoolean("clipped"));
    }

    /**
     * Paint a diff into a column, one monospace paragraph per file with the changed-line
     * backgrounds drawn as spans.
     */
    static void diffInto(Context cx, LinearLayout col, JSONArray lines, boolean clipped) {
        // A missing or empty list shows "No changes.".
        if (lines == null || lines.length() == 0) {
            col.addView(Ui.text(cx, "No changes.", 14, Ui.G700),
                    Ui.margins(Ui.fill(), 0, 12, 0, 0));
            return;
        }
        // One text run per file, each in its own box, so a file's backgrounds only cover
        // its own ranges and a wide line scrolls only its own file.
        SpannableStringBuilder b = null;
        // The loop runs one step past the end. There ln is null and counts as a "file" line, which
        // flushes the last file's buffer and then breaks.
        for (int i = 0; i <= lines.length(); i++) {
            JSONObject ln = i < lines.length() ? lines.optJSONObject(i) : null;
            String t = ln == null ? "file" : ln.optString("t");
            if ("file".equals(t)) {
                // A new file header first flushes the previous file's text into its own box.
                if (b != null) col.addView(codeBox(cx, b), Ui.margins(Ui.fill(), 0, 0, 0, 12));
                if (ln == null) break;
                // The file header sits outside the scroller, so it stays put while the code pans.
                LinearLayout fh = Ui.row(cx);
                fh.addView(Ui.icon(cx, Ui.I_FILE, 13, Ui.G700),
                        new LinearLayout.LayoutParams(Ui.dp(16), Ui.dp(16)));
                fh.addView(Ui.subtitle(Ui.bold(cx, ln.optString("text"), 13, Ui.FG)),
                        Ui.margins(Ui.weight(), 6, 0, 6, 0));
                SpannableStringBuilder stat = new SpannableStringBuilder();
                span(stat, "+" + ln.optInt("adds"), Ui.GREEN);
                stat.append(" ");
                span(stat, "−" + ln.optInt("dels"), Ui.RED);
                TextView st = Ui.text(cx, stat, 12, Ui.G700);
                st.setTypeface(Ui.mono);
                fh.addView(st);
                col.addView(fh, Ui.margins(Ui.fill(), 0, 6, 0, 4));
                // A fresh buffer, so this file's spans start at zero.
                b = new SpannableStringBuilder();
                continue;
            }
            // Lines that arrive before any file header still get a buffer, so they are not lost.
            if (b == null) b = new SpannableStringBuilder();
            int a = b.length();
            // Tabs become four spaces so indentation is drawn predictably in the monospace box.
            String text = ln.optString("text").replace("\t", "    ");
            // Added and removed lines get "+ " and "- ". Hunk headers stay as they are. Any other
            // type gets two spaces, so the text columns line up.
            switch (t) {
                case "add": b.append("+ ").append(text); break;
                case "del": b.append("- ").append(text); break;
                case "hunk": b.append(text); break;
                default: b.append("  ").append(text);
            }
            // e marks the end before the newline, so the spans cover the text only.
            int e = b.length();
            b.append('\n');
            // Added, removed and hunk lines get tinted backgrounds, with a higher alpha in dark
            // mode. Any other type gets none.
            int bg = "add".equals(t) ? (Ui.dark ? 0x3346A758 : 0x2246A758)
                   : "del".equals(t) ? (Ui.dark ? 0x33E5484D : 0x22E5484D)
                   : "hunk".equals(t) ? (Ui.dark ? 0x2252A8FF : 0x1A2D7FF0) : 0;
            // Band paints the full line width. Hunk text turns blue and context text grey, while
            // added and removed lines keep the default colour.
            if (bg != 0) b.setSpan(new Band(bg), a, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if ("hunk".equals(t)) b.setSpan(new ForegroundColorSpan(Ui.BLUE), a, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if ("ctx".equals(t)) b.setSpan(new ForegroundColorSpan(Ui.G700), a, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The notice comes after every file.
        if (clipped) col.addView(Ui.text(cx, "The diff is longer: open it on GitHub for the rest.", 13, Ui.G700));
    }

    /** A diff file as a box that scrolls sideways on its own, not the screen's. */
    private static View codeBox(Context cx, SpannableStringBuilder b) {
        HorizontalScrollView h = new HorizontalScrollView(cx);
        // Rounded card background around the file's code; its scroll bar is hidden.
        h.setHorizontalScrollBarEnabled(false);
        h.setBackground(Ui.round(Ui.CARD, Ui.LINE, 10));
        // The final line's newline earns an empty paragraph of its own; trim it so the
        // box is no taller than its text.
        if (b.length() > 0 && b.charAt(b.length() - 1) == '\n') b.delete(b.length() - 1, b.length());
        TextView t = Ui.text(cx, b, 12, Ui.FG);
        t.setTypeface(Ui.mono, Typeface.NORMAL);
        t.setLineSpacing(0, 1.05f);
        int pad = Ui.dp(10);
        t.setPadding(pad, Ui.dp(8), pad, Ui.dp(8));
        // Selectable, so code can be copied out of the diff.
        t.setTextIsSelectable(true);
        // At least as wide as the screen less the margins.
        t.setMinWidth(cx.getResources().getDisplayMetrics().widthPixels - Ui.dp(42));
        h.addView(t);
        return h;
    }

    /** A full-width background behind one line of a spanned TextView. */
    static final class Band implements LineBackgroundSpan {
        private final int color;
        Band(int color) { this.color = color; }
        @Override public void drawBackground(Canvas c, Paint p,
                int left, int right, int top, int baseline, int bottom, CharSequence text,
                int start, int end, int line) {
            // The paint is shared with the rest of the drawing, so its colour is saved and put
            // back. Without that, later text would be tinted.
            int was = p.getColor();
            p.setColor(color);
            // The rectangle spans the line's full left-to-right bounds, not just its text.
            c.drawRect(left, top, right, bottom, p);
            p.setColor(was);
        }
    }
}
