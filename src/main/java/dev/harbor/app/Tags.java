package dev.harbor.app;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Composer tag suggester: lists matches for the tag word under the caret and highlights tags in the field. */
final class Tags {
    /**
     * Private span subclasses let highlight() find and remove only its own spans, leaving any
     * other colour spans in the text alone.
     */
    private static final class TagSpan extends ForegroundColorSpan { TagSpan(int c) { super(c); } }
    private static final class TagBg extends BackgroundColorSpan { TagBg(int c) { super(c); } }

    private static final long DEBOUNCE_MS = 120, FRESH_MS = 15000, PENDING_MS = 1000;
    private static final int PENDING_TRIES = 10;

    /**
     * Shared by every instance and never cleared here. The user id in the key keeps answers for
     * different users apart.
     */
    private static final Map<String, Answer> cache = new HashMap<>();   // keyed by user + base + query

    private static final class Answer {
        final JSONArray items; final boolean pending; final long at;
        Answer(JSONArray items, boolean pending, long at) {
            this.items = items; this.pending = pending; this.at = at;
        }
    }

    private final Activity activity;
    private final Hub hub;
    private final Supplier<String> base;
    private final Composer.Edit edit;
    private final LinearLayout rows;
    final LinearLayout view;

    private TagList.Word word;
    /**
     * dismissed is the start of the word closed with back(), or -1 if none. tries counts pending
     * retries across all keys.
     */
    private int dismissed = -1, tries;
    private String asking, shown = "";
    private boolean highlighting;
    /** Known titles; tags matching one of them are picked as pills when highlighting. */
    Supplier<List<String>> titles;
    /** Called when a chat row is picked; when set, chat words are recognised too. */
    Consumer<JSONObject> onChat;

    Tags(Activity activity, Hub hub, Supplier<String> base, Composer.Edit edit) {
        this.activity = activity;
        this.hub = hub;
        this.base = base;
        this.edit = edit;
        view = Ui.col(activity);
        view.setBackground(Ui.round(Ui.CARD, Ui.LINE, 20));
        view.setElevation(Ui.dp(6));
        view.setClipToOutline(true);
        view.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int w, int h) {
                // Caps the list at 268dp. If the parent leaves the height unspecified the cap is
                // used; otherwise the smaller of the cap and the offered size.
                int cap = Ui.dp(268);
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getMode(h) == MeasureSpec.UNSPECIFIED ? cap : Math.min(cap, MeasureSpec.getSize(h)),
                    MeasureSpec.AT_MOST));
            }
        };
        rows = Ui.col(activity);
        rows.setPadding(Ui.dp(4), Ui.dp(4), Ui.dp(4), Ui.dp(4));
        scroll.addView(rows);
        view.addView(scroll, Ui.fill());

        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Highlight tags in the field itself; the popover only handles insertion.
                highlight(s);
                update();
            }
        });
        // Re-evaluates on any focus change so the popover hides when the field loses focus.
        edit.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> update());
    }

    Tags(Activity activity, Hub hub, String chat, Composer.Edit edit) {
        // The base ends in "?" because fetch() appends "trigger=…&q=…" straight after it.
        this(activity, hub, () -> "/v1/chats/" + chat + "/tags?", edit);
    }

    boolean open() {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Dismiss without editing. */
    boolean back() {
        if (!open() || word == null) return false;
        dismissed = word.start;
        hide();
        return true;
    }

    private void hide() {
        word = null;
        view.setVisibility(View.GONE);
    }

    /** user + base + query. */
    private String key(TagList.Word w) {
        // The key joins the user id, the base, and the trigger and query. For example, trigger '#'
        // and query "fi" end the key with "/#fi".
        return hub.id + "/" + base.get() + "/" + w.trigger + w.query;
    }

    void update() {
        int caret = edit.getSelectionStart();
        TagList.Word w = caret == edit.getSelectionEnd()
            ? TagList.word(edit.getText(), caret, onChat != null) : null;
        // Forget the dismissal once the caret leaves that word, so a later word starting at the
        // same offset can open again.
        if (dismissed >= 0 && (w == null || w.start != dismissed)) dismissed = -1;
        if (w == null || w.start == dismissed || !edit.hasFocus() || !edit.isShown()) { hide(); return; }
        word = w;
        String key = key(w);
        Answer a = cache.get(key);
        // Refetch if the answer is missing, older than 15 s, or pending and over a second old: a
        // pending answer just in is left to the retries in fetch(), so drawing it asks nothing.
        // Any cached answer is still drawn below while the refetch runs.
        long age = a == null ? 0 : System.currentTimeMillis() - a.at;
        if (a == null || (a.pending && age > PENDING_MS) || age > FRESH_MS) {
            // Debounce new queries; refetch stale or pending ones without delay.
            Ui.main.removeCallbacksAndMessages(this);
            // Using this as the token makes each call replace the previously queued fetch. New
            // keys wait 120 ms; stale or pending ones go at once.
            Ui.main.postAtTime(() -> fetch(w, key), this, SystemClock.uptimeMillis() + (a == null ? DEBOUNCE_MS : 0));
        }
        if (a == null) return;
        // hide() clears word, so it is restored here for fetch() to match a later answer against
        // it.
        if (a.items.length() == 0) { hide(); word = w; return; }   // keep the word so a later answer can land
        draw(key, a.items);
        view.setVisibility(View.VISIBLE);
    }

    private void fetch(TagList.Word w, String key) {
        // Allows one request at a time per key. A fetch for another key overwrites asking, so an
        // older reply cannot clear it.
        if (key.equals(asking)) return;
        asking = key;
        Ui.pool.execute(() -> {
            Answer a;
            try {
                String q = URLEncoder.encode(w.query, "UTF-8");
                String trig = URLEncoder.encode(String.valueOf(w.trigger), "UTF-8");
                JSONObject out = hub.get(base.get() + "trigger=" + trig + "&q=" + q);
                JSONArray raw = out.optJSONArray("items");
                // `$` names chats, so keep those alone.
                if (raw != null && w.trigger == '$') {
                    JSONArray only = new JSONArray();
                    for (int i = 0; i < raw.length(); i++) {
                        JSONObject item = raw.optJSONObject(i);
                        if (item != null && "chat".equals(item.optString("kind"))) only.put(item);
                    }
                    raw = only;
                }
                a = new Answer(raw != null ? raw : new JSONArray(),
                    out.optBoolean("pending"), System.currentTimeMillis());
            } catch (Exception e) {
                // A failure is cached as an empty, non-pending answer, so the same key is not
                // asked again until it is 15 s old.
                a = new Answer(new JSONArray(), false, System.currentTimeMillis());
            }
            final Answer result = a;
            Ui.main.post(() -> {
                // Clear asking only if no other key has been requested since.
                if (key.equals(asking)) asking = null;
                // Once the activity is going away, the result is neither cached nor shown.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                cache.put(key, result);
                // A pending answer is asked for again every second, at most 10 times in a row. Only
                // a settled answer resets the count.
                if (result.pending && tries < PENDING_TRIES) {   // still pending: ask again a few times
                    tries++;
                    Ui.main.postDelayed(() -> {
                        // Retry only if the caret is still on the same word.
                        if (word != null && key.equals(key(word))) fetch(word, key);
                    }, PENDING_MS);
                } else if (!result.pending) tries = 0;
                // Only an answer for the word under the caret is drawn.
                if (word != null && key.equals(key(word))) update();
            });
        });
    }

    private void draw(String key, JSONArray items) {
        // Rows are rebuilt only when the key or its items change. A refetched answer with the same
        // items keeps the rows already shown.
        String now = key + items;
        if (now.equals(shown)) return;
        shown = now;
        rows.removeAllViews();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) rows.addView(row(item), Ui.fill());
        }
        ((ScrollView) rows.getParent()).scrollTo(0, 0);
    }

    /** Row for a chat item: title and activity line; picking it notifies onChat before inserting the label. */
    private View chatRow(JSONObject item) {
        LinearLayout row = Ui.row(activity);
        row.setMinimumHeight(Ui.dp(52));
        row.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        row.setBackground(Ui.press(0, 0, 16));
        row.addView(Ui.icon(activity, Ui.I_CHAT, 17, Ui.G700),
            Ui.margins(new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22)), 0, 0, 12, 0));
        boolean settled = "settled".equals(item.optString("status"));
        row.addView(Ui.subtitle(Ui.bold(activity, item.optString("title"), 15,
            settled ? Ui.G700 : Ui.FG)), Ui.wrap());
        row.addView(Ui.subtitle(Ui.text(activity, item.optString("line"), 13.5f, Ui.G700)),
            Ui.margins(Ui.weight(), 10, 0, 0, 0));
        row.setOnClickListener(x -> {
            String label = item.optString("label", item.optString("title")).trim();
            // onChat may change the text or focus, which can run update() and clear word. The
            // saved word is put back so the label replaces the original word.
            TagList.Word keep = word;
            if (onChat != null) onChat.accept(item);
            word = keep;
            accept(label.isEmpty() ? "" : label);
        });
        return row;
    }

    /** Rebuild tag highlights. */
    void rehighlight() {
        highlight(edit.getText());
    }

    private View row(JSONObject item) {
        if ("chat".equals(item.optString("kind"))) return chatRow(item);
        boolean file = "file".equals(item.optString("kind"));
        LinearLayout row = Ui.row(activity);
        row.setMinimumHeight(Ui.dp(52));
        row.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        row.setBackground(Ui.press(0, 0, 16));
        String[] gly = file
            ? fileGlyph(item.optString("icon"))
            : refGlyph(item.optString("kind"), item.optString("state"));
        // The tint travels as a decimal string. parseInt reads back colour ints made negative by
        // their alpha byte.
        row.addView(Ui.icon(activity, gly[0], 17, Integer.parseInt(gly[1])),
            Ui.margins(new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22)), 0, 0, 12, 0));
        // Items that are not files show their number. optLong gives 0 when the number is absent.
        final String head = file ? item.optString("name") : "#" + item.optLong("number");
        String sub = item.optString(file ? "dir" : "title");
        row.addView(Ui.subtitle(Ui.bold(activity, head, 15, Ui.FG)), Ui.wrap());
        if (!sub.isEmpty())
            row.addView(Ui.subtitle(Ui.text(activity, sub, 13.5f, Ui.G700)), Ui.margins(Ui.weight(), 10, 0, 0, 0));
        final String insert = item.optString("insert");
        row.setOnClickListener(x -> accept(insert));
        // Long press shows the full item before inserting it.
        row.setOnLongClickListener(x -> {
            String detail = file
                ? item.optString("path")
                : item.optString("title") + "\n\n" + item.optString("url");
            Ui.dialog(activity)
                .setTitle(head)
                .setMessage(detail)
                .setPositiveButton("Insert", (d, w) -> accept(insert))
                .setNegativeButton("Close", null)
                .show();
            return true;
        });
        return row;
    }

    /** Glyph and tint for a file kind. */
    private static String[] fileGlyph(String kind) {
        switch (kind) {
            case "ts": case "tsx": return new String[]{Ui.I_FILE_CODE, String.valueOf(Ui.BLUE)};
            case "js": return new String[]{Ui.I_FILE_CODE, String.valueOf(Ui.AMBER)};
            case "rs": return new String[]{Ui.I_FILE_CODE, String.valueOf(Ui.RED)};
            case "md": return new String[]{Ui.I_FILE_TEXT, String.valueOf(Ui.BLUE)};
            case "json": return new String[]{Ui.I_FILE_BRACES, String.valueOf(Ui.AMBER)};
            case "shell": return new String[]{Ui.I_TERMINAL, String.valueOf(Ui.GREEN)};
            case "image": return new String[]{Ui.I_IMAGE, String.valueOf(Ui.GREEN)};
            case "code": return new String[]{Ui.I_FILE_CODE, String.valueOf(Ui.G700)};
            default: return new String[]{Ui.I_FILE, String.valueOf(Ui.G700)};
        }
    }

    /** Glyph and tint for a work reference: pull requests by state, others open green or else blue. */
    private static String[] refGlyph(String kind, String state) {
        String gly;
        int color;
        if ("pr".equals(kind)) {
            switch (state) {
                case "merged": gly = Ui.I_MERGE; color = Ui.BLUE; break;
                case "closed": gly = Ui.I_PR_CLOSED; color = Ui.RED; break;
                case "draft": gly = Ui.I_PR_DRAFT; color = Ui.G700; break;
                default: gly = Ui.I_PR_OPEN; color = Ui.GREEN;
            }
        } else {
            boolean open = "open".equals(state);
            gly = open ? Ui.I_CIRCLE_DOT : Ui.I_CIRCLE_CHECK;
            color = open ? Ui.GREEN : Ui.BLUE;
        }
        return new String[]{gly, String.valueOf(color)};
    }

    /** Insert into the word under the caret; a blank insert is only valid for `$`. */
    private void accept(String insert) {
        TagList.Word w = word;
        // Falls back to the word at the caret when the popover has already hidden, e.g. when
        // inserting from the long-press dialog.
        if (w == null) w = TagList.word(edit.getText(), edit.getSelectionStart(), onChat != null);
        // A blank insert only removes a `$` word; for other triggers it does nothing.
        if (w == null || (insert.isEmpty() && w.trigger != '$')) return;
        SlashList.Put p = SlashList.put(edit.getText(), new SlashList.Word(w.start, w.end, w.query, false), insert);
        edit.getText().replace(p.from, p.to, p.text);
        if (!insert.isEmpty()) edit.pick(p.from, p.from + insert.length());
        // Clamped so the cursor never lies past the end of the text after the replace.
        edit.setSelection(Math.min(p.cursor(), edit.length()));
        hide();
    }

    private void highlight(Editable edit) {
        // Re-entry guard: while spans and pills are being rebuilt, nested calls return at once.
        if (highlighting) return;
        highlighting = true;
        for (TagSpan span : edit.getSpans(0, edit.length(), TagSpan.class)) edit.removeSpan(span);
        for (TagBg bg : edit.getSpans(0, edit.length(), TagBg.class)) edit.removeSpan(bg);
        List<String> known = titles == null ? null : titles.get();
        for (int[] tag : TagList.marks(edit, known)) {
            // Exclusive on both ends, so text typed at a tag's edge is not coloured.
            edit.setSpan(new TagSpan(Ui.BLUE), tag[0], tag[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Keeps BLUE's RGB with alpha 0x26 (38 of 255, about 15%) for a faint background.
            edit.setSpan(new TagBg((Ui.BLUE & 0xffffff) | 0x26000000), tag[0], tag[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Tags that match a known title are picked as pills.
        if (known != null) for (int[] tag : TagList.marks(edit, known))
            if (known.contains(edit.subSequence(tag[0], tag[1]).toString()))
                this.edit.pick(tag[0], tag[1]);
        highlighting = false;
    }
}
