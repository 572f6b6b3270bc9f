package dev.harbor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Discord captcha of a join, full screen: the page the PC shows Discord, as an image that
 * takes the user's taps and sends them to the page. Harbor never answers it itself.
 */
public class DiscordCaptcha extends Base {
    private String pc;
    private TextView intro, status;
    private View close;
    private Page page;

    // The captcha as last answered; only the main thread touches these.
    private String id = "";
    private boolean fast;
    private long last;
    /** A tap in page units, sent with the next call. */
    private int[] tap;
    /** Bumped when the screen leaves the front or the captcha ends: stops the calls of older rounds. */
    private int round;
    private boolean ended;
    /** The rev of the image shown, read by the pool to skip decoding an unchanged one. */
    private volatile long shown = -1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (noHub()) return;
        pc = getIntent().getStringExtra("pc");
        if (pc == null) pc = "";
        LinearLayout root = frame("Discord", true);
        sub(hub.labelOn(pc), Ui.G700);
        intro = Ui.text(this, DiscordKit.intro(""), 15, Ui.G700);
        root.addView(intro, Ui.margins(Ui.fill(), 18, 4, 18, 10));
        page = new Page(this);
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        status = Ui.text(this, "Loading the captcha\u2026", 14, Ui.G700);
        root.addView(status, Ui.margins(Ui.fill(), 18, 10, 18, 6));
        close = Ui.button(this, "Close the captcha", false, v -> closeCaptcha());
        close.setVisibility(View.GONE);
        root.addView(close, Ui.margins(Ui.fill(), 18, 4, 18, 16));
    }

    @Override protected void onResume() {
        super.onResume();
        if (hub != null && !ended) call(++round);
    }

    @Override protected void onPause() {
        super.onPause();
        round++;
    }

    /** The next call, once the pacing allows it. */
    private void next(int g) {
        Ui.main.postDelayed(() -> call(g), DiscordKit.nextCall(fast, last, SystemClock.uptimeMillis()));
    }

    /** One call: the waiting tap, else a read of the captcha. */
    private void call(int g) {
        if (g != round || isFinishing()) return;
        int[] t = tap;
        tap = null;
        last = SystemClock.uptimeMillis();
        String cid = id;
        Ui.pool.execute(() -> {
            JSONObject c = null;
            Bitmap bm = null;
            Exception err = null;
            try {
                c = t != null ? hub.callOn(pc, "POST", "/v1/apps/discord/captcha/tap",
                                new JSONObject().put("id", cid).put("x", t[0]).put("y", t[1]))
                        : hub.callOn(pc, "GET", "/v1/apps/discord/captcha"
                                + (cid.isEmpty() ? "" : "?id=" + Uri.encode(cid)), null);
                bm = decode(c);
            } catch (Exception e) { err = e; }
            JSONObject got = c; Bitmap img = bm; Exception e = err;
            Ui.main.post(() -> {
                if (g != round || isFinishing()) return;
                if (got != null) { if (!show(got, img)) next(g); return; }
                // None waiting yet: look again a little later; other failures back off.
                boolean none = e instanceof Hub.ApiError && ((Hub.ApiError) e).code == 404;
                status.setText(none ? "No captcha is waiting on " + hub.labelOn(pc) + "." : Hub.why(e));
                Ui.main.postDelayed(() -> call(g), none ? DiscordKit.WAIT : DiscordKit.BACKOFF);
            });
        });
    }

    /** The captcha's image when its rev is new, else null. */
    private Bitmap decode(JSONObject c) {
        if (c.optLong("rev", -1) == shown || c.optString("png").isEmpty()) return null;
        byte[] png = Base64.decode(c.optString("png"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** Draws an answer; true when the captcha has ended. */
    private boolean show(JSONObject c, Bitmap img) {
        id = c.optString("id", id);
        fast = c.optBoolean("fast");
        String server = c.optString("server");
        intro.setText(DiscordKit.intro(server));
        String out = DiscordKit.outcome(c.optString("state"), server);
        if (out != null) {
            ended = true;
            round++;
            status.setText(out);
            page.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
            return true;
        }
        close.setVisibility(View.VISIBLE);
        status.setText("Tap the captcha as Discord asks.");
        if (img != null) {
            shown = c.optLong("rev", -1);
            JSONObject p = c.optJSONObject("page");
            JSONArray cr = c.optJSONArray("crop");
            int[] crop = cr == null || cr.length() < 4 ? null
                    : new int[]{cr.optInt(0), cr.optInt(1), cr.optInt(2), cr.optInt(3)};
            page.set(img, crop, p == null ? img.getWidth() : p.optInt("w"), p == null ? img.getHeight() : p.optInt("h"));
        }
        return false;
    }

    private void closeCaptcha() {
        Ui.bg(this, () -> hub.callOn(pc, "POST", "/v1/apps/discord/captcha/close", new JSONObject().put("id", id)),
                c -> show(c, null));
    }

    /** The captcha image, fitted into the space left and taking taps. */
    private final class Page extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap bm;
        private int[] crop;
        private int pageW, pageH;
        /** The image's shape when it was last placed, and where it went in the view. */
        private int srcW, srcH;
        private int[] box;
        /** The last tap, in view units relative to the image, until the next image. */
        private float[] mark;

        Page(Context c) {
            super(c);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(Ui.dp(2));
            ring.setColor(Ui.BLUE);
        }

        void set(Bitmap b, int[] crop, int pageW, int pageH) {
            // A crop of about the same shape keeps its place, so the image doesn't jump.
            if (DiscordKit.reshapes(srcW, srcH, b.getWidth(), b.getHeight())) {
                srcW = b.getWidth();
                srcH = b.getHeight();
                box = null;
            }
            bm = b;
            this.crop = crop;
            this.pageW = pageW;
            this.pageH = pageH;
            mark = null;
            invalidate();
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { box = null; }

        private int[] box() {
            if (box == null) box = DiscordKit.inset(getWidth(), getHeight(), srcW, srcH);
            return box;
        }

        @Override protected void onDraw(Canvas canvas) {
            if (bm == null) return;
            int[] r = box();
            canvas.drawBitmap(bm, null, new Rect(r[0], r[1], r[0] + r[2], r[1] + r[3]), paint);
            if (mark != null) canvas.drawRect(r[0] + mark[0], r[1] + mark[1], r[0] + mark[2], r[1] + mark[3], ring);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (bm == null) return false;
            if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
            int[] r = box();
            if (!DiscordKit.inside((int) e.getX(), (int) e.getY(), r)) return true;
            float x = e.getX() - r[0], y = e.getY() - r[1];
            int[] p = crop != null ? DiscordKit.cropToPage(x, y, r[2], r[3], crop)
                    : DiscordKit.toPage(x, y, r[2], r[3], pageW, pageH);
            tap = p;
            // A small square around the tap, drawn until the page answers with a new image.
            int[] seen = crop != null ? crop : new int[]{0, 0, pageW, pageH};
            int d = Math.max(2, seen[2] / 40);
            mark = DiscordKit.pageToView(new int[]{p[0] - d, p[1] - d, 2 * d, 2 * d}, seen, r[2], r[3]);
            invalidate();
            return true;
        }
    }
}
