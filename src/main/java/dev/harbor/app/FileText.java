package dev.harbor.app;

import java.util.Locale;

/**
 * The words shown while opening an attached file.
 *
 * <p>Pure, so it can be tested off the main thread.
 */
final class FileText
{
    private FileText() {}

    /** What is shown while it downloads. */
    static String progress(long got, long size)
    {
        // An unknown size shows bytes only, no percent.
        if (size <= 0) return "Downloading… " + size(got);
        // Capped at 100 when more arrives than announced.
        return "Downloading " + Math.min(100, got * 100 / size) + "% · "
                + size(got) + " of " + size(size);
    }

    private static final String[] STEPS = {"KB", "MB", "GB"};

    static String size(long bytes)
    {
        if (bytes < 1024) return bytes + " B";
        double n = bytes / 1024.0;
        int u = 0;
        // Stops at GB, so larger sizes show as thousands of GB.
        while (n >= 1024 && u < STEPS.length - 1) {
            n /= 1024;
            u++;
        }
        // First decimal below ten, whole above: "1.2 MB" and "340 MB".
        var s = n < 10 ? String.format(Locale.ROOT, "%.1f", n).replaceAll("\\.0$", "") : String.valueOf(Math.round(n));
        return s + ' ' + STEPS[u];
    }

    /** Whether the name is an installable package. */
    static boolean isApk(String name)
    {
        return name.toLowerCase(Locale.ROOT).endsWith(".apk");
    }
}
