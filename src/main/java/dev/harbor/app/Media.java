package dev.harbor.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attached image/video rendering for a chat bubble — a column of thumbnails.
 * Tapping an image or a video opens the shared {@link Images} viewer at that
 * item. Stateless; all I/O goes through {@link Images}.
 */
final class Media {
  /** {@link Images.Src} for a media object {url, name, poster}. */
  static Images.Src src(Hub hub, JSONObject att) {
    // Only video objects carry a poster; images get a null poster.
    boolean video = "video".equals(att.optString("kind"));
    return new Images.Src(hub, att.optString("url"), att.optString("name"),
        video ? att.optString("poster") : null);
  }

  /**
   * A column of {url, name, caption} media objects;
   * null when there is none. An image that failed to load shows a tap-to-retry
   * placeholder. The viewer pages across the whole set, opening at the tapped item.
   */
  static View list(Activity activity, Hub hub, JSONArray media, int tint) {
    // The same array serves as both what is shown and what the viewer pages through.
    return list(activity, hub, media, media, tint);
  }

  /** As {@link #list}, rendering {@code shown} but paging the viewer across {@code viewable}. */
  static View list(Activity activity, Hub hub, JSONArray shown, JSONArray viewable, int tint) {
    // viewable is read whenever shown has items, so it must then be non-null.
    if (shown == null || shown.length() == 0) return null;
    LinearLayout col = Ui.col(activity);
    // Collect every viewable item, videos included, so the viewer pages across all of them.
    java.util.List<Images.Src> all = new java.util.ArrayList<>();
    for (int i = 0; i < viewable.length(); i++) {
      JSONObject o = viewable.optJSONObject(i);
      // Items without a url are left out, so positions in all can differ from those in viewable.
      // The item views therefore find their place by url.
      if (o != null && !o.optString("url").isEmpty()) all.add(src(hub, o));
    }
    for (int i = 0; i < shown.length(); i++) {
      JSONObject m = shown.optJSONObject(i);
      if (m == null || m.optString("url").isEmpty()) continue;
      boolean video = "video".equals(m.optString("kind"));
      View v = video ? video(activity, hub, m, all, tint) : image(activity, hub, m, all, tint);
      // Images fill the width and videos wrap. Spacing is 0 for the column's first child and 10
      // after it, and captions count as children.
      col.addView(v, Ui.margins(video ? Ui.wrap() : Ui.fill(),
          0, col.getChildCount() == 0 ? 0 : 10, 0, 0));
      // An optional caption set plainly under the item.
      String cap = m.optString("caption");
      if (!cap.isEmpty()) {
        col.addView(Ui.text(activity, cap, 13, Ui.G700),
            Ui.margins(Ui.fill(), 2, 4, 2, 0));
      }
    }
    // The result is null when every shown item lacked a url.
    return col.getChildCount() == 0 ? null : col;
  }

  /** The placeholder a broken thumbnail is swapped for — a quiet tap-to-retry line. */
  private static LinearLayout miss(Activity activity, int subtle) {
    LinearLayout m = Ui.col(activity);
    m.setGravity(Gravity.CENTER);
    m.addView(Ui.icon(activity, Ui.I_ALERT, 20, subtle));
    m.addView(Ui.text(activity, "Can't load \u00b7 Tap to retry", 12, subtle),
        Ui.margins(Ui.wrap(), 0, 4, 0, 0));
    // The placeholder stays hidden until a load fails.
    m.setVisibility(View.GONE);
    return m;
  }

  private static View image(Activity activity, Hub hub, JSONObject m,
                            java.util.List<Images.Src> all, int tint) {
    // Load a rendition sized to 1024.
    final String full = Images.sized(m.optString("url"), 1024);
    android.widget.FrameLayout holder = new android.widget.FrameLayout(activity);
    android.widget.ImageView iv = new android.widget.ImageView(activity);
    iv.setAdjustViewBounds(true);
    iv.setMaxHeight(Ui.dp(380));
    iv.setMinimumHeight(Ui.dp(120));
    iv.setScaleType(android.widget.ImageView.ScaleType.FIT_START);
    iv.setBackground(Ui.round(Ui.G100, 0, 14));
    iv.setClipToOutline(true);
    iv.setContentDescription(m.optString("name"));
    // -2 is WRAP_CONTENT and -1 MATCH_PARENT, so the placeholder covers the whole holder.
    holder.addView(iv, new android.widget.FrameLayout.LayoutParams(-2, -2));
    // The miss cell is built once per item and reused on every load and retry;
    // its visibility is the entire representation.
    final LinearLayout miss = miss(activity, Ui.G600);
    holder.addView(miss, new android.widget.FrameLayout.LayoutParams(-1, -1));
    // On a failed load, show the retry placeholder and give the image a width floor.
    Runnable onMiss = () -> {
      miss.setVisibility(View.VISIBLE);
      // The 260 dp minimum width gives the placeholder room when nothing has loaded.
      iv.setMinimumWidth(Ui.dp(260));
    };
    Images.load(activity, hub, full, iv, onMiss);
    // Tap retries a failed load; otherwise it opens the viewer at this item.
    int at = 0;
    // The lookup goes by url: the last match wins, and an item absent from all opens at 0.
    for (int i = 0; i < all.size(); i++) if (all.get(i).url.equals(m.optString("url"))) at = i;
    final int open = at;
    iv.setOnClickListener(c -> {
      // The placeholder's visibility is the only failed-load state. Hiding it before reloading
      // lets a new failure show it again.
      if (miss.getVisibility() == View.VISIBLE) {
        miss.setVisibility(View.GONE);
        Images.load(activity, hub, full, iv, onMiss);
      } else if (!all.isEmpty()) {
        Images.open(activity, tint, all, open);
      }
    });
    return holder;
  }

  private static View video(Activity activity, Hub hub, JSONObject m,
                            java.util.List<Images.Src> all, int tint) {
    // A poster thumbnail with a play glyph, tapped into the shared viewer,
    // so the video pages alongside the bubble's images.
    android.widget.FrameLayout box = new android.widget.FrameLayout(activity);
    android.widget.ImageView poster = new android.widget.ImageView(activity);
    poster.setAdjustViewBounds(true);
    poster.setMaxHeight(Ui.dp(380));
    // A reserved frame the poster fills once it has loaded.
    poster.setMinimumHeight(Ui.dp(180));
    poster.setMinimumWidth(Ui.dp(260));
    poster.setScaleType(android.widget.ImageView.ScaleType.FIT_START);
    poster.setBackground(Ui.round(0xFF181818, 0, 14));
    poster.setClipToOutline(true);
    // Drop the reserved minimum once a poster is showing.
    poster.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      // The width check makes this reset run once; after it the minimums are 0 and the condition
      // is false.
      if (poster.getDrawable() != null && poster.getMinimumWidth() > 0) {
        poster.setMinimumWidth(0);
        poster.setMinimumHeight(0);
      }
    });
    box.addView(poster, new android.widget.FrameLayout.LayoutParams(-2, -2));
    String posterUrl = m.optString("poster");
    // Without a poster url nothing loads, and the dark reserved frame stays.
    if (!posterUrl.isEmpty()) Images.load(activity, hub, Images.sized(posterUrl, 1024), poster, null);
    android.widget.TextView play = Ui.icon(activity, Ui.I_PLAY, 26, 0xFFFFFFFF);
    play.setBackground(Ui.round(0x99000000, 0, 28));
    play.setPadding(Ui.dp(4), 0, 0, 0);    // glyph side-bearing → optical center
    box.addView(play, new android.widget.FrameLayout.LayoutParams(
        Ui.dp(56), Ui.dp(56), Gravity.CENTER));
    // Name chip — a video is a file, so identity survives into the thumbnail.
    android.widget.TextView label = Ui.subtitle(
        Ui.text(activity, m.optString("name"), 12, 0xFFE6E6E6));
    label.setBackground(Ui.round(0x99000000, 0, 6));
    label.setPadding(Ui.dp(8), Ui.dp(3), Ui.dp(8), Ui.dp(3));
    android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
        -2, -2, Gravity.BOTTOM | Gravity.START);
    lp.setMargins(Ui.dp(10), 0, Ui.dp(10), Ui.dp(10));
    box.addView(label, lp);
    box.setContentDescription("Play " + m.optString("name"));
    // This is the same url lookup as for images: the last match wins, and the default is 0.
    int at = 0;
    for (int i = 0; i < all.size(); i++) {
      if (all.get(i).url.equals(m.optString("url"))) at = i;
    }
    final int open = at;
    // A video tap has no retry path and always calls the viewer.
    box.setOnClickListener(c -> Images.open(activity, tint, all, open));
    return box;
  }
}
