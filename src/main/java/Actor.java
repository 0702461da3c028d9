import javax.microedition.lcdui.Graphics;

public class Actor {
    public static Backdrop player;
    public static int z;
    public static int centerOffset;

    public int posX, posY, vx, vy, flags, subFlags, type, state, layer, depth, id = -1;
    public boolean dormant, needsDraw;
    public Font sprite;
    public Actor parent, mount;
    public int[] params, motion, bounds;
    public int health, timer, animIndex, frameIndex, palette, moduleSub, module, moduleState;

    public Actor() {}
    public Actor(int kind, int x, int y, int anim) {}
    public Actor(int type, int recordType, int x, int y, short[] params) {}

    public static boolean isSolid(int attr) { return false; }
    public static void handleEvent(int arg) {}
    public static void clearAll() {}

    public void setAnimation(int anim) {}
    public void nextFrame() {}
    public boolean animationEnded() { return true; }
    public void resetOffset() {}
    public void draw(Graphics g) {}
    public void paint(Graphics g) {}
    public void think() {}
    public void finish() {}
    public void release() {}
    public boolean isAlive() { return false; }
    public void activate() {}
    public void deactivate() {}
    public boolean isModified() { return false; }
    public int[] saveState() { return new int[] {id}; }
    public void restoreState(int[] state) {}
    public void setIdleFrames(short v) {}
}
