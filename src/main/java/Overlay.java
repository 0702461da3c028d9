import javax.microedition.lcdui.Graphics;

/**
 * The two debug displays that the cheat codes "79" and "78" switch on, redrawn on every frame.
 */
public class Overlay {
    // Frame times from GameCanvas.run(), top left: the frame's own work, then the whole frame
    // with its wait, in milliseconds.
    public static void drawFrameTimes(Graphics g) {
        draw(g, "ms " + GameCanvas.frameWorkTime + "/" + GameCanvas.frameDuration, true);
    }

    // Memory in use, top right, in KB.
    public static void drawMemoryUse(Graphics g) {
        Runtime r = Runtime.getRuntime();
        draw(g, "KB " + (r.totalMemory() - r.freeMemory()) / 1024, false);
    }

    private static void draw(Graphics g, String text, boolean left) {
        // GameCanvas has its own Font class, hence the full name.
        javax.microedition.lcdui.Font f = javax.microedition.lcdui.Font.getFont(
                javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN,
                javax.microedition.lcdui.Font.SIZE_SMALL);
        int w = f.stringWidth(text) + 2;
        int x = left ? 0 : 220 - w;
        g.setFont(f);
        g.setColor(0xFFFFFF);
        g.drawString(text, x + 1, 0, Graphics.TOP | Graphics.LEFT);
    }
}
