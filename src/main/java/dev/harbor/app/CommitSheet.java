/*
 * Opens a sheet titled with the commit's short hash and shows a loading line. The commit is then
 * fetched from the hub on the pool thread, with a 40-second timeout, and the answer is posted back
 * to the main thread. On success the loading line gives way to a header built from the commit
 * JSON, followed by the diff that GhItem draws. On failure the loading line shows the error text
 * instead.
 */
package dev.harbor.app;

import android.app.Activity;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/** The sheet a commit pill in a chat opens: the commit's message, author, time, stats and diff. */
final class CommitSheet {
    private CommitSheet() {}

    /** `preview` is the item's entry for the commit (at least `short`), possibly null. */
    static void open(Base a, Hub hub, String chatId, String sha, JSONObject preview) {
        String abbrev = preview == null ? "" : preview.optString("short");
        // With no short form in the preview, the title uses the first seven characters of the sha,
        // or the whole sha when it is shorter, so "ab12" stays "ab12".
        Sheet s = new Sheet(a, "Commit " + (abbrev.isEmpty()
                ? sha.substring(0, Math.min(7, sha.length())) : abbrev));
        TextView wait = Ui.text(a, "Loading the commit…", 14, Ui.G700);
        s.body.addView(wait, Ui.margins(Ui.fill(), 6, 0, 6, 12));
        s.show();
        Ui.pool.execute(() -> {
            JSONObject got = null;
            String err = null;
            try {
                // The sha is URL-encoded for the query string, while chatId goes into the path
                // unchanged.
                got = hub.call("GET", "/v1/chats/" + chatId + "/commit?sha=" + Uri.encode(sha),
                        null, 40000);
            } catch (Exception e) { err = Hub.why(e); }
            // These are copied into effectively final locals so the main-thread lambda can capture
            // them.
            JSONObject c = got;
            String why = err;
            Ui.main.post(() -> {
                // If the sheet was dismissed while loading, the late answer is dropped.
                if (!s.dialog.isShowing()) return;
                if (c == null) { wait.setText(why); return; }
                s.body.removeView(wait);
                draw(a, s.body, c);
            });
        });
    }

    private static void draw(Activity a, LinearLayout body, JSONObject c) {
        LinearLayout head = Ui.col(a);
        head.setPadding(Ui.dp(6), 0, Ui.dp(6), Ui.dp(12));
        head.addView(Ui.bold(a, c.optString("headline"), 17, Ui.FG));
        String text = c.optString("body").trim();
        if (!text.isEmpty())
            head.addView(Ui.text(a, text, 14, Ui.G900), Ui.margins(Ui.fill(), 0, 6, 0, 0));
        // When at_ms is zero or missing, the author line has no time after it.
        long at = c.optLong("at_ms");
        head.addView(Ui.text(a, c.optString("author") + (at > 0 ? " · " + DateFormat
                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(at)) : ""),
                13, Ui.G700), Ui.margins(Ui.fill(), 0, 8, 0, 0));
        // The noun follows the count, so 1 gives "1 file" and 0 or 3 give "0 files" or "3 files".
        int files = c.optInt("files");
        TextView stats = Ui.text(a, c.optString("short") + "  +" + c.optInt("adds") + " −"
                + c.optInt("dels") + " · " + files + (files == 1 ? " file" : " files"), 13, Ui.G700);
        stats.setTypeface(Ui.mono);
        head.addView(stats, Ui.margins(Ui.fill(), 0, 2, 0, 0));
        // optString on a JSON null gives the text "null", so isNull is checked first; the button
        // appears only for a real, non-empty url.
        String url = c.isNull("url") ? "" : c.optString("url");
        if (!url.isEmpty())
            head.addView(Ui.button(a, "Open on GitHub", false, v -> Ui.openUrl(a, url)),
                    Ui.margins(Ui.wrap(), 0, 10, 0, 0));
        body.addView(head, Ui.fill());
        // The diff goes below the header, straight into the sheet body.
        GhItem.diffInto(a, body, c.optJSONArray("lines"), c.optBoolean("clipped"));
    }
}
