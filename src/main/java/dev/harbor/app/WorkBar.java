/*
 * Builds and drives a bar of three chips (workspace, pull request and branch) for either a new
 * thread on a project or an existing thread. load() asks the hub for the workspace state on
 * Ui.pool and posts the answer to the main thread. There show() picks one of several layouts from
 * the git flag, the thread's marker and its pull request. Taps open sheets to pick a workspace
 * mode, pick or create a branch, or rename a branch or worktree folder. Each change runs through
 * act(), which calls the hub in the background and reloads after success or failure. A generation
 * counter discards stale loads, and callers set project, base, worktree and chat before load().
 */
package dev.harbor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workspace and branch bar above the composer. For a new thread it
 * chooses the current checkout or a new worktree; for a thread it shows where
 * it works and offers to move it into a worktree, rename or switch branches.
 * Hidden outside a git checkout.
 */
final class WorkBar {
    private final Activity activity;
    private final Hub hub;
    final LinearLayout view;
    /**
     * Each chip holds its children in a fixed order (icon at 0, label at 1, chevron at 2), and
     * chevron(), label(), tint() and showPr() reach them by that position.
     */
    private final LinearLayout workspaceChip, branchChip, prChip;

    /**
     * The last workspace answer from load(), or null before one arrives or when the fetch failed;
     * tap handlers read it and marker() redraws from it.
     */
    private JSONObject info;
    private JSONObject marker; // the thread's own worktree
    private JSONObject pr; // the branch's pull request, if any
    /**
     * The host name for the worktree toast; empty makes the toast fall back to a generic phrase.
     */
    private String home = "";
    private boolean loaded; // a load finished, so marker() may redraw
    /**
     * Bumped by every load(); a response whose captured number no longer matches is dropped, so
     * only the newest load draws.
     */
    private int gen;

    /**
     * Used only for a new thread: which project, whether a worktree was asked for, and its base,
     * where empty means the project's own base.
     */
    String project = "", base = "";
    boolean worktree;
    // The thread this bar is for; null for a new thread on the project.
    String chat;

    WorkBar(Activity activity, Hub hub) {
        this.activity = activity;
        this.hub = hub;
        view = Ui.row(activity);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(Ui.dp(6), 0, Ui.dp(6), Ui.dp(1));
        view.setBackground(tray());

        // The workspace chip on the left, the pull request and the branch at the end.
        workspaceChip = chip(Ui.I_FOLDER);
        branchChip = chip(Ui.I_BRANCH);
        prChip = chip(Ui.I_PR_OPEN);
        // The same listener is set again in show(), because one layout replaces it with a toast.
        workspaceChip.setOnClickListener(c -> tapWorkspace());
        branchChip.setOnClickListener(c -> tapBranch());
        prChip.setOnClickListener(c -> openPr());
        // A long press shows the pull request's label and title, which the chip itself may cut
        // short.
        prChip.setOnLongClickListener(c -> {
            if (pr != null) Ui.toast(activity,
                    pr.optString("label") + "\n" + pr.optString("title"));
            return true;
        });
        // Stays hidden until showPr() finds a pull request.
        prChip.setVisibility(View.GONE);

        // The workspace chip sits in a weighted row that fills the space before the others.
        LinearLayout left = Ui.row(activity);
        left.setGravity(Gravity.CENTER_VERTICAL);
        left.addView(workspaceChip, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(34)));
        // Zero width with weight 1 lets the left row take all spare width, pushing the other two
        // chips to the end.
        view.addView(left, new LinearLayout.LayoutParams(0, Ui.dp(34), 1));
        view.addView(prChip, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(34)));
        view.addView(branchChip, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(34)));
        // The whole bar starts hidden; show() or pending() reveals it.
        view.setVisibility(View.GONE);
    }

    private static Drawable tray() {
        // Square on top with its top edge pushed out of view, rounded below.
        GradientDrawable g = new GradientDrawable();
        g.setColor(Ui.BG2);
        g.setStroke(Math.max(1, Ui.dp(1)), Ui.LINE);
        float r = Ui.dp(14);
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so the
        // four zeros keep the top corners square.
        g.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        LayerDrawable trim = new LayerDrawable(new Drawable[]{g});
        // The negative top inset equals the stroke width, at least one pixel, so the top line of
        // the border is drawn outside the bar's bounds.
        trim.setLayerInset(0, 0, -Math.max(1, Ui.dp(1)), 0, 0);
        return trim;
    }

    /**
     * Builds one chip as icon, label and a hidden chevron, in the child order the helpers below
     * rely on.
     */
    private LinearLayout chip(String icon) {
        LinearLayout chip = Ui.row(activity);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(Ui.dp(8), 0, Ui.dp(8), 0);
        chip.setBackground(Ui.press(Color.TRANSPARENT, Color.TRANSPARENT, 10));
        chip.addView(Ui.icon(activity, icon, 14, Ui.G700), new LinearLayout.LayoutParams(
                Ui.dp(16), Ui.dp(16)));
        TextView label = Ui.text(activity, "", 12.5f, Ui.G700);
        label.setSingleLine(true);
        // Ellipsizing in the middle keeps both the start and the end of a long branch name
        // visible.
        label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Wide enough to show what a branch is called, so it stays guessable.
        label.setMaxWidth(Ui.dp(150));
        chip.addView(label, Ui.margins(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 6, 0, 0, 0));
        // A chevron shows when tapping the chip changes something.
        TextView more = Ui.icon(activity, Ui.I_DOWN, 12, Ui.G600);
        more.setVisibility(View.GONE);
        chip.addView(more, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(14), Ui.dp(14)),
                3, 0, 0, 0));
        return chip;
    }

    /**
     * Shows or hides the chevron, child 2 of the chip.
     */
    private static void chevron(LinearLayout chip, boolean on) {
        chip.getChildAt(2).setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * A null icon keeps the chip's current glyph and changes only its text.
     */
    private static void label(LinearLayout chip, String icon, String text) {
        if (icon != null) ((TextView) chip.getChildAt(0)).setText(icon);
        ((TextView) chip.getChildAt(1)).setText(text);
    }

    /**
     * Null becomes an empty string, and any exception yields an empty string too; for example
     * "feat/x y" encodes to "feat%2Fx+y".
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The query part naming what this bar is about; a chat wins over the project, so chat "42"
     * gives "chat=42".
     */
    private String target() {
        return chat != null ? "chat=" + enc(chat) : "project=" + enc(project);
    }

    // The chat or project id, sent as a number.
    private JSONObject target(JSONObject body) throws JSONException {
        if (chat != null) body.put("chat", Hub.num(chat));
        else body.put("project", project.isEmpty() ? JSONObject.NULL : Hub.num(project));
        return body;
    }

    /**
     * Fetches the workspace for the thread or the new-thread settings, then draws it through
     * show() on the main thread.
     */
    void load() {
        // Bumped before the early return below, so even a load that fetches nothing invalidates
        // any response still in flight.
        final int g = ++gen;
        // Keeps marker() from redrawing with the previous info while this load is outstanding.
        loaded = false;
        // A new thread on project "7" with a worktree based on "main" asks for
        // "/v1/workspace?project=7&worktree=1&base=main"; a thread asks only
        // "/v1/workspace?chat=42".
        final String what = "/v1/workspace?" + target()
                + (chat != null ? "" : "&worktree=" + (worktree ? 1 : 0) + "&base=" + enc(base));
        // With neither a thread nor a project there is nothing to ask about, so the bar hides;
        // info keeps its last value.
        if (chat == null && project.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        Ui.pool.execute(() -> {
            JSONObject ws = null;
            // Any failure leaves ws null, which show() treats as not being a git checkout.
            try {
                ws = hub.get(what);
            } catch (Exception ignored) {
            }
            final JSONObject got = ws;
            Ui.main.post(() -> {
                // A newer load has started since this one, so its answer is thrown away.
                if (g != gen) return;
                loaded = true;
                show(got);
            });
        });
    }

    /**
     * Chooses the first matching layout in order: gone worktree, worktree outside a checkout, pull
     * request only, hidden, then the full git view; earlier cases return before later ones.
     */
    private void show(JSONObject ws) {
        info = ws;
        final boolean git = ws != null && ws.optBoolean("git");
        // Resets visibility, listener, tint and chevrons, since an earlier call may have left
        // another layout's changes behind.
        workspaceChip.setVisibility(View.VISIBLE);
        branchChip.setVisibility(View.VISIBLE);
        showPr();
        workspaceChip.setOnClickListener(c -> tapWorkspace());
        tint(workspaceChip, Ui.G700);
        chevron(workspaceChip, false);
        chevron(branchChip, false);
        // A worktree thread whose folder is gone says so instead of showing
        // a worktree it no longer has.
        if (git && chat != null && marker != null && marker.optBoolean("gone")) {
            view.setVisibility(View.VISIBLE);
            label(workspaceChip, Ui.I_FOLDER_GIT, "Worktree gone");
            tint(workspaceChip, Ui.RED);
            branchChip.setVisibility(View.GONE);
            return;
        }
        // Not a git checkout here, but the thread has its own worktree:
        // name it, and say where it runs on a tap.
        if (!git && chat != null && marker != null) {
            view.setVisibility(View.VISIBLE);
            label(workspaceChip, Ui.I_FOLDER_GIT, "Worktree · " + marker.optString("name"));
            branchChip.setVisibility(View.GONE);
            final String where = home.isEmpty() ? "the PC it runs on" : home;
            workspaceChip.setOnClickListener(c -> Ui.toast(activity,
                    "Runs in its own worktree on " + where + ", " + marker.optString("name")));
            return;
        }
        // No checkout here, but a pull request: show only its chip.
        if (!git && chat != null && pr != null) {
            view.setVisibility(View.VISIBLE);
            workspaceChip.setVisibility(View.GONE);
            branchChip.setVisibility(View.GONE);
            return;
        }
        // Nothing to show outside a git checkout.
        if (!git) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // From here ws is non-null, because git is true only for a non-null answer.
        String mode = ws.optString("mode");
        // This local shadows the field: it reflects the mode the hub reports, not the one
        // requested.
        boolean worktree = "worktree".equals(mode);
        // A null name counts as empty; with no name, mode "worktree" reads "New worktree" and any
        // other mode reads "Current checkout".
        String name = ws.isNull("name") ? "" : ws.optString("name");

        label(workspaceChip, worktree ? Ui.I_FOLDER_GIT : Ui.I_FOLDER,
                !name.isEmpty() ? "Worktree · " + name : (worktree ? "New worktree" : "Current checkout"));
        String branch = ws.optString("branch");
        // A worktree still to be created has no branch yet, so the chip shows its base, for
        // example "from main".
        if (chat == null && worktree) branch = "from " + ws.optString("base");
        // A pending move or creation shows in the chip until it finishes.
        String hint = ws.isNull("pending") ? "" : ws.optString("pending");
        if (!hint.isEmpty()) {
            label(workspaceChip, Ui.I_LOADER, hint);
            // Poll until it is done.
            Ui.main.postDelayed(this::load, 1500);
        }
        // An empty branch shows an ellipsis placeholder instead of a blank chip.
        label(branchChip, Ui.I_BRANCH, branch.isEmpty() ? "…" : branch);
        // The workspace chevron hides while something is pending; the branch chevron always shows
        // in this layout.
        chevron(workspaceChip, hint.isEmpty());
        chevron(branchChip, true);
    }

    /**
     * Colours the icon and label of a chip, leaving the chevron as it is.
     */
    private static void tint(LinearLayout chip, int color) {
        ((TextView) chip.getChildAt(0)).setTextColor(color);
        ((TextView) chip.getChildAt(1)).setTextColor(color);
    }

    // The thread's worktree, pull request and host; redraws once a load finished.
    void marker(JSONObject m, JSONObject p, String node) {
        marker = m;
        pr = p;
        home = node;
        // Before the first load finishes, the values are only stored, and the show() of that load
        // picks them up.
        if (loaded) show(info);
    }

    // Glyph for the pull request's state.
    static String prGlyph(JSONObject p) {
        // Any other state, including a missing one, falls through to the open glyph; p must not be
        // null.
        switch (p.optString("state")) {
            case "merged": return Ui.I_MERGE;
            case "closed": return Ui.I_PR_CLOSED;
            case "draft": return Ui.I_PR_DRAFT;
            default: return Ui.I_PR_OPEN;
        }
    }

    /**
     * Colour for the same states as prGlyph, with merged taken from GhList.purple().
     */
    static int prColor(JSONObject p) {
        switch (p.optString("state")) {
            case "merged": return GhList.purple();
            case "closed": return Ui.RED;
            case "draft": return Ui.G600;
            default: return Ui.GREEN;
        }
    }

    /**
     * Hides the chip when there is no pull request; otherwise sets its glyph and label and colours
     * only the icon by state.
     */
    private void showPr() {
        if (pr == null) {
            prChip.setVisibility(View.GONE);
            return;
        }
        label(prChip, prGlyph(pr), pr.optString("label"));
        ((TextView) prChip.getChildAt(0)).setTextColor(prColor(pr));
        prChip.setVisibility(View.VISIBLE);
    }

    private void openPr() {
        // No pull request or an empty url makes a tap do nothing.
        String url = pr == null ? "" : pr.optString("url");
        if (url.isEmpty()) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Ui.copy(activity, url);
        }
    }

    // Runs the job off the main thread; on failure it toasts why and reloads.
    private void act(Ui.Job<JSONObject> job, Ui.Done<JSONObject> done) {
        Ui.pool.execute(() -> {
            try {
                JSONObject out = job.run();
                // Results that arrive after the activity began finishing are dropped, so no UI is
                // touched on a closing screen.
                Ui.main.post(() -> { if (!activity.isFinishing()) done.ok(out); });
            } catch (Exception e) {
                Ui.main.post(() -> {
                    if (activity.isFinishing()) return;
                    Ui.toast(activity, Hub.why(e));
                    // The reload replaces the loader label that pending() put on a chip before the
                    // call.
                    load();
                });
            }
        });
    }

    // Shows work in progress on the branch or the workspace chip.
    void pending(boolean branch, String text) {
        // Shown again in case the bar was hidden when the work started.
        view.setVisibility(View.VISIBLE);
        label(branch ? branchChip : workspaceChip, Ui.I_LOADER, text);
    }

    private void tapWorkspace() {
        // When the answer lacks can_rename_folder, can_rename decides, so {"can_rename":true}
        // alone leads to the folder rename.
        if (info != null && info.optBoolean("can_rename_folder", info.optBoolean("can_rename"))) {
            renameFolder(info.optString("name"));
        } else {
            pickWorkspace();
        }
    }

    /**
     * Offers a different sheet for a new thread, a thread already in a worktree, and a thread on
     * the checkout; nothing happens before info loads.
     */
    private void pickWorkspace() {
        if (info == null) return;
        String mode = info.optString("mode");
        boolean worktree = "worktree".equals(mode);
        List<Sheet.Option> modes = new ArrayList<>();
        // For a new thread the choice only changes the requested mode, and the reload shows what
        // the hub would do with it.
        if (chat == null) {
            modes.add(new Sheet.Option("checkout", "Current checkout",
                    "Runs in the project's own folder", true));
            modes.add(new Sheet.Option("worktree", "New worktree",
                    "Its own folder and branch, so parallel agents don't collide", true));
            Sheet.pick(activity, "Workspace", null, modes,
                    this.worktree ? "worktree" : "checkout", choice -> {
                        this.worktree = "worktree".equals(choice);
                        if (!this.worktree) this.base = ""; // back to the project's own base
                        load();
                    });
            return;
        }
        // A thread already in its own worktree: just say where it is.
        if (worktree) {
            String into = info.isNull("folder_to") ? "" : info.optString("folder_to");
            modes.add(new Sheet.Option("wt", info.optString("name"),
                    info.optString("path") + (into.isEmpty() ? ""
                    : "\nBecomes " + into + " once nothing works in it."), true));
            Sheet.pick(activity, "Workspace",
                    "This thread works in its own worktree. It's removed with the thread, "
                            + "unless it has uncommitted changes.", modes, "wt", choice -> {});
            return;
        }
        // A thread on the checkout can be moved into its own worktree,
        // carrying the checkout's branch there.
        boolean canMove = info.optBoolean("can_move");
        String moveWhy = info.isNull("move_why") ? "" : info.optString("move_why");
        modes.add(new Sheet.Option("checkout", "Current checkout", info.optString("path"), true));
        modes.add(new Sheet.Option("move", "Move to a new worktree",
                canMove ? "From the checkout's branch; the thread goes on there"
                        : "Can't now: " + moveWhy, canMove));
        Sheet.pick(activity, "Workspace", null, modes, "checkout", choice -> {
            // Choosing "Current checkout" keeps things as they are.
            if (!"move".equals(choice)) return;
            pending(false, "Creating worktree…");
            // Asks the hub, with an empty body, to move this thread into its own worktree.
            act(() -> hub.call("POST", "/v1/chats/" + chat + "/worktree", new JSONObject()),
                    out -> {
                        Ui.toast(activity, "Moved to " + out.optString("name"));
                        load();
                    });
        });
    }

    private void tapBranch() {
        // With no info the branch is empty, which routes to pickBranch(), and that returns at
        // once.
        String branch = info == null ? "" : info.optString("branch");
        // Rename the branch where the hub allows it, else pick another one.
        if (info != null && info.optBoolean("can_rename") && !branch.isEmpty()) {
            rename(branch);
        } else {
            pickBranch();
        }
    }

    private void pickBranch() {
        if (info == null) return;
        // True only when a new thread asks for a worktree; then a pick sets the base instead of
        // switching anything.
        final boolean creating = chat == null && "worktree".equals(info.optString("mode"));
        Sheet sheet = new Sheet(activity, creating ? "Start the worktree from" : "Branch");

        // The hub's note on switching: a branch lock, a warning, or where the
        // checkout is. Fetched again for each search.
        TextView note = Ui.text(activity, "", 14, Ui.AMBER);
        note.setPadding(Ui.dp(6), 0, Ui.dp(6), Ui.dp(10));
        note.setVisibility(View.GONE);
        sheet.body.addView(note);

        EditText filter = Ui.input(activity, "Search branches", false);
        sheet.body.addView(filter, Ui.margins(Ui.fill(), 0, 0, 0, 10));
        LinearLayout list = Ui.col(activity);
        sheet.body.addView(list, Ui.fill());

        // A one-element array so the lambdas can bump it; each query takes a number, and only the
        // newest result fills the list.
        final int[] tick = {0};
        Runnable query = () -> {
            final int t = ++tick[0];
            final String q = filter.getText().toString();
            Ui.pool.execute(() -> {
                JSONObject data = null;
                String err = null;
                try {
                    // The search text goes out exactly as typed, untrimmed, and an empty text asks
                    // for the unfiltered list.
                    data = hub.get("/v1/branches?" + target() + "&q=" + enc(q));
                } catch (Exception e) {
                    err = Hub.why(e);
                }
                final JSONObject fData = data;
                final String fErr = err;
                Ui.main.post(() -> {
                    if (t != tick[0]) return;
                    list.removeAllViews();
                    // A failed fetch replaces the list with the error text, leaving the note as
                    // the last success set it.
                    if (fData == null) {
                        list.addView(Ui.text(activity, fErr, 14, Ui.RED));
                        return;
                    }
                    String lock = fData.isNull("branch_lock") ? "" : fData.optString("branch_lock");
                    String warn = fData.isNull("warning") ? "" : fData.optString("warning");
                    String where = fData.isNull("checkout_note") ? "" : fData.optString("checkout_note");
                    // Picking the base of a new worktree switches nothing, so no note.
                    String line;
                    if (creating) line = "";
                    else if (!lock.isEmpty()) line = lock;
                    else if (!warn.isEmpty()) line = warn + (where.isEmpty() ? "" : "\n" + where);
                    else line = where;
                    note.setText(line);
                    // A note holding only the checkout location is grey; a lock or warning stays
                    // amber.
                    note.setTextColor(lock.isEmpty() && warn.isEmpty() ? Ui.G700 : Ui.AMBER);
                    note.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
                    // A locked branch can't be switched: the rows are greyed and don't react.
                    final boolean sticky = !creating && !lock.isEmpty();
                    // While choosing a base, the base already picked gets the check mark;
                    // otherwise the hub's current branch does.
                    final String current = creating && !this.base.isEmpty()
                            ? this.base : fData.optString("current");

                    LinearLayout card = Ui.card(activity);
                    JSONArray branches = fData.optJSONArray("branches");
                    int n = branches == null ? 0 : branches.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject b = branches.optJSONObject(i);
                        final String name = b.optString("name");
                        final boolean remote = b.optBoolean("remote");
                        if (i > 0) card.addView(Ui.gap(activity));
                        LinearLayout row = Ui.cardRow(activity, Ui.I_BRANCH, name,
                                remote ? "remote" : null,
                                sticky ? Ui.G600 : Ui.FG,
                                sticky ? null : v -> {
                                    sheet.dismiss();
                                    choose(name, remote, creating);
                                });
                        // Only a local branch gets the check; a remote of the same name does not.
                        if (name.equals(current) && !remote) {
                            row.addView(Ui.icon(activity, Ui.I_CHECK, 20, Ui.FG),
                                    new LinearLayout.LayoutParams(Ui.dp(24), Ui.dp(24)));
                        }
                        card.addView(row, Ui.fill());
                    }
                    if (n == 0) {
                        card.addView(Ui.text(activity, "No branch matches", 14, Ui.G700),
                                Ui.margins(Ui.fill(), 16, 14, 16, 14));
                    }
                    list.addView(card, Ui.margins(Ui.fill(), 0, 0, 0, 12));

                    // Offer to create the searched name when the hub allows it.
                    if (!creating && fData.optBoolean("can_create") && !sticky) {
                        // The create row uses the trimmed search text.
                        final String name = q.trim();
                        LinearLayout create = Ui.card(activity);
                        create.addView(Ui.cardRow(activity, Ui.I_PLUS,
                                "Create branch “" + name + "”", "From where it is now, and switch to it",
                                Ui.FG, v -> {
                                    sheet.dismiss();
                                    create(name);
                                }), Ui.fill());
                        list.addView(create, Ui.fill());
                    }
                });
            });
        };
        // Each change cancels the scheduled query and schedules it again, so a burst of typing
        // sends one request 150 ms after the last keystroke.
        filter.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                Ui.main.removeCallbacks(query);
                Ui.main.postDelayed(query, 150);
            }
        });
        // The first query runs at once with the empty filter, so the sheet opens with a list.
        query.run();
        sheet.show();
    }

    // For a new worktree this sets its base; otherwise the hub switches the checkout.
    private void choose(String branch, boolean remote, boolean creating) {
        if (creating) {
            base = branch;
            load();
            return;
        }
        pending(true, "Switching to " + branch + "…");
        // The body names the chat or project, then adds the branch and whether it is remote, for
        // example "switch":"dev","remote":false.
        act(() -> hub.call("POST", "/v1/branches",
                        target(new JSONObject()).put("switch", branch).put("remote", remote)),
                out -> {
                    Ui.toast(activity, "On " + out.optString("branch"));
                    load();
                });
    }

    /**
     * A sheet to rename the thread's branch, with an option to carry the name to its remote, and a
     * way out to switching branches.
     */
    private void rename(String branch) {
        Sheet sheet = new Sheet(activity, "Rename branch");

        LinearLayout form = sheet.card();
        form.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(12));
        EditText field = Ui.input(activity, "New branch name", false);
        field.setText(branch);
        field.setSelection(field.getText().length());
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        form.addView(field, Ui.fill());

        // Where the branch was pushed, offer to rename it on its remote too.
        String shared = info != null && !info.isNull("pushed") ? info.optString("pushed") : "";
        // Without a pushed remote there is no switch, and the request then sends remote as false.
        Switch carry = shared.isEmpty() ? null : new Switch(activity);
        if (carry != null) {
            carry.setChecked(true);
            LinearLayout carryRow = Ui.cardRow(activity, Ui.I_BRANCH,
                    "Also rename " + shared,
                    "On GitHub it's renamed there and its pull requests follow; on other remotes the new name is pushed and the old one stays.",
                    Ui.FG, v -> carry.toggle());
            carryRow.addView(carry);
            form.addView(carryRow, Ui.margins(Ui.fill(), 0, 8, 0, 0));
        }

        // Whether the worktree's folder follows the new name.
        String now = info != null && !info.isNull("folder_waits") ? info.optString("folder_waits") : "";
        // folder_named true means the folder keeps its own name, so the tip says it won't follow
        // the branch.
        boolean mine = info != null && info.optBoolean("folder_named");
        TextView tip = Ui.text(activity,
                mine ? "The folder keeps its name, " + info.optString("name") + ": you named it."
                        : "The worktree's folder follows the new name once nothing works in it"
                        + (now.isEmpty() ? "" : " (" + now + " now)") + ".",
                13, Ui.G700);
        tip.setPadding(Ui.dp(4), Ui.dp(8), Ui.dp(4), Ui.dp(8));
        form.addView(tip, Ui.fill());

        Runnable go = () -> {
            String name = field.getText().toString().trim();
            // An empty or unchanged name does nothing and leaves the sheet open.
            if (name.isEmpty() || name.equals(branch)) return;
            sheet.dismiss();
            pending(true, "Renaming to " + name + "…");
            // Renames the branch through the thread's worktree endpoint, with remote true only
            // when the switch exists and is on.
            act(() -> hub.call("POST", "/v1/chats/" + chat + "/worktree/rename",
                            new JSONObject().put("branch", name)
                                    .put("remote", carry != null && carry.isChecked())),
                    out -> {
                        // The hub's own account of what it did, if it sent one.
                        Ui.toast(activity, out.optString("said",
                                "On " + out.optString("branch")));
                        load();
                    });
        };
        // Any editor action, not only Done, submits.
        field.setOnEditorActionListener((v, id, e) -> {
            go.run();
            return true;
        });
        form.addView(Ui.button(activity, "Rename", true, v -> go.run()),
                Ui.margins(Ui.wrap(), 0, 4, 0, 0));

        // A second card leads to the branch picker instead, closing this sheet first.
        sheet.card().addView(Ui.cardRow(activity, Ui.I_BRANCH, "Switch branch…",
                "Or create one, from where it is now", Ui.FG, v -> {
                    sheet.dismiss();
                    pickBranch();
                }), Ui.fill());
        sheet.show();
        field.requestFocus();
    }

    // Renames the worktree's folder; renaming the branch leaves it be.
    private void renameFolder(String name) {
        Sheet sheet = new Sheet(activity, "Rename worktree");
        LinearLayout form = sheet.card();
        form.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(12));
        EditText field = Ui.input(activity, "New folder name", false);
        field.setText(name);
        field.setSelection(field.getText().length());
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        form.addView(field, Ui.fill());

        // The parent folder it stays in.
        String path = info == null ? "" : info.optString("path");
        // "/home/u/wt/feat" gives the parent "/home/u/wt"; a path with no slash, or whose only
        // slash is the first character, gives "the same folder".
        int cut = path.lastIndexOf('/');
        String parent = cut > 0 ? path.substring(0, cut) : "the same folder";
        String into = info != null && !info.isNull("folder_to") ? info.optString("folder_to") : "";
        TextView tip = Ui.text(activity,
                (into.isEmpty() ? "" : "Becomes " + into + " once nothing works in it.\n")
                + "Stays in " + parent
                + "; renaming the branch leaves it be from now on. It's renamed once nothing works "
                + "in it, and removed with the thread unless it has uncommitted changes.", 13, Ui.G700);
        tip.setPadding(Ui.dp(4), Ui.dp(8), Ui.dp(4), Ui.dp(8));
        form.addView(tip, Ui.fill());

        Runnable go = () -> {
            String folder = field.getText().toString().trim();
            // An empty or unchanged folder name does nothing and leaves the sheet open.
            if (folder.isEmpty() || folder.equals(name)) return;
            sheet.dismiss();
            pending(false, "Renaming to " + folder + "…");
            // Same endpoint as the branch rename, but the body carries "folder" instead of
            // "branch".
            act(() -> hub.call("POST", "/v1/chats/" + chat + "/worktree/rename",
                            new JSONObject().put("folder", folder)),
                    out -> {
                        Ui.toast(activity, out.optString("said",
                                "Renamed to " + out.optString("name")));
                        load();
                    });
        };
        field.setOnEditorActionListener((v, id, e) -> {
            go.run();
            return true;
        });
        form.addView(Ui.button(activity, "Rename", true, v -> go.run()),
                Ui.margins(Ui.wrap(), 0, 4, 0, 0));

        sheet.show();
        field.requestFocus();
    }

    // Creates the branch from where the checkout is and switches to it.
    private void create(String name) {
        pending(true, "Creating " + name + "…");
        // The body names the chat or project plus "create" with the searched name; the chip shows
        // a loader until the reload.
        act(() -> hub.call("POST", "/v1/branches", target(new JSONObject()).put("create", name)),
                out -> {
                    Ui.toast(activity, "On " + out.optString("branch"));
                    load();
                });
    }
}
