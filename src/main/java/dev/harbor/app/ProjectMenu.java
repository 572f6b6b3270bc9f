package dev.harbor.app;

import android.net.Uri;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static dev.harbor.app.Ui.FG;
import static dev.harbor.app.Ui.G600;
import static dev.harbor.app.Ui.bg;
import static dev.harbor.app.Ui.cardRow;
import static dev.harbor.app.Ui.copy;
import static dev.harbor.app.Ui.dialog;
import static dev.harbor.app.Ui.dp;
import static dev.harbor.app.Ui.fill;
import static dev.harbor.app.Ui.gap;
import static dev.harbor.app.Ui.input;
import static dev.harbor.app.Ui.toast;
import static dev.harbor.app.Ui.wrapSub;

/**
 * The project menu on the phone: one {@code POST /v1/projects/menu} draws
 * it, and each item's act goes back to the PC.
 */
final class ProjectMenu {
    /** Icon names the menu may send, as icon-font glyphs: an unknown one
     *  gets no glyph (null). */
    private static String glyph(String icon) {
        switch (icon) {
            case "merge": return Ui.I_MERGE;
            case "link": return Ui.I_LINK;
            case "plus": return Ui.I_PLUS;
            case "circle-dot": return Ui.I_CIRCLE_DOT;
            case "pr": return Ui.I_PR_OPEN;
            case "archive": return Ui.I_ARCHIVE;
            case "unarchive": return Ui.I_ARCHIVE;
            case "monitor": return Ui.I_MONITOR;
            case "users": return Ui.I_USERS;
            case "clock": return Ui.I_CLOCK;
            case "lock": return Ui.I_LOCK;
            case "terminal": return Ui.I_TERMINAL;
            case "external": return Ui.I_EXTERNAL;
            default: return null;
        }
    }

    interface Gone { void on(String notice); }
    interface NewChat { void start(); }

    private ProjectMenu() {}

    static void show(Base base, Hub hub, String project, String fallback,
                     NewChat newChat, Runnable refresh, Gone gone) {
        bg(base, () -> {
            try {
                return hub.call("POST", "/v1/projects/menu",
                        new JSONObject().put("project", project));
            } catch (Hub.ApiError e) {
                // A 404 that isn't about the project means the PC predates
                // this endpoint: say what to do.
                if (e.code == 404 && !e.getMessage().contains("project"))
                    throw new Hub.ApiError(404,
                            "This PC runs an older Harbor without the project menu: "
                            + "update it first.");
                throw e;
            }
        }, menu -> sheet(base, hub, project, fallback, menu, newChat, refresh, gone));
    }

    /** Sentinel for "unpin" inside the option list; it goes out as null. */
    private static final String UNPIN = "\u0000unpin";

    private static void sheet(Base base, Hub hub, String project, String fallback,
                              JSONObject menu, NewChat newChat, Runnable refresh, Gone gone) {
        String name = menu.optString("name",
                fallback != null && !fallback.isEmpty() ? fallback : "Project");
        String where = Place.hint(Hub.states.get(hub.id), project);
        if (!where.isEmpty()) name = name + " \u00b7 " + where;
        Sheet sheet = new Sheet(base, name);
        String snoozed = menu.isNull("snoozed") ? "" : menu.optString("snoozed");

        // Header rows: new chat, snooze.
        JSONArray row = menu.optJSONArray("row");
        LinearLayout card = row != null && row.length() > 0 ? sheet.card() : null;
        for (int i = 0; row != null && i < row.length(); i++) {
            JSONObject item = row.optJSONObject(i);
            if (item == null) continue;
            String act = item.optString("act");
            String hint = act.equals("snooze") && !snoozed.isEmpty()
                    ? "Snoozed " + snoozed : null;
            if (card.getChildCount() > 0) card.addView(gap(base));
            card.addView(cardRow(base, glyph(item.optString("icon")),
                    item.optString("label"), hint, FG, v -> {
                sheet.dismiss();
                if (act.equals("new_chat")) newChat.start();
                else if (act.equals("snooze")) Snooze.project(base, hub, project, snoozed, refresh);
            }), fill());
        }

        // The rest, in their own cards: a separator entry opens a card.
        LinearLayout group = null;
        JSONArray items = menu.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (group == null || item.optBoolean("sep")) group = sheet.card();
            else group.addView(gap(base));
            boolean enabled = item.optBoolean("enabled", true);
            String act = item.optString("act");
            LinearLayout r = cardRow(base, glyph(item.optString("icon")),
                    item.optString("label"), item.optString("desc"),
                    enabled ? FG : G600,
                    enabled ? v -> { sheet.dismiss(); act(base, hub, project, menu, act, refresh, gone); }
                            : null);
            wrapSub(r, 3);
            group.addView(r, fill());
        }
        sheet.show();
    }

    private static void act(Base base, Hub hub, String project, JSONObject menu,
                            String act, Runnable refresh, Gone gone) {
        JSONObject main = menu.optJSONObject("main");
        switch (act) {
            case "rename_project":
                renameProject(base, hub, project, menu, refresh); return;
            case "issues":
            case "prs":
                base.startActivity(new android.content.Intent(base, GhList.class)
                        .putExtra("hub", hub.id)
                        .putExtra("kind", act.equals("issues") ? "issues" : "prs")
                        .putExtra("project", menu.optString("github")));
                base.closeDrawer();
                return;
            case "remote": {
                String url = menu.optString("remote");
                try {
                    base.startActivity(new android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse(url)));
                } catch (Exception e) { copy(base, url); }
                return;
            }
            case "rename_main": {
                if (main != null) Chats.rename(base, hub, main, refresh);
                return;
            }
            case "settle_main": {
                if (main == null) return;
                bg(base, () -> hub.call("PATCH", "/v1/chats/" + main.optString("id"),
                        new JSONObject().put("settled", true)), o -> {
                    toast(base, "Settled \u201c" + main.optString("title") + "\u201d");
                    refresh.run();
                });
                return;
            }
            case "move_workspace":
                Chats.moveWorkspace(base, menu.optJSONObject("workspaces"),
                        menu.optString("name", "Project"),
                        id -> hub.call("POST", "/v1/projects/do",
                                new JSONObject().put("project", project)
                                        .put("act", "workspace").put("workspace", id)),
                        refresh);
                return;
            case "share_workspace":
                Chats.shareWorkspace(base, menu.optJSONObject("shares"),
                        menu.optString("name", "Project"),
                        () -> {
                            JSONObject m = hub.call("POST", "/v1/projects/menu",
                                    new JSONObject().put("project", project));
                            return m == null ? null : m.optJSONObject("shares");
                        },
                        (workspace, on) -> hub.call("POST", "/v1/projects/do",
                                new JSONObject().put("project", project).put("act", "share")
                                        .put("workspace", workspace).put("on", on)),
                        refresh);
                return;
            case "move_pc":
                ProjectMove.show(base, hub, project,
                        menu.optString("name", "Project"), refresh);
                return;
            case "unsettle_project":
                bg(base, () -> run(hub, project, act, null), o -> {
                    toast(base, "\u201c" + menu.optString("name", "Project") + "\u201d is back");
                    refresh.run();
                });
                return;
            case "website_icon":
            case "refresh_icon":
                bg(base, () -> run(hub, project, act, null), o -> toast(base,
                        act.equals("refresh_icon")
                                ? "Icon refreshed on " + menu.optString("pc_name", "the PC")
                                : "Back to the website's icon"));
                return;
            case "pin_account":
                pinAccount(base, hub, project, menu, refresh);
                return;
            case "choose_icon":
                base.pickImage(uri -> {
                    toast(base, "Sending the icon\u2026");
                    bg(base, () -> {
                        JSONObject file = upload(base, hub, uri);
                        return run(hub, project, act, file.optString("id"));
                    }, o -> toast(base, "Icon set on " + menu.optString("pc_name", "the PC")));
                });
                return;
            case "clean_worktrees": {
                toast(base, "Cleaning up merged worktrees\u2026");
                bg(base, () -> run(hub, project, act, null), o -> {
                    toast(base, o.optString("said", "Done"));
                    refresh.run();
                });
                return;
            }
            case "settle_project": {
                bg(base, () -> run(hub, project, act, null), o -> gone.on(
                        "Settled \u201c" + menu.optString("name", "Project") + "\u201d: it's under Settled"));
                return;
            }
            case "remove":
                dialog(base).setTitle("Remove project?")
                        .setMessage("Its chats are removed from Harbor. Nothing on disk is touched.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Remove", (d, w) -> bg(base,
                                () -> run(hub, project, act, null),
                                o -> gone.on("Removed \u201c" + menu.optString("name", "Project")
                                        + "\u201d from Harbor")))
                        .show();
                return;
        }
    }

    /**
     * Rename the project: one prefilled field, Rename, the PC's own
     * acknowledgement back.
     */
    private static void renameProject(Base base, Hub hub, String project,
                                      JSONObject menu, Runnable refresh) {
        String current = menu.optString("name");
        EditText edit = input(base, "Name", false);
        edit.setText(current);
        edit.setSelectAllOnFocus(true);
        FrameLayout box = new FrameLayout(base);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(edit);
        dialog(base).setTitle("Rename project")
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Rename", (d, w) -> {
                    String next = edit.getText().toString().trim();
                    if (next.isEmpty() || next.equals(current)) return;
                    bg(base, () -> hub.call("POST", "/v1/projects/do",
                            new JSONObject().put("project", project)
                                    .put("act", "rename").put("name", next)), o -> {
                        toast(base, o.optString("said", "Renamed"));
                        refresh.run();
                    });
                }).show();
        edit.requestFocus();
    }

    /**
     * Pin the project to one account, or unpin it. The choices are the
     * PC's accounts; the PC's answer is shown once the pick lands.
     */
    private static void pinAccount(Base base, Hub hub, String project,
                                   JSONObject menu, Runnable refresh) {
        JSONObject pin = Run.pinOf(menu);
        List<Sheet.Option> options = new ArrayList<>();
        JSONArray choices = menu.optJSONArray("pin_choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject c = choices.optJSONObject(i);
            if (c == null) continue;
            options.add(new Sheet.Option(c.optString("id"),
                    c.optString("label", c.optString("id")), "", true));
        }
        if (pin != null) options.add(new Sheet.Option(UNPIN, "Unpin",
                "Harbor may switch its chats to another account again", true));
        Sheet.pick(base, "Keep on one account",
                Run.pinBroken(pin)
                        ? Run.sentence(pin.optString("tip"))
                                + " Pick another account, or unpin it."
                        : "Its chats and agents stay on the account you pick: "
                                + "Harbor won't switch them, and at a usage limit "
                                + "they wait for the reset.",
                options, Run.pinAccount(pin), picked -> bg(base, () -> hub.call(
                        "POST", "/v1/projects/do",
                        new JSONObject().put("project", project)
                                .put("act", "pin_account")
                                .put("account", UNPIN.equals(picked)
                                        ? JSONObject.NULL : picked)),
                o -> {
                    toast(base, o.optString("text", "Done"));
                    refresh.run();
                }));
    }

    private static JSONObject run(Hub hub, String project, String act, String upload) throws Exception {
        JSONObject body = new JSONObject().put("project", project).put("act", act);
        if (upload != null) body.put("upload", upload);
        return hub.call("POST", "/v1/projects/do", body);
    }

    private static final int MAX_ICON = 8 << 20;

    /** Send a picked picture to the PC, for a project icon. */
    private static JSONObject upload(Base base, Hub hub, Uri uri) throws java.io.IOException {
        String name = "icon.png";
        try (android.database.Cursor c = base.getContentResolver()
                .query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                        null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } catch (Exception ignored) {}
        // Read the whole image first, so the upload knows its length.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.io.InputStream in = base.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new java.io.IOException("Couldn't read that image");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
                if (out.size() > MAX_ICON)
                    throw new java.io.IOException("That image is too big for an icon (8 MB at most)");
            }
        }
        byte[] bytes = out.toByteArray();
        return hub.upload(name, null, new java.io.ByteArrayInputStream(bytes), bytes.length);
    }
}
