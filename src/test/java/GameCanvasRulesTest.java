/*
 * Exercises GameCanvas's rules one at a time: key codes and per-frame key states, text banks, menu
 * contents, the level score, camera clamping, the saved record, cheat codes and the level-script
 * interpreter. Each test gets a new game from the field initializer and stops it in stop().
 * frozenAt runs the game to a screen and pauses its loop, after which tests set statics and call
 * methods directly through GameHost. Key events go straight to the canvas and reach the key states
 * only when frame() calls updateKeyState. Script tests build a task with task() and advance it one
 * step at a time with step().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Rules of GameCanvas's own parts that the game rests on: keys, texts, menus, the score, the
 * camera, the saved record, cheat codes and the script interpreter. Each test runs the game past
 * its start-up, then holds its loop and calls the parts directly.
 */
public class GameCanvasRulesTest {
    /**
     * Flag bits of key -1 (bit 10) and key -5 (bit 14), as keyToFlag's table checked below gives
     * them.
     */
    private static final int UP = 1024, FIRE = 16384;

    /**
     * JUnit makes one instance per test, so each test starts its own game; GameHost.start stops
     * one still running first.
     */
    private final GameHost game = GameHost.start();

    @After
    public void stop() {
        game.stop();
    }

    /** Screen 2 (texts, sprites and the saved record loaded) or 6, the main menu. */
    private void frozenAt(int screen) {
        // The main menu needs key taps, so it is played through; screen 2 is reached just by
        // running frames fast.
        if (screen == 6) {
            game.toMainMenu();
        } else {
            game.skipTo("currentScreen", screen);
        }
        // Pausing the loop keeps a frame from racing the direct calls that follow.
        game.freeze();
    }

    private void key(String event, int... codes) {
        for (int code : codes) {
            // The canvas's key handlers are called on the test thread, not through the emulator's
            // input.
            game.callOn(game.canvas(), event, code);
        }
    }

    private void frame() {
        game.call("updateKeyState");
    }

    private boolean is(String query, int mask) {
        return game.call(query, mask);
    }

    @Test
    public void keyToFlagGivesEachKeyItsOwnBitAndOtherCodesNone() {
        frozenAt(2);
        // Digits '0' to '9' (48 to 57) take bits 0 to 9, codes -1 to -7 take bits 10 to 16, '*'
        // takes 18 and '#' takes 19; none of these codes maps to bit 17.
        int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, -6, -7, 42, 35};
        int[] bits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], 1 << bits[i], (int) game.call("keyToFlag", codes[i]));
        }
        // A code past -7 and a letter both map to no flag.
        assertEquals(0, (int) game.call("keyToFlag", -8));
        assertEquals(0, (int) game.call("keyToFlag", 'a'));
    }

    @Test
    public void aHeldKeyIsPressedForOneFrameThenHeldThenReleasedForOneFrame() {
        frozenAt(2);
        key("keyPressed", -5);
        // The first frame after a press reports it as pressed, held and active together.
        frame();
        assertTrue(is("isKeyPressed", FIRE) && is("isKeyHeld", FIRE) && is("isKeyActive", FIRE));
        // From the second frame on, the key is only held.
        frame();
        assertTrue(!is("isKeyPressed", FIRE) && is("isKeyHeld", FIRE));
        key("keyReleased", -5);
        // A key that has been held through a frame stops counting as held as soon as it is
        // released, before any frame runs.
        assertFalse("a release after a frame counts at once", is("isKeyHeld", FIRE));
        frame();
        assertTrue(is("isKeyReleased", FIRE));
        // The released state lasts one frame only.
        frame();
        assertFalse(is("isKeyReleased", FIRE));
    }

    @Test
    public void aTapBetweenTwoFramesIsSeenOnceAndAPressAgainCancelsItsRelease() {
        frozenAt(2);
        // Pressed and released with no frame between: the next frame still shows it pressed and
        // held, and the one after that shows it released.
        key("keyPressed", -5);
        key("keyReleased", -5);
        frame();
        assertTrue(is("isKeyPressed", FIRE) && is("isKeyHeld", FIRE));
        frame();
        assertTrue(!is("isKeyHeld", FIRE) && is("isKeyReleased", FIRE));

        // Tapping up, then pressing it again after the tap's frame, cancels the pending release,
        // so up is still held two frames later.
        key("keyPressed", -1);
        key("keyReleased", -1);
        frame();
        key("keyPressed", -1);
        frame();
        frame();
        assertTrue("still held", is("isKeyHeld", UP));
    }

    @Test
    public void setKeyMaskDropsTheMaskedKeysForItsFramesAndLetsGoOfThemAtOnce() {
        frozenAt(2);
        key("keyPressed", -5);
        frame();
        // Masking fire for 2 frames drops it from the held keys at once.
        game.call("setKeyMask", FIRE, 2);
        assertFalse(is("isKeyHeld", FIRE));
        // While the mask lasts, a new fire press is ignored but up still comes through.
        key("keyPressed", -5, -1);
        frame();
        assertFalse("fire is masked", is("isKeyHeld", FIRE));
        assertTrue("up is not", is("isKeyPressed", UP));
        frame();
        // After the masked frames a new fire press counts again.
        key("keyPressed", -5);
        frame();
        assertTrue("the mask is over", is("isKeyPressed", FIRE));
    }

    @Test
    public void isKeyRecentTellsASecondPressWithin500msFromASlowerOne() throws Exception {
        frozenAt(2);
        // The first press of a key has no earlier press to be close to, so it is not recent.
        key("keyPressed", -5);
        frame();
        assertFalse("a first press is not recent", is("isKeyRecent", FIRE));
        key("keyReleased", -5);
        frame();
        key("keyPressed", -5);
        frame();
        // The second press comes well within 500 ms of the first.
        assertTrue(is("isKeyRecent", FIRE));
        assertFalse("only keys pressed in this frame count", is("isKeyRecent", UP));
        key("keyReleased", -5);
        frame();
        // Sleeping 520 ms puts the next press past the 500 ms window.
        Thread.sleep(520);
        key("keyPressed", -5);
        frame();
        assertFalse(is("isKeyRecent", FIRE));
    }

    @Test
    public void textBanksAreCountedBlocksAndTheIdPicksTheBank() {
        frozenAt(2);
        // A bank is a big-endian 16-bit count of blocks, each a big-endian 16-bit length followed
        // by that many bytes. Here there are two blocks: "hi" and the UTF-8 bytes of 'é'.
        byte[] bank = {2, 0, 0, 2, 'h', 'i', 0, 2, (byte) 0xC3, (byte) 0xA9};
        byte[][] texts = game.call("readByteArrays", new DataInputStream(new ByteArrayInputStream(bank)));
        game.set("levelTexts", texts);
        game.set("minigameTexts", texts);
        // Ids below 1000 read levelTexts and ids from 2000 read minigameTexts; both hold the same
        // bank here.
        assertEquals("hi", game.call("getText", 0));
        assertEquals("\u00e9", game.call("getText", 1));
        assertEquals("hi", game.call("getText", 2000));
        // Ids from 1000 read the common bank loaded at start-up, so 1022 is its entry 22.
        assertEquals("New game", game.call("getText", 1022));
        // Ids past a bank's end and negative ids give null.
        assertNull(game.call("getText", 2));
        assertNull(game.call("getText", 1000 + ((byte[][]) game.get("commonTexts")).length));
        assertNull(game.call("getText", -1));
        // A count of -1, or a bank shorter than its lengths say, makes readByteArrays return null.
        assertNull("a negative count", game.call("readByteArrays", new DataInputStream(new ByteArrayInputStream(new byte[] {-1, -1}))));
        assertNull("a bank cut short", game.call("readByteArrays", new DataInputStream(new ByteArrayInputStream(new byte[] {2, 0, 0, 1, 'a'}))));
    }

    @Test
    public void removeItemLeavesOutTheEntryWhereverItIs() {
        frozenAt(2);
        // The entry is dropped and the rest keep their order, whether it sits in the middle or at
        // the end.
        assertArrayEquals(new short[] {5, 9}, game.call("removeItem", new short[] {5, 7, 9}, 7));
        assertArrayEquals(new short[] {5, 7}, game.call("removeItem", new short[] {5, 7, 9}, 9));
    }

    @Test
    public void theMainMenuOffersTheLinksTheDialogHasAndContinueOnlyWithProgress() {
        frozenAt(6);
        // The Dialog's own url array, so clearing an entry here changes what the next
        // changeScreen(6) builds.
        String[] urls = game.get("Dialog.urls");
        game.set("level", 0);
        // With level 0 and both links set, all ten entries appear and the bonus is unlocked.
        game.call("changeScreen", 6);
        assertArrayEquals(new short[] {1037, 1022, 1059, 1027, 1086, 1023, 1024, 1038, 1025, 1026}, game.get("menuItems"));
        assertTrue(game.get("bonusUnlocked"));
        // Without urls[1] the menu loses 1086.
        urls[1] = null;
        game.call("changeScreen", 6);
        assertArrayEquals(new short[] {1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026}, game.get("menuItems"));
        // Without urls[0] it loses 1027, and with level -1 (no progress) it loses 1037.
        urls[0] = null;
        game.set("level", -1);
        game.call("changeScreen", 6);
        assertArrayEquals(new short[] {1022, 1059, 1023, 1024, 1038, 1025, 1026}, game.get("menuItems"));
    }

    @Test
    public void optionsOfferDifficultyAndResetOnlyFromTheMainMenuAndHardOnlyOnceUnlocked() {
        frozenAt(6);
        // Entered from the main menu (screen 6), the options show four entries.
        game.call("changeScreen", 16);
        assertArrayEquals(new short[] {1055, 1056, 1065, 1077}, game.get("menuItems"));
        // From screen 11 the last two entries are left out.
        game.set("currentScreen", 11);
        game.call("changeScreen", 16);
        assertArrayEquals(new short[] {1055, 1056}, game.get("menuItems"));
        game.set("difficulty", 2);
        game.set("hardModeUnlocked", true);
        // With hard mode unlocked there are three difficulty entries, and the cursor starts on the
        // current difficulty (2).
        game.call("changeScreen", 21);
        assertArrayEquals(new short[] {1062, 1063, 1064}, game.get("menuItems"));
        assertEquals(2, game.getInt("menuIndex"));
        game.set("hardModeUnlocked", false);
        game.call("changeScreen", 21);
        assertArrayEquals(new short[] {1062, 1063}, game.get("menuItems"));
    }

    @Test
    public void theLevelScoreCountsPickUpsAndKillsLessDeathsAndSecondsScaledByDifficulty() throws Exception {
        frozenAt(2);
        // A bare Backdrop stands in as the player only for its params: params[45] holds 3 pick-ups
        // and params[44] 5 kills.
        Object player = game.type("Backdrop").getConstructor().newInstance();
        int[] params = new int[46];
        params[45] = 3;
        params[44] = 5;
        player.getClass().getField("params").set(player, params);
        game.set("Actor.player", player);
        game.set("level", 1);
        // 120999 ms counts as 120 whole seconds.
        game.set("elapsedMillis", 120999L);
        // 3 * 200 + 5 * 100 - deaths * 500 - 120 s: as is, halved on Easy, doubled on Hard, never below 0
        int[] difficulty = {1, 0, 2, 1}, deaths = {1, 1, 1, 3}, expected = {480, 240, 960, 0};
        // Normal with one death: 600 + 500 - 500 - 120 = 480. Easy halves this to 240 and Hard
        // doubles it to 960. Three deaths give 1100 - 1500 - 120, below zero, so 0.
        for (int i = 0; i < 4; i++) {
            game.set("difficulty", difficulty[i]);
            game.set("deathCount", deaths[i]);
            // The best is read before each run, so newHighScore is true only when the new score
            // beats it, and the best kept is the larger of the two.
            int best = ((int[]) game.get("highScores"))[1];
            game.call("changeScreen", 15);
            assertEquals(expected[i], game.getInt("levelScore"));
            assertEquals(expected[i] > best, game.get("newHighScore"));
            assertEquals(Math.max(best, expected[i]), ((int[]) game.get("highScores"))[1]);
        }
        // Record 1 of "/mum" holds level 1's best score as little-endian bytes 11 and 12, which
        // after the loop is the Hard run's 960.
        byte[] saved = RecordStore.openRecordStore("/mum", false).getRecord(1);
        assertEquals("the best score saved", 960, saved[11] & 255 | (saved[12] & 255) << 8);
    }

    @Test
    public void theCameraStaysInsideTheMapAndWakesObjectsUpTo154PxAroundTheView() {
        frozenAt(2);
        // A 30 x 11 tile map is 480 px wide with 16 px tiles; with the 220 px view, the largest
        // camera x is 260.
        game.set("mapCols", 30);
        game.set("mapRows", 11);
        game.set("cameraMode", 1);
        game.set("scriptCameraX", 400 << 8);
        game.set("scriptCameraY", -5 << 8);
        // Camera mode 1 follows scriptCameraX/Y, kept as pixels shifted left by 8. x 400 is
        // clamped to 260 and y -5 to 0.
        game.call("clampCamera");
        assertEquals(260, game.getInt("cameraX"));
        assertEquals(0, game.getInt("cameraY"));
        // The view spans 220 x 157 from the camera. The wake area adds 154 px on each side: 260 -
        // 154 = 106, 480 + 154 = 634, -154 and 157 + 154 = 311, all shifted by 8.
        assertArrayEquals(new int[] {260 << 8, 0, 480 << 8, 157 << 8}, game.get("viewBounds"));
        assertArrayEquals(new int[] {106 << 8, -154 << 8, 634 << 8, 311 << 8}, game.get("wakeBounds"));
        game.set("scriptCameraX", 30 << 8);
        game.set("scriptCameraY", 10 << 8);
        game.call("clampCamera");
        assertEquals(30, game.getInt("cameraX"));
        assertEquals(10, game.getInt("cameraY"));
        // Once gameOver is set, clampCamera leaves the camera where it was.
        game.set("gameOver", true);
        game.set("scriptCameraX", 0);
        game.call("clampCamera");
        assertEquals("held once the game is over", 30, game.getInt("cameraX"));
    }

    @Test
    public void centerCameraOnPlayerPutsThePlayerAt88x104OfTheViewWithinTheMap() throws Exception {
        frozenAt(2);
        Object player = game.type("Backdrop").getConstructor().newInstance();
        game.set("Actor.player", player);
        game.set("mapCols", 30);
        game.set("mapRows", 20);
        // The player at (200, 150) puts the camera at (200 - 88, 150 - 104) = (112, 46).
        player.getClass().getField("posX").set(player, 200 << 8);
        player.getClass().getField("posY").set(player, 150 << 8);
        game.call("centerCameraOnPlayer");
        assertEquals(112, game.getInt("cameraX"));
        assertEquals(46, game.getInt("cameraY"));
        // At (20, 310), x would be -68 and is clamped to 0. y would be 206 and is clamped to the
        // map's 20 * 16 = 320 px less the 157 px view height, so 163.
        player.getClass().getField("posX").set(player, 20 << 8);
        player.getClass().getField("posY").set(player, 310 << 8);
        game.call("centerCameraOnPlayer");
        assertEquals(0, game.getInt("cameraX"));
        assertEquals(20 * 16 - 157, game.getInt("cameraY"));
    }

    @Test
    public void saveStateWritesThe36ByteRecordThatLoadStateReadsBackInTwoParts() throws Exception {
        frozenAt(2);
        game.set("linkAOpened", true);
        game.set("level", -1);
        game.set("difficulty", 2);
        game.set("hardModeUnlocked", true);
        game.set("unlockedLevelCount", 5);
        game.set("vibrationOn", false);
        // Seven high scores, but only the first six are written; 99 is lost and loads back as 0.
        game.set("highScores", new int[] {1, 256, 65536, 0x01020304, 0, 7, 99});
        game.set("lives", 3);
        game.set("ammo", 0x0A0B0C);
        game.call("saveState");
        // Seven leading bytes hold the flags, level -1, difficulty 2, the unlock flag and count 5.
        // Then come six little-endian ints of high scores, lives 3 at byte 31 and ammo 0x0A0B0C
        // little-endian in bytes 32 to 35, 36 bytes in all.
        assertArrayEquals(new byte[] {1, 0, -1, 2, 1, 5, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 4, 3, 2, 1, 0, 0, 0, 0,
                7, 0, 0, 0, 3, 0x0C, 0x0B, 0x0A, 0}, RecordStore.openRecordStore("/mum", false).getRecord(1));

        game.set("linkAOpened", false);
        game.set("level", 4);
        game.set("hardModeUnlocked", false);
        game.set("highScores", new int[7]);
        game.set("lives", 0);
        game.set("ammo", 0);
        // loadState(false) restores the progress part, level and high scores, and leaves lives
        // alone.
        game.call("loadState", false);
        assertTrue(game.get("linkAOpened"));
        assertEquals(-1, game.getInt("level"));
        assertTrue(game.get("hardModeUnlocked"));
        assertEquals(5, game.getInt("unlockedLevelCount"));
        assertArrayEquals(new int[] {1, 256, 65536, 0x01020304, 0, 7, 0}, game.get("highScores"));
        assertEquals("lives are not part of it", 0, game.getInt("lives"));
        // loadState(true) also restores lives and ammo and keeps level at -1.
        game.call("loadState", true);
        assertEquals(3, game.getInt("lives"));
        assertEquals(0x0A0B0C, game.getInt("ammo"));
        assertEquals(-1, game.getInt("level"));
    }

    /** Key releases, each followed by the paint that reads the typed codes. */
    private void typeAndShow(int... codes) {
        for (int code : codes) {
            // Cheat input is read from key releases, and processCheatCodes checks what has been
            // typed after each one.
            key("keyReleased", code);
            game.call("processCheatCodes");
        }
    }

    @Test
    public void aCheatIsTheDigitsBetweenTwoHashesAndTogglesItsFlag() {
        frozenAt(6);
        // '#', digits and '#' toggle a flag: 79 sets flag 5 and typing it again clears it.
        typeAndShow('#', '7', '9', '#');
        assertTrue(game.call("isCheatOn", 5));
        typeAndShow('#', '7', '9', '#');
        assertFalse(game.call("isCheatOn", 5));
        // Without the leading '#' the same digits toggle nothing.
        typeAndShow('5', '7', '9', '#');
        assertFalse("no match without the first hash", game.call("isCheatOn", 5));
        typeAndShow('#', '7', '8', '#');
        assertTrue(game.call("isCheatOn", 6));
    }

    // MenusAndModesTest types "37" and "38" in a level; "38" outside one is left here.
    @Test
    public void code38ActsOnceAndOnlyInALevel() {
        frozenAt(6);
        // Outside a level, 38 sets no flag and leaves the screen on the main menu.
        typeAndShow('#', '3', '8', '#');
        assertFalse(game.call("isCheatOn", 8));
        assertEquals(6, game.getInt("currentScreen"));
    }

    /** Makes the bytes task 0 of the level script (after the script's leading byte) and starts it. */
    private void task(int... ops) {
        // Byte 0 is the script's leading byte; bytes 1 and 2 give the task's length little-endian,
        // with the high byte left 0, so a task holds at most 255 bytes; the opcodes follow from
        // byte 3.
        byte[] data = new byte[3 + ops.length];
        data[1] = (byte) ops.length;
        for (int i = 0; i < ops.length; i++) {
            data[3 + i] = (byte) ops[i];
        }
        game.set("taskData", data);
        // startTask returns whether it found and started task 0.
        assertTrue(game.call("startTask", 0));
    }

    private void step() {
        game.call("stepTask");
    }

    @Test
    public void stepTaskRunsSpriteOpcodesUpToAWait() {
        frozenAt(2);
        task(21, 3, 0, 1, 10, 0, 20, 0, 1, // Sprite[3].New(bank 1, 10, 20, anim 1)
                30, 3, 44, 1, 2, 0, // SetPos(300, 2)
                46, 4, 10, 27, 3, 3, 4, // SetAnimBase(4, 10), SetAnimEx(3, 4): anim 13
                23, 3, 16, 0, 0, 0, 24, 3, 0, 0, 0, 128, // AddFlags(0x10), RemoveFlags(0x80000000)
                33, 3, 2, 25, 3, 6, 1, // SetPalette(2), SetModule(bank 6, anim 1)
                42, 5, 25, 3, 255, 255, 22, 3); // Wait(5), SetModule(none), Delete
        // The first step runs every instruction up to Wait(5) in one go.
        step();
        Object sprite = ((Object[]) game.get("taskSprites"))[3];
        assertEquals(300 << 8, (int) GameHost.of(sprite, "posX"));
        assertEquals(2 << 8, (int) GameHost.of(sprite, "posY"));
        assertEquals(13, (int) GameHost.of(sprite, "animIndex"));
        assertEquals(0x10, (int) GameHost.of(sprite, "flags"));
        assertEquals(2, (int) GameHost.of(sprite, "palette"));
        assertEquals(6, (int) GameHost.of(sprite, "moduleSub"));
        assertEquals(1, (int) GameHost.of(sprite, "module"));
        assertEquals(-1, (int) GameHost.of(sprite, "moduleState"));
        // Wait(5) covers the step that reached it and four more, so the sprite is still there
        // after those four.
        for (int i = 0; i < 4; i++) {
            step();
        }
        assertTrue("the wait holds the rest", ((Object[]) game.get("taskSprites"))[3] != null);
        // The sixth step clears the module, setting moduleState to 0, and deletes slot 3.
        step();
        assertEquals(0, (int) GameHost.of(sprite, "moduleState"));
        assertNull(((Object[]) game.get("taskSprites"))[3]);
    }

    @Test
    public void aLastWaitStillHoldsTheTaskBeforeItStops() {
        frozenAt(2);
        task(43, 2, 1, 42, 2, 43, 2, 0, 42, 1); // cameraMode 1, Wait(2), cameraMode 0, Wait(1)
        int[] modes = {1, 1, 0, 0};
        // Wait(2) holds through the next step; after Wait(1), the last instruction, the task still
        // runs for one step and stops on the step after.
        for (int mode : modes) {
            step();
            assertEquals(mode, game.getInt("cameraMode"));
            assertTrue(game.get("taskRunning"));
        }
        step();
        assertFalse(game.get("taskRunning"));
    }

    @Test
    public void waitEndAnimHoldsUntilTheSpritesAnimationHasPlayed() {
        frozenAt(2);
        Object[] banks = game.get("sprites");
        // Bank 5 gets the HUD actor's sprite, whose animation 20 has 2 frames.
        banks[5] = GameHost.of(game.get("hudActor"), "sprite");
        task(21, 0, 0, 5, 0, 0, 0, 0, 20, 41, 0, 43, 2, 1); // New(bank 5, anim 20 of 2 frames), WaitEndAnim, cameraMode 1
        // WaitEndAnim holds for the two steps the animation takes, so cameraMode is still 0; only
        // New has been counted.
        step();
        step();
        assertEquals(0, game.getInt("cameraMode"));
        assertEquals("the waiting instruction is not counted", 1, game.getInt("instrCount"));
        step();
        assertEquals(1, game.getInt("cameraMode"));
    }

    @Test
    public void cameraMoveToEasesOverItsFramesAndSnapsWithNone() {
        frozenAt(2);
        // Opcode 11 moves the camera to (100, 40) over 4 frames, then Wait(5) follows, then opcode
        // 11 moves to (7, 8) over 0 frames.
        task(11, 100, 0, 40, 0, 4, 42, 5, 11, 7, 0, 8, 0, 0);
        // The first step starts at 0, and each step after adds 100 / 4 = 25 until 100. A move over
        // 0 frames snaps straight to 7.
        int[] x = {0, 25, 50, 75, 100, 7};
        for (int px : x) {
            step();
            assertEquals(px << 8, game.getInt("scriptCameraX"));
        }
        assertEquals(8 << 8, game.getInt("scriptCameraY"));
    }

    @Test
    public void startTaskFindsTaskNPastTheOnesBeforeAndUnknownOpcodesTakeOneByte() {
        frozenAt(2);
        // Task 0 has length 3 (43, 2, 1); task 1 starts past it with length 4 (99, 43, 2, 2).
        game.set("taskData", new byte[] {0, 3, 0, 43, 2, 1, 4, 0, 99, 43, 2, 2});
        // Opcode 99 is unknown and skipped as one byte; 43, 2, 2 then sets cameraMode 2, two
        // instructions counted.
        assertTrue(game.call("startTask", 1));
        step();
        assertEquals(2, game.getInt("cameraMode"));
        assertEquals(2, game.getInt("instrCount"));
        // A negative task number is refused and leaves no task selected.
        assertFalse(game.call("startTask", -1));
        assertEquals(-1, game.getInt("taskIndex"));
    }

    @Test
    public void eventsShowCaptionsAndMessagesLockKeysAndOfferSkipUntilTheTaskEnds() throws Exception {
        frozenAt(2);
        Object player = game.type("Backdrop").getConstructor().newInstance();
        // The event that counts a pick-up writes into the player's params, so the player needs a
        // params array.
        player.getClass().getField("params").set(player, new int[46]);
        game.set("Actor.player", player);
        task(43, 19, 0, 43, 0, 1, 43, 22, 4, 42, 1, // Skip offered, keys locked, caption 4 at the top
                43, 26, 0, 42, 1, // the caption fades
                43, 31, 5, 43, 18, 0, 43, 36, 0, 42, 1, // message 5, weapon holstered, a pick-up counted
                43, 0, 0);
        // The first step offers Skip on the left soft key, locks the keys and shows caption 4 with
        // overlay state 0.
        step();
        assertEquals(1036, game.getInt("leftSoftKeyText"));
        assertEquals(294911, game.getInt("Backdrop.lockedKeys"));
        assertEquals(0, game.getInt("overlayState"));
        assertEquals(22, game.getInt("overlayType"));
        assertEquals(4, game.getInt("overlayTextId"));
        // Each wait ends a step: the caption fades (state 1), then message 5 replaces it (state
        // 2).
        step();
        assertEquals(1, game.getInt("overlayState"));
        step();
        assertEquals(2, game.getInt("overlayState"));
        assertEquals(5, game.getInt("overlayTextId"));
        // The lock changes to another mask, the weapon is holstered (params[11] = 1) and one
        // pick-up is counted (params[45] = 1).
        assertEquals(16416, game.getInt("Backdrop.lockedKeys"));
        int[] params = GameHost.of(player, "params");
        assertEquals(1, params[11]);
        assertEquals(1, params[45]);
        step();
        // Event 0 with value 0 releases the keys.
        assertEquals(0, game.getInt("Backdrop.lockedKeys"));
        // When the task ends, the overlay is gone (-1) and the left soft key goes back to 1019.
        step();
        assertFalse(game.get("taskRunning"));
        assertEquals(-1, game.getInt("overlayState"));
        assertEquals(1019, game.getInt("leftSoftKeyText"));
    }
}
