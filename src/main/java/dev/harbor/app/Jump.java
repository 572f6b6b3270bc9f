package dev.harbor.app;

/**
 * Step arithmetic for quick seeking. One tap moves BY ms; taps in the same
 * direction within STREAK ms of each other accumulate (5 s, 10 s, 15 s), and
 * a direction flip or a pause restarts the step. During a streak each tap
 * moves on from the previous tap's target rather than the player position.
 */
final class Jump {
	/** Milliseconds moved per tap. */
	static final int BY = 5000;
	/** Longest gap between taps, in ms, that continues a streak. */
	static final long STREAK = 1000;

	/** Target position of the last tap, in ms. */
	int to;
	/** Accumulated step of the current streak, in ms. */
	int sum;
	/** -1 back, +1 forward; 0 until the first tap. */
	int dir;

	// Far enough in the past that the first tap never counts as part of a
	// streak.
	private long at = Long.MIN_VALUE / 2;

	/**
	 * Accumulate one tap and return its absolute target (already clamped to
	 * [0, duration]). The streak continues only when it lands within STREAK
	 * of the last tap AND with the same sign; otherwise it restarts at BY.
	 */
	int tap(int dir, long pos, long duration, long now) {
		// Starting at Long.MIN_VALUE / 2 keeps now - at from overflowing.
		boolean streak = now - at < STREAK;
		long base = streak ? to : pos;
		// A flip within the streak still moves on from the last target but restarts the sum. From
		// 10000: +,+ give 15000 then 20000 (sum 10000); a quick − gives 15000 (sum 5000).
		sum = streak && dir == this.dir ? sum + BY : BY;
		this.dir = dir;
		to = (int) Math.max(0, Math.min(duration, base + (long) dir * BY));
		at = now;
		return to;
	}

	/** Ends the streak, so the next tap starts a fresh step. */
	void reset() {
		at = Long.MIN_VALUE / 2;
	}

	/** The mark for the current streak: sign of the direction, accumulated
	 *  seconds - "−15 s" after three taps left. */
	String mark() {
		// Uses the Unicode minus sign. The sum is a multiple of 5000, so the division is exact.
		return (dir < 0 ? "\u2212" : "+") + sum / 1000 + " s";
	}
}
