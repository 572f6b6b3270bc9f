/*
 * Pins the pure helpers screens draw with: model and effort labels, glyph and tone choices,
 * download progress and size text, quick-seek steps in Jump, the map of downloaded video blocks in
 * Blocks, and QR and captcha geometry in DiscordKit. The assertions sit on the edges where a rule
 * flips, so they show exactly where each boundary lies.
 */
package dev.harbor.app;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** What screens draw: labels, glyphs, sizes, seeking, video blocks and the captcha geometry. */
public class ViewRulesTest {

    @Test
    public void labelsAndGlyphs() {
        // Known ids turn into a family and a dotted version; an id with an unexpected tail comes
        // back unchanged.
        assertEquals("Opus 4.1", Labels.modelName("claude-opus-4-1"));
        assertEquals("Sonnet 4", Labels.modelName("claude-sonnet-4"));
        assertEquals("claude-sonnet-4-5-x", Labels.modelName("claude-sonnet-4-5-x"));
        // An empty effort shows "Effort", a set one its name, and a false second argument hides
        // the badge.
        assertEquals("Effort", Labels.effortBadge("", true));
        assertEquals("High", Labels.effortBadge("high", true));
        assertEquals("", Labels.effortBadge("high", false));
        assertEquals("p-openai.a8", Labels.logo("codex"));
        // rowsOpen needs the last argument true; null counts as closed.
        assertFalse(Labels.rowsOpen(2, true, null));
        assertTrue(Labels.rowsOpen(2, true, true));
        assertTrue(Labels.header(1, true));
        // An unknown notice name draws the same glyph as null.
        assertEquals(Look.noticeGlyph("nope"), Look.noticeGlyph(null));
        assertNotEquals(Look.captchaGlyph("joined"), Look.captchaGlyph("pending"));
        // Only a file: link that isn't done expands.
        assertTrue(Look.expandable("file:1", ""));
        assertFalse(Look.expandable("https://x", null));
        assertFalse(Look.expandable("file:1", "done"));
        assertEquals("1 tool call", Look.runLabel(1));
        assertEquals("0 tool calls", Look.runLabel(0));
        assertEquals("red", Look.toolTone(true, true));
        assertEquals("", Look.toolTone(false, true));
        assertEquals("x", Look.or(null, "x"));
    }

    @Test
    public void fileWords() {
        // The percent is of the total, even past 100; with a total of -1 only the bytes so far are
        // shown.
        assertEquals("Downloading 50% \u00b7 512 B of 1 KB", FileText.progress(512, 1024));
        assertEquals("Downloading 100% \u00b7 2 KB of 1 KB", FileText.progress(2048, 1024));
        assertEquals("Downloading\u2026 10 B", FileText.progress(10, -1));
        // 1 258 291 bytes reads 1.2 MB, 340 MiB shows no decimal, and GB is the largest unit, so 2
        // TiB reads 2048 GB.
        assertEquals("1.2 MB", FileText.size(1258291));
        assertEquals("340 MB", FileText.size(340L * 1024 * 1024));
        assertEquals("2048 GB", FileText.size(2048L * 1024 * 1024 * 1024));
        // The extension is matched whatever its case.
        assertTrue(FileText.isApk("Harbor.APK"));
    }

    @Test
    public void quickSeekSteps() {
        Jump j = new Jump();
        // Arguments are direction, player position, duration and the time of the tap; the first
        // tap moves 5 s from 10 000.
        assertEquals(15000, j.tap(1, 10000, 60000, 0));
        // A tap 500 ms later builds on the earlier target and ignores the player's 0, reaching 20
        // 000, and mark reads +10 s.
        assertEquals(20000, j.tap(1, 0, 60000, 500));
        assertEquals("+10 s", j.mark());
        // A back tap in the same run takes 5 s off, to 15 000.
        assertEquals(15000, j.tap(-1, 0, 60000, 900));
        assertEquals("\u22125 s", j.mark());
        assertEquals("a pause restarts from the player", 35000, j.tap(1, 30000, 60000, 5000));
        // The target is held to the duration: 58 000 plus 5000 stops at 60 000.
        assertEquals(60000, j.tap(1, 58000, 60000, 9000));
        j.reset();
        // After reset the tap starts from the player again, and 2000 minus 5000 stops at 0.
        assertEquals(0, j.tap(-1, 2000, 60000, 9100));
    }

    @Test
    public void videoBlocks() {
        Blocks b = new Blocks(150000);
        assertFalse(b.complete());
        // Before any block is marked, the first missing block starts at 0.
        assertEquals(0, b.missing(0));
        b.mark(Blocks.SIZE);
        b.mark(2L * Blocks.SIZE);
        // From 70 000 the marked blocks reach the end, so the run is the 80 000 bytes left, capped
        // by the second argument.
        assertEquals(150000 - 70000, b.run(70000, 1 << 20));
        assertEquals(10, b.run(70000, 10));
        // The run is 0 inside block 0, which is still missing.
        assertEquals(0, b.run(10, 100));
        // Even asked from inside block 1, missing returns 0 while block 0 is missing.
        assertEquals(0, b.missing(Blocks.SIZE + 1));
        // The last block holds the remaining 18 928 bytes, so SIZE is 65 536 here.
        assertEquals(18928, b.length(2L * Blocks.SIZE));
        b.mark(0);
        assertTrue(b.complete());
        assertEquals(-1, b.missing(0));
        // A position equal to the length is past the end.
        assertFalse(b.has(150000));
        assertTrue(new Blocks(0).complete());
        // The total is read from a Content-Range value; * or null give -1.
        assertEquals(1234, Blocks.total("bytes 0-0/1234"));
        assertEquals(-1, Blocks.total("bytes 0-0/*"));
        assertEquals(-1, Blocks.total(null));
        // 3 725 000 ms is 1:02:05; negative times show 0:00.
        assertEquals("1:02:05", Blocks.clock(3725000));
        assertEquals("0:00", Blocks.clock(-5));
        List<String> doomed = Blocks.over(Arrays.asList(new Blocks.Kept("a", 50, 1),
                new Blocks.Kept("b", 50, 2), new Blocks.Kept("c", 50, 3)), 60, "a");
        // With a limit of 60 and a kept, b and c are removed.
        assertEquals(Arrays.asList("b", "c"), doomed);
    }

    @Test
    public void captchaAndQrGeometry() {
        String[] rows = {"101", "0", null};
        // Three modules in the widest row plus a margin of four on each side give 11 modules; the
        // null row counts as empty.
        assertEquals(11, DiscordKit.modules(rows));
        int[] px = DiscordKit.pixels(rows, 2);
        int side = 22;
        // At scale 2 the margin is 8 px, so pixel (8, 8) is the first 1, (10, 8) the 0 after it,
        // (13, 9) the third module, and (8, 10) the second row's 0.
        assertEquals(0xFF000000, px[8 * side + 8]);
        assertEquals(0xFFFFFFFF, px[8 * side + 10]);
        assertEquals(0xFF000000, px[9 * side + 13]);
        assertEquals(0xFFFFFFFF, px[10 * side + 8]);
        // 21 rows plus the 8 margin modules make 29, and 300 / 29 gives 10.
        assertEquals(10, DiscordKit.scale(new String[21], 300) - 0);
        // Fitting 1600 by 900 to width 1000 gives a height of 562.5, rounded to 563; a height cap
        // of 400 makes it 711 by 400.
        assertArrayEquals(new int[]{1000, 563}, DiscordKit.fit(1000, 0, 1600, 900));
        assertArrayEquals(new int[]{711, 400}, DiscordKit.fit(1000, 400, 1600, 900));
        // The page fills the width of 1080, its height of 607.5 rounds to 608, and it is centred
        // at (1920 - 608) / 2 = 656.
        assertArrayEquals(new int[]{0, 656, 1080, 608}, DiscordKit.inset(1080, 1920, 1600, 900));
        // A view point scales to the page, so halving 200 to 100 maps (100, 50) to (50, 25).
        assertArrayEquals(new int[]{50, 25}, DiscordKit.toPage(100, 50, 200, 200, 100, 100));
        // Inside a crop of 20 at (100, 200) shown in 100 px, (50, 100) maps to 100 + 10 and 200 +
        // 20.
        assertArrayEquals(new int[]{110, 220}, DiscordKit.cropToPage(50, 100, 100, 100, new int[]{100, 200, 20, 20}));
        assertArrayEquals(new float[]{0, 0, 50, 50},
                DiscordKit.pageToView(new int[]{100, 200, 10, 10}, new int[]{100, 200, 20, 20}, 100, 100), 0.001f);
        assertTrue(DiscordKit.inside(0, 0, new int[]{0, 0, 1, 1}));
        // The right edge of the rectangle is outside.
        assertFalse(DiscordKit.inside(1, 0, new int[]{0, 0, 1, 1}));
        assertEquals(36, DiscordKit.nextCall(true, 1000, 1030));
        assertEquals(0, DiscordKit.nextCall(false, 0, 1000));
        // A 5 px change of height doesn't reshape, 6 px does, and so does any change from zero.
        assertFalse(DiscordKit.reshapes(1000, 500, 1000, 505));
        assertTrue(DiscordKit.reshapes(1000, 500, 1000, 506));
        assertTrue(DiscordKit.reshapes(0, 0, 10, 10));
        // The cap is used only when the second argument is not 0.
        assertEquals(300, DiscordKit.capHeight(1000, 1000, 800, 300));
        assertEquals(600, DiscordKit.capHeight(1000, 0, 800, 300));
        assertEquals("Discord joined the server", DiscordKit.outcome("joined", ""));
        // An unknown outcome gives null, whatever the message.
        assertNull(DiscordKit.outcome("weird", "x"));
    }
}
