/*
 * Shows the sidebar's chat list for one hub and hosts the static actions reached from a chat's
 * menu. The activity fetches the hub state on Ui.pool, renders it on the main thread, and clears
 * or raises the sidebar's offline banner from the outcome. When the hub is down, it lists other
 * reachable Harbors and may switch to one. The static helpers call the hub's REST paths through
 * Ui.bg, then run a caller-supplied reload or open another screen. Settling a chat and opening a
 * project both go through openMain, which picks the project's main chat from the state's tree or
 * starts NewChat.
 */
package dev.harbor.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The chat list in the sidebar, and the per-chat actions reachable from it. */
public class Chats extends Base {
    /**
     * The same string is both a menu label and the value the click handler compares against, so
     * one constant keeps the two in step.
     */
    static final String SHARE = "Share with workspace…";
    /**
     * Set before the background fetch and cleared only inside the main-thread posts, so
     * overlapping resume, refresh and event calls collapse into one request.
     */
    private boolean loading;
    /**
     * Once set, lookAway never switches hubs again for this activity instance; nothing here resets
     * it when the hub comes back.
     */
    private boolean movedAway;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When noHub() is true, onCreate stops before the sidebar is built.
        if (noHub()) return;
        side = new Sidebar(this, null);
        setContentView(side.view);
        // A state already held for this hub id is drawn at once, so the list shows before load()'s
        // fetch finishes.
        JSONObject seen = Hub.states.get(hub.id);
        if (seen != null) side.render(seen);
    }

    @Override protected void onResume() {
        super.onResume();
        if (hub == null) return;
        // The hub is re-read on each resume; if it no longer exists, the screen closes instead of
        // showing a stale hub.
        Hub now = Hub.get(this, hub.id);
        if (now == null) { finish(); return; }
        hub = now;
        Update.shown(this, hub.id, null);
        side.label();
        load();
    }

    @Override void refresh() { load(); }

    private void load() {
        // Guard against a second fetch while one is in flight; the flag is reset in both result
        // paths.
        if (loading) return;
        loading = true;
        Ui.pool.execute(() -> {
            try {
                // hub.state() blocks, so it runs on the pool thread, never on the main thread.
                JSONObject state = hub.state();
                // loading is cleared before the isFinishing check, so a later load is never
                // blocked; the offline banner is cleared before the fresh state is rendered.
                Ui.main.post(() -> { loading = false; if (isFinishing()) return;
                    side.offline(null, null, null); side.render(state); });
            } catch (Exception e) {
                // The error details are worked out on the worker thread and captured as final
                // locals for the main-thread post.
                String why = hub.whyDown(e);
                // Only errors that Hub.down classifies as the hub being unreachable raise the
                // offline banner and the search for other Harbors; any other failure is just a
                // toast.
                boolean down = Hub.down(e) != null;
                String title = hub.downTitle(e);
                Ui.main.post(() -> { loading = false; if (isFinishing()) return;
                    if (down) { side.offline(title, why, this::retryNow); lookAway(); }
                    else Ui.toast(this, why); });
            }
        });
    }

    @Override void onEvents(Set<String> kinds, boolean off, boolean on) {
        // Event kinds are ignored here; only a change in connectivity triggers a reload.
        if (off || on) load();
    }

    @Override void onOffline(boolean off, String why) {
        if (off) {
            side.offline(hub.downTitle(offlineError), why, this::retryNow);
            // The banner is shown for any offline report, but other Harbors are searched only when
            // the stored error counts as down.
            if (Hub.down(offlineError) != null) lookAway();
        }
        else { side.away(null, false); side.offline(null, null, null); load(); }
    }

    /** When the hub is down and another Harbor answers: list them, and
     *  switch to the first one once if Fallback allows it. */
    private void lookAway() {
        // Skips the search when there is no hub, the screen is closing, or Away.others reports no
        // other Harbor to try.
        if (hub == null || isFinishing() || !Away.others(this, hub)) return;
        // Shows the away section with no entries before the asynchronous result arrives.
        side.away(null, true);
        // The hub is captured so the callback can tell whether the screen has switched hubs
        // meanwhile.
        final Hub h = hub;
        Away.find(this, h, list -> {
            // Stale results are dropped if the screen is closing, the hub changed, or the hub came
            // back online while Away.find ran.
            if (isFinishing() || hub == null || !hub.id.equals(h.id)
                    || !side.isOffline()) return;
            side.away(list, false);
            // Only while this screen is in front, and only once.
            if (front && !movedAway
                    && Fallback.auto(list.size(), Away.stayedAt(this, h.id),
                        System.currentTimeMillis())) {
                // Set before Away.use so a repeated callback cannot switch a second time.
                movedAway = true;
                Away.use(this, h, list.get(0), true);
            }
        });
    }

    /** The kind of the account with the given id in the state's "accounts"; "" when not found. */
    static String kindOf(JSONObject st, String providerId) {
        // optJSONArray yields null when "accounts" is missing or not an array, and that also ends
        // in "".
        JSONArray a = st.optJSONArray("accounts");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject acc = a.optJSONObject(i);
                // optString gives "" when the matched account has no kind; the first matching
                // account wins.
                if (acc != null && providerId.equals(acc.optString("id"))) return acc.optString("kind");
            }
        }
        return "";
    }

    static void copyLink(Base c, JSONObject chat) {
        // Prefer the gid; without one the plain id is used.
        String gid = chat.optString("gid", "");
        String ref = gid.isEmpty() ? chat.optString("id") : gid;
        ((ClipboardManager) c.getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
            ClipData.newPlainText("Harbor chat link", "harbor://chat/" + ref));
        // From API 33 the system shows its own clipboard confirmation, so the toast is only for
        // older versions.
        if (Build.VERSION.SDK_INT < 33) {
            Ui.toast(c, "Link copied");
        }
    }

    /**
     * The chat actions menu. onGone, when given, runs instead of reload
     * after the chat is deleted.
     */
    static void menu(Base c, Hub hub, JSONObject chat, Runnable reload, Runnable onGone) {
        String id = chat.optString("id");
        // A chat that is still syncing can't be changed yet.
        String moving = Sidebar.syncing(chat);
        // A non-empty result from Sidebar.syncing means the chat is still syncing, and it is used
        // as the progress text.
        if (!moving.isEmpty()) {
            Ui.dialog(c).setTitle(chat.optString("title", "Chat"))
                .setMessage("Syncing… " + moving + ". Rename, settle, moves and delete "
                    + "wait until it's up to date.")
                .setPositiveButton("OK", null).show();
            // A syncing chat gets only this notice, never the actions list.
            return;
        }
        boolean settled = chat.optBoolean("settled");
        // Sub-chats get only Rename, Settle, Copy link and Delete.
        boolean sub = "sub".equals(chat.optString("role"));
        // Snooze: root chats that aren't settled and carry the field.
        // "Snoozed · <when>" when set, "Snooze…" otherwise.
        boolean snoozable = !sub && !settled && chat.has("snoozed_until_ms");
        List<String> labels = new ArrayList<>();
        labels.add("Rename");
        labels.add(settled ? "Unsettle" : "Settle");
        // isNull is true when the field is present but null, meaning the chat is not snoozed; any
        // value shows the server's snoozed_label.
        if (snoozable) labels.add(chat.isNull("snoozed_until_ms")
            ? "Snooze…" : "Snoozed · " + chat.optString("snoozed_label"));
        // Offered for chats in a project that aren't its main chat yet.
        if (!sub && chat.has("main") && !chat.optBoolean("main") && !chat.isNull("project_id"))
            labels.add("Make main chat");
        if (!sub) labels.add("Move to PC…");
        // Workspace entries only for root chats that carry the fields.
        if (!sub && chat.has("workspace")) labels.add("Move to workspace…");
        if (!sub && chat.has("shared")) labels.add(SHARE);
        labels.add("Copy link");
        labels.add("Delete");
        Ui.dialog(c).setTitle(chat.optString("title", "Chat"))
            .setItems(labels.toArray(new String[0]), (d, w) -> {
                // Indices 0 and 1 are always Rename and Settle or Unsettle; the rest are matched
                // by label because optional entries shift their positions.
                String pick = labels.get(w);
                if (w == 0) {
                    rename(c, hub, chat, reload);
                } else if (w == 1) {
                    // The PATCH sends the opposite of the settled value read when the menu opened.
                    Ui.bg(c, () -> hub.call("PATCH", "/v1/chats/" + id,
                            new JSONObject().put("settled", !settled)), r -> {
                        // Unsettling only reloads; settling may jump to the project's main chat
                        // instead.
                        if (settled) reload.run();
                        else landAfterSettle(c, hub, id, reload);
                    });
                } else if (pick.startsWith("Snooze")) {
                    Snooze.sheet(c, hub, chat, reload);
                } else if (pick.equals("Move to PC…")) {
                    movePc(c, hub, chat, reload);
                } else if (pick.equals("Copy link")) {
                    copyLink(c, chat);
                } else if (pick.equals("Move to workspace…")) {
                    // The list path and a Move callback are passed in, so moveWorkspace itself
                    // knows no chat paths.
                    moveWorkspace(c, hub, "/v1/chats/" + id + "/workspaces",
                        chat.optString("title", "Chat"),
                        ws -> hub.call("POST", "/v1/chats/" + id + "/workspace",
                            new JSONObject().put("workspace", ws)),
                        reload);
                } else if (pick.equals(SHARE)) {
                    // Fetch the current shares first.
                    Ui.bg(c, () -> hub.call("GET", "/v1/chats/" + id + "/shares", null),
                        sh -> shareWorkspace(c, sh,
                            chat.optString("title", "Chat"),
                            () -> hub.call("GET",
                                "/v1/chats/" + id + "/shares", null),
                            (ws, on) -> hub.call("POST",
                                "/v1/chats/" + id + "/share",
                                new JSONObject().put("workspace", ws).put("on", on)),
                            reload));
                } else if (pick.equals("Make main chat")) {
                    // The POST sends an empty body; the chat id in the path names the chat.
                    Ui.bg(c, () -> hub.call("POST", "/v1/chats/" + id + "/main", new JSONObject()), r -> {
                        Ui.toast(c, "Its project's header opens it now");
                        reload.run();
                    });
                } else {
                    // Delete is the only label left unmatched, so it falls to this final branch.
                    Ui.dialog(c).setTitle("Delete this chat?")
                        .setMessage("“" + chat.optString("title") + "” and its transcript are "
                            + "removed on the PC. A running turn is stopped first.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Delete", (dd, ww) -> Ui.bg(c,
                            () -> hub.call("DELETE", "/v1/chats/" + id, null), r -> {
                                // Runs only after the DELETE succeeds, then calls onGone instead
                                // of reload when one was given.
                                Chat.forget(c, hub.id, id);
                                (onGone != null ? onGone : reload).run();
                            })).show();
                }
            }).show();
    }

    /**
     * After settling: if the chat carries a main pointer, open its
     * project's main chat; otherwise just reload.
     */
    static void landAfterSettle(Base c, Hub hub, String id, Runnable reload) {
        // A fresh state is fetched so the chat's project and main pointer reflect the settle just
        // made.
        Ui.bg(c, hub::state, st -> {
            JSONArray chats = st.optJSONArray("chats");
            JSONObject found = null;
            // The loop scans the whole list, so the last entry with a matching id is the one used.
            for (int i = 0; chats != null && i < chats.length(); i++) {
                JSONObject ch = chats.optJSONObject(i);
                if (ch != null && id.equals(ch.optString("id"))) found = ch;
            }
            // The presence of "main" marks a hub that tracks main chats; without it, the list is
            // just reloaded.
            if (found != null && found.has("main")) {
                // A null project_id becomes "", which openMain never matches, so it starts a plain
                // new chat. For example, if settled chat c1 is itself the main chat of project p1,
                // mainId equals exceptChat, and a new main chat is started in p1.
                openMain(c, hub, st,
                    found.isNull("project_id") ? "" : found.optString("project_id"),
                    id);
                return;
            }
            reload.run();
        });
    }

    /**
     * Open a project: through its main chat when the tree has main
     * pointers, else a new chat in it.
     */
    static void openProject(Base c, Hub hub, String projectId) {
        openProject(c, hub, projectId, null);
    }

    /** {@code device}, when given, is passed on to NewChat. */
    static void openProject(Base c, Hub hub, String projectId,
                            String device) {
        Ui.bg(c, hub::state, st -> {
            JSONArray projects = st.optJSONObject("tree") == null ? null
                    : st.optJSONObject("tree").optJSONArray("projects");
            boolean hasMain = false;
            for (int i = 0; projects != null && i < projects.length(); i++) {
                JSONObject pr = projects.optJSONObject(i);
                // Any project carrying "main" is taken to mean the whole tree uses main pointers.
                if (pr != null && pr.has("main")) hasMain = true;
            }
            if (hasMain) {
                openMain(c, hub, st, projectId, null, device);
                return;
            }
            // Without main pointers, the project opens as a new chat in it.
            Intent i = new Intent(c, NewChat.class).putExtra("hub", hub.id)
                .putExtra("project", projectId);
            if (device != null && !device.isEmpty()) {
                i.putExtra("device", device);
            }
            c.startActivity(i);
            // Palette and NewProject close so Back does not return to them.
            if (c instanceof Palette || c instanceof NewProject) c.finish();
        });
    }

    /** Open the project's current main chat; fall back to creating one
     *  when it isn't in this list or is the chat to skip. */
    private static void openMain(Base c, Hub hub, JSONObject st,
                                 String projectId, String exceptChat) {
        openMain(c, hub, st, projectId, exceptChat, null);
    }

    private static void openMain(Base c, Hub hub, JSONObject st,
                                 String projectId, String exceptChat,
                                 String device) {
        JSONArray projects = st.optJSONObject("tree") == null ? null
                : st.optJSONObject("tree").optJSONArray("projects");
        String mainId = null;
        for (int i = 0; projects != null && i < projects.length(); i++) {
            JSONObject pr = projects.optJSONObject(i);
            // An empty projectId never matches, and a null main is skipped; if ids repeat, the
            // last match wins.
            if (pr != null && !projectId.isEmpty() && projectId.equals(pr.optString("id"))
                    && !pr.isNull("main")) mainId = pr.optString("main");
        }
        // A missing main, or one equal to the chat being skipped, leads to a new chat instead.
        if (mainId != null && !mainId.equals(exceptChat)) {
            Chat.open(c, hub, mainId);
        } else {
            Intent i = new Intent(c, NewChat.class).putExtra("hub", hub.id);
            // The main flag is sent only with a project, so the new chat becomes that project's
            // main.
            if (!projectId.isEmpty()) i.putExtra("project", projectId).putExtra("main", true);
            if (device != null && !device.isEmpty()) i.putExtra("device", device);
            c.startActivity(i);
        }
        // Full-screen callers close behind the opened chat; any other caller just closes its
        // drawer.
        if (c instanceof Chat || c instanceof Palette || c instanceof NewProject) c.finish();
        else c.closeDrawer();
    }

    /** Ask the hub which PCs the chat can move to, then offer them in a sheet. */
    static void movePc(Base c, Hub hub, JSONObject chat, Runnable reload) {
        String id = chat.optString("id");
        Ui.bg(c, () -> {
            try {
                // This runs inside Ui.bg's background task, so the ApiError is rethrown from
                // there.
                return hub.call("GET", "/v1/chats/" + id + "/move_targets", null);
            } catch (Hub.ApiError e) {
                // A 404 means a PC without this endpoint: say so plainly.
                if (e.code == 404) throw new Hub.ApiError(404,
                        "This PC runs an older Harbor that can't move chats: " + "update it first.");
                throw e;
            }
        }, ans -> {
            JSONArray ts = ans.optJSONArray("targets");
            // A top-level why means the move is blocked right now; it replaces the sheet's
            // explanation.
            String blocked = ans.isNull("why") ? "" : ans.optString("why", "");
            List<Sheet.Option> opts = new ArrayList<>();
            for (int i = 0; ts != null && i < ts.length(); i++) {
                JSONObject t = ts.optJSONObject(i);
                if (t == null) continue;
                // A target without a why gets the hint "Goes on there" and a true last flag; one
                // with a why shows that reason instead.
                String why = t.isNull("why") ? "" : t.optString("why", "");
                opts.add(new Sheet.Option(t.optString("id"), t.optString("name", t.optString("id")),
                        why.isEmpty() ? "Goes on there" : why, why.isEmpty()));
            }
            // No targets at all, even blocked ones, ends with a toast and no sheet.
            if (opts.isEmpty()) {
                Ui.toast(c, "No other PCs yet: invite their owner to your workspace "
                    + "(Settings › Workspace on a PC)");
                return;
            }
            Sheet.pick(c, "Move to PC", blocked.isEmpty()
                ? "The chat and its sub-agents move with their Claude sessions and go on "
                    + "there. Its project must be on that PC, with no uncommitted changes here."
                : "Can't move now: " + blocked, opts, null, dest -> Ui.bg(c,
                    () -> hub.call("POST", "/v1/chats/" + id + "/move_pc",
                        new JSONObject().put("pc", dest)), moved -> {
                    // The destination name comes from the move response, falling back to "the PC".
                    Ui.toast(c, "Moving to " + moved.optString("to", "the PC") + "…");
                    reload.run();
                }));
        });
    }

    /** Fetch re-reads the share menu; Share turns one workspace on or off. */
    interface Fetch { JSONObject get() throws Exception; }
    /**
     * Both callbacks may throw, because they run inside Ui.bg's background work.
     */
    interface Share { JSONObject set(String workspace, boolean on) throws Exception; }

    static void shareWorkspace(Base c, JSONObject sh, String title,
                               Fetch refetch, Share setShare, Runnable reload) {
        // A null menu, a why, or an empty item list all end with a toast instead of a sheet.
        String why = sh == null || sh.isNull("why") ? "" : sh.optString("why", "");
        JSONArray items = sh == null ? null : sh.optJSONArray("items");
        if (!why.isEmpty() || items == null || items.length() == 0) {
            Ui.toast(c, why.isEmpty() ? "Nothing to share it with" : why);
            return;
        }
        // A sheet that stays open while toggles come in, not Sheet.pick.
        Sheet s = new Sheet(c, "Share with workspace");
        TextView intro = Ui.text(c, "“" + title + "” also shows under each workspace "
            + "ticked here and stays owned by its own. Placement only: who can reach it "
            + "and what the PCs copy don't change.", 14, Ui.G700);
        intro.setPadding(Ui.dp(6), 0, Ui.dp(6), Ui.dp(10));
        s.body.addView(intro);
        // The card from s.card() is kept, and drawShares clears and refills that same card on each
        // redraw.
        drawShares(c, s, s.card(), sh, refetch, setShare, reload);
        s.show();
    }

    private static void drawShares(Base c, Sheet s, LinearLayout card, JSONObject sh,
                                   Fetch refetch, Share setShare, Runnable reload) {
        // Clearing first lets a redraw reuse the card without piling up duplicate rows.
        card.removeAllViews();
        JSONArray items = sh.optJSONArray("items");
        String line = sh.optString("line", "");
        if (!line.isEmpty()) {
            TextView note = Ui.text(c, line, 13, Ui.G600);
            note.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(12), Ui.dp(4));
            card.addView(note, Ui.fill());
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // A gap goes before every row except the first child, including after the note line.
            if (card.getChildCount() > 0) card.addView(Ui.gap(c));
            // Owner and locked rows are greyed and never toggle.
            boolean fixed = it.optBoolean("owner") || it.optBoolean("locked");
            boolean on = it.optBoolean("on");
            String ws = it.optString("id");
            // Fixed rows get a null click handler, so tapping them does nothing.
            LinearLayout row = Ui.cardRow(c, null, it.optString("label"),
                it.optString("hint"), fixed ? Ui.G600 : Ui.FG, fixed ? null : (View v) ->
                    Ui.bg(c, () -> {
                        // Toggles to the opposite of this draw's on value, then refetches the menu
                        // within the same background task, so one result carries both.
                        JSONObject res = setShare.set(ws, !on);
                        return new JSONObject().put("res", res).put("menu", refetch.get());
                    }, r -> {
                        JSONObject res = r.optJSONObject("res");
                        // A notice in the set result wins; otherwise the message follows the state
                        // before the toggle.
                        Ui.toast(c, res == null
                            ? (on ? "No longer shared" : "Shared")
                            : r.optJSONObject("res").optString("notice",
                                on ? "No longer shared" : "Shared"));
                        // Redraw from the refetched menu; close when it is empty.
                        JSONObject menu = r.optJSONObject("menu");
                        // A missing or empty refetched menu closes the sheet instead of drawing an
                        // empty card.
                        if (menu == null || menu.optJSONArray("items") == null
                                || menu.optJSONArray("items").length() <= 0) {
                            s.dismiss();
                        } else {
                            drawShares(c, s, card, menu, refetch, setShare, reload);
                        }
                        // The chat list reloads after every toggle, whether or not the sheet stays
                        // open.
                        reload.run();
                    }));
            Ui.wrapSub(row, 3);
            // The check mark shows shared rows and is greyed on fixed ones.
            if (on) row.addView(Ui.icon(c, Ui.I_CHECK, 20, fixed ? Ui.G600 : Ui.FG),
                new LinearLayout.LayoutParams(Ui.dp(24), Ui.dp(24)));
            card.addView(row, Ui.fill());
        }
    }

    static void moveWorkspace(Base c, Hub hub, String wsPath, String title,
                              Move move, Runnable reload) {
        // Fetches the workspace menu from wsPath, then hands the result to the overload below.
        Ui.bg(c, () -> hub.call("GET", wsPath, null),
            sh -> moveWorkspace(c, sh, title, move, reload));
    }

    /** Moves to the workspace with the given id. */
    interface Move { JSONObject to(String workspace) throws Exception; }

    static void moveWorkspace(Base c, JSONObject sh, String title,
                              Move move, Runnable reload) {
        String why = sh == null || sh.isNull("why") ? "" : sh.optString("why", "");
        JSONArray items = sh == null ? null : sh.optJSONArray("items");
        if (!why.isEmpty() || items == null || items.length() == 0) {
            Ui.toast(c, why.isEmpty() ? "Nothing to move it to" : why);
            return;
        }
        List<Sheet.Option> opts = new ArrayList<>();
        String current = null;
        // Option ids are item indices as strings, not workspace ids. For example, items [A off, B
        // on] give options "0" and "1", with current "1". When several items are on, the last one
        // is current.
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            if (it.optBoolean("on")) current = String.valueOf(i);
            opts.add(new Sheet.Option(String.valueOf(i), it.optString("label"),
                it.optString("hint"), true));
        }
        final String cur = current;
        Sheet.pick(c, "Move to workspace", "“" + title + "” shows under the workspace "
            + "you pick. Who can reach it doesn't change.", opts, current, which -> {
            // Picking the workspace it is already in does nothing.
            if (which.equals(cur)) return;
            // The index is turned back into the item, whose id goes to move.to.
            JSONObject pick = items.optJSONObject(Integer.parseInt(which));
            if (pick == null) return;
            Ui.bg(c, () -> move.to(pick.optString("id")), r -> {
                // Shows the server's notice when present, else "Moved".
                Ui.toast(c, r.optString("notice", "Moved"));
                reload.run();
            });
        });
    }

    static void rename(Base c, Hub hub, JSONObject chat, Runnable reload) {
        EditText in = Ui.input(c, "Title", false);
        in.setText(chat.optString("title"));
        // Selecting the whole title lets typing replace it at once.
        in.setSelectAllOnFocus(true);
        FrameLayout frame = new FrameLayout(c);
        frame.setPadding(Ui.dp(20), Ui.dp(8), Ui.dp(20), 0);
        frame.addView(in);
        Ui.dialog(c).setTitle("Rename chat").setView(frame)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Rename", (d, w) -> {
                String title = in.getText().toString().trim();
                // A blank title just closes the dialog without any call.
                if (title.isEmpty()) return;
                Ui.bg(c, () -> hub.call("PATCH", "/v1/chats/" + chat.optString("id"),
                        new JSONObject().put("title", title)),
                    r -> reload.run());
            }).show();
        // Focus is requested after show(), so the field is already on screen.
        in.requestFocus();
    }
}
