package dev.harbor.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Offering another workspace's PC while the one you work with is off.
 */
final class Fallback
{
    /** A PC of one of your workspaces. */
    static final class Pc
    {
        final String hub, ws, pid, name;
        final int order;
        boolean answered, start = true;
        String why = "", level = "";

        Pc(String hub, String ws, String pid, String name, int order)
        {
            this.hub = hub;
            this.ws = ws;
            this.pid = pid;
            this.name = name;
            this.order = order;
        }

        String key()
        {
            // The preferred argument must use this hub/pid form to match.
            return hub + "/" + pid;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /** Quiet this long before the offering may move by itself again. */
    static final long STAY_MS = 30 * 60_000;

    private Fallback() {}

    /** Whether starting chats is allowed; no answer counts as yes. */
    static boolean mayStart(Boolean asked)
    {
        // Unboxed only when not null.
        return asked == null || asked;
    }

    /**
     * The PCs to offer: those that answered and allow starting, the
     * preferred one first, then by order, one per name.
     */
    static List<Pc> offered(List<Pc> all, String preferred)
    {
        var live = new ArrayList<Pc>();
        for (var w : all) if (w.answered && w.start) live.add(w);
        // Preferred first, then ascending order. List.sort is stable, so equal orders keep their
        // given order.
        live.sort((a, b) -> {
            var own = a.key().equals(preferred);
            if (own != b.key().equals(preferred)) return own ? -1 : 1;
            return Integer.compare(a.order, b.order);
        });
        // One entry per PC name.
        var seen = new ArrayList<String>();
        var out = new ArrayList<Pc>();
        // Names are deduplicated after sorting, so the preferred or lowest-order PC keeps the
        // name.
        for (var w : live) if (!seen.contains(w.name)) {
            seen.add(w.name);
            out.add(w);
        }
        return out;
    }

    /** The line above the offered PCs. */
    static String pickLine(List<Pc> live, boolean searching)
    {
        if (live.isEmpty())
            return searching ? "Looking for another PC you can use\u2026" : "No other PC of your workspaces is on and lets you start chats.";
        return live.size() == 1 ? "Use this PC of another workspace meanwhile:" : "Use one of these PCs of your other workspaces meanwhile:";
    }

    /** A button: name, and workspace when there is one. */
    static String button(Pc w)
    {
        // ws must not be null; empty shows the name alone.
        return w.ws.isEmpty() ? w.name : w.name + " \u00b7 " + w.ws;
    }

    /** The note when the chat moves to another PC. */
    static String moved(String cur, Pc sub)
    {
        return cur + " is off: using " + sub.name + '.';
    }

    /** The title while the fallback is in use. */
    static String usingTitle(String sub, String off, boolean back)
    {
        return back ? off + " is back" : "Using " + sub + " while " + off + " is off";
    }

    /** The line while the fallback is in use, noting any access limit. */
    static String usingLine(String sub, String off, String how, boolean back)
    {
        // Any value besides "read" and "edit" adds no note.
        var read = "read".equals(how) ? " Its owner lets your chats only read there." : "edit".equals(how) ? " Its owner lets your chats only edit files there." : "";
        return back ? "Switch back to " + off + " when you like." : "Chats you start now run on " + sub + '.' + read;
    }

    /**
     * Whether the offering may move by itself: when something is offered
     * and it never moved before, or after {@link #STAY_MS} since it did.
     */
    static boolean auto(int offered, long since, long now)
    {
        // A time of zero or less means it never moved. The gap must be strictly longer than
        // STAY_MS.
        return offered > 0 && (since <= 0 || now - since > STAY_MS);
    }
}
