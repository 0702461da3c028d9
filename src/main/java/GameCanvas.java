import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static final byte[] digitWidths = {
            4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6
    };
    public static int minStep;
    public static int smallStep;
    public static int mediumStep;
    public static int largeStep;
    public static int barWidth;
    public static int hudHeight;
    public static DataInputStream resourceStream;
    public static String[] texts;
    public static int loadingStep;
    public static int loadingTotal;
    public static int loadedPack;
    public static final short[] commonResources;
    public static final short[] titleResources;
    public static final short[] optionsResources;
    public static final short[] levelResourcesFull;
    public static final short[] levelResources;
    public static final short[] levelResourcesLite;
    public static final short[] cutsceneResources;
    public static final short[] mapResources;
    public static final short[] endingResources;
    public static int nextScreen;
    public static int screenTimer;
    public static int currentScreen;
    public static int pendingScreen;
    public static boolean g_isSpeedRun;
    public static boolean musicEnabled;
    public static boolean g_hasImportantInput;
    public static byte[][] tileData;
    public static byte[][] layerData;
    public static byte[][] collisionData;
    public static Graphics screenGraphics;
    public static Font[] fonts;
    public static Font mainFont;
    public static Actor playerActor;
    public static Actor partnerActor;
    public static Font smallFont;
    public static boolean shouldDrawFrame;
    public static boolean g_isGamePaused;
    public static boolean restartMetagame;
    public static volatile boolean g_isDrawing;
    public static int fpsCapLevel;
    public static int fpsCounter;
    public static int loadProgress;
    public static int loadTarget;
    public static Font[] layerFonts;
    public static byte[][] mapLayers;
    public static byte[] mapFlags;
    public static byte[][] mapObjects;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectType;
    public static int objectCount;
    public static byte[] levelData;
    public static byte[] saveData;
    public static boolean levelLoaded;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCols;
    public static int tileRows;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int[] counterValues;
    public static int[] counterTargets;
    public static Actor focusActor;
    public static int focusIndex;
    public static long levelStartTime;
    public static Actor[] enemies;
    public static int enemyCount;
    public static Actor[] projectiles;
    public static int projectileCount;
    public static Actor[] items;
    public static int itemCount;
    public static Effect[] effects;
    public static int effectCount;
    public static int selectedItem;
    public static int score;
    public static int lives;
    public static int level;
    public static int difficulty;
    public static boolean bossActive;
    public static short[] pathNodes;
    public static int pathLength;
    public static int pendingEvent;
    public static int menuRedraw;
    public static short[] triggerIds;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static int messageId;
    public static int messageState;
    public static int screenFxDelayValue;
    public static int pendingSoundId;
    public static int g_abilitySlotCost;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static boolean scrolling;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    public static long frameTimeRemainder;
    public static long framerateDiffMs;
    public static int highlightColor;
    public static int highlightAlpha;
    public static int highlightPhase;
    public static int[] paletteColors;
    public static int[][] palettes;
    public static int paletteIndex;
    public static int paletteCount;
    public static short[] eventQueue;
    public static int eventQueueHead;
    public static int eventQueueTail;
    public static short[] eventParams;
    public static boolean vibrationEnabled;
    public static boolean hintsEnabled;
    private static final Random random;

    // Sine of 0..90 degrees in 9-degree steps, scaled by 256
    public static final int[] scoreTable;

    private static long[] keyLastPressTimes;
    private static long[] keyHoldTimes;

    // Key bitmasks, one bit per key (see keyToFlag)
    private static int keysPendingRelease;
    /**
     * Despite the name, this holds releases queued during the last frame; the next updateKeyState
     * clears them from actionCount.
     */
    private static int keysPendingPress;
    public static int actionCount;
    /**
     * Snapshot of actionCount taken at the last updateKeyState.
     */
    private static int keysPreviousFrame;
    public static int actionLimit;
    private static int keysReleasedNow;
    private static int keyHoldFrames;
    private static int keyHoldMask;
    public static int[] prevPosX;
    public static int[] prevPosY;
    public static int[] prevTileX;
    public static int[] prevTileY;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static boolean bufferValid;
    public static Font menuFont;
    public static Actor menuActor;
    public static int menuIndex;
    public static int menuItemCount;
    public static boolean menuOpen;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static final String[] loadingDots;
    public static final int[] fontColorIndices;
    public static byte[] saveBuffer;
    public static boolean saveExists;
    public static boolean saveDirty;
    public static int hudScore;
    public static int hudLives;
    public static int hudTime;
    public static int hudBonus;
    public static int hudCombo;
    public static int hudComboTimer;
    public static int hudFlashTimer;
    public static int hudMessageTimer;
    public static int hudHealth;
    public static int hudHealthMax;
    public static int hudEnergy;
    public static Actor[] spawnedActors;
    public static int[] spawnTimers;
    public static int spawnCount;
    public static int spawnIndex;
    public static int spawnDelay;
    public static int spawnLimit;
    public static int transitionTimer;
    public static int transitionDuration;
    public static int transitionTarget;
    public static final int playAreaHeight;
    public static int dialogLineHeight;
    public static boolean dialogOpen;
    public static boolean dialogWaiting;
    public static boolean g_mustRedraw;
    public static int dialogId;
    public static int dialogLine;
    public static int dialogLineCount;
    public static String dialogText;
    public static Actor dialogSpeaker;
    public static int speakerPortrait;
    public static int speakerName;
    public static int textSpeed;
    public static int textProgress;
    public static int textPage;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static long textStartTime;
    public static int textScroll;
    public static boolean textFinished;
    public static int selectedChoice;
    public static String inputText;
    public static int[] keyHistory;
    public static boolean cheatCodeEntered;
    public static int cheatIndex;
    public static int keyHistoryIndex;
    public static final String[] cheatCodes;
    public static int g_configOption;
    public static int configValue;
    public static boolean configChanged;
    public static long configTime;
    public static boolean demoMode;
    public static int g_selectedScreenIndex;
    public static int screenCursor;
    public static Actor cursorActor;
    public static Actor arrowActor;
    public static Actor iconActor;
    public static Actor markerActor;
    public static int shopIndex;
    public static byte[] inventory;
    public static boolean[] unlockedLevels;
    public static int shopCursor;
    public static int shopScroll;
    public static int shopPrice;
    public static int money;
    public static int[] highScores;
    public static int highScoreRank;
    public static byte[] playerName;
    public static int gridColumns;
    public static int gridRows;
    public static int cellWidth;
    public static int cellHeight;
    public static int cellSpacing;
    public static int gridX;
    public static int gridY;
    public static int gridCursor;
    public static boolean gridActive;
    public static int gridSelection;
    public static boolean g_canRedraw;
    public static int bonusTimer;
    public static int bonusX;
    public static int bonusY;
    public static int bonusType;
    public static boolean bonusVisible;
    public static int pointerX;
    public static int pointerY;
    private static String statusText;
    private static int statusTimer;
    private static int statusColor;
    public static int columnsPerPage;
    public static int itemsPerPage;
    public static String[] pageLines;
    public static int pageIndex;
    public static int[] pageOffsets;
    public static int lastPage;
    public static final byte[] achievementFlags;
    private static boolean firstRun;
    private static Player musicPlayer;
    private static byte[][] soundData;
    private static boolean soundLoaded;
    private static int currentTrack;
    public static int nextTrack;
    public static int volume;
    public static int fadeTimer;
    public static int fadeSpeed;

    static {
        int[] offsets = {105, 98, 157, 113, 189, 155, 191, 212, 156, 254, 105, 270, 45, 255, 14, 213, 12, 152, 45, 110};
        minStep = 4;
        smallStep = 10;
        mediumStep = 20;
        largeStep = 50;
        barWidth = 40;
        hudHeight = 35;
        loadedPack = -1;
        commonResources = ResourceTable.baseIds;
        titleResources = new short[]{1018, 1014, 1023, 1024, 1015, 1026};
        optionsResources = new short[]{1018, 1023, 1024, 1015, 1026};
        levelResourcesFull = new short[]{1037, 1022, 1059, 1027, 1086, 1023, 1024, 1038, 1025, 1026};
        levelResources = new short[]{1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
        levelResourcesLite = new short[]{1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
        cutsceneResources = new short[]{1055, 1056, 1065, 1077};
        mapResources = new short[]{1060};
        endingResources = new short[]{1062, 1063, 1064};
        nextScreen = 100;
        musicEnabled = true;
        g_hasImportantInput = true;
        g_isGamePaused = false;
        restartMetagame = false;
        g_isDrawing = false;
        fpsCounter = 1;
        counterValues = new int[4];
        counterTargets = new int[4];
        selectedItem = -1;
        lives = 3;
        difficulty = 1;
        pendingEvent = -1;
        menuRedraw = 1;
        messageState = 0;
        new Random();
        pendingSoundId = -1;
        g_abilitySlotCost = -1;
        highlightColor = 983055;
        highlightAlpha = 0;
        eventQueue = new short[400];
        eventQueueHead = -1;
        eventParams = new short[400];
        // Seeded from the clock, so sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        scoreTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        // One slot per key bit index; the flags reach bit 19.
        keyLastPressTimes = new long[22];
        keyHoldTimes = new long[22];
        actionCount = 0;
        keysPreviousFrame = 0;
        actionLimit = 0;
        keysReleasedNow = 0;
        prevPosX = new int[2];
        prevPosY = new int[2];
        prevTileX = new int[2];
        prevTileY = new int[2];
        menuIndex = 0;
        menuItemCount = 6;
        menuOpen = false;
        byte[][] directions = {{1, 1, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {1, 1, 0}};
        loadingDots = new String[]{".", "..", "..."};
        fontColorIndices = new int[]{200, 190, 160, 200, 230, 190, 90};
        transitionTimer = 0;
        transitionDuration = 50;
        transitionTarget = -1;
        // hudHeight * 176 / 176 equals hudHeight, so this is 176 - 35 = 141.
        playAreaHeight = 176 - hudHeight * 176 / 176;
        dialogLineHeight = 20;
        g_mustRedraw = true;
        dialogId = -1;
        speakerPortrait = -1;
        speakerName = -1;
        textSpeed = 25;
        textPage = 0;
        selectedChoice = -1;
        inputText = "";
        // Ring of recent key values, filled by keyReleased.
        keyHistory = new int[32];
        cheatCodeEntered = false;
        cheatCodes = new String[]{"0", "1", "2", "3", "37", "79", "78", "46", "38"};
        gridColumns = 6;
        gridRows = 4;
        cellWidth = 20;
        cellHeight = 30;
        cellSpacing = 30;
        g_canRedraw = false;
        bonusX = 0;
        bonusY = 0;
        statusTimer = 0;
        statusColor = 0;
        columnsPerPage = 4;
        itemsPerPage = 10;
        pageLines = null;
        lastPage = -1;
        achievementFlags = new byte[36];
        firstRun = true;
        currentTrack = -1;
        nextTrack = -1;
        volume = 10;
        fadeSpeed = 20;
    }

    /**
     * Switches to full-screen mode, starts the game thread and sets up the dialog layer
     * for a 220x176 screen.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        // The game thread starts here, before Dialog is set up.
        new Thread(this).start();
        Dialog.init(GloftMUM3.instance, this, 220, 176);
        Dialog.start();
    }

    private static void pauseGame() {
        g_isGamePaused = true;
    }

    private static void resumeGame() {
        g_isGamePaused = false;
    }

    /**
     * Pauses the game when the canvas is hidden.
     */
    public final void hideNotify() {
        // A second hide while already paused does nothing, so keys and sound are not paused twice.
        if (g_isGamePaused) {
            return;
        }

        beginMusic();
        resetKeys(); // this resets every game-pad button
        pauseGame(); // pause
        pauseSound(); // pauses the sound
    }

    /**
     * Resumes the game when the canvas is shown again after being paused.
     */
    public final void showNotify() {
        // Only resumes after a matching hide.
        if (!g_isGamePaused) {
            return;
        }

        try {
            // An interruption is ignored; the wait just ends early.
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }

        resetKeys(); // reset all pressed buttons
        g_hasImportantInput = true;
        g_mustRedraw = true; // redraw the screen

        // Screens 5 and 9 decide on sound in the switch below, and 11 and 18 leave sound paused.
        if (currentScreen != 11 && currentScreen != 18
                && nextScreen != 5
                && nextScreen != 9
                && nextScreen != 11
                && nextScreen != 18) {
            resumeSound();
        }

        switch (nextScreen) {
            case 2:
            case 14: {
                menuRedraw = 1;
                break;
            }

            case 5: {
                // With this value the screen switches to 11 instead, and sound stays paused.
                if (g_abilitySlotCost == 1019) {
                    changeScreen(11);
                } else {
                    resumeSound(); // resume the music and sound effects
                }
                break;
            }

            case 9: {
                if (g_abilitySlotCost == 1019) {
                    changeScreen(18);
                } else {
                    resumeSound(); // resume the music and sound effects
                }

                if (g_selectedScreenIndex == 3 && g_configOption >= 10) {
                    g_canRedraw = false;
                    g_selectedScreenIndex = 2;
                }
                break;
            }

            default:
                break;
        }
        // Unpausing last means the game thread runs no frame until the key reset, redraw flags and
        // screen changes above are done.
        resumeGame(); // unpause
    }

    public final void run() {
        Font.setColorIndexed(fontColorIndices[0]);
        Font.applyColor();

        long previousTime = 0L;
        shouldDrawFrame = false;
        // Reads the "BLOOD" application property. getAppProperty gives null when the property is
        // absent, and "1".equals(null) is false.
        g_isSpeedRun = "1".equals(((MIDlet) GloftMUM3.instance).getAppProperty("BLOOD"));
        System.out.println("s_Blood = " + g_isSpeedRun);

        // The loop ends once shouldDrawFrame is set, and the app is then destroyed.
        while (!shouldDrawFrame) {
            if (g_isGamePaused) {
                continue;
            }
            // Counts the frames that have run.
            fpsCapLevel++;
            long frameStart = System.currentTimeMillis();
            try {
                // Exceptions from a frame are swallowed so the loop keeps running.
                runCurrentStage();
            } catch (Exception e) {
            }

            this.repaint();
            // Waits for paint to finish so the frame's drawing is included in the timing.
            this.serviceRepaints();

            frameTimeRemainder = System.currentTimeMillis() - frameStart;

            // wait out the rest of the frame
            long waited = 0L;
            long elapsed;
            // The frame budget is fpsCounter * 1000 / 12 ms: 83 ms at fpsCounter 1, about 12
            // frames per second, and 166 ms at 2. A negative elapsed, from the clock going back,
            // ends the wait.
            do {
                elapsed = System.currentTimeMillis() - frameStart;
                Thread.yield();
            } while (elapsed >= 0L && elapsed < fpsCounter * 1000 / 12);

            framerateDiffMs = System.currentTimeMillis() - frameStart;
        }
        GloftMUM3.instance.destroyApp(false);
    }

    public final void paint(Graphics g) {
        if (shouldDrawFrame) {
            return;
        }
        // Skips a paint that arrives while another is still running.
        if (g_isDrawing) {
            return;
        }
        g_isDrawing = true;

        // Only the first Graphics received is kept, and it is used for every later paint.
        if (screenGraphics == null) {
            screenGraphics = g;
        }
        if (restartMetagame) {
            // Clears the flag before returning; otherwise every later paint would be skipped.
            g_isDrawing = false;
            return;
        }

        // Resets the clip each frame, because the previous paint left it on the bottom strip.
        screenGraphics.setClip(0, 0, 220, 176);
        switch (nextScreen) {
            case 0: {
                this.drawIntro();
                break;
            }
            case 1: {
                this.drawLoadingMain();
                break;
            }
            case 2: {
                this.drawHud();
                break;
            }
            case 3: {
                this.drawTitleScreen();
                break;
            }
            case 5:
            case 7:
            case 8: {
                // Shows screenFxDelayValue black frames, one per paint, before the screen content.
                if (screenFxDelayValue > 0) {
                    // The arguments are color, x, y, width and height: the full screen in black.
                    fillColorRect(0, 0, 0, 220, 176);
                    --screenFxDelayValue;
                } else {
                    if (nextScreen != 8 || currentScreen != 9) {
                        this.updateTargetAnchor();
                    }
                    if (nextScreen == 8) {
                        this.drawIntroGrid();
                    }
                    if (nextScreen == 7) {
                        this.introAnimationDriver();
                    }
                }
                break;
            }
            case 6: {
                this.drawPassword();
                break;
            }
            case 9: {
                this.drawNumForm();
                break;
            }
            case 11:
            case 18: {
                this.drawCompatGame();
                break;
            }
            case 12: {
                this.drawControlConfig();
                break;
            }
            case 13: {
                this.drawTextBox();
                break;
            }
            case 14: {
                this.drawSndMenu();
                break;
            }
            case 15: {
                this.drawCharSelect();
                break;
            }
            case 16: {
                this.drawPauseMenu();
                break;
            }
            case 17: {
                this.animOpenScr();
                break;
            }
            case 19: {
                this.drawStatisticsForm();
                break;
            }
            case 20: {
                this.drawLeaderboards();
                break;
            }
            case 21: {
                this.drawOption();
                break;
            }
            case 22: {
                this.drawCompact();
                break;
            }
            case 23: {
                this.drawWorldSelect();
                break;
            }
            case 24:
            case 98: {
                this.drawYesNo();
                break;
            }
            case 25: {
                this.drawInstructions();
                break;
            }
            case 26: {
                this.drawPageNav();
                break;
            }
            case 27: {
                this.drawRequiresHiQSound();
                break;
            }
            case 97: {
                this.drawTriggText();
                break;
            }
            case 99: {
                this.drawWatchCutscene();
                break;
            }
            case 100: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 220, 176);
                break;
            }
            default:
                break;
        } // switch (nextScreen)

        if (nextScreen != 1) {
            this.drawActorSet1();
        }

        this.runSpriteSet();

        // blank the strip below the game area
        screenGraphics.setColor(0);
        // The clip covers only rows 176..179; the next paint resets it.
        screenGraphics.setClip(0, 176, 220, 4);
        screenGraphics.fillRect(0, 176, 220, 4);

        g_isDrawing = false;
    }

    private static void fillColorRect(int color, int x, int y, int width, int height) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    /**
     * Returns a value from lower to upper inclusive; for example, randomRange(2, 5) gives 2, 3, 4
     * or 5. Equal bounds return upper without drawing from the generator. Expects lower <= upper.
     */
    public static final int randomRange(int lower, int upper) {
        if (upper != lower) {
            int i;
            // Folds a negative draw to positive so the remainder below is not negative.
            if ((i = random.nextInt()) < 0) {
                i *= -1;
            }
            return lower + i % (upper - lower + 1);
        }
        return upper;
    }

    /**
     * Sine of an angle in degrees, scaled by 256.
     */
    public static final int sin(int angle) {
        int mod360Angle;
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30; adding 360 maps it to 330.
        if ((mod360Angle = angle % 360) < 0) {
            mod360Angle += 360;
        }
        // The quadrants mirror onto 0..90: sin(120) uses 60, sin(200) is -sin(20) and sin(300) is
        // -sin(60).
        if (mod360Angle <= 90) {
            return sineTableLookup(mod360Angle);
        }
        if (mod360Angle <= 180) {
            return sineTableLookup(180 - mod360Angle);
        }
        if (mod360Angle <= 270) {
            return -sineTableLookup(mod360Angle - 180);
        }
        return -sineTableLookup(360 - mod360Angle);
    }

    public static final int cos(int angle) {
        // sin normalizes the argument, so a negative 90 - angle is fine.
        return sin(90 - angle);
    }

    // Angles of 256 steps per turn
    public static final int cos256(int angle) {
        // Integer division truncates: 64 becomes 90 degrees, 128 becomes 180, and 1 becomes 1
        // degree.
        return cos(angle * 360 / 256);
    }

    public static final int sin256(int angle) {
        return sin(angle * 360 / 256);
    }

    // Interpolates the sine table for 0..90 degrees
    private static int sineTableLookup(int angle) {
        // Needed because 90 / 9 = 10, and the interpolation below would read scoreTable[11], past
        // the end.
        if (angle == 90) {
            return scoreTable[10];
        }
        // Linear interpolation between the 9-degree entries. Example sin(30): index 3, remainder
        // 3, so 116 + 3 * (150 - 116) / 9 = 127 (the exact value is 128).
        int i = angle / 9;
        int i2 = angle % 9;
        return scoreTable[i] + ((i2 * (scoreTable[i + 1] - scoreTable[i])) / 9);
    }

    /**
     * Index of the highest set bit of a positive value, 0 for 0 and 1.
     */
    public static int highestBit(int n) {
        // This is a binary search in steps of 16, 8, 4, 2 and 1 bits. Example 4096: at least 256
        // adds 8, at least 4096 adds 4, and it is below 16384 and 8192, so the result is 12.
        // Negative values also return 0.
        int nLeadingZeros;
        int i;
        if (n >= 65536) {
            nLeadingZeros = 16;
            i = 16777216;
        } else {
            nLeadingZeros = 0;
            i = 256;
        }
        int i2;
        if (n >= i) {
            nLeadingZeros += 8;
            i2 = i << 4;
        } else {
            i2 = i >> 4;
        }
        int i3;
        if (n >= i2) {
            nLeadingZeros += 4;
            i3 = i2 << 2;
        } else {
            i3 = i2 >> 2;
        }
        int i4;
        if (n >= i3) {
            nLeadingZeros += 2;
            i4 = i3 << 1;
        } else {
            i4 = i3 >> 1;
        }
        if (n >= i4) {
            nLeadingZeros++;
        }
        return nLeadingZeros;
    }

    /**
     * Little-endian with the low byte first, unlike DataInputStream.readUnsignedShort, which is
     * big-endian. The range is 0..65535.
     */
    public static int readUnsignedShort(DataInputStream dataInputStream) throws IOException {
        return (dataInputStream.read() & 255) + ((dataInputStream.read() & 255) << 8);
    }

    public static short readShort(DataInputStream dataInputStream) throws IOException {
        // The cast sign-extends, so bytes 0xFF 0xFF give -1.
        return (short) ((dataInputStream.read() & 255) + ((dataInputStream.read() & 255) << 8));
    }

    /**
     * Little-endian 32-bit. The last byte lands in the sign bit, so a last byte of 0x80 or more
     * gives a negative value.
     */
    public static int readInt2(DataInputStream dataInputStream) throws IOException {
        return (dataInputStream.read() & 255) + ((dataInputStream.read() & 255) << 8) + ((dataInputStream.read() & 255) << 16) + ((dataInputStream.read() & 255) << 24);
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int i) {
        byte[] bArr = new byte[i];
        try {
            // A single read may fill fewer than i bytes, and any unfilled tail stays zero. On an
            // exception the array is returned as it is.
            dataInputStream.read(bArr);
        } catch (Exception unused) {
        }
        return bArr;
    }

    private static int readShortLE(byte[] bArr, int i) {
        int i2 = i + 1;
        // The high byte is not masked, so it is sign-extended: bytes 0x00, 0xFF give -256, where
        // readUnsignedShortLE gives 65280.
        return (bArr[i] & 255) | (bArr[i2] << 8);
    }

    private static int readUnsignedShortLE(byte[] bArr, int i) {
        int i2 = i + 1;
        return (bArr[i] & 255) | ((bArr[i2] & 255) << 8);
    }

    private static int readIntLE(byte[] bArr, int i) {
        int i2 = i + 1;
        int i3 = i2 + 1;
        return (bArr[i] & 255) + ((bArr[i2] & 255) << 8) + ((bArr[i3] & 255) << 16) + ((bArr[i3 + 1] & 255) << 24);
    }

    // Advances the key masks by one frame
    private static void updateKeyState() {
        actionCount &= ~keysPendingPress;
        keysPendingPress = keysPendingRelease;
        keysPendingRelease = 0;

        // Bits down now but not last frame: the one-frame "just pressed" edge.
        actionLimit = ~keysPreviousFrame & actionCount;
        // Bits down last frame but not now: the one-frame "just released" edge.
        keysReleasedNow = keysPreviousFrame & ~actionCount;
        keysPreviousFrame = actionCount;
        // This keeps counting below zero; the checks only test for > 0.
        keyHoldFrames--;
    }

    public final void keyPressed(int i) {
        int keyToFlag = keyToFlag(i);
        // While a mask is active, presses of masked keys are dropped.
        if (keyHoldFrames > 0 && (keyHoldMask & keyToFlag) != 0) {
            return;
        }
        actionCount |= keyToFlag;
        // A new press cancels a release that was deferred from an earlier quick tap of the same
        // key.
        keysPendingPress &= ~keyToFlag;
        int highestBit = highestBit(keyToFlag);
        long currentTimeMillis = System.currentTimeMillis();
        // Time since the previous press of the same key, read by isKeyRecent. On the first press
        // the stored time is 0, so the interval is huge and never counts as recent.
        keyHoldTimes[highestBit] = currentTimeMillis - keyLastPressTimes[highestBit];
        keyLastPressTimes[highestBit] = currentTimeMillis;
    }

    public final void keyReleased(int i) {
        // The history ring records every release, masked or not, because this happens before the
        // mask check.
        keyHistory[keyHistoryIndex] = digitValue(i);
        if (i == 35) {
            cheatCodeEntered = true;
        }
        keyHistoryIndex++;
        // This is a 32-entry ring: the index wraps to 0 and the oldest entries are overwritten.
        if (keyHistoryIndex >= keyHistory.length) {
            keyHistoryIndex = 0;
        }
        int keyToFlag = keyToFlag(i);
        if (keyHoldFrames > 0 && (keyHoldMask & keyToFlag) != 0) {
            return;
        }
        // The press has not been seen by a frame yet, so dropping the bit now would make the tap
        // vanish.
        if ((keyToFlag & keysPreviousFrame) == 0) {
            // not seen as pressed yet: release it on the next frame
            keysPendingRelease |= keyToFlag;
            return;
        }
        actionCount &= ~keyToFlag;
    }

    /**
     * Ignores the given keys for a number of frames.
     */
    public static void setKeyMask(int i, int i2) {
        // Clearing the bits now matters because releases of masked keys are ignored while the mask
        // lasts. A masked key that is down would otherwise stay set after it is let go.
        keyHoldMask = i;
        keyHoldFrames = i2;
        clearKeys(keyHoldMask);
    }

    public static boolean isKeyHeld(int i) {
        return (actionCount & i) != 0;
    }

    public static boolean isKeyPressed(int i) {
        return (actionLimit & i) != 0;
    }

    public static boolean isKeyActive(int i) {
        return ((actionCount | actionLimit) & i) != 0;
    }

    public static boolean isKeyReleased(int i) {
        return (keysReleasedNow & i) != 0;
    }

    /**
     * Whether the first of the given keys pressed this frame was pressed less than 500 ms before.
     */
    public static boolean isKeyRecent(int i) {
        // Bit positions match highestBit of keyToFlag, so i2 indexes keyHoldTimes directly. The
        // limit of 22 covers the highest flag, bit 19.
        for (int i2 = 0; i2 < 22; i2++) {
            int bit;
            if (((bit = 1 << i2) & i) != 0 && isKeyPressed(bit)) {
                // Only the lowest-numbered matching key pressed this frame decides the result.
                return keyHoldTimes[i2] < 500L;
            }
        }
        return false;
    }

    /**
     * Resets all key bitmasks back to zero.
     */
    public static void resetKeys() {
        actionCount = 0;
        keysPreviousFrame = 0;
        actionLimit = 0;
        keysReleasedNow = 0;
        keysPendingPress = 0;
        keysPendingRelease = 0;
    }

    /**
     * Clears the given key bits without affecting other keys.
     */
    private static void clearKeys(int i) {
        int i2 = ~i;
        actionCount &= i2;
        keysPreviousFrame &= i2;
        actionLimit &= i2;
        keysReleasedNow &= i2;
        keysPendingPress &= i2;
        keysPendingRelease &= i2;
    }

    // Maps a key code to its bit in the key masks
    private static int keyToFlag(int gameAction) {
        // Digit keys '0'..'9' (codes 48..57) map to bits 0..9, so digit d is 1 << d. The negative
        // codes use bits 10..16, '*' uses bit 18 and '#' uses bit 19; bit 17 is unused. Unknown
        // codes give 0, which matches no mask.
        switch (gameAction) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void resetTouch(int i) {
        // -1 marks no previous position for this slot, which is 0 or 1.
        prevTileX[i] = -1;
        prevTileY[i] = -1;
        prevPosX[i] = -1;
        prevPosY[i] = -1;
        resetCursor();
    }

    private static void resetCursor() {
        clipX = 0;
        clipY = 0;
        clipW = 220;
        clipH = 157;
    }

    private static void drawRect(int i, int i2, int i3, int i4, int i5) {
        drawTileRegion(i, i2, i3, i4, i5);
    }

    private static void createOffscreenBuffer() {
        backgroundImage = Image.createImage(240, 176);
        bufferGraphics = backgroundImage.getGraphics();
        resetTouch(1);
    }

    private static void releaseOffscreenBuffer() {
        backgroundImage = null;
        bufferGraphics = null;
    }
}
