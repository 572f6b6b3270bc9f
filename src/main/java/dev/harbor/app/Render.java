/*
 * Builds a tree of Android views from a message JSON object. The server's block list is used when
 * present; otherwise the whole message becomes one paragraph of markdown or plain text. Each block
 * is dispatched by kind to a paragraph, heading, code box, rule, list, table or quote, and lists
 * and quotes recurse back through blocks. Inline span arrays become a SpannableStringBuilder with
 * font, strike, code and clickable spans, and commit spans become drawn Pill badges. The builder
 * setters (commits, chats, select, reply) change fields that rendering reads when views are built,
 * so they only affect views built after the call. Every text view passes through links, which
 * chooses between selectable text and the long-press listener.
 */
package dev.harbor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/// Turns the server's styled text (`blocks` / `spans`, with `markdown` or `text` as a fallback)
/// into native Android views. Optional handlers add commit pills, chat links and text selection.
final class Render {
    /**
     * Receives the full sha and its preview from the commits map; the preview is null when there
     * is no map or no entry for that sha.
     */
    interface Commits {
        void open(String sha, JSONObject preview);
    }

    /**
     * Receives the object that chatLinks holds under the span's exact link string.
     */
    interface ChatLinks {
        void open(JSONObject link);
    }

    /**
     * Called once for each text view built while a handler is set; the returned callback becomes
     * that view's custom selection action mode.
     */
    interface Select {
        ActionMode.Callback menu(TextView v);
    }

    private final Context c;
    /**
     * Attached only when no Select handler is set; code blocks never get it, because they install
     * their own copy listener.
     */
    private final View.OnLongClickListener longPress;
    private Commits onCommit;
    /**
     * Keyed by full sha; each value is a preview object whose optional "short" string sets the
     * pill label length.
     */
    private JSONObject commits;
    private ChatLinks onChat;
    private JSONObject chatLinks;
    private Select select;
    /**
     * Sizes in sp; headingSp is indexed by heading level minus one.
     */
    private float bodySp = 16, codeSp = 13, markSp = 15, cellSp = 13;
    private float[] headingSp = {20, 18, 16};

    /**
     * Pills are produced only when onCommit is non-null; the map may be null, and then labels are
     * 7 characters and previews are null.
     */
    Render commits(JSONObject c, Commits onCommit) {
        this.commits = c;
        this.onCommit = onCommit;
        return this;
    }

    /**
     * A chat span is clickable only when both values are non-null and the map has an object for
     * that link.
     */
    Render chats(JSONObject links, ChatLinks onChat) {
        this.chatLinks = links;
        this.onChat = onChat;
        return this;
    }

    Render select(Select menu) {
        this.select = menu;
        return this;
    }

    Render(Context c, View.OnLongClickListener longPress) {
        this.c = c;
        this.longPress = longPress;
    }

    /// Larger type sizes for the reply view.
    Render reply() {
        // Body, code, mark and cell sizes each grow by 2sp, and headings grow from 20/18/16 to
        // 23/20/18.
        bodySp = 18;
        codeSp = 15;
        markSp = 17;
        cellSp = 15;
        headingSp = new float[]{23, 20, 18};
        return this;
    }

    View text(JSONObject m) {
        LinearLayout col = Ui.col(c);
        JSONArray blocks = m.optJSONArray("blocks");
        // An empty blocks array is treated like a missing one; with neither markdown nor text
        // present, the paragraph is empty.
        if (blocks != null && blocks.length() > 0) blocks(col, blocks);
        else col.addView(para(m.optString("markdown", m.optString("text"))));
        return col;
    }

    /// Blocks with the message's attachments slotted into their anchored gaps — "after" n means
    /// inserted before block[n] (0: before everything, count: after). Attachment views come from
    /// the callback. Returns null when there are no blocks or no attachment is anchored.
    View text(JSONObject m, Function<JSONArray, View> att) {
        JSONArray blocks = m.optJSONArray("blocks");
        // Media come first, then files, in one list, so a single slot can hold both kinds; entries
        // that are not objects are dropped.
        JSONArray all = new JSONArray();
        for (String k : new String[]{"media", "files"}) {
            JSONArray arr = m.optJSONArray(k);
            for (int i = 0; arr != null && i < arr.length(); i++)
                if (arr.optJSONObject(i) != null) all.put(arr.optJSONObject(i));
        }
        // With no blocks array this returns null even when attachments are anchored; with an empty
        // array, only slot 0 can be filled.
        if (blocks == null || all.length() == 0) return null;
        boolean anchored = false;
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i) != null && all.optJSONObject(i).has("after")) anchored = true;
        // Attachments lacking "after", or with an "after" value outside 0..count, match no slot
        // and are not placed in this view.
        if (!anchored) return null;
        LinearLayout col = Ui.col(c);
        // The slot runs up to blocks.length() inclusive, so with 2 blocks an attachment with
        // after=2 lands below both.
        for (int slot = 0; slot <= blocks.length(); slot++) {
            JSONArray here = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject f = all.optJSONObject(i);
                if (f != null && f.optInt("after", -1) == slot) here.put(f);
            }
            // All attachments for one slot go to the callback in a single call, and a null result
            // adds nothing.
            View a = here.length() == 0 ? null : att.apply(here);
            if (a != null)
                col.addView(a, Ui.margins(Ui.fill(),
                    0, col.getChildCount() == 0 ? 0 : 10, 0, 0));
            JSONObject b = slot < blocks.length() ? blocks.optJSONObject(slot) : null;
            View bv = b == null ? null : block(b);
            if (bv != null) {
                LinearLayout.LayoutParams lp = Ui.fill();
                // A block right after an attachment sits 10dp below it, otherwise 8dp, which
                // matches the spacing used in blocks().
                if (col.getChildCount() > 0) lp.topMargin = Ui.dp(a != null ? 10 : 8);
                col.addView(bv, lp);
            }
        }
        return col;
    }

    /// Server blocks [{kind,spans}] in order — also the quote and list item content, so nested
    /// content renders like a top-level block.
    void blocks(LinearLayout col, JSONArray blocks) {
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject b = blocks.optJSONObject(i);
            if (b == null) continue;
            View v = block(b);
            if (v == null) continue;
            LinearLayout.LayoutParams lp = Ui.fill();
            // The gap depends on the index, not the child count, so if block 0 is skipped, the
            // first view added still gets an 8dp top margin.
            if (i > 0) lp.topMargin = Ui.dp(8);
            col.addView(v, lp);
        }
    }

    private View block(JSONObject b) {
        // "kind" is read first, and "type" is the fallback when it is missing.
        String kind = b.optString("kind", b.optString("type"));
        switch (kind) {
            case "paragraph":
                return links(Ui.text(c, spans(b.optJSONArray("spans")), bodySp, Ui.FG));
            case "heading": {
                // The level is clamped to 1..3, so level 5 uses headingSp[2] and level 0 uses
                // headingSp[0].
                int lvl = Math.max(1, Math.min(b.optInt("level", 1), 3));
                return links(Ui.bold(c, spans(b.optJSONArray("spans")), headingSp[lvl - 1], Ui.FG));
            }
            case "code":
                return code(b.optString("lang"), b.optString("text"));
            case "rule":
                LinearLayout hr = Ui.col(c);
                hr.addView(Ui.rule(c));
                return hr;
            case "list":
                return list(b);
            case "table":
                return table(b.optJSONArray("rows"));
            case "quote": {
                LinearLayout row = Ui.row(c);
                row.setGravity(Gravity.TOP);
                View bar = new View(c);
                bar.setBackgroundColor(Ui.G500);
                // MATCH_PARENT height stretches the 3dp bar to the full height of the quoted body.
                row.addView(bar, new LinearLayout.LayoutParams(Ui.dp(3), LinearLayout.LayoutParams.MATCH_PARENT));
                LinearLayout body = Ui.col(c);
                JSONArray a = b.optJSONArray("blocks");
                if (a != null) blocks(body, a);
                // The weighted body takes the width left beside the bar.
                row.addView(body, Ui.margins(Ui.weight(), 10, 0, 0, 0));
                return row;
            }
            default: {  // unknown block kind: fall back to its text
                String t = b.optString("text");
                // A null result is skipped by both blocks() and the attachment layout.
                return t.isEmpty() ? null : para(t);
            }
        }
    }

    TextView para(String t) {
        return links(Ui.text(c, t, bodySp, Ui.FG));
    }

    // Text with clickable spans gets link movement; with a Select handler text becomes selectable
    // with its menu, otherwise the long-press listener is attached.
    private TextView links(TextView v) {
        // Commit pills and both link kinds add ClickableSpans, so any one of them makes the text
        // interactive.
        boolean interactive = v.getText() instanceof Spanned
            && ((Spanned) v.getText()).getSpans(0, v.getText().length(), ClickableSpan.class).length > 0;
        // This branch returns early, so selectable text never gets the long-press listener.
        if (select != null) {
            v.setTextIsSelectable(true);
            v.setCustomSelectionActionModeCallback(select.menu(v));
            // interactive text keeps LinkMovementMethod so taps still open the links
            if (interactive) v.setMovementMethod(LinkMovementMethod.getInstance());
            return v;
        }
        if (interactive) v.setMovementMethod(LinkMovementMethod.getInstance());
        v.setOnLongClickListener(longPress);
        return v;
    }

    /// Server spans [{text,bold,italic,code,strike,link}] (and "commit" pills when a commit
    /// handler is set) → styled text.
    CharSequence spans(JSONArray spans) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (spans == null) return sb;
        for (int i = 0; i < spans.length(); i++) {
            JSONObject s = spans.optJSONObject(i);
            if (s == null) continue;
            String text = s.optString("text");
            String commit = s.optString("commit", "");
            // With a handler set, the span's text and styles are ignored and replaced by the pill;
            // without a handler the span falls through and its "text" renders as ordinary text.
            if (!commit.isEmpty() && onCommit != null) {
                pill(sb, commit);
                continue;
            }
            int start = sb.length();
            sb.append(text);
            int end = sb.length();
            // Empty text gets no styles and no link, since a zero-length range has nothing to
            // cover.
            if (start == end) continue;
            boolean code = s.optBoolean("code"), bold = s.optBoolean("bold"), ital = s.optBoolean("italic");
            // Code takes priority over bold, so a span marked both code and bold uses only the
            // mono face.
            Typeface spanTypeface = code ? Ui.mono : (bold ? Ui.semi : null);
            if (spanTypeface != null || ital)
                sb.setSpan(new Ui.Font(spanTypeface, ital ? -0.2f : 0), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (s.optBoolean("strike")) sb.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (code) {
                // Code spans also get a grey background and 0.9 relative size on top of the mono
                // face.
                sb.setSpan(new BackgroundColorSpan(Ui.G300), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new RelativeSizeSpan(0.9f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            String link = s.optString("link", "");
            // Web links are checked first; a harbor chat link missing from the map gets no span
            // and shows as plain text.
            if (web(link))
                sb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View w) {
                        Ui.openUrl(w.getContext(), link);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Ui.BLUE);
                        ds.setUnderlineText(true);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (onChat != null && chatLinks != null && link.startsWith("harbor://chat/")
                && chatLinks.optJSONObject(link) != null) {
                final JSONObject t = chatLinks.optJSONObject(link);
                sb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View w) {
                        onChat.open(t);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Ui.BLUE);          // chat links: blue, no underline
                        ds.setUnderlineText(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    // Commit pill: the short sha (at least 7 chars, or the preview's short length) drawn as a
    // badge with an icon, clickable to open the commit.
    private static final String PILL_ICON = Ui.I_COMMIT;                 // glyph in the icon font

    private void pill(SpannableStringBuilder sb, String sha) {
        JSONObject p = commits == null ? null : commits.optJSONObject(sha);
        // The label is max(7, preview short length) characters, capped at the sha length: a
        // 40-char sha with short "abc1234def" gives 10 chars, and sha "ab12" gives all 4 instead
        // of overrunning.
        String label = sha.substring(0,
            Math.min(Math.max(7, p == null ? 0 : p.optString("short").length()), sha.length()));
        int start = sb.length();
        sb.append(label);
        int end = sb.length();
        // The Pill only changes how the range is drawn; the label characters stay in the buffer,
        // so selecting and copying yields the label.
        sb.setSpan(new Pill(label), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The handler is captured now, so a later commits() call does not change where pills
        // already built send their taps.
        Commits on = onCommit;
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View w) {
                on.open(sha, p);
            }

            // Left empty so the default link colour and underline are not applied; the Pill's own
            // drawing sets the look.
            @Override
            public void updateDrawState(TextPaint ds) {
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /// Icon + label in a rounded-rect badge.
    static final class Pill extends ReplacementSpan {
        private final String label;
        Pill(String label) { this.label = label; }
        private float pad() { return Ui.dp(6); }
        private float gap() { return Ui.dp(4); }
        /**
         * The typeface and size are restored afterwards because the Paint is shared with the rest
         * of the line.
         */
        private float measure(Paint p, Typeface tf, String s, float sz) {
            Typeface keep = p.getTypeface();
            float keepSize = p.getTextSize();
            p.setTypeface(tf);
            p.setTextSize(sz);
            float w = p.measureText(s);
            p.setTypeface(keep);
            p.setTextSize(keepSize);
            return w;
        }

        @Override
        public int getSize(Paint p, CharSequence t, int s, int e, Paint.FontMetricsInt fm) {
            // The paint's metrics are copied unchanged, so the pill does not change the line
            // height.
            if (fm != null) p.getFontMetricsInt(fm);
            float sz = p.getTextSize() * 0.88f;
            // Width is pad + icon + gap + label + pad, plus 2dp: 1dp for the shift applied in draw
            // and 1dp spare on the right.
            return Math.round(pad() + measure(p, Ui.icons, PILL_ICON, sz)
                + gap() + measure(p, Ui.mono, label, sz) + pad() + Ui.dp(2));
        }

        @Override
        public void draw(Canvas canvas, CharSequence t, int s, int e, float x, int top, int y, int bottom, Paint p) {
            // This uses the same 0.88 scale as getSize, so the drawn box matches the reserved
            // width.
            float sz = p.getTextSize() * 0.88f;
            float iconW = measure(p, Ui.icons, PILL_ICON, sz), textW = measure(p, Ui.mono, label, sz);
            Paint.FontMetrics fm = p.getFontMetrics();      // tighten the descent: the pill hugs its label
            x += Ui.dp(1);
            // The box spans from 0.92 of the ascent above the baseline to 0.95 of the descent
            // below it, plus 1dp.
            RectF box = new RectF(x, y + fm.ascent * 0.92f, x + pad() + iconW + gap() + textW + pad(),
                y + fm.descent * 0.95f + Ui.dp(1));
            // Colour, typeface, size and style are saved here and set back at the end, because the
            // Paint also draws the surrounding text.
            int keepColor = p.getColor();
            Typeface keepTypeface = p.getTypeface();
            float keepSize = p.getTextSize();
            Paint.Style keepStyle = p.getStyle();
            float r = Ui.dp(7);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Ui.G100);
            // The same rectangle is drawn twice, filled and then stroked, to give the badge a 1dp
            // border.
            canvas.drawRoundRect(box, r, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Ui.dp(1));
            p.setColor(Ui.LINE);
            canvas.drawRoundRect(box, r, r, p);
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(sz);
            p.setTypeface(Ui.icons);
            p.setColor(Ui.G700);
            canvas.drawText(PILL_ICON, x + pad(), y, p);
            p.setTypeface(Ui.mono);
            p.setColor(Ui.FG);
            canvas.drawText(label, x + pad() + iconW + gap(), y, p);
            p.setColor(keepColor);
            p.setTypeface(keepTypeface);
            p.setTextSize(keepSize);
            p.setStyle(keepStyle);
        }
    }

    static boolean web(String link) {
        String lower = link.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    View code(String lang, String body) {
        LinearLayout col = Ui.col(c);
        col.setBackground(Ui.round(Ui.G100, 0, 12));
        // The literal "null" is excluded as well, since org.json's optString returns "null" for a
        // JSON null value.
        if (lang != null && !lang.isEmpty() && !"null".equals(lang)) {
            TextView head = Ui.text(c, lang, 11, Ui.G700);
            head.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), 0);
            col.addView(head);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        // Long lines scroll sideways instead of wrapping.
        scroll.setHorizontalScrollBarEnabled(false);
        // Only the displayed text is trimmed; a long press copies the untrimmed body.
        TextView code = Ui.text(c, trimEnd(body), codeSp, Ui.FG);
        code.setTypeface(Ui.mono);
        code.setLineSpacing(0, 1.1f);
        code.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(12), Ui.dp(10));
        code.setOnLongClickListener(v -> {
            Ui.copy(c, body);
            return true;
        });
        scroll.addView(code);
        col.addView(scroll, Ui.fill());
        return col;
    }

    private View list(JSONObject block) {
        boolean ordered = block.optBoolean("ordered");
        // Numbers count from start, so start=3 gives "3.", "4.", and so on.
        int start = block.optInt("start", 1);
        LinearLayout col = Ui.col(c);
        JSONArray items = block.optJSONArray("items");
        if (items == null) return col;
        for (int i = 0; i < items.length(); i++) {
            LinearLayout row = Ui.row(c);
            row.setGravity(Gravity.TOP);
            TextView bullet = Ui.text(c, ordered ? (start + i) + "." : "•", markSp, Ui.G900);
            // The minimum width keeps item bodies lined up when bullet widths differ, for example
            // "9." and "10.".
            bullet.setMinWidth(Ui.dp(ordered ? 22 : 14));
            row.addView(bullet);
            LinearLayout body = Ui.col(c);
            // Each item is an array of blocks; an item that is not an array gets a bullet with an
            // empty body.
            JSONArray content = items.optJSONArray(i); // nested block content (nests recursively)
            if (content != null) blocks(body, content);
            row.addView(body, Ui.margins(Ui.weight(), 4, 0, 0, 0));
            LinearLayout.LayoutParams lp = Ui.fill();
            if (i > 0) lp.topMargin = Ui.dp(4);
            col.addView(row, lp);
        }
        return col;
    }

    private View table(JSONArray rows) {
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        TableLayout table = new TableLayout(c);
        table.setBackground(Ui.round(0, Ui.LINE, 12));
        // The 1dp padding keeps row backgrounds from covering the rounded border.
        table.setPadding(Ui.dp(1), Ui.dp(1), Ui.dp(1), Ui.dp(1));
        if (rows != null)
            for (int r = 0; r < rows.length(); r++) {
                JSONArray cells = rows.optJSONArray(r);
                if (cells == null) continue;
                TableRow row = new TableRow(c);
                // Row 0 is the bold header; after it, even indices are striped and odd ones stay
                // clear, and skipped null rows still count toward the index.
                if (r == 0) row.setBackgroundColor(Ui.G100);
                else if (r % 2 == 0) row.setBackgroundColor(Ui.BG2);
                for (int i = 0; i < cells.length(); i++) {
                    Object cell = cells.opt(i);
                    // An array cell is rendered as styled spans; any other value is shown through
                    // String.valueOf.
                    CharSequence cc = cell instanceof JSONArray ? spans((JSONArray) cell) : String.valueOf(cell);
                    TextView tv = r == 0 ? Ui.bold(c, cc, cellSp, Ui.FG) : Ui.text(c, cc, cellSp, Ui.FG);
                    tv.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(6));
                    // Cells wrap at 280dp, while the table as a whole scrolls horizontally.
                    tv.setMaxWidth(Ui.dp(280));
                    // links() changes the view in place, so its return value is not needed here.
                    links(tv);
                    row.addView(tv);
                }
                table.addView(row);
            }
        scroll.addView(table);
        return scroll;
    }

    static String trimEnd(String s) {
        int e = s.length();
        while (e > 0 && (s.charAt(e - 1) == '\n' || s.charAt(e - 1) == ' ')) e--;
        return s.substring(0, e);
    }
}
