/*
 * Provides fixed test data and hooks for a local test rig: an account card with two workspaces, a
 * one-entry hub list, drawn placeholder avatars, a broadcast receiver that pastes or rewrites
 * clipboard text, and a forced update target. The avatar URLs in the account card all begin with
 * PHOTO, so photo() can draw an image for each of them. The hub id in hubs() matches HUB. The
 * update overloads write into Update's static fields: the two-argument form runs the real check
 * first, then the one-argument form overrides the result.
 */
package dev.harbor.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rig mode: fixtures and hooks for the local test rig (account card, hub
 * registry, placeholder avatars, clipboard/keyboard broadcasts).
 */
final class Rig {
    /**
     * Same id as the single entry that hubs() returns, and it is the account card's first
     * workspace id with a "ws:" prefix.
     */
    static final String HUB = "ws:org_sam";
    private static final String PHOTO = "https://photos.example/";

    private Rig() {}

    /**
     * Registers a receiver that pastes the clipboard's text into 'edit'
     * (RIG_KEYBOARD_PASTE) or re-sets it as plain text (RIG_TEXT_CLIP).
     */
    static BroadcastReceiver keyboard(Activity activity, EditText edit) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                // An empty clip, or one with no items, is ignored, and only the first item is
                // read.
                if (clip != null && clip.getItemCount() != 0) {
                    CharSequence text = clip.getItemAt(0).getText();
                    // Clips whose first item has no text, such as a URI-only clip, change nothing
                    // for either action.
                    if (text == null) {
                        return;
                    }
                    if (intent.getAction().endsWith("RIG_TEXT_CLIP")) {
                        // Replaces the whole primary clip with a single plain-text item, so any
                        // further items and any styling in the text are dropped.
                        clipboard.setPrimaryClip(ClipData.newPlainText("Clipboard", text));
                        return;
                    }
                    // Focus comes first so that the input connection made on the next line belongs
                    // to the focused field. If no connection is made, nothing is pasted.
                    edit.requestFocus();
                    InputConnection connection = edit.onCreateInputConnection(new EditorInfo());
                    if (connection != null) {
                        // A cursor position of 1 places the cursor just after the inserted text.
                        connection.commitText(text, 1);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("dev.harbor.app.RIG_KEYBOARD_PASTE");
        filter.addAction("dev.harbor.app.RIG_TEXT_CLIP");
        // From API 33 a receiver for non-system broadcasts needs an export flag. Exported lets
        // broadcasts sent from outside the app reach it. The receiver is returned so the caller
        // can unregister it.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /**
     * The account card: {id, name, email, image, token, token_at, exp,
     * dir: {at, workspaces: [...]}}. exp is far-future and token is empty.
     * Never null.
     */
    static JSONObject account() {
        try {
            // The same user appears in both workspaces: as owner in the first and as member in the
            // second. The third member has no image.
            JSONArray members = new JSONArray()
                    .put(member("rig", "Sam Rivera", "sam@example.com", "owner")
                        .put("image", "https://photos.example/sam"))
                    .put(member("u_alex", "Alex Kim", "alex@example.com", "member")
                        .put("image", "https://photos.example/alex"))
                    .put(member("u_jordan", "Jordan Lee", "jordan@example.com", "member"));
            JSONArray pcs = new JSONArray()
                    .put(new JSONObject().put("id", "pc:rig-pc").put("name", "rig-pc")
                            .put("owner", "rig").put("owner_name", "Sam Rivera")
                            .put("version", "0.109.0.ts"))
                    .put(new JSONObject().put("id", "pc:laptop").put("name", "Laptop")
                            .put("owner", "u_alex").put("owner_name", "Alex Kim")
                            .put("version", "0.109.0.ts"));
            JSONArray orgs = new JSONArray()
                    .put(new JSONObject().put("id", "org_sam").put("name", "Sam's workspace")
                            .put("role", "owner").put("personal", true)
                            .put("members", members).put("pcs", pcs)
                            .put("invites", new JSONArray().put(new JSONObject()
                                    .put("id", "inv_out").put("email", "taylor@example.com"))))
                    .put(new JSONObject().put("id", "org_kai").put("name", "Kai's workspace")
                            .put("role", "member").put("personal", false)
                            .put("members", new JSONArray()
                                    .put(member("u_kai", "Kai Ono", "kai@example.com", "owner"))
                                    .put(member("rig", "Sam Rivera", "sam@example.com", "member")))
                            .put("pcs", new JSONArray().put(new JSONObject()
                                    .put("id", "pc:studio").put("name", "studio-pc")
                                    .put("owner", "u_kai").put("owner_name", "Kai Ono")
                                    .put("version", "0.109.0.ts")))
                            .put("invites", new JSONArray()));
            // The directory timestamp and token_at are taken at each call, so every card looks
            // freshly fetched.
            JSONObject dir = new JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("workspaces", orgs);
            return new JSONObject()
                    .put("id", "rig").put("name", "Sam Rivera")
                    .put("email", "sam@example.com").put("image", "https://photos.example/sam")
                    .put("token", "")
                    .put("token_at", System.currentTimeMillis())
                    .put("exp", 4102444800L)
                    .put("dir", dir);
        } catch (JSONException e) {
            // Keeps the never-null contract, although the card is then empty.
            return new JSONObject();
        }
    }

    private static JSONObject member(String id, String name, String email, String role)
            throws JSONException {
        return new JSONObject().put("id", id).put("name", name)
                .put("email", email).put("role", role);
    }

    /**
     * Draws a PNG placeholder avatar for a photos.example URL: a gradient
     * picked from the seed after the host, with a head-and-shoulders shape.
     * Null for any other URL.
     */
    static byte[] photo(String url) {
        if (!url.startsWith(PHOTO)) {
            return null;
        }
        String seed = url.substring(PHOTO.length());
        int[][] gradients = {{0xFF3B6EA8, 0xFF7FB3D5}, {0xFF8A5A9E, 0xFFE3A06B}, {0xFF2F7D5B, 0xFF9CD38A}, {0xFFB04A3C, 0xFFF0B27A},
                {0xFF4A4F9E, 0xFFC07FD8}};
        // The seed hash is the plain sum of its chars. For example, "alex" gives 97+108+101+120 =
        // 426, so 426 % 4 + 1 = 3 picks the fourth gradient.
        int sum = 0;
        for (int index = 0; index < seed.length(); index++) {
            sum += seed.charAt(index);
        }
        // Index 0 is reserved for "sam". Every other seed, including an empty one (sum 0 maps to
        // index 1), lands in 1..4.
        int[] gradient = gradients[seed.equals("sam") ? 0 : sum % 4 + 1];
        int startColor = gradient[0];
        int endColor = gradient[1];
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float size = 256;
        // The gradient runs diagonally from the top-left corner to the bottom-right corner, and
        // CLAMP holds the end colors beyond it.
        paint.setShader(new LinearGradient(0.0F, 0.0F, size, size, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0.0F, 0.0F, size, size, paint);
        // The shader must be cleared, or it would override the solid color used for the head and
        // shoulders.
        paint.setShader(null);
        paint.setColor(0xE6F4EDE4);
        // Head: centre (128, 102.4), radius about 43.5 px on the 256 px canvas.
        canvas.drawCircle(size / 2.0F, 0.4F * size, 0.17F * size, paint);
        // The oval spans y 158.72 to 281.6, which runs past the bottom edge, so only its upper
        // part shows and reads as shoulders.
        canvas.drawOval(new RectF(0.18F * size, 0.62F * size, 0.82F * size, size * 1.1F), paint);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /** The local-room (hubs.json) fixture. Never null. */
    static String hubs() {
        try {
            return new JSONArray()
                    .put(new JSONObject().put("id", "ws:org_sam").put("name", "Sam's workspace")
                            .put("host", "127.0.0.1").put("port", 0)
                            .put("token", "").put("pc_name", "rig-pc"))
                    .toString();
        } catch (JSONException e) {
            return "[]";
        }
    }

    /** Makes the next thousand above this build's code the newest known release. */
    static void update(Context ctx) {
        long code = Settings.myCode(ctx);
        // Always strictly above the current code. For example, 109042 gives 110000, and an exact
        // 110000 gives 111000.
        long newest = (code / 1000 + 1) * 1000;
        // one prompt per release: an already-prompted code is not forced again
        if (Ui.prefs(ctx).getLong("prompt_code", 0) == newest) return;
        // Keeps a release name already set by the check. Only when there is none is a name made
        // from this build's own code.
        if (Update.bestRelease == null) Update.bestRelease = Settings.name(code);
        // Overrides any code the check found, so the rig always sees a newer release until that
        // code has been prompted for.
        Update.bestCode = newest;
    }

    /** Runs the release check, logs its outcome, then forces the newest code. */
    static long update(Context ctx, boolean fresh) {
        String result;
        try {
            // Any exception from the check is caught, so the log line is still written and the
            // forced code still applies.
            result = "GitHub's latest release ships app " + Update.look(ctx, fresh) + " in v" + Update.bestRelease;
        } catch (Exception e) { result = "GitHub check failed: " + e; }
        Log.i("harbor-rig", result);
        // Runs after the check so its forced code replaces whatever the check stored.
        update(ctx);
        // If the newest code was already prompted, this returns whatever the check itself left in
        // bestCode.
        return Update.bestCode;
    }

    /** Rig mode is always off in this build. */
    static boolean on() {
        return false;
    }
}
