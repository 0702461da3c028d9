import javax.microedition.lcdui.Graphics;

/**
 * A game object: level records (5-argument form), runtime shots and sparks (type 7), cut-scene
 * sprites (4-argument form, type 0) and plain screen sprites (no arguments). Positions are 8.8
 * world pixels; a level object's pivot is the bottom-centre of its box. Behaviour is chosen by
 * type: the player is the Backdrop (18954, or 100), 9 walking enemy, 7 shot or spark,
 * 33 checkpoint, 22 exit, 36 pick-up, 35 rideable, 19 trigger zone; other types only animate.
 */
public class Actor {
    public static Backdrop player;
    // Gravity in quarter pixels per frame squared; 0 on the top-down final stage.
    public static int gravity;
    // Pixels from a standing actor's pivot (its feet) up to its centre, where shots start.
    public static int centerOffset = 12;

    public int posX;
    public int posY;
    public int vx;
    public int vy;
    public int flags;
    public int subFlags;
    public int type;
    public int state;
    public int layer;
    public int linkId;
    public int id = -1;
    public boolean awake;
    public boolean needsDraw;
    public Font sprite;
    public Actor parent;
    public Actor mount;
    public int[] params;
    public int[] motion;
    public int[] bounds;
    public int health;
    public int timer;
    public int animIndex;
    public int frameIndex;
    public int palette;
    public int moduleSub;
    public int module;
    public int moduleState;

    // Motion a cut-scene sprite has built up since the last resetOffset.
    private int offX;
    private int offY;
    private boolean ended;
    // Values from the record, so isModified can tell what changed.
    private int homeX;
    private int homeY;
    private int homeHealth;
    private boolean startsOff;

    public Actor() {}

    // Script "Sprite[n].New": a sprite of bank kind at (x, y) pixels showing anim; not in the list.
    public Actor(int kind, int x, int y, int anim) {
        sprite = GameCanvas.sprites[kind];
        posX = x << 8;
        posY = y << 8;
        // Visible until the script removes the flag.
        flags = 0x80000000;
        layer = 60;
        setAnimation(anim);
    }

    public Actor(int type, int recordType, int x, int y, short[] params) {
        place(type, x, y, params);
        // Records from 64 up have no bank of their own; the rideable uses bank 28.
        if (type == 35) sprite = GameCanvas.sprites[28];
        else if (recordType >= 0 && recordType < GameCanvas.sprites.length) sprite = GameCanvas.sprites[recordType];
    }

    // Shared by the constructor, Backdrop.setup and Effect.init: a level object joins the list.
    void place(int type, int x, int y, short[] p) {
        this.type = type;
        posX = homeX = x << 8;
        posY = homeY = y << 8;
        // The player keeps counters up to params[45].
        params = new int[this instanceof Backdrop ? 46 : 8];
        for (int i = 0; p != null && i < p.length && i < params.length; i++) params[i] = p[i];
        health = type == 9 ? (params[2] > 0 ? params[2] : 2) : 1;
        homeHealth = health;
        if ((type == 9 || type == 35) && params[0] != 0) flags = 1;
        if (type == 36) animIndex = params[0];
        flags |= 0x400000;
        // Objects made at run time sort after every record's link id.
        linkId = 32767;
        bounds = new int[4];
        GameCanvas.addEntity(this);
    }

    public static boolean isSolid(int attr) {
        return attr == 1;
    }

    // Script event 32: wakes every object of the given type.
    public static void activateType(int arg) {
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            if (GameCanvas.entityList[i].type == arg) GameCanvas.entityList[i].activate();
        }
    }

    public static void clearAll() {
        player = null;
    }

    public void setAnimation(int anim) {
        if (anim != animIndex) {
            animIndex = anim;
            frameIndex = 0;
            ended = false;
        }
    }

    public void nextFrame() {
        if (sprite == null || sprite.loaded == 0 || ++frameIndex >= sprite.frameCount(animIndex)) {
            frameIndex = 0;
            ended = true;
        }
    }

    public boolean animationEnded() {
        return ended;
    }

    public void resetOffset() {
        posX += offX;
        posY += offY;
        offX = offY = 0;
    }

    public void draw(Graphics g) {
        // The player is hidden by flag 0x800000 and blinks while invulnerable after a hit.
        if (this instanceof Backdrop && ((flags & 0x800000) != 0 || state != 5 && state != 6 && (timer & 2) != 0)) return;
        paint(g);
        // Script SetModule(bank, anim): an attachment drawn over the sprite.
        if (moduleState != 0 && moduleSub >= 0) {
            GameCanvas.sprites[moduleSub].drawAnimFrame(g, module, 0, ((posX + offX) >> 8) - GameCanvas.cameraX, ((posY + offY) >> 8) - GameCanvas.cameraY, 0, 0, 0);
        }
    }

    public void paint(Graphics g) {
        // A record whose bank is not in the game has no sprite, or an empty one, and draws nothing.
        if (sprite == null || sprite.loaded == 0) return;
        sprite.colorIndex = palette;
        sprite.drawAnimFrame(g, animIndex, frameIndex, ((posX + offX) >> 8) - GameCanvas.cameraX, ((posY + offY) >> 8) - GameCanvas.cameraY, 0, 0, 0);
    }

    // Every frame for types 7, 45, 35, 25, every 6th frame for the rest: wake or sleep by area.
    public void think() {
        if (type == 0) {
            // Cut-scene sprite: opcode 31 leaves a new velocity in params.
            if (params != null) {
                vx = params[0];
                vy = params[1];
                params = null;
            }
            offX += vx;
            offY += vy;
            return;
        }
        if (this instanceof Backdrop) {
            // Progress through the level for the HUD gauge.
            Backdrop.gaugePercent = (posX >> 8) * 100 / (GameCanvas.mapCols * 16);
            return;
        }
        // Shots are spent once they leave the view; other objects act within 154 px of it.
        int[] area = type == 7 ? GameCanvas.viewBounds : GameCanvas.wakeBounds;
        boolean near = health > 0 && posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3];
        if (near) flags |= 0x200000;
        else flags &= ~0x200000;
        awake = near && (flags & 0x400000) != 0;
        if (awake && type == 7 && state == 0) {
            // The camera leans toward the player's shots in flight.
            GameCanvas.avgX += posX;
            GameCanvas.avgY += posY;
            GameCanvas.bulletCount++;
        }
    }

    // Every frame for active objects, the checkpoint and the player.
    public void finish() {
        if (this instanceof Backdrop) {
            playerStep();
            return;
        }
        // Killed earlier in this frame.
        if (health <= 0) return;
        switch (type) {
            case 9:
                enemyStep();
                break;
            case 7:
                shotStep();
                break;
            case 33:
                if (state == 0 && reach()) {
                    state = 1;
                    // What the re-created player takes back after a retry from here.
                    Backdrop.respawnX = posX >> 8;
                    Backdrop.respawnY = posY >> 8;
                    Backdrop.checkpointReached = true;
                    Backdrop.respawnFacingLeft = (player.flags & 1) != 0;
                    Backdrop.respawnKills = player.params[44];
                    Backdrop.respawnPickups = player.params[45];
                    Backdrop.respawnHolstered = player.params[11] != 0;
                    GameCanvas.playSound(8);
                    GameCanvas.snapshotLevelState();
                }
                setAnimation(state);
                break;
            case 22:
                if (state == 0 && reach()) {
                    state = 1;
                    GameCanvas.startGame();
                }
                break;
            case 36:
                if (reach()) {
                    player.params[45]++;
                    if (params[0] == 1) player.health = Math.min(Backdrop.healthMax, player.health + Backdrop.healthMax / 4);
                    else if (params[0] == 2) GameCanvas.ammo = Math.min(999, GameCanvas.ammo + 10);
                    else if (params[0] == 3 && Backdrop.weaponPower < 3) Backdrop.weaponPower++;
                    GameCanvas.playSound(7);
                    health = 0;
                    GameCanvas.removeEntity(this);
                }
                break;
            case 35:
                rideStep();
                break;
            case 19:
                if (state == 0 && !GameCanvas.taskRunning && reach()) {
                    state = 1;
                    GameCanvas.startTask(params[0]);
                }
                break;
        }
    }

    public void release() {
        if (player.mount == this) player.mount = null;
        vx = 0;
    }

    public boolean isAlive() {
        return health > 0 && (flags & 0x40000) == 0;
    }

    public void activate() {
        flags |= 0x400000;
    }

    public void deactivate() {
        flags &= ~0x400000;
    }

    // The player is rebuilt from the Backdrop statics instead, and run-time objects have no id.
    public boolean isModified() {
        return id >= 0 && !(this instanceof Backdrop) && (posX != homeX || posY != homeY || state != 0 || health != homeHealth || ((flags & 0x400000) == 0) != startsOff);
    }

    public int[] saveState() {
        return new int[] {id, posX, posY, state, flags & 0x400001, health};
    }

    public void restoreState(int[] s) {
        posX = s[1];
        posY = s[2];
        // A rideable comes back parked: nobody is riding it after a retry.
        state = type == 35 ? 0 : s[3];
        flags = flags & ~0x400001 | s[4];
        health = s[5];
    }

    // Record field 4: the low byte is the draw layer, bit 0x100 makes the object start deactivated.
    public void applyLayerField(short v) {
        layer = v & 0xFF;
        startsOff = (v & 0x100) != 0;
        if (startsOff) flags &= ~0x400000;
    }

    private void playerStep() {
        // No input on the first frame: the key that started or continued the game is still down.
        boolean first = state < 0;
        if (first) {
            // First frame: respawn at the last checkpoint, or begin the level.
            if (Backdrop.checkpointReached) {
                posX = Backdrop.respawnX << 8;
                posY = Backdrop.respawnY << 8;
                flags = Backdrop.respawnFacingLeft ? flags | 1 : flags & ~1;
                motion[8] = Backdrop.respawnFacingLeft ? 8 : 0;
                params[44] = Backdrop.respawnKills;
                params[45] = Backdrop.respawnPickups;
                params[11] = Backdrop.respawnHolstered ? 1 : 0;
            } else {
                GameCanvas.ammo = Backdrop.stats[3];
                if (params[1] > 0) GameCanvas.startTask(params[1] - 1);
            }
            state = 0;
        }
        if (timer > 0) timer--;
        if (state == 5) {
            // Dying: the continue screen follows once the animation had its time.
            setAnimation(type == 100 ? 17 : 10);
            if (timer == 0) {
                state = 7;
                GameCanvas.resetToMenu();
            }
            return;
        }
        // State 7: dead and waiting; flag 0x800000: hidden and frozen by the script.
        if (state == 7 || (flags & 0x800000) != 0) return;
        // Knock-back lasts 4 of the 16 invulnerable frames; a stun lasts its whole timer.
        if (state == 3 && timer <= 12 || state == 6 && timer == 0) state = 0;
        boolean control = !first && state != 3 && state != 6;
        int[] t = Backdrop.stats;
        if (type == 100) {
            if (control) {
                // Left turns counter-clockwise (heading 4 is up), right clockwise.
                if (held(4112)) motion[8] = motion[8] + 1 & 15;
                else if (held(8256)) motion[8] = motion[8] + 15 & 15;
                int speed = held(1028) ? t[1] : held(2304) ? -t[1] / 2 : 0;
                vx = GameCanvas.cos256(motion[8] << 4) * speed;
                vy = -GameCanvas.sin256(motion[8] << 4) * speed;
                if (pressed(16416)) shoot();
            }
            move();
            motion[14] = vx;
            motion[15] = vy;
            flags = motion[8] >= 5 && motion[8] <= 11 ? flags | 1 : flags & ~1;
            if (control) state = vx != 0 || vy != 0 ? 1 : 0;
            setAnimation(state == 3 || state == 6 ? 16 : motion[8]);
        } else if (mount != null) {
            // Riding: the rideable places the player; up jumps off.
            if (control) state = 4;
            flags = flags & ~1 | mount.flags & 1;
            if (control && pressed(1028)) {
                GameCanvas.clearCurrentItem();
                vy = -t[2] << 8;
                state = 2;
            } else if (control && pressed(16416)) {
                shoot();
            }
            setAnimation(8 + (flags & 1));
        } else {
            if (control) {
                if (held(4112)) {
                    vx = -t[1] << 8;
                    flags |= 1;
                } else if (held(8256)) {
                    vx = t[1] << 8;
                    flags &= ~1;
                } else {
                    vx = 0;
                }
                if (pressed(1028) && (subFlags & 2) != 0) vy = -t[2] << 8;
                if (pressed(16416)) shoot();
            }
            fall();
            move();
            if (control) state = (subFlags & 2) == 0 ? 2 : vx != 0 ? 1 : 0;
            setAnimation((state == 1 ? 2 : state == 2 ? 4 : state == 3 || state == 6 ? 6 : 0) + (flags & 1));
        }
        int h = boxH() << 8;
        // Hazard cells hurt at the feet or the middle; falling out of the map kills.
        if (tile(posX, posY - 256) == 3 || tile(posX, posY - h / 2) == 3) hurt(10 + 5 * GameCanvas.difficulty, posX + ((flags & 1) != 0 ? -256 : 256));
        if (gravity != 0 && (posY >> 12) >= GameCanvas.layerRows[2] + 2) {
            health = 0;
            state = 5;
            timer = 12;
        }
        bounds[0] = posX - (boxW() << 7);
        bounds[1] = posY - h;
        bounds[2] = posX + (boxW() << 7);
        bounds[3] = posY;
    }

    private void shoot() {
        // Ammo is the HUD counter; params[11] (script event 18) holsters the weapon.
        if (GameCanvas.ammo <= 0 || params[11] != 0) return;
        GameCanvas.ammo--;
        Actor s;
        if (type == 100) {
            s = new Actor(7, 45, posX >> 8, (posY >> 8) - 6, null);
            s.vx = GameCanvas.cos256(motion[8] << 4) * 10;
            s.vy = -GameCanvas.sin256(motion[8] << 4) * 10;
        } else {
            s = new Actor(7, 6, posX >> 8, (posY >> 8) - centerOffset, null);
            s.vx = (flags & 1) != 0 ? -10 << 8 : 10 << 8;
            s.setAnimation(flags & 1);
        }
        s.layer = 50;
        GameCanvas.playSound(4);
    }

    // Damage to the player from fromX (8.8): knock-back away from it, then 16 safe frames.
    private void hurt(int damage, int fromX) {
        if (timer > 0 || health <= 0 || GameCanvas.isCheatOn(0)) return;
        GameCanvas.playSound(6);
        if ((health -= damage) <= 0) {
            health = 0;
            state = 5;
            timer = 12;
            vx = 0;
            GameCanvas.clearCurrentItem();
            return;
        }
        timer = 16;
        if (mount == null) {
            state = 3;
            vx = posX < fromX ? -3 << 8 : 3 << 8;
            vy = gravity != 0 ? -6 << 8 : 0;
        }
    }

    private void enemyStep() {
        int speed = (params[1] > 0 ? params[1] : 2) << 8;
        if (timer > 0) timer--;
        if (gravity == 0) {
            // Top-down: close in on the player.
            vx = Math.max(-speed, Math.min(speed, player.posX - posX));
            vy = Math.max(-speed, Math.min(speed, player.posY - posY));
            move();
        } else {
            vx = (flags & 1) != 0 ? -speed : speed;
            fall();
            move();
            int ahead = posX + (vx > 0 ? boxW() << 7 : -(boxW() << 7) - 256);
            int below = tile(ahead, posY + 256);
            // Turn at walls, at ledges and at the end of the patrol.
            if ((subFlags & 4) != 0 || (subFlags & 2) != 0 && !isSolid(below) && below != 2
                    || params[3] > 0 && Math.abs(posX - homeX) > params[3] << 8 && posX - homeX > 0 == vx > 0) {
                flags ^= 1;
            }
        }
        setAnimation(timer > 0 ? 2 : flags & 1);
        if (reach()) ((Actor) player).hurt(10 + 5 * GameCanvas.difficulty, posX);
    }

    private void shotStep() {
        // A spark goes once its animation has played.
        if (state == 1) {
            if (ended) health = 0;
            return;
        }
        posX += vx;
        posY += vy;
        if (isSolid(tile(posX, posY - 512))) {
            health = 0;
            spark();
            return;
        }
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            Actor a = GameCanvas.entityList[i];
            if (a.type == 9 && a.awake && a.health > 0 && touches(a)) {
                health = 0;
                a.timer = 3;
                if ((a.health -= Backdrop.weaponPower) <= 0) {
                    player.params[44]++;
                    GameCanvas.playSound(5);
                    GameCanvas.removeEntity(a);
                }
                a.spark();
                return;
            }
        }
    }

    private void rideStep() {
        if (state == 1) {
            int speed = (params[1] > 0 ? params[1] : 6) << 8;
            vx = (flags & 1) != 0 ? -speed : speed;
        } else {
            vx = 0;
        }
        fall();
        move();
        if (state == 1) {
            // It breaks on a wall or when it falls out of the map; removal drops the rider.
            if ((subFlags & 4) != 0 || (posY >> 12) >= GameCanvas.layerRows[2]) {
                health = 0;
                spark();
                GameCanvas.removeEntity(this);
                return;
            }
            player.posX = posX;
            player.posY = posY - (8 << 8);
            player.vx = vx;
            player.vy = 0;
            player.subFlags |= 2;
        } else if (GameCanvas.activeActor == null && player.mount == null && player.vy >= 0 && reach()) {
            GameCanvas.activeActor = this;
            state = 1;
            player.mount = this;
        }
        setAnimation(state == 0 ? 0 : 1 + (flags & 1));
    }

    // A spark at the middle of this object: bank 14, or bank 45 anim 1 on the final stage.
    private void spark() {
        boolean last = GameCanvas.isFinalStage();
        Actor s = new Actor(7, last ? 45 : 14, posX >> 8, (posY >> 8) - boxH() / 2, null);
        s.state = 1;
        s.layer = 55;
        s.setAnimation(last ? 1 : 0);
    }

    private void fall() {
        if (gravity != 0) vy = Math.min(vy + (gravity << 6), 15 << 8);
    }

    // Moves by vx, vy against solid tiles. Sets subFlags 2 on landing and 4 on meeting a wall.
    private void move() {
        int hw = boxW() << 7;
        int h = boxH() << 8;
        subFlags &= ~6;
        if (vx != 0) {
            int x = posX + vx;
            int edge = vx > 0 ? x + hw - 1 : x - hw;
            if (isSolid(tile(edge, posY - h + 256)) || isSolid(tile(edge, posY - h / 2)) || isSolid(tile(edge, posY - 256))) {
                x = vx > 0 ? (edge >> 12 << 12) - hw : ((edge >> 12) + 1 << 12) + hw;
                subFlags |= 4;
            }
            posX = x;
        }
        if (vy > 0) {
            int y = posY + vy;
            int row = (y - 1) >> 12;
            // Feet crossing into a new row land on solid or one-way cells.
            if (row > (posY - 1) >> 12 && (floor(posX - hw + 256, y - 1) || floor(posX, y - 1) || floor(posX + hw - 256, y - 1))) {
                y = row << 12;
                vy = 0;
                subFlags |= 2;
            }
            posY = y;
        } else if (vy < 0) {
            int y = posY + vy;
            if (isSolid(tile(posX - hw + 256, y - h)) || isSolid(tile(posX, y - h)) || isSolid(tile(posX + hw - 256, y - h))) {
                y = ((y - h >> 12) + 1 << 12) + h;
                vy = 0;
            }
            posY = y;
        }
    }

    private static boolean floor(int x, int y) {
        int a = tile(x, y);
        return isSolid(a) || a == 2;
    }

    // Tile attribute at an 8.8 world point; outside the map it is solid except below it.
    private static int tile(int x, int y) {
        int a = GameCanvas.getTileAt(x >> 12, y >> 12);
        return a == -1 && y < GameCanvas.layerRows[2] << 12 ? 1 : a;
    }

    private boolean touches(Actor o) {
        return Math.abs(posX - o.posX) < (boxW() + o.boxW()) << 7 && posY - (boxH() << 8) < o.posY && o.posY - (o.boxH() << 8) < posY;
    }

    // The player, alive and shown, touches this object.
    private boolean reach() {
        return player.health > 0 && (player.flags & 0x800000) == 0 && touches(player);
    }

    private int boxW() {
        switch (type) {
            case 18954:
            case 100: return 12;
            case 9: return 14;
            case 22: return 24;
            case 36: return 10;
            case 35: return 32;
            case 7: return 6;
            case 19: return params[1];
            default: return 16;
        }
    }

    private int boxH() {
        switch (type) {
            case 18954: return 24;
            case 100: return 12;
            case 33:
            case 22: return 32;
            case 36: return 10;
            case 35: return 8;
            case 7: return 4;
            case 19: return params[2];
            default: return 16;
        }
    }

    private static boolean held(int keys) {
        return GameCanvas.isKeyHeld(keys & ~Backdrop.lockedKeys);
    }

    private static boolean pressed(int keys) {
        return GameCanvas.isKeyPressed(keys & ~Backdrop.lockedKeys);
    }
}
