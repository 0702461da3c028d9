import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    // Board column and row counts, one pair per board layout.
    public static final byte[] rgbBundleSizes = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};

    public static int eventArg;
    public static int eventType;
    public static final short[] heightTable;

    public static int currentScreen;

    public static int lastScreen;
    public static boolean dataDirty;
    public static boolean needsRedraw;
    public static Graphics graphics;

    public static Font font2;
    public static Actor cameraObject;
    public static Font backdrop;
    public static Font[] fontPages;
    public static byte[][] maskData;

    public static byte[][] paletteData2;
    public static int[] colorArray;
    public static int[] itemOffsets;
    public static boolean gameOver;
    public static long lastTimeNanos;
    public static Actor[] entityList;
    public static Effect[] effectList;
    public static int level;
    public static int difficulty;
    public static boolean hardMode;
    public static short[] animTable;
    public static int menuIndex;
    public static int fadeState;
    public static int helpPage;

    public static int highlightPhase;
    public static int[] highlightColors;

    private static final Random random;
    public static final int[] scoreTable;

    public static int menuSelection;
    public static int textPadding;
    public static int textLineMax;
    public static int menuLast;
    public static final int maxLevel;
    public static int highlightColor;
    public static int musicItemIndex;
    public static int columnCounter;

    public static int stageCounter;

    public static int lastHudFlags;
    public static int lastBarWidth;

    public static int iconX;
    public static int spareR;
    public static int hintTimer;
    public static int elapsedSeconds;
    public static int deathCount;
    public static int levelScore;
    public static int scoreTick;
    public static int flashTimer;
    public static int promptTimer;
    public static int keyHistoryIndex;
    public static int pendingScreen;
    public static long timeLeft;
    public static int menuTop;
    public static Actor cursorSpriteA;
    public static Actor markerSprite;
    public static Actor topButton;
    public static Actor bottomButton;
    public static int cursorX;
    public static byte[] tiles;
    public static boolean[] visited;
    public static int[] bubbles;
    public static int dialogIndex;
    public static byte[] pathDirs;
    public static int buttonY;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int boardX;
    public static int boardY;
    public static int cursorCol;
    public static int cursorRow;
    public static int creditsOffset;
    public static boolean cursorMoving;
    public static int cursorFrame;
    public static boolean topPressed;
    public static int valueWidth;
    public static int hintY;
    public static int hintWidth;
    public static int footerY;
    public static boolean waveDone;
    public static int bubbleDelay;
    public static int bannerY;
    private static String levelText;
    private static int scrollLimit;
    private static int scrollOffset;
    public static int finishTimer;
    public static int maxScrollSpeed;
    public static int nextScreen;
    private static boolean sfxEnabled;


    private static void initBoard() {
        // pendingScreen 10 picks the first pair, and with eight pairs only 10 to 17 are in range.
        // buttonY is the column count and buttonWidth the row count.
        int idx = (pendingScreen - 10);
        buttonY = rgbBundleSizes[idx << 1];
        buttonWidth = rgbBundleSizes[((idx << 1) + 1)];
        // Move limit for the route search is (larger side - 1) * smaller side. For example, 4 x 4
        // gives 12 and 5 x 4 gives 16.
        buttonHeight = ((buttonY >= buttonWidth) ? (((buttonY) - 1) * buttonWidth) : ((buttonWidth - 1) * buttonY));
        // The board shifts 9 px per column short of 6 and per row short of 4 on 19 px cells, so 4
        // columns give boardX 70.
        boardX = (52 + ((6 - buttonY) * 9));
        boardY = (40 + ((4 - buttonWidth) * 9));
        tiles = new byte[(buttonY * buttonWidth)];
        visited = new boolean[(buttonY * buttonWidth)];
        pathDirs = new byte[(buttonHeight + 1)];
        for (int j = 0; j < buttonWidth; j++) {
            for (int i1 = 0; i1 < buttonY; i1++) {
                // Every cell starts random; cells on the route are overwritten below.
                tiles[(j * buttonY + i1)] = randomMask();
            }

        }

        dialogIndex = 0;
        // The route enters (0, 0) as if coming down from above. After the search it leaves the
        // last cell downward.
        pathDirs[dialogIndex++] = 1;
        solvePath(0, 0, dialogIndex, (buttonY - 1), (buttonWidth - 1));
        pathDirs[dialogIndex++] = 1;
        int x = 0;
        int y = 0;

        // Each route cell gets the side it was entered from (the previous move rotated by 2, i.e.
        // reversed) plus the side it leaves by. For example, a down move followed by a right move
        // gives 4 | 8 = 12. If the search found nothing, dialogIndex stays 1 and only cell (0, 0)
        // is set, to the straight 5.
        for (int i = 1; i < dialogIndex; i++) {
            int mask = rotateBits(pathDirs[(i - 1)], 2) | pathDirs[i];
            tiles[(y * buttonY + x)] = (byte) mask;
            if (pathDirs[i] == 2) {
                x--;
            } else if (pathDirs[i] == 8) {
                x++;
            } else if (pathDirs[i] == 4) {
                y--;
            } else if (pathDirs[i] == 1) {
                y++;
            }

        }

        clearVisited();
        // Each tile turns by a random number of quarter turns, so the route is hidden but can be
        // restored by rotating tiles back.
        scrambleBoard();
    }

    /**
     * Depth-first search for a route from (xPos, yPos) to the target cell that visits no cell
     * twice. On success, pathDirs[counter...] holds the move out of each cell, and dialogIndex is
     * the slot for the target's exit. A call with counter at buttonHeight fails, so filled slots
     * stay below buttonHeight and fit pathDirs together with its two fixed ends.
     */
    private static boolean solvePath(int xPos, int yPos, int counter, int finalXPos, int finalYPos) {
        if (counter >= buttonHeight) {
            return false;
        }
        if (!((xPos >= 0) && (xPos < buttonY) && (yPos >= 0) && (yPos < buttonWidth))) {
            return false;
        }
        if (visited[(yPos * buttonY + xPos)]) {
            return false;
        }
        // The target is checked before it would be marked, so it is never left visited.
        if ((xPos == finalXPos) && (yPos == finalYPos)) {
            dialogIndex = counter;
            return true;
        }
        // Tries all four directions, starting from a random one. One rotation step cycles 1 → 2 →
        // 4 → 8 → 1, which are down, left, up and right.
        byte value = (byte) (1 << randomRange(0, 4));
        // Marked before recursing so the route cannot come back through this cell. It is cleared
        // again only on failure, so cells on a found route stay marked until clearVisited.
        visited[(yPos * buttonY + xPos)] = true;
        for (int times = 0; times < 4; times++) {
            switch (value) {
                case 1:
                    if (solvePath(xPos, (yPos + 1), (counter + 1), finalXPos, finalYPos)) {
                        pathDirs[counter] = value;
                        return true;
                    }
                    break;
                case 2:
                    if (solvePath((xPos - 1), yPos, (counter + 1), finalXPos, finalYPos)) {
                        pathDirs[counter] = value;
                        return true;
                    }
                    break;
                case 4:
                    if (solvePath(xPos, (yPos - 1), (counter + 1), finalXPos, finalYPos)) {
                        pathDirs[counter] = value;
                        return true;
                    }
                    break;
                case 8:
                    if (solvePath((xPos + 1), yPos, (counter + 1), finalXPos, finalYPos)) {
                        pathDirs[counter] = value;
                        return true;
                    }
                    break;
            }
            value = rotateBits(value, 1);
        }
        visited[(yPos * buttonY + xPos)] = false;
        return false;
    }

    /**
     * Base frame for each two-opening tile: straights 5 and 10, corners 3, 9, 12 and 6, four
     * frames apart. Any other mask gives -1, and drawTileBase then draws nothing.
     */
    private static int mapTileFrame(int i) {
        int j = -1;
        if (i == 5) {
            j = 0;
        } else if (i == 10) {
            j = 4;
        } else if (i == 3) {
            j = 8;
        } else if (i == 9) {
            j = 12;
        } else if (i == 12) {
            j = 16;
        } else if (i == 6) {
            j = 20;
        }
        return j;
    }

    private static void drawLineColor(int i, int j, int k, int l, int rgba) {
        graphics.setColor(rgba);
        graphics.drawLine(i, j, k, l);
    }

    private static void fillRectColor(int i, int j, int k, int l, int rgba) {
        graphics.setColor(rgba);
        graphics.fillRect(i, j, k, l);
    }

    private static void drawArcColor(int i, int j, int k, int l, int i1, int j1, int rgba) {
        graphics.setColor(rgba);
        graphics.drawArc(i, j, k, l, i1, j1);
    }

    private static void drawInfoPanel() {
        // cursorX of -1 hides the panel.
        if (cursorX != -1) {
            graphics.setColor(3483672);
            graphics.fillRect(5, 132, 210, 42);
            graphics.setColor(16777215);
            graphics.drawRect(5, 132, 210, 42);
            drawScrollingText(getText(cursorX), 11, 136, 170, 41);
            // The corner icon shows frame 3 once all lines are out, or frame 4 when menuLast is 0.
            if (menuSelection >= textLineMax || menuLast == 0) {
                if (menuLast == 0) {
                    cameraObject.setFrame(4);
                } else {
                    cameraObject.setFrame(3);
                }
                cameraObject.sprite.draw(graphics, cameraObject.offsetX, cameraObject.x, 207, 178, 0, 0, 0);
                cameraObject.nextFrame();
            }
        }
    }

    private static void drawBoard() {
        graphics.setClip(0, 0, 220, 176);
        if (needsRedraw) {
            drawEntityAt(graphics, cursorSpriteA, 25, 111, 60);
            needsRedraw = false;
        } else {
            graphics.setColor(8940859);
            graphics.fillRect(boardX, ((boardY + 9) - 0), (buttonY * 19), (buttonWidth * 19));
        }
        graphics.setClip(0, 0, 220, 176);
        if (menuTop != 0) {
            font2.drawText(graphics, getText(2016), 66, 2, 24);
            graphics.setColor(16770048);
            graphics.fillRect(69, 4, 102, 4);
            graphics.setColor(4399623);
            graphics.fillRect(70, 5, 100, 2);
            // The bar fills with the elapsed share of 50000 across 100 px, so timeLeft 12500 gives
            // 75.
            int k = (int) (((50000L - timeLeft) * 100L) / 50000L);
            graphics.setColor(16711680);
            graphics.fillRect(70, 5, k, 2);
        }
    }

    /**
     * xPos is the board row and yPos the column here, as in drawTileBase, redrawTile and
     * drawCursorAt. This matches the row-major index row * buttonY + col.
     */
    private static void drawTile(int xPos, int yPos, boolean flag) {
        byte value = tiles[(xPos * buttonY + yPos)];
        // Overlay frames sit 26 after the base frames. A tile with no base frame is skipped.
        int i = (mapTileFrame(value) >= 0) ? (mapTileFrame(value) + 26) : 0;
        if ((flag) && i != 0) {
            drawEntityAt(graphics, cursorSpriteA, i, (boardX + (yPos * 19)), (boardY + (xPos * 19)));
        }
    }

    private static void drawAllTiles(boolean flag) {
        for (int i = 0; i < buttonWidth; i++) {
            for (int j = 0; j < buttonY; j++) {
                if (visited[(i * buttonY + j)]) {
                    drawTile(i, j, true);
                } else if (flag) {
                    drawTile(i, j, false);
                }
            }

        }

    }

    private static void redrawTile(int xPos, int yPos) {
        drawTileBase(xPos, yPos, tiles[(xPos * buttonY + yPos)]);
        drawTile(xPos, yPos, visited[(xPos * buttonY + yPos)]);
    }

    private static void drawTileBase(int xPos, int yPos, int tileId) {
        int i;
        if ((i = mapTileFrame(tileId)) >= 0) {
            drawEntityAt(graphics, cursorSpriteA, i, (boardX + (yPos * 19)), (boardY + (xPos * 19)));
        }
    }

    private static void drawCursorAt(int xPos, int yPos) {
        drawEntityAt(graphics, markerSprite, 24, (boardX + (yPos * 19)), (boardY + (xPos * 19)));
        markerSprite.nextFrame();
    }

    private static void drawBoardSprites() {
        int i = 0;
        for (int j = 0; j < buttonWidth; j++) {
            for (int k = 0; k < buttonY; k++) {
                drawTileBase(j, k, tiles[i++]);
            }

        }

        drawEntityAt(graphics, topButton, 50, (boardX + 57), (boardY + 14));
        drawEntityAt(graphics, bottomButton, 52, ((boardX + (buttonY * 19)) - 57), ((boardY + (buttonWidth * 19)) - 62));
    }

    // Rotates a 4-bit direction mask left by the given number of steps.
    private static byte rotateBits(int value, int amount) {
        int k;
        // Example: 8 rotated by 1 gives 16, whose carried bit wraps to 1. Rotated by 2, any single
        // direction becomes its opposite (1↔4, 2↔8).
        return (byte) ((((k = (value << (amount % 4)))) & 0xf) | ((k >> 4) & 0xf));
    }

    private static void scrambleBoard() {
        for (int i = 0; i < (buttonWidth * buttonY); i++) {
            tiles[i] = rotateBits(tiles[i], randomRange(0, 4));
        }

    }

    private static void clearVisited() {
        for (int xPos = 0; xPos < buttonWidth; xPos++) {
            for (int yPos = 0; yPos < buttonY; yPos++) {
                visited[(xPos * buttonY + yPos)] = false;
            }

        }

    }

    private static void setCursor(int col, int row, int offset) {
        cursorCol = col;
        cursorRow = row;
        creditsOffset = offset;
    }

    /**
     * creditsOffset is the side the cursor enters the current cell through. The step fails if the
     * cell has no opening there, was already traversed, or exits off the board. Otherwise it marks
     * the cell, moves to the neighbour and sets the entry side to the reverse of the exit.
     */
    private static boolean moveCursorStep() {
        int i = (cursorRow * buttonY + cursorCol);
        if ((tiles[i] & creditsOffset) != 0) {
            // For a two-opening tile the remaining bit is the single exit. With other masks no
            // case below matches and the cursor stays put, so the next call returns false.
            creditsOffset = ((tiles[i]) & (~creditsOffset));
            if (visited[i]) {
                return false;
            }
            visited[i] = true;
            switch (creditsOffset) {
                case 1:
                    if (cursorRow < buttonWidth - 1) {
                        cursorRow++;
                        break;
                    } else {
                        return false;
                    }
                case 2:
                    if (cursorCol > 0) {
                        cursorCol--;
                        break;
                    } else {
                        return false;
                    }
                case 4:
                    if (cursorRow > 0) {
                        cursorRow--;
                        break;
                    } else {
                        return false;
                    }
                case 8:
                    if (cursorCol < buttonY - 1) {
                        cursorCol++;
                    } else {
                        return false;
                    }
            }
            creditsOffset = rotateBits(creditsOffset, 2);
            return true;
        }
        return false;
    }

    /**
     * Follows the route from (col, row) as far as it goes. Reports whether it stopped at (newCol,
     * newRow) with entry side newOffset, and leaves visited set on every cell passed.
     */
    private static boolean moveCursorTo(int col, int row, int oldOffset, int newCol, int newRow,
                                        int newOffset) {
        setCursor(col, row, oldOffset);
        while (moveCursorStep()) ;
        if ((cursorCol == newCol) && (cursorRow == newRow) && (creditsOffset == newOffset)) {
            return true;
        }
        return false;
    }

    private static void resetBoard() {
        for (int j = 0; j < buttonWidth; j++) {
            for (int k = 0; k < buttonY; k++) {
                visited[(j * buttonY + k)] = false;
            }

        }

        clearVisited();
        // The trace starts at the bottom-right cell through its lower side, where the generated
        // route leaves the board, and runs back toward (0, 0).
        setCursor((buttonY - 1), (buttonWidth - 1), 1);
        cursorFrame = computeSpriteFrame(cursorCol, cursorRow, creditsOffset);
        cursorMoving = false;
        topPressed = false;
    }

    private static boolean updateTopButton() {
        drawEntityAt(graphics, topButton, 51, (boardX + 57), (boardY + 14));
        topButton.nextFrame();
        if (topButton.animationEnded()) {
            topPressed = true;
            return true;
        }
        return false;
    }

    private static boolean updateBottomButton() {
        drawEntityAt(graphics, bottomButton, 53, ((boardX + (buttonY * 19)) - 57), ((boardY + (buttonWidth * 19)) - 62));
        bottomButton.nextFrame();
        if (bottomButton.animationEnded()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true once the cursor can step no further. When the current animation ends, the next
     * call advances one cell and replays from frame 0.
     */
    private static boolean updateCursorSprite() {
        if (cursorMoving) {
            if (!moveCursorStep()) {
                return true;
            }
            cursorFrame = computeSpriteFrame(cursorCol, cursorRow, creditsOffset);
            cursorMoving = false;
        }
        // The frame is the tile's base frame plus the 2 or 3 from computeSpriteFrame.
        drawEntityAt(graphics, cursorSpriteA, mapTileFrame(tiles[(cursorRow * buttonY + cursorCol)]) + cursorFrame, (boardX + (cursorCol * 19)), (boardY + (cursorRow * 19)));
        cursorSpriteA.nextFrame();
        if (cursorSpriteA.animationEnded()) {
            cursorMoving = true;
            cursorSpriteA.setFrame(0);
        }
        return false;
    }

    /**
     * Picks frame 2 or 3 of the tile's group by whether the entry bit is smaller than the exit
     * bits. For example, tile 5 entered through 1 exits through 4 and gets 2, while entered
     * through 4 it gets 3.
     */
    private static int computeSpriteFrame(int col, int row, int mask) {
        int i = 0;
        byte b0 = tiles[(row * buttonY + col)];
        i = ((mask) < ((b0) & (~mask))) ? 2 : 3;
        return i;
    }

    private static void initWave() {
        hintY = randomRange(0, 180);
        footerY = 176;
        waveDone = false;
        bubbleDelay = 0;
        bannerY = 0;
        bubbles = new int[5];
    }

    private static void drawWaveBackground() {
        // Wave amplitude; shifting by 8 divides the product by 256.
        int mod = (cos(hintWidth) * 6) >> 8;
        graphics.setClip(0, 0, 220, 176);
        if (!waveDone) {
            hintWidth += 5;
            valueWidth = hintY;
            for (int i1 = 0; i1 < 220; i1++) {
                // One 5 px water column per step, so 44 columns span the 220 px width.
                if ((i1 % 5) == 0) {
                    int j1 = (sin(valueWidth) * mod) >> 8;
                    fillRectColor(i1, (footerY + j1), 5, (176 - (footerY + j1)), 4554741);
                    drawLineColor(i1, (footerY + j1), (i1 + 5), (footerY + j1), 16777215);
                    valueWidth += 2;
                    // The wave phase wraps at 180.
                    if (valueWidth > 180) {
                        hintWidth++;
                        mod = (cos(hintWidth) * 5 + 1) >> 8;
                        valueWidth %= 180;
                    }
                    int k1 = randomRange(1, 5);
                    for (int l1 = 0; l1 < k1; l1++) {
                        int i2 = randomRange(4, 8);
                        drawArcColor(randomRange(i1 - i2, (i1 + 5) - i2), (footerY + j1) + l1 * 3, i2, i2, 0, 360, 0xffffff);
                    }

                }
            }

            // Water rises 10 px per frame from 176, so waveDone is set on the 18th frame. After
            // that the screen is only filled.
            hintY += 10;
            hintY %= 256;
            footerY -= 10;
            if (footerY < 0) {
                waveDone = true;
            }
        } else {
            fillRectColor(0, 0, 220, 176, 4554741);
        }
        if (bannerY - (int) System.currentTimeMillis() > bubbleDelay) {
            bubbleDelay = randomRange(13, 20) * 100;
            bannerY = (int) System.currentTimeMillis();
            spawnBubble();
        }
        updateBubbles();
    }

    // Each bubble packs column, phase, height and size into one int, a byte each.
    private static void spawnBubble() {
        for (int i = 0; i < bubbles.length; i++) {
            // 0 marks a free slot. If every random field comes out 0, the packed bubble is also 0
            // and the slot stays free. Height starts at 0, and nothing is spawned when all five
            // slots are taken.
            if (bubbles[i] == 0) {
                bubbles[i] = ((randomRange(0, 11) & 0xff) << 24) | ((randomRange(0, 256) & 0xff) << 16) | 0 | (randomRange(0, 5) & 0xff);
                return;
            }
        }

    }

    private static void updateBubbles() {
        graphics.setClip(0, 0, 220, 176);
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] != 0) {

                int k1 = (bubbles[i] >> 24) & 0xff;
                int l1 = (bubbles[i] >> 16) & 0xff;
                int i2 = (bubbles[i] >> 8) & 0xff;
                int j2 = bubbles[i] & 0xff;
                // Column 0 to 10 maps to tenths of 220 px, and height is a percentage measured up
                // from 176. The phase adds a cosine sway scaled by size + 5. The diameter is 2 *
                // size + 4.
                drawArcColor(220 * k1 / 10 + ((cos(l1) * (j2 + 5)) >> 8), 176 - 176 * i2 / 100, 2 * j2 + 4, 2 * j2 + 4, 0, 360, 0xffffff);
                // Bigger bubbles rise faster: size 2 adds 6 per frame and is dropped after 17
                // frames.
                i2 += j2 * 1 + 4;
                l1 = (l1 + 30) % 256;

                if (i2 > 100) {
                    bubbles[i] = 0;
                } else {
                    bubbles[i] = ((k1 & 0xff) << 24) | ((l1 & 0xff) << 16) | ((i2 & 0xff) << 8) | (j2 & 0xff);
                }
            }
        }

    }

    public static boolean isSoundEnabled() {
        return false;
    }

    private static void resetScroll() {
        fadeState = 0;
    }

    private static void loadVersionText() {
        levelText = getText(1030);
        int i = 0;
        // Replaces the five-character placeholder with the MIDlet-Version property of the
        // application.
        if ((i = levelText.indexOf("X.X.X")) >= 0) {
            levelText = levelText.substring(0, i) + ((MIDlet) GloftMUM3.midlet)
                    .getAppProperty("MIDlet-Version") + levelText.substring(i + 5);
        }
        font2.layoutText(levelText, 220);
        scrollLimit = Font.lineHeight;
    }

    private static void drawScrollText() {
        graphics.setClip(0, 0, 220, 177);
        fillColorRect(0, 0, 0, 220, 177);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 220, 176);
        font2.drawOffset = 0;
        font2.drawText(graphics, levelText, 110, 176 - scrollOffset, 220, 17);
        scrollOffset += finishTimer;
        // Restarts from the bottom once the text has moved scrollLimit past the top edge. Each
        // frame moves finishTimer px.
        if (scrollOffset - 176 >= scrollLimit) {
            scrollOffset = 0;
        }
    }

    private static void handleScrollInput() {
        if (isKeyPressed(0x10000)) {
            changeScreen(6);
            levelText = null;
            scrollOffset = 0;
            return;
        }
        if (isKeyPressed(2304)) {
            // Scroll speed stays between 1 and maxScrollSpeed.
            if (finishTimer < maxScrollSpeed) {
                finishTimer++;
            }
            return;
        }
        if (isKeyPressed(1028)) {

            if (finishTimer > 1) {
                finishTimer--;
            }
        }
    }

    private static void handleMenuInput() {
        if (isKeyPressed(0x10000)) {
            // Back returns to screen 11 or 18 if that was the previous screen, otherwise to 6, and
            // saves settings either way.
            if (lastScreen == 11) {
                changeScreen(11);
            } else if (lastScreen == 18) {
                changeScreen(18);
            } else {
                changeScreen(6);
            }
            saveState();
            return;
        }
        if (isKeyPressed(49184)) {
            if (animTable[menuIndex] == 1055) {
                sfxEnabled = !sfxEnabled;
                if (sfxEnabled) {
                    playSound(3);
                } else {
                    stopSound();
                }
            } else if (animTable[menuIndex] == 1056) {
                dataDirty = !dataDirty;
            } else if (animTable[menuIndex] == 1065) {
                difficulty++;
                // Difficulty cycles through 0 to 1, or 0 to 2 when hardMode is set.
                if (difficulty > (hardMode ? 2 : 1)) {
                    difficulty = 0;
                }
            } else if (animTable[menuIndex] == 1077) {
                changeScreen(14);
                nextScreen = 1078;
            }
            needsRedraw = true;
            // The sound toggle already played or stopped its own sound.
            if (animTable[menuIndex] != 1055) {
                playSound(9);
            }

            return;
        }

        if (isKeyPressed(1028)) {
            playSound(3);
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = animTable.length - 1;
            }
            needsRedraw = true;
            return;
        }
        if (isKeyPressed(2304)) {
            playSound(3);
            menuIndex++;
            if (menuIndex > animTable.length - 1) {
                menuIndex = 0;
            }
            needsRedraw = true;
        }
    }

    private static void drawMenu() {
        highlightColor = oscillate(highlightColor, 55, 20);
        // Centres the list near y 88 with rows 12 px apart; 5 entries start at 66.
        int l = 88 - ((animTable.length - 1) * 11) / 2;
        // Without a full redraw only the selected row's band is repainted. When coming from screen
        // 11 or 18 the whole menu is redrawn every frame.
        if (!needsRedraw && lastScreen != 11 && lastScreen != 18) {
            graphics.setClip(0, l + 12 * menuIndex - 5, 220, 11);
            drawDimmedBackground();
            drawTextAt(graphics, 0, l + 12 * menuIndex - 5, 220, 11, 16411947, highlightColor);
            if (animTable[menuIndex] == 1055) {
                font2.drawText(graphics, (new StringBuffer()).append(getText(animTable[menuIndex])).append(" ").append(sfxEnabled ? getText(1057) : getText(1058)).toString(), 110, l + 12 * menuIndex, 3);
            } else if (animTable[menuIndex] == 1056) {
                font2.drawText(graphics, (new StringBuffer()).append(getText(animTable[menuIndex])).append(" ").append(dataDirty ? getText(1057) : getText(1058)).toString(), 110, l + 12 * menuIndex, 3);
            } else if (animTable[menuIndex] == 1065) {
                // Difficulty names are consecutive text ids from 1062, one per difficulty value.
                font2.drawText(graphics, (new StringBuffer()).append(getText(animTable[menuIndex])).append(" ").append(getText(difficulty + 1062)).toString(), 110, l + 12 * menuIndex, 3);
            } else {
                font2.drawText(graphics, getText(animTable[menuIndex]), 110, l + 12 * menuIndex, 3);
            }

        } else {
            graphics.setClip(0, 0, 220, 176);
            if (lastScreen == 11 || lastScreen == 18) {
                drawMenuBackground();
            } else {
                drawDimmedBackground();
            }
            for (int i = 0; i < animTable.length; i++) {
                font2.drawOffset = 0;
                if (i == menuIndex) {
                    drawTextAt(graphics, 0, l + 12 * i - 5, 220, 11, 16411947, highlightColor);
                } else {
                    drawTextAt(graphics, 0, l + 12 * i - 5, 220, 11, 0x000000, 20);
                }
                if (animTable[i] == 1055) {
                    font2.drawText(graphics, (new StringBuffer()).append(getText(animTable[i])).append(" ").append(sfxEnabled ? getText(1057) : getText(1058)).toString(), 110, l + 12 * i, 3);
                } else if (animTable[i] == 1056) {
                    font2.drawText(graphics, (new StringBuffer()).append(getText(animTable[i])).append(" ").append(dataDirty ? getText(1057) : getText(1058)).toString(), 110, l + 12 * i, 3);
                } else if (animTable[i] == 1065) {
                    font2.drawText(graphics, (new StringBuffer()).append(getText(animTable[i])).append(" ").append(getText(difficulty + 1062)).toString(), 110, l + 12 * i, 3);
                } else {
                    font2.drawText(graphics, getText(animTable[i]), 110, l + 12 * i, 3);
                }
            }

            needsRedraw = false;
        }
    }

    private static void handleStartKey() {
        if (isKeyPressed(0x10000)) {
            changeScreen(16);
        }
    }

    private static void drawPrompt() {
        if (needsRedraw) {
            drawDimmedBackground();
            font2.drawOffset = 0;
            font2.drawText(graphics, getText(1079), 110, 75, 33);
        }
    }

    private static void handleMenuNav() {
        if (isKeyPressed(1028)) {
            playSound(3);
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = animTable.length - 1;
            }
            needsRedraw = true;
            return;
        }
        if (isKeyPressed(2304)) {
            playSound(3);
            menuIndex++;
            if (menuIndex > animTable.length - 1) {
                menuIndex = 0;
            }
            needsRedraw = true;
            return;
        }
        if (isKeyPressed(0x10000)) {
            playSound(9);
            changeScreen(6);
            return;
        }
        if (isKeyPressed(49184)) {
            playSound(9);
            level = 0;
            // The row index becomes the difficulty, so the list order must match difficulty
            // values.
            difficulty = menuIndex;
            startScreen(5);
            menuIndex = 0;
            needsRedraw = true;
        }
    }

    private static void drawMenuHighlight() {
        highlightColor = oscillate(highlightColor, 55, 20);
        int l = 88 - ((animTable.length - 1) * 11) / 2;
        if (needsRedraw) {
            graphics.setClip(0, 0, 220, 176);
            drawDimmedBackground();
            font2.drawText(graphics, getText(1066), 110, 22, 3);
            for (int i = 0; i < animTable.length; i++) {
                font2.drawOffset = 0;
                if (i == menuIndex) {
                    drawTextAt(graphics, 0, l + 12 * i - 5, 220, 11, 16411947, highlightColor);
                } else {
                    drawTextAt(graphics, 0, l + 12 * i - 5, 220, 11, 0x000000, 20);
                }
                font2.drawText(graphics, getText(animTable[i]), 110, l + 12 * i, 3);
            }

            needsRedraw = false;
            return;
        }
        graphics.setClip(0, l + 12 * menuIndex - 5, 220, 11);
        drawDimmedBackground();
        drawTextAt(graphics, 0, l + 12 * menuIndex - 5, 220, 11, 16411947, highlightColor);
        font2.drawText(graphics, getText(animTable[menuIndex]), 110, l + 12 * menuIndex, 3);
    }
}
