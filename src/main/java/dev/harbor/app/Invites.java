package dev.harbor.app;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workspace invites: fetched when a screen comes forward, then fetched again
 * whenever the account's event feed reports a change. When the feed can't be
 * reached, the loop backs off and fetches after each wait instead.
 */
final class Invites {
	private Invites() {}

	/** Whose questions are already on screen, so every fetch doesn't become
	 *  another dialog. */
	private static final Set<String> asked = new HashSet<>();
	/** Bumped on every resume and pause; a listener stops once it no longer
	 *  matches. */
	private static volatile int generation;

	/** An invite's dialog title, naming the inviter when known. */
	static String title(String inviter, String ws) {
		String w = ws.isEmpty() ? "a workspace" : ws;
		return inviter.isEmpty() ? "You're invited to " + w
				: inviter + " invited you to " + w;
	}

	/** The screen came forward: fetch once, then follow the feed. */
	static void resumed(Activity a) {
		// Each resume gets a new number, ending any listener still running.
		final int g = ++generation;
		Ui.pool.execute(() -> listen(a, g));
	}

	/** The screen left; its listener stops. */
	static void paused() {
		generation++;
	}

	private static boolean live(Activity a, int g) {
		return g == generation && !a.isFinishing();
	}

	/** Fetch first, then wait on the account's event feed for as long as the
	 *  screen is live, fetching again whenever an event is new. */
	private static void listen(Activity a, int g) {
		fetch(a, g, false);
		// With Rig.on() only this first fetch runs; the feed is not followed.
		if (Rig.on()) return;
		long backoff = 2_000;
		while (live(a, g)) {
			try {
				JSONObject r = Account.events(a, since);
				backoff = 2_000;
				// Skips the fetch and goes straight back to waiting on the feed.
				if (!r.has("seq")) continue; // no sequence number: nothing to act on
				long seq = r.optLong("seq");
				// A "hello" only counts as news when a known sequence moved;
				// any other event always does.
				String what = r.optString("what");
				// Reads as not-hello, or (a seq was known and it moved). A hello before any seq
				// was heard, with since at -1, is not news.
				boolean novel = !"hello".equals(what) || since >= 0 && seq != since;
				since = seq;
				if (!novel) continue;
				// Any event but "invites" also refreshes the directory.
				if (live(a, g)) fetch(a, g, !"invites".equals(what));
			} catch (Exception ignored) {
				// The feed failed: wait with growing backoff, then fetch
				// directly so the screen still gets updates.
				try { Thread.sleep(backoff); } catch (InterruptedException ex) { return; }
				// Waits 2, 4, 8, … s, capped at 60 s; one answer from the feed resets it to 2 s.
				backoff = Math.min(backoff * 2, 60_000);
				if (live(a, g)) fetch(a, g, false);
			}
		}
	}

	/** Last account seq heard. */
	private static volatile long since = -1;

	/**
	 * Re-checks the account's invites, and with {@code pcs} also the
	 * directory, then shows the result on the main thread. The screen is told
	 * the list changed when the directory was refreshed or the invites differ.
	 */
	private static void fetch(Activity a, int g, boolean pcs) {
		String before = Account.invites(a).toString();
		try { Account.checkInvites(a, true); } catch (Exception ignored) {}
		if (pcs) try { Account.directory(a, true); } catch (Exception ignored) {}
		// Invites are compared by their JSON text.
		final boolean changed = pcs || !before.equals(Account.invites(a).toString());
		Ui.main.post(() -> { if (live(a, g)) show(a, changed); });
	}

	private static void show(Activity a, boolean changed) {
		if (a instanceof Hubs) {
			if (changed) ((Hubs) a).refresh();
			return; // the list shows the invites - no need of a dialog over it
		}
		JSONArray list = Account.invites(a);
		for (int i = 0; i < list.length(); i++) {
			JSONObject iv = list.optJSONObject(i);
			if (iv == null) continue;
			String id = iv.optString("id");
			// add fails for an id already asked, so each invite opens one dialog per process, even
			// after "Later".
			if (id.isEmpty() || !asked.add(id)) continue;
			Ui.dialog(a)
					.setTitle(title(iv.optString("inviter_name"), iv.optString("ws_name")))
					.setMessage("Accept to use its PCs and see its chats on all your devices.")
					.setNegativeButton("Later", null)
					.setNeutralButton("Decline", (d, w) -> answer(a, id, false))
					.setPositiveButton("Accept", (d, w) -> answer(a, id, true))
					.show();
			break; // one dialog at a time
		}
	}

	private static void answer(Activity a, String id, boolean accept) {
		Ui.pool.execute(() -> {
			String name = null;
			String problem = null;
			try {
				name = Account.answer(a, id, accept);
			} catch (Exception e) {
				problem = Hub.why(e);
			}
			final String done = name;
			final String err = problem;
			Ui.main.post(() -> {
				if (a.isFinishing()) return;
				if (err != null) Ui.toast(a, err);
				else if (done != null) Ui.toast(a, "You joined " + done);
				// Refreshed whatever the outcome, so the screen matches the account.
				if (a instanceof Base) ((Base) a).refresh();
			});
		});
	}
}
