import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite (boxes for modules, frames, animations), a tile set, or the text font. Block layout,
 * all numbers little-endian (GameCanvas.readUnsignedShort / readShort / readInt):
 *   u16 modules  { u16 w, u16 h, s32 rgb }
 *   u16 frames   { u16 module, u16 altModule, s16 dx, s16 dy }
 *   u16 anims    { u8 ticks, u8 n, n x u16 frame }
 *   u16 glyphs   (0 for sprites) then u8 face, u8 style, u8 size, u8 lineSpacing: text font
 * A tile page (loadPage) is u16 n, n x s32 rgb: tile i is a 16x16 box of rgb i.
 */
public class Font {
    public static int[] lineEnds = new int[64];
    public static int lineHeight;
    public static int lastWidth;
    public static int lastLineTop;
    public static int highlightStart = -1;
    public static int highlightEnd = -1;
    public int loaded;
    public int colorIndex;
    public int lineSpacing;
    // Row: shown module, module after the mode-9 patch, dx, then modules after the mode-0/8
    // patch (copied into 0 and 1), dy. A plain frame repeats its module, so the patch keeps it.
    public short[][] frames;
    // 4 bytes per glyph: x and y of its box from the pen (0 here), width, height.
    public byte[] glyphBoxes = new byte[256];
    // Row: ticks per frame, then the frame indices.
    short[][] anims;

    // Text colour for each palette index: 0 normal, 2 and 5 alternates (5 is dark, for white
    // screens), 3 highlight, 8 -> 7 -> 6 fade in towards 0. Light text gets a one-pixel black
    // outline (-1 none), so it stays readable where a caller draws it on white.
    private static final int[] textColors = {
            0xffffff, 0xc0c0c0, 0x80d0ff, 0xffd040, 0xff9040, 0x102060, 0xc0c0c0, 0x808080, 0x404040
    };
    private static final int[] textShadows = {0, 0, 0, 0, 0, -1, 0, 0, 0};
    private static final int palettes = 8;
    private static final int defaultLevel = 200;
    // The global colour value: level is what images are built with, pendingLevel the next one.
    private static int level = defaultLevel;
    private static int pendingLevel = defaultLevel;
    // Sprites that were setMode-ed, held weakly so dropped level banks are not kept alive.
    private static final Vector registry = new Vector();
    private static final int[] budgets = new int[8]; // configure's v per group

    private int[] modules = new int[0]; // w, h, rgb per module
    private Image[][] cache;            // [palette][module]
    private int cacheLevel;
    private int groups;
    private final int[] range = {0, 0, -1, -1};
    private javax.microedition.lcdui.Font device;

    public void load(DataInputStream in) throws IOException {
        modules = new int[GameCanvas.readUnsignedShort(in) * 3];
        for (int i = 0; i < modules.length; i += 3) {
            modules[i] = GameCanvas.readUnsignedShort(in);
            modules[i + 1] = GameCanvas.readUnsignedShort(in);
            modules[i + 2] = GameCanvas.readInt(in);
        }
        frames = new short[GameCanvas.readUnsignedShort(in)][];
        for (int i = 0; i < frames.length; i++) {
            short m = (short) GameCanvas.readUnsignedShort(in);
            short alt = (short) GameCanvas.readUnsignedShort(in);
            short dx = GameCanvas.readShort(in);
            frames[i] = new short[] {m, alt, dx, alt, alt, GameCanvas.readShort(in)};
        }
        anims = new short[GameCanvas.readUnsignedShort(in)][];
        for (int i = 0; i < anims.length; i++) {
            int ticks = in.readUnsignedByte();
            anims[i] = new short[in.readUnsignedByte() + 1];
            anims[i][0] = (short) ticks;
            for (int j = 1; j < anims[i].length; j++) {
                anims[i][j] = (short) GameCanvas.readUnsignedShort(in);
            }
        }
        int glyphs = GameCanvas.readUnsignedShort(in);
        if (glyphs > 0) {
            device = javax.microedition.lcdui.Font.getFont(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
            lineSpacing = in.readUnsignedByte();
            // The device font draws the glyphs, so their boxes come from its metrics.
            glyphBoxes = new byte[glyphs * 4];
            for (int c = 0; c < glyphs; c++) {
                glyphBoxes[c * 4 + 2] = (byte) device.charWidth((char) c);
                glyphBoxes[c * 4 + 3] = (byte) device.getHeight();
            }
        }
        loaded = 1;
    }

    public void loadPage(DataInputStream in) throws IOException {
        int n = GameCanvas.readUnsignedShort(in);
        modules = new int[n * 3];
        frames = new short[n][];
        anims = new short[0][];
        for (int i = 0; i < n; i++) {
            modules[i * 3] = 16;
            modules[i * 3 + 1] = 16;
            modules[i * 3 + 2] = GameCanvas.readInt(in);
            // Tile i is module i with its top-left at the pivot.
            frames[i] = new short[] {(short) i, (short) i, 0, (short) i, (short) i, 0};
        }
        loaded = 1;
    }

    // Joins a cache group (1 tile pages, 2 UI, 3 level sprites, 4 mini-game); a sprite may be in
    // several, the mini-game sprite is set to 4 and then 3.
    public void setMode(int group) {
        if (groups == 0) {
            registry.addElement(new WeakReference(this));
        }
        groups |= 1 << group;
    }

    // The module x palette rectangle build() prepares: first module, first palette, last module,
    // last palette; -1 = to the end.
    public void setBounds(int a, int b, int c, int d) {
        range[0] = a;
        range[1] = b;
        range[2] = c;
        range[3] = d;
    }

    public void build() {
        int saved = colorIndex;
        int last = range[2] < 0 ? modules.length / 3 - 1 : range[2];
        int lastPalette = range[3] < 0 ? palettes - 1 : range[3];
        for (colorIndex = range[1]; colorIndex <= lastPalette; colorIndex++) {
            for (int m = range[0]; m <= last; m++) image(m);
        }
        colorIndex = saved;
    }

    public void clear() {
        cache = null;
    }

    public void free() {
        modules = null;
        frames = null;
        anims = null;
        device = null;
        groups = 0;
        loaded = 0;
    }

    public void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
        drawFrame(g, anims[anim][frame + 1], x + a, y + b, flags);
    }

    // flags: bit 0 mirrors x and bit 1 mirrors y around the pivot; LEFT/RIGHT/TOP/BOTTOM place
    // the frame's box at (x, y) instead. On the text font frame n is character n.
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int m = 0, dx = 0, dy = 0, w, h;
        if (device != null) {
            w = device.charWidth((char) frame);
            h = device.getHeight();
        } else {
            short[] f = frames[frame];
            m = f[0];
            dx = f[2];
            dy = f[5];
            w = modules[m * 3];
            h = modules[m * 3 + 1];
        }
        int left = (flags & 4) != 0 ? x : (flags & 8) != 0 ? x - w : (flags & 1) != 0 ? x - dx - w : x + dx;
        int top = (flags & 16) != 0 ? y : (flags & 32) != 0 ? y - h : (flags & 2) != 0 ? y - dy - h : y + dy;
        if (device != null) {
            drawRun(g, String.valueOf((char) frame), 0, 1, left, top);
        } else {
            g.drawImage(image(m), left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int frameCount(int anim) {
        return anims[anim].length - 1;
    }

    public int frameWidth(int frame) {
        return device != null ? device.charWidth((char) frame) : modules[frames[frame][0] * 3];
    }

    // A line is a block that breaks only at '\n'.
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawStringWrapped(g, s, x, y, Integer.MAX_VALUE, anchor);
    }

    // Lays the block out itself, as MIDP drawString refuses VCENTER.
    public void drawStringWrapped(Graphics g, String s, int x, int y, int width, int anchor) {
        int n = wrapLines(s, width);
        int top = y - ((anchor & Graphics.VCENTER) != 0 ? lineHeight / 2 : (anchor & Graphics.BOTTOM) != 0 ? lineHeight : 0);
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = lineEnd(s, i);
            int w = device.substringWidth(s, start, end - start);
            int left = x - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
            drawRun(g, s, start, end, left, top);
            lastLineTop = top;
            top += device.getHeight() + lineSpacing;
            start = lineEnds[i] + 1;
        }
    }

    /**
     * Breaks s into lines no wider than width: at '\n' always, otherwise at the last ' ', '/' or
     * '-' that still fits (a '-' stays on its line, the others are dropped). A word wider than
     * width stays whole. Fills lineEnds (the break index, or the length for the last line; the
     * next line starts one past it) and lineHeight, and returns the line count.
     */
    public int wrapLines(String s, int width) {
        int n = 0, start = 0, brk = -1, len = s.length();
        for (int i = 0; i <= len; i++) {
            char c = i < len ? s.charAt(i) : '\n';
            if (c == ' ' || c == '/' || c == '-' || c == '\n') {
                // The word just ended does not fit behind the last break: break there.
                if (brk >= start && device.substringWidth(s, start, (c == '-' ? i + 1 : i) - start) > width) {
                    lineEnds[n++] = brk;
                    start = brk + 1;
                }
                brk = i;
                // The end of the text closes a line only when it holds something.
                if (c == '\n' && (i < len || start < len)) {
                    lineEnds[n++] = i;
                    start = i + 1;
                }
            }
        }
        lineHeight = n > 0 ? n * (device.getHeight() + lineSpacing) - lineSpacing : 0;
        return n;
    }

    public int wrappedHeight(String s, int width) {
        wrapLines(s, width);
        return lineHeight;
    }

    public void measure(String s) {
        lastWidth = device.stringWidth(s);
    }

    // Builds v images of each sprite in the group now (the rest on first draw), and keeps v for
    // loadFonts.
    public static void configure(int group, int v) {
        budgets[group] = v;
        forGroup(group, 0, v);
    }

    public static void releaseBank(int group) {
        forGroup(group, 2, 0);
    }

    public static void clearFonts() {
        forGroup(-1, 1, 0);
    }

    public static void loadFonts() {
        for (int group = 0; group < budgets.length; group++) {
            forGroup(group, 0, budgets[group]);
        }
    }

    public static void keepColorLevel() {
        pendingLevel = level;
    }

    public static void resetColorLevel() {
        pendingLevel = defaultLevel;
    }

    // The per-level colour value: sprite colours are scaled by v / 200.
    public static void setColorLevel(int v) {
        pendingLevel = v;
    }

    public static void applyColorLevel() {
        if (pendingLevel != level) {
            level = pendingLevel;
            loadFonts();
        }
    }

    // Runs op on every registered sprite of the group (-1 = all): 0 builds v images, 1 drops the
    // caches, 2 frees and unregisters.
    private static void forGroup(int group, int op, int v) {
        for (int i = registry.size() - 1; i >= 0; i--) {
            Font f = (Font) ((WeakReference) registry.elementAt(i)).get();
            boolean member = f != null && (group < 0 || (f.groups & 1 << group) != 0);
            if (f == null || member && op == 2) {
                registry.removeElementAt(i);
            }
            if (!member) continue;
            if (op == 0) {
                for (int m = 0; m < v && m < f.modules.length / 3; m++) f.image(m);
            } else {
                f.clear();
                if (op == 2) f.free();
            }
        }
    }

    /**
     * Module m as a box in palette colorIndex & 7: the data colour scaled by the global value / 200,
     * its channels rotated (palette % 3) times (r <- g <- b) and halved (palette / 3) times.
     */
    private Image image(int m) {
        int p = colorIndex & (palettes - 1);
        if (cache == null || cacheLevel != level) {
            cache = new Image[palettes][];
            cacheLevel = level;
        }
        if (cache[p] == null) cache[p] = new Image[modules.length / 3];
        if (cache[p][m] == null) {
            int rgb = modules[m * 3 + 2];
            int r = rgb >> 16 & 255, gr = rgb >> 8 & 255, b = rgb & 255;
            for (int i = p % 3; i > 0; i--) {
                int t = r;
                r = gr;
                gr = b;
                b = t;
            }
            int[] box = new int[modules[m * 3] * modules[m * 3 + 1]];
            int c = 0xff000000 | scale(r, p) << 16 | scale(gr, p) << 8 | scale(b, p);
            for (int i = 0; i < box.length; i++) box[i] = c;
            cache[p][m] = Image.createRGBImage(box, modules[m * 3], modules[m * 3 + 1], false);
        }
        return cache[p][m];
    }

    private static int scale(int channel, int palette) {
        return Math.min(255, channel * level / defaultLevel >> palette / 3);
    }

    // Draws s[start, end) at (x, y) top-left in the palette's colours, highlightStart..
    // highlightEnd - 1 in the highlight ones; the caller's colour is kept.
    private void drawRun(Graphics g, String s, int start, int end, int x, int y) {
        int saved = g.getColor();
        g.setFont(device);
        for (int i = start; i < end; ) {
            boolean lit = i >= highlightStart && i < highlightEnd;
            int j = i + 1;
            while (j < end && (j >= highlightStart && j < highlightEnd) == lit) j++;
            int p = lit ? 3 : colorIndex;
            if (textShadows[p] >= 0) {
                g.setColor(textShadows[p]);
                // The outline: one pixel left, up, right and down.
                for (int d = 0; d < 4; d++) {
                    g.drawSubstring(s, i, j - i, x + (d - 1) % 2, y + (d - 2) % 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setColor(textColors[p]);
            g.drawSubstring(s, i, j - i, x, y, Graphics.TOP | Graphics.LEFT);
            x += device.substringWidth(s, i, j - i);
            i = j;
        }
        g.setColor(saved);
    }

    // The end of line i as drawn: a '-' at the break stays on the line.
    private static int lineEnd(String s, int i) {
        int end = lineEnds[i];
        return end < s.length() && s.charAt(end) == '-' ? end + 1 : end;
    }
}
