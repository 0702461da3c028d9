import javax.microedition.lcdui.Graphics;

public class Backdrop extends Actor {
    public static int mode, healthMax = 1, gaugePercent;
    public static int[] current, nearList, midList, farList;
    public static int scrollX, scrollY, baseTile, cycle, alpha;
    public static boolean flipH, flipV, visible;

    public void setup(int type, int x, int y, boolean b, int a, int c) {}
    public void drawStatus(Graphics g) {}
    public void rearm() {}
    public void stun() {}
    public boolean isMounted() { return false; }
    public boolean isGrounded() { return false; }
    public boolean isOnGround() { return false; }
    public boolean isOnWall() { return false; }
    public static void reset() {}
}
