/*
 * Tests the pipe mini-game's rules by setting its fields and calling its methods on a game that
 * was started, run for two frames and stopped, so only the tests' own calls move it on. One game
 * serves every test, which is why each test first resets the fields that play changes. The static
 * route search finds how many quarter turns each cell needs for water to enter the top of the
 * first cell and leave the bottom of the last, and MenusAndModesTest reuses it to solve live
 * boards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pipe mini-game's rules, called directly on a stopped game. */
public class MiniGameRulesTest {
    /**
     * Shared by all tests and set once in load.
     */
    private static GameHost game;

    @BeforeClass
    public static void load() {
        game = GameHost.start();
        game.frames(2);
        game.stop();
    }

    @AfterClass
    public static void unload() {
        game = null;
    }

    @Before
    public void play() {
        // Each test starts with no keys pressed, a zero frame duration and a reset hint counter; a
        // test sets frameDuration itself when it wants time to pass.
        game.set("minigameFromMenu", true);
        game.set("keysPressedNow", 0);
        game.set("frameDuration", 0L);
        game.set("ticksSinceHint", 0);
    }

    @Test
    public void everyBoardHasItsSizeAndARoute() {
        // Reseeding the game's own Random makes each initBoard call repeatable. 1500 seeds are
        // checked for each of rounds 10 to 17, and boardSizes holds one cols, rows pair per board.
        Random random = game.get("random");
        byte[] sizes = game.get("boardSizes");
        for (int board = 0; board < 8; board++) {
            game.set("minigameRound", 10 + board);
            // Seeds 1127 and 1444 once built a 4 x 4 board without a route
            for (int seed = 0; seed < 1500; seed++) {
                random.setSeed(seed);
                game.call("initBoard");
                int cols = game.getInt("boardCols"), rows = game.getInt("boardRows");
                assertEquals(sizes[2 * board], cols);
                assertEquals(sizes[2 * board + 1], rows);
                assertNotNull("board " + board + " seed " + seed, route(game.get("tiles"), cols, rows));
            }
        }
    }

    @Test
    public void theTurnThatClosesTheRouteWins() {
        // Top row to the right, then down the right column; the last pipe lies across.
        byte[] tiles = {12, 10, 10, 3, 0, 0, 0, 5, 0, 0, 0, 5, 6, 9, 0, 10};
        // A tile's four low bits are its openings as walk reads them: 1 bottom, 2 left, 4 top, 8
        // right. So 12 is top and right, 10 is left and right, 3 is left and bottom, and 5 is top
        // and bottom; the last cell's 10 needs one turn to become 5.
        board(tiles);
        assertFalse((Boolean) game.call("traceRoute", 3, 3, 1, 0, 0, 4));
        game.set("cursorX", 3);
        game.set("cursorY", 3);
        // At the bottom-right corner, 8192 and 2048 leave the cursor where it is.
        press(8192);
        press(2048);
        assertEquals(3, game.getInt("cursorX"));
        assertEquals(3, game.getInt("cursorY"));
        game.set("cursorX", 1);
        game.set("cursorY", 3);
        // 16384 turns the tile under the cursor a quarter. At cell 13, 9 (right, bottom) becomes 3
        // (left, bottom); that cell is off the route, so play goes on.
        press(16384);
        assertEquals(1, game.getInt("minigamePhase"));
        assertFalse(game.get("roundWon"));
        assertEquals(3, tiles[13]);
        game.set("cursorX", 3);
        // Turning cell 15 from 10 to 5 closes the route. The round is won, the phase becomes 2,
        // and visited marks exactly the top row and the right column.
        press(16384);
        assertEquals(5, tiles[15]);
        assertTrue(game.get("roundWon"));
        assertEquals(2, game.getInt("minigamePhase"));
        boolean[] visited = game.get("visited");
        for (int i = 0; i < 16; i++) {
            assertEquals("cell " + i, i < 4 || i % 4 == 3, visited[i]);
        }
    }

    @Test
    public void fiftySecondsLoseAndWonTimeCarriesOver() throws InterruptedException {
        board(new byte[16]);
        game.set("frameDuration", 1L);
        game.set("roundTime", 49_998L);
        // With 1 ms per frame from 49,998 ms, the first frame leaves the round in play, and the
        // second ends it as a loss.
        press(0);
        assertEquals(1, game.getInt("minigamePhase"));
        press(0);
        assertEquals(2, game.getInt("minigamePhase"));
        assertFalse(game.get("roundWon"));
        // The lost round's water lets out a bubble at once, and the next once bubbleDelay has passed
        Thread.sleep(2);
        game.call("drawWaveBackground");
        // lastBubbleTime is moved back by more than bubbleDelay, so the second draw is due another
        // bubble.
        game.set("lastBubbleTime", game.getInt("lastBubbleTime") - game.getInt("bubbleDelay") - 1);
        game.call("drawWaveBackground");
        assertEquals(2, Arrays.stream((int[]) game.get("bubbles")).filter(b -> b != 0).count());
        game.set("frameDuration", 0L);
        game.set("minigamePhase", 4);
        // A lost round goes to phase 6, and 32768 replays round 10 with the clock back at zero.
        press(0);
        assertEquals(6, game.getInt("minigamePhase"));
        press(32768);
        assertEquals(10, game.getInt("minigameRound"));
        assertEquals(0L, (long) game.get("roundTime"));
        // Each won round goes to phase 7, and 32768 starts the next round in play. Each pair holds
        // the clock set before that key and the clock the next round starts with.
        for (long[] time : new long[][] {{40_000, 25_000}, {10_000, 0}}) {
            game.set("roundWon", true);
            game.set("minigamePhase", 4);
            press(0);
            assertEquals(7, game.getInt("minigamePhase"));
            game.set("roundTime", time[0]);
            press(32768);
            assertEquals(1, game.getInt("minigamePhase"));
            assertEquals(time[1], (long) game.get("roundTime"));
        }
        assertEquals(12, game.getInt("minigameRound"));
        // A win in round 17, the eighth board, goes to phase 8 and sets finalTime.
        game.set("minigameRound", 17);
        game.set("roundWon", true);
        game.set("minigamePhase", 4);
        game.set("roundTime", 40_000L);
        press(0);
        assertEquals(8, game.getInt("minigamePhase"));
        assertEquals(145, game.getInt("finalTime"));
    }

    private static void board(byte[] tiles) {
        game.set("boardCols", 4);
        game.set("boardRows", 4);
        game.set("tiles", tiles);
        game.set("visited", new boolean[16]);
        game.set("minigamePhase", 1);
        game.set("roundTime", 0L);
        game.set("roundWon", false);
    }

    // One frame of play with these keys just pressed.
    private static void press(int keys) {
        game.set("keysPressedNow", keys);
        game.call("updateMinigamePhase");
        game.set("keysPressedNow", 0);
    }

    /**
     * Quarter turns per cell (as many fire presses) that lead water from the top of the first
     * cell to the bottom of the last; null when there are none.
     */
    static int[] route(byte[] tiles, int cols, int rows) {
        // walk fills turns as it goes, and the first cell is entered from the top (4).
        int[] turns = new int[tiles.length];
        return walk(tiles, cols, rows, 0, 4, turns, new boolean[tiles.length]) ? turns : null;
    }

    private static boolean walk(byte[] tiles, int cols, int rows, int i, int entry, int[] turns, boolean[] seen) {
        // A cell already on the current path is refused, so the search cannot loop.
        if (seen[i]) {
            return false;
        }
        seen[i] = true;
        int m = tiles[i];
        // Each pass rotates the four side bits one place (1 to 2, 2 to 4, 4 to 8, 8 to 1), so r
        // counts quarter turns; for example, 10 becomes 5.
        for (int r = 0; r < 4; r++, m = (m << 1 & 15) | (m << 1 >> 4 & 15)) {
            // Only a tile with exactly two openings, one of them facing the entry side, can carry
            // the water on.
            if (m > 15 || Integer.bitCount(m) != 2 || (m & entry) == 0) {
                continue;
            }
            // The exit is the other opening: 8 steps right, 2 left, 1 down and 4 up. Cell 0
            // holding 12 with entry 4 exits by 8 into cell 1.
            int exit = m & ~entry, x = i % cols + (exit == 8 ? 1 : exit == 2 ? -1 : 0), y = i / cols + (exit == 1 ? 1 : exit == 4 ? -1 : 0);
            turns[i] = r;
            // The last cell succeeds by exiting at the bottom. Otherwise the neighbour must lie on
            // the board and be entered from the opposite side, which the shift maps as 1 to 4, 2
            // to 8, 4 to 1 and 8 to 2.
            if (i == tiles.length - 1 && exit == 1 || x >= 0 && x < cols && y >= 0 && y < rows
                    && walk(tiles, cols, rows, y * cols + x, exit < 4 ? exit << 2 : exit >> 2, turns, seen)) {
                return true;
            }
        }
        // Unmarked on failure, so that another path may still pass through this cell.
        seen[i] = false;
        return false;
    }
}
