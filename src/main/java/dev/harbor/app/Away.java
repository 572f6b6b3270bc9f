package dev.harbor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Looking elsewhere when home does not answer.
 *
 * <p>The other hubs are asked about their machines, and the user can move to one of them.
 * While the user is elsewhere the hub they came from, the name of the place they left and the
 * level of the place they went to are kept, so that they can go back home later.</p>
 */
final class Away {

	/** How long a settled answer about the other hubs is reused. */
	private static final long FRESH_MS = 20000;
	/**
	 * found, foundAt and asking are guarded by locking on found.
	 */
	private static final Map<String, List<Fallback.Pc>> found = new HashMap<>();
	private static final Map<String, Long> foundAt = new HashMap<>();
	/** Who is waiting on a lookup, and only while it is in flight. */
	private static final Map<String, List<Found>> asking = new HashMap<>();
	/**
	 * When each home hub was last asked whether it answers, and what it said. Asked at most
	 * once a minute.
	 */
	private static final Map<String, Long> homeAskedAt = new HashMap<>();
	/**
	 * Guarded by locking on homeAskedAt.
	 */
	private static final Map<String, Boolean> homeBack = new HashMap<>();

	interface Found { void found(List<Fallback.Pc> machines); }

	private Away() {}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("away", Context.MODE_PRIVATE);
	}

	/** The hub the user was elsewhere from, or empty while they are at home. */
	static String from(Context c, String hubId) {
		return prefs(c).getString("from-" + hubId, "");
	}

	/** Where was last gone to, offered first the next time. */
	private static String last(Context c) {
		return prefs(c).getString("last", "");
	}

	/** When the user last came back to stay at this hub, or 0. */
	static long stayedAt(Context c, String hubId) {
		return prefs(c).getLong("stay-" + hubId, 0);
	}

	/** Note now as the time the user came back to stay at this hub. */
	static void stay(Context c, String hubId) {
		prefs(c).edit().putLong("stay-" + hubId, System.currentTimeMillis()).apply();
	}

	/**
	 * Whether there is anywhere to be carried to from this hub at all: any hub that is neither
	 * this one nor the one the user came from.
	 */
	static boolean others(Context c, Hub home) {
		String place = from(c, home.id);
		for (Hub hub : Hub.all(c))
			if (!hub.id.equals(home.id) && !hub.id.equals(place)) return true;
		return false;
	}

	/**
	 * The fleet's answer about the people on {@code home}: which machines on the other hubs
	 * could be used instead. {@code after} is told on the main thread.
	 */
	static void find(Context c, Hub home, Found after) {
		Context app = c.getApplicationContext();
		String id = home.id;
		long now = System.currentTimeMillis();
		// A recent answer is handed out again instead of asking once more.
		synchronized (found) {
			Long when = foundAt.get(id);
			if (when != null && now - when < FRESH_MS && found.get(id) != null) {
				List<Fallback.Pc> same = found.get(id);
				// Even a remembered answer is posted, so after never runs inside this call.
				Ui.main.post(() -> after.found(same));
				return;
			}
			// A lookup already in flight is joined rather than started again.
			List<Found> walking = asking.get(id);
			if (walking != null) { walking.add(after); return; }
			List<Found> waiters = new ArrayList<>();
			waiters.add(after);
			// Registered under the same lock, so a hub has one lookup at a time.
			asking.put(id, waiters);
		}
		String from = from(app, home.id);
		Ui.pool.execute(() -> {
			List<Fallback.Pc> places = new ArrayList<>();
			List<Hub> hubs = Hub.all(app);
			List<Runnable> probes = new ArrayList<>();
			for (int i = 0; i < hubs.size(); i++) {
				Hub other = hubs.get(i);
				if (other.id.equals(home.id) || other.id.equals(from)) continue;
				List<String> pids = other.endpoints();
				for (int m = 0; m < pids.size(); m++) {
					String pid = pids.get(m);
					// The endpoint equal to the hub's own pid is skipped.
					if (!pid.isEmpty() && pid.equals(other.pid)) continue;
					Fallback.Pc place = new Fallback.Pc(other.id, other.label(),
							pid, other.labelOn(pid), i * 100 + m);
					places.add(place);
					probes.add(() -> probe(other, place));
				}
			}
			// The probes run at the same time and are waited on for up to twenty seconds.
			CountDownLatch done = new CountDownLatch(probes.size());
			for (Runnable probe : probes) Ui.pool.execute(() -> {
				try { probe.run(); } finally { done.countDown(); }
			});
			// On timeout or interruption, places whose probe has not finished keep their
			// unanswered state.
			try { done.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
			List<Fallback.Pc> offers = Fallback.offered(places, last(app));
			List<Found> told;
			synchronized (found) {
				found.put(id, offers);
				foundAt.put(id, System.currentTimeMillis());
				// The waiters are taken under the lock, so a later find sees either this answer or
				// a new lookup.
				told = asking.remove(id);
			}
			if (told != null) for (Found cb : told) Ui.main.post(() -> cb.found(offers));
		});
	}

	private static void probe(Hub hub, Fallback.Pc place) {
		try {
			JSONObject st = hub.stateOn(place.pid);
			JSONObject guest = st.optJSONObject("guest");
			// An absent start is passed on as null, and a present one defaults to true.
			place.start = Fallback.mayStart(guest != null && guest.has("start")
					? Boolean.valueOf(guest.optBoolean("start", true)) : null);
			// A JSON null why becomes empty.
			place.why = guest != null && !guest.isNull("why")
					? guest.optString("why", "") : "";
			place.level = guest != null ? guest.optString("level", "") : "";
			place.answered = true;
			// The state is kept for the hub as well.
			Hub.states.put(hub.id, st);
		} catch (Exception gone) {
			place.answered = false;
		}
	}

	/**
	 * Move to the chosen place and open its chats.
	 *
	 * <p>{@code heard} is whether the move is also said in a toast.</p>
	 */
	static void use(Activity activity, Hub home, Fallback.Pc place,
					boolean heard) {
		Context c = activity.getApplicationContext();
		// The chosen hub may have been removed since.
		Hub hub = Hub.get(c, place.hub);
		if (hub == null) return;
		// Moving on from one away hub to another keeps the original home.
		String from = from(c, home.id);
		prefs(c).edit()
				.putString("from-" + hub.id, from.isEmpty() ? home.id : from)
				// The name of the place left, for offName.
				.putString("off-" + hub.id, home.labelOn(home.via()))
				.putString("last", place.key())
				// The level the chosen machine reported.
				.putString("level-" + hub.id, place.level)
				.remove("from-" + home.id)
				.apply();
		hub.use(place.pid);
		if (heard) Ui.toast(activity, Fallback.moved(home.labelOn(home.via()), place));
		activity.startActivity(new Intent(activity, Chats.class)
				.putExtra("hub", hub.id)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// The old chats screen is closed.
		if (activity instanceof Chats) activity.finish();
	}

	/** The name of the place the user moved away from to this hub, or empty. */
	static String offName(Context c, String hubId) {
		return prefs(c).getString("off-" + hubId, "");
	}

	/** The level noted for this hub when it was moved to, or empty. */
	static String level(Context c, String hubId) {
		return prefs(c).getString("level-" + hubId, "");
	}

	/** Give the away-state up and go home. */
	static void back(Activity activity, String hubId) {
		Context c = activity.getApplicationContext();
		String from = from(c, hubId);
		// Forgotten before the home is looked up, so the away-state goes even when home has since
		// been removed.
		forget(c, hubId);
		Hub hub = from.isEmpty() ? null : Hub.get(c, from);
		if (hub == null) return;
		stay(c, from);
		activity.startActivity(new Intent(activity, Chats.class)
				.putExtra("hub", from)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (activity instanceof Chats) activity.finish();
	}

	/** Drop the away-state for this hub. */
	static void forget(Context c, String hubId) {
		prefs(c).edit().remove("from-" + hubId).remove("off-" + hubId)
				.remove("level-" + hubId).apply();
	}

	/**
	 * Whether the hub this user is away from is answering yet.
	 *
	 * <p>It is asked at most once a minute, in the background, and {@code settled} runs on the
	 * main thread when the answer changes.</p>
	 *
	 * <p>{@code false} until it is known, and once it is written down it answers as written down
	 * until asked again: the answer it gives is always a true answer, just not always the current
	 * one.</p>
	 */
	static boolean homeBack(Context c, String hubId, Runnable settled) {
		String from = from(c, hubId);
		if (from.isEmpty()) return false;
		Hub hub = Hub.get(c, from);
		if (hub == null) return false;
		long now = System.currentTimeMillis();
		boolean asking;
		synchronized (homeAskedAt) {
			Long when = homeAskedAt.get(from);
			// The time is written before asking, so calls within the minute do not start a second
			// ask.
			asking = when == null || now - when > 60_000L;
			if (asking) homeAskedAt.put(from, now);
		}
		if (asking) Ui.pool.execute(() -> {
			boolean up;
			try { hub.state(); up = true; } catch (Exception gone) { up = false; }
			Boolean before;
			synchronized (homeAskedAt) { before = homeBack.put(from, up); }
			// Only a change of answer is worth a redraw.
			if (before == null || before.booleanValue() != up) Ui.main.post(settled);
		});
		// This is the last written answer, possibly from before the ask just started.
		synchronized (homeAskedAt) { return Boolean.TRUE.equals(homeBack.get(from)); }
	}
}
