package dev.harbor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.harbor.shell.Shell;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common plumbing every screen builds on: the themed frame, the edge-swipe
 * panels, the live-screen state, and the event long-poll.
 */
abstract class Base extends Activity {
  interface Picked { void on(Uri uri); }

  static final List<Base> alive = new ArrayList<>();
  boolean front;
  /** elapsedRealtime() when the last visible screen stopped. */
  static volatile long leftAt;
  static final int PICK_IMAGE = 1953;
  private Picked picked;
  static volatile Base top;

  Hub hub;
  private String lastVia;
  LinearLayout page;
  LinearLayout bar;
  TextView barTitle, barSub;
  LinearLayout barActions;

  private volatile int gen;
  private volatile Net.Http polling;
  long resumedAt;              // elapsedRealtime() when this screen was last resumed
  // edge swipe: touch-down position
  private float downX, downY;
  private long rev = -1;
  private int myTheme;
  Sidebar side;

  private FrameLayout shell;
  private View scrim, right;
  static final int NONE = 0, LEFT = 1, RIGHT = 2;
  private int open = NONE, which;
  private int panelW, rightW;
  private boolean dragging, undecided;
  private int startOpen;
  /** Survives the one recreate() a theme flip makes of the current screen. */
  private static boolean reopenDrawer;

  /** The reason last shown with the offline state. */
  private volatile String lastWhy;

  boolean offline;

  Throwable offlineError;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    alive.add(this);
    Ui.init(this);
    Ui.bars(this);
    myTheme = Ui.themeGen;
    String id = getIntent().getStringExtra("hub");
    if (id != null) {
      hub = Hub.get(this, id);
    }
    // Once anyone is signed in: ask for the notification permission once,
    // and apply the listeners.
    boolean signedIn = hub != null || !Hub.all(this).isEmpty();
    // POST_NOTIFICATIONS is a runtime permission only from API 33.
    if (signedIn && Build.VERSION.SDK_INT >= 33 && !Notes.allowed(this)
        && !Notes.prefs(this).getBoolean("asked", false)) {
      // The flag is stored before asking, so a denial is never asked again.
      Notes.prefs(this).edit().putBoolean("asked", true).apply();
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 43);
    }
    if (signedIn) Listen.apply(this);
    LocalApi.start(this);
  }

  /**
   * The account can no longer be reached: go to the sign-in screen, clearing
   * the top so nothing of the old context survives. Hubs is that screen
   * itself, so it stays put.
   */
  void signInAgain() {
    // On a screen that is already finishing, a second sign-in screen would be started.
    if (this instanceof Hubs || isFinishing()) return;
    startActivity(new Intent(this, Hubs.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    finish();
  }

  /**
   * Screens are entered with a "hub" extra naming the account. When that
   * names no account, the screen must not render or start polling.
   *
   * @return true if the screen finished itself.
   */
  boolean noHub() {
    if (hub != null) return false;
    finish();
    return true;
  }

  /** The themed canvas + top bar with the large title. {@code big} adds a
   *  back button on the left. */
  LinearLayout frame(String title, boolean big) {
    return frame(title, big
        ? Ui.iconButton(this, Ui.I_LEFT, Ui.FG, v -> finish()) : null, true);
  }

  /** Frame with a caller-built leading view. The leading view is centered
   *  inside a fixed-width slot as wide as the action slot, so the title
   *  column stays centered. {@code big} picks the large title. */
  LinearLayout frame(String title, View leading, boolean big) {
    page = Ui.col(this);
    page.setBackgroundColor(Ui.BG);

    bar = Ui.row(this);
    bar.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(6), Ui.dp(6));
    bar.setMinimumHeight(Ui.dp(60));

    // leading slot: as wide as the action slot, so the title column is
    // centered
    FrameLayout left = new FrameLayout(this);
    if (leading != null) {
      left.addView(leading, new FrameLayout.LayoutParams(
          Ui.dp(44), Ui.dp(44), Gravity.CENTER_VERTICAL | Gravity.START));
    }
    // 88dp matches the action slot below, which keeps the title centered.
    bar.addView(left, new LinearLayout.LayoutParams(Ui.dp(88), Ui.dp(44)));

    LinearLayout tc = Ui.col(this);
    tc.setGravity(Gravity.CENTER_HORIZONTAL);
    barTitle = Ui.subtitle(big ? Ui.title(this, title, 24) : Ui.bold(this, title, 17, Ui.FG));
    barTitle.setGravity(Gravity.CENTER);
    barSub = Ui.subtitle(Ui.text(this, "", 13, Ui.G700));
    barSub.setGravity(Gravity.CENTER);
    barSub.setVisibility(View.GONE);
    tc.addView(barTitle, Ui.fill());
    tc.addView(barSub, Ui.fill());
    bar.addView(tc, Ui.weight());

    barActions = Ui.row(this);
    barActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    bar.addView(barActions, new LinearLayout.LayoutParams(Ui.dp(88), Ui.dp(44)));

    page.addView(bar, Ui.fill());
    setContentView(page);
    return page;
  }

  void sub(String s, int color) {
    barSub.setText(s);
    barSub.setTextColor(color);
    barSub.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
  }

  TextView action(String glyph, View.OnClickListener l) {
    TextView b = Ui.iconButton(this, glyph, Ui.FG, l);
    barActions.addView(b);
    return b;
  }

  TextView hint(String s) {
    TextView t = Ui.text(this, s, 15, Ui.G700);
    t.setGravity(Gravity.CENTER);
    t.setPadding(Ui.dp(28), Ui.dp(32), Ui.dp(28), Ui.dp(32));
    return t;
  }

  void hintInto(LinearLayout into, String s) {
    into.addView(hint(s), Ui.fill());
  }

  FrameLayout.LayoutParams frameFill() {
    return new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
  }

  /**
   * Pick an image for a send form: the Photo Picker on Android 13+, the
   * content picker below. The callback gets the picked content:// URI.
   */
  void pickImage(Picked cb) {
    picked = cb;
    // setType and addCategory bind to the GET_CONTENT intent only. ACTION_PICK_IMAGES takes
    // neither.
    Intent i = Build.VERSION.SDK_INT >= 33
        ? new Intent(MediaStore.ACTION_PICK_IMAGES)
        : new Intent(Intent.ACTION_GET_CONTENT)
        .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(i, PICK_IMAGE);
    } catch (Exception e) {
      // A failed launch must not leave a stale callback for a later result.
      picked = null;
      Ui.toast(this, "No app to pick images with");
    }
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code != PICK_IMAGE) return;
    Picked cb = picked;
    // The callback is cleared first, so one pick is delivered at most once.
    picked = null;
    if (cb == null || result != RESULT_OK || data == null || data.getData() == null) return;
    cb.on(data.getData());
  }

  /** The sidebar-menu button: a round button with a press wash. */
  View menuButton() {
    FrameLayout b = Ui.roundButton(this, new Ui.Draw(Ui.Draw.MENU, Ui.FG), 0,
        Ui.FG, 44, v -> openDrawer());
    b.setBackground(Ui.press(0, 0, 22));
    b.setContentDescription("Chats");
    return b;
  }

  /** Wrap the page in the drawer + scrim. */
  void installDrawer(String self) {
    side = new Sidebar(this, self);
    shell = new FrameLayout(this);
    // move the already-built page into the shell
    ((ViewGroup) page.getParent()).removeView(page);
    shell.addView(page, frameFill());

    scrim = new View(this);
    scrim.setBackgroundColor(0x66000000);
    scrim.setAlpha(0f);
    scrim.setVisibility(View.GONE);
    scrim.setOnClickListener(v -> closeDrawer());
    shell.addView(scrim, frameFill());

    // The panel takes 86% of screen width, capped at 400dp. For example, 1080px gives 928px before
    // the cap.
    panelW = Math.min(getResources().getDisplayMetrics().widthPixels * 86 / 100, Ui.dp(400));
    side.view.setElevation(Ui.dp(8));
    shell.addView(side.view, new FrameLayout.LayoutParams(panelW, FrameLayout.LayoutParams.MATCH_PARENT));
    side.view.setTranslationX(-panelW);
    side.view.setVisibility(View.INVISIBLE);

    setContentView(shell);
    // installDrawer expects hub to be set.
    JSONObject st = Hub.states.get(hub.id);
    if (st != null) side.render(st);
    // A recreate for a theme flip drops which panel is open; reopen the
    // drawer here, instantly, so the screen returns as it left.
    if (reopenDrawer) {
      // Cleared so that only the first installDrawer after the flip reopens the drawer.
      reopenDrawer = false;
      open = LEFT;
      side.view.setVisibility(View.VISIBLE);
      side.view.setTranslationX(0);
      scrim.setVisibility(View.VISIBLE);
      scrim.setAlpha(1f);
    }
  }

  /**
   * Flip light/dark and rebuild this screen to match with one recreate(),
   * keeping the drawer open if it was.
   */
  void flipTheme() {
    Ui.flipTheme(this);
    // The static flag outlives recreate() and is read back in installDrawer of the new instance.
    reopenDrawer = drawerOpen();
    recreate();
  }

  /** Right panel: a second slide-out on the right edge. */
  void installRight(View panel) {
    right = panel;
    rightW = Math.min(getResources().getDisplayMetrics().widthPixels * 88 / 100, Ui.dp(400));
    right.setElevation(Ui.dp(8));
    shell.addView(right, new FrameLayout.LayoutParams(rightW,
        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
    right.setTranslationX(rightW);
    right.setVisibility(View.INVISIBLE);
    // Keep a 32dp strip at the middle of the right edge free of the system
    // back gesture, so the panel can be swiped open there.
    if (Build.VERSION.SDK_INT >= 29) {
      shell.addOnLayoutChangeListener(
          (v, l, t, r, b, ol, ot, orr, ob) -> {
            // The excluded strip is the right 32dp and 200dp tall, centered vertically, and it is
            // recomputed on every layout.
            int w = r - l;
            int left = w - Ui.dp(32);
            int cy = (b - t) / 2;
            v.setSystemGestureExclusionRects(Collections.singletonList(
                new Rect(left, cy - Ui.dp(100), w, cy + Ui.dp(100))));
          });
    }
  }

  void openDrawer() {
    slide(LEFT, 1f, true);
  }

  void openRight() {
    if (right != null) slide(RIGHT, 1f, true);
  }

  void closeDrawer() {
    if (open != NONE) slide(open, 0f, true);
  }

  boolean drawerOpen() {
    return open == LEFT;
  }

  boolean rightOpen() {
    return open == RIGHT;
  }

  /** Drive a panel to openness k (0..1). abs=false: a finger following;
   *  abs=true: settle, open when k > 0.5, and animate there. */
  private void slide(int which, float k, boolean abs) {
    if (shell == null) return;
    if (which == RIGHT && right == null) return;
    View v = which == LEFT ? side.view : right;
    int w = which == LEFT ? panelW : rightW;
    // A panel entering the slide hides the other one if it is still showing.
    View other = which == LEFT ? right : side.view;
    if (other != null && other.getVisibility() == View.VISIBLE) {
      other.animate().cancel();
      // The other panel is parked fully off its own edge, with no animation, so two panels never
      // show together.
      other.setTranslationX(which == LEFT ? rightW : -panelW);
      other.setVisibility(View.INVISIBLE);
    }
    v.setVisibility(View.VISIBLE);
    scrim.setVisibility(View.VISIBLE);
    // Offset from the resting edge. For example, LEFT with w 900 and k 0.25 gives -675.
    float tx = (which == LEFT ? -w : w) * (1f - k);
    if (abs) {
      boolean wasOpen = open == which;
      // open is decided before animating, and the end action rereads it. If a slide started during
      // the animation reopened the panel, it stays visible.
      open = k > 0.5f ? which : NONE;
      if (open == which) {
        hideKeyboard();
        if (which == LEFT) {
          JSONObject st = Hub.states.get(hub.id);
          if (st != null) side.render(st);
        } else if (!wasOpen) onRightOpened();
      }
      v.animate().translationX(tx).setDuration(200)
          .withEndAction(() -> {
            if (open != which) {
              v.setVisibility(View.INVISIBLE);
              if (open == NONE) scrim.setVisibility(View.GONE);
            }
          }).start();
      scrim.animate().alpha(k).setDuration(200).start();
    } else {
      v.setTranslationX(tx);
      scrim.setAlpha(k);
    }
  }

  /** Hide the soft keyboard of the focused view, if any. */
  private void hideKeyboard() {
    View f = getCurrentFocus();
    if (f != null)
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(f.getWindowToken(), 0);
  }

  @Override
  public void onBackPressed() {
    if (open != NONE) closeDrawer();
    else super.onBackPressed();
  }

  /** Edge swipes drive the panels: the panel follows the finger and settles
   *  on release. A touch that starts on a horizontally scrollable view is
   *  left to it, unless a panel is open or the touch starts at the right
   *  edge. */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    Swap.touch(ev);
    if (shell == null) return super.dispatchTouchEvent(ev);
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = ev.getRawX();
        downY = ev.getRawY();
        dragging = false;
        startOpen = open;
        // An open panel or a touch at the right-panel edge may always start a
        // drag; otherwise not over something that scrolls horizontally.
        boolean grab = right != null
            && downX > getResources().getDisplayMetrics().widthPixels - Ui.dp(40);
        // Drags over a horizontally scrollable view are left to that view, unless a panel is open
        // or the touch starts in the 40dp right strip.
        undecided = open != NONE || grab || !hScrolls(shell, ev.getRawX(), ev.getRawY());
        break;
      case MotionEvent.ACTION_MOVE:
        float dx = ev.getRawX() - downX, dy = ev.getRawY() - downY;
        if (undecided && !dragging) {
          float slop = Ui.dp(14);
          if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) {
            undecided = false; // vertical: defer the rest of the gesture to the pane
          } else if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.6f) {
            // horizontal decides which panel (if any) the drag owns: an open
            // panel only when pushed back toward its edge, a closed one by
            // direction (rightward: left panel, leftward: right panel).
            which = startOpen == LEFT ? (dx < 0 ? LEFT : NONE)
                  : startOpen == RIGHT ? (dx > 0 ? RIGHT : NONE)
                  : dx > 0 ? LEFT : (right != null ? RIGHT : NONE);
            if (which == NONE) undecided = false; // the pane gets the rest
            else {
              dragging = true;
              // Children get ACTION_CANCEL so they drop any press or scroll they began before the
              // drag took over.
              MotionEvent cancel = MotionEvent.obtain(ev);
              cancel.setAction(MotionEvent.ACTION_CANCEL);
              super.dispatchTouchEvent(cancel);
              cancel.recycle();
              hideKeyboard();
            }
          }
        }
        if (dragging) {
          slide(which, Math.max(0f, Math.min(1f, dragged(dx))), false);
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          dragging = false;
          float fin = dragged(ev.getRawX() - downX);
          // From open, release must keep above 0.7 openness to stay open. From closed, 0.3 opens.
          // For example, a 200px pull on an 800px panel gives 0.25 and stays closed.
          float need = startOpen == which ? 0.7f : 0.3f; // closing needs a real pull
          slide(which, fin > need ? 1f : 0f, true);
          return true;
        }
        break;
    }
    return super.dispatchTouchEvent(ev);
  }

  /** The current drag converted to 0..1 openness of the dragged panel. */
  private float dragged(float dx) {
    // For example, with panelW 800 from closed, dx 200 gives 0.25. From open, dx -200 gives 0.75.
    // The right panel mirrors this with the sign flipped.
    return which == LEFT
        ? (startOpen == LEFT ? 1f + dx / panelW : dx / panelW)
        : (startOpen == RIGHT ? 1f - dx / rightW : -dx / rightW);
  }

  /** Whether some visible view under this point can scroll horizontally. */
  private static boolean hScrolls(View v, float x, float y) {
    if (v.getVisibility() != View.VISIBLE) return false;
    int[] xy = new int[2];
    v.getLocationOnScreen(xy);
    // Bounds are in screen coordinates to match getRawX/getRawY.
    if (x < xy[0] || y < xy[1] || x >= xy[0] + v.getWidth() || y >= xy[1] + v.getHeight()) return false;
    if (v.canScrollHorizontally(1) || v.canScrollHorizontally(-1)) return true;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      // Children are tested last to first, the order in which they are drawn on top.
      for (int i = g.getChildCount() - 1; i >= 0; i--)
        if (hScrolls(g.getChildAt(i), x, y)) return true;
    }
    return false;
  }

  /** Drop the current poll and start a fresh one, then refresh the screen. */
  void retryNow() {
    if (hub == null || isFinishing()) return;
    Net.Http h = polling;
    // startPolling bumps gen, so the loop using this stream returns after the close.
    if (h != null) Ui.pool.execute(h::close);
    startPolling();
    refresh();
  }

  // ── lifecycle: resume the event poll + refresh ───────────────────────

  /**
   * The screen to offer for restore: its class name, the intent extras
   * Live.keep lists for it, and the open panel. Null when the screen is not
   * restorable.
   */
  Live.Screen liveScreen() {
    String screen = getClass().getSimpleName();
    String[] keys = Live.keep(screen);
    if (keys == null) return null;
    Live.Screen s = new Live.Screen(screen);
    Bundle in = getIntent().getExtras();
    if (in != null)
      for (String k : keys) {
        Object v = in.get(k);
        // Only these four extra types are kept. Others are skipped.
        if (v instanceof String || v instanceof Long || v instanceof Integer || v instanceof Boolean)
          s.extras.put(k, v);
      }
    // An open panel is screen state; livePanel() restores it.
    if (open != NONE) s.state.put("panel", Integer.toString(open));
    return s;
  }

  /** Reopen the panel named by the restored "panel" state, instantly. */
  void livePanel(Bundle st) {
    String set = Swap.state(this, st, "panel");
    // "1" and "2" are the LEFT and RIGHT values that liveScreen writes with Integer.toString.
    int want = set == null ? NONE
        : "1".equals(set) ? LEFT : "2".equals(set) ? RIGHT : NONE;
    if (want == NONE || shell == null || (want == RIGHT && right == null)) return;
    View v = want == LEFT ? side.view : right;
    open = want;
    v.setVisibility(View.VISIBLE);
    v.setTranslationX(0);
    scrim.setVisibility(View.VISIBLE);
    scrim.setAlpha(1f);
    if (want == RIGHT) onRightOpened();
  }

  /** The text field to carry across a restore (override point); null means
   *  no field. */
  View liveField() {
    return null;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // First visible screen: the app came to the foreground.
    if (started++ <= 0) Update.opened(getApplicationContext());
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Clamped at 0 so an extra stop cannot push the count negative.
    if (--started > 0) return; // another harbor screen is still visible
    started = 0;
    leftAt = SystemClock.elapsedRealtime();
    // Last visible screen stopped: the app left the foreground.
    Update.left(getApplicationContext());
  }

  /** Stamps outFor before handing off to another activity. */
  @Override
  public void startActivityForResult(Intent it, int code, Bundle opts) {
    // Every launch goes through here, including pickImage, so outFor marks time spent in another
    // app.
    outFor = SystemClock.elapsedRealtime();
    super.startActivityForResult(it, code, opts);
  }

  static volatile int started, resumed;
  /** elapsedRealtime() when an activity was started for a result; 0 once a
   *  screen resumes. */
  static volatile long outFor;

  @Override
  protected void onResume() {
    super.onResume();
    outFor = 0;
    resumed++;
    front = true;
    Inbox.resumed(this);
    Gmail.sayPending(this);
    Invites.resumed(this);
    Alive.calm(this);
    top = this;
    resumedAt = SystemClock.elapsedRealtime();
    Swap.resumed(this);
    // Still in front after five seconds: report the shell as ok.
    Ui.main.postDelayed(() -> {
      // Rechecked after the delay, since the screen may have paused or finished meanwhile.
      if (front && !isFinishing()) Ui.pool.execute(Shell::ok);
    }, 5000);
    // A theme flipped underneath this screen (while it was behind another):
    // rebuild in the new palette before the first paint.
    if (myTheme != Ui.themeGen) {
      // The screen being replaced must not start a poll. The new instance starts its own.
      recreate();
      return;
    }
    if (hub != null) {
      startPolling();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed--;
    front = false;
    if (top == this) top = null;
    Inbox.paused(this);
    Invites.paused();
    // No harbor screen resumed two seconds later while an account is
    // signed in: start Alive's burst.
    Ui.main.postDelayed(() -> {
      // resumed counts harbor screens across all instances. At 0 or below, none came back within
      // the 2s.
      if (resumed <= 0 && !Hub.all(getApplicationContext()).isEmpty())
        Alive.burst(getApplicationContext());
    }, 2000);
    // Closing the open stream unblocks the read so the loop can notice gen moved. The close runs
    // on the pool, off the main thread.
    gen++; // stops the poll loop
    Net.Http h = polling;
    if (h != null) Ui.pool.execute(h::close);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    alive.remove(this);
    if (top == this) top = null;
  }

  // Hardware keys count as input for Swap.
  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    Swap.input();
    return super.dispatchKeyEvent(e);
  }

  /**
   * The event stream (override to subscribe). {@code changedChats} names the
   * chats the batch touched; {@code stateChanged} signals a hub state change;
   * {@code resync} = the cursor went back or the transport moved — re-pull
   * everything once.
   */
  void onEvents(Set<String> changedChats, boolean stateChanged, boolean resync) {}

  /**
   * The hub went down ({@code down}=true, with the reason) or is back
   * ({@code down}=false). Screens paint a banner here.
   */
  void onOffline(boolean down, String why) {}

  /** A detail screen just put its panel on screen (override to load it). */
  void onRightOpened() {}

  /** Reload the screen's data (override point). */
  void refresh() {}

  /** Long-poll the hub's events until gen moves on, routing each batch. */
  private void startPolling() {
    // Each start bumps gen, so any older loop sees g != gen and ends. Every post to the main
    // thread rechecks g, so late results from an old loop are dropped.
    int g = ++gen;
    Hub h = hub;
    Ui.pool.execute(() -> {
      int fails = 0;
      boolean first = true;
      boolean shown = false; // an offline state was posted since the last good batch
      while (g == gen) {
        Net.Http s = null;
        boolean opened = false;
        String pc = null;
        Throwable err;
        try {
          // rev starts at -1, so the first poll asks from 0. After a batch it asks from the last
          // revision seen, and that value survives pauses.
          s = h.open("GET", "/v1/events?since=" + Math.max(rev, 0), Hub.POLL_TIMEOUT, true, true);
          opened = true;
          pc = s.pc;
          polling = s;
          // onPause or retryNow may have moved gen while the request was opening. Returning here
          // leaves the stream to the finally block.
          if (g != gen) return;
          int c = s.code();
          if (c >= 400) throw Hub.error(s, c);
          JSONObject ev = new JSONObject(Hub.read(s.in()));
          s.close();
          // Nulling s keeps the finally block from closing the stream a second time.
          s = null;
          polling = null;
          if (g != gen) return;
          long newRev = ev.optLong("rev", 0);
          // a different transport than last time, a failure streak, or a
          // cursor that went back all make this batch a resync
          boolean moved = lastVia != null && !pc.equals(lastVia);
          lastVia = pc;
          // Any failure streak, a transport change or a revision lower than the known one makes
          // the batch a resync. For example, known rev 40 and reported 7 counts as rewound.
          boolean rewound = fails > 0 || moved
              || (rev >= 0 && newRev < rev);
          long prevRev = rev;
          rev = newRev;
          Set<String> changedChats = new HashSet<>();
          JSONArray cc = ev.optJSONArray("changed_chats");
          if (cc != null) {
            for (int i = 0; i < cc.length(); i++) changedChats.add(cc.optString(i));
          }
          boolean stateChanged = ev.optBoolean("state_changed");
          if (ev.optInt("inbox") > 0) Inbox.poke(h, pc);
          // shown means an offline state went out since the last good batch, so the screen is told
          // the hub is back.
          if (shown) {
            Ui.main.post(() -> {
              if (g == gen) {
                offline = false;
                offlineError = null;
                onOffline(false, null);
              }
            });
          }
          // Clearing lastWhy makes the next outage post its reason even if it matches the last
          // one.
          lastWhy = null;
          // The first batch only reports a revision that moved from a known one.
          boolean fire = !changedChats.isEmpty() || stateChanged || rewound;
          // The first batch of a loop fires only if a revision was already known and it moved. For
          // example, rev 12 before a pause and 15 on resume fires as a resync. A fresh screen at
          // rev -1 fires nothing.
          if (first) fire = prevRev >= 0 && rev != prevRev;
          if (fire) {
            // A first batch that fires is always treated as a resync, because the changes made
            // while paused are not listed.
            final boolean rs = rewound || (first && prevRev >= 0);
            Ui.main.post(() -> {
              if (g == gen) onEvents(changedChats, stateChanged || rs, rs);
            });
          }
          fails = 0;
          first = false;
          shown = false;
          continue;
        } catch (Exception e) {
          err = e;
        } finally {
          if (s != null) {
            try {
              s.close();
            } catch (Exception ignore) {
            }
            polling = null;
          }
        }
        // A superseded loop exits silently, without reporting the failure or posting offline.
        if (g != gen) return;
        boolean apiError = err instanceof Hub.ApiError;
        if (apiError && ((Hub.ApiError) err).signin && Account.needsSignIn(this)) {
          Ui.main.post(() -> {
            // Posted to the main thread and gated on gen like the other updates.
            if (g == gen) signInAgain();
          });
        }
        // Failures before a stream opened have no transport pc to blame.
        if (opened) h.failed(pc, err);
        // a read timeout on an open stream with no failure streak: re-arm at once
        if (opened && err instanceof SocketTimeoutException && fails == 0) continue;
        fails++;
        if (Route.showsOffline(apiError || err instanceof Net.Refused, fails)) {
          String why = h.whyDown(err);
          // The offline state is posted once per outage, and again only when the reason text
          // changes.
          if (!shown || !why.equals(lastWhy)) {
            lastWhy = why;
            final Throwable cause = err;
            Ui.main.post(() -> {
              if (g == gen) {
                offline = true;
                offlineError = cause;
                onOffline(true, why);
              }
            });
            shown = true;
          }
        }
        try {
          // The delay grows with the failure count from Route.retryDelay. An interrupt does not
          // end the loop.
          Thread.sleep(Route.retryDelay(fails));
        } catch (InterruptedException ie) {
          // the loop ends only when gen moves on
        }
      }
    });
  }
}
