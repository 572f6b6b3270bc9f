package dev.harbor.app;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

/**
 * Which of a file's fixed-size blocks are held, as a bitmap.
 *
 * <p>Sixty-four kilobytes a block.</p>
 */
final class Blocks {

	/** Small enough to resume in: an interruption costs at most this, not the file. */
	static final int SIZE = 64 * 1024;

	private final long total;
	private final int count;
	private final BitSet have = new BitSet();

	Blocks(long totalBytes) {
		total = totalBytes;
		// Rounded up: 150000 bytes make 3 blocks, and 0 bytes make none, which is complete at
		// once.
		count = (int) ((total + SIZE - 1) / SIZE);
	}

	private static int at(long offset) {
		return (int) (offset / SIZE);
	}

	/** Whether the block holding {@code offset} is held. */
	boolean has(long offset) {
		return offset >= 0 && offset < total && have.get(at(offset));
	}

	void mark(long offset) {
		// Any offset sets a bit, even one past the end.
		have.set(at(offset));
	}

	boolean complete() {
		// Not cardinality(): a bit set past the end would be counted.
		return have.nextClearBit(0) >= count;
	}

	/** The bytes from {@code from} that are held, contiguously, at most {@code max}. */
	int run(long from, int max) {
		if (!has(from)) return 0;
		// From 70000, with blocks 1 and 2 held and 3 absent, the edge is 196608, or total if that
		// is less.
		long edge = Math.min(have.nextClearBit(at(from)) * (long) SIZE, total);
		return (int) Math.min(max, edge - from);
	}

	/** The next absent offset, first at or after {@code from}, wrapping. -1 when whole. */
	long missing(long from) {
		int start = at(Math.max(0, from));
		int n = have.nextClearBit(start);
		// Nothing absent after from, so the search starts again at the beginning.
		if (n >= count) n = have.nextClearBit(0);
		return n >= count ? -1 : (long) n * SIZE;
	}

	/** Bytes in this block: a full one, or the remainder of the file. */
	int length(long blockOffset) {
		// For 150000 bytes the last block, at 131072, holds 18928.
		return (int) Math.min(SIZE, total - blockOffset);
	}

	/**
	 * The size a {@code Content-Range: bytes 0-0/total} reply says it has, or -1.
	 */
	static long total(String contentRange) {
		if (contentRange == null) return -1;
		int slash = contentRange.lastIndexOf('/');
		if (slash < 0) return -1;
		try {
			// An unknown size such as "*" gives -1.
			return Long.parseLong(contentRange.substring(slash + 1).trim());
		} catch (NumberFormatException nope) {
			return -1;
		}
	}

	/** How far in a time is, with the hours only when there are any to show. */
	static String clock(long millis) {
		// Negative times show as zero, and 3725000 ms shows as 1:02:05.
		long s = Math.max(0, millis) / 1000;
		return s >= 3600
				? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
				: String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
	}

	/**
	 * Names to discard, least recently used first, until the total fits {@code cap}; the file
	 * named {@code keep} is never among them.
	 */
	static List<String> over(List<Kept> cached, long cap, String keep) {
		List<Kept> oldest = new ArrayList<>(cached);
		oldest.sort((a, b) -> Long.compare(a.used, b.used));
		long total = 0;
		for (Kept k : oldest) total += k.size;
		List<String> doomed = new ArrayList<>();
		for (Kept k : oldest) {
			if (total <= cap) break;
			// Passing over keep can leave the total above cap.
			if (k.name.equals(keep)) continue;
			doomed.add(k.name);
			total -= k.size;
		}
		return doomed;
	}

	static final class Kept {
		final String name;
		final long size;
		/** When it was last used. */
		final long used;

		Kept(String name, long size, long used) {
			this.name = name;
			this.size = size;
			this.used = used;
		}
	}
}
