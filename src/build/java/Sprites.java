/**
 * The placeholder sprites: plain boxes whose colours tell things apart. Frame and animation
 * numbers are the ones GameCanvas (and, for the level banks, Actor) draws.
 */
final class Sprites {
    private Sprites() {
    }

    /**
     * The logo in /cm: anim 0 the still logo, anim 1 the intro (it must end, or the game stays on
     * its first screen), anim 2 the second logo screen.
     */
    static byte[] logo() {
        SpriteMaker s = new SpriteMaker();
        int logo = s.module(120, 40, 0x3060C0);
        int still = s.frame(logo, -60, -20);
        s.anim(1, still);
        // The intro grows the box up to the still logo.
        s.anim(3, s.frame(s.module(30, 10, 0x3060C0), -15, -5), s.frame(s.module(60, 20, 0x3060C0), -30, -10),
                s.frame(s.module(90, 30, 0x3060C0), -45, -15), still);
        s.anim(1, s.frame(s.module(100, 30, 0xE08020), -50, -15));
        return s.toBytes();
    }

    /** The resistor colour code, for the HUD digits. */
    private static final int[] digits = {
        0x202020, 0x8B4513, 0xE02020, 0xFF8C00, 0xFFE000, 0x20C020, 0x2060FF, 0x9030D0, 0x909090, 0xFFFFFF
    };

    /**
     * The HUD sprite in /cm. Frames: 0 the meter's rail (drawn over the meter's fill at (205, 50)),
     * 3-12 the digits 0-9, 14 the pause icon of the left soft key (1, 2 and 13 are unused).
     * Anims: 3 text finished, 4 more text (both at the bottom-right corner), 11 and 18 the HUD
     * panel along the bottom (normal and final stage, pivot (36, 176)), 19 the help-page arrows
     * round (110, 155), 20 the menu cursor, 22 the "new" marker, 25 and 26 the gauge track and its
     * marker (pivot (190, 13)); the others are unused.
     */
    static byte[] hud() {
        SpriteMaker s = new SpriteMaker();
        int spare = s.module(4, 4, 0x808080);
        s.frame(s.module(2, 104, 0xC0C0C0), 8, 0);
        s.frame(spare, 0, 0);
        s.frame(spare, 0, 0);
        // Digit d is a 6 x 10 box in the colour digits[d], standing on the pivot; each covers the
        // one drawn before it.
        for (int d = 0; d < 10; d++) {
            s.frame(s.module(6, 10, digits[d]), 0, -10);
        }
        s.frame(spare, 0, 0);
        s.frame(s.module(10, 10, 0xFFE060), 0, -10);
        int none = s.frame(spare, 0, 0);
        int done = s.frame(s.module(8, 8, 0x20C020), -10, -10);
        int more = s.module(8, 8, 0xFFE000);
        int[] more2 = {s.frame(more, -10, -10), s.frame(more, -10, -7)};
        // The panel is the strip left of the health bar (which starts at x 43), so it never
        // covers the bar.
        int panel = s.frame(s.module(42, 19, 0x283C64), -36, -19);
        int finalPanel = s.frame(s.module(42, 19, 0x402850), -36, -19);
        int arrow = s.module(6, 10, 0xFFFFFF);
        int[] arrows = {s.frame(arrow, -46, -5), s.frame(arrow, 40, -5)};
        int cursor = s.module(8, 8, 0xFF8000);
        int[] cursors = {s.frame(cursor, -4, -4), s.frame(cursor, -2, -4)};
        int newMark = s.frame(s.module(6, 6, 0xFF2020), -8, -9);
        int track = s.frame(s.module(4, 150, 0x606060), -2, 0);
        int marker = s.frame(s.module(12, 6, 0xFFE000), -6, -3);
        for (int a = 0; a < 27; a++) {
            switch (a) {
                case 3: s.anim(1, done); break;
                case 4: s.anim(2, more2); break;
                case 11: s.anim(1, panel); break;
                case 18: s.anim(1, finalPanel); break;
                case 19: s.anim(3, arrows); break;
                case 20: s.anim(2, cursors); break;
                case 22: s.anim(1, newMark); break;
                case 25: s.anim(1, track); break;
                case 26: s.anim(1, marker); break;
                default: s.anim(1, none); break;
            }
        }
        return s.toBytes();
    }

    // Mini-game pipe masks: bit 1 down, 2 left, 4 up, 8 right. A cell is 19 px; GameCanvas draws
    // a tile with its pivot 9 px above the cell's top-left corner.
    private static final int[] pipes = {5, 10, 3, 9, 12, 6};
    private static final int pipeColour = 0xB0B0B0;
    private static final int waterColour = 0x40A0FF;
    private static final int fullColour = 0x2060E0;

    /**
     * The mini-game sprite: anims 4g, 4g+2, 4g+3 (pipe pipes[g], water entering through its lower
     * or its higher bit; both end), 24 the cursor, 25 the board background at (111, 60), 26+4g the
     * filled pipe, 50/51 the top valve shut/opening (51 ends), 52/53 the bottom valve (53 ends).
     */
    static byte[] minigame() {
        SpriteMaker s = new SpriteMaker();
        int[][] anims = new int[54][];
        int[] ticks = new int[54];
        int spare = s.frame(s.module(2, 2, 0x808080), 0, 9);
        int cube = s.module(7, 7, waterColour);
        int centre = s.frame(cube, 6, 15);
        for (int g = 0; g < 6; g++) {
            int mask = pipes[g];
            int low = Integer.lowestOneBit(mask), high = Integer.highestOneBit(mask);
            anims[4 * g] = new int[] {pipe(s, mask, pipeColour)};
            anims[4 * g + 2] = new int[] {edge(s, cube, low), centre, edge(s, cube, high)};
            anims[4 * g + 3] = new int[] {edge(s, cube, high), centre, edge(s, cube, low)};
            anims[26 + 4 * g] = new int[] {pipe(s, mask, fullColour)};
        }
        int corner = s.module(5, 5, 0xFFFFFF);
        // The cursor: a white square running round the cell's corners.
        anims[24] = new int[] {s.frame(corner, 0, 9), s.frame(corner, 14, 9), s.frame(corner, 14, 23),
            s.frame(corner, 0, 23)};
        anims[25] = new int[] {s.frame(s.module(220, 176, 0x2E4A3A), -111, -60)};
        // The valves sit above the board's first cell and below its last cell; opening turns
        // them from red through orange to green.
        int[] valve = {s.module(19, 8, 0xD03030), s.module(19, 8, 0xFF9020), s.module(19, 8, 0x30D030)};
        anims[50] = new int[] {s.frame(valve[0], -57, -13)};
        anims[51] = new int[] {anims[50][0], s.frame(valve[1], -57, -13), s.frame(valve[2], -57, -13)};
        anims[52] = new int[] {s.frame(valve[0], 38, 71)};
        anims[53] = new int[] {anims[52][0], s.frame(valve[1], 38, 71), s.frame(valve[2], 38, 71)};
        ticks[51] = ticks[53] = 2;
        for (int a = 0; a < anims.length; a++) {
            s.anim(Math.max(ticks[a], 1), anims[a] != null ? anims[a] : new int[] {spare});
        }
        return s.toBytes();
    }

    /**
     * A pipe as one box reaching the sides it opens to: a bar for a straight, a 13 px square for a
     * corner.
     */
    private static int pipe(SpriteMaker s, int mask, int rgb) {
        if (mask == 5) {
            return s.frame(s.module(7, 19, rgb), 6, 9);
        }
        if (mask == 10) {
            return s.frame(s.module(19, 7, rgb), 0, 15);
        }
        return s.frame(s.module(13, 13, rgb), (mask & 8) != 0 ? 6 : 0, (mask & 1) != 0 ? 15 : 9);
    }

    /** A water cube at the middle of the side named by one mask bit. */
    private static int edge(SpriteMaker s, int cube, int side) {
        switch (side) {
            case 1: return s.frame(cube, 6, 21);
            case 2: return s.frame(cube, 0, 15);
            case 4: return s.frame(cube, 6, 9);
            default: return s.frame(cube, 12, 15);
        }
    }

    // Level banks, with the animation numbers Actor plays: every pivot is the bottom-centre of
    // the actor's box, even animations face right and odd ones left (a darker shade).

    /**
     * /spr: records of byte bank id, int block length, block; -1 ends. GameCanvas loads the banks
     * whose bit the stage sets (always 6, 14, 26, 28 on normal stages and 26, 45 on the final
     * one, plus each record type below 64 the stage uses) and skips the rest.
     */
    static byte[] banks() {
        ResourceMaker.Bytes b = new ResourceMaker.Bytes();
        bank(b, 0, player());
        int[] enemyColours = {0xD03030, 0xE07020, 0x9040C0, 0x208040};
        for (int i = 0; i < enemyColours.length; i++) {
            bank(b, 1 + i, enemy(enemyColours[i]));
        }
        bank(b, 6, shot());
        bank(b, 8, stain());
        bank(b, 11, exit());
        bank(b, 14, spark(0xFFFF80, false));
        bank(b, 24, checkpoint());
        bank(b, 26, pickUps());
        bank(b, 28, rideable());
        bank(b, 41, finalPlayer());
        bank(b, 45, spark(0xFF80FF, true));
        return b.u8(-1).toByteArray();
    }

    private static void bank(ResourceMaker.Bytes b, int id, byte[] block) {
        b.u8(id).be32(block.length).raw(block);
    }

    /** A box of w x h standing on the pivot. */
    private static int box(SpriteMaker s, int w, int h, int rgb) {
        return s.frame(s.module(w, h, rgb), -w / 2, -h);
    }

    /** The left-facing shade of a colour. */
    private static int dark(int rgb) {
        return (rgb >> 1) & 0x7F7F7F;
    }

    /**
     * Bank 0, the player (12 x 24): 0/1 stand, 2/3 walk (4 steps, bobbing), 4/5 jump (tucked),
     * 6/7 hurt (flashing white), 8/9 riding, 10 dying (a red box sinking; grey unless BLOOD is 1).
     */
    private static byte[] player() {
        SpriteMaker s = new SpriteMaker();
        int[][] f = new int[2][];
        for (int facing = 0; facing < 2; facing++) {
            int rgb = facing == 0 ? 0x3070FF : dark(0x3070FF);
            int body = s.module(12, 24, rgb), low = s.module(12, 22, rgb), tuck = s.module(12, 18, rgb);
            // stand, walk low, jump, riding
            f[facing] = new int[] {same(s, body, -6, -24), same(s, low, -6, -22), same(s, tuck, -6, -20),
                same(s, low, -6, -22)};
        }
        int white = same(s, s.module(12, 24, 0xFFFFFF), -6, -24);
        for (int facing = 0; facing < 2; facing++) {
            s.anim(1, f[facing][0]);
        }
        for (int facing = 0; facing < 2; facing++) {
            s.anim(1, f[facing][0], f[facing][1], f[facing][0], f[facing][1]);
        }
        for (int facing = 0; facing < 2; facing++) {
            s.anim(1, f[facing][2]);
        }
        for (int facing = 0; facing < 2; facing++) {
            s.anim(1, white, f[facing][0]);
        }
        for (int facing = 0; facing < 2; facing++) {
            s.anim(1, f[facing][3]);
        }
        s.anim(1, sinking(s, 12, 24, 0xC00000, 0x808080));
        return s.toBytes();
    }

    /** Four frames of a w x h box sinking into the ground; altRgb is shown unless BLOOD is 1. */
    private static int[] sinking(SpriteMaker s, int w, int h, int rgb, int altRgb) {
        int[] frames = new int[4];
        for (int i = 0; i < 4; i++) {
            int hi = h * (4 - i) / 4;
            frames[i] = s.frame(s.module(w, hi, rgb), -w / 2, -hi, s.module(w, hi, altRgb));
        }
        return frames;
    }

    /** Banks 1-4, walking enemies (14 x 16): 0/1 walk (2 steps), 2 hit flash. */
    private static byte[] enemy(int rgb) {
        SpriteMaker s = new SpriteMaker();
        for (int facing = 0; facing < 2; facing++) {
            int c = facing == 0 ? rgb : dark(rgb);
            s.anim(2, box(s, 14, 16, c), box(s, 14, 15, c));
        }
        s.anim(1, box(s, 14, 16, 0xFFFFFF));
        return s.toBytes();
    }

    /**
     * Bank 41, the final-stage player (12 x 12): 0-15 headings (the box leans 3 px toward the
     * heading), 16 hurt, 17 dying.
     */
    private static byte[] finalPlayer() {
        SpriteMaker s = new SpriteMaker();
        int body = s.module(12, 12, 0x40C0FF);
        for (int h = 0; h < 16; h++) {
            double a = Math.PI * h / 8;
            s.anim(1, s.frame(body, -6 + (int) Math.round(3 * Math.cos(a)),
                    -12 - (int) Math.round(3 * Math.sin(a))));
        }
        s.anim(1, box(s, 12, 12, 0xFFFFFF), s.frame(body, -6, -12));
        s.anim(1, sinking(s, 12, 12, 0xC00000, 0x808080));
        return s.toBytes();
    }

    /** Bank 8, the stain of record 8 (16 x 4): red, grey unless BLOOD is 1. */
    private static byte[] stain() {
        SpriteMaker s = new SpriteMaker();
        s.anim(1, s.frame(s.module(16, 4, 0xC00000), -8, -4, s.module(16, 4, 0x808080)));
        return s.toBytes();
    }

    /** Bank 6, the player's shot (6 x 4): 0 flying right, 1 flying left. */
    private static byte[] shot() {
        SpriteMaker s = new SpriteMaker();
        s.anim(1, box(s, 6, 4, 0xFFFF80));
        s.anim(1, box(s, 6, 4, dark(0xFFFF80)));
        return s.toBytes();
    }

    /**
     * Banks 14 and 45: a spark shrinking round its centre (4 steps, played once); the final
     * stage's bank 45 has the shot (4 x 4, centred) first.
     */
    private static byte[] spark(int rgb, boolean withShot) {
        SpriteMaker s = new SpriteMaker();
        if (withShot) {
            s.anim(1, s.frame(s.module(4, 4, rgb), -2, -2));
        }
        int[] frames = new int[4];
        for (int i = 0; i < 4; i++) {
            int size = 12 - 3 * i;
            frames[i] = s.frame(s.module(size, size, i % 2 == 0 ? 0xFFFFFF : rgb), -size / 2, -size / 2);
        }
        s.anim(1, frames);
        return s.toBytes();
    }

    /** Bank 24, the checkpoint (16 x 32): a flag, 0 red (not reached), 1 green blinking (reached). */
    private static byte[] checkpoint() {
        SpriteMaker s = new SpriteMaker();
        s.anim(1, box(s, 10, 32, 0xC04040));
        s.anim(3, box(s, 10, 32, 0x40E040), box(s, 10, 32, 0x90FF90));
        return s.toBytes();
    }

    /** Bank 11, the exit (24 x 32): a green door that glows. */
    private static byte[] exit() {
        SpriteMaker s = new SpriteMaker();
        s.anim(3, box(s, 24, 32, 0x20A040), box(s, 24, 32, 0x30D060));
        return s.toBytes();
    }

    /**
     * Bank 26, pick-ups (10 x 10) by kind: 0 points yellow, 1 health pink, 2 ammo grey-blue,
     * 3 weapon orange; each blinks.
     */
    private static byte[] pickUps() {
        SpriteMaker s = new SpriteMaker();
        int[] colours = {0xFFD700, 0xFF60A0, 0x80A0C0, 0xFF8000};
        for (int rgb : colours) {
            s.anim(3, box(s, 10, 10, rgb), s.frame(s.module(8, 8, rgb), -4, -9));
        }
        return s.toBytes();
    }

    /** Bank 28, the rideable cart (32 x 8): 0 idle, 1 driving right, 2 driving left (2 steps each). */
    private static byte[] rideable() {
        SpriteMaker s = new SpriteMaker();
        int rgb = 0x8B5A2B;
        s.anim(2, box(s, 32, 8, rgb), box(s, 32, 8, rgb));
        s.anim(1, box(s, 32, 8, rgb), box(s, 32, 7, rgb));
        s.anim(1, box(s, 32, 8, dark(rgb)), box(s, 32, 7, dark(rgb)));
        return s.toBytes();
    }

    /** A frame that looks the same whatever BLOOD says. */
    private static int same(SpriteMaker s, int module, int dx, int dy) {
        return s.frame(module, dx, dy, module);
    }
}
