package dev.harbor.app;

import java.net.InetAddress;
import java.util.Locale;

/**
 * The address and trust decisions the client makes, kept out of its
 * instance so they can be tested on their own.
 */
final class Addr {

    /** How a connection may proceed. [REFUSE]: don't connect. */
    enum How { TLS_PINNED, TLS_FIRST_USE, PLAIN_LOOPBACK, REFUSE }

    /**
     * @param pinned    a fingerprint is already trusted for this name
     * @param loopback  the target is a loopback address
     * @param firstUse  this connection is allowed to learn the fingerprint
     * @param allowed   the first-use setting is on
     */
    static How how(boolean pinned, boolean loopback,
                   boolean firstUse, boolean allowed) {
        // A pin wins over everything, so a pinned loopback target still uses TLS; loopback goes
        // plain only when nothing is pinned.
        if (pinned) return How.TLS_PINNED;
        if (loopback) return How.PLAIN_LOOPBACK;
        // Learning a fingerprint needs both this connection's permission and the setting; either
        // one alone refuses.
        if (firstUse && allowed) return How.TLS_FIRST_USE;
        return How.REFUSE;
    }

    /** [host, port] from "host", "host:port", "[v6]" or "[v6]:port". */
    static Object[] hostPort(String s, int defPort) {
        if (s.startsWith("[")) {                // v6 literal
            int e = s.indexOf(']');
            if (e > 0) {
                String h = s.substring(1, e);
                int port = defPort;
                // A port is read only when ':' and at least one more character follow ']'. "[v6]:"
                // or an unparsable port keeps defPort.
                if (s.length() > e + 2 && s.charAt(e + 1) == ':')
                    try { port = Integer.parseInt(s.substring(e + 2)); }
                    catch (NumberFormatException ex) { /* no port */ }
                return new Object[] { h, port };
            }
        }
        int colon = s.indexOf(':');
        // Exactly one colon, not at the start, splits host and port. Two or more mean a bare v6
        // literal, kept whole with defPort.
        if (colon > 0 && colon == s.lastIndexOf(':'))   // v6 bare = no port
            try {
                return new Object[] { s.substring(0, colon),
                    Integer.parseInt(s.substring(colon + 1)) };
            } catch (NumberFormatException ex) { /* no port */ }
        return new Object[] { s, defPort };
    }

    /** lowercase hex of a SHA-256 pin, or null if it isn't one. */
    static String fp(String v) {
        if (v == null) return null;
        // Spaces, colons and hyphens are dropped first, so "AB:CD:…" and "ab-cd-…" forms match. 64
        // hex digits are the 32 bytes of a SHA-256.
        String s = v.replaceAll("[\\s:-]", "").toLowerCase(Locale.ROOT);
        return s.matches("[0-9a-f]{64}") ? s : null;
    }

    /** The first address that [tailnet] accepts, else null. */
    static InetAddress pick(InetAddress[] addrs) {
        if (addrs == null) return null;
        for (InetAddress a : addrs)
            if (a != null && tailnet(a)) return a;
        return null;
    }

    /** CGNAT 100.64.0.0/10 or Tailscale IPv6 ULA fd7a:115c:a1e0::/48. */
    static boolean tailnet(InetAddress a) {
        byte[] b = a.getAddress();
        if (b.length == 4)
            return (b[0] & 0xFF) == 100 && (b[1] & 0xC0) == 64;
        if (b.length == 16)
            return (b[0] & 0xFF) == 0xFD && (b[1] & 0xFF) == 0x7A
                && (b[2] & 0xFF) == 0x11 && (b[3] & 0xFF) == 0x5C
                && (b[4] & 0xFF) == 0xA1 && (b[5] & 0xFF) == 0xE0;
        return false;
    }

    /** True when any of the addresses is in the tailnet shape. */
    static boolean up(Iterable<InetAddress> addrs) {
        for (InetAddress a : addrs) if (tailnet(a)) return true;
        return false;
    }

    /** True when [t] is an IP literal, not a hostname needing expansion. */
    static boolean literal(String t) {
        return t.contains(":") || t.matches("[0-9.]+");
    }
}
