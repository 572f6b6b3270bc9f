/*
 * Shows a filterable list of GitHub issues or pull requests for one hub. The intent picks the
 * kind, and the filter choices ("picks") live in one JSONObject saved to SharedPreferences per hub
 * and kind. Each filter change goes through put, which saves, and then load, which builds a query
 * path from picks, fetches it on Ui.pool through hub.call, and renders the reply back on Ui.main.
 * The rendered reply (page) also supplies the choices for the account, project, author, assignee,
 * milestone, label and sort sheets, so those sheets refuse to open until a page has arrived. Loads
 * run one at a time: a request made during a fetch is remembered and replayed once when the fetch
 * returns.
 */
package dev.harbor.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Issues or pull requests from GitHub, which of the two read from the intent. */
public class GhList extends Base {
    /**
     * Also the only "kind" extra value that selects issues, and reused at render time as the
     * plural word in the count line.
     */
    static final String ISSUES = "issues";
    static final String PRS = "prs";

    /** When set, the list refetches on the next resume. */
    static boolean stale;

    /**
     * Set in onCreate; it names both the preferences file and the API path segment, so it must be
     * set before prefs() or path() is used.
     */
    String kind;
    /**
     * Keeps one preferences file per hub and kind, so a hub's issue filters and pull request
     * filters are stored apart.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("gh-" + hub.id + "-" + kind, MODE_PRIVATE);
    }

    /**
     * Keys are filter names (state, q, sort, account, labels, and so on); labels holds a JSONArray
     * of names. Through put, empty values are removed rather than stored, so optString returning
     * "" means the filter is unset.
     */
    private JSONObject picks;
    /**
     * Stays null until the first successful render; the null checks elsewhere are how sheets and
     * severalAccounts tell that nothing has loaded yet.
     */
    private JSONObject page;
    private TextView note, filtersBtn;
    private LinearLayout list, states;
    private EditText search;
    /**
     * loading is true while a fetch is in flight; again marks that load was called meanwhile, and
     * againRefresh whether any of those calls asked for a refresh.
     */
    private boolean loading, again, againRefresh;

    boolean prs() { return PRS.equals(kind); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (noHub()) return;
        // A missing extra, or any value other than "issues", gives pull requests.
        kind = ISSUES.equals(getIntent().getStringExtra("kind")) ? ISSUES : PRS;
        // Stored JSON that fails to parse falls back to empty picks instead of stopping the
        // screen.
        try { picks = new JSONObject(prefs().getString("picks", "{}")); }
        catch (Exception e) { picks = new JSONObject(); }
        // A project handed in by the caller seeds the project filter.
        String project = getIntent().getStringExtra("project");
        // Goes through put, so the seeded project is also saved and still applies the next time
        // this list opens.
        if (project != null && !project.isEmpty()) put("project", project);

        LinearLayout root = frame(prs() ? "Pull requests" : "Issues", menuButton(), true);
        // Only this button and onResume pass fresh = true, which adds refresh=1 to the query.
        action(Ui.I_REFRESH, v -> load(true)).setContentDescription("Refresh");
        action(Ui.I_SORT, v -> pickSort()).setContentDescription("Sort");

        // Search, with the other filters behind one button beside it.
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(16), 0, Ui.dp(16), Ui.dp(8));
        search = Ui.input(this, prs() ? "Search pull requests" : "Search issues", false);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        search.setPadding(Ui.dp(12), Ui.dp(9), Ui.dp(12), Ui.dp(9));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setText(picks.optString("q"));
        // The search key loads at once and cancels the pending debounced load, so the same query
        // is not fetched twice; returning false leaves the default editor handling in place.
        search.setOnEditorActionListener((v, a, e) -> {
            Ui.main.removeCallbacks(typed);
            load(false);
            return false;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Trimmed, so a query of only spaces removes q from picks and sends no q
                // parameter.
                put("q", s.toString().trim());
                // Typing fires a search, but not on every key.
                Ui.main.removeCallbacks(typed);
                // Each edit restarts the 450 delay, so only the last edit in a burst of typing
                // triggers a load.
                Ui.main.postDelayed(typed, 450);
            }
        });
        bar.addView(search, Ui.weight());

        filtersBtn = Ui.bold(this, "", 14, Ui.FG);
        filtersBtn.setGravity(Gravity.CENTER);
        filtersBtn.setPadding(Ui.dp(14), 0, Ui.dp(14), 0);
        filtersBtn.setBackground(Ui.press(Ui.CARD, Ui.LINE, 12));
        filtersBtn.setOnClickListener(v -> openFilters());
        // -2 is WRAP_CONTENT for the width; the height is fixed so the button lines up with the
        // search field.
        bar.addView(filtersBtn, Ui.margins(new LinearLayout.LayoutParams(-2, Ui.dp(42)), 8, 0, 0, 0));
        root.addView(bar, Ui.fill());

        // State segments: Open / Closed / All, plus Merged for pull requests.
        states = Ui.row(this);
        root.addView(states, Ui.margins(Ui.fill(), 16, 0, 16, 4));

        note = Ui.text(this, "", 13, Ui.G700);
        note.setPadding(Ui.dp(20), Ui.dp(6), Ui.dp(20), Ui.dp(2));
        root.addView(note, Ui.fill());

        ScrollView scroll = new ScrollView(this);
        list = Ui.col(this);
        list.setPadding(0, 0, 0, Ui.dp(24));
        scroll.addView(list);
        // -1 width fills the parent; a 0 height with weight 1 makes the scroll take whatever
        // height the bar, segments and note leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        installDrawer(null);
        livePanel(b);
        // Drawn before any page exists so the saved picks show at once; severalAccounts is false
        // while page is null, so the account chip appears only if an account is already picked.
        drawStates();
        drawFilters();
        load(false);
    }

    @Override protected void onResume() {
        super.onResume();
        // Only a list that has shown a page refetches; the flag is cleared first, and because it
        // is static, the first list to resume consumes it for every open list.
        if (stale && page != null) { stale = false; load(true); }
    }

    /**
     * One shared Runnable instance, so removeCallbacks in the watcher and the editor action can
     * cancel exactly the pending post.
     */
    private final Runnable typed = () -> load(false);

    // --- filters --------------------------------------------------------------------------------

    private void put(String key, Object value) {
        // Null or "" removes the key, which keeps the "unset means empty string" rule; JSON errors
        // are swallowed, and every call saves, even when nothing changed.
        try { if (value == null || "".equals(value)) picks.remove(key); else picks.put(key, value); }
        catch (Exception ignored) { }
        save();
    }

    /**
     * The whole picks object is written as one string; apply() commits it without blocking the UI
     * thread.
     */
    private void save() { prefs().edit().putString("picks", picks.toString()).apply(); }

    /**
     * The base class's refresh hook does a plain reload, not a forced refresh.
     */
    @Override void refresh() { load(false); }

    /** The query string for the current filters, and for a refresh, which is the same query with one
     *  flag set. */
    private String path(boolean fresh) {
        // Example: issues with state "closed" and labels ["bug","ui"] give
        // "/v1/issues?state=closed&label=bug&label=ui&". Parameters follow the order of the plain
        // array, not of picks, and the trailing & stays; with fresh, refresh=1 follows it.
        StringBuilder qs = new StringBuilder("/v1/").append(kind).append("?");
        // account, assignee and milestone are only sent for issues, and draft, review and checks
        // only for pull requests; the rest are shared.
        String[] plain = prs()
            ? new String[]{"state", "involvement", "project", "author", "draft", "review", "checks", "sort", "q"}
            : new String[]{"state", "account", "involvement", "project", "author", "assignee", "milestone", "sort", "q"};
        try {
            for (String k : plain)
                if (!picks.optString(k).isEmpty())
                    qs.append(k).append('=').append(URLEncoder.encode(picks.optString(k), "UTF-8")).append('&');
            // Repeated, one per label.
            JSONArray ls = picks.optJSONArray("labels");
            // A picked label list sends one label= parameter per entry, after all the
            // single-valued ones.
            if (ls != null) for (int i = 0; i < ls.length(); i++)
                qs.append("label=").append(URLEncoder.encode(ls.optString(i), "UTF-8")).append('&');
        } catch (Exception ignored) { /* UTF-8 is always there */ }
        // The refresh flag is the only difference between a plain and a fresh query.
        if (fresh) qs.append("refresh=1");
        return qs.toString();
    }

    private void load(boolean fresh) {
        // One fetch at a time; a request made meanwhile runs once this one is done.
        if (loading) { again = true; againRefresh |= fresh; return; }
        // Set before the background task starts and cleared only in the posted callback, so the
        // guard above covers the whole round trip.
        loading = true;
        // The first load says it is loading, and a refresh over a shown page says it is
        // refreshing; an ordinary reload keeps the current count line.
        note.setText(page == null ? "Loading from GitHub…" : fresh ? "Refreshing…" : note.getText());
        note.setTextColor(Ui.G700);
        String path = path(fresh);
        Ui.pool.execute(() -> {
            JSONObject r = null; String error = null;
            // Runs off the UI thread; any failure becomes a message from Hub.why, and r stays
            // null.
            try { r = hub.call("GET", path, null, 40000); } catch (Exception e) { error = Hub.why(e); }
            // Copied into final locals so the posted lambda can capture them.
            final JSONObject got = r; final String why = error;
            Ui.main.post(() -> {
                // Cleared before the finishing check, so the flag is reset even when the result is
                // dropped.
                loading = false;
                // A result arriving after the activity finishes is discarded, together with any
                // queued request.
                if (isFinishing()) return;
                if (got != null) render(got);
                else { note.setText(why); note.setTextColor(Ui.RED); }
                // The flags are reset before load so the replay is not queued again. Example:
                // three typed loads and one refresh made during a fetch collapse into a single
                // fetch with refresh=1.
                if (again) { boolean f = againRefresh; again = againRefresh = false; load(f); }
            });
        });
    }

    // --- rendering ------------------------------------------------------------------------------

    private void render(JSONObject r) {
        // Assigned before drawStates and drawFilters so severalAccounts and the option lists see
        // the new reply.
        page = r;
        drawStates();
        drawFilters();
        list.removeAllViews();

        int shown = 0;
        JSONArray groups = r.optJSONArray("groups");
        // Each group holds an optional label and its items; groups with no items are skipped
        // entirely, so no header ever shows without rows.
        if (groups != null) for (int g = 0; g < groups.length(); g++) {
            JSONObject gr = groups.optJSONObject(g);
            JSONArray items = gr == null ? null : gr.optJSONArray("items");
            if (items == null || items.length() == 0) continue;
            shown += items.length();
            String head = gr.optString("label");
            if (!head.isEmpty())
                list.addView(Ui.label(this, head + "  " + items.length()), Ui.fill());
            for (int i = 0; i < items.length(); i++)
                list.addView(row(items.optJSONObject(i)), Ui.inset());
        }

        // A missing total reads as 0.
        int total = r.optInt("total");
        String what = prs() ? "pull requests" : ISSUES;
        note.setTextColor(Ui.G700);
        // Only a partial page says so: "50 of 200".
        String count = shown == total ? String.valueOf(total) : shown + " of " + total;
        String line = count + " " + what;
        JSONArray ns = r.optJSONArray("notes");
        List<String> lines = new ArrayList<>();
        if (ns != null) for (int i = 0; i < ns.length(); i++) lines.add(ns.optString(i));
        // Any notes from the reply go on a second line, joined with " · ".
        note.setText(lines.isEmpty() ? line : line + "\n" + TextUtils.join(" · ", lines));
        // total decides the wording: 0 means the source has nothing at all, while a nonzero total
        // with no rows means the filters hid everything.
        if (shown == 0) {
            TextView empty = Ui.text(this, total == 0
                ? "No " + what + " here. Your projects' GitHub repos and what you're part of show up."
                : "Nothing matches the search and filters.", 14, Ui.G700);
            empty.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(16));
            list.addView(empty, Ui.fill());
        }
    }

    /** The state glyph, colour and word for one row, for a pull request or an issue. */
    static Object[] stateLook(boolean pull, JSONObject o) {
        // Returns glyph, colour (an Integer) and description, in that order; row() casts the
        // entries by position.
        String s = o.optString("state");
        if (pull) {
            // merged and closed are tested first, so a closed pull request never shows as
            // conflicting or draft.
            if ("merged".equals(s)) return new Object[]{Ui.I_MERGE, purple(), "Merged"};
            if ("closed".equals(s)) return new Object[]{Ui.I_PR_CLOSED, Ui.RED, "Closed"};
            // Conflicts outrank the draft flag.
            if (o.optBoolean("conflicting")) return new Object[]{Ui.I_ALERT, Ui.AMBER, "Has conflicts"};
            // Reached only when the pull request is open and not conflicting.
            if (o.optBoolean("draft")) return new Object[]{Ui.I_PR_DRAFT, Ui.G600, "Draft"};
            return new Object[]{Ui.I_PR_OPEN, Ui.GREEN, "Open"};
        }
        // Issues use "done" and "not_planned" as their closed states; any other value, including a
        // missing one, shows as Open.
        if ("done".equals(s)) return new Object[]{Ui.I_CIRCLE_CHECK, purple(), "Closed as completed"};
        if ("not_planned".equals(s)) return new Object[]{Ui.I_CIRCLE_SLASH, Ui.G600, "Closed as not planned"};
        return new Object[]{Ui.I_CIRCLE_DOT, Ui.GREEN, "Open"};
    }

    /**
     * The dark theme gets the lighter shade, so the colour has to be read each time and not
     * cached.
     */
    static int purple() { return Ui.dark ? 0xFFC4B5FD : 0xFF7C3AED; }

    /** The label chips, at most cap of them and a "+n" for the rest. The colour is hex digits with
     *  no #; an unparseable one falls back to grey. */
    static View labels(Base base, JSONArray ls, int cap) {
        LinearLayout l = Ui.row(base);
        // A null array gives an empty row rather than null, so callers can always add the result.
        if (ls == null) return l;
        for (int i = 0; i < ls.length(); i++) {
            // The overflow marker is added when index cap is reached; for example, 5 labels with
            // cap 3 give three chips and "+2". An entry that is not an object is skipped but still
            // uses up one of the cap slots.
            if (i == cap) { l.addView(Ui.text(base, "+" + (ls.length() - cap), 11, Ui.G700),
                Ui.margins(Ui.wrap(), 2, 0, 0, 0)); break; }
            JSONObject lb = ls.optJSONObject(i);
            if (lb == null) continue;
            LinearLayout chip = Ui.row(base);
            chip.setPadding(Ui.dp(7), Ui.dp(2), Ui.dp(8), Ui.dp(2));
            chip.setBackground(Ui.round(0, Ui.LINE, 10));
            chip.addView(Ui.dot(base, color(lb.optString("color")), 7));
            chip.addView(Ui.subtitle(Ui.text(base, lb.optString("name"), 11, Ui.FG)), Ui.margins(Ui.wrap(), 5, 0, 0, 0));
            l.addView(chip, Ui.margins(Ui.wrap(), 0, 0, 4, 0));
        }
        return l;
    }

    static int color(String hex) {
        // Forces full opacity: "d73a4a" becomes 0xFFD73A4A. Text that does not parse as hex falls
        // back to grey.
        try { return 0xFF000000 | Integer.parseInt(hex, 16); }
        catch (Exception e) { return Ui.G500; }
    }

    private View row(JSONObject o) {
        boolean pull = prs();
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
        // Transparent in both states, so the row shows only the press feedback and no resting
        // background.
        row.setBackground(Ui.press(Color.TRANSPARENT, Color.TRANSPARENT, 12));

        // State on the left.
        Object[] s = stateLook(pull, o);
        // The casts follow the order stateLook returns.
        TextView icon = Ui.icon(this, (String) s[0], 18, (Integer) s[1]);
        icon.setContentDescription((String) s[2]);
        row.addView(icon, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)), 0, 1, 12, 0));

        LinearLayout body = Ui.col(this);
        TextView title = Ui.text(this, o.optString("title"), 15, Ui.FG);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(title);

        // Number, lowercased repo, author and the age from updated_ms, joined by " · ".
        String sub = "#" + o.optInt("number") + " · " + o.optString("repo").toLowerCase()
            + " · " + o.optString("author") + " · " + Ui.ago(o.optLong("updated_ms"));
        JSONArray who = o.optJSONArray("accounts");
        // Account names are appended only when the current page lists more than one account.
        if (severalAccounts() && who != null && who.length() > 0) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < who.length(); i++) names.add(who.optString(i));
            sub += " · " + TextUtils.join(", ", names);
        }
        body.addView(Ui.subtitle(Ui.text(this, sub, 12.5f, Ui.G700)), Ui.margins(Ui.fill(), 0, 2, 0, 0));
        JSONArray ls = o.optJSONArray("labels");
        // At most three label chips per row; the rest collapse into "+n".
        if (ls != null && ls.length() > 0) body.addView(labels(this, ls, 3), Ui.margins(Ui.fill(), 0, 5, 0, 0));
        row.addView(body, Ui.weight());

        // Checks and review on a PR; a comment count on an issue.
        LinearLayout right = Ui.row(this);
        if (pull) {
            String c = o.optString("checks");
            // The checks mark and the review mark are independent, so a pull request can show
            // both.
            if ("passing".equals(c)) right.addView(mark(Ui.I_CIRCLE_CHECK, Ui.GREEN, "Checks passing"));
            else if ("failing".equals(c)) right.addView(mark(Ui.I_CIRCLE_X, Ui.RED, "Checks failing"));
            else if ("pending".equals(c)) right.addView(mark(Ui.I_CIRCLE_DASHED, Ui.AMBER, "Checks running"));
            String rv = o.optString("review");
            if ("approved".equals(rv)) right.addView(mark(Ui.I_CIRCLE_CHECK, Ui.BLUE, "Approved"));
            else if ("changes".equals(rv)) right.addView(mark(Ui.I_CIRCLE_SLASH, Ui.AMBER, "Changes requested"));
        } else {
            // A linked pull request on an issue.
            if (o.optBoolean("linked_pr")) right.addView(mark(Ui.I_PR_OPEN, Ui.G700, "A pull request fixes it"));
            // The chat icon and count appear only for a positive comment count.
            int n = o.optInt("comments");
            if (n > 0) {
                right.addView(Ui.icon(this, Ui.I_CHAT, 14, Ui.G700), Ui.margins(new LinearLayout.LayoutParams(Ui.dp(16), Ui.dp(16)), 6, 0, 3, 0));
                right.addView(Ui.text(this, String.valueOf(n), 12, Ui.G700));
            }
        }
        row.addView(right, Ui.margins(Ui.wrap(), 8, 2, 0, 0));

        // The detail screen gets the hub id, the kind, this row as JSON text and the page's
        // project list; before any page, the list is "[]".
        row.setOnClickListener(v -> startActivity(
            new Intent(this, GhItem.class).putExtra("hub", hub.id).putExtra("kind", kind)
                .putExtra("row", o.toString())
                // The projects this list knows, handed to the detail screen.
                .putExtra("projects", page == null ? "[]" : String.valueOf(page.optJSONArray("projects")))));
        // A long press copies the item's URL.
        row.setOnLongClickListener(v -> { Ui.copy(this, o.optString("url")); return true; });
        // Click and long-click both capture o, so each row keeps its own item.
        return row;
    }

    /**
     * A fixed 17dp box with a 4dp left margin, so side-by-side marks stay evenly spaced.
     */
    private TextView mark(String glyph, int color, String what) {
        TextView t = Ui.icon(this, glyph, 15, color);
        t.setContentDescription(what);
        t.setLayoutParams(Ui.margins(new LinearLayout.LayoutParams(Ui.dp(17), Ui.dp(17)), 4, 0, 0, 0));
        return t;
    }

    // --- states and filters ---------------------------------------------------------------------

    private void drawStates() {
        // Rebuilt from scratch on each call, which is why every state or account change simply
        // calls this again.
        states.removeAllViews();
        // Open has the id "", so picking it removes state from picks and sends no state parameter;
        // Merged exists only for pull requests.
        String[][] tabs = prs()
            ? new String[][]{{"", "Open"}, {"closed", "Closed"}, {"merged", "Merged"}, {"all", "All"}}
            : new String[][]{{"", "Open"}, {"closed", "Closed"}, {"all", "All"}};
        LinearLayout t = Ui.row(this);
        t.setBackground(Ui.round(Ui.G100, 0, 12));
        t.setPadding(Ui.dp(3), Ui.dp(3), Ui.dp(3), Ui.dp(3));
        String cur = picks.optString("state");
        for (String[] tab : tabs) {
            // An unset state reads as "", so Open is the highlighted segment by default.
            boolean on = tab[0].equals(cur);
            TextView seg = on ? Ui.bold(this, tab[1], 14, Ui.FG) : Ui.text(this, tab[1], 14, Ui.G700);
            seg.setGravity(Gravity.CENTER);
            seg.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
            seg.setBackground(on ? Ui.round(Ui.CARD, Ui.dark ? Color.TRANSPARENT : Ui.LINE, 10) : Ui.press(Color.TRANSPARENT, Color.TRANSPARENT, 10));
            // Saves the state, redraws the segments and reloads; the filter count is untouched,
            // since state is not counted there.
            seg.setOnClickListener(v -> { put("state", tab[0]); drawStates(); load(false); });
            t.addView(seg, new LinearLayout.LayoutParams(0, -2, 1));
        }
        states.addView(t, Ui.weight());
        // Account, for issues: shown with several accounts, or while one is picked.
        if (!prs() && (severalAccounts() || !picks.optString("account").isEmpty())) {
            // The chip appears for issues only, and stays while an account is picked even if the
            // page lists just one, so the pick can still be undone.
            String acct = picks.optString("account");
            LinearLayout who = Ui.row(this);
            who.setGravity(Gravity.CENTER_VERTICAL);
            who.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
            who.setBackground(Ui.press(Ui.CARD, Ui.LINE, 12));
            who.addView(Ui.icon(this, Ui.I_USER, 15, acct.isEmpty() ? Ui.G700 : Ui.BLUE),
                new LinearLayout.LayoutParams(Ui.dp(17), Ui.dp(17)));
            TextView name = Ui.text(this, acct.isEmpty() ? "All accounts" : acct, 14, acct.isEmpty() ? Ui.FG : Ui.BLUE);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setMaxWidth(Ui.dp(130));
            who.addView(name, Ui.margins(Ui.wrap(), 6, 0, 0, 0));
            who.setContentDescription("Account");
            who.setOnClickListener(v -> Sheet.pick(this, "Account", null, options("account"),
                picks.optString("account"), id -> { put("account", id); drawStates(); load(false); }));
            states.addView(who, Ui.margins(new LinearLayout.LayoutParams(-2, -1), 8, 0, 0, 0));
        }
    }

    private boolean severalAccounts() {
        // True only when a page lists two or more accounts; false before the first load.
        JSONArray a = page == null ? null : page.optJSONArray("accounts");
        return a != null && a.length() > 1;
    }

    /** What is filtered, counted, so the button is honest about it without opening the sheet. */
    private void drawFilters() {
        // state, q and sort are left out because they have their own controls; the keys cover both
        // kinds, and only set ones count.
        String[] ks = {"account", "involvement", "project", "author", "draft", "review", "checks",
            "assignee", "milestone"};
        int n = 0;
        for (String k : ks) if (!picks.optString(k).isEmpty()) n++;
        JSONArray ls = picks.optJSONArray("labels");
        // Each picked label counts on its own: an author and two labels give "Filters · 3".
        if (ls != null) n += ls.length();
        filtersBtn.setText(n == 0 ? "Filters" : "Filters · " + n);
        filtersBtn.setTextColor(n == 0 ? Ui.FG : Ui.BLUE);
    }

    private void pickSort() {
        // Sort choices come only from the server reply.
        JSONArray sorts = page == null ? null : page.optJSONArray("sorts");
        if (sorts == null) { Ui.toast(this, "Still loading"); return; }
        List<Sheet.Option> opts = new ArrayList<>();
        for (int i = 0; i < sorts.length(); i++) {
            JSONObject s = sorts.optJSONObject(i);
            if (s != null) opts.add(new Sheet.Option(s.optString("id"), s.optString("label"), "", true));
        }
        // With no sort picked, the first listed sort is shown as current; picking one stores it
        // and reloads.
        Sheet.pick(this, "Sort", null, opts, picks.optString("sort",
            sorts.optJSONObject(0) != null ? sorts.optJSONObject(0).optString("id") : ""),
            id -> { put("sort", id); load(false); });
    }

    /** The filter sheet: one row per filter, value in the row, tap to change. Labels, whose value is a
     *  set, get their own checklist sheet. */
    private void openFilters() {
        // Filter choices depend on page, so the sheet waits for the first load.
        if (page == null) { Ui.toast(this, "Still loading"); return; }
        Sheet s = new Sheet(this, "Filters");
        LinearLayout c = s.card();

        List<String[]> rows = new ArrayList<>();
        if (prs()) {
            rows.add(new String[]{"involvement", "Involvement", Ui.I_USERS});
            rows.add(new String[]{"project", "Project", Ui.I_LAYERS});
            rows.add(new String[]{"author", "Author", Ui.I_USER});
            rows.add(new String[]{"labels", "Labels", Ui.I_TAG});
            rows.add(new String[]{"draft", "Draft", Ui.I_PR_DRAFT});
            rows.add(new String[]{"review", "Review", Ui.I_CIRCLE_CHECK});
            rows.add(new String[]{"checks", "Checks", Ui.I_CIRCLE_DASHED});
        } else {
            // Account only with several accounts, or while one is picked.
            if (severalAccounts() || !picks.optString("account").isEmpty())
                rows.add(new String[]{"account", "Account", Ui.I_USER});
            rows.add(new String[]{"involvement", "Involvement", Ui.I_USERS});
            rows.add(new String[]{"project", "Project", Ui.I_LAYERS});
            rows.add(new String[]{"author", "Author", Ui.I_USER});
            rows.add(new String[]{"assignee", "Assignee", Ui.I_USER});
            rows.add(new String[]{"labels", "Labels", Ui.I_TAG});
            rows.add(new String[]{"milestone", "Milestone", Ui.I_MILESTONE});
        }
        // A gap goes between rows, never before the first.
        boolean first = true;
        for (String[] r : rows) {
            if (!first) c.addView(Ui.gap(this));
            first = false;
            LinearLayout line = Ui.cardRow(this, r[2], r[1], valueOf(r[0]), Ui.FG,
                v -> { s.dismiss(); pick(r[0], r[1]); });
            line.addView(Ui.chevron(this));
            c.addView(line, Ui.fill());
        }
        // Reads the button text that drawFilters set, which is why pick calls drawFilters before
        // reopening this sheet.
        if (!filtersBtn.getText().toString().equals("Filters")) {
            LinearLayout clear = Ui.cardRow(this, Ui.I_X, "Clear filters", null, Ui.RED, v -> {
                s.dismiss();
                // state, q and sort survive; only the keys counted on the button, plus labels, are
                // cleared.
                for (String k : new String[]{"account", "involvement", "project", "author", "draft",
                    "review", "checks", "assignee", "milestone", "labels"}) picks.remove(k);
                // picks.remove bypasses put, so the save has to be explicit here.
                save();
                drawStates();
                load(false);
            });
            s.card().addView(clear, Ui.fill());
        }
        s.show();
    }

    private String valueOf(String key) {
        // Labels show as a comma-joined list of names, or "Any" when none are picked.
        if ("labels".equals(key)) {
            JSONArray ls = picks.optJSONArray("labels");
            if (ls == null || ls.length() == 0) return "Any";
            List<String> names = new ArrayList<>();
            for (int i = 0; i < ls.length(); i++) names.add(ls.optString(i));
            return TextUtils.join(", ", names);
        }
        String id = picks.optString(key);
        // Most option lists start with an "" entry, so an unset key shows that entry's label, such
        // as "Anyone" or "All projects"; an id missing from the list shows as itself.
        for (Sheet.Option o : options(key)) if (o.id.equals(id)) return o.label;
        // "All" is reached only for keys whose option list has no "" entry, such as labels, which
        // is handled above.
        return id.isEmpty() ? "All" : id;
    }

    /**
     * Fixed choices come from here, and data-driven ones from the current page; an unknown key
     * gives an empty list.
     */
    private List<Sheet.Option> options(String key) {
        List<Sheet.Option> out = new ArrayList<>();
        switch (key) {
            case "account":
                out.add(new Sheet.Option("", "All accounts", "", true));
                JSONArray as = page == null ? null : page.optJSONArray("accounts");
                if (as != null) for (int i = 0; i < as.length(); i++) {
                    JSONObject a = as.optJSONObject(i);
                    if (a != null) {
                        int n = a.optInt("n");
                        // The subtitle reads like "pc · 3 issues", with "issue" for a count of 1.
                        out.add(new Sheet.Option(a.optString("login"), a.optString("login"),
                            a.optString("pc") + " · " + n + (n == 1 ? " issue" : " issues"), true));
                    }
                }
                break;
            case "involvement":
                out.add(new Sheet.Option("", "All", "", true));
                if (prs()) {
                    out.add(new Sheet.Option("reviewing", "Reviewing", "your review was asked for", true));
                    out.add(new Sheet.Option("authored", "Authored", "you opened them", true));
                } else {
                    out.add(new Sheet.Option("assigned", "Assigned", "assigned to you", true));
                    out.add(new Sheet.Option("authored", "Authored", "you opened them", true));
                    out.add(new Sheet.Option("mentioned", "Mentioned", "they mention you", true));
                }
                break;
            case "project":
                out.add(new Sheet.Option("", "All projects", "", true));
                JSONArray ps = page == null ? null : page.optJSONArray("projects");
                if (ps != null) for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.optJSONObject(i);
                    if (p != null) {
                        String pc = p.optString("pc");
                        out.add(new Sheet.Option(p.optString("repo"), p.optString("name"),
                            p.optString("repo") + (pc.isEmpty() ? "" : " · " + pc), true));
                    }
                }
                break;
            case "author": case "assignee":
                out.add(new Sheet.Option("", "Anyone", "", true));
                // "none" is an ordinary value, sent as assignee=none.
                if ("assignee".equals(key)) out.add(new Sheet.Option("none", "Nobody", "unassigned", true));
                JSONArray people = page == null ? null : page.optJSONArray("author".equals(key) ? "authors" : "assignees");
                if (people != null) for (int i = 0; i < people.length(); i++) {
                    JSONObject u = people.optJSONObject(i);
                    // The login is preferred and the name is used when there is no login; the
                    // subtitle is the count n.
                    if (u != null) out.add(new Sheet.Option(u.optString("login", u.optString("name")),
                        u.optString("login", u.optString("name")), String.valueOf(u.optInt("n")), true));
                }
                break;
            case "milestone":
                out.add(new Sheet.Option("", "All", "", true));
                // "none" is likewise sent as milestone=none.
                out.add(new Sheet.Option("none", "No milestone", "", true));
                JSONArray ms = page == null ? null : page.optJSONArray("milestones");
                if (ms != null) for (int i = 0; i < ms.length(); i++) {
                    JSONObject m = ms.optJSONObject(i);
                    if (m != null) out.add(new Sheet.Option(m.optString("name"), m.optString("name"),
                        String.valueOf(m.optInt("n")), true));
                }
                break;
            case "draft":
                out.add(new Sheet.Option("", "All", "", true));
                out.add(new Sheet.Option("only", "Drafts only", "", true));
                out.add(new Sheet.Option("hide", "Hide drafts", "", true));
                break;
            case "review":
                out.add(new Sheet.Option("", "All", "", true));
                out.add(new Sheet.Option("approved", "Approved", "", true));
                out.add(new Sheet.Option("changes", "Changes requested", "", true));
                out.add(new Sheet.Option("required", "Review required", "", true));
                out.add(new Sheet.Option("none", "No reviews", "", true));
                break;
            case "checks":
                out.add(new Sheet.Option("", "All", "", true));
                out.add(new Sheet.Option("passing", "Passing", "", true));
                out.add(new Sheet.Option("failing", "Failing", "", true));
                break;
        }
        return out;
    }

    private void pick(String key, String title) {
        // Labels take a set of values, so they skip the single-choice sheet.
        if ("labels".equals(key)) { pickLabels(); return; }
        // After a choice: save, redraw the segments, update the count, reload, and reopen the
        // filters sheet.
        Sheet.pick(this, title, null, options(key), picks.optString(key), id -> {
            put(key, id);
            drawStates();
            // The button's count, which the reopened sheet's clear row goes by, takes the pick too.
            drawFilters();
            load(false);
            openFilters();
        });
    }

    /** Labels are multi-select, so a radio sheet cannot hold them. Checked entries instead; the sheet
     *  reopens after each toggle. */
    private void pickLabels() {
        JSONArray all = page == null ? null : page.optJSONArray("labels");
        JSONArray cur = picks.optJSONArray("labels");
        List<String> picked = new ArrayList<>();
        // A working copy of the picked names; each row's click handler toggles and saves it.
        if (cur != null) for (int i = 0; i < cur.length(); i++) picked.add(cur.optString(i));

        Sheet s = new Sheet(this, "Labels");
        LinearLayout c = s.card();
        if (all == null || all.length() == 0) {
            TextView e = Ui.text(this, "No labels in this list.", 14, Ui.G700);
            e.setPadding(Ui.dp(18), Ui.dp(14), Ui.dp(18), Ui.dp(14));
            c.addView(e);
        } else for (int i = 0; i < all.length(); i++) {
            JSONObject lb = all.optJSONObject(i);
            if (lb == null) continue;
            String name = lb.optString("name");
            // Gaps separate the entries and never sit above the first.
            if (i > 0) c.addView(Ui.gap(this));
            LinearLayout line = Ui.cardRow(this, Ui.dot(this, color(lb.optString("color")), 12), name,
                String.valueOf(lb.optInt("n")), Ui.FG, v -> {
                    s.dismiss();
                    // remove returns false when the name was absent, which then adds it, so each
                    // tap toggles one label.
                    if (!picked.remove(name)) picked.add(name);
                    // An empty selection stores null, which removes the key, so no label parameter
                    // is sent.
                    put("labels", picked.isEmpty() ? null : new JSONArray(picked));
                    load(false);
                    pickLabels();              // reopen, ticked as they left it
                });
            if (picked.contains(name))
                line.addView(Ui.icon(this, Ui.I_CHECK, 20, Ui.FG), new LinearLayout.LayoutParams(Ui.dp(24), Ui.dp(24)));
            c.addView(line, Ui.fill());
        }
        // Reflect the picks on the button once the sheet shuts.
        s.dialog.setOnDismissListener(d -> drawFilters());
        // Each toggle dismisses and rebuilds this sheet, so the dismiss listener also updates the
        // button count after every toggle.
        s.show();
    }
}
