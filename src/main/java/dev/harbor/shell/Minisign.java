package dev.harbor.shell;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * minisign signatures: Ed25519 over the file ("Ed") or over its BLAKE2b-512
 * ("ED", prehashed), plus a global signature that covers the trusted comment.
 * The trusted comment names the release and the file it was made for.
 */
public final class Minisign {
    private Minisign() {}

    /** A parsed .minisig. */
    public static final class Sig {
        /** "Ed" or "ED" (prehashed). */
        public final String alg;
        public final byte[] keyId, sig, global;
        /** The text after "trusted comment: ". */
        public final String comment;

        Sig(String alg, byte[] keyId, byte[] sig, String comment, byte[] global) {
            this.alg = alg; this.keyId = keyId; this.sig = sig; this.comment = comment; this.global = global;
        }
    }

    /** Unkeyed BLAKE2b-512, fed in pieces. */
    public static final class Blake2b {
        private final Blake2bDigest d = new Blake2bDigest(512);

        public Blake2b() {}

        public void update(byte[] b, int off, int n) { d.update(b, off, n); }

        public byte[] digest() {
            byte[] out = new byte[64];
            d.doFinal(out, 0);
            return out;
        }
    }

    /** Throws unless data is signed by the key, for this release and file name. */
    public static void check(String pubKeyB64, byte[] data, String minisigText, String release,
                             String fileName) throws GeneralSecurityException {
        Sig s = parse(minisigText);
        signedFor(s, release, fileName);
        byte[] m = data;
        if ("ED".equals(s.alg)) {
            Blake2b b = new Blake2b();
            b.update(data, 0, data.length);
            m = b.digest();
        }
        verified(pubKeyB64, m, s);
    }

    /** The four lines of a .minisig: untrusted comment, signature, trusted comment, global signature. */
    public static Sig parse(String minisigText) throws GeneralSecurityException {
        String[] l = minisigText.replace("\r", "").split("\n");
        String tc = "trusted comment: ";
        if (l.length < 4 || !l[0].startsWith("untrusted comment:") || !l[2].startsWith(tc))
            throw new SignatureException("not a minisign signature");
        byte[] s = b64(l[1]), g = b64(l[3]);
        String alg = new String(s, 0, Math.min(2, s.length), StandardCharsets.ISO_8859_1);
        if (s.length != 74 || g.length != 64 || !("Ed".equals(alg) || "ED".equals(alg)))
            throw new SignatureException("not a minisign signature");
        return new Sig(alg, Arrays.copyOfRange(s, 2, 10), Arrays.copyOfRange(s, 10, 74),
            l[2].substring(tc.length()), g);
    }

    /** Throws unless the trusted comment names this file and release (a leading "v" aside). */
    public static void signedFor(Sig s, String release, String fileName) throws GeneralSecurityException {
        String file = null, rel = null;
        for (String t : s.comment.split("\t")) {
            if (t.startsWith("file:")) file = t.substring(5);
            else if (t.startsWith("release:")) rel = t.substring(8).replaceFirst("^v", "");
        }
        if (!fileName.equals(file)) throw new SignatureException("signed for another file (" + file + ")");
        if (!release.replaceFirst("^v", "").equals(rel))
            throw new SignatureException("signed for release " + rel + ", not " + release);
    }

    /** A prehashed signature over this BLAKE2b-512 digest. */
    public static void verify(String pubKeyB64, byte[] digest, Sig s) throws GeneralSecurityException {
        if (!"ED".equals(s.alg)) throw new SignatureException("the signature isn't prehashed");
        verified(pubKeyB64, digest, s);
    }

    private static void verified(String pubKeyB64, byte[] m, Sig s) throws GeneralSecurityException {
        // A public key: "Ed", its 8-byte id, the 32-byte Ed25519 key.
        byte[] k = b64(pubKeyB64);
        if (k.length != 42 || k[0] != 'E' || k[1] != 'd') throw new SignatureException("not a minisign key");
        if (!Arrays.equals(Arrays.copyOfRange(k, 2, 10), s.keyId))
            throw new SignatureException("signed by another key");
        Ed25519PublicKeyParameters pub = new Ed25519PublicKeyParameters(k, 10);
        if (!ed25519(pub, m, s.sig)) throw new SignatureException("the signature doesn't match");
        // The global signature covers the signature and the trusted comment.
        byte[] c = s.comment.getBytes(StandardCharsets.UTF_8);
        byte[] both = Arrays.copyOf(s.sig, s.sig.length + c.length);
        System.arraycopy(c, 0, both, s.sig.length, c.length);
        if (!ed25519(pub, both, s.global)) throw new SignatureException("the trusted comment doesn't match");
    }

    private static boolean ed25519(Ed25519PublicKeyParameters pub, byte[] m, byte[] sig) {
        Ed25519Signer v = new Ed25519Signer();
        v.init(false, pub);
        v.update(m, 0, m.length);
        return v.verifySignature(sig);
    }

    private static byte[] b64(String s) throws SignatureException {
        try {
            return Base64.getDecoder().decode(s.trim());
        } catch (IllegalArgumentException e) {
            throw new SignatureException("not base64");
        }
    }
}
