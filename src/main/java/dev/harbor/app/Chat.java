/*
 * Shows one chat from a hub as an Android screen. It polls the chat's items, either as a full list
 * or as the changes since a revision. Every item is kept in a map keyed by seq, but only items at
 * or after the window start `from` are drawn, in seq order, into a column inside a scroller. After
 * each load, the `status` object rebuilds the bars between the transcript and the composer: held,
 * steering and queued messages, the waiting, working, wait, limit and folder notices, and a
 * sub-agent strip. The composer's draft goes to the hub with typing pings, and drafts written on
 * other devices replace it once the user pauses. A sent message is recorded first as a held Echo
 * entry, stored in shared preferences and delivered on a one-thread executor per chat; the static
 * maps tie each hub/chat key to its Echo, its live screen and its lane, so deliveries outlive the
 * screen.
 */
package dev.harbor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A chat. The transcript is polled from the hub item by item and drawn in
// seq order; tool calls fold into collapsible rows, and the status bars and
// the composer sit below the transcript.
public class Chat extends Base implements Images.Gallery {

    /**
     * Page size of the drawn window. A first load draws the last 120 seqs, and each "Show earlier"
     * tap widens the window upward by up to 120 more. Example: if the last seq is 299, from
     * becomes 180.
     */
    static final int WINDOW = 120;

    /**
     * Passed to the composer as the follow-up send mode when can_steer allows it; the send sheet
     * in sendMenu offers the same "steer" id.
     */
    static final String FOLLOW_UP = "steer";

    /**
     * Milliseconds a held message stays faded before echoView adds a "Sending…" line under it.
     * send() redraws the bars after 1600ms so that this line can appear.
     */
    private static final long SLOW = 1500L;
    /**
     * End margin, in dp, for the red Stop chips in the strip header and in the confirm rows, so
     * they line up on the right.
     */
    private static final int STOP_INSET = 9;

    /** The composer lives outside the scroller. */
    private Composer comp;
    /**
     * Shortcut to comp.edit. It stays null when onCreate returns early without a hub, which is why
     * onPause and liveScreen check it.
     */
    private EditText composer;

    /**
     * Id of the chat shown, taken from the launching intent's "chat" extra; every hub call here is
     * built from it.
     */
    private String chatId;
    /**
     * The last chat record passed to showChat. emptyView reads its role to choose the lead's empty
     * screen.
     */
    private JSONObject shown;

    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout status;
    /**
     * loading marks a load in flight, and again asks for one more delta load after it ends. loaded
     * becomes true on the first successful apply and turns on the scroll-position logic.
     */
    private boolean loading, loaded, again;
    /**
     * Floating scroll-to-bottom button; showJump makes it visible only while the reader is away
     * from the end.
     */
    private View jump;

    // While a queued message is being edited, the composer is not restored.
    @Override View liveField() { return editId == 0 ? composer : null; }

    /** Saves the draft, focus and reading position of this screen. */
    @Override Live.Screen liveScreen() {
        // Starts from the base class's saved state. A null screen means there is nothing to add
        // to.
        Live.Screen screen = super.liveScreen();
        // gone is set by deleted(), so a deleted chat saves no draft or position.
        if (screen != null && composer != null && !gone) {
            String draft = composer.getText().toString();
            // An empty draft saves no text, and neither does an open queue edit, whose text is not
            // a draft. "own" records whether the text was typed here ("1") or applied from another
            // device ("0"); onCreate reads it back into ownDraft.
            if (!draft.isEmpty() && editId == 0) {
                screen.state.put("text", draft);
                screen.state.put("selStart", Integer.toString(composer.getSelectionStart()));
                screen.state.put("selEnd", Integer.toString(composer.getSelectionEnd()));
                screen.state.put("own", ownDraft ? "1" : "0");
            }
            // Focus counts only while the keyboard is showing, where that can be asked.
            boolean focused = composer.hasFocus();
            // From API 30 the IME inset decides whether the keyboard is up. On older versions, or
            // when the insets are missing, focus alone counts.
            if (focused && Build.VERSION.SDK_INT >= 30 && composer.getRootWindowInsets() != null)
                focused = composer.getRootWindowInsets().isVisible(WindowInsets.Type.ime());
            if (focused) screen.state.put("focus", "1");
            // The position is the first item still on screen and its offset.
            int bottom = scroll.getScrollY() + scroll.getHeight();
            // nearEnd is true when the viewport's bottom is within 120dp of the end. Then no
            // position is saved, and the restored screen follows the end.
            boolean nearEnd = loaded && bottom >= content.getHeight() - Ui.dp(120);
            // from >= 0 means a window exists. Without one no row is drawn, so there is nothing to
            // anchor the position to.
            if (loaded && !nearEnd && from >= 0) {
                int y = scroll.getScrollY();
                View at = null;
                int seq = -1;
                // views is a TreeMap, so this walks the drawn rows in seq order and stops at the
                // first row whose bottom lies below the top of the viewport. The parent check
                // skips any view that has left content.
                for (Map.Entry<Integer, View> e : views.entrySet()) {
                    View v = e.getValue();
                    if (v.getParent() == content && v.getBottom() > y) {
                        at = v; seq = e.getKey(); break;
                    }
                }
                if (at != null) {
                    screen.state.put("from", Integer.toString(from));
                    screen.state.put("seq", Integer.toString(seq));
                    // off is the row's top minus scrollY, negative when the row is partly scrolled
                    // past. toView later scrolls to top minus off. Example: a row at 1000 with
                    // scrollY 1040 saves off -40, and the restore scrolls to 1000 - (-40) = 1040.
                    screen.state.put("off", Integer.toString(at.getTop() - y));
                }
            }
        }
        return screen;
    }

    private static int parseInt(String value, int otherwise) {
        // Any failure, including a null value from a missing state key, returns the fallback.
        try { return Integer.parseInt(value); } catch (Exception e) { return otherwise; }
    }

    /**
     * Slash-command overlay, mention-tag overlay and shared renderer. All three are built in
     * onCreate, and the first two are tied to the composer's edit.
     */
    private Slash slash;
    private Tags tags;
    private Render render;

    /**
     * A remote draft that applyDraft put off because the user was typing; retryDraft applies it
     * again later.
     */
    private JSONObject pendingDraft;
    /**
     * rev is the highest item revision applied so far and is sent as since= on delta loads.
     * editedAt is when the user last typed here, in ms.
     */
    private long rev, editedAt;
    /**
     * Revision of the last remote draft accepted. Drafts at or below it are ignored, so each one
     * is applied at most once.
     */
    private long appliedRev;
    /**
     * The last draft JSON sent in a typing ping; pingDraft compares against it to skip repeats.
     */
    private String sentDraft;
    /**
     * When the last draft ping went out, in ms. 0 means no typing ping is outstanding, and
     * typing(false, false) then sends nothing.
     */
    private long typedAt;
    /**
     * Id of the queued message being edited in the composer, 0 for none. Drafts, typing pings and
     * the stored draft all step aside while it is set.
     */
    private long editId;
    /**
     * applying is true while the code itself writes the composer, so typed() ignores those
     * changes. ownDraft tells whether the composer text was typed on this device; onPause stores
     * only such text.
     */
    private boolean applying, ownDraft = true;
    /**
     * Single instances, so that removeCallbacks can cancel the pending ping or retry.
     */
    private final Runnable draftPing = this::pingDraft;
    private final Runnable retryDraft = () -> applyDraft(pendingDraft);

    /**
     * The draft's mention chips: chat references (kind "chat") and item mentions returned by the
     * hub. The whole list is replaced by remote drafts, and kept() filters it on send.
     */
    private JSONArray mentions = new JSONArray();

    /**
     * Sub-agent id to its two views, the normal row and the stop confirmation. strip() rebuilds it
     * on every draw so that stripAsk can toggle them.
     */
    private final Map<String, View[]> stripRows = new HashMap<>();
    /**
     * Id of the row whose stop confirmation is showing, "" for none.
     */
    private String stripAsk = "";
    /**
     * Fires five seconds after a row is armed and disarms it.
     */
    private final Runnable stripAskEnd = () -> stripAsk("");

    /**
     * The queued text as it was when editing began, and the draft set aside for the edit. endEdit
     * compares against the first and restores the second.
     */
    private String editOriginal = "", editAside = "";

    /** The "Show earlier" button, present while items exist above the window. */
    private TextView earlier;

    // Items are held by seq for as long as the chat is open; the window
    // (from) only decides what is drawn.
    private final TreeMap<Integer, JSONObject> items = new TreeMap<>();
    /**
     * Seq to the view placed in content for it. Only seqs at or after from are ever placed here.
     */
    private final TreeMap<Integer, View> views = new TreeMap<>();
    /**
     * Seqs of fold and notice rows that are open. The set survives redraws of the same seq, so an
     * open row rebuilds open.
     */
    private final Set<Integer> expanded = new HashSet<>();
    /**
     * First seq of the drawn window, -1 until apply or a restored screen sets it.
     */
    private int from = -1;

    /**
     * Whether the chat's agent is running, from the last response that carried it. Group spinners,
     * stopAll's title and steering rights read it.
     */
    private boolean running;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When noHub() is true, none of the setup below runs; onResume then leaves at its hub
        // check.
        if (noHub()) return;
        chatId = getIntent().getStringExtra("chat");
        // Only a fresh launch jumps to the captcha card.
        toCaptcha = b == null && getIntent().getBooleanExtra("captcha", false);
        // Renderer without a long-press menu, used for the code blocks of tool details.
        render = new Render(this, null);

        // Builds the screen frame with its title bar and returns the column that everything below
        // is added to.
        LinearLayout root = frame("Chat", menuButton(), false);
        action(Ui.I_PANEL_RIGHT, v -> openRight())
                .setContentDescription("Team: agents, processes, wake-ups, webhooks");
        action(Ui.I_MENU, v -> {
            JSONObject state = Hub.chat(Hub.states.get(hub.id), chatId);
            if (state != null) Chats.menu(this, hub, state, this::refreshState,
                    this::deleted);
        });

        // Tapping the title renames the chat, but only when the cached hub state still has its
        // record.
        barTitle.setOnClickListener(v -> {
            JSONObject state = Hub.chat(Hub.states.get(hub.id), chatId);
            if (state != null) Chats.rename(this, hub, state, this::refreshState);
        });

        scroll = new ScrollView(this);
        // fillViewport makes a short transcript still fill the scroller, so hints and empty
        // screens have the full height.
        scroll.setFillViewport(true);
        content = Ui.col(this);
        // content holds, in order, the earlier button, one row per drawn seq and at most one hint
        // view.
        content.setPadding(0, Ui.dp(4), 0, Ui.dp(12));
        scroll.addView(content);

        // When the scroller shrinks (the keyboard opening) while near the
        // end, the end stays in view.
        scroll.addOnLayoutChangeListener(
                (v, l, t, r, b2, ol, ot, or, ob) -> {
            // Old height minus new height, positive when the scroller got shorter.
            int shrank = (ob - ot) - (b2 - t);
            // Measured with the old height, so it asks whether the reader was near the end before
            // the shrink. Example: old height 1600, scrollY 3000 and content 4700 give 4600 >=
            // 4700 - 120dp, which holds when 120dp is at least 100px.
            boolean nearEnd = scroll.getScrollY() + (ob - ot)
                    >= content.getHeight() - Ui.dp(120);
            if (shrank > 0 && nearEnd)
                scroll.post(() -> scroll.scrollTo(0, content.getHeight()));
        });

        FrameLayout body = new FrameLayout(this);
        LinearLayout center = Ui.col(this);

        // The scroll-to-bottom button floats over the transcript.
        FrameLayout where = new FrameLayout(this);
        where.addView(scroll, frameFill());
        // Scrolls to the content height; ScrollView stops at its own maximum.
        jump = Ui.roundButton(this, Ui.I_DOWN, Ui.CARD, Ui.FG, 40, v ->
                scroll.smoothScrollTo(0, content.getHeight()));
        jump.setBackground(Ui.press(Ui.CARD, Ui.LINE, 20));
        jump.setElevation(Ui.dp(3));
        jump.setContentDescription("Scroll to bottom");
        jump.setVisibility(View.GONE);
        where.addView(jump, Ui.margins(new FrameLayout.LayoutParams(
                Ui.dp(40), Ui.dp(40), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL), 0, 0, 0, 12));
        // A scroll, and any change in the content's size, both recheck whether the jump button
        // should show.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> showJump());
        content.addOnLayoutChangeListener((v, l, t, r, b2, ol, ot, or, ob) -> showJump());
        // Zero height with weight 1: the transcript takes all the room the status bars and the
        // composer leave.
        center.addView(where, new LinearLayout.LayoutParams(-1, 0, 1));

        // Status bars sit between the transcript and the composer, outside the scroller.
        status = Ui.col(this);
        // status is rebuilt from nothing by every drawBars call and hidden when it ends up empty.
        status.setPadding(Ui.dp(20), 0, Ui.dp(20), Ui.dp(2));
        center.addView(status, Ui.fill());
        body.addView(center, frameFill());
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        // Composer first: the slash overlay needs its edit.
        attach = new Attach(this, hub, chatId);
        // Attach is created before the composer, which takes it for its attachment handling.
        comp = new Composer(this, attach, "Chat with Claude\u2026");
        composer = comp.edit;
        // Rig.on() decides whether a keyboard receiver is registered; onDestroy unregisters it
        // when present.
        if (Rig.on()) rigKeyboard = Rig.keyboard(this, comp.edit);
        // The overlay passes the codes it cannot handle itself to harbor().
        slash = new Slash(this, hub, chatId, comp.edit, this::harbor);
        body.addView(slash.view, Ui.margins(new FrameLayout.LayoutParams(-1, -2,
                Gravity.BOTTOM), 12, 12, 12, 6));
        // Tags reports chosen chats through mentionChat and asks chatTitles which chats are
        // already referenced.
        tags = new Tags(this, hub, chatId, comp.edit);
        tags.onChat = this::mentionChat;
        tags.titles = this::chatTitles;
        body.addView(tags.view, Ui.margins(new FrameLayout.LayoutParams(-1, -2,
                Gravity.BOTTOM), 12, 12, 12, 6));
        // On each caret move both overlays read the composer again to decide whether to show.
        comp.edit.onSelection = () -> {
            slash.update();
            tags.update();
        };
        // Back closes an open overlay first.
        comp.edit.backOpen = () -> slash.open() || tags.open();
        comp.edit.onBack = () -> {
            if (!slash.back()) tags.back();
        };
        // The stored draft loads first. drafts() also moves old keys without a hub under the
        // single hub.
        composer.setText(drafts(this).getString(draftKey(hub, chatId), ""));
        // A restored screen's text wins over the stored draft.
        String draft = Swap.state(this, b, "text");
        if (draft != null) {
            composer.setText(draft);
            int len = draft.length();
            // The saved selection is clamped into the text, and a missing or bad value falls back
            // to the end. Example: with a 5-character text and selStart 9, s becomes 5.
            int s = Math.max(0, Math.min(len, parseInt(Swap.state(this, b, "selStart"), len)));
            int e = Math.max(0, Math.min(len, parseInt(Swap.state(this, b, "selEnd"), len)));
            composer.setSelection(Math.min(s, e), Math.max(s, e));
            // A missing "own" counts as the user's own text.
            ownDraft = !"0".equals(Swap.state(this, b, "own"));
            // The next own-draft record from the hub will then bring back files and mentions too;
            // see applyDraft.
            liveDraft = true;
        }
        // A saved window start means the screen is being restored at a reading position.
        String row = Swap.state(this, b, "from");
        if (row != null) {
            from = parseInt(row, -1);
            liveSeq = parseInt(Swap.state(this, b, "seq"), -1);
            liveOff = parseInt(Swap.state(this, b, "off"), 0);
            // The window must include the saved row, or the row would never be drawn. Example:
            // from 200 with seq 150 moves from down to 150.
            if (liveSeq >= 0 && from > liveSeq) from = liveSeq;
        }
        // echoKey equals the draft key, hub/chat. echoOf loads or creates the held-message record
        // for it, and showing points the key at this screen so that deliveries update the screen
        // shown now.
        echoKey = draftKey(hub, chatId);
        echo = echoOf(hub, chatId, echoKey);
        showing.put(echoKey, this);

        // Composer callbacks route to this screen. Both typing and attachment changes go through
        // typed(), so the draft ping also carries files.
        comp.onSend = this::send;
        comp.onStop = this::stop;
        comp.onResume = this::resume;
        comp.hasMentions = () -> mentions.length() > 0;
        comp.onSendMenu = this::sendMenu;
        comp.onType = this::typed;
        attach.onChange = this::typed;
        // The pickers need run, which stays null until the first showChat with a record; taps
        // before that do nothing.
        comp.onModel = () -> { if (run != null) run.pickModel(this, this::change); };
        comp.onEffort = () -> { if (run != null) run.pickEffort(this, this::change); };
        comp.onPlus = () -> Composer.addSheet(this, attach, run, this::change);

        // Work bar for this chat, added under the composer; onEvents reloads it.
        work = new WorkBar(this, hub);
        work.chat = chatId;
        LinearLayout below = Ui.col(this);
        // Patch links for this chat; onResume reloads them.
        links = new PatchLinks(this, hub, chatId);
        below.addView(links.view, Ui.margins(Ui.fill(), 8, 4, 8, 2));
        below.addView(comp.badges, Ui.margins(Ui.wrap(), 8, 4, 8, 4));
        // Failover and syncing notice.
        foBox = new LinearLayout(this);
        // The failover/syncing box. showChat sets its text, icon and colors, and shows it only for
        // a writable chat with something to say.
        foBox.setOrientation(LinearLayout.HORIZONTAL);
        foBox.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        foIcon = Ui.icon(this, Ui.I_MONITOR, 15, Ui.G700);
        foBox.addView(foIcon, Ui.margins(Ui.wrap(), 0, 1, 10, 0));
        foNote = Ui.text(this, "", 13, Ui.G700);
        foBox.addView(foNote, new LinearLayout.LayoutParams(0, -2, 1));
        foBox.setVisibility(View.GONE);
        below.addView(foBox, Ui.margins(Ui.fill(), 0, 0, 0, 6));

        // Broken pin notice with its ways out.
        pinBox = Ui.col(this);
        // The broken-pin box. showChat shows it only when the pin is broken and the chat is
        // writable.
        pinBox.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        LinearLayout pinLine = new LinearLayout(this);
        pinLine.setOrientation(LinearLayout.HORIZONTAL);
        pinIcon = Ui.icon(this, Ui.I_LOCK, 15, Ui.G700);
        pinLine.addView(pinIcon, Ui.margins(Ui.wrap(), 0, 1, 10, 0));
        pinNote = Ui.text(this, "", 13, Ui.G700);
        pinLine.addView(pinNote, new LinearLayout.LayoutParams(0, -2, 1));
        pinBox.addView(pinLine, Ui.fill());
        LinearLayout pinActions = Ui.row(this);
        pinActions.addView(small("Pick another account", this::pickAccount));
        // pin(null) unpins. showChat shows this button only for a pin whose scope is "chat".
        pinUnpin = small("Unpin", () -> pin(null));
        pinActions.addView(pinUnpin,
                Ui.margins(Ui.wrap(), 6, 0, 0, 0));
        pinBox.addView(pinActions, Ui.margins(Ui.fill(), 25, 8, 0, 0));
        pinBox.setVisibility(View.GONE);
        below.addView(pinBox, Ui.margins(Ui.fill(), 0, 0, 0, 6));

        // Order under the transcript: patch links, badges, failover box, pin box, composer, work
        // bar.
        below.addView(comp.view, Ui.fill());
        below.addView(work.view, Ui.margins(Ui.fill(), 22, 0, 22, 0));
        root.addView(below, Ui.margins(Ui.fill(), 12, 0, 12, 12));

        comp.voice(hub);
        work.load();

        // Shown instead of the composer while the chat is read-only; showChat sets its text.
        offNote = Ui.text(this, "", 15, Ui.G700);
        offNote.setBackground(Ui.round(Ui.CARD, Ui.LINE, 20));
        offNote.setPadding(Ui.dp(18), Ui.dp(14), Ui.dp(18), Ui.dp(14));
        offNote.setVisibility(View.GONE);
        root.addView(offNote, Ui.margins(Ui.fill(), 12, 0, 12, 12));

        // Left drawer, the right team panel for this chat, and the panel state restored from the
        // bundle.
        installDrawer(chatId);
        team = new Team(this, chatId);
        installRight(team.view);
        livePanel(b);

        // A restored screen that had the keyboard up gets focus back and asks for the keyboard,
        // with the window resized for it.
        if ("1".equals(Swap.state(this, b, "focus"))) {
            composer.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // First draw from the cached hub state, before any network call. A null record, when the
        // chat isn't cached, is ignored by showChat.
        showChat(Hub.chat(Hub.states.get(hub.id), chatId));
    }
    private LinearLayout pinBox, foBox;
    private TextView offNote;
    private TextView pinNote;
    /**
     * True between onResume and onPause. Captcha cards read it through a supplier.
     */
    private boolean front;
    private Team team;
    private View hintView;
    /**
     * Views of the pin and failover boxes, kept so that showChat can update them.
     */
    private TextView pinIcon, pinUnpin, foNote, foIcon;
    private PatchLinks links;
    /**
     * The user's choice for folded strip rows. null leaves it to Labels.rowsOpen.
     */
    private Boolean stripOpen;

    /**
     * Run settings built from the state and the record in showChat. The pickers, badges, the slash
     * key and the labels read it.
     */
    private Run run;
    private Attach attach;
    private BroadcastReceiver rigKeyboard;
    /**
     * toCaptcha asks the first apply to scroll to a captcha card. gone marks a deleted chat, so
     * its draft is not saved.
     */
    private boolean toCaptcha, gone;

    @Override protected void onResume() {
        super.onResume();
        // hub is null when onCreate stopped early.
        if (hub == null) return;
        front = true;
        Update.shown(this, hub.id, chatId);
        // The first resume loads everything; later resumes load only what changed since rev.
        load(!loaded);
        refreshState();
        links.load();
    }

    @Override protected void onPause() {
        super.onPause();
        front = false;
        // Any voice input in progress is cancelled when the screen leaves the front.
        if (comp.voice != null) comp.voice.cancel();
        if (composer != null && !gone) {
            // Tells the hub typing stopped. With draft false this sends only if a typing ping is
            // outstanding.
            typing(false, false);
            String text = composer.getText().toString();
            // Only the user's own text is kept as the stored draft.
            if (text.trim().isEmpty() || !ownDraft)
                drafts(this).edit().remove(draftKey(hub, chatId)).apply();
            else
                drafts(this).edit().putString(draftKey(hub, chatId), text).apply();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate only when Rig.on() was true.
        if (rigKeyboard != null) unregisterReceiver(rigKeyboard);
        // Only if it is still ours: a newer screen may already hold the key.
        if (echoKey != null && showing.get(echoKey) == this) showing.remove(echoKey);
    }

    /**
     * Bar under the composer; onEvents reloads it on bulk or working events.
     */
    private WorkBar work;

    /**
     * Set when a restored screen brought back draft text, so the hub's own-draft record also
     * restores files and mentions.
     */
    private boolean liveDraft;
    /**
     * The restored reading row and its offset; -1 for no row. apply uses them once.
     */
    private int liveSeq = -1, liveOff;
    private String echoKey;
    private Echo echo;

    // Held messages outlive the screen, keyed by hub and chat.
    private static final Map<String, Echo> echoes = new HashMap<>();
    /**
     * Key to the screen now showing that chat. A delivery that ends after the screen was recreated
     * updates the new one.
     */
    private static final Map<String, Chat> showing = new HashMap<>();
    /**
     * Key to a one-thread executor; see deliver.
     */
    private static final Map<String, ExecutorService> lanes = new HashMap<>();

    @Override void onEvents(Set<String> ids, boolean working, boolean bulk) {
        // A bulk event, or one that names this chat, reloads the items; bulk does it in full.
        // Working events reload the work bar and the chat state. The team panel reloads only while
        // it is open, and only when the event is bulk, working, names this chat or names the team
        // lead.
        if (bulk || ids.contains(chatId)) load(bulk);
        if (bulk || working) work.load();
        if (working) refreshState();
        if (rightOpen() && (bulk || working || ids.contains(chatId)
                || ids.contains(team.lead))) team.load();
    }

    /**
     * The team panel loads each time it opens.
     */
    @Override void onRightOpened() { team.load(); }

    @Override void onOffline(boolean down, String note) {
        // While down, the side panel shows the offline note with a retry. When Away.others says
        // other hubs may serve, it also looks for one.
        if (side != null) {
            if (down) side.offline(hub.downTitle(offlineError), note, this::retryNow);
            else { side.away(null, false); side.offline(null, null, null); }
            if (down && Hub.down(offlineError) != null
                    && Away.others(this, hub)) {
                // Captured so that a switch of hub before the answer arrives can be detected.
                String hubId = hub.id;
                side.away(null, true);
                Away.find(this, hub, found -> {
                    // The answer shows only if the screen still shows the same hub and the side
                    // panel is still offline.
                    if (!isFinishing() && side != null && hub != null
                            && hub.id.equals(hubId) && side.isOffline())
                        side.away(found, false);
                });
            }
        }
        // The subtitle turns red with the offline note.
        if (down) sub(note, Ui.RED);
        else {
            // Back online: redraws from the cached state and loads every item again.
            showChat(Hub.chat(Hub.states.get(hub.id), chatId));
            load(true);
        }
    }

    @Override void refresh() { refreshState(); }

    private void deleted() {
        // gone keeps onPause and liveScreen from saving a draft for a deleted chat. forget drops
        // the stored draft.
        gone = true;
        forget(this, hub.id, chatId);
        finish();
    }

    private void refreshState() {
        // Fetches the hub state in the background and redraws this chat from it on the main
        // thread. Errors are dropped.
        Ui.pool.execute(() -> {
            try {
                JSONObject state = hub.state();
                Ui.main.post(() -> {
                    if (isFinishing()) return;
                    JSONObject match = Hub.chat(state, chatId);
                    // A state without this chat starts a delta load, whose 404 path handles a
                    // deleted chat.
                    if (match == null) { load(false); return; }
                    showChat(match);
                    // The drawer redraws only while it is open.
                    if (side != null && drawerOpen()) side.render(state);
                });
            } catch (Exception ignored) {
            }
        });
    }

    private void showChat(JSONObject c) {
        // null, when the chat is not in the state, leaves the screen as it is.
        if (c == null) return;
        shown = c;
        String title = c.optString("title");
        barTitle.setText(title.isEmpty() ? "New chat" : title);
        // This screen's own hub's state.
        JSONObject state = Hub.states.get(hub.id);
        // run is rebuilt from every record. The pickers, the badges and the slash settings key
        // read it.
        run = new Run(state, c);
        run.badges(comp);
        String kind = run.kind();
        // The account kind, with its first letter capitalized, names the agent in the hint; an
        // empty kind falls back to the default name.
        composer.setHint("Chat with "
                + (kind.isEmpty() ? "Claude" : Character.toUpperCase(kind.charAt(0)) + kind.substring(1))
                + "\u2026");
        String account = run.accountLabel();
        String hubName = c.optString("home_name", "");
        // Plain subtitle first. It is replaced by a spannable with a pin mark only when there is
        // both a pin and an account label.
        sub(account, Ui.G700);
        // A pinned account wears a pin mark in the subtitle, amber when broken.
        JSONObject pin = Run.pinOf(c);
        boolean broken = Run.pinBroken(pin);
        if (pin != null && !account.isEmpty()) {
            SpannableStringBuilder sb = new SpannableStringBuilder(account + "  ");
            int at = sb.length();
            glyph(sb, Ui.I_LOCK, 12);
            // Only the pin mark turns amber, not the account name.
            if (broken) sb.setSpan(new ForegroundColorSpan(Ui.AMBER),
                    at, sb.length(), 0);
            barSub.setText(sb);
        }
        // The composer gets the pin's tip, and the broken flag, for its own display.
        comp.pin(pin == null ? "" : pin.optString("tip"), broken);
        pinNote.setText(broken ? pin.optString("tip") : "");
        pinNote.setTextColor(Ui.dark ? 0xFFFEF3DD : 0xFF541C00);
        pinIcon.setTextColor(Ui.dark ? 0xFFF2A20D : 0xFFA64F00);
        pinBox.setBackground(Ui.round(Ui.dark ? 0xFF291800 : 0xFFFFF6E1,
                Ui.dark ? 0xFF6B4105 : 0xFFFFC85E, 12));
        // Only an explicit writable false makes the chat read-only; a missing field counts as
        // writable.
        boolean readOnly = c.has("writable") && !c.optBoolean("writable", true);
        // The note tells a retired agent apart from a home hub that is off.
        offNote.setText(c.optBoolean("retired")
                ? "This agent was retired, so it takes no more messages. Its chat stays here to read."
                : hubName + " is off. This chat runs there, so it's read-only until "
                    + hubName + " is back; then it catches up.");
        offNote.setVisibility(readOnly ? View.VISIBLE : View.GONE);
        // A JSON null failover counts as no failover.
        String trouble = c.isNull("failover") ? "" : c.optString("failover", "");
        boolean warning = c.optBoolean("failover_warn");
        String syncing = Sidebar.syncing(c);
        comp.syncing(!syncing.isEmpty());
        // Syncing text replaces any failover text and drops its warning style.
        if (!syncing.isEmpty()) {
            trouble = "Syncing: " + syncing + ". Sending and changes wait until it's done.";
            warning = false;
        }
        foNote.setText(trouble);
        foNote.setTextColor(warning ? (Ui.dark ? 0xFFFEF3DD : 0xFF541C00) : Ui.G700);
        // Icon: loader while syncing, alert for a warning, monitor otherwise.
        foIcon.setText(!syncing.isEmpty() ? Ui.I_LOADER : warning ? Ui.I_ALERT : Ui.I_MONITOR);
        foIcon.setTextColor(warning ? (Ui.dark ? 0xFFF2A20D : 0xFFA64F00)
                : Ui.G700);
        foBox.setBackground(Ui.round(
                warning ? (Ui.dark ? 0xFF291800 : 0xFFFFF6E1) : Ui.CARD,
                warning ? (Ui.dark ? 0xFF6B4105 : 0xFFFFC85E) : Ui.LINE, 12));
        // Neither box shows on a read-only chat, where offNote takes their place.
        foBox.setVisibility(!readOnly && !trouble.isEmpty()
                ? View.VISIBLE : View.GONE);
        pinBox.setVisibility(!readOnly && broken ? View.VISIBLE : View.GONE);
        // Only this chat's own pin can be undone from within it.
        pinUnpin.setVisibility(pin != null
                && "chat".equals(pin.optString("scope")) ? View.VISIBLE : View.GONE);
        // A read-only chat hides the composer entirely.
        comp.view.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        // Slash gets a settings key of account/device/access/project, plus the home id and name.
        slash.settings(run.account + "/" + run.device + "/" + run.access
                + "/" + run.project, c.optString("home", ""), hubName);
        // Typing names come from the record, given the viewer's id from the state.
        comp.who(Sidebar.typingWho(c, state == null ? "" : state.optString("you", "")));
        work.marker(c.optJSONObject("worktree"), c.optJSONObject("pr"),
                c.optString("home_name", ""));
        // The record may carry a draft written on another device.
        applyDraft(c.optJSONObject("draft"));
        // The bars redraw because run and the record changed.
        drawBars();
    }

    /** One line of run settings: device, account, model, effort, access,
     *  and "fast" when set. */
    static String info(JSONObject states, JSONObject c) {
        // Labels come from the state lists. The account's kind, found by matching its id, selects
        // the per-kind lists for model, effort and access. Without a state, raw ids are used, and
        // device and account are left out. Example: labels A, B, C and fast give "A · B · C ·
        // fast".
        List<String> bits = new ArrayList<>();
        String kind = "";
        if (states != null) {
            String device = Hub.labelOf(states.optJSONArray("devices"),
                    c.optString("device"));
            if (!device.isEmpty()) bits.add(device);
            JSONArray accounts = states.optJSONArray("accounts");
            String account = c.optString("account");
            // If several accounts share the id, the last match sets the kind.
            if (accounts != null) for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.optJSONObject(i);
                if (a != null && account.equals(a.optString("id")))
                    kind = a.optString("kind");
            }
            if (!account.isEmpty()) bits.add(Hub.labelOf(
                    accounts, account));
        }
        String model = c.optString("model");
        if (!model.isEmpty()) bits.add(states == null ? model
                : Hub.labelOf(byKind(states, "models", kind), model));
        String effort = c.optString("effort");
        if (!effort.isEmpty()) bits.add(states == null ? effort
                : Hub.labelOf(byKind(states, "efforts", kind), effort));
        String access = c.optString("access");
        if (!access.isEmpty()) bits.add(states == null ? access
                : Hub.labelOf(byKind(states, "access", kind), access));
        if (c.optBoolean("fast")) bits.add("fast");
        return TextUtils.join(" \u00b7 ", bits);
    }

    /** A list from the state, either flat or keyed by account kind. */
    static JSONArray byKind(JSONObject states, String key, String kind) {
        // Always returns an array, never null: empty when the key is missing, of another type, or
        // has no list for the kind.
        Object v = states.opt(key);
        if (v instanceof JSONArray) return (JSONArray) v;
        if (v instanceof JSONObject) {
            JSONArray a = ((JSONObject) v).optJSONArray(kind);
            return a == null ? new JSONArray() : a;
        }
        return new JSONArray();
    }

    /**
     * When the current load started, in ms, so a load that never came back can be skipped after
     * 4s.
     */
    private long loadingAt;

    /** Loads the items changed since the last revision, or all of them. */
    private void load(boolean full) {
        // A load running for longer than 4s is treated as gone.
        if (loading && System.currentTimeMillis() - loadingAt < 4000) { again = true; return; }
        // Example of the 4s rule: a load flagged at t and still flagged at t+5s is treated as
        // lost, and a new one starts.
        loading = true;
        loadingAt = System.currentTimeMillis();
        // since=0 asks for everything; a delta asks for the changes since rev.
        long deltaSince = full ? 0 : rev;
        Ui.pool.execute(() -> {
            JSONObject data = null;
            String error = null;
            int code = 0;
            try {
                // Delta requests use a 10s timeout, full ones the hub's default.
                int timeout = deltaSince > 0 ? 10_000 : Hub.TIMEOUT;
                data = hub.call("GET", "/v1/chats/" + chatId + "/items?since=" + deltaSince, null, timeout);
            } catch (Exception e) {
                error = Hub.why(e);
                if (e instanceof Hub.ApiError) code = ((Hub.ApiError) e).code;
            }
            // Copies the lambda can capture, since the variables above are reassigned.
            JSONObject d = data;
            int status = code;
            String why = error;
            Ui.main.post(() -> {
                // The flag clears before the finishing check, so it clears even when the result is
                // dropped.
                loading = false;
                if (isFinishing()) return;
                if (d != null) apply(d, full);
                else if (status == 404) {
                    Ui.toast(this, "This chat was deleted");
                    deleted();
                    return;
                } else if (!loaded) {
                    clear();
                    hintView = hint(why);
                    content.addView(hintView);
                }
                // A load asked for while this one ran happens now, as a delta.
                if (again) {
                    again = false;
                    load(false);
                }
            });
        });
    }

    private void apply(JSONObject d, boolean full) {
        // Read before this batch lands: whether the user was at the end.
        boolean follow = !loaded
                || scroll.getScrollY() + scroll.getHeight() >= content.getHeight() - Ui.dp(120);
        // The first load, or any full load, starts the view list over; a delta keeps the drawn
        // rows and patches them.
        if (!loaded || full) clear();
        loaded = true;
        // A full load takes the server's rev as it is. A delta keeps the larger of the old and new
        // values, so rev never moves back on a delta.
        rev = Math.max(full ? 0 : rev, d.optLong("rev"));

        Set<Integer> dirty = new TreeSet<>();
        // A full load drops the held items too, so items missing from the answer disappear.
        if (full) items.clear();
        JSONArray arr = d.optJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                int seq = it.optInt("seq");
                // A delta replaces; it never appends a second copy.
                JSONObject have = items.get(seq);
                // An item replaces a held one only at an equal or newer rev, so an older copy
                // arriving late cannot undo a newer one.
                if (have == null || have.optLong("rev") <= it.optLong("rev")) {
                    items.put(seq, it);
                    dirty.add(seq);
                }
            }
        }
        // Items at or past the new count are gone.
        if (d.has("count")) {
            int end = d.optInt("count");
            // Copied before removal, since the tail view is backed by the map. Example: seqs 0..9
            // with count 8 remove seqs 8 and 9 and their rows.
            List<Integer> gone = new ArrayList<>(items.tailMap(end)
                    .keySet());
            for (int seq : gone) {
                items.remove(seq);
                View v = views.remove(seq);
                if (v != null) content.removeView(v);
            }
        }

        // A hint from an earlier failure or an empty chat goes once items arrive; an empty list
        // adds a fresh one below.
        if (hintView != null) {
            content.removeView(hintView);
            hintView = null;
        }

        // Without a stored window, draw the newest page.
        if (!items.isEmpty() && (from < 0 || from > items.lastKey()))
            from = Math.max(0, items.lastKey() + 1 - WINDOW);

        // A changed member redraws its group's head; a change in running
        // redraws every head.
        boolean prev = running;
        // running changes only when the response carries it.
        if (d.has("running")) running = d.optBoolean("running");
        List<Integer> seqs = new ArrayList<>(dirty);
        // Only the seqs first marked dirty are scanned, so heads added here are not scanned again.
        for (int seq : seqs) {
            // A member's group root joins the redraw so the header's count and spinner stay
            // current.
            int root = items.get(seq) == null
                    ? -1 : items.get(seq).optInt("group", -1);
            if (root >= 0 && items.containsKey(root)) dirty.add(root);
        }
        // Heads are the items whose group equals their own seq.
        if (running != prev)
            for (Map.Entry<Integer, JSONObject> e : items.entrySet())
                if (e.getValue().optInt("group", -1) == e.getKey())
                    dirty.add(e.getKey());

        // A settled captcha redraws the earlier notices of the same captcha.
        for (int seq : new ArrayList<>(dirty)) {
            JSONObject it = items.get(seq);
            JSONObject cap = it == null ? null : captchaOf(it);
            // Pending notices are skipped; only a settled captcha redraws its earlier notices,
            // which then draw as plain notices.
            if (cap == null || "pending".equals(cap.optString("state")))
                continue;
            String id = cap.optString("captcha");
            for (Map.Entry<Integer, JSONObject> e : items.headMap(seq).entrySet()) {
                JSONObject p = captchaOf(e.getValue());
                if (p != null && id.equals(p.optString("captcha")))
                    dirty.add(e.getKey());
            }
        }
        // Only dirty seqs inside the window are placed. Each place also reshapes the user bubble
        // above it.
        for (int seq : dirty) if (seq >= from && items.containsKey(seq)) place(seq);
        // The earlier button's presence and label follow from and items.
        earlierButton();

        // An empty chat shows the empty screen in place of rows.
        if (items.isEmpty()) { hintView = emptyView(); content.addView(hintView); }

        // Typing names update only when the response carries typing.
        if (d.has("typing")) comp.who(Sidebar.typingWho(d, you()));
        applyDraft(d.optJSONObject("draft"));
        // Kept for drawBars, hasQueued and seen().
        bars = d.optJSONObject("status");

        // Held messages that arrived stop being drawn as held.
        if (echo != null && !echo.isEmpty()
                && echo.settle(seen(), System.currentTimeMillis()))
            saveEcho(echoKey, echo);
        drawBars();

        // Scroll target, in order of priority: the captcha card on a fresh launch, then the
        // restored reading row, then the end if the reader was following.
        View capV = toCaptcha ? content.findViewWithTag(CAPTCHA) : null;
        View liveV = liveSeq >= 0 ? views.get(liveSeq) : null;
        // The saved row is used once: the first apply with items clears liveSeq, after liveV was
        // read.
        if (liveSeq >= 0 && !items.isEmpty()) liveSeq = -1;
        if (capV != null) {
            toCaptcha = false;
            toView(capV);
        } else if (liveV != null) toView(liveV, liveOff);
        else if (follow) toEnd();
        // loaded is true by now, so only the first apply can jump to a captcha card.
        if (loaded) toCaptcha = false;
    }

    /**
     * Default offset: the row lands 8dp below the top.
     */
    private void toView(View v) { toView(v, Ui.dp(8)); }

    private void toView(View v, int off) {
        // A one-shot listener: it waits for the next layout, when row positions are final,
        // scrolls, and removes itself.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The row's offset within content, summed up its parents.
                int y = 0;
                // getTop is relative to the parent, so the tops are summed up to content. Example:
                // a row at 40 inside a group box at 900 sits at 940.
                for (View c = v; c != null && c != content; c = c.getParent() instanceof View ? (View) c.getParent() : null)
                    y += c.getTop();
                // Clamped at 0. Example: y 940 with off 8dp scrolls so the row starts 8dp below
                // the top.
                scroll.scrollTo(0, Math.max(0, y - off));
            }
        });
        // Forces a layout pass so that the listener fires.
        content.requestLayout();
    }

    private View emptyView() {
        // A lead chat shows a centred prompt; any other chat shows a plain hint.
        if (shown != null && "lead".equals(shown.optString("role"))) {
            LinearLayout box = Ui.col(this);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setPadding(Ui.dp(24), Ui.dp(96), Ui.dp(24), Ui.dp(24));
            TextView h = Ui.title(this, "What should we work on?", 30);
            h.setGravity(Gravity.CENTER);
            box.addView(h, Ui.fill());
            String project = run == null ? "" : run.projectLabel();
            // The project is named unless run is missing or reports "No project".
            TextView cap = Ui.text(this, "The lead plans and delegates to"
                    + " subagents" + (run != null && !project.equals("No project")
                    ? " in " + project + "." : "."), 15, Ui.G700);
            cap.setGravity(Gravity.CENTER);
            box.addView(cap, Ui.margins(Ui.fill(), 0, 10, 0, 0));
            return box;
        }
        return hint("No messages yet.");
    }

    private void clear() {
        // Views go, and so do the references to the earlier button and the hint, whose views were
        // removed with the rest.
        content.removeAllViews();
        views.clear();
        earlier = null;
        hintView = null;
    }

    /** (Re)draws one item in seq order: a redrawn row keeps its place, a
     *  new one goes before the next drawn item. */
    private void place(int seq) {
        // The new view replaces the old one at the same index. A new seq goes before the next
        // higher drawn seq, or at the end when there is none.
        View v = itemView(items.get(seq));
        int at;
        // put returns the view previously placed for this seq, if any.
        View old = views.put(seq, v);
        if (old != null) {
            at = content.indexOfChild(old);
            content.removeView(old);
        } else {
            Integer next = views.higherKey(seq);
            at = next == null ? content.getChildCount() : content.indexOfChild(views.get(next));
        }
        JSONObject item = items.get(seq);
        boolean joins = item != null && joinedAbove(item);
        // The index is clamped into range. A joined bubble gets a -7dp top margin, which tucks it
        // under the bubble above.
        content.addView(v, Math.max(0, Math.min(at, content.getChildCount())),
                joins ? Ui.margins(Ui.fill(), 0, -7, 0, 0) : Ui.fill());
        // The bubble above may change shape with this one.
        Integer prev = drawnAbove(seq);
        // Only the user bubble above changes; other kinds give null from drawnAbove.
        if (prev != null) reshape(prev);

    }

    private boolean joinedAbove(JSONObject item) {
        // The joined flag counts only when the item is not the first drawn seq and the nearest
        // visible item above is a drawn user bubble.
        return item.optBoolean("joined") && item.optInt("seq") > from
                && drawnAbove(item.optInt("seq")) != null;
    }

    /** The nearest drawn, non-hidden item above, when it is a user bubble. */
    private Integer drawnAbove(int seq) {
        // Walks down from seq, skipping hidden items, and stops below from. Example: seqs 10 user,
        // 11 hidden, 12: for 12 it returns 10; if 11 were a tool it would return null.
        Integer k = seq;
        while ((k = items.lowerKey(k)) != null && k >= from) {
            String above = items.get(k).optString("kind");
            if ("hidden".equals(above)) continue;
            return "user".equals(above) ? k : null;
        }
        return null;
    }

    /** Whether the next non-hidden item is a user bubble joined to this one. */
    private boolean joinedBelow(int seq) {
        // Not limited to the window, since the item below is always at a higher seq.
        Integer next = seq;
        while ((next = items.higherKey(next)) != null) {
            JSONObject item = items.get(next);
            String below = item.optString("kind");
            if ("hidden".equals(below)) continue;
            // Only a user item flagged as joined counts.
            return "user".equals(below) && item.optBoolean("joined");
        }
        return false;
    }

    private void reshape(int seq) {
        // Only the bubble's background changes; the row is not rebuilt.
        View v = views.get(seq);
        View pill = v == null ? null : v.findViewWithTag(BUBBLE);
        if (pill != null) pill.setBackground(bubbleShape(
                joinedAbove(items.get(seq)), joinedBelow(seq)));
    }

    private static GradientDrawable bubbleShape(boolean above, boolean below) {
        // The corner array holds x/y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. Joins round only the right-hand corners to 6dp; the left ones stay
        // 20dp.
        GradientDrawable shape = Ui.round(Ui.G100, 0, 20);
        float corner = Ui.dp(20), small = Ui.dp(6);
        shape.setCornerRadii(new float[]{corner, corner, above ? small : corner,
                above ? small : corner, below ? small : corner,
                below ? small : corner, corner, corner});
        return shape;
    }

    /** Present while items exist above the window. */
    private void earlierButton() {
        // Shown while the window starts after seq 0 and there are items.
        boolean show = from > 0 && !items.isEmpty();
        if (show && earlier == null) {
            earlier = Ui.button(this, "", false, v -> showEarlier());
            // Index 0 keeps the button above every row.
            content.addView(earlier, 0, Ui.margins(Ui.fill(), 16, 4, 16, 8));
        } else if (!show && earlier != null) {
            content.removeView(earlier);
            earlier = null;
        }
        // The label counts at most one page. Example: from 200 reads "Show 120 earlier", from 50
        // reads "Show 50 earlier".
        if (earlier != null) earlier.setText("Show " + Math.min(from, WINDOW) + " earlier");
    }

    /** Widens the window upward by one page and keeps the scroll position
     *  on what was already shown. Nothing refetches. */
    private void showEarlier() {
        // The new start moves up one page and stops at 0; the items are already in memory.
        int prev = from;
        from = Math.max(0, prev - WINDOW);
        // Height and scroll are read before rows are added, so the added height can be subtracted
        // back out.
        int before = content.getHeight();
        int y = scroll.getScrollY();
        // Rows are placed one at a time, each before the next drawn seq.
        for (int seq = from; seq < prev; seq++) if (items.containsKey(seq)) place(seq);
        // The first visible item at the old seam is redrawn when grouped,
        // since its group head may now lie above it.
        Integer bottom = items.ceilingKey(prev);
        // Hidden items at the old seam are skipped to find the first visible one.
        while (bottom != null && "hidden".equals(
                items.get(bottom).optString("kind")))
            bottom = items.higherKey(bottom);
        if (bottom != null) {
            if (items.get(bottom).has("group")) {
                place(bottom);
            }
        }
        earlierButton();
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        content.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        // Example: content grows from 5000 to 8000 at scrollY 300, so the scroll
                        // goes to 3300 and the same row stays in view.
                        scroll.scrollTo(0, y + content.getHeight() - before);
                    }
                });
    }

    /** Shown only while away from the end. */
    private void showJump() {
        // Uses the same 120dp band as the follow checks in apply and liveScreen.
        boolean away = loaded && scroll.getScrollY() + scroll.getHeight()
                < content.getHeight() - Ui.dp(120);
        jump.setVisibility(away ? View.VISIBLE : View.GONE);
    }

    /** Scrolls to the end after the next layout pass. */
    private void toEnd() {
        // Scrolls after the next layout so that newly added rows count in the height.
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        content.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        scroll.scrollTo(0, content.getHeight());
                    }
                });
        content.requestLayout();
    }

    // The chat's status, from the last load.
    private JSONObject bars;
    /**
     * The working bar's text. tick() updates it and stops when drawBars clears it.
     */
    private TextView workingText;

    /** Draws the held messages, steering and queued messages, and the
     *  waiting, working, wait, limit and folder bars. */
    private void drawBars() {
        // The whole column is rebuilt from echo and bars on each call, in a fixed order: held
        // messages, steering, waiting or working, wait, limit, folder, queue, then the sub-agent
        // strip.
        status.removeAllViews();
        // Cleared so that tick() stops unless a new working bar is drawn below.
        workingText = null;
        // Held messages come first, indented 36dp from the start like other outgoing messages.
        if (echo != null) for (Echo.Msg m : echo.shown())
            status.addView(echoView(m),
                    Ui.margins(Ui.fill(), 36, 4, 0, 4));
        // Before the first load, an empty object stands in, so every bar is skipped.
        JSONObject bar = bars == null ? new JSONObject() : bars;
        List<JSONObject> queued = new ArrayList<>();
        JSONArray waiting = bar.optJSONArray("queue");
        if (waiting != null) for (int i = 0; i < waiting.length(); i++) {
            JSONObject item = waiting.optJSONObject(i);
            if (item == null) continue;
            // Entries without an intent are still waiting and go to drawQueue. Entries with one
            // are steering the turn and are drawn here.
            if (item.optString("intent").isEmpty()) {
                queued.add(item);
                continue;
            }
            LinearLayout balloon = Ui.col(this);
            balloon.setGravity(Gravity.END);
            balloon.addView(caption(Ui.I_REDO, "Steering\u2026"));
            TextView said = Ui.text(this, item.optString("text"), 15, Ui.FG);
            said.setBackground(Ui.round(Ui.G100, 0, 18));
            said.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
            said.setMaxWidth(maxBubble());
            balloon.addView(said, Ui.wrap());
            status.addView(balloon, Ui.margins(Ui.fill(), 36, 4, 0, 4));
        }
        JSONObject waitingFor = bar.optJSONObject("waiting");
        JSONObject working = bar.optJSONObject("working");
        JSONObject limit = bar.optJSONObject("limit");
        // The agents strip, when present, stands in for the waiting bar.
        if (bar.optJSONObject("agents") != null) waitingFor = null;
        // The waiting bar wins over the working bar; only one of the two shows.
        if (waitingFor != null) {
            LinearLayout line = Ui.row(this);
            JSONArray agents = waitingFor.optJSONArray("agents");
            int count = agents == null ? 0 : agents.length();
            LinearLayout stack = Ui.row(this);
            // At most three initial dots, each overlapping the one before by 6dp, with colors in
            // turn from a fixed list of three.
            for (int i = 0; i < Math.min(count, 3); i++) {
                JSONObject a = agents.optJSONObject(i);
                String name = a == null ? "?" : a.optString("name", "?");
                TextView dot = Ui.bold(this, name.isEmpty() ? "?"
                        : name.substring(0, 1).toUpperCase(), 11, -1);
                dot.setGravity(Gravity.CENTER);
                dot.setBackground(Ui.round(new int[]{0xFF7A6AD8, 0xFF3F7FD6, 0xFFB07A2A}[i % 3], 0, 11));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22));
                if (i > 0) lp.leftMargin = -Ui.dp(6);
                stack.addView(dot, lp);
            }
            line.addView(stack);
            // The queued count is added only when positive.
            int queuedCount = waitingFor.optInt("queued");
            line.addView(Ui.subtitle(Ui.text(this,
                    "Waiting for " + count + (count == 1 ? " sub-agent" : " sub-agents") + " to finish"
                    + (queuedCount > 0 ? " \u00b7 " + queuedCount + " queued" : ""), 14,
                    Ui.G700)), Ui.margins(Ui.weight(), 10, 0, 8, 0));
            line.addView(small("Stop all", () -> post("stop_all")));
            status.addView(line, Ui.margins(Ui.fill(), 0, 4, 0, 4));
        } else if (working != null) {
            LinearLayout row = Ui.row(this);
            row.addView(Ui.icon(this, Ui.I_LOADER, 15, Ui.G700));
            workingText = Ui.subtitle(Ui.text(this, "", 14, Ui.G700));
            workingText.setTag(working);
            row.addView(workingText, Ui.margins(Ui.weight(), 8, 0, 0, 0));
            status.addView(row, Ui.margins(Ui.fill(), 0, 4, 0, 4));
            // Starts the once-a-second label updates.
            tick();
        }
        JSONObject wait = bar.optJSONObject("wait");
        // The wait line is hidden while the working bar shows.
        if (wait != null && working == null) {
            LinearLayout line = Ui.row(this);
            line.addView(Ui.dot(this, Ui.AMBER, 8),
                    Ui.margins(new LinearLayout.LayoutParams(Ui.dp(8), Ui.dp(8)), 4, 0, 3, 0));
            line.addView(Ui.subtitle(Ui.text(this, wait.optString("text", "Waiting"),
                    14, Ui.AMBER)), Ui.margins(Ui.weight(), 8, 0, 0, 0));
            status.addView(line, Ui.margins(Ui.fill(), 0, 4, 0, 4));
        }
        // A usage limit, with the ways to go on.
        if (limit != null) {
            LinearLayout line = Ui.row(this);
            line.addView(Ui.icon(this, Ui.I_CLOCK, 15, Ui.AMBER));
            line.addView(Ui.text(this, limit.optString("text"), 14, Ui.G900),
                    Ui.margins(Ui.weight(), 8, 0, 8, 0));
            status.addView(line, Ui.margins(Ui.fill(), 0, 4, 0, 4));
            LinearLayout actions = Ui.row(this);
            actions.addView(small("Continue now", () -> post("continue")));
            // Cancel shows only when the limit allows it.
            if (limit.optBoolean("can_cancel"))
                actions.addView(small("Cancel", () -> post("cancel_limit")),
                        Ui.margins(Ui.wrap(), 6, 0, 0, 0));
            JSONArray targets = limit.optJSONArray("targets");
            // A pinned chat cannot move, so Continue on is hidden and Use another account is
            // offered instead. Unpin shows only for a chat-scoped pin.
            boolean pinned = limit.optJSONObject("pinned") != null;
            if (!pinned && targets != null && targets.length() > 0)
                actions.addView(small("Continue on\u2026",
                        () -> continueOn(targets)),
                        Ui.margins(Ui.wrap(), 6, 0, 0, 0));
            status.addView(actions, Ui.margins(Ui.fill(), 23, 0, 0, 4));
            if (pinned) {
                LinearLayout undo = Ui.row(this);
                undo.addView(small("Use another account this time", this::useOther));
                if ("chat".equals(limit.optJSONObject("pinned")
                        .optString("scope")))
                    undo.addView(small("Unpin", () -> pin(null)),
                            Ui.margins(Ui.wrap(), 6, 0, 0, 0));
                status.addView(undo, Ui.margins(Ui.fill(), 23, 2, 0, 4));
            }
        }
        // The project folder: being cloned, or missing on the PC.
        JSONObject folder = bar.optJSONObject("folder");
        if (folder != null) {
            boolean cloning = folder.optBoolean("cloning");
            LinearLayout line = Ui.row(this);
            line.addView(Ui.icon(this, cloning ? Ui.I_LOADER : Ui.I_FOLDER, 15,
                    cloning ? Ui.G700 : Ui.AMBER));
            line.addView(Ui.text(this, folder.optString("text"), 14,
                    Ui.G900), Ui.margins(Ui.weight(), 8, 0, 8, 0));
            status.addView(line, Ui.margins(Ui.fill(), 0, 4, 0, 4));
            // The actions show only when the folder is missing, not while it is being cloned.
            if (!cloning) {
                LinearLayout actions = Ui.row(this);
                String action = folder.optString("action", "Clone here");
                String note = folder.optString("action_note",
                        "The project is cloned into this folder on the PC, or"
                        + " used from it when it's already there.");
                actions.addView(small(action, () -> cloneHere(
                        folder.optString("suggested", ""), action, note)));
                // Run on shows only when the folder names an owner.
                JSONObject owner = folder.optJSONObject("owner");
                if (owner != null)
                    actions.addView(small("Run on " + owner.optString("name"),
                            this::runOnOwner),
                            Ui.margins(Ui.wrap(), 6, 0, 0, 0));
                status.addView(actions,
                        Ui.margins(Ui.fill(), 23, 0, 0, 4));
            }
        }
        // queued holds only the entries without an intent.
        drawQueue(queued, bar.optBoolean("held"), bar.optBoolean("can_steer"));
        // The second flag is true only when the queue is held and not empty.
        comp.follow(bar.optBoolean("can_steer"),
                bar.optBoolean("held") && waiting != null && waiting.length() > 0,
                FOLLOW_UP);
        // History is available once the chat has any item.
        comp.history(!items.isEmpty());

        strip(bar.optJSONObject("agents"));

        Suggest.set(comp, bar.optString("suggestion", ""));
        // Hidden when nothing was added.
        status.setVisibility(status.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        // Runs last, after every bar is in place.
        comp.running(running);
    }

    /** The running sub-agents, one row each, under an optional header that
     *  can fold them and stop them all. */
    private void strip(JSONObject payload) {
        // Cleared first; stripRow fills it again for the rows drawn now.
        stripRows.clear();
        JSONArray rows = payload == null ? null : payload.optJSONArray("rows");
        // No rows also disarms any open confirmation.
        if (rows == null || rows.length() == 0) {
            stripAsk("");
            return;
        }
        int count = rows.length();
        // The folded flag counts only when Labels.stopAll(count) is true.
        boolean folded = payload.optBoolean("folded")
                && Labels.stopAll(count);
        // The user's stripOpen choice, the fold and the count decide together whether the rows
        // show.
        boolean open = Labels.rowsOpen(count, folded, stripOpen);

        LinearLayout bar = Ui.col(this);
        bar.setBackground(Ui.round(Ui.BG2, Ui.LINE, 16));
        bar.setPadding(Ui.dp(2), Ui.dp(2), Ui.dp(2), Ui.dp(2));

        // The header's default follows folded when the payload says nothing.
        if (Labels.header(count, payload.optBoolean("header", folded))) {
            LinearLayout head = Ui.row(this);
            head.setPadding(Ui.dp(10), 0, 0, 0);
            head.setMinimumHeight(Ui.dp(44));
            LinearLayout dots = Ui.row(this);
            // Up to four account marks, each overlapping the one before by 4dp.
            for (int i = 0; i < Math.min(count, 4); i++) {
                JSONObject row = rows.optJSONObject(i);
                View logo = Ui.accountMark(this,
                        row == null ? "" : row.optString("logo"), "", 18);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18));
                if (i > 0) lp.leftMargin = -Ui.dp(4);
                dots.addView(logo, lp);
            }
            head.addView(dots);
            // Every name the header stands for.
            StringBuilder names = new StringBuilder();
            // The subtitle lists every row's name, not only the first four.
            for (int i = 0; i < count; i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) names.append(names.length() > 0 ? ", " : "")
                        .append(row.optString("name"));
            }
            head.addView(Ui.bold(this,
                    payload.optString("title"), 14, Ui.FG),
                    Ui.margins(Ui.wrap(), 8, 0, 0, 0));
            head.addView(Ui.subtitle(Ui.text(this,
                    "  \u00b7  " + names, 14, Ui.G700)), Ui.weight());
            head.setBackground(Ui.press(0, 0, 14));
            // A folded header toggles the rows and redraws; an unfolded one opens the right panel.
            if (folded) {
                head.addView(Ui.icon(this,
                        open ? Ui.I_UP_CHEVRON : Ui.I_DOWN, 13, Ui.G700),
                        Ui.margins(Ui.wrap(), 6, 0, 0, 0));
                head.setOnClickListener(v -> {
                    // open is the value when drawn, so a tap flips what is shown.
                    stripOpen = !open;
                    drawBars();
                });
            } else {
                head.setOnClickListener(v -> openRight());
            }
            if (Labels.stopAll(count))
                head.addView(stripChip("Stop all", true,
                        () -> stopAll(count)),
                        Ui.margins(Ui.wrap(), 8, 0, STOP_INSET, 0));
            bar.addView(head, Ui.fill());
        }
        // Rows are drawn only while open; a folded and closed strip shows the header alone.
        if (open) for (int i = 0; i < count; i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) bar.addView(stripRow(row, i), Ui.fill());
        }

        status.addView(bar, Ui.margins(Ui.fill(), 0, 4, 0, 4));
        // A confirmation stays armed only if its row still exists after the rebuild.
        stripAsk(stripRows.containsKey(stripAsk) ? stripAsk : "");
    }

    /** One sub-agent: its mark, name and pulse, a stop button, and the
     *  stop confirmation that replaces them while asked. */
    private View stripRow(JSONObject row, int index) {
        // The row holds two parts: main, with mark, name, pulse and stop button, and confirm.
        // stripAsk shows exactly one of them.
        String id = row.optString("id");
        String name = row.optString("name");
        LinearLayout line = Ui.row(this);
        line.setPadding(Ui.dp(10), 0, 0, 0);
        line.setMinimumHeight(Ui.dp(48));
        line.setBackground(Ui.press(0, 0, 14));
        line.addView(Ui.accountMark(this, row.optString("logo"),
                row.optString("badge"), 22));
        LinearLayout main = Ui.row(this);
        LinearLayout title = Ui.row(this);
        title.addView(Ui.subtitle(Ui.bold(this,
                name, 15, Ui.FG)), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Each row's pulse runs 0.37 of a cycle after the row above. Example: the fourth row,
        // index 3, uses 1.11, which the modulo in onDraw wraps to 0.11.
        title.addView(new Pulse(this, index * 0.37f),
                new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22)));
        FrameLayout centred = new FrameLayout(this);
        centred.addView(title, new FrameLayout.LayoutParams(
                -2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        main.addView(centred, Ui.weight());
        // The stop button only arms the confirmation; nothing is sent yet.
        main.addView(stripStop("Stop " + name, () -> stripAsk(id)),
                new LinearLayout.LayoutParams(Ui.dp(44), Ui.dp(44)));
        line.addView(main, Ui.margins(Ui.weight(), 8, 0, 2, 0));

        // Built here, but stripAsk sets its visibility.
        LinearLayout confirm = Ui.row(this);
        confirm.addView(Ui.subtitle(Ui.text(this,
                "Stop " + name + "?", 14, Ui.G900)), Ui.weight());
        confirm.addView(stripChip("Cancel", false, () -> stripAsk("")),
                Ui.margins(Ui.wrap(), 8, 0, 0, 0));
        confirm.addView(stripChip("Stop", true, () -> {
            stripAsk("");
            // Stops the sub-agent through its own chat id, then reloads this chat's changes.
            Ui.bg(this, () -> hub.call("POST",
                    "/v1/chats/" + id + "/stop", null), r -> load(false));
        }), Ui.margins(Ui.wrap(), 6, 0, STOP_INSET, 0));
        line.addView(confirm, Ui.margins(Ui.weight(), 8, 0, 0, 0));
        stripRows.put(id, new View[]{main, confirm});

        line.setOnTouchListener((v, e) -> {
            // Touching another row disarms the asked one.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN
                    && !stripAsk.isEmpty() && !stripAsk.equals(id))
                stripAsk("");
            // Returns false so that clicks and long presses still fire.
            return false;
        });
        line.setOnClickListener(v -> open(this, hub, id));
        // Long press shows model, task and how long it has been working.
        line.setOnLongClickListener(v -> {
            // Elapsed seconds since since_ms, clamped at 0. Example: 3725s reads "1h 2m" and 75s
            // reads "1m".
            long sec = Math.max(0, (System.currentTimeMillis()
                    - row.optLong("since_ms")) / 1000);
            String how = sec < 60 ? sec + "s"
                    : sec < 3600 ? (sec / 60) + "m"
                    : (sec / 3600) + "h " + (sec % 3600 / 60) + "m";
            String blurb = row.optString("task");
            Ui.dialog(this)
                    .setTitle(name)
                    .setMessage(row.optString("model")
                            + (blurb.isEmpty() ? "" : "\n\n" + blurb)
                            + "\n\nWorking for " + how)
                    .setNegativeButton("Close", null)
                    .setPositiveButton("Open", (d, w) ->
                            open(this, hub, id))
                    .show();
            return true;
        });
        return line;
    }

    private View stripStop(String label, Runnable go) {
        // The 30dp red circle sits centred in a larger pressable frame, sized 44dp by the caller.
        FrameLayout b = new FrameLayout(this);
        b.setBackground(Ui.press(0, 0, 22));
        TextView g = Ui.icon(this, Ui.I_STOP, 14, Ui.ON_STOP);
        g.setBackground(Ui.round(Ui.STOP, 0, 15));
        b.addView(g, new FrameLayout.LayoutParams(Ui.dp(30), Ui.dp(30), Gravity.CENTER));
        b.setContentDescription(label);
        b.setOnClickListener(v -> go.run());
        return b;
    }

    private TextView stripChip(String label, boolean danger, Runnable go) {
        // Single-line text, centred in a 44dp touch height.
        TextView b = Ui.bold(this, label, 13, danger ? Ui.ON_STOP : Ui.FG);
        b.setSingleLine(true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(Ui.dp(44));
        // The inset pulls the background in 8dp at top and bottom, so a 44dp target draws as a
        // 28dp chip.
        b.setBackground(new InsetDrawable(danger
                        ? Ui.press(Ui.STOP, 0, 14)
                        : Ui.press(Ui.CARD, Ui.LINE, 14),
                0, Ui.dp(8), 0, Ui.dp(8)));
        b.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        b.setOnClickListener(v -> go.run());
        return b;
    }

    /** Arms the stop confirmation of one row ("" for none); it disarms
     *  itself after five seconds. */
    private void stripAsk(String id) {
        // The timer restarts only when the armed row changes; arming the same row again keeps the
        // old deadline.
        if (!id.equals(stripAsk)) {
            Ui.main.removeCallbacks(stripAskEnd);
            if (!id.isEmpty())
                Ui.main.postDelayed(stripAskEnd, 5000L);
        }
        stripAsk = id;
        for (Map.Entry<String, View[]> e : stripRows.entrySet()) {
            boolean armed = e.getKey().equals(id);
            // The armed row swaps main for confirm; every other row shows main.
            e.getValue()[0].setVisibility(armed ? View.GONE : View.VISIBLE);
            e.getValue()[1].setVisibility(armed ? View.VISIBLE : View.GONE);
        }
    }

    private void stopAll(int N) {
        // Asks first. The title names the main agent too while it runs. Example: N 3 while running
        // reads "Stop the main agent and 3 running sub-agents?".
        Ui.dialog(this)
                .setTitle((running ? "Stop the main agent and " : "Stop ")
                        + (N == 1 ? "1 running sub-agent" : N + " running sub-agents") + "?")
                .setMessage("Sub-agent queues are cleared; your queued"
                        + " messages wait until you resume. Finished work and"
                        + " transcripts stay.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Stop all", (d, w) ->
                    // hold keeps this chat's queue waiting until resumed.
                    Ui.bg(this, () -> hub.call("POST",
                            "/v1/chats/" + chatId + "/stop_all",
                            new JSONObject().put("hold", true)), r -> load(false)))
                .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Ui.RED);
    }

    private TextView small(String label, Runnable go) {
        // Small pressable text button used for every bar action.
        TextView b = Ui.bold(this, label, 13, Ui.FG);
        b.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        b.setBackground(Ui.press(Ui.CARD, Ui.LINE, 14));
        b.setOnClickListener(v -> go.run());
        return b;
    }

    /**
     * One instance, so that removeCallbacks finds the posted tick.
     */
    private final Runnable ticker = this::tick;

    /** Updates the working bar's elapsed time once a second. */
    private void tick() {
        // Removes any pending tick so only one chain runs, even when drawBars calls tick again.
        Ui.main.removeCallbacks(ticker);
        if (workingText == null || isFinishing()) return;

        // drawBars stored the working object in the tag.
        JSONObject w = (JSONObject) workingText.getTag();
        long sec = Math.max(0, (System.currentTimeMillis() - w.optLong("since_ms")) / 1000);
        // Example: 125 seconds read "2m 5s".
        String when = sec < 60
                ? sec + "s" : (sec / 60) + "m " + (sec % 60) + "s";
        String text = w.optString("text", "Working\u2026");
        workingText.setText(text + " \u00b7 " + when);

        // Schedules itself; the chain ends when workingText is cleared or the screen finishes.
        Ui.main.postDelayed(ticker, 1000L);
    }

    private void continueOn(JSONArray targets) {
        // Each target becomes an option that is picked by its id.
        List<Sheet.Option> rows = new ArrayList<>();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject t = targets.optJSONObject(i);
            if (t == null) continue;
            // "name · detail" splits into title and subtitle.
            String label = t.optString("name", t.optString("id"));
            // " · " is three characters, hence the +3. Example: "Work · Pro" gives the title
            // "Work" and the subtitle "Pro"; at > 0 ignores a separator at the very start.
            int at = label.indexOf(" \u00b7 ");
            rows.add(new Sheet.Option(t.optString("id"),
                    at > 0 ? label.substring(0, at) : label,
                    at > 0 ? label.substring(at + 3) : "", true));
        }
        Sheet.pick(this, "Continue on", "This account is at its usage limit."
                + " The chat moves to the one you pick and goes on there now.",
                rows, null, id -> {
                    JSONObject body = new JSONObject();
                    // The picked account goes to the continue_on call, followed by a delta load.
                    try { body.put("account", id); } catch (Exception ignored) {}
                    Ui.bg(this, () -> hub.call("POST",
                            "/v1/chats/" + chatId + "/continue_on", body), r -> load(false));
                });
    }

    private void useOther() {
        // Goes through folderCall, so a 404 gets the update message.
        Ui.bg(this, () -> folderCall("use_other", null), r -> load(false));
    }

    private void cloneHere(String suggested, String title, String note) {
        // The field starts with the suggested path from the folder bar.
        EditText p = Ui.input(this, "Folder on the PC", false);
        p.setText(suggested);
        FrameLayout box = new FrameLayout(this);
        box.setPadding(Ui.dp(20), Ui.dp(8), Ui.dp(20), 0);
        box.addView(p);
        Ui.dialog(this).setTitle(title)
                .setMessage(note)
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(title.startsWith("Clone") ? "Clone" : "Use it",
                        (d, w) -> {
                    // The dialog closes on any tap. An empty path sends nothing.
                    String path = p.getText().toString().trim();
                    if (path.isEmpty()) return;
                    Ui.bg(this, () -> folderCall("clone", new JSONObject()
                            .put("path", path)), r -> load(false));
                }).show();
    }

    private void runOnOwner() {
        // A non-empty id opens that chat and closes this one; a missing or null id refreshes the
        // state here instead.
        Ui.bg(this, () -> folderCall("run_on", null), r -> {
            String sibling = r.optString("id");
            if (sibling.isEmpty() || r.isNull("id")) { refreshState(); return; }
            open(this, hub, sibling);
            finish();
        });
    }

    /** A folder action; a 404 means the PC's Harbor is too old for it. */
    private JSONObject folderCall(String action, JSONObject body)
            throws Exception {
        // Used by the folder actions, by pin and by use_other. Errors other than 404 pass through
        // unchanged.
        try {
            return hub.call("POST", "/v1/chats/" + chatId + "/" + action, body);
        } catch (Hub.ApiError e) {
            if (e.code == 404)
                throw new Hub.ApiError(404,
                        "Update Harbor on that PC to do this from the phone.");
            throw e;
        }
    }

    private void post(String action) {
        // A bare POST to a chat action, then a delta load to pick up the new status.
        Ui.bg(this, () -> hub.call("POST",
                "/v1/chats/" + chatId + "/" + action, null), r -> load(false));
    }

    /** The viewer, from this hub's state. */
    private String you() {
        // Empty when the state isn't cached.
        JSONObject s = Hub.states.get(hub.id);
        return s != null ? s.optString("you", "") : "";
    }

    private void change(String field, Object value) {
        // A pin goes through its own call, not the PATCH.
        if ("pin".equals(field)) { pin(value instanceof String ? (String) value : null); return; }
        // A one-field PATCH built from the field and value the pickers send.
        JSONObject patch = new JSONObject();
        try { patch.put(field, value); } catch (Exception ignored) {}
        Ui.bg(this, () -> hub.call("PATCH", "/v1/chats/" + chatId, patch), r -> {
            JSONObject c = r.optJSONObject("chat");
            // A non-null moving_to is shown as a toast.
            String moving = c == null || c.isNull("moving_to")
                    ? "" : c.optString("moving_to", "");
            if (!moving.isEmpty()) Ui.toast(this,
                    "Moving to " + moving + "\u2026");
            // The returned record replaces the cached one, so other readers of Hub.states see it,
            // and then redraws this screen. Without a record, the state is fetched.
            if (c != null) {
                JSONObject local = Hub.states.get(hub.id);
                if (local != null) replaceChat(local, c);
                showChat(c);
            } else refreshState();
        });
    }

    /** Pins the chat to an account, or unpins it with null. */
    private void pin(String account) {
        // The body carries the account, or an explicit JSON null when unpinning.
        JSONObject body = new JSONObject();
        try {
            body.put("account", account == null ? JSONObject.NULL : account);
        } catch (Exception ignored) {}
        Ui.bg(this, () -> folderCall("pin", body), r -> {
            // A non-empty "text" in the reply is shown as a toast.
            String failed = r.optString("text", "");
            if (!failed.isEmpty()) Ui.toast(this, failed);
            JSONObject c = r.optJSONObject("chat");
            if (c != null) {
                JSONObject local = Hub.states.get(hub.id);
                if (local != null) replaceChat(local, c);
                showChat(c);
            } else refreshState();
            // Reloads the items as well, since the limit and pin bars come with them.
            load(false);
        });
    }

    private void pickAccount() {
        // Nothing happens before run exists. When the account is locked, run's reason is shown
        // instead.
        if (run == null) return;
        if (!run.can("account")) {
            Ui.toast(this, "The account can't change now: " + run.why("account"));
            return;
        }
        run.pickAccount(this, this::change);
    }

    /** Runs a slash command: pickers and "new" locally, the rest on the hub. */
    private void harbor(String code) {
        // Model and effort open local pickers. New starts a new chat in this chat's project when
        // it has one.
        if ("model".equals(code)) { if (run != null) run.pickModel(this, this::change); return; }
        if ("effort".equals(code)) { if (run != null) run.pickEffort(this, this::change); return; }
        if ("new".equals(code)) {
            Intent i = new Intent(this, NewChat.class).putExtra("hub", hub.id);
            if (run != null && !run.project.isEmpty()) i.putExtra("project", run.project);
            startActivity(i);
            return;
        }
        // These three run on the hub, then act on the result locally.
        if ("fork".equals(code) || "settle".equals(code)
                || "clear-queue".equals(code)) {
            Ui.bg(this, () -> slash.call("POST",
                    "/v1/chats/" + chatId + "/slash",
                    new JSONObject().put("command", code)), r -> {
                if ("fork".equals(code)) {
                    String forked = r.optString("id");
                    // When the slash call went elsewhere, or no id came back, the fork is left for
                    // the list.
                    if (slash.elsewhere() || forked.isEmpty()) {
                        refreshState();
                        Ui.toast(this,
                                "Forked: the new chat is in the list");
                    } else open(this, hub, forked);
                } else if ("settle".equals(code)) {
                    Ui.toast(this, "Settled");
                    // After a settle, Chats decides where to land.
                    Chats.landAfterSettle(this, hub, chatId, this::refreshState);
                } else {
                    // The reply reports how many waiting messages were dropped.
                    int cleared = r.optInt("dropped");
                    Ui.toast(this, cleared == 1 ? "Dropped 1 waiting message"
                            : "Dropped " + cleared + " waiting messages");
                    refreshState();
                }
            });
            return;
        }
        // Any other code may change the chat record. When the hub returns one and the call stayed
        // on this hub, it replaces the cached record; otherwise the state is fetched.
        Ui.bg(this, () -> slash.call("POST",
                "/v1/chats/" + chatId + "/slash",
                new JSONObject().put("command", code)), r -> {
            String readOnly = "Read only: this chat reads and plans, and changes nothing";
            JSONObject c = r.optJSONObject("chat");
            if (c != null && !slash.elsewhere()) {
                JSONObject state = Hub.states.get(hub.id);
                if (state != null) replaceChat(state, c);
                showChat(c);
                Ui.toast(this, "plan".equals(code)
                        ? readOnly : "Permission: " + run.accessLabel());
                return;
            }
            refreshState();
            Ui.toast(this, "plan".equals(code) ? readOnly : "Back from read only");
        });
    }

    /** Back closes an open overlay before leaving. */
    @Override public void onBackPressed() {
        // With a drawer or panel open, back goes to the base class; otherwise an open overlay
        // closes first.
        if (!drawerOpen() && !rightOpen()
                && slash != null && (slash.back() || tags.back())) return;
        super.onBackPressed();
    }

    /** Replaces the chat's record in a hub state. */
    private static void replaceChat(JSONObject state, JSONObject record) {
        // Matches by id and swaps the record in place. A record that isn't found is not added.
        JSONArray chats = state.optJSONArray("chats");
        if (chats == null) return;
        for (int i = 0; i < chats.length(); i++) {
            JSONObject have = chats.optJSONObject(i);
            if (have != null && have.optString("id")
                    .equals(record.optString("id"))) {
                try { chats.put(i, record); } catch (Exception ignored) {}
                return;
            }
        }
    }

    /**
     * View tags: the user pill that reshape looks up, and the captcha row that apply scrolls to.
     */
    private static final String BUBBLE = "bubble", CAPTCHA = "captcha";

    private JSONObject draftJson() {
        // Text, attachment ids and mentions, as sent with typing pings.
        JSONObject d = new JSONObject();
        try {
            d.put("text", composer.getText().toString())
                    .put("files", attach.ids())
                    .put("mentions", mentions);
        } catch (Exception ignored) {}
        return d;
    }

    private boolean emptyDraft() {
        // Empty only when there is no text, no attachment and no mention.
        return composer.getText().toString().trim().isEmpty()
                && !attach.any() && mentions.length() == 0;
    }

    private void typed() {
        Swap.input();
        if (comp != null) comp.again();
        // Ignored while the code itself writes the composer, before setup, and during a queue
        // edit, whose text is not a draft.
        if (applying || composer == null || editId != 0) return;
        editedAt = System.currentTimeMillis();
        // Any typing makes the composer text this device's own again.
        ownDraft = true;

        Ui.main.removeCallbacks(draftPing);
        // An emptied draft ends typing at once and sends the empty draft.
        if (emptyDraft()) { typing(false, true); return; }

        // At most one draft ping per 400ms.
        long wait = typedAt + 400 - System.currentTimeMillis();
        // Example: last ping at 1000ms and now 1250ms gives a wait of 150ms; at 1500ms or later it
        // pings now.
        if (wait <= 0) pingDraft();
        else Ui.main.postDelayed(draftPing, wait);
    }

    private void pingDraft() {
        // Skipped after a deletion or when the draft emptied in the meantime.
        if (composer == null || gone || emptyDraft()) return;
        String body = draftJson().toString();
        long now = System.currentTimeMillis();
        // The same body within 3s is skipped; after 3s it is sent again even if unchanged.
        if (body.equals(sentDraft) && now - typedAt < 3000) return;
        typedAt = now; sentDraft = body;
        typing(true, true);
    }

    /** Tells the hub whether this phone is typing, with the draft when asked. */
    private void typing(boolean on, boolean draft) {
        // Stopping cancels any pending ping.
        if (!on) Ui.main.removeCallbacks(draftPing);
        // Stopping when nothing is outstanding and no draft is asked for sends nothing.
        if (!on && typedAt == 0 && !draft) return;
        if (!on) { typedAt = 0; sentDraft = null; }
        // Captured on the main thread for the background task.
        Hub h = hub; String id = chatId;
        JSONObject d = draft ? draftJson() : null;
        Ui.pool.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("typing", on).put("kind", "phone");
                // The draft rides the typing ping, with the last 500 characters as text.
                if (d != null) { body.put("draft", d);
                    String t = d.optString("text");
                    // Example: a 700-character draft sends characters 200 to 699 as text.
                    body.put("text", t.substring(Math.max(0, t.length() - 500))); }
                h.call("POST", "/v1/chats/" + id + "/typing", body);
            } catch (Exception ignored) {}
        });
    }

    /** Applies a draft written on another device. */
    private void applyDraft(JSONObject d) {
        // Each remote draft carries a rev and a "by" author.
        if (d == null || composer == null) return;
        long stamp = d.optLong("rev");
        // Drafts at or below the last applied rev are ignored.
        if (stamp <= appliedRev) return;

        String their = d.optString("by");
        // A draft by this viewer is only marked as applied; its text is not written back.
        if (!their.isEmpty() && their.equals(you())) {
            appliedRev = stamp;
            // Our own draft: a restored screen takes back its files and mentions.
            if (liveDraft) {
                liveDraft = false;
                if (d.has("files"))
                    attach.setRemote(d.optJSONArray("files"), chatId);
                JSONArray held = d.optJSONArray("mentions");
                if (held != null && held.length() > 0) {
                    mentions = held;
                    drawMentions();
                    tags.rehighlight();
                }
            }
            return;
        }
        // Any other author's draft ends the restore window for our own.
        liveDraft = false;

        // Waits for a second after the last keystroke, and at least a
        // second while editing a queued message.
        long quiet = editId == 0 ? 0 : 1000; long hold = editedAt + 1000 - System.currentTimeMillis();
        // Example: a keystroke 300ms ago gives hold 700, so the draft is retried in 700ms. While a
        // queued message is being edited, quiet is 1000, so the draft is retried each second until
        // the edit ends.
        if (Math.max(quiet, hold) > 0) {
            pendingDraft = d;
            Ui.main.removeCallbacks(retryDraft);
            Ui.main.postDelayed(retryDraft, Math.max(quiet, hold));
            return;
        }

        appliedRev = stamp;
        // The composer now holds another device's text, which onPause will not store.
        ownDraft = false;
        // Keeps typed() from pinging this text back as our own.
        applying = true;
        try {
            String text = d.optString("text");
            if (!text.equals(composer.getText().toString())) {
                // A caret at the end stays at the end.
                int caret = composer.getSelectionEnd();
                // A selection end of -1, meaning none, counts as the end.
                boolean atEnd = caret < 0 || caret >= composer.length();
                composer.setText(text);
                composer.setSelection(atEnd ? text.length()
                        : Math.min(caret, text.length()));
            }

            if (d.has("files"))
                attach.setRemote(d.optJSONArray("files"), chatId);

            JSONArray held = d.optJSONArray("mentions");
            // Mentions are replaced as a whole; a missing list clears them.
            mentions = held == null ? new JSONArray() : held;
            drawMentions();
            tags.rehighlight();
        } finally {
            applying = false;
        }
    }

    /** Adds a chat reference, once per chat. */
    private void mentionChat(JSONObject match) {
        // A chat is referenced at most once; a second pick of the same chat does nothing.
        String chat = match.optString("chat");
        if (chat.isEmpty()) return;
        for (int i = 0; i < mentions.length(); i++) {
            JSONObject have = mentions.optJSONObject(i);
            if (have != null && "chat".equals(have.optString("kind"))
                    && chat.equals(have.optString("chat"))) return;
        }
        try {
            // label wins over title.
            String title = match.optString("label",
                    match.optString("title")).trim();
            mentions.put(new JSONObject().put("kind", "chat")
                    .put("chat", chat).put("title", title)
                    .put("from", match.optString("line")));
        } catch (Exception ignored) {}
        drawMentions();
        // typed() sends the new mention list with the draft.
        typed();
    }

    /** Titles of the chats referenced right now. */
    private List<String> chatTitles() {
        // Only chat references; item mentions are left out.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mentions.length(); i++) {
            JSONObject chip = mentions.optJSONObject(i);
            if (chip != null && "chat".equals(chip.optString("kind")))
                titles.add(chip.optString("title"));
        }
        return titles;
    }

    /** The mentions to send: a chat reference whose title left the text is dropped. */
    private JSONArray kept(String text) {
        // Example: a chat chip titled "Plan" is dropped when the text no longer contains "Plan".
        // Item mentions, and chat chips with a blank title, always stay.
        JSONArray kept = new JSONArray();
        for (int i = 0; i < mentions.length(); i++) {
            JSONObject mention = mentions.optJSONObject(i);
            if (mention == null) continue;
            String title = mention.optString("title");
            if ("chat".equals(mention.optString("kind"))
                    && !title.trim().isEmpty() && !text.contains(title))
                continue;
            kept.put(mention);
        }
        return kept;
    }

    private void openMentioned(JSONObject chat) {
        // An empty id opens nothing.
        String id = chat.optString("chat");
        if (!id.isEmpty()) open(this, hub, id);
    }

    /** The item mentions under the composer; tapping one removes it. */
    private void drawMentions() {
        // Rebuilt from scratch on every call.
        comp.mentions.removeAllViews();
        int shown = 0;
        for (int i = 0; i < mentions.length(); i++) {
            JSONObject m = mentions.optJSONObject(i);
            if (m == null) continue;
            // Chat references are not drawn as chips here.
            if ("chat".equals(m.optString("kind"))) continue;
            shown++;
            String body = m.optString("text").replaceAll("\\s+", " ").trim();
            // Whitespace is collapsed, and the text is cut at 80 characters with an ellipsis.
            if (body.length() > 80) body = body.substring(0, 80) + "\u2026";
            String who = m.optString("from");
            if (m.optBoolean("excerpt")) body = "\"" + body + "\"";
            String label = "\u275d " + who + ": " + body + "  \u2715";
            TextView chip = Ui.text(this, label, 13, Ui.FG);
            chip.setSingleLine(true);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            chip.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(6));
            chip.setBackground(Ui.round(Ui.G100, 0, 14));
            // The index in mentions, not among the chips, since chat entries are skipped.
            final int at = i;
            chip.setOnClickListener(v -> {
                mentions.remove(at);
                drawMentions();
                typed();
            });
            comp.mentions.addView(chip,
                    Ui.margins(Ui.fill(), 8, 6, 8, 0));
        }
        // The area hides when no chip was drawn.
        comp.mentions.setVisibility(shown == 0 ? View.GONE : View.VISIBLE);
        comp.again();
    }

    /** A small right-aligned line led by an icon glyph. */
    private TextView caption(String glyph, String label) {
        // Only the glyph gets the icon font; the label keeps the normal face.
        TextView line = Ui.text(this, "", 12, Ui.G700);
        SpannableStringBuilder s = new SpannableStringBuilder(glyph + "  " + label);
        s.setSpan(new Ui.Font(Ui.icons, 0), 0, glyph.length(), 0);
        line.setText(s);
        line.setGravity(Gravity.END);
        return line;
    }

    /** The queued messages, each editable, movable and sendable. */
    private void drawQueue(List<JSONObject> items, boolean held, boolean live) {
        // The edit ends once its item is no longer waiting in the queue.
        if (editId != 0 && items.stream().noneMatch(
                q -> q.optLong("id") == editId && !q.optBoolean("sending")))
            endEdit(false);
        // With nothing queued there is no caption, gate or list.
        if (items.isEmpty()) return;
        int n = items.size();
        status.addView(caption(Ui.I_LIST_ORDERED, "Up next \u00b7 " + n + " queued"
                + (held ? " \u00b7 paused" : "")),
                Ui.margins(Ui.fill(), 36, 6, 0, 2));
        if (held) {
            LinearLayout gate = Ui.row(this);
            gate.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            gate.addView(Ui.text(this, "Queue paused", 13, Ui.G700),
                    Ui.margins(Ui.wrap(), 0, 0, 8, 0));
            gate.addView(small("Resume queue", this::resume));
            status.addView(gate, Ui.margins(Ui.fill(), 36, 2, 0, 4));
        }

        int waitingCount = 0;
        // waitingCount counts the items not in transit. Positions are shown only when more than one
        // waits.
        for (JSONObject q : items) if (!q.optBoolean("sending")) waitingCount++;
        // More than three fold to the first two until unfolded.
        boolean fold = n > 3 && !queueUnfolded;
        // Example: five queued and not unfolded show two items and a "Show all 5 queued" link.
        int shown = fold ? 2 : n, ordinal = 0;
        for (int i = 0; i < shown; i++) {
            JSONObject q = items.get(i);
            boolean transit = q.optBoolean("sending");
            long id = q.optLong("id");
            // The position counts only waiting items: a sending item gets -1 and doesn't advance
            // the count.
            int queuedIndex = transit ? -1 : ordinal;
            if (!transit) ordinal++;
            // Being edited here, or on another device.
            boolean ours = id != 0 && id == editId;
            // Another device's edit counts only when it isn't ours.
            boolean theirs = !ours && q.optBoolean("editing");

            LinearLayout col = Ui.col(this);
            col.setGravity(Gravity.END);
            String body = q.optString("text");
            JSONArray files = q.optJSONArray("files");
            // A message with files but no text is labelled by its file count.
            if (body.isEmpty() && files != null)
                body = files.length() + " attachment(s)";
            TextView bubble = Ui.text(this, body, 15,
                    ours ? Ui.FG : Ui.G700);
            bubble.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
            bubble.setMaxWidth(maxBubble());

            if (transit) {
                col.addView(Ui.text(this, "Sending", 12, Ui.G700));
                bubble.setBackground(Ui.round(Ui.G100, Ui.LINE, 18));
            } else {
                // Waiting messages have a dashed outline, darker while edited.
                GradientDrawable solid = new GradientDrawable();
                solid.setCornerRadius(Ui.dp(18));
                solid.setColor(0);
                // A 1dp stroke dashed 4dp on and 3dp off.
                solid.setStroke(Ui.dp(1),
                        ours || theirs ? Ui.INK : Ui.G400,
                        Ui.dp(4), Ui.dp(3));
                bubble.setBackground(solid);
            }
            col.addView(bubble, Ui.wrap());
            if (files != null) for (int j = 0; j < files.length(); j++)
                col.addView(Ui.text(this, "\uD83D\uDCCE " + files.optString(j),
                        12, Ui.G700));

            // Sending items and items without an id take no taps.
            if (!transit && id != 0) {
                bubble.setOnClickListener(v -> startEdit(q));
                bubble.setOnLongClickListener(v -> {
                    // Move and steer rights are worked out over the full list, not only the items
                    // shown.
                    queueMenu(q, queuedIndex, waiting(items), live && !held);
                    return true;
                });
                LinearLayout foot = Ui.row(this);
                foot.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                String errorLine = q.optString("note");
                if (!errorLine.isEmpty())
                    foot.addView(Ui.text(this, errorLine, 12, Ui.RED),
                            Ui.margins(Ui.wrap(), 0, 0, 8, 0));
                if (ours) {
                    foot.addView(Ui.text(this, "Editing in the composer", 12,
                            Ui.G700), Ui.margins(Ui.wrap(), 0, 0, 8, 0));
                    foot.addView(small("Cancel", () -> endEdit(false)));
                } else if (theirs) {
                    foot.addView(Ui.text(this, "Being edited on another device",
                            12, Ui.G700));
                } else {
                    // The position in the queue, when there is more than one.
                    if (waitingCount > 1)
                        foot.addView(Ui.text(this, String.valueOf(queuedIndex + 1),
                                12, Ui.G700),
                                Ui.margins(Ui.wrap(), 0, 0, 10, 0));
                    // Steering is allowed when the agent is idle, where it sends at once, or when
                    // it is live and the queue isn't held. Otherwise the button stays, faded, and
                    // explains itself.
                    boolean steerable = !running || (live && !held);
                    TextView steer = small(running ? "Steer" : "Send now",
                            () -> queueCall("POST", id + "/steer", null));
                    if (!steerable) {
                        steer.setAlpha(0.4f);
                        steer.setOnClickListener(v -> Ui.toast(this,
                                "The agent can't be steered now: it waits"
                                        + " for the turn to end"));
                    }
                    foot.addView(steer);
                }
                col.addView(foot, Ui.margins(Ui.wrap(), 0, 4, 0, 0));
            }
            status.addView(col, Ui.margins(Ui.fill(), 36, 4, 0, 4));
        }
        if (fold) {
            TextView more = Ui.text(this, "Show all " + n + " queued", 13, Ui.G700);
            more.setGravity(Gravity.END);
            more.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
            more.setOnClickListener(v -> {
                // The queue stays unfolded for the rest of this screen.
                queueUnfolded = true;
                drawBars();
            });
            status.addView(more, Ui.margins(Ui.fill(), 36, 0, 0, 4));
        }
    }

    /**
     * Set by the "Show all" link and never cleared.
     */
    private boolean queueUnfolded;

    private static int waiting(List<JSONObject> items) {
        // Same count as waitingCount in drawQueue: entries that are not being sent.
        int count = 0;
        for (JSONObject q : items) if (!q.optBoolean("sending")) count++;
        return count;
    }

    private void queueMenu(JSONObject q, int index, int queued, boolean may) {
        // names and does are parallel lists, and the chosen index runs the matching action. Move
        // up needs index > 0; move down needs a waiting item after this one. A sending item has
        // index -1 and gets neither.
        long id = q.optLong("id");
        List<String> names = new ArrayList<>();
        List<Runnable> does = new ArrayList<>();
        // Steering shows when idle or when the caller allowed it.
        if (!running || may) {
            names.add(running ? "Steer now" : "Send now");
            does.add(() -> queueCall("POST", id + "/steer", null));
        }
        names.add("Edit"); does.add(() -> startEdit(q));
        if (index > 0) { names.add("Move up");
            does.add(() -> queueMove(id, index - 1)); }
        if (index >= 0 && index + 1 < queued) { names.add("Move down");
            does.add(() -> queueMove(id, index + 1)); }
        names.add("Remove"); does.add(() -> queueCall("DELETE", String.valueOf(id), null));
        Ui.dialog(this)
                .setItems(names.toArray(new String[0]),
                        (d, w) -> does.get(w).run()).show();
    }

    private void queueMove(long id, int to) {
        // Asks the hub to move the item to the given position among the waiting ones.
        try { queueCall("POST", id + "/move", new JSONObject().put("to", to)); }
        catch (Exception ignored) {}
    }

    private void queueCall(String method, String path, JSONObject body) {
        // Every queue action reloads the changes afterwards.
        Ui.bg(this, () -> hub.call(method,
                "/v1/chats/" + chatId + "/queue/" + path, body), r -> load(false));
    }

    /** Moves a queued message into the composer for editing, keeping the
     *  draft aside. */
    private void startEdit(JSONObject q) {
        // Only one edit at a time; an edit in progress ends without committing.
        if (editId != 0) endEdit(false);
        long id = q.optLong("id");
        if (id == 0) return;

        editId = id;
        editOriginal = q.optString("text");
        editAside = composer.getText().toString();
        // applying keeps typed() from pinging the queued text as a draft.
        applying = true;
        composer.setText(editOriginal);
        composer.setSelection(composer.length());
        applying = false;
        comp.editing(true);
        composer.requestFocus();
        // The hub marks the item as being edited; drawQueue on other devices shows it as "theirs".
        try { queueCall("PATCH", String.valueOf(id),
                new JSONObject().put("editing", true)); } catch (Exception ignored) {}
    }

    /** Ends the edit. Committing writes the text back to the queued item.
     *  When the item already left the queue, changed text stays in the
     *  composer above the set-aside draft. */
    private void endEdit(boolean commit) {
        // Does nothing when no edit is open.
        long id = editId;
        if (id == 0) return;
        String text = composer.getText().toString().trim();
        boolean changed = !text.equals(editOriginal.trim());
        editId = 0;
        comp.editing(false);
        applying = true;
        // keep holds when this is not a commit and either no status has loaded or the item no
        // longer waits. Then the hub is not told, and changed text stays in the composer above the
        // set-aside draft. Example: edited text "b" with "a" set aside gives "b\na".
        boolean keep = !(commit || bars == null || hasQueued(id));
        // Every other case brings back only the set-aside draft.
        composer.setText(keep && changed && !text.isEmpty()
                ? text + (editAside.trim().isEmpty() ? "" : "\n" + editAside)
                : editAside);
        composer.setSelection(composer.length());
        applying = false;

        // An item that left the queue needs no call.
        if (keep) return;

        try {
            JSONObject body = new JSONObject().put("editing", false);
            // Only a commit sends the new text; a cancel just clears the editing mark.
            if (commit) body.put("text", text);
            queueCall("PATCH", String.valueOf(id), body);
        } catch (Exception ignored) {}
    }

    private boolean hasQueued(long id) {
        // True only while the item waits and is not being sent.
        JSONArray queue = bars == null ? null : bars.optJSONArray("queue");
        if (queue != null) for (int i = 0; i < queue.length(); i++) {
            JSONObject q = queue.optJSONObject(i);
            if (q != null && q.optLong("id") == id && !q.optBoolean("sending"))
                return true;
        }
        return false;
    }

    /** Steer now or queue, for a message sent while the agent runs. */
    private void sendMenu() {
        // The picked id, "steer" or "queue", becomes the send mode; "steer" is preselected.
        List<Sheet.Option> rows = new ArrayList<>();
        rows.add(new Sheet.Option("steer", "Steer now",
                "Interrupt what the agent is doing", true));
        rows.add(new Sheet.Option("queue", "Queue",
                "Run after the current turn", true));
        Sheet.pick(this, "Choose how to send this message", null, rows,
                "steer", this::send);
    }

    /** Resumes the session with an empty send. */
    private void resume() {
        // An empty send waits for uploads like a normal one.
        if (attach.busy()) { Ui.toast(this, "Still uploading\u2026"); return; }
        typing(false, false);
        // A fresh client_id per call. This send goes directly through hub.send, not through the
        // held-message lane.
        String cid = UUID.randomUUID().toString();
        Ui.bg(this, () -> hub.send(chatId, new JSONObject()
                .put("text", "").put("resume", true)
                .put("client_id", cid)), r -> {
            toEnd();
            load(false);
        });
    }

    private void openLink(JSONObject target) {
        // A JSON null chat counts as missing; a link to this same chat does nothing.
        String next = target.isNull("chat") ? "" : target.optString("chat", "");
        if (next.isEmpty()) Ui.toast(this,
                target.optString("missing", "Chat not found"));
        else if (!next.equals(chatId)) open(this, hub, next);
    }

    private void fork(int seq) {
        // Forks at the given seq and opens the new chat. An empty id does nothing.
        Ui.bg(this, () -> hub.call("POST", "/v1/chats/" + chatId + "/fork",
                new JSONObject().put("seq", seq)), r -> {
            String forkedId = r.optString("id");
            if (forkedId.isEmpty()) return;
            Ui.toast(this, "Forked");
            open(this, hub, forkedId);
        });
    }

    /** Drafts are keyed by hub and chat. Keys without a hub are moved
     *  under the only hub when there is just one, and dropped otherwise. */
    static SharedPreferences drafts(Context c) {
        // Checks every key on each call; only keys without a slash, which predate hub/chat keys,
        // are changed.
        SharedPreferences p = c.getSharedPreferences("drafts", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = null;
        List<Hub> hubs = null;
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (e.getKey().contains("/")) continue;
            // The hubs are listed and the editor opened only once an old key is found.
            if (hubs == null) {
                hubs = Hub.all(c);
                edit = p.edit();
            }
            // Example: key "c1" with a single hub h becomes "h/c1"; with two hubs it is just
            // removed.
            if (hubs.size() == 1 && e.getValue() instanceof String)
                edit.putString(draftKey(hubs.get(0), e.getKey()),
                        (String) e.getValue());
            edit.remove(e.getKey());
        }
        if (edit != null) edit.apply();
        return p;
    }

    static String draftKey(Hub hub, String chatId) {
        // Example: hub "h" and chat "c" give "h/c".
        return hub.id + "/" + chatId;
    }

    /** Drops the stored drafts of one chat, or of a whole hub when chatId is null. */
    static void forget(Context c, String hubId, String chatId) {
        // Example: hub h with a null chat removes every key that starts with "h/".
        SharedPreferences p = c.getSharedPreferences("drafts", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        for (String key : p.getAll().keySet())
            if (chatId == null ? key.startsWith(hubId + "/")
                    : key.equals(hubId + "/" + chatId))
                e.remove(key);
        e.apply();
    }

    static void open(Context c, Hub hub, String id) {
        // Opens this screen for the chat, passing the hub and chat ids as extras.
        c.startActivity(new Intent(c, Chat.class)
                .putExtra("hub", hub.id)
                .putExtra("chat", id));
    }

    /** Stops the turn; queued messages the hub hands back return to the composer. */
    private void stop() {
        // hold keeps the queue waiting after the stop.
        Ui.bg(this, () -> hub.call("POST",
                "/v1/chats/" + chatId + "/stop",
                new JSONObject().put("hold", true)), r -> {
                    // Messages the hub handed back are joined, one blank line apart, ahead of the
                    // current draft.
                    JSONArray returned = r.optJSONArray("returned");
                    if (returned != null && returned.length() > 0) {
                        StringBuilder text = new StringBuilder();
                        for (int i = 0; i < returned.length(); i++) {
                            JSONObject one = returned.optJSONObject(i);
                            if (one == null) continue;
                            String body = TagList.shifted(
                                    one.optString("text").trim(),
                                    attach.images());
                            if (!body.isEmpty())
                                text.append(text.length() > 0 ? "\n\n" : "")
                                        .append(body);
                            JSONArray fs = one.optJSONArray("files");
                            // Each returned file id is added back to the attachments.
                            if (fs != null) for (int j = 0; j < fs.length(); j++)
                                attach.addUploaded(fs.optString(j));
                        }
                        // The current draft follows the returned messages.
                        String old = composer.getText().toString().trim();
                        if (!old.isEmpty())
                            text.append(text.length() > 0 ? "\n\n" : "").append(old);
                        // Replaces the composer with the returned text plus the old draft, with
                        // the caret at the end.
                        composer.setText(text);
                        composer.setSelection(composer.length());
                        Ui.toast(this, returned.length() == 1
                                ? "The waiting message is back in the composer"
                                : returned.length() + " waiting messages are back in the composer");
                    }
                    load(false);
                });
    }

    private void send() {
        // While a queued message is being edited, Send commits that edit instead of sending.
        if (editId != 0) { endEdit(true); return; }
        send(comp.sendMode());
    }

    /** Sends the composer's message. It shows at once as a held message and
     *  is delivered on the chat's lane. */
    private void send(String mode) {
        // Nothing is sent when there is no text, file or mention.
        String text = composer.getText().toString().trim();
        if (text.isEmpty() && !attach.any() && mentions.length() == 0) return;

        // Both checks leave the draft untouched.
        if (comp.syncing()) {
            Ui.toast(this, "Syncing\u2026 try again in a moment");
            return;
        }
        if (attach.busy()) {
            Ui.toast(this, "Still uploading\u2026");
            return;
        }
        // Clears the typing ping before the send.
        typing(false, false);

        JSONArray files = attach.ids();
        // Chat chips whose titles were deleted from the text are left out.
        JSONArray mentioned = kept(text);
        // client_id is both the hub's de-dupe key and the held message's identity.
        String clientId = UUID.randomUUID().toString();
        JSONObject body;
        try {
            body = new JSONObject()
                    .put("text", text).put("files", files)
                    .put("mentions", mentioned)
                    .put("mode", mode)
                    .put("client_id", clientId);
        } catch (JSONException e) {
            return;
        }

        long now = System.currentTimeMillis();
        // A message with only files is held with empty text, so echoView shows a file count. Its
        // seq is a guess at the next one: last loaded seq + 1, or 0 for an empty chat.
        Echo.Msg msg = echo.add(clientId, text.isEmpty() && files.length() > 0
                ? "" : text, body.toString(),
                now, items.isEmpty() ? 0 : items.lastKey() + 1);
        // Written to storage before delivery starts.
        saveEcho(echoKey, echo);

        // applying keeps the cleared composer from pinging an empty draft.
        applying = true;
        composer.setText("");
        attach.clear();
        mentions = new JSONArray();
        drawMentions();
        applying = false;
        // The stored draft goes too, so onPause has nothing to restore.
        drafts(this).edit().remove(draftKey(hub, chatId)).apply();
        drawBars();
        toEnd();

        // Delivery runs on the chat's lane, after any earlier sends for the same key.
        deliver(hub, chatId, echoKey, msg);
        // Redrawn a little after SLOW so that "Sending…" appears under a message still held.
        Ui.main.postDelayed(() -> {
            if (!isFinishing()) drawBars();
        }, 1600);
    }

    // -- held messages ----------------------------------------------------

    /** The held messages of a chat, restored from storage once per process;
     *  the ones still owed are delivered again. */
    private static Echo echoOf(Hub hub, String chatId, String key) {
        // Once created, a key's record lives for the process, and later screens reuse it.
        Echo have = echoes.get(key);
        if (have != null) return have;
        Echo e = new Echo();
        echoes.put(key, e);
        List<Echo.Msg> back = new ArrayList<>();
        try {
            // Missing storage reads as an empty list.
            JSONArray held = new JSONArray(echoPrefs().getString(key, "[]"));
            for (int i = 0; i < held.length(); i++) {
                JSONObject j = held.optJSONObject(i);
                if (j == null) continue;
                Echo.Msg m = new Echo.Msg(j.optString("cid"), j.optString("text"),
                        j.optString("body"), j.optLong("at"), j.optInt("seq"),
                        j.optInt("state"));
                m.why = j.optString("why");
                // Entries without an id or a body are dropped.
                if (!m.cid.isEmpty() && !m.body.isEmpty()) back.add(m);
            }
        } catch (JSONException ignored) {}

        // restore returns the messages still owed, and they are delivered again on the lane.
        for (Echo.Msg m : e.restore(back, System.currentTimeMillis()))
            deliver(hub, chatId, key, m);
        saveEcho(key, e);
        return e;
    }

    private static SharedPreferences echoPrefs() {
        // Uses the app context, so static code can reach storage without a screen.
        return Ui.app.getSharedPreferences("echoes", Context.MODE_PRIVATE);
    }

    private static void saveEcho(String key, Echo e) {
        // Only the messages still shown are written; none left removes the key.
        JSONArray arr = new JSONArray();
        for (Echo.Msg m : e.shown()) try {
            arr.put(new JSONObject().put("cid", m.cid).put("text", m.text)
                    .put("body", m.body).put("at", m.at).put("seq", m.seq)
                    .put("state", m.state).put("why", m.why));
        } catch (JSONException ignored) {}
        if (arr.length() == 0) echoPrefs().edit().remove(key).apply();
        else echoPrefs().edit().putString(key, arr.toString()).apply();
    }

    private static void deliver(Hub hub, String chatId, String key, Echo.Msg msg) {
        // One serial lane per chat keeps messages in the order they were sent.
        String lane = key;
        // Each key gets its own executor, so sends to different chats don't wait on each other.
        ExecutorService exec;
        // Several screens and restores can call deliver, so lookup and creation happen under the
        // map's lock.
        synchronized (lanes) {
            exec = lanes.get(lane);
            if (exec == null) {
                // One thread with an unbounded queue runs tasks one at a time in submit order.
                // With core timeout on, the idle thread ends after 30s and a new one starts on the
                // next task.
                ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>());
                pool.allowCoreThreadTimeOut(true);
                exec = pool;
                lanes.put(lane, exec);
            }
        }
        exec.execute(() -> {
            String why;
            // The stored body is sent as it is, so a retry reuses its client_id.
            try { hub.send(chatId, new JSONObject(msg.body)); why = null; }
            catch (Exception e) { why = Hub.why(e); }
            final String err = why;
            Ui.main.post(() -> {
                // The current record and screen for the key, not the ones
                // the delivery started with.
                Echo live = echoes.get(key);
                // A record that is gone from the map takes no update.
                if (live == null) return;
                // When sent or failed returns false, nothing is saved or redrawn.
                if (err == null ? !live.sent(msg.cid, System.currentTimeMillis())
                        : !live.failed(msg.cid, err)) return;
                saveEcho(key, live);
                Chat on = showing.get(key);
                // Only a screen that is still open redraws.
                if (on != null && !on.isFinishing()) on.echoed(err == null);
            });
        });
    }

    /** After a delivery: redraws, and on success reloads a few times until
     *  the message shows up among the items. */
    private void echoed(boolean ok) {
        // Redraws in both cases. Only a success goes on to reload.
        drawBars();
        if (!ok) return;
        load(false);
        // Two more delta loads, at 1.5s and 4s, while a message still waits.
        for (long after : new long[]{1500, 4000}) Ui.main.postDelayed(() -> {
            if (!isFinishing() && echo.waiting()) load(false);
        }, after);
        // A last settle at 10.2s, with whatever items arrived by then.
        Ui.main.postDelayed(() -> {
            if (!isFinishing() && echo.settle(seen(), System.currentTimeMillis())) {
                saveEcho(echoKey, echo);
                drawBars();
            }
        }, 10200);
    }

    /** The user messages in the loaded items and the queue, for matching
     *  held messages. */
    private List<Echo.Seen> seen() {
        // Items give their seq; queue entries carry -1.
        List<Echo.Seen> out = new ArrayList<>();
        for (Map.Entry<Integer, JSONObject> e : items.entrySet()) {
            JSONObject it = e.getValue();
            if ("user".equals(it.optString("kind")))
                out.add(new Echo.Seen(e.getKey(), it.optString("text")));
        }
        JSONArray queue = bars == null ? null : bars.optJSONArray("queue");
        if (queue != null) for (int i = 0; i < queue.length(); i++) {
            JSONObject q = queue.optJSONObject(i);
            if (q != null) out.add(new Echo.Seen(-1, q.optString("text")));
        }
        return out;
    }

    private View echoView(Echo.Msg m) {
        // Right-aligned like a user bubble, and capped at maxBubble.
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.END);
        TextView bubble = Ui.text(this,
                m.text.isEmpty() ? "\uD83D\uDCCE " + filesOf(m) : m.text, 16, Ui.FG);
        bubble.setBackground(Ui.round(Ui.G100, 0, 20));
        bubble.setPadding(Ui.dp(16), Ui.dp(11), Ui.dp(16), Ui.dp(11));
        bubble.setMaxWidth(maxBubble());
        // SENDING draws faded and, after SLOW, adds "Sending…". FAILED draws "Not sent" and takes
        // taps.
        if (m.state == Echo.SENDING) bubble.setAlpha(0.6f);
        col.addView(bubble, Ui.wrap());

        long now = System.currentTimeMillis();
        if (m.state == Echo.SENDING && now - m.at >= SLOW) col.addView(
                Ui.text(this, "Sending\u2026", 12, Ui.G700),
                Ui.margins(Ui.wrap(), 0, 3, 4, 0));
        if (m.state == Echo.FAILED) {
            col.addView(Ui.text(this, "Not sent \u00b7 Tap to try again", 12,
                    Ui.RED), Ui.margins(Ui.wrap(), 0, 3, 4, 0));
            // Only failed messages take taps: a tap retries, a long press opens the menu.
            col.setOnClickListener(v -> retryEcho(m));
            col.setOnLongClickListener(v -> {
                echoMenu(m);
                return true;
            });
        }
        return col;
    }

    private static String filesOf(Echo.Msg m) {
        // Reads the count from the stored body. Example: two files read "2 files".
        try {
            JSONArray files = new JSONObject(m.body).optJSONArray("files");
            int n = files == null ? 0 : files.length();
            return n == 1 ? "1 file" : n + " files";
        } catch (JSONException e) {
            return "files";
        }
    }

    private void retryEcho(Echo.Msg m) {
        // retry returns false when the message can't go again, and then nothing is sent.
        if (!echo.retry(m.cid)) return;
        saveEcho(echoKey, echo);
        drawBars();
        deliver(hub, chatId, echoKey, m);
    }

    private void echoMenu(Echo.Msg m) {
        // The retry option shows the failure reason as its subtitle when there is one.
        List<Sheet.Option> rows = new ArrayList<>();
        rows.add(new Sheet.Option("retry", "Try again",
                m.why.isEmpty() ? null : m.why, true));
        rows.add(new Sheet.Option("edit", "Edit", "Back to the composer", true));
        rows.add(new Sheet.Option("delete", "Delete", "Don't send it", true));
        Sheet.pick(this, "Not sent", null, rows, null, id -> {
            if ("retry".equals(id)) { retryEcho(m); return; }
            if ("edit".equals(id)) {
                // Handed back to the composer, not resent.
                String cur = composer.getText().toString();
                composer.setText(cur.trim().isEmpty() ? m.text
                        : cur + "\n" + m.text);
                composer.setSelection(composer.length());
            }
            // Every choice except retry removes the held message; edit also copies its text under
            // the current draft.
            echo.remove(m.cid); saveEcho(echoKey, echo); drawBars();
        });
    }

    private int maxBubble() {
        // 78% of the screen width in pixels. Example: 1080px gives 842.
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.78f);
    }

    private static String json(Object o) {
        // Objects and arrays are pretty-printed with an indent of 2; null and JSON null give "".
        if (o == null || o == JSONObject.NULL) return "";
        try {
            if (o instanceof JSONObject) return ((JSONObject) o).toString(2);
            if (o instanceof JSONArray) return ((JSONArray) o).toString(2);
        } catch (Exception ignored) {}
        return String.valueOf(o);
    }

    private static String clip(String s) {
        // Example: 25000 characters become the first 20000 plus a note of 5000 more.
        return s.length() > 20000
                ? s.substring(0, 20000) + "\n\u2026 (" + (s.length() - 20000) + " more characters)"
                : s;
    }

    /** The item's actions in a sheet: the hub's list, or copy and fork. */
    private void itemMenu(JSONObject item, String markdown) {
        // A list from the hub wins. Without one, copy shows when there is text and fork when the
        // item is forkable.
        List<String> acts = new ArrayList<>();
        JSONArray server = item.optJSONArray("actions");
        if (server != null) {
            for (int i = 0; i < server.length(); i++) acts.add(server.optString(i));
        } else {
            if (!markdown.isEmpty()) acts.add("copy");
            if (item.optBoolean("forkable")) acts.add("fork");
        }

        String t = item.optString("time", "");
        long at = item.optLong("at");
        // at is in seconds.
        if (t.isEmpty() && at > 0)
            t = DateFormat.getTimeFormat(this).format(new Date(at * 1000L));

        int seq = item.optInt("seq");
        Sheet s = new Sheet(this, t.isEmpty() ? "Message" : t);
        String why = item.optString("intent", "");
        // Steered items explain in a line whether they were promoted from the queue.
        if (!why.isEmpty()) {
            TextView line = Ui.text(this, "promoted".equals(why)
                    ? "Originally queued, then promoted to steer the active turn"
                    : "Steered the active turn", 14, Ui.G700);
            line.setPadding(Ui.dp(6), 0, Ui.dp(6), Ui.dp(10));
            s.body.addView(line);
        }
        LinearLayout group = s.card();
        int added = 0;
        for (String a : acts) {
            Object icon;
            Runnable go;
            String name;
            switch (a) {
                case "copy":
                    icon = Ui.I_COPY; name = "Copy";
                    go = () -> copyWith(item, markdown);
                    break;
                case "quote":
                    icon = Ui.I_LINK; name = "Quote in reply";
                    go = () -> quote(markdown); break;
                case "mention":
                    icon = atSign(); name = "Mention in your next message";
                    go = () -> mention(seq); break;
                case "fork":
                    icon = Ui.I_FORK; name = "Fork from this response";
                    go = () -> fork(seq); break;
                // Unknown action names are skipped.
                default: continue;
            }
            // Gaps go between rows, not before the first.
            if (added++ > 0) group.addView(Ui.gap(this));
            group.addView(Ui.cardRow(this, icon, name, null, Ui.FG,
                    v -> {
                s.dismiss();
                go.run();
            }), Ui.fill());
        }
        // The sheet opens only with at least one row.
        if (added > 0) s.show();
    }

    /** Copies the text, with the item's images when it has any. */
    private boolean copyWith(JSONObject item, String markdown) {
        // Videos are left out. Returns whether the images went along with the text.
        List<Images.Src> shots = new ArrayList<>();
        for (Images.Src s : gallery(item.optInt("seq")))
            if (!s.video()) shots.add(s);
        if (shots.isEmpty()) { Ui.copy(this, markdown); return false; }
        Copied.copy(this, hub, markdown, shots,
                "user".equals(item.optString("kind")));
        return true;
    }

    /** The text selection menu: Mention (when the item allows it), More,
     *  and Copy with images. */
    private ActionMode.Callback selectMenu(JSONObject item, String whole, TextView view) {
        JSONArray all = item.optJSONArray("actions");
        // Looks for the quoted word "mention" in the serialized actions array.
        boolean mentionable = all != null && all.toString().contains("\"mention\"");
        return new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (mentionable)
                    menu.add(0, 0x4801, 0, "Mention").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.add(0, 0x4802, 200, "More\u2026")
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                return true;
            }
            // false: nothing changes on prepare.
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                // Read before the mode finishes and clears the selection.
                int a = view.getSelectionStart(), b = view.getSelectionEnd();
                // The selection is ordered and clamped into the text.
                int lo = Math.max(0, Math.min(a, b)),
                        hi = Math.min(Math.max(a, b), view.length());
                String piece = view.getText().subSequence(lo, hi).toString();
                // Copy is taken over only when there is a selection and the item has images;
                // otherwise the system copy runs.
                if (menuItem.getItemId() == android.R.id.copy && !piece.isEmpty()
                        && hasImages(item)) {
                    mode.finish();
                    copyWith(item, piece);
                    return true;
                }
                if (menuItem.getItemId() == 0x4801) {
                    mode.finish();
                    // A blank selection closes the menu without a mention.
                    if (!piece.trim().isEmpty()) mention(item.optInt("seq"), piece);
                    return true;
                }
                if (menuItem.getItemId() == 0x4802) {
                    mode.finish();
                    itemMenu(item, whole);
                    return true;
                }
                // Items not handled here fall through to the system.
                return false;
            }
            @Override public void onDestroyActionMode(ActionMode mode) {}
        };
    }

    private void selectable(TextView view, JSONObject item, String whole) {
        // Selection uses the custom menu above.
        view.setTextIsSelectable(true);
        view.setCustomSelectionActionModeCallback(selectMenu(item, whole, view));
    }

    /** Whether any part is an image reference. */
    private static boolean namesImages(JSONArray parts) {
        // A null array gives false.
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part != null && "image".equals(part.optString("kind"))) return true;
        }
        return false;
    }

    /** A user message's parts as styled text: tags and commands in blue,
     *  chat references and web links clickable, image references marked. */
    private CharSequence userText(JSONArray parts) {
        // Parts are appended in order, and each span covers its own part's range.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p == null) continue;
            int start = sb.length();
            sb.append(p.optString("text"));
            int end = sb.length();
            // Empty parts get no span.
            if (start == end) continue;
            String kind = p.optString("kind");
            switch (kind) {
                case "chat": {
                    String referent = p.optString("chat");
                    sb.setSpan(new ClickableSpan() {
                        @Override public void onClick(View v) {
                            // An empty referent toasts; a link to this same chat does nothing.
                            if (referent.isEmpty()) Ui.toast(Chat.this, "Chat not found");
                            else if (!referent.equals(chatId)) open(Chat.this, hub, referent);
                        }
                        @Override public void updateDrawState(TextPaint ds) {
                            ds.setColor(Ui.BLUE);
                            ds.setUnderlineText(true);
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case "tag":
                case "command":
                    sb.setSpan(new ForegroundColorSpan(Ui.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "image":
                    sb.setSpan(new ForegroundColorSpan(Ui.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Keeps blue's RGB and sets its alpha byte to 0x26, for a faint fill.
                    sb.setSpan(new BackgroundColorSpan((Ui.BLUE & 0x00FFFFFF) | 0x26000000),
                            start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                default: {
                    String raw = p.optString("text");
                    // Link offsets are within raw, so start shifts them into sb.
                    for (int[] link : WebLinks.find(raw)) {
                        String url = raw.substring(link[0], link[1]);
                        sb.setSpan(new ClickableSpan() {
                            @Override public void onClick(View v) {
                                Ui.openUrl(Chat.this, url);
                            }
                            @Override public void updateDrawState(TextPaint ds) {
                                ds.setColor(Ui.BLUE);
                                ds.setUnderlineText(true);
                            }
                        }, link[0] + start, link[1] + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                }
            }
        }
        return sb;
    }

    private View atSign() {
        // The icon used for the mention row in itemMenu.
        TextView s = Ui.bold(this, "@", 20, Ui.FG);
        s.setGravity(Gravity.CENTER);
        s.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(26), Ui.dp(26)));
        return s;
    }

    /** Puts the text into the composer as a quote above the draft. */
    private void quote(String text) {
        // Each line gets "> " in front, then comes a blank line, then the draft. Example: "a\nb"
        // gives "> a\n> b\n\n" before the draft.
        StringBuilder sb = new StringBuilder();
        for (String line : TagList.defuse(text).split("\n", -1))
            sb.append("> ").append(line).append('\n');
        String draft = sb + "\n" + composer.getText().toString();
        composer.setText(draft);
        composer.setSelection(draft.length());
        focusComposer();
    }

    /**
     * Mentions the whole item.
     */
    private void mention(int seq) { mention(seq, null); }

    /** Adds a mention of an item, or of a piece of its text, unless the
     *  same one is already there. */
    private void mention(int seq, String text) {
        // A whole item uses GET; an excerpt uses POST with its text.
        Ui.bg(this, () -> text == null
                ? hub.call("GET",
                "/v1/chats/" + chatId + "/mention?seq=" + seq, null)
                : hub.call("POST",
                "/v1/chats/" + chatId + "/mention",
                new JSONObject().put("seq", seq).put("text", text)), r -> {
                    JSONObject m = r.optJSONObject("mention");
                    if (m == null) return;
                    for (int i = 0; i < mentions.length(); i++) {
                        JSONObject have = mentions.optJSONObject(i);
                        // A match needs the same item and the same excerpt flag, and for excerpts
                        // also equal text. A match only focuses the composer.
                        if (have != null && !"chat".equals(have.optString("kind"))
                                && have.optInt("item", -1) == m.optInt("item")
                                && have.optBoolean("excerpt") == m.optBoolean("excerpt")
                                && (!m.optBoolean("excerpt")
                                || have.optString("text").equals(
                                m.optString("text")))) {
                            focusComposer();
                            return;
                        }
                    }
                    mentions.put(m);
                    drawMentions();
                    // typed() sends the new mention with the draft.
                    typed();
                    focusComposer();
                });
    }

    private void focusComposer() {
        // Focuses the composer and asks for the soft keyboard.
        composer.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(composer, 0);
    }

    /** The line above a user bubble: who sent it and whether it steered. */
    private CharSequence userMeta(JSONObject item, boolean steered, boolean joined) {
        // When a look object is present it decides the line; otherwise the sender, via and who
        // fields do.
        JSONObject look = item.optJSONObject("look");
        String who = "";
        if (look != null) {
            // A joined bubble leaves out the name.
            if (!joined) who = look.optString("name");
            boolean re = look.optBoolean("steer");
            // null when there is nothing to show, so itemView adds no line.
            if (who.isEmpty() && !re) return null;
            SpannableStringBuilder out = new SpannableStringBuilder();
            if (!who.isEmpty()) {
                String badge = look.optString("glyph");
                if (!badge.isEmpty()) { glyph(out, badge, 13); out.append(" "); }
                out.append(who);
            }
            if (!who.isEmpty() && re) out.append("  \u00b7  ");
            if (re) {
                glyph(out, Look.or(look.optString("steer_glyph"), Ui.I_REDO), 12);
                out.append(" Steer");
            }
            return out;
        }
        String author = joined ? "" : item.optString("sender", "");
        if (author.isEmpty() && !steered) return null;
        SpannableStringBuilder out = new SpannableStringBuilder();
        String originBadge = item.optString("via", "");
        // Without via the line reads "from <name>"; with via it uses that glyph and the who name.
        if (!author.isEmpty() && originBadge.isEmpty())
            out.append("from ").append(author);
        else if (!author.isEmpty()) {
            glyph(out, Look.senderGlyph(originBadge), 13);
            out.append(" ").append(item.optString("who", author));
        }
        if (!author.isEmpty() && steered) out.append("  \u00b7  ");
        if (steered) { glyph(out, Ui.I_REDO, 12); out.append(" Steer"); }
        return out;
    }

    /** Appends an icon glyph in the icon face at its own size. */
    private static void glyph(SpannableStringBuilder out, String code, int sp) {
        // Icon font and size apply only to the appended glyph.
        int at = out.length();
        out.append(code);
        out.setSpan(new Ui.Font(Ui.icons, 0), at, out.length(), 0);
        out.setSpan(new AbsoluteSizeSpan(sp, true), at, out.length(), 0);
    }

    @Override public List<Images.Src> gallery(int seq) {
        // Media come first, then images not among the media, with urls de-duplicated. A hidden or
        // missing item gives an empty list.
        List<Images.Src> out = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        JSONObject item = items.get(seq);
        if (item != null && !"hidden".equals(item.optString("kind"))) {
            JSONArray[] sources = {item.optJSONArray("media"), notShown(item)};
            for (JSONArray source : sources) {
                for (int i = 0; source != null && i < source.length(); i++) {
                    JSONObject m = source.optJSONObject(i);
                    if (m == null) continue;
                    String url = m.optString("url");
                    if (!url.isEmpty() && urls.add(url)) out.add(Media.src(hub, m));
                }
            }
        }
        return out;
    }

    /**
     * True as soon as one non-video source is found.
     */
    private boolean hasImages(JSONObject item) {
        for (Images.Src s : gallery(item.optInt("seq")))
            if (!s.video()) return true;
        return false;
    }

    // -- items ----------------------------------------------------------------

    private View itemView(JSONObject item) {
        // Builds the row for one item by kind, then adds fork dividers, hides a row that drew
        // nothing, and wraps it with grouped().
        String kind = item.optString("kind");
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(20), Ui.dp(6), Ui.dp(20), Ui.dp(6));
        int seq = item.optInt("seq");

        switch (kind) {
            case "notice": {
                // A captcha notice draws as a card while pending, as a plain
                // notice once settled, or as the look asks.
                JSONObject cap = captchaOf(item);
                // look.captcha overrides: "none" draws nothing, "card" forces the card, any other
                // value draws a plain notice.
                JSONObject look = item.optJSONObject("look");
                String wall = look == null ? "" : look.optString("captcha");
                if (cap != null && !wall.isEmpty()) {
                    if ("none".equals(wall)) break;
                    if ("card".equals(wall)) {
                        CaptchaCard inline = new CaptchaCard(this, hub, chatId,
                                cap.optString("captcha"), cap.isNull("guild")
                                        ? "" : cap.optString("guild"), () -> front);
                        col.addView(inline.view, Ui.fill());
                        col.setTag(CAPTCHA);
                        break;
                    }
                    notice(col, item, seq);
                    break;
                }
                // A notice that is not a captcha draws plainly.
                if (cap == null) { notice(col, item, seq); break; }
                String id = cap.optString("captcha");
                String st = cap.optString("state");
                if ("pending".equals(st)) {
                    // A later notice for the same captcha ends it.
                    if (captchaEnded(id, seq)) break;
                    // A pending notice with no later notice for the same captcha shows as a live
                    // card.
                    CaptchaCard inline = new CaptchaCard(this, hub, chatId,
                            id, cap.isNull("guild")
                                    ? "" : cap.optString("guild"), () -> front);
                    col.addView(inline.view, Ui.fill());
                    col.setTag(CAPTCHA);
                } else {
                    try {
                        // A copy without detail and with icon captcha-<state>, so that notice()
                        // picks the glyph for the state.
                        JSONObject mapped = new JSONObject(item.toString());
                        mapped.remove("detail");
                        mapped.put("icon", "captcha-" + st);
                        notice(col, mapped, seq);
                    } catch (JSONException e) { notice(col, item, seq); }
                }
                break;
            }
            case "text": {
                String markdown = item.optString("markdown");
                View.OnLongClickListener menu = v -> {
                    itemMenu(item, markdown);
                    return true;
                };
                // The text renderer gets the long-press menu, commit and chat links, and a
                // selection menu.
                Render renderer = new Render(this, menu).reply()
                        .commits(item.optJSONObject("commits"),
                                (repo, oid) -> CommitSheet.open(this, hub,
                                        chatId, repo, oid))
                        .chats(item.optJSONObject("chat_links"), this::openLink)
                        .select(v -> selectMenu(item, markdown, v));
                JSONArray media = item.optJSONArray("media");
                JSONArray files = item.optJSONArray("files");
                // Pre-rendered parts placed inline; the rest goes below.
                View body = renderer.text(item, parts -> placed(hub, parts, media, seq));
                // Media and files left over after inline placement.
                JSONArray loose;
                // null means nothing was placed inline, so all media go below.
                if (body == null) {
                    body = renderer.text(item);
                    loose = media;
                } else {
                    // Only parts without an "after" anchor go below.
                    loose = unplaced(media);
                    files = unplaced(files);
                }
                body.setOnLongClickListener(menu);
                col.setOnLongClickListener(menu);
                col.addView(body, Ui.fill());
                View tile = Media.list(this, hub, loose, media, seq);
                if (tile != null) col.addView(tile,
                        Ui.margins(Ui.fill(), 0, 8, 0, 0));
                // Images that are not also in media show as a strip.
                View row = Images.strip(this, hub, notShown(item), 120, seq);
                if (row != null) col.addView(row,
                        Ui.margins(Ui.fill(), 0, 8, 0, 0));
                View filesView = Files.list(this, hub, files);
                if (filesView != null) col.addView(filesView,
                        Ui.margins(Ui.fill(), 0, 8, 0, 0));
                break;
            }
            case "tool": {
                // Without a done flag, a non-null result counts as done.
                boolean done = item.optBoolean("done", !item.isNull("result"));
                boolean failed = item.optBoolean("is_error");
                JSONObject look = item.optJSONObject("look");
                // A look glyph and tone override the defaults that Look derives from done and
                // failed.
                String icon = Look.or(look == null ? null : look.optString("glyph"),
                        Look.toolGlyph(done, failed));
                String tone = look != null && look.has("tone")
                        ? look.optString("tone") : Look.toolTone(done, failed);
                // The tone maps red and green to colors; any other tone is the neutral text color.
                fold(col, seq, icon, "red".equals(tone) ? Ui.RED
                                : "green".equals(tone) ? Ui.GREEN : Ui.G900,
                        item.optString("label", item.optString("name")),
                        item.optString("summary"), () -> {
                    // Input and result are built only when the row opens, each clipped to 20000
                    // characters.
                    LinearLayout details = Ui.col(this);
                    String input = json(item.opt("input"));
                    if (!input.isEmpty())
                        details.addView(render.code(null, clip(input)),
                                Ui.margins(Ui.fill(), 0, 0, 0, 6));
                    String result = json(item.opt("result"));
                    if (!result.isEmpty()) {
                        View out = render.code(null, clip(result));
                        // A failed result turns red.
                        if (failed) tint(out, Ui.RED);
                        details.addView(out, Ui.fill());
                    }
                    return details;
                });
                View tile = Media.list(this, hub, item.optJSONArray("media"), seq);
                if (tile != null) col.addView(tile,
                        Ui.margins(Ui.fill(), 30, 6, 0, 0));
                View row = Images.strip(this, hub, notShown(item), 96, seq);
                if (row != null) col.addView(row,
                        Ui.margins(Ui.fill(), 30, 6, 0, 0));
                break;
            }
            case "user": {
                col.setGravity(Gravity.END);
                String steer = item.optString("intent", "");
                // The joined state picks the bubble shape and the top padding below.
                boolean joined = joinedAbove(item);
                CharSequence badges = userMeta(item, !steer.isEmpty(), joined);
                if (badges != null) {
                    col.setOrientation(LinearLayout.VERTICAL);
                    TextView badge = Ui.text(this, badges, 12, Ui.G700);
                    badge.setSingleLine(true);
                    badge.setEllipsize(TextUtils.TruncateAt.END);
                    badge.setGravity(Gravity.END);
                    badge.setMaxWidth(maxBubble());
                    col.addView(badge, Ui.margins(Ui.wrap(), 0, 0, 0, 2));
                }
                LinearLayout pill = Ui.col(this);
                pill.setTag(BUBBLE);
                pill.setBackground(bubbleShape(joined, joinedBelow(seq)));
                pill.setPadding(Ui.dp(16), Ui.dp(11), Ui.dp(16), Ui.dp(11));
                // The bubble's width is measured from its widest content.
                float widest = 0;
                // parts, when present, replace the plain text and show chat references inline.
                JSONArray parts = item.optJSONArray("parts");
                JSONArray mentions = item.optJSONArray("mentions");
                if (mentions != null) for (int i = 0; i < mentions.length(); i++) {
                    JSONObject m = mentions.optJSONObject(i);
                    if (m == null) continue;
                    boolean link = "chat".equals(m.optString("kind"));
                    // Chat references show inline when the message has parts.
                    if (link && parts != null) continue;
                    String body = link
                            ? "\uD83D\uDCAC " + m.optString("title")
                            : m.optString("from") + ": " + (m.optBoolean("excerpt")
                            ? "\u201c" + m.optString("text") + "\u201d"
                            : m.optString("text"));
                    TextView quote = Ui.subtitle(
                            Ui.text(this, body, 13, Ui.G900));
                    if (link) quote.setOnClickListener(v -> openMentioned(m));
                    quote.setBackground(Ui.round(Ui.CARD, Ui.LINE, 12));
                    quote.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(4));
                    quote.setMaxWidth(maxBubble());
                    pill.addView(quote, Ui.margins(Ui.wrap(), 0, 0, 0, 6));
                    // Measured on one line, plus 20dp for padding.
                    widest = Math.max(widest, quote.getPaint().measureText(
                            quote.getText().toString().replace('\n', ' ')) + Ui.dp(20));
                    String note = m.optString("note");
                    if (!note.isEmpty()) {
                        TextView words = Ui.text(this, note, 14, Ui.G900);
                        words.setMaxWidth(maxBubble());
                        pill.addView(words, Ui.margins(Ui.wrap(), 10, 0, 0, 8));
                        for (String part : note.split("\n"))
                            widest = Math.max(widest,
                                    words.getPaint().measureText(part) + Ui.dp(10));
                    }
                }
                // namesImages tells the strip whether the parts already refer to the images.
                View strip = Images.strip(this, hub, item.optJSONArray("images"),
                        96, seq, namesImages(parts));
                if (strip != null)
                    pill.addView(strip, Ui.margins(Ui.wrap(), 0, 0, 0, 6));
                String body = item.optString("text");
                CharSequence line = parts != null ? userText(parts) : body;
                if (line.length() > 0) {
                    TextView words = Ui.text(this, "", 16, Ui.FG);
                    words.setText(line);
                    words.setMaxWidth(maxBubble());
                    selectable(words, item, body);
                    if (line instanceof Spanned && ((Spanned) line).getSpans(0,
                            line.length(), ClickableSpan.class).length > 0)
                        words.setMovementMethod(LinkMovementMethod.getInstance());
                    pill.addView(words);
                }
                JSONArray files = item.optJSONArray("files");
                if (files != null) for (int i = 0; i < files.length(); i++) {
                    String path = files.optString(i);
                    TextView chip = Ui.text(this,
                            "\uD83D\uDCCE " + path.substring(path.lastIndexOf('/') + 1), 13, Ui.G700);
                    chip.setMaxWidth(maxBubble());
                    pill.addView(chip);
                }
                pill.setOnLongClickListener(v -> {
                    itemMenu(item, body);
                    return true;
                });

                // A paint at the body's 16sp size measures each line of text.
                TextPaint tp = new TextPaint();
                tp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        16, getResources().getDisplayMetrics()));
                tp.setTypeface(Ui.sans);
                for (String ln : line.toString().split("\n"))
                    widest = Math.max(widest, tp.measureText(ln));
                JSONArray images = item.optJSONArray("images");
                // Images count 104dp each, for at most three. Example: two images count 208dp.
                if (images != null && images.length() > 0)
                    widest = Math.max(widest,
                            Math.min(images.length(), 3) * Ui.dp(104));
                // Any file makes the bubble at least 160dp wide.
                if (files != null && files.length() > 0)
                    widest = Math.max(widest, Ui.dp(160));
                int screen = getResources().getDisplayMetrics().widthPixels
                        - Ui.dp(76);
                // The width is the widest content plus 34dp, capped at both the screen minus 76dp
                // and maxBubble plus 32dp.
                int bubbleW = (int) Math.min(widest + Ui.dp(34),
                        Math.min(screen, maxBubble() + Ui.dp(32)));
                col.addView(pill, new LinearLayout.LayoutParams(
                        bubbleW, LinearLayout.LayoutParams.WRAP_CONTENT));
                // 56dp of start padding keeps user bubbles off the left edge; a joined bubble gets
                // no top padding.
                col.setPadding(Ui.dp(56), joined ? 0 : Ui.dp(10), Ui.dp(20), Ui.dp(10));
                break;
            }
            case "error": {
                // Clipped and monospaced; a long press copies it.
                TextView line = Ui.text(this, clip(item.optString("text")), 13, Ui.RED);
                line.setTypeface(Ui.mono);
                line.setBackground(Ui.round(Ui.RED_BG, 0, 14));
                line.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
                line.setOnLongClickListener(v -> {
                    Ui.copy(this, line.getText().toString());
                    return true;
                });
                col.addView(line, Ui.fill());
                break;
            }
            case "message": {
                // A message from one agent to another.
                LinearLayout card = Ui.col(this);
                card.setBackground(Ui.round(Ui.dark ? 0xFF1D2A3A : 0xFFEAF2FD,
                        Ui.dark ? 0xFF2C4766 : 0xFFC4DAFA, 16));
                card.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(12));
                LinearLayout head = Ui.row(this);
                head.addView(Ui.icon(this, Ui.I_CHAT, 15, Ui.BLUE));
                head.addView(Ui.bold(this, item.optString("from") + " \u2192 "
                        + item.optString("to"), 15, Ui.BLUE),
                        Ui.margins(Ui.wrap(), 8, 0, 0, 0));
                card.addView(head);
                String payload = item.optString("text");
                TextView words = Ui.text(this, clip(payload), 15, Ui.FG);
                selectable(words, item, payload);
                card.addView(words, Ui.margins(Ui.fill(), 0, 6, 0, 0));
                card.setOnLongClickListener(v -> {
                    // With hub actions it opens the menu, otherwise it copies the text.
                    if (item.has("actions")) itemMenu(item, payload);
                    else Ui.copy(this, payload);
                    return true;
                });
                col.addView(card, Ui.fill());
                break;
            }
            case "forked_from": {
                // The look object can replace the icon, text and link.
                col.addView(divider(item.optJSONObject("look"), Ui.I_FORK,
                        "Forked from conversation", "Open source conversation",
                        () -> open(this, hub, item.optString("chat"))), Ui.fill());
                break;
            }
            case "thinking": {
                // The text is built only when the row opens.
                fold(col, seq, Ui.I_BRAIN, Ui.G700, "Thinking", "", () -> {
                    TextView t = Ui.text(this, item.optString("text"), 15, Ui.G700);
                    t.setTypeface(Ui.sans, Typeface.ITALIC);
                    t.setOnLongClickListener(v -> {
                        Ui.copy(this, item.optString("text"));
                        return true;
                    });
                    return t;
                });
                break;
            }
            case "chat_link": {
                // Without a target chat, only the text shows.
                String referent = item.isNull("chat")
                        ? "" : item.optString("chat", "");
                // A JSON null chat counts as empty.
                if (referent.isEmpty()) {
                    TextView note = Ui.text(this, item.optString("text"),
                            13, Ui.G700);
                    note.setGravity(Gravity.CENTER_HORIZONTAL);
                    col.addView(note, Ui.fill());
                } else col.addView(divider(item.optJSONObject("look"), Ui.I_BOT,
                        item.optString("text"), "Open chat",
                        () -> open(this, hub, referent)), Ui.fill());
                break;
            }
            // Unknown kinds draw nothing and are hidden below.
            default:
                break;
        }

        // For tools and notices with hub actions, a long press on the first child opens the menu.
        if ((kind.equals("tool") || kind.equals("notice")) && item.has("actions")
                && col.getChildCount() > 0)
            col.getChildAt(0).setOnLongClickListener(v -> {
                itemMenu(item, "");
                return true;
            });

        // A divider for each fork made after this item.
        JSONArray forward = item.optJSONArray("forks_after");
        // Each fork gets its own divider, styled by look.fork when present.
        if (forward != null) for (int i = 0; i < forward.length(); i++) {
            String forked = forward.optString(i);
            JSONObject look = item.optJSONObject("look");
            col.addView(divider(look == null ? null : look.optJSONObject("fork"), Ui.I_FORK,
                    "Conversation fork", "Open fork", () -> open(this, hub, forked)),
                    Ui.margins(Ui.fill(), 0, 6, 0, 0));
        }

        // An item that draws nothing takes no room.
        if (col.getChildCount() == 0) col.setVisibility(View.GONE);
        // Grouped items are wrapped, or hidden while the group is closed.
        View mounted = grouped(item, col);
        // A captcha card shows even inside a folded group.
        if (CAPTCHA.equals(col.getTag())) col.setVisibility(View.VISIBLE);
        return mounted;
    }

    /** The captcha details of a captcha notice, or null. */
    static JSONObject captchaOf(JSONObject item) {
        // Only notices with the captcha icon qualify. detail may be an object or a JSON string; a
        // string that doesn't parse, or a detail without a captcha id, gives null.
        if (!"notice".equals(item.optString("kind"))
                || !"captcha".equals(item.optString("icon"))) return null;
        try {
            JSONObject detail = item.optJSONObject("detail");
            if (detail == null) detail = new JSONObject(item.optString("detail", ""));
            if (!detail.optString("captcha").isEmpty()) return detail;
        } catch (JSONException ignored) {}
        return null;
    }

    /** Whether a later item is a notice of the same captcha. */
    private boolean captchaEnded(String id, int after) {
        // Only items strictly after the given seq are checked.
        for (JSONObject it : items.tailMap(after, false).values()) {
            JSONObject c = captchaOf(it);
            if (c != null && id.equals(c.optString("captcha"))) return true;
        }
        return false;
    }

    /** A notice pill: opens its url, or expands to show its detail. */
    private void notice(LinearLayout col, JSONObject item, int seq) {
        // A look object can override the glyph, the text, whether it expands, and the detail
        // blocks.
        String icon = item.optString("icon");
        String detail = item.optString("detail", "");
        String url = item.isNull("url") ? "" : item.optString("url", "");
        JSONObject look = item.optJSONObject("look");
        // captcha-<state> icons map through the captcha glyphs, the rest through the notice
        // glyphs.
        String mark = Look.or(look == null ? null : look.optString("glyph"),
                icon.startsWith("captcha-") ? Look.captchaGlyph(icon.substring(8))
                        : Look.noticeGlyph(icon));
        String text = Look.or(look == null ? null : look.optString("text"),
                item.optString("text"));
        boolean expandable = look != null && look.has("expandable")
                ? look.optBoolean("expandable") : Look.expandable(detail, url);
        JSONArray blocks = look == null ? null : look.optJSONArray("blocks");
        LinearLayout pill = Ui.row(this);
        pill.setBackground(Ui.press(Ui.G100, Ui.LINE, 16));
        pill.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        pill.addView(Ui.icon(this, mark, 14, Ui.G700));
        pill.addView(Ui.text(this, text, 14, Ui.FG), Ui.margins(Ui.weight(), 6, 0, 0, 0));
        TextView chevron = Ui.icon(this, expanded.contains(seq) ? Ui.I_UP_CHEVRON : Ui.I_DOWN,
                13, Ui.G700);
        if (expandable) pill.addView(chevron, Ui.margins(Ui.wrap(), 6, 0, 0, 0));
        LinearLayout.LayoutParams lp = Ui.wrap();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(pill, lp);
        // A url makes the pill a link, and it then never expands.
        if (!url.isEmpty()) {
            pill.setOnClickListener(v -> Ui.openUrl(this, url));
        } else if (expandable) {
            // An array holder, so the lambdas share the built box.
            View[] made = {null};
            Runnable expand = () -> {
                LinearLayout box = Ui.col(this);
                box.setBackground(Ui.round(Ui.G100, 0, 12));
                box.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
                // Detail is drawn from look blocks, as markdown when flagged, or as clipped
                // monospace text.
                if (blocks != null && blocks.length() > 0) {
                    LinearLayout inner = Ui.col(this);
                    new Render(this, null).blocks(inner, blocks);
                    box.addView(inner, Ui.fill());
                } else if (item.optBoolean("detail_markdown")) {
                    box.addView(new Render(this, null).para(detail), Ui.fill());
                } else {
                    TextView words = Ui.text(this, clip(detail), 13, Ui.FG);
                    words.setTypeface(Ui.mono);
                    box.addView(words, Ui.fill());
                }
                made[0] = box;
                col.addView(box, Ui.margins(Ui.fill(), 0, 8, 0, 0));
            };
            // A notice that was open opens again when redrawn.
            if (expanded.contains(seq)) expand.run();
            pill.setOnClickListener(v -> {
                // remove reports whether it was open, so one tap toggles.
                if (expanded.remove(seq)) {
                    if (made[0] != null) col.removeView(made[0]);
                    chevron.setText(Ui.I_DOWN);
                } else {
                    expanded.add(seq);
                    expand.run();
                    chevron.setText(Ui.I_UP_CHEVRON);
                }
            });
            pill.setOnLongClickListener(v -> {
                // A long press copies the raw detail.
                Ui.copy(this, detail);
                return true;
            });
        }
    }

    /** A horizontal rule with an icon, a note and a link in the middle. */
    private View divider(JSONObject look, String icon, String text, String link,
                         Runnable go) {
        // Values from look replace the defaults when present.
        if (look != null) {
            icon = Look.or(look.optString("glyph"), icon);
            text = Look.or(look.optString("text"), text);
            link = Look.or(look.optString("link"), link);
        }
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        View left = new View(this);
        left.setBackgroundColor(Ui.LINE);
        // Two weighted 1dp lines share the space on either side of the middle.
        row.addView(left, new LinearLayout.LayoutParams(0, Ui.dp(1), 1));
        row.addView(Ui.icon(this, icon, 13, Ui.G700), Ui.margins(Ui.wrap(), 10, 0, 0, 0));
        row.addView(Ui.text(this, text, 13, Ui.G700), Ui.margins(Ui.wrap(), 8, 0, 8, 0));
        TextView open = Ui.bold(this, link, 13, Ui.BLUE);
        open.setBackground(Ui.press(0, 0, 8));
        open.setOnClickListener(v -> go.run());
        row.addView(open, Ui.margins(Ui.wrap(), 0, 0, 10, 0));
        View right = new View(this);
        right.setBackgroundColor(Ui.LINE);
        row.addView(right, new LinearLayout.LayoutParams(0, Ui.dp(1), 1));
        return row;
    }

    /** Colors every text view under the view. */
    private static void tint(View view, int color) {
        // Recurses through groups and colors only text views.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) tint(group.getChildAt(i), color);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    /** What a text item's images list holds beyond its media. */
    private static JSONArray notShown(JSONObject item) {
        // Without media, all images are returned; without images, null.
        JSONArray all = item.optJSONArray("images");
        JSONArray shown = item.optJSONArray("media");
        if (all == null || shown == null) return all;

        Set<String> named = new HashSet<>();
        for (int k = 0; k < shown.length(); k++) {
            JSONObject t = shown.optJSONObject(k);
            if (t != null) named.add(t.optString("url"));
        }
        JSONArray out = new JSONArray();
        for (int k = 0; k < all.length(); k++) {
            JSONObject img = all.optJSONObject(k);
            if (img != null && !named.contains(img.optString("url")))
                out.put(img);
        }
        return out;
    }

    /** The media and file parts placed inline in a text item. */
    private View placed(Hub hub, JSONArray parts, JSONArray media, int seq) {
        // Parts with meta are files, the rest media.
        JSONArray mediaParts = new JSONArray();
        JSONArray files = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p == null) continue;
            (p.has("meta") ? files : mediaParts).put(p);
        }
        // No media parts means no media view.
        View mediaView = mediaParts.length() == 0
                ? null : Media.list(this, hub, mediaParts, media, seq);
        View filesView = Files.list(this, hub, files);
        if (mediaView != null && filesView != null) {
            LinearLayout both = Ui.col(this);
            both.addView(mediaView, Ui.fill());
            both.addView(filesView, Ui.margins(Ui.fill(), 0, 8, 0, 0));
            return both;
        }
        // When only one kind exists it is returned alone, or null when neither does.
        return mediaView == null ? filesView : mediaView;
    }

    /** The parts with no "after" anchor. */
    private static JSONArray unplaced(JSONArray parts) {
        // A null array gives an empty one.
        JSONArray out = new JSONArray();
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null && !p.has("after")) out.put(p);
        }
        return out;
    }

    /** Folds a grouped item under its group's header. The header is drawn
     *  on the group's first item, or on the first one inside the window. */
    private View grouped(JSONObject item, LinearLayout row) {
        // Items without a group come back unchanged.
        int group = item.optInt("group", -1);
        int seq = item.optInt("seq");
        if (group < 0) return row;

        boolean open = openGroups.contains(group);
        // Members stay hidden until their group is opened.
        if (!open) row.setVisibility(View.GONE);
        boolean head = group == seq;
        // When the group's head lies above the window, the first member at or after from takes the
        // header.
        if (!head && group < from && seq >= from) {
            head = true;
            // subMap excludes seq, so only earlier members in the window can claim the header.
            for (JSONObject older : items.subMap(from, seq).values())
                if (older.optInt("group", -1) == group) head = false;
        }
        if (!head) return row;
        JSONObject look = items.get(group) == null ? null
                : items.get(group).optJSONObject("look");
        JSONObject coalesced = look == null ? null : look.optJSONObject("run");
        int tools = 0;
        boolean unfinished = false;
        // Without a run label from look, the code counts tools over the members that follow the
        // head without a break, skipping hidden items between them. Example: seqs 10 and 11
        // finished tools, 12 hidden, 13 a pending tool, 14 outside the group: 3 tools, one
        // unfinished.
        if (coalesced == null) for (JSONObject it : items.tailMap(group).values()) {
            if (it.optInt("group", -1) != group) {
                if ("hidden".equals(it.optString("kind")))
                    continue;
                break;
            }
            if ("tool".equals(it.optString("kind"))) {
                tools++;
                if (!it.optBoolean("done", !it.isNull("result")))
                    unfinished = true;
            }
        }
        String title = coalesced != null
                ? coalesced.optString("label") : Look.runLabel(tools);
        // The run label's pending flag, or any unfinished tool, makes the group active.
        boolean active = coalesced != null
                ? coalesced.optBoolean("pending") : unfinished;

        LinearLayout box = Ui.col(this);
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(20), Ui.dp(4), Ui.dp(20), Ui.dp(4));
        bar.addView(Ui.icon(this, open ? Ui.I_DOWN : "\uE06F", 13, Ui.G700));
        bar.addView(Ui.text(this, title, 13, Ui.G700),
                Ui.margins(Ui.wrap(), 6, 0, 0, 0));
        // A spinner while the group has unfinished work and the chat runs.
        if (active && running) {
            // Turns once every 1.2s around its centre, with no end.
            TextView spinner = Ui.icon(this, Ui.I_LOADER, 12, Ui.G700);
            RotateAnimation turn = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            turn.setDuration(1200);
            turn.setRepeatCount(Animation.INFINITE);
            turn.setInterpolator(new LinearInterpolator());
            spinner.startAnimation(turn);
            bar.addView(spinner, Ui.margins(Ui.wrap(), 8, 0, 0, 0));
        }
        bar.setBackground(Ui.press(0, 0, 10));
        // Toggles the group, then places every member again from the head on, skipping hidden
        // items, so rows and header pick up the new state. Only members at or after from are
        // placed.
        bar.setOnClickListener(v -> {
            if (!openGroups.remove(group)) openGroups.add(group);
            for (Map.Entry<Integer, JSONObject> e : new ArrayList<>(items.tailMap(group).entrySet())) {
                if (e.getValue().optInt("group", -1) == group) {
                    if (e.getKey() >= from) place(e.getKey());
                } else if (!"hidden".equals(
                        e.getValue().optString("kind"))) break;
            }
        });
        box.addView(bar, Ui.wrap());
        box.addView(row, Ui.fill());
        return box;
    }
    /**
     * Group heads that are open. The state lasts for this screen, across redraws.
     */
    private final Set<Integer> openGroups = new HashSet<>();

    /** Builds the body of a folded row when it opens. */
    interface Body { View make(); }

    /** A foldable row: icon, label and summary; the body shows while expanded. */
    private void fold(LinearLayout col, int seq, String icon, int tint,
                      String label, String sub, Body body) {
        // The body is built each time the row opens and removed when it closes; expanded keeps the
        // open state by seq across redraws.
        LinearLayout head = Ui.row(this);
        head.setPadding(Ui.dp(10), Ui.dp(7), Ui.dp(10), Ui.dp(7));
        // An open row gets a tinted background.
        head.setBackground(Ui.press(expanded.contains(seq) ? Ui.BG2 : 0, 0, 12));
        head.addView(Ui.icon(this, icon, 15, tint));
        TextView lead = Ui.bold(this, label, 15, Ui.FG);
        lead.setSingleLine(true);
        head.addView(lead, Ui.margins(Ui.wrap(), 10, 0, 0, 0));
        TextView detail = Ui.subtitle(Ui.text(this, sub, 13, Ui.G700));
        detail.setTypeface(Ui.mono);
        head.addView(detail, Ui.margins(Ui.weight(), 10, 0, 0, 0));
        col.addView(head, Ui.fill());

        View[] made = {null};
        Runnable expand = () -> {
            made[0] = body.make();
            col.addView(made[0], Ui.margins(Ui.fill(), 10, 6, 0, 0));
        };
        // A row that was open opens again when redrawn.
        if (expanded.contains(seq)) expand.run();

        head.setOnClickListener(v -> {
            if (expanded.remove(seq)) {
                if (made[0] != null) col.removeView(made[0]);
                head.setBackground(Ui.press(0, 0, 12));
            } else {
                expanded.add(seq);
                expand.run();
                head.setBackground(Ui.press(Ui.BG2, 0, 12));
            }
        });
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Both attachments and voice get the result, each checking the request code.
        attach.permission(code, results);
        if (comp.voice != null) comp.voice.permission(code, results);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Attachment picks come back here.
        attach.result(request, result, data);
    }

    /** A pulsing dot for a running sub-agent; offset staggers the rows. */
    static final class Pulse extends View {
        /**
         * Draws a fading halo around a solid 3.5dp blue dot, and redraws every 50ms while shown.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float offset;

        Pulse(Context context, float offset) {
            super(context);
            this.offset = offset;
        }

        @Override protected void onDraw(Canvas canvas) {
            // left runs from 1 down to 0 over each 1.6s cycle, shifted by offset.
            float left = 1f - (SystemClock.uptimeMillis() / 1600f + offset) % 1f;
            // Ease-out cubic: grown rises fast and then slows.
            float grown = 1f - left * left * left;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            paint.setColor(Ui.BLUE);
            // The halo fades as it grows; its alpha is 127.5 times (1 - grown).
            paint.setAlpha(Math.round((1f - grown) * 127.5f));
            // Example: grown 0 gives a radius of 4dp · 0.6 · 1.25 = 3dp; grown 1 gives 4dp · 2.0 ·
            // 1.25 = 10dp.
            canvas.drawCircle(cx, cy, Ui.dp(4) * (grown * 1.4f + 0.6f) * 1.25f, paint);
            paint.setAlpha(255);
            canvas.drawCircle(cx, cy, Ui.dp(3.5f), paint);
            // Stops scheduling frames once hidden; onVisibilityAggregated starts them again.
            if (isShown()) postInvalidateDelayed(50L);
        }

        @Override public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            // Becoming visible draws once, which restarts the 50ms chain.
            if (visible) invalidate();
        }
    }
}
