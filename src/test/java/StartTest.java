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
        // Loading, then the logo, then the sound question (screen 2): fire answers it.
        game.waitFor("currentScreen", 2);
        game.tap(-5);
        // The title screen (3) goes on with a press of up, through the loading bar (99).
        game.waitFor("currentScreen", 3);
        game.tap(-1);
        game.waitFor("currentScreen", 6);
    }

    @Test
    public void linkEntryShowsTheJadsLinkUntilBack() {
        reachesTheMainMenu();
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
