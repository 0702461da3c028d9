import javax.microedition.lcdui.Graphics;

/**
 * The player (type 18954, or 100 on the final stage). Its behaviour is in Actor.finish; this
 * class holds the player-wide statics and what the camera, HUD and scripts ask of the player.
 */
public class Backdrop extends Actor {
    // Keys the player ignores (script input lock).
    public static int lockedKeys;
    public static int healthMax = 100;
    // The player's progress through the level in percent, for the HUD gauge.
    public static int gaugePercent;
    // Per level group: {health max, walk px/frame, jump px/frame, starting ammo}.
    public static int[] earlyLevelStats = {100, 4, 14, 30};
    public static int[] lateLevelStats = {120, 5, 15, 40};
    public static int[] spareLevelStats = {150, 5, 15, 60};
    public static int[] stats = earlyLevelStats;
    // Kept by a checkpoint for the re-created player: the respawn point in pixels, kills,
    // pick-ups, weapon power 1..3, facing left, weapon holstered, and whether a checkpoint was
    // reached.
    public static int respawnX;
    public static int respawnY;
    public static int respawnKills;
    public static int respawnPickups;
    public static int weaponPower = 1;
    public static boolean respawnFacingLeft;
    public static boolean respawnHolstered;
    public static boolean checkpointReached;

    // introTask: the task to start + 1 (0 none); healthPercent: 0 means full health.
    public void setup(int type, int x, int y, boolean facingLeft, int introTask, int healthPercent) {
        place(type, x, y, null);
        // Always drawn and always updated.
        flags |= 0x40000000;
        if (facingLeft) flags |= 1;
        awake = true;
        // The first finish() places the player (see Actor.playerStep).
        state = -1;
        motion = new int[16];
        if (facingLeft) motion[8] = 8;
        health = healthPercent > 0 ? healthMax * healthPercent / 100 : healthMax;
        params[1] = introTask;
    }

    public void drawStatus(Graphics g) {
        // Rideables are never queued for drawing, so the player draws the ones in play.
        g.setClip(0, 0, 220, 157);
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            Actor a = GameCanvas.entityList[i];
            if (a.type == 35 && a.awake) {
                a.paint(g);
                a.nextFrame();
            }
        }
    }

    // Script event 0, 5: full health and at least the starting ammo.
    public void rearm() {
        health = healthMax;
        GameCanvas.ammo = Math.max(GameCanvas.ammo, stats[3]);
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
    public boolean isGroundedOrMoving() {
        return isGrounded() || vx != 0;
    }

    // The camera follows vertically while this holds: not while rising in a jump.
    public boolean isGroundedOrFalling() {
        return isGrounded() || vy > 0;
    }

    public static void reset() {
        lockedKeys = 0;
        gaugePercent = 0;
        healthMax = stats[0];
        respawnX = respawnY = respawnKills = respawnPickups = 0;
        weaponPower = 1;
        respawnFacingLeft = respawnHolstered = checkpointReached = false;
    }
}
