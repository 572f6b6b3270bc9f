package dev.harbor.app;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A link to a chat: harbor://chat/<gid>, with the optional query keys
 * approve (a local API pairing), pc (which PC to ask first), context and
 * from (text handed to the chat).
 */
final class ChatLink {
    private static final String START = "harbor://chat/";
    /** Largest context a link may carry, in UTF-8 bytes. */
    private static final int MAX_CONTEXT = 4096;

    String gid, approve, pc, context, contextError, from;
    /** The app the link came from; Hubs fills these in. */
    String appLabel = "", appPkg = "";

    /** The link, or null when it isn't harbor://chat/<gid> with a well-formed gid. */
    static ChatLink parse(String url) {
        if (url == null || !url.toLowerCase(Locale.ROOT).startsWith(START)) return null;
        String rest = url.substring(START.length());
        int hash = rest.indexOf('#');
        if (hash >= 0) rest = rest.substring(0, hash);
        int q = rest.indexOf('?');
        ChatLink l = new ChatLink();
        l.gid = q < 0 ? rest : rest.substring(0, q);
        if (!l.gid.matches("[A-Za-z0-9_-]{1,64}")) return null;
        if (q >= 0) for (String kv : rest.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), raw = eq < 0 ? "" : kv.substring(eq + 1);
            // The first of a repeated key wins.
            if (k.equals("approve") && l.approve == null) l.approve = decode(raw);
            else if (k.equals("pc") && l.pc == null) l.pc = decode(raw);
            else if (k.equals("from") && l.from == null) l.from = decode(raw);
            else if (k.equals("context") && l.context == null && l.contextError == null) {
                String c = decode(raw);
                if (c == null) l.contextError = "unreadable";
                else if (c.getBytes(StandardCharsets.UTF_8).length > MAX_CONTEXT) l.contextError = "too long";
                else l.context = c;
            }
        }
        return l;
    }

    /** The link as PCs look it up: the gid, plus the PC hint when there is one. */
    String url() {
        try {
            return START + gid + (pc == null || pc.isEmpty() ? "" : "?pc=" + URLEncoder.encode(pc, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    /**
     * Indexes of every workspace, best first: those with a PC named pc
     * (ignoring case) ahead of the rest, each group in its given order.
     */
    static List<Integer> order(List<List<String>> pcNames, String pc) {
        List<Integer> first = new ArrayList<>(), rest = new ArrayList<>();
        for (int i = 0; i < pcNames.size(); i++) {
            boolean named = false;
            if (pc != null && !pc.isEmpty())
                for (String n : pcNames.get(i)) if (pc.equalsIgnoreCase(n)) { named = true; break; }
            (named ? first : rest).add(i);
        }
        first.addAll(rest);
        return first;
    }

    /** Percent-decoding as UTF-8 with + as a space; null when malformed. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%') {
                if (i + 2 >= s.length()) return null;
                int hi = Character.digit(s.charAt(i + 1), 16), lo = Character.digit(s.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) return null;
                b.write(hi * 16 + lo);
                i += 2;
            } else if (ch == '+') b.write(' ');
            else {
                byte[] u = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
                // A surrogate pair is taken whole.
                if (Character.isHighSurrogate(ch) && i + 1 < s.length())
                    u = s.substring(i, ++i + 1).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
