package dev.harbor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users start it, with Robolectric as the phone: the stand-ins from stubs/
 * on loopback, then the launcher Hubs; it signs in through the stand-in sign-in and opens the
 * first workspace. Each screen it opens is written as a PNG to target/screens/ and its visible
 * text is printed. Not a test (surefire doesn't pick it up by name): run it with
 * {@code mvn -B -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File OUT = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        Env.start();
        ActivityController<Hubs> launcher = Robolectric.buildActivity(Hubs.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Env.idle(() -> Env.text(launcher.get(), "Sign in") != null, "the start screen");
        show(launcher.get(), "start");
        launcher.pause().stop().destroy();

        ActivityController<Hubs> hubs = Env.signIn();
        show(hubs.get(), "workspaces");
        Hub first = Hub.all(hubs.get()).get(0);
        Env.click(hubs.get(), first.name);
        Intent open = shadowOf(hubs.get()).getNextStartedActivity();
        ActivityController<? extends Activity> chats = Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
        Env.idle(() -> Env.text(chats.get(), "Loading") == null, "the workspace");
        show(chats.get(), "workspace");
    }

    /** Writes the screen as a PNG at a phone's size and prints its visible text. */
    private void show(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        Bitmap b = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        OUT.mkdirs();
        File png = new File(OUT, ++shots + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        visible(root, text);
        System.out.println("== " + a.getClass().getSimpleName() + " (" + png + ")\n" + text);
    }

    private static void visible(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visible(((ViewGroup) v).getChildAt(i), out);
    }
}
