/*
 * Plays the game end to end through a GameHost. Each test starts the MIDlet, taps or holds key
 * codes, waits for named fields such as currentScreen to reach a value, and checks fields, the
 * saved record or the pixels of a 220-pixel-wide screen. Helpers wrap the common steps: to waits
 * for a screen number, screen reads a settled frame, save reads record 1 of the "/mum" store, and
 * solve plays a pipe board along the route MiniGameRulesTest finds. Each test keeps its host in
 * game so that the After method can stop it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The mini-game, the final stage, the menus, saves and cheats, played through the MIDlet with key
 * presses.
 */
public class MenusAndModesTest {
    // What the host was asked to do (platformRequest shows up as an info message)
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        // Registered once when the class loads, so the list keeps messages from earlier tests as
        // well; checks look for a particular ending rather than the last entry.
        Message.addListener((level, title, text, e) -> messages.add(text));
    }

    /**
     * The running game of the current test; null until a test starts one.
     */
    private GameHost game;

    @After
    public void stop() {
        // Covers a test that fails before it starts a game.
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void miniGameBoardsPauseTimeOutAndWin() {
        game = GameHost.start().toMainMenu();
        game.choose("menuItems", 1059);
        // skipTo jumps straight to screen 9, the board, where the first round is numbered 10.
        game.skipTo("currentScreen", 9);
        assertEquals(10, game.getInt("minigameRound"));
        // Fire is tapped until the board is in play (phase 1). Then -6 opens screen 18, and fire
        // from there returns to the same round, still in phase 1.
        tapUntil(-5, () -> game.getInt("minigamePhase") == 1);
        assertEquals(1019, game.getInt("leftSoftKeyText"));
        game.tap(-6);
        to(18);
        game.tap(-5);
        to(9);
        assertEquals(1, game.getInt("minigamePhase"));
        assertEquals(1019, game.getInt("leftSoftKeyText"));
        // The 50 s run out
        game.waitUntil("the time is up", () -> {
            game.set("roundTime", 49_990L);
            return game.getInt("minigamePhase") != 1;
        }, 5000);
        // After the lost round, -6 at phase 6 replays it: round 10 again, back in play.
        game.skipTo("minigamePhase", 6);
        game.tap(-6);
        assertEquals(1, game.getInt("minigamePhase"));
        assertEquals(10, game.getInt("minigameRound"));
        solve();
        game.skipTo("minigamePhase", 7);
        assertEquals(11, game.getInt("minigameRound"));
        // The 20 s set on the won round feeds the next round's clock, which must start below 6 s
        // on a 5 by 4 board.
        game.set("roundTime", 20_000L);
        game.tap(-6);
        assertEquals(1, game.getInt("minigamePhase"));
        assertEquals(5, game.getInt("boardCols"));
        assertEquals(4, game.getInt("boardRows"));
        assertTrue((Long) game.get("roundTime") < 6_000);
        game.tap(-6);
        to(18);
        // Choosing 1015 from the pause menu, then up and fire, ends the session, and the test
        // jumps to screen 6.
        game.choose("pauseMenuItems", 1015);
        game.tap(-1);
        game.tap(-5);
        game.skipTo("currentScreen", 6);
    }

    @Test
    public void finalStagePlayerTurnsThroughSixteenHeadings() throws Exception {
        // The player actor of level index 6.
        Object p = toFinalStage();
        assertEquals(100, GameHost.num(p, "type"));
        Set<Integer> headings = new TreeSet<>(), anims = new TreeSet<>();
        // The -3 key is held for 36 animation frames while each heading (motion[8]) and animation
        // index seen is recorded. A full turn must visit all 16 headings, and the two sets must
        // match.
        game.press(-3);
        for (int end = game.getInt("animFrame") + 36; game.getInt("animFrame") < end; Thread.sleep(5)) {
            headings.add(GameHost.<int[]>of(p, "motion")[8]);
            anims.add(GameHost.num(p, "animIndex"));
        }
        game.release(-3);
        game.frames(2);
        assertEquals(16, headings.size());
        assertEquals(headings, anims);
        // One tap of -4 turns one step the other way. (h + 15) & 15 is h - 1 wrapped into 0..15,
        // so heading 0 becomes 15.
        int h = GameHost.<int[]>of(p, "motion")[8] + 15 & 15;
        game.tap(-4);
        assertEquals(h, GameHost.<int[]>of(p, "motion")[8]);
        assertEquals(h, GameHost.num(p, "animIndex"));
        int x = GameHost.num(p, "posX"), y = GameHost.num(p, "posY");
        game.press(-1);
        game.frames(3);
        game.release(-1);
        // Sixteen headings lie 22.5 degrees apart, so heading h points at angle h·pi/8; dy is
        // flipped because screen y grows downward. The step must be non-zero, and the cosine
        // between the step and the heading must be above 0.9, which is within about 26 degrees.
        double a = Math.PI * h / 8, dx = GameHost.num(p, "posX") - x, dy = y - GameHost.num(p, "posY");
        assertTrue("moves along heading " + h, dx * Math.cos(a) + dy * Math.sin(a) > 0.9 * Math.hypot(dx, dy) && dx * dx + dy * dy > 0);
    }

    @Test
    public void finishingTheGameUnlocksHardModeAndEndsOnTheLink() {
        toFinalStage();
        // Cheat 38 leads to screen 7. Fire passes screen 15, and two more taps reach the ending on
        // screen 97.
        game.cheat("38");
        to(7);
        game.tap(-5);
        to(15);
        game.tap(-5);
        game.tap(-5);
        to(97);
        String ending = String.join(" ", (String[]) game.get("creditLines"));
        assertTrue(ending, ending.contains("seven levels") && ending.contains("The end"));
        // needsRedraw turns false once the ending stops scrolling, which must happen within 20 s.
        game.waitUntil("the ending has scrolled", () -> !(Boolean) game.get("needsRedraw"), 20000);
        game.tap(-5);
        to(23);
        // Finishing unlocks hard mode, sets difficulty 2, stores 1 in byte 4 of the saved record
        // and draws something in 0xFFD040.
        assertTrue(game.get("hardModeUnlocked"));
        assertEquals(2, game.getInt("difficulty"));
        assertEquals(1, save()[4]);
        assertTrue(IntStream.of(screen()).anyMatch(p -> GameHost.near(p, 0xFFD040)));
        game.tap(-5);
        to(25);
        // From screen 25, fire opens the link screen 24, and -7 backs out of its dialog to the
        // main menu.
        game.tap(-5);
        to(24);
        game.waitFor("Dialog.state", 1);
        game.tap(-7);
        to(6);
    }

    @Test
    public void optionsToggleAndEraseProgress() {
        game = GameHost.start().toMainMenu();
        // Progress is planted so that erasing has something to clear.
        game.set("level", 2);
        game.set("unlockedLevelCount", 3);
        game.<int[]>get("highScores")[1] = 700;
        game.choose("menuItems", 1023);
        to(16);
        // The options menu holds exactly these four ids, in this order.
        assertArrayEquals(new short[] {1055, 1056, 1065, 1077}, game.get("menuItems"));
        // The sound question at start was answered No
        for (boolean on : new boolean[] {true, false}) {
            game.choose("menuItems", 1055);
            assertEquals(on, game.get("soundEnabled"));
        }
        // Vibration starts from whatever was saved, so only the flip is checked.
        boolean option = game.get("vibrationOn");
        game.choose("menuItems", 1056);
        assertEquals(!option, game.get("vibrationOn"));
        // Two choices of 1065 step the difficulty to 0, then to 1.
        for (int difficulty : new int[] {0, 1}) {
            game.choose("menuItems", 1065);
            assertEquals(difficulty, game.getInt("difficulty"));
        }
        // Erasing asks with prompt 1078. Fire on the first answer keeps the progress (level stays
        // 2). Up then fire erases it: level -1, no unlocked levels, zeroed scores and -1 in byte 2
        // of the saved record.
        game.choose("menuItems", 1077);
        to(14);
        assertEquals(1078, game.getInt("promptTextId"));
        game.tap(-5);
        to(16);
        assertEquals(2, game.getInt("level"));
        game.choose("menuItems", 1077);
        game.tap(-1);
        game.tap(-5);
        to(19);
        assertEquals(-1, game.getInt("level"));
        assertEquals(0, game.getInt("unlockedLevelCount"));
        assertEquals(0, game.<int[]>get("highScores")[1]);
        assertEquals(-1, save()[2]);
        game.tap(-7);
        to(16);
        game.tap(-7);
        to(6);
        // With nothing unlocked, the main menu drops 1037, the entry that cheat 37 adds.
        assertFalse(contains(game.get("menuItems"), 1037));
    }

    @Test
    public void helpHasFourPages() {
        game = GameHost.start().toMainMenu();
        game.choose("menuItems", 1024);
        to(22);
        int[] page = screen();
        // The right key pages forward and wraps, so menuIndex runs 1, 2, 3, 0, and each page must
        // differ from the one before it.
        for (int i = 1; i <= 4; i++) {
            game.tap(-4);
            assertEquals(i % 4, game.getInt("menuIndex"));
            int[] next = screen();
            assertFalse("page " + i + " is new", Arrays.equals(page, next));
            page = next;
        }
        // Left from page 0 wraps back to page 3.
        game.tap(-3);
        assertEquals(3, game.getInt("menuIndex"));
        game.tap(-7);
        to(6);
    }

    @Test
    public void highScoresShowEachLevelsBest() {
        game = GameHost.start().toMainMenu();
        // A five-digit best for level index 2 must draw wider than the best of level index 0.
        game.<int[]>get("highScores")[2] = 98765;
        game.choose("menuItems", 1038);
        to(20);
        int[] px = screen(), width = new int[3];
        // Scores end at x 193 in light blue, rows 18 px apart from y 21
        for (int i = 0; i < px.length; i++) {
            // Pixel i sits at x = i % 220 and y = i / 220, and rows are 18 px tall from y 21, so y
            // 39 falls in row 1. The y >= 21 test is needed because integer division also turns y
            // 4 to 20 into row 0.
            int x = i % 220, row = (i / 220 - 21) / 18;
            if (i / 220 >= 21 && row < 3 && x > 100 && x < 194 && GameHost.near(px[i], 0x80D0FF)) {
                // The width is 194 minus the leftmost light-blue x, because the digits end at 193.
                width[row] = Math.max(width[row], 194 - x);
            }
        }
        assertTrue(Arrays.toString(width), width[0] > 0 && width[2] > 3 * width[0]);
        game.tap(-7);
        to(6);
    }

    @Test
    public void aboutShowsTheMidletVersion() {
        game = GameHost.start().toMainMenu();
        game.choose("menuItems", 1025);
        to(13);
        String text = game.get("scrollText");
        // The text must show Version 1.0.0 and must not contain X.X.X.
        assertTrue(text, text.contains("Version 1.0.0") && !text.contains("X.X.X"));
        // The frames that screen() runs must move the scroll offset on.
        int at = game.getInt("scrollOffset");
        assertTrue(IntStream.of(screen()).anyMatch(p -> GameHost.near(p, 0xFFFFFF)));
        assertTrue(game.getInt("scrollOffset") > at);
        // The down key sets the scroll speed to 5.
        game.tap(-2);
        assertEquals(5, game.getInt("scrollSpeed"));
        game.tap(-7);
        to(6);
    }

    @Test
    public void linkEntriesOpenTheLinkScreenUntilBack() {
        game = GameHost.start().toMainMenu();
        game.choose("menuItems", 1027);
        to(24);
        game.waitFor("Dialog.state", 1);
        // White text (the URL) across the middle of a black screen
        int[] px = screen();
        // px[0] is the top-left pixel and must be black; rows 80 to 91 must hold some white.
        assertTrue((px[0] & 0xFFFFFF) == 0 && IntStream.range(80 * 220, 92 * 220).anyMatch(i -> GameHost.near(px[i], 0xFFFFFF)));
        game.tap(-5);
        // Fire asks the host to open link A, which the emulator reports as a message ending in
        // that address.
        game.waitUntil("the host asked to open link A", () -> messages.stream().anyMatch(m -> m.endsWith("http://example.com/link-a")), 5000);
        game.tap(-7);
        to(6);
        assertTrue(game.get("linkAOpened"));
        // Entry 1086 opens the second link screen, 98, whose dialog reaches state 2.
        game.choose("menuItems", 1086);
        to(98);
        game.waitFor("Dialog.state", 2);
        game.tap(-7);
        to(6);
        assertTrue(game.get("linkBOpened"));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        game = GameHost.start().toMainMenu();
        game.choose("menuItems", 1026);
        to(14);
        assertEquals(1067, game.getInt("promptTextId"));
        // Fire on the prompt's first answer returns to the menu. Up then fire ends the MIDlet,
        // which shows when its context becomes null.
        game.tap(-5);
        to(6);
        game.choose("menuItems", 1026);
        to(14);
        game.tap(-1);
        game.press(-5);
        game.release(-5);
        game.waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(game.midlet) == null, 5000);
    }

    @Test
    public void progressOptionsAndScoresSurviveARestart() {
        game = GameHost.start().toMainMenu();
        // A new game starts with up then fire on screen 21, and the test then skips straight into
        // play.
        game.choose("menuItems", 1022);
        to(21);
        game.tap(-1);
        game.tap(-5);
        game.skipTo("currentScreen", 5);
        GameHost.<int[]>of(game.get("Actor.player"), "params")[45] = 3;
        game.cheat("38");
        to(7);
        game.tap(-5);
        to(15);
        // Cheat 38 ends the level, leaving a best score above zero for level index 0.
        int best = game.<int[]>get("highScores")[0];
        assertTrue(best > 0);
        game.tap(-5);
        game.tap(-7);
        to(6);
        game.choose("menuItems", 1023);
        to(16);
        // Vibration is flipped so that the restart has a changed option to bring back.
        game.choose("menuItems", 1056);
        game.tap(-7);
        to(6);
        // restart reloads the MIDlet. Level, two unlocked levels, difficulty 0, vibration off and
        // the best score must all survive it.
        game = game.restart().toMainMenu();
        assertEquals(0, game.getInt("level"));
        assertEquals(2, game.getInt("unlockedLevelCount"));
        assertEquals(0, game.getInt("difficulty"));
        assertFalse(game.get("vibrationOn"));
        assertEquals(best, game.<int[]>get("highScores")[0]);
        game.choose("menuItems", 1037);
        to(12);
        game.tap(-1);
        assertEquals(1, game.getInt("menuIndex"));
    }

    @Test
    public void cheatCodes() {
        game = GameHost.start().toMainMenu();
        // Cheat 37 unlocks all seven levels and adds 1037 to the main menu, and isCheatOn(4) shows
        // it does not stay on.
        game.cheat("37");
        assertEquals(7, game.getInt("unlockedLevelCount"));
        assertTrue(contains(game.get("menuItems"), 1037));
        assertFalse("37 acts once", game.call("isCheatOn", 4));
        game.choose("menuItems", 1038);
        to(20);
        // White figures in a corner of the black title bar: frame times left, memory right
        for (int x : new int[] {0, 160}) {
            String code = x == 0 ? "79" : "78";
            game.cheat(code);
            assertTrue("debug display of " + code, whiteIn(x));
            game.cheat(code);
            assertFalse(whiteIn(x));
        }
        game.tap(-7);
        to(6);
        // With everything unlocked, fire on the Continue list starts a level, and cheat 38 ends it
        // on screen 7.
        game.choose("menuItems", 1037);
        to(12);
        game.tap(-5);
        game.skipTo("currentScreen", 5);
        game.cheat("38");
        to(7);
    }

    @Test
    public void bloodPropertyChoosesTheFramesOfBanks0And8() throws Exception {
        game = GameHost.start().toMainMenu();
        // With the jad as built, the stain is red.
        assertEquals(0xC00000, stainColour());
        game.stop();
        // A copy of the jad without its BLOOD lines is written beside it, and the game restarts
        // from that copy; the stain turns grey.
        List<String> jad = new ArrayList<>(Files.readAllLines(Paths.get("target/GloftMUM3.jad")));
        jad.removeIf(l -> l.startsWith("BLOOD"));
        Files.write(Paths.get("target/GloftMUM3-noblood.jad"), jad);
        game = GameHost.start("target/GloftMUM3-noblood.jad").toMainMenu();
        assertEquals(0x808080, stainColour());
        // and so do the player's dying frames
        Object bank = game.<Object[]>get("sprites")[0];
        // Each frame that anims[10] lists after its first entry must have a grey first module.
        short[][] frames = GameHost.of(bank, "frames"), anims = GameHost.read(bank, "anims");
        for (int i = 1; i < anims[10].length; i++) {
            // modules holds three ints per module, and the third is the one compared as the
            // colour.
            assertEquals(0x808080, GameHost.<int[]>read(bank, "modules")[frames[anims[10][i]][0] * 3 + 2]);
        }
    }

    // The colour of the stain on stage 1, in its bank and on the screen.
    private int stainColour() {
        // Starts stage 1 from the new-game screen and reads the colour stored for the stain's
        // frame 0. It then checks that this colour is drawn just above the stain.
        game.choose("menuItems", 1022);
        to(21);
        game.tap(-5);
        game.skipTo("currentScreen", 5);
        Object stain = game.<Object[]>get("effectList")[0], bank = GameHost.of(stain, "sprite");
        int colour = GameHost.<int[]>read(bank, "modules")[GameHost.<short[][]>of(bank, "frames")[0][0] * 3 + 2];
        // The intro is skipped with -6 once it can be skipped; the next two waits cover the black
        // frames and the camera's return.
        game.waitUntil("the skippable intro", () -> game.get("taskSkippable"), 5000);
        game.tap(-6);
        game.waitFor("blackFrames", 0);
        // Seeded with -1, so the first poll only records the camera. The camera counts as still
        // when two frames in a row show the same position.
        int[] at = {-1, -1};
        game.waitUntil("the camera is back from the intro", () -> {
            game.frames(1);
            boolean still = at[0] == game.getInt("cameraX") && at[1] == game.getInt("cameraY");
            at[0] = game.getInt("cameraX");
            at[1] = game.getInt("cameraY");
            return still;
        }, 10000);
        // Held between frames, the screen shows the frame drawn with the camera read here.
        game.freeze();
        // Positions carry 8 fractional bits, so >> 8 gives whole pixels, and subtracting the
        // camera gives screen coordinates; the pixel 2 rows above is compared.
        int x = (GameHost.num(stain, "posX") >> 8) - game.getInt("cameraX"), y = (GameHost.num(stain, "posY") >> 8) - game.getInt("cameraY");
        assertEquals(colour, game.pixel(x, y - 2));
        return colour;
    }

    // Level 7, through the cheat that unlocks every level and the Continue list.
    private Object toFinalStage() {
        game = GameHost.start().toMainMenu();
        game.cheat("37");
        game.choose("menuItems", 1037);
        to(12);
        // Up then fire on the level list starts level index 6, the seventh level.
        game.tap(-1);
        game.tap(-5);
        game.skipTo("currentScreen", 5);
        assertEquals(6, game.getInt("level"));
        Object p = game.get("Actor.player");
        // state stays negative until the player is placed.
        game.waitUntil("the player is placed", () -> GameHost.num(p, "state") >= 0, 5000);
        return p;
    }

    // Turns the pipes with the arrows and fire until the route is whole.
    private void solve() {
        int cols = game.getInt("boardCols");
        // route gives the turns per cell in row-major order, so cell i sits at (i % cols, i /
        // cols).
        int[] turns = MiniGameRulesTest.route(game.get("tiles"), cols, game.getInt("boardRows"));
        assertNotNull("the board has a route", turns);
        for (int i = 0; i < turns.length; i++) {
            int x = i % cols, y = i / cols;
            // The loop stops as soon as the phase leaves 1, because the turn that closes the route
            // ends the round before later cells are reached.
            for (int t = 0; t < turns[i] && game.getInt("minigamePhase") == 1; t++) {
                // -4 raises cursorX and -3 lowers it; -2 raises cursorY and -1 lowers it.
                tapUntil(game.getInt("cursorX") < x ? -4 : -3, () -> game.getInt("cursorX") == x);
                tapUntil(game.getInt("cursorY") < y ? -2 : -1, () -> game.getInt("cursorY") == y);
                game.tap(-5);
            }
        }
    }

    private void tapUntil(int key, BooleanSupplier done) {
        // Fails after 20 taps without reaching done, so a key that never gets there cannot loop
        // forever.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 20);
            game.tap(key);
        }
    }

    private void to(int screen) {
        game.waitFor("currentScreen", screen);
    }

    // Light text in the top 12 rows from x on, 60 px wide
    private boolean whiteIn(int x) {
        int[] px = screen();
        // Covers the first 12 rows of the 220-px screen and keeps columns x to x + 59.
        return IntStream.range(0, 12 * 220).anyMatch(i -> i % 220 >= x && i % 220 < x + 60 && GameHost.near(px[i], 0xFFFFFF));
    }

    // The screen between two frames: two reads that agree.
    private int[] screen() {
        // Each try runs one frame and compares two reads. After 10 tries it returns the last read
        // even if the two differ.
        for (int i = 0; ; i++) {
            game.frames(1);
            int[] a = game.pixels(), b = game.pixels();
            if (Arrays.equals(a, b) || i == 9) {
                return b;
            }
        }
    }

    private static byte[] save() {
        try {
            // With false the store must already exist. Record 1 holds the saved progress, and any
            // failure fails the test.
            RecordStore store = RecordStore.openRecordStore("/mum", false);
            byte[] b = store.getRecord(1);
            store.closeRecordStore();
            return b;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A linear search through a menu's item ids.
     */
    static boolean contains(short[] items, int id) {
        for (short s : items) {
            if (s == id) {
                return true;
            }
        }
        return false;
    }
}
