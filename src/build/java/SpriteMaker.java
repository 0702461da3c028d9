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

    /** As above; altModule is shown instead when the BLOOD property is not "1" (banks 0 and 8). */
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
        ResourceMaker.Bytes out = new ResourceMaker.Bytes().le16(modules.size());
        for (int[] m : modules) {
            out.le16(m[0]).le16(m[1]).le16(m[2]).le16(m[2] >> 16); // rgb as a 32-bit int
        }
        out.le16(frames.size());
        for (int[] f : frames) {
            for (int v : f) out.le16(v);
        }
        out.le16(anims.size());
        for (int[] a : anims) {
            out.u8(a[0]).u8(a.length - 1);
            for (int i = 1; i < a.length; i++) out.le16(a[i]);
        }
        return out.le16(0).toByteArray(); // not a text font
    }

    /** The block Font.loadPage reads: tile i is a 16x16 box of rgb[i]. */
    public static byte[] tilePage(int[] rgb) {
        ResourceMaker.Bytes out = new ResourceMaker.Bytes().le16(rgb.length);
        for (int c : rgb) {
            out.le16(c).le16(c >> 16); // rgb as a 32-bit int
        }
        return out.toByteArray();
    }

    /**
     * The block Font.load reads for the text font: no boxes, 256 glyphs drawn with the device
     * font (system face, plain, small: 12 px lines in MicroEmulator), 1 px between lines.
     */
    public static byte[] textFont() {
        return new ResourceMaker.Bytes().le16(0).le16(0).le16(0).le16(256)
                .u8(0)  // FACE_SYSTEM
                .u8(0)  // STYLE_PLAIN
                .u8(8)  // SIZE_SMALL
                .u8(1)  // line spacing
                .toByteArray();
    }
}
