/*
 * Plays the game in MicroEmulator through GameHost. Each test starts a fresh game, presses keys on
 * its canvas, and checks GameCanvas fields read by name and pixels of the drawn screen. Helpers
 * wrap the common paths: reaching a level by New game or Continue, skipping the cut-scene, and
 * running right with automatic jumps and shots. Most steps wait on field values or count frames.
 * Positions are fixed-point values shifted down to pixels, then turned into 16-pixel tile cells.
 * The game field is replaced on restart, so the @After hook stops the instance in use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starting the game and playing its levels as a player does: the MIDlet in MicroEmulator, keys
 * on its canvas, checked on GameCanvas's state and on what was drawn.
 */
public class PlayTest {
    /**
     * Key codes handed to press, tap and release; these are the values the canvas reacts to in
     * these tests.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /**
     * Colours as RGB ints for shows(): the health bar fill, and the colour left behind where the
     * bar has shrunk.
     */
    private static final int HEALTH = 15745862, HEALTH_BACK = 5777201;

    /**
     * JUnit 4 builds a new PlayTest for every test method, so each test starts its own game here
     * and stop() ends it.
     */
    private GameHost game = GameHost.start();

    @After
    public void stop() {
        game.stop();
    }

    private int screen() {
        return game.getInt("currentScreen");
    }

    /**
     * Waits for the screen, then checks lastScreen, so the test fails if the screen was reached
     * from any other screen than from.
     */
    private void toScreen(int screen, int from) {
        game.waitFor("currentScreen", screen);
        assertEquals("the screen before " + screen, from, game.getInt("lastScreen"));
    }

    private boolean playing() {
        return game.get("taskRunning");
    }

    /** Main menu, New game, Normal: level 1 with its cut-scene running. */
    private void newGame() {
        game.toMainMenu();
        game.choose("menuItems", 1022);
        game.waitFor("currentScreen", 21);
        game.tap(FIRE);
        game.toLevel();
    }

    private void skipCutScene() {
        game.waitFor("leftSoftKeyText", 1036);
        game.tap(LSK);
        // The cut-scene runs while taskRunning is true; LSK ends it.
        game.waitUntil("the cut-scene ends", () -> !playing(), 2000);
        game.waitFor("fadeState", 0);
        // The last black frame's paint sets it to 0; the frame after it draws the level
        game.waitFor("blackFrames", 0);
        game.frames(2);
    }

    /** "37" unlocks every level (a cheat code), then Continue picks level index n. */
    private void continueAt(int n) {
        game.toMainMenu();
        game.cheat("37");
        game.choose("menuItems", 1037);
        game.waitFor("currentScreen", 12);
        // Each Down moves the cursor one entry, so n presses select index n; continueAt(2) then
        // expects level 2.
        for (int i = 0; i < n; i++) {
            game.tap(DOWN);
        }
        game.tap(FIRE);
        game.toLevel();
    }

    private int x() {
        // posX holds pixels in fixed point with 8 fraction bits: 6144 >> 8 gives 24 px, the start
        // x the tests expect.
        return game.player("posX") >> 8;
    }

    private int y() {
        return game.player("posY") >> 8;
    }

    private int tile(int px, int py) {
        // Tiles are 16 px square: tile(128, 96) reads column 8, row 6.
        return game.<Integer>call("getTileAt", px >> 4, py >> 4);
    }

    private void hold(int key, String what, BooleanSupplier until) {
        game.press(key);
        try {
            game.waitUntil(what, until, 20000);
        } finally {
            game.release(key);
        }
    }

    /** Runs right as a player would until the condition holds: jumps walls and gaps, shoots enemies ahead. */
    private void runRight(String what, BooleanSupplier until) {
        game.press(RIGHT);
        try {
            // Each pass spends one frame or one tap; 400 passes is the bound before the test
            // fails.
            for (int i = 0; !until.getAsBoolean(); i++) {
                assertTrue("still running right for " + what, i < 400);
                int x = x(), y = y();
                // Only while the value-2 bit of subFlags is set, it jumps. It does so when the
                // tile 10 px ahead and 8 px above y is type 1, or when the tile 14 px ahead and 8
                // px below y is not type 1.
                if ((game.player("subFlags") & 2) != 0 && (tile(x + 10, y - 8) == 1 || tile(x + 14, y + 8) != 1)) {
                    game.tap(UP);
                } else if (i % 3 == 0 && enemy(1, 100) != null) {
                    game.tap(FIRE);
                } else {
                    game.frames(1);
                }
            }
        } finally {
            game.release(RIGHT);
        }
    }

    /** A walking enemy alive dx in [from, to) px from the player and within 20 px of its height, or null. */
    private Object enemy(int from, int to) {
        Object[] list = game.get("entityList");
        // Scans only the first entityCount slots of entityList, and skips null slots.
        for (int i = 0; i < game.getInt("entityCount"); i++) {
            Object a = list[i];
            // Type 9 with positive health counts here as a live walking enemy.
            if (a != null && GameHost.<Integer>of(a, "type") == 9 && GameHost.<Integer>of(a, "health") > 0) {
                int dx = (GameHost.<Integer>of(a, "posX") >> 8) - x(), dy = (GameHost.<Integer>of(a, "posY") >> 8) - y();
                // from is inclusive and to exclusive: enemy(1, 100) matches dx 1..99, but not an
                // enemy at the player's own x.
                if (dx >= from && dx < to && Math.abs(dy) < 20) {
                    return a;
                }
            }
        }
        return null;
    }

    private int kills() {
        // Slot 44 of the player's params array is read as the kill count; the combat test expects
        // it to rise by one per kill.
        return ((int[]) GameHost.of(game.get("Actor.player"), "params"))[44];
    }

    @Test
    public void startsThroughLogoNoticeSoundQuestionAndTitleToTheMainMenu() {
        // Screen 100 is current at once, before the logo screen 0.
        assertEquals(100, screen());
        game.waitFor("currentScreen", 0);
        game.frames(2);
        // The logo on white
        assertEquals(0xFFFFFF, game.pixel(0, 0));
        assertNotEquals(0xFFFFFF, game.pixel(110, 76));
        toScreen(26, 0);
        toScreen(27, 26);
        game.frames(1);
        assertTrue("the notice in dark text on white", game.pixel(0, 0) == 0xFFFFFF && game.shows(0x102060, 0, 60, 220, 50));
        toScreen(2, 27);
        game.tap(FIRE);
        toScreen(3, 2);
        game.tap(UP);
        toScreen(99, 3);
        toScreen(6, 99);
        game.frames(2);
        // The menu in white text, the cursor on its first entry, the Select label
        assertEquals(1022, ((short[]) game.get("menuItems"))[game.getInt("menuIndex")]);
        assertTrue(game.shows(0xFFFFFF, 40, 30, 140, 110) && game.shows(0xFFFFFF, 0, 166, 40, 10));
        assertEquals(1035, game.getInt("leftSoftKeyText"));
        // A paint draws with the Graphics it is handed, not with the one of the first paint
        Image image = Image.createImage(220, 176);
        int[] drawn = new int[220 * 176];
        // freeze holds the loop so no frame paints meanwhile; a non-white pixel in the image shows
        // paint used the Graphics it was given.
        game.freeze().callOn(game.canvas(), "paint", image.getGraphics());
        image.getRGB(drawn, 0, 220, 0, 0, 220, 176);
        assertTrue(Arrays.stream(drawn).anyMatch(p -> (p & 0xFFFFFF) != 0xFFFFFF));
    }

    @Test
    public void soundQuestionSwitchesSoundOnOrOff() {
        game.skipTo("currentScreen", 2);
        // The question opens on index 1, so Fire at once answers No: sound off and no sound id.
        assertEquals("No is offered first", 1, game.getInt("optionIndex"));
        game.tap(FIRE);
        game.waitFor("currentScreen", 3);
        assertFalse(game.get("soundEnabled"));
        assertEquals(-1, game.getInt("currentSoundId"));

        // restart hands back a new host; storing it in game lets stop() end the new one.
        game = game.restart();
        game.skipTo("currentScreen", 2);
        game.tap(UP);
        assertEquals(0, game.getInt("optionIndex"));
        game.frames(1);
        // The cursor sits on the Yes row now
        assertTrue(game.shows(0xFFD040, 0, 74, 220, 10));
        game.tap(FIRE);
        game.waitFor("currentScreen", 3);
        assertTrue(game.get("soundEnabled"));
        assertEquals("the title music plays", 0, game.getInt("currentSoundId"));
        Player music = game.get("soundPlayer");
        // stopSound must close the Player, not only stop it; CLOSED is checked on the Player read
        // before the call.
        game.call("stopSound");
        assertEquals(Player.CLOSED, music.getState());
    }

    @Test
    public void newGameAsksFirstWhenThereIsProgress() {
        game.toMainMenu();
        assertEquals("no Continue without progress", 1022, ((short[]) game.get("menuItems"))[0]);
        game.choose("menuItems", 1022);
        toScreen(21, 6);
        // With no saved progress, New game goes straight to screen 21 with two choices; Up then
        // Fire picks the first, giving difficulty 0.
        assertArrayEquals(new short[] {1062, 1063}, game.get("menuItems"));
        game.tap(UP);
        game.tap(FIRE);
        toScreen(1, 21);
        game.toLevel();
        assertEquals(1, game.getInt("lastScreen"));
        assertEquals(0, game.getInt("level"));
        assertEquals("Easy", 0, game.getInt("difficulty"));

        // The first run reached level 0, which is kept across the restart, so the menu now leads
        // with Continue.
        game = game.restart().toMainMenu();
        assertEquals("Continue comes first", 1037, ((short[]) game.get("menuItems"))[0]);
        game.choose("menuItems", 1022);
        toScreen(14, 6);
        assertEquals(1071, game.getInt("promptTextId"));
        // Fire on the prompt's first choice returns to menu 6 and keeps level 0. Up then Fire
        // picks the other answer, which sets level to -1.
        game.tap(FIRE);
        toScreen(6, 14);
        assertEquals("No keeps the progress", 0, game.getInt("level"));
        game.choose("menuItems", 1022);
        game.waitFor("currentScreen", 14);
        game.tap(UP);
        game.tap(FIRE);
        toScreen(21, 14);
        assertEquals("Yes erases it", -1, game.getInt("level"));
        // Down moves to the second choice, so this run gets difficulty 1.
        game.tap(DOWN);
        game.tap(FIRE);
        game.toLevel();
        assertEquals(0, game.getInt("level"));
        assertEquals(1, game.getInt("difficulty"));
    }

    @Test
    public void continuePicksAnUnlockedLevel() {
        continueAt(2);
        assertEquals(1, game.getInt("lastScreen"));
        assertEquals(2, game.getInt("level"));
        // Stage 3's steps stand where stage 1 has air
        assertEquals(1, tile(8 * 16, 6 * 16));
    }

    @Test
    public void walkJumpFireGetHurtKillAndTheHudAndCameraFollow() {
        newGame();
        skipCutScene();
        assertTrue(game.shows(HEALTH, 150, 163, 10, 4));
        int ammo = game.getInt("ammo");
        // Copies pixel rows 161 to 172 of the 220-px-wide screen, to see the ammo counter change
        // after a shot.
        int[] counter = Arrays.copyOfRange(game.pixels(), 161 * 220, 173 * 220);
        game.tap(FIRE);
        game.frames(2);
        assertEquals(ammo - 1, game.getInt("ammo"));
        assertFalse("the counter is redrawn", Arrays.equals(counter, Arrays.copyOfRange(game.pixels(), 161 * 220, 173 * 220)));

        int camera = game.getInt("cameraX");
        game.press(RIGHT);
        // Walking right to x 108 brings the player to the pit; state 1 is read while walking.
        game.waitUntil("walking to the pit", () -> x() >= 108, 20000);
        assertEquals(1, game.player("state"));
        game.tap(UP);
        game.waitUntil("in the air", () -> y() < 130, 1000);
        game.waitUntil("over the pit", () -> x() >= 172, 3000);
        game.release(RIGHT);
        game.waitUntil("landed", () -> game.player("state") == 0, 3000);
        assertEquals(144, y());
        assertTrue("the camera follows", game.getInt("cameraX") > camera + 40);
        int gauge = game.getInt("Backdrop.gaugePercent");
        // The marker sits lower the less progress there is: gauge 40 puts its top at 10 +
        // 150*60/100 = 100 px.
        assertTrue("the gauge marks the progress", gauge > 0 && game.shows(0xFFE000, 184, 10 + 150 * (100 - gauge) / 100, 12, 6));

        // Takes the first live walking enemy within 200 px on either side.
        Object enemy = enemy(-200, 200);
        game.waitUntil("the enemy touches the player", () -> game.player("health") < 100, 15000);
        // One touch costs 15 of the 100 health.
        assertEquals(85, game.player("health"));
        game.frames(2);
        // After the hit, the back colour shows at x 150 while the fill still shows at x 100, so
        // only the right part emptied.
        assertTrue("the bar shrinks", game.shows(HEALTH_BACK, 150, 163, 10, 4) && game.shows(HEALTH, 100, 163, 10, 4));
        int kills = kills();
        // Up to 8 rounds of facing the enemy by its x, shooting and letting 3 frames pass; stops
        // once its health is 0.
        for (int i = 0; i < 8 && GameHost.<Integer>of(enemy, "health") > 0; i++) {
            game.tap(GameHost.<Integer>of(enemy, "posX") >> 8 < x() ? LEFT : RIGHT);
            game.tap(FIRE);
            game.frames(3);
        }
        assertEquals(0, (int) GameHost.of(enemy, "health"));
        // The dead enemy is no longer found, since enemy() skips health 0.
        assertNull(enemy(-200, 200));
        assertEquals(kills + 1, kills());
    }

    @Test
    public void cutSceneShowsItsMessageUntilFireAndTheLeftSoftKeySkipsIt() {
        newGame();
        game.waitFor("leftSoftKeyText", 1036);
        assertTrue(playing());
        // Right is held during the cut-scene, but x stays at 24 because the keys are locked.
        hold(RIGHT, "the camera on its way", () -> game.getInt("cameraX") > 100);
        assertEquals("the keys are locked", 24, x());
        game.waitFor("overlayState", 2);
        assertEquals("the camera shows the exit", 260, game.getInt("cameraX"));
        game.frames(2);
        int box = game.pixel(2, 88);
        assertTrue("the message in white", game.shows(0xFFFFFF, 0, 64, 220, 48));
        game.tap(FIRE);
        // Fire closes the message at once, before any frame runs.
        assertEquals(-1, game.getInt("overlayState"));
        game.frames(2);
        assertNotEquals(box, game.pixel(2, 88));
        assertTrue("the cut-scene goes on", playing());
        game.tap(LSK);
        // LSK ends the cut-scene within the tap, so the checks after it need no wait.
        assertFalse(playing());
        assertEquals(5, screen());
        assertEquals(1019, game.getInt("leftSoftKeyText"));
        assertEquals(0, game.getInt("Backdrop.lockedKeys"));
        game.waitUntil("the camera back on the player", () -> game.getInt("cameraX") == 0, 5000);
        hold(RIGHT, "walking", () -> x() > 40);
    }

    @Test
    public void checkpointDeathRetryFromItAndGiveUp() {
        newGame();
        skipCutScene();
        // Running past x 290 passes the checkpoint, which sets the respawn x to 280.
        runRight("past the checkpoint", () -> x() >= 290);
        assertTrue(game.get("Backdrop.checkpointReached"));
        assertEquals(280, game.getInt("Backdrop.respawnX"));
        hold(LEFT, "into the spike pit", () -> x() <= 150);
        game.skipUntil("the player dies", () -> screen() == 8);
        assertEquals(5, game.getInt("lastScreen"));
        game.waitFor("leftSoftKeyText", 1014);
        assertEquals(1015, game.getInt("rightSoftKeyText"));
        game.frames(6);
        assertTrue("the text on the black wipe", game.pixel(0, 0) == 0 && game.shows(0xFFFFFF, 0, 70, 220, 36));
        game.tap(FIRE);
        // Fire retries from the checkpoint: back on screen 5 at x 280, with full health and one
        // death counted.
        toScreen(5, 8);
        game.frames(1);
        assertEquals(280, x());
        assertEquals(100, game.player("health"));
        assertEquals(1, game.getInt("deathCount"));
        assertFalse("no cut-scene at a checkpoint", playing());
        hold(LEFT, "into the spike pit", () -> x() <= 150);
        game.skipUntil("the player dies", () -> screen() == 8);
        // RSK on the death screen gives up and goes to the main menu 6.
        game.tap(RSK);
        toScreen(6, 8);
    }

    @Test
    public void pauseResumeRestartOptionsHelpMainMenuAndExit() {
        newGame();
        skipCutScene();
        game.tap(LSK);
        toScreen(11, 5);
        // The six pause entries in order; choose() below picks them by these ids.
        assertArrayEquals(new short[] {1018, 1014, 1023, 1024, 1015, 1026}, game.get("pauseMenuItems"));
        game.frames(1);
        assertTrue(game.shows(0xFFFFFF, 40, 40, 140, 90));
        game.tap(FIRE);
        toScreen(5, 11);
        hold(RIGHT, "walking", () -> x() >= 60);
        game.tap(LSK);
        game.choose("pauseMenuItems", 1014);
        toScreen(14, 11);
        assertEquals(1080, game.getInt("promptTextId"));
        // Up then Fire confirms the restart; the level starts over at x 24 with its cut-scene.
        game.tap(UP);
        game.tap(FIRE);
        toScreen(5, 14);
        game.frames(1);
        assertEquals("restarted", 24, x());
        skipCutScene();

        game.tap(LSK);
        game.choose("pauseMenuItems", 1023);
        toScreen(16, 11);
        assertArrayEquals("no difficulty or reset in a level", new short[] {1055, 1056}, game.get("menuItems"));
        // RSK backs out of options and help to the pause menu 11.
        game.tap(RSK);
        toScreen(11, 16);
        game.choose("pauseMenuItems", 1024);
        toScreen(22, 11);
        game.tap(RSK);
        toScreen(11, 22);
        game.choose("pauseMenuItems", 1015);
        toScreen(14, 11);
        assertEquals(1068, game.getInt("promptTextId"));
        game.tap(UP);
        game.tap(FIRE);
        // Leaving to the main menu passes through screen 99 before 6, as at start-up.
        toScreen(99, 14);
        toScreen(6, 99);

        // This game's progress makes Continue available; Fire then opens the current level.
        game.choose("menuItems", 1037);
        game.tap(FIRE);
        game.toLevel();
        skipCutScene();
        game.tap(LSK);
        game.choose("pauseMenuItems", 1026);
        toScreen(14, 11);
        assertEquals(1067, game.getInt("promptTextId"));
        game.tap(UP);
        game.press(FIRE);
        game.release(FIRE);
        // The MIDlet has ended once MicroEmulator has no context for it.
        game.waitUntil("the MIDlet ends", () -> MIDletBridge.getMIDletContext(game.midlet) == null, 5000);
    }

    @Test
    public void anInterruptionLeavesTheGameOnItsPauseMenu() {
        newGame();
        skipCutScene();
        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas. The game sets its pause flag, and it comes
        // back on pause menu 11 from 5 once the canvas is current again.
        display.setCurrent(new Form("Call"));
        game.waitUntil("the canvas hidden", () -> game.get("g_isGamePaused"), 3000);
        display.setCurrent(canvas);
        toScreen(11, 5);
        game.frames(2);
        assertTrue("the pause menu drawn", game.shows(0xFFFFFF, 40, 40, 140, 90));
        game.tap(FIRE);
        toScreen(5, 11);
    }

    @Test
    public void exitResultsNextLevelAndTheBestScoreSaved() {
        continueAt(2);
        runRight("the exit", () -> screen() != 5);
        toScreen(7, 5);
        game.tap(FIRE);
        toScreen(15, 7);
        game.tap(FIRE);
        // A single Fire on results brings resultsTick to 20 or more, read here as every line
        // shown.
        assertTrue("a first press shows every line", game.getInt("resultsTick") >= 20);
        game.frames(1);
        int score = game.getInt("levelScore");
        assertTrue(score > 0);
        assertTrue(game.get("newHighScore"));
        // The best score is stored by level index, here index 2.
        assertEquals(score, ((int[]) game.get("highScores"))[2]);
        assertTrue(game.shows(0xFFFFFF, 100, 125, 110, 15));
        assertEquals(1037, game.getInt("leftSoftKeyText"));
        game.tap(FIRE);
        toScreen(1, 15);
        game.toLevel();
        assertEquals(3, game.getInt("level"));

        game = game.restart();
        game.skipTo("currentScreen", 2);
        // The same value is read after a restart, so the score outlives the instance.
        assertEquals(score, ((int[]) game.get("highScores"))[2]);
    }

    @Test
    public void rideTheCartAndLeaveItWhenItIsGone() {
        continueAt(1);
        hold(RIGHT, "on the cart", () -> GameHost.of(game.get("Actor.player"), "mount") != null);
        Object cart = GameHost.of(game.get("Actor.player"), "mount");
        game.frames(2);
        assertEquals(4, game.player("state"));
        assertEquals(cart, game.get("activeActor"));
        // Read with the loop held between frames, so the frame count and the position agree
        game.freeze();
        int x = x(), frame = game.getInt("animFrame"), camera = game.getInt("cameraX");
        // Clearing the pause flag lets frames run again after freeze.
        game.set("g_isGamePaused", false);
        game.frames(6);
        game.freeze();
        // The cart carries the player 6 px per animation frame: 10 frames after the snapshot x
        // must be x + 60.
        assertEquals("carried along, 6 px a frame", x + 6 * (game.getInt("animFrame") - frame), x());
        assertTrue("the camera follows", game.getInt("cameraX") > camera + 20);
        game.set("g_isGamePaused", false);
        game.waitUntil("the cart is gone", () -> GameHost.<Integer>of(cart, "health") == 0, 10000);
        game.frames(1);
        assertEquals("it broke on the block", 320, GameHost.<Integer>of(cart, "posX") >> 8);
        assertNull(GameHost.of(game.get("Actor.player"), "mount"));
        assertNull(game.get("activeActor"));
        game.waitUntil("back on its feet", () -> game.player("state") == 0, 2000);
        assertEquals(144, y());
        runRight("over the block", () -> x() > 360);
        assertEquals(5, screen());
    }

    @Test
    public void theTriggerOpensThePipePuzzleAndSolvingItReturnsToTheLevel() {
        newGame();
        skipCutScene();
        runRight("the trigger zone", () -> screen() != 5);
        toScreen(1, 5);
        toScreen(9, 1);
        assertEquals(10, game.getInt("minigameRound"));
        // Fire leaves phase 0; more than 8 taps fails the test.
        for (int i = 0; game.getInt("minigamePhase") == 0; i++) {
            assertTrue(i < 8);
            game.tap(FIRE);
        }
        int cols = game.getInt("boardCols");
        byte[] dirs = game.get("pathDirs");
        // Walks the route one cell at a time from the top-left cell, setting each cell while the
        // puzzle is still in phase 1.
        for (int i = 1, x = 0, y = 0; i < game.getInt("routeLength") && game.getInt("minigamePhase") == 1; i++) {
            // The previous direction is turned around and joined with the next one. dirs 8 then 1
            // give (32|2)&15 | 1 = 3: a cell open toward where the path came from and where it
            // goes.
            int mask = (dirs[i - 1] << 2 | dirs[i - 1] >> 2) & 15 | dirs[i];
            while (game.getInt("cursorX") != x) {
                game.tap(game.getInt("cursorX") < x ? RIGHT : LEFT);
            }
            while (game.getInt("cursorY") != y) {
                game.tap(game.getInt("cursorY") < y ? DOWN : UP);
            }
            // Taps Fire at most four times, until the cell holds mask.
            for (int t = 0; t < 4 && ((byte[]) game.get("tiles"))[y * cols + x] != mask; t++) {
                game.tap(FIRE);
            }
            // Direction 8 steps right, 2 left, 1 down and 4 up, matching the mask bits above.
            x += dirs[i] == 8 ? 1 : dirs[i] == 2 ? -1 : 0;
            y += dirs[i] == 1 ? 1 : dirs[i] == 4 ? -1 : 0;
        }
        game.waitFor("minigamePhase", 4);
        assertTrue(game.get("roundWon"));
        for (int i = 0; screen() == 9; i++) {
            assertTrue(i < 8);
            game.tap(FIRE);
        }
        toScreen(5, 9);
        game.frames(2);
        // Solving returns to the level with the player past x 380.
        assertTrue(x() > 380);
        assertEquals(5, screen());
    }
}
