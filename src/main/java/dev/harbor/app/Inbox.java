package dev.harbor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reception for what a PC sends - files, images and text - while the app is
 * open. Every PC's inbox is checked on a timer for as long as a screen is
 * resumed, and on demand through {@link #poke}. Work runs on {@link Ui#pool}.
 *
 * <p>Received names are sanitized by {@link #safeName} before they are used,
 * and the cached download is named after the item's id, never its name.
 */
final class Inbox {
	/**
	 * Pause between passes of the sweep loop. The 10 s gate below matters when a screen returns
	 * soon after a sweep: the new loop then sleeps first instead of sweeping again.
	 */
	private static final long SWEEP = 30_000;
	private static final Object lock = new Object();

	/** Preferences file that remembers the notification permission prompt. */
	private static final String PREFS = "inbox";
	/** What arrived and has been taken in - an item stays queued until its
	 *  ack reaches the PC. */
	private static final Map<String, String> handled = new HashMap<>();

	/**
	 * Screens resumed and not yet paused. Generation is bumped when a loop starts and when the
	 * count falls back to zero; a loop runs only while its own number still matches.
	 */
	private static int openCount;
	private static volatile int generation;
	/** When the last sweep over every PC started - paces the backstop. */
	private static long lastSweep;
	/** The activity on screen, if any. */
	private static Activity current;

	/** A screen came forward; the first one starts the sweep. */
	static void resumed(Activity a) {
		current = a;
		// Only the step from zero starts a loop; later screens share the one already running.
		if (openCount++ == 0) start();
	}

	static void paused(Activity a) {
		if (current == a) current = null;
		// Guarded so an unmatched pause never drives the count below zero. Reaching zero ends the
		// running loop at its next check.
		if (openCount > 0 && --openCount == 0) generation++;
	}

	/** Check one PC endpoint now, on the worker pool. */
	static void poke(final Hub pc, final String url) {
		Ui.pool.execute(() -> check(pc, url));
	}

	private static void start() {
		// Pausing to zero and resuming gives a new number, so a loop still asleep from before
		// exits when it wakes.
		final int g = ++generation;
		Ui.pool.execute(() -> {
			while (g == generation) {
				// While anything is open, check every PC's inbox, at most
				// once per 10 s, and look for an app update.
				if (System.currentTimeMillis() - lastSweep > 10_000 && Ui.app != null) {
					lastSweep = System.currentTimeMillis();
					for (Hub h : Hub.all(Ui.app))
						for (String url : h.endpoints()) {
							// Stop as soon as the last screen has gone.
							if (g != generation) return;
							check(h, url);
						}
					try { Update.check(Ui.app, false); } catch (Exception ignored) {}
				}
				// An interrupt ends the loop outright.
				try { Thread.sleep(SWEEP); } catch (InterruptedException ignored) { return; }
			}
		});
	}

	/** One PC, one endpoint: fetch what's new, save it, ack what's done. */
	private static void check(Hub pc, String url) {
		// One check at a time, so two checks never fetch and ack the same
		// items at once.
		synchronized (lock) {
		final JSONArray items;
		try {
			items = pc.callOn(url, "GET", "/v1/inbox", null).optJSONArray("items");
		} catch (Exception e) {
			// Unreachable PC: nothing to do until the next check.
			return;
		}
		if (items == null) return; // no items list - there is nothing to take
		final String name = pc.labelOn(url);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null) continue;
			final String id = item.optString("id");
			String failure = null;
			// Keyed by PC, endpoint and id, so the same id from two PCs, or from two endpoints of
			// one PC, is taken separately.
			String key = pc.id + "/" + url + "/" + id;
			if (!handled.containsKey(key)) {
				try {
					// Text arrives inline, so only other kinds are downloaded first.
					take(item, "text".equals(item.optString("kind")) ? null : fetch(pc, url, id), name);
				} catch (Hub.ApiError e) {
					// The PC refused it: report the reason with the ack so it
					// stops coming back.
					failure = e.getMessage();
				} catch (IOException e) {
					// A network failure is not a refusal: leave the item
					// queued on the PC so a later check retries it.
					continue;
				} catch (Exception e) {
					failure = Hub.why(e);
				}
				// A failure is still an outcome, recorded to the PC (else it
				// would re-fail forever).
				handled.put(key, failure);
			} else failure = handled.get(key);   // a re-ack carries the first take's failure
			// Handled items reach here too, so one whose ack failed earlier is acked again without
			// being taken twice. The body is empty on success and carries "error" on failure.
			try {
				JSONObject done = new JSONObject();
				if (failure != null) done.put("error", failure);
				// Encoded so an id with a slash or space stays one path segment.
				pc.callOn(url, "POST", "/v1/inbox/"
						+ URLEncoder.encode(id, "UTF-8") + "/done", done);
			} catch (Exception e) {
				// The PC re-offers what wasn't acked; `handled` keeps it
				// from being taken twice.
			}
		}
		} // synchronized
	}

	/** Pull one item's bytes into the cache, verifying the length the PC
	 *  promised. Runs on the worker thread. */
	private static File fetch(Hub pc, String url, String id) throws IOException {
		Net.Http get = pc.openOn(url, "GET",
				"/v1/inbox/" + URLEncoder.encode(id, "UTF-8"), 60_000);
		try {
			int code = get.code();
			if (code >= 400)
				throw new Hub.ApiError(code,
						"the PC no longer has it (HTTP " + code + ")");
			// The id, stripped to letters and digits, names the cached file;
			// the item's name never becomes a path here.
			File dest = new File(Ui.app.getCacheDir(),
					"inbox-" + id.replaceAll("[^0-9A-Za-z]", ""));
			long got = 0;
			final byte[] buf = new byte[65536];
			try (InputStream in = get.in(); OutputStream out = new FileOutputStream(dest)) {
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					got += n;
				}
			}
			// A negative length means none was promised, so only a known length is enforced. The
			// IOException leaves the item queued for a retry.
			if (get.length() >= 0 && got != get.length()) {
				dest.delete();
				throw new IOException("cut short");
			}
			return dest;
		} finally {
			// Closed on every path, including the refusal thrown before any read.
			get.close();
		}
	}

	/**
	 * Delivers one item: text to the clipboard, anything else to shared storage and then
	 * announced. The data file is null only for text.
	 */
	private static void take(JSONObject item, File data, final String from) throws Exception {
		final Context ctx = Ui.app;
		String kind = item.optString("kind");
		String name = safeName(item.optString("name"));
		if ("text".equals(kind)) {
			// Text goes straight to the clipboard.
			final String text = item.optString("text");
			Ui.main.post(() -> {
				((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
						.setPrimaryClip(ClipData.newPlainText("Harbor", text));
				Ui.toast(ctx, "Copied text from " + from);
			});
			return;
		}
		// Anything but a plain file is an image: it is saved to Pictures, and
		// a clip image is also put on the clipboard.
		boolean pictures = !"file".equals(kind);
		String mime = mime(name, pictures);
		final Uri uri;
		try {
			uri = save(ctx, data, name, mime, pictures);
		} catch (IOException e) {
			throw new Exception("couldn't save " + name + ": " + Hub.why(e));
		} finally {
			// The cached copy goes whether or not the save worked.
			data.delete();
		}
		switch (kind) {
			case "image":
				Ui.main.post(() -> {
					Ui.toast(ctx, "Image from " + from + " saved to Pictures/Harbor");
					// Open the image, but only while a screen is on top.
					Activity a = current;
					if (a != null) try {
						a.startActivity(view(uri, mime));
					} catch (Exception ignored) {}
				});
				// Posted from the worker thread, unlike the toast.
				notify(ctx, name, "From " + from + ", in Pictures/Harbor", uri, mime);
				break;
			case "clip-image":
				Ui.main.post(() -> {
					((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
							.setPrimaryClip(ClipData.newUri(ctx.getContentResolver(), name, uri));
					Ui.toast(ctx, "Image copied from " + from);
				});
				// A clip image gets no notification.
				break;
			default:
				Ui.main.post(() -> Ui.toast(ctx, name + " from " + from + " saved to Download/Harbor"));
				notify(ctx, name, "From " + from + ", in Download/Harbor. Tap to open it.", uri, mime);
		}
	}

	/**
	 * Copies a cached download into the phone's shared storage and returns a
	 * URI that opens it. Below Android 10 an existing file is never
	 * overwritten; the copy gets a numbered suffix instead.
	 */
	static Uri save(Context ctx, File src, String name, String mime, boolean pictures)
			throws IOException {
		if (Build.VERSION.SDK_INT >= 29) {
			ContentResolver cr = ctx.getContentResolver();
			ContentValues v = new ContentValues();
			v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
			v.put(MediaStore.MediaColumns.RELATIVE_PATH,
					(pictures ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/Harbor");
			// Keeps the entry hidden from other apps until the copy is done; cleared below.
			v.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri uri = cr.insert(pictures ? MediaStore.Images.Media.getContentUri("external_primary") :
					MediaStore.Downloads.getContentUri("external_primary"), v);
			if (uri == null) throw new IOException("the phone's storage refused the file");
			try (InputStream in = new FileInputStream(src); OutputStream out = cr.openOutputStream(uri)) {
				if (out == null) throw new IOException("the phone's storage refused the file");
				copy(in, out);
			} catch (IOException e) {
				// A failed copy drops the half-written entry instead of leaving it pending.
				cr.delete(uri, null, null);
				throw e;
			}
			v.clear();
			v.put(MediaStore.MediaColumns.IS_PENDING, 0);
			cr.update(uri, v, null, null);
			return uri;
		}
		// Before Android 10: a plain file in Harbor's received directory.
		File dir = CamProvider.received(ctx);
		File dest = new File(dir, name);
		// "report.pdf" becomes "report (1).pdf", then "report (2).pdf"; "notes" becomes "notes
		// (1)".
		for (int i = 1; dest.exists(); i++) {
			int dot = name.lastIndexOf('.');
			dest = new File(dir, dot > 0
					? name.substring(0, dot) + " (" + i + ")" + name.substring(dot)
					: name + " (" + i + ")");
		}
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			copy(in, out);
		}
		return CamProvider.receivedUri(dest);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[65536];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
	}

	private static Intent view(Uri uri, String mime) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static void notify(Context ctx, String title, String text, Uri uri, String mime) {
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		if (nm == null) return;
		if (Build.VERSION.SDK_INT >= 33
				&& ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// The file is saved either way and the toast already spoke.
			// Ask for the permission once, from the screen that's open.
			Activity a = current;
			if (a != null && !ctx.getSharedPreferences(PREFS, 0).getBoolean("asked", false)) {
				// Stored before the request, so the prompt is shown at most once even if it is
				// dismissed.
				ctx.getSharedPreferences(PREFS, 0).edit().putBoolean("asked", true).apply();
				Ui.main.post(() -> a.requestPermissions(
						new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41));
			}
			return;
		}
		// Creating an existing channel leaves it in place, so this can run for every file.
		nm.createNotificationChannel(new NotificationChannel("received", "Sent from your PCs",
				NotificationManager.IMPORTANCE_DEFAULT));
		// URI-derived id: each saved file gets its own notification, and the
		// same URI landing twice updates the one it has.
		int nid = uri.hashCode();
		// The same id as request code keeps each file's tap target apart; the same URI replaces
		// its own.
		PendingIntent pi = PendingIntent.getActivity(ctx, nid, view(uri, mime),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(ctx, "received")
				.setSmallIcon(Ui.statIcon(ctx))
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		nm.notify(nid, n);
	}

	/** Guesses the MIME type from the name's extension; unknown types fall
	 *  back to PNG for images and octet-stream otherwise. */
	static String mime(String name, boolean pic) {
		// "photo.JPG" is looked up as "jpg"; "a.tar.gz" as "gz"; a name without a dot gets the
		// fallback.
		int dot = name.lastIndexOf('.');
		String type = dot < 0 ? null : MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		return type != null ? type : (pic ? "image/png" : "application/octet-stream");
	}

	/** A single path element the user can see, never a path. */
	static String safeName(String raw) {
		// Slashes, backslashes and control characters become "_": "a/b\c" gives "a_b_c". Leading
		// dots go after the trim, so " ..x" gives "x".
		String s = raw.replaceAll("[/\\\\\\x00-\\x1f]", "_").trim();
		while (s.startsWith(".")) s = s.substring(1);
		// Keeps the last 120 characters so the extension survives.
		if (s.length() > 120) s = s.substring(s.length() - 120);
		return s.isEmpty() ? "file" : s;
	}
}
