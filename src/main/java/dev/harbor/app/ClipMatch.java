package dev.harbor.app;

/**
 * Whether a recalled clip matches the current clipboard text, ignoring
 * surrounding whitespace.
 */
final class ClipMatch {
    private ClipMatch() {}

    static boolean same(String recalled, CharSequence current) {
        // Single-character clips never match: the trimmed recalled text must exceed one character.
        return recalled != null && current != null
                && recalled.trim().length() > 1
                && recalled.trim().equals(current.toString().trim());
    }
}
