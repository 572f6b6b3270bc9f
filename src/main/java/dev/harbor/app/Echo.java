package dev.harbor.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The bookkeeping that keeps an unanswered message on screen until the
 * room plainly has it, and lets a failed one be taken back.
 * Kept apart from the window so the state machine can be exercised off
 * the main thread.
 */
final class Echo
{
    /** Still being sent. */
    static final int SENDING = 0;
    /** Confirmed as sent. */
    static final int SENT = 1;
    /** Not sent; visible and able to be retried or taken back. */
    static final int FAILED = 2;

    /**
     * How long a confirmed message is held without the room showing it
     * before it is dropped.
     */
    static final long SENT_FOR = 10000;

    /**
     * How long a restored message still being sent is resent.  Past this
     * it is marked as failed instead.
     */
    static final long RESEND_WITHIN = 5 * 60 * 1000;

    static final class Msg
    {
        final String cid;
        final String text;
        final String body;
        final long at;
        /**
         * Log position when the send began.  A recorded message before it
         * cannot be this one.
         */
        final int seq;
        int state;
        /** When it was confirmed, for {@link #SENT_FOR} to count from. */
        long ackAt;
        /** Why it failed, or empty. */
        String why = "";

        Msg(String cid, String text, String body, long at, int seq, int state)
        {
            this.cid = cid;
            this.text = text;
            this.body = body;
            this.at = at;
            this.seq = seq;
            this.state = state;
        }
    }

    /** What the room has recorded. */
    static final class Seen
    {
        final int seq;
        final String text;

        Seen(int seq, String text)
        {
            this.seq = seq;
            this.text = text;
        }
    }

    private final List<Msg> list = new ArrayList<>();

    /** Adds a message being sent. */
    Msg add(String cid, String text, String body, long at, int seq)
    {
        // Stored trimmed so settle compares trimmed text on both sides.
        var msg = new Msg(cid, norm(text), body, at, seq, SENDING);
        list.add(msg);
        return msg;
    }

    /**
     * Rebuilds bookkeeping from persisted records.
     *
     * <p>Confirmed records are skipped.  One still being sent for
     * {@link #RESEND_WITHIN} or longer is marked as failed.
     *
     * @param records persisted bookkeeping
     * @param now     current time, to tell a stale "sending" from a fresh one
     * @return the records still being sent, to submit again
     */
    List<Msg> restore(List<Msg> records, long now)
    {
        var resend = new ArrayList<Msg>();
        for (var b : records) {
            // Confirmed records are not shown again after a restore.
            if (b.state == SENT) continue;
            // Age is checked before queueing, so a stale record is shown as failed and not resent.
            // Exactly RESEND_WITHIN counts as stale.
            if (b.state == SENDING && now - b.at >= RESEND_WITHIN) {
                b.state = FAILED;
                b.why = "It may not have been sent.";
            }
            // Failed records are kept too, to be retried or taken back.
            list.add(b);
            if (b.state == SENDING) resend.add(b);
        }
        return resend;
    }

    Msg get(String cid)
    {
        for (var b : list) if (b.cid.equals(cid)) return b;
        return null;
    }

    /**
     * Marks as sent.  It stays shown until {@link #settle} finds it in the
     * room or {@link #SENT_FOR} has passed.
     */
    boolean sent(String cid, long at)
    {
        var b = get(cid);
        if (b == null) return false;
        b.state = SENT;
        b.ackAt = at;
        return true;
    }

    /** Marks as failed, keeping it visible to be retried from. */
    boolean failed(String cid, String why)
    {
        var b = get(cid);
        if (b == null) return false;
        b.state = FAILED;
        b.why = why == null ? "" : why;
        return true;
    }

    /** Back to being sent, for the same text as it was. */
    boolean retry(String cid)
    {
        var b = get(cid);
        // Only a failed message can be retried; sending or sent ones report false.
        if (b == null || b.state != FAILED) return false;
        b.state = SENDING;
        b.why = "";
        return true;
    }

    /** Dismisses the message without resending. */
    boolean remove(String cid)
    {
        // For an unknown cid get gives null; the list never holds null, so nothing is removed and
        // false returned.
        return list.remove(get(cid));
    }

    /**
     * Drops the copies the room has now recorded.
     *
     * <p>A recorded message matches by text, unless its log position is
     * known and lies before the copy's own.  Each recorded message
     * matches at most one copy.  A confirmed copy without a match is
     * dropped once {@link #SENT_FOR} has passed since confirmation.
     *
     * @param turns recorded messages with their log position, in recorded order
     * @param now   current time
     * @return whether anything was dropped, so the window should refresh
     */
    boolean settle(Collection<Seen> turns, long now)
    {
        // A copy, so each recorded message is used up once matched without touching the caller's
        // collection. Two copies with the same text need two recorded messages.
        var left = new ArrayList<>(turns);
        var changed = false;
        for (var it = list.iterator(); it.hasNext(); ) {
            var b = it.next();
            Seen match = null;
            for (var t : left) {
                // A negative position means unknown, and text alone decides. A known earlier
                // position is an older message with the same text.
                var older = t.seq >= 0 && t.seq < b.seq;
                if (!older && norm(t.text).equals(b.text)) {
                    match = t;
                    break;
                }
            }
            if (match != null) {
                left.remove(match);
                it.remove();
            }
            else if (b.state != SENT || now - b.ackAt < SENT_FOR) continue;
            else it.remove();
            changed = true;
        }
        return changed;
    }

    /** Everything being shown, in order. */
    List<Msg> shown()
    {
        return new ArrayList<>(list);
    }

    boolean isEmpty()
    {
        return list.isEmpty();
    }

    /** Whether any message is being sent or held as sent. */
    boolean waiting()
    {
        // Failed messages do not count as waiting.
        for (var b : list) if (b.state != FAILED) return true;
        return false;
    }

    static String norm(String s)
    {
        return s == null ? "" : s.trim();
    }
}
