package dev.harbor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile photos for the circles that otherwise show initials.
 *
 * <p>Photographs are fetched once and kept on disk in the app's cache directory, under
 * {@code avatars}, and in a small memory cache. The disk keeps a bounded number of these and
 * drops the oldest first.</p>
 *
 * <p>On disk the address is hashed, not used as a name: it is up to the hub what is in it,
 * and a name that carried it would carry anything that came in one.</p>
 *
 * <p>An address that could not be fetched is not asked for again for a while.</p>
 */
final class Avatars {

	/**
	 * The memory cache counts bitmaps, not bytes, and holds 48 of them.
	 */
	private static final LruCache<String, Bitmap> mem = new LruCache<>(48);
	/**
	 * Guarded by locking on itself, since load runs on pool threads.
	 */
	private static final Map<String, Long> failed = new HashMap<>();

	/** Every photograph the disk is asked to hold at once. */
	private static final int KEEP_FILES = 200;
	/** The largest photo that is downloaded. */
	private static final int MAX_BYTES = 4 << 20;
	/** How long a failed address is left alone. */
	private static final long RETRY_MS = 10 * 60_000L;

	private Avatars() {}

	/**
	 * Show {@code url} in {@code circle}, falling back to the chalk initials already sitting
	 * there. On another account's screen by the time the fetch lands, the answer does not
	 * belong on this one, so it is laid down only where it was asked for.
	 */
	static void into(View circle, TextView initials, String url) {
		// The tag is set before anything else, even with no address, so a fetch started for an
		// earlier address sees it changed when it lands.
		circle.setTag(url);
		if (url == null || url.isEmpty()) return;
		Bitmap hit = mem.get(url);
		if (hit != null) { set(circle, initials, hit); return; }
		Context app = circle.getContext().getApplicationContext();
		Ui.pool.execute(() -> {
			Bitmap bm = load(app, url);
			if (bm == null) return;
			circle.post(() -> {
				// The view may have been handed another address while this one was loading.
				if (url.equals(circle.getTag())) set(circle, initials, bm);
			});
		});
	}

	private static void set(View circle, TextView initials, Bitmap photo) {
		circle.setBackground(new BitmapDrawable(circle.getResources(), round(photo)));
		// The initials are cleared only once there is a photo, so a failed load leaves them
		// showing.
		initials.setText("");
	}

	/** Cached under {@code url}, fetched when it is not. */
	static Bitmap load(Context context, String url) {
		Bitmap hit = mem.get(url);
		if (hit != null) return hit;
		File file = file(context, url);
		// A file that no longer decodes falls through to a fresh fetch.
		if (file.isFile()) {
			Bitmap disk = decode(file);
			if (disk != null) { mem.put(url, disk); return disk; }
		}
		synchronized (failed) {
			Long when = failed.get(url);
			// Within ten minutes of a failed fetch this answers null without using the network.
			if (when != null && System.currentTimeMillis() - when < RETRY_MS) return null;
		}
		byte[] bytes = Rig.on() ? Rig.photo(url) : fetch(url);
		if (bytes == null) {
			synchronized (failed) { failed.put(url, System.currentTimeMillis()); }
			return null;
		}
		put(context, url, bytes);
		// Null when the bytes could not be written or decoded; that address is not noted as
		// failed, so it is fetched again.
		return mem.get(url);
	}

	/** Remember {@code bytes} as the photo at {@code url}, on disk and in memory. */
	static void put(Context context, String url, byte[] bytes) {
		File file = file(context, url);
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
		// The bytes are written beside the file and renamed in, so the real name never holds half
		// a photo.
		File temp = new File(file.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(temp)) {
			out.write(bytes);
		} catch (IOException e) {
			temp.delete();
			return;
		}
		if (!temp.renameTo(file)) { temp.delete(); return; }
		Bitmap bm = decode(file);
		// Undecodable bytes are removed, or every load would find and reject them again.
		if (bm != null) mem.put(url, bm); else file.delete();
		prune(dir);
	}

	private static byte[] fetch(String url) {
		// Only https addresses are fetched.
		if (!url.startsWith("https://")) return null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != 200) return null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] part = new byte[16384];
			try (InputStream in = conn.getInputStream()) {
				for (int n; (n = in.read(part)) > 0; ) {
					// Reading stops as soon as the total would pass 4 MiB (4 × 1024 × 1024).
					if (bytes.size() + n > MAX_BYTES) return null;
					bytes.write(part, 0, n);
				}
			}
			// A redirect that left https is refused.
			return conn.getURL().getProtocol().equals("https") ? bytes.toByteArray() : null;
		} catch (IOException | RuntimeException e) {
			// A bad address or a dropped connection ends the same way, as a failure that load
			// notes.
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private static Bitmap decode(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
		// Halved while the shorter side stays at least 256: 1000×800 gives scale 2 and a 500×400
		// decode.
		int scale = 1;
		while (Math.min(bounds.outWidth, bounds.outHeight) / (scale * 2) >= 256) scale *= 2;
		BitmapFactory.Options read = new BitmapFactory.Options();
		read.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(file.getPath(), read);
		return bm == null ? null : square(bm, 256);
	}

	/** Cropped, not fitted: a face has to fill the circle or it is not a face there. */
	static Bitmap square(Bitmap in, int side) {
		int edge = Math.min(in.getWidth(), in.getHeight());
		// Never enlarged: a 100-pixel photo stays 100 pixels.
		side = Math.min(edge, side);
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Matrix fit = new Matrix();
		float scale = (float) side / edge;
		// Centred on the shorter side before scaling: 400×300 to 256 shifts 50 left and then
		// scales by 256/300.
		fit.postTranslate(-(in.getWidth() - edge) / 2f, -(in.getHeight() - edge) / 2f);
		fit.postScale(scale, scale);
		canvas.drawBitmap(in, fit, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	static Bitmap round(Bitmap in) {
		// The width serves as both sides, so the input must already be square.
		int size = in.getWidth();
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(new BitmapShader(in, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Canvas canvas = new Canvas(out);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}

	private static File file(Context context, String url) {
		return new File(new File(context.getCacheDir(), "avatars"), sha1(url));
	}

	private static String sha1(String in) {
		try {
			return Account.hex(MessageDigest.getInstance("SHA-1").digest(
					in.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// "SHA-1" is a mandatory digest.
			return Integer.toHexString(in.hashCode());
		}
	}

	private static void prune(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null || files.length <= KEEP_FILES) return;
		// A hit on disk does not touch the file, so this is oldest written first: 205 files lose
		// their 5 oldest.
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		for (int i = 0; i < files.length - KEEP_FILES; i++) files[i].delete();
	}

	/**
	 * The phone's own picture, turned to the way it was shot, cropped square and shrunk to at
	 * most 512 pixels a side, as JPEG. A portrait taken on a phone is often sideways on disk,
	 * with only a note of which way is up, so that note is read.
	 */
	static byte[] forUpload(Context context, Uri uri) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, bounds);
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			throw new IOException("That isn't an image Harbor can read.");
		// The same halving at 512: 4000×3000 gives scale 4 and a 1000×750 decode.
		int scale = 1;
		while (Math.min(bounds.outWidth, bounds.outHeight) / (scale * 2) >= 512) scale *= 2;
		BitmapFactory.Options read = new BitmapFactory.Options();
		read.inSampleSize = scale;
		Bitmap bm;
		// A second stream, as the bounds pass used up the first.
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			bm = BitmapFactory.decodeStream(in, null, read);
		}
		if (bm == null) throw new IOException("That isn't an image Harbor can read.");
		// Turned before it is cropped, or the "square" is of the wrong shape.
		bm = rotated(context, uri, bm);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		square(bm, 512).compress(Bitmap.CompressFormat.JPEG, 88, out);
		return out.toByteArray();
	}

	/** Turned the way the picture's EXIF orientation says it was taken. */
	private static Bitmap rotated(Context context, Uri uri, Bitmap in) {
		int turn = 0;
		try (InputStream orig = context.getContentResolver().openInputStream(uri)) {
			if (orig != null) switch (new ExifInterface(orig).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: turn = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: turn = 180; break;
				// Flipped orientations are left as they are.
				case ExifInterface.ORIENTATION_ROTATE_270: turn = 270; break;
			}
		} catch (IOException | RuntimeException ignored) {
			// No note on the file is no reason to lose the photograph.
		}
		if (turn == 0) return in;
		Matrix rot = new Matrix();
		rot.postRotate(turn);
		return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), rot, true);
	}
}
