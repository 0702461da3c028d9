import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Build-time writer of the blocks Font reads (layout in Font.java; all numbers little-endian).
 * Modules are plain boxes; the game draws them as filled rectangles.
 */
public final class SpriteMaker {
    private final List<int[]> modules = new ArrayList<>(); // w, h, rgb
    private final List<int[]> frames = new ArrayList<>();  // module, altModule, dx, dy
    private final List<int[]> anims = new ArrayList<>();   // ticks, frames...

    public SpriteMaker() {
    }

    /** A plain box of that size and colour; returns its index. */
    public int module(int w, int h, int rgb) {
        modules.add(new int[] {w, h, rgb});
        return modules.size() - 1;
    }

    /** One module, its top-left at (dx, dy) from the pivot; returns the frame index. */
    public int frame(int module, int dx, int dy) {
        return frame(module, dx, dy, module);
    }

    /** As above; altModule is shown instead when the BLOOD property is not "1" (banks 0, 8, 9). */
    public int frame(int module, int dx, int dy, int altModule) {
        frames.add(new int[] {module, altModule, dx, dy});
        return frames.size() - 1;
    }

    /** An animation of the given frames, each shown ticksPerFrame ticks; returns its index. */
    public int anim(int ticksPerFrame, int... frameIndices) {
        int[] a = new int[frameIndices.length + 1];
        a[0] = ticksPerFrame;
        System.arraycopy(frameIndices, 0, a, 1, frameIndices.length);
        anims.add(a);
        return anims.size() - 1;
    }

    /** Exactly the block Font.load reads. */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, modules.size());
        for (int[] m : modules) {
            le16(out, m[0]);
            le16(out, m[1]);
            le16(out, m[2]);
            le16(out, m[2] >> 16); // rgb as a 32-bit int
        }
        le16(out, frames.size());
        for (int[] f : frames) {
            for (int v : f) le16(out, v);
        }
        le16(out, anims.size());
        for (int[] a : anims) {
            out.write(a[0]);
            out.write(a.length - 1);
            for (int i = 1; i < a.length; i++) le16(out, a[i]);
        }
        le16(out, 0); // not a text font
        return out.toByteArray();
    }

    /** The block Font.loadPage reads: tile i is a 16x16 box of rgb[i]. */
    public static byte[] tilePage(int[] rgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, rgb.length);
        for (int c : rgb) {
            le16(out, c);
            le16(out, c >> 16); // rgb as a 32-bit int
        }
        return out.toByteArray();
    }

    /**
     * The block Font.load reads for the text font: no boxes, 256 glyphs drawn with the device
     * font (system face, plain, small: 12 px lines in MicroEmulator), 1 px between lines.
     */
    public static byte[] textFont() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, 0);
        le16(out, 0);
        le16(out, 0);
        le16(out, 256);
        out.write(0);  // FACE_SYSTEM
        out.write(0);  // STYLE_PLAIN
        out.write(8);  // SIZE_SMALL
        out.write(1);  // line spacing
        return out.toByteArray();
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
