package dev.harbor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The project picker: a popup listing "No project" and the projects, each with
 * an optional hint, under a search box, with a pinned Add project row at the
 * bottom.
 */
final class ProjectPop {

    interface Pick { void on(String id); }

    // Sentinel id for the pinned add row, distinct from "" (None) and any real
    // project id.
    static final String ADD = "\u0000add";

    private static final int ROW = 44;

    // Eight-colour badge palette. row() fills the badge with the tone at about
    // 14% alpha and borders it at about 22%.
    static final int[] TINTS = {
            0xFF9D8FD4, 0xFF6FB58A, 0xFFD29A62, 0xFF6F9FD8,
            0xFFCF8AA8, 0xFF5FB3AD, 0xFFC7B265, 0xFFD47F7A,
    };

    private final Activity activity;
    private final Pick pick;
    private final String current;
    private final PopupWindow win;
    private final LinearLayout list;
    private final ScrollView scroll;
    private final FrameLayout pinned;   // bottom row, fixed below the scroll area

    private final java.util.List<Item> all = new java.util.ArrayList<>();
    private java.util.List<Item> shown = new java.util.ArrayList<>();
    private int hover;

    // Rows shown before the list scrolls; arrow keys scroll to the hover.
    private static final int MAX_ROWS = 6;

    private ProjectPop(Activity ctx, View anchor, JSONObject idx, String currentProject, Pick pick) {
        this.activity = ctx;
        this.current = currentProject == null ? "" : currentProject;
        this.pick = pick;

        all.add(new Item("none", "", "No project", ""));
        JSONArray projects = idx.optJSONArray("projects");
        if (projects != null) for (int i = 0; i < projects.length(); i++) {
            JSONObject o = projects.optJSONObject(i);
            if (o != null) all.add(new Item("project",
                    o.optString("id"), o.optString("name"), Place.hint(idx, o.optString("id"))));
        }
        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.round(Ui.CARD, Ui.LINE, 12));
        card.setPadding(Ui.dp(6), Ui.dp(4), Ui.dp(6), Ui.dp(6));

        LinearLayout search = Ui.row(ctx);
        search.addView(Ui.icon(ctx, Ui.I_SEARCH, 17, Ui.G600),
                new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)));
        final EditText q = new EditText(ctx);
        q.setHint("Search projects...");
        q.setHintTextColor(Ui.G600);
        q.setTextColor(Ui.FG);
        q.setTypeface(Ui.sans);
        q.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
        q.setBackground(null);
        q.setSingleLine(true);
        q.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(4), Ui.dp(10));
        q.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        q.setImeOptions(EditorInfo.IME_ACTION_GO);
        search.addView(q, Ui.weight());
        card.addView(search, Ui.margins(Ui.fill(), 8, 0, 8, 0));

        View rule = new View(ctx);
        rule.setBackgroundColor(Ui.BLUE);
        card.addView(rule, Ui.margins(new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(1))),
                4, 0, 4, 6));

        list = Ui.col(ctx);
        scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        // The pinned bottom row lives beneath the scrollable list so the Add
        // project action stays put no matter how far the list scrolls.
        pinned = new FrameLayout(ctx);
        card.addView(pinned, new LinearLayout.LayoutParams(-1, -2));

        int w = Math.min(Ui.dp(280), ctx.getResources().getDisplayMetrics().widthPixels - Ui.dp(32));
        win = new PopupWindow(card, w, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        win.setBackgroundDrawable(new ColorDrawable(0x00000000));
        win.setOutsideTouchable(true);
        win.setElevation(Ui.dp(12));
        // The search box needs the soft keyboard.
        win.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        q.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { filter(s.toString(), false); }
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int b, int d) {}
        });
        q.setOnEditorActionListener((v, actionId, e) -> {
            choose(hover);
            return true;
        });
        q.setOnKeyListener((v, code, e) -> {
            if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
            int n = shown.size();
            if (n == 0) return false;
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    hover = (hover + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : n - 1)) % n;
                    render();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    choose(hover);
                    return true;
                case KeyEvent.KEYCODE_ESCAPE:
                    win.dismiss();
                    return true;
                default:
                    return false;
            }
        });

        filter("", true);

        final Runnable showPopup = () -> {
            if (activity.isFinishing() || win.isShowing()) return;
            win.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, Ui.dp(4));
        };
        // If the keyboard was open, wait for the anchor to move (or a fallback
        // delay) before showing the popup.
        int animMs = 450;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm == null || focus == null
                || !imm.hideSoftInputFromWindow(focus.getWindowToken(), 0)) animMs = 0;
        if (animMs == 0) { anchor.post(showPopup); return; }
        View.OnLayoutChangeListener moved = new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int or, int ob) {
                if (t == ot) return;
                v.removeOnLayoutChangeListener(this);
                v.post(showPopup);
            }
        };
        anchor.addOnLayoutChangeListener(moved);
        // The fallback takes the listener off too, so a later layout can't reopen a closed picker.
        anchor.postDelayed(() -> { anchor.removeOnLayoutChangeListener(moved); showPopup.run(); }, animMs);
    }

    /** The avatar letters: the name split on camel case and non-alphanumerics,
     *  then the first letters of the first two words, or the first two of a
     *  lone word, upper-cased. */
    static String initials(String name) {
        String s = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
        java.util.List<String> w = new java.util.ArrayList<>();
        for (String p : s.split("[^\\p{L}\\p{N}]+")) if (!p.isEmpty()) w.add(p);
        if (w.isEmpty()) return "?";
        String out = w.size() > 1 ? first(w.get(0), 1) + first(w.get(1), 1) : first(w.get(0), 2);
        return out.toUpperCase(java.util.Locale.ROOT);
    }

    /** The first n code points, so a surrogate pair is never split. */
    private static String first(String s, int n) {
        return s.substring(0, s.offsetByCodePoints(0, Math.min(n, s.codePointCount(0, s.length()))));
    }

    /** A stable colour per name: Math.floorMod keeps negative hashCodes in
     *  range. */
    static int tint(String name) {
        return TINTS[Math.floorMod(name.hashCode(), TINTS.length)];
    }

    static PopupWindow show(Activity ctx, View anchor, JSONObject idx, String currentProject, Pick pick) {
        return new ProjectPop(ctx, anchor, idx, currentProject, pick).win;
    }

    private void filter(String query, boolean resetToCurrent) {
        String lower = query.trim().toLowerCase(java.util.Locale.ROOT);
        shown = new java.util.ArrayList<>();
        for (Item it : all) {
            if (lower.isEmpty() || it.label.toLowerCase(java.util.Locale.ROOT).contains(lower)) shown.add(it);
        }
        shown.add(new Item("add", ADD, "Add project", ""));
        hover = 0;
        if (resetToCurrent && lower.isEmpty()) for (int i = 0; i < shown.size(); i++)
            if (!shown.get(i).kind.equals("add") && shown.get(i).id.equals(current)) hover = i;
        render();
    }

    /** Render every row but the last into the scrollable list, and the last
     *  (Add project) into the pinned bottom slot, then size the list to as many
     *  rows as fit before scrolling and scroll the hover into view. */
    private void render() {
        list.removeAllViews();
        pinned.removeAllViews();
        int fitting = shown.size() - 1;   // exclude the pinned add row
        for (int i = 0; i < fitting; i++)
            list.addView(row(i), new LinearLayout.LayoutParams(-1, Ui.dp(ROW)));
        pinned.addView(row(shown.size() - 1),
                new FrameLayout.LayoutParams(-1, Ui.dp(ROW)));
        ViewGroup.LayoutParams lp = scroll.getLayoutParams();
        lp.height = Ui.dp(ROW) * Math.min(fitting, MAX_ROWS);
        scroll.setLayoutParams(lp);
        if (hover < fitting) {
            int top = hover * Ui.dp(ROW);
            scroll.post(() -> {
                if (top < scroll.getScrollY()) scroll.scrollTo(0, top);
                else if (top + Ui.dp(ROW) > scroll.getScrollY() + scroll.getHeight())
                    scroll.scrollTo(0, top + Ui.dp(ROW) - scroll.getHeight());
            });
        }
    }

    private View row(final int i) {
        Item it = shown.get(i);
        LinearLayout row = Ui.row(activity);
        row.setPadding(Ui.dp(10), 0, Ui.dp(10), 0);
        row.setBackground(Ui.press(i == hover ? Ui.G200 : 0x00000000, 0, 8));
        View glyph;
        if (it.kind.equals("project")) {
            int t = tint(it.label);
            // Avatar: initials on the project's tone, with a faint fill and a
            // slightly stronger border of the same tone; centre gravity and no
            // font padding keep the initials centred.
            TextView monogram = Ui.bold(activity, initials(it.label), 10, t);
            monogram.setGravity(Gravity.CENTER);
            monogram.setIncludeFontPadding(false);
            monogram.setBackground(Ui.round(0x24000000 | (t & 0xFFFFFF),
                    0x38000000 | (t & 0xFFFFFF), 6));
            glyph = monogram;
        } else
            glyph = Ui.icon(activity, it.kind.equals("add") ? Ui.I_FOLDER_PLUS : Ui.I_FOLDER, 19, Ui.G700);
        row.addView(glyph, new LinearLayout.LayoutParams(Ui.dp(24), Ui.dp(24)));
        TextView name = Ui.text(activity, it.label, 15, Ui.FG);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (it.hint.isEmpty()) {
            row.addView(name, Ui.margins(Ui.weight(), 12, 0, 0, 0));
        } else {
            // Cap the name's width so the hint keeps room beside it.
            name.setMaxWidth(Ui.dp(160));
            row.addView(name, Ui.margins(new LinearLayout.LayoutParams(-2, -2), 12, 0, 0, 0));
            TextView hint = Ui.text(activity, it.hint, 13, Ui.G600);
            hint.setSingleLine(true);
            hint.setEllipsize(android.text.TextUtils.TruncateAt.END);
            row.addView(hint, Ui.margins(Ui.weight(), 8, 0, 0, 0));
        }
        if (!it.kind.equals("add") && it.id.equals(current))
            row.addView(Ui.icon(activity, Ui.I_CHECK, 16, Ui.G600), new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)));
        row.setContentDescription(it.label);
        row.setOnClickListener(v -> choose(i));
        return row;
    }

    private void choose(int i) {
        if (i < 0 || i >= shown.size()) return;
        Item it = shown.get(i);
        win.dismiss();
        pick.on(it.id);
    }

    private static final class Item {
        final String kind, id, label, hint;
        Item(String kind, String id, String label, String hint) {
            this.kind = kind; this.id = id; this.label = label; this.hint = hint;
        }
    }
}
