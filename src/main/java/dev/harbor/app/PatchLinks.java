/*
 * Fetches the links of a chat's patches and shows each http or https link as a tappable chip in a
 * horizontally scrolling row. load() fetches through Ui.bg and passes the array to show(). show()
 * rebuilds the row only when the JSON text differs from the last one drawn. The caller places view
 * in its layout; it stays hidden until at least one chip exists.
 */
package dev.harbor.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** A row of the links a chat's patches carry. Each one opens in the browser,
 *  or is copied when nothing can open it. */
final class PatchLinks {
    private final Activity activity;
    private final Hub hub;
    private final String chat;
    private final LinearLayout row;
    final HorizontalScrollView view;
    /**
     * JSON text of the last links drawn; "" stands for none or a failed fetch.
     */
    private String shown = "";

    PatchLinks(Activity activity, Hub hub, String chat) {
        this.activity = activity;
        this.hub = hub;
        this.chat = chat;
        row = Ui.row(activity);
        view = new HorizontalScrollView(activity);
        view.setHorizontalScrollBarEnabled(false);
        view.addView(row);
        view.setVisibility(View.GONE);
    }

    void load() {
        Ui.bg(activity, () -> {
            // Any failure becomes null, which show() treats as no links.
            try { return hub.call("GET", "/v1/chats/" + chat + "/patches", null)
                    .optJSONArray("links"); }
            catch (Exception e) { return null; }
        }, this::show);
    }

    private void show(JSONArray links) {
        String key = links == null ? "" : links.toString();
        // Two fetches returning the same array produce the same text, so the second returns here
        // and leaves the row and its scroll position untouched.
        if (key.equals(shown)) return;
        shown = key;
        row.removeAllViews();
        int n = links == null ? 0 : links.length();
        for (int i = 0; i < n; i++) {
            JSONObject o = links.optJSONObject(i);
            if (o == null) continue;
            String url = o.optString("url", "");
            // Other schemes are skipped, so only web links reach ACTION_VIEW.
            if (!url.startsWith("http://") && !url.startsWith("https://")) continue;
            LinearLayout c = Ui.row(activity);
            c.setGravity(Gravity.CENTER_VERTICAL);
            c.setPadding(Ui.dp(10), 0, Ui.dp(11), 0);
            c.setBackground(Ui.press(0, Ui.LINE, 10));
            c.addView(Ui.icon(activity, Ui.I_EXTERNAL, 13, Ui.G700));
            // A link without a title shows its URL instead.
            TextView t = Ui.text(activity, o.optString("title", url), 13.5f, Ui.G700);
            t.setSingleLine(true);
            c.addView(t, Ui.margins(Ui.wrap(), 6, 0, 0, 0));
            c.setContentDescription("Open " + o.optString("title", url));
            c.setOnClickListener(v -> {
                // When no app can open the link, the catch copies the URL instead.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addCategory(Intent.CATEGORY_BROWSABLE)); }
                catch (Exception e) { Ui.copy(activity, url); }
            });
            row.addView(c, Ui.margins(new LinearLayout.LayoutParams(
                    -2, Ui.dp(34)), 0, 0, 8, 0));
        }
        // The row stays hidden when every link was skipped or none came back.
        view.setVisibility(row.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }
}
