/*
 * Checks the game's Font class through GameHost reflection. It covers how the shared text font
 * wraps, lays out and colours text, how small sprites built byte by byte draw frame boxes and
 * palettes, and how the no-blood patch swaps frame modules. Each check draws onto a fresh 220x176
 * grey image, then measures the result: bounds gives the inked rectangle and any finds a colour
 * within a column range. The game is started once, run to screen 2 so its fonts are loaded, then
 * stopped. Its statics stay set, so later direct calls have no frame racing them, and tests undo
 * the shared statics they change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Font's rules: text wrapping and layout, frame drawing, palettes and the BLOOD patch. */
public class FontRulesTest {
    /**
     * Background of every test image; bounds counts any pixel of another colour as ink.
     */
    private static final int GREY = 0x808080;
    /**
     * One game for the whole class, started in load and already stopped when the tests run.
     */
    private static GameHost game;
    /**
     * The game's shared text font (GameCanvas.textFont); wrapLines, drawString and the Font.*
     * statics the tests read all go through it.
     */
    private static Object text;
    /**
     * MIDP system face, plain style, small size; its widths and height are the measures the
     * expected layouts are built from.
     */
    private static javax.microedition.lcdui.Font device;

    @BeforeClass
    public static void load() {
        // Running to screen 2 loads the texts and fonts; stopping the loop afterwards keeps those
        // statics while nothing else draws or changes them.
        game = GameHost.start();
        game.skipTo("currentScreen", 2);
        game.stop();
        text = game.get("textFont");
        device = javax.microedition.lcdui.Font.getFont(0, 0, 8);
    }

    @Test
    public void wrapBreaksAtTheLastSeparatorThatFits() {
        // The break falls at the last space that keeps the line within the width; a width exactly
        // that of "aaa bbb" still fits it.
        assertEquals(Arrays.asList("aaa bbb", "ccc"), wrap("aaa bbb ccc", device.stringWidth("aaa bbb")));
        // A '-' is a break point too and stays at the end of the line it closes.
        assertEquals(Arrays.asList("aaa-", "bbb"), wrap("aaa-bbb", device.stringWidth("aaa-")));
        // The '-' has to fit as well
        assertEquals(Arrays.asList("aa", "bbb-c"), wrap("aa bbb-c", device.stringWidth("aa bbb")));
        // A word wider than the limit stays whole
        assertEquals(Arrays.asList("aaaaaaaa", "bb"), wrap("aaaaaaaa bb", device.stringWidth("aaa")));
        // When the whole string fits, no break is made.
        assertEquals(Arrays.asList("aaa bbb ccc"), wrap("aaa bbb ccc", device.stringWidth("aaa bbb ccc")));
    }

    @Test
    public void newlinesBreakAlwaysAndSetTheHeight() {
        // h is the pitch of one line, the font height plus one pixel; a block of n lines is n * h
        // - 1 high, so two lines give 2h - 1.
        int h = device.getHeight() + 1;
        assertEquals(Arrays.asList("a", "b"), wrap("a\nb", 220));
        assertEquals(2 * h - 1, game.getInt("Font.lineHeight"));
        assertEquals(Arrays.asList("a", "", "b"), wrap("a\n\nb", 220));
        // A trailing newline ends the last line without adding an empty one.
        assertEquals(Arrays.asList("ab"), wrap("ab\n", 220));
        // One line measures h - 1, the same n * h - 1 rule with n = 1.
        assertEquals(h - 1, (int) game.callOn(text, "wrappedHeight", "ab\n", 220));
        // An empty string gives no lines and resets lineHeight to 0.
        assertEquals(0, (int) game.callOn(text, "wrapLines", "", 220));
        assertEquals(0, game.getInt("Font.lineHeight"));
    }

    @Test
    public void blocksArePlacedByTheirAnchor() {
        // Both lines of "ab\nab" are equally wide, so w is the block's width and block is its
        // height for two lines.
        int h = device.getHeight() + 1, block = 2 * h - 1, w = device.stringWidth("ab");
        // The TOP | LEFT bounds are the reference the other anchors are shifted from.
        int[] top = ink(Graphics.TOP | Graphics.LEFT);
        // Drawn at y = 88 with TOP, the second and last line starts one pitch lower.
        assertEquals(88 + h, game.getInt("Font.lastLineTop"));
        // VCENTER lifts the block by half its height (integer division), and BOTTOM lifts it by
        // the whole height.
        assertArrayEquals(shift(top, 0, -block / 2), ink(Graphics.VCENTER | Graphics.LEFT));
        assertArrayEquals(shift(top, 0, -block), ink(Graphics.BOTTOM | Graphics.LEFT));
        // HCENTER moves the block left by half its width, and RIGHT by the whole width.
        assertArrayEquals(shift(top, -w / 2, 0), ink(Graphics.TOP | Graphics.HCENTER));
        assertArrayEquals(shift(top, -w, 0), ink(Graphics.TOP | Graphics.RIGHT));
    }

    @Test
    public void textColoursOutlinesAndTheHighlight() {
        Image img = image();
        // Start 1 and end 2 highlight only the character at index 1, the second W; both are put
        // back to -1 right after drawing.
        game.set("Font.highlightStart", 1);
        game.set("Font.highlightEnd", 2);
        game.callOn(text, "drawString", img.getGraphics(), "WWW", 10, 10, Graphics.TOP | Graphics.LEFT);
        game.set("Font.highlightStart", -1);
        game.set("Font.highlightEnd", -1);
        int w = device.charWidth('W');
        // The first W is white, the second is in the highlight colour within its own columns.
        assertTrue(any(img, 10, 10 + w - 1, 0xFFFFFF));
        assertTrue(any(img, 10 + w, 10 + 2 * w - 1, 0xFFD040));
        // Two columns in from each edge of the highlighted W no white shows, so the highlight
        // replaces the normal colour there.
        assertFalse(any(img, 10 + w + 2, 10 + 2 * w - 3, 0xFFFFFF));
        // Black pixels appear somewhere across the width: the outline palette 0 draws around the
        // glyphs.
        assertTrue(any(img, 0, 219, 0));
        // Palette 5 is dark text for white screens and has no outline
        img = image();
        // colorIndex is a field of the shared font, so it goes back to 0 right after this draw.
        GameHost.put(text, "colorIndex", 5);
        game.callOn(text, "drawString", img.getGraphics(), "WWW", 10, 10, Graphics.TOP | Graphics.LEFT);
        GameHost.put(text, "colorIndex", 0);
        assertTrue(any(img, 0, 219, 0x102060));
        assertFalse(any(img, 0, 219, 0));
    }

    @Test
    public void framesAreBoxesFlippedOrAnchored() {
        // One 4x6 module in 0x804020 and frame 0 showing it at offset (2, -6).
        Object s = sprite(new int[] {4, 6, 0x804020}, new int[] {0, 0, 2, -6});
        // With flags 0 at (50, 50) the box starts at (50 + 2, 50 - 6) = (52, 44) and ends at (55,
        // 49).
        assertArrayEquals(new int[] {52, 44, 55, 49}, box(s, 0));
        // Flag 1 mirrors horizontally: x - dx - w = 50 - 2 - 4 = 44.
        assertArrayEquals(new int[] {44, 44, 47, 49}, box(s, 1));
        // Flag 2 mirrors vertically: y - dy - h = 50 + 6 - 6 = 50.
        assertArrayEquals(new int[] {52, 50, 55, 55}, box(s, 2));
        // An anchor ignores the frame offset: LEFT | TOP puts the top-left corner at (50, 50), and
        // RIGHT | BOTTOM the bottom-right at (49, 49).
        assertArrayEquals(new int[] {50, 50, 53, 55}, box(s, Graphics.LEFT | Graphics.TOP));
        assertArrayEquals(new int[] {46, 44, 49, 49}, box(s, Graphics.RIGHT | Graphics.BOTTOM));
    }

    @Test
    public void palettesRotateAndHalveTheChannelsAndFollowTheColourValue() {
        Object s = sprite(new int[] {4, 6, 0x804020}, new int[] {0, 0, 2, -6});
        // Palettes 1 and 2 rotate the channels (R takes G's byte, G takes B's and B takes R's for
        // 1, the other way for 2). Palettes 3 to 5 are 0 to 2 halved, and 6 and 7 are 0 and 1
        // quartered.
        int[] expected = {0x804020, 0x402080, 0x208040, 0x402010, 0x201040, 0x104020, 0x201008, 0x100820};
        for (int p = 0; p < expected.length; p++) {
            GameHost.put(s, "colorIndex", p);
            assertEquals("palette " + p, expected[p], colour(s));
        }
        GameHost.put(s, "colorIndex", 0);
        try {
            // Level 100 halves each channel, and 400 doubles them with 0x80 capped at 0xFF, giving
            // 0xFF8040; the finally block puts the default level back.
            game.call("Font.setColorLevel", 100);
            game.call("Font.applyColorLevel");
            assertEquals(0x402010, colour(s));
            game.call("Font.setColorLevel", 400);
            game.call("Font.applyColorLevel");
            assertEquals(0xFF8040, colour(s));
        } finally {
            game.call("Font.resetColorLevel");
            game.call("Font.applyColorLevel");
        }
    }

    // MenusAndModesTest reaches banks 0 and 8; bank 9 and the unpatched banks are left to this
    // test.
    @Test
    public void withoutBloodBank9ShowsTheAlternativeModulesOfEveryFrameAndOtherBanksNone() {
        // bloodEnabled is a shared static, so the finally block restores what it was.
        boolean blood = game.get("bloodEnabled");
        try {
            game.set("bloodEnabled", false);
            for (int mode : new int[] {9, 5}) {
                // Modules are red, grey and blue; frame 0 shows module 0 with alternative 1, and
                // frame 1 shows module 2 with alternative 0.
                Object s = sprite(new int[] {4, 6, 0xC00000, 4, 6, 0x707070, 4, 6, 0x0000FF}, new int[] {0, 1, 2, -6, 2, 0, 0, 0});
                // Bank 9 swaps every frame to its alternative module: frame 0 turns grey and frame
                // 1 turns to module 0. Bank 5 keeps red and module 2.
                game.call("applyNoBloodFrames", mode, s);
                assertEquals("mode " + mode, mode == 9 ? 0x707070 : 0xC00000, colour(s));
                assertEquals("mode " + mode, mode == 9 ? 0 : 2, ((short[][]) GameHost.read(s, "frames"))[1][0]);
            }
        } finally {
            game.set("bloodEnabled", blood);
        }
    }

    // The lines as drawn: each starts one past the previous break, a '-' at the break stays.
    private static List<String> wrap(String s, int width) {
        // wrapLines fills Font.lineEnds with the index of each line's break and returns the line
        // count.
        int n = (Integer) game.callOn(text, "wrapLines", s, width);
        int[] ends = game.get("Font.lineEnds");
        List<String> lines = new ArrayList<>();
        // Each next line starts one past the break, skipping the space or newline there; a '-' at
        // the break is kept on the line it ends.
        for (int i = 0, start = 0; i < n; start = ends[i++] + 1) {
            lines.add(s.substring(start, ends[i] < s.length() && s.charAt(ends[i]) == '-' ? ends[i] + 1 : ends[i]));
        }
        return lines;
    }

    // Bounds {left, top, right, bottom} of what "ab\nab" draws at (110, 88) with the anchor.
    private static int[] ink(int anchor) {
        Image img = image();
        // Two lines drawn at (110, 88), so the results differ only by where the anchor puts the
        // block.
        game.callOn(text, "drawString", img.getGraphics(), "ab\nab", 110, 88, anchor);
        return bounds(img);
    }

    private static int[] shift(int[] b, int dx, int dy) {
        return new int[] {b[0] + dx, b[1] + dy, b[2] + dx, b[3] + dy};
    }

    // A sprite of boxes: modules {w, h, rgb}..., frames {module, alt, dx, dy}..., one anim of frame 0.
    static Object sprite(int[] modules, int[] frames) {
        // Counts are 16-bit little-endian: the count byte, then 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(modules.length / 3);
        out.write(0);
        for (int i = 0; i < modules.length; i++) {
            // Each module writes w and h as two little-endian bytes each, and the colour as four.
            for (int v = modules[i], n = i % 3 == 2 ? 4 : 2; n > 0; n--, v >>= 8) {
                out.write(v);
            }
        }
        out.write(frames.length / 4);
        out.write(0);
        for (int f : frames) {
            // Each frame value is written low byte first as a 16-bit word, so -6 becomes 0xFA,
            // 0xFF.
            out.write(f);
            out.write(f >> 8);
        }
        // The trailing bytes hold the one animation, which shows frame 0.
        out.write(new byte[] {1, 0, 1, 1, 0, 0, 0, 0}, 0, 8);
        Object s = game.make("Font");
        game.callOn(s, "load", new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        return s;
    }

    private static int[] box(Object s, int flags) {
        Image img = image();
        game.callOn(s, "drawFrame", img.getGraphics(), 0, 50, 50, flags);
        return bounds(img);
    }

    // The colour frame 0 draws through drawAnimFrame, whose last two arguments move it.
    private static int colour(Object s) {
        Image img = image();
        // Drawn at (40, 40) and moved by (10, 10), frame 0 must land on the same box drawFrame
        // gives at (50, 50), which the next line asserts.
        game.callOn(s, "drawAnimFrame", img.getGraphics(), 0, 0, 40, 40, 0, 10, 10);
        int[] b = bounds(img);
        assertArrayEquals(new int[] {52, 44, 55, 49}, b);
        // The colour is read at the box's top-left pixel.
        return pixels(img)[b[1] * 220 + b[0]] & 0xFFFFFF;
    }

    private static Image image() {
        Image img = Image.createImage(220, 176);
        Graphics g = img.getGraphics();
        g.setColor(GREY);
        g.fillRect(0, 0, 220, 176);
        return img;
    }

    private static int[] pixels(Image img) {
        int[] px = new int[220 * 176];
        img.getRGB(px, 0, 220, 0, 0, 220, 176);
        return px;
    }

    private static int[] bounds(Image img) {
        // Minimum fields start past the image and maximum fields at -1, so an image with no ink
        // returns {220, 176, -1, -1}.
        int[] px = pixels(img), b = {220, 176, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != GREY) {
                b[0] = Math.min(b[0], i % 220);
                b[1] = Math.min(b[1], i / 220);
                b[2] = Math.max(b[2], i % 220);
                b[3] = Math.max(b[3], i / 220);
            }
        }
        return b;
    }

    private static boolean any(Image img, int fromX, int toX, int rgb) {
        int[] px = pixels(img);
        for (int i = 0; i < px.length; i++) {
            // Both column limits are inclusive; near allows for smoothed text pixels that only
            // come close to the colour.
            if (i % 220 >= fromX && i % 220 <= toX && GameHost.near(px[i], rgb)) {
                return true;
            }
        }
        return false;
    }
}
