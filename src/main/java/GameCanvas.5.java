import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int barHeight;
    public static int offsetX;
    public static int hudOffsetX;
    public static int hudOffsetY;
    public static DataInputStream inputStream;
    public static int eventArg;
    public static int overlayState;
    public static final short[] heightTable;
    public static int currentScreen;
    public static int lastScreen;
    public static boolean needsRedraw;
    public static byte[][] collisionLayers;
    public static Graphics graphics;
    public static Font[] actors;
    public static Font font2;
    public static Actor cameraObject;
    public static Font backdrop;
    public static int animFrame;
    public static int[] itemOffsets;
    public static boolean gameOver;
    public static int offsetX2;
    public static int level;
    public static int bonusCount;
    public static int bestTime;
    public static short[] animTable;
    public static int menuIndex;
    public static int continues;
    public static short[] frameSetB;
    public static int unusedR;
    public static int fadeStep;
    public static int fadeState;
    public static int fadeMax;
    public static int timerF;
    public static int exitDelay;
    public static int rightIcon;
    public static int leftIcon;
    public static int dirtyFlags;
    public static int highlightPhase;
    public static int nextInstrIndex;
    public static int[][] pathPoints;
    public static int fpsTicks;
    public static int fpsDisplay;
    public static int iconSlot;
    public static int menuTimer;
    public static boolean musicOn;
    public static boolean soundOn;
    private static final Random random;
    public static int actionCount;
    public static int actionLimit;
    public static int bulletCount;
    public static boolean isPlaying;
    public static int camY;
    public static int textStart;
    public static int textEnd;
    public static int menuSelection;
    public static int textPadding;
    public static int textLineMax;
    public static int menuLast;
    public static final int maxLevel;
    public static int highlightColor;
    public static boolean blinkDirection;
    public static boolean bonusUnlocked;
    public static boolean menuDirty;
    public static int musicItemIndex;
    public static int columnCounter;
    public static int stageCounter;
    public static String lastMenuText;
    public static Actor decoyEntity;
    public static int lastHudFlags;
    public static int lastBarWidth;
    public static int iconX;
    public static int spareR;
    public static int hintTimer;
    public static int deathCount;
    public static int pendingScreen;
    public static boolean tutorialShown;
    public static int nextScreen;
    
    // Reveals the text word by word inside the dialog box
    private static void drawScrollingText(final String text, final int n, final int n2, final int n3, final int n4) {
        // Each call reveals one more word. textEnd moves to the next space, '/', '-' or newline,
        // or past the last character. For "ab cd ef" with textEnd 4, one call stops at the space
        // at index 5 and shows "ab cd". The next call reaches the end and sets textEnd to 8.
        // Advancing stops once the whole text is shown or menuSelection has reached textLineMax.
        if (GameCanvas.textEnd < text.length() - 1 && GameCanvas.menuSelection < GameCanvas.textLineMax) {
            int i = 3;
            int j = GameCanvas.textEnd + 1;
            while (j < text.length()) {
                final char char1;
                if ((char1 = text.charAt(j)) == ' ' || char1 == '/' || char1 == '-' || char1 == '\n' || j == text.length() - 1) {
                    i = j - GameCanvas.textEnd;
                    if (j == text.length() - 1) {
                        i = j - GameCanvas.textEnd + 1;
                        break;
                    }
                    break;
                }
                else {
                    ++j;
                }
            }
            if (GameCanvas.menuLast < 0) {
                GameCanvas.textEnd += i;
                if (GameCanvas.textEnd > text.length() - 1) {
                    GameCanvas.textEnd = text.length();
                }
                int n5;
                // If the revealed text no longer fits, the last word is taken back and menuLast 0
                // marks the page as full. It no longer fits when its wrapped height plus
                // textPadding exceeds n4 - 6.
                if ((n5 = GameCanvas.font2.wrappedHeight(text.substring(GameCanvas.textStart, GameCanvas.textEnd), n3)) + GameCanvas.textPadding > n4 - 6) {
                    GameCanvas.menuLast = 0;
                    GameCanvas.textEnd -= i;
                }
            }
            else if (GameCanvas.menuLast == 1) {
                // menuLast 1 starts a new page just after the last shown character, which skips
                // the separator. Near the end, both bounds are clamped to the last index so
                // substring stays in range.
                GameCanvas.menuLast = -1;
                GameCanvas.textStart = ++GameCanvas.textEnd;
                if (GameCanvas.textStart >= text.length()) {
                    GameCanvas.textStart = (GameCanvas.textEnd = text.length() - 1);
                }
            }
        }
        else {
            // When finished, this pins menuSelection at the limit and clears overlayState and
            // menuLast, so later calls redraw the same text without advancing.
            GameCanvas.menuSelection = GameCanvas.textLineMax;
            GameCanvas.overlayState = -1;
            GameCanvas.menuLast = -1;
        }
        // The clip is a fixed band from y 137 to 174 whatever n2 is, so only text inside that band
        // is visible.
        GameCanvas.graphics.setClip(0, 137, 220, 38);
        GameCanvas.font2.drawWrapped(GameCanvas.graphics, text.substring(GameCanvas.textStart, GameCanvas.textEnd), n, n2, n3, 20);
        GameCanvas.graphics.setClip(0, 0, 220, 176);
    }
    
    private static void drawTextBox(final String s) {
        drawScrollingText(s, 5, 5, 160, 50);
    }
    
    private static void clearOverlay() {
        if (isKeyPressed(49184)) {
            GameCanvas.overlayState = -1;
        }
    }
    
    private static void handleAnyKey() {
        if (isKeyPressed(-1)) {
            changeScreen(99);
        }
    }
    
    /**
     * menuIndex wraps within 0..bonusCount - 1 and becomes level on confirm. With bonusCount 0 it
     * stays at 0.
     */
    private static void handleMainMenuInput() {
        if (isKeyPressed(49184)) {
            playSound(9);
            GameCanvas.level = GameCanvas.menuIndex + 0;
            startScreen(5);
            GameCanvas.menuIndex = 0;
            GameCanvas.needsRedraw = true;
        }
        else if (isKeyPressed(1028)) {
            playSound(3);
            --GameCanvas.menuIndex;
            if (GameCanvas.menuIndex < 0) {
                GameCanvas.menuIndex = GameCanvas.bonusCount - 1;
            }
            if (GameCanvas.menuIndex < 0) {
                GameCanvas.menuIndex = 0;
            }
            GameCanvas.needsRedraw = true;
            GameCanvas.menuDirty = true;
        }
        else if (isKeyPressed(2304)) {
            playSound(3);
            ++GameCanvas.menuIndex;
            if (GameCanvas.menuIndex > GameCanvas.bonusCount - 1) {
                GameCanvas.menuIndex = 0;
            }
            GameCanvas.needsRedraw = true;
            GameCanvas.menuDirty = true;
        }
        else if (isKeyPressed(65536)) {
            playSound(9);
            GameCanvas.menuIndex = 0;
            changeScreen(6);
            GameCanvas.needsRedraw = true;
        }
    }
    
    private static void handleSubMenuInput() {
        if (isKeyPressed(49184)) {
            playSound(9);
            GameCanvas.continues = GameCanvas.menuIndex;
            if (GameCanvas.animTable[GameCanvas.menuIndex] == 1022) {
                // Entry 1022 goes to screen 21 when hasProgress is false.
                if (!hasProgress()) {
                    changeScreen(21);
                    return;
                }
                changeScreen(14);
                nextScreen = 1071;
                return;
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1025) {
                changeScreen(13);
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1026) {
                changeScreen(14);
                nextScreen = 1067;
                return;
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1037) {
                changeScreen(12);
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1023) {
                changeScreen(16);
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1024) {
                changeScreen(22);
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1059) {
                tutorialShown = true;
                startScreen(9);
                pendingScreen = 10;
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1027) {
                changeScreen(24);
                stopSound();
                // The flag is set before saveState so the saved state holds it.
                GameCanvas.musicOn = true;
                saveState();
                Dialog.showPrimary(getText(1029), 0);
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1086) {
                changeScreen(98);
                stopSound();
                GameCanvas.soundOn = true;
                saveState();
                Dialog.showSecondary(getText(1029), 0);
            }
            else if (GameCanvas.animTable[GameCanvas.menuIndex] == 1038) {
                changeScreen(20);
            }
            // Only entries that did not return above reach this line. The 1022 and 1026 routes
            // keep menuIndex unchanged.
            GameCanvas.menuIndex = 0;
        }
        else {
            if (isKeyPressed(1028)) {
                playSound(3);
                --GameCanvas.menuIndex;
                if (GameCanvas.menuIndex < 0) {
                    GameCanvas.menuIndex = GameCanvas.animTable.length - 1;
                }
                GameCanvas.needsRedraw = true;
                return;
            }
            if (!isKeyPressed(2304)) {
                return;
            }
            playSound(3);
            ++GameCanvas.menuIndex;
            if (GameCanvas.menuIndex > GameCanvas.animTable.length - 1) {
                GameCanvas.menuIndex = 0;
            }
        }
        GameCanvas.needsRedraw = true;
    }
    
    private static void handleShopInput() {
        if (isKeyPressed(49184)) {
            playSound(9);
            // Entry 1018 and key 65536 both lead back: to screen 5 from screen 11, otherwise to
            // screen 9 with left icon 1019. The screen 14 and 16 routes return before menuIndex
            // and needsRedraw are reset.
            if (GameCanvas.frameSetB[GameCanvas.menuIndex] == 1018) {
                if (GameCanvas.currentScreen == 11) {
                    changeScreen(5);
                }
                else {
                    changeScreen(9);
                    setIcons(1019, -1);
                }
            }
            else {
                if (GameCanvas.frameSetB[GameCanvas.menuIndex] == 1014) {
                    changeScreen(14);
                    nextScreen = 1080;
                    return;
                }
                if (GameCanvas.frameSetB[GameCanvas.menuIndex] == 1015) {
                    changeScreen(14);
                    nextScreen = 1068;
                    return;
                }
                if (GameCanvas.frameSetB[GameCanvas.menuIndex] == 1026) {
                    changeScreen(14);
                    nextScreen = 1067;
                    return;
                }
                if (GameCanvas.frameSetB[GameCanvas.menuIndex] == 1023) {
                    changeScreen(16);
                    return;
                }
                if (GameCanvas.frameSetB[GameCanvas.menuIndex] == 1024) {
                    changeScreen(22);
                }
            }
            GameCanvas.menuIndex = 0;
            GameCanvas.needsRedraw = true;
        }
        else if (isKeyPressed(1028)) {
            playSound(3);
            --GameCanvas.menuIndex;
            if (GameCanvas.menuIndex < 0) {
                GameCanvas.menuIndex = GameCanvas.frameSetB.length - 1;
            }
            GameCanvas.needsRedraw = true;
        }
        else if (isKeyPressed(2304)) {
            playSound(3);
            ++GameCanvas.menuIndex;
            if (GameCanvas.menuIndex > GameCanvas.frameSetB.length - 1) {
                GameCanvas.menuIndex = 0;
            }
            GameCanvas.needsRedraw = true;
        }
        else if (isKeyPressed(65536)) {
            playSound(9);
            GameCanvas.menuIndex = 0;
            if (GameCanvas.currentScreen == 11) {
                changeScreen(5);
            }
            else {
                changeScreen(9);
                setIcons(1019, -1);
            }
        }
    }
    
    private static void drawTitleScreen() {
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        GameCanvas.backdrop.drawAnimFrame(GameCanvas.graphics, 0, 0, 110, 88, 0, 0, 0);
        // The prompt blinks 5 frames on and 5 frames off.
        if (GameCanvas.animFrame % 10 < 5) {
            GameCanvas.font2.drawString(GameCanvas.graphics, getText(1021), 110, GameCanvas.maxLevel, 17);
        }
    }
    
    private static void drawDimmedBackground() {
        GameCanvas.backdrop.drawAnimFrame(GameCanvas.graphics, 1, 0, 110, 88, 0, 0, 0);
    }
    
    // Moves the value by 2 towards one bound and reverses direction on reaching it
    private static int oscillate(final int n, final int n2, final int n3) {
        int n4;
        // The direction lives in the static blinkDirection, which all callers share. With bounds
        // 55 and 20, a rising 54 becomes 56, is clamped to 55 and the direction flips.
        if (GameCanvas.blinkDirection) {
            n4 = n + 2;
        }
        else {
            n4 = n - 2;
        }
        if ((n4 = n4) >= n2 || n4 <= n3) {
            n4 = (GameCanvas.blinkDirection ? n2 : n3);
            GameCanvas.blinkDirection = !GameCanvas.blinkDirection;
        }
        return n4;
    }
    
    public static boolean hasProgress() {
        // True for any level of 0 or more. At Integer.MAX_VALUE, 1 + level wraps negative and it
        // returns false.
        if (1 + GameCanvas.level > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a copy one element shorter with the first match of n left out, e.g. {5, 7, 9}
     * without 7 gives {5, 9}. n must occur in the array. With no match, every element is copied
     * and the last copy indexes past the end of the shorter array, throwing
     * ArrayIndexOutOfBoundsException. An empty array fails earlier, with
     * NegativeArraySizeException.
     */
    private static short[] removeItem(final short[] array, final int n) {
        final short[] array2 = new short[array.length - 1];
        int i = 0;
        int n2 = 0;
        while (i < array.length) {
            if (array[i] == n) {
                ++i;
            }
            if (i < array.length) {
                array2[n2] = array[i];
            }
            ++i;
            ++n2;
        }
        return array2;
    }
    
    private static void drawMainMenu() {
        GameCanvas.highlightColor = oscillate(GameCanvas.highlightColor, 55, 20);
        // Centres the list around y 88 at 11 pixels per row while rows are drawn 12 apart. For
        // example, 5 entries start at 88 - 22 = 66.
        final int n = 88 - (GameCanvas.animTable.length - 1) * 11 / 2 + 0;
        // Unless menuDirty is set, only the cursor column around iconX is restored from the
        // backdrop each frame, erasing the previous cursor frame.
        if (!GameCanvas.menuDirty) {
            GameCanvas.graphics.setClip(GameCanvas.iconX - 10, n - 20, 20, GameCanvas.animTable.length * 11 + 90);
            drawDimmedBackground();
            GameCanvas.graphics.setClip(0, 0, 220, 176);
        }
        // Full repaint happens only when needsRedraw is set. It also records musicItemIndex, which
        // the marker code below relies on.
        if (GameCanvas.needsRedraw) {
            GameCanvas.graphics.setClip(0, 0, 220, 176);
            if (GameCanvas.menuDirty) {
                drawDimmedBackground();
            }
            for (int i = 0; i < GameCanvas.animTable.length; ++i) {
                GameCanvas.font2.colorIndex = 0;
                if (GameCanvas.animTable[i] == 1027) {
                    GameCanvas.musicItemIndex = i;
                }
                if (i == GameCanvas.menuIndex) {
                    drawTextAt(GameCanvas.graphics, 0, n + 12 * i - 5, 220, 11, 16411947, GameCanvas.highlightColor);
                }
                else {
                    drawTextAt(GameCanvas.graphics, 0, n + 12 * i - 5, 220, 11, 0, 20);
                }
                if (GameCanvas.animTable[i] == 1027 && !GameCanvas.musicOn) {
                    drawMenuText(GameCanvas.graphics, getText(GameCanvas.animTable[i]), 110, n + 12 * i, 3);
                }
                else {
                    GameCanvas.font2.drawString(GameCanvas.graphics, getText(GameCanvas.animTable[i]), 110, n + 12 * i, 3);
                }
            }
            GameCanvas.needsRedraw = false;
            GameCanvas.menuDirty = false;
        }
        // Every frame the selected row is repainted alone, so the oscillating highlightColor
        // animates without a full redraw.
        GameCanvas.graphics.setClip(0, n + 12 * GameCanvas.menuIndex - 5, 220, 11);
        drawDimmedBackground();
        drawTextAt(GameCanvas.graphics, 0, n + 12 * GameCanvas.menuIndex - 5, 220, 11, 16411947, GameCanvas.highlightColor);
        // Entries 1027 and 1086 drop their first two characters when selected. While musicOn is
        // false they go through drawMenuText.
        if (GameCanvas.animTable[GameCanvas.menuIndex] != 1027 && GameCanvas.animTable[GameCanvas.menuIndex] != 1086 || GameCanvas.musicOn) {
            GameCanvas.font2.drawString(GameCanvas.graphics, (GameCanvas.animTable[GameCanvas.menuIndex] == 1027 || GameCanvas.animTable[GameCanvas.menuIndex] == 1086) ? getText(GameCanvas.animTable[GameCanvas.menuIndex]).substring(2) : getText(GameCanvas.animTable[GameCanvas.menuIndex]), 110, n + 12 * GameCanvas.menuIndex, 3);
        }
        else {
            drawMenuText(GameCanvas.graphics, getText(GameCanvas.animTable[GameCanvas.menuIndex]).substring(2), 110, n + 12 * GameCanvas.menuIndex, 3);
        }
        // A marker blinks 5 frames on and 5 off on the 1027 row while musicOn is false. It also
        // blinks on the row after while soundOn is false and bonusUnlocked is set. A
        // musicItemIndex of 0 shows neither marker.
        if (!GameCanvas.musicOn && GameCanvas.musicItemIndex > 0) {
            if (GameCanvas.menuIndex != GameCanvas.musicItemIndex) {
                GameCanvas.graphics.setClip(190, n + 12 * GameCanvas.musicItemIndex - 5, 30, 11);
                drawDimmedBackground();
                drawTextAt(GameCanvas.graphics, 0, n + 12 * GameCanvas.musicItemIndex - 5, 220, 11, 0, 20);
            }
            if (GameCanvas.animFrame % 10 < 5) {
                ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 22, 0, 218, n + 12 * GameCanvas.musicItemIndex + 5, 0, 0, 0);
            }
        }
        if (!GameCanvas.soundOn && GameCanvas.musicItemIndex > 0 && GameCanvas.bonusUnlocked) {
            if (GameCanvas.menuIndex != GameCanvas.musicItemIndex + 1) {
                GameCanvas.graphics.setClip(190, n + 12 * (GameCanvas.musicItemIndex + 1) - 5, 30, 11);
                drawDimmedBackground();
                drawTextAt(GameCanvas.graphics, 0, n + 12 * (GameCanvas.musicItemIndex + 1) - 5, 220, 11, 0, 20);
            }
            else {
                GameCanvas.graphics.setClip(0, n + 12 * GameCanvas.menuIndex - 5, 220, 11);
            }
            if (GameCanvas.animFrame % 10 < 5) {
                ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 22, 0, 218, n + 12 * (GameCanvas.musicItemIndex + 1) + 5, 0, 0, 0);
            }
        }
    }
    
    private static void drawShopMenu() {
        GameCanvas.highlightColor = oscillate(GameCanvas.highlightColor, 55, 20);
        if (!GameCanvas.menuDirty) {
            GameCanvas.graphics.setClip(GameCanvas.iconX - 10, 30, 20, GameCanvas.animTable.length * 11 + 50);
            drawDimmedBackground();
            GameCanvas.graphics.setClip(0, 0, 220, 176);
        }
        if (GameCanvas.needsRedraw) {
            GameCanvas.graphics.setClip(0, 0, 220, 176);
            if (GameCanvas.menuDirty) {
                drawDimmedBackground();
            }
            for (int i = 0; i < GameCanvas.bonusCount; ++i) {
                // Shop rows sit 11 pixels apart starting at y 50.
                GameCanvas.graphics.setClip(0, 50 + 11 * GameCanvas.menuIndex - 5, 220, 11);
                drawDimmedBackground();
                GameCanvas.graphics.setClip(0, 0, 220, 176);
                if (i == GameCanvas.menuIndex) {
                    drawTextAt(GameCanvas.graphics, 0, 50 + 11 * i - 5, 220, 11, 16411947, GameCanvas.highlightColor);
                }
                else {
                    drawTextAt(GameCanvas.graphics, 0, 50 + 11 * i - 5, 220, 11, 0, 20);
                }
                GameCanvas.graphics.setClip(20, 0, 180, 176);
                GameCanvas.font2.colorIndex = 0;
                GameCanvas.font2.drawString(GameCanvas.graphics, getText(GameCanvas.animTable[i]), 20, 50 + 11 * i, 6);
            }
            GameCanvas.needsRedraw = false;
            GameCanvas.menuDirty = false;
        }
        GameCanvas.graphics.setClip(0, 50 + 11 * GameCanvas.menuIndex - 5 - 0, 220, 11);
        drawDimmedBackground();
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        drawTextAt(GameCanvas.graphics, 0, 50 + 11 * GameCanvas.menuIndex - 5, 220, 11, 16411947, GameCanvas.highlightColor);
        drawMenuText(GameCanvas.graphics, getText(GameCanvas.animTable[GameCanvas.menuIndex]), 20, 50 + 11 * GameCanvas.menuIndex, 6);
    }
    
    // Draws a menu entry, scrolling it sideways when it is too wide to fit
    private static void drawMenuText(final Graphics graphics, final String s, final int n, final int n2, final int i) {
        // A different text restarts the scroll offset stageCounter at 0.
        if (!s.equals(GameCanvas.lastMenuText)) {
            GameCanvas.stageCounter = 0;
        }
        GameCanvas.lastMenuText = s;
        GameCanvas.font2.measure(s);
        GameCanvas.columnCounter = Font.lastWidth;
        int n3 = n;
        // Graphics.RIGHT (8) and HCENTER (1) shift n3 to the text's left edge for the fit test
        // below.
        if ((i & 0x8) != 0x0) {
            n3 -= GameCanvas.columnCounter;
        }
        else if ((i & 0x1) != 0x0) {
            n3 -= GameCanvas.columnCounter >> 1;
        }
        // On screen 6, text wider than 160 is placed at 186 minus half its width instead of
        // scrolling.
        if (GameCanvas.currentScreen == 6 && GameCanvas.columnCounter > 160) {
            final int n4 = 186 - GameCanvas.columnCounter / 2;
            GameCanvas.font2.drawString(graphics, s, n4, n2, i);
            return;
        }
        // Text wider than the screen minus twice its left margin scrolls. Centred at 110, a
        // 201-pixel text gives n3 = 10 and 201 > 200. It moves 2 pixels left per call inside the
        // 180-wide clip. Once it has scrolled its full width, stageCounter -180 brings it back in
        // from the right.
        if (GameCanvas.currentScreen != 6 && GameCanvas.columnCounter > 220 - n3 * 2) {
            GameCanvas.graphics.setClip(20, 0, 180, 176);
            GameCanvas.font2.drawString(graphics, s, n - GameCanvas.stageCounter, n2, i);
            GameCanvas.stageCounter += 2;
            if (-GameCanvas.stageCounter + GameCanvas.columnCounter <= 0) {
                GameCanvas.stageCounter = -180;
            }
            return;
        }
        GameCanvas.font2.drawString(graphics, s, n, n2, i);
    }
    
    private static void drawMenuBackground() {
        // Screen 11, current or previous, draws the game scene with 20-pixel black bands at the
        // top and bottom. Screen 18 blanks the whole area. The clip is one pixel taller than the
        // screen.
        if (11 == GameCanvas.currentScreen || 11 == GameCanvas.lastScreen) {
            drawGameScene();
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.setClip(0, 0, 220, 177);
            GameCanvas.graphics.fillRect(0, 0, 220, 20);
            GameCanvas.graphics.fillRect(0, 157, 220, 20);
        }
        else if (18 == GameCanvas.currentScreen || 18 == GameCanvas.lastScreen) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.setClip(0, 0, 220, 177);
            GameCanvas.graphics.fillRect(0, 0, 220, 177);
        }
        GameCanvas.font2.colorIndex = 0;
        GameCanvas.font2.drawString(GameCanvas.graphics, getText(1028), 110, 17, 3);
    }
    
    private static void drawSubMenu() {
        GameCanvas.highlightColor = oscillate(GameCanvas.highlightColor, 55, 20);
        // Centred the same way as the main menu.
        final int n = 88 - (GameCanvas.frameSetB.length - 1) * 11 / 2;
        GameCanvas.graphics.clipRect(0, 0, 220, 176);
        drawMenuBackground();
        for (int i = 0; i < GameCanvas.frameSetB.length; ++i) {
            if (i == GameCanvas.menuIndex) {
                drawTextAt(GameCanvas.graphics, 0, n + 12 * i - 5, 220, 11, 16411947, GameCanvas.highlightColor);
            }
            else {
                drawTextAt(GameCanvas.graphics, 0, n + 12 * i - 5, 220, 11, 0, 20);
            }
            GameCanvas.font2.drawString(GameCanvas.graphics, getText(GameCanvas.frameSetB[i]), 110, n + 12 * i, 3);
        }
    }
    
    // Integer approximation of sqrt(n * n + n2 * n2)
    public static int approxHypot(final int n, final int n2) {
        final int n3 = (n >= 0) ? n : (-n);
        final int n4 = (n2 >= 0) ? n2 : (-n2);
        final int n5 = (n3 > n4) ? n4 : n3;
        // Returns max + 3/8 of min using shifts. For example, (30, 40) gives 70 - 15 - 7 + 3 = 51
        // against the exact 50. Shifts round down, so small inputs drift more: (3, 4) gives 6.
        // Integer.MIN_VALUE stays negative after negation.
        return n3 + n4 - (n5 >> 1) - (n5 >> 2) + (n5 >> 3);
    }
    
    private static void drawHud2() {
        // The 0xF0 group takes the whole HUD pass. It blacks 40-pixel bands at the top and bottom
        // and scrolls the text of decoyEntity. Setting needsRedraw and lastHudFlags to -1 makes
        // the next normal pass repaint the icon and the digits.
        if ((GameCanvas.dirtyFlags & 0xF0) != 0x0) {
            GameCanvas.graphics.setClip(0, 0, 220, 176);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 220, 40);
            GameCanvas.graphics.fillRect(0, 136, 220, 40);
            drawScrollingText(getText(GameCanvas.decoyEntity.params[6]), GameCanvas.offsetX * 220 / 220, 141, 220 - GameCanvas.hudOffsetX * 220 / 220, GameCanvas.hudOffsetY * 176 / 176);
            // A full page (menuLast 0) plays animation 4 and finished text plays animation 3, both
            // at the bottom-right corner.
            if (GameCanvas.menuSelection >= GameCanvas.textLineMax || GameCanvas.menuLast == 0) {
                if (GameCanvas.menuLast == 0) {
                    GameCanvas.cameraObject.setAnimation(4);
                }
                else {
                    GameCanvas.cameraObject.setAnimation(3);
                }
                ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, GameCanvas.cameraObject.animIndex, GameCanvas.cameraObject.frameIndex, 205, 176, 0, 0, 0);
                GameCanvas.cameraObject.nextFrame();
            }
            GameCanvas.needsRedraw = true;
            GameCanvas.lastHudFlags = -1;
            return;
        }
        if ((GameCanvas.dirtyFlags & 0xF00000) != 0x0) {
            final int n4 = 0;
            // params[35] maps from 0..200 onto 0..94 pixels. For example, 100 fills 47 pixels
            // upward from y 152. Above 200 the group is cleared from dirtyFlags. While it is set,
            // this branch returns early and the rest of the HUD is skipped.
            final int n6 = ((Actor)Actor.player).params[35] * 94 / 200;
            GameCanvas.graphics.setClip(203, 48, 14, 98);
            GameCanvas.graphics.setColor(1613039);
            GameCanvas.graphics.fillRect(205, 152 - n6, 8, n6);
            ((Actor)GameCanvas.cameraObject).sprite.drawFrame(GameCanvas.graphics, 0, 205, 50, n4);
            GameCanvas.graphics.setClip(0, 0, 220, 176);
            if (((Actor)Actor.player).params[35] > 200) {
                GameCanvas.dirtyFlags &= 0xFF0FFFFF;
            }
            return;
        }
        if ((GameCanvas.dirtyFlags & 0xF0000) != 0x0) {
            GameCanvas.graphics.setClip(0, 157, 220, 20);
            int n7;
            // Bar width is health * Layout.sizes[3] / Backdrop.healthMax. For example, 50 of 100
            // with a 60-pixel bar gives 30. A healthMax of 0 throws ArithmeticException, and
            // negative widths are held at 0.
            if ((n7 = Actor.player.health * Layout.sizes[3] / Backdrop.healthMax) <= 0) {
                n7 = 0;
            }
            // The bar is repainted only when its width changed, a redraw is pending or isPlaying
            // is false. Health of 1 or less shows the bar empty.
            if (!GameCanvas.isPlaying || GameCanvas.needsRedraw || n7 != GameCanvas.lastBarWidth) {
                GameCanvas.lastBarWidth = n7;
                GameCanvas.graphics.setColor(5777201);
                GameCanvas.graphics.fillRoundRect(43, 161, Layout.sizes[3], 9, 3, 3);
                if (Actor.player.health > 1) {
                    GameCanvas.graphics.setColor(15745862);
                    GameCanvas.graphics.fillRoundRect(43, 161, n7, 9, 3, 3);
                }
                else {
                    GameCanvas.graphics.setColor(5777201);
                    GameCanvas.graphics.fillRoundRect(43, 161, Layout.sizes[3], 9, 3, 3);
                }
            }
            if (GameCanvas.needsRedraw) {
                if (isFinalStage()) {
                    ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 18, 0, 36, 176, 0, 0, 0);
                }
                else {
                    ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 11, 0, 36, 176, 0, 0, 0);
                }
                GameCanvas.needsRedraw = false;
                GameCanvas.lastHudFlags = -1;
            }
        }
        // lastHudFlags holds the last bestTime drawn, so the digits are redrawn only when bestTime
        // changes. A value of -1 forces a redraw.
        if ((GameCanvas.dirtyFlags & 0x80000) != 0x0 && GameCanvas.lastHudFlags != GameCanvas.bestTime) {
            GameCanvas.lastHudFlags = GameCanvas.bestTime;
            GameCanvas.graphics.setClip(167, 160, 40, 13);
            if (isFinalStage()) {
                ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 18, 0, 36, 175, 0, 0, 0);
            }
            else {
                ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 11, 0, 36, 175, 0, 0, 0);
            }
            drawScoreDigits(GameCanvas.graphics, 173, 173);
        }
        // The marker sits at y = 13 + 150 * (100 - gaugePercent) / 100, so 40 percent gives 103.
        if ((GameCanvas.dirtyFlags & 0xF00) != 0x0) {
            GameCanvas.graphics.setClip(0, 0, 220, 157);
            ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 25, GameCanvas.animFrame % ((Actor)GameCanvas.cameraObject).sprite.frameCount(25), 190, 13, 0, 0, 0);
            ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 26, GameCanvas.animFrame % ((Actor)GameCanvas.cameraObject).sprite.frameCount(26), 190, 13 + 150 * (100 - Backdrop.gaugePercent) / 100, 0, 0, 0);
        }
    }
    
    // Black bars at the top and bottom that open or close the screen
    private static void drawTransition() {
        // States come in pairs that draw alike. 1 and 4 hold both bars at fadeMax. 2 and 5 shrink
        // them a pixel per frame and end in 0. 3 and 6 grow them a pixel per frame and end in 1.
        // The bars grow from the top edge and from y 177 upward.
        switch (GameCanvas.fadeState) {
            case 0: {
                return;
            }
            case 1:
            case 4: {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.setClip(0, 0, 220, 177);
                GameCanvas.graphics.fillRect(0, 0, 220, GameCanvas.fadeMax);
                GameCanvas.graphics.fillRect(0, 177 - GameCanvas.fadeMax, 220, GameCanvas.fadeMax);
                return;
            }
            case 2:
            case 5: {
                if (GameCanvas.fadeStep > 0) {
                    --GameCanvas.fadeStep;
                }
                else {
                    GameCanvas.fadeState = 0;
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.setClip(0, 0, 220, 177);
                GameCanvas.graphics.fillRect(0, 0, 220, GameCanvas.fadeStep);
                GameCanvas.graphics.fillRect(0, 177 - GameCanvas.fadeStep, 220, GameCanvas.fadeStep);
                break;
            }
            case 3:
            case 6: {
                if (GameCanvas.fadeStep < GameCanvas.fadeMax) {
                    ++GameCanvas.fadeStep;
                }
                else {
                    GameCanvas.fadeState = 1;
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.setClip(0, 0, 220, 177);
                GameCanvas.graphics.fillRect(0, 0, 220, GameCanvas.fadeStep);
                GameCanvas.graphics.fillRect(0, 177 - GameCanvas.fadeStep, 220, GameCanvas.fadeStep);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    private static void drawScoreDigits(final Graphics graphics, final int n, final int n2) {
        // Splits bestTime into hundreds, tens and ones. Digit d uses sprite frame d + 3, and each
        // digit starts after the previous frame's width. For example, 472 draws frames 7, 10 and
        // 5. Values outside 0..999 give a hundreds digit above 9 or negative digits and select
        // other frames.
        final int n3 = GameCanvas.bestTime / 100;
        final int n4 = (GameCanvas.bestTime - n3 * 100) / 10;
        final int n5 = GameCanvas.bestTime % 10;
        ((Actor)GameCanvas.cameraObject).sprite.drawFrame(graphics, n3 + 3, n, n2, 0);
        final int b;
        ((Actor)GameCanvas.cameraObject).sprite.drawFrame(graphics, n4 + 3, n + (b = ((Actor)GameCanvas.cameraObject).sprite.frameWidth(n3 + 3)), n2, 0);
        ((Actor)GameCanvas.cameraObject).sprite.drawFrame(graphics, n5 + 3, n + b + ((Actor)GameCanvas.cameraObject).sprite.frameWidth(n4 + 3), n2, 0);
    }
    
    /**
     * Sets the font colour for the row. For color 16411947 it also draws the animated cursor at
     * iconX. A row with zero width or height changes nothing.
     */
    private static void drawHighlight(final int n, final int n2, final int n3, final int color) {
        if (n2 > 0 && n3 > 0) {
            if (color == 16411947) {
                GameCanvas.font2.colorIndex = 3;
                ((Actor)GameCanvas.cameraObject).sprite.drawAnimFrame(GameCanvas.graphics, 20, GameCanvas.animFrame % ((Actor)GameCanvas.cameraObject).sprite.frameCount(20), GameCanvas.iconX, n + 5, 0, 0, 0);
            }
            else {
                GameCanvas.font2.colorIndex = 0;
            }
            return;
        }
    }
    
    private static void drawTextAt(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        drawHighlight(n2, n3, n4, n5);
    }
    
    private static void setIcons(final int n, final int n2) {
        if (GameCanvas.leftIcon != n || GameCanvas.rightIcon != n2) {
            GameCanvas.leftIcon = n;
            GameCanvas.rightIcon = n2;
        }
    }
    
    private static void drawTopIcons() {
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        if (14 == GameCanvas.currentScreen || 13 == GameCanvas.currentScreen || 15 == GameCanvas.currentScreen || 21 == GameCanvas.currentScreen || 22 == GameCanvas.currentScreen || 20 == GameCanvas.currentScreen || 12 == GameCanvas.currentScreen || 6 == GameCanvas.currentScreen || 16 == GameCanvas.currentScreen || 17 == GameCanvas.currentScreen || 19 == GameCanvas.currentScreen) {
            fillColorRect(0, 0, 176 - GameCanvas.barHeight, 220, GameCanvas.barHeight);
        }
        if (GameCanvas.font2 != null) {
            GameCanvas.font2.colorIndex = 0;
        }
        // Negative values hide a label. Left label 1019 is drawn as sprite frame 14 instead of
        // text. Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
        if (GameCanvas.leftIcon >= 0) {
            if (GameCanvas.leftIcon == 1019) {
                ((Actor)GameCanvas.cameraObject).sprite.drawFrame(GameCanvas.graphics, 14, 2, 175, 36);
            }
            else {
                GameCanvas.font2.drawString(GameCanvas.graphics, getText(GameCanvas.leftIcon), 2, 175, 36);
            }
        }
        if (GameCanvas.rightIcon >= 0) {
            GameCanvas.font2.drawString(GameCanvas.graphics, getText(GameCanvas.rightIcon), 218, 175, 40);
        }
    }
    
    public static void resetToMenu() {
        // Acts only on screens 5 and 9.
        if (GameCanvas.currentScreen == 5 || GameCanvas.currentScreen == 9) {
            stopTask();
            changeScreen(8);
        }
    }
    
    private static void handleConfirmInput() {
        setIcons(1014, 1015);
        if (isKeyPressed(49184)) {
            // deathCount rises and the level is restored before switching to screen 5. When
            // pathPoints exist on the final stage, the music restarts through stopSound and then
            // playSound(-1).
            ++GameCanvas.deathCount;
            beginMusic();
            restoreLevelState();
            changeScreen(5);
            if (GameCanvas.pathPoints != null && isFinalStage()) {
                stopSound();
                playSound(-1);
            }
            else {
                playSound(9);
            }
            resetKeys();
        }
        else if (isKeyPressed(65536)) {
            playSound(9);
            changeScreen(6);
        }
    }
    
    private static void expandWipe() {
        // Grows the centred rectangle by 25 per call, up to 110, keeping the 220:176 screen ratio.
        // For example, 50 gives a 100 by 80 rectangle at (60, 48), and 110 covers the whole
        // screen. spareR is never reset here.
        GameCanvas.spareR += 25;
        if (GameCanvas.spareR > 110) {
            GameCanvas.spareR = 110;
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        GameCanvas.graphics.fillRect(110 - GameCanvas.spareR, 88 - GameCanvas.spareR * 176 / 220, GameCanvas.spareR * 2, GameCanvas.spareR * 2 * 176 / 220);
    }
    
    private static void drawWipe() {
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 220, 176);
        expandWipe();
        // The text appears only once the wipe has reached full size.
        if (GameCanvas.spareR >= 110) {
            GameCanvas.font2.drawWrapped(GameCanvas.graphics, getText(1081), 110, 88, 220, 17);
        }
    }
    
    public static void startGame() {
        // Acts only on screen 5.
        if (GameCanvas.currentScreen == 5) {
            setKeyMask(294911, 0);
            GameCanvas.hintTimer = 0;
            changeScreen(7);
            // Raises bonusCount to level + 2 and caps it at 7, so level 2 gives 4 and level 6
            // gives 7. It is saved right after.
            if (GameCanvas.bonusCount < 1 + GameCanvas.level + 1) {
                GameCanvas.bonusCount = 1 + GameCanvas.level + 1;
            }
            if (GameCanvas.bonusCount >= 8) {
                GameCanvas.bonusCount = 7;
            }
            saveState();
        }
    }
}
