import java.util.ArrayList;
import java.util.List;

/**
 * A stage file /lvN as loadStageStep reads it: the stage's text bank, a version byte, the back
 * layer, the middle layer (not on the final stage), the collision layer, the object records and
 * the task scripts. The map is drawn in text, one character per 16 px tile:
 * '.' air, '#' ground (solid), '=' platform (one-way), '^' spikes (hazard); the other
 * characters are objects standing on the bottom-centre of their cell (see place and common).
 * Record roles and parameters are the ones Actor reads; each use says what its params mean.
 */
final class Stage {
    /** /phy: collision-layer value -> tile attribute (0 empty, 1 solid, 2 one-way platform, 3 hazard). */
    static final byte[] attributes = {0, 1, 2, 3};

    /** The middle-layer tile page that every normal stage names: grass top, earth, platform, spikes. */
    static final String frontPage = "/front";
    static final int[] frontColours = {0x30A030, 0x7A5230, 0xC8A060, 0xE02020};
    private static final int grass = 0;
    private static final int earth = 1;
    private static final int platform = 2;
    private static final int spikes = 3;
    private static final int empty = 255;

    // Record types: 0 player, 41 final-stage player, 1-4 walking enemies (each its own
    // bank), 8 a stain (an Effect whose frames the BLOOD property chooses), 11 exit,
    // 24 checkpoint, 26 pick-up, 101 trigger zone, 109 rideable object.
    static final int player = 0;
    static final int finalPlayer = 41;
    static final int stain = 8;
    static final int exit = 11;
    static final int checkpoint = 24;
    static final int pickUp = 26;
    static final int trigger = 101;
    static final int ride = 109;

    final String backPage;
    final int[] backColours;
    private final boolean finalStage;
    private final String[] texts;
    private final String[] map;
    private final List<short[]> records = new ArrayList<>();
    private final List<byte[]> tasks = new ArrayList<>();

    private Stage(int number, int sky, int horizon, String[] texts, String... map) {
        this.backPage = "/back" + number;
        this.finalStage = number == 7;
        // The back page: sky and the lower band (on the final stage, seen from above, two floor
        // shades, then the walls and the spikes, as it has no middle layer).
        this.backColours = finalStage ? new int[] {sky, horizon, 0x707080, 0xE02020}
                : new int[] {sky, horizon};
        this.texts = texts;
        this.map = map;
    }

    int cols() {
        return map[0].length();
    }

    int rows() {
        return map.length;
    }

    private char at(int col, int row) {
        return row < 0 ? '.' : map[row].charAt(col);
    }

    /** Adds a record: type, link id (the running record number), x, y, field 4, then the params. */
    Stage record(int type, int x, int y, int field4, int... params) {
        short[] r = new short[5 + params.length];
        r[0] = (short) type;
        r[1] = (short) records.size();
        r[2] = (short) x;
        r[3] = (short) y;
        r[4] = (short) field4;
        for (int i = 0; i < params.length; i++) {
            r[5 + i] = (short) params[i];
        }
        records.add(r);
        return this;
    }

    /** Adds a task; its index is the order of adding, from 0. */
    Stage task(Task t) {
        tasks.add(t.toByteArray());
        return this;
    }

    byte[] bytes() {
        int cols = cols(), rows = rows(), n = cols * rows;
        byte[] back = new byte[n], front = new byte[n], solid = new byte[n];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int i = row * cols + col;
                char c = at(col, row);
                solid[i] = (byte) (c == '#' ? 1 : c == '=' ? 2 : c == '^' ? 3 : 0);
                if (finalStage) {
                    back[i] = (byte) (c == '#' ? 2 : c == '^' ? 3 : row % 2);
                } else {
                    back[i] = (byte) (row < rows / 2 ? 0 : 1);
                    front[i] = (byte) (c == '#' ? (at(col, row - 1) == '#' ? earth : grass)
                            : c == '=' ? platform : c == '^' ? spikes : empty);
                }
            }
        }
        // Version 1 (99 would redirect to another file); the flip masks are all zero: no tile is
        // mirrored.
        ResourceMaker.Bytes b = new ResourceMaker.Bytes().raw(ResourceMaker.textBank(texts)).u8(1);
        layer(b, back).be32((n + 3) / 4).raw(new byte[(n + 3) / 4]).utf(backPage);
        if (!finalStage) {
            layer(b, front).be32((n + 3) / 4).raw(new byte[(n + 3) / 4]).utf(frontPage);
        }
        layer(b, solid);
        ResourceMaker.Bytes objects = new ResourceMaker.Bytes();
        for (short[] r : records) {
            objects.u8(r.length);
            for (short v : r) {
                objects.le16(v);
            }
        }
        b.be32(objects.size()).raw(objects.toByteArray());
        ResourceMaker.Bytes script = new ResourceMaker.Bytes().u8(tasks.size());
        for (byte[] t : tasks) {
            script.le16(t.length).raw(t);
        }
        return b.be32(script.size()).raw(script.toByteArray()).toByteArray();
    }

    /** A layer's size (little-endian shorts) and its tiles (after a big-endian count). */
    private ResourceMaker.Bytes layer(ResourceMaker.Bytes b, byte[] tiles) {
        return b.le16(cols()).le16(rows()).be32(tiles.length).raw(tiles);
    }

    /** Task opcodes as stepTask reads them (shorts little-endian). */
    static final class Task extends ResourceMaker.Bytes {
        Task event(int e, int arg) {
            u8(43).u8(e).u8(arg);
            return this;
        }

        Task waitFrames(int n) {
            u8(42).u8(n);
            return this;
        }

        Task camera(int x, int y, int frames) {
            u8(11).le16(x).le16(y).u8(frames);
            return this;
        }
    }

    /** Adds a record for each cell holding the letter, standing on the bottom-centre of the cell. */
    Stage place(char letter, int type, int field4, int... params) {
        for (int row = 0; row < rows(); row++) {
            for (int col = 0; col < cols(); col++) {
                if (at(col, row) == letter) {
                    record(type, col * 16 + 8, row * 16 + 16, field4, params);
                }
            }
        }
        return this;
    }

    // Draw layers (field 4): lower ones are drawn first.
    private static final int props = 10;
    private static final int items = 20;
    private static final int enemies = 30;
    private static final int hero = 40;

    /**
     * The usual objects: P the player (params: facing right, starts task 0 at the level start,
     * full health), C checkpoint, X exit, and the pick-ups * points, $ health, + ammo, ! weapon
     * (param: the kind).
     */
    private Stage common() {
        return place('P', player, hero, 0, 1, 0, 0, 0)
                .place('C', checkpoint, items).place('X', exit, items)
                .place('*', pickUp, items, 0).place('$', pickUp, items, 1)
                .place('+', pickUp, items, 2).place('!', pickUp, items, 3);
    }

    /** Task 0 of stages 2-7: the stage's goal (text 0) shown at the top for about three seconds. */
    private static Task goal() {
        return new Task().event(22, 0).waitFrames(36).event(26, 0).waitFrames(11);
    }

    static final Stage[] all = {
        // Stage 1: the intro cut-scene pans to the exit and shows a message box; a trigger zone
        // before the exit opens the pipe puzzle.
        new Stage(1, 0x87CEEB, 0xB0E0F0, new String[] {
            "Welcome! Run to the green door at the far right to finish the level. "
                    + "The flag on the way is a checkpoint. Press Fire to close this message."},
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            ".......*.............+........",
            "......====..........====......",
            ".P.....S....E....C...........X",
            "########^^####################",
            "##############################")
                // Enemy params: faces left?, speed px/frame, hit points, patrol distance px.
                .common().place('E', 1, enemies, 0, 2, 2, 48).place('S', stain, props)
                // The zone (task 1; 16 x 48 px, centred on x, rising from the ground) in column 25.
                .record(trigger, 25 * 16 + 8, 9 * 16, 0, 1, 16, 48)
                // Task 0: skippable (left soft key), keys locked, letterbox bars in, the script
                // camera pans to the exit, message box with text 0 (Fire closes it), then the
                // camera pans back and everything is undone.
                .task(new Task().event(19, 0).event(0, 1).event(4, 3).event(2, 1)
                        .camera(260, 19, 24).waitFrames(24).event(31, 0).waitFrames(100)
                        .camera(0, 19, 12).waitFrames(12).event(2, 0).event(4, 2).event(0, 0))
                // Task 1: the pipe puzzle on the smallest board (4 x 4).
                .task(new Task().event(30, 0)),
        // Stage 2: a cart to ride along the bank and a two-tile river; it breaks on the block
        // before the checkpoint, so the rider goes on foot from there.
        new Stage(2, 0x6FB7E0, 0x3C8CC8,
                new String[] {"Jump on the cart and ride it, or walk. Mind the river!"},
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..................$...........",
            ".................====.........",
            ".P..R.........E......#..C..F.X",
            "################^^############",
            "##############################")
                // The cart drives right at its default speed.
                .common().place('R', ride, props, 0, 0)
                .place('E', 2, enemies, 1, 2, 2, 32).place('F', 2, enemies, 1, 1, 3, 0)
                .task(goal()),
        // Stage 3: the caves; steps up and down.
        new Stage(3, 0x303048, 0x484060, new String[] {"The caves: climb the steps and watch the spikes."},
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            ".........*....................",
            "........###.........!.........",
            ".......#####.......===........",
            ".P....#######.E.........C..E.X",
            "################^^############",
            "##############################")
                .common().place('E', 3, enemies, 1, 2, 2, 40)
                .task(goal()),
        // Stage 4: the forest; two kinds of enemies and a platform bridge over a wide pit.
        new Stage(4, 0x9BD08C, 0x4E8A48, new String[] {"The forest: cross the pit on the platforms."},
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "...........*..*...............",
            "..........==..==..............",
            ".P.....E...........+..C..F...X",
            "#########^^^^^^###############",
            "##############################")
                .common().place('E', 4, enemies, 1, 2, 2, 32).place('F', 1, enemies, 1, 3, 2, 0)
                .task(goal()),
        // Stage 5: the ruins; stacked platforms and tougher enemies.
        new Stage(5, 0xC8B496, 0x8C7864, new String[] {"The ruins: the enemies here take more hits."},
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "...............$..............",
            "..............===.............",
            "...........*..................",
            "..........===.......===.......",
            ".P.....E..........C.......F..X",
            "#############^^###############",
            "##############################")
                .common().place('E', 2, enemies, 1, 2, 4, 40).place('F', 3, enemies, 1, 3, 4, 0)
                .task(goal()),
        // Stage 6: the tower; a wall to climb over.
        new Stage(6, 0x506080, 0x7080A0, new String[] {"The tower: climb over the wall to reach the top."},
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "...............!..............",
            "..............###.............",
            ".........==..#####..==........",
            ".P....E.....#######....C..F..X",
            "########^#####################",
            "##############################")
                .common().place('E', 4, enemies, 1, 3, 3, 32).place('F', 1, enemies, 1, 3, 3, 0)
                .task(goal()),
        // Stage 7, the final stage: seen from above (no gravity, no middle layer). The player
        // flies through a walled maze; enemies chase it.
        new Stage(7, 0x1A2A1A, 0x203020, new String[] {"The last flight: find the way to the exit."},
            "##############################",
            "#........#...........#.......#",
            "#.P......#....E......#.......#",
            "#........#...........#...E...#",
            "#....#...#....####...#.......#",
            "#....#........#..#...........#",
            "#....#...+....#..#...C...#...#",
            "#....#########...#########...#",
            "#....^.....E.............#.X.#",
            "#.................^......#...#",
            "##############################")
                // The final player's params: starts task 0, full health.
                .place('P', finalPlayer, hero, 1, 0)
                .place('C', checkpoint, items).place('X', exit, items).place('+', pickUp, items, 2)
                .place('E', 1, enemies, 0, 1, 2, 0)
                .task(goal()),
    };
}
