/*
 * Builds the app's shared look: a static palette chosen from the saved color mode and the
 * night-mode bit, typefaces loaded once, lucide glyph strings, and factory methods that return
 * styled views and drawables. init must run before the builders, since it sets the density,
 * palette and typefaces they read; until then dp uses a density of 1 and the typefaces are null.
 * Builders copy the current static colors into each view, so after flipTheme or theme changes the
 * palette, only views built afterwards take the new colors. bg runs work on a cached pool and
 * posts results back to the main looper, and logo keeps a bitmap cache keyed by name and
 * foreground color.
 */
package dev.harbor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.harbor.shell.Shell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Design system: the color-mode palette, the bundled fonts, the lucide icon font, and the shared
 * view builders every screen is made of.
 */
final class Ui {

    /** Work run off the main thread. */
    interface Job<T> {
        /**
         * Runs on a pool thread; any Exception thrown here becomes a toast in bg and never reaches
         * the Done callback.
         */
        T run() throws Exception;
    }

    /** Callback delivered on the main thread. */
    interface Done<T> {
        /**
         * Called on the main thread only when the job returned without throwing and the activity
         * is still alive; it is handed null if the job returned null.
         */
        void ok(T value);
    }

    /** Kick off off-main [j]; deliver its result to [ok] on the main thread, or toast its error. */
    static <T> void bg(final Activity a, final Job<T> j, final Done<T> ok) {
        // Each job runs on the shared cached pool, which reuses idle threads and adds new ones as
        // needed, so several jobs can run at once with no ordering between them.
        pool.execute(() -> {
            try {
                final T r = j.run();
                // The result goes back through the main-looper handler; if the activity is
                // finishing or destroyed by the time the post runs, the result is dropped so no
                // callback touches a dead screen.
                main.post(() -> {
                    if (a.isFinishing() || a.isDestroyed()) {
                        return;
                    }
                    // A null callback makes the call fire-and-forget: the job still runs and its
                    // errors are still toasted.
                    if (ok != null) {
                        ok.ok(r);
                    }
                });
            } catch (final Exception e) {
                // Only Exception is caught, so an Error from the job is not reported here; the
                // failure is posted to the main thread just like a result.
                main.post(() -> {
                    if (!a.isFinishing() && !a.isDestroyed()) {
                        // The toast shows whatever text Hub.why returns for the exception, and
                        // only while the activity is still alive.
                        toast(a, Hub.why(e));
                    }
                });
            }
        });
    }

    static void toast(final Context c, final String s) {
        Toast.makeText(c, s, Toast.LENGTH_LONG).show();
    }

    static void copy(final Context c, final String s) {
        // Places s on the clipboard as plain text under the label "Harbor" and confirms with a
        // toast, so callers need no feedback of their own.
        final ClipboardManager cb = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("Harbor", s));
        toast(c, "Copied");
    }

    /** Open a url in the system browser; fall back to copying it if no handler resolves. */
    static void openUrl(final Context c, final String url) {
        try {
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-Activity context, such as the application context,
            // requires FLAG_ACTIVITY_NEW_TASK; an Activity context launches into its own task.
            if (!(c instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            c.startActivity(i);
        } catch (final Exception e) {
            // Any failure, including no app resolving the intent, lands here, so the user still
            // gets the url on the clipboard along with the "Copied" toast.
            copy(c, url);
        }
    }

    // ── Lucide icon vocabulary: glyphs of the bundled lucide font.
    static final String I_MENU = "\uE453", I_SEND = "\uE152", I_X = "\uE1B2", I_USER = "\uE468";
    /**
     * Each constant is one code point that is meaningful only when drawn in the icons typeface, as
     * icon and the builders that call it do; I_RIGHT and I_CHEV_RIGHT hold the same code point and
     * render the same glyph.
     */
    static final String I_CHECK = "\uE06C", I_CHEV_LEFT = "\uE06E", I_STOP = "\uE167";
    static final String I_COPY = "\uE09E", I_TERMINAL = "\uE181", I_BOT = "\uE1BB", I_PEN = "\uE130";
    static final String I_DOWN = "\uE06D", I_LOADER = "\uE10A", I_SUN = "\uE178", I_MOON = "\uE11E";
    static final String I_ALERT = "\uE077", I_LAYERS = "\uE529", I_STEER = "\uE0A8", I_ACTIVITY = "\uE038";
    static final String I_TRASH = "\uE18E", I_USERS = "\uE1A4", I_UP = "\uE04A", I_CHEV_RIGHT = "\uE06F";
    static final String I_FOLDER = "\uE0D7", I_FILE_CODE = "\uE0C3", I_PLAY = "\uE13C", I_SUN_MOON = "\uE2B2";
    static final String I_REFRESH = "\uE145", I_HOUSE = "\uE0F5", I_BRANCH = "\uE0E2", I_PR_OPEN = "\uE555";
    static final String I_COMMIT = "\uE0E3", I_SETTINGS = "\uE154", I_TAG = "\uE17F", I_GLOBE = "\uE0E8";
    static final String I_FILE_TEXT = "\uE0CC", I_PLUS = "\uE13D", I_SPARKLES = "\uE412";
    static final String I_FOLDER_PLUS = "\uE0D9", I_WEBHOOK = "\uE374", I_USER_CHECK = "\uE1A0";
    static final String I_FILE_BRACES = "\uE36B", I_PLUG = "\uE37F", I_LIST_PLUS = "\uE23F";
    static final String I_DOWNLOAD = "\uE0B2", I_UPLOAD = "\uE19E";
    static final String I_PANEL_RIGHT = "\uE431", I_CHAT = "\uE117";
    static final String I_EXTERNAL = "\uE0B9", I_VOLUME = "\uE1AB", I_VOLUME_X = "\uE1AC";
    static final String I_IMAGE = "\uE0F6", I_HAMMER = "\uE0EC", I_BRAIN = "\uE3C6";
    static final String I_MERGE = "\uE0E4", I_MILESTONE = "\uE298", I_FORK = "\uE28D";
    static final String I_ALARM = "\uE03A", I_BELL = "\uE059", I_BELL_OFF = "\uE05A";
    static final String I_CLIP = "\uE12D", I_LIST_ORDERED = "\uE1D1", I_LINK = "\uE102";
    static final String I_UP_CHEVRON = "\uE070", I_GAUGE = "\uE1BF", I_ARCHIVE = "\uE041";
    static final String I_PHONE = "\uE163", I_MONITOR = "\uE11D", I_LAPTOP = "\uE1CD";
    static final String I_CLOCK = "\uE087", I_GRIP = "\uE0EB", I_PAUSE = "\uE12E";
    static final String I_ROTATE = "\uE149", I_FILTER = "\uE460";
    static final String I_CIRCLE_DOT = "\uE345", I_FILE = "\uE0C0", I_FOLDER_GIT = "\uE40A";
    static final String I_LEFT = "\uE048", I_RIGHT = "\uE06F", I_LOCK = "\uE10B", I_LOCK_OPEN = "\uE10C";
    static final String I_MAXIMIZE = "\uE113", I_MINIMIZE = "\uE11B", I_SEARCH = "\uE151";
    static final String I_SLIDERS = "\uE29A", I_SORT = "\uE046";

    /**
     * These glyphs are used exactly like the set above: pass the string to icon, iconButton,
     * roundButton, disc or cardRow.
     */
    static final String I_CIRCLE_SLASH = "\uE402";
    static final String I_PR_CLOSED = "\uE35A";
    static final String I_CIRCLE_CHECK = "\uE226", I_REDO = "\uE2A0";
    static final String I_PR_DRAFT = "\uE35B", I_CIRCLE_X = "\uE084", I_CIRCLE_DASHED = "\uE4B0";

    /** A span that swaps the typeface and/or applies a text skew. */
    static final class Font extends MetricAffectingSpan {
        /**
         * Null keeps whatever typeface the paint already has, so a span can apply skew alone.
         */
        final Typeface tf;
        /**
         * Horizontal shear handed to setTextSkewX; 0 leaves the paint's skew as it was, and
         * negative values lean glyphs rightward as a faux italic.
         */
        final float skew;

        Font(final Typeface tf, final float skew) {
            this.tf = tf;
            this.skew = skew;
        }

        @Override
        public void updateDrawState(final TextPaint p) {
            // Applying the same change for drawing and for measuring keeps the laid-out width in
            // step with the painted glyphs, so skewed or wider text is neither clipped nor
            // overlapping.
            apply(p);
        }

        @Override
        public void updateMeasureState(final TextPaint p) {
            apply(p);
        }

        private void apply(final Paint p) {
            if (tf != null) {
                p.setTypeface(tf);
            }
            if (skew != 0f) {
                p.setTextSkewX(skew);
            }
        }
    }

    /** Stroked marks on a 24-unit grid, drawn straight onto the canvas. */
    static final class Draw extends Drawable {
        /**
         * Selects the mark to draw; any other value leaves the canvas untouched apart from the
         * save and restore.
         */
        static final int MENU = 0, MIC = 1, CAMERA = 2;
        /**
         * One anti-aliased stroke paint reused by every draw; its color is fixed at construction,
         * and setAlpha and setColorFilter change it in place for later draws.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int kind;

        Draw(final int kind, final int color) {
            this.kind = kind;
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(final Canvas canvas) {
            // All coordinates below are in a 24×24 unit grid scaled to the shorter side of the
            // bounds, so a non-square box gets a square mark anchored at its top-left; e.g. bounds
            // 48×36 give s = 1.5 and a 36×36 mark.
            final float s = Math.min(getBounds().width(), getBounds().height()) / 24f;
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(s, s);
            // Width 2 is in grid units, so the scale thickens the line too: at s = 1.5 the stroke
            // is 3 px.
            p.setStrokeWidth(2f);
            if (kind == MENU) {
                // Two horizontal bars, the lower one shorter, ending at 14 instead of 20.
                canvas.drawLine(4, 8, 20, 8, p);
                canvas.drawLine(4, 16, 14, 16, p);
            } else if (kind == MIC) {
                // Microphone capsule, a half-circle arc swept from 0° to 180° (through the bottom,
                // since y grows downward), and a short stem beneath it.
                canvas.drawRoundRect(new RectF(9, 2, 15, 15), 3, 3, p);
                final Path arc = new Path();
                arc.addArc(new RectF(5, 5, 19, 19), 0, 180);
                canvas.drawPath(arc, p);
                canvas.drawLine(12, 19, 12, 22, p);
            } else if (kind == CAMERA) {
                // Camera body outline with a raised top hump and corners rounded by quadratic
                // curves, followed by a lens circle.
                final Path body = new Path();
                body.moveTo(4, 7);
                body.lineTo(7.5f, 7);
                body.lineTo(9.5f, 4);
                body.lineTo(14.5f, 4);
                body.lineTo(16.5f, 7);
                body.lineTo(20, 7);
                body.quadTo(22, 7, 22, 9);
                body.lineTo(22, 18);
                body.quadTo(22, 20, 20, 20);
                body.lineTo(4, 20);
                body.quadTo(2, 20, 2, 18);
                body.lineTo(2, 9);
                body.quadTo(2, 7, 4, 7);
                body.close();
                canvas.drawPath(body, p);
                canvas.drawCircle(12, 13, 3.5f, p);
            }
            // Undoes the translate and scale so the caller gets the canvas back unchanged.
            canvas.restore();
        }

        @Override
        public void setAlpha(final int alpha) {
            p.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(final ColorFilter filter) {
            p.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reported translucent because only stroked lines are painted and the rest of the
            // bounds stays clear.
            return PixelFormat.TRANSLUCENT;
        }
    }

    // Logo bitmaps, cached per name and foreground color.
    private static final Map<String, Bitmap> logos = new HashMap<>();

    // ── Color-mode palette. dark follows the saved color_mode: "system" resolves the night-mode
    // bit, "light"/"dark" override it. themeGen bumps on every flip.
    static boolean dark;
    static int themeGen;
    /**
     * Palette slots written by theme; they stay 0, fully transparent, until theme first runs, and
     * builders read them at the moment each view is created.
     */
    static int BG, BG2, CARD, LINE, G100, G200, G300, G400, G500, G600, G700, G900;
    static int FG, INK, ON_INK, BLUE, RED, RED_BG, GREEN, AMBER;
    static final int STOP = 0xFFD93A3F, ON_STOP = 0xFFFFFFFF;  // the Stop sign (both modes)

    /**
     * Set by init on its first call only, and null before that.
     */
    static Typeface sans, mono, icons, serif, serifBold, semi;
    /**
     * Display density from init; it stays 1 before init, so dp then just rounds its argument.
     */
    static float density = 1f;
    /**
     * Application context, used for the background call started in init so that work does not hold
     * a reference to an activity.
     */
    static Context app;
    /**
     * Handler on the main looper: bg posts results and error toasts here so they run on the UI
     * thread.
     */
    static final Handler main = new Handler(Looper.getMainLooper());
    static final ExecutorService pool = Executors.newCachedThreadPool();

    /** The saved color mode: "system", "light" or "dark". */
    static String mode(final Context c) {
        // Reads the "color_mode" key of the "ui" store, defaulting to "system" when nothing has
        // been saved.
        return prefs(c).getString("color_mode", "system");
    }

    /** Flip the saved mode to the other theme, then rebuild the palette. */
    static void flipTheme(final Context c) {
        // Saves the opposite of the current palette rather than toggling the saved string, so
        // flipping from "system" while the device is in night mode saves "light"; the "density"
        // key is removed in the same edit. apply writes to disk later, but mode reads the new
        // value back at once from the in-memory store.
        prefs(c).edit().putString("color_mode", dark ? "light" : "dark").remove("density").apply();
        // Counts flips only; theme alone, as called from init, leaves it unchanged.
        themeGen++;
        theme(c);
    }

    static void theme(final Context c) {
        final String m = mode(c);
        // "dark" forces dark, "system" follows the night bits of the current configuration, and
        // any other value, "light" included, gives the light palette.
        dark = "dark".equals(m)
                || ("system".equals(m) && (c.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        // Both branches assign every palette slot, so no value from the previous mode survives a
        // switch.
        if (dark) {
            BG = 0xFF262624;
            BG2 = 0xFF1F1E1D;
            CARD = 0xFF30302E;
            LINE = 0xFF3D3C39;
            G100 = 0xFF353432;
            G200 = 0xFF3B3A37;
            G300 = 0xFF43423E;
            G400 = 0xFF4F4E49;
            G500 = 0xFF64625C;
            G600 = 0xFF8A8880;
            G700 = 0xFFA6A39A;
            G900 = 0xFFC8C5BB;
            FG = 0xFFFAF9F5;
            INK = 0xFFFAF9F5;
            // ON_INK is the content color on an INK fill, as primary buttons use; in each mode it
            // is the inverse of INK.
            ON_INK = 0xFF1F1E1D;
            BLUE = 0xFF5FA8F5;
            RED = 0xFFFF7B72;
            RED_BG = 0xFF3A2422;
            GREEN = 0xFF6CC07A;
            AMBER = 0xFFF2B440;
        } else {
            BG = 0xFFFAF9F5;
            BG2 = 0xFFF4F3EE;
            CARD = 0xFFFFFFFF;
            LINE = 0xFFE6E4DC;
            G100 = 0xFFF0EEE6;
            G200 = 0xFFE9E7DF;
            G300 = 0xFFE1DFD6;
            G400 = 0xFFD3D0C6;
            G500 = 0xFFB5B2A8;
            G600 = 0xFF8D8B83;
            G700 = 0xFF73726C;
            G900 = 0xFF55544F;
            FG = 0xFF141413;
            INK = 0xFF141413;
            ON_INK = 0xFFFAF9F5;
            BLUE = 0xFF2D7FF0;
            RED = 0xFFA83232;
            RED_BG = 0xFFFBECEA;
            GREEN = 0xFF2F8A49;
            AMBER = 0xFFB87510;
        }
    }

    /** Window chrome + screen ground: both bars take the page ground, and their glyphs follow
     *  the palette. */
    static void bars(final Activity a) {
        // Both system bars and the decor view background take the page ground, so no band of
        // another color shows around the content.
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
        a.getWindow().getDecorView().setBackgroundColor(BG);
        // Starts from the current flags and changes only the two light-bar bits, so other system
        // UI flags set elsewhere are kept.
        int v = a.getWindow().getDecorView().getSystemUiVisibility();
        if (dark) {
            // Clearing the light-bar flags gives light bar icons over the dark ground.
            v &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            // Setting them gives dark bar icons over the light ground.
            v |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        a.getWindow().getDecorView().setSystemUiVisibility(v);
    }

    static int dp(final float v) {
        // Rounds to the nearest pixel; e.g. at density 2.75, dp(44) is 121 and dp(1.5f) is
        // round(4.125) = 4.
        return Math.round(v * density);
    }

    /** A rounded fill with an optional hairline stroke (0 = none). */
    static GradientDrawable round(final int fill, final int stroke, final float radius) {
        final GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        // The radius argument is in dp; a radius of at least half the side, as dot and disc use,
        // gives a circle or pill.
        d.setCornerRadius(dp(radius));
        if (stroke != 0) {
            // Any non-zero stroke color gets a 1 dp hairline; 0 is the no-stroke marker.
            d.setStroke(dp(1), stroke);
        }
        return d;
    }

    /** A fill rounded on its top corners only. */
    static GradientDrawable top(final int fill, final float radius) {
        final GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        final float r = dp(radius);
        // Radii come in x/y pairs ordered top-left, top-right, bottom-right, bottom-left, so only
        // the first two corners are rounded.
        d.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return d;
    }

    /** A ripple over an optional rounded fill; a clear fill with no stroke ripples on nothing. */
    static RippleDrawable press(final int fill, final int stroke, final float radius) {
        // The white mask only bounds the ripple to the rounded shape; its color is never shown.
        final GradientDrawable mask = round(0xFFFFFFFF, 0, radius);
        // Ripple ink is translucent white in dark mode and translucent black in light mode so it
        // shows on either ground; when fill and stroke are both 0 there is no content layer, so
        // the view stays clear until pressed while the mask still keeps the ripple inside the
        // corners.
        return new RippleDrawable(ColorStateList.valueOf(dark ? 0x33FFFFFF : 0x1F000000),
                fill == 0 && stroke == 0 ? null : round(fill, stroke, radius), mask);
    }

    static void init(final Context c) {
        // Runs on every call, so density and palette are refreshed from the passed context each
        // time, and Alive.schedule is called each time too; only the block after the sans check is
        // limited to the first call in the process.
        app = c.getApplicationContext();
        Alive.schedule(app);
        density = c.getResources().getDisplayMetrics().density;
        theme(c);
        // sans doubles as the loaded-once flag: once set, later calls skip both the font loading
        // and the background Asr.dropModel call.
        if (sans != null) {
            return;
        }
        // Handed to the pool so it does not hold up the calling thread, and given the application
        // context rather than c.
        pool.execute(() -> Asr.dropModel(app));
        sans = font(c, "fonts/Geist-Regular.ttf");
        semi = font(c, "fonts/Geist-SemiBold.ttf");
        mono = font(c, "fonts/GeistMono-Regular.ttf");
        icons = font(c, "fonts/lucide.ttf");   // the lucide icon font: every glyph in the app
        // The serif faces come from the system SERIF family, not from bundled files.
        serif = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        serifBold = Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }

    /** The store the UI prefs (color mode) live in. */
    static SharedPreferences prefs(final Context c) {
        // Private to the app; mode, flipTheme and theme all go through this one store.
        return c.getSharedPreferences("ui", Context.MODE_PRIVATE);
    }

    // ── construction

    /** A lucide glyph view: centered, without font padding. */
    static TextView icon(final Context c, final String ch, final float sp, final int color) {
        final TextView tv = new TextView(c);
        tv.setText(ch);
        // Glyph strings render only through the lucide typeface, so icons built before init have
        // no icon face.
        tv.setTypeface(icons);
        // Size is in dip rather than sp, so icons ignore the user's font scale and keep their box
        // proportions, unlike text, which uses sp.
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        // With font padding off and zero padding, the glyph centers in its box instead of being
        // pushed off center by the font's ascent and descent space.
        tv.setIncludeFontPadding(false);
        tv.setPadding(0, 0, 0, 0);
        return tv;
    }

    /** A bare tappable icon (chevron, trash, dismiss): a full-touch-target clear view with a
     *  ripple, not a drawn button — the icon itself is the affordance. */
    static TextView iconButton(final Context c, final String ch, final int color, final View.OnClickListener click) {
        final TextView tv = icon(c, ch, 22, color);
        // Color.TRANSPARENT is 0 and the stroke is 0, so press gives a ripple-only background; its
        // 22 dp radius on a 44 dp box makes the ripple a circle.
        tv.setBackground(press(android.graphics.Color.TRANSPARENT, 0, 22));
        // A 44 dp square, the full touch target, around a 22 dp glyph.
        tv.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        tv.setOnClickListener(click);
        return tv;
    }

    /** A round button: filled disc + glyph OR drawable, ripple ink. */
    static FrameLayout roundButton(final Context c, final Object glyph, final int fill, final int color,
                                   final float diam, final View.OnClickListener click) {
        final FrameLayout r = new FrameLayout(c);
        // A radius of half the diameter makes the fill a disc.
        r.setBackground(press(fill, 0, diam / 2));
        // glyph must be a Drawable or a String; any other type fails the String cast below.
        if (glyph instanceof Drawable) {
            final ImageView iv = new ImageView(c);
            iv.setImageDrawable((Drawable) glyph);
            // Drawables get 46% of the diameter, centered; e.g. diam 56 gives a box of dp(25.76).
            r.addView(iv, new FrameLayout.LayoutParams(dp(diam * 0.46f), dp(diam * 0.46f),
                    Gravity.CENTER));
        } else {
            // Glyph strings sit in a box the full diameter wide and rely on centered text, at a
            // text size of 45% of the diameter.
            r.addView(icon(c, (String) glyph, diam * 0.45f, color),
                    new FrameLayout.LayoutParams(dp(diam), dp(diam), Gravity.CENTER));
        }
        r.setOnClickListener(click);
        // The outer size is set as LinearLayout params, so a parent of another type needs its own
        // params.
        r.setLayoutParams(new LinearLayout.LayoutParams(dp(diam), dp(diam)));
        return r;
    }

    /** An asset stream, preferring the shell's copy over the bundled one. */
    static InputStream asset(final Context c, final String path) throws IOException {
        // Shell.asset returning null means no shell copy, and only then is the packaged asset
        // opened; an IOException from that open reaches the caller.
        final InputStream in = Shell.asset(path);
        return in == null ? c.getAssets().open(path) : in;
    }

    static Typeface font(final Context c, final String path) {
        // Prefer the shell's file copy of the asset.
        final File f = Shell.assetFile(c, path);
        // A null file skips straight to the packaged asset.
        if (f != null) {
            try {
                return Typeface.createFromFile(f);
            } catch (final RuntimeException ignored) {
                // unreadable file: fall through to the bundled asset
            }
        }
        // Reached when there is no shell file or it failed to load; createFromAsset throws a
        // RuntimeException when the asset cannot be read.
        return Typeface.createFromAsset(c.getAssets(), path);
    }

    /**
     * Cached resource id; 0 means not yet found, since getIdentifier returns 0 for a missing
     * resource.
     */
    private static int statIcon;

    /** The notification small-icon drawable id, resolved once. */
    static int statIcon(final Context c) {
        // Looks up again on each call for as long as the app has no drawable named ic_stat,
        // falling back to a system icon meanwhile.
        if (statIcon == 0) {
            statIcon = res(c, "drawable", "ic_stat");
        }
        return statIcon != 0 ? statIcon : android.R.drawable.stat_notify_more;
    }

    static int res(final Context c, final String type, final String name) {
        // Looks up the resource by name at run time within this package, returning 0 if nothing
        // matches.
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    /** The bundled 48×48 logo for app icon [name] as an ARGB bitmap; null if the name is empty or
     *  the asset is missing. */
    static Bitmap logo(final Context c, final String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // The key includes FG because alpha-only logos are tinted with it at load time; after a
        // theme flip the same name maps to a new entry, e.g. "NAME|-329227" in dark mode and
        // "NAME|-15461357" in light.
        final String k = name + '|' + FG;
        // containsKey rather than a null check, so a logo that failed to load is remembered as
        // null and not read again.
        if (logos.containsKey(k)) {
            return logos.get(k);
        }
        Bitmap b = null;
        try (final InputStream in = asset(c, "logos/" + name)) {
            // Room for one 48×48 RGBA image, 9216 bytes; the loop reads until the buffer is full
            // or the stream ends, since one read may return fewer bytes.
            final byte[] d = new byte[48 * 48 * 4];
            int n = 0;
            while (n < d.length) {
                final int r = in.read(d, n, d.length - n);
                if (r <= 0) {
                    break;
                }
                n += r;
            }
            final int[] px = new int[48 * 48];
            // Exactly 9216 bytes selects RGBA; any shorter file is read as one alpha byte per
            // pixel.
            final boolean rgba = n == d.length;   // full file: R,G,B,A per pixel
            for (int i = 0; i < px.length; i++) {
                if (rgba) {
                    // Reorders R,G,B,A bytes into an ARGB int; e.g. bytes 10 20 30 FF give
                    // 0xFF102030.
                    px[i] = ((d[i * 4 + 3] & 0xFF) << 24)
                            | ((d[i * 4] & 0xFF) << 16) | ((d[i * 4 + 1] & 0xFF) << 8)
                            | (d[i * 4 + 2] & 0xFF);
                } else {   // one alpha byte per pixel, tinted with the theme foreground
                    // Alpha comes from the byte and color from FG's RGB; a file shorter than 2304
                    // bytes leaves the remaining pixels at alpha 0, and an empty file gives a
                    // fully transparent bitmap.
                    px[i] = ((d[i] & 0xFF) << 24) | (FG & 0xFFFFFF);
                }
            }
            // Built from the int array in row-major order, 48 pixels per row.
            b = Bitmap.createBitmap(px, 48, 48, Bitmap.Config.ARGB_8888);
        } catch (final Exception ignored) {
        }
        // Stored even when b is still null after a failed read, so missing assets are cached too.
        logos.put(k, b);
        return b;
    }

    /** A rounded tile holding the app's logo tinted in [color]. */
    static View appTile(final Context c, final String name, final int color, final float size) {
        final FrameLayout t = new FrameLayout(c);
        // The tile background takes the palette at call time; only the logo is recolored.
        t.setBackground(round(G100, LINE, 10));
        final Bitmap logo = logo(c, name);
        if (logo != null) {
            final ImageView iv = new ImageView(c);
            iv.setImageBitmap(logo);
            // SRC_IN keeps each pixel's alpha and replaces its color with the given one, so RGBA
            // logos lose their own colors here.
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The logo box is 56% of the tile, centered; a null logo leaves an empty tile.
            t.addView(iv, new FrameLayout.LayoutParams(dp(size * 0.56f), dp(size * 0.56f), Gravity.CENTER));
        }
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return t;
    }

    /** A body text view in the sans face, with slightly opened leading. */
    static TextView text(final Context c, final CharSequence s, final float sp, final int color) {
        final TextView tv = new TextView(c);
        tv.setText(s);
        // Size in sp, so body text follows the user's font scale.
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setTypeface(sans);
        // Extra spacing 0 and multiplier 1.15: lines sit 15% further apart than the font's default
        // line height.
        tv.setLineSpacing(0, 1.15f);
        return tv;
    }

    static TextView bold(final Context c, final CharSequence s, final float sp, final int color) {
        final TextView tv = text(c, s, sp, color);
        // Same as text but in the semi-bold face; the 1.15 line spacing carries over.
        tv.setTypeface(semi);
        return tv;
    }

    /** A serif masthead title. */
    static TextView title(final Context c, final CharSequence s, final float sp) {
        final TextView tv = text(c, s, sp, FG);
        tv.setTypeface(serif);
        // Slightly tightened tracking of -0.01 em.
        tv.setLetterSpacing(-0.01f);
        return tv;
    }

    /** A bold serif heading. */
    static TextView heading(final Context c, final CharSequence s, final float sp) {
        final TextView tv = title(c, s, sp);
        // Keeps title's tracking, line spacing and FG color, swapping only the face.
        tv.setTypeface(serifBold);
        return tv;
    }

    /** A pill button: ink-filled when primary, an outlined card otherwise. */
    static TextView button(final Context c, final String label, final boolean primary, final View.OnClickListener click) {
        // Label color follows the fill: ON_INK on the INK fill, FG on the card.
        final TextView b = bold(c, label, 15, primary ? ON_INK : FG);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(20), dp(12), dp(20), dp(12));
        final int fill = primary ? INK : CARD;
        final int stroke = primary ? 0 : LINE;
        // Only the non-primary button gets an outline, since a stroke of 0 means none.
        b.setBackground(press(fill, stroke, 24));
        b.setOnClickListener(click);
        return b;
    }

    /** A text field; [multi] allows several lines with sentence caps, else one line without
     *  suggestions. */
    static EditText input(final Context c, final String hint, final boolean multi) {
        final EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(G600);
        e.setTextColor(FG);
        e.setTypeface(sans);
        e.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        e.setBackground(round(CARD, LINE, 12));
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Multi-line fields capitalise sentences; single-line fields turn off suggestions.
        e.setInputType(multi
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (!multi) {
            // Only single-line fields are forced to one line; multi-line ones keep the behaviour
            // from their input type.
            e.setSingleLine(true);
        }
        return e;
    }

    static LinearLayout col(final Context c) {
        final LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(final Context c) {
        final LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centered vertically, so icons and text of different heights line up.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 gives the child the row's leftover width after its fixed-size
        // siblings.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    /** Set dp margins on [lp] and hand it back. */
    static <T extends ViewGroup.MarginLayoutParams> T margins(final T lp, final float l, final float t,
                                                              final float r, final float b) {
        // Converts each dp value with dp and returns the same object, typed as passed, so the call
        // can sit inside addView.
        lp.setMargins(dp(l), dp(t), dp(r), dp(b));
        return lp;
    }

    static View dot(final Context c, final int color, final float size) {
        final View v = new View(c);
        // A radius of half the size on a square box makes a filled circle.
        v.setBackground(round(color, 0, size / 2));
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return v;
    }

    /** A full-width hairline divider. */
    static View rule(final Context c) {
        final View v = new View(c);
        v.setBackgroundColor(LINE);
        // 1 dp tall, with 8 dp of space above and below.
        v.setLayoutParams(margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)), 0, 8, 0, 8));
        return v;
    }

    /** A small grey section label. */
    static TextView label(final Context c, final String s) {
        final TextView tv = text(c, s, 13, G700);
        // The larger top padding separates the label from the block above; the small bottom
        // padding ties it to what follows.
        tv.setPadding(dp(20), dp(14), dp(20), dp(4));
        return tv;
    }

    /** A compact row: icon + single-line text. */
    static LinearLayout listRow(final Context c, final String glyph, final int glyphColor,
                                final CharSequence s, final int color) {
        final LinearLayout r = row(c);
        // At least 40 dp tall, with a 20 dp icon box and a 14 dp gap before the text.
        r.setMinimumHeight(dp(40));
        r.setPadding(dp(12), dp(8), dp(12), dp(8));
        r.addView(icon(c, glyph, 18, glyphColor), margins(new LinearLayout.LayoutParams(dp(20), dp(20)), 0, 0, 14, 0));
        // The text takes the remaining width and ellipsizes at one line.
        r.addView(subtitle(text(c, s, 15, color)), weight());
        return r;
    }

    static LinearLayout.LayoutParams inset() {
        // Full width with 8 dp on each side.
        return margins(fill(), 8, 0, 8, 0);
    }

    /** A flat tappable plate for low-frequency list actions. */
    static TextView rowButton(final Context c, final String label, final boolean primary, final View.OnClickListener click) {
        final TextView b = bold(c, label, 14, primary ? ON_INK : FG);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        // Non-primary plates are transparent with no stroke, so press yields only the ripple.
        final int fill = primary ? INK : android.graphics.Color.TRANSPARENT;
        b.setBackground(press(fill, 0, 18));
        b.setOnClickListener(click);
        return b;
    }

    /** Let the sub line of the first row inside [p] wrap to [maxLines]. */
    static void wrapSub(final LinearLayout p, final int maxLines) {
        // Only the first LinearLayout child of p is examined: the method returns after it whether
        // or not anything changed.
        for (int i = 0; i < p.getChildCount(); i++) {
            if (!(p.getChildAt(i) instanceof LinearLayout)) {
                continue;
            }
            final LinearLayout card = (LinearLayout) p.getChildAt(i);
            // Needs at least two children with a TextView at index 1; otherwise nothing changes.
            if (card.getChildCount() >= 2 && card.getChildAt(1) instanceof TextView) {
                final TextView sub = (TextView) card.getChildAt(1);
                // Turning single-line mode off lets the text wrap; setMaxLines then caps how far.
                sub.setSingleLine(false);
                sub.setMaxLines(maxLines);
            }
            return;
        }
    }

    /** An app's logo (or the bot glyph) with an optional corner badge: the avatar when given,
     *  else the short text. */
    static View accountMark(final Context c, final String app, final String shortText, final int size) {
        // Passes an empty avatar, so the corner badge, if any, is the short text.
        return accountMark(c, app, shortText, size, "");
    }

    static View accountMark(final Context c, final String app, final String shortText,
            final int size, final String avatar) {
        final FrameLayout root = new FrameLayout(c);
        // Falls back to the bot glyph when the name is empty or no logo could be read.
        final Bitmap logo = logo(c, app);
        if (logo != null) {
            final ImageView iv = new ImageView(c);
            iv.setImageBitmap(logo);
            // The logo is drawn untinted at 76% of the size.
            final int media = Math.round(size * 0.76f);
            // Placed at the top-left of the size box, since no gravity is given.
            root.addView(iv, new FrameLayout.LayoutParams(dp(media), dp(media)));
        } else {
            // The glyph box spans the full size with text at 80% of it, tinted G700.
            root.addView(icon(c, I_BOT, size * 0.8f, G700),
                    new FrameLayout.LayoutParams(dp(size), dp(size)));
        }
        if (avatar != null && !avatar.isEmpty()) {
            // Badge diameter is 58% of size, never under 10 dp; e.g. size 40 gives 23 and size 14
            // gives 10.
            final int d = Math.max(10, Math.round(size * 0.58f));
            final FrameLayout ring = new FrameLayout(c);
            // The CARD-filled ring with 1.5 dp padding outlines the badge against the logo; radius
            // d is at least half its side, so both layers are round.
            ring.setBackground(round(CARD, 0, d));
            ring.setPadding(dp(1.5f), dp(1.5f), dp(1.5f), dp(1.5f));
            // Shows the short text, or nothing when it is null, before the view is handed to
            // Avatars.into.
            final TextView fb = bold(c, shortText == null ? "" : shortText, 6, FG);
            fb.setIncludeFontPadding(false);
            fb.setGravity(Gravity.CENTER);
            fb.setBackground(round(G300, 0, d));
            ring.addView(fb, new FrameLayout.LayoutParams(dp(d), dp(d)));
            root.addView(ring, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END));
            // Called after the view is attached to the ring, with the same view passed as both
            // arguments.
            Avatars.into(fb, fb, avatar);
        } else if (shortText != null && !shortText.isEmpty()) {
            // Without an avatar, a non-empty short text becomes a small rounded tag in the
            // bottom-end corner; with neither, no badge is drawn.
            final TextView badge = bold(c, shortText, 7, FG);
            badge.setIncludeFontPadding(false);
            badge.setPadding(dp(2), 0, dp(2), 0);
            badge.setBackground(round(G300, 0, 3));
            root.addView(badge, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END));
        }
        // The outer box is size dp square; the badge overlaps the logo in its bottom-end corner.
        root.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return root;
    }

    static TextView danger(final TextView view) {
        // Returns the same view so it can wrap a builder call, e.g. danger(text(...)).
        view.setTextColor(RED);
        return view;
    }

    /** Single line, ellipsized at the end. */
    static TextView subtitle(final TextView text) {
        text.setSingleLine(true);
        // Single line with END ellipsizing: overflow becomes a trailing ellipsis instead of
        // wrapping.
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    /** An alert dialog builder in the DeviceDefault theme matching the palette. */
    static AlertDialog.Builder dialog(final Context c) {
        // Chosen from dark at call time, so a builder made before a flip keeps its old theme.
        return new AlertDialog.Builder(c, dark
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /** A rounded card column; hairline-stroked in light mode only. Children pad themselves. */
    static LinearLayout card(final Context c) {
        final LinearLayout l = col(c);
        // Radius 20 dp; a stroke of 0 in dark mode means no outline.
        l.setBackground(round(CARD, dark ? 0 : LINE, 20));
        l.setClipToOutline(true);   // children paint inside the rounded corners
        return l;
    }

    /** A list row: icon + single-line title (+ optional sub line); flat on the card ground. */
    static LinearLayout cardRow(final Context c, final Object icon, final CharSequence title,
                                final CharSequence sub, final int titleColor, final View.OnClickListener click) {
        final LinearLayout r = row(c);
        // At least 64 dp tall; the ripple background is set only for clickable rows, so static
        // rows stay flat.
        r.setMinimumHeight(dp(64));
        r.setPadding(dp(18), dp(12), dp(16), dp(12));
        if (click != null) {
            // Radius 0 with no fill or stroke: a rectangular ripple and nothing else.
            r.setBackground(press(0, 0, 0));
        }
        if (icon != null) {
            // A view keeps its own size; drawables and glyphs get a fixed box.
            if (icon instanceof View) {
                final View iv = (View) icon;
                // A View icon must already carry layout params, since their width and height are
                // copied into the new row params with a 14 dp trailing gap.
                r.addView(iv, margins(new LinearLayout.LayoutParams(iv.getLayoutParams().width, iv.getLayoutParams().height),
                        0, 0, 14, 0));
            } else if (icon instanceof Drawable) {
                final ImageView iv = new ImageView(c);
                iv.setImageDrawable((Drawable) icon);
                r.addView(iv, margins(new LinearLayout.LayoutParams(dp(24), dp(24)), 0, 0, 16, 0));
            } else {   // a lucide glyph string
                // The glyph takes the title's color in a 26 dp box.
                r.addView(icon(c, (String) icon, 22, titleColor), margins(new LinearLayout.LayoutParams(dp(26), dp(26)), 0, 0, 16, 0));
            }
        }
        final LinearLayout col = col(c);
        col.addView(subtitle(text(c, title, 17, titleColor)));
        // A null or empty sub adds no second line, so the title sits alone.
        if (sub != null && sub.length() > 0) {
            col.addView(subtitle(text(c, sub, 14, G700)));
        }
        // The text column takes the width left after the icon, so any view added after it lands at
        // the row's end.
        r.addView(col, weight());
        if (click != null) {
            r.setOnClickListener(click);
        }
        return r;
    }

    /** A trailing chevron for a row that drills into detail. */
    static View chevron(final Context c) {
        final TextView tv = icon(c, I_RIGHT, 20, G600);
        // A 24 dp box with 8 dp of space before it.
        tv.setLayoutParams(margins(new LinearLayout.LayoutParams(dp(24), dp(24)), 8, 0, 0, 0));
        return tv;
    }

    static View gap(final Context c) {
        final View v = new View(c);
        v.setBackgroundColor(BG);
        // The BG fill shows as a 2dp break between cards.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
        return v;
    }

    /** A round icon disc: flat grey fill, glyph centered. Accepts a lucide glyph or a
     *  prebuilt [Drawable]. */
    static View disc(final Context c, final Object glyph, final float diam) {
        final FrameLayout d = new FrameLayout(c);
        // A flat G100 disc with no stroke; glyphs are drawn in FG at 42% of the diameter,
        // drawables at 45%.
        d.setBackground(round(G100, 0, diam / 2));
        if (glyph instanceof Drawable) {
            final ImageView iv = new ImageView(c);
            iv.setImageDrawable((Drawable) glyph);
            d.addView(iv, new FrameLayout.LayoutParams(dp(diam * 0.45f), dp(diam * 0.45f), Gravity.CENTER));
        } else {
            // The glyph view spans the full diameter and centers the text within it.
            d.addView(icon(c, (String) glyph, diam * 0.42f, FG), new FrameLayout.LayoutParams(dp(diam), dp(diam), Gravity.CENTER));
        }
        d.setLayoutParams(new LinearLayout.LayoutParams(dp(diam), dp(diam)));
        return d;
    }

    /** "now", "12m", "5h", "3d", "2mo" — human-sized age of an epoch-ms timestamp. */
    static String ago(final long ms) {
        // Timestamps in the future clamp to 0 seconds and show as "now".
        final long s = Math.max(0, (System.currentTimeMillis() - ms) / 1000);
        if (s < 60) return "now";
        // Units floor by integer division: 119 s gives "1m".
        if (s < 3600) return (s / 60) + "m";
        // Likewise 7,199 s gives "1h".
        if (s < 86400) return (s / 3600) + "h";
        // A month is a fixed 30 days: 29 days gives "29d", and 65 days (5,616,000 s) gives "2mo".
        if (s < 30L * 86400) return (s / 86400) + "d";
        return (s / (30L * 86400)) + "mo";
    }

}
