/*
 * The start screen draws sign-in, the account card, invitations and the workspace list into one
 * scrolling column, and rebuilds that column from scratch on each render. Incoming VIEW intents go
 * through handleLink. A chat link with an approve field is handed to LocalApi.ask along with what
 * Android reports about the launcher. Any other chat link is stored in shared preferences with a
 * timestamp and resolved later by openPending, which asks workspaces in ranked order where the
 * chat lives and then opens it. Background steps run on Ui.pool and post back to Ui.main, and the
 * busy and resolving flags keep sign-in, redraws and link lookups from overlapping.
 */
package dev.harbor.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import org.json.JSONObject;

/**
 * The start screen: sign-in, the account, invitations and the list of
 * workspaces. Chat links and the sign-in callback land here too.
 */
public class Hubs extends Base {

  /**
   * The column inside the scroll view; render empties and refills it on every call.
   */
  private LinearLayout list;
  /**
   * busy is set while sign-in, an invitation answer or a recheck runs, and openPending and refresh
   * return early while it is set; resolving stays set from the start of a link lookup until its
   * result is posted back, so a second lookup can't start.
   */
  private boolean busy, resolving;
  /**
   * Message from the last failed background step, drawn in red by render; null hides it.
   */
  private String error;
  boolean restoring; // while set, render() shows nothing; cleared in onStop

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    page = Ui.col(this);
    page.setBackgroundColor(Ui.BG);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    list = Ui.col(this);
    list.setPadding(Ui.dp(20), Ui.dp(24), Ui.dp(20), Ui.dp(24));
    scroll.addView(list);
    page.addView(scroll, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(page);
    // A link in the launch intent is handled first. Otherwise, when signed
    // in: finish a restore or an update if one is under way, else open the
    // last workspace.
    if (b == null && !handleLink(getIntent(), true) && !Account.needsSignIn(this)) {
      // When either of these returns true, openLast is skipped.
      if (Swap.restore(this)) return;
      if (Update.resume(this)) return;
      openLast();
    }
  }

  /** Opens the last workspace opened, or the only one there is. */
  private void openLast() {
    String go = Hub.last(this);
    List<Hub> all = Hub.all(this);
    if (go == null && all.size() == 1) go = all.get(0).id;
    // With no remembered workspace and two or more known, nothing opens; a remembered id that
    // Hub.get no longer finds is ignored.
    if (go != null && Hub.get(this, go) != null) open(go);
  }

  @Override
  protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // fresh is false here, so launcher may also consult getCurrentCaller; the return value is not
    // needed.
    handleLink(i, false);
  }

  /**
   * Handles chat links, the sign-in callback and old pairing links.
   * Returns true when the intent was handled here.
   *
   * @param fresh true when called from onCreate, false from onNewIntent.
   */
  private boolean handleLink(Intent i, boolean fresh) {
    if (i == null) return false;
    if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
      // Scheme and host are matched case-insensitively here, but the pairing check below matches
      // them exactly.
      if ("harbor".equalsIgnoreCase(i.getData().getScheme())
        && "chat".equalsIgnoreCase(i.getData().getHost())) {
        ChatLink ask = ChatLink.parse(i.getDataString());
        // The launcher details are gathered while the link intent is still current; replacing the
        // intent afterwards means a later onCreate or onResume won't see the link again.
        if (ask != null && ask.approve != null) {
          LocalGate.Sources s = launcher(i, fresh);
          // Replace the intent so the link isn't handled a second time.
          setIntent(new Intent(this, Hubs.class));
          LocalApi.ask(this, ask.gid, ask.approve, s);
          return true;
        }
        // The app the link came from, if any.
        String[] from = ask == null ? null : referrerApp(i);
        setIntent(new Intent(this, Hubs.class));
        // Returning false lets onCreate carry on to the signed-in path and openLast.
        if (ask == null) {
          Ui.toast(this, "That isn't a Harbor chat link");
          return false;
        }
        // The link is stored before it is opened, so if openPending can't run yet (signed out,
        // busy, no workspaces) a later onResume, sign-in or recheck picks it up within 15 minutes.
        keepLink(this, i.getDataString(), from);
        openPending();
        return true;
      }
      if (Account.isCallback(i)) {
        Uri cb = i.getData();
        setIntent(new Intent(this, Hubs.class));
        // Setting busy before the redraw swaps the sign-in button for the "Signing in…" text.
        busy = true; error = null; render();
        Ui.pool.execute(() -> {
          String err = null;
          try { Account.finish(this, cb); } catch (Exception e) { err = Hub.why(e); }
          String fin = err;
          Ui.main.post(() -> {
            // busy is cleared before openPending, because openPending returns early while it is
            // set.
            busy = false; error = fin;
            render();
            List<Hub> got = Hub.all(this);
            // A pending link takes priority; otherwise the app auto-opens only when there is
            // exactly one workspace and no invitations, so an invitation is never hidden behind a
            // chat screen.
            if (fin == null && pending(this)) openPending();
            else if (fin == null && got.size() == 1 && Account.invites(this).length() == 0)
              open(got.get(0).id);
          });
        });
        return true;
      }
      // Old local pairing links: there is nothing to pair anymore.
      if ("harbor".equals(i.getData().getScheme()) && "pair".equals(i.getData().getHost())) {
        Ui.toast(this, "Pairing codes are gone: sign in with Google instead.");
        return true;
      }
    }
    return false;
  }

  /** Opens a workspace's chats and remembers it as the last one. */
  private void open(String id) {
    // Stored as the last workspace, this is what openLast picks on the next start.
    Hub.setLast(this, id);
    Away.forget(this, id);
    startActivity(new Intent(this, Chats.class).putExtra("hub", id));
  }

  @Override void refresh() {
    // No redraw while busy; the background step that set busy redraws when it finishes.
    if (!busy && !isFinishing()) render();
  }

  @Override protected void onStop() {
    super.onStop();
    restoring = false;
  }

  @Override protected void onResume() {
    super.onResume();
    // Draws from stored state and tries any pending link right away; the background renewal below
    // redraws and tries the link again, so it still opens if openPending returned early here, for
    // example because no workspaces were known yet.
    render();
    openPending();
    // Renew the account in the background, then draw again.
    if (!Account.needsSignIn(this) && !busy) Ui.pool.execute(() -> {
      // Renewal failures are ignored here; the screen just keeps the stored account state.
      try { Account.renew(this, false); } catch (Exception e) {}
      Ui.main.post(() -> { if (!isFinishing() && !busy) { render(); openPending(); } });
    });
  }

  /** How long a kept link stays pending: 15 minutes. */
  private static final long PENDING_FOR = 900000L;

  /**
   * All four keys are written together; a null from becomes two empty strings, and an empty
   * package later makes the posted context carry a null app.
   */
  static void keepLink(android.content.Context c, String url, String[] from) {
    Ui.prefs(c).edit()
      .putString("chat_link", url)
      .putLong("chat_link_at", System.currentTimeMillis())
      .putString("chat_link_app", from == null ? "" : from[0])
      .putString("chat_link_pkg", from == null ? "" : from[1])
      .apply();
  }

  /**
   * A link kept 14 minutes ago is still pending, and one kept 15 or more minutes ago is not; a
   * missing timestamp defaults to 0, so the difference is huge and the result is false.
   */
  static boolean pending(android.content.Context c) {
    android.content.SharedPreferences p = Ui.prefs(c);
    long at = p.getLong("chat_link_at", 0);
    return p.getString("chat_link", null) != null
      && System.currentTimeMillis() - at < PENDING_FOR;
  }

  /**
   * Reads the kept link back and clears it, whether it is still pending
   * or not. Returns null when there is no pending link.
   */
  private ChatLink takeLink() {
    // Freshness is checked before reading, so an expired link parses to null but is still removed
    // below and never lingers.
    boolean fresh = pending(this);
    android.content.SharedPreferences p = Ui.prefs(this);
    String link = p.getString("chat_link", null);
    ChatLink l = fresh ? ChatLink.parse(link) : null;
    if (l != null) {
      l.appLabel = p.getString("chat_link_app", "");
      l.appPkg = p.getString("chat_link_pkg", "");
    }
    p.edit().remove("chat_link").remove("chat_link_at")
      .remove("chat_link_app").remove("chat_link_pkg").apply();
    return l;
  }

  /**
   * Opens a kept chat link: asks the workspaces, in ChatLink.order, where
   * the chat lives. If none knows it and the first one couldn't be
   * reached, that one is taken with the link's gid. The link's context is
   * then posted to the chat.
   */
  private void openPending() {
    if (resolving || busy || Account.needsSignIn(this)
        || !pending(this)) return;
    List<Hub> workspaces = Hub.all(this);
    // With no workspaces the link stays stored, untouched, for a later call while it is still
    // pending.
    if (workspaces.isEmpty()) return;
    // The link is cleared from preferences before the lookup starts, so later calls find nothing
    // to take.
    ChatLink link = takeLink();
    if (link == null) return;
    // resolving is set on the main thread and cleared only in the posted result.
    resolving = true;
    Ui.pool.execute(() -> {
      // Names of each workspace's PCs, for ordering them against the link.
      List<List<String>> labels = new java.util.ArrayList<>();
      // labels.get(k) belongs to workspaces.get(k): the PC's own name first, then each endpoint
      // label; eps is locked because other threads may change it.
      for (Hub hub : workspaces) {
        List<String> names = new java.util.ArrayList<>();
        names.add(hub.pcName);
        synchronized (hub.eps) { for (Hub.Ep e : hub.eps) names.add(e.label()); }
        labels.add(names);
      }
      // order holds indexes into workspaces, ranked against the PC named in the link.
      List<Integer> order = ChatLink.order(labels, link.pc);
      Hub room = null, down = null;
      String chat = null, miss = null;
      for (int i : order) {
        Hub hub = workspaces.get(i);
        try {
          // The full link is URL-encoded as UTF-8 into the query; each workspace gets 10 seconds.
          JSONObject r = hub.call("GET",
            "/v1/chat_link?url=" + java.net.URLEncoder.encode(link.url(), "UTF-8"),
            null, 10000);
          // A null, missing or empty "chat" means this workspace doesn't have it; only the first
          // such answer's "missing" text is kept.
          String got = r.isNull("chat") ? "" : r.optString("chat", "");
          if (!got.isEmpty()) { room = hub; chat = got; break; }
          if (miss == null) miss = r.optString("missing", "");
        } catch (Hub.ApiError e) {
          // Without /v1/chat_link (404), look the chat up in the PC's state.
          if (e.code != 404) { if (miss == null) miss = e.getMessage(); continue; }
          try {
            // The chat id falls back to the link's gid when the state entry has no id.
            JSONObject c = Hub.chat(hub.state(), link.gid);
            if (c != null) { room = hub; chat = c.optString("id", link.gid); break; }
          } catch (java.io.IOException unreachable) {
            // Only the first unreachable workspace is remembered.
            if (down == null) down = hub;
          }
        } catch (java.io.IOException unreachable) {
          if (down == null) down = hub;
        }
      }
      // Nobody knew the chat and the first workspace in order couldn't be
      // reached: take that one with the link's gid.
      boolean guessed = false;
      // Example: order is [2, 0], workspace 2 is unreachable and workspace 0 returns 404 without
      // the chat in its state; miss stays null and down is workspace 2, so it is taken. Any answer
      // at all, even one with an empty "missing", sets miss and prevents the guess.
      if (room == null && miss == null && down != null
        && down == workspaces.get(order.get(0))) {
        room = down;
        chat = link.gid;
        guessed = true;
      }
      Hub carrier = room;
      String warn = null;
      // Precedence: a context the link couldn't carry is reported first; a guessed chat skips the
      // post because no PC confirmed it; otherwise the context is posted to the found chat.
      if (link.contextError != null)
        warn = "The link's context was left out: " + ("too long".equals(link.contextError)
          ? "it's over 4 KB" : "it couldn't be read");
      else if (link.context != null && room != null && guessed)
        warn = "The link's context wasn't passed on: no PC answered";
      else if (link.context != null && carrier != null) try {
        JSONObject body = new JSONObject()
          .put("text", link.context)
          .put("from", link.from)
          .put("app", link.appPkg.isEmpty() ? JSONObject.NULL
            : new JSONObject()
            .put("label", link.appLabel)
            .put("package", link.appPkg));
        // The chat id goes into the path unencoded; the post gets 15 seconds.
        carrier.call("POST", "/v1/chats/" + chat + "/context",
          body, 15000);
      } catch (Hub.ApiError e) {
        // The error text "no such call" is mapped to advice to update the PC's app.
        warn = "no such call".equals(e.getMessage())
          ? "The link's context wasn't passed on: update Harbor on that PC"
          : "The link's context wasn't passed on: " + e.getMessage();
      } catch (Exception e) {
        warn = "The link's context wasn't passed on: " + Hub.why(e);
      }
      // Example: miss is "" (an answer without "missing") gives "Chat not found"; a non-empty miss
      // is shown as it is.
      String fail = miss != null && !miss.isEmpty() ? miss : "Chat not found";
      final Hub room2 = room;
      final String chat2 = chat;
      final String warn2 = warn;
      Ui.main.post(() -> {
        resolving = false;
        // resolving is cleared before this check, so a later screen can resolve links even if this
        // one closed.
        if (isFinishing() || isDestroyed()) return;
        if (room2 == null) {
          Ui.toast(this, fail);
          // With no chat found, the screen falls back to the last workspace.
          openLast();
        } else {
          // Marks the workspace as last and starts its chat list, then opens the chat itself.
          open(room2.id);
          Chat.open(this, room2, chat2);
          if (warn2 != null) Ui.toast(this, warn2);
        }
      });
    });
  }

  // ---- ui ------------------------------------------------------------

  private void render() {
    list.removeAllViews();
    // While restoring, the column is left empty.
    if (restoring) return;
    list.addView(Ui.title(this, "Harbor", 44), Ui.margins(Ui.fill(), 4, 24, 4, 8));

    if (Account.needsSignIn(this)) {
      // A past sign-in that now needs renewing gets the "ran out" text; a first-time user gets the
      // introduction.
      String why = Account.signedIn(this)
        ? "Your sign-in ran out. Sign in again to reach your PCs."
        : "Your Harbor chats on your phone. Sign in with the Google account you "
        + "use in Harbor on your PC, or the one a workspace invited.";
      list.addView(Ui.text(this, why, 17, Ui.G700),
        Ui.margins(Ui.fill(), 4, 8, 4, 28));
      if (busy) {
        list.addView(Ui.text(this, "Signing in\u2026", 15, Ui.G700),
          Ui.margins(Ui.fill(), 4, 0, 4, 12));
      } else {
        list.addView(Ui.button(this, "Sign in with Google", true, v -> signIn()),
          Ui.fill());
      }
      if (error != null) {
        list.addView(Ui.text(this, error, 14, Ui.RED),
          Ui.margins(Ui.fill(), 4, 14, 4, 0));
        // Try again is hidden while a sign-in is already running.
        if (!busy)
          list.addView(Ui.button(this, "Try again", false, v -> signIn()),
            Ui.margins(Ui.fill(), 0, 10, 0, 0));
      }
      list.addView(Ui.text(this,
        "No pairing codes: once you're signed in, the PCs of your workspaces "
        + "show up here and connect directly, encrypted with each PC's own key.",
        13, Ui.G700), Ui.margins(Ui.fill(), 4, 24, 4, 0));
      // The signed-out screen shows nothing below this.
      return;
    }

    // The account row; tapping it opens the account menu.
    LinearLayout who = Ui.cardRow(this, Ui.I_USER,
      Account.name(this), Account.email(this), Ui.FG, v -> accountMenu());
    who.addView(Ui.chevron(this));
    LinearLayout wcard = Ui.card(this);
    wcard.addView(who, Ui.fill());
    list.addView(wcard, Ui.margins(Ui.fill(), 0, 8, 0, 0));

    if (error != null)
      list.addView(Ui.text(this, error, 14, Ui.RED),
        Ui.margins(Ui.fill(), 4, 12, 4, 0));

    // Invitations are drawn between the account card and the workspaces.
    invitations();

    List<Hub> hubs = Hub.all(this);
    list.addView(Ui.text(this, "Your workspaces", 15, Ui.G700),
      Ui.margins(Ui.fill(), 6, 20, 6, 8));
    if (hubs.isEmpty()) {
      // While busy the empty state says the app is looking; otherwise "Check again" forces a
      // renewal through recheck.
      list.addView(Ui.text(this, busy
        ? "Looking for your PCs\u2026"
        : "No PCs in your workspaces yet. Open Harbor 0.85 or newer on a PC and sign in there with this account, or ask whoever invited you to sign in on theirs.",
        15, Ui.G700), Ui.margins(Ui.fill(), 6, 0, 6, 16));
      if (!busy)
        list.addView(Ui.button(this, "Check again", false, v -> recheck()), Ui.fill());
      return;
    }

    LinearLayout card = Ui.card(this);
    boolean first = true;
    for (Hub hub : hubs) {
      // Gaps go between rows only, not before the first.
      if (!first) card.addView(Ui.gap(this));
      first = false;
      card.addView(hubRow(hub), Ui.fill());
    }
    list.addView(card, Ui.fill());
  }

  /** Invitations you can accept or decline. */
  private void invitations() {
    org.json.JSONArray inv = Account.invites(this);
    if (inv.length() == 0) return;
    list.addView(Ui.text(this, "Invitations", 15, Ui.G700),
      Ui.margins(Ui.fill(), 6, 20, 6, 8));
    for (int i = 0; i < inv.length(); i++) {
      JSONObject v = inv.optJSONObject(i);
      // Entries that aren't objects are skipped; a missing ws_name shows as "A workspace", and the
      // inviter sentence appears only when inviter_name is present.
      if (v == null) continue;
      LinearLayout c = Ui.card(this);
      String name = v.optString("ws_name").isEmpty() ? "A workspace" : v.optString("ws_name");
      String by = v.optString("inviter_name").isEmpty() ? ""
        : v.optString("inviter_name") + " invited " + v.optString("email") + ". ";
      c.addView(Ui.cardRow(this, Ui.I_USERS,
        "Join " + name + "?",
        by + "You'd share all of its PCs and chats.",
        Ui.FG, null), Ui.fill());
      LinearLayout btns = Ui.row(this);
      btns.setPadding(Ui.dp(14), 0, Ui.dp(14), Ui.dp(14));
      // Each card captures its own invite id for the buttons.
      String id = v.optString("id");
      btns.addView(Ui.button(this, "Accept", true, x -> answer(id, true)), Ui.weight());
      btns.addView(Ui.button(this, "Decline", false, x -> answer(id, false)),
        Ui.margins(Ui.weight(), 10, 0, 0, 0));
      c.addView(btns, Ui.fill());
      list.addView(c, Ui.margins(Ui.fill(), 0, 0, 0, 10));
    }
  }

  private void answer(String invite, boolean join) {
    busy = true; render();
    Ui.pool.execute(() -> {
      String err = null, name = null;
      // A non-null name is what triggers the "You joined" toast.
      try { name = Account.answer(this, invite, join); }
      catch (Exception e) { err = Hub.why(e); }
      String ne = err, nm = name;
      Ui.main.post(() -> {
        busy = false; error = ne;
        if (nm != null) Ui.toast(this, "You joined " + nm);
        render();
      });
    });
  }

  private void signIn() {
    busy = true; error = null; render();
    // An empty err is shown as no message, but unlike null it doesn't trigger the pending-link or
    // single-workspace auto-open.
    Account.start(this, err -> {
      busy = false;
      error = err == null || err.isEmpty() ? null : err;
      render();
      if (err == null) {
        List<Hub> hubs = Hub.all(this);
        if (pending(this)) openPending();
        else if (hubs.size() == 1 && Account.invites(this).length() == 0)
          open(hubs.get(0).id);
      }
    });
  }

  private void recheck() {
    busy = true; render();
    Ui.pool.execute(() -> {
      String err = null;
      // true forces the renewal, unlike the quiet one in onResume; errors are shown and a pending
      // link is then tried again.
      try { Account.renew(this, true); } catch (Exception e) { err = Hub.why(e); }
      String why = err;
      Ui.main.post(() -> {
        busy = false; error = why;
        render();
        openPending();
      });
    });
  }

  /**
   * The app that launched this intent, as label + package; null when
   * there is none or it is this app.
   */
  private String[] referrerApp(Intent i) {
    // getReferrer reports EXTRA_REFERRER or REFERRER_NAME from the intent ahead of what the system
    // recorded, so the copy drops both and becomes the current intent, leaving the system's own
    // record.
    Intent c = new Intent(i);
    c.removeExtra(Intent.EXTRA_REFERRER);
    c.removeExtra("android.intent.extra.REFERRER_NAME");
    setIntent(c);
    Uri r = getReferrer();
    // Only an android-app referrer carries a package, as its host.
    if (r == null || !"android-app".equals(r.getScheme())) return null;
    String pkg = r.getHost();
    if (pkg == null || pkg.isEmpty()) return null;
    if (pkg.equals(getPackageName())) return null;
    String label = "";
    try {
      android.content.pm.PackageManager pm = getPackageManager();
      // If the label can't be read it stays "", but the package is still returned.
      label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
    } catch (Exception ignored) {}
    return new String[] { label, pkg };
  }

  /**
   * Collects what Android reports about who launched this intent, for
   * {@link LocalGate}.
   */
  private LocalGate.Sources launcher(Intent i, boolean fresh) {
    LocalGate.Sources s = new LocalGate.Sources();
    s.sdk = Build.VERSION.SDK_INT;
    s.fresh = fresh;
    // Only a Uri extra is taken; a value of any other type leaves extraReferrer null. These extra
    // fields keep what the intent claims, alongside what Android reports below.
    s.extraReferrer = i.getParcelableExtra(Intent.EXTRA_REFERRER)
      instanceof Uri ? ((Uri) i.getParcelableExtra(Intent.EXTRA_REFERRER)).toString() : null;
    s.extraReferrerName = i.getStringExtra(Intent.EXTRA_REFERRER_NAME);
    // On API 34 and up, the launching uid is turned into a package only when exactly one package
    // has that uid; a shared uid leaves launchedUidPkg null.
    if (s.sdk >= 34) {
      s.launchedPkg = getLaunchedFromPackage();
      int uid = getLaunchedFromUid();
      if (uid >= 0) {
        String[] pkgs = getPackageManager().getPackagesForUid(uid);
        if (pkgs != null && pkgs.length == 1)
          s.launchedUidPkg = pkgs[0];
      }
    }
    // Activity.getCurrentCaller() is reached by reflection; failures are
    // only logged.
    if (s.sdk >= 35 && !fresh) {
      try {
        Object caller = Activity.class.getMethod(
          "getCurrentCaller").invoke(this);
        if (caller != null) {
          Object p = caller.getClass().getMethod("getPackage")
            .invoke(caller);
          if (p instanceof String)
            s.currentPkg = (String) p;
          Object uid = caller.getClass().getMethod("getUid")
            .invoke(caller);
          if (uid instanceof Integer && (Integer) uid >= 0) {
            String[] pkgs = getPackageManager()
              .getPackagesForUid((Integer) uid);
            if (pkgs != null && pkgs.length == 1)
              s.currentUidPkg = pkgs[0];
          }
        }
      } catch (Exception | LinkageError e) {
        android.util.Log.i("harbor-localapi",
          "LOCALAPI getCurrentCaller: " + e); }
    }
    s.callingPkg = getCallingPackage();
    // Drop the referrer extras from the intent before reading the referrer.
    Intent sanitized = new Intent(i);
    sanitized.removeExtra(Intent.EXTRA_REFERRER);
    sanitized.removeExtra("android.intent.extra.REFERRER_NAME");
    setIntent(sanitized);
    // With the extras stripped from the current intent, this is the referrer the system recorded,
    // kept apart from extraReferrer.
    Uri ref = getReferrer();
    s.referrer = ref == null ? null : ref.toString();
    return s;
  }

  private void accountMenu() {
    Ui.dialog(this)
      .setTitle(Account.name(this))
      .setMessage(Account.email(this) + "\n\nSigning out forgets your PCs on this "
        + "phone; they stop taking it. To use another Google account, sign out and "
        + "sign in again.")
      .setNegativeButton("Cancel", null)
      .setNeutralButton("Refresh", (d, w) -> recheck())
      .setPositiveButton("Sign out", (d, w) -> {
        // After sign-out the error is cleared and the screen redrawn from the new account state.
        Account.signOut(this); error = null; render();
      })
      .show();
  }

  /**
   * One workspace: name, PC count, a status dot and a chevron. The status
   * line and dot are filled in once the workspace answers; a long press
   * opens its settings.
   */
  private View hubRow(Hub hub) {
    // The dot starts grey and is recoloured once the workspace's state call finishes.
    final View dot = Ui.dot(this,
      Ui.G500, 10);
    JSONObject ws = Account.workspace(this,
      Account.wsOf(hub) == null ? "" : Account.wsOf(hub));
    org.json.JSONArray pcs = ws == null ? null : ws.optJSONArray("pcs");
    // The count is the workspace's "pcs" array when the account knows it, else endpoints plus the
    // PC itself: two endpoints and no record gives "3 PCs".
    int n = pcs == null ? hub.eps.size() + 1 : pcs.length();
    LinearLayout row = Ui.cardRow(this, Ui.I_USERS, hub.label(),
      n + (n == 1 ? " PC" : " PCs"), Ui.FG, v -> open(hub.id));
    row.addView(dot, Ui.margins(new LinearLayout.LayoutParams(
      Ui.dp(10), Ui.dp(10)), 8, 0, 8, 0));
    row.addView(Ui.chevron(this));
    // The status text is found by position, the second child of the row's second child, so it
    // relies on the layout Ui.cardRow builds.
    android.widget.TextView status =
      (android.widget.TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1);
    row.setOnLongClickListener(v -> {
      startActivity(new Intent(this, Settings.class).putExtra("hub", hub.id));
      return true;
    });
    Ui.pool.execute(() -> {
      String line; int col;
      try {
        JSONObject s = hub.state();
        String via = hub.viaName();
        line = n + (n == 1 ? " PC" : " PCs") + " \u00b7 "
          + (via.isEmpty() ? s.optString("hub_name", hub.labelOn("")) : via) + " answers";
        JSONObject g = s.optJSONObject("guest");
        if (g != null && !g.optBoolean("start", true)) line += " \u00b7 you can't start chats there";
        col = Ui.GREEN;
      } catch (Exception e) { line = hub.whyDown(e); col = Ui.RED; }
      String ln = line; int cl = col;
      Ui.main.post(() -> { status.setText(ln);
        dot.setBackground(Ui.round(cl, 0, 5)); });
    });
    return row;
  }
}
