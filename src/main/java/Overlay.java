import javax.microedition.lcdui.Graphics;

public class Overlay {
    public static void drawPrimary(Graphics g) {}
    public static void drawSecondary(Graphics g) {}
}
