package dev.harbor.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Image loading with an in-memory LRU cache, {@code ?max=} sizing, thumbnail
 *  strips with a tap-to-retry fallback, and a full-screen viewer that pages
 *  through a set of pictures and videos. */
final class Images {

    /** One picture or video: on a hub, or on this device. */
    static final class Src {
        final Hub hub;         // null = local, this phone's own gallery
        final String url;      // null = local
        final String name;
        /** Server-side poster frame for a video. Non-null => this is a video.
         *  null on-device. */
        final String poster;
        final Uri uri;
        Src(Hub hub, String url, String name) { this(hub, url, name, null); }
        Src(Hub hub, String url, String name, String poster) {
            this.hub = hub; this.url = url; this.uri = null; this.name = name; this.poster = poster;
        }
        /** A video draws its poster as a picture and plays only when asked. */
        boolean video() { return poster != null; }
        String picture() { return video() ? poster : url; }
        Src(Uri uri, String name) { this.hub = null; this.url = null; this.uri = uri; this.name = name; this.poster = null; }
        /**
         * The hub key includes the size, so 256 and 2048 copies of one URL are cached apart.
         * Example: id "h1" with "x?max=256" at max 2048 gives "h1x?max=2048".
         */
        String key(int max) { return hub != null ? hub.id + sized(picture(), max) : uri + "@" + max; }
        boolean same(Src o) { return hub != null ? o.hub == hub && url.equals(o.url) : uri.equals(o.uri); }
    }

    interface Gallery { List<Src> gallery(int n); }

    /** Long edge, in pixels, of the viewer's full-screen image. */
    private static final int BIG = 2048;

    /** Decoded bitmaps, keyed by hub id + URL or by local URI + size, bounded by byte count. */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    /** Largest response body read for one image; anything bigger is dropped. */
    private static final int MAX_BYTES = 12 << 20;
    /** At most four image downloads at once. */
    private static final Semaphore fetching = new Semaphore(4);

    /** Swap a hub thumbnail URL's {@code max} to fetch at a different size. */
    static String sized(String url, int max) { return url.replaceAll("([?&])max=\\d+", "$1max=" + max); }

    /** 1-based index badge for one tile in a strip like {@link #strip(Activity,
     *  Hub, JSONArray, float, int, boolean)}. */
    static TextView number(Activity a, int i) {
        TextView t = Ui.text(a, "#" + i, 11, -1);
        t.setBackground(Ui.round(0xB4000000, 0, 6));
        t.setPadding(Ui.dp(5), Ui.dp(1), Ui.dp(5), Ui.dp(1));
        return t;
    }

    /** A horizontal strip of {@code size} dp square thumbnails; returns
     *  {@code null} if there is nothing to show. A thumbnail that fails to load
     *  degrades to a "Tap to retry" tile instead of dropping out of the strip.
     *  {@code which} is handed to the activity's {@link Gallery} when a tile
     *  is opened. */
    static View strip(Activity a, Hub hub, JSONArray imgs, float size, int which) {
        return strip(a, hub, imgs, size, which, false);
    }

    /** Same, but with a 1-based {@link #number} badge on each tile, matching
     *  the viewer's "n / N" counter. */
    static View strip(Activity a, Hub hub, JSONArray imgs, float size, int which, boolean numbered) {
        if (imgs == null || imgs.length() == 0) return null;
        List<Src> srcs = new ArrayList<>();
        for (int i = 0; i < imgs.length(); i++) {
            JSONObject im = imgs.optJSONObject(i);
            // Entries without a url are skipped. Badge numbers and viewer indices count only the
            // kept entries.
            if (im == null || im.optString("url").isEmpty()) continue;
            srcs.add(new Src(hub, im.optString("url"), im.optString("name")));
        }
        if (srcs.isEmpty()) return null;
        HorizontalScrollView sc = new HorizontalScrollView(a);
        sc.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(a);
        for (int i = 0; i < srcs.size(); i++) {
            Src src = srcs.get(i);
            ImageView tile = tile(a, src.name);
            FrameLayout slot = new FrameLayout(a);
            slot.addView(tile, new FrameLayout.LayoutParams(-1, -1));
            // Hidden until {@code load} fails.
            LinearLayout retry = Ui.col(a);
            retry.setGravity(Gravity.CENTER);
            retry.addView(Ui.icon(a, Ui.I_IMAGE, 20, Ui.G600));
            TextView rt = Ui.text(a, "Tap to retry", 11, Ui.G600);
            retry.addView(rt, Ui.margins(Ui.wrap(), 0, 4, 0, 0));
            retry.setVisibility(View.GONE);
            slot.addView(retry, new FrameLayout.LayoutParams(-1, -1));
            if (numbered) slot.addView(number(a, i + 1), Ui.margins(
                    new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM), 4, 0, 0, 4));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(size), Ui.dp(size));
            if (i > 0) lp.leftMargin = Ui.dp(8);
            row.addView(slot, lp);
            Runnable showRetry = () -> {
                retry.setVisibility(View.VISIBLE);
                tile.setContentDescription(src.name + ": didn't load, tap to retry");
            };
            load(a, hub, src.url, tile, showRetry);
            final int idx = i;
            tile.setOnClickListener(v -> {
                // A visible retry overlay means the last load failed: retry
                // instead of opening the viewer.
                if (retry.getVisibility() == View.VISIBLE) {
                    retry.setVisibility(View.GONE);
                    tile.setContentDescription(src.name);
                    load(a, hub, src.url, tile, showRetry);
                } else {
                    open(a, which, srcs, idx);
                }
            });
        }
        sc.addView(row);
        return sc;
    }

    /** A square, cropped, rounded thumb --- callers own its size. */
    static ImageView tile(Context ctx, String name) {
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.round(Ui.G100, 0, 12));
        iv.setClipToOutline(true);
        iv.setContentDescription(name);
        return iv;
    }

    static void load(Activity a, Hub hub, String url, ImageView into) {
        load(a, hub, url, into, null);
    }

    /** Like {@link #load}, but {@code onFail} runs on the main thread if the
     *  image can't be fetched or decoded, instead of leaving whatever was
     *  already there (or nothing at all). */
    static void load(Activity a, Hub hub, String url, ImageView into, Runnable onFail) {
        // An empty URL does nothing and never calls onFail.
        if (url == null || url.isEmpty()) return;
        String key = hub.id + url;
        Bitmap hit = cache.get(key);
        if (hit != null) { into.setImageBitmap(hit); return; }
        // The tag records which URL this view currently wants, so late results for an earlier URL
        // are dropped.
        into.setTag(url);
        Ui.pool.execute(() -> {
            Bitmap bmp = fetch(hub, url);
            if (bmp == null) {
                // Fail only if the view still wants this URL and the activity is alive. A reused
                // tile will not show a stale retry overlay.
                if (onFail != null) Ui.main.post(() -> { if (url.equals(into.getTag()) && !a.isDestroyed()) onFail.run(); });
                return;
            }
            cache.put(key, bmp);
            Ui.main.post(() -> { if (url.equals(into.getTag()) && !a.isDestroyed()) into.setImageBitmap(bmp); });
        });
    }

    /** A picture on the device, decoded off-thread at most {@code size} on its
     *  long edge. */
    static void local(Activity a, Uri uri, int size, ImageView into) {
        String key = uri + "@" + size;
        Bitmap hit = cache.get(key);
        if (hit != null) { into.setImageBitmap(hit); return; }
        into.setTag(key);
        Ui.pool.execute(() -> {
            Bitmap bmp = decode(a.getContentResolver(), uri, size);
            // A local decode failure leaves the view as it was.
            if (bmp == null) return;
            cache.put(key, bmp);
            Ui.main.post(() -> { if (key.equals(into.getTag()) && !a.isDestroyed()) into.setImageBitmap(bmp); });
        });
    }

    // Downsample while decoding, so a large photo never needs a full-size
    //   bitmap. The fallback reads the bounds first and picks the largest
    //   power-of-two inSampleSize that still leaves the long edge at least
    //   {@code size}.
    static Bitmap decode(ContentResolver cr, Uri uri, int size) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                // Scale down only, to at most {@code size} on the long edge,
                // into a software bitmap.
                ImageDecoder.Source src = ImageDecoder.createSource(cr, uri);
                return ImageDecoder.decodeBitmap(src, (d, info, s) -> {
                    int w = info.getSize().getWidth(), h = info.getSize().getHeight();
                    int longEdge = Math.max(w, h);
                    if (longEdge > size) {
                        // Scale both edges by the same ratio so the aspect ratio is kept. 4000 x
                        // 3000 at size 2048 gives 2048 x 1536. Images that already fit are not
                        // scaled up.
                        int tw = Math.max(1, w * size / longEdge);
                        int th = Math.max(1, h * size / longEdge);
                        d.setTargetSize(tw, th);
                    }
                    // Request a software bitmap so callers can read its pixels.
                    d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
            }
            var bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = cr.openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2;
            var opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in = cr.openInputStream(uri)) { return BitmapFactory.decodeStream(in, null, opts); }
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** Downloads and decodes one hub image, bounded by {@code fetching};
     *  null on any failure. */
    private static Bitmap fetch(Hub hub, String url) {
        // If interrupted while waiting for a slot, give up. No permit was taken, so nothing is
        // released.
        try { fetching.acquire(); } catch (InterruptedException e) { return null; }
        try { return fetch1(hub, url); } finally { fetching.release(); }
    }

    private static Bitmap fetch1(Hub hub, String url) {
        Net.Http resp = null;
        try {
            resp = hub.open("GET", url, 20000);
            if (resp.code() != 200) return null;
            var out = new ByteArrayOutputStream();
            byte[] buf = new byte[32 << 10];
            try (var in = resp.in()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Stop as soon as the body passes 12 MiB, without reading the rest.
                    if (out.size() > MAX_BYTES) return null;   // too large
                }
            }
            byte[] bs = out.toByteArray();
            return BitmapFactory.decodeByteArray(bs, 0, bs.length);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (resp != null) resp.close();
        }
    }

    /** Open the viewer on the image the user tapped. If the activity is a
     *  {@link Gallery}, it is asked for the whole set {@code which} names, and
     *  the viewer opens on the matching entry there. */
    static void open(Activity a, int which, List<Src> strip, int idx) {
        if (a instanceof Gallery) {
            List<Src> set = ((Gallery) a).gallery(which);
            for (int i = 0; i < set.size(); i++) {
                // Hub entries match on the same Hub instance and URL; local entries match on the
                // URI.
                if (set.get(i).same(strip.get(idx))) { view(a, set, i); return; }
            }
            /* Not in the activity's set: page through the strip alone. */
        }
        view(a, strip, idx);
    }

    /** Full-screen viewer over {@code srcs}, opened at {@code idx}, with
     *  left/right chevrons, swipe or arrow-key paging to the neighbours, pinch
     *  or double-tap to zoom, and a tap to toggle the chrome. Top bar shows the
     *  file name and an {@code n / N} counter that update as the user pages. */
    static void view(Activity a, List<Src> srcs, int idx) {
        Dialog dlg = new Dialog(a, android.R.style.Theme_Black_NoTitleBar);
        // Black system bars to match the viewer.
        Window w = dlg.getWindow();
        if (w != null) {
            w.setStatusBarColor(0xFF000000);
            w.setNavigationBarColor(0xFF000000);
            w.getDecorView().setSystemUiVisibility(0);
        }
        FrameLayout root = new FrameLayout(a); 
        root.setBackgroundColor(0xFF000000);

        Zoom img = new Zoom(a);
        root.addView(img, new FrameLayout.LayoutParams(-1, -1));

        // One player for the whole viewer, rebound as the user pages. It is
        // built before the layout because the layout is wired to it.
        final boolean[] chromeUp = {true};
        Runnable[] repaint = new Runnable[1];
        Video video = null;
        // At most one player is built, and only when the set holds a video. Its callback reaches
        // turn through repaint, which is filled in below, before the viewer is shown.
        for (Src s : srcs) if (s.video() && video == null) {
            video = new Video(a, w, full -> { chromeUp[0] = full; repaint[0].run(); });
        }
        if (video != null) {
            root.addView(video.picture, new FrameLayout.LayoutParams(-1, -1));
            root.addView(video.state, new FrameLayout.LayoutParams(-1, -1));
            root.addView(video.marks, new FrameLayout.LayoutParams(-1, -1));
        }

        LinearLayout top = Ui.row(a);
        top.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(16), Ui.dp(6));
        top.setBackgroundColor(0x66000000);
        TextView close = Ui.iconButton(a, Ui.I_X, 0xFFFFFFFF, v -> dlg.dismiss());
        close.setBackground(null);
        close.setContentDescription("Close");
        top.addView(close);
        TextView name = Ui.subtitle(Ui.text(a, "", 15, 0xFFFFFFFF));
        top.addView(name, Ui.margins(Ui.weight(), 6, 0, 0, 0));
        TextView count = Ui.text(a, "", 14, 0xCCFFFFFF);
        top.addView(count);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        int[] pos = {idx};
        View[] navBtns = new View[2];
        /* Refreshes the title, the counter and the chrome for the current page. */
        final Video player = video;
        Runnable turn = repaint[0] = () -> {
            Src cur = srcs.get(pos[0]);
            name.setText(cur.name);
            count.setText(srcs.size() > 1 ? (pos[0] + 1) + " / " + srcs.size() : "");
            fade(top, chromeUp[0]);
            fade(navBtns[0], chromeUp[0] && pos[0] > 0);
            fade(navBtns[1], chromeUp[0] && pos[0] < srcs.size() - 1);
            if (player != null) {
                fade(player.bar, chromeUp[0] && cur.video());
                player.chrome(chromeUp[0]);
            }
        };

        // Binds the current page: a picture at full size, or a video in the player.
        Consumer<Boolean> open = animate -> {
            Src cur = srcs.get(pos[0]);
            // Zoom is off while a video is current.
            img.fixed = cur.video();
            if (player != null) { if (cur.video()) player.show(cur, animate); else player.leave(); }
            big(a, cur, img);
        };

        Zoom.Swipe nav = new Zoom.Swipe() {
            @Override public boolean can(int d) { int n = pos[0] + d; return n >= 0 && n < srcs.size(); }
            @Override public void to(int d) {
                if (!can(d)) return;
                // Each page turn brings the chrome back.
                pos[0] += d; chromeUp[0] = true; turn.run();
                open.accept(false);
                img.setAlpha(0.4f); img.animate().alpha(1f).setDuration(160).start();
            }
            // The player's picture slides along with the finger during a swipe.
            @Override public void drag(float dx) { if (player != null) player.picture.setTranslationX(dx); }
        };
        for (int s = 0; s < 2; s++) {
            String glyph = s == 0 ? Ui.I_CHEV_LEFT : "\ue06f";              // chevron_left, chevron_right
            int dir = s == 0 ? -1 : 1;
            FrameLayout btn = Ui.roundButton(a, glyph, 0x66000000, 0xFFFFFFFF, 44, v -> nav.to(dir));
            btn.setContentDescription(s == 0 ? "Previous image" : "Next image");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44),
                    (s == 0 ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
            lp.leftMargin = lp.rightMargin = Ui.dp(10);
            root.addView(btn, lp);
            navBtns[s] = btn;
        }

        // The video's control bar, along the bottom.
        if (player != null) {
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, Ui.dp(48), Gravity.BOTTOM);
            bp.bottomMargin = bp.leftMargin = bp.rightMargin = Ui.dp(10);
            root.addView(player.bar, bp);
        }

        img.onSwipe = nav;
        if (player != null) img.onSide = player::jump;
        img.onTap = () -> { chromeUp[0] = !chromeUp[0]; turn.run(); };

        dlg.setOnKeyListener((d, key, ev) -> {
            // BACK first leaves the player's fullscreen, if it is in it.
            if (key == KeyEvent.KEYCODE_BACK && player != null
                    && ev.getAction() == KeyEvent.ACTION_UP && player.leaveFull()) return true;
            // Arrow keys act on DOWN only, so one press turns one page.
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) { nav.to(-1); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { nav.to(1); return true; }
            return false;
        });

        dlg.setContentView(root);
        // Fill the title and counter before showing. The first page is bound after show(), with
        // animation.
        turn.run();
        if (player != null) follow(a, dlg, player);

        dlg.show();
        open.accept(true);
    }

    /** Ties the player to the host activity: pause, suspend and resume with
     *  it, dismiss the viewer when it is destroyed, and release the player
     *  when the viewer goes. */
    private static void follow(Activity a, Dialog dlg, Video player) {
        final Application.ActivityLifecycleCallbacks stop = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPaused(Activity act) { if (act == a) player.pause(); }
            @Override public void onActivityStopped(Activity act) { if (act == a) player.suspend(); }
            @Override public void onActivityStarted(Activity act) { if (act == a) player.resume(); }
            @Override public void onActivityDestroyed(Activity act) { if (act == a) dlg.dismiss(); }
            @Override public void onActivityCreated(Activity act, Bundle s) {}
            @Override public void onActivityResumed(Activity act) {}
            @Override public void onActivitySaveInstanceState(Activity act, Bundle s) {}
        };
        a.getApplication().registerActivityLifecycleCallbacks(stop);
        dlg.setOnDismissListener(dd -> {
            // Unregister when the viewer goes, so the callbacks do not keep touching a closed
            // player.
            a.getApplication().unregisterActivityLifecycleCallbacks(stop);
            player.close();
        });
    }

    private static void fade(View v, boolean in) {
        // Cancelling first stops a pending fade-out from finishing. Its end action would otherwise
        // hide the view that is being faded in. A cancelled ViewPropertyAnimator does not run its
        // withEndAction.
        v.animate().cancel();
        if (in) {
            v.setVisibility(View.VISIBLE);
            v.animate().alpha(1f).setDuration(180).start();
        } else if (v.getVisibility() == View.VISIBLE) {
            v.animate().alpha(0f).setDuration(180).withEndAction(() -> v.setVisibility(View.GONE)).start();
        }
    }

    /** Shows the best cached copy of {@code src} at once (the full-size one,
     *  else the thumbnail), then loads it at {@link #BIG} if that isn't cached
     *  yet. Very large results are not cached. */
    private static void big(Activity a, Src src, Zoom img) {
        String key = src.key(BIG);
        LruCache<String, Bitmap> c = cache;
        Bitmap hit = c.get(key);
        // Fall back to the thumbnail under the key the strip's load() used, hub id + url, which is
        // the same string as picture() for a picture. Local thumbnails are looked up at the
        // composer's thumbnail size only.
        if (hit == null) hit = c.get(src.hub != null ? src.hub.id + src.picture() : src.uri + "@" + Attach.THUMB);
        img.setTag(key); img.show(hit);
        // A cached full-size copy was already shown above, so there is nothing left to fetch.
        if (c.get(key) != null) return;
        Ui.pool.execute(() -> {
            Bitmap bmp = src.hub != null
                    ? fetch(src.hub, sized(src.picture(), BIG)) : decode(a.getContentResolver(), src.uri, BIG);
            if (bmp == null) return;
            // Keep only results under a third of the cache: 24 MiB / 3 is 8 MiB, so a 2048 x 1536
            // ARGB_8888 bitmap (12 MiB) is shown but not cached. A 2048 x 1024 one is exactly 8
            // MiB and is not cached either.
            if (bmp.getByteCount() < c.maxSize() / 3) c.put(key, bmp);
            Ui.main.post(() -> { if (key.equals(img.getTag()) && !a.isDestroyed()) img.show(bmp); });
        });
    }

    /** Pinch, double-tap and drag-to-pan zoom, plus an optional horizontal
     *  swipe for paging: a mostly horizontal drag that starts while unzoomed
     *  moves the image itself, and hands off to {@code onSwipe} to turn the
     *  page once let go past a threshold or flung fast enough. */
    static final class Zoom extends ImageView {
        private final Matrix matrix = new Matrix();
        private float fit = 1f;
        private final ScaleGestureDetector pinch;
        private final GestureDetector gestures;
        private float downX, downY, dragX;
        private boolean dragging, multi;
        private int flung;
        private final int slop;
        /** Set by the viewer for a video: zoom is off, and a double-tap calls
         *  {@code onSide} instead. */
        boolean fixed;
        IntConsumer onSide;

        Runnable onTap;
        Swipe onSwipe;

        interface Swipe {
            boolean can(int dir);    // is there a page in that direction at all
            void to(int dir);        // commit
            default void drag(float px) {}   // live drag offset, 0 when released
        }

        Zoom(Context ctx) {
            super(ctx);
            setScaleType(ScaleType.MATRIX);
            ViewConfiguration vc = ViewConfiguration.get(ctx);
            slop = vc.getScaledTouchSlop();
            pinch = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
            gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) { return true; }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // Panning applies only while zoomed. Unzoomed horizontal movement is left to
                    // the swipe handling in onTouchEvent.
                    if (!zoomed() || pinch.isInProgress()) return false;
                    matrix.postTranslate(-dx, -dy);
                    apply();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    // The fling must run at 800 px/s or faster and be 1.5 times more horizontal
                    // than vertical. A leftward fling (vx < 0) turns to the next page.
                    if (!dragging || Math.abs(vx) < 800 || Math.abs(vx) < Math.abs(vy) * 1.5f) return false;
                    flung = vx < 0 ? 1 : -1;
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Consume the double tap so a video never zooms.
                    if (fixed) return true;
                    if (zoomed()) fitIn();
                    else zoomBy(2.5f, e.getX(), e.getY());
                    return true;
                }

                @Override public boolean onDoubleTapEvent(MotionEvent e) {
                    // Video mode only: act on the second tap's lift. The left half of the view
                    // jumps -1 and the right half +1.
                    if (!fixed || onSide == null || e.getActionMasked() != MotionEvent.ACTION_UP) return false;
                    // A drag or a second finger means this was no tap.
                    if (dragging || multi) return true;
                    // Moving beyond the touch slop since the down event means this was a drag, not
                    // a tap.
                    if (Math.hypot(e.getX() - downX, e.getY() - downY) > slop) return true;
                    onSide.accept(e.getX() < getWidth() / 2f ? -1 : 1);
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (onTap != null) onTap.run();
                    return true;
                }
            });
        }

        void show(Bitmap bmp) {
            setImageBitmap(bmp);
            fitIn();
        }

        private float scale() {
            float[] v = new float[9];
            matrix.getValues(v);
            return v[Matrix.MSCALE_X];
        }

        /**
         * A 2% margin keeps float drift around the fit scale from counting as zoom.
         */
        private boolean zoomed() { return scale() > fit * 1.02f; }

        private void zoomBy(float factor, float fx, float fy) {
            if (fixed) return;

            float cur = scale();
            // Clamp the result between the fit scale and six times it. The matrix then scales by
            // the ratio, so only the change is applied.
            float next = Math.max(fit, Math.min(fit * 6, cur * factor));
            matrix.postScale(next / cur, next / cur, fx, fy);
            apply();
        }

        private void fitIn() {
            Drawable d = getDrawable();
            // Before layout the width is 0. onSizeChanged calls this again once it is known.
            if (d == null || getWidth() == 0) return;
            int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            int vw = getWidth(), vh = getHeight();
            // Fit the whole image inside the view. A 2048 x 1536 image in a 1080 x 2000 view gives
            // min(0.527, 1.302) = 0.527, with the leftover height split above and below.
            fit = Math.min(vw / (float) dw, vh / (float) dh);
            matrix.reset();
            matrix.postScale(fit, fit);
            matrix.postTranslate((vw - dw * fit) / 2f, (vh - dh * fit) / 2f);
            setImageMatrix(matrix);
        }

        /** Keep the image from being dragged past the edge of the view: any
         *  axis that's smaller than the view gets centred, any that overflows
         *  is kept from showing a gap at its edges. */
        private void apply() {
            Drawable d = getDrawable();
            if (d == null) return;
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            float dx = 0, dy = 0, vw = getWidth(), vh = getHeight();
            // Without this centring, zooming out near a corner would leave the image off-centre.
            if (r.width() <= vw) dx = (vw - r.width()) / 2 - r.left;
            else if (r.left > 0) dx = -r.left;
            else if (r.right < vw) dx = vw - r.right;
            if (r.height() <= vh) dy = (vh - r.height()) / 2 - r.top;
            else if (r.top > 0) dy = -r.top;
            else if (r.bottom < vh) dy = vh - r.bottom;
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            fitIn();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The pinch detector sees every event, including the ones the swipe logic consumes.
            pinch.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    dragX = 0;
                    dragging = multi = false;
                    flung = 0;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch is starting under us: drop a page turn
                    // that was only a suspicion a moment ago.
                    multi = true;
                    // Undo any partial page drag so the pinch starts from the fitted matrix.
                    if (dragging) { dragging = false; fitIn(); }
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX, dy = e.getY() - downY;
                    // A swipe needs one finger, an unzoomed image, more than the touch slop
                    // sideways, and a sideways movement at least 1.5 times the vertical one.
                    if (!dragging && !multi && onSwipe != null && !zoomed()
                            && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) dragging = true;
                    if (dragging) {
                        // no more pictures that way? Answer with rubber, not with emptiness
                        if (!onSwipe.can(dx < 0 ? 1 : -1)) dx /= 3;
                        // The matrix already carries the previous dragX, so only the difference
                        // since the last move is applied. That keeps the offset equal to dx.
                        matrix.postTranslate(dx - dragX, 0);
                        dragX = dx;
                        setImageMatrix(matrix);
                        onSwipe.drag(dx);
                    }
                    break;
            }
            // This must run after the switch, so onFling sees the dragging flag that this move may
            // have just set.
            gestures.onTouchEvent(e);

            int act = e.getActionMasked();
            if ((act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) && dragging) {
                dragging = false;
                // A fling decides the direction on its own, whatever the distance.
                int dir = flung != 0 ? flung :
                        Math.abs(dragX) > getWidth() * 0.2f ? (dragX < 0 ? 1 : -1) : 0;
                onSwipe.drag(0);
                // Only a real lift commits the turn. CANCEL, a short drag or a missing page
                // springs back to the fitted view.
                if (act == MotionEvent.ACTION_UP && dir != 0 && onSwipe.can(dir)) onSwipe.to(dir);
                else fitIn();   // snap back
            }
            // Returning true for every event keeps the MOVE and UP events coming to this view.
            return true;
        }
    }
}
