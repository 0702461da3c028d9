import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Dialog {
    public static int state;
    public static void init(MIDlet m, Canvas c, int w, int h) {}
    public static void start() {}
    public static boolean isVisible() { return false; }
    public static boolean isDone() { return false; }
    public static void showPrimary(String s, int i) {}
    public static void showSecondary(String s, int i) {}
    public static boolean handleKey(int code) { return true; }
    public static void draw(Graphics g) {}
}
