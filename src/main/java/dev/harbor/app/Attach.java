package dev.harbor.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chat attachments: pick files and photos, take a photo, paste images, upload them to the hub, and show them as a row of chips. */
final class Attach {

    /**
     * PICK and SHOT are the request codes this class claims in result(); SHOT is also the
     * permission request code checked in permission().
     */
    static final int PICK = 41, SHOT = 42, THUMB = 256;

    /** One attached file. */
    static final class Up {
        Uri uri;              // local source; null for remote chips
        String name;
        String url;           // /v1/image?...; built from the remote list
        String id;            // upload id, once finished
        boolean failed;
        int number;           // 1-based image number; 0 when not numbered
        boolean dropped;      // excluded from numbering, kept in the row
        View chip;            // tile or text chip in the row
        TextView badge;       // "#n" pill on an image tile
        TextView state;       // uploading/failed overlay on an image tile
        TextView text;        // label on a text chip
    }

    private final Activity activity;
    private final Hub hub;
    private final String chat;
    private final LinearLayout chips;

    /** Horizontal strip of chips. Hidden while nothing is attached. */
    final HorizontalScrollView view;

    /** Fired whenever the attachment list changes. */
    Runnable onChange;
    /** Fired when a local image attaches, with the number it takes. */
    IntConsumer onImage;
    /** Fired when an image chip leaves the numbering. */
    IntConsumer onImageGone;

    private final List<Up> ups = new ArrayList<>();
    private Uri shot;

    Attach(Activity activity, Hub hub, String chat) {
        this.activity = activity;
        this.hub = hub;
        this.chat = chat;
        view = new HorizontalScrollView(activity);
        view.setHorizontalScrollBarEnabled(false);
        chips = Ui.row(activity);
        chips.setPadding(Ui.dp(8), Ui.dp(6), Ui.dp(8), 0);
        view.addView(chips);
        view.setVisibility(View.GONE);
    }

    Hub hub() {
        return hub;
    }

    /** Ask for a source: photo library or files. */
    void choose() {
        Ui.dialog(activity).setItems(new String[]{"Photo", "File"}, (dialog, index) -> {
            if (index == 0) photos();
            else files();
        }).show();
    }

    /** System photo picker; falls back to GET_CONTENT below Android 13. */
    void photos() {
        // ACTION_PICK_IMAGES exists from API 33; there it caps the pick at 10 images, while the
        // older GET_CONTENT path sets no limit.
        if (Build.VERSION.SDK_INT >= 33)
            launch(new Intent(MediaStore.ACTION_PICK_IMAGES)
                    .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10));
        else
            launch(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    }

    /** Any file via the system picker (storage access framework). */
    void files() {
        launch(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    }

    /** Take a photo into the slot from CamProvider.newShot(), asking for the camera permission first. */
    void camera() {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // camera() runs again from permission() once the grant arrives, so this return only
            // ends the first attempt.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, SHOT);
            return;
        }
        try {
            // Kept until the result arrives, so result() knows which file the camera app wrote.
            shot = CamProvider.newShot(activity);
            // The grant flags let the camera app write into the provider's uri.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, shot)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, SHOT);
        } catch (Exception ee) {
            Ui.toast(activity, "No camera app");
        }
    }

    /** Result of the camera permission request. */
    void permission(int requestCode, int[] results) {
        if (requestCode != SHOT) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            camera();
        else
            Ui.toast(activity, "Harbor needs the camera permission to take a photo");
    }

    private void launch(Intent intent) {
        try {
            activity.startActivityForResult(intent, PICK);
        } catch (Exception ee) {
            Ui.toast(activity, "No app to pick files with");
        }
    }

    /** Handles picker and camera results; false when the request is not ours. */
    boolean result(int requestCode, int resultCode, Intent data) {
        // SHOT is checked before PICK, and the slot is cleared on cancel as well as success, so a
        // stale uri is never attached later.
        if (requestCode == SHOT) {
            if (resultCode == Activity.RESULT_OK && shot != null) add(shot, null);
            shot = null;
            return true;
        }
        if (requestCode != PICK) return false;
        if (resultCode != Activity.RESULT_OK || data == null) return true;
        // A multi-selection comes as clip data and takes precedence; a single pick may only set
        // getData().
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                add(data.getClipData().getItemAt(i).getUri(), null);
        else if (data.getData() != null)
            add(data.getData(), null);
        return true;
    }

    /** Attach clipboard or drag content to the current draft. */
    Up paste(Uri uri, Runnable done) {
        return add(uri, done);
    }

    /** True when a clipboard/drop entry is an image. */
    static boolean image(Context context, Uri uri, ClipDescription description) {
        /* The provider's type wins when known; then the clip description, then the file name. */
        String mime = null;
        try { mime = context.getContentResolver().getType(uri); } catch (Exception ee) { }
        // A known provider type decides alone: a non-image type returns false without looking at
        // the description or the name.
        if (mime != null) return mime.startsWith("image/");
        if (description != null && description.hasMimeType("image/*")) return true;
        String path = uri.getLastPathSegment();
        return path != null && isImage(path);
    }

    /** Re-attach an upload by id, without re-uploading it. */
    void addUploaded(String id) {
        if (id == null || id.isEmpty()) return;
        Up up = new Up();
        up.id = id;
        // Remote-only chips have no uri or url, so chip() always gives them a text chip named
        // after the part of the id following the last '/'.
        up.name = id.substring(id.lastIndexOf('/') + 1);
        chip(up);
    }

    /** Replace finished and failed chips with the remote list when its ids differ; uploads still in flight stay. */
    void setRemote(JSONArray files, String chatId) {
        List<String> remote = new ArrayList<>();
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            if (f == null || f.optString("id").isEmpty()) continue;
            remote.add(f.optString("id"));
        }
        List<String> local = new ArrayList<>();
        for (Up up : ups)
            if (up.id != null) local.add(up.id);
        // Order counts: the same ids in a different order still rebuild the row.
        if (remote.equals(local)) return;
        for (Up up : new ArrayList<>(ups)) {
            // In-flight uploads (no id, not failed) stay put; the remote chips are appended after
            // them.
            if (up.id == null && !up.failed) continue;
            ups.remove(up);
            chips.removeView(up.chip);
        }
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            if (f == null || f.optString("id").isEmpty()) continue;
            Up up = new Up();
            up.id = f.optString("id");
            up.name = f.optString("name", up.id.substring(up.id.lastIndexOf('/') + 1));
            String path = f.optString("path");
            // A remote file gets an image url only when it has a path and an image name; otherwise
            // chip() makes a text chip for it.
            if (!path.isEmpty() && isImage(up.name))
                up.url = "/v1/image?path=" + Uri.encode(path) + "&max=512"
                        + (chatId == null ? "" : "&chat=" + Uri.encode(chatId));
            chip(up);
        }
        show();
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    /** Tile for image uploads, compact label chip otherwise. */
    private void chip(Up up) {
        // Image tiles need something to load from, a local uri or a remote url.
        if ((up.uri != null || up.url != null) && isImage(up.name)) tile(up);
        else {
            up.text = Ui.text(activity, "", 13f, Ui.FG);
            up.text.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(6));
            up.text.setBackground(Ui.round(Ui.G100, 0, 14));
            up.text.setOnClickListener(v -> remove(up));
            up.chip = up.text;
        }
        place(up);
    }

    private void place(Up up) {
        ups.add(up);
        // renumber() also labels text chips, and the new chip needs its number before label() runs
        // below.
        renumber(); // settles the #n before the chip labels itself
        LinearLayout.LayoutParams params =
                up.text != null
                        ? Ui.wrap()
                        : new LinearLayout.LayoutParams(Ui.dp(72), Ui.dp(72));
        params.rightMargin = Ui.dp(6);
        params.gravity = Gravity.BOTTOM;
        chips.addView(up.chip, params);
        label(up);
        show();
    }

    /** 64dp thumbnail with an upload overlay, a remove cross and a number badge; tapping it opens the image viewer. */
    private void tile(Up up) {
        FrameLayout chip = new FrameLayout(activity);

        // Thumbnail and the upload state overlay.
        ImageView shown = Images.tile(activity, up.name);
        chip.addView(shown, new FrameLayout.LayoutParams(Ui.dp(64), Ui.dp(64),
                Gravity.START | Gravity.BOTTOM));
        up.state = Ui.icon(activity, Ui.I_LOADER, 18f, Color.WHITE);
        up.state.setBackground(Ui.round(0x73000000, 0, 12));
        chip.addView(up.state, new FrameLayout.LayoutParams(Ui.dp(64), Ui.dp(64),
                Gravity.START | Gravity.BOTTOM));

        // Remove control.
        TextView cross = Ui.icon(activity, Ui.I_X, 12f, Ui.ON_INK);
        cross.setBackground(Ui.round(Ui.INK, Ui.CARD, 11));
        cross.setContentDescription("Remove " + up.name);
        cross.setOnClickListener(v -> remove(up));
        chip.addView(cross, new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22),
                Gravity.END | Gravity.TOP));

        // Image number badge, set by renumber().
        up.badge = Images.number(activity, 0);
        chip.addView(up.badge, Ui.margins(
                new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM),
                4, 0, 0, 4));
        View.OnClickListener preview = v -> {
            List<Images.Src> sources = new ArrayList<>();
            int index = 0;
            for (Up item : ups) {
                // Local images and remote tiles with a url go to the viewer; index is the tapped
                // tile's position among them, not in ups.
                if (item.uri != null && isImage(item.name)) {
                    if (item == up) index = sources.size();
                    sources.add(new Images.Src(item.uri, item.name));
                } else if (item.url != null) {
                    if (item == up) index = sources.size();
                    sources.add(new Images.Src(hub, item.url, item.name));
                }
            }
            Images.view(activity, sources, index);
        };
        chip.setContentDescription("Open " + up.name);
        chip.setOnClickListener(preview);

        if (up.uri != null) Images.local(activity, up.uri, THUMB, shown);
        else Images.load(activity, hub, up.url, shown);
        up.chip = chip;
    }

    /** Remove a chip and renumber the rest. */
    private void remove(Up up) {
        // Read before renumber(), which changes or zeroes the numbers of the remaining chips.
        int displayed = up.number;
        // Out of the row it has no number, so an upload failing later doesn't report it gone again.
        up.number = 0;
        ups.remove(up);
        chips.removeView(up.chip);
        renumber();
        show();
        // Tell the listener when a numbered image leaves.
        if (displayed > 0 && onImageGone != null) onImageGone.accept(displayed);
        changed();
    }

    /** Remove the visible chip that owns a numbered image reference. */
    void removeImage(int displayed) {
        for (Up up : new ArrayList<>(ups)) {
            if (up.number != displayed) continue;
            up.number = 0;
            ups.remove(up);
            chips.removeView(up.chip);
            renumber();
            show();
            changed();
            break;
        }
    }

    /** Map a set of image-number references to their still-present chips. */
    Map<Integer, Up> named(List<int[]> images) {
        Map<Integer, Up> ready = new HashMap<>();
        // image[2] holds the number; numbers with no chip are left out of the map.
        for (int[] image : images)
            for (Up up : ups)
                if (up.number == image[2]) ready.put(image[2], up);
        return ready;
    }

    /** Return a chip to the row if it was removed, and give its number. */
    int back(Up up) {
        if (!ups.contains(up)) {
            place(up);
            changed();
        }
        return up.number;
    }

    /** Assign 1-based numbers in row order to numbered images that are not dropped; all others get 0. */
    private void renumber() {
        int n = 0;
        for (Up up : ups) {
            boolean numbered = !up.dropped && numbered(up.name);
            up.number = numbered ? ++n : 0;
            if (up.badge != null) {
                up.badge.setText("#" + up.number);
                up.badge.setVisibility(up.number > 0 ? View.VISIBLE : View.GONE);
            }
            if (up.text != null) label(up);
        }
    }

    /** Number of image chips the prompt text can refer to with #n. */
    int images() {
        int n = 0;
        for (Up up : ups) if (up.number > 0) n++;
        return n;
    }

    /** Images other than HEIC are numbered. */
    static boolean numbered(String name) {
        return isImage(name) && !name.toLowerCase().endsWith(".heic");
    }

    private Up add(Uri uri, Runnable done) {
        Up up = new Up();
        up.uri = uri;
        up.name = name(uri);
        // chip() numbers the image synchronously, so onImage below gets its final number before
        // the upload starts.
        chip(up);
        // Only images that joined the numbering are announced.
        if (up.number > 0 && onImage != null) onImage.accept(up.number);
        Ui.pool.execute(() -> {
            try {
                JSONObject reply;
                // Streaming needs the length up front; with no size from the provider, the content
                // is first copied to a cache file to learn it.
                long size = size(uri);
                if (size >= 0)
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        reply = hub.upload(up.name, chat, input, size); // streamed
                    }
                else {
                    File stage = File.createTempFile("upload", null, activity.getCacheDir());
                    try {
                        try (InputStream input = activity.getContentResolver().openInputStream(uri);
                                OutputStream output = new FileOutputStream(stage)) { // unknown size: stage to a temp file
                            byte[] buffer = new byte[65536];
                            for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
                        }
                        try (InputStream input = new FileInputStream(stage)) {
                            reply = hub.upload(up.name, chat, input, stage.length());
                        }
                    } finally {
                        // The staged copy is deleted whether the upload succeeds or fails.
                        stage.delete();
                    }
                }
                // id and failed are set on the pool thread; the UI reads them only in the task
                // posted below.
                up.id = reply.optString("id");
            } catch (Exception ee) {
                up.failed = true;
                String reason = Hub.why(ee);
                Ui.main.post(() -> Ui.toast(activity, up.name + ": " + reason));
            }
            // Runs after success and failure alike, so done and onChange always fire once per
            // upload.
            Ui.main.post(() -> {
                label(up);
                // A failed image leaves the numbering; its chip stays visible.
                if (up.failed && up.number > 0) {
                    int displayed = up.number;
                    up.dropped = true;
                    renumber();
                    if (onImageGone != null) onImageGone.accept(displayed);
                }
                if (done != null) done.run();
                changed();
            });
        });
        return up;
    }

    private void label(Up up) {
        // Image tiles show an icon overlay, named for accessibility.
        if (up.state != null) {
            // The overlay stays up while uploading and after a failure; it hides only once an id
            // arrives.
            up.state.setVisibility(up.failed || up.id == null ? View.VISIBLE : View.GONE);
            up.state.setText(up.failed ? Ui.I_ALERT : Ui.I_LOADER);
            up.state.setTextColor(up.failed ? Ui.RED : Color.WHITE);
            up.state.setContentDescription(
                    up.failed ? up.name + " failed to upload" : "Uploading " + up.name);
            // Tiles have no text chip, so the text label below applies only to text chips.
            return;
        }
        String verdict = up.failed ? "  failed" : (up.id == null ? "  \u2026" : "");
        // A numbered image shows its "#n" in front of the name.
        String pill = up.number > 0 ? "#" + up.number + " " : "";
        up.text.setText(pill + (isImage(up.name) ? "\u25a3 " : "\u25a4 ") + up.name + verdict + "  \u2715");
        up.text.setTextColor(up.failed ? Ui.RED : (up.id == null ? Ui.G700 : Ui.FG));
    }

    private void show() {
        view.setVisibility(ups.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Any upload still in flight. */
    boolean busy() {
        // Remote and re-attached chips always have an id, so only local uploads can be in flight.
        for (Up up : ups) if (up.id == null && !up.failed) return true;
        return false;
    }

    boolean any() {
        return !ups.isEmpty();
    }

    JSONArray ids() {
        JSONArray ids = new JSONArray();
        // Uploads still in flight and failed uploads are left out.
        for (Up up : ups) if (up.id != null) ids.put(up.id);
        return ids;
    }

    /**
     * Fires neither onChange nor onImageGone.
     */
    void clear() {
        for (Up up : ups) up.number = 0;
        ups.clear();
        chips.removeAllViews();
        show();
    }

    private String name(Uri uri) {
        String name = null;
        // Display name from the provider, else the last path segment; images get an extension from their type.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            int column = cursor == null ? -1 : cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null)
                name = cursor.getString(column);
        } catch (Exception ignored) {
        }
        if (name == null) {
            String path = uri.getLastPathSegment();
            // The decoded last segment can still contain '/', so only the part after it is kept;
            // with no segment the name is "pasted".
            name = path == null || path.isEmpty() ? "pasted" : path.substring(path.lastIndexOf('/') + 1);
        }
        String mime = null;
        try {
            mime = activity.getContentResolver().getType(uri);
        } catch (Exception ignored) {
        }
        // A name without an image extension gets one from the type, so isImage() and numbered()
        // recognise it.
        if (mime != null && mime.startsWith("image/") && !isImage(name))
            name += "." + extension(mime);
        return name;
    }

    private static String extension(String mime) {
        // Strips "image/" (6 characters); callers only pass types starting with it.
        String sub = mime.substring(6).toLowerCase();
        if (sub.equals("jpeg")) sub = "jpg";
        else if (sub.equals("heif")) sub = "heic";
        // Example: "image/svg+xml" gives "svg", "image/jpeg" gives "jpg", "image/heif" gives
        // "heic"; an empty subtype falls back to "png".
        sub = sub.replaceAll("[^a-z0-9].*", ""); // "svg+xml" -> "svg"
        return sub.isEmpty() ? "png" : sub;
    }

    /** Content length when the provider reports one; -1 when unknown. */
    private long size(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            int column = cursor == null ? -1 : cursor.getColumnIndex(OpenableColumns.SIZE);
            // A null size column counts as unknown, as does a missing cursor or column.
            if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) return cursor.getLong(column);
        } catch (Exception ignored) {
        }
        return -1;
    }

    static boolean isImage(String name) {
        String n = name.toLowerCase();
        // HEIC counts as an image here, so it still gets a tile, but numbered() keeps it out of
        // the numbering.
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".webp") || n.endsWith(".gif") || n.endsWith(".heic");
    }
}
