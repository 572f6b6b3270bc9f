// Part of the stand-ins (not the app): the release server, GitHub-style. It names the
// latest release through the /releases/latest redirect and serves that release's manifest, phone
// code and apk, each with a minisign signature made with a key of its own, made at start. The app
// keeps its built-in key, so it refuses these releases. The apk is a placeholder zip that is never
// installed. Publishing a release also tells the release news (the account stand-in).
package dev.harbor.stubs;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReleaseServer implements Closeable {
    public final Http http;
    /** What the app asked for, in order: method and path of every request. */
    public final List<String> asked = new CopyOnWriteArrayList<>();

    private final Ed25519PrivateKeyParameters secret;
    private final byte[] keyId = new byte[8];
    private final Consumer<String> news;
    /** Asset bytes by path, "/releases/download/v<x.y.z>/<name>". */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile String latest;

    /** news hears every published version ("x.y.z"). */
    public ReleaseServer(Consumer<String> news) throws IOException {
        this.news = news;
        SecureRandom random = new SecureRandom();
        secret = new Ed25519PrivateKeyParameters(random);
        random.nextBytes(keyId);
        http = new Http(false, 0, r -> {
            asked.add(r.method + " " + r.path);
            if ("HEAD".equals(r.method) && r.path.equals("/releases/latest"))
                return latest == null ? null : new Http.Reply(302).header("Location", url() + "/releases/tag/v" + latest);
            byte[] f = "GET".equals(r.method) ? files.get(r.path) : null;
            return f == null ? null : Http.Reply.bytes(200, "application/octet-stream", f);
        });
    }

    /** The base URL the app's release_repo setting points at. */
    public String url() { return "http://127.0.0.1:" + http.port(); }

    /**
     * Makes release x.y.z the latest: its signed manifest, phone code and apk, all at the code
     * x·1,000,000 + y·1,000 + z, then tells the news.
     */
    public void publish(String version) throws Exception {
        String[] p = version.split("\\.");
        long code = Long.parseLong(p[0]) * 1_000_000 + Long.parseLong(p[1]) * 1_000 + Long.parseLong(p[2]);
        JSONObject manifest = new JSONObject()
                .put("apk", new JSONObject().put("code", code).put("release", version).put("shell", 2))
                .put("phone", new JSONObject().put("code", code).put("release", version).put("minShell", 2));
        put(version, "harbor-app.json", manifest.toString().getBytes(StandardCharsets.UTF_8), false);
        put(version, "harbor-phone-code.zip", zip("bundle.json", new JSONObject().put("code", code)
                .put("name", version).put("minShell", 2).toString()), false);
        put(version, "harbor-android.apk", zip("release.txt", "Harbor " + version), true);
        latest = version;
        news.accept(version);
    }

    /** Stores an asset and its .minisig; prehash signs its BLAKE2b-512 ("ED") instead of the bytes ("Ed"). */
    private void put(String version, String name, byte[] data, boolean prehash) {
        String base = "/releases/download/v" + version + "/";
        files.put(base + name, data);
        if (prehash) {
            Blake2bDigest d = new Blake2bDigest(512);
            d.update(data, 0, data.length);
            data = new byte[64];
            d.doFinal(data, 0);
        }
        byte[] sig = sign(data);
        String trusted = "timestamp:" + System.currentTimeMillis() / 1000 + "\tfile:" + name + "\trelease:" + version;
        Base64.Encoder b64 = Base64.getEncoder();
        String text = "untrusted comment: signature from the stand-in release key\n"
                + b64.encodeToString(concat((prehash ? "ED" : "Ed").getBytes(StandardCharsets.US_ASCII), keyId, sig)) + "\n"
                + "trusted comment: " + trusted + "\n"
                + b64.encodeToString(sign(concat(sig, trusted.getBytes(StandardCharsets.UTF_8)))) + "\n";
        files.put(base + name + ".minisig", text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] sign(byte[] data) {
        Ed25519Signer s = new Ed25519Signer();
        s.init(true, secret);
        s.update(data, 0, data.length);
        return s.generateSignature();
    }

    private static byte[] zip(String entry, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts) out.write(b, 0, b.length);
        return out.toByteArray();
    }

    @Override
    public void close() { http.close(); }
}
