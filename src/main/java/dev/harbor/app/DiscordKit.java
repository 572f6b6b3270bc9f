package dev.harbor.app;

import java.util.Arrays;

/**
 * Pure logic for Harbor's Discord join screen: drawing the code, mapping
 * taps between the view and the page, pacing calls and the words shown.
 */
final class DiscordKit
{
    static final int WAIT = 2000;
    static final int BACKOFF = 2000;
    static final int QUIET = 4;

    /** Shortest gap between calls when they may come quickly. */
    static final int MIN_GAP = 66;
    /** Gap between calls otherwise. */
    static final int OLD_GAP = 500;

    private DiscordKit() {}

    /**
     * Side length in modules, including a quiet zone of four modules on
     * each side.
     */
    static int modules(String[] rows)
    {
        // Sides are the longest row or the row count, whichever is larger, so ragged rows still
        // give a square; a null row counts as zero long.
        int size = rows.length;
        for (String row : rows) {
            size = Math.max(size, row == null ? 0 : row.length());
        }
        // Four quiet modules on each side; 21 rows of 21 give 29.
        size += 2 * QUIET;
        return size;
    }

    /**
     * Renders rows of '1' (dark) and other characters (light) into square
     * ARGB pixels, each module {@code scale} pixels wide.
     */
    static int[] pixels(String[] rows, int scale)
    {
        int side = modules(rows) * scale;
        int[] out = new int[side * side];
        // Everything starts white, so the quiet zone, light modules and the right end of short
        // rows need no writes.
        Arrays.fill(out, 0xFFFFFFFF);
        for (int y = 0; y < rows.length; y++) {
            String row = rows[y];
            if (row != null) {
                for (int x = 0; x < row.length(); x++) {
                    if (row.charAt(x) == '1') {
                        // The four-module offset must match the eight added in modules.
                        int left = (x + QUIET) * scale;
                        int top = (y + QUIET) * scale;
                        for (int dy = 0; dy < scale; dy++) {
                            // Row-major index. At scale 3, module (0,0) starts at pixel (12,12).
                            int start = (top + dy) * side + left;
                            Arrays.fill(out, start, start + scale, 0xFF000000);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Pixels per module so the code fits into {@code width}, at least one. */
    static int scale(String[] rows, int width)
    {
        // Integer division rounds down, so the code never exceeds the width: 300 wide at 29
        // modules gives 10, or 290 pixels. The floor of one lets a too narrow width overflow.
        return Math.max(1, width / modules(rows));
    }

    /** Maps a point in the view onto the page. */
    static int[] toPage(float x, float y, int viewW, int viewH, int pageW, int pageH)
    {
        if (viewW > 0 && viewH > 0) {
            return new int[]{Math.round(x * pageW / viewW), Math.round(y * pageH / viewH)};
        }
        // A zero-sized view maps to the origin rather than dividing by zero.
        return new int[]{0, 0};
    }

    /** Whether a point lies in a rectangle given as x, y, width, height. */
    static boolean inside(int x, int y, int[] rect)
    {
        boolean in = false;
        if (rect != null) {
            int left = rect[0];
            if (x >= left) {
                int top = rect[1];
                // Left and top edges are inside, right and bottom are not, so a zero width or
                // height contains nothing.
                if (y >= top && x < left + rect[2] && y < top + rect[3]) {
                    in = true;
                }
            }
        }
        return in;
    }

    /**
     * Width and height keeping the source's aspect ratio: the full width,
     * unless the height would exceed {@code maxH} (when positive).
     */
    static int[] fit(int width, int maxH, int srcW, int srcH)
    {
        if (srcW > 0 && srcH > 0) {
            float h = srcH;
            float w = srcW;
            // Width 1000 from 1600×900 gives round(562.5) = 563. With maxH 400 the width becomes
            // round(711.1) = 711 instead.
            int height = Math.round(width * h / w);
            if (maxH > 0 && height > maxH) {
                width = Math.round(maxH * w / h);
            } else {
                maxH = height;
            }
            return new int[]{width, maxH};
        }
        // An unusable source keeps the width and reports height zero.
        return new int[]{width, 0};
    }

    /** Maps a point in the view onto the page through a crop rectangle. */
    static int[] cropToPage(float x, float y, int viewW, int viewH, int[] crop)
    {
        if (viewW > 0 && viewH > 0 && crop != null) {
            return new int[]{Math.round(crop[0] + x * crop[2] / viewW), Math.round(crop[1] + y * crop[3] / viewH)};
        }
        return new int[]{0, 0};
    }

    /**
     * Maps a page rectangle into view coordinates as left, top, right,
     * bottom, or {@code null} without a usable crop.
     */
    static float[] pageToView(int[] rect, int[] crop, int viewW, int viewH)
    {
        if (rect != null && crop != null) {
            int cropW = crop[2];
            if (cropW > 0) {
                int cropH = crop[3];
                if (cropH > 0) {
                    // The crop is x, y, width, height in page units, while the result is edges,
                    // not a size.
                    float sx = (float) viewW / cropW;
                    float sy = (float) viewH / cropH;
                    float[] out = new float[4];
                    int left = rect[0];
                    int cropLeft = crop[0];
                    out[0] = (left - cropLeft) * sx;
                    int top = rect[1];
                    int cropTop = crop[1];
                    out[1] = (top - cropTop) * sy;
                    out[2] = (left + rect[2] - cropLeft) * sx;
                    out[3] = (top + rect[3] - cropTop) * sy;
                    return out;
                }
            }
        }
        return null;
    }

    /** Milliseconds to wait before the next call, never negative. */
    static long nextCall(boolean fast, long last, long now)
    {
        // Fast, last 1000, now 1030 gives 36 ms. A clock behind last gives more than the full gap.
        return Math.max(0L, (fast ? MIN_GAP : OLD_GAP) - (now - last));
    }

    /**
     * Whether a new size changes the aspect ratio by more than about one
     * percent.  Any usable size replaces an unusable old one.
     */
    static boolean reshapes(int oldW, int oldH, int newW, int newH)
    {
        if (newW > 0 && newH > 0) {
            if (oldW > 0 && oldH > 0) {
                long h = oldH;
                long w = oldW;
                // Cross-multiplied in long, so nothing overflows or divides. Divided through, this
                // is |newW/oldW − newH/oldH| > 0.01: 1000×500 to 1000×505 is exactly one percent
                // and not a change, 1000×506 is.
                return Math.abs(newW * h - newH * w) * 100L > w * h;
            }
            return true;
        }
        return false;
    }

    /** The centred rectangle the source fills inside a box. */
    static int[] inset(int boxW, int boxH, int srcW, int srcH)
    {
        if (boxW > 0 && boxH > 0 && srcW > 0 && srcH > 0) {
            int[] out = new int[4];
            int[] size = fit(boxW, boxH, srcW, srcH);
            int w = size[0];
            // Halving rounds down, so an odd leftover goes to the right or bottom. A 1080×1920 box
            // with 16:9 gives a height of 608 at top 656.
            out[0] = (boxW - w) / 2;
            int h = size[1];
            out[1] = (boxH - h) / 2;
            out[2] = w;
            out[3] = h;
            return out;
        }
        // Without usable sizes the whole box is used, negative sides clamped to zero.
        return new int[]{0, 0, Math.max(0, boxW), Math.max(0, boxH)};
    }

    /** Sixty percent of the height, at least one. */
    static int capHeight(int height)
    {
        // Integer arithmetic; heights below 2 give the floor of one.
        return Math.max(1, height * 60 / 100);
    }

    /**
     * The capped height, limited to the space left when a limit is known,
     * but never below {@code min}.
     */
    static int capHeight(int height, int limit, int used, int min)
    {
        int cap = capHeight(height);
        // The minimum wins over the space left, so the result can exceed limit − used. A limit of
        // zero or less means no limit.
        return limit > 0 ? Math.max(min, Math.min(cap, limit - used)) : cap;
    }

    static String cardIntro(String server)
    {
        return "To join " + (server == null || server.isEmpty() ? "a server" : server)
                + ". Only the captcha takes your taps; Harbor never answers it for you.";
    }

    static String intro(String server)
    {
        return "To join " + (server == null || server.isEmpty() ? "a server" : server)
                + ", Discord wants a person to solve this. Only the captcha takes your taps; Harbor never answers it for you.";
    }

    /** The line for how a join ended, or {@code null} for an unknown result. */
    static String outcome(String result, String server)
    {
        // Switching on a null string would throw, hence the early return.
        if (result == null) {
            return null;
        }
        switch (result) {
            case "stopped":
                return "Not joined: Discord stopped";
            case "closed":
                return "Not joined: the captcha was closed";
            case "timeout":
                return "Not joined: nobody solved the captcha in time";
            case "joined":
                return "Discord joined " + (server == null || server.isEmpty() ? "the server" : server);
            default:
                return null;
        }
    }
}
