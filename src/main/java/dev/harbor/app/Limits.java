/*
 * Fetches usage from the hub off the main thread, then builds one sheet from the reply: a card per
 * account with its label, plan and reading age, then a header row and a bar per usage window. A
 * missing "limits" list and an empty one get different notes.
 */
package dev.harbor.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Claude subscription usage for each account on a PC, fetched live from the
 * hub and shown as bars in a sheet.
 */
final class Limits {
	private Limits() {}

	static void show(Activity a, final Hub hub) {
		Ui.bg(a, () -> hub.get("/v1/usage"), usage -> {
			Sheet sheet = new Sheet(a, "Claude usage");
			JSONArray accounts = usage.optJSONArray("limits");
			if (accounts == null) {
				// No limits list: the PC's Harbor doesn't report usage yet.
				sheet.body.addView(note(a, "Update Harbor on this PC to see this."));
			} else if (accounts.length() == 0) {
				// No Claude account on the PC: say so rather than show 0%.
				sheet.body.addView(note(a, "No Claude account on this PC."));
			} else {
				for (int i = 0; i < accounts.length(); i++) {
					account(a, sheet.card(), accounts.optJSONObject(i));
				}
			}
			sheet.show();
		});
	}

	private static void account(Activity a, LinearLayout col, JSONObject acc) {
		if (acc == null) return;
		col.setPadding(Ui.dp(18), Ui.dp(14), Ui.dp(18), Ui.dp(16));
		String plan = acc.optString("plan");
		long seen = acc.optLong("seen_ms");
		StringBuilder stamp = new StringBuilder(plan);
		// A missing or zero seen_ms shows no age; " ago" is added only once the reading is at
		// least a minute old.
		if (seen > 0) {
			// Show how old the reading is.
			stamp.append(stamp.length() > 0 ? " · " : "")
					.append(Ui.ago(seen)).append(seen <= System.currentTimeMillis() - 60_000 ? " ago" : "");
		}
		col.addView(Ui.text(a, acc.optString("label"), 16, Ui.FG));
		if (stamp.length() > 0) col.addView(Ui.text(a, stamp.toString(), 13, Ui.G700));
		JSONArray wins = acc.optJSONArray("windows");
		// signed_in defaults to true, so a reply without it still shows windows; a signed-out
		// account shows the note even if it has windows.
		if (!acc.optBoolean("signed_in", true)) {
			col.addView(note(a, "Signed out on this PC."));
		} else if (wins == null || wins.length() == 0) {
			col.addView(note(a, "No usage data yet."));
		} else {
			for (int i = 0; i < wins.length(); i++) window(a, col, wins.optJSONObject(i));
		}
	}

	private static void window(Activity a, LinearLayout col, JSONObject w) {
		if (w == null) return;
		LinearLayout head = Ui.row(a);
		head.addView(Ui.text(a, w.optString("label"), 13, Ui.G700), new LinearLayout.LayoutParams(0, -2, 1));
		head.addView(Ui.text(a, w.optString("text"), 13, Ui.G700));
		col.addView(head, Ui.margins(Ui.fill(), 0, 12, 0, 6));
		// percent runs 0 to 100 and becomes a 0 to 1 ratio; a missing percent draws an empty bar,
		// and 72 becomes 0.72.
		col.addView(bar(a, (float) (w.optDouble("percent", 0) / 100.0)), new LinearLayout.LayoutParams(-1, Ui.dp(6)));
	}

	private static View bar(Activity a, float ratio) {
		// Clamping keeps both layout weights non-negative, so 120% draws a full bar.
		ratio = Math.max(0, Math.min(1, ratio));
		// Neutral up to 60%, amber above, red above 85%.
		int tint = ratio > 0.85f ? Ui.RED : ratio > 0.6f ? Ui.AMBER : Ui.G900;
		LinearLayout row = Ui.row(a);
		row.setBackground(Ui.round(Ui.G200, 0, 3));
		View fill = new View(a);
		fill.setBackground(Ui.round(tint, 0, 3));
		// Fill and spacer share the row by weight: at 0.72 the amber fill takes 72% of the width
		// and the spacer the rest.
		row.addView(fill, new LinearLayout.LayoutParams(0, -1, ratio));
		row.addView(new View(a), new LinearLayout.LayoutParams(0, -1, 1 - ratio));
		return row;
	}

	private static TextView note(Activity a, String text) {
		TextView t = Ui.text(a, text, 14, Ui.G700);
		t.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(6), Ui.dp(6));
		return t;
	}
}
