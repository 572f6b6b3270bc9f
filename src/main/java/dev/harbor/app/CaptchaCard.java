/*
 * Shows a join captcha as a card in a chat and keeps it current by asking the chat's PC for the
 * captcha's state and picture. Reads form one chain that starts when the card is attached, waits
 * while the chat is not in front, and reschedules itself after each answer. Taps on the picture
 * are mapped back to page coordinates and posted, and the close button posts a close request. An
 * answer whose state is not "pending", or a 404 from the PC, ends the card through finish, which
 * stops the chain for good.
 */
package dev.harbor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A Discord join captcha inside a chat: the live picture of the captcha from the chat's PC, the
 *  user's taps sent back to it, until the join ends. It polls only while the chat is in front and
 *  the card is on screen. */
final class CaptchaCard {
    final View view;

    private static final String PATH = "/v1/apps/discord/captcha";
    private final Base chat;
    private final Hub hub;
    private final String id, guild, via;
    private final BooleanSupplier front;
    private final ImageView image;
    private final TextView close, end;
    private final Runnable poll = this::poll;
    /** The captcha's part of the page shown, as x, y, width, height in page units. */
    private int[] crop;
    /**
     * rev is the revision of the picture now drawn, with -1 before any is drawn; last is when the
     * current chained call started.
     */
    private long rev = -1, last;
    private boolean fast, done, polling;

    CaptchaCard(Base chat, Hub hub, String chatId, String captchaId, String guild, BooleanSupplier front) {
        this.chat = chat;
        this.hub = hub;
        this.id = captchaId;
        this.guild = guild;
        this.front = front;
        // The captcha runs on the chat's home PC.
        JSONObject c = Hub.chat(Hub.states.get(hub.id), chatId);
        String home = c == null ? "" : c.optString("home");
        // When the hub knows no endpoint for the home PC, the empty string is passed as the
        // endpoint.
        via = hub.ep(home) != null ? home : "";

        LinearLayout card = Ui.card(chat);
        card.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        card.addView(Ui.bold(chat, "Discord captcha", 15, Ui.FG));
        card.addView(Ui.text(chat, DiscordKit.cardIntro(guild), 14, Ui.G700),
                Ui.margins(Ui.fill(), 0, 4, 0, 0));
        image = new ImageView(chat);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setContentDescription("Captcha");
        image.setVisibility(View.GONE);
        // Every touch is consumed so the ACTION_UP is delivered; a tap is only sent once a crop is
        // known and the join hasn't ended.
        image.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP && crop != null && !done) {
                int[] at = DiscordKit.cropToPage(e.getX(), e.getY(), v.getWidth(), v.getHeight(), crop);
                call("POST", PATH + "/tap", body("x", at[0], "y", at[1]), false);
            }
            return true;
        });
        // Starts at zero size and is sized in show once the first picture and crop arrive.
        LinearLayout.LayoutParams lp = Ui.margins(new LinearLayout.LayoutParams(0, 0), 0, 10, 0, 0);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        card.addView(image, lp);
        end = Ui.text(chat, "", 14, Ui.FG);
        end.setVisibility(View.GONE);
        card.addView(end, Ui.margins(Ui.fill(), 0, 8, 0, 0));
        close = Ui.button(chat, "Close the captcha", false,
                v -> call("POST", PATH + "/close", body(), false));
        card.addView(close, Ui.margins(Ui.wrap(), 0, 10, 0, 0));
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                // Any queued poll is dropped first so re-attaching never runs two chains; when a
                // chained call is still in flight, its own answer schedules the next one.
                Ui.main.removeCallbacks(poll);
                if (!polling) poll();
            }
            @Override public void onViewDetachedFromWindow(View v) { Ui.main.removeCallbacks(poll); }
        });
        view = card;
    }

    /** {id} plus the given keys and values. */
    private JSONObject body(Object... more) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            // Expects pairs, a String key at each even index followed by its value.
            for (int i = 0; i < more.length; i += 2) o.put((String) more[i], more[i + 1]);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return o;
    }

    private void poll() {
        if (done || !view.isAttachedToWindow() || chat.isDestroyed()) return;
        // While the chat is behind, it only checks again after DiscordKit.WAIT, without calling
        // the PC.
        if (!front.getAsBoolean()) { Ui.main.postDelayed(poll, DiscordKit.WAIT); return; }
        call("GET", PATH + "?id=" + Uri.encode(id), null, true);
    }

    /** One call to the PC; its answer is drawn. The poll chain (`chained`) schedules its next call. */
    private void call(String method, String path, JSONObject body, boolean chained) {
        if (chained) { polling = true; last = System.currentTimeMillis(); }
        Ui.pool.execute(() -> {
            JSONObject got = null;
            Bitmap pic = null;
            boolean gone = false;
            try {
                got = hub.callOn(via, method, path, body);
                byte[] png = Base64.decode(got.optString("png"), Base64.DEFAULT);
                // When the revision matches the drawn one, decoding is skipped and the picture
                // stays unchanged; an answer without a png decodes to no picture.
                pic = got.optLong("rev", -1) == rev ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (Hub.ApiError e) {
                // A 404 means the captcha no longer exists, so the card is ended without an
                // outcome text. Error toasts appear only for taps and close, never for background
                // polls.
                gone = e.code == 404;
                if (!chained) Ui.main.post(() -> Ui.toast(chat, e.getMessage()));
            } catch (Exception e) {
                if (!chained) Ui.main.post(() -> Ui.toast(chat, Hub.why(e)));
            }
            JSONObject o = got;
            Bitmap b = pic;
            boolean none = gone;
            Ui.main.post(() -> {
                if (chat.isDestroyed()) return;
                if (o != null) show(o, b);
                else if (none) finish(null);
                if (!chained) return;
                polling = false;
                if (!done && view.isAttachedToWindow())
                    Ui.main.postDelayed(poll, o == null ? DiscordKit.BACKOFF
                            : DiscordKit.nextCall(fast, last, System.currentTimeMillis()));
            });
        });
    }

    private void show(JSONObject o, Bitmap b) {
        if (done) return;
        String state = o.optString("state");
        // Any state other than "pending" ends the join, and the outcome names the answer's server,
        // or the guild when none is given.
        if (!"pending".equals(state)) { finish(DiscordKit.outcome(state, o.optString("server", guild))); return; }
        fast = o.optBoolean("fast");
        JSONArray c = o.optJSONArray("crop");
        if (c != null) crop = new int[]{c.optInt(0), c.optInt(1), c.optInt(2), c.optInt(3)};
        // The crop persists from earlier answers; with no new picture, nothing is redrawn or
        // resized.
        if (b == null || crop == null) return;
        // The revision is recorded only once its picture is actually shown.
        rev = o.optLong("rev", -1);
        image.setImageBitmap(b);
        // As wide as the card, and no taller than the room the chat leaves beside the card's text.
        View root = chat.findViewById(android.R.id.content);
        // The height the card uses besides the image is its total height minus the image's current
        // height.
        int used = view.getHeight() - image.getHeight();
        int maxH = DiscordKit.capHeight(chat.getResources().getDisplayMetrics().heightPixels,
                root.getHeight(), used, Ui.dp(120));
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // Before the card has been laid out its width is 0, so the content root's width minus 72dp
        // is used instead.
        int[] size = DiscordKit.fit(width > 0 ? width : root.getWidth() - Ui.dp(72), maxH, crop[2], crop[3]);
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        if (lp.width != size[0] || lp.height != size[1]) {
            lp.width = size[0];
            lp.height = size[1];
            image.setLayoutParams(lp);
        }
        image.setVisibility(View.VISIBLE);
    }

    /** The join is over: the picture goes, and how it ended shows. */
    private void finish(String outcome) {
        // Setting done stops the touch handler, show, poll and any answer still in flight from
        // doing anything more.
        done = true;
        Ui.main.removeCallbacks(poll);
        image.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        end.setText(outcome == null ? "" : outcome);
        end.setVisibility(outcome == null ? View.GONE : View.VISIBLE);
    }
}
