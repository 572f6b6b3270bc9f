package dev.harbor.app;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Tag detection in message text: {@code @} and {@code #} references, {@code [Image #N]}
 * placeholders and {@code /command}s.
 */
final class TagList {

    static final class Word {
        /** Which trigger started the token: {@code @}, {@code #}, or {@code $}. */
        final char trigger;
        final int start;
        final int end;
        final String query;

        Word(char trigger, int start, int end, String query) {
            this.trigger = trigger;
            this.start = start;
            this.end = end;
            this.query = query;
        }
    }

    // ── Detection ─────────────────────────────────────────────────────────────────────────

    /** Characters that may come before a trigger at the start of a word. */
    private static final String OPENERS = "([{\"'`";
    /** Trailing punctuation that is not part of a reference. */
    private static final String PUNCT = ",.;:!?)]}\"'`";

    /** The token at the caret, with {@code @} and {@code #} triggers only. */
    static Word word(CharSequence text, int caret) {
        return word(text, caret, false);
    }

    /**
     * The token the caret is inside, or {@code null}. A trigger only counts at the start of a word,
     * after any openers; {@code $} counts only when {@code desktop} is set.
     */
    static Word word(CharSequence text, int caret, boolean desktop) {
        int cursor = Math.max(0, Math.min(caret, text.length()));
        // Walks back to the start of the word, then past openers. For "(@al" with the caret at 4,
        // scan ends at 1, on '@', and query is "al".
        int scan = cursor;
        while (scan > 0 && !Character.isWhitespace(text.charAt(scan - 1))) scan--;
        while (scan < cursor && OPENERS.indexOf(text.charAt(scan)) >= 0) scan++;
        // The caret is at the start of the word, or the word before it is only openers.
        if (scan == cursor) return null;

        char trigger = text.charAt(scan);
        boolean isTrigger = trigger == '@' || trigger == '#' || (desktop && trigger == '$');
        if (!isTrigger) return null;
        // "image #3" names an attached image, not an issue reference.
        if (trigger == '#' && numbersImage(text, scan)) return null;
        String query = text.subSequence(scan + 1, cursor).toString();
        // "$$" and "$5" read as money, not as a token.
        if (trigger == '$' && !query.isEmpty()
                && (query.charAt(0) == '$' || Character.isDigit(query.charAt(0)))) return null;
        // A doubled trigger such as "@@" or "##" is not a token.
        if (!query.isEmpty() && query.charAt(0) == trigger) return null;

        // The token runs to the end of the word, past the caret.
        int end = cursor;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
        return new Word(trigger, scan, end, query);
    }

    /**
     * Every {@code @name} and {@code #number} reference as {@code {start,end}}, trailing
     * punctuation excluded.
     */
    static List<int[]> tokens(CharSequence text) {
        List<int[]> out = new ArrayList<>();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c != '@' && c != '#') continue;
            if (i > 0 && !opens(text.charAt(i - 1))) continue;
            if (c == '#' && numbersImage(text, i)) continue;
            int end = i + 1;
            while (end < len && !Character.isWhitespace(text.charAt(end))) end++;
            int stop = end;
            while (stop > i + 1 && PUNCT.indexOf(text.charAt(stop - 1)) >= 0) stop--;
            boolean reference = stop > i + 1;
            if (reference && c == '@' && text.charAt(i + 1) == '@') reference = false;
            if (reference && c == '#') {
                for (int j = i + 1; j < stop && reference; j++) {
                    // "#12" is a reference; "#1a" is not.
                    reference = text.charAt(j) >= '0' && text.charAt(j) <= '9';
                }
            }
            if (reference) {
                out.add(new int[]{i, stop});
                // Resumes after the word. A rejected candidate does not skip the word, so a later
                // trigger after an opener in it is still tried.
                i = end - 1;
            }
        }
        return out;
    }

    /** Whether the {@code #} at {@code hash} follows the word "image" (spaces allowed between). */
    private static boolean numbersImage(CharSequence text, int hash) {
        // Spaces are skipped, so "Image   #2" still matches.
        int end = hash;
        while (end > 0 && text.charAt(end - 1) == ' ') end--;
        int start = end - 5;
        // Needs five characters before the spaces, otherwise there is no room for "image".
        return start >= 0 && text.subSequence(start, end).toString().equalsIgnoreCase("image")
                // "image" must be a word by itself rather than the tail of another.
                && (start == 0 || !Character.isLetterOrDigit(text.charAt(start - 1)));
    }

    // ── Images ───────────────────────────────────────────────────────────────────────────

    private static final String IMAGE_OPEN = "[Image #";

    /** {@code [Image #N]} at that number. */
    static String token(int number) {
        return IMAGE_OPEN + number + "]";
    }

    /** {@code [Image N]}: the same label without the {@code #}. */
    static String defused(int number) {
        return "[Image " + number + "]";
    }

    /** Every {@code [Image #N]} in {@code text} replaced by its defused form. */
    static String defuse(String text) {
        StringBuilder edit = new StringBuilder(text);
        List<int[]> hits = images(text);
        // Replacing from the last hit back keeps the offsets of earlier hits valid.
        for (int i = hits.size() - 1; i >= 0; i--) {
            edit.replace(hits.get(i)[0], hits.get(i)[1], defused(hits.get(i)[2]));
        }
        return edit.toString();
    }

    /** Every {@code [Image #N]} in {@code text} as {@code {start,end,N}}. */
    static List<int[]> images(CharSequence text) {
        List<int[]> out = new ArrayList<>();
        String s = text.toString();
        for (int at = s.indexOf(IMAGE_OPEN); at >= 0; at = s.indexOf(IMAGE_OPEN, at + 1)) {
            int from = at + IMAGE_OPEN.length(), end = from;
            while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') end++;
            // One to six digits, closed by "]".
            if (end == from || end - from > 6 || end >= s.length() || s.charAt(end) != ']') continue;
            // At most six digits, so the value is at most 999999 and always fits an int.
            int number = Integer.parseInt(s.substring(from, end));
            // "[Image #0]" is not an image.
            if (number > 0) out.add(new int[]{at, end + 1, number});
        }
        return out;
    }

    /** The image numbers present, in order, without duplicates. */
    static List<Integer> imageNumbers(CharSequence text) {
        // The TreeSet orders by number, ascending, not by position in the text.
        TreeSet<Integer> set = new TreeSet<Integer>();
        for (int[] hit : images(text)) set.add(hit[2]);
        return new ArrayList<Integer>(set);
    }

    /** Shift every {@code [Image #N]} by {@code delta}. */
    static String shifted(String text, int delta) {
        StringBuilder edit = new StringBuilder(text);
        List<int[]> hits = images(text);
        for (int i = hits.size() - 1; i >= 0; i--) {
            // A shift that takes a number to 0 or below writes a token that images() no longer
            // matches.
            edit.replace(hits.get(i)[0], hits.get(i)[1], token(hits.get(i)[2] + delta));
        }
        return edit.toString();
    }

    /**
     * Every {@code /command} as {@code {start,end}}: an ASCII letter, then ASCII letters, digits,
     * {@code -}, {@code _} or {@code :}, at the start of a word.
     */
    static List<int[]> commands(CharSequence text) {
        List<int[]> out = new ArrayList<>();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) != '/') continue;
            if (i > 0 && !opens(text.charAt(i - 1))) continue;
            int end = i + 1;
            while (end < len && !Character.isWhitespace(text.charAt(end))) end++;
            int stop = end;
            while (stop > i + 1 && PUNCT.indexOf(text.charAt(stop - 1)) >= 0) stop--;
            // The first character must be an ASCII letter: "/1x" is rejected and "/a-b:c" is
            // accepted.
            boolean path = stop > i + 1 && ascii(text.charAt(i + 1))
                    && Character.isLetter(text.charAt(i + 1));
            for (int j = i + 1; j < stop && path; j++) path = ascii(text.charAt(j))
                    && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '-'
                    || text.charAt(j) == '_' || text.charAt(j) == ':');
            if (path) out.add(new int[]{i, stop});
            // Skips the whole word even on rejection, so "/a/b" yields nothing for the inner "/b".
            i = end - 1;
        }
        return out;
    }

    private static boolean ascii(char c) {
        return c < 128;
    }

    /**
     * Every place a mark may be drawn, sorted by start and disjoint: the given mentions first,
     * longest first, then images, references and commands.
     */
    static List<int[]> marks(CharSequence text, List<String> mentions) {
        List<int[]> out = new ArrayList<>();
        String s = text.toString();
        // Longest first, so a shorter mention cannot take part of a longer one.
        List<String> ms = new ArrayList<>();
        if (mentions != null) {
            for (String m : mentions) if (m != null && !m.trim().isEmpty()) ms.add(m);
        }
        // Lengths are small, so the subtraction comparator cannot overflow.
        ms.sort((a, b) -> b.length() - a.length());
        // Searching from at + 1 tries overlapping occurrences; free() rejects any that overlap a
        // claimed range.
        for (String m : ms) for (int at = s.indexOf(m); at >= 0; at = s.indexOf(m, at + 1)) {
            if (free(out, at, at + m.length())) out.add(new int[]{at, at + m.length()});
        }
        // On overlap, images win over references, and references win over commands, because each
        // is only added when free.
        List<int[]> tags = images(text);
        tags.addAll(tokens(text));
        tags.addAll(commands(text));
        for (int[] t : tags) if (free(out, t[0], t[1])) out.add(t);
        out.sort((a, b) -> a[0] - b[0]);
        return out;
    }

    /** Whether {@code [a,b)} lies wholly outside what has been claimed. */
    private static boolean free(List<int[]> claimed, int a, int b) {
        // Ranges are half-open, so [0,3) and [3,5) do not overlap.
        for (int[] c : claimed) if (a < c[1] && c[0] < b) return false;
        return true;
    }

    private static boolean opens(char c) {
        return Character.isWhitespace(c) || OPENERS.indexOf(c) >= 0;
    }
}
