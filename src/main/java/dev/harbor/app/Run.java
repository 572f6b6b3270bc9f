package dev.harbor.app;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The run choices of a chat or a new-chat draft: model, effort, access, account, device, project.
 *  They are resolved from the hub data plus the chat's own offers, so the new-chat composer and a
 *  running chat's Change sheet show the same thing. */
final class Run {
    /** The hub's state. Never null: the constructor puts an empty object in place of a missing one. */
    final JSONObject st;
    /** The live chat, or null when this is a new-chat draft. Its values win over the st defaults. */
    final JSONObject chat;
    /**
     * "" means not chosen yet or the provider default. normalize() re-seats these against the
     * current lists.
     */
    String account = "", model = "", effort = "", access = "", device = "", project = "";
    boolean fast;

    /** {@code st} may be null; an empty object stands in for it. */
    Run(JSONObject st, JSONObject chat) {
        if (st == null) st = new JSONObject();
        this.st = st;
        this.chat = chat;
        // The hub-wide fast flag is only the fallback. A chat's own "fast" overrides it only when
        // the chat carries one.
        fast = st.optBoolean("fast");
        if (chat != null) {
            account = chat.optString("account");
            model = chat.optString("model");
            effort = chat.optString("effort");
            access = chat.optString("access");
            device = chat.optString("device");
            fast = chat.optBoolean("fast", fast);
            // A JSON null project_id means no project.
            project = chat.isNull("project_id") ? "" : chat.optString("project_id");
        }
    }

    /** The chat's pin, or null when it has none. */
    JSONObject pin() { return pinOf(chat); }

    /** The pin of any chat row, or null when it has none or it is JSON null. */
    static JSONObject pinOf(JSONObject chat) {
        return chat == null || chat.isNull("pin") ? null : chat.optJSONObject("pin");
    }

    /** Whether the pin carries a reason why the hub no longer honours it. */
    static boolean pinBroken(JSONObject pin) {
        // A JSON null "why" is checked first because org.json's optString turns JSON null into the
        // text "null", which would count as a reason.
        return pin != null && !pin.isNull("why") && !pin.optString("why", "").isEmpty();
    }

    /** Configured accounts, in order: for a chat those it allows, for a draft those that can start one. */
    List<JSONObject> accounts() {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = st.optJSONArray("accounts");
        // A chat without "allowed_accounts" allows every configured account, because contains()
        // treats a missing list as no limit.
        JSONArray allowed = chat == null ? null : chat.optJSONArray("allowed_accounts");
        if (all != null) for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i); if (a == null) continue;
            // A draft keeps an account unless the account says can_start false. A missing flag
            // counts as allowed.
            boolean ok = chat == null ? a.optBoolean("can_start", true) : contains(allowed, a.optString("id"));
            if (ok) out.add(a);
        }
        return out;
    }

    /**
     * A null list means no restriction, so every id passes.
     */
    private static boolean contains(JSONArray a, String id) {
        if (a == null) return true;
        for (int i = 0; i < a.length(); i++) if (id.equals(a.optString(i))) return true;
        return false;
    }

    /** The provider kind of one account id, "" when it isn't configured here. */
    String kindOf(String id) {
        JSONArray a = st.optJSONArray("accounts");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // The first row with the id wins if ids repeat.
            if (o != null && id.equals(o.optString("id"))) return o.optString("kind");
        }
        return "";
    }

    /** The provider of the account, else of the model; "" when neither is known. */
    String kind() {
        // The account's configured kind outranks the model's. The model is consulted only for an
        // account this hub doesn't know.
        String k = kindOf(account);
        if (!k.isEmpty()) return k;
        return kindOfModel();
    }

    /** Which provider's model list offers the model; a claude-* id no list names is still Claude's. */
    private String kindOfModel() {
        if (model.isEmpty()) return "";
        // Claude's list is checked first, so a model id offered by several providers resolves to
        // "claude".
        if (has(Chat.byKind(st, "models", "claude"), model)) return "claude";
        JSONObject all = st.optJSONObject("models");
        if (all != null) for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String k = it.next();
            if (has(all.optJSONArray(k), model)) return k;
        }
        // An id no list offers still maps to Claude when it has the claude- prefix, e.g.
        // "claude-x" maps to "claude" while "x" maps to "".
        return model.startsWith("claude-") ? "claude" : "";
    }

    private static boolean has(JSONArray a, String id) {
        if (a != null) for (int i = 0; i < a.length(); i++) if (Hub.optId(a.opt(i)).equals(id)) return true;
        return false;
    }

    /**
     * These lists follow kind(), so a new account or model can swap all three lists. Run
     * normalize() afterwards.
     */
    JSONArray models()   { return Chat.byKind(st, "models",  kind()); }
    JSONArray efforts()  { return Chat.byKind(st, "efforts", kind()); }
    JSONArray accesses() { return Chat.byKind(st, "access",  kind()); }

    /** The device list; for a chat without auto moves, the auto entries are left out. */
    JSONArray devices() {
        JSONArray d = st.optJSONArray("devices");
        if (d == null) return new JSONArray();
        // Drafts see every device. A chat drops auto entries unless auto_moves is true. Entries
        // that aren't objects are kept.
        if (chat != null && !chat.optBoolean("auto_moves")) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < d.length(); i++) {
                JSONObject o = d.optJSONObject(i);
                if (o == null || !o.optBoolean("auto")) kept.put(d.opt(i));
            }
            return kept;
        }
        return d;
    }

    /** Whether one choice may be changed: for a chat, as its switchable offers say; for a draft,
     *  everything except the device of a non-Claude chat. */
    boolean can(String key) {
        if (chat == null) {
            // Until kind() resolves to "claude", including when it is "", a draft's device is
            // locked.
            if ("device".equals(key)) return "claude".equals(kind());
            return true;
        }
        JSONObject sw = chat.optJSONObject("switchable");
        // A missing "switchable" object, or a missing key in it, locks the choice.
        return sw != null && sw.optBoolean(key, false);
    }

    /** Why the choice is locked, in the hub's sentence when it gave one. */
    String why(String key) {
        // The hub's per-key reason wins. The fixed sentences below apply only when it gave none or
        // gave "".
        String r = chat == null ? "" : chat.optJSONObject("switch_reason") == null ? ""
                : chat.optJSONObject("switch_reason").optString(key, "");
        if (!r.isEmpty()) return r;
        switch (key) {
            case "account": return "this chat stays on its provider";
            case "device":  return chat != null ? "can't move it now" : "only Claude chats run on other devices";
            case "fast":    return "only Claude and Codex have fast mode";
            case "effort":  return "this provider has no effort levels";
            default:        return "can't change now";
        }
    }

    // The chat's account label, or the id when it isn't configured here.
    String accountLabel() {
        JSONArray a = st.optJSONArray("accounts");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // A row without a label shows the id. An unconfigured account also shows its bare id.
            if (o != null && account.equals(o.optString("id"))) return o.optString("label", account);
        }
        return account;
    }

    /** usage embedded in one account row: {signed_in, usage:[{label, percent}]} */
    static String usage(JSONObject a) {
        // The row must not be null. A missing signed_in counts as signed in.
        StringBuilder sb = new StringBuilder();
        if (!a.optBoolean("signed_in", true)) sb.append("signed out");
        JSONArray u = a.optJSONArray("usage");
        if (u != null) for (int i = 0; i < u.length(); i++) {
            JSONObject w = u.optJSONObject(i); if (w == null) continue;
            if (sb.length() > 0) sb.append(" · ");
            // Percentages are rounded, and a missing percent reads as NaN, which rounds to 0. For
            // example, signed out with usage [{label "Week", percent 42.6}] gives "signed out ·
            // Week 43%".
            sb.append(w.optString("label")).append(' ').append(Math.round(w.optDouble("percent"))).append('%');
        }
        return sb.toString();
    }

    // ── live labels: what the composer bar and the sheet rows show ──
    String modelLabel()   { return model.isEmpty() ? "Default model" : Labels.modelName(Hub.labelOf(models(), model)); }
    /** the effort a chat would run at — its own, else the hub's default for this provider */
    String effortLabel()  {
        // An empty own effort falls back to the provider default. If both are "", the label is ""
        // rather than a lookup of "".
        String e = effort.isEmpty() ? defaultEffort() : effort;
        return e.isEmpty() ? "" : Hub.labelOf(efforts(), e);
    }
    String defaultEffort() {
        JSONObject defaults = st == null ? null : st.optJSONObject("default_efforts");
        // Defaults are keyed by provider kind, so an unknown kind gets "".
        return defaults != null ? defaults.optString(kind(), "") : "";
    }
    String accessLabel()  { return Hub.labelOf(accesses(), access); }
    String deviceLabel()  {
        // The hub's label for an automatically chosen device wins.
        String auto = chat == null || chat.isNull("auto_label") ? "" : chat.optString("auto_label", "");
        // An auto label of JSON null is read as "" so it isn't shown as "null".
        if (!auto.isEmpty()) return auto;
        // An auto entry shows its pick label.
        JSONArray devices = devices();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject o = devices.optJSONObject(i);
            // This only matches auto entries that devices() kept. For a chat without auto moves,
            // those entries fall through to the plain label lookup.
            if (o != null && o.optBoolean("auto") && device.equals(o.optString("id")))
                return o.optString("pick_label", o.optString("label"));
        }
        return Hub.labelOf(devices, device);
    }
    String projectLabel() {
        if (project.isEmpty()) return "No project";
        JSONArray ps = st.optJSONArray("projects");
        if (ps != null) for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.optJSONObject(i);
            if (o != null && project.equals(o.optString("id"))) return o.optString("name");
        }
        return "Project";
    }

    /** The three live hints a composer wears: provider seal, model, effort. */
    void badges(Composer c) {
        JSONArray effs = efforts();
        // The effort badge is told whether this provider has efforts at all.
        c.badges(Labels.logo(kind()), modelLabel(), Labels.effortBadge(effortLabel(), effs.length() > 0));
    }

    /** Keep a choice only while the list still offers it, else take the list's first entry;
     *  "" when the list is empty. */
    static String valid(JSONArray opts, String id) {
        // An empty or missing list yields "". An id no longer offered falls back to the first
        // entry, e.g. options [a, b] with id "c" gives "a".
        if (opts == null || opts.length() == 0) return "";
        for (int i = 0; i < opts.length(); i++)
            if (Hub.optId(opts.opt(i)).equals(id)) return id;
        return Hub.optId(opts.opt(0));
    }

    /** Re-seat every dependent value so each choice is one the current lists offer. */
    void normalize() {
        List<JSONObject> all = accounts();
        boolean own = false;
        for (JSONObject a : all) own |= a.optString("id").equals(account);
        // An account no longer offered is replaced by the first offered one. With nothing offered,
        // the old id is left as it was.
        if (!own && !all.isEmpty()) account = all.get(0).optString("id");
        model = valid(models(), model);
        // A provider without efforts clears the effort. Otherwise an empty effort is first
        // replaced by the provider default, so the default is stored explicitly.
        effort = efforts().length() == 0 ? "" : valid(efforts(), effort.isEmpty() ? defaultEffort() : effort);
        access = valid(accesses(), access);
        // Only Claude chats run on a chosen device.
        device = "claude".equals(kind()) ? valid(devices(), device) : "";
        // A new chat doesn't start on an offline hub device.
        JSONArray devices = devices();
        // Only drafts are checked. An offline hub device is cleared, not swapped for another. A
        // missing "online" counts as online.
        if (chat == null) for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d != null && device.equals(d.optString("id"))
                    && d.optBoolean("hub") && !d.optBoolean("online", true)) device = "";
        }
        if (!project.isEmpty()) {
            JSONArray projects = st.optJSONArray("projects");
            boolean found = false;
            if (projects != null) for (int i = 0; i < projects.length(); i++)
                found |= project.equals(projects.optJSONObject(i) == null ? null : projects.optJSONObject(i).optString("id"));
            // A project id no longer listed reverts to no project.
            if (!found) project = "";
        }
    }

    // ── the Change sheet: choices that may move, and why not when they can't ──

    /** Called with the changed key and its new value; "project" comes from a new chat only. */
    interface Changed { void apply(String key, Object value); }

    /** Fills {@code sheet} with two cards: Project (new chats only), Permission and Device; then
     *  Account, the pin, Model, Effort and Fast mode. Locked rows show why; rows open the pickers. */
    void rows(Activity a, Sheet sheet, Changed changed) {
        // A draft's Project row is always allowed, so it needs no lock reason.
        LinearLayout c = sheet.card();
        if (chat == null) {
            c.addView(row(a, Ui.I_FOLDER, "Project", projectLabel(), true, null,
                    () -> pickProject(a, changed)), Ui.fill());
            c.addView(Ui.gap(a));
        }
        c.addView(row(a, Ui.I_LOCK_OPEN, "Permission", accessLabel(),
                can("access"), why("access"), () -> pickList(a, "Permission", accesses(), access, "access", changed)), Ui.fill());
        // The Device row appears only for Claude and only when there is a device to show.
        if ("claude".equals(kind()) && devices().length() > 0) {
            c.addView(Ui.gap(a));
            c.addView(row(a, Ui.I_MONITOR, "Device", deviceLabel(),
                    can("device"), why("device"), () -> pickList(a, "Device", devices(), device, "device", changed)), Ui.fill());
        }
        // ── Card 2: Account, Model, Effort, Fast mode ──
        c = sheet.card();
        c.addView(row(a, Ui.I_USER, "Account", accountLabel(),
                can("account"), why("account"), () -> pickAccount(a, changed)), Ui.fill());
        // The pin row sits under Account, for a started chat that has a pin or an account to pin.
        if (chat != null && chat.has("pin") && (pin() != null || !account.isEmpty())) {
            c.addView(Ui.gap(a));
            c.addView(pinRow(a, changed), Ui.fill());
        }
        c.addView(Ui.gap(a));
        c.addView(row(a, Ui.I_SPARKLES, "Model", modelLabel(),
                can("model") && models().length() > 0, why("model"), () -> pickList(a, "Model", models(), model, "model", changed)), Ui.fill());
        // Providers without effort levels get no Effort row at all.
        if (efforts().length() > 0) {
            c.addView(Ui.gap(a));
            c.addView(row(a, Ui.I_BRAIN, "Effort", effortLabel(),
                    can("effort"), why("effort"), () -> pickList(a, "Effort", efforts(), effort, "effort", changed)), Ui.fill());
        }
        c.addView(Ui.gap(a));
        LinearLayout fast = Ui.cardRow(a, Ui.disc(a, Ui.I_GAUGE, 44), "Fast mode",
                can("fast") ? "for every chat on this PC" : why("fast"),
                can("fast") ? Ui.FG : Ui.G600, null);
        // The switch is the row's action; it is disabled when fast mode can't change.
        Switch sw = new Switch(a); sw.setChecked(this.fast); sw.setEnabled(can("fast"));
        // The state is set before the listener is attached, so the initial value does not fire
        // changed.
        sw.setOnCheckedChangeListener((b, on) -> changed.apply("fast", on));
        fast.addView(sw);
        c.addView(fast, Ui.fill());
    }

    // ── the chat's account pin ──
    // A switch that pins the chat to its account or unpins it; a broken pin shows an amber
    // mark and the hub's tip.
    private LinearLayout pinRow(Activity a, Changed changed) {
        JSONObject pin = pin();
        boolean broken = pinBroken(pin);
        View disc = Ui.disc(a, pin != null ? Ui.I_LOCK : Ui.I_LOCK_OPEN, 44);
        // This relies on Ui.disc returning a FrameLayout whose first child is the glyph TextView.
        // Anything else throws ClassCastException.
        if (broken) ((TextView) ((FrameLayout) disc).getChildAt(0)).setTextColor(Ui.AMBER);
        // A project pin gets its own row, with a button to pin just this chat.
        if (pin != null && "project".equals(pin.optString("scope"))) {
            // A project-wide pin gets no switch here. Its button pins just this chat and is shown
            // only when there is an account to pin to.
            LinearLayout r = Ui.cardRow(a, disc, "This project keeps its chats on " + pin.optString("label"),
                    broken ? pin.optString("tip") : "Harbor won't switch them; at a usage limit they wait for the reset", Ui.FG, null);
            Ui.wrapSub(r, 3);
            if (!account.isEmpty())
                r.addView(Ui.rowButton(a, "Pin this chat", false, t -> changed.apply("pin", account)));
            return r;
        }
        LinearLayout row = Ui.cardRow(a, disc,
                pin != null
                        ? "Pinned to " + pin.optString("label")
                        : "Keep this chat on " + accountLabel(),
                broken ? pin.optString("tip")
                        : "Harbor won't switch it to another account; at a usage limit it waits for the reset", Ui.FG, null);
        Ui.wrapSub(row, 3);
        Switch sw = new Switch(a); sw.setChecked(pin != null);
        sw.setContentDescription(pin != null ? "Unpin" : "Keep this chat on " + accountLabel());
        // Switching off sends a null value, which is the unpin request.
        sw.setOnCheckedChangeListener((b, on) -> changed.apply("pin", on ? account : null));
        row.addView(sw);
        return row;
    }

    private LinearLayout row(Activity a, String glyph, String label, String value, boolean allowed, String why, Runnable open) {
        LinearLayout r = Ui.cardRow(a, Ui.disc(a, glyph, 44), label,
                allowed ? value : value + " · " + why, allowed ? Ui.FG : Ui.G600, allowed ? t -> open.run() : null);
        if (allowed) r.addView(Ui.chevron(a));
        return r;
    }

    void pickModel(Activity a, Changed changed) {
        // These entry points sit outside the sheet, so they repeat its lock test and toast the
        // reason instead of opening an empty or locked picker.
        if (!can("model") || models().length() == 0) { Ui.toast(a, "The model can't change now: " + why("model")); return; }
        pickList(a, "Model", models(), model, "model", changed);
    }
    void pickEffort(Activity a, Changed changed) {
        if (!can("effort") || efforts().length() == 0) { Ui.toast(a, "The effort can't change now: " + why("effort")); return; }
        pickList(a, "Effort", efforts(), effort, "effort", changed);
    }

    private void pickList(Activity a, String title, JSONArray opts, String current, String key, Changed changed) {
        List<Sheet.Option> items = new ArrayList<>();
        // For a device pick, the chat's device_why gives the hub's reason a device can't be picked.
        boolean judged = chat != null && "device".equals(key) && chat.has("device_why");
        JSONObject moved = judged ? chat.optJSONObject("device_why") : null;
        for (int i = 0; i < opts.length(); i++) {
            Object o = opts.opt(i);
            String sub = ""; boolean on = true;
            if (o instanceof JSONObject) {
                JSONObject j = (JSONObject) o;
                // Auto entries show their description.
                sub = j.optBoolean("auto") ? j.optString("desc", "") : "";
                // A device counts as offline only when "online" is present, non-null and false.
                boolean stale = j.has("online") && !j.isNull("online") ? !j.optBoolean("online") : false;
                // Only hub devices become unpickable when offline. Other devices stay pickable
                // with their description.
                if (j.optBoolean("hub") && stale) {
                    // An offline hub device can't be picked.
                    sub = "Harbor · off";
                    on = false;
                }
                // Rows the hub marks disabled are shown but can't be picked.
                if (j.has("enabled") && !j.optBoolean("enabled", true)) {
                    on = false;
                }
            }
            // The hub's reason locks the row and replaces its sub-label.
            String locked = moved == null ? "" : moved.optString(Hub.optId(o), "");
            if (!locked.isEmpty()) { sub = locked; on = false; }
            items.add(new Sheet.Option(Hub.optId(o), Hub.optLabel(o), sub, on));
        }
        Sheet.pick(a, title,
                // Say how a move works, on the sheet that can do it.
                judged
                        ? "The chat moves to the device you pick, with its Claude session, and goes on there."
                        : null, items, current, id -> {
            // Picking the current value again fires nothing.
            if (!id.equals(current)) changed.apply(key, id);
        });
    }

    void pickAccount(Activity a, Changed changed) {
        List<Sheet.Option> items = new ArrayList<>();
        // The pinned account's row shows a lock, and the note above the list says why.
        JSONObject pin = pin();
        String pinned = pinAccount(pin);
        for (JSONObject acc : accounts()) {
            String id = acc.optString("id");
            Sheet.Option opt = new Sheet.Option(id,
                    acc.optString("label", id), usage(acc), true,
                    Ui.accountMark(a, Labels.logo(acc.optString("kind")),
                            acc.optString("badge"), 28, acc.optString("photo")));
            // The lock is only a mark. The pinned row stays pickable.
            opt.locked = !pinned.isEmpty() && pinned.equals(id);
            items.add(opt);
        }
        Sheet.pick(a, "Account",
                chat == null
                        ? "Any provider can lead a chat. OpenCode works alone, without subagents."
                        : pin == null
                                ? null
                                : pinBroken(pin)
                                        ? sentence(pin.optString("tip")) + " Pick another account to keep it on that one."
                                        : "project".equals(pin.optString("scope"))
                                                ? "This project keeps its chats on " + pin.optString("label") + ". Pick another to keep this chat on that one."
                                                : "Pinned to " + pin.optString("label")
                                                        + ": Harbor won't switch it. "
                                                        + "Pick another to keep it on that one.",
                items, account, id -> changed.apply("account", id));
    }

    /** Ends the text with a period unless it is empty or already ends a sentence. */
    static String sentence(String s) {
        // For example, "Limit reached" gives "Limit reached.", while "" and "Done!" are left as
        // they are.
        return s.isEmpty() || s.endsWith(".") || s.endsWith("!") || s.endsWith("?") ? s : s + ".";
    }

    /** The account a pin names — "" when there is none. */
    static String pinAccount(JSONObject pin) {
        // A JSON null account is read as "" so it isn't taken as the text "null".
        return pin == null || pin.isNull("account") ? "" : pin.optString("account", "");
    }
    private void pickProject(Activity a, Changed changed) {
        List<Sheet.Option> items = new ArrayList<>();
        // The "" id stands for no project and matches an empty project, so that row carries the
        // check mark.
        items.add(new Sheet.Option("", "No project", "runs in your home folder on the PC", true));
        JSONArray ps = st.optJSONArray("projects");
        if (ps != null) for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.optJSONObject(i); if (o == null) continue;
            items.add(new Sheet.Option(o.optString("id"), o.optString("name"), "", true));
        }
        Sheet.pick(a, "Project", null, items, project, id -> changed.apply("project", id));
    }
}
