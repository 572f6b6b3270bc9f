package dev.harbor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dev.harbor.stubs.Stands;

/**
 * Shared test support: the stand-ins and signing in as the user does.
 *
 *   Stands s = Env.start();          // first thing in a test (or @Before): the stand-ins run, the
 *                                    // app's account_service and release_repo settings point
 *                                    // at them, no one is signed in yet
 *   ActivityController<Hubs> c = Env.signIn();   // launcher → "Sign in with Google" → the browser
 *                                    // trip → harbor://signin?code=… back into Hubs; returns
 *                                    // once Hubs lists the workspaces (their hubs are in Hub.all)
 *   Env.signIn(c)                    // the same on a Hubs already launched (e.g. by a link)
 *   Env.idle(() -> cond, "what");    // runs the paused main looper until cond holds, about 60 s at most
 *   Env.text(activity, "Accept")     // the first TextView whose text contains it, or null
 *   Env.click(activity, "Accept")    // a tap on it, or on the row around it that takes taps
 */
final class Env {
    private Env() {}

    /** Starts the stand-ins (once per JVM); this test's app uses the account and release stand-ins. */
    static Stands start() throws Exception {
        Stands s = Stands.get();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Each test has a fresh application; the app's statics still hold the last test's.
        Ui.app = app;
        Ui.prefs(app).edit().putString("account_service", s.account.url())
            .putString("release_repo", s.release.url()).commit();
        Hub.save(app, new java.util.ArrayList<>());
        return s;
    }

    /**
     * Ends the test's screens as leaving the app does (paused, stopped, finished, destroyed): their
     * event polls stop and late answers are dropped, instead of landing while the next test starts.
     */
    static TestRule leaveScreens() {
        return new ExternalResource() {
            @Override protected void after() {
                Instrumentation i = new Instrumentation();
                for (Base b : new ArrayList<>(Base.alive)) {
                    if (b.front) i.callActivityOnPause(b);
                    i.callActivityOnStop(b);
                    b.finish();
                    i.callActivityOnDestroy(b);
                }
            }
        };
    }

    /** Launches Hubs and signs in through the browser sign-in; Hubs then shows the workspaces. */
    static ActivityController<Hubs> signIn() throws Exception {
        return signIn(Robolectric.buildActivity(Hubs.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
    }

    /** Signs in on a Hubs that shows the sign-in button, as signIn() does. */
    static ActivityController<Hubs> signIn(ActivityController<Hubs> c) throws Exception {
        click(c.get(), "Sign in with Google");
        Intent[] browser = new Intent[1];
        idle(() -> {
            // Started activities are recorded app-wide: skip any other screen's.
            for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getDataString().startsWith("http")) browser[0] = i;
            return browser[0] != null;
        }, "the browser to open");
        // The browser: the sign-in page ends in a redirect to the app's callback link.
        HttpURLConnection h = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        h.setInstanceFollowRedirects(false);
        String back = h.getHeaderField("Location");
        h.disconnect();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE));
        idle(() -> text(c.get(), "Your workspaces") != null && !Hub.all(c.get()).isEmpty(), "the workspaces");
        return c;
    }

    /** Runs the main looper until cond holds; fails after about 60 s (a loaded machine is slow). */
    static void idle(BooleanSupplier cond, String what) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The first TextView under the activity's window whose text contains s, or null. */
    static TextView text(android.app.Activity a, String s) {
        return find(a.getWindow().getDecorView(), s);
    }

    private static TextView find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the first TextView containing s, or the row it sits in when that takes the tap. */
    static void click(android.app.Activity a, String s) {
        View v = text(a, s);
        if (v == null) fail("nothing reads \"" + s + "\"");
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
