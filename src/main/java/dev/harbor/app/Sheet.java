package dev.harbor.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** A bottom sheet that slides up, with rounded top corners, a grip, a header with a close button,
 *  and a scrolling body of card rows. */
final class Sheet {
    final Dialog dialog;
    final LinearLayout body;

    Sheet(Activity a, String title) {
        dialog = new Dialog(a);
        // This must come before setContentView. Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.col(a);
        // Only the top corners are rounded, since the sheet sits on the bottom edge.
        root.setBackground(Ui.top(Ui.BG, 28));
        root.setPadding(0, Ui.dp(8), 0, Ui.dp(12));

        // The little centered grip.
        View grip = new View(a);
        grip.setBackground(Ui.round(Ui.G400, 0, 2));
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(Ui.dp(40), Ui.dp(4));
        gl.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(grip, gl);

        // Header: close button at the start, title centered.
        FrameLayout head = new FrameLayout(a);
        head.setMinimumHeight(Ui.dp(56));
        head.addView(Ui.iconButton(a, Ui.I_X, Ui.FG, v -> dialog.dismiss()),
                new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44), Gravity.START | Gravity.CENTER_VERTICAL));
        TextView heading = Ui.bold(a, title, 18, Ui.FG);
        heading.setGravity(Gravity.CENTER);
        head.addView(heading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        head.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        root.addView(head, Ui.fill());

        ScrollView scroll = new ScrollView(a);
        body = Ui.col(a);
        body.setPadding(Ui.dp(14), Ui.dp(4), Ui.dp(14), Ui.dp(8));
        scroll.addView(body);
        root.addView(scroll, Ui.fill());
        dialog.setContentView(root);

        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded corners show through.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            // Full width, and only as tall as the content.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setWindowAnimations(0); // we drive the slide ourselves
            // Dim what lies behind the sheet.
            w.setDimAmount(0.35f);
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /** A card with rows: the standard grouping in every non-form sheet. */
    LinearLayout card() {
        LinearLayout c = Ui.card(body.getContext());
        // The 12 bottom margin spaces consecutive cards.
        body.addView(c, Ui.margins(Ui.fill(), 0, 0, 0, 12));
        return c;
    }

    Sheet show() {
        // Keep the content hidden until it is laid out, then park it one full height below
        // and ease it up into place.
        View root = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Before layout the height is 0, so the slide has to wait for the posted runnable to learn
        // how far to start below.
        root.setVisibility(View.INVISIBLE);
        dialog.show();
        root.post(() -> {
            // The sheet starts one full height down, just off screen, and eases up to 0 over 220
            // ms.
            root.setTranslationY(root.getHeight());
            root.setVisibility(View.VISIBLE);
            root.animate().translationY(0).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator()).start();
        });
        return this;
    }

    void dismiss() { dialog.dismiss(); }

    // ── the pick grammar: one option list, optional captions, values that explain themselves ──

    static final class Option {
        final String id, label, sub;
        final boolean enabled;
        final View lead;          // optional leading view
        /**
         * This is mutable so callers can set it after constructing the option.
         */
        boolean locked;           // shows a pin mark on the row
        Option(String id, String label, String sub, boolean enabled) {
            this(id, label, sub, enabled, null);
        }
        Option(String id, String label, String sub, boolean enabled, View lead) {
            this.id = id; this.label = label; this.sub = sub; this.enabled = enabled; this.lead = lead;
        }
    }

    interface Chosen { void on(String id); }

    /** A one-question picker. A tap on an enabled row closes the sheet and fires onChoose once.
     *  {@code note} shows above the list; a disabled row keeps its sub-label on screen. */
    static Sheet pick(Activity a, String title, String note,
                      List<Option> options, String chosen, Chosen onChoose) {
        Sheet s = new Sheet(a, title);
        if (note != null && !note.isEmpty()) {
            TextView w = Ui.text(a, note, 14, Ui.G700);
            w.setPadding(Ui.dp(6), 0, Ui.dp(6), Ui.dp(10));
            s.body.addView(w);
        }
        LinearLayout c = s.card();
        // Gaps go only between rows, never before the first.
        boolean first = true;
        for (Option o : options) {
            if (!first) c.addView(Ui.gap(a));
            first = false;
            // Sub-labels wrap to three lines so a reason isn't cut off.
            LinearLayout r = Ui.cardRow(a, o.lead, o.label, o.sub,
                    o.enabled ? Ui.FG : Ui.G600, o.enabled ? t -> {
                        s.dismiss(); onChoose.on(o.id);
                    } : null);
            Ui.wrapSub(r, 3);
            if (o.locked) {
                TextView pin = Ui.icon(a, Ui.I_LOCK, 16, Ui.G700);
                pin.setContentDescription("Pinned");
                r.addView(pin, Ui.margins(new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)), 8, 0, 4, 0));
            }
            // The current choice is matched by id, so an empty chosen id checks an option whose id
            // is "".
            if (o.id.equals(chosen)) {
                // A check mark on the current choice.
                TextView hook = Ui.icon(a, Ui.I_CHECK, 20, Ui.FG);
                r.addView(hook, new LinearLayout.LayoutParams(Ui.dp(24), Ui.dp(24)));
            }
            c.addView(r, Ui.fill());
        }
        return s.show();
    }
}
