package dev.harbor.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// The slash-command list logic, free of Android types.
final class SlashList {
    // Source order for ranking; an unknown source sorts after these.
    static final String[] SOURCES = {"harbor", "project", "personal", "builtin", "plugin"};

    static final class Entry {
        final String name;
        final List<String> aliases;
        final String description;
        final String hint;
        final String source;
        final String badge;
        final boolean skill;
        // Non-null runs a Harbor command instead of filling the composer.
        final String command;

        Entry(String name, List<String> aliases, String description, String hint,
              String source, String badge, boolean skill, String command) {
            this.name = name;
            this.aliases = aliases;
            this.description = description;
            this.hint = hint;
            this.source = source;
            this.badge = badge;
            this.skill = skill;
            this.command = command;
        }

        /**
         * An unknown source gives SOURCES.length.
         */
        int rank() {
            for (int i = 0; i < SOURCES.length; i++) if (SOURCES[i].equals(source)) return i;
            return SOURCES.length;
        }
    }

    // The slash word under the caret. Only a "/" at the start of a word opens the
    // list, so a "/" mid-word, like "and/or", does not. The word is the whole
    // non-space run, including text after the caret.
    static final class Word {
        final int start;  // the "/"
        final int end;    // end of the whole run, past any text after the caret
        final String query;
        final boolean first;  // only whitespace precedes the word

        Word(int start, int end, String query, boolean first) {
            this.start = start;
            this.end = end;
            this.query = query;
            this.first = first;
        }
    }

    /**
     * For "ask /review" with the caret after "re" (7), start is 4, end is 11, query is "re" and
     * first is false.
     */
    static Word word(CharSequence text, int caret) {
        int len = text.length();
        // An out-of-range caret is clamped to the text.
        caret = Math.max(0, Math.min(caret, len));
        int i = caret;
        while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) i--;
        // Null when the caret sits at the start of a run, or when the run does not begin with "/".
        if (i == caret || text.charAt(i) != '/') return null;
        int j = caret;
        while (j < len && !Character.isWhitespace(text.charAt(j))) j++;
        boolean first = true;
        for (int k = 0; k < i; k++) if (!Character.isWhitespace(text.charAt(k))) { first = false; break; }
        return new Word(i, j, text.subSequence(i + 1, caret).toString(), first);
    }

    // Replaces the word and one following space.
    static final class Put {
        final int from;
        final int to;
        final String text;

        Put(int from, int to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }

        int cursor() { return from + text.length(); }
        String apply(String original) {
            return original.substring(0, from) + text + original.substring(to);
        }
    }

    static Put put(CharSequence whole, Word word, String replacement) {
        // Guards against a word end past text that has since shrunk.
        int end = Math.min(word.end, whole.length());
        // Consumes one following space so the inserted trailing space does not double it. Input
        // "/re x" with "/review" becomes "/review x", with the cursor at 8.
        boolean eat = end < whole.length() && whole.charAt(end) == ' ';
        return new Put(word.start, eat ? end + 1 : end,
                replacement.isEmpty() ? "" : replacement + " ");
    }

    // Lower is better, -1 is no match.
    static int score(Entry e, String query) {
        // An empty query matches everything equally, so order falls to source rank and then name.
        if (query.isEmpty()) return 0;
        String q = query.toLowerCase(Locale.ROOT);
        int score = name(e.name, q);
        for (String alias : e.aliases) {
            int s = name(alias, q);
            // An alias match ranks one below the same kind of name match.
            if (s >= 0) score = min(score, s + 1);
        }
        String d = e.description.toLowerCase(Locale.ROOT);
        // A description match (22 or 26) ranks below any name substring match but above the
        // scattered-letter match.
        score = min(score, d.startsWith(q) ? 22 : d.contains(q) ? 26 : -1);
        return score;
    }

    // Minimum of two scores, where -1 means no match.
    private static int min(int a, int b) { return a < 0 ? b : b < 0 ? a : Math.min(a, b); }

    // Case-insensitive name match: exact, prefix, word part, substring, then in-order letters.
    private static int name(String value, String q) {
        String v = value.toLowerCase(Locale.ROOT);
        if (v.equals(q)) return 0;
        if (v.startsWith(q)) return 2;
        // Checks each occurrence, because a later one may follow a separator. For example "re" in
        // "pre-review" matches at 4.
        for (int at = v.indexOf(q); at >= 0; at = v.indexOf(q, at + q.length()))
            if (at > 0 && "-_:/".indexOf(v.charAt(at - 1)) >= 0) return 4;
        if (v.contains(q)) return 6;
        // f counts skipped letters. Query "rv" in "review" skips one letter and scores 101.
        int f = 0, at = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            while (at < v.length() && v.charAt(at) != c) { at++; f++; }
            if (at == v.length()) return -1;
            at++;
        }
        return 100 + f;
    }

    static List<Entry> search(List<Entry> entries, Word word) {
        List<Entry> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Entry e : entries) {
            // Past the first word, only skills and harbor or plugin commands are offered.
            if (!word.first && !e.skill && !"harbor".equals(e.source)
                    && !"plugin".equals(e.source)) continue;
            int score = score(e, word.query);
            if (score < 0) continue;
            hits.add(e);
            scores.add(score);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < hits.size(); i++) order.add(i);
        // Sorts indices so scores stay aligned with hits. The order is score, then source rank,
        // then name.
        Collections.sort(order, (x, y) -> {
            int c = Integer.compare(scores.get(x), scores.get(y));
            if (c == 0) c = Integer.compare(hits.get(x).rank(), hits.get(y).rank());
            return c != 0 ? c : hits.get(x).name.compareTo(hits.get(y).name);
        });
        List<Entry> out = new ArrayList<>();
        for (int i : order) out.add(hits.get(i));
        return out;
    }
}
