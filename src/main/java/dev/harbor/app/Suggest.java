package dev.harbor.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** The hub's suggested next message: the empty field's hint shows it, and a chip in the field's
 *  corner puts it in the field. */
final class Suggest {
    private Suggest() {}

    /** The chip; hidden until there is a suggestion and the field is empty. */
    static TextView useChip(Activity a, Composer c) {
        TextView chip = Ui.text(a, "Use", 13, Ui.FG);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        chip.setBackground(Ui.press(Ui.G100, Ui.LINE, 14));
        chip.setContentDescription("Use the suggested message");
        chip.setVisibility(View.GONE);
        chip.setOnClickListener(v -> {
            if (c.ghost == null || c.ghost.isEmpty()) return;
            c.edit.setText(c.ghost);
            c.edit.setSelection(c.edit.length());
            c.edit.requestFocus();
        });
        return chip;
    }

    /** Shows the suggestion only while the field is empty. */
    static void refresh(Composer c) {
        boolean on = c.ghost != null && !c.ghost.isEmpty() && c.edit.length() == 0;
        c.use.setVisibility(on ? View.VISIBLE : View.GONE);
        CharSequence hint = on ? c.ghost : c.hint;
        if (!TextUtils.equals(c.edit.getHint(), hint)) c.edit.setHint(hint);
    }

    /** The status bar's suggestion, "" for none. */
    static void set(Composer c, String suggestion) {
        c.ghost = suggestion;
        refresh(c);
    }
}
