import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public class Font {
    public static int[] lineEnds = new int[64];
    public static int lineHeight, lastWidth, glyphY, highlightStart = -1, highlightEnd = -1;
    public int loaded, colorIndex, lineSpacing;
    public short[][] frames;
    public byte[] glyphWidths = new byte[256];

    public void load(DataInputStream in) throws IOException {}
    public void loadPage(DataInputStream in) throws IOException {}
    public void setMode(int group) {}
    public void setBounds(int a, int b, int c, int d) {}
    public void build() {}
    public void clear() {}
    public void free() {}
    public void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {}
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {}
    public int frameCount(int anim) { return 1; }
    public int frameWidth(int frame) { return 0; }
    public void drawString(Graphics g, String s, int x, int y, int anchor) {}
    public void drawStringWrapped(Graphics g, String s, int x, int y, int width, int anchor) {}
    public int wrapLines(String s, int width) { return 0; }
    public int wrappedHeight(String s, int width) { return 0; }
    public void measure(String s) {}

    public static void configure(int group, int v) {}
    public static void releaseBank(int group) {}
    public static void clearFonts() {}
    public static void loadFonts() {}
    public static void openSession() {}
    public static void prepareTrack() {}
    public static void setColorIndexed(int v) {}
    public static void applyColor() {}
}
