import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;

/** Examples of GameHost's use: from start-up to the main menu, and its link entry. */
public class StartTest {
    private GameHost game = GameHost.start();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void reachesTheMainMenu() {
        game.toMainMenu();
    }

    @Test
    public void linkEntryShowsTheJadsLinkUntilBack() {
        game.toMainMenu();
        short[] menu = game.get("animTable");
        for (int i = 0; menu[game.getInt("menuIndex")] != 1027; i++) {
            assertTrue("the menu offers link A (1027)", i < menu.length);
            game.tap(-2);
        }
        game.tap(-5);
        game.waitFor("currentScreen", 24);
        game.waitFor("Dialog.state", 1);
        game.frames(2);
        // White text (the URL) across the middle of a black screen
        int[] px = game.pixels();
        assertTrue(game.pixel(0, 0) == 0 && IntStream.range(80 * 220, 92 * 220).anyMatch(i -> (px[i] & 0xFFFFFF) == 0xFFFFFF));
        game.tap(-7);
        game.waitFor("currentScreen", 6);
    }
}
