/*
 * Shows a PC's Discord link state in a Sheet and drives it through the hub, and also lends
 * WhatsApp's sheet the subOf and toneColor card helpers. show fetches the state off the main
 * thread, then open draws it and polls every 2 seconds, redrawing only when the answer's text
 * changes. The static sheet, round and drawn are shared by every sheet opened here, so only one
 * sheet is live at a time. Sign-in, cancel and sign-out POST to the PC, and their answer is drawn
 * only if that sheet is still the open one.
 */
package dev.harbor.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Discord sign-in sheet for a PC, read from and driven through the hub, and the card colours
 * WhatsApp's sheet shares.
 */
final class Discord {
    private Discord() {}

    /** Run when the open sheet closes. */
    static Runnable changed;

    /**
     * The open sheet, or null; post checks it so an answer that lands after a close isn't drawn.
     */
    private static Sheet sheet;
    /**
     * Generation counter: each open takes a new value, and any poll holding an older one stops.
     */
    private static int round;
    /**
     * Text of the last state drawn, used by poll to skip identical redraws.
     */
    private static String drawn = "";

    /** The sub line of a Ui.cardRow, or null when the row has none. */
    static TextView subOf(LinearLayout row) {
        // The text column is the first LinearLayout child: after the icon when one was given.
        for (int i = 0; i < row.getChildCount(); i++) {
            if (!(row.getChildAt(i) instanceof LinearLayout)) continue;
            LinearLayout col = (LinearLayout) row.getChildAt(i);
            return col.getChildCount() >= 2 && col.getChildAt(1) instanceof TextView ? (TextView) col.getChildAt(1) : null;
        }
        return null;
    }

    /** The colour of a card tone: 1 good, 2 needs a look, 3 broken, anything else plain. */
    static int toneColor(int tone) {
        switch (tone) {
            case 1: return Ui.GREEN;
            case 2: return Ui.AMBER;
            case 3: return Ui.RED;
            default: return Ui.G700;
        }
    }

    /** Opens the sheet over {@code a} for the PC behind the route {@code pc}. */
    static void show(Activity a, Hub hub, String pc) {
        Ui.bg(a, () -> hub.callOn(pc, "GET", "/v1/apps/discord", null), st -> open(a, hub, pc, st));
    }

    private static void open(Activity a, Hub hub, String pc, JSONObject st) {
        if (sheet != null) sheet.dismiss();
        final Sheet s = sheet = new Sheet(a, "Discord");
        // This gen travels with every poll of this sheet; the dismiss listener bumps round only if
        // it still equals gen, which ends those polls.
        final int gen = ++round;
        render(a, hub, pc, s, st);
        // As in WhatsApp: only this sheet's own close ends its polling and clears the reference.
        s.dialog.setOnDismissListener(d -> { if (gen == round) round++; if (sheet == s) sheet = null; if (changed != null) changed.run(); });
        s.show();
        Ui.main.postDelayed(() -> poll(a, hub, pc, s, gen), 2000);
    }

    private static void poll(Activity a, Hub hub, String pc, Sheet s, int gen) {
        // Checked both before the fetch and again on the main thread, since the sheet may close or
        // another may open while the call runs.
        if (gen != round || a.isFinishing() || a.isDestroyed()) return;
        Ui.pool.execute(() -> {
            JSONObject st = null;
            // A failed fetch leaves st null; nothing is drawn, but polling carries on.
            try { st = hub.callOn(pc, "GET", "/v1/apps/discord", null); } catch (Exception ignored) {}
            JSONObject fresh = st;
            Ui.main.post(() -> {
                if (gen != round || a.isFinishing() || a.isDestroyed()) return;
                // The JSON text is compared against drawn, so an unchanged state doesn't rebuild
                // the views.
                if (fresh != null && !fresh.toString().equals(drawn)) render(a, hub, pc, s, fresh);
                Ui.main.postDelayed(() -> poll(a, hub, pc, s, gen), 2000);
            });
        });
    }

    private static void render(Activity a, Hub hub, String pc, Sheet s, JSONObject st) {
        // Recorded first, so the next poll compares against this state whether it came from a
        // poll, open or post.
        drawn = st.toString();
        s.body.removeAllViews();
        String name = hub.labelOn(pc);
        JSONObject pairing = st.optJSONObject("pairing");
        s.body.addView(Ui.text(a, "Agents on " + name + " can join servers and talk on Discord as you, only when you ask them to."
                + " The link stays on the PC.", 14, Ui.G700), Ui.margins(Ui.fill(), 6, 0, 6, 12));

        LinearLayout card = s.card();
        LinearLayout row = Ui.cardRow(a, Ui.I_CHAT, "Discord", WhatsApp.summary(st), Ui.FG, null);
        TextView sub = subOf(row);
        if (sub != null) sub.setTextColor(toneColor(WhatsApp.tone(st)));
        TextView button = pairing != null ? Ui.rowButton(a, "Cancel", false, v -> post(a, hub, pc, s, "cancel"))
                : st.optBoolean("linked") ? Ui.danger(Ui.rowButton(a, "Sign out", false, v -> confirmOut(a, hub, pc, s)))
                : Ui.rowButton(a, "Sign in", true, v -> post(a, hub, pc, s, "link"));
        row.addView(button, Ui.margins(Ui.wrap(), 6, 0, 0, 0));
        card.addView(row, Ui.fill());
        // The QR code and the scan hint are shown only while a pairing is in progress.
        if (pairing == null) return;

        Bitmap bm = WhatsApp.qr(st.optJSONObject("qr"));
        if (bm != null) {
            ImageView img = new ImageView(a);
            BitmapDrawable d = new BitmapDrawable(a.getResources(), bm);
            // Turning filtering off keeps the QR code's square edges sharp if the image is scaled.
            d.setFilterBitmap(false);
            img.setImageDrawable(d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bm.getWidth(), bm.getHeight());
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            card.addView(img, lp);
        }
        TextView hint = Ui.text(a, "Scan it with Discord on your phone: Discord \u203a You \u203a Scan QR Code.", 13, Ui.G700);
        hint.setGravity(Gravity.CENTER);
        card.addView(hint, Ui.margins(Ui.fill(), 18, 10, 18, 16));
    }

    private static void confirmOut(Activity a, Hub hub, String pc, Sheet s) {
        Ui.dialog(a).setTitle("Sign out of Discord on " + hub.labelOn(pc) + "?")
                .setMessage("Agents there can't use Discord until you link it again.")
                .setPositiveButton("Sign out", (d, w) -> post(a, hub, pc, s, "signout"))
                .setNegativeButton("Cancel", null).show();
    }

    private static void post(Activity a, Hub hub, String pc, Sheet s, String path) {
        // Only "link" sends a body with accept true; "cancel" and "signout" send an empty object,
        // and the reply is drawn only if s is still the open sheet.
        Ui.bg(a, () -> hub.callOn(pc, "POST", "/v1/apps/discord/" + path,
                "link".equals(path) ? new JSONObject().put("accept", true) : new JSONObject()),
                st -> { if (sheet == s) render(a, hub, pc, s, st); });
    }
}
