/*
 * Runs a debounced search against the hub and acts on the hit the user picks. Each edit restarts a
 * 150 ms timer; load() then fetches /v1/palette on Ui.pool. Back on the main thread, it draws the
 * sections only when its sequence number and query are still current. draw() records the first
 * item so Enter can run it. pick() posts the item's id, plus the chat when one was given, to
 * /v1/palette/run. "action" items wait for the answer before leaving; other kinds navigate at once
 * while the pick is recorded in the background.
 */
package dev.harbor.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Command palette: projects, chats, agents, pages and actions, one search box.
 *  Opened inside a chat, actions apply to that chat. Enter runs the top hit. */
public class Palette extends Base {
    private static final long DEBOUNCE_MS = 150;
    private EditText box;
    private LinearLayout list;
    private String chat;
    /**
     * Null until an answer for the current text is drawn, and reset by note(), so Enter does
     * nothing while a search is pending or after an error.
     */
    private JSONObject first;     // Enter acts on the top hit
    /**
     * Goes up with every load(); an answer carrying an older number is dropped.
     */
    private int asked;
    /**
     * Holding the runnable in a field lets removeCallbacks find and cancel the exact instance
     * posted earlier.
     */
    private final Runnable typed = this::load;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        if (noHub()) return;
        // Null when opened outside a chat; then searches and picks carry no chat.
        chat = getIntent().getStringExtra("chat");

        LinearLayout root = frame("Search", true);
        box = Ui.input(this, "Projects, chats, agents, pages, actions", false);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        box.setPadding(Ui.dp(14), Ui.dp(11), Ui.dp(14), Ui.dp(11));
        box.setSingleLine(true);
        box.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Returning true consumes the GO key even when there is no hit, so the keyboard does not
        // run its own default.
        box.setOnEditorActionListener((tv, id, e) -> {
            if (first != null) pick(first);
            return true;
        });
        box.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            public void onTextChanged(CharSequence c, int a, int b, int d) {}
            public void afterTextChanged(Editable e) {
                // Search once typing pauses. Until the new text's answer is drawn, Enter does
                // nothing, so it can't run a hit of the text before.
                first = null;
                Ui.main.removeCallbacks(typed);
                // Removing the pending run before posting restarts the wait, so typing "abc" with
                // under 150 ms between keys triggers a single search for "abc".
                Ui.main.postDelayed(typed, DEBOUNCE_MS);
            }
        });
        root.addView(box, Ui.margins(Ui.fill(), 16, 4, 16, 8));

        ScrollView scroll = new ScrollView(this);
        list = Ui.col(this);
        list.setPadding(Ui.dp(8), 0, Ui.dp(8), Ui.dp(24));
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        box.requestFocus();
        // Runs one search at once for the box's current text, without waiting for an edit.
        load();
    }

    private void load() {
        final int seq = ++asked;
        // The text is read here on the main thread, before the work moves to the pool, and kept so
        // the answer can be matched against the box later.
        final String q = box.getText().toString();
        Ui.pool.execute(() -> {
            JSONObject r = null; String err = null;
            try {
                // Both values are URL-encoded, so a query like "a&b" stays a single parameter.
                String url = "/v1/palette?q=" + URLEncoder.encode(q, "UTF-8")
                        + (chat == null ? "" : "&chat=" + URLEncoder.encode(chat, "UTF-8"));
                r = hub.get(url);
            } catch (Hub.ApiError e) {
                // A 404 means the PC's Harbor has no search yet.
                err = e.code == 404 ? "Search needs a newer Harbor on the PC: update it there." : Hub.why(e);
            }
            catch (Exception e) { err = Hub.why(e); }
            final JSONObject fr = r; final String fe = err;
            Ui.main.post(() -> {
                // An answer for text that has changed since is dropped too.
                if (seq != asked || !q.equals(box.getText().toString()) || isFinishing()) return;
                if (fe != null) { note(fe); return; }
                draw(fr.optJSONArray("sections"));
            });
        });
    }

    private void note(String text) {
        // Clearing first keeps Enter from running a hit that is no longer listed.
        list.removeAllViews(); first = null;
        TextView n = Ui.text(this, text, 14, Ui.G700);
        n.setPadding(Ui.dp(12), Ui.dp(16), Ui.dp(12), Ui.dp(16));
        list.addView(n, Ui.fill());
    }

    private void draw(JSONArray sections) {
        list.removeAllViews(); first = null;
        if (sections == null || sections.length() == 0) { note("Nothing matches"); return; }
        for (int s = 0; s < sections.length(); s++) {
            JSONObject sec = sections.optJSONObject(s);
            JSONArray items = sec == null ? null : sec.optJSONArray("items");
            // A section with no items gets no header either.
            if (items == null || items.length() == 0) continue;
            TextView h = Ui.text(this, sec.optString("title"), 13, Ui.G700);
            h.setPadding(Ui.dp(12), Ui.dp(14), Ui.dp(12), Ui.dp(4));
            list.addView(h, Ui.fill());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // first ends up as the first non-null item of the first non-empty section, which
                // is the row drawn at the top.
                if (first == null) first = item;
                list.addView(row(item), Ui.fill());
            }
        }
    }

    private View row(JSONObject item) {
        LinearLayout r = Ui.row(this);
        r.setMinimumHeight(Ui.dp(52));
        r.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        r.setBackground(Ui.press(Color.TRANSPARENT, Color.TRANSPARENT, 16));
        TextView ic = Ui.icon(this, glyph(item.optString("icon")), 17, Ui.G700);
        r.addView(ic, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22)), 0, 0, 12, 0));
        LinearLayout txt = Ui.col(this);
        txt.addView(Ui.subtitle(Ui.bold(this, item.optString("title"), 15, Ui.FG)), Ui.fill());
        String detail = item.optString("detail");
        if (!detail.isEmpty())
            txt.addView(Ui.subtitle(Ui.text(this, detail, 13.5f, Ui.G700)), Ui.fill());
        r.addView(txt, Ui.weight());
        r.setOnClickListener(v -> pick(item));
        return r;
    }

    /** Maps the server's icon names to icon-font glyphs. */
    private static String glyph(String name) {
        // Unknown or missing names fall back to the search glyph.
        switch (name) {
            case "message": return Ui.I_CHAT;
            case "bot": return Ui.I_BOT;
            case "folder": return Ui.I_FOLDER;
            case "issue": return Ui.I_CIRCLE_DOT;
            case "pr": return Ui.I_PR_OPEN;
            case "fork": return Ui.I_FORK;
            case "archive": case "unarchive": return Ui.I_ARCHIVE;
            case "gauge": return Ui.I_GAUGE;
            case "compose": return Ui.I_PEN;
            default: return Ui.I_SEARCH;
        }
    }

    private void pick(JSONObject item) {
        String kind = item.optString("kind");
        JSONObject body = new JSONObject();
        try {
            body.put("id", item.optString("id"));
            // Inside a chat, the chat id goes along with the item id.
            if (chat != null) body.put("chat", chat);  // scopes the action to this chat
        } catch (Exception ignored) {}
        // Actions wait for the PC's reply because it may carry a toast or name a chat to open.
        if ("action".equals(kind)) {
            // Run on the PC, show its toast, then leave or open what it names.
            Ui.bg(this,
                    () -> hub.call("POST", "/v1/palette/run", body),
                    r -> { String t = r.optString("toast");
                           if (!t.isEmpty()) Ui.toast(this, t);
                           // A settle from inside a chat lands back in that chat.
                           if (chat != null && item.optString("id").startsWith("act:settle:")) {
                               // landAfterSettle receives finish as its callback, and the return
                               // skips the "open" handling below.
                               Chats.landAfterSettle(this, hub, chat, this::finish);
                               return; }
                           // "open" may be null.
                           String open = r.isNull("open") ? "" : r.optString("open");
                           if (!open.isEmpty()) Chat.open(this, hub, open);
                           finish(); });
            return;
        }
        // Record the pick in the background.
        Ui.pool.execute(() -> { try { hub.call("POST", "/v1/palette/run", body); } catch (Exception ignored) {} });
        switch (kind) {
            case "chat":
                Chat.open(this, hub, item.optString("chat"));
                finish();
                break;
            case "page":
                startActivity(new Intent(this, GhList.class).putExtra("hub", hub.id)
                        .putExtra("kind", "issues".equals(item.optString("page")) ? "issues" : "prs"));
                finish();
                break;
            case "new_chat":
                // A main-checkout project opens through its project entry.
                if (item.optBoolean("main") && !item.isNull("project")) {
                    Chats.openProject(this, hub, item.optString("project"));
                    return;
                }
                Intent i = new Intent(this, NewChat.class).putExtra("hub", hub.id);
                if (!item.isNull("project")) i.putExtra("project", item.optString("project"));
                startActivity(i);
                finish();
                break;
            // An unknown kind only gets the recorded pick, and the palette stays open.
            default:
        }
    }
}
