/*
 * Builds and redraws the app's navigation drawer: a header of actions, optional status banners,
 * two navigation rows and the list of chats grouped under projects, threads and a folding settled
 * section. render takes a JSON snapshot, stores it as state, refills the per-project lookup maps
 * and the workspace scope, filters chats by scope, project filter and search text, then groups
 * them by the snapshot's tree when it places any listed chat, or client-side otherwise. Folding a
 * project, dismissing a banner, picking a filter or workspace and toggling the settled section
 * each save a preference or flag and call render again on the stored snapshot. offline and away
 * feed the offline banner and the card of fallback PCs, and each of them also redraws.
 */
package dev.harbor.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to the activity a and the hub it shows (a.hub). Every redraw goes through
 * render, which must refill the project maps and scope before any row builder reads them.
 */
final class Sidebar {
    /**
     * The host activity: the context for every view, the source of the hub, and the one that
     * starts screens, closes the drawer, refreshes and finishes.
     */
    final Base a;
    /** Settings shortcut showing the signed-in workspace's photo or initial. */
    private final TextView avatar;

    /** The open chat's id, or null when none is open. */
    private final String current;
    // Project id the list is narrowed to; "" for all. Persisted per hub.
    private String filter;

    /**
     * Root layout: the scrolling column sits underneath, with the fade, avatar, theme button and
     * action pill layered over its bottom edge.
     */
    final FrameLayout view;
    /**
     * Emptied and rebuilt from scratch on every render, so nothing added to it survives a redraw.
     */
    private final LinearLayout list;
    /**
     * Its trimmed, lower-cased text is read during render as the search query.
     */
    private final EditText search;
    private final TextView wsBtn;
    /**
     * Five per-project tables keyed by project id. All are cleared and refilled at the start of
     * each render and read later by group, sharedMark, settledProjectRow and pickProject.
     */
    private final Map<String, String> projectWs = new HashMap<>();
    private final Map<String, List<String>> projectShared = new HashMap<>();
    /**
     * Holds only projects whose "here" flag is false, mapped to their "pc" value; a missing entry
     * means the project is on this hub.
     */
    private final Map<String, String> projectPc = new HashMap<>();
    private final Map<String, String> projectIcon = new HashMap<>();
    /**
     * Filled only from the tree's projects, with "" for a project that is snoozed but has no
     * label; a null lookup means the project is not snoozed.
     */
    private final Map<String, String> snoozedProjects = new HashMap<>();
    /**
     * A non-null offTitle puts the list in offline mode. The offline banner then replaces the
     * "using another PC" banner and the hub banners.
     */
    private String offTitle, offBody;
    private Runnable offRetry;
    // Other PCs that can stand in while this hub is offline.
    private List<Fallback.Pc> away;
    /**
     * While true, the away card is drawn even when away is null, so a probe in progress is
     * visible.
     */
    private boolean awayProbing;

    /** The last state rendered. */
    private JSONObject state;

    /** Each workspace's name by id. */
    private Map<String, String> wsNames = new HashMap<>();

    /**
     * Key of the "Add project…" option in the project picker. The selection callback compares
     * against it by equality to tell it apart from a project id.
     */
    private static final String ADD = "\0add";

    /**
     * Reads this hub's saved project filter, then builds the fixed layout once. The list stays
     * empty until the first render; only the avatar is painted here.
     */
    Sidebar(Base a, String current) {
        this.a = a;
        this.current = current;
        // Saved per hub id. "" means all projects.
        filter = Ui.prefs(a).getString("filter-" + a.hub.id, "");
        view = new FrameLayout(a);
        view.setBackgroundColor(Ui.BG);

        LinearLayout col = Ui.col(a);
        LinearLayout hd = Ui.row(a);
        hd.setPadding(Ui.dp(20), Ui.dp(14), Ui.dp(8), Ui.dp(4));
        TextView ht = Ui.heading(a, "Harbor", 26);
        // The weight lets the title take the spare width, which pushes the icon buttons to the end
        // of the header.
        hd.addView(ht, Ui.weight());
        // Shown only when workspaces are known.
        wsBtn = Ui.iconButton(a, Ui.I_USERS, Ui.FG, v -> pickWorkspaces());
        wsBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        wsBtn.setVisibility(View.GONE);
        hd.addView(wsBtn);
        TextView add = Ui.iconButton(a, Ui.I_FOLDER_PLUS, Ui.FG, v -> addProject());
        add.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        add.setContentDescription("Add project");
        hd.addView(add);
        // Tap opens the palette; long-press toggles the inline search.
        TextView search = Ui.iconButton(a, Ui.I_SEARCH, Ui.FG, v -> palette());
        search.setOnLongClickListener(v -> {
            toggleSearch();
            return true;
        });
        search.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        search.setContentDescription("Search everything");
        hd.addView(search);
        col.addView(hd, Ui.fill());

        // The inline search box, hidden until toggled; it filters the listed chats.
        this.search = Ui.input(a, "Search chats", false);
        this.search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        this.search.setPadding(Ui.dp(12), Ui.dp(9), Ui.dp(12), Ui.dp(9));
        this.search.setVisibility(View.GONE);
        // Any edit re-renders the last snapshot, including the text being cleared by toggleSearch.
        // Before the first render there is no state, so typing draws nothing.
        this.search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (state != null) render(state);
            }
        });
        col.addView(this.search, Ui.margins(Ui.fill(), 16, 4, 16, 6));

        ScrollView sc = new ScrollView(a);
        list = Ui.col(a);
        // Clear of the floating pill at the bottom.
        list.setPadding(0, 0, 0, Ui.dp(88));
        sc.addView(list);
        // A height of 0 with weight 1 makes the scroll view take all the height left under the
        // header and the search box.
        col.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        view.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // The list fades into the background behind the bottom controls.
        View fade = new View(a);
        // BOTTOM_TOP puts the first colour at the bottom. Masking BG with 0xFFFFFF clears its
        // alpha byte, so the 84dp band runs from the opaque background up to a fully transparent
        // copy of the same colour.
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Ui.BG, Ui.BG, Ui.BG & 0xFFFFFF}));
        view.addView(fade, new FrameLayout.LayoutParams(-1, Ui.dp(84), Gravity.BOTTOM));

        // Settings shortcut: the workspace photo, bottom-left, with its initial as placeholder.
        avatar = Ui.bold(a, "", 16, Color.WHITE);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(Ui.press(0xFF7A6AD8, 0, 20));
        avatar.setOnClickListener(v -> settings());
        // A 40dp square pinned bottom-left.
        FrameLayout.LayoutParams aLp = new FrameLayout.LayoutParams(Ui.dp(40), Ui.dp(40), Gravity.START | Gravity.BOTTOM);
        aLp.setMargins(Ui.dp(16), 0, 0, Ui.dp(18));
        view.addView(avatar, aLp);

        // One tap between the themes.
        TextView mode = Ui.icon(a, Ui.dark ? Ui.I_SUN : Ui.I_MOON, 19, Ui.FG);
        mode.setBackground(Ui.press(Ui.G200, Ui.LINE, 20));
        mode.setContentDescription(Ui.dark ? "Light theme" : "Dark theme");
        mode.setOnClickListener(v -> a.flipTheme());
        FrameLayout.LayoutParams mLp = new FrameLayout.LayoutParams(Ui.dp(40), Ui.dp(40), Gravity.START | Gravity.BOTTOM);
        // A left margin of 68dp places it beside the avatar: 16dp margin plus the avatar's 40dp
        // width plus a 12dp gap.
        mLp.setMargins(Ui.dp(68), 0, 0, Ui.dp(18));
        view.addView(mode, mLp);

        // The create action, as a floating pill over the scrolling list.
        TextView action = Ui.bold(a, "+  New session", 15, Ui.ON_INK);
        action.setGravity(Gravity.CENTER);
        action.setPadding(Ui.dp(18), 0, Ui.dp(20), 0);
        action.setBackground(Ui.press(Ui.INK, 0, 22));
        action.setElevation(Ui.dp(3));
        action.setOnClickListener(v -> newChat());
        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(44), Gravity.END | Gravity.BOTTOM);
        alp.setMargins(0, 0, Ui.dp(16), Ui.dp(16));
        view.addView(action, alp);

        // Paints the avatar right away, before any state has arrived.
        label();
    }

    /**
     * Reflect the signed-in workspace on the avatar, skipping the repaint when the same photo
     * is already shown.
     */
    void label() {
        String ws = a.hub.label();
        String photo = Account.photo(a);
        avatar.setContentDescription("Settings");
        // The tag holds the photo last painted. When the same non-empty photo is asked for again,
        // returning here keeps the background and initial from being reset over a photo that is
        // already shown.
        if (!photo.isEmpty() && photo.equals(avatar.getTag())) return;
        // Cleared, so the check above matches again only once something sets the tag back to the
        // photo.
        avatar.setTag(null);
        avatar.setBackground(Ui.press(0xFF7A6AD8, 0, 20));
        // Takes the label's first character, whatever it is, unlike initial(); for example
        // "harbor" gives "H", and an empty label gives "?".
        avatar.setText(ws.isEmpty() ? "?" : ws.substring(0, 1).toUpperCase());
        Avatars.into(avatar, avatar, photo);
    }

    /**
     * Toggles the inline search field. Closing it clears the text, which makes the watcher
     * re-render the list without a query.
     */
    private void toggleSearch() {
        boolean open = search.getVisibility() != View.VISIBLE;
        search.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open) search.requestFocus();
        else search.setText("");
    }

    /**
     * Opens the search palette for this hub, passing the open chat's id when there is one.
     */
    private void palette() {
        Intent it = new Intent(a, Palette.class).putExtra("hub", a.hub.id);
        if (current != null) it.putExtra("chat", current);
        a.startActivity(it);
    }

    private void settings() {
        a.startActivity(new Intent(a, Settings.class).putExtra("hub", a.hub.id));
    }

    /**
     * Starts the add-project flow for this hub, then closes the drawer.
     */
    private void addProject() {
        NewProject.open(a, a.hub);
        a.closeDrawer();
    }

    /**
     * A new chat with no project and not marked as a main chat.
     */
    private void newChat() {
        newChat(null, false);
    }

    /**
     * A blank chat to write first, scoped to a project when one is given. The drawer closes only
     * when a chat is open.
     */
    private void newChat(String project, boolean main) {
        Intent it = new Intent(a, NewChat.class).putExtra("hub", a.hub.id);
        // "main" is sent only together with a project; a chat with no project never carries the
        // flag.
        if (project != null) it.putExtra("project", project).putExtra("main", main);
        a.startActivity(it);
        if (current != null) a.closeDrawer();
    }

    /**
     * Picking the chat that is already open only closes the drawer. Any other id opens that chat's
     * screen.
     */
    private void open(String id) {
        if (id.equals(current)) {
            a.closeDrawer();
            return;
        }
        Chat.open(a, a.hub, id);
        // Replace a chat screen instead of stacking another on top.
        if (a instanceof Chat || a instanceof NewChat) a.finish();
        else a.closeDrawer();
    }

    /**
     * Stands in until the first render replaces it. group, sharedMark, chatRow and pickProject all
     * read whichever scope render last built.
     */
    private WsFilter scope = new WsFilter(new ArrayList<>(), "", null, new HashMap<>());

    /**
     * Redraws the whole list from snapshot s and keeps it as state for later redraws. The order of
     * steps matters: project maps, then the filter check, then the scope, then banners, then the
     * chat filtering that fills chats, then grouping, then drawing.
     */
    void render(JSONObject s) {
        label();
        state = s;
        list.removeAllViews();
        Map<String, String> names = new LinkedHashMap<>();
        projectWs.clear();
        projectShared.clear();
        projectPc.clear();
        projectIcon.clear();
        snoozedProjects.clear();
        JSONArray pjs = s.optJSONArray("projects");
        // The LinkedHashMap keeps the snapshot's project order. pickProject lists projects in that
        // order, and the no-tree grouping below creates its groups in it.
        if (pjs != null) for (int i = 0; i < pjs.length(); i++) {
            JSONObject p = pjs.optJSONObject(i);
            if (p == null) continue;
            names.put(p.optString("id"), p.optString("name"));
            projectWs.put(p.optString("id"), p.optString("workspace", ""));
            projectShared.put(p.optString("id"), strings(p.optJSONArray("shared")));
            projectIcon.put(p.optString("id"), p.optString("icon", ""));
            // A missing "here" counts as true, so only projects explicitly reported as elsewhere
            // get a pc entry.
            if (!p.optBoolean("here", true)) projectPc.put(p.optString("id"), p.optString("pc", ""));
        }
        // A filter on a project this hub doesn't have is dropped.
        if (!filter.isEmpty() && !names.containsKey(filter)) filter = "";

        // Workspace scope: the saved pick, minus workspaces no longer known.
        wsNames = Account.workspaces(a);
        // An empty list means no workspace is picked. drawWsBtn then shows the plain button, and
        // scope filters nothing by workspace.
        List<String> picked = WsFilter.picked(wsChoice(), wsNames.keySet());
        drawWsBtn(wsNames, picked);
        Map<String, String> directory = Account.pcWorkspaces(a);
        // The workspace that the account's PC directory lists for this hub's id. When the
        // directory has no entry for it, the value is derived from the hub itself.
        String hereWs = directory.containsKey(s.optString("hub_id")) ? directory.get(s.optString("hub_id")) : Account.wsOf(a.hub);
        scope = new WsFilter(picked, s.optString("hub_id"), hereWs, directory);

        // Offline mode: a red monitor banner with "Try again" and no dismiss button, then the away
        // card when fallback PCs are known or still being probed.
        if (offTitle != null) {
            TextView dot = Ui.icon(a, Ui.I_MONITOR, 18, Ui.RED);
            dot.setBackground(Ui.round(Ui.G100, 0, 10));
            list.addView(banner(dot, offTitle, offBody, "Try again", true, offRetry, null, null, null), Ui.inset());
            if (away != null || awayProbing) list.addView(awayCard(), Ui.inset());
        }
        // The "using another PC" banner and the hub banners show only while online, so offline
        // mode hides them until offline is called with a null title.
        if (offTitle == null) {
            View using = usingBanner();
            if (using != null) list.addView(using, Ui.inset());
        }
        if (offTitle == null) banners(s);

        // The Projects row shows the filtered project's name as its subtitle, or none when no
        // filter is set.
        list.addView(nav(Ui.I_LAYERS, "Projects", filter.isEmpty() ? null : names.get(filter),
                Ui.FG, v -> pickProject(names)), Ui.inset());
        list.addView(nav(Ui.I_SETTINGS, "Settings", null, Ui.FG, v -> settings()), Ui.inset());
        // When a newer app version is known than the one installed, the prompt is posted so it
        // runs after this render returns. This check runs on every render.
        long offered = Update.known(a);
        if (offered > Settings.myCode(a))
            Ui.main.post(() -> Update.prompt(a, offered));

        View div = new View(a);
        div.setBackgroundColor(Ui.LINE);
        list.addView(div, Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(1)), 20, 8, 20, 2));

        // The query is trimmed and lower-cased; for example " Fix " becomes "fix". It is compared
        // against titles and project names that are lower-cased the same way.
        String q = search.getText().toString().trim().toLowerCase();
        // This device's id, used to ignore this device's own typing.
        String me = s.optString("you", "");
        // Only chats that pass every filter below end up here. pick and placesAny look chats up in
        // this map, so a filtered-out chat is left out of every group, threads and settled.
        Map<String, JSONObject> chats = new LinkedHashMap<>();
        JSONArray arr = s.optJSONArray("chats");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null) continue;
            // Sub-chats are never listed here.
            if ("sub".equals(c.optString("role"))) continue;
            // A null project_id becomes "", which stands for "no project" throughout this method.
            String proj = c.isNull("project_id") ? "" : c.optString("project_id");
            String ws = c.optString("workspace", "");
            List<String> sharedTo = strings(c.optJSONArray("shared"));
            // Unsettled lead chats are reported to the scope before it filters them.
            if ("lead".equals(c.optString("role")) && !c.optBoolean("settled"))
                scope.saw(c.optString("home"), ws, sharedTo, proj);
            // A main chat passes even when it is outside the workspace scope, but the project
            // filter and search below still apply to it.
            if (!scope.shows(c.optString("home"), ws, sharedTo) && !c.optBoolean("main")) continue;
            if (!filter.isEmpty() && !filter.equals(proj)) continue;
            // The query matches either the chat's title or its project's name. For example, "api"
            // keeps a chat titled "Docs" that sits in a project named "API server".
            if (!q.isEmpty() && !c.optString("title").toLowerCase().contains(q)
                    && !names.getOrDefault(proj, "").toLowerCase().contains(q)) continue;
            chats.put(c.optString("id"), c);
        }

        // Picks the message for an empty list, in this order: a search miss; then an active
        // workspace scope, naming the single picked workspace or "these workspaces"; then the
        // default prompt.
        String none = !q.isEmpty() ? "No chat matches “" + q + "”."
                : scope.active() ? "No chats of "
                + (picked.size() == 1 ? wsNames.get(picked.get(0)) : "these workspaces") + " reach this PC."
                : "No chats yet. Start one with New session.";
        // The first-run card shows only when nothing is listed and neither a query nor a workspace
        // scope narrowed the list. The early return skips every section and the settled header.
        if (chats.isEmpty() && names.isEmpty() && q.isEmpty() && !scope.active()) {
            TextView t = Ui.bold(a, "No projects yet", 15, Ui.FG);
            t.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(2));
            list.addView(t, Ui.fill());
            TextView sub = Ui.text(a, "Add a folder or clone a repository to start.", 14, Ui.G700);
            sub.setPadding(Ui.dp(20), 0, Ui.dp(20), Ui.dp(10));
            list.addView(sub, Ui.fill());
            list.addView(Ui.button(a, "Add project", false, v -> addProject()),
                    Ui.margins(Ui.wrap(), 20, 0, 20, 8));
            return;
        }

        // Chats grouped by project, as the hub's tree files them.
        Map<String, List<JSONObject>> live = new LinkedHashMap<>();
        // Each project's main chat, drawn on the project's own row.
        Map<String, JSONObject> mains = new HashMap<>();
        // Holds projects whose tree entry has a "main" key, even a null one, meaning the project
        // has a main-chat slot. It stays empty without a tree, so in the client-side path a
        // project with no chats is never drawn.
        Set<String> mained = new HashSet<>();
        List<JSONObject> threads = new ArrayList<>();
        List<JSONObject> settled = new ArrayList<>();
        JSONObject tree = s.optJSONObject("tree");
        // The tree is only used if it places at least one of the listed chats.
        if (tree != null && !placesAny(tree, chats)) tree = null;
        if (tree != null) {
            JSONArray tp = tree.optJSONArray("projects");
            if (tp != null) for (int i = 0; i < tp.length(); i++) {
                JSONObject p = tp.optJSONObject(i);
                if (p == null) continue;
                // A label means the project is snoozed until that label; "" means snoozed with no
                // end shown; no entry means not snoozed.
                if (!p.isNull("snoozed_label")) snoozedProjects.put(p.optString("id"), p.optString("snoozed_label"));
                else if (p.optBoolean("snoozed")) snoozedProjects.put(p.optString("id"), "");
                // Groups keep the tree's chat order. Ids that are not in chats are dropped by
                // pick.
                live.put(p.optString("id"), pick(chats, p.optJSONArray("chats")));
                if (p.has("main")) mained.add(p.optString("id"));
                // A main chat is recorded only when it passed the filters. Otherwise the head
                // falls back to offering "start its main chat".
                if (!p.isNull("main") && chats.get(p.optString("main")) != null)
                    mains.put(p.optString("id"), chats.get(p.optString("main")));
            }
            threads = pick(chats, tree.optJSONArray("threads"));
            settled = pick(chats, tree.optJSONArray("settled"));
            // Snoozed chats join their project's group, or the threads when it has none.
            List<JSONObject> snoozed = pick(chats, tree.optJSONArray("snoozed"));
            for (JSONObject sc : snoozed) {
                // A chat with no project looks up the "" key. That key, like any project missing
                // from the tree, normally has no group, so such chats fall into threads.
                String pid = sc.isNull("project_id") ? "" : sc.optString("project_id");
                List<JSONObject> into = live.get(pid);
                if (into == null) into = threads;
                into.add(sc);
            }
            // Re-sort newest first once snoozed chats were appended.
            if (!snoozed.isEmpty()) {
                Comparator<JSONObject> newest = (a, b) -> Long.compare(b.optLong("updated_ms"), a.optLong("updated_ms"));
                for (List<JSONObject> l : live.values()) l.sort(newest);
                threads.sort(newest);
            }
        } else {
            // No tree: group client-side, newest first.
            List<JSONObject> all = new ArrayList<>(chats.values());
            all.sort((a, b) -> Long.compare(b.optLong("updated_ms"), a.optLong("updated_ms")));
            // Each known project gets a group, even an empty one, in the snapshot's order.
            if (pjs != null) for (int i = 0; i < pjs.length(); i++) {
                JSONObject p = pjs.optJSONObject(i);
                if (p != null) live.put(p.optString("id"), new ArrayList<>());
            }
            for (JSONObject c : all) {
                String pid = c.isNull("project_id") ? "" : c.optString("project_id");
                // Settled takes precedence over project grouping. A chat whose project is not in
                // the snapshot's projects goes to threads.
                if (c.optBoolean("settled")) settled.add(c);
                else if (live.containsKey(pid)) live.get(pid).add(c);
                else threads.add(c);
            }
        }

        // Stays true until a section has been drawn. It makes the first section header tight, and
        // at the end it decides between the empty message and the divider above the settled
        // header.
        boolean first = true;
        // Whether the PROJECTS heading has been drawn.
        boolean projectsHeaded = false;
        for (Map.Entry<String, List<JSONObject>> g : live.entrySet()) {
            List<JSONObject> rows = g.getValue();
            JSONObject main = mains.get(g.getKey());
            // A project with no listed chats and no listed main chat.
            boolean brandNew = rows.isEmpty() && main == null;
            // A project outside the workspace scope is skipped even when it has chats that passed
            // the chat filter.
            if (!scope.showsProject(g.getKey(), projectWs.getOrDefault(g.getKey(), ""), projectPc.get(g.getKey()), projectShared.get(g.getKey())))
                continue;
            // A project with nothing to list shows only when it has a main chat slot and matches
            // the filter and the search.
            if (brandNew) {
                if (!mained.contains(g.getKey())) continue;
                if (!filter.isEmpty() && !filter.equals(g.getKey())) continue;
                if (!q.isEmpty() && !names.getOrDefault(g.getKey(), "").toLowerCase().contains(q)) continue;
            }
            if (!projectsHeaded) {
                list.addView(section("PROJECTS", first), Ui.fill());
                projectsHeaded = true;
            }
            // Passing q.isEmpty() as expandable means groups cannot fold while a search is active,
            // so every match stays visible.
            group(g.getKey(), names.get(g.getKey()), rows, me, q.isEmpty(), main, mained.contains(g.getKey()));
            first = false;
        }

        if (!threads.isEmpty()) {
            list.addView(section("THREADS", first), Ui.fill());
            for (JSONObject c : threads) list.addView(chatRow(c, me), Ui.inset());
            first = false;
        }

        // Settled projects are listed by name only.
        List<String> settledRows = new ArrayList<>();
        // Settled projects come only from the tree. Without one, this loop does not run.
        JSONArray sp = tree == null ? null : tree.optJSONArray("settled_projects");
        for (int i = 0; sp != null && i < sp.length(); i++) {
            String pid = sp.optString(i);
            if (!scope.showsProject(pid, projectWs.getOrDefault(pid, ""), projectPc.get(pid), projectShared.get(pid))) continue;
            if (!filter.isEmpty() && !filter.equals(pid)) continue;
            if (!q.isEmpty() && !names.getOrDefault(pid, "").toLowerCase().contains(q)) continue;
            settledRows.add(pid);
        }

        // Settled work sits behind a folding header.
        if (settledRows.isEmpty() && settled.isEmpty()) {
            // The empty message appears only when no project group or threads section was drawn
            // above.
            if (first) none(none);
            return;
        }
        // The divider separates the settled header from sections above it, so it is skipped when
        // nothing was drawn.
        if (!first) divider();
        // The count adds settled project rows and settled chats; for example, 2 settled projects
        // and 3 settled chats give "Settled (5)". Tapping flips showSettled and redraws the same
        // snapshot.
        list.addView(settledHead(settledRows.size() + settled.size(), () -> {
            showSettled = !showSettled;
            render(s);
        }), Ui.fill());
        if (showSettled) {
            for (String pid : settledRows) list.addView(settledProjectRow(pid, names.get(pid)), Ui.inset());
            for (JSONObject c : settled) list.addView(chatRow(c, me), Ui.inset());
        }
    }

    /**
     * The folding header of the settled section, with a label, a rule and a chevron that reflects
     * showSettled.
     */
    private View settledHead(int count, Runnable toggle) {
        LinearLayout r = Ui.row(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(20), Ui.dp(14), Ui.dp(18), Ui.dp(6));
        r.setBackground(Ui.press(0, 0, 0));
        r.setContentDescription("Settled, " + count + (showSettled ? ", open" : ", folded"));
        r.addView(Ui.text(a, "Settled (" + count + ")", 13, Ui.G700), Ui.wrap());
        View rule = new View(a);
        rule.setBackgroundColor(Ui.dark ? Ui.G400 : Ui.G300);
        // The rule takes all the width between the label and the chevron through its weight of 1.
        // Its height is at least 1px even when 1dp rounds down to 0.
        r.addView(rule, Ui.margins(new LinearLayout.LayoutParams(0, Math.max(1, Ui.dp(1)), 1), 12, 0, 12, 0));
        r.addView(Ui.icon(a, showSettled ? Ui.I_UP_CHEVRON : Ui.I_DOWN, 15, Ui.G600),
                new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)));
        r.setOnClickListener(v -> toggle.run());
        return r;
    }

    /**
     * Adds a padded grey line of text, used for the empty-list message.
     */
    private void none(String message) {
        TextView t = Ui.text(a, message, 14, Ui.G700);
        t.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(16));
        list.addView(t, Ui.fill());
    }

    /** Hub update and profile-check banners, each dismissible per hub. */
    private void banners(JSONObject s) {
        SharedPreferences prefs = Ui.prefs(a);
        JSONObject upd = s.optJSONObject("hub_update");
        // "" when the snapshot has no update block. This also guards the version check below from
        // reading a null upd.
        String version = upd == null ? "" : upd.optString("version");
        // While the hub is still looking for an update, the banner shows a disabled "Updating…"
        // button with an empty action and no dismiss button.
        if (upd != null && upd.optBoolean("checking")) {
            TextView icon = Ui.icon(a, Ui.I_SPARKLES, 18, Ui.BLUE);
            icon.setBackground(Ui.round(Ui.G100, 0, 10));
            list.addView(banner(icon, "Looking for the newest Harbor…",
                    a.hub.label() + " installs it when found and reloads; running agents keep going.", "Updating…",
                    false, () -> {}, null, null, null), Ui.inset());
        }
        // Shown while the offered version differs from the version this hub's banner was last
        // dismissed for. Dismissing one version does not hide a newer one.
        if (!version.isEmpty() && !version.equals(prefs.getString("upd-hub-" + a.hub.id, ""))) {
            // While installing, the action button is disabled and reads "Updating…", and the
            // "Update" action cannot be sent again from it.
            boolean installing = upd.optBoolean("installing");
            TextView icon = Ui.icon(a, Ui.I_SPARKLES, 18, Ui.BLUE);
            icon.setBackground(Ui.round(Ui.G100, 0, 10));
            String notes = upd.optString("notes_url");
            String title = installing ? "Updating Harbor to " + version + "…" : "Harbor " + version + " is available";
            String body = installing ? a.hub.label() + " reloads when it's ready; running agents keep going."
                    : a.hub.label() + " runs " + upd.optString("current") + ". Update installs it there; this app follows.";
            list.addView(banner(icon, title, body, installing ? "Updating…" : "Update", !installing,
                    () -> Ui.bg(a, () -> a.hub.call("POST", "/v1/hub/update", new JSONObject()),
                            r -> Ui.toast(a, "Updating Harbor on " + a.hub.label() + "…")),
                    notes.isEmpty() ? null : "What's new", () -> {
                        // If no activity can open the notes link, or parsing or starting fails in
                        // any other way, the link is copied instead.
                        try {
                            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notes)));
                        } catch (Exception e) {
                            Ui.copy(a, notes);
                        }
                    }, () -> {
                        // Saves the dismissed version for this hub, then redraws so the banner
                        // disappears.
                        prefs.edit().putString("upd-hub-" + a.hub.id, version).apply();
                        render(state);
                    }), Ui.inset());
        }
        JSONObject check = s.optJSONObject("profile_check");
        String key = check == null ? "" : check.optString("key");
        // The profile check shows until its key has been stored for this hub. Confirm, Review and
        // dismiss each store it, and so each hides the banner.
        if (!key.isEmpty() && !key.equals(prefs.getString("prof-" + a.hub.id, ""))) {
            TextView icon = Ui.icon(a, Ui.I_USERS, 18, Ui.G700);
            icon.setBackground(Ui.round(Ui.G100, 0, 10));
            list.addView(banner(icon, check.optString("title"), a.hub.label() + ": " + check.optString("body"),
                    "Confirm", true, () -> Ui.bg(a, () -> {
                        JSONObject body = new JSONObject();
                        body.put("op", "confirm");
                        return a.hub.call("PATCH", "/v1/people", body);
                    }, r -> {
                        prefs.edit().putString("prof-" + a.hub.id, key).apply();
                        render(state);
                    }), "Review", () -> {
                        // Review stores the key before opening the people page of settings, so the
                        // banner is gone when the user comes back.
                        prefs.edit().putString("prof-" + a.hub.id, key).apply();
                        a.startActivity(new Intent(a, Settings.class).putExtra("hub", a.hub.id).putExtra("people", true));
                    }, () -> {
                        prefs.edit().putString("prof-" + a.hub.id, key).apply();
                        render(state);
                    }), Ui.inset());
        }
    }

    /** A card with an icon, title, body, up to two actions and an optional dismiss button. */
    private View banner(View icon, String title, String body, String action, boolean enabled, Runnable run,
                        String second, Runnable secondRun, Runnable dismiss) {
        LinearLayout card = Ui.row(a);
        card.setGravity(Gravity.TOP);
        card.setBackground(Ui.round(Ui.CARD, Ui.LINE, 14));
        // The right padding stays at 4dp because the dismiss button fills that edge. The else
        // branch below widens it to 12dp when there is no dismiss button.
        card.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(4), Ui.dp(12));
        card.addView(icon, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(36), Ui.dp(36)), 0, 0, 12, 0));
        LinearLayout text = Ui.col(a);
        text.addView(Ui.bold(a, title, 15, Ui.FG));
        text.addView(Ui.text(a, body, 13, Ui.G700), Ui.margins(Ui.fill(), 0, 2, 0, 8));
        LinearLayout buttons = Ui.row(a);
        if (action != null) {
            TextView b = Ui.bold(a, action, 14, Ui.ON_INK);
            b.setGravity(Gravity.CENTER);
            b.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(8));
            // A disabled action is drawn grey and does not respond to clicks.
            b.setBackground(Ui.press(enabled ? Ui.INK : Ui.G500, 0, 18));
            b.setEnabled(enabled);
            b.setOnClickListener(v -> run.run());
            buttons.addView(b, Ui.margins(Ui.wrap(), 0, 0, 8, 0));
        }
        if (second != null) {
            TextView b = Ui.bold(a, second, 14, Ui.FG);
            b.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(12), Ui.dp(8));
            b.setBackground(Ui.press(0, 0, 18));
            b.setOnClickListener(v -> secondRun.run());
            buttons.addView(b, Ui.wrap());
        }
        // The button row is added only when it holds at least one button, so a card with no
        // actions has no empty gap under its body.
        if (buttons.getChildCount() > 0) text.addView(buttons);
        card.addView(text, Ui.weight());
        if (dismiss != null) {
            TextView x = Ui.iconButton(a, Ui.I_X, Ui.G700, v -> dismiss.run());
            x.setContentDescription("Dismiss");
            card.addView(x, new LinearLayout.LayoutParams(Ui.dp(36), Ui.dp(36)));
        } else {
            card.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
        }
        // The wrapper adds vertical spacing between stacked cards.
        LinearLayout wrap = Ui.col(a);
        wrap.setPadding(0, Ui.dp(4), 0, Ui.dp(6));
        wrap.addView(card, Ui.fill());
        return wrap;
    }

    /**
     * True between an offline call with a title and one with a null title.
     */
    boolean isOffline() {
        return offTitle != null;
    }

    /**
     * Stores the fallback PCs and probing flag. The list is redrawn only while offline, the only
     * time the card is drawn, and an empty snapshot stands in when no state has arrived yet.
     */
    void away(List<Fallback.Pc> away, boolean awayProbing) {
        this.away = away;
        this.awayProbing = awayProbing;
        if (offTitle != null) render(state == null ? new JSONObject() : state);
    }

    /** Offers the other PCs that can take over while this hub is offline. */
    private View awayCard() {
        // A null list is treated as empty, so the card can be drawn while probing before any PC is
        // known.
        List<Fallback.Pc> pcs = away == null ? new ArrayList<>() : away;
        LinearLayout card = Ui.col(a);
        card.setBackground(Ui.round(Ui.CARD, Ui.LINE, 14));
        card.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
        card.addView(Ui.bold(a, "Use another PC", 15, Ui.FG));
        // The probing variant of the line is asked for only while probing with no PCs found yet.
        card.addView(Ui.text(a, Fallback.pickLine(pcs, awayProbing && pcs.isEmpty()), 13, Ui.G700),
                Ui.margins(Ui.fill(), 0, 2, 0, pcs.isEmpty() ? 0 : 8));
        for (Fallback.Pc pc : pcs) {
            TextView b = Ui.bold(a, Fallback.button(pc), 14, Ui.ON_INK);
            b.setGravity(Gravity.CENTER);
            b.setPadding(Ui.dp(16), Ui.dp(9), Ui.dp(16), Ui.dp(9));
            b.setBackground(Ui.press(Ui.INK, 0, 18));
            // Each PC gets a full-width button that switches to it through Away.use.
            b.setOnClickListener(v -> Away.use(a, a.hub, pc, false));
            card.addView(b, Ui.margins(Ui.fill(), 0, 0, 0, 6));
        }
        LinearLayout wrap = Ui.col(a);
        wrap.setPadding(0, Ui.dp(4), 0, Ui.dp(6));
        wrap.addView(card, Ui.fill());
        return wrap;
    }

    /** While this hub stands in for another one: the way back to it. */
    private View usingBanner() {
        String from = Away.from(a, a.hub.id);
        // An empty "from" means this hub is not standing in for another, so there is no banner.
        if (from.isEmpty()) return null;
        Hub home = Hub.get(a, from);
        if (home == null) {
            Away.forget(a, a.hub.id);
            return null;
        }
        // homeBack tells whether the home hub is reachable again. The callback redraws later
        // unless the activity is finishing.
        boolean homeBack = Away.homeBack(a, a.hub.id, () -> {
            if (!a.isFinishing()) render(state == null ? new JSONObject() : state);
        });
        String off = Away.offName(a, a.hub.id);
        // A stored offline name wins; otherwise the home hub's label is used.
        String homeName = off.isEmpty() ? home.labelOn("") : off;
        String here = a.hub.labelOn(a.hub.via());
        // Green when the home hub is back, amber while it is still away.
        TextView icon = Ui.icon(a, Ui.I_MONITOR, 18, homeBack ? Ui.GREEN : Ui.AMBER);
        icon.setBackground(Ui.round(Ui.G100, 0, 10));
        return banner(icon, Fallback.usingTitle(here, homeName, homeBack),
                Fallback.usingLine(here, home.label(), Away.level(a, a.hub.id), homeBack),
                homeBack ? "Switch back" : "Back to " + home.label(), true, () -> Away.back(a, a.hub.id),
                null, null, () -> {
                    Away.forget(a, a.hub.id);
                    render(state == null ? new JSONObject() : state);
                });
    }

    /**
     * Sets or clears offline mode, then redraws. A null title clears it; a null retry leaves the
     * banner's button with nothing to run.
     */
    void offline(String title, String body, Runnable retry) {
        // Clearing when not offline changes nothing, so the redraw is skipped.
        if (title == null && offTitle == null) return;
        // Drop a repeated title from the start of the body.
        String rest = title != null && body != null && body.startsWith(title)
                ? body.substring(title.length()).replaceFirst("^[.:]?\\s*", "") : body;
        offTitle = title;
        offBody = rest;
        offRetry = retry;
        render(state == null ? new JSONObject() : state);
    }

    /**
     * A thin rule with slightly less top margin than the one under the navigation rows.
     */
    private void divider() {
        View div = new View(a);
        div.setBackgroundColor(Ui.LINE);
        list.addView(div, Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(1)), 20, 6, 20, 2));
    }

    /**
     * Resolves ids to chats in the order given, silently dropping ids that are not in chats. A
     * null array yields an empty list.
     */
    private static List<JSONObject> pick(Map<String, JSONObject> chats, JSONArray ids) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject c = chats.get(ids.optString(i));
            if (c != null) out.add(c);
        }
        return out;
    }

    /**
     * True when any project's chat list or main id, the threads or the settled list names a listed
     * chat. Snoozed chats and settled projects are not checked, so a tree that places only snoozed
     * chats is not used.
     */
    private static boolean placesAny(JSONObject tree, Map<String, JSONObject> chats) {
        List<JSONArray> all = new ArrayList<>();
        JSONArray tp = tree.optJSONArray("projects");
        for (int i = 0; tp != null && i < tp.length(); i++) {
            JSONObject p = tp.optJSONObject(i);
            if (p == null) continue;
            all.add(p.optJSONArray("chats"));
            if (!p.isNull("main") && p.has("main")) all.add(new JSONArray().put(p.optString("main")));
        }
        all.add(tree.optJSONArray("threads"));
        all.add(tree.optJSONArray("settled"));
        for (JSONArray a : all) if (!pick(chats, a).isEmpty()) return true;
        return false;
    }

    /**
     * Returns a copy because the set that SharedPreferences returns must not be modified; group
     * edits this copy and writes it back.
     */
    private Set<String> folded() {
        return new HashSet<>(Ui.prefs(a).getStringSet("folded-" + a.hub.id, new HashSet<>()));
    }

    // Whether settled rows are listed; not persisted.
    private boolean showSettled = false;

    /**
     * A small spaced section label. tight gives 6dp of top padding for the first section,
     * otherwise 16dp.
     */
    private TextView section(String s, boolean tight) {
        TextView h = Ui.text(a, s, 11.5f, Ui.G600);
        h.setTypeface(Ui.semi);
        h.setLetterSpacing(0.06f);
        h.setPadding(Ui.dp(20), Ui.dp(tight ? 6 : 16), Ui.dp(20), Ui.dp(4));
        return h;
    }

    /** The name's first letter or digit, upper-cased; "" when it has none. */
    private static String initial(String name) {
        if (name != null) for (int i = 0; i < name.length(); i++) {
            // For example, "  my-app" gives "M" and "--" gives "". An empty result leaves the mark
            // blank unless ProjectIcons fills it.
            if (Character.isLetterOrDigit(name.charAt(i))) return name.substring(i, i + 1).toUpperCase();
        }
        return "";
    }

    /**
     * Draws a project's head row, then its chats indented under a rail. expandable is false during
     * a search, which disables folding. keeps means the project has a main-chat slot, which makes
     * the head open or start that main chat.
     */
    private void group(String id, String name, List<JSONObject> rows, String me,
                       boolean expandable, JSONObject main, boolean keeps) {
        Set<String> folded = folded();
        // Only a group with at least one row and no active search can fold. The saved folded set
        // matters only when it can.
        boolean expanded = expandable && !rows.isEmpty();
        boolean fold = expanded && folded.contains(id);

        LinearLayout head = Ui.row(a);
        head.setMinimumHeight(Ui.dp(44));
        head.setPadding(Ui.dp(2), Ui.dp(4), Ui.dp(8), Ui.dp(4));
        String mainId = main == null ? null : main.optString("id");
        head.setBackground(mainId != null && mainId.equals(current)
                ? Ui.press(Ui.G100, 0, 10) : Ui.press(0, 0, 10));

        // The fold toggle keeps its slot even when hidden, so rows line up.
        TextView twist = Ui.icon(a, fold ? "\ue06f" : Ui.I_DOWN, 14, Ui.G600);
        twist.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
        if (expanded) {
            twist.setBackground(Ui.press(0, 0, 14));
            twist.setContentDescription(fold ? "Unfold " + rows.size() + " chats" : "Fold its chats");
            twist.setOnClickListener(x -> {
                // remove returns false when the id was absent; in that case it is added, so each
                // tap flips the state.
                if (!folded.remove(id)) folded.add(id);
                // Saved per hub, then the list is redrawn to apply it.
                Ui.prefs(a).edit().putStringSet("folded-" + a.hub.id, folded).apply();
                render(state);
            });
        }
        head.addView(twist, new LinearLayout.LayoutParams(Ui.dp(32), Ui.dp(36)));

        // The project's initial, or its icon when it has one; dimmed while snoozed.
        String snooze = snoozedProjects.get(id);
        TextView mark = Ui.bold(a, initial(name), 11.5f, Ui.FG);
        mark.setGravity(Gravity.CENTER);
        mark.setIncludeFontPadding(false);
        mark.setBackground(Ui.round(Ui.dark ? Ui.G300 : Ui.G200, 0, 5));
        // Snoozed projects draw the mark at 45% opacity.
        mark.setAlpha(snooze != null ? 0.45f : 1f);
        ProjectIcons.into(mark, a.hub, id, projectIcon.get(id));
        head.addView(mark, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)), 0, 0, 10, 0));

        // The project's place, when there is one to tell apart.
        String at = Place.hint(state, id);
        int tcol = snooze != null ? Ui.G600 : Ui.FG;
        if (at.isEmpty()) {
            head.addView(Ui.subtitle(Ui.bold(a, name == null || name.isEmpty() ? "Project" : name, 15, tcol)),
                    new LinearLayout.LayoutParams(0, -2, 1));
        } else {
            // The glyph shows a monitor when Place reports the project as elsewhere, a folder
            // otherwise.
            head.addView(titleWithPlace(name, at, Place.elsewhere(Place.project(state, id)), tcol),
                    new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The workspace that owns the project, resolved by the scope, decides whether a share mark
        // appears.
        String pw = scope.projectOwner(projectWs.getOrDefault(id, ""), projectPc.get(id));
        sharedMark(head, -1, pw, projectShared.getOrDefault(id, new ArrayList<>()));

        // Folded: only the open chat stays listed; the rest are summarised on the head.
        List<JSONObject> shown = new ArrayList<>();
        if (!fold) shown.addAll(rows);
        else for (JSONObject c : rows) if (c.optString("id").equals(current)) shown.add(c);
        // The folded-away rows: all rows except the open chat, which stays listed.
        List<JSONObject> hidden = new ArrayList<>(rows);
        hidden.removeAll(shown);
        // One status goes on the head, in this order: the snooze mark; a summary of the hidden
        // chats when folded with no main chat or a main chat with nothing to signal; otherwise the
        // main chat's status. An unfolded group without a main chat gets none.
        if (snooze != null) snoozeMark(head, snooze);
        else if (fold && (main == null || quiet(main, me))) foldedMark(head, hidden);
        else if (main != null) status(head, main, me);

        if (keeps) {
            head.setContentDescription((name == null ? "Project" : name) + (at.isEmpty() ? "" : ", on " + at)
                    + (main != null ? ", main chat" : ", start its main chat"));
            head.setOnClickListener(v -> {
                // Opens the main chat when there is one; otherwise starts a new chat marked as
                // this project's main.
                if (main != null) open(mainId);
                else newChat(id, true);
            });
            head.setOnLongClickListener(v -> {
                projectMenu(id, name, main);
                return true;
            });
            // The project menu, also reachable without a long-press.
            TextView more = Ui.bold(a, "\u22ef", 18, Ui.G600);
            more.setGravity(Gravity.CENTER);
            more.setBackground(Ui.press(0, 0, 14));
            more.setOnClickListener(v -> projectMenu(id, name, main));
            more.setContentDescription("Project options");
            head.addView(more, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(32), Ui.dp(28)), 4, 0, 0, 0));
        } else {
            // Without a main-chat slot, the head only folds and unfolds, and even that only when
            // the group can expand.
            head.setContentDescription((name == null ? "Project" : name) + ", " + rows.size() + (fold ? " chats, folded" : " chats"));
            if (expanded) head.setOnClickListener(v -> twist.performClick());
        }
        list.addView(head, Ui.inset());
        // The last flag gives the final indented row a little bottom padding.
        for (int i = 0; i < shown.size(); i++)
            list.addView(chatRow(shown.get(i), me, true, i == shown.size() - 1), Ui.inset());
    }

    /** Whether a chat has nothing to signal: no typing, work, queue, failure, wait, limit or unread. */
    private boolean quiet(JSONObject c, String me) {
        return typing(c, me) == null && !working(c) && Hub.queued(c) == 0 && !c.optBoolean("failed")
                && !waiting(c) && !c.optBoolean("limited") && !c.optBoolean("unread");
    }

    /**
     * The strongest signal among the folded chats: working, then waiting, failed, unread, else
     * their count.
     */
    private void foldedMark(LinearLayout head, List<JSONObject> hidden) {
        boolean working = false;
        boolean waiting = false;
        boolean failed = false;
        boolean unread = false;
        for (JSONObject c : hidden) {
            working |= working(c);
            // Waiting here also covers rate-limited and queued chats, so all three show as the
            // amber dot.
            waiting |= waiting(c) || c.optBoolean("limited") || Hub.queued(c) > 0;
            failed |= c.optBoolean("failed");
            unread |= c.optBoolean("unread");
        }
        if (working)
            head.addView(Ui.icon(a, Ui.I_LOADER, 14, Ui.BLUE),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 8, 0, 0, 0));
        else if (waiting)
            head.addView(Ui.dot(a, Ui.AMBER, 8),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(8), Ui.dp(8)), 10, 0, 2, 0));
        else if (failed)
            head.addView(Ui.icon(a, Ui.I_CIRCLE_X, 14, Ui.RED),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 8, 0, 0, 0));
        else if (unread)
            head.addView(Ui.dot(a, Ui.BLUE, 7),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(7), Ui.dp(7)), 10, 0, 2, 0));
        else
            head.addView(Ui.text(a, String.valueOf(hidden.size()), 13, Ui.G600),
                    Ui.margins(Ui.wrap(), 8, 0, 0, 0));
    }

    /**
     * Opens the project menu. Its "gone" callback handles the project being removed while one of
     * its chats is open.
     */
    private void projectMenu(String id, String name, JSONObject main) {
        ProjectMenu.Gone gone = message -> {
            // If the open chat belonged to the removed project, leave the chat screen.
            String ours = null;
            JSONArray cs = state == null ? null : state.optJSONArray("chats");
            // Scans every chat in the last snapshot, not just the listed ones, for the open chat's
            // project.
            for (int i = 0; current != null && cs != null && i < cs.length(); i++) {
                JSONObject c = cs.optJSONObject(i);
                if (c != null && current.equals(c.optString("id")))
                    ours = c.isNull("project_id") ? null : c.optString("project_id");
            }
            Ui.toast(a, message);
            // The chat screen is finished only when it shows a chat of the removed project; any
            // other screen is refreshed.
            if (id.equals(ours) && a instanceof Chat) a.finish();
            else a.refresh();
        };
        // The menu's new-chat action starts an ordinary chat in the project, not a main one.
        ProjectMenu.show(a, a.hub, id, name, () -> newChat(id, false), a::refresh, gone);
    }

    /**
     * Name and place on one line. The name keeps its natural width, and the place takes the rest,
     * cut off with an ellipsis when too long.
     */
    private LinearLayout titleWithPlace(String name, String at, boolean remote, int tcol) {
        LinearLayout t = Ui.row(a);
        t.addView(Ui.subtitle(Ui.bold(a, name == null || name.isEmpty() ? "Project" : name, 15, tcol)),
                new LinearLayout.LayoutParams(-2, -2, 0));
        TextView glyph = Ui.icon(a, remote ? Ui.I_MONITOR : Ui.I_FOLDER, 11, Ui.G600);
        t.addView(glyph, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(13), Ui.dp(13)), 6, 0, 3, 0));
        TextView place = Ui.text(a, at, 11, Ui.G600);
        place.setSingleLine(true);
        place.setEllipsize(TextUtils.TruncateAt.END);
        t.addView(place, new LinearLayout.LayoutParams(0, -2, 1));
        return t;
    }

    /**
     * A share mark whose description, also toasted on tap, spells out where the item is shared.
     */
    private void sharedMark(LinearLayout on, int index, String own, List<String> shared) {
        String mark = scope.mark(own, shared);
        // An empty mark from the scope means sharing is not worth marking, so nothing is added.
        if (mark.isEmpty()) return;
        String line = WsFilter.line(wsNames, own, shared);
        if ("here".equals(mark)) line = "Shown here because it's shared. " + line;
        String said = line;
        TextView share = Ui.icon(a, Ui.I_LINK, 13, "here".equals(mark) ? Ui.BLUE : Ui.G600);
        share.setContentDescription(said);
        share.setOnClickListener(v -> Ui.toast(a, said));
        LinearLayout.LayoutParams lp = Ui.margins(
                new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 8, 0, 0, 0);
        // An index outside the row's children appends the mark. Every caller here passes -1, so
        // the mark always goes at the end.
        if (index < 0 || index > on.getChildCount()) on.addView(share, lp);
        else on.addView(share, index, lp);
    }

    /** The non-empty strings of a JSON array; empty when the array is null. */
    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            // Empty strings are skipped, so a blank entry never counts as a share target.
            String s = a.optString(i, "");
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * A single line for a settled project: its name, plus " · " and its place when Place gives a
     * hint, for example "Docs · studio". Tap opens the project; a long press opens its menu with
     * no main chat.
     */
    private View settledProjectRow(String id, String name) {
        String label = name == null || name.isEmpty() ? "Project" : name;
        String at = Place.hint(state, id);
        if (!at.isEmpty()) label += " · " + at;
        LinearLayout r = Ui.listRow(a, Ui.I_FOLDER, Ui.G700, label, Ui.G700);
        r.setBackground(Ui.press(0, 0, 12));
        r.setContentDescription(label + ", settled project");
        sharedMark(r, -1, scope.projectOwner(projectWs.getOrDefault(id, ""), projectPc.get(id)),
                projectShared.getOrDefault(id, new ArrayList<>()));
        r.setOnClickListener(v -> {
            Chats.openProject(a, a.hub, id);
            a.closeDrawer();
        });
        r.setOnLongClickListener(v -> {
            projectMenu(id, name, null);
            return true;
        });
        return r;
    }

    /** The state of a project's main chat, shown on the project's row. */
    private void status(LinearLayout head, JSONObject main, String me) {
        // Only whether someone is typing matters here; the head shows a short "typing…", not the
        // name.
        String typing = typing(main, me) != null ? "typing…" : null;
        int pending = Hub.queued(main);
        if (typing != null) {
            head.addView(Ui.text(a, typing, 12, Ui.BLUE), Ui.margins(Ui.wrap(), 8, 0, 0, 0));
        } else if (working(main)) {
            head.addView(Ui.icon(a, Ui.I_LOADER, 14, Ui.BLUE),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 8, 0, 0, 0));
        } else if (pending > 0) {
            head.addView(Ui.dot(a, Ui.AMBER, 8),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(8), Ui.dp(8)), 10, 0, 2, 0));
        } else if (main.optBoolean("failed")) {
            head.addView(Ui.icon(a, Ui.I_CIRCLE_X, 14, Ui.RED),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 8, 0, 0, 0));
        } else if (waiting(main)) {
            // Waiting on a person: an amber dot plus the wait's label.
            head.addView(Ui.dot(a, Ui.AMBER, 7),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(7), Ui.dp(7)), 8, 0, 0, 0));
            // waiting() has already confirmed that "wait" is an object, so the lookup returns it.
            // The short label is shown and the longer text goes to the description.
            TextView w = Ui.text(a, main.optJSONObject("wait").optString("label", "Waiting"), 12, Ui.AMBER);
            w.setContentDescription(main.optJSONObject("wait").optString("text", "Waiting"));
            head.addView(w, Ui.margins(Ui.wrap(), 5, 0, 0, 0));
        } else if (main.optBoolean("unread")) {
            head.addView(Ui.dot(a, Ui.BLUE, 6),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(6), Ui.dp(6)), 10, 0, 4, 0));
        }
    }

    /**
     * A navigation row with an optional grey subtitle capped at 170dp wide.
     */
    private View nav(String glyph, String label, String sub, int color, View.OnClickListener tap) {
        LinearLayout r = Ui.listRow(a, glyph, color, label, color);
        r.setMinimumHeight(Ui.dp(44));
        r.setBackground(Ui.press(0, 0, 12));
        if (sub != null) {
            TextView s = Ui.subtitle(Ui.text(a, sub, 13, Ui.G600));
            s.setMaxWidth(Ui.dp(170));
            r.addView(s, Ui.margins(Ui.wrap(), 10, 0, 0, 0));
        }
        r.setOnClickListener(tap);
        return r;
    }

    /** "X is typing…" for the first other device typing in the chat, or null. */
    static String typing(JSONObject c, String me) {
        JSONArray t = c.optJSONArray("typing");
        if (t == null) return null;
        for (int i = 0; i < t.length(); i++) {
            JSONObject e = t.optJSONObject(i);
            // Entries from this device, matched by device id, are skipped, so no one sees their
            // own typing.
            if (e == null || me.equals(e.optString("device"))) continue;
            String who = e.optString("label", "");
            if (who.isEmpty()) who = "pc".equals(e.optString("kind")) ? "A PC" : "A phone";
            return who + " is typing…";
        }
        return null;
    }

    /**
     * Every other typing device's label, comma-joined, or null when none. For example, "Desk" plus
     * an unlabelled phone gives "Desk, A phone".
     */
    static String typingWho(JSONObject c, String me) {
        JSONArray t = c.optJSONArray("typing");
        StringBuilder who = new StringBuilder();
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONObject e = t.optJSONObject(i);
            if (e == null || me.equals(e.optString("device"))) continue;
            String label = e.optString("label", "");
            if (label.isEmpty()) label = "pc".equals(e.optString("kind")) ? "A PC" : "A phone";
            if (who.length() > 0) who.append(", ");
            who.append(label);
        }
        return who.length() == 0 ? null : who.toString();
    }

    /**
     * The plain row used for threads and settled chats: not indented and not marked as last.
     */
    private View chatRow(JSONObject c, String me) {
        return chatRow(c, me, false, false);
    }

    /**
     * Whether the agent is working: "running" when the chat carries a wait, else "working",
     * falling back to "running".
     */
    static boolean working(JSONObject c) {
        // For example, a chat with a wait, "running" false and "working" true counts as not
        // working, because with a wait only "running" is read.
        if (c.has("wait")) return c.optBoolean("running");
        return c.optBoolean("working", c.optBoolean("running"));
    }

    /** Whether the chat is paused on a person, as the PC reported. */
    static boolean waiting(JSONObject c) {
        return !working(c) && c.optJSONObject("wait") != null;
    }

    /**
     * Relative time from a millisecond timestamp. 90 seconds ago gives "1m ago" and 7,200 seconds
     * gives "2h ago". Times in the future clamp to 0 and give "now".
     */
    static String ago(long ms) {
        long s = Math.max(0L, (System.currentTimeMillis() - ms) / 1000L);
        if (s < 60L) return "now";
        if (s < 3600L) return s / 60L + "m ago";
        if (s < 86400L) return s / 3600L + "h ago";
        return s / 86400L + "d ago";
    }

    /**
     * Builds one chat row: a lead mark, the title, then worktree, pull request, share and owner
     * marks and a status on the right, with an optional branch line. Indented rows are wrapped
     * with the rail used under a project head.
     */
    private View chatRow(JSONObject c, String me, boolean indented, boolean last) {
        String id = c.optString("id");
        String title = c.optString("title");
        boolean settled = c.optBoolean("settled");
        boolean selected = id.equals(current);
        // The key must be present and non-null; a null value means not snoozed.
        boolean snoozed = c.has("snoozed_until_ms") && !c.isNull("snoozed_until_ms");
        JSONObject wt = c.optJSONObject("worktree");
        String branch = c.optString("branch", "");
        // A branch given on the chat wins; otherwise the worktree's name serves as the branch.
        if (branch.isEmpty() && wt != null) branch = wt.optString("name", "");
        boolean gone = wt != null && wt.optBoolean("gone");

        // A row with a branch gets a second line for it.
        LinearLayout r = Ui.row(a);
        // Without a branch, the row itself is the clickable body. With one, a column wraps the row
        // and the branch line so both share the padding and background.
        LinearLayout body = r;
        if (!branch.isEmpty()) {
            body = Ui.col(a);
        }
        body.setMinimumHeight(Ui.dp(44));
        body.setPadding(Ui.dp(indented ? 6 : 12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        body.setBackground(selected ? Ui.press(Ui.G100, 0, 12) : Ui.press(0, 0, 12));

        // A lead mark for states that need attention; otherwise a spacer or the chat glyph.
        View lead = leadMark(c, me);
        // The branch line's indent equals the width in front of the title: 16dp lead or spacer
        // plus 10dp gives 26dp, and the 20dp chat glyph plus 10dp gives 30dp.
        int mg = lead == null && !indented ? 30 : 26;
        if (lead != null) r.addView(lead, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(16), Ui.dp(16)), 0, 0, 10, 0));
        else if (indented) {
            View pad = new View(a);
            r.addView(pad, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(16), Ui.dp(16)), 0, 0, 10, 0));
        } else {
            r.addView(Ui.icon(a, Ui.I_CHAT, 18, snoozed ? Ui.G500 : Ui.G700),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)), 0, 0, 10, 0));
        }

        // Snoozed takes precedence over settled for the title colour.
        int tcol = snoozed ? Ui.G600 : settled ? Ui.G700 : Ui.FG;
        TextView ttl = Ui.subtitle(Ui.text(a, title.isEmpty() ? "New chat" : title, 15, tcol));
        // The title is bold-ish when the chat is open or unread.
        if (selected || c.optBoolean("unread")) ttl.setTypeface(Ui.semi);
        r.addView(ttl, new LinearLayout.LayoutParams(0, -2, 1));

        // Worktree mark, only when no branch line carries it.
        if (wt != null && branch.isEmpty()) {
            TextView wtMark = Ui.icon(a, Ui.I_FOLDER_GIT, 14, gone ? Ui.RED : Ui.G700);
            wtMark.setContentDescription("Worktree " + wt.optString("name"));
            r.addView(wtMark, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 8, 0, 0, 0));
        }
        // The pull request, read only for worktree chats.
        JSONObject pr = wt == null ? null : c.optJSONObject("pr");
        if (pr != null) {
            TextView prMark = Ui.icon(a, WorkBar.prGlyph(pr), 14, WorkBar.prColor(pr));
            prMark.setContentDescription(pr.optString("label"));
            r.addView(prMark, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 8, 0, 0, 0));
        }
        List<String> shared = strings(c.optJSONArray("shared"));
        String pid = c.isNull("project_id") ? "" : c.optString("project_id");
        // Marked unless its sharing adds nothing beyond its project's.
        List<String> beyond = new ArrayList<>(shared);
        // For example, a project shared with [A] and a chat shared with [A, B] leave [B], so the
        // chat gets a mark.
        beyond.removeAll(projectShared.getOrDefault(pid, new ArrayList<>()));
        // Chats with no project or settled chats always go to sharedMark, which may still add
        // nothing.
        if (pid.isEmpty() || settled || !beyond.isEmpty())
            sharedMark(r, -1, scope.owner(c.optString("home"), c.optString("workspace", "")), shared);
        JSONObject owner = c.optJSONObject("owner");
        if (owner != null) ownerMark(r, owner);
        rightStatus(r, c, me, snoozed);
        // The body differs from the row only when there is a branch; then the row and the branch
        // line go into the column.
        if (body != r) {
            body.addView(r, Ui.fill());
            TextView br = Ui.subtitle(Ui.text(a, branchLine(branch), 12, gone ? Ui.RED : Ui.G600));
            br.setContentDescription("Branch " + branch);
            // Indented to line up with the title.
            body.addView(br, Ui.margins(Ui.fill(), mg, 1, 0, 0));
        }
        body.setOnClickListener(v -> open(id));
        body.setOnLongClickListener(v -> {
            // Both menu callbacks refresh the host activity.
            Chats.menu(a, a.hub, c, a::refresh, a::refresh);
            return true;
        });
        // Unindented rows need no rail and are returned as they are.
        if (!indented) return body;
        // Indented rows hang off a thin vertical rail.
        FrameLayout wrap = new FrameLayout(a);
        View line = new View(a);
        line.setBackgroundColor(Ui.dark ? Ui.G300 : Ui.G200);
        // A line at least 1px wide, 10dp from the left and as tall as the row, joins the indented
        // rows into one rail.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, Ui.dp(1)), ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = Ui.dp(10);
        wrap.addView(line, lp);
        if (last) wrap.setPadding(0, 0, 0, Ui.dp(2));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, -2);
        // The body starts 26dp in, to the right of the rail.
        blp.leftMargin = Ui.dp(26);
        wrap.addView(body, blp);
        return wrap;
    }

    /**
     * The branch glyph in the icon font, a space, then the branch name in the monospace font.
     */
    private static CharSequence branchLine(String branch) {
        SpannableStringBuilder s = new SpannableStringBuilder(Ui.I_BRANCH);
        s.setSpan(new Ui.Font(Ui.icons, 0), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.append(" ");
        int n = s.length();
        s.append(branch);
        s.setSpan(new Ui.Font(Ui.mono, 0), n, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The chat's "syncing" value, or "" when absent or null. */
    static String syncing(JSONObject c) {
        return c != null && !c.isNull("syncing") ? c.optString("syncing", "") : "";
    }

    /**
     * The lead mark for a chat that needs attention, in this order: working, syncing, failed, then
     * waiting, limited or queued as an amber dot, then unread. Null means no mark.
     */
    private View leadMark(JSONObject c, String me) {
        if (working(c)) return Ui.icon(a, Ui.I_LOADER, 14, Ui.BLUE);
        if (!syncing(c).isEmpty()) return Ui.icon(a, Ui.I_LOADER, 14, Ui.G600);
        if (c.optBoolean("failed")) return Ui.icon(a, Ui.I_CIRCLE_X, 14, Ui.RED);
        if (waiting(c) || c.optBoolean("limited") || Hub.queued(c) > 0) return centred(Ui.dot(a, Ui.AMBER, 7));
        if (c.optBoolean("unread")) return centred(Ui.dot(a, Ui.BLUE, 7));
        return null;
    }

    /**
     * Centres a dot inside the lead slot. It expects v to carry layout params already and reuses
     * their width and height.
     */
    private View centred(View v) {
        FrameLayout f = new FrameLayout(a);
        f.addView(v, new FrameLayout.LayoutParams(v.getLayoutParams().width, v.getLayoutParams().height, Gravity.CENTER));
        return f;
    }

    // The owner's mark, replaced by their photo when one loads.
    private void ownerMark(LinearLayout r, JSONObject c) {
        TextView badge = Ui.bold(a, c.optString("mark"), 8.5f, Ui.FG);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setBackground(Ui.round(Ui.dark ? Ui.G400 : Ui.G300, 0, 10));
        // The description names the owner; the badge text comes from the owner's "mark".
        badge.setContentDescription(c.optString("name") + "'s chat");
        r.addView(
                badge,
                Ui.margins(new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)), 8, 0, 0, 0));
        Avatars.into(badge, badge, c.optString("photo"));
    }

    /**
     * The right-hand status, in this order: typing, working, syncing, limited, failed, waiting,
     * queued. Note that this order puts limited before failed, while leadMark puts failed first.
     */
    private void rightStatus(LinearLayout r, JSONObject c, String me, boolean snoozed) {
        String typing = typing(c, me);
        String text = null;
        int color = Ui.G600;
        if (typing != null) {
            text = "typing…";
            color = Ui.BLUE;
        } else if (working(c)) {
            text = "Working";
            color = Ui.BLUE;
        } else if (!syncing(c).isEmpty()) {
            text = "Syncing";
        } else if (c.optBoolean("limited")) {
            text = "Limited";
            color = Ui.AMBER;
        } else if (c.optBoolean("failed")) {
            text = "Failed";
            color = Ui.RED;
        } else if (waiting(c)) {
            text = c.optJSONObject("wait").optString("label", "Waiting");
            color = Ui.AMBER;
        } else if (Hub.queued(c) > 0) {
            text = "Queued";
            color = Ui.AMBER;
        }
        // A snoozed chat with no other status shows when its snooze ends instead of its age.
        if (text == null && snoozed) {
            snoozeMark(r, c.optString("snoozed_label"));
            return;
        }
        if (text == null) {
            // Otherwise, how long ago the chat was updated.
            text = c.has("updated_ms") ? ago(c.optLong("updated_ms")) : "";
        }
        if (text.isEmpty()) {
            return;
        }
        TextView tx = Ui.text(a, text, 13, color);
        // A waiting chat's description carries the wait's full text rather than its short label.
        if (waiting(c)) tx.setContentDescription(c.optJSONObject("wait").optString("text", "Waiting"));
        r.addView(tx, Ui.margins(Ui.wrap(), 10, 0, 0, 0));
    }

    /** A snooze glyph, followed by when it ends if known. */
    private void snoozeMark(LinearLayout r, String until) {
        TextView clock = Ui.icon(a, Ui.I_CLOCK, 13, Ui.G600);
        clock.setContentDescription(until.isEmpty() ? "Snoozed" : "Snoozed until " + until);
        r.addView(clock, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(16), Ui.dp(16)), 8, 0, 0, 0));
        if (!until.isEmpty())
            r.addView(Ui.text(a, until, 12, Ui.G600), Ui.margins(Ui.wrap(), 4, 0, 0, 0));
    }

    /**
     * The workspace pick is saved under one key for the whole app, unlike the project filter,
     * which is saved per hub.
     */
    private String wsChoice() {
        return Ui.prefs(a).getString("ws-filter", "");
    }

    /**
     * Hidden when no workspaces are known. It is tinted while a pick is active, and its
     * description lists the picked names or "all".
     */
    private void drawWsBtn(Map<String, String> names, List<String> choice) {
        wsBtn.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        // Tinted while a workspace filter is active.
        wsBtn.setTextColor(choice.isEmpty() ? Ui.FG : Ui.BLUE);
        wsBtn.setBackground(Ui.press(choice.isEmpty() ? 0 : Ui.G100, 0, 22));
        List<String> picked = new ArrayList<>();
        for (String id : choice) picked.add(names.get(id));
        wsBtn.setContentDescription("Workspace: " + (picked.isEmpty() ? "all" : String.join(", ", picked)));
    }

    /**
     * Opens a sheet listing the workspaces; the card is redrawn in place after each tap.
     */
    private void pickWorkspaces() {
        Sheet sheet = new Sheet(a, "Workspace");
        drawWorkspaces(sheet.card());
        sheet.show();
    }

    private void drawWorkspaces(LinearLayout card) {
        // "All" clears the pick; each workspace row toggles itself in it.
        card.removeAllViews();
        // Reread on each redraw so the checkmarks follow the pick just saved.
        Map<String, String> names = Account.workspaces(a);
        List<String> picked = WsFilter.picked(wsChoice(), names.keySet());
        String hub = state == null ? "" : state.optString("hub_name");
        Map<String, String> pcWs = Account.pcWorkspaces(a);
        // The workspace of this hub's PC, which gets a "<hub>'s Workspace" subtitle when the hub
        // name is known.
        String own = pcWs.get(state == null ? "" : state.optString("hub_id"));
        card.addView(wsRow(card, "All", hub.isEmpty() ? "" : "Every chat on " + hub,
                picked.isEmpty(), ""), Ui.fill());
        for (Map.Entry<String, String> w : names.entrySet()) {
            String wid = w.getKey();
            card.addView(Ui.gap(a));
            // The pick each row would save is computed from the choice at draw time, which is why
            // the card is redrawn after every tap.
            card.addView(wsRow(card, w.getValue(),
                    wid.equals(own) && !hub.isEmpty() ? hub + "'s Workspace" : "",
                    picked.contains(wid), WsFilter.toggled(wsChoice(), wid, names.keySet())), Ui.fill());
        }
    }

    /**
     * One sheet row. Tapping saves its precomputed pick, redraws the list when there is a snapshot
     * and redraws the sheet; scope here is only the row's subtitle.
     */
    private View wsRow(LinearLayout card, String name, String scope, boolean on, String saved) {
        LinearLayout r = Ui.cardRow(a, null, name, scope, Ui.FG, v -> {
            Ui.prefs(a).edit().putString("ws-filter", saved).apply();
            if (state != null) render(state);
            drawWorkspaces(card);
        });
        if (on) r.addView(Ui.icon(a, Ui.I_CHECK, 20, Ui.FG),
                new LinearLayout.LayoutParams(Ui.dp(24), Ui.dp(24)));
        return r;
    }

    /**
     * Offers "All projects", each project inside the workspace scope with its place hint, and "Add
     * project…", with the current filter passed as the selected key.
     */
    private void pickProject(Map<String, String> names) {
        List<Sheet.Option> options = new ArrayList<>();
        options.add(new Sheet.Option("", "All projects", "", true));
        for (Map.Entry<String, String> p : names.entrySet()) {
            // Projects outside the workspace scope cannot be picked, matching the groups render
            // draws.
            if (!scope.showsProject(p.getKey(), projectWs.getOrDefault(p.getKey(), ""), projectPc.get(p.getKey()), projectShared.get(p.getKey()))) continue;
            options.add(new Sheet.Option(p.getKey(), p.getValue(), Place.hint(state, p.getKey()), true));
        }
        options.add(new Sheet.Option(ADD, "Add project…", "a new folder, a folder on the PC, or a clone", true));
        // Picking "Add project…" opens the add flow instead of filtering.
        Sheet.pick(a, "Projects", null, options, filter, sel -> {
            if (ADD.equals(sel)) {
                addProject();
                return;
            }
            filter = sel;
            // The pick is saved per hub and applied right away, so it also survives a new Sidebar.
            Ui.prefs(a).edit().putString("filter-" + a.hub.id, sel).apply();
            if (state != null) render(state);
        });
    }
}
