/*
 * Builds the settings screen from the hub's tree through Prims.Screen and, unless opened as the
 * people screen, adds an integrations card and a section for this phone. Client screens open
 * through open(), which puts a completion callback into the clients' static changed hooks;
 * onDestroy clears those hooks, and Update.changed, only while they still hold this activity's
 * runnables. Update checks and installs run on Ui.pool and post back to the main thread. drawPhone
 * then rebuilds the phone section from latest, checking, installing, percent, updateWhy and
 * upToDate. Static helpers turn the running apk's versionCode into an x.y.z name.
 */
package dev.harbor.app;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import dev.harbor.shell.Shell;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Settings: the hub's settings tree and this phone's own settings. Its statics name the running
 * app's version.
 */
public class Settings extends Base {

    /** The client screens the hub's tree may open; whatsapp and discord take ":<pc>". */
    private static final String[] NATIVES = {"gmail", "whatsapp", "discord", "photo"};

    /**
     * Loads and draws the hub tree; its reload is passed as the completion callback, so closing a
     * client screen refreshes the tree.
     */
    private Prims.Screen screen;
    /** The hub's tree, the integrations card and this phone's own settings, in that order. */
    private LinearLayout tree, apps, phone;
    /** What the app sheets run when they close: redraws the tree and the integrations card. */
    private Runnable done;

    // The app update row: the best code known, and a check or install under way.
    private long latest;
    private boolean checking, installing;
    /**
     * Volatile because install's progress callback writes it on a pool thread while drawPhone
     * reads it on the main thread; -1 means the size is not known yet.
     */
    private volatile int percent = -1;
    private String updateWhy;
    private boolean upToDate;
    /**
     * One fixed instance, so onDestroy can tell by identity whether Update.changed still points at
     * this screen.
     */
    private final Runnable redraw = this::drawPhone;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (noHub()) return;
        // The people screen shows only the hub tree; apps and phone stay null, and the early
        // return below skips everything that uses them.
        boolean people = getIntent().getBooleanExtra("people", false);
        LinearLayout root = frame(people ? "People" : "Settings", true);
        sub(hub.label(), Ui.G700);
        ScrollView scroll = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(14), Ui.dp(4), Ui.dp(14), Ui.dp(24));
        scroll.addView(col);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        tree = Ui.col(this);
        col.addView(tree, Ui.fill());

        screen = new Prims.Screen(this, hub, people ? "people" : "settings", tree, NATIVES, this::open);
        // On a failed load, whatever the tree held is replaced by a single hint.
        screen.load(() -> { tree.removeAllViews(); hintInto(tree, "Can't load the settings of " + hub.label() + " now."); });
        if (people) return;

        apps = Ui.col(this);
        col.addView(apps, Ui.fill());
        phone = Ui.col(this);
        col.addView(phone, Ui.fill());
        loadApps();
        latest = Update.known(this);
        // Lets update progress reported elsewhere redraw this screen's phone section.
        Update.changed = redraw;
        drawPhone();

        // Only a fresh start acts on the extras, not a recreate.
        if (b != null) return;
        // Any positive install extra starts an install at once; the rest of the intent is still
        // read below.
        if (getIntent().getLongExtra("install", 0) > 0) install();
        // When both extras are set, discord is opened and whatsapp is not; neither id carries a
        // PC, so open passes an empty pc.
        if (getIntent().getBooleanExtra("discord", false)) open("discord", screen::reload);
        else if (getIntent().getBooleanExtra("whatsapp", false)) open("whatsapp", screen::reload);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it is still ours, so a newer Settings instance that replaced the hook
        // keeps it.
        if (Update.changed == redraw) Update.changed = null;
        if (done != null) {
            if (Gmail.changed == done) Gmail.changed = null;
            if (WhatsApp.changed == done) WhatsApp.changed = null;
            if (Discord.changed == done) Discord.changed = null;
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Handed to Gmail, which handles the result of the screen it started in Gmail.show.
        Gmail.result(this, code, result, data);
    }

    /** Opens a client screen by its id; {@code onDone} runs when it closes. */
    private void open(String id, Runnable onDone) {
        int colon = id.indexOf(':');
        // "whatsapp:pc1" splits into kind "whatsapp" and pc "pc1"; "gmail" has no colon, so pc is
        // "".
        String kind = colon < 0 ? id : id.substring(0, colon), pc = colon < 0 ? "" : id.substring(colon + 1);
        // Wraps the caller's callback so the integrations card is also reloaded, but only when it
        // exists (not on the people screen).
        done = () -> { onDone.run(); if (apps != null) loadApps(); };
        switch (kind) {
            case "gmail": Gmail.changed = done; Gmail.show(this, hub); break;
            case "whatsapp": WhatsApp.changed = done; WhatsApp.show(this, hub, pc); break;
            case "discord": Discord.changed = done; Discord.show(this, hub, pc); break;
            // Picks an image, converts it with Avatars.forUpload, uploads the bytes, then PATCHes
            // the people record with the upload's id; all of this runs through Ui.bg, and only a
            // success shows the toast and runs onDone.
            case "photo": pickImage(uri -> Ui.bg(this, () -> {
                byte[] jpg = Avatars.forUpload(this, uri);
                String upload = hub.upload("photo.jpg", null, new ByteArrayInputStream(jpg), jpg.length).optString("id");
                return hub.call("PATCH", "/v1/people", new JSONObject().put("op", "photo").put("upload", upload));
            }, r -> { Ui.toast(this, "Photo changed"); onDone.run(); })); break;
            // Unknown kinds open nothing, though done has already been replaced.
            default: break;
        }
    }

    // ---- Integrations ----

    /** Reads Gmail, WhatsApp on every PC and Discord, then draws their card. */
    private void loadApps() {
        // The hub reads are blocking calls, so they run on the pool; drawing is posted back to the
        // main thread.
        Ui.pool.execute(() -> {
            List<String> pcs = hub.endpoints();
            Object gmail = read(null, "/v1/apps/gmail");
            List<Object> whatsapp = new ArrayList<>();
            // One entry per PC, in the same order as pcs, because drawApps pairs them by index.
            for (String pc : pcs) whatsapp.add(read(pc, "/v1/apps/whatsapp"));
            Object discord = read("", "/v1/apps/discord");
            // Skipped if the activity is closing by the time the reads finish.
            Ui.main.post(() -> { if (!isFinishing()) drawApps(pcs, gmail, whatsapp, discord); });
        });
    }

    /** The reply of one PC (null: the hub's picked one, as Gmail asks), or the reason it failed. */
    private Object read(String pc, String path) {
        // A JSONObject or similar reply on success, or the failure reason as a String; the drawing
        // code treats anything that is not a JSONObject as that reason.
        try { return pc == null ? hub.get(path) : hub.callOn(pc, "GET", path, null); } catch (Exception e) { return Hub.why(e); }
    }

    private void drawApps(List<String> pcs, Object gmail, List<Object> whatsapp, Object discord) {
        apps.removeAllViews();
        Prims.section(this, apps, "Integrations");
        LinearLayout card = Prims.card(this, apps);
        // A failed Gmail read shows its reason as the subtitle in the default grey.
        card.addView(appRow(Ui.I_USER, "Gmail", gmail instanceof JSONObject ? Gmail.summary((JSONObject) gmail) : (String) gmail,
                Ui.G700, "gmail"), Ui.fill());
        for (int i = 0; i < pcs.size(); i++) {
            Object st = whatsapp.get(i);
            card.addView(Ui.gap(this));
            // The PC's label is added only when there is more than one PC; the row id
            // "whatsapp:<pc>" is split again by open.
            card.addView(appRow(Ui.appTile(this, "whatsapp.a8", WhatsApp.BRAND, 26),
                    pcs.size() > 1 ? "WhatsApp on " + hub.labelOn(pcs.get(i)) : "WhatsApp", state(st),
                    color(st), "whatsapp:" + pcs.get(i)), Ui.fill());
        }
        card.addView(Ui.gap(this));
        card.addView(appRow(Ui.I_CHAT, "Discord", state(discord), color(discord), "discord"), Ui.fill());
    }

    private static String state(Object st) {
        return st instanceof JSONObject ? WhatsApp.summary((JSONObject) st) : (String) st;
    }

    private static int color(Object st) {
        // A reason string gets grey; a reply is turned into a tone by WhatsApp.tone and then a
        // colour by Discord.toneColor, for both WhatsApp and Discord rows.
        return st instanceof JSONObject ? Discord.toneColor(WhatsApp.tone((JSONObject) st)) : Ui.G700;
    }

    private LinearLayout appRow(Object icon, String title, String sub, int color, String id) {
        LinearLayout row = Ui.cardRow(this, icon, title, sub, Ui.FG, v -> open(id, screen::reload));
        // The subtitle is recoloured only if Discord.subOf finds it in the row.
        TextView s = Discord.subOf(row);
        if (s != null) s.setTextColor(color);
        row.addView(Ui.chevron(this));
        return row;
    }

    // ---- This phone ----

    private void drawPhone() {
        // Redraws can arrive via Update.changed or posted callbacks after the activity has started
        // finishing.
        if (isFinishing()) return;
        // Each call rebuilds the whole phone section from the current state.
        phone.removeAllViews();
        Prims.section(this, phone, "This phone");
        LinearLayout card = Prims.card(this, phone);
        card.addView(updateRow(), Ui.fill());

        Prims.section(this, phone, "Notifications");
        card = Prims.card(this, phone);
        // Notes.KINDS and Notes.LABELS are read in parallel by index.
        for (int i = 0; i < Notes.KINDS.length; i++) {
            String kind = Notes.KINDS[i];
            card.addView(toggle(Notes.LABELS[i], null, Notes.on(this, kind), on -> Notes.set(this, kind, on)), Ui.fill());
            card.addView(Ui.gap(this));
        }
        SharedPreferences np = Notes.prefs(this);
        int from = Notes.quietFrom(this), to = Notes.quietTo(this);
        // A negative bound means unset; quiet hours count as on only when both bounds are set.
        boolean quiet = from >= 0 && to >= 0;
        card.addView(toggle("Quiet hours", quiet ? Notes.hm(from) + " \u2013 " + Notes.hm(to) : "Off", quiet, on -> {
            // 22:00 to 07:00 until changed.
            np.edit().putInt("qfrom", on ? 1320 : -1).putInt("qto", on ? 420 : -1).apply();
            // Redrawing shows or hides the From and Until rows to match the switch.
            drawPhone();
        }), Ui.fill());
        if (quiet) {
            card.addView(Ui.gap(this));
            card.addView(timeRow("From", "qfrom", from), Ui.fill());
            card.addView(Ui.gap(this));
            card.addView(timeRow("Until", "qto", to), Ui.fill());
        }

        // The "Other apps" section is left out entirely when no grant exists.
        List<LocalGate.Grant> grants = LocalApi.gate(this).grants();
        if (grants.isEmpty()) return;
        Prims.section(this, phone, "Other apps");
        card = Prims.card(this, phone);
        for (LocalGate.Grant g : grants) {
            // A gap goes only between rows, not before the first.
            if (card.getChildCount() > 0) card.addView(Ui.gap(this));
            LinearLayout row = Ui.cardRow(this, Ui.I_PLUG, g.label, "Chats with \u201c" + g.title + "\u201d", Ui.FG, null);
            row.addView(Ui.danger(Ui.rowButton(this, "Remove", false, v -> Ui.dialog(this)
                    .setTitle("Stop " + g.label + " chatting with \u201c" + g.title + "\u201d?")
                    .setMessage("It can pair again only when you allow it.")
                    .setPositiveButton("Remove", (d, w) -> { LocalApi.gate(this).revoke(g.hash); drawPhone(); })
                    .setNegativeButton("Cancel", null).show())));
            card.addView(row, Ui.fill());
        }
    }

    private interface Flip { void on(boolean on); }

    private LinearLayout toggle(String title, String sub, boolean on, Flip flip) {
        LinearLayout row = Ui.cardRow(this, null, title, sub, Ui.FG, null);
        Switch sw = new Switch(this);
        sw.setChecked(on);
        // Set after setChecked, so drawing the initial state does not call flip.
        sw.setOnCheckedChangeListener((v, now) -> flip.on(now));
        row.addView(sw);
        return row;
    }

    /** A quiet-hours bound, picked on a clock and kept in minutes after midnight. */
    private LinearLayout timeRow(String title, String key, int minutes) {
        LinearLayout row = Ui.cardRow(this, Ui.I_CLOCK, title, Notes.hm(minutes), Ui.FG, v ->
                new TimePickerDialog(this, (p, h, m) -> {
                    // 22:30 is stored as 22·60 + 30 = 1350.
                    Notes.prefs(this).edit().putInt(key, h * 60 + m).apply();
                    drawPhone();
                }, minutes / 60, minutes % 60, true).show());
        row.addView(Ui.chevron(this));
        return row;
    }

    /** Harbor's own version: tap to check; Install when a newer one is known. */
    private LinearLayout updateRow() {
        String title = "Harbor " + myName(this), sub;
        int color = Ui.G700;
        boolean newer = latest > myCode(this);
        if (newer) title += " \u2192 " + name(latest);
        // Priority runs: installing, then checking, then an error, then a newer known version,
        // then idle.
        if (installing) sub = percent < 0 ? "Getting the update\u2026" : "Downloading\u2026 " + percent + "%";
        else if (checking) sub = "Checking for updates\u2026";
        else if (updateWhy != null) { sub = updateWhy; color = Ui.RED; }
        else if (newer) {
            String failed = Update.failure(this, latest);
            // An empty string from Update.failure is taken to mean no failed install of that
            // version.
            sub = failed.isEmpty() ? "Ready to install" : "It didn't install: " + failed;
            if (!failed.isEmpty()) color = Ui.AMBER;
        }
        else sub = upToDate ? "Up to date" : "Tap to check for updates";
        // Tapping the row starts a check; check ignores taps while a check or install is under
        // way.
        LinearLayout row = Ui.cardRow(this, Ui.I_DOWNLOAD, title, sub, Ui.FG, v -> check());
        Ui.wrapSub(row, 3);
        TextView s = Discord.subOf(row);
        if (s != null) s.setTextColor(color);
        // The restart shows only when code staged for the shell is newer than the running one.
        if (Shell.staged(this) > Shell.code())
            row.addView(Ui.rowButton(this, "Restart now", true, v -> Swap.now(this)));
        else if (newer && !installing)
            row.addView(Ui.rowButton(this, "Install", true, v -> install()));
        return row;
    }

    private void check() {
        if (checking || installing) return;
        checking = true;
        updateWhy = null;
        drawPhone();
        // The worker holds only the application context, not the activity.
        Context app = getApplicationContext();
        Ui.pool.execute(() -> {
            long code = -1; String why = null;
            // If the check throws, code stays -1 and the reason from Update.why is kept.
            try { code = Update.check(app, true); } catch (Exception e) { why = Update.why(e); }
            long got = code; String err = why;
            Ui.main.post(() -> {
                checking = false;
                // A failed check (-1) leaves the last known code in place.
                if (got >= 0) latest = got;
                updateWhy = err;
                // With an error, upToDate is false, and so is it when a newer code than the
                // running one came back.
                upToDate = err == null && got <= myCode(this);
                drawPhone();
            });
        });
    }

    private void install() {
        if (installing) return;
        installing = true;
        percent = -1;
        updateWhy = null;
        drawPhone();
        Context app = getApplicationContext();
        Ui.pool.execute(() -> {
            String why = null;
            try {
                Update.install(app, (d, total) -> {
                    // For example, d = 3,000,000 of total 12,000,000 gives 25; an unknown total
                    // gives -1, which shows as "Getting the update…".
                    int p = total > 0 ? (int) (d * 100 / total) : -1;
                    // Only a new whole percent is drawn.
                    if (p != percent) { percent = p; Ui.main.post(this::drawPhone); }
                }, false);
            } catch (Exception e) { why = Update.why(e); }
            String err = why;
            // Clearing installing brings the Install button back if the update is still newer than
            // the running app.
            Ui.main.post(() -> { installing = false; updateWhy = err; drawPhone(); });
        });
    }

    /** The running app's code: the apk's versionCode, on the same scale as the release manifest. */
    @SuppressWarnings("deprecation")
    static long myCode(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // API 28 and up reads the full long version code; older releases have only the int
            // versionCode.
            return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields 0, so any known release counts as newer.
            return 0;
        }
    }

    /** "x.y.z" of a code x·1,000,000 + y·1,000 + z: 109003 is "0.109.3". */
    static String name(long code) {
        // Likewise 2001005 gives "2.1.5"; the middle part keeps the thousands and drops the
        // millions.
        return code / 1000000 + "." + code / 1000 % 1000 + "." + code % 1000;
    }

    /** The running app's version name. */
    static String myName(Context ctx) {
        return name(myCode(ctx));
    }
}
