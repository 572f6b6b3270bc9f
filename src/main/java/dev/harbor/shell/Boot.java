package dev.harbor.shell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Whether a bundle of phone code can run on this shell. */
public final class Boot {
    private Boot() {}

    /** The shell level of this apk: bundles asking for more can't run on it. */
    public static final int LEVEL = 2;

    /** A bundle this shell can't use; the message is for the user. */
    public static final class Unusable extends Exception {
        public Unusable(String m) { super(m); }
    }

    /**
     * The code of a bundle, read from its own bundle.json ({code, name, minShell}); throws when
     * there is none, or the bundle needs a newer shell.
     */
    public static long code(byte[] zip) throws Unusable {
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (!"bundle.json".equals(e.getName())) continue;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = z.read(buf)) > 0; ) b.write(buf, 0, n);
                JSONObject m = new JSONObject(b.toString(StandardCharsets.UTF_8.name()));
                long code = m.getLong("code");
                if (code <= 0) throw new Unusable("The app code names no version.");
                if (m.getInt("minShell") > LEVEL)
                    throw new Unusable("This app code needs a newer Harbor app. Install the app update instead.");
                return code;
            }
        } catch (IOException | JSONException e) {
            throw new Unusable("The app code can't be read (" + e.getMessage() + ").");
        }
        throw new Unusable("The app code has no bundle.json.");
    }
}
