/*
 * Runs a slash-command popup attached to a composer field. Each text, caret or focus change calls
 * update, which finds the "/" word under the caret with SlashList.word, ranks the cached entries
 * with SlashList.search and draws up to 60 rows, or a single note row, in a scroll view of capped
 * height. Entry lists live in a static cache shared by all instances and keyed by hub, route and
 * settings. They are fetched on a pool thread that tries several endpoints in turn and posts the
 * result back to the main thread. Picking a row either inserts "/name " in place of the word, or
 * removes the word and passes the entry's command to the Harbor callback.
 */
package dev.harbor.app;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class Slash {
    /**
     * Receives an entry's command string; accept calls it only after the slash word has been
     * removed and the popup hidden.
     */
    interface Harbor { void run(String c); }

    /**
     * The popup root, GONE until update finds hits or a note to show; the owner adds it to its own
     * layout.
     */
    final LinearLayout view;

    private final Activity activity;
    private final Hub hub;
    /**
     * Read on every key and load call, so the route is evaluated at use time rather than fixed at
     * construction.
     */
    private final Supplier<String> path;
    private final Composer.Edit edit;
    private final Harbor onHarbor;
    private final LinearLayout rows;

    /**
     * Part of the cache key; it starts empty, so the first settings call with a non-empty string
     * triggers an update.
     */
    private String settings = "";
    /**
     * The word the visible list was built for; hide sets it to null, which makes back return
     * false.
     */
    private SlashList.Word word;
    /**
     * Start offset of a word closed with back; while the caret stays in a word starting there the
     * popup stays hidden, and it resets to -1 once the caret leaves.
     */
    private int dismissed = -1;
    /**
     * Rows currently drawn, letting draw skip a rebuild when the same hits come back.
     */
    private List<SlashList.Entry> shown = new ArrayList<>();
    /**
     * Blocks a second fetch while one is in flight; tries counts pending retries and is reset by
     * any non-pending result.
     */
    private boolean loading;
    private int tries;

    private String home = "";
    private String homeName = "";

    /**
     * Shared by every instance, so composers on the same hub, route and settings reuse one list;
     * it is written only inside the main-thread post in fetch.
     */
    private static final Map<String, Cached> cache = new HashMap<>();
    /**
     * Age after which list refetches; a list carrying a note uses the shorter NOTE_MS so failures
     * are retried sooner.
     */
    private static final long FRESH_MS = 30_000;
    private static final long NOTE_MS = 5_000;
    /**
     * Up to 12 retries spaced 1.5 s apart, about 18 seconds of polling while the server reports
     * the list as pending.
     */
    private static final int PENDING_TRIES = 12;
    private static final long PENDING_MS = 1_500;
    private static final int MAX_ROWS = 60;

    Slash(Activity activity, Hub hub, Supplier<String> path,
          Composer.Edit edit, Harbor onHarbor) {
        this.activity = activity;
        this.hub = hub;
        this.path = path;
        this.edit = edit;
        this.onHarbor = onHarbor;

        view = Ui.col(activity);
        view.setBackground(Ui.round(Ui.CARD, Ui.LINE, 20));
        view.setElevation(Ui.dp(6));
        view.setClipToOutline(true);
        view.setVisibility(View.GONE);

        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int w, int h) {
                // Caps the list at 288dp: an unspecified height gets the cap, otherwise the
                // smaller of the cap and the offered size, measured AT_MOST so short lists shrink.
                int cap = Ui.dp(288);
                int size = MeasureSpec.getMode(h) == MeasureSpec.UNSPECIFIED
                        ? cap : Math.min(cap, MeasureSpec.getSize(h));
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST));
            }
        };
        rows = Ui.col(activity);
        rows.setPadding(Ui.dp(4), Ui.dp(4), Ui.dp(4), Ui.dp(4));
        scroll.addView(rows);
        view.addView(scroll, Ui.fill());

        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int n, int a) {}
            public void onTextChanged(CharSequence s, int i, int n, int a) {}
            public void afterTextChanged(Editable e) { update(); }
        });
        edit.onSelection = this::update;
        // Gaining focus calls list first, so a stale or missing cache starts loading before any
        // "/" is typed.
        edit.setOnFocusChangeListener((v, focused) -> {
            if (focused) list();
            update();
        });
        // The back key closes the open list first.
        edit.backOpen = this::open;
        edit.onBack = this::back;
    }

    /**
     * Chat routes start with "/v1/chats/", which lets load try every endpoint instead of the
     * default one only.
     */
    Slash(Activity a, Hub hub, String chatId, Composer.Edit edit, Harbor h) {
        this(a, hub, () -> "/v1/chats/" + chatId + "/slash", edit, h);
    }

    /**
     * Home values are always stored for the next fetch, but only a changed settings string reruns
     * update and so switches to another cache key.
     */
    void settings(String settings, String home, String homeName) {
        this.home = home;
        this.homeName = homeName;
        if (settings.equals(this.settings)) return;
        this.settings = settings;
        update();
    }

    /**
     * With no cached list yet, the call goes to the default endpoint.
     */
    JSONObject call(String method, String route, JSONObject body) throws IOException {
        Cached c = cache.get(key());
        // Calls go to the endpoint that served the cached list, when that was not the default one.
        return c != null && c.from != null ? hub.callOn(c.from, method, route, body)
                : hub.call(method, route, body);
    }

    boolean elsewhere() {
        Cached c = cache.get(key());
        return c != null && c.from != null;
    }

    boolean open() { return view.getVisibility() == View.VISIBLE; }
    /**
     * Consumes the back press only while a list for a word is open, recording the word's start so
     * that word stays closed.
     */
    boolean back() {
        if (!open() || word == null) return false;
        dismissed = word.start;
        hide();
        return true;
    }

    /**
     * For example hub id "h1", route "/v1/chats/7/slash" and settings "s" give
     * "h1//v1/chats/7/slash/s".
     */
    private String key() { return hub.id + "/" + path.get() + "/" + settings; }

    // Returns the cached list, refreshing it in the background when missing or stale.
    private Cached list() {
        Cached c = cache.get(key());
        // Returns the old entry, possibly null, right away; the finished fetch calls update to
        // redraw with new data.
        if (c == null || System.currentTimeMillis() - c.at > (c.note != null ? NOTE_MS : FRESH_MS)) fetch();
        return c;
    }

    private void fetch() {
        if (loading) return;
        loading = true;
        // Key, seed and home are captured on the main thread; the result is stored under this key
        // even if the key has changed by the time it arrives.
        String k = key();
        Cached seed = cache.get(k);
        String pid = home, name = homeName;
        Ui.pool.execute(() -> {
            Cached result = load(seed, pid, name);
            Ui.main.post(() -> {
                loading = false;
                // loading is cleared first so a later fetch can still start after a dropped
                // result.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                cache.put(k, result);
                // A pending list is stored and shown now, then fetched again after PENDING_MS
                // unless the key has changed or the activity is finishing.
                if (result.pending && tries < PENDING_TRIES) {
                    tries++;
                    Ui.main.postDelayed(() -> {
                        if (activity.isFinishing() || !k.equals(key())) return;
                        fetch();
                    }, PENDING_MS);
                } else tries = 0;
                update();
            });
        });
    }

    // Tries the endpoint that served the last list, then the default one, then the
    // chat's home endpoint and the rest. Paths outside a chat use the default only.
    private Cached load(Cached seed, String pid, String name) {
        String chat = path.get(), via = hub.via();
        // Maps the home pid to an endpoint: null when empty or unknown to the hub, "" when it is
        // the hub's own pid, otherwise the pid itself.
        String chatPid = pid.isEmpty() ? null : pid.equals(hub.pid) ? "" : hub.ep(pid) != null ? pid : null;
        List<String> order = new ArrayList<>();
        if (seed != null && seed.from != null) order.add(seed.from);
        if (!order.contains(via)) order.add(via);
        if (chatPid != null && !order.contains(chatPid)) order.add(chatPid);
        for (String endpoint : hub.endpoints()) if (!order.contains(endpoint)) order.add(endpoint);
        // Outside a chat route only the default endpoint is tried, whatever the seed or home pid.
        if (!chat.startsWith("/v1/chats/")) order.retainAll(Collections.singletonList(via));
        boolean refused = false, unknown = false;
        for (String endpoint : order) {
            try {
                // The default endpoint goes through hub.get and gets a null from; any other
                // endpoint is recorded so later calls follow it.
                JSONObject body = endpoint.equals(via) ? hub.get(chat) : hub.callOn(endpoint, "GET", chat, null);
                return new Cached(parse(body.optJSONArray("entries")), System.currentTimeMillis(),
                        body.optBoolean("pending"), endpoint.equals(via) ? null : endpoint, null, false);
            } catch (Hub.ApiError e) {
                if (e.signin) refused = true;
                // Only a 404 from the home endpoint marks the slash feature as missing; other
                // failures just move on to the next endpoint.
                if (e.code == 404 && endpoint.equals(chatPid)) unknown = true;
            } catch (Exception ignored) {}
        }
        // A 404 from the chat's home endpoint means its Harbor has no slash commands.
        String note = unknown
                ? (name.isEmpty() ? "The PC this chat runs on" : name)
                + " runs a Harbor without slash commands. Update Harbor there to use them."
                : refused ? "This PC refused your sign-in. Tap to sign in again." : null;
        // When every endpoint fails the seed's entries are kept so the list does not blank out,
        // and the sign-in row is offered only when refusal is not outranked by the 404.
        return new Cached(seed == null ? new ArrayList<>() : seed.entries, System.currentTimeMillis(),
                false, null, note, refused && !unknown);
    }

    /**
     * Skips non-object items and unnamed entries; missing text fields become empty strings and
     * missing aliases an empty list.
     */
    static List<SlashList.Entry> parse(JSONArray a) {
        List<SlashList.Entry> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e == null || e.optString("name").isEmpty()) continue;
            List<String> aliases = new ArrayList<>();
            JSONArray al = e.optJSONArray("aliases");
            if (al != null) for (int j = 0; j < al.length(); j++) aliases.add(al.optString(j));
            // isNull covers both a missing key and a JSON null, leaving command null so the entry
            // is inserted as text.
            String command = e.isNull("command") ? null : e.optString("command", null);
            out.add(new SlashList.Entry(e.optString("name"), aliases,
                    e.optString("description"), e.optString("hint"),
                    e.optString("source"), e.optString("badge"),
                    e.optBoolean("skill"), command));
        }
        return out;
    }

    void update() {
        int caret = edit.getSelectionStart();
        // A range selection yields no word and so hides the popup.
        SlashList.Word now = caret == edit.getSelectionEnd() ? SlashList.word(edit.getText(), caret) : null;
        if (dismissed >= 0 && (now == null || now.start != dismissed)) dismissed = -1;
        // The field must be focused and on screen, otherwise a list could float over a hidden
        // composer.
        if (now == null || now.start == dismissed || !edit.hasFocus() || !edit.isShown()) { hide(); return; }
        word = now;
        Cached c = list();
        List<SlashList.Entry> hits = c == null ? new ArrayList<>() : SlashList.search(c.entries, now);
        if (hits.isEmpty()) {
            // The note shows only for an empty list and a bare "/": typing "/x" hides it instead.
            if (c != null && c.entries.isEmpty() && c.note != null && now.query.isEmpty()) {
                note(c);
                view.setVisibility(View.VISIBLE);
            } else hide();
            return;
        }
        draw(hits.size() > MAX_ROWS ? hits.subList(0, MAX_ROWS) : hits);
        view.setVisibility(View.VISIBLE);
    }

    // Shows the cached note in place of the list.
    private void note(Cached c) {
        // Clearing shown makes the next draw rebuild rows after the note has replaced them.
        shown = new ArrayList<>();
        rows.removeAllViews();
        LinearLayout row = Ui.row(activity);
        row.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
        row.addView(Ui.icon(activity, Ui.I_ALERT, 16, Ui.G700), Ui.margins(
                new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)), 0, 0, 10, 0));
        row.addView(Ui.text(activity, c.note, 14, Ui.G700), Ui.weight());
        // A refused sign-in makes the row open the hub list.
        if (c.signIn) {
            row.setBackground(Ui.press(0, 0, 16));
            row.setOnClickListener(v -> {
                hide();
                activity.startActivity(new Intent(activity, Hubs.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
            });
        }
        rows.addView(row, Ui.fill());
    }

    private void hide() { word = null; view.setVisibility(View.GONE); }

    private void draw(List<SlashList.Entry> hits) {
        // Entry defines no equals, so this matches only when the same Entry objects come back in
        // the same order, as with an unchanged cache.
        if (hits.equals(shown)) return;
        shown = new ArrayList<>(hits);
        rows.removeAllViews();
        for (SlashList.Entry e : hits) rows.addView(row(e), Ui.fill());
        ((ScrollView) rows.getParent()).scrollTo(0, 0);
    }

    // Tap inserts the entry. Long press shows its full text.
    private View row(SlashList.Entry e) {
        LinearLayout row = Ui.row(activity);
        row.setMinimumHeight(Ui.dp(56));
        row.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(10), Ui.dp(8));
        row.setBackground(Ui.press(0, 0, 16));

        LinearLayout body = Ui.col(activity);
        LinearLayout name = Ui.row(activity);
        name.addView(Ui.subtitle(Ui.bold(activity, "/" + e.name, 15, Ui.FG)), Ui.wrap());
        if (!e.hint.isEmpty()) {
            TextView hint = Ui.subtitle(Ui.text(activity, e.hint, 13, Ui.G600));
            hint.setTypeface(Ui.mono);
            name.addView(hint, Ui.margins(Ui.wrap(), 8, 0, 0, 0));
        }
        body.addView(name, Ui.fill());
        // For example "Run tests\nMore text" shows as "Run tests".
        String first = firstLine(e.description);
        if (!first.isEmpty()) body.addView(Ui.subtitle(Ui.text(activity, first, 13.5f, Ui.G700)), Ui.fill());
        row.addView(body, Ui.weight());

        row.addView(badge(e), Ui.margins(Ui.wrap(), 10, 0, 0, 0));
        row.setOnClickListener(v -> accept(e));
        row.setOnLongClickListener(v -> {
            String title = "/" + e.name + (e.hint.isEmpty() ? "" : " " + e.hint);
            Ui.dialog(activity).setTitle(title)
                    .setMessage(e.description.isEmpty() ? e.badge : e.description + "\n\n" + e.badge)
                    .setPositiveButton("Insert", (d, w) -> accept(e))
                    .setNegativeButton("Close", null).show();
            return true;
        });
        return row;
    }

    private View badge(SlashList.Entry e) {
        LinearLayout badge = Ui.row(activity);
        badge.setPadding(Ui.dp(8), Ui.dp(3), Ui.dp(9), Ui.dp(3));
        badge.setBackground(Ui.round(Ui.G100, 0, 10));
        badge.addView(Ui.icon(activity, glyph(e.source), 11, Ui.G700), Ui.margins(
                new LinearLayout.LayoutParams(Ui.dp(13), Ui.dp(13)), 0, 0, 5, 0));
        badge.addView(Ui.text(activity, e.badge, 12, Ui.G700));
        return badge;
    }

    /**
     * Any other source, including "builtin", gets the terminal icon.
     */
    private static String glyph(String source) {
        switch (source) {
            case "harbor": return Ui.I_SLIDERS;
            case "project": return Ui.I_FOLDER;
            case "personal": return Ui.I_USER;
            case "plugin": return Ui.I_PLUG;
            default: return Ui.I_TERMINAL;
        }
    }

    private static String firstLine(String s) {
        int i = s.indexOf('\n');
        return (i < 0 ? s : s.substring(0, i)).trim();
    }

    // Entries with a command run it through the host; the rest are inserted as text.
    private void accept(SlashList.Entry e) {
        // The dialog's Insert can fire after hide cleared word, so the word is recomputed from the
        // caret.
        SlashList.Word w = word != null ? word : SlashList.word(edit.getText(), edit.getSelectionStart());
        if (w == null) return;
        boolean command = e.command != null;
        // For "/te st" with the caret after "te" the word spans 0 to 3 and the space after it is
        // eaten, giving Put(0, 4, "/test ") and the text "/test st".
        SlashList.Put put = SlashList.put(edit.getText(), w, command ? "" : "/" + e.name);
        edit.getText().replace(put.from, put.to, put.text);
        // Marks the inserted "/name".
        if (!command) edit.pick(put.from, put.from + 1 + e.name.length());
        // Clamped because the field may end before the computed cursor.
        edit.setSelection(Math.min(put.cursor(), edit.length()));
        hide();
        if (command) onHarbor.run(e.command);
    }

    /**
     * One immutable fetch result; list staleness is measured from at.
     */
    private static final class Cached {
        final List<SlashList.Entry> entries;
        final long at;
        /**
         * pending means the server is still building the list. signIn makes the note row open the
         * hub list.
         */
        final boolean pending, signIn;
        // from is non-null when the list came from an endpoint other than the default one.
        final String from, note;
        Cached(List<SlashList.Entry> entries, long at, boolean pending, String from, String note, boolean signIn) {
            this.entries = entries;
            this.at = at;
            this.pending = pending;
            this.from = from;
            this.note = note;
            this.signIn = signIn;
        }
    }
}
