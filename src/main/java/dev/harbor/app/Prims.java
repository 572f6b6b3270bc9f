/*
 * Prims turns the hub's JSON tree into native views and sends taps back to the hub. Screen.load
 * posts the advertised primitive kinds to the screen's endpoint, and draw renders the reply as
 * section headers over cards of rows. A row's tap opens a dialog, a sheet, the browser or a native
 * screen, and post sends the outcome to the /do endpoint, whose reply tree is drawn in full again.
 * Network work runs on Ui.pool, results hop to Ui.main, and they are dropped once the activity is
 * finishing.
 */
package dev.harbor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders a screen from the hub's primitive-tree JSON (POST /v1/ui/{screen}) using the app's own
 * widgets (Ui: cards / rows / sheets). Each tap is sent back to the hub, which answers with a full
 * replacement tree.
 */
final class Prims {

    /** Primitive kinds this client renders. */
    static final String[] KNOWN = {"section", "row", "multi", "pick", "do", "url", "native"};

    /** The prims array sent with every request: the known set plus each client-native kind as native:<id>. */
    static JSONArray prims(String[] natives) {
        // The known kinds come first, then the natives, in array order; for natives {"scan"} the
        // result is the seven known names followed by "native:scan".
        JSONArray a = new JSONArray();
        for (String p : KNOWN) a.put(p);
        for (String n : natives) a.put("native:" + n);
        return a;
    }

    /** Opens a client-native screen for a tap {kind:"native", screen:<id>}; {@code onDone} runs on return. */
    interface Native { void open(String id, Runnable onDone); }

    /** A bound screen: fetch + dispatch on a given activity, rendering into a container. */
    static final class Screen {
        /**
         * All fields are fixed at construction; name forms both request paths, and natives is
         * re-sent with every request so the hub can tailor each reply.
         */
        private final Base activity; private final Hub hub; private final String name;
        private final LinearLayout box; private final String[] natives; private final Native nat;

        Screen(Base activity, Hub hub, String name, LinearLayout box, String[] natives, Native nat) {
            this.activity = activity; this.hub = hub; this.name = name;
            this.box = box; this.natives = natives; this.nat = nat;
        }

        /** Fetch the tree off the main thread and render; on failure call onError (main thread). */
        void load(Runnable onError) {
            // This request passes 8_000 as an extra argument to hub.call, which post does not;
            // both the drawn result and onError are skipped when the activity is finishing.
            Ui.pool.execute(() -> {
                try {
                    JSONObject tree = hub.call("POST", "/v1/ui/" + name,
                            new JSONObject().put("prims", prims(natives)), 8_000);
                    Ui.main.post(() -> { if (!activity.isFinishing()) draw(tree); });
                } catch (Exception e) {
                    Ui.main.post(() -> {
                        if (activity.isFinishing()) return;
                        if (onError != null) onError.run();
                    });
                }
            });
        }

        /**
         * A null onError means a failed refresh leaves the current views untouched and shows
         * nothing.
         */
        void reload() { load(null); }

        // ---- renderer ----
        void draw(JSONObject tree) {
            // Clearing first makes each tree a full replacement, not a merge.
            box.removeAllViews();
            JSONArray sections = tree.optJSONArray("sections");
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject s = sections.optJSONObject(i);
                JSONArray rows = s == null ? null : s.optJSONArray("rows");
                // A section with missing or empty rows gets no header and no card.
                if (rows == null || rows.length() == 0) continue;
                Prims.section(activity, box, s.optString("title"));
                LinearLayout card = Prims.card(activity, box);
                for (int j = 0; j < rows.length(); j++) {
                    JSONObject r = rows.optJSONObject(j);
                    if (r == null) continue;
                    // Gaps go only between rows: three rows get two gaps, and null rows are
                    // skipped without adding one.
                    if (card.getChildCount() > 0) card.addView(Ui.gap(activity));
                    card.addView(row(r), Ui.fill());
                }
            }
            // optString yields "" for an absent key, so a tree without say shows no toast.
            String say = tree.optString("say");
            if (!say.isEmpty()) Ui.toast(activity, say);
        }

        private LinearLayout row(JSONObject r) {
            JSONObject tap = r.optJSONObject("tap");
            // A null tap object passes a null listener, so the row is not clickable.
            LinearLayout view = Ui.cardRow(activity, Prims.glyph(r.optString("glyph")), r.optString("title"),
                    r.optString("sub"), Prims.tone(r.optString("tone")), tap == null ? null : v -> tap(tap));
            // lines defaults to 1; only values above 1 change the sub text, so 0 or negative
            // counts act like 1.
            int lines = r.optInt("lines", 1);
            if (lines > 1) Ui.wrapSub(view, lines); // multi-line sub
            // The tag is added before the chevron, so the chevron ends up last in the row.
            if (!r.optString("tag").isEmpty()) view.addView(Prims.tag(activity, r.optString("tag")));
            if (r.optBoolean("chevron")) view.addView(Ui.chevron(activity));
            return view;
        }

        private void tap(JSONObject tap) {
            // act is read once and captured by every callback below, so it is sent unchanged
            // whatever the user picks.
            final String act = tap.optString("act");
            switch (tap.optString("kind")) {
                case "multi": {
                    // Missing items give n = 0 and an empty dialog whose OK posts an empty values
                    // object. A null item becomes an unchecked entry with empty key and label. The
                    // listener writes into on, so OK reads the final checks. For keys a and b left
                    // checked true and false, the post carries {"a":true,"b":false}; a repeated
                    // key keeps its later value.
                    JSONArray items = tap.optJSONArray("items");
                    int n = items == null ? 0 : items.length();
                    final String[] keys = new String[n]; String[] labels = new String[n]; final boolean[] on = new boolean[n];
                    for (int i = 0; i < n; i++) { JSONObject it = items.optJSONObject(i);
                        keys[i] = it == null ? "" : it.optString("key"); labels[i] = it == null ? "" : it.optString("label");
                        on[i] = it != null && it.optBoolean("on"); }
                    Ui.dialog(activity).setTitle(tap.optString("title"))
                            .setMultiChoiceItems(labels, on, (d, which, checked) -> on[which] = checked)
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("OK", (d, w) -> {
                                JSONObject values = new JSONObject();
                                // a failing put stops collecting; what was collected is still posted
                                try { for (int i = 0; i < n; i++) values.put(keys[i], on[i]); } catch (Exception ignored) {}
                                post(act, "values", values);
                            }).show();
                    break;
                }
                case "pick": {
                    // Null options are skipped, enabled defaults to true, and selected preselects
                    // an id; the chosen id is posted under "value".
                    JSONArray opts = tap.optJSONArray("options");
                    ArrayList<Sheet.Option> list = new ArrayList<>();
                    for (int i = 0; opts != null && i < opts.length(); i++) {
                        JSONObject o = opts.optJSONObject(i); if (o == null) continue;
                        list.add(new Sheet.Option(o.optString("id"), o.optString("label"), o.optString("sub"), o.optBoolean("enabled", true)));
                    }
                    Sheet.pick(activity, tap.optString("title"), tap.optString("note"), list,
                            tap.optString("selected"), id -> post(act, "value", id));
                    break;
                }
                case "do": {
                    JSONObject confirm = tap.optJSONObject("confirm");
                    // With confirm, nothing is posted until its button is pressed, and that
                    // button's label falls back to OK.
                    Object value = tap.opt("value"); // may be absent (null)
                    if (confirm != null) {
                        Ui.dialog(activity).setTitle(confirm.optString("title")).setMessage(confirm.optString("text"))
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton(confirm.optString("ok", "OK"), (d, w) -> post(act, "value", value)).show();
                    } else post(act, "value", value); // no confirm → immediate
                    break;
                }
                case "url": { // open in browser, fall back to copy
                    // A missing url parses as an empty string; if no activity can handle the
                    // intent, the url is copied instead.
                    String url = tap.optString("url");
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception e) { Ui.copy(activity, url); }
                    break;
                }
                case "native": { // open the native screen, then refresh
                    // With no Native handler the tap does nothing; otherwise reload runs on return
                    // so changes made natively appear.
                    if (nat != null) nat.open(tap.optString("screen"), this::reload);
                    break;
                }
                default: break; // unknown kind → inert
            }
        }

        /**
         * The body always carries prims and act. key is added only when value is non-null, so a do
         * tap without a value sends just act. Errors become a toast, and the current views stay.
         */
        private void post(String act, String key, Object value) {
            Ui.pool.execute(() -> {
                try {
                    JSONObject b = new JSONObject().put("prims", prims(natives)).put("act", act);
                    if (value != null) b.put(key, value);
                    JSONObject tree = hub.call("POST", "/v1/ui/" + name + "/do", b);
                    Ui.main.post(() -> { if (!activity.isFinishing()) draw(tree); });
                } catch (Exception e) {
                    Ui.main.post(() -> { if (!activity.isFinishing()) Ui.toast(activity, Hub.why(e)); });
                }
            });
        }
    }

    // ---- skin ----
    static TextView section(Context a, LinearLayout p, String s) {
        TextView v = Ui.bold(a, s, 14f, Ui.G700);
        // Padding is 18 dp at the sides, 10 above and 8 below, setting the header apart from the
        // card under it.
        v.setPadding(Ui.dp(18f), Ui.dp(10f), Ui.dp(18f), Ui.dp(8f));
        p.addView(v, Ui.fill()); return v;
    }

    static LinearLayout card(Context c, LinearLayout p) {
        // The card is returned so draw adds rows to it, not to the parent.
        LinearLayout card = Ui.card(c);
        p.addView(card, Ui.margins(Ui.fill(), 0f, 0f, 0f, 14f)); return card;
    }

    static TextView tag(Context a, String s) {
        TextView v = Ui.text(a, s, 13f, Ui.G700);
        v.setPadding(Ui.dp(10f), Ui.dp(3f), Ui.dp(10f), Ui.dp(3f));
        // A G100 fill with 12 dp rounding gives the tag its pill look.
        v.setBackground(Ui.round(Ui.G100, 0, 12f));
        v.setLayoutParams(Ui.margins(Ui.wrap(), 8f, 0f, 0f, 0f)); return v;
    }

    /** Maps a tone name to a color; unknown or missing names use the foreground color. */
    static int tone(String t) {
        // Null is treated as empty; "red" gives Ui.RED, while "green" or "" gives Ui.FG.
        switch (t == null ? "" : t) {
            case "amber": return Ui.AMBER; case "red": return Ui.RED;
            case "blue": return Ui.BLUE; case "muted": return Ui.G700; default: return Ui.FG;
        }
    }

    /** The icon glyph only when the bundled icon font carries it, else null so the text label shows instead. */
    static String glyph(String g) {
        if (g == null || g.isEmpty() || Ui.icons == null) return null;
        // A Paint carrying the icon typeface checks per glyph, so a name the font lacks returns
        // null rather than an empty box.
        Paint probe = new Paint(); probe.setTypeface(Ui.icons);
        return probe.hasGlyph(g) ? g : null;
    }

    private Prims() {}
}
