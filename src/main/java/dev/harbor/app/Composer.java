package dev.harbor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContentInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

// The message composer: a rounded card holding the text field, a plus button, dictation and send,
// with a row of model and effort badges kept separately in `badges`.
final class Composer {
    final LinearLayout view, badges, mentions;
    final Edit edit;
    TextView use;
    Runnable onPlus, onType, onSend, onSendMenu, onResume, onStop, onEffort, onModel;
    BooleanSupplier hasMentions;
    String ghost;

    private final Activity activity;
    private final Attach attach;
    private TextView whoText; private LinearLayout whoRow;
    Voice voice;
    private FrameLayout mic;
    final String hint;
    private boolean running, busy, syncing, held, editing, canSteer, history;
    private String mode = "queue"; // how a send is delivered while running: "steer" or "queue"
    private int changedAt, changedLen;
    // Logo key of the model shown in the badge.
    private String modelLogo;

    private final LinearLayout row;
    private final FrameLayout send;
    private final TextView sendGlyph;
    private final LinearLayout modelBadge;
    private final TextView modelText;
    private final TextView pinMark, effortBadge;
    // Shown on a long press of the model badge; empty hides the pin mark.
    private String pinTip = "";

    Composer(Activity activity, Attach attach, String hint) {
        this.activity = activity; this.attach = attach; this.hint = hint;

        view = Ui.col(activity);
        view.setBackground(Ui.round(Ui.CARD, Ui.LINE, 28));
        view.setElevation(Ui.dp(Ui.dark ? 0 : 1));
        view.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(10), Ui.dp(10));
        // Mentions list at the top of the card, above the attachment tray.
        mentions = Ui.col(activity);
        mentions.setVisibility(View.GONE);
        view.addView(mentions, Ui.fill());
        if (attach != null) view.addView(attach.view, Ui.fill());

        edit = new Edit(activity, attach);
        edit.setHint(hint);
        edit.setHintTextColor(Ui.G600); edit.setTextColor(Ui.FG);
        edit.setTypeface(Ui.sans);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        edit.setBackground(null);
        edit.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(10), Ui.dp(6));
        edit.setMinHeight(Ui.dp(48)); edit.setMaxLines(7);
        // Multi-line text with sentence capitalisation.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        FrameLayout field = new FrameLayout(activity);
        field.addView(edit, new FrameLayout.LayoutParams(-1, -2));
        use = Suggest.useChip(activity, this);
        field.addView(use, Ui.margins(new FrameLayout.LayoutParams(-2, Ui.dp(28),
            Gravity.END | Gravity.TOP), 0, 8, 6, 0));

        whoRow = Ui.row(activity);
        whoRow.setGravity(Gravity.CENTER_VERTICAL);
        whoRow.addView(Ui.icon(activity, Ui.I_PEN, 12, Ui.G600));
        whoText = Ui.text(activity, "", 12, Ui.G600);
        whoText.setSingleLine(true); whoText.setEllipsize(TextUtils.TruncateAt.END);
        whoRow.addView(whoText, Ui.margins(Ui.wrap(), 4, 0, 0, 0));
        whoRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams whoLp = Ui.margins(Ui.wrap(), 14, 2, 10, 0);
        whoLp.gravity = Gravity.END;
        view.addView(whoRow, whoLp);
        view.addView(field, Ui.fill());

        LinearLayout controls = Ui.row(activity);
        controls.setPadding(Ui.dp(4), Ui.dp(4), 0, 0);
        controls.addView(Ui.roundButton(activity, Ui.I_PLUS, Ui.G100, Ui.FG, 44, __ -> {
            if (onPlus != null) onPlus.run();
        }));
        controls.addView(new View(activity), new LinearLayout.LayoutParams(0, Ui.dp(44), 1));
        // Dictation sits left of send; the button turns red while listening.
        mic = Ui.roundButton(activity, new Ui.Draw(Ui.Draw.MIC, Ui.FG), Ui.G100,
            Ui.FG, 44, __ -> { if (voice != null) voice.toggle(); });
        mic.setContentDescription("Dictate");
        controls.addView(mic,
            Ui.margins(new LinearLayout.LayoutParams(Ui.dp(44), Ui.dp(44)), 8, 0, 0, 0));
        send = Ui.roundButton(activity, Ui.I_UP, Ui.INK, Ui.ON_INK, 44, __ -> {
            // Order matters. Editing always sends the update, even while running. A running empty
            // field stops, and this works even while syncing. Syncing blocks resume and send.
            // Resume comes only before a plain send.
            if (editing) { if (onSend != null) onSend.run(); return; }
            if (running && empty()) { if (onStop != null) onStop.run(); return; }
            if (syncing) {
                Ui.toast(activity, "Syncing… try again in a moment"); return;
            }
            if (resumable()) { if (onResume != null) onResume.run(); return; }
            if (onSend != null) onSend.run();
        });
        // Long-press opens the send menu while a run is going and steering is possible.
        send.setOnLongClickListener(__ -> {
            // Returning false leaves the long press unhandled, so no menu shows when steering
            // cannot apply.
            if (editing || !running || empty() || !canSteer || onSendMenu == null) return false;
            onSendMenu.run(); return true;
        });
        sendGlyph = (TextView) send.getChildAt(0);
        controls.addView(send,
            Ui.margins(new LinearLayout.LayoutParams(Ui.dp(44), Ui.dp(44)), 8, 0, 0, 0));
        view.addView(controls, Ui.fill());
        row = controls;

        // Model and effort badges share one row.
        badges = Ui.row(activity); badges.setBaselineAligned(false);
        modelBadge = Ui.row(activity);
        modelBadge.setBackground(badgeBackground());
        modelBadge.setPadding(Ui.dp(10), 0, Ui.dp(12), 0);
        modelBadge.setOnClickListener(__ -> { if (onModel != null) onModel.run(); });
        modelText = Ui.subtitle(Ui.text(activity, "", 13, Ui.FG));
        modelBadge.addView(modelText,
            Ui.margins(new LinearLayout.LayoutParams(-2, -2, 1), 6, 0, 0, 0));
        // Pin mark, shown while there is a pin tip; a long press on the badge shows the tip.
        pinMark = Ui.icon(activity, Ui.I_LOCK, 12, Ui.G700);
        pinMark.setVisibility(View.GONE);
        modelBadge.addView(pinMark, Ui.margins(Ui.wrap(), 5, 0, 0, 0));
        modelBadge.setOnLongClickListener(__ -> {
            if (pinTip.isEmpty()) return false;
            Ui.toast(activity, pinTip); return true;
        });
        badges.addView(modelBadge, new LinearLayout.LayoutParams(-2, Ui.dp(44), 1));
        effortBadge = Ui.subtitle(Ui.text(activity, "", 13, Ui.FG));
        effortBadge.setGravity(Gravity.CENTER);
        effortBadge.setBackground(badgeBackground());
        effortBadge.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        effortBadge.setOnClickListener(__ -> { if (onEffort != null) onEffort.run(); });
        badges.addView(effortBadge, Ui.margins(new LinearLayout.LayoutParams(-2, Ui.dp(44)),
            6, 0, 0, 0));

        // The badge row hides whenever the content area gets too short.
        edit.getViewTreeObserver().addOnGlobalLayoutListener(this::fitBadges);

        // Remember where each edit landed so arriving image tokens can be remapped afterwards.
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the length of the inserted text. A paste of "abc" at offset 5 records 5
                // and 3, and arrived then checks [5, 8).
                changedAt = start; changedLen = count;
            }
            @Override public void afterTextChanged(Editable e) {
                imagesFollow(e);
                refresh();
                if (onType != null) onType.run();
            }
        });

        // A lone Enter in an empty field resumes instead of inserting a newline.
        InputFilter[] keep = Arrays.copyOf(edit.getFilters(), edit.getFilters().length + 1);
        // Runs for every edit while filters are installed. It swallows only a single typed newline
        // into a field that is blank after trimming, and only when resume applies. Edits made
        // during setText are ignored so loaded text never triggers a resume. The resume call is
        // posted so it runs after the filter has returned, not in the middle of the edit.
        keep[keep.length - 1] = (src, s, en, dst, d0, d1) -> {
            if (edit.setting || en - s != 1 || src.charAt(s) != '\n'
                || dst.toString().trim().length() > 0 || !resumable()) { return null; }
            edit.post(() -> { if (resumable() && onResume != null) onResume.run(); });
            return ""; // swallow the newline
        };
        edit.setFilters(keep);

        if (attach != null) {
            attach.onImage = edit::insertImage;
            // forgetImage runs with renumbering set, so imagesFollow returns early; the snapshot
            // is retaken here or the forgotten number would look gone on the next edit.
            attach.onImageGone = n -> { edit.forgetImage(n); imageNums = TagList.imageNumbers(edit.getText()); };
        }

        refresh();
    }

    // Shows the "who" line above the field; null hides it.
    void who(String name) {
        whoText.setText(name == null ? "" : name);
        whoRow.setVisibility(name == null ? View.GONE : View.VISIBLE);
    }

    // Sets up dictation and puts its strip just above the button row.
    void voice(Hub hub) {
        voice = new Voice(activity, hub, edit);
        // Inserted at the button row's index, which places the strip directly above it.
        view.addView(voice.strip, view.indexOfChild(row), Ui.fill());
        // Only a non-empty field is clicked, so dictation can never trigger stop or resume through
        // the send button.
        voice.onSend = () -> { if (!empty()) send.performClick(); };
        voice.onState = () -> {
            boolean live = voice.active();
            mic.setBackground(Ui.press(live ? Ui.RED : Ui.G100, 0, 22));
            ((android.widget.ImageView) mic.getChildAt(0))
                .setImageDrawable(new Ui.Draw(Ui.Draw.MIC, live ? 0xFFFFFFFF : Ui.FG));
            mic.setContentDescription(live ? "Stop dictation" : "Dictate");
        };
    }

    // Image numbers present in the field after the last edit.
    private List<Integer> imageNums = new ArrayList<>();

    // Keeps the attachments in step with the image tokens in the text.
    private void imagesFollow(Editable e) {
        // Token rewrites in arrived, insertImage and forgetImage fire this watcher again; skipping
        // them keeps a rewritten token from being read as a user deletion.
        if (attach == null || edit.renumbering) { return; }
        if (!edit.setting) {
            // a multi-character insertion may be a paste carrying image tokens
            if (!edit.placing && changedLen > 1) { arrived(e); }
            // images whose tokens are gone are removed
            List<Integer> still = TagList.imageNumbers(e);
            // Each forgetImage renumbers every higher token down by one. Walking from the end
            // removes higher numbers first, so the lower numbers still listed stay valid as long
            // as the list is ascending.
            for (int i = imageNums.size() - 1; i >= 0; i--) {
                int n = imageNums.get(i);
                if (!still.contains(n)) { attach.removeImage(n); edit.forgetImage(n); }
            }
        }
        // Takes a fresh snapshot and re-marks every token. Replaced ranges lose their Picked
        // spans, and pick skips ranges that are already marked.
        imageNums = TagList.imageNumbers(e);
        for (int[] s : TagList.images(e)) { edit.pick(s[0], s[1]); }
    }

    // Rewrites image tokens in the inserted range: tokens from our own copy point at their new
    // uploads, any others are defused.
    private void arrived(Editable e) {
        int at = changedAt, end = at + changedLen;
        // Counts as ours only when the inserted text equals the last cut or copy exactly. The
        // length check covers a range left stale by a later edit.
        boolean ours = end <= e.length()
            && e.subSequence(at, end).toString().equals(edit.clipText);
        // When it is not an exact match, the text may still be a recognised copy that arrived some
        // other way.
        if (!ours) { ours = edit.copyArrived(e, at, end); }
        List<int[]> fresh = TagList.images(e);
        // Guards the replacements below so imagesFollow does not react to them.
        edit.renumbering = true;
        try {
            // Works from the last token back, so a replacement of a different length never shifts
            // the offsets of tokens still to be handled.
            for (int i = fresh.size() - 1; i >= 0; i--) {
                int[] f = fresh.get(i);
                // Only tokens lying wholly inside the inserted range are rewritten; tokens already
                // in the field keep their numbers.
                if (f[0] < at || f[1] > end) { continue; }
                // clip is keyed by the number written in the copied token, so f[2] looks up the
                // upload that number named.
                Attach.Up clip = ours ? edit.clip.get(f[2]) : null;
                e.replace(f[0], f[1], clip != null ? TagList.token(attach.back(clip)) : TagList.defused(f[2]));
            }
        } finally { edit.renumbering = false; }
    }

    // Updates the model and effort badges.
    void badges(String logo, String model, String effort) {
        // modelLogo starts null, so the first call adds a mark without removing one. Later calls
        // swap index 0 only when the logo changes. logo and effort must not be null.
        if (!logo.equals(modelLogo)) {
            if (modelLogo != null) { modelBadge.removeViewAt(0); }
            modelLogo = logo;
            // The model's logo when there is one, a generic glyph otherwise.
            Bitmap lab = Ui.logo(activity, logo);
            View mark = lab != null ? new android.widget.ImageView(activity)
                : Ui.icon(activity, Ui.I_BOT, 13, Ui.G700);
            if (lab != null) { ((android.widget.ImageView) mark).setImageBitmap(lab); }
            modelBadge.addView(mark, 0, new LinearLayout.LayoutParams(Ui.dp(15), Ui.dp(15)));
        }
        modelText.setText(model);
        // pin() rebuilds the same description, so it stays right whichever of the two is called
        // last.
        modelBadge.setContentDescription("Model: " + model + (pinTip.isEmpty() ? "" : ". " + pinTip));
        effortBadge.setText(effort);
        effortBadge.setContentDescription("Effort: " + effort);
        effortBadge.setVisibility(effort.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // Sets the pin tip; the mark turns amber when `held` is set.
    void pin(String tip, boolean held) {
        pinTip = tip == null ? "" : tip;
        pinMark.setVisibility(pinTip.isEmpty() ? View.GONE : View.VISIBLE);
        pinMark.setTextColor(held ? Ui.AMBER : Ui.G700);
        CharSequence model = modelText.getText();
        modelBadge.setContentDescription("Model: " + model
            + (pinTip.isEmpty() ? "" : ". " + pinTip));
    }

    private Drawable badgeBackground() {
        return new InsetDrawable(Ui.press(Ui.CARD, Ui.LINE, 14), 0, Ui.dp(8), 0, Ui.dp(8));
    }

    private void fitBadges() {
        // Badges hide when the composer is hidden or the content view is under 320dp tall, for
        // example while a keyboard covers a short screen.
        boolean room = view.getVisibility() == View.VISIBLE
            && activity.findViewById(android.R.id.content).getHeight() >= Ui.dp(320);
        int want = room ? View.VISIBLE : View.GONE;
        // This runs on every layout pass, so visibility is touched only on a real change.
        if (badges.getVisibility() != want) { badges.setVisibility(want); }
    }

    /**
     * A field holding only whitespace counts as empty.
     */
    boolean empty() { return edit.getText().toString().trim().isEmpty(); }

    // Resume applies when idle with an empty field, nothing attached, no mention pending, and
    // either a held queue or history to resume.
    boolean resumable() {
        // All conditions must hold; a pending attachment or mention always turns resume back into
        // send.
        return !editing && !running && empty()
            && (attach == null || !attach.any())
            && (hasMentions == null || !hasMentions.getAsBoolean())
            && (held || history);
    }

    void history(boolean has) {
        // Skips refresh when nothing changed.
        if (history == has) { return; }
        history = has; refresh();
    }

    void again() { refresh(); }

    void running(boolean v) { running = v; refresh(); }
    void follow(boolean canSteer, boolean held, String mode) {
        this.canSteer = canSteer; this.held = held; this.mode = mode; refresh();
    }
    void editing(boolean v) { editing = v; refresh(); }
    // "steer" only while running with steering allowed and chosen; otherwise "queue".
    String sendMode() { return running && canSteer && "steer".equals(mode) ? "steer" : "queue"; }
    void busy(boolean v) { busy = v; refresh(); }
    /**
     * Skips refresh when nothing changed.
     */
    void syncing(boolean v) { if (syncing == v) { return; } syncing = v; refresh(); }
    boolean syncing() { return syncing; }

    private void refresh() {
        // True exactly in the stop state: running, not editing, empty field.
        boolean stop = !editing && running && empty();
        // The send button's glyph and description follow the composer's state; while running with
        // an empty field it becomes a red stop button.
        String set, desc;
        if (editing) { set = Ui.I_CHECK; desc = "Update queued message"; }
        else if (stop) {
            set = Ui.I_STOP; desc = "Stop";
        } else if (running) {
            boolean steer = "steer".equals(sendMode());
            set = steer ? Ui.I_STEER : Ui.I_LIST_PLUS; desc = steer ? "Steer message" : "Queue message";
        } else if (resumable()) {
            set = Ui.I_PLAY; desc = held ? "Resume queue" : "Resume";
        } else { set = Ui.I_UP; desc = "Send"; }
        // Syncing changes the description and dims the button except in the stop state, because
        // stop still works while syncing.
        if (syncing && !stop) { desc = "Syncing… sending waits until this chat is up to date"; }
        sendGlyph.setText(set);
        send.setAlpha(busy || (syncing && !stop) ? 0.4f : 1f);
        send.setBackground(Ui.press(stop ? Ui.STOP : Ui.INK, 0, 22));
        sendGlyph.setTextColor(stop ? Ui.ON_STOP : Ui.ON_INK);
        send.setContentDescription(desc);
        Suggest.refresh(this);
    }

    static Sheet addSheet(Activity activity, Attach attach, Run run,
            Run.Changed changed) {
        Sheet sheet = new Sheet(activity, "Add to session");
        LinearLayout tiles = Ui.row(activity);
        tiles.addView(tile(activity, sheet, new Ui.Draw(Ui.Draw.CAMERA, Ui.FG),
            "Camera", attach::camera), tileParams(0));
        tiles.addView(tile(activity, sheet, Ui.I_IMAGE, "Photos", attach::photos), tileParams(10));
        tiles.addView(tile(activity, sheet, Ui.I_UPLOAD, "Files", attach::files), tileParams(10));
        sheet.body.addView(tiles, Ui.margins(Ui.fill(), 0, 0, 0, 12));

        // The run's own rows; each closes the sheet before reporting its change.
        if (run != null) {
            // Each row closes the sheet before reporting, so the change is applied with the sheet
            // gone.
            run.rows(activity, sheet, (s, o) -> {
                sheet.dismiss();
                changed.apply(s, o);
            });
        }

        sheet.card().addView(Ui.cardRow(activity, Ui.I_GAUGE, "Claude usage", "5-hour and weekly limits",
            Ui.FG, __ -> {
                sheet.dismiss();
                // The tiles and this row use attach unchecked, so addSheet needs a non-null
                // attach.
                Limits.show(activity, attach.hub());
            }), Ui.fill());
        return sheet.show();
    }

    private static LinearLayout.LayoutParams tileParams(float gapDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = Ui.dp(gapDp); return lp;
    }

    private static View tile(Activity activity, Sheet sheet, Object icon, String label,
            Runnable action) {
        LinearLayout t = Ui.col(activity);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(0, Ui.dp(18), 0, Ui.dp(16));
        t.setBackground(Ui.press(Ui.CARD, Ui.dark ? 0 : Ui.LINE, 20));
        t.addView(Ui.disc(activity, icon, 52));
        TextView name = Ui.text(activity, label, 16, Ui.FG);
        name.setGravity(Gravity.CENTER);
        t.addView(name, Ui.margins(Ui.fill(), 0, 10, 0, 0));
        t.setOnClickListener(__ -> { sheet.dismiss(); action.run(); });
        return t;
    }

    /** The composer's text field: image tokens are marked with spans and deleted as a whole,
     *  and pasted or received images are handed to the attachments. */
    static final class Edit extends EditText {
        private boolean expanding; // set while we delete a picked span ourselves
        private Picked erasing;    // picked span to delete whole once the current edit lands
        private ActionMode menu;   // the text action menu, kept so arriving images can close it
        // While backOpen says so, Back goes to onBack instead of the window.
        BooleanSupplier backOpen; Runnable onBack;
        private final Attach attach;

        Edit(Context c, Attach a) {
            super(c); this.attach = a;
            // Added before the composer's own watcher, so whole-token deletion runs first on each
            // edit.
            addTextChangedListener(whole);
            if (a == null) return;
            // From Android 12 received content goes through the listener in Receive. Below that,
            // commitContent and the paste menu item are handled here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Receive.on(this, a);
            // Track the text action menu so it can be closed when an image arrives.
            ActionMode.Callback triage = new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu m) {
                    menu = mode;
                    // Returning true lets the system menu show unchanged; the callback only
                    // records it.
                    return true;
                }
                public boolean onPrepareActionMode(ActionMode mode, Menu m) { return false; }
                public boolean onActionItemClicked(ActionMode mode, MenuItem i) { return false; }
                public void onDestroyActionMode(ActionMode mode) {
                    if (menu == mode) { menu = null; }
                }
            };
            setCustomInsertionActionModeCallback(triage);
            setCustomSelectionActionModeCallback(triage);
        }

        // True while setText runs.
        boolean setting;
        // True while image tokens are being rewritten.
        boolean renumbering;
        // True while insertImage places a token.
        boolean placing;

        @Override public void setText(CharSequence text, BufferType type) {
            // The flag is cleared in finally so an exception in setText cannot leave it set.
            setting = true; try { super.setText(text, type); } finally { setting = false; }
        }

        // Inserts the token for image n at the caret, padded with spaces as needed; tokens
        // numbered n or higher are defused first.
        void insertImage(int n) {
            Editable e = getText();
            List<int[]> spans = TagList.images(e);
            renumbering = true;
            // An existing token numbered n or higher would clash with the new one, so it is
            // defused. This walks from the end so offsets stay valid.
            try { for (int i = spans.size() - 1; i >= 0; i--) {
                if (spans.get(i)[2] >= n) {
                    e.replace(spans.get(i)[0], spans.get(i)[1], TagList.defused(spans.get(i)[2]));
                }
            } } finally { renumbering = false; }
            placing = true;
            try {
                // The token goes after any selection; selected text is kept, not replaced.
                int at = Math.max(getSelectionStart(), getSelectionEnd());
                // With no caret, or a caret at 0 in an unfocused field, the token is appended at
                // the end.
                if (at < 0 || (at == 0 && !hasFocus())) { at = e.length(); }
                // For "ab|cd" this yields "ab " + token + " cd". A space after the caret already
                // counts, so no tail is added.
                String lead = at > 0 && !Character.isWhitespace(e.charAt(at - 1)) ? " " : "";
                String tail = at < e.length() && Character.isWhitespace(e.charAt(at)) ? "" : " ";
                String word = lead + TagList.token(n) + tail;
                e.insert(at, word);
                setSelection(at + word.length());
            } finally { placing = false; }
        }

        // Removes the token for image n and moves every higher-numbered token down by one.
        void forgetImage(int n) {
            Editable e = getText();
            List<int[]> spans = TagList.images(e);
            renumbering = true;
            try { for (int i = spans.size() - 1; i >= 0; i--) {
                int[] s = spans.get(i);
                if (s[2] > n) {
                    // With n = 2, token 3 becomes 2 and token 4 becomes 3, matching the
                    // attachments after removal.
                    e.replace(s[0], s[1], TagList.token(s[2] - 1));
                } else if (s[2] == n) {
                    // the trailing space goes too when the token starts a word
                    boolean pad = s[1] < e.length() && e.charAt(s[1]) == ' '
                        && (s[0] == 0 || Character.isWhitespace(e.charAt(s[0] - 1)));
                    // For "x <token> y", removing the token and its trailing space leaves "x y".
                    e.delete(s[0], pad ? s[1] + 1 : s[1]);
                }
            } } finally { renumbering = false; }
            for (int[] s : TagList.images(e)) { pick(s[0], s[1]); } // rewritten tokens lost their marks
        }

        Runnable onSelection;

        @Override protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            if (onSelection != null) onSelection.run();
        }

        // Back reaches the field before the IME closes, so it can be redirected here.
        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Both down and up are consumed so the window never sees Back. onBack runs once, on an
            // uncanceled up, and must be set whenever backOpen can return true.
            if (keyCode == KeyEvent.KEYCODE_BACK && backOpen != null && backOpen.getAsBoolean()) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) { onBack.run(); }
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }

        /** Marks the range [a, b) as one image token, unless it is already marked exactly. */
        void pick(int a, int b) {
            Editable e = getText();
            // Empty, inverted or out-of-range ranges are ignored.
            if (a < 0 || b > e.length() || a >= b) {
                return;
            }
            // imagesFollow re-picks every token after each edit; this keeps one mark per token.
            for (Picked mark : e.getSpans(a, b, Picked.class)) {
                if (e.getSpanStart(mark) == a && e.getSpanEnd(mark) == b) {
                    return;
                }
            }
            // Exclusive at both ends, so text typed right at a token's edge is not taken into it.
            e.setSpan(new Picked(), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override public InputConnection onCreateInputConnection(EditorInfo info) {
            InputConnection ic = super.onCreateInputConnection(info);
            // The wrapper is added only below Android 12 with attachments; otherwise the plain
            // connection is returned.
            if (attach == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || ic == null) return ic;
            // Below Android 12 keyboards insert images through commitContent.
            info.contentMimeTypes = IMAGES;
            return new InputConnectionWrapper(ic, false) {
                @Override public boolean commitContent(InputContentInfo cic, int flags, Bundle opts) {
                    // If the read grant cannot be taken, returning false tells the keyboard the
                    // content was not accepted.
                    if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                        try {
                            cic.requestPermission();
                        } catch (Exception e) { return false; } // no read grant, reject the content
                    }
                    // The release callback goes with the upload, so Attach decides when the grant
                    // ends.
                    attach.paste(cic.getContentUri(), cic::releasePermission);
                    return true;
                }
            };
        }

        // Closes the text action menu once an image has been attached.
        void attached() {
            // Posted so the menu closes after the current event has finished.
            post(() -> { ActionMode m = menu; if (m != null) { m.finish(); } });
        }

        // Text of the last cut or copy, and the uploads its image numbers named.
        Map<Integer, Attach.Up> clip = new HashMap<>();
        String clipText;

        @Override public boolean onTextContextMenuItem(int id) {
            if (attach != null && (id == android.R.id.cut || id == android.R.id.copy)
                    && getSelectionStart() != getSelectionEnd()) {
                int from = Math.min(getSelectionStart(), getSelectionEnd());
                int to = Math.max(getSelectionStart(), getSelectionEnd());
                // Records the copied text and the uploads its tokens name, so pasting the same
                // text later can point the tokens at new uploads.
                clipText = getText().subSequence(from, to).toString();
                clip = attach.named(TagList.images(clipText));
            }
            // On Android 12 and above, pastes arrive through the receive listener instead.
            if (attach != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    && (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && pasteImages()) {
                return true;
            }
            return super.onTextContextMenuItem(id);
        }

        // Pastes a clip recognised by Copied: uploads its images, replaces the selection with its
        // text and places tokens for images the text does not already name.
        boolean pasteCopy(ClipData data) {
            Copied.Info info = attach == null ? null : Copied.mine(getContext(), data);
            if (info == null) return false;
            List<Attach.Up> ups = attachCopy(info);
            clipText = info.text;
            // Math.max guards the -1 a field without a selection reports.
            int a = Math.max(0, getSelectionStart()), b = Math.max(0, getSelectionEnd());
            try {
                // clipText is set during the replace so arrived sees the insertion as ours, and it
                // is cleared in finally.
                getText().replace(Math.min(a, b), Math.max(a, b), info.text);
            } finally {
                clipText = null;
            }
            // The caret lands after the pasted text, clamped to the field's length.
            setSelection(Math.min(getText().length(), Math.min(a, b) + info.text.length()));
            tokensAfter(info, ups);
            attached();
            return true;
        }

        // Handles text that arrived without a paste action (e.g. from the keyboard's clipboard)
        // but is recognised by Copied; returns whether it was taken as a copy.
        boolean copyArrived(Editable e, int at, int end) {
            if (attach == null || at < 0 || end > e.length()) return false;
            Copied.Info info = Copied.typed(getContext(), e.subSequence(at, end));
            if (info == null) return false;
            // Leave text that is still being composed by the keyboard alone.
            int comp0 = BaseInputConnection.getComposingSpanStart(e);
            int comp1 = BaseInputConnection.getComposingSpanEnd(e);
            // Any overlap between the composing region and the inserted range leaves the text
            // untouched.
            if (comp0 >= 0 && comp1 > comp0 && comp0 < end && comp1 > at) return false;
            List<Attach.Up> ups = attachCopy(info);
            // Called from inside afterTextChanged; tokens are inserted later so the edits do not
            // nest.
            post(() -> { tokensAfter(info, ups); attached(); });
            return true;
        }

        // Uploads the copy's images without auto-inserting tokens, remembering named ones by number.
        private List<Attach.Up> attachCopy(Copied.Info info) {
            // Clearing onImage stops each upload from inserting its own token; it is restored in
            // finally even if a paste throws.
            IntConsumer hush = attach.onImage;
            attach.onImage = null;
            Map<Integer, Attach.Up> named = new HashMap<>();
            List<Attach.Up> ups = new ArrayList<>();
            try { for (int i = 0; i < info.uris.size(); i++) {
                Attach.Up u = attach.paste(info.uris.get(i), null);
                ups.add(u);
                // Copied text numbers its images from 1, so the first uri maps to token 1 and the
                // third to token 3.
                if (info.named) { named.put(i + 1, u); } // keyed by the number in the copied text
            } } finally { attach.onImage = hush; }
            // Replaces the map from any earlier copy, so arrived looks tokens up against this
            // paste only.
            clip = named;
            return ups;
        }

        // Inserts tokens for uploaded images that the copied text does not already name.
        private void tokensAfter(Copied.Info info, List<Attach.Up> ups) {
            Set<Integer> spliced = new HashSet<>(); // numbers already present in the text
            if (info.named) { for (int[] s : TagList.images(info.text)) { spliced.add(s[2]); } }
            for (int i = 0; i < ups.size(); i++) {
                // Skips images the text already names, uploads without a number, and dropped
                // uploads.
                if (!spliced.contains(i + 1) && ups.get(i).number > 0 && !ups.get(i).dropped) {
                    insertImage(ups.get(i).number);
                }
            }
        }

        // Below Android 12: pastes images from the clipboard as attachments, along with any text.
        private boolean pasteImages() {
            ClipboardManager cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cb == null ? null : cb.getPrimaryClip();
            if (clip == null) return false;
            if (pasteCopy(clip)) return true;
            List<Uri> accepted = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                if (item.getUri() != null && Attach.image(getContext(), item.getUri(), clip.getDescription())) {
                    accepted.add(item.getUri());
                }
                if (item.getText() != null) { text.append(item.getText()); }
            }
            // Without an image the paste falls through to the normal handler, which inserts the
            // text.
            if (accepted.isEmpty()) return false;
            for (Uri u : accepted) { attach.paste(u, null); }
            attached();
            if (text.length() > 0) {
                int a = Math.max(0, getSelectionStart()), b = Math.max(0, getSelectionEnd());
                getText().replace(Math.min(a, b), Math.max(a, b), text);
            }
            return true;
        }

        /**
         * As a NoCopySpan, the mark is not carried into copies of the text, so copied tokens
         * arrive unmarked.
         */
        static final class Picked implements NoCopySpan {}
        private final TextWatcher whole = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int n, int after) {
                // Cleared on every edit so an armed token never carries over to the next one.
                erasing = null;
                // A deletion that cuts into a picked token, or removes the space right after it,
                // arms the whole token for removal.
                if (!expanding && n > after && s instanceof Spanned) {
                    Spanned sp = (Spanned) s; int end = st + n;
                    // The search starts one character early so a token ending right at st is found
                    // for the single-space case.
                    for (Picked mark : sp.getSpans(Math.max(0, st - 1), end, Picked.class)) {
                        int ms = sp.getSpanStart(mark), me = sp.getSpanEnd(mark);
                        // overlaps the token without covering it whole
                        boolean cornered = st < me && end > ms && (st > ms || end < me);
                        // a single space deleted right after the token
                        boolean single = after == 0 && n == 1 && st == me && s.charAt(st) == ' ';
                        if (cornered || single) { erasing = mark; break; }
                    }
                }
            }
            @Override public void onTextChanged(CharSequence s, int st, int b, int n) {
                // Only pure insertions can split a token.
                if (expanding || b != 0 || n == 0 || !(s instanceof Spannable)) return;
                // Text inserted inside a token breaks it; drop its mark.
                Spannable sp = (Spannable) s; int end = st + n;
                for (Picked mark : sp.getSpans(st, end, Picked.class)) {
                    // A mark is dropped only when the insertion falls strictly inside it;
                    // inserting at either edge leaves it whole.
                    if (sp.getSpanStart(mark) < st && sp.getSpanEnd(mark) > end) {
                        sp.removeSpan(mark);
                    }
                }
            }

            @Override public void afterTextChanged(Editable e) {
                Picked m = erasing;
                erasing = null;
                if (m == null) { return; }
                int st = e.getSpanStart(m), end = e.getSpanEnd(m);
                e.removeSpan(m);
                // The span may have collapsed or been removed by the edit itself.
                if (st < 0 || end <= st) return;
                // Take one following space along when the token starts a word.
                if (end < e.length() && e.charAt(end) == ' '
                        && (st == 0 || e.charAt(st - 1) == ' ')) { end++; }
                // The flag keeps this watcher from arming again on its own delete.
                expanding = true;
                try { e.delete(st, end); } finally { expanding = false; }
                // Restart input so the keyboard drops its view of the removed text.
                post(() -> {
                    InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) { imm.restartInput(Edit.this); }
                });
            }
        };
    }

    /** Android 12+: received content (paste, keyboard, drag) — images become attachments and
     *  any remaining items are passed on to the field. */
    private static final class Receive {
        static void on(Edit field, Attach attach) {
            // IMAGES lists the types sent here; other content goes straight to the default
            // handling.
            field.setOnReceiveContentListener(IMAGES, (target, content) -> {
                ClipData clip = content.getClip();
                // A recognised copy is consumed whole.
                if (field.pasteCopy(clip)) return null;
                ClipData leftover = null;
                boolean real = false;
                for (int i = 0; i < clip.getItemCount(); i++) {
                    ClipData.Item it = clip.getItemAt(i);
                    if (it.getUri() != null
                            && Attach.image(target.getContext(), it.getUri(), clip.getDescription())) {
                        attach.paste(it.getUri(), null);
                        real = true;
                        // Keep the item's text, if any.
                        if (it.getText() != null && it.getText().length() > 0) {
                            // An image item keeps only its text, and an item with no text is
                            // dropped.
                            it = new ClipData.Item(it.getText());
                        } else { it = null; }
                    }
                    if (it != null) {
                        if (leftover == null) leftover = new ClipData(clip.getDescription(), it);
                        else leftover.addItem(it);
                    }
                }
                if (real) field.attached();
                // Null means everything was consumed; otherwise the remaining items go to the
                // field's default handling.
                return leftover == null ? null
                    : new ContentInfo.Builder(content).setClip(leftover).build();
            });
        }
    }

    /**
     * Used both as the keyboard's accepted content types and as the receive listener's types.
     */
    static final String[] IMAGES = {"image/*", "image/png", "image/jpeg", "image/gif", "image/webp"};
}
