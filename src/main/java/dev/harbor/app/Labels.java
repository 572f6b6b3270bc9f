package dev.harbor.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure label transforms and small UI decisions. */
final class Labels {
	/**
	 * The whole id must match: "claude-opus-4-1" becomes "Opus 4.1", "claude-sonnet-4" becomes
	 * "Sonnet 4"; anything more after the version leaves the id unchanged.
	 */
	private static final Pattern CLAUDE = Pattern.compile("claude-([a-z]+)-(\\d{1,2})(?:-(\\d{1,2}))?");
	private Labels() {}

	static String modelName(String id) {
		Matcher m = CLAUDE.matcher(id);
		if (!m.matches()) return id;
		String version = m.group(3) == null ? m.group(2) : m.group(2) + "." + m.group(3);
		return Character.toUpperCase(m.group(1).charAt(0)) + m.group(1).substring(1) + " " + version;
	}

	/** Empty when not running; with no effort reported the badge says
	 *  "Effort", otherwise the effort capitalized. */
	static String effortBadge(String effort, boolean running) {
		if (!running) return "";
		return effort.isEmpty() ? "Effort" : Character.toUpperCase(effort.charAt(0)) + effort.substring(1);
	}

	static String logo(String engine) {
		switch (engine) {
			case "claude": return "p-claude-color.rgba";
			case "codex": return "p-openai.a8";
			case "opencode": return "p-opencode.a8";
			default: return "";
		}
	}

	/**
	 * The header shows when stop-all applies or the change is significant.
	 */
	static boolean header(int branches, boolean significant) {
		return stopAll(branches) || significant;
	}

	/** Rows show below the stop-all threshold or when not significant;
	 *  otherwise only once confirmed. */
	static boolean rowsOpen(int branches, boolean significant, Boolean confirmed) {
		// A null confirmation means not yet answered and counts as not confirmed.
		return !stopAll(branches) || !significant || confirmed != null && confirmed;
	}

	/** Whether there are enough branches for a whole-session stop. */
	static boolean stopAll(int branches) {
		return branches >= 2;
	}
}
