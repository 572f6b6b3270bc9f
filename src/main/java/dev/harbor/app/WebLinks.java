package dev.harbor.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebLinks {

    private static final Pattern WEB = Pattern.compile("https?://");

    private WebLinks() {}

    /** {start, end} ranges of the web links in the text. A link starts at http:// or https://, runs to whitespace
        or one of < > " `, and trailing punctuation - `,.;:!?)'*_` - peels back off its end. Found in one forward
        pass. */
    static List<int[]> find(String s) {
        List<int[]> spans = new ArrayList<>();
        // Text with neither scheme returns empty at once.
        if (!s.contains("http://") && !s.contains("https://")) return spans;

        Matcher m = WEB.matcher(s);
        for (int from = 0, spent = 0; from < s.length() && m.find(from);) {
            int start = m.start();
            from = m.end();
            // A scheme right after a letter, a digit, an opening bracket or a quote is not taken as a link.
            if (start > spent) {
                // Built from a code point, so a letter outside the BMP still counts.
                String lead = new String(Character.toChars(s.codePointBefore(start)));
                if ("(<[\"'".contains(lead) || lead.matches("[\\p{L}\\p{N}]")) continue;
            }
            int end = start;
            for (; end < s.length(); end++) {
                char c = s.charAt(end);
                // isSpaceChar also stops at no-break spaces, which isWhitespace lets through.
                if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '<' || c == '>' || c == '"'
                    || c == '`') break;
            }
            while (end > start && ".,;:!?)'*_".indexOf(s.charAt(end - 1)) >= 0) end--;
            spans.add(new int[] { start, end });
            // The search resumes after the link, so a scheme inside it isn't found again.
            from = spent = end;
        }
        return spans;
    }
}
