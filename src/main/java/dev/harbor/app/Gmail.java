/*
 * Shows a sheet of the Google accounts a hub reports for its Gmail app, and lets the user make one
 * the default, sign one out, or add one; every hub answer re-renders the sheet. Adding goes down a
 * chain and stops at the first step that works: Google's account sheet on Android 14 and later, or
 * Android's account chooser before it, then Google Identity authorization for an offline server
 * code, then AccountManager's server auth code, and last a browser sign-in whose redirect is
 * caught on a loopback socket. Each fallback records its reason through note. The chooser and
 * consent screens come back through result(), which reads the static picking fields set just
 * before they start.
 */
package dev.harbor.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Connects Google accounts so the agents on a PC can use their mail; the sign-in stays on the PC. */
final class Gmail {
    /**
     * Request codes for the account chooser and Google's consent screen; result() handles only
     * these two and ignores any other code.
     */
    static final int PICK = 1697, CONSENT = 1698;
    /**
     * Space-separated: authorize() splits it into two Scope objects at indexes 0 and 1, while
     * code() puts the whole string into the AccountManager scope.
     */
    static final String SCOPES = "https://www.googleapis.com/auth/gmail.modify https://www.googleapis.com/auth/gmail.settings.basic";
    /**
     * Run whenever a Gmail sheet is dismissed.
     */
    static Runnable changed;
    /**
     * At most one sheet is kept; render() dismisses the previous one before building the next.
     */
    private static Sheet sheet;
    /** Logs why the last add fell back, and keeps it for the sheet to show. */
    private static void note(Activity a, String why) {
        Log.w("HarborGmail", why);
        // Stored under gmail_why so render() can show it as "Last try" on later openings; add()
        // clears it at the start of each attempt.
        Ui.prefs(a).edit().putString("gmail_why", why).apply();
    }

    /** Toasts now while an activity is resumed, else keeps the text for sayPending. */
    private static volatile String outcome;
    private static void say(Activity a, String text) {
        // While Base.resumed is positive the toast shows at once on the application context;
        // otherwise the text waits in outcome, replacing any earlier unshown text.
        if (Base.resumed > 0) Ui.toast(a.getApplicationContext(), text);
        else outcome = text;
    }
    /** Shows a result kept by say, once. */
    static void sayPending(Activity a) {
        // Read, then cleared before the toast, so each kept text shows only once.
        String text = outcome;
        if (text == null) return;
        outcome = null;
        Ui.toast(a, text);
    }

    /** The connected accounts as a one-line status. */
    static String summary(JSONObject app) {
        JSONArray accounts = app.optJSONArray("accounts");
        // A missing accounts array counts as zero accounts.
        int n = accounts == null ? 0 : accounts.length();
        if (n == 0) return "Not connected: agents on this PC can't use Gmail";
        if (n == 1) return accounts.optJSONObject(0).optString("email");
        return n + " accounts";
    }
    // What a pending chooser or consent result belongs to.
    private static Hub picking;
    private static String pickingClient;
    private static Account pickingAccount;

    /** The Gmail sheet over the current screen: the connected accounts and the add. */
    static void show(Activity a, Hub hub) {
        // Fetches the app state from the hub through Ui.bg and builds the sheet from the answer.
        Ui.bg(a, () -> hub.get("/v1/apps/gmail"), app -> render(a, hub, app));
    }

    private static void render(Activity a, Hub hub, JSONObject app) {
        // Re-renders after default, sign-out or a finished add replace the open sheet instead of
        // stacking a new one.
        if (sheet != null) sheet.dismiss();
        sheet = new Sheet(a, "Gmail");
        Sheet s = sheet;
        JSONArray accounts = app.optJSONArray("accounts");
        int n = accounts == null ? 0 : accounts.length();

        s.body.addView(Ui.text(a, "Agents on " + hub.label() + " can read, send and sort the mail of these Google accounts,"
                + " only when you ask them to. The sign-in stays on the PC.", 14, Ui.G700),
                Ui.margins(Ui.fill(), 6, 0, 6, 12));

        if (n > 0) {
            LinearLayout card = s.card();
            for (int i = 0; i < n; i++) {
                JSONObject acct = accounts.optJSONObject(i);
                // Null entries are skipped but still counted in n, and n also picks the subtitle
                // wording.
                if (acct == null) continue;
                String email = acct.optString("email");
                boolean dflt = acct.optBoolean("default");
                // The gap goes only between rows, never before the first.
                if (card.getChildCount() > 0) card.addView(Ui.gap(a));
                // With two accounts the default one reads "Default: …"; a lone account reads
                // "Connected"; any non-default account reads "Tap to make it the default".
                String sub = dflt ? (n > 1 ? "Default: agents use it unless they name another" : "Connected")
                        : "Tap to make it the default";
                LinearLayout row = Ui.cardRow(a, Ui.I_USER, email, sub, Ui.FG,
                        dflt ? null : v -> post(a, hub, "default", email));
                View actions = Ui.danger(Ui.button(a, "Sign out", false,
                        v -> confirmOut(a, hub, email)));
                row.addView(actions);
                Ui.wrapSub(row, 2);
                card.addView(row, Ui.fill());
            }
        }

        // Whether the phone can sign in itself, or only through the browser.
        boolean client = !app.isNull("web_client_id") && !app.optString("web_client_id").isEmpty();
        boolean browser = app.optBoolean("browser");
        LinearLayout card = s.card();
        // With neither a Web client nor browser support, the sheet offers no add row, only a
        // pointer to the PC.
        if (!client && !browser) {
            card.addView(Ui.cardRow(a, Ui.I_ALERT, "Connect from the PC",
                    "This PC's Harbor has no Google client to sign in with: connect Gmail in Settings › Integrations there.",
                    Ui.FG, null), Ui.fill());
        } else {
            // The subtitle follows add(): with a Web client the phone names the account itself,
            // without one the browser does it.
            LinearLayout add = Ui.cardRow(a, Ui.I_PLUS, n == 0 ? "Connect a Google account"
                    : "Add another account", client ? "Pick it from your phone's accounts" : "Sign in with Google in the browser",
                    Ui.FG, v -> add(a, hub, app));
            add.addView(Ui.chevron(a));
            card.addView(add, Ui.fill());
            card.addView(Ui.text(a, "Google may say it hasn't verified Harbor: tap Advanced, then Go to Harbor.",
                    13, Ui.G700), Ui.margins(Ui.fill(), 16, 2, 16, 12));
        }

        // Say what the last add ended on.
        String why = Ui.prefs(a).getString("gmail_why", "");
        if (!why.isEmpty()) s.body.addView(Ui.text(a, "Last try: " + why, 12, Ui.G700),
                Ui.margins(Ui.fill(), 6, 0, 6, 8));

        s.dialog.setOnDismissListener(d -> { if (changed != null) changed.run(); });
        s.show();
    }

    private static void confirmOut(Activity a, Hub hub, String email) {
        Ui.dialog(a).setTitle("Sign " + email + " out?")
                .setMessage("Agents on " + hub.label() + " lose its mail, and Google forgets Harbor's access.")
                .setPositiveButton("Sign out", (dd, w) -> post(a, hub, "signout", email))
                .setNegativeButton("Cancel", null).show();
    }

    private static void post(Activity a, Hub hub, String op, String email) {
        // op is "default" or "signout"; the hub answers with the updated app state, which is
        // rendered again.
        Ui.bg(a, () -> hub.call("POST", "/v1/apps/gmail/" + op,
                new JSONObject().put("email", email)), app -> render(a, hub, app));
    }

    /** Starts an add: the account sheet on Android 14 and later, the account chooser before it, the browser when the hub has no Web client. */
    private static void add(Activity a, Hub hub, JSONObject app) {
        String web = app.isNull("web_client_id") ? "" : app.optString("web_client_id");
        // Cleared first, so the reason shown later belongs to this attempt only.
        Ui.prefs(a).edit().remove("gmail_why").apply();
        // No Web client: straight to the browser, with no account to pin the sign-in to.
        if (web.isEmpty()) { note(a, "this PC's Harbor has no Web client, so the browser"); browser(a, hub, null); return; }
        // API level 34 is the first release with CredentialManager, which GooglePicker needs.
        if (android.os.Build.VERSION.SDK_INT >= 34) sheet(a, hub, web); else chooser(a, hub, web);
    }

    /** Names the account with Google's account sheet, then asks for authorization for it. */
    private static void sheet(Activity a, Hub hub, String web) {
        // 16 random bytes encode as 22 characters without padding, url-safe, for the ID-token
        // request.
        byte[] n = new byte[16];
        new java.security.SecureRandom().nextBytes(n);
        String nonce = Base64.encodeToString(n, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        GooglePicker.pick(a, web, nonce, new GooglePicker.Result() {
            public void token(String idToken) {
                // The address comes from the token's unverified claim and is used only to name the
                // account to authorize.
                String email = emailOf(idToken);
                if (!email.isEmpty()) authorize(a, hub, web, email);
                else { note(a, "the sheet gave no address"); chooser(a, hub, web); }
            }
            // A cancelled sheet ends the add with no fallback and no note.
            public void canceled() { }
            // Falls back to Android's account chooser.
            public void browser(String why) { note(a, "the account sheet failed: " + why); chooser(a, hub, web); }
        });
    }

    // Android's account chooser; its answer comes back through result().
    private static void chooser(Activity a, Hub hub, String web) {
        // result() reads these when the chooser answers; pickingAccount is not set here because
        // the chosen name arrives in the result.
        picking = hub;
        pickingClient = web;
        // Only accounts of type com.google are offered.
        Intent i = AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, null, null, null, null);
        try { a.startActivityForResult(i, PICK); }
        catch (Exception e) { note(a, "Android's chooser failed: " + e); browser(a, hub, null); }
    }

    /** Asks Google for an offline code for the Gmail scopes on the given account, falling back to AccountManager. */
    private static void authorize(Activity a, Hub hub, String web, String email) {
        // The account is named only by its email and the com.google type.
        Account account = new Account(email, "com.google");
        try {
            AuthorizationRequest req = AuthorizationRequest.builder()
                    .setRequestedScopes(Arrays.asList(
                            new com.google.android.gms.common.api.Scope(SCOPES.split(" ")[0]),
                            new com.google.android.gms.common.api.Scope(SCOPES.split(" ")[1])))
                    .requestOfflineAccess(web, true)
                    .setAccount(account)
                    .build();
            Identity.getAuthorizationClient(a.getApplicationContext()).authorize(req)
                    .addOnSuccessListener(res -> {
                        // A result that arrives after the activity is finishing or gone is dropped
                        // without any fallback.
                        if (a.isFinishing() || a.isDestroyed()) return;
                        // A resolution means the user must still consent; the context is stored so
                        // result() can carry on after the CONSENT screen.
                        if (res.hasResolution() && res.getPendingIntent() != null) {
                            picking = hub;
                            pickingClient = web;
                            pickingAccount = account;
                            try { a.startIntentSenderForResult(res.getPendingIntent().getIntentSender(), CONSENT, null, 0, 0, 0); }
                            catch (Exception e) { note(a, "Google's consent didn't open: " + e); code(a, hub, web, account); }
                        } else authorized(a, hub, web, account, res.getServerAuthCode());
                    })
                    .addOnFailureListener(e -> {
                        if (a.isFinishing() || a.isDestroyed()) return;
                        note(a, "Google's authorization failed: " + e);
                        code(a, hub, web, account);
                    });
        } catch (Exception | LinkageError e) {
            note(a, "Google's authorization isn't available: " + e);
            code(a, hub, web, account);
        }
    }

    private static void authorized(Activity a, Hub hub, String web, Account account, String code) {
        // A missing or empty code moves on to AccountManager rather than posting nothing to the
        // hub.
        if (code == null || code.isEmpty()) {
            note(a, "Google's authorization gave no code");
            code(a, hub, web, account);
            return;
        }
        // account.name is the email the Account was built from.
        send(a, hub, account.name, code);
    }

    private static void send(Activity a, Hub hub, String email, String code) {
        Ui.toast(a, "Connecting " + email + "…");
        Ui.bg(a, () -> hub.call("POST", "/v1/apps/gmail/code", new JSONObject().put("code", code), 60000), app -> {
                    // Falls back to the email that was sent when the hub's answer carries none.
                    Ui.toast(a, "Gmail connected: " + app.optString("email", email));
                    render(a, hub, app);
                });
    }

    /** Asks AccountManager for a server auth code; the browser is the last fallback. */
    private static void code(Activity a, Hub hub, String web, Account account) {
        AccountManager am = AccountManager.get(a);
        String email = account.name;
        // Google's server-code scope form, for example
        // "oauth2:server:client_id:<web>:api_scope:<both scopes>", asks for a code for the Web
        // client instead of an access token.
        String scope = "oauth2:server:client_id:" + web + ":api_scope:" + SCOPES;
        try {
            // With a null handler the callback runs on the main thread.
            am.getAuthToken(account, scope, null, a, f -> {
                String tok;
                try { tok = f.getResult().getString(AccountManager.KEY_AUTHTOKEN); }
                        // The user cancelled.
                        catch (OperationCanceledException c) { return; }
                        catch (Exception e) {
                            note(a, "Android's token request failed too: " + e);
                            browser(a, hub, email);
                            return;
                        }
                if (tok == null || tok.isEmpty()) { note(a, "Android's token request gave no code"); browser(a, hub, email); return; }
                // The code is invalidated so a later request doesn't get the same cached value
                // back.
                am.invalidateAuthToken("com.google", tok);
                send(a, hub, email, tok);
            }, null);
        } catch (Exception e) {
            note(a, "Android's token request failed too: " + e);
            browser(a, hub, email);
        }
    }

    /** Signs in in the browser and catches the redirect on a loopback port. */
    private static void browser(Activity a, Hub hub, String login) {
        // Runs on Ui.pool because accept() and the hub calls block.
        Ui.pool.execute(() -> {
            // Port 0 takes any free port. The backlog of 1 and the loopback address keep the
            // listener to this device. The socket is closed however the sign-in ends.
            try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1,
                        java.net.InetAddress.getByName("127.0.0.1"))) {
                // 15 × 60 × 1000 = 900000 ms; if no redirect arrives by then, accept throws and
                // the catch reports it.
                ss.setSoTimeout(15 * 60 * 1000);
                String redirect = "http://127.0.0.1:" + ss.getLocalPort() + "/";
                // The hub answers with the sign-in url and the state that waitCode must see come
                // back.
                JSONObject started = hub.call("POST", "/v1/apps/gmail/start",
                        new JSONObject().put("redirect_uri", redirect));
                String url = started.getString("url");
                // Pin the sign-in to the named account.
                if (login != null) url = url.replace("select_account%20consent", "consent")
                        + "&login_hint=" + Uri.encode(login);
                // A final copy for the lambda, since url may have been reassigned.
                String open = url;
                Ui.main.post(() -> open(a, open));
                // null means Google redirected with an error; the browser page already said so,
                // and nothing is sent to the hub.
                String[] got = waitCode(ss, started.getString("state"));
                if (got == null) return;
                JSONObject app = hub.call("POST", "/v1/apps/gmail/finish",
                        new JSONObject().put("state", got[1]).put("code", got[0]), 60000);
                Ui.main.post(() -> {
                    // say() rather than a toast, since the user is usually still in the browser
                    // and no activity may be resumed.
                    say(a, "Gmail connected: " + app.optString("email"));
                    // The sheet is redrawn only if the activity is still alive.
                    if (!a.isFinishing() && !a.isDestroyed()) render(a, hub, app);
                });
            } catch (Exception e) {
                Ui.main.post(() -> say(a, "Gmail: " + Hub.why(e)));
            }
        });
    }

    /**
     * Returns true when the request code was one of PICK or CONSENT, whether or not the add went
     * on.
     */
    static boolean result(Activity a, int req, int res, Intent data) {
        if (req != PICK && req != CONSENT) return false;
        Hub hub = picking;
        String web = pickingClient;
        Account account = pickingAccount;
        // Cleared before anything runs, so a later result can't reuse this context.
        picking = null;
        pickingAccount = null;
        // A cancelled screen, or a result with no pending context, is consumed without further
        // steps.
        if (hub == null || res != Activity.RESULT_OK) return true; // cancelled
        if (req == PICK) {
            // A missing intent or name ends the add silently.
            String email = data == null ? null
                    : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email != null) authorize(a, hub, web, email);
            return true;
        }
        try {
            AuthorizationResult authz = Identity.getAuthorizationClient(a.getApplicationContext())
                    .getAuthorizationResultFromIntent(data);
            // account is the one stored when the consent screen was started.
            authorized(a, hub, web, account, authz.getServerAuthCode());
        } catch (Exception e) {
            note(a, "Google's consent failed: " + e);
            code(a, hub, web, account);
        }
        return true;
    }

    /** Serves the loopback redirect until one carries this state; returns {code, state}, or null when Google sent an error. */
    private static String[] waitCode(java.net.ServerSocket ss, String expected) throws Exception {
        try {
            // One connection per loop pass; each socket is closed at the end of its pass whatever
            // happens.
            while (true) try (java.net.Socket c = ss.accept()) {
                c.setSoTimeout(5000); // a stalled client doesn't hold up the whole wait
                String first = new java.io.BufferedReader(new java.io.InputStreamReader(
                        c.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // A request line such as "GET /?code=…&state=… HTTP/1.1" gives the target
                // "/?code=…&state=…"; an empty or malformed line gives "".
                String target = first == null || first.split(" ").length <= 1 ? "" : first.split(" ")[1];
                int i = target.indexOf('?');
                // A request without a query, such as /favicon.ico, gets a 404 and the wait goes
                // on.
                if (i < 0) { reply(c.getOutputStream(), 404, ""); continue; }
                String code = null, state = null, error = null;
                // Pairs without "=" are skipped; values are URL-decoded, and a repeated key keeps
                // its last value.
                for (String kv : target.substring(i + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq < 0) continue;
                    String k = kv.substring(0, eq),
                            v = java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                    if (k.equals("code")) code = v;
                    else if (k.equals("state")) state = v;
                    else if (k.equals("error")) error = v;
                }
                // Read as: wrong state, or right state with neither code nor error; either keeps
                // waiting.
                if (!expected.equals(state) || code == null && error == null) {
                    reply(c.getOutputStream(), 200, "This link isn't for the sign-in Harbor is"
                            + " waiting for. Finish signing in in the tab Harbor opened: Harbor is still waiting.");
                    continue;
                }
                reply(c.getOutputStream(), 200, code != null
                        ? "Done. Go back to Harbor: it's connecting the account."
                        : "Sign-in didn't finish (" + error + "). Go back to Harbor and try again.");
                // An error redirect ends the wait with null after the page tells the user.
                return code != null ? new String[]{code, state} : null;
            }
        } finally {
            // Closes the listener as soon as the wait ends, whatever the outcome.
            ss.close();
        }
    }

    private static void reply(java.io.OutputStream out, int code, String body) throws Exception {
        // "<" is escaped because the body can hold Google's error text.
        byte[] b = ("<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>"
                + "<title>Harbor</title><body style='font:17px system-ui;padding:32px;background:#faf9f5;"
                + "color:#141413'>" + body.replace("<", "&lt;") + "</body>")
                .getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes of the page, not its characters.
        out.write(("HTTP/1.1 " + code + " OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

    /** The email claim of an ID token, unverified; empty when it can't be read. */
    static String emailOf(String jwt) {
        try {
            // The payload is the second dot-separated part; no dot, bad base64 or bad JSON all
            // land in the catch, and a token without an email claim gives "".
            return new JSONObject(new String(Base64.decode(jwt.split("\\.")[1],
                    Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE),
                    StandardCharsets.UTF_8)).optString("email");
        } catch (Exception e) {
            return "";
        }
    }

    private static void open(Activity a, String url) {
        // Opens as a Custom Tab where the browser supports it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        Bundle b = new Bundle();
        // A null session binder asks a browser that supports Custom Tabs to open the url as one.
        b.putBinder("android.support.customtabs.extra.SESSION", null);
        i.putExtras(b);
        i.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", Ui.BG);
        // Without any browser to handle the intent, the add ends with a toast.
        try { a.startActivity(i); }
        catch (Exception e) { Ui.toast(a, "No browser to sign in with."); }
    }

}
