/*
 * Boots the game once through GameHost to stage 1, stops its loop, and then drives play frame by
 * frame from the tests. Before each test, restart puts the shared static game back to a retry:
 * screen 5, cheats off, level state restored, the new player fetched, one frame run and the script
 * task stopped. step writes the keys, clamps the camera and runs one update. place writes
 * positions in fixed point (pixels << 8). Fields are read by name through GameHost, so a renamed
 * field breaks these tests at run time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level objects' rules on stage 1, stepped frame by frame once the game that loaded it is stopped. */
public class ActorRulesTest {
    /**
     * Key bits for keysHeld and keysPressedNow; step ORs the pressed key into the held ones, so a
     * just-pressed key also counts as held that frame.
     */
    private static final int LEFT = 4096, RIGHT = 8192, UP = 1024, DOWN = 2048, FIRE = 16384;
    private static GameHost game;
    private Object player;

    @BeforeClass
    public static void load() {
        game = GameHost.start().toMainMenu();
        game.choose("menuItems", 1022);
        game.waitFor("currentScreen", 21);
        game.tap(-5);
        game.skipTo("currentScreen", 5);
        // Stopping the loop leaves updateFrame to the tests alone, so frames happen only when step
        // calls it.
        game.stop();
    }

    // The stage as a retry without a checkpoint leaves it, after the player's first frame.
    @Before
    public void restart() {
        game.set("currentScreen", 5);
        game.set("cheatFlags", 0);
        // Clearing the snapshot first makes restoreLevelState rebuild the stage as if no
        // checkpoint had been reached.
        game.call("clearSnapshotState");
        game.call("restoreLevelState");
        // restoreLevelState creates a new player object, so the reference must be fetched again
        // after each restore.
        player = game.get("Actor.player");
        steps(1, 0);
        game.call("stopTask");
        // posX is in 1/256 px, so >> 8 gives pixels: the player starts at x 24.
        assertEquals(24, p("posX") >> 8);
    }

    @Test
    public void walksToTheMapsEdgeAndJumpsThroughAPlatformOntoIt() {
        steps(3, RIGHT);
        // Walking 4 px a frame: 24 + 3 * 4 = 36.
        assertEquals(36, p("posX") >> 8);
        assertEquals(1, p("state"));
        assertEquals(2, p("animIndex"));
        steps(10, LEFT);
        // Ten frames left would reach 36 - 40 = -4; the map edge stops the player at x 6 and sets
        // subFlags bit 4.
        assertEquals(6, p("posX") >> 8);
        assertEquals(4, p("subFlags") & 4);
        assertEquals(3, p("animIndex"));
        // A platform over x 96-159 at y 112, 32 px above the ground
        place(player, 104, 144);
        // UP is pressed for one frame only; the loop then follows the jump, at most 30 frames,
        // while state stays 2.
        step(0, UP);
        int top = 144;
        for (int i = 0; i < 30 && p("state") == 2; i++) {
            top = Math.min(top, p("posY") >> 8);
            steps(1, 0);
        }
        // The peak, 42 px above the ground at 144, clears the platform top at 112.
        assertEquals(102, top);
        assertEquals(112, p("posY") >> 8);
        assertEquals(2, p("subFlags") & 2);
        assertEquals(0, p("state"));
        // but falling from inside its cells goes through
        place(player, 104, 120);
        steps(6, 0);
        assertEquals(144, p("posY") >> 8);
    }

    @Test
    public void spikesAndEnemiesHurtUntilDeathEndsTheTry() {
        // Damage per hit depends on difficulty, e.g. 15 at difficulty 1.
        int damage = 10 + 5 * game.getInt("difficulty"), health = p("health");
        // Spikes fill a pit one tile deep at x 128-159
        place(player, 144, 160);
        steps(1, 0);
        assertEquals(health - damage, p("health"));
        assertEquals(3, p("state"));
        assertTrue(p("vx") < 0);
        // 16 frames safe, then safe by the no-damage cheat, then hurt again
        for (int i = 0; i < 21; i++) {
            // Iterations 0..14 run without cheats and 15..20 with the no-damage cheat, and health
            // must not change in any of them.
            game.set("cheatFlags", i < 15 ? 0 : 1);
            place(player, 144, 160);
            steps(1, 0);
            assertEquals(health - damage, p("health"));
        }
        game.set("cheatFlags", 0);
        place(player, 144, 160);
        steps(1, 0);
        assertEquals(health - 2 * damage, p("health"));
        Object enemy = find(9);
        place(player, 60, 144);
        place(enemy, 70, 144);
        // Clearing the timer lets the enemy's touch hurt at once instead of falling in the safe
        // frames.
        GameHost.put(player, "timer", 0);
        GameHost.put(enemy, "awake", true);
        // One enemy frame, run directly, checks the contact with the player.
        game.callOn(enemy, "finish");
        assertEquals(health - 3 * damage, p("health"));
        assertTrue(p("vx") < 0);
        GameHost.put(player, "timer", 0);
        // Health 5 is below any damage value, so this touch kills the player.
        GameHost.put(player, "health", 5);
        place(enemy, 70, 144);
        game.callOn(enemy, "finish");
        assertEquals(5, p("state"));
        for (int i = 0; i < 12; i++) {
            steps(1, 0);
            assertEquals(10, p("animIndex"));
        }
        // After 12 frames of the death animation the player leaves state 5 and the game moves to
        // screen 8.
        assertEquals(7, p("state"));
        assertEquals(8, game.getInt("currentScreen"));
    }

    @Test
    public void fallingOutOfTheMapKills() {
        // 16 * 13 places the player 13 rows of 16 px down.
        place(player, 60, 16 * 13);
        steps(1, 0);
        assertEquals(0, p("health"));
        assertEquals(5, p("state"));
    }

    @Test
    public void shotsCostAmmoHitEnemiesAndBreakOnWalls() {
        int ammo = game.getInt("ammo");
        Object enemy = find(9);
        place(player, 120, 144);
        place(enemy, 170, 144);
        step(0, FIRE);
        // The new shot is appended, so it is the last entity.
        Object shot = last();
        assertEquals(7, GameHost.num(shot, "type"));
        assertSame(game.<Object[]>get("sprites")[6], GameHost.of(shot, "sprite"));
        // The shot flies 10 px a frame.
        assertEquals(10 << 8, GameHost.num(shot, "vx"));
        assertEquals(ammo - 1, game.getInt("ammo"));
        // A hit takes the weapon's power off: 3 - 1, then 2 - 2
        GameHost.put(enemy, "health", 3);
        // Steps until the enemy's health changes, at most 10 frames, so a miss fails on the
        // asserts below instead of looping forever.
        for (int i = 0; i < 10 && GameHost.num(enemy, "health") == 3; i++) {
            steps(1, 0);
        }
        assertEquals(0, GameHost.num(shot, "health"));
        assertEquals(2, GameHost.num(enemy, "health"));
        game.set("Backdrop.weaponPower", 2);
        step(0, FIRE);
        for (int i = 0; i < 10 && GameHost.num(enemy, "health") == 2; i++) {
            steps(1, 0);
        }
        assertEquals(0, GameHost.num(enemy, "health"));
        // params[44] counts the kills.
        assertEquals(1, params()[44]);
        assertFalse(listed(enemy));
        // No shot without ammo or with the weapon put away
        game.set("ammo", 0);
        step(0, FIRE);
        assertEquals(0, game.getInt("ammo"));
        game.set("ammo", 5);
        // params[11] = 1 holsters the weapon, so FIRE fires nothing and keeps the ammo.
        params()[11] = 1;
        step(0, FIRE);
        assertEquals(5, game.getInt("ammo"));
        params()[11] = 0;
        // Fired into the map's left edge
        place(player, 8, 144);
        // One frame of LEFT turns the player to face the edge before firing.
        steps(1, LEFT);
        step(0, FIRE);
        shot = last();
        steps(1, 0);
        assertEquals(0, GameHost.num(shot, "health"));
        // On the wall the shot leaves an object in state 1 with sprite 14 at the end of the list.
        assertEquals(1, GameHost.num(last(), "state"));
        assertSame(game.<Object[]>get("sprites")[14], GameHost.of(last(), "sprite"));
    }

    @Test
    public void pickUpsCountAndGiveTheirKind() {
        int max = game.getInt("Backdrop.healthMax");
        GameHost.put(player, "health", max - 10);
        // 995 plus an ammo pick-up stops at 999, and weapon power 2 plus two power pick-ups stops
        // at 3.
        game.set("ammo", 995);
        game.set("Backdrop.weaponPower", 2);
        for (int kind : new int[] {0, 1, 2, 3, 3}) {
            Object item = game.make("Actor", 36, 26, 24, 144, new short[] {(short) kind});
            game.callOn(item, "finish");
            assertTrue((GameHost.num(item, "flags") & 0x40000) != 0);
        }
        // params[45] counts the pick-ups: all five.
        assertEquals(5, params()[45]);
        assertEquals(max, p("health"));
        assertEquals(999, game.getInt("ammo"));
        assertEquals(3, game.getInt("Backdrop.weaponPower"));
    }

    // PlayTest retries at the checkpoint; what the player takes back besides the place is left
    // here.
    @Test
    public void aRetryFromTheCheckpointKeepsWhatItHeld() {
        Object enemy = find(9), checkpoint = find(33);
        // The enemy is removed before the checkpoint, so the retry must not bring it back.
        game.call("removeEntity", enemy);
        params()[44] = 1;
        params()[45] = 2;
        game.set("ammo", 17);
        // Facing left when the checkpoint is touched, which the retry keeps in flags bit 0.
        steps(1, LEFT);
        place(player, GameHost.num(checkpoint, "posX") >> 8, 144);
        game.callOn(checkpoint, "finish");
        // Changes after the checkpoint that the retry must undo.
        params()[45] = 9;
        game.set("ammo", 1);
        game.call("restoreLevelState");
        player = game.get("Actor.player");
        steps(1, 0);
        assertEquals(1, p("flags") & 1);
        assertEquals(1, params()[44]);
        assertEquals(2, params()[45]);
        assertEquals(17, game.getInt("ammo"));
        assertEquals(1, GameHost.num(find(33), "state"));
        assertNull(find(9));
    }

    @Test
    public void theExitAndATriggerZoneActOnce() {
        Object exit = find(22), zone = find(19);
        place(player, GameHost.num(zone, "posX") >> 8, 144);
        game.set("taskRunning", true);
        // While a task runs, the zone does not fire and stays in state 0.
        game.callOn(zone, "finish");
        assertEquals(0, GameHost.num(zone, "state"));
        game.set("taskRunning", false);
        game.callOn(zone, "finish");
        assertEquals(1, game.getInt("taskIndex"));
        game.call("stopTask");
        // After its task has ended the zone does not start another.
        game.callOn(zone, "finish");
        assertFalse(game.get("taskRunning"));
        place(player, GameHost.num(exit, "posX") >> 8, 144);
        game.callOn(exit, "finish");
        assertEquals(7, game.getInt("currentScreen"));
        assertEquals(2, game.getInt("unlockedLevelCount"));
        game.set("currentScreen", 5);
        // With the screen set back to 5, a second touch of the exit leaves it there.
        game.callOn(exit, "finish");
        assertEquals(5, game.getInt("currentScreen"));
    }

    // PlayTest rides the cart until it breaks; jumping off is left here.
    @Test
    public void upJumpsOffTheRideable() {
        // A rideable (type 35) under the player, who lands on it within three frames.
        Object cart = game.make("Actor", 35, 109, 300, 144, new short[] {0, 0});
        place(player, 300, 144);
        steps(3, 0);
        assertSame(cart, GameHost.of(player, "mount"));
        assertEquals(8, p("animIndex"));
        step(0, UP);
        assertNull(GameHost.of(player, "mount"));
        // Jumping off also clears the game's activeActor.
        assertNull(game.get("activeActor"));
        assertTrue(p("vy") < 0);
    }

    // MenusAndModesTest turns the final stage's player and flies forward; the rest is left here.
    @Test
    public void theFinalStagePlayerFacesLeftBacksUpAndShootsAlongItsHeading() {
        // No gravity, so the flying player moves only by its own input; finally puts back 8 for
        // the other tests.
        game.set("Actor.gravity", 0);
        try {
            game.call("removeEntity", player);
            player = game.make("Backdrop");
            // Type 100 at (40, 100), facing right, no intro task, full health.
            game.callOn(player, "setup", 100, 40, 100, false, 0, 0);
            game.set("Actor.player", player);
            steps(1, 0);
            int[] motion = GameHost.of(player, "motion");
            // Heading 8 turns the player to face left, as setup does for a left-facing start.
            motion[8] = 8;
            steps(1, 0);
            assertEquals(1, p("flags") & 1);
            motion[8] = 0;
            // DOWN backs the player up 2 px, from x 40 to 38, and it faces right again.
            steps(1, DOWN);
            assertEquals(38, p("posX") >> 8);
            assertEquals(0, p("flags") & 1);
            motion[8] = 4;
            step(0, FIRE);
            assertEquals(0, GameHost.num(last(), "vx"));
            // With heading 4 the shot goes straight up at 10 px a frame.
            assertEquals(-10 << 8, GameHost.num(last(), "vy"));
        } finally {
            game.set("Actor.gravity", 8);
        }
    }

    // One frame of play: keys held and just pressed, the camera, then the objects.
    private static void step(int held, int pressed) {
        game.set("keysHeld", held | pressed);
        game.set("keysPressedNow", pressed);
        // The camera is clamped before the objects move, as the game's own frame does.
        game.call("clampCamera");
        game.call("updateFrame");
    }

    private static void steps(int n, int held) {
        for (int i = 0; i < n; i++) {
            step(held, 0);
        }
    }

    // Moves an object; the camera jumps to a moved player.
    private void place(Object a, int x, int y) {
        // Positions are stored << 8, in 1/256 px.
        GameHost.put(a, "posX", x << 8);
        GameHost.put(a, "posY", y << 8);
        // vy is cleared so the placed object falls from rest.
        GameHost.put(a, "vy", 0);
        if (a == player) {
            // Recentering keeps the camera on a player that was moved far.
            game.call("centerCameraOnPlayer");
        }
    }

    private int p(String field) {
        return GameHost.num(player, field);
    }

    private int[] params() {
        return GameHost.of(player, "params");
    }

    private static Object last() {
        // New objects are appended, so the last live slot holds the newest.
        return game.<Object[]>get("entityList")[game.getInt("entityCount") - 1];
    }

    private static Object find(int type) {
        Object[] list = game.get("entityList");
        for (int i = 0; i < game.getInt("entityCount"); i++) {
            if (GameHost.num(list[i], "type") == type) {
                return list[i];
            }
        }
        // Returns the first object of the type, or null if none is in the live part of the list.
        return null;
    }

    private static boolean listed(Object a) {
        // Only the first entityCount slots of entityList are live.
        return Arrays.asList(game.<Object[]>get("entityList")).subList(0, game.getInt("entityCount")).contains(a);
    }
}
