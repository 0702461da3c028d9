import javax.microedition.lcdui.Graphics;

/**
 * The player (type 18954, or 100 on the final stage). Its behaviour is in Actor.finish; this
 * class holds the player-wide statics and what the camera, HUD and scripts ask of the player.
 */
public class Backdrop extends Actor {
    // Keys the player ignores (script input lock).
    public static int mode;
    public static int healthMax = 100;
    // The player's progress through the level in percent, for the HUD gauge.
    public static int gaugePercent;
    // Per level group: {health max, walk px/frame, jump px/frame, starting ammo}.
    public static int[] nearList = {100, 4, 14, 30};
    public static int[] midList = {120, 5, 15, 40};
    public static int[] farList = {150, 5, 15, 60};
    public static int[] current = nearList;
    // Kept by a checkpoint for the re-created player: respawn point in pixels (scrollX, scrollY),
    // kills (baseTile), pick-ups (cycle), weapon power 1..3 (alpha), facing left (flipH), weapon
    // holstered (flipV), and whether a checkpoint was reached (visible).
    public static int scrollX;
    public static int scrollY;
    public static int baseTile;
    public static int cycle;
    public static int alpha = 1;
    public static boolean flipH;
    public static boolean flipV;
    public static boolean visible;

    // b: starts facing left; a: intro task + 1 (0 none); c: starting health in % (0 = full).
    public void setup(int type, int x, int y, boolean b, int a, int c) {
        place(type, x, y, null);
        // Always drawn and always updated.
        flags |= 0x40000000;
        if (b) flags |= 1;
        dormant = true;
        // The first finish() places the player (see Actor.playerStep).
        state = -1;
        motion = new int[16];
        if (b) motion[8] = 8;
        health = c > 0 ? healthMax * c / 100 : healthMax;
        params[1] = a;
    }

    public void drawStatus(Graphics g) {
        // Rideables are never queued for drawing, so the player draws the ones in play.
        g.setClip(0, 0, 220, 157);
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            Actor a = GameCanvas.entityList[i];
            if (a.type == 35 && a.dormant) {
                a.paint(g);
                a.nextFrame();
            }
        }
    }

    // Script event 0, 5: full health and at least the starting ammo.
    public void rearm() {
        health = healthMax;
        GameCanvas.ammo = Math.max(GameCanvas.ammo, current[3]);
    }

    // Script event 0, 6: no control for 12 frames.
    public void stun() {
        if (health > 0) {
            state = 6;
            timer = 12;
            vx = vy = 0;
        }
    }

    public boolean isMounted() {
        return mount != null;
    }

    // Standing on a floor (or on the rideable).
    public boolean isGrounded() {
        return (subFlags & 2) != 0;
    }

    // The camera keeps its horizontal pace while this holds: standing or moving sideways.
    public boolean isOnGround() {
        return isGrounded() || vx != 0;
    }

    // The camera follows vertically while this holds: not while rising in a jump.
    public boolean isOnWall() {
        return isGrounded() || vy > 0;
    }

    public static void reset() {
        mode = 0;
        gaugePercent = 0;
        healthMax = current[0];
        scrollX = scrollY = baseTile = cycle = 0;
        alpha = 1;
        flipH = flipV = visible = false;
    }
}
