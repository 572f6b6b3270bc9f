package dev.harbor.app;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/** Saving the open screens and bringing them back, and deciding when
 *  bringing them back would get in the way. */
final class Live {
    private Live() {}

    /** How long a saved snapshot may still be restored. */
    static final long FRESH_MS = 10L * 60_000;
    static final int MAX_TRIES = 4;
    /** Armed this long, only a much shorter idle still counts as use. */
    static final long CAP_MS = 5L * 60_000;
    static final long CAP_IDLE_MS = 600;
    /** A screen shown for less than this was just navigated to. */
    static final long NAV_MS = 1500;
    /** Idle for less than this counts as in use. */
    static final long IDLE_MS = 2000;
    /** The same, while a message is being written. */
    static final long COMPOSING_IDLE_MS = 12_000;

    /** What keeps a restore from happening at this moment, or null if
     *  nothing does. */
    static String why(Moment m) {
        // Checks run in this order, and the first that applies is the answer.
        if (!m.front) return "not in front";
        if (!m.restorable) return "a screen that can't come back";
        if (!m.focused) return "a sheet or dialog is open";
        if (m.recording) return "recording";
        if (m.playing) return "playing a video";
        if (m.writing) return "sending";
        if (m.outForAnswer) return "waiting for another app's answer";
        if (m.fingerDown) return "touching";
        if (m.typingField) return "typing in a field";
        // Armed 5 minutes or more, only idle under 600 ms still blocks. Example: idle 1 s blocks
        // at 2 minutes armed but not at 6.
        boolean left = m.armedMs >= CAP_MS;
        // While composing, the just-navigated rule is skipped and the idle limit is 12 s instead
        // of 2 s.
        if (m.composing) {
            if (m.idleMs < COMPOSING_IDLE_MS && (!left || m.idleMs < CAP_IDLE_MS)) return "writing a message";
            return null;
        }
        // Shown under 1.5 s counts as a fresh navigation, so a restore may go ahead even while
        // idle is short.
        if (m.shownMs < NAV_MS) return null;
        if (m.idleMs < IDLE_MS) {
            if (!left || m.idleMs < CAP_IDLE_MS) return "in use";
        }
        return null;
    }

    /** The extras each screen may bring back; null for a screen that is
     *  never restored. */
    static String[] keep(String cls) {
        // An empty array means the screen comes back without extras; null means it never does.
        switch (cls) {
        case "Hubs":
            return new String[0];
        case "Chats":
            return new String[]{ "hub" };
        case "Chat":
            return new String[]{ "hub", "chat" };
        case "GhList":
            return new String[]{ "hub", "kind", "project" };
        case "GhItem":
            return new String[]{ "hub", "kind", "row", "projects" };
        case "Settings":
            return new String[]{ "hub", "people" };
        default:
            return null;
        }
    }

    static boolean kept(String cls, String key) {
        String[] k = keep(cls);
        if (k == null) return false;
        for (String s : k) if (s.equals(key)) return true;
        return false;
    }

    /**
     * Only String, Long, Integer or Boolean extras survive encode; other kinds are dropped.
     */
    static final class Screen {
        String cls;                                   // simple name of the activity class
        final Map<String, String> state = new LinkedHashMap<>();
        final Map<String, Object> extras = new LinkedHashMap<>();

        Screen(String cls) { this.cls = cls; }

        String get(String key, String dflt) {
            String v = state.get(key);
            return v == null ? dflt : v;
        }

        int getInt(String key, int dflt) {
            try { return Integer.parseInt(state.get(key)); }
            catch (Exception e) { return dflt; }
        }
    }

    static final class Saved {
        long at;
        long from;
        long to;
        int tries;
        final List<Screen> screens = new ArrayList<>();
    }

    static final class Moment {
        boolean front;
        boolean restorable = true;
        boolean focused = true;
        boolean writing;
        boolean recording;
        boolean playing;
        boolean outForAnswer;
        boolean fingerDown;
        boolean typingField;
        long idleMs;
        long shownMs;
        long armedMs;
        /** A message is being written. */
        boolean composing;
    }

    static String encode(Saved s) {
        Properties p = new Properties();
        p.setProperty("from", Long.toString(s.from));
        p.setProperty("to", Long.toString(s.to));
        p.setProperty("at", Long.toString(s.at));
        p.setProperty("tries", Integer.toString(s.tries));
        p.setProperty("n", Integer.toString(s.screens.size()));
        for (int i = 0; i < s.screens.size(); i++) {
            Screen sc = s.screens.get(i);
            String base = "s" + i + ".";
            p.setProperty(base + "cls", sc.cls);
            for (Map.Entry<String, Object> e : sc.extras.entrySet()) {
                Object v = e.getValue();
                // Each extra is written as a type letter, a colon and the value: Long 42 becomes
                // "l:42".
                String tag = v instanceof String ? "s" : v instanceof Long ? "l"
                        : v instanceof Integer ? "i" : v instanceof Boolean ? "b" : null;
                if (tag == null) continue;
                p.setProperty(base + "e." + e.getKey(), tag + ":" + v);
            }
            for (Map.Entry<String, String> e : sc.state.entrySet()) {
                // Properties can't hold a null value, so such entries are left out.
                if (e.getValue() == null) continue;
                p.setProperty(base + "v." + e.getKey(), e.getValue());
            }
        }
        // Keys in sorted order, so the same snapshot always encodes the same.
        List<String> names = new ArrayList<>(p.stringPropertyNames());
        // stringPropertyNames has no order; this insertion sort fixes one.
        for (int i = 1; i < names.size(); i++) {
            String key = names.get(i);
            int j = i;
            while (j > 0 && names.get(j - 1).compareTo(key) > 0) {
                names.set(j, names.get(j - 1));
                j--;
            }
            names.set(j, key);
        }
        // One key at a time through the properties writer for its escaping,
        // without the comment and date lines it adds.
        StringBuilder sb = new StringBuilder();
        for (String k : names) {
            Properties one = new Properties();
            one.setProperty(k, p.getProperty(k));
            StringWriter w = new StringWriter();
            try { one.store(w, null); } catch (IOException impossible) {}
            // store ends lines with the platform separator and starts with a date comment. Both
            // are dropped, so every line ends in a bare "\n".
            for (String line : w.toString().split("\n")) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                sb.append(line.replace("\r", "")).append('\n');
            }
        }
        return sb.toString();
    }

    static Saved decode(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        Properties p = new Properties();
        try { p.load(new StringReader(raw)); }
        catch (IOException | IllegalArgumentException unreadable) { return null; }
        Saved s = new Saved();
        int n;
        try {
            s.from = Long.parseLong(p.getProperty("from"));
            s.to = Long.parseLong(p.getProperty("to"));
            s.at = Long.parseLong(p.getProperty("at"));
            s.tries = Integer.parseInt(p.getProperty("tries", "0"));
            n = Integer.parseInt(p.getProperty("n"));
            // A negative count or more than 64 screens rejects the whole snapshot. So does a
            // missing or unparsable from, to, at or n; tries defaults to 0.
            if (n < 0 || n > 64) return null;
        } catch (RuntimeException e) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            String base = "s" + i + ".";
            String cls = p.getProperty(base + "cls");
            // Not a screen that may come back: skip it.
            if (cls == null || keep(cls) == null) continue;
            Screen sc = new Screen(cls);
            // Sorted, so extras and state are filled in a fixed order. The prefix ends in a dot,
            // so "s1." never picks up keys of "s10.".
            for (String k : new TreeSet<>(p.stringPropertyNames())) {
                if (k.startsWith(base + "e.")) {
                    String key = k.substring((base + "e.").length());
                    String coded = p.getProperty(k);
                    // Only allowed keys, and only values of the form "t:value".
                    if (!kept(cls, key) || coded.length() < 2 || coded.charAt(1) != ':') continue;
                    String v = coded.substring(2);
                    try {
                        switch (coded.charAt(0)) {
                        case 's': sc.extras.put(key, v); break;
                        case 'l': sc.extras.put(key, Long.parseLong(v)); break;
                        case 'i': sc.extras.put(key, Integer.parseInt(v)); break;
                        // Any text other than "true", in any case, reads as false.
                        case 'b': sc.extras.put(key, Boolean.parseBoolean(v)); break;
                        default: break;     // a kind we don't know, don't apply it
                        }
                    } catch (NumberFormatException e) {
                        // A bad number drops only this extra.
                    }
                } else if (k.startsWith(base + "v.")) {
                    sc.state.put(k.substring((base + "v.").length()), p.getProperty(k));
                }
            }
            s.screens.add(sc);
        }
        return s;
    }

    /** Whether the snapshot is recent enough, and not yet tried too often,
     *  to bring back. */
    static boolean fresh(Saved s, long now) {
        // A time before at, as after the clock moved back, counts as stale. Tries 0 to 3 may
        // restore, and the 10-minute window excludes its end.
        return s != null && now >= s.at && now - s.at < FRESH_MS
                && s.tries < MAX_TRIES;
    }
}
