/*
 * Checks the composer's pure text rules: which tag or slash word sits at the caret, where
 * references, image tokens and commands lie as start and end spans, how image tokens are
 * rewritten, how slash entries are scored and searched, and how Echo holds a sent message until
 * the room's log shows it. Spans come back as int arrays and are flattened with flat to compare
 * them as one list.
 */
package dev.harbor.app;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The composer's rules: tags, image tokens, slash commands and the unanswered-message echo. */
public class TextRulesTest {

    @Test
    public void tagWordAtTheCaret() {
        // The caret at 8 is past "(@al": the trigger is at index 5, after the parenthesis, and the
        // query is what follows it.
        TagList.Word w = TagList.word("see (@al", 8);
        assertEquals('@', w.trigger);
        assertEquals(5, w.start);
        assertEquals("al", w.query);
        assertNull("a trigger mid-word is not one", TagList.word("mail@x", 6));
        assertNull("image numbers are not issues", TagList.word("Image  #2", 9));
        assertNull("doubled triggers", TagList.word("@@a", 3));
        // $ needs the third argument true; even then a $ followed by a digit is taken as money and
        // refused.
        assertNull("$ only on the desktop", TagList.word("$ab", 3));
        assertEquals('$', TagList.word("$ab", 3, true).trigger);
        assertNull("money", TagList.word("$5", 2, true));
    }

    @Test
    public void referencesImagesAndCommands() {
        // Spans end exclusively: #12 is [0, 3], and the comma is not part of it.
        assertEquals(Arrays.asList(0, 3), flat(TagList.tokens("#12, x")));
        assertTrue(TagList.tokens("#1a @@b").isEmpty());
        // Each image gives start, end and its number; #0 is not an image, so only the first one is
        // found.
        assertEquals(Arrays.asList(0, 10, 3), flat(TagList.images("[Image #3] and [Image #0]")));
        // imageNumbers returns each number once, ascending, whatever the order in the text.
        assertEquals(Arrays.asList(1, 2), TagList.imageNumbers("[Image #2] [Image #1] [Image #2]"));
        assertEquals("[Image 2] x", TagList.defuse("[Image #2] x"));
        // shifted adds its second argument to every image number.
        assertEquals("[Image #3] [Image #4]", TagList.shifted("[Image #1] [Image #2]", 2));
        // The trailing period is left out of the command.
        assertEquals(Arrays.asList(0, 6), flat(TagList.commands("/a-b:c.")));
        // A digit after the slash, a second slash, or a slash inside a word makes no command.
        assertTrue(TagList.commands("/1x /a/b and/or").isEmpty());
        // the longest mention claims first; images win over references, references over commands
        List<int[]> marks = TagList.marks("@Ann Lee [Image #1] #4 /go",
                Arrays.asList("@Ann", "@Ann Lee"));
        List<Integer> ends = new ArrayList<>();
        for (int[] m : marks) { ends.add(m[0]); ends.add(m[1]); }
        // Traced: "@Ann Lee" at 0 to 8, the image at 9 to 19, #4 at 20 to 22 and /go at 23 to 26.
        assertEquals(Arrays.asList(0, 8, 9, 19, 20, 22, 23, 26), ends);
    }

    @Test
    public void slashWordPutAndRanking() {
        // The caret at 7 is inside /review: start and end cover the whole word, the query only
        // "re" up to the caret, and the word is not the first.
        SlashList.Word w = SlashList.word("ask /review", 7);
        assertEquals(4, w.start);
        assertEquals(11, w.end);
        assertEquals("re", w.query);
        assertFalse(w.first);
        assertNull(SlashList.word("and/or", 5));
        // The whole word is replaced, and the cursor lands at 8, just past the space after
        // /review.
        SlashList.Put p = SlashList.put("/re x", SlashList.word("/re x", 3), "/review");
        assertEquals("/review x", p.apply("/re x"));
        assertEquals(8, p.cursor());

        SlashList.Entry review = entry("review", "project", false, "look over"),
                pre = entry("pre-review", "harbor", false, "check"),
                rv = entry("rovers", "builtin", false, "x"),
                skill = entry("write", "personal", true, "review the text"),
                other = entry("zzz", "mystery", false, "nothing");
        // Scores shown: 0 for an exact match whatever the case, 4 for a match at the start of a
        // part after a hyphen, 22 for a skill matched in its description, and 101 when only
        // letters in order match, so lower is better.
        assertEquals(0, SlashList.score(review, "REVIEW"));
        assertEquals(4, SlashList.score(pre, "re"));
        assertEquals(101, SlashList.score(entry("review", "x", false, ""), "rv"));
        assertEquals(22, SlashList.score(skill, "rev"));
        // An unknown source ranks 5.
        assertEquals(5, other.rank());
        List<SlashList.Entry> all = Arrays.asList(rv, skill, pre, review, other);
        // rovers and zzz don't match "rev", and the rest come back ordered by score.
        assertEquals(Arrays.asList(review, pre, skill),
                SlashList.search(all, SlashList.word("/rev", 4)));
        // past the first word only skills and harbor or plugin commands are offered
        assertEquals(Arrays.asList(pre, skill), SlashList.search(all, SlashList.word("x /rev", 6)));
    }

    @Test
    public void echoKeepsAMessageUntilTheRoomHasIt() {
        Echo e = new Echo();
        // The two messages share the trimmed text "hi" and differ in their last argument, 5 and 7.
        e.add("c1", " hi ", "b", 0, 5);
        e.add("c2", "hi", "b", 0, 7);
        assertTrue(e.waiting());
        // an earlier "hi" in the log is an older message, not this one
        assertFalse(e.settle(Collections.singletonList(new Echo.Seen(4, "hi")), 1));
        // A log entry at 6 settles c1, from 5, but not c2, from 7, which stays shown.
        assertTrue(e.settle(Collections.singletonList(new Echo.Seen(6, "hi")), 1));
        assertEquals(1, e.shown().size());
        assertEquals("c2", e.shown().get(0).cid);
        // A sent message stays until SENT_FOR has passed since it was marked, then settling
        // empties the echo.
        assertTrue(e.sent("c2", 100));
        assertFalse(e.settle(new ArrayList<>(), 100 + Echo.SENT_FOR - 1));
        assertTrue(e.settle(new ArrayList<>(), 100 + Echo.SENT_FOR));
        assertTrue(e.isEmpty());

        Echo.Msg old = new Echo.Msg("o", "a", "b", 0, 0, Echo.SENDING);
        Echo.Msg fresh = new Echo.Msg("f", "a", "b", 1, 0, Echo.SENDING);
        Echo.Msg done = new Echo.Msg("d", "a", "b", 0, 0, Echo.SENT);
        // At RESEND_WITHIN, a SENDING message with a fourth argument of 0 turns FAILED, one with 1
        // is handed back to be sent again, and a SENT one is neither.
        List<Echo.Msg> again = e.restore(Arrays.asList(old, fresh, done), Echo.RESEND_WITHIN);
        assertEquals(Collections.singletonList(fresh), again);
        assertEquals(Echo.FAILED, old.state);
        // retry clears the failure, so a second retry finds nothing to do until failed marks it
        // again.
        assertTrue(e.retry("o"));
        assertFalse("only a failed message is retried", e.retry("o"));
        assertTrue(e.failed("o", null));
        assertTrue(e.remove("o"));
        assertFalse(e.remove("nobody"));
    }

    private static SlashList.Entry entry(String name, String source, boolean skill, String description) {
        // Entries get no aliases and empty strings for the fields these rules don't read.
        return new SlashList.Entry(name, new ArrayList<>(), description, "", source, "", skill, null);
    }

    static List<Integer> flat(List<int[]> l) {
        List<Integer> out = new ArrayList<>();
        for (int[] a : l) for (int x : a) out.add(x);
        return out;
    }
}
