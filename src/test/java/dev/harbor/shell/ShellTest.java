/*
 * Tests minisign signature checking and the staging of phone-code bundles. The nested Key makes a
 * fresh Ed25519 key with a random 8-byte key id. It builds public-key text and .minisig text in
 * minisign's layout: a signature line, a trusted comment, and a global signature over the
 * signature plus that comment. The first tests feed these to Minisign.check, parse, signedFor and
 * verify, and alter the data, release, file name, key, key id or trusted comment, expecting a
 * GeneralSecurityException for each. Others build a one-entry zip for Shell.stage and Boot.code,
 * and start Restart to see it kill processes and reopen the first screen.
 */
package dev.harbor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** minisign signatures made here with a fresh key, and staging a bundle of phone code. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** A minisign key: its public key text, and signing in minisign's format. */
    static final class Key {
        /**
         * A new private key from SecureRandom for every Key, so no two tests share one.
         */
        final Ed25519PrivateKeyParameters sk = new Ed25519PrivateKeyParameters(new SecureRandom());
        /**
         * The array is final but its contents are not, so the twin test can copy another key's id
         * in after construction. pub keeps the id it was built with, while sign reads id each time
         * it is called.
         */
        final byte[] id = new byte[8];
        final String pub;

        Key() {
            new SecureRandom().nextBytes(id);
            // Public key text is base64 of "Ed", the 8-byte id and the 32-byte Ed25519 public key,
            // 42 bytes in all.
            pub = b64(cat("Ed".getBytes(StandardCharsets.US_ASCII), id, sk.generatePublicKey().getEncoded()));
        }

        /**
         * Plain Ed25519 over the whole message; passing true to init selects signing.
         */
        byte[] ed(byte[] m) {
            Ed25519Signer s = new Ed25519Signer();
            s.init(true, sk);
            s.update(m, 0, m.length);
            return s.generateSignature();
        }

        /** A .minisig: alg "ED" signs BLAKE2b-512 of the data, "Ed" the data itself. */
        String sign(byte[] data, String alg, String comment) {
            byte[] m = data;
            // Only "ED" signs the 64-byte BLAKE2b-512 digest; any other alg string signs the raw
            // data.
            if (alg.equals("ED")) {
                Minisign.Blake2b b = new Minisign.Blake2b();
                b.update(data, 0, data.length);
                m = b.digest();
            }
            byte[] sig = ed(m);
            // Four lines. The second is base64 of alg, id and the 64-byte signature (2 + 8 + 64 =
            // 74 bytes). The last is a signature over that signature followed by the UTF-8
            // comment, which ties the trusted comment to it.
            return "untrusted comment: signature from a test key\n"
                + b64(cat(alg.getBytes(StandardCharsets.US_ASCII), id, sig)) + "\n"
                + "trusted comment: " + comment + "\n"
                + b64(ed(cat(sig, comment.getBytes(StandardCharsets.UTF_8)))) + "\n";
        }
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    /**
     * Joins the parts in argument order; with no parts it gives an empty array.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /**
     * Tab-separated key:value fields; the checks below expect release and file to be matched
     * against this text.
     */
    static final String FOR = "timestamp:1700000000\tfile:harbor-app.json\trelease:0.110.0";

    @Test
    public void checkAcceptsTheSignedFileOnlyForItsReleaseNameAndKey() throws Exception {
        Key k = new Key();
        byte[] data = "{\"apk\":{}}".getBytes(StandardCharsets.UTF_8);
        String sig = k.sign(data, "ED", FOR);
        // The expected release passes both with a leading v here and without one on the next line,
        // against release:0.110.0.
        Minisign.check(k.pub, data, sig, "v0.110.0", "harbor-app.json");
        // Plain "Ed" signatures over the raw data are accepted too.
        Minisign.check(k.pub, data, k.sign(data, "Ed", FOR), "0.110.0", "harbor-app.json");

        byte[] changed = data.clone();
        // XOR with 1 flips the lowest bit of byte 2, turning the a of apk (0x61) into a backtick
        // (0x60).
        changed[2] ^= 1;
        assertThrows(GeneralSecurityException.class,
            () -> Minisign.check(k.pub, changed, sig, "0.110.0", "harbor-app.json"));
        assertThrows(GeneralSecurityException.class,
            () -> Minisign.check(k.pub, data, sig, "0.111.0", "harbor-app.json"));
        assertThrows(GeneralSecurityException.class,
            () -> Minisign.check(k.pub, data, sig, "0.110.0", "harbor-android.apk"));
        assertThrows(GeneralSecurityException.class,
            () -> Minisign.check(new Key().pub, data, sig, "0.110.0", "harbor-app.json"));
        // Another key under the same key id.
        Key twin = new Key();
        // Same 8-byte id but a different secret key: the signature names k's id yet verifies only
        // under twin's key, so a matching id alone must not pass.
        System.arraycopy(k.id, 0, twin.id, 0, 8);
        assertThrows(GeneralSecurityException.class,
            () -> Minisign.check(k.pub, data, twin.sign(data, "ED", FOR), "0.110.0", "harbor-app.json"));
        // A trusted comment changed after signing fails the global signature.
        assertThrows(GeneralSecurityException.class, () -> Minisign.check(k.pub, data,
            sig.replace("timestamp:1700000000", "timestamp:1700000001"), "0.110.0", "harbor-app.json"));
    }

    @Test
    public void verifyTakesAPrehashedSignatureOverTheDigest() throws Exception {
        Key k = new Key();
        // 100000 bytes is more than one 65536-byte chunk. The digest below is fed in two updates
        // of 65536 and 34464 bytes and must equal the one sign computed in a single update.
        byte[] apk = new byte[100000];
        new SecureRandom().nextBytes(apk);
        String comment = "file:harbor-android.apk\trelease:0.110.0";
        Minisign.Sig s = Minisign.parse(k.sign(apk, "ED", comment));
        // signedFor checks release and file against the trusted comment only. verify is then given
        // the digest, not the data.
        Minisign.signedFor(s, "0.110.0", "harbor-android.apk");
        Minisign.Blake2b d = new Minisign.Blake2b();
        d.update(apk, 0, 65536);
        d.update(apk, 65536, apk.length - 65536);
        Minisign.verify(k.pub, d.digest(), s);

        // A digest that is not the data's must be refused.
        assertThrows(GeneralSecurityException.class, () -> Minisign.verify(k.pub, new byte[64], s));
        // A plain "Ed" signature covers the raw data, so handing its digest to verify is expected
        // to fail.
        Minisign.Sig plain = Minisign.parse(k.sign(apk, "Ed", comment));
        assertThrows(GeneralSecurityException.class, () -> {
            Minisign.Blake2b b = new Minisign.Blake2b();
            b.update(apk, 0, apk.length);
            Minisign.verify(k.pub, b.digest(), plain);
        });
    }

    /**
     * Closing the ZipOutputStream in try-with-resources writes the central directory before the
     * bytes are taken.
     */
    static byte[] zip(String manifest) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) {
            z.putNextEntry(new ZipEntry("bundle.json"));
            z.write(manifest.getBytes(StandardCharsets.UTF_8));
        }
        return o.toByteArray();
    }

    @Test
    public void stageKeepsNothingThatIsNotHarborsOrThatThisShellCantRun() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Manifest with code 110000, name 0.110.0 and minShell 2.
        byte[] bundle = zip("{\"code\":110000,\"name\":\"0.110.0\",\"minShell\":2}");
        File f = new File(c.getCacheDir(), "code.part");
        Files.write(f.toPath(), bundle);
        // The signature comes from a fresh key, not one the app holds, so stage must throw. staged
        // and stagedAt must both still be 0 afterwards.
        String sig = new Key().sign(bundle, "ED", "file:harbor-phone-code.zip\trelease:0.110.0");
        assertThrows(GeneralSecurityException.class, () -> Shell.stage(c, f, sig, "0.110.0"));
        assertEquals(0, Shell.staged(c));
        assertEquals(0, Shell.stagedAt(c));

        assertEquals(110000, Boot.code(bundle));
        // A manifest with minShell 3 (and no name) is unusable, as are bytes that are not a zip.
        assertThrows(Boot.Unusable.class, () -> Boot.code(zip("{\"code\":110000,\"minShell\":3}")));
        assertThrows(Boot.Unusable.class, () -> Boot.code("not a zip".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void restartEndsTheOldProcessAndOpensTheFirstScreenFresh() {
        Context c = RuntimeEnvironment.getApplication();
        // Restart gets the pid to end from its "pid" extra; 4242 only has to differ from the test
        // process's own pid.
        Restart r = Robolectric.buildActivity(Restart.class,
            new Intent(c, Restart.class).putExtra("pid", 4242)).setup().get();
        assertTrue(ShadowProcess.wasKilled(4242));
        Intent next = shadowOf(r).getNextStartedActivity();
        // The first screen is checked by class name as a string and must be started with
        // FLAG_ACTIVITY_CLEAR_TASK.
        assertEquals("dev.harbor.app.Hubs", next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(r.isFinishing());
        // Restart also ends its own process. Robolectric's ShadowProcess records the kill instead
        // of carrying it out, so the test keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
