/*
 * Shows a sheet that links a messaging account on one computer: it fetches that computer's state
 * with a GET through the hub and redraws the sheet as the state changes. open replaces any open
 * sheet, advances a generation counter, draws, and starts a poll that refetches every 2000 ms on a
 * pool thread. The poll redraws on the main thread only when the JSON text differs from the last
 * drawn one. Closing the sheet advances the counter, which ends its polling chain, and then runs
 * changed. Buttons post cancel, link or signout, and the reply is drawn only while the same sheet
 * is still open.
 */
package dev.harbor.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WhatsApp sign-in sheet for a PC, read from and driven through the hub.
 */
final class WhatsApp {
    /**
     * Opaque ARGB colour for the app tile; the FF top byte makes it fully opaque.
     */
    static final int BRAND = 0xFF25D366;

    private WhatsApp() {}

    /** Run when the open sheet closes. */
    static Runnable changed;

    private static Sheet sheet;
    /**
     * Generation counter: each open takes a new value, and a poll whose captured value no longer
     * matches stops.
     */
    private static int round;
    /**
     * Cache for qr: the last bitmap built and the rows-plus-scale key it was built from.
     */
    private static Bitmap qrBitmap;
    private static String qrKey;

    /** The one-line state of the WhatsApp link. */
    static String summary(JSONObject st) {
        // A card overrides the linked flag, so {"linked":true} gives "Signed in" only when no card
        // is present.
        JSONObject card = st.optJSONObject("card");
        if (card != null) return card.optString("text");
        return st.optBoolean("linked") ? "Signed in" : "Not signed in";
    }

    static int tone(JSONObject st) {
        JSONObject card = st.optJSONObject("card");
        // Gives 0 when there is no card, and also when the card has no tone.
        return card == null ? 0 : card.optInt("tone");
    }

    /** Open the sheet over {@code activity} for the computer {@code machine}. */
    static void show(Activity activity, Hub hub, String machine) {
        Ui.bg(activity, () -> hub.callOn(machine, "GET", "/v1/apps/whatsapp", null), st -> open(activity, hub, machine, st));
    }

    /** Replaces any open sheet and keeps polling the state while this one is open. */
    private static void open(Activity activity, Hub hub, String machine, JSONObject st) {
        if (sheet != null) sheet.dismiss();
        final Sheet s = sheet = new Sheet(activity, "WhatsApp");
        final int gen = ++round;
        render(activity, hub, machine, s, st);
        // The guards let a late dismissal of a replaced sheet leave the newer sheet's generation
        // and reference alone, while still running changed.
        s.dialog.setOnDismissListener(d -> { if (gen == round) round++; if (sheet == s) sheet = null; if (changed != null) changed.run(); });
        s.show();
        Ui.main.postDelayed(() -> poll(activity, hub, machine, s, gen), 2000);
    }

    /**
     * JSON text of the last rendered state, shared by every sheet, used by poll to skip redraws
     * when nothing changed.
     */
    private static String drawn = "";

    private static void poll(Activity activity, Hub hub, String machine, Sheet s, int gen) {
        // Returning here posts no follow-up, which ends the polling chain.
        if (gen != round || activity.isFinishing() || activity.isDestroyed()) return;
        Ui.pool.execute(() -> {
            JSONObject st = null;
            // A failed call leaves st null, so nothing is redrawn, but polling continues below.
            try { st = hub.callOn(machine, "GET", "/v1/apps/whatsapp", null); } catch (Exception ignored) {}
            JSONObject fresh = st;
            Ui.main.post(() -> {
                // Checked again because the sheet may have closed during the network call.
                if (gen != round || activity.isFinishing() || activity.isDestroyed()) return;
                if (fresh != null && !fresh.toString().equals(drawn)) render(activity, hub, machine, s, fresh);
                Ui.main.postDelayed(() -> poll(activity, hub, machine, s, gen), 2000);
            });
        });
    }

    private static void render(Activity activity, Hub hub, String machine, Sheet s, JSONObject st) {
        // Recorded before the rebuild so the next poll compares against it; the body is redrawn
        // from scratch each time.
        drawn = st.toString();
        s.body.removeAllViews();
        String pc = hub.labelOn(machine);
        JSONObject pairing = st.optJSONObject("pairing");
        boolean linked = st.optBoolean("linked");

        s.body.addView(Ui.text(activity, "Agents on " + pc + " can read and send on WhatsApp as you, only when you ask them to. The link and your chats stay on the PC.",
                14, Ui.G700), Ui.margins(Ui.fill(), 6, 0, 6, 12));

        LinearLayout card = s.card();
        LinearLayout row = Ui.cardRow(activity, Ui.appTile(activity, "whatsapp.a8", BRAND, 40),
                "WhatsApp", summary(st), Ui.FG, null);
        TextView sub = Discord.subOf(row);
        if (sub != null) sub.setTextColor(Discord.toneColor(tone(st)));
        // Pairing takes precedence over linked, so a state with both set shows Cancel.
        if (pairing != null) {
            row.addView(Ui.rowButton(activity, "Cancel", false, v -> post(activity, hub, machine, s, "cancel")), trailing());
        } else if (linked) {
            row.addView(Ui.danger(Ui.rowButton(activity, "Sign out", false, v -> confirmOut(activity, hub, machine, s))), trailing());
        } else {
            row.addView(Ui.rowButton(activity, "Sign in", true, v -> post(activity, hub, machine, s, "link")), trailing());
        }
        card.addView(row, Ui.fill());
        if (pairing != null) qrCode(activity, card, st);
    }

    /**
     * Wrap-content size, a 6 dp gap on the left, centred vertically in the row.
     */
    private static LinearLayout.LayoutParams trailing() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(6);
        lp.gravity = Gravity.CENTER_VERTICAL;
        return lp;
    }

    /** The pairing QR code, drawn unfiltered, with how to scan it. */
    private static void qrCode(Activity activity, LinearLayout card, JSONObject st) {
        Bitmap bm = qr(st.optJSONObject("qr"));
        if (bm != null) {
            ImageView img = new ImageView(activity);
            BitmapDrawable d = new BitmapDrawable(activity.getResources(), bm);
            // Without bitmap filtering, scaled QR modules stay sharp-edged squares.
            d.setFilterBitmap(false);
            img.setImageDrawable(d);
            // Laid out at the bitmap's own pixel size, so it is not scaled again.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bm.getWidth(), bm.getHeight());
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = Ui.dp(2);
            card.addView(img, lp);
        }
        TextView hint = Ui.text(activity, "Scan it with WhatsApp on another phone, or scan the PC's screen with this one: WhatsApp \u203a Settings \u203a Linked devices \u203a Link a device.", 13, Ui.G700);
        hint.setGravity(Gravity.CENTER);
        card.addView(hint, Ui.margins(Ui.fill(), 18, 10, 18, 16));
    }

    /** Builds the QR bitmap from its rows, reusing the last one when rows and scale are unchanged. */
    static Bitmap qr(JSONObject qr) {
        JSONArray rows = qr == null ? null : qr.optJSONArray("rows");
        // Gives null when qr or its rows are missing or empty; qrCode then shows only the hint.
        if (rows == null || rows.length() == 0) return null;
        String[] r = new String[rows.length()];
        for (int i = 0; i < r.length; i++) r[i] = rows.optString(i, "");
        // The scale is part of the key, so a different result from the 240 dp target forces a
        // rebuild even with the same rows.
        int scale = DiscordKit.scale(r, Ui.dp(240));
        String key = String.join("\n", r) + "|" + scale;
        if (key.equals(qrKey) && qrBitmap != null) return qrBitmap;
        // The bitmap is square, n = modules × scale pixels on each side.
        int n = DiscordKit.modules(r) * scale;
        qrBitmap = Bitmap.createBitmap(DiscordKit.pixels(r, scale), n, n, Bitmap.Config.ARGB_8888);
        qrKey = key;
        return qrBitmap;
    }

    private static void confirmOut(Activity activity, Hub hub, String machine, Sheet s) {
        Ui.dialog(activity).setTitle("Sign out of WhatsApp on " + hub.labelOn(machine) + "?")
                .setMessage("WhatsApp drops that device, and the chats Harbor stored there are deleted. "
                        + "Agents there can't use WhatsApp until you link it again.")
                .setPositiveButton("Sign out", (d, w) -> post(activity, hub, machine, s, "signout"))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * path is the last URL segment; only "link" sends accept:true, and the others send an empty
     * object.
     */
    private static void post(Activity activity, Hub hub, String machine, Sheet s, String path) {
        Ui.bg(activity, () -> {
            JSONObject body = new JSONObject();
            if ("link".equals(path)) body.put("accept", true);
            return hub.callOn(machine, "POST", "/v1/apps/whatsapp/" + path, body);
        }, st -> {
            // A reply for a sheet that has closed or been replaced is dropped.
            if (sheet == s) render(activity, hub, machine, s, st);
        });
    }
}
