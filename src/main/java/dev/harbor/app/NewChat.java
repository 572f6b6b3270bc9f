/*
 * Screen for starting a chat: the user writes the first message and picks project, device,
 * account, model, effort and access, then the chat is created on the hub. onCreate builds the
 * layout, wires the composer, slash and tag menus, and renders at once from the cached hub state;
 * a freshly fetched state follows. The first state goes through init, which fills a Run from saved
 * preferences, the state's defaults and intent extras; later states go through rebuilt, which
 * keeps the current choices. Each choice passes through change, which normalizes the run and lets
 * show redraw labels, badges and the work bar. start checks the input, saves the choices, posts
 * /v1/chats off the main thread and opens the new chat on success.
 */
package dev.harbor.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

public class NewChat extends Base {
    /**
     * Null until the first hub state arrives, so callbacks that need it return early while it is
     * null.
     */
    private Run run;
    private boolean autoDevice; // the device was guessed by Place.startOn, not chosen
    /**
     * Latest hub state, or null while there is neither a cached nor a fetched one.
     */
    private JSONObject st;
    private Composer comp;
    private Attach attach;
    private Slash slash;
    private Tags tags; // tag completion
    private WorkBar work;
    private TextView project, mainNote, placeNote;
    /**
     * Kept so that a second tap on the project label dismisses the open popup instead of stacking
     * another one.
     */
    private PopupWindow projectPop;
    private String mainOf; // the project whose main chat this starts
    private boolean picked; // the user chose the device themselves, so a guess must not overwrite it

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (noHub()) return;
        LinearLayout root = frame("", menuButton(), false);

        LinearLayout center = Ui.col(this);
        center.setGravity(Gravity.CENTER);
        center.setPadding(Ui.dp(28), 0, Ui.dp(28), Ui.dp(40));
        var heading = Ui.title(this, "What should we work on?", 30);
        heading.setGravity(Gravity.CENTER);
        center.addView(heading, Ui.fill());

        project = Ui.text(this, "", 16, Ui.G700);
        project.setGravity(Gravity.CENTER);
        project.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(8));
        project.setBackground(Ui.press(0, 0, 18));
        // Taps do nothing until a run exists, since the popup needs its current project.
        project.setOnClickListener(v -> { if (run != null) pickProject(); });
        LinearLayout.LayoutParams pl = Ui.wrap();
        pl.topMargin = Ui.dp(10);
        pl.gravity = Gravity.CENTER_HORIZONTAL;
        center.addView(project, pl);

        mainNote = Ui.text(this, "Starts the project's main chat: its header opens it from now on", 13, Ui.G600);
        mainNote.setGravity(Gravity.CENTER);
        mainNote.setVisibility(View.GONE);
        center.addView(mainNote, Ui.margins(Ui.fill(), 0, 4, 0, 0));

        placeNote = Ui.text(this, "", 13, Ui.G600);
        placeNote.setGravity(Gravity.CENTER);
        placeNote.setVisibility(View.GONE);
        center.addView(placeNote, Ui.margins(Ui.fill(), 0, 4, 0, 0));

        // the composer sits at the bottom, and the heading is centered over the rest of
        // the screen, hence the weight
        FrameLayout body = new FrameLayout(this);
        body.addView(center, frameFill());
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        attach = new Attach(this, hub, null);
        comp = new Composer(this, attach, "Chat with Claude…");
        comp.onSend = this::start;
        comp.onModel = () -> { if (run != null) run.pickModel(this, this::change); };
        comp.onEffort = () -> { if (run != null) run.pickEffort(this, this::change); };
        comp.onPlus = () -> Composer.addSheet(this, attach, run, this::change);
        work = new WorkBar(this, hub);

        LinearLayout bottom = Ui.col(this);
        bottom.addView(comp.badges, Ui.margins(Ui.wrap(), 8, 0, 8, -4));
        bottom.addView(comp.view, Ui.fill());
        bottom.addView(work.view, Ui.margins(Ui.fill(), 22, 0, 22, 0));
        root.addView(bottom, Ui.margins(Ui.fill(), 12, 0, 12, 12));
        comp.voice(hub);

        slash = new Slash(this, hub, this::slashPath, comp.edit, this::harbor);
        // The tag lookup is scoped to the chosen project, and the empty string is encoded while no
        // run exists.
        tags = new Tags(this, hub, () -> "/v1/tags?project=" + enc(run == null ? "" : run.project) + "&", comp.edit);
        body.addView(slash.view, Ui.margins(new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM), 12, 12, 12, 6));
        body.addView(tags.view, Ui.margins(new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM), 12, 12, 12, 6));
        // Moving the cursor lets both menus check whether they should open or close.
        comp.edit.onSelection = () -> { slash.update(); tags.update(); };
        comp.edit.backOpen = () -> slash.open() || tags.open();
        // Back closes the slash menu first, and the tag list only when the slash menu had nothing
        // to close.
        comp.edit.onBack = () -> { if (!slash.back()) tags.back(); };

        installDrawer(null);

        // start from the cached state, and rebuild when a fresh one arrives
        st = Hub.states.get(hub.id);
        // A cached state renders at once, without waiting for the network.
        if (st != null) init();
        Ui.bg(this, hub::state, s -> {
            boolean first = st == null;
            st = s;
            // init runs only for the first state; later states use rebuilt so that a refresh
            // doesn't reset what the user already picked.
            if (first) init(); else { run = rebuilt(); show(); }
        });

        // A text extra fills in the composer, for example a draft passed from another screen.
        String text = getIntent().getStringExtra("text");
        if (text != null) comp.edit.setText(text);
        comp.edit.requestFocus();
    }

    @Override protected void onPause() {
        super.onPause();
        if (comp.voice != null) comp.voice.cancel();
    }

    @Override void refresh() {
        // Only the state and the drawer are updated here; the run and its choices are left as they
        // are.
        Ui.bg(this, hub::state, s -> {
            st = s;
            if (side != null) side.render(s);
        });
    }

    @Override void onEvents(Set<String> types, boolean measuresMoved, boolean configMoved) {
        if ((measuresMoved || configMoved) && side != null && drawerOpen()) refresh();
    }

    /**
     * The preference file is named after the hub, so choices saved for one hub never seed another.
     */
    private SharedPreferences prefs() { return getSharedPreferences("newchat-" + hub.id, MODE_PRIVATE); }

    private void init() {
        JSONObject d = st.optJSONObject("defaults");
        if (d == null) d = new JSONObject();
        SharedPreferences p = prefs();
        run = new Run(st, null);
        // A saved choice wins over the state's default; a null project_id default becomes "",
        // meaning no project.
        run.project = p.getString("project", d.isNull("project_id") ? "" : d.optString("project_id"));
        run.device = p.getString("device", d.optString("device"));
        run.account = p.getString("account", d.optString("account"));
        run.model = p.getString("model", d.optString("model"));
        // one-time migration: a remembered "high" effort for claude is dropped so the default applies
        if (!p.getBoolean("effort_default_medium", false)) {
            // The flag is written either way, so this migration runs at most once per preference
            // file.
            SharedPreferences.Editor editor = p.edit().putBoolean("effort_default_medium", true);
            if ("claude".equals(run.kind()) && "high".equals(p.getString("effort", ""))) editor.remove("effort");
            editor.apply();
        }
        run.effort = p.getString("effort", d.optString("effort")); run.access = p.getString("access", d.optString("access"));
        run.fast = st.optBoolean("fast");
        String pr = getIntent().getStringExtra("project");
        // Intent extras win over both saved and default values.
        if (pr != null) run.project = pr;
        if (pr != null && getIntent().getBooleanExtra("main", false)) mainOf = pr;
        String dev = getIntent().getStringExtra("device");
        // A device passed in the intent counts as the user's own pick, so placeDevice leaves it
        // alone.
        if (dev != null) { run.device = dev; picked = true; }
        placeDevice(run);
        run.normalize();
        show();
    }

    // Guesses the device the project starts on, unless the user picked one; a guessed
    // device is dropped again once Place.startOn has none.
    private void placeDevice(Run r) {
        if (picked) return; // only change() undoes their choice, when they move the project
        String need = Place.startOn(r.st, r.project);
        // Example: device "" and startOn returns a device, so that device is used and marked
        // guessed. A device saved from an earlier visit and not guessed is kept even when startOn
        // returns one.
        if (need != null && (r.device.isEmpty() || autoDevice)) { r.device = need; autoDevice = true; }
        else if (need == null && autoDevice) { r.device = ""; autoDevice = false; }
    }

    // a fresh Run on the new state that keeps the current choices
    private Run rebuilt() {
        Run r = new Run(st, null);
        // picked and autoDevice live on the activity, not on the Run, so placeDevice below sees
        // the same flags as before.
        if (run != null) { r.project = run.project; r.account = run.account; r.model = run.model; r.effort = run.effort; r.access = run.access; r.device = run.device; r.fast = run.fast; }
        placeDevice(r);
        r.normalize();
        return r;
    }

    /**
     * Any encoding failure yields "", so the query stays well formed.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; } }

    // the slash menu is scoped to the run about to start
    private String slashPath() {
        if (run == null) return "/v1/slash";
        return "/v1/slash?project=" + enc(run.project) + "&account=" + enc(run.account) + "&device=" + enc(run.device) + "&access=" + enc(run.access);
    }

    // slash entries handled here, on the run about to start
    private void harbor(String id) {
        if (run == null) return;
        switch (id) {
            case "model": run.pickModel(this, this::change); break;
            case "effort": run.pickEffort(this, this::change); break;
            // The access in force before plan mode is kept so that "default" can restore it.
            case "plan": beforePlan = run.access; change("access", "plan"); Ui.toast(this, "Read only: this chat reads and plans, and changes nothing"); break;
            // When nothing was kept, or only "plan", access falls back to "".
            case "default": change("access", beforePlan != null && !beforePlan.equals("plan") ? beforePlan : ""); beforePlan = null; Ui.toast(this, "Permission: " + run.accessLabel()); break;
        }
    }

    private String beforePlan; // the access that plan mode replaced, given back by "default"

    @Override public void onBackPressed() {
        // With the drawer closed, back first closes an open slash or tag menu.
        if (!drawerOpen() && slash != null && (slash.back() || tags.back())) return;
        super.onBackPressed();
    }

    private void show() {
        slash.settings(run.account + "/" + run.device + "/" + run.access + "/" + run.project, "", "");
        run.badges(comp);
        project.setText(run.projectLabel() + "  ▾");
        mainNote.setVisibility(main() ? View.VISIBLE : View.GONE);
        String note = Place.note(st, run.project, run.device);
        placeNote.setText(note);
        placeNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        // The work bar gets the project only when no device is chosen, the same case in which
        // start may request a worktree.
        work.project = run.device.isEmpty() ? run.project : "";
        work.load();
        String k = run.kind();
        // The kind is capitalized for the hint, so "claude" becomes "Claude"; an empty kind also
        // reads as Claude.
        comp.edit.setHint("Chat with " + (k.isEmpty() ? "Claude" : Character.toUpperCase(k.charAt(0)) + k.substring(1)) + "…");
    }

    /**
     * The main flag holds only while the run is still on the project it was opened for; moving to
     * another project turns it off.
     */
    private boolean main() { return mainOf != null && !mainOf.isEmpty() && mainOf.equals(run.project); }

    private void change(String key, Object value) {
        switch (key) {
            // If the new account is of another kind, model, effort and access are cleared so that
            // normalize can choose values that suit it.
            case "account": { String k = run.kind(); run.account = (String)value; if (!k.equals(run.kind())) { run.model = ""; run.effort = ""; run.access = ""; } break; }
            case "model": run.model = (String)value; break;
            case "effort": run.effort = (String)value; break;
            case "access": run.access = (String)value; break;
            case "device": run.device = (String)value; picked = true; autoDevice = false; break;
            case "fast": run.fast = (Boolean)value; break;
            // Moving the project drops the user's device pick, so a device can be guessed again
            // for the new project.
            case "project": run.project = (String)value; picked = false; placeDevice(run); break;
        }
        // Each change is normalized before it is shown, whichever key was set.
        run.normalize();
        show();
    }

    private void pickProject() {
        if (projectPop != null && projectPop.isShowing()) { projectPop.dismiss(); return; }
        projectPop = ProjectPop.show(this, project, st, run.project,
            id -> { if (ProjectPop.ADD.equals(id)) NewProject.open(this, hub); else change("project", id); });
    }

    private void start() {
        // starting blocks a second send while a request is in flight.
        if (starting || st == null || run == null) return;
        String text = comp.edit.getText().toString().trim();
        if (text.isEmpty() && !attach.any()) { Ui.toast(this, "Write the first message"); return; }
        if (attach.busy()) { Ui.toast(this, "Still uploading…"); return; }
        if (run.account.isEmpty()) { Ui.toast(this, "This PC has no account to run with"); return; }
        // A guessed device is saved as "", so the next visit guesses again instead of pinning the
        // guess.
        prefs().edit().putString("project", run.project).putString("device", autoDevice ? "" : run.device).putString("account", run.account)
            .putString("model", run.model).putString("effort", run.effort).putString("access", run.access).apply();

        starting = true;
        comp.busy(true);
        JSONObject body = new JSONObject();
        try {
            // The project id is sent as a number, or as JSON null when no project is chosen.
            body.put("project_id", run.project.isEmpty() ? JSONObject.NULL : Hub.num(run.project))
                .put("device", run.device).put("account", run.account).put("model", run.model)
                .put("effort", run.effort).put("access", run.access).put("fast", run.fast)
                .put("text", text).put("files", attach.ids());
            // A worktree is requested only when no device is chosen.
            if (work.worktree && run.device.isEmpty()) body.put("worktree", true).put("base", work.base);
            if (main()) body.put("main", true);
        } catch (Exception ignored) {}
        if (work.worktree && run.device.isEmpty()) work.pending(false, "Creating worktree…");

        // The request runs on the pool and its result is posted back to the main thread.
        Ui.pool.execute(() -> {
            String id = null, err = null;
            try { id = hub.call("POST", "/v1/chats", body).optString("id"); }
            catch (Exception e) { err = Hub.why(e); }
            // Copied into finals so that the posted lambda can capture them.
            String chat = id, error = err;
            Ui.main.post(() -> {
                // The busy state is cleared before the finishing check, so it is reset even when
                // the screen is closing.
                starting = false;
                comp.busy(false);
                if (isFinishing()) return;
                // On failure the work bar is reloaded, which replaces the pending "Creating
                // worktree…" line.
                if (error != null) { Ui.toast(this, error); work.load(); }
                else { Chat.open(this, hub, chat); finish(); }
            });
        });
    }

    private boolean starting;

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Permission results go to both the attachments and voice input, each of which acts only
        // on its own request.
        attach.permission(code, results);
        if (comp.voice != null) comp.voice.permission(code, results);
    }

    /**
     * Activity results, such as picked files, are passed on to the attachments.
     */
    @Override protected void onActivityResult(int code, int ok, Intent data) { super.onActivityResult(code, ok, data); attach.result(code, ok, data); }
}
