package dev.harbor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A WALK. Each screen offers a list, one row opens the next, a search box
 * narrows it.
 *
 * The whole walk lives on the HUB (/v1/projects/rows), not in this file.
 * This screen asks as the search changes and paints what comes back.
 *
 * Which PC the project lands on can be picked here when more than one is
 * paired, and the walk then asks that one.
 */
public class NewProject extends Base {
    /** The project lands on the hub this was opened from, unless a second
     *  PC is paired and the user picks another here. */
    private String pc = "";  // "" = this hub; else the hub_id the walk addresses
    private String pcName = "";
    private JSONObject st;

    private String step = "sources";
    private String dir = "";
    private JSONObject first;

    private TextView crumb;
    private TextView back;
    private TextView pcChip;
    private EditText box;
    private LinearLayout statuses;
    private LinearLayout list;
    private TextView addHere;

    /** A folder create, add or clone in flight: no other action starts
     *  while it runs. */
    private String busy;
    /** The last failure, shown above the rows until the next action. */
    private String error;

    /** Counts requests, so only the answer to the latest one is drawn. */
    private int asked;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (noHub()) return;

        LinearLayout col = frame("Add project", true);

        st = Hub.states.get(hub.id);

        LinearLayout nav = Ui.row(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        back = Ui.iconButton(this, Ui.I_LEFT, Ui.G700, v -> goBack());
        back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        back.setContentDescription("Back");
        nav.addView(back, new LinearLayout.LayoutParams(Ui.dp(36), Ui.dp(36)));
        crumb = Ui.bold(this, "Sources", 14f, Ui.G700);
        nav.addView(crumb, Ui.weight());

        // The machine the project lands on. Only offered when there is a
        // choice to make.
        pcChip = Ui.text(this, "", 13.5f, Ui.G700);
        pcChip.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        pcChip.setBackground(Ui.press(Ui.CARD, Ui.LINE, 14));
        pcChip.setOnClickListener(x -> pickPc());
        pcChip.setVisibility(View.GONE);
        nav.addView(pcChip, Ui.wrap());
        col.addView(nav, Ui.margins(Ui.fill(), 10, 0, 16, 4));

        box = Ui.input(this, "Search…", false);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        box.setPadding(Ui.dp(14), Ui.dp(11), Ui.dp(14), Ui.dp(11));
        box.setSingleLine(true);
        // Go opens the first row shown, if there is one.
        box.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Search-as-you-type without a round trip per character: 150ms of
        // quiet and it's one request.
        box.setOnEditorActionListener((v, id, e) -> { if (first != null) pick(first); return true; });
        box.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Editing the search drops the last failure message.
                error = null;
                Ui.main.removeCallbacks(typed);
                Ui.main.postDelayed(typed, 150);
            }
            public void beforeTextChanged(CharSequence s, int a, int c, int n) {}
            public void onTextChanged(CharSequence s, int a, int c, int n) {}
        });
        col.addView(box, Ui.margins(Ui.fill(), 16, 4, 16, 6));

        statuses = Ui.col(this);
        col.addView(statuses, Ui.margins(Ui.fill(), 20, 0, 20, 0));

        ScrollView scroll = new ScrollView(this);
        list = Ui.col(this);
        list.setPadding(Ui.dp(8), 0, Ui.dp(8), Ui.dp(24));
        scroll.addView(list);
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        addHere = Ui.button(this, "Add this folder", true, v -> run(act("add", "dir", dir)));
        addHere.setVisibility(View.GONE);
        col.addView(addHere, Ui.margins(Ui.fill(), 16, 6, 16, 14));

        String mode = getIntent().getStringExtra("step");
        // A "step" extra in the intent opens the walk partway in, instead of at sources.
        if (mode != null) step = mode;

        showPc();
        box.requestFocus();
        load();

        // Without cached state, the chip stays hidden until the state arrives. It only shows once
        // more than one PC is known.
        if (st == null) Ui.bg(this, hub::state, s -> { st = s; showPc(); });
    }

    /**
     * The same Runnable instance has to be posted and removed, or removeCallbacks would miss the
     * earlier one. Each keystroke restarts the 150ms wait, so typing "abc" quickly sends one
     * request.
     */
    private final Runnable typed = this::load;

    // --- the machine the project lands on --------------------------------

    private List<JSONObject> pcs() {
        List<JSONObject> out = new ArrayList<>();
        // No state means no PCs, which keeps the chip hidden.
        JSONArray hs = st == null ? null : st.optJSONArray("hubs");
        if (hs != null) for (int i = 0; i < hs.length(); i++) {
            JSONObject h = hs.optJSONObject(i);
            // A row the state didn't name can't be addressed — and "" would
            // mean THIS hub, which is the one you did not pick.
            if (h != null && !h.optString("id").isEmpty()) out.add(h);
        }
        return out;
    }

    private void showPc() {
        List<JSONObject> hs = pcs();
        if (pcName.isEmpty() && st != null) pcName = st.optString("hub_name", hub.label());
        pcChip.setText("On " + (pcName.isEmpty() ? hub.label() : pcName) + "  ▾");
        pcChip.setContentDescription("The PC that gets the project: " + pcName);
        // One PC isn't a choice, so it isn't offered as one.
        pcChip.setVisibility(hs.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void pickPc() {
        // Like the rows, the chip does nothing while busy: a running job is polled on its PC.
        if (busy != null) return;
        List<Sheet.Option> opts = new ArrayList<>();
        // This hub's own id maps to "", so picking it clears pc and requests carry no "pc" at all.
        String me = st == null ? "" : st.optString("hub_id");
        for (JSONObject h : pcs()) {
            String id = h.optString("id");
            boolean on = h.optBoolean("online", true);
            opts.add(new Sheet.Option(id.equals(me) ? "" : id, h.optString("name", id),
                on ? (id.equals(me) ? "this phone talks to it" : "") : "off", on));
        }
        Sheet.pick(this, "Which PC",
            "The project's folder is made on this PC, and its chats run there.",
            opts, pc, chosen -> {
                // Re-picking the current PC changes nothing and reloads nothing.
                if (chosen.equals(pc)) return;
                pc = chosen;
                pcName = "";
                // "" stands for this hub, so its name is looked up under me. With no match, pcName
                // stays "" and the next answer's pc_name fills it.
                for (JSONObject h : pcs())
                    if (h.optString("id").equals(chosen.isEmpty() ? me : chosen))
                        pcName = h.optString("name", h.optString("id"));
                // The folder belonged to the last machine: start over here.
                dir = "";
                error = null;
                showPc();
                load();
            });
    }

    /** The query for the current step, addressed to the chosen PC. */
    private JSONObject ask() throws Exception {
        JSONObject q = new JSONObject()
            .put("step", step).put("query", box.getText().toString()).put("dir", dir);
        // pc is only sent for a hub other than this one.
        if (!pc.isEmpty()) q.put("pc", pc);
        return q;
    }

    private void load() {
        // Each request takes a number. An answer whose number is no longer the latest is dropped,
        // so a slow reply to "ab" can't paint over the rows for "abc".
        int mine = ++asked;
        Ui.pool.execute(() -> {
            JSONObject ans = null;
            String failed = null;
            try {
                ans = hub.call("POST", "/v1/projects/rows", ask(), 40000);
            } catch (Hub.ApiError e) {
                // A hub built before this call answers "no such call" with
                // 404: not grounds to tell a user the HUB is gone.
                failed = e.code == 404 && "no such call".equals(e.getMessage())
                    ? older() : Hub.why(e);
            } catch (Exception e) {
                failed = Hub.why(e);
            }
            String f = failed;
            JSONObject a = ans;
            Ui.main.post(() -> {
                // A superseded answer, or one that arrives after the screen closed, is thrown
                // away, error included.
                if (mine != asked || isFinishing()) return;
                if (f != null) { failed(f); return; }
                // Polling reuses the same number. Any newer request, such as typing or a step,
                // ends the poll loop.
                draw(a);
                // The hub is still loading rows and says so: ask again.
                if (a.optBoolean("loading"))
                    Ui.main.postDelayed(() -> { if (mine == asked && !isFinishing()) load(); }, POLL_MS);
            });
        });
    }

    private String older() {
        return "Adding projects from the phone needs a newer Harbor on "
            + (pcName.isEmpty() ? hub.label() : pcName) + ": update it there.";
    }

    private void failed(String why) {
        // first is cleared too, so Go on the keyboard can't open a row that is no longer shown.
        list.removeAllViews(); first = null; statuses.removeAllViews();
        status(why, "error");
    }

    /** How long the walk waits between answers while something loads. */
    private static final long POLL_MS = 1200;

    private void draw(JSONObject ans) {
        // The hub's answer can move the walk to another step or folder, and that answer wins over
        // what was asked.
        step = ans.optString("step", step);
        dir = ans.optString("dir", dir);
        if (pcName.isEmpty()) { pcName = ans.optString("pc_name"); showPc(); }
        crumb.setText(ans.optString("label", "Sources"));
        // INVISIBLE still holds the 36dp slot, so the crumb stays put when back hides on the
        // sources step.
        back.setVisibility("sources".equals(step) ? View.INVISIBLE : View.VISIBLE);
        box.setHint(ans.optString("hint", "Search…"));

        // The button appears on the folder list and names the one you'd add.
        boolean here = "local".equals(step);
        addHere.setVisibility(here ? View.VISIBLE : View.GONE);
        if (here) addHere.setText("Add " + ans.optString("dir_label", "this folder"));

        // Statuses are rebuilt on every answer, so busy and error are redrawn each time or they
        // would vanish.
        statuses.removeAllViews();
        if (busy != null) status(busy, "subtle");
        if (error != null) status(error, "error");
        JSONArray ss = ans.optJSONArray("statuses");
        if (ss != null) for (int i = 0; i < ss.length(); i++) {
            JSONObject s = ss.optJSONObject(i);
            if (s != null) status(s.optString("text"), s.optString("tone"));
        }

        list.removeAllViews(); first = null;
        JSONArray rows = ans.optJSONArray("rows");
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            // The first non-null row is what Go picks. goBack also checks it for "..".
            if (first == null) first = r;
            list.addView(row(r), Ui.fill());
        }
    }

    private void status(String text, String tone) {
        TextView t = Ui.text(this, text, 13.5f,
            "error".equals(tone) ? Ui.RED : "warn".equals(tone) ? Ui.AMBER : Ui.G700);
        t.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        statuses.addView(t, Ui.fill());
    }

    // --- a row, and what opening it does ---------------------------------

    /** One line in the walk. The icon is a word in the wire; words this
     *  doesn't know fall back to a folder glyph. */
    private View row(JSONObject r) {
        LinearLayout row = Ui.row(this);
        row.setMinimumHeight(Ui.dp(52));
        row.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        row.setBackground(Ui.press(Color.TRANSPARENT, Color.TRANSPARENT, 16));

        // A real logo for GitHub rows; every other icon is a glyph.
        Bitmap bmp = "github".equals(r.optString("icon")) ? Ui.logo(this, "github.a8") : null;
        LinearLayout.LayoutParams icLp = Ui.margins(
            new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22)), 0, 0, 12, 0);
        if (bmp != null) {
            ImageView img = new ImageView(this);
            img.setImageBitmap(bmp);
            img.setAlpha(0.8f);  // a mark beside a list, not a button to aim at
            // The logo is smaller but offset so the text lines up with glyph rows: 2 + 18 + 14 =
            // 34dp, as 0 + 22 + 12 = 34dp.
            icLp = Ui.margins(new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 2, 0, 14, 0);
            row.addView(img, icLp);
        } else {
            row.addView(Ui.icon(this, glyph(r.optString("icon")), 17f, Ui.G700), icLp);
        }

        LinearLayout text = Ui.col(this);
        text.addView(Ui.subtitle(Ui.bold(this, r.optString("title"), 15f, Ui.FG)), Ui.fill());
        String detail = r.optString("detail");
        if (!detail.isEmpty())
            text.addView(Ui.subtitle(Ui.text(this, detail, 13.5f, Ui.G700)), Ui.fill());
        row.addView(text, Ui.weight());

        row.setOnClickListener(x -> pick(r));
        return row;
    }

    private static String glyph(String icon) {
        // An icon word from the wire, drawn from the icon font.
        switch (icon) {
            case "folder-git": return Ui.I_FOLDER_GIT;
            case "github": return Ui.I_BRANCH;
            case "link": return Ui.I_LINK;
            case "folder-plus": return Ui.I_FOLDER_PLUS;
            case "up": return Ui.I_UP;
            default: return Ui.I_FOLDER;
        }
    }

    private static JSONObject act(String kind, String key, String value) {
        // JSONObject.put declares a checked exception. The fallback has no kind, so run() hands it
        // to make().
        try { return new JSONObject().put("kind", kind).put(key, value); } catch (Exception e) { return new JSONObject(); }
    }

    // --- navigation ------------------------------------------------------

    private void pick(JSONObject r) {
        JSONObject a = r.optJSONObject("act");
        if (a != null) run(a);
    }

    private void run(JSONObject a) {
        // While busy, rows, Go, back and the add button all do nothing.
        if (busy != null) return;
        error = null;
        switch (a.optString("kind")) {
            case "step":  // another step of the walk
                step = a.optString("step", "sources");
                box.setText("");
                load();
                break;
            case "enter":  // into a folder
                dir = a.optString("dir");
                box.setText("");
                load();
                break;
            default:  // a side effect
                make(a);
        }
    }

    /** A folder create, add or clone: no other action starts while it runs,
     *  and a job the hub answers with is polled until it names a path. */
    private void make(JSONObject a) {
        String kind = a.optString("kind");
        busy = "clone".equals(kind) ? "Cloning " + a.optString("url") + "…"
            : "add".equals(kind) ? "Adding…" : "Creating…";
        // Reloads at once so the busy line shows above the rows.
        load();
        Ui.pool.execute(() -> {
            JSONObject res = null;
            String problem = null;
            try {
                JSONObject req = new JSONObject().put("act", a);
                if (!pc.isEmpty()) req.put("pc", pc);  // addressed to the chosen PC
                // The hub either answers with the project at once, and the
                // loop falls straight through, or with a job to poll.
                res = hub.call("POST", "/v1/projects", req, 40000);
                // A job is polled until its answer names a path. An answer with no job ends the
                // loop immediately.
                while (res != null && !res.optString("job").isEmpty() && res.optString("path").isEmpty()) {
                    Thread.sleep(POLL_MS);
                    // Leaving the screen only stops the asking here; nothing here cancels the job.
                    if (isFinishing()) return;
                    JSONObject q = new JSONObject().put("job", res.optString("job"));
                    if (!pc.isEmpty()) q.put("pc", pc);
                    // A dropped connection is retried a few times.
                    int tries = 0;
                    for (;;) {
                        try {
                            res = hub.call("POST", "/v1/projects/job", q, 40000);
                            break;
                        } catch (Hub.ApiError e) {
                            // A hub answering is an answer, not a
                            // connection to retry.
                            throw e;
                        } catch (IOException e) {
                            // Up to 6 tries in all, 1200ms apart, before the IOException ends the
                            // add.
                            if (++tries > 5) throw e;
                            Thread.sleep(POLL_MS);
                        }
                    }
                }
            } catch (Hub.ApiError e) {
                problem = e.code == 404 && "no such call".equals(e.getMessage())
                    ? older() : Hub.why(e);
            } catch (Exception e) { problem = Hub.why(e); }
            String p = problem;
            JSONObject r = res;
            Ui.main.post(() -> {
                // busy is left set here, but the screen is already closing.
                if (isFinishing()) return;
                busy = null;
                // A null answer with no exception still counts as a failure.
                if (p != null || r == null) {
                    error = p == null ? "The PC didn't say what happened" : p;
                    load();
                } else done(r);
            });
        });
    }

    /** The project was added or already existed: say so and open it. */
    private void done(JSONObject res) {
        // busy stays set, so nothing else starts and back leaves rather than climbs while the
        // project opens.
        busy = "Opening the project…";
        statuses.removeAllViews();
        status(busy, "subtle");
        String id = res.optString("id");
        String name = res.optString("name");
        String where = res.optString("pc_name");
        // Say what happened AND where it went, before the screen changes.
        Ui.toast(this, (res.optBoolean("existing")
            ? name + " is already a project"
            : "Added " + name) + (where.isEmpty() ? "" : " on " + where));
        // pc is "" for this hub.
        Chats.openProject(this, hub, id, pc);
    }

    /** Back up a level: in a folder with an empty search, follow its ".."
     *  row; otherwise return to the sources. */
    private void goBack() {
        // ".." is only followed with an empty search, since a search can push it out of first
        // place.
        if ("local".equals(step) && box.getText().length() == 0 && first != null
            && "..".equals(first.optString("title")))
            { run(first.optJSONObject("act")); return; }
        step = "sources"; dir = ""; error = null; box.setText(""); load();
    }

    @Override public void onBackPressed() {
        // Back climbs the walk before it leaves it, but not while an add
        // is under way.
        if (!"sources".equals(step) && busy == null) goBack();
        else super.onBackPressed();
    }

    /** Open the walk on one hub. */
    static void open(Activity from, Hub hub) {
        from.startActivity(new Intent(from, NewProject.class).putExtra("hub", hub.id));
    }
}
