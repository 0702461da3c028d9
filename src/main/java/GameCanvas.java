/*
 * Runs a 220x176 MIDP game on one thread: the constructor starts run(), which each frame calls
 * runCurrentStage to update the screen numbered by currentScreen and then repaints. Nearly all
 * state is static and shared by update and draw code, which coordinate through flags such as
 * needsRedraw, menuDirty and overlayState. Most screen switches go through changeScreen, which
 * clears keys, records lastScreen and sets the new screen up. Levels, sprites, texts and sounds
 * load from bundled resources a step per frame; a small bytecode interpreter runs scripted scenes,
 * progress is kept in a record store, and a tile-turning minigame has its own screen.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Column and row counts in pairs, one pair per minigame round 10 to 17; initBoard reads pair
     * minigameRound - 10, so round 12 uses elements 4 and 5 and gets a 6 by 4 board.
     */
    public static final byte[] boardSizes = {
            4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6
    };
    /**
     * Page count of the help screen; handleHelpInput wraps menuIndex within 0 to helpPageCount -
     * 1, and drawHelpPage shows text 1072 + menuIndex with this count beside the page number.
     */
    public static int helpPageCount;
    /**
     * Height of the black bar that drawSoftKeys fills along the bottom on menu screens, rows 166
     * to 175.
     */
    public static int barHeight;
    /**
     * drawGameHud uses it, scaled by 220/220 and so unchanged, as the x position of the scrolling
     * HUD text.
     */
    public static int mediumStep;
    public static int largeStep;
    /**
     * Subtracted from 220 for the width of the scrolling HUD text, which gives 180.
     */
    public static int barWidth;
    /**
     * Height handed to drawScrollingText for the HUD text, and subtracted from 176 to get
     * playAreaHeight.
     */
    public static int hudHeight;
    /**
     * The one resource stream shared by all loaders. openResource closes whatever was open before,
     * so a loader must finish one resource before opening the next, and loading steps spread over
     * several frames rely on it staying open between calls.
     */
    public static DataInputStream inputStream;
    /**
     * Tile-set resource names for the three layers, read at stage step 4 and dropped after step 12
     * has loaded them; the layer-2 name is never filled.
     */
    public static String[] layerTileSetFiles;
    /**
     * Text id shown by the overlay or message box that triggerEvent set up.
     */
    public static int overlayTextId;
    /**
     * Event number 21 to 25 that opened the overlay, which drawOverlay turns into a screen
     * position and anchor.
     */
    public static int overlayType;
    /**
     * Overlay state: -1 none, 0 showing while overlayTicks counts, 1 running the timed exit in
     * advanceOverlay, 2 a message box that clearOverlay dismisses on a confirm key.
     */
    public static int overlayState;
    /**
     * Text ids of the level list; only the first unlockedLevelCount entries are shown, and the
     * level-unlock cheat sets unlockedLevelCount to this array's full length.
     */
    public static final short[] levelMenuItems;
    /**
     * Pause entries while a level runs; entry 1014, the level restart question, appears only here
     * and not in the minigame pause list.
     */
    public static final short[] levelPauseMenuItems;
    public static final short[] minigamePauseMenuItems;
    /**
     * Three main-menu variants that differ only in entries 1027 and 1086; changeScreen(6) and the
     * level-unlock cheat pick one from the Dialog state.
     */
    public static final short[] mainMenuItemsBothLinks;
    public static final short[] mainMenuItemsOneLink;
    public static final short[] mainMenuItemsNoLinks;
    /**
     * Options entries; changeScreen drops 1065 and 1077 unless the options were opened from screen
     * 6, 14 or 19.
     */
    public static final short[] optionsMenuItems;
    public static final short[] minigameMenuItems;
    /**
     * Difficulty entries in difficulty order, so the chosen row becomes the difficulty value; 1064
     * is removed while hardModeUnlocked is false.
     */
    public static final short[] difficultyMenuItems;
    /**
     * Screen number that selects the branch in both runCurrentStage and paint; it starts at 100,
     * the boot steps.
     */
    public static int currentScreen;
    /**
     * Screen to open once the loading screen or the credits have finished.
     */
    public static int loadTargetScreen;
    /**
     * Screen active before the last changeScreen; back keys and yes/no answers return to it, and
     * several draw routines choose their background from it.
     */
    public static int lastScreen;
    /**
     * Step counter for loading sequences, the intro and timed transitions; each user resets it
     * before starting its own sequence.
     */
    public static int frameTimer;
    /**
     * True when the BLOOD application property is "1"; when false, applyNoBloodFrames rewrites
     * frames of sprite ids 0, 8 and 9 as they load.
     */
    public static boolean bloodEnabled;
    /**
     * Saved in the record store and toggled from the options menu.
     */
    public static boolean vibrationOn;
    /**
     * Set whenever a screen must repaint fully; draw routines clear it once they have drawn, and
     * several update routines wait for it to clear before acting.
     */
    public static boolean needsRedraw;
    /**
     * Text banks read by getText: commonTexts for ids 1000 to 1999, levelTexts for ids below 1000,
     * minigameTexts from 2000 up.
     */
    public static byte[][] commonTexts;
    public static byte[][] levelTexts;
    public static byte[][] minigameTexts;
    /**
     * Graphics of the paint call in progress, used by every draw helper.
     */
    public static Graphics graphics;
    /**
     * Sprite slots by sprite id, 64 of them; resetGame fills every slot with an empty Font and
     * stage loading fills the ones marked in spriteLoadMask.
     */
    public static Font[] sprites;
    public static Font textFont;
    /**
     * HUD actor whose sprite also serves shadowEntity and decoyEntity; its frames draw digits,
     * icons, cursors and the soft-key art.
     */
    public static Actor hudActor;
    public static Actor shadowEntity;
    /**
     * Sprite read from /sp; its animation 0 is drawn on the title screen, 1 behind most menus and
     * 2 behind the results.
     */
    public static Font backdrop;
    /**
     * Set to leave the main loop; run() then destroys the MIDlet.
     */
    public static boolean exitRequested;
    /**
     * Written from hideNotify and showNotify and read by the game loop each iteration; while true,
     * no frame work runs.
     */
    public static volatile boolean g_isGamePaused;
    /**
     * While true, paint returns without drawing anything.
     */
    public static boolean restartMetagame;
    /**
     * Set for the length of paint; a paint that starts while it is set returns at once.
     */
    public static volatile boolean g_isDrawing;
    /**
     * Raised once per loop iteration; blink effects test animFrame % 10 < 5, which shows them on
     * five frames out of every ten.
     */
    public static int animFrame;
    /**
     * Multiplier of the frame budget that run() waits out; resetSessionFields puts it back to 1.
     */
    public static int ticksPerFrame;
    /**
     * Size of layer 0 in 16-pixel tiles; the camera stays within 0 to mapCols * 16 - 220
     * horizontally and 0 to mapRows * 16 - 157 vertically.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Tile-set fonts for layers 0 and 1; layer 2 gets none because it holds collision tile ids
     * rather than drawn tiles.
     */
    public static Font[] layerTileSets;
    /**
     * Two flip bits per cell, four cells per byte, for the drawn layers.
     */
    public static byte[][] layerFlipBits;
    /**
     * Attribute byte per tile id, read from /phy; buildPalette maps layer-2 tile ids through it
     * into cellAttributes.
     */
    public static byte[] tileAttributes;
    /**
     * Tile ids per cell for the three layers; on the drawn layers 255 marks an empty cell.
     */
    public static byte[][] layerTiles;
    /**
     * Width and height of each layer in tiles; tileIndexOf uses them to reject out-of-range cells.
     */
    public static int[] layerCols;
    public static int[] layerRows;
    public static int[] layerCellCounts;
    /**
     * Version byte after the level texts; the value 99 redirects loading to another resource named
     * in the stream, whose own version byte then replaces it.
     */
    public static int stageVersion;
    /**
     * Attribute of every layer-2 cell, built by buildPalette; getTileAt and setTileAt read and
     * write it.
     */
    public static byte[] cellAttributes;
    /**
     * Raw entity records of the current level, kept so restoreLevelState can rebuild every actor
     * without reopening the level resource.
     */
    public static byte[] levelRecords;
    /**
     * While true, clampCamera leaves the camera untouched.
     */
    public static boolean gameOver;
    /**
     * Top-left corner of the view in world pixels.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Last steps kept for decay: updateCamera shrinks them by a quarter per frame while the player
     * conditions for following are not met.
     */
    public static int lastCameraStepX;
    public static int lastCameraStepY;
    /**
     * Position updateCamera steers toward, clamped into the min and max limits.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Current camera velocity in pixels per frame.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * Camera limits set by centerCameraOnPlayer and carried in the session snapshot.
     */
    public static int maxCameraX;
    public static int maxCameraY;
    public static int minCameraX;
    public static int minCameraY;
    /**
     * Visible area as left, top, right, bottom in 8.8 fixed point, rebuilt by clampCamera each
     * frame.
     */
    public static int[] viewBounds;
    /**
     * The view grown on every side, refreshed together with viewBounds.
     */
    public static int[] wakeBounds;
    /**
     * Single actor tracked as active; clampCamera releases it once it is no longer alive, and
     * removeEntity and clearCurrentItem release it too.
     */
    public static Actor activeActor;
    /**
     * 0 lets updateCamera follow the player, 1 makes the camera copy the script camera; any other
     * value leaves the camera moved only by shake and clamping.
     */
    public static int cameraMode;
    /**
     * Bit n asks stage loading to load sprite id n; bindActor sets bits as records are read and
     * step 26 adds fixed ones.
     */
    public static long spriteLoadMask;
    /**
     * Live actors sorted by linkId; entries flagged 0x40000 stay until compactEntityList drops
     * them.
     */
    public static Actor[] entityList;
    public static int entityCount;
    /**
     * Actors whose finish runs after every actor has thought this frame.
     */
    public static Actor[] finishQueue;
    public static int finishQueueCount;
    /**
     * Actors to draw this frame in draw order, rebuilt by updateFrame.
     */
    public static Actor[] drawQueue;
    public static int drawQueueCount;
    /**
     * Effect actors created from level records.
     */
    public static Effect[] effectList;
    public static int effectCount;
    /**
     * Current level 0 to 6, or -1 when no game is in progress; 6 is the final stage.
     */
    public static int level;
    /**
     * Number of levels listed in the level menu, saved with progress.
     */
    public static int unlockedLevelCount;
    /**
     * Stored at record offset 31; loadState(true) refreshes it together with ammo when a stage
     * loads.
     */
    public static int lives;
    public static int ammo;
    /**
     * 0 easy, 1 normal, 2 hard; the results score is halved at 0 and doubled at 2.
     */
    public static int difficulty;
    public static boolean hardModeUnlocked;
    /**
     * Entries of the menu on screen; handlers compare the selected entry's text id, so reordering
     * entries does not change what they do.
     */
    public static short[] menuItems;
    /**
     * Selected row of the current menu, shared by every menu screen and used as the page index on
     * the help screen.
     */
    public static int menuIndex;
    /**
     * Main-menu row restored when screen 6 opens; -1 until the intro sets it to 0.
     */
    public static int mainMenuIndex;
    /**
     * Selected answer on two-row screens: 0 is the first row and 1 the second.
     */
    public static int optionIndex;
    public static short[] pauseMenuItems;
    public static int messageTimer;
    /**
     * Height of the black bars drawn by drawTransition, moving toward fadeMax or 0.
     */
    public static int fadeStep;
    /**
     * Transition mode set by event 4: 0 none, 1 and 4 hold the bars at fadeMax, 2 and 5 open them,
     * 3 and 6 close them.
     */
    public static int fadeState;
    public static int fadeMax;
    public static int messageState;
    /**
     * Number of all-black frames paint shows before a level screen's content.
     */
    public static int blackFrames;
    /**
     * Text id of the right soft-key label, -1 for none.
     */
    public static int rightSoftKeyText;
    public static int leftSoftKeyText;
    /**
     * Shake progress; updateShake runs while isShaking and stops after shakeDuration + 1 steps.
     */
    private static int shakeTime;
    private static int shakeDuration;
    private static boolean isShaking;
    private static int shakeOriginX;
    private static int shakeOriginY;
    /**
     * Time spent updating and painting the last frame, before the wait.
     */
    public static long frameWorkTime;
    /**
     * Length of the whole last frame including the wait; added to elapsedMillis in levels and to
     * roundTime in the minigame.
     */
    public static long frameDuration;
    /**
     * Bit groups choosing HUD parts in drawGameHud: 0xF0 the text panel, 0xF00000 a fill meter,
     * 0xF0000 the health bar, 0x80000 the ammo digits, 0xF00 the progress gauge.
     */
    public static int hudFlags;
    public static int highlightPhase;
    /**
     * Id given to the next actor built from a level record, counting from 0 in record order.
     */
    public static int nextActorId;
    /**
     * Camera, shake, fade, HUD, respawn and ammo values captured by snapshotLevelState.
     */
    public static int[] sessionSnapshot;
    /**
     * Saved states of the actors that reported changes at the last snapshot, each starting with
     * the actor id.
     */
    public static int[][] savedActorStates;
    public static int savedStateCount;
    public static int savedRemovedCount;
    /**
     * Copy of removedIds taken at the last snapshot.
     */
    public static short[] removedIdsBackup;
    /**
     * Level the snapshot belongs to; a snapshot of another level is ignored.
     */
    public static int savedLevel;
    public static int removedCount;
    /**
     * Ids of actors removed since the level was built, so a restore can remove them again.
     */
    public static short[] removedIds;
    /**
     * Set once the entry 1027 link has been opened; the main menu then stops blinking its marker,
     * and the value is saved.
     */
    public static boolean linkAOpened;
    public static boolean linkBOpened;
    /**
     * Seeded from the clock, so each run draws different numbers.
     */
    private static final Random random;

    // Sine of 0..90 degrees in 9-degree steps, scaled by 256
    public static final int[] sineTable;

    /**
     * Time of the last press of each key, indexed by the bit index of its flag.
     */
    private static long[] keyLastPressTimes;
    /**
     * Gap between the last two presses of each key, read by isKeyRecent.
     */
    private static long[] keyPressIntervals;

    // Key bitmasks, one bit per key (see keyToFlag)
    private static int keysPendingRelease;
    /**
     * Releases queued during the last frame; the next updateKeyState
     * clears them from keysHeld.
     */
    private static int keysReleaseDue;
    /**
     * Keys currently down, one bit per key as given by keyToFlag.
     */
    public static int keysHeld;
    /**
     * Snapshot of keysHeld taken at the last updateKeyState.
     */
    private static int keysPreviousFrame;
    /**
     * Keys that went down since the previous updateKeyState; each press shows here on one frame.
     */
    public static int keysPressedNow;
    /**
     * Keys that went up since the previous updateKeyState.
     */
    private static int keysReleasedNow;
    /**
     * Frames left during which keys in keyMask are ignored; it counts down every frame and may go
     * negative.
     */
    private static int keyMaskFrames;
    private static int keyMask;
    /**
     * Last position and tile of each tracked slot; slot 1 is the camera over the back buffer, and
     * -1 means nothing drawn yet.
     */
    public static int[] prevPosX;
    public static int[] prevPosY;
    public static int[] prevTileX;
    public static int[] prevTileY;
    /**
     * Screen rectangle that drawBackgroundTile clips the back buffer to; resetClipArea sets it to
     * the 220 by 157 play area.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    /**
     * 240 by 176 back buffer of 15 by 11 tiles, used as a wrap-around ring for the level tiles.
     */
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    /**
     * Set by removeEntity so compactEntityList knows to sweep the list.
     */
    public static boolean entitiesDirty;
    public static Font introSprite;
    public static Actor introEntity;
    /**
     * Boot step of screen 100, raised once per frame until the intro starts.
     */
    public static int loadStepIndex;
    /**
     * Frames since the last full update; updateFrame makes every sixth frame a full one.
     */
    public static int frameCounter;
    public static boolean fullUpdateFrame;
    /**
     * Aim point that updateCamera blends into its target; when bulletCount is non-zero it is
     * divided by bulletCount to get an average.
     */
    public static int avgX;
    public static int avgY;
    public static int bulletCount;
    /**
     * Dot suffixes cycled by progress % 3 after the loading text.
     */
    public static final String[] loadingTexts;
    /**
     * Font colour level per level, indexed by level; entry 0 also serves before any level is
     * chosen.
     */
    public static final int[] fontColorIndices;
    /**
     * Bytecode of the level's scripted tasks, read at stage step 8.
     */
    public static byte[] taskData;
    /**
     * True while a scripted task runs; stepTask advances it and updateFrame lets its sprites
     * think.
     */
    public static boolean taskRunning;
    /**
     * Set by event 19; the -6 key then fast-forwards the task through runTasks.
     */
    public static boolean taskSkippable;
    public static int taskIndex;
    /**
     * Offset in taskData where the running task's code starts.
     */
    public static int taskStartPos;
    /**
     * Offset just past the running task's code.
     */
    public static int taskEnd;
    /**
     * Offset of the next opcode to run.
     */
    public static int taskPos;
    /**
     * Opcodes run since the task started; runTasks stops looping when it is 0.
     */
    public static int instrCount;
    /**
     * Frames stepTask still waits before running more opcodes.
     */
    public static int waitFrames;
    /**
     * Script camera position in 8.8 fixed point, copied to the real camera while cameraMode is 1.
     */
    public static int scriptCameraX;
    public static int scriptCameraY;
    /**
     * Target of the script camera move, in 8.8 fixed point.
     */
    public static int scriptCameraTargetX;
    public static int scriptCameraTargetY;
    /**
     * Frames left in the script camera move.
     */
    public static int scriptCameraFrames;
    /**
     * Up to 40 sprites created by the running task, addressed by slot.
     */
    public static Actor[] taskSprites;
    /**
     * Animation bases that opcode 27 adds to its animation number.
     */
    public static int[] animBases;
    /**
     * Frames the overlay has been shown, driving its colour fade and its exit.
     */
    public static int overlayTicks;
    /**
     * Start and end indexes of the text drawScrollingText shows on its current page.
     */
    public static int textStart;
    public static int textEnd;
    /**
     * Reveal counter compared with textLineMax; at the limit the text counts as finished.
     */
    public static int menuSelection;
    /**
     * Extra height added to the wrapped text when drawScrollingText tests whether a page is full.
     */
    public static int textPadding;
    public static int textLineMax;
    /**
     * -1 revealing, 0 page full and waiting for a key, 1 start the next page.
     */
    public static int textPageState;
    /**
     * 176 - 35 = 141, the y where the title screen's blinking prompt starts.
     */
    public static final int playAreaHeight;
    /**
     * Pulse value moved by oscillate between 20 and 55 each frame on menu screens.
     */
    public static int highlightPulse;
    /**
     * Direction oscillate is moving in, shared by every caller.
     */
    public static boolean blinkDirection;
    /**
     * Set when Dialog is both visible and done as the main menu opens; it enables the second link
     * marker.
     */
    public static boolean bonusUnlocked;
    /**
     * Makes menu draws repaint the dimmed backdrop before the rows.
     */
    public static boolean menuDirty;
    /**
     * Row of entry 1027 in the main menu, recorded at the last full redraw.
     */
    public static int linkAEntryRow;
    /**
     * Width of the last text measured by drawMenuText.
     */
    public static int menuTextWidth;
    /**
     * Horizontal scroll of a menu text too wide to fit, in pixels.
     */
    public static int menuTextScroll;
    /**
     * Text drawMenuText drew last; a different text restarts the scroll.
     */
    public static String lastMenuText;
    /**
     * Actor sharing the HUD sprite whose params[6] names the text shown in the HUD text panel.
     */
    public static Actor decoyEntity;
    /**
     * Ammo value the digits were last drawn for; -1 forces a redraw.
     */
    public static int lastDrawnAmmo;
    /**
     * Health bar width drawn last.
     */
    public static int lastBarWidth;
    /**
     * x of the menu cursor sprite; changeScreen sets it to 25, or to 60 on screen 2 and 10 on
     * screen 12.
     */
    public static int menuCursorX;
    /**
     * Half-width of the growing black rectangle on screen 8; restoreLevelState sets it back to 0.
     */
    public static int wipeRadius;
    /**
     * How far the closing bars of screen 7 have moved in.
     */
    public static int curtainHeight;
    /**
     * Level time in whole seconds, computed when the results open.
     */
    public static int elapsedSeconds;
    /**
     * Deaths in the current level, each costing 500 points on the results screen.
     */
    public static int deathCount;
    public static int levelScore;
    /**
     * Milliseconds of play in the current level, summed from frameDuration while screen 5 runs.
     */
    public static long elapsedMillis;
    /**
     * Ticks since the results opened; panel lines appear at 0, 5, 10, 15 and 20.
     */
    public static int resultsTick;
    public static boolean newHighScore;
    /**
     * Frame counter of the checkpoint text flash, -1 when idle.
     */
    public static int flashTimer;
    /**
     * Digits entered before the last pound release, compared against cheatCodes.
     */
    public static String keyBuffer;
    /**
     * Ring of the 32 most recent key releases as digit values.
     */
    public static int[] keyHistory;
    /**
     * Set when KEY_POUND is released; processCheatCodes then reads the history.
     */
    public static boolean poundReleased;
    /**
     * Bit i is toggled each time cheatCodes[i] is entered.
     */
    public static int cheatFlags;
    public static int keyHistoryIndex;
    public static final String[] cheatCodes;
    /**
     * Minigame round; play starts at 10 and the board size depends on it.
     */
    public static int minigameRound;
    /**
     * Total minigame time in seconds shown when a run is finished.
     */
    public static int finalTime;
    /**
     * True when the minigame was started from the main menu rather than by a level script; it
     * decides how results continue.
     */
    public static boolean minigameFromMenu;
    /**
     * Milliseconds used in the current minigame round; 50000 ends it as lost.
     */
    public static long roundTime;
    public static boolean roundWon;
    /**
     * Minigame phase: 0 intro text, 1 playing, 2 and 3 route animation, 4 result, 5 leave, 6 lost,
     * 7 won a round, 8 finished.
     */
    public static int minigamePhase;
    /**
     * Play frames since the last random hint message.
     */
    public static int ticksSinceHint;
    /**
     * Actor drawing the board, its tiles and the tracing animation from the minigame sprite.
     */
    public static Actor boardActor;
    public static Actor markerSprite;
    public static Actor topButton;
    public static Actor bottomButton;
    /**
     * Text id of the minigame info panel, -1 to hide it.
     */
    public static int messageId;
    /**
     * Open sides of each board cell as a 4-bit mask: 1 bottom, 2 left, 4 top, 8 right, as
     * moveCursorStep moves.
     */
    public static byte[] tiles;
    /**
     * Cells reached by the last route traces; visited cells are drawn with their overlay frame.
     */
    public static boolean[] visited;
    /**
     * Cursor cell; the prev pair marks the cell drawMinigame must repaint after a move.
     */
    public static int cursorY;
    public static int cursorX;
    public static int prevCursorY;
    public static int prevCursorX;
    /**
     * Five bubble slots packed into bytes, 0 for a free slot.
     */
    public static int[] bubbles;
    /**
     * Number of route moves in pathDirs after initBoard, counting the fixed first and last ones.
     */
    public static int routeLength;
    /**
     * Move out of each route cell found by solvePath, as one direction bit.
     */
    public static byte[] pathDirs;
    public static int boardCols;
    public static int boardRows;
    /**
     * Longest route solvePath may build: (larger dimension - 1) * smaller dimension, 20 for a 6 by
     * 4 board.
     */
    public static int maxRouteLength;
    /**
     * Top-left of the board on screen; cells are 19 pixels apart.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Cell and entry side of the route trace that moveCursorStep advances.
     */
    public static int traceCol;
    public static int traceRow;
    public static int traceEntrySide;
    /**
     * Set when the tracing animation has finished in its cell, so the next update steps to the
     * next cell.
     */
    public static boolean cursorMoving;
    /**
     * Frame offset 2 or 3 chosen by computeSpriteFrame for the tracing animation.
     */
    public static int cursorFrame;
    /**
     * Set once the top button animation has ended, so it is not played again.
     */
    public static boolean topPressed;
    public static int wavePhase;
    /**
     * Phase at the left edge of the wave, advanced 10 per frame.
     */
    public static int waveStartPhase;
    /**
     * Angle whose cosine sets the wave amplitude, raised while the wave is drawn.
     */
    public static int hintWidth;
    /**
     * y of the water surface, rising 10 pixels per frame from 176.
     */
    public static int waterTop;
    public static boolean waveDone;
    /**
     * Milliseconds until the next bubble, 1300 to 2000.
     */
    public static int bubbleDelay;
    public static int lastBubbleTime;
    /**
     * Text of the scrolling screens: the version text on screen 13, and briefly the credits text
     * while changeScreen(97) splits it.
     */
    private static String scrollText;
    /**
     * Height of the wrapped version text, which ends one scroll cycle.
     */
    private static int scrollTextHeight;
    /**
     * Distance scrolled in pixels; the credits start from a negative value so their first line
     * begins lower.
     */
    private static int scrollOffset;
    /**
     * Pixels per frame on screen 13, changed by the keys between 1 and maxScrollSpeed.
     */
    public static int scrollSpeed;
    public static int maxScrollSpeed;
    /**
     * Credit text split into lines by changeScreen(97).
     */
    public static String[] creditLines;
    /**
     * y of the first high-score row.
     */
    public static int highScoreListY;
    /**
     * Best score per level, 7 entries; saveState writes the first 6.
     */
    public static int[] highScores;
    /**
     * Text id of the question on the yes/no screen.
     */
    public static int promptTextId;
    /**
     * 36-byte save record: 7 flag bytes, 6 scores of 4 bytes, lives, then 4 ammo bytes.
     */
    public static final byte[] saveBuffer;
    /**
     * Sound on or off from the first question or the options; playSound does nothing while false.
     */
    private static boolean soundEnabled;
    /**
     * Player of the clip now playing, null when stopped.
     */
    private static Player soundPlayer;
    /**
     * Raw clip data from /sound, indexed by sound id.
     */
    private static byte[][] soundClips;
    /**
     * Set when the title music should start at the next main menu or dialog step.
     */
    private static boolean titleMusicPending;
    /**
     * Id of the clip held by soundPlayer, -1 when none.
     */
    private static int currentSoundId;
    /**
     * Clip stopped by pauseSound that resumeSound plays again.
     */
    public static int pausedSoundId;
    public static int volume;
    /**
     * Set to 1 by event 41 and to -2 by cancelPendingSound.
     */
    public static int pendingSoundReset;
    /**
     * Top and bottom margin of the credits; lines outside it are not drawn.
     */
    public static int creditsMargin;

    static {
        helpPageCount = 4;
        barHeight = 10;
        mediumStep = 20;
        largeStep = 50;
        barWidth = 40;
        hudHeight = 35;
        // -1 means no overlay.
        overlayState = -1;
        levelMenuItems = ResourceTable.baseIds;
        // Pause entries are text ids from the common bank, matched by id in handlePauseMenuInput.
        levelPauseMenuItems = new short[]{1018, 1014, 1023, 1024, 1015, 1026};
        minigamePauseMenuItems = new short[]{1018, 1023, 1024, 1015, 1026};
        mainMenuItemsBothLinks = new short[]{1037, 1022, 1059, 1027, 1086, 1023, 1024, 1038, 1025, 1026};
        mainMenuItemsOneLink = new short[]{1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
        mainMenuItemsNoLinks = new short[]{1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
        optionsMenuItems = new short[]{1055, 1056, 1065, 1077};
        minigameMenuItems = new short[]{1060};
        difficultyMenuItems = new short[]{1062, 1063, 1064};
        // Screen 100 runs the boot allocation steps before the intro.
        currentScreen = 100;
        vibrationOn = true;
        needsRedraw = true;
        g_isGamePaused = false;
        restartMetagame = false;
        g_isDrawing = false;
        ticksPerFrame = 1;
        viewBounds = new int[4];
        wakeBounds = new int[4];
        // -1 keeps hasProgress false until a game starts or a save is loaded.
        level = -1;
        lives = 3;
        difficulty = 1;
        mainMenuIndex = -1;
        optionIndex = 1;
        messageState = 0;
        new Random();
        rightSoftKeyText = -1;
        leftSoftKeyText = -1;
        // 983055 is 0xF000F: the health-bar group 0xF0000 and the low group 0xF are on, the text
        // panel and the gauge are off.
        hudFlags = 983055;
        highlightPhase = 0;
        // removedIds and its backup hold 400 ids, matching the 400-slot entity list.
        removedIdsBackup = new short[400];
        savedLevel = -1;
        removedIds = new short[400];
        random = new Random(System.currentTimeMillis());
        sineTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        keyLastPressTimes = new long[22];
        keyPressIntervals = new long[22];
        keysHeld = 0;
        keysPreviousFrame = 0;
        keysPressedNow = 0;
        keysReleasedNow = 0;
        prevPosX = new int[2];
        prevPosY = new int[2];
        prevTileX = new int[2];
        prevTileY = new int[2];
        loadStepIndex = 0;
        // Starting at 6 makes the first updateFrame a full update.
        frameCounter = 6;
        fullUpdateFrame = false;
        loadingTexts = new String[]{".", "..", "..."};
        fontColorIndices = new int[]{200, 190, 160, 200, 230, 190, 90};
        textPadding = 0;
        textLineMax = 50;
        textPageState = -1;
        // 176 - 35 * 176 / 176 = 141.
        playAreaHeight = 176 - hudHeight * 176 / 176;
        highlightPulse = 20;
        menuDirty = true;
        linkAEntryRow = -1;
        lastDrawnAmmo = -1;
        lastBarWidth = -1;
        menuCursorX = 25;
        curtainHeight = 0;
        flashTimer = -1;
        keyBuffer = "";
        keyHistory = new int[32];
        poundReleased = false;
        // Digit strings typed before pressing pound; processCheatCodes acts on indexes 4, 5, 6 and
        // 8.
        cheatCodes = new String[]{"0", "1", "2", "3", "37", "79", "78", "46", "38"};
        boardCols = 6;
        boardRows = 4;
        maxRouteLength = 20;
        boardX = 30;
        boardY = 30;
        topPressed = false;
        waveStartPhase = 0;
        hintWidth = 0;
        scrollTextHeight = 0;
        scrollOffset = 0;
        scrollSpeed = 4;
        maxScrollSpeed = 10;
        creditLines = null;
        promptTextId = -1;
        // 7 + 6 * 4 + 1 + 4 = 36 bytes.
        saveBuffer = new byte[36];
        soundEnabled = true;
        currentSoundId = -1;
        pausedSoundId = -1;
        volume = 10;
        creditsMargin = 20;
    }

    /**
     * Switches to full-screen mode, starts the game thread and sets up the dialog layer
     * for a 220x176 screen.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        // The loop in run() starts at once and keeps going until exitRequested is set.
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
        // Once paused, further hides change nothing.
        if (g_isGamePaused) {
            return;
        }

        applyLevelColor();
        resetKeys(); // this resets every game-pad button
        pauseGame(); // pause
        // pauseSound records the clip that was playing so showNotify can restart it.
        pauseSound(); // pauses the sound
    }

    /**
     * Resumes the game when the canvas is shown again after being paused.
     */
    public final void showNotify() {
        // Only a canvas that hideNotify paused resumes here.
        if (!g_isGamePaused) {
            return;
        }

        try {
            // Waits half a second before clearing keys and restarting sound.
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }

        resetKeys(); // reset all pressed buttons
        needsRedraw = true;
        menuDirty = true; // redraw the screen

        // Sound resumes here except on the pause menus, just after leaving them, and in a level or
        // the minigame; those two decide in the switch below.
        if (lastScreen != 11 && lastScreen != 18
                && currentScreen != 5
                && currentScreen != 9
                && currentScreen != 11
                && currentScreen != 18) {
            resumeSound();
        }

        switch (currentScreen) {
            // On the sound question and the yes/no screen the selection returns to the second row.
            case 2:
            case 14: {
                optionIndex = 1;
                break;
            }

            case 5: {
                // With the 1019 soft key showing, the level opens its pause menu instead of
                // resuming; otherwise the paused clip restarts.
                if (leftSoftKeyText == 1019) {
                    changeScreen(11);
                } else {
                    resumeSound(); // resume the music and sound effects
                }
                break;
            }

            case 9: {
                if (leftSoftKeyText == 1019) {
                    changeScreen(18);
                } else {
                    resumeSound(); // resume the music and sound effects
                }

                // A minigame interrupted during the route animation returns to phase 2, which
                // starts the animation again from the first cell.
                if (minigamePhase == 3 && minigameRound >= 10) {
                    topPressed = false;
                    minigamePhase = 2;
                }
                break;
            }

            default:
                break;
        }
        // The loop in run() only starts doing frame work again after this.
        resumeGame(); // unpause
    }

    public final void run() {
        // Applies the first level colour before any level is chosen.
        Font.setColorLevel(fontColorIndices[0]);
        Font.applyColorLevel();

        exitRequested = false;
        bloodEnabled = "1".equals(GloftMUM3.instance.getAppProperty("BLOOD"));
        System.out.println("s_Blood = " + bloodEnabled);

        // The loop ends once exitRequested is set, and the app is then destroyed.
        while (!exitRequested) {
            // While paused nothing is updated or drawn; the loop keeps testing the flag.
            if (g_isGamePaused) {
                continue;
            }
            animFrame++;
            // Start of the frame for the timing below.
            long frameStart = System.currentTimeMillis();
            try {
                // Any exception from the frame's update is swallowed, so one failing frame does
                // not end the loop.
                runCurrentStage();
            } catch (Exception e) {
            }

            // serviceRepaints waits until paint has run, so frameWorkTime covers both update and
            // drawing.
            this.repaint();
            this.serviceRepaints();

            frameWorkTime = System.currentTimeMillis() - frameStart;

            // wait out the rest of the frame
            long elapsed;
            // The frame budget is ticksPerFrame * 1000 / 12 ms: 83 ms at ticksPerFrame 1, about 12
            // frames per second, and 166 ms at 2. A negative elapsed, from the clock going back,
            // ends the wait.
            do {
                elapsed = System.currentTimeMillis() - frameStart;
                Thread.yield();
            } while (elapsed >= 0L && elapsed < ticksPerFrame * 1000 / 12);

            frameDuration = System.currentTimeMillis() - frameStart;
        }
        // Runs only after the loop ends.
        GloftMUM3.instance.destroyApp(false);
    }

    public final void paint(Graphics g) {
        // Nothing is drawn once exit is requested.
        if (exitRequested) {
            return;
        }
        if (g_isDrawing) {
            return;
        }
        g_isDrawing = true;

        // The Graphics of this paint, which is only valid during the call.
        graphics = g;
        if (restartMetagame) {
            g_isDrawing = false;
            return;
        }

        // Each paint starts with a clip over the whole 220 by 176 area, since draw helpers leave
        // other clips set.
        graphics.setClip(0, 0, 220, 176);
        switch (currentScreen) {
            case 0: {
                drawIntro();
                break;
            }
            case 1: {
                drawLoadingScreen();
                break;
            }
            case 2: {
                drawSoundQuestion();
                break;
            }
            case 3: {
                drawTitleScreen();
                break;
            }
            case 5:
            case 7:
            case 8: {
                // Shows blackFrames black frames, one per paint, before the screen content.
                if (blackFrames > 0) {
                    fillColorRect(0, 0, 0, 220, 176);
                    --blackFrames;
                } else {
                    // Screen 8 entered from the minigame shows only the wipe, without the level
                    // frame underneath.
                    if (currentScreen != 8 || lastScreen != 9) {
                        drawFrame();
                    }
                    if (currentScreen == 8) {
                        drawWipe();
                    }
                    if (currentScreen == 7) {
                        animateCurtain();
                    }
                }
                break;
            }
            case 6: {
                drawMainMenu();
                break;
            }
            case 9: {
                // The minigame draws through updateMode, which calls drawMinigame.
                updateMode();
                break;
            }
            case 11:
            case 18: {
                drawPauseMenu();
                break;
            }
            case 12: {
                drawLevelMenu();
                break;
            }
            case 13: {
                drawScrollText();
                break;
            }
            case 14: {
                drawYesNoQuestion();
                break;
            }
            case 15: {
                drawResults();
                break;
            }
            case 16: {
                drawOptionsMenu();
                break;
            }
            case 17: {
                drawMinigameMenu();
                break;
            }
            case 19: {
                drawDataErased();
                break;
            }
            case 20: {
                drawHighScores();
                break;
            }
            case 21: {
                drawDifficultyMenu();
                break;
            }
            case 22: {
                drawHelpPage();
                break;
            }
            case 23: {
                drawHardModeUnlocked();
                break;
            }
            case 24:
            case 98: {
                drawDialog();
                break;
            }
            case 25: {
                drawMoreGamesQuestion();
                break;
            }
            case 26: {
                drawLogoEnd();
                break;
            }
            case 27: {
                drawNotice();
                break;
            }
            case 97: {
                scrollCredits();
                break;
            }
            case 99: {
                drawLoadingBar();
                break;
            }
            case 100: {
                // Boot screen: plain black.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 220, 176);
                break;
            }
            default:
                break;
        } // switch (currentScreen)

        // Soft keys are not drawn on the loading screen.
        if (currentScreen != 1) {
            drawSoftKeys();
        }

        // Runs inside paint so the frame-time and memory readouts draw over the screen.
        processCheatCodes();

        // blank the strip below the game area
        graphics.setColor(0);
        graphics.setClip(0, 176, 220, 4);
        graphics.fillRect(0, 176, 220, 4);

        // Releases the reentry guard for the next paint.
        g_isDrawing = false;
    }

    /**
     * Fills a rectangle with one solid colour and leaves that colour set on graphics.
     */
    private static void fillColorRect(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static final int randomRange(int lower, int upper) {
        // Equal bounds return upper without drawing. Otherwise the draw is made non-negative and
        // reduced modulo the span upper - lower + 1, so randomRange(13, 20) gives 13 to 20
        // inclusive.
        if (upper != lower) {
            int draw;
            if ((draw = random.nextInt()) < 0) {
                draw *= -1;
            }
            return lower + draw % (upper - lower + 1);
        }
        return upper;
    }

    /**
     * Sine of an angle in degrees, scaled by 256.
     */
    public static final int sin(int angle) {
        int mod360Angle;
        // Normalises to 0..359 first: -90 becomes 270, which returns -sineTableLookup(90) = -256.
        if ((mod360Angle = angle % 360) < 0) {
            mod360Angle += 360;
        }
        // The other quadrants mirror the first: sin(135) uses 180 - 135 = 45 and returns
        // sineTable[5], 181.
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
        // Shifts by 90 degrees: cos(0) = sin(90) = 256.
        return sin(90 - angle);
    }

    // Angles of 256 steps per turn
    public static final int cos256(int angle) {
        // Converts 256ths of a turn to degrees, truncating: 64 becomes 90, so cos256(64) is 0.
        return cos(angle * 360 / 256);
    }

    public static final int sin256(int angle) {
        return sin(angle * 360 / 256);
    }

    // Interpolates the sine table for 0..90 degrees
    private static int sineTableLookup(int angle) {
        // Needed because 90 / 9 = 10, and the interpolation below would read sineTable[11], past
        // the end.
        if (angle == 90) {
            return sineTable[10];
        }
        // Linear interpolation between neighbouring entries: 50 degrees is index 5 remainder 5,
        // giving 181 + 5 * (207 - 181) / 9 = 195.
        int index = angle / 9;
        int remainder = angle % 9;
        return sineTable[index] + ((remainder * (sineTable[index + 1] - sineTable[index])) / 9);
    }

    /**
     * Index of the highest set bit of a positive value, 0 for 0 and 1.
     */
    public static int highestBit(int value) {
        int bitIndex;
        int limit8;
        // Halves the search range each step. For 1000: below 65536, so 0 with limit 256; at least
        // 256, so 8 with limit 4096; below 4096, so limit 1024; below 1024, so limit 512; at least
        // 512, so the result is 9.
        if (value >= 65536) {
            bitIndex = 16;
            limit8 = 16777216;
        } else {
            bitIndex = 0;
            limit8 = 256;
        }
        int limit4;
        if (value >= limit8) {
            bitIndex += 8;
            limit4 = limit8 << 4;
        } else {
            limit4 = limit8 >> 4;
        }
        int limit2;
        if (value >= limit4) {
            bitIndex += 4;
            limit2 = limit4 << 2;
        } else {
            limit2 = limit4 >> 2;
        }
        int limit1;
        if (value >= limit2) {
            bitIndex += 2;
            limit1 = limit2 << 1;
        } else {
            limit1 = limit2 >> 1;
        }
        if (value >= limit1) {
            bitIndex++;
        }
        return bitIndex;
    }

    public static int readUnsignedShort(DataInputStream dataInputStream) throws IOException {
        // Little-endian, unlike DataInputStream.readUnsignedShort: bytes 0x34 then 0x12 give
        // 0x1234. read() returns -1 at the end of the stream, which masks to 255.
        return (dataInputStream.read() & 255) + ((dataInputStream.read() & 255) << 8);
    }

    public static short readShort(DataInputStream dataInputStream) throws IOException {
        // Same little-endian order with the sum cast to short, so bytes 0xFF 0xFF give -1.
        return (short) ((dataInputStream.read() & 255) + ((dataInputStream.read() & 255) << 8));
    }

    public static int readInt(DataInputStream dataInputStream) throws IOException {
        // Four bytes, least significant first.
        return (dataInputStream.read() & 255) + ((dataInputStream.read() & 255) << 8) + ((dataInputStream.read() & 255) << 16) + ((dataInputStream.read() & 255) << 24);
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int length) {
        byte[] bytes = new byte[length];
        try {
            // On an exception, such as the stream ending early, the array is returned as it is.
            dataInputStream.readFully(bytes);
        } catch (Exception unused) {
        }
        // Whatever readFully managed to copy stays; the rest of the array remains zero.
        return bytes;
    }

    private static int readShortLE(byte[] data, int offset) {
        // The high byte is not masked, so it is sign-extended: 0x10 then 0xFF give -240.
        return (data[offset] & 255) | (data[offset + 1] << 8);
    }

    private static int readUnsignedShortLE(byte[] data, int offset) {
        // Both bytes masked: 0x10 then 0xFF give 65296.
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    private static int readIntLE(byte[] data, int offset) {
        // Little-endian int from a byte array, used for the flag masks in task opcodes.
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
    }

    // Advances the key masks by one frame
    private static void updateKeyState() {
        // A release that arrived before its press was seen takes effect a frame late. Trace: a
        // press and release between two frames set keysHeld and keysPendingRelease; this frame
        // moves the release to keysReleaseDue and reports the press, and the next frame clears
        // keysHeld and reports the release.
        keysHeld &= ~keysReleaseDue;
        keysReleaseDue = keysPendingRelease;
        keysPendingRelease = 0;

        // Edges come from comparing with the previous frame's snapshot, so each change is reported
        // on a single frame.
        keysPressedNow = ~keysPreviousFrame & keysHeld;
        keysReleasedNow = keysPreviousFrame & ~keysHeld;
        keysPreviousFrame = keysHeld;
        // Counts the setKeyMask window down; it keeps falling past 0, which keeps the mask
        // inactive.
        keyMaskFrames--;
    }

    public final void keyPressed(int keyCode) {
        int flag = keyToFlag(keyCode);
        // Masked keys are ignored while the mask window lasts.
        if (keyMaskFrames > 0 && (keyMask & flag) != 0) {
            return;
        }
        keysHeld |= flag;
        // A press cancels a release still waiting to take effect, so a quick release and re-press
        // keeps the key held.
        keysReleaseDue &= ~flag;
        // The flag's bit index keys the timing arrays; an unmapped key has flag 0 and uses index
        // 0.
        int bitIndex = highestBit(flag);
        long currentTimeMillis = System.currentTimeMillis();
        keyPressIntervals[bitIndex] = currentTimeMillis - keyLastPressTimes[bitIndex];
        keyLastPressTimes[bitIndex] = currentTimeMillis;
    }

    public final void keyReleased(int keyCode) {
        // Every release, digit or not, is stored as keyCode - KEY_NUM0 in the 32-entry ring used
        // for cheat entry.
        keyHistory[keyHistoryIndex] = digitValue(keyCode);
        if (keyCode == Canvas.KEY_POUND) {
            poundReleased = true;
        }
        keyHistoryIndex++;
        if (keyHistoryIndex >= keyHistory.length) {
            keyHistoryIndex = 0;
        }
        int flag = keyToFlag(keyCode);
        if (keyMaskFrames > 0 && (keyMask & flag) != 0) {
            return;
        }
        if ((flag & keysPreviousFrame) == 0) {
            // not seen as pressed yet: release it on the next frame
            keysPendingRelease |= flag;
            return;
        }
        // Otherwise the key was already seen as held and is released at once.
        keysHeld &= ~flag;
    }

    /**
     * Ignores the given keys for a number of frames.
     */
    public static void setKeyMask(int mask, int frames) {
        // With frames 0, as startGame passes, only the clearing below has an effect, since
        // keyMaskFrames is then never above 0.
        keyMask = mask;
        keyMaskFrames = frames;
        clearKeys(keyMask);
    }

    public static boolean isKeyHeld(int keys) {
        return (keysHeld & keys) != 0;
    }

    public static boolean isKeyPressed(int keys) {
        return (keysPressedNow & keys) != 0;
    }

    public static boolean isKeyActive(int keys) {
        // Also true on the frame a key went down even if it was already released again.
        return ((keysHeld | keysPressedNow) & keys) != 0;
    }

    public static boolean isKeyReleased(int keys) {
        return (keysReleasedNow & keys) != 0;
    }

    /**
     * Whether the first of the given keys pressed this frame was pressed less than 500 ms before.
     */
    public static boolean isKeyRecent(int keys) {
        // Bit positions match highestBit of keyToFlag, so bitIndex indexes keyPressIntervals
        // directly. The limit of 22 covers the highest flag, bit 19.
        for (int bitIndex = 0; bitIndex < 22; bitIndex++) {
            int bit;
            // Only the lowest matching key pressed this frame is checked; a key pressed for the
            // first time compares against time 0 and so reports false.
            if (((bit = 1 << bitIndex) & keys) != 0 && isKeyPressed(bit)) {
                return keyPressIntervals[bitIndex] < 500L;
            }
        }
        return false;
    }

    /**
     * Resets all key bitmasks back to zero.
     */
    public static void resetKeys() {
        keysHeld = 0;
        keysPreviousFrame = 0;
        keysPressedNow = 0;
        keysReleasedNow = 0;
        keysReleaseDue = 0;
        keysPendingRelease = 0;
    }

    /**
     * Clears the given key bits without affecting other keys.
     */
    private static void clearKeys(int keys) {
        int keepMask = ~keys;
        keysHeld &= keepMask;
        keysPreviousFrame &= keepMask;
        keysPressedNow &= keepMask;
        keysReleasedNow &= keepMask;
        keysReleaseDue &= keepMask;
        keysPendingRelease &= keepMask;
    }

    // Maps a key code to its bit in the key masks
    private static int keyToFlag(int keyCode) {
        // Digits 0 to 9 use bits 0 to 9, key codes -1 to -7 bits 10 to 16, KEY_STAR bit 18 and
        // KEY_POUND bit 19. Masks used elsewhere combine these: 49184 is -6, -5 and KEY_NUM5;
        // 16416 is -5 and KEY_NUM5; 1028 is -1 and KEY_NUM2; 2304 is -2 and KEY_NUM8; 4112 is -3
        // and KEY_NUM4; 8256 is -4 and KEY_NUM6.
        switch (keyCode) {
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
            case Canvas.KEY_POUND:
                return 524288;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            // Unknown codes give 0, which no mask test can match.
            default:
                return 0;
        }
    }

    private static void resetTrackedPosition(int slot) {
        // -1 in the tile fields makes the next updateTrackedPosition redraw the whole span for
        // this slot.
        prevTileX[slot] = -1;
        prevTileY[slot] = -1;
        prevPosX[slot] = -1;
        prevPosY[slot] = -1;
        resetClipArea();
    }

    private static void resetClipArea() {
        // 157 rows is the play area above the bottom HUD.
        clipX = 0;
        clipY = 0;
        clipW = 220;
        clipH = 157;
    }

    private static void redrawTiles(int layer, int left, int top, int right, int bottom) {
        drawTileRegion(layer, left, top, right, bottom);
    }

    private static void createOffscreenBuffer() {
        // 15 by 11 tiles of 16 pixels is every tile the 220 by 157 view can touch at any offset:
        // with a 15-pixel offset the view spans tiles 0 to 14 and rows 0 to 10.
        backgroundImage = Image.createImage(240, 176);
        bufferGraphics = backgroundImage.getGraphics();
        // Slot 1 is the camera slot, so the first markCameraDirty fills the whole buffer.
        resetTrackedPosition(1);
    }

    private static void releaseOffscreenBuffer() {
        backgroundImage = null;
        bufferGraphics = null;
    }

    // Redraws only the tile strips that came into view since the last tracked position.
    private static void updateTrackedPosition(int x, int y, int slot, int layer, int cellWidth, int cellHeight, int spanX, int spanY) {
        int tileX = x / cellWidth;
        int tileY = y / cellHeight;
        int oldTileX = prevPosX[slot] / cellWidth;
        int oldTileY = prevPosY[slot] / cellHeight;
        // Movement inside the same tile only updates the stored position; nothing needs redrawing.
        if (tileX == prevTileX[slot] && tileY == prevTileY[slot]) {
            prevPosX[slot] = x;
            prevPosY[slot] = y;
            return;
        }
        // A slot never drawn, or a jump of a full span or more, redraws every tile in view.
        if (prevTileX[slot] == -1 && prevTileY[slot] == -1 || (tileX - oldTileX > 0 ? tileX - oldTileX : -(tileX - oldTileX)) >= spanX || (tileY - oldTileY > 0 ? tileY - oldTileY : -(tileY - oldTileY)) >= spanY) {
            redrawTiles(layer, tileX, tileY, tileX + spanX, tileY + spanY);
        } else {
            // Otherwise only the newly exposed column strip and row strip are redrawn. Trace:
            // moving from x 0 to 16 with y unchanged gives startX 0, endX 1, colLeft 15 and
            // colRight 16, so column 15, rows 0 to 10, is redrawn; the row strip has rowTop equal
            // to rowBottom and draws nothing.
            int startX = x >= prevPosX[slot] ? oldTileX : tileX;
            int startY = y >= prevPosY[slot] ? oldTileY : tileY;
            int endX = tileX + oldTileX - startX;
            int endY = tileY + oldTileY - startY;
            int colLeft;
            int colRight = colLeft = prevPosX[slot] < x ? startX + spanX : startX;
            colRight = colRight - startX + endX;
            // Equal edges would give an empty strip, so the strip gains one column on the side of
            // the movement.
            if (colLeft == colRight) {
                if (x > prevPosX[slot]) {
                    colLeft--;
                } else if (x < prevPosX[slot]) {
                    colRight++;
                }
            }
            int colTop;
            int colBottom = colTop = prevPosY[slot] <= y ? endY : startY;
            redrawTiles(layer, colLeft, colTop, colRight, colBottom + spanY);
            int rowLeft = endX;
            int rowRight = startX + spanX;
            int rowTop = prevPosY[slot] < y ? startY + spanY : startY;
            int rowBottom = prevPosY[slot] < y ? endY + spanY : endY;
            if (rowTop == rowBottom) {
                if (y > prevPosY[slot]) {
                    rowTop--;
                } else if (y < prevPosY[slot]) {
                    rowBottom++;
                }
            }
            redrawTiles(layer, rowLeft, rowTop, rowRight, rowBottom);
        }
        // The new tile and position become the reference for the next call.
        prevTileX[slot] = tileX;
        prevTileY[slot] = tileY;
        prevPosX[slot] = x;
        prevPosY[slot] = y;
    }

    public static void markCameraDirty() {
        // Slot 1, layer 0, 16-pixel cells and a 15 by 11 span matching the back buffer.
        updateTrackedPosition(cameraX, cameraY, 1, 0, 16, 16, 15, 11);
    }

    private static void drawTileRegion(int layer, int left, int top, int right, int bottom) {
        // Only the right and bottom edges are clamped. layerCols[layer] serves as the layer's
        // width in tiles and layerRows[layer] as its height.
        if (right > layerCols[layer]) right = layerCols[layer];
        if (bottom > layerRows[layer]) bottom = layerRows[layer];
        if (left == right || top == bottom) return;
        int col = left;
        while (col < right) {
            for (int row = top; row < bottom; row++) {
                int index = col + row * layerCols[layer];
                // Cell coordinates wrap modulo the buffer size, so world column 15 lands in buffer
                // column 0.
                int drawX = col * 16 % 240;
                int drawY = row * 16 % 176;
                // Layers 0 and 1 share the cell, layer 1 drawn over layer 0.
                drawTileFrame(bufferGraphics, index, drawX, drawY, 0);
                drawTileFrame(bufferGraphics, index, drawX, drawY, 1);
            }
            col++;
        }
    }

    private static boolean isSolidTileAt(int index) {
        // Splits the linear index by layer 0's width, then asks Actor.isSolid about the layer-2
        // attribute at that cell.
        return Actor.isSolid(getTileAt(index % layerCols[0], index / layerCols[0]));
    }

    private static void drawSolidTile(Graphics graphics, int index, int x, int y) {
        // Nothing is drawn when the collision layer is absent, as on the final stage after step
        // 20.
        if (layerTiles[2] == null || index >= layerTiles[2].length) return;
        if (isSolidTileAt(index)) drawTileFrame(graphics, index, x, y, 1);
    }

    public static void drawMapRegion(Graphics graphics, int left, int top, int right, int bottom, int pass) {
        // Converts the pixel rectangle into inclusive tile ranges: pixels 0 to 40 cover columns 0
        // to 2.
        int startCol = left / 16;
        int startRow = top / 16;
        int endCol = right / 16;
        int endRow = bottom / 16;
        if (startCol < 0) {
            startCol = 0;
        } else if (endCol >= layerCols[2]) {
            endCol = layerCols[2] - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        } else if (endRow >= layerRows[2]) {
            endRow = layerRows[2] - 1;
        }
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                // Pass 1 draws layer-1 tiles only where the cell is solid; pass 0 draws layers 0
                // and 1.
                if (pass == 1) {
                    drawSolidTile(graphics, col + row * layerCols[2], col * 16 - cameraX, row * 16 - cameraY);
                } else if (pass == 0) {
                    drawTileFrame(GameCanvas.graphics, col + row * layerCols[0], col * 16 - cameraX, row * 16 - cameraY, 0);
                    drawTileFrame(GameCanvas.graphics, col + row * layerCols[1], col * 16 - cameraX, row * 16 - cameraY, 1);
                }
            }
        }
    }

    private static void drawTileFrame(Graphics graphics, int index, int x, int y, int layer) {
        // Out-of-range indexes and missing layers draw nothing.
        if (layerTiles[layer] == null || index >= layerTiles[layer].length || index < 0) return;
        int tile;
        if ((tile = layerTiles[layer][index] & 0xff) == 255) return;
        int transform = 0;
        int drawX = x;
        int drawY = y;
        byte flipBits = 0;
        if (layer < layerFlipBits.length && layerFlipBits[layer] != null) {
            flipBits = layerFlipBits[layer][index >> 2];
        }
        // two flip bits per tile, four tiles per byte
        int bit = 1 << 7 - ((index & 3) << 1);
        // For index 5 the flags come from layerFlipBits[layer][1], with the bit pair 0x20 and 0x10.
        // The higher bit adds transform 2 and moves y by 16; the lower bit adds transform 1 and
        // moves x by 16. With both set, the transform is 3.
        if ((flipBits & bit) != 0) {
            transform = 2;
            drawY += 16;
        }
        if ((flipBits & bit >> 1) != 0) {
            transform |= 1;
            drawX += 16;
        }
        layerTileSets[layer].drawFrame(graphics, tile, drawX, drawY, transform);
    }

    private static void drawBackgroundWrapped(int x, int y, Image image) {
        int offsetX = x % 240;
        int offsetY = y % 176;
        int leftWidth = 240 - offsetX;
        int rightWidth = offsetX;
        int topHeight = 176 - offsetY;
        int bottomHeight = offsetY;
        drawBackgroundTile(0, 0, leftWidth, topHeight, 0 - offsetX, 0 - offsetY, image);
        drawBackgroundTile(leftWidth, 0, rightWidth, topHeight, leftWidth, 0 - offsetY, image);
        drawBackgroundTile(0, topHeight, leftWidth, bottomHeight, 0 - offsetX, topHeight, image);
        drawBackgroundTile(leftWidth, topHeight, rightWidth, bottomHeight, leftWidth, topHeight, image);
    }

    private static void drawBackgroundTile(int x, int y, int width, int height, int imageX, int imageY, Image image) {
        drawClippedImage(graphics, image, clipX, clipY, clipW, clipH, x, y, width, height, imageX, imageY);
    }

    private static void drawClippedImage(Graphics graphics, Image image, int areaX, int areaY, int areaWidth, int areaHeight, int x, int y, int width, int height, int imageX, int imageY) {
        int right = x + width;
        int areaRight = areaX + areaWidth;
        int bottom = y + height;
        int areaBottom = areaY + areaHeight;
        if (x < areaX) {
            width = width - areaX + x;
            x = areaX;
        }
        if (y < areaY) {
            height = height - areaY + y;
            y = areaY;
        }
        if (right > areaRight) width = areaRight - x;
        if (bottom > areaBottom) height = areaBottom - y;
        if (width <= 0 || height <= 0) return;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }

    private static int tileIndexAt(int layer, int col, int row) {
        return tileIndexOf(layer, col, row);
    }

    private static int tileIndexOf(int layer, int col, int row) {
        return col < 0 || col >= layerCols[layer] || row < 0 || row >= layerRows[layer] ? -1 : row * layerCols[layer] + col;
    }

    public static int getTileAt(int col, int row) {
        int index;
        if ((index = tileIndexAt(2, col, row)) < 0) return -1;
        return cellAttributes[index];
    }

    public static boolean setTileAt(int col, int row, int value) {
        int index;
        if ((index = tileIndexAt(2, col, row)) < 0) {
            return false;
        }

        cellAttributes[index] = (byte) value;
        return true;
    }

    private static void refreshViewport() {
        markCameraDirty();
    }

    public static void moveCameraTo(int x, int y) {
        setCameraDirty(x, y);
    }

    private static void setCameraDirty(int x, int y) {
        updateTrackedPosition(x, y, 1, 0, 16, 16, 15, 11);
    }

    private static void setSpriteDrawMode(int mode) {
        for (int page = 0; page < layerTileSets.length; page++) {
            if (layerTileSets[page] != null) {
                layerTileSets[page].colorIndex = mode;
            }
        }
        resetTrackedPosition(0);
        markCameraDirty();
    }

    /**
     * Exchange sort, ascending by linkId from start onward; findEntityById depends on this order.
     */
    private static void sortEntitiesFrom(int start) {
        for (int first = start; first < entityCount - 1; first++) {
            for (int second = first; second < entityCount; second++) {
                if (entityList[first].linkId > entityList[second].linkId) {
                    Actor tmp = entityList[first];
                    entityList[first] = entityList[second];
                    entityList[second] = tmp;
                }
            }
        }
    }

    public static Actor findEntityById(int id) {
        if (id < 0) return null;
        // This is a binary search on linkId. Capping hi at id relies on link ids being distinct,
        // non-negative and sorted ascending, so the entry whose linkId equals id cannot sit past
        // index id.
        int lo = 0, hi = Math.min(entityCount - 1, id);
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            int midId = entityList[mid].linkId;
            if (midId > id) hi = mid - 1;
            else if (midId < id) lo = mid + 1;
            else return entityList[mid];
        }
        return null;
    }

    private static void insertEntityAt(Actor[] entities, Actor entity, int idx, int count) {
        if (idx < 0 || idx >= entities.length) return;
        for (int i = count; i > idx; i--) entities[i] = entities[i - 1];
        entities[idx] = entity;
    }

    private static void queueForFinish(Actor actor) {
        // Capped at 150, the size of finishQueue, and extra actors are dropped. finishQueueCount is
        // the fill count and updateFrame resets it every frame.
        if (finishQueueCount < 150) {
            finishQueue[finishQueueCount] = actor;
            finishQueueCount++;
        }
    }

    public static void addEntity(Actor entity) {
        if (entityCount < 400) {
            entityList[entityCount] = entity;
            entityCount++;
        }
    }

    public static void removeEntity(Actor actor) {
        if (actor == null) return;
        // The id is recorded only while removedIds has room; removedCount is its fill count.
        if (actor.id != -1 && removedCount < removedIds.length)
            removedIds[removedCount++] = (short) actor.id;
        actor.flags |= 0x40000;
        entitiesDirty = true;
        if (actor.type == 35 && actor.state == 1 && activeActor == actor) {
            activeActor.state = 0;
            activeActor = null;
            actor.release();
        }
    }

    private static void compactEntityList() {
        if (entitiesDirty) {
            int newCount = 0;
            for (int i = 0; i < entityCount; i++) {
                if ((entityList[i].flags & 0x40000) != 0) {
                    entityList[i] = null;
                } else {
                    if (newCount != i) {
                        entityList[newCount] = entityList[i];
                        entityList[i] = null;
                    }
                    newCount++;
                }
            }
            entityCount = newCount;
        }
        entitiesDirty = false;
    }

    public static void removeEffect(Effect effectInstance) {
        int newCount = 0;
        for (int i = 0; i < effectCount; i++) {
            if (effectInstance == effectList[i]) {
                effectList[i] = null;
            } else {
                if (newCount != i) {
                    effectList[newCount] = effectList[i];
                    effectList[i] = null;
                }
                newCount++;
            }
        }
        effectCount = newCount;
    }

    private void runCurrentStage() throws Exception {
        updateKeyState();
        switch (currentScreen) {
            case 0:
                switch (frameTimer) {
                    case 0:
                        openResource("/cm");
                        introSprite = new Font();
                        inputStream.readInt();
                        introSprite.load(inputStream);
                        introSprite.setBounds(0, 0, -1, -1);
                        introSprite.build();
                        introEntity = new Actor();
                        introEntity.sprite = introSprite;
                        introEntity.posX = 110 << 8;
                        introEntity.posY = 88 - Actor.centerOffset << 8;
                        introEntity.setAnimation(1);
                        introEntity.layer = 60;
                        mainMenuIndex = 0;
                        break;
                    case 1:
                        inputStream.readInt();
                        textFont = new Font();
                        textFont.load(inputStream);
                        textFont.setMode(2);
                        break;
                    case 3:
                        inputStream.readInt();
                        hudActor = new Actor();
                        shadowEntity = new Actor();
                        decoyEntity = new Actor();
                        hudActor.sprite = new Font();
                        hudActor.sprite.load(inputStream);
                        hudActor.sprite.setMode(2);
                        shadowEntity.sprite = hudActor.sprite;
                        decoyEntity.sprite = hudActor.sprite;
                        decoyEntity.parent = null;
                        break;
                    case 4:
                        commonTexts = readByteArrays(inputStream);
                        closeResource();
                        break;
                    case 6:
                        loadSounds();
                        Font.configure(2, 20);
                        break;
                    case 7:
                        highScores = new int[7];
                }
                if ((frameTimer++) > 50 && !needsRedraw) changeScreen(26);
                break;
            case 1:
                updateLoading();
                break;
            case 2:
                handleSoundQuestionInput();
                break;
            case 3:
                handleAnyKey();
                break;
            case 4:
                changeScreen(6);
                break;
            case 5:
                if (taskRunning) stepTask();
                clampCamera();
                moveCameraTo(cameraX, cameraY);
                updateFrame();
                elapsedMillis += frameDuration;
                break;
            case 6:
                handleMainMenuInput();
                break;
            case 7:
                updateFrame();
                checkCurtainClosed();
                break;
            case 8:
                handleConfirmInput();
                if (currentScreen != 8) {}
                break;
            case 9:
                updateMinigame();
                break;
            case 11:
            case 18:
                handlePauseMenuInput();
                break;
            case 12:
                handleLevelMenuInput();
                break;
            case 13:
                handleScrollInput();
                break;
            case 14:
                handleYesNoQuestionInput();
                break;
            case 15:
                updateResults();
                break;
            case 16:
                handleOptionsInput();
                break;
            case 17:
                handleMinigameMenuInput();
                break;
            case 19:
                handleDataErasedInput();
                break;
            case 20:
                handleBackInput();
                break;
            case 21:
                handleDifficultyMenuInput();
                break;
            case 22:
                handleHelpInput();
                break;
            case 23:
                handleHardModeUnlockedInput();
                break;
            case 24:
            case 98:
                handleDialogInput();
                break;
            case 25:
                handleMoreGamesQuestionInput();
                break;
            case 26:
                updateTransitionToMain();
                break;
            case 27:
                updateTransitionToOptions();
                break;
            case 97:
                handleFinishInput();
                break;
            case 99:
                frameTimer += 10;
                if (frameTimer == 30) {
                    resetGame(true);
                    releaseAssets();
                } else if (frameTimer == 50) {
                    prepareSpecial();
                } else if (frameTimer >= 100) changeScreen(6);
                break;
            case 100:
                if (loadStepIndex == 0) {
                } else if (loadStepIndex == 1) {
                } else if (loadStepIndex == 2) {
                } else if (loadStepIndex == 3) {
                    sprites = new Font[64];
                } else if (loadStepIndex == 4) {
                    finishQueue = new Actor[150];
                    drawQueue = new Actor[150];
                } else if (loadStepIndex == 5) {
                    effectList = new Effect[50];
                } else if (loadStepIndex == 6) {
                    currentScreen = 0;
                }
                loadStepIndex++;
                break;
        }
        if (overlayState == 2) clearOverlay();
    }

    private static boolean isDrawBefore(Actor first, Actor second) {
        return first.layer == second.layer ? (isFinalStage() ? first.posY <= second.posY : first.posX >= second.posX) : first.layer < second.layer;
    }

    private static void queueForDraw(Actor actor) {
        for (int index = 0; index < drawQueueCount; index++) {
            if (isDrawBefore(actor, drawQueue[index])) {
                insertEntityAt(drawQueue, actor, index, drawQueueCount);
                drawQueueCount++;
                if (drawQueueCount >= drawQueue.length) drawQueueCount = drawQueue.length - 1;
                return;
            }
        }
        insertEntityAt(drawQueue, actor, drawQueueCount, drawQueueCount);
        drawQueueCount++;
        if (drawQueueCount >= drawQueue.length) drawQueueCount = drawQueue.length - 1;
    }

    public static boolean isPersistent(Actor actor) {
        if ((actor.flags & 0x40000000) != 0) return true;
        if ((actor.flags & 0x200000) != 0 && ((actor.subFlags & 1) != 0 || (actor.flags & 0x400000) != 0))
            return true;
        return false;
    }

    private static boolean shouldDraw(Actor actor) {
        switch (actor.type) {
            case 19:
            case 20:
            case 24:
            case 25:
            case 27:
            case 28:
            case 35:
            case 37:
            case 53:
            case 1025:
            case 1026:
            case 1027:
                return false;
            default:
                if ((actor.flags & 0x80000000) != 0 || (actor.flags & 0x40000000) != 0) return true;
                if ((actor.flags & 0x200000) != 0 && ((actor.subFlags & 1) != 0 || (actor.flags & 0x400000) != 0))
                    return true;
                return false;
        }
    }

    public static void updateFrame() {
        Actor actor = null;
        int index;
        if (++frameCounter >= 6) {
            frameCounter = 0;
            fullUpdateFrame = true;
        } else {
            fullUpdateFrame = false;
        }

        if (drawQueue == null) drawQueue = new Actor[150];
        drawQueueCount = 0;
        for (index = 0; index < 150; index++) drawQueue[index] = null;

        avgX = 0;
        avgY = 0;
        bulletCount = 0;
        finishQueueCount = 0;
        if (taskRunning) {
            if (taskSkippable && isKeyPressed(32768)) {
                runTasks();
                resetKeys();
            } else {
                // taskSprites must hold at least 40 entries; slots update from 39 down to 0.
                for (index = 39; index >= 0; index--) {
                    if ((actor = taskSprites[index]) == null) continue;
                    actor.think();
                    actor.needsDraw = shouldDraw(actor);
                    if (actor.needsDraw) queueForDraw(actor);
                }
            }
        }

        for (index = 0; index < entityCount; index++) {
            actor = entityList[index];
            if (fullUpdateFrame || actor.type == 7 || actor.type == 45 || actor.type == 35 || actor.type == 25) {
                actor.think();
                actor.needsDraw = shouldDraw(actor);
            }
            if (actor.needsDraw) queueForDraw(actor);

            if (actor.awake || actor.type == 33 || actor.type == 18954) {
                if ((actor.flags & 0x40000) == 0 && isPersistent(actor)) queueForFinish(actor);
            } else if (actor.type == 7) removeEntity(actor);
        }

        for (index = 0; index < finishQueueCount; index++)
            finishQueue[index].finish();
        compactEntityList();
        if (isKeyPressed(32768) && currentScreen == 5) changeScreen(11);
    }

    private static void drawQueuedEntities() {
        Actor actor = null;
        for (int index = 0; index < drawQueueCount; index++) {
            (actor = drawQueue[index]).draw(graphics);
            actor.nextFrame();
        }
    }

    private static void drawEntityAt(Graphics graphics, Actor entity, int frame, int x, int y) {
        try {
            entity.setAnimation(frame);
            entity.posX = x + cameraX << 8;
            entity.posY = y + cameraY << 8;
            entity.paint(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawIntro() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 220, 176);
        if (introEntity != null) {
            introEntity.draw(graphics);
            introEntity.nextFrame();
            if (introEntity.animationEnded()) {
                needsRedraw = false;
                introEntity.setAnimation(0);
            }
        }
    }

    private static void drawBackground() {
        graphics.setClip(0, 0, 220, 157);
        drawBackgroundWrapped(cameraX, cameraY, backgroundImage);
    }

    private static void drawFrame() {
        drawBackground();
        graphics.setClip(0, 0, 220, 157);
        drawQueuedEntities();
        if (flashTimer >= 0) {
            if ((flashTimer += 1) % 8 < 4) {
                int savedColorIndex = textFont.colorIndex;
                textFont.colorIndex = 3;
                textFont.drawStringWrapped(graphics, getText(1020), 214, 18, 220, Graphics.RIGHT | Graphics.TOP);
                textFont.colorIndex = savedColorIndex;
            }
            if (flashTimer >= 16) {
                flashTimer = -1;
            }
        }

        Actor.player.drawStatus(graphics);
        if (taskRunning) {
            if (overlayState == 0) {
                // overlayTicks counts only frames in which overlayState is 0 while playing.
                overlayTicks++;
                drawOverlay(overlayTextId, overlayType);
            } else if (overlayState == 1)
                advanceOverlay();
            else if (overlayState == 2)
                showMessage(overlayTextId);
        }
        drawGameHud();
        drawTransition();
    }

    private static int clamp(int val, int lo, int hi) {
        return Math.min(Math.max(val, lo), hi);
    }

    public static void centerCameraOnPlayer() {
        cameraX = (Actor.player.posX >> 8) - 88;
        cameraY = (Actor.player.posY >> 8) - 104;
        maxCameraX = mapCols * 16 - 220;
        maxCameraY = mapRows * 16 - 157;
        minCameraY = 0;
        minCameraX = 0;
        cameraX = clamp(cameraX, minCameraX, maxCameraX);
        cameraY = clamp(cameraY, minCameraY, maxCameraY);
    }

    /**
     * Start screen shake. duration=-1 stops it.
     */
    public static void shakeCamera(int duration) {
        if (duration == -1) {
            stopShake();
            return;
        }
        isShaking = true;
        shakeTime = 0;
        shakeDuration = duration;
        shakeOriginX = cameraX;
        shakeOriginY = cameraY;
    }

    private static void stopShake() {
        shakeTime = 0;
        shakeDuration = 0;
        isShaking = false;
    }

    private static void updateShake() {
        if (!isShaking) return;
        int sine = sin(90 * shakeTime);
        cameraY += (7 * (shakeDuration - shakeTime) * sine >> 8) / shakeDuration + randomRange(0, 0);
        shakeTime++;
        if (shakeTime > shakeDuration) {
            stopShake();
        }
    }

    /**
	 * scriptCameraX and scriptCameraY carry 8 fractional bits, so shifting right by 8 gives whole
	 * pixels.
	 */
	private static void snapCamera()
	{
		cameraX = scriptCameraX >> 8;
		cameraY = scriptCameraY >> 8;
	}

	private static int scaleStep( int distance )
	{
		int sign = distance > 0 ? 1 : distance == 0 ? 0 : -1;
		distance *= sign;
		if ( distance > 32 ) {
			distance = 16;
		} else if ( distance >= 16 ) {
			distance = 8;
		} else if ( distance >= 4 ) {
			distance = 4 + (distance * 40) / 100;
		} else if ( distance > 4 ) {
			distance = 4;
		}
		return distance * sign;
	}

	private static void updateCamera()
	{
		// determine the direction of the camera (left-right)
		if ( isFinalStage() )
		{
			if ( Actor.player.motion[ 8 ] != 15 && Actor.player.motion[ 8 ] != 1 && Actor.player.motion[ 8 ] != 0 ) {
				if ( Actor.player.motion[ 8 ] >= 7 && Actor.player.motion[ 8 ] <= 9 ) {
					cameraTargetX = ( Actor.player.posX >> 8 ) - 169;
				} else {
					cameraTargetX = ( Actor.player.posX >> 8 ) - 110;
				}
			} else {
				cameraTargetX = ( Actor.player.posX >> 8 ) - 55;
			}
		}
		// average aiming point in front of the player
		else
		{
			if ( bulletCount == 0 ) {
				avgX = ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2;
				avgY = Actor.player.bounds[ 3 ];
				if ( ( Actor.player.flags & 1 ) == 0 ) {
					cameraTargetX = ( ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2 * 65 / 100 + avgX * 35 / 100 >> 8 ) - 85;
				} else {
					cameraTargetX = ( ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2 * 65 / 100 + avgX * 35 / 100 >> 8 ) - 134;
				}
			} else {
				avgX /= bulletCount;
				avgY /= bulletCount;
				if ( ( Actor.player.flags & 1 ) == 0 ) {
					cameraTargetX = ( ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2 * 65 / 100 + avgX * 35 / 100 >> 8 ) - 85;
				} else {
					cameraTargetX = ( ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2 * 65 / 100 + avgX * 35 / 100 >> 8 ) - 134;
				}
			}
			if ( Actor.player.isMounted() ) {
				if ( ( Actor.player.mount.flags & 1 ) == 0 ) {
					cameraTargetX = ( Actor.player.posX >> 8 ) - ( 220 / 5 );
				} else {
					cameraTargetX = ( Actor.player.posX >> 8 ) - ( 220 * 4 / 5 );
				}
			}
		}
		
		// determine the direction of the camera (up-down)
		if ( isFinalStage() )
		{
			if ( Actor.player.motion[ 8 ] >= 3 && Actor.player.motion[ 8 ] <= 5 ) {
				cameraTargetY = ( Actor.player.posY >> 8 ) - ( 157 * 77 / 100 );
			} else if ( Actor.player.motion[ 8 ] >= 11 && Actor.player.motion[ 8 ] <= 13 ) {
				cameraTargetY = ( Actor.player.posY >> 8 ) - ( 156 * 25 / 100 );
			} else {
				cameraTargetY = ( Actor.player.posY >> 8 ) - ( 157 * 50 / 100 );
			}
		} else {
			if ( Actor.player.isGrounded() ) {
				cameraTargetY = ( Actor.player.posY >> 8 ) - ( 157 * 50 / 100 );
			} else {
				cameraTargetY = ( Actor.player.bounds[ 3 ] * 65 / 100 + avgY * 35 / 100 >> 8 ) - ( 157 * 60 / 100 ) - ( 15 + 3 );
			}
		}
		
		cameraTargetX = clamp( cameraTargetX, minCameraX, maxCameraX );
		cameraTargetY = clamp( cameraTargetY, minCameraY, maxCameraY );
		final int dx = cameraTargetX - cameraX;
		final int dy = cameraTargetY - cameraY;
		int stepX = scaleStep( dx );
		int stepY = scaleStep( dy );
		
		if ( isFinalStage() )
		{
			cameraStepX = ( ( Actor.player.motion[ 14 ] * 100 ) >> 8 ) >> 8;
			cameraStepY = ( ( Actor.player.motion[ 15 ] * 100 ) >> 8 ) >> 8;
			if ( ( ( cameraX - cameraTargetX ) > 0 ? cameraX - cameraTargetX : -( cameraX - cameraTargetX ) ) > ( ( cameraStepX ) > 0 ? ( cameraStepX ) : -( cameraStepX ) ) + 4 ) {
				if ( cameraX < cameraTargetX ) {
					cameraX += ( ( cameraStepX ) > 0 ? ( cameraStepX ) : -( cameraStepX ) ) + 4;
				} else {
					cameraX -= ( ( cameraStepX ) > 0 ? ( cameraStepX ) : -( cameraStepX ) ) + 4;
				}
			} else {
				cameraX = cameraTargetX;
			}
			if ( ( ( cameraY - cameraTargetY ) > 0 ? cameraY - cameraTargetY : -( cameraY - cameraTargetY ) ) > ( ( cameraStepY ) > 0 ? ( cameraStepY ) : -( cameraStepY ) ) + 4 ) {
				if ( cameraY < cameraTargetY ) {
					cameraY += ( ( cameraStepY ) > 0 ? ( cameraStepY ) : -( cameraStepY ) ) + 4;
				} else {
					cameraY -= ( ( cameraStepY ) > 0 ? ( cameraStepY ) : -( cameraStepY ) ) + 4;
				}
			} else {
				cameraY = cameraTargetY;
			}
			return;
		}
		
		if ( Actor.player.state != 19 && Actor.player.state != 4 ) {
			cameraStepX += ( stepX > 0 ? 16 : -16 );
			cameraStepX = clamp( cameraStepX, -( ( stepX > 0 ? stepX : -stepX ) ), ( stepX > 0 ? stepX : -stepX ) );
			cameraStepY += ( stepY > 0 ? 16 : -16 );
			cameraStepY = clamp( cameraStepY, -( ( stepY > 0 ? stepY : -stepY ) ), ( stepY > 0 ? stepY : -stepY ) );
		} else {
			cameraStepX = stepX;
			cameraStepY = stepY;
		}
		
		// The smaller axis is scaled by |minor| / |major| so the camera travels straight toward the
		// target. For dx 40 and dy 10, cameraStepY becomes cameraStepY*10/40. When both are 0,
		// nothing is scaled.
		if ( ( ( ( dx ) > 0 ) ? ( dx ) : -( dx ) ) > ( ( ( dy ) > 0 ) ? ( dy ) : -( dy ) ) ) {
			cameraStepY = cameraStepY * ( ( ( dy ) > 0 ) ? ( dy ) : -( dy ) ) / ( ( ( dx ) > 0 ) ? ( dx ) : -( dx ) );
		} else if ( dy != 0 ) {
			cameraStepX = cameraStepX * ( ( ( dx ) > 0 ) ? ( dx ) : -( dx ) ) / ( ( ( dy ) > 0 ) ? ( dy ) : -( dy ) );
		}
		
		if ( Actor.player.isGroundedOrMoving() || bulletCount != 0 ) {
			lastCameraStepX = cameraStepX;
		} else {
			lastCameraStepX = lastCameraStepX * 3 / 4;
			cameraStepX = lastCameraStepX;
		}
		
		if ( Actor.player.isGroundedOrFalling() ) {
			lastCameraStepY = cameraStepY;
		} else {
			lastCameraStepY = lastCameraStepY * 3 / 4;
			cameraStepY = lastCameraStepY;
		}
		
		if ( cameraTargetX >= 0 && cameraTargetY >= 0 ) {
			cameraX += cameraStepX;
			cameraY += cameraStepY;
		}
	}

	private static void clampCamera()
	{
		if ( gameOver ) {
			return;
		}
		
		updateShake();
		if ( activeActor != null ) {
			if ( !activeActor.isAlive() ) {
				activeActor.release();
				activeActor.state = 0;
				activeActor = null;
			}
		}
		
		switch ( cameraMode )
		{
			case 1:
				snapCamera();
				break;
			case 0:
				updateCamera();
				break;
		}
		
		cameraX = clamp( cameraX, 0, mapCols * 16 - 220 );
		cameraY = clamp( cameraY, 0, mapRows * 16 - 157 );
		
		viewBounds[ 0 ] = cameraX << 8;
		viewBounds[ 1 ] = cameraY << 8;
		viewBounds[ 2 ] = ( cameraX + 220 ) << 8;
		viewBounds[ 3 ] = ( cameraY + 157 ) << 8;
		
		// wakeBounds is the view grown by 154 px on every side, in the same 8.8 format as
		// viewBounds.
		wakeBounds[ 0 ] = ( cameraX - 154 ) << 8;
		wakeBounds[ 1 ] = ( cameraY - 154 ) << 8;
		wakeBounds[ 2 ] = ( cameraX + 220 + 154 ) << 8;
		wakeBounds[ 3 ] = ( cameraY + 157 + 154 ) << 8;
	}

    /**
	 * Change the current global screen
	 * @param screen screen id
	 */
	private static void changeScreen( int screen )
	{
		resetKeys();
		
		lastScreen = currentScreen;
		
		menuDirty = true;
		menuCursorX = 25;
		switch ( screen )
		{
			case 1:
				titleMusicPending = true;
				stopSound();
				playSound( -1 );
				setSoftKeys( -1, -1 );
				break;
			
			case 2:
				menuCursorX = 60;
				loadState( false );
				setSoftKeys( 1035, -1 );
				break;
			case 3:
				setSoftKeys( -1, -1 );
				break;
			case 5:
				resetKeys();
				stopSound();
				resumeSound();
				setSoftKeys( 1019, -1 );
				break;
			case 6:
				menuIndex = mainMenuIndex;
				elapsedMillis = 0L;
				// titleMusicPending is set by screens 1, 24 and 98 and cleared here, so playSound(0)
				// runs once per reset.
				if ( titleMusicPending ) {
					playSound( 0 );
					titleMusicPending = false;
				}
				resetGame( true );
				releaseAssets();
				prepareSpecial();
				if ( Dialog.isVisible() && Dialog.isDone() ) {
					bonusUnlocked = true;
					menuItems = mainMenuItemsBothLinks;
				} else if ( Dialog.isVisible() ) {
					menuItems = mainMenuItemsOneLink;
				} else {
					menuItems = mainMenuItemsNoLinks;
				}
				if ( !hasProgress() )
				{
					menuItems = removeItem( menuItems, 1037 );
				}
				setSoftKeys( 1035, -1 );
				break;
			
			case 7:
			case 8:
				if ( screen == 8 ) {
					playSound( 1 );
					Actor.player.timer = 0;
				} else if ( screen == 7 ) {
					playSound( 2 );
				}
				setSoftKeys( 1037, -1 );
				hudFlags = 0;
				break;
			
			case 9:
				resetKeys();
				resumeSound();
				resetTextState();
				break;
			
			case 18:
			case 11:
				stopSound();
				setSoftKeys( 1035, 1013 );
				if ( screen == 11 ) {
					pauseMenuItems = levelPauseMenuItems;
				} else {
					pauseMenuItems = minigamePauseMenuItems;
				}
				menuIndex = 0;
				break;
			
			case 20:
				setSoftKeys( -1, 1013 );
				highScoreListY = 21;
				break;
			
			case 21:
				mainMenuIndex = 0;
				menuItems = difficultyMenuItems;
				if ( !hardModeUnlocked )
				{
					menuItems = removeItem( menuItems, 1064 );
				}
				menuIndex = difficulty;
				setSoftKeys( 1035, 1013 );
				break;
			
			case 22:
				setSoftKeys( -1, 1013 );
				break;
			
			case 23:
				setSoftKeys( 1037, -1 );
				break;
			
			case 24:
				Font.clearFonts();
				Font.loadFonts();
				titleMusicPending = true;
				setSoftKeys( -1, -1 );
				break;
			
			case 25:
				Font.clearFonts();
				Font.loadFonts();
				setSoftKeys( 1037, -1 );
				break;
			
			case 12:
				menuCursorX = 10;
				menuItems = levelMenuItems;
				menuIndex = 0;
				setSoftKeys( 1035, 1013 );
				break;
			
			case 13:
				scrollSpeed = 4;
				loadVersionText();
				setSoftKeys( -1, 1013 );
				break;
			
			case 14:
				setSoftKeys( 1035, 1013 );
				optionIndex = 1;
				break;
			
			case 15:
				resultsTick = 0;
				elapsedSeconds = ( ( int ) elapsedMillis ) / 1000;
				levelScore = Actor.player.params[ 45 ] * 200 +
						Actor.player.params[ 44 ] * 100 -
						deathCount * 500 -
						elapsedSeconds;
				if ( levelScore < 0 ) {
					levelScore = 0;
				}
				
				if ( difficulty == 0 ) {
					levelScore = levelScore >> 1;
				} else if ( difficulty == 2 ) {
					levelScore = levelScore << 1;
				}
				
				if ( highScores[ level ] < levelScore ) {
					highScores[ level ] = levelScore;
					newHighScore = true;
					saveState();
				} else {
					newHighScore = false;
				}
				setSoftKeys( -1, -1 );
				break;
			
			case 16:
				menuItems = optionsMenuItems;
				if ( lastScreen != 6 && lastScreen != 19 && lastScreen != 14 ) {
					menuItems = removeItem( menuItems, 1065 );
					menuItems = removeItem( menuItems, 1077 );
				}
				menuIndex = 0;
				setSoftKeys( 1035, 1013 );
				break;
			
			case 17:
				menuItems = minigameMenuItems;
				menuIndex = 0;
				setSoftKeys( 1035, 1013 );
				break;
			
			case 19:
				setSoftKeys( -1, 1013 );
				break;
			
			case 98:
				titleMusicPending = true;
				setSoftKeys( -1, -1 );
				break;
			
			case 26:
			case 27:
				frameTimer = 0;
				break;
			
			case 97:
	        	try {
	        		openResource( "/lv8" );
	        		levelTexts	= readByteArrays( inputStream );
	            	closeResource();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
	        	
	        	final String first = getText( 0 );
	        	final String second = getText( 1 );
	        	final String third = getText( 2 );
	        	
	        	scrollText = new StringBuffer().append( first ).append( '\n' ).append( second ).append( '\n' ).append( third ).append( '\n' ).toString();
	        	final int lines = textFont.wrapLines( scrollText, 220 );
	        	creditLines = new String[ lines ];
	        	final int length = scrollText.length();
				for ( int idx = 0; idx < lines; idx++ ) {
					final int begin = ( idx > 0 ) ? Font.lineEnds[ idx - 1 ] + 1 : 0;
					final int end = ( Font.lineEnds[ idx ] < length && scrollText.charAt( Font.lineEnds[ idx ] ) == '-' ) ? Font.lineEnds[ idx ] + 1 : Font.lineEnds[ idx ];
					creditLines[ idx ] = scrollText.substring( begin, end );
				}
				scrollText = null;
				Font.highlightStart = -1;
				Font.highlightEnd = -1;
				// The credit scroll starts 176 px (157 + 19) above creditsMargin.
				scrollOffset = creditsMargin - ( 157 + 19 );
				setSoftKeys( -1, -1 );
				break;
		}
		currentScreen = screen;
		needsRedraw = true;
	}

    private static void openResource( String path ) throws Exception
	{
		closeResource();
		inputStream = new DataInputStream( path.getClass().getResourceAsStream( path ) );
	}

    private static void closeResource() throws Exception
	{
		if ( inputStream != null ) {
			
			inputStream.close();
			inputStream = null;
		}
	}

    /**
	 * Setup a global screen
	 */
	private static void startLoading( int screen )
	{
		loadTargetScreen = screen;
		changeScreen( 1 );
		frameTimer = 0;
	}

    /**
	 * Load and set up required elements for the screen <code>loadTargetScreen</code>.
	 * Animate loading bar and delay for a bit after the bar is at 100%.
	 */
	private void updateLoading()
	{
		switch ( loadTargetScreen )
		{
			case 5:
				loadStageStep();
				break;
			case 9:
				try {
					loadMinigame();
				} catch( Exception exception ) { }
				break;
		}
		if ( frameTimer > 100 && loadTargetScreen == 5 ) {
			changeScreen( loadTargetScreen );
			blackFrames = 8;
			return;
		}
		// Screen 9 switches once frameTimer passes 3. This matches the bar in drawLoadingScreen, which is
		// full width (3*220/3) at 3.
		if ( loadTargetScreen == 9 && frameTimer > 3 ) {
			changeScreen( loadTargetScreen );
			Font.configure( 4, 160 );
		}
	}

    /**
	 * Draw Loading bar during intro screen.
	 */
	private static void drawLoadingScreen()
	{
		int progress = frameTimer;
		// Progress is clamped to 0..100 before the bar width 198*progress/100 is computed, so 50
		// gives 99 px.
		if ( progress > 100 ) {
			progress = 100;
		} else if ( progress < 0 ) {
			progress = 0;
		}
		graphics.setClip( 0, 0, 220, 176 );
		
		if ( needsRedraw ) {
			fillColorRect( 0, 0, 0, 220, 176 );
		} else {
			fillColorRect( 0, 0, 135, 220, 41 );
		}
		
		if ( loadTargetScreen == 5 && progress > 2 && progress < 100 )
		{
			if ( needsRedraw )
			{
				textFont.drawStringWrapped( graphics, getText( 1045 + level + 1 ), 110, 68, 200, Graphics.HCENTER | Graphics.VCENTER );
				needsRedraw = false;
			}
			textFont.drawStringWrapped( graphics, new StringBuffer().append( getText( 1029 ) ).append( loadingTexts[ progress % 3 ] ).toString(), 5, 134, 216, Graphics.TOP | Graphics.LEFT );
			graphics.setColor( 16737792 );
			graphics.fillRect( 11, 147, 198 * progress / 100, 5 );
			graphics.setColor( 16777215 );
			graphics.drawRect( 10, 146, 198, 6 );
			return;
		}
		
		if ( loadTargetScreen == 9 )
		{
			graphics.setColor( 0xffffff );
			fillColorRect( 1613039, 0, 135 - 5, 216 + 4, 1 );
			fillColorRect( 1613039, 0, 135, 220, 1 );
			fillColorRect( 16776960, 0, 135 - 3, progress * 220 / 3, 2 );
			textFont.drawString( graphics, getText( 1029 ), 110, 120, Graphics.HCENTER | Graphics.VCENTER );
		}
	}

    private static void drawLoadingBar()
	{
	    setSoftKeys( -1, -1 );
	    
	    graphics.setColor( 0 );
	    graphics.fillRect( 0, 0, 220, 176 );
	    textFont.drawStringWrapped( graphics, new StringBuffer().append( getText( 1029 ) ).append( loadingTexts[ frameTimer % 3 ] ).toString(), 5, 134, 216, Graphics.TOP | Graphics.LEFT );
	    
	    graphics.setColor( 16737792 );
	    graphics.fillRect( 11, 147, 198 * frameTimer / 100, 5 );
	    graphics.setColor( 16777215 );
	    graphics.drawRect( 10, 146, 198, 6 );
	}

    private void loadStageStep()
	{
		try
		{
			switch ( frameTimer )
			{
				case 2:
					clearSpecialSprite();
					resetGame( true );
					createOffscreenBuffer();
					Actor.gravity = (isFinalStage()) ? 0 : 8;
					if ( level <= 3 ) {
						Backdrop.stats = Backdrop.earlyLevelStats;
					} else if ( level <= 6 ) {
						Backdrop.stats = Backdrop.lateLevelStats;
					} else {
						Backdrop.stats = Backdrop.spareLevelStats;
					}
					break;
				case 4:
					loadState( true );
					saveState();
					if ( unlockedLevelCount < level ) {
						unlockedLevelCount = level;
					}
					layerTiles = new byte[ 3 ][];
					layerFlipBits = new byte[ 3 ][];
					openResource( new StringBuffer().append( "/lv" ).append( level + 1 ).toString() );
					levelTexts = readByteArrays( inputStream );
					stageVersion = inputStream.readUnsignedByte();
					DataInputStream stream = inputStream;
					if ( stageVersion == 99 )
					{
						openResource( inputStream.readUTF() );
						stream = inputStream;
						stageVersion = inputStream.readUnsignedByte();
					}
					
					layerTileSetFiles = new String[ 3 ];
					layerCols = new int[ 3 ];
					layerRows = new int[ 3 ];
					layerCellCounts = new int[ 3 ];
					
					mapCols = layerCols[ 0 ] = readShort( stream );
					mapRows = layerRows[ 0 ] = readShort( stream );
					layerCellCounts[ 0 ] = mapCols * mapRows;
					layerTiles[ 0 ] = readBytes( stream, stream.readInt() );
					layerFlipBits[ 0 ] = readBytes( stream, stream.readInt() );
					layerTileSetFiles[ 0 ] = stream.readUTF();
					
					if ( !isFinalStage() )
					{
						layerCols[ 1 ] = readShort( stream );
						layerRows[ 1 ] = readShort( stream );
						layerCellCounts[ 1 ] = layerCols[ 1 ] * layerRows[ 1 ];
						layerTiles[ 1 ] = readBytes( stream, stream.readInt() );
						layerFlipBits[ 1 ] = readBytes( stream, stream.readInt() );
						layerTileSetFiles[ 1 ] = stream.readUTF();
					}
					
					layerCols[ 2 ] = readShort( stream );
					layerRows[ 2 ] = readShort( stream );
					layerCellCounts[ 2 ] = layerCols[ 2 ] * layerRows[ 2 ];
					layerTiles[ 2 ] = readBytes( stream, stream.readInt() );
					break;
				case 6:
					levelRecords = new byte[ inputStream.readInt() ];
					inputStream.readFully( levelRecords );
					loadLevelRecords( levelRecords );
					sortEntitiesFrom( 0 );
					break;
				case 8:
					taskData = readBytes( inputStream, inputStream.readInt() );
					break;
				case 10:
					closeResource();
					break;
				case 12:
					layerTileSets = new Font[ 3 ];
					for ( int idx = 0; idx < layerTileSetFiles.length; ++idx ) {
						if ( layerTileSetFiles[ idx ] != null ) {
							layerTileSets[ idx ] = new Font();
							layerTileSets[ idx ].loadPage( new DataInputStream( this.getClass().getResourceAsStream( layerTileSetFiles[ idx ] ) ) );
						}
					}
					layerTileSetFiles = null;
					break;
				case 14:
					break;
				case 16:
					openResource( "/phy" );
					stream = inputStream;
					tileAttributes = readBytes( stream, stream.readInt() );
					break;
				case 18:
					buildPalette();
					break;
				case 20:
					if ( isFinalStage() ) {
						tileAttributes = null;
						layerTiles[ 2 ] = null;
					}
					break;
				
				case 22:
					closeResource();
					break;
				
				case 24:
					break;
				
				case 26:
					if ( inputStream == null ) {
						openResource( "/spr" );
						if ( isFinalStage() ) {
							spriteLoadMask |= 0x200004000000L;
						} else {
							spriteLoadMask |= 0x14004040L;
						}
					}
				default:
					if ( frameTimer >= 26 && frameTimer < 92 )
					{
						// one sprite record per step: id and size; -1 ends the file, -n opens "/spr" + n
						if ( inputStream != null )
						{
							byte spriteId;
							if ( ( spriteId = inputStream.readByte() ) >= 0 )
							{
								int size;
								if ( ( size = inputStream.readInt() ) > 0 )
								{
									if ( ( spriteLoadMask & 1L << spriteId ) != 0L && spriteId < sprites.length )
									{
										if ( sprites[ spriteId ].loaded == 0 )
										{
											( sprites[ spriteId ] ).load( inputStream );
											sprites[ spriteId ].setMode( 3 );
											
											if ( ( 769 & 1L << spriteId ) != 0L )
											{
												applyNoBloodFrames( spriteId, sprites[ spriteId ] );
											}
										}
										else
										{
											inputStream.skipBytes( size );
										}
									}
									else
									{
										if ( spriteId < sprites.length )
										{
											if ( sprites[ spriteId ] != null )
											{
												sprites[ spriteId ].clear();
												sprites[ spriteId ].free();
											}
											sprites[ spriteId ] = null;
										}
										inputStream.skipBytes( size );
									}
								}
							}
							else if ( spriteId <= -2 )
							{
								openResource( new StringBuffer().append( "/spr" ).append( -spriteId ).toString() );
								System.gc();
							}
							else if ( spriteId == -1 )
							{
								closeResource();
							}
						}
						frameTimer++;
						return;
					}
					else if ( frameTimer == 92 )
					{
						Font.configure( 3, 160 );
					}
					else if ( frameTimer == 94 )
					{
						refreshViewport();
					}
					else if ( frameTimer == 96 )
					{
						clearSnapshotState();
						releaseAll();
						restoreLevelState();
					}
					else if ( frameTimer >= 100 )
					{
						closeResource();
					}
					break;
			}
			System.gc();
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}
		frameTimer += 2;
	}

    private static void advanceLevel()
	{
		++level;
		level %= 7;
		startLoading( 5 );
	}

    private static void resetGame( boolean onlyLevel )
	{
		layerCols = null;
		layerRows = null;
		layerCellCounts = null;
		layerTileSets = null;
		layerTiles = null;
		layerFlipBits = null;
		cellAttributes = null;
		tileAttributes = null;
		levelRecords = null;
		stopTask();
		applyLevelColor();
		releaseOffscreenBuffer();
		levelTexts = null;
		for ( int i = 0; i < sprites.length; ++i ) {
			sprites[ i ] = null;
			sprites[ i ] = new Font();
		}
		if ( onlyLevel ) {
			resetLevelState();
		}
		taskData = null;
		spriteLoadMask = 0L;
		clearSnapshotState();
		System.gc();
	}

    private static void loadSpecialSprite()
	{
		if ( backdrop != null ) {
			return;
		}
		try
		{
			openResource( "/sp" );
			inputStream.readInt();
			backdrop = new Font();
			backdrop.load( inputStream );
			backdrop.setMode( 2 );
			Font.configure( 2, 20 );
			closeResource();
		}
		catch ( Exception e )
		{
			// A half-loaded sprite is dropped, so the next call loads it again.
			backdrop = null;
		}
	}

    private static void prepareSpecial()
	{
		loadSpecialSprite();
	}

    private static void clearSpecialSprite()
	{
		backdrop = null;
	}

    private static void buildPalette()
	{
		cellAttributes = new byte[ layerTiles[ 2 ].length ];
		for ( int i = 0; i < cellAttributes.length; ++i ) {
			// Negative entries stay 0. Other entries look up tileAttributes, so both arrays must be
			// loaded first.
			if ( layerTiles[ 2 ][ i ] >= 0 ) {
				cellAttributes[ i ] = tileAttributes[ layerTiles[ 2 ][ i ] & 255 ];
			}
		}
	}

    private static void bindActor( int index, Actor actor )
	{
		if ( index < sprites.length ) {
			actor.sprite = sprites[ index ];
			spriteLoadMask |= 1L << index;
		}
	}

    // Record layout: type, priority, x, y, idle frames, then type-specific parameters.
    private static Actor createActorFromRecord(final short[] record) {
        // type is not final because type 35 is rewritten to 11 before it is bound.
        short type = record[0];
        final short priority = record[1];
        final short x = record[2];
        final short y = record[3];
        final short idleFrames = record[4];
        final short[] params = new short[record.length - 5];
        for (int i = 0; i < params.length; ++i) {
            params[i] = record[5 + i];
        }
        Actor actor = null;
        switch (type) {
            case 0: {
                Actor.player = new Backdrop();
                Actor.player.setup(18954, x, y, params[0] != 0, params[1], params[4]);
                actor = Actor.player;
                break;
            }
            case 6: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 9: {
                actor = new Actor(17168, type, x, y, params);
                break;
            }
            case 10: {
                actor = new Actor(17169, type, x, y, params);
                break;
            }
            case 8: {
                actor = new Effect();
                ((Effect)actor).init(19211, x, y, priority, params);
                insertEntityAt(effectList, actor, effectCount, effectCount);
                effectCount++;
                break;
            }
            case 31: {
                actor = new Effect();
                ((Effect)actor).init(19212, x, y, priority, params);
                insertEntityAt(effectList, actor, effectCount, effectCount);
                effectCount++;
                break;
            }
            case 11: {
                actor = new Actor(22, type, x, y, params);
                break;
            }
            case 12: {
                if (params[0] == 25 || params[0] == 36 || params[0] == 41) {
                    actor = new Actor(45, type, x, y, params);
                    break;
                }
                if (params[0] == 10 || params[0] == 11) {
                    actor = new Actor(62, type, x, y, params);
                    break;
                }
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 18: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 102: {
                actor = new Actor(20, -1, x, y, params);
                break;
            }
            case 101: {
                actor = new Actor(19, -1, x, y, params);
                break;
            }
            case 41: {
                Actor.player = new Backdrop();
                Actor.player.setup(100, x, y, false, params[0], params[1]);
                actor = Actor.player;
                break;
            }
            case 35: {
                actor = new Actor(44, type = 11, x, y, params);
                break;
            }
            case 121: {
                actor = new Actor(58, type, x, y, params);
                break;
            }
            case 57: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 23:
            case 108:
            case 113:
            case 115:
            case 116: {
                return null;
            }
            case 2:
            case 3:
            case 4: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 105: {
                actor = new Actor(25, type, x, y, params);
                break;
            }
            case 114: {
                actor = new Actor(103, type, x, y, params);
                break;
            }
            case 118: {
                actor = new Actor(113, type, x, y, params);
                break;
            }
            case 110: {
                actor = new Actor(37, type, x, y, params);
                break;
            }
            case 49: {
                actor = new Actor(57, type, x, y, params);
                break;
            }
            case 47: {
                actor = ((params[0] < 6) ? new Actor(111, type, x, y, params) : new Actor(136, type, x, y, params));
                break;
            }
            case 109: {
                actor = new Actor(35, type, x, y, params);
                break;
            }
            case 42: {
                actor = new Actor(54, type, x, y, params);
                break;
            }
            case 48: {
                actor = new Actor(101, type, x, y, params);
                break;
            }
            case 45: {
                actor = new Actor(55, type, x, y, params);
                break;
            }
            case 24: {
                actor = new Actor(33, type, x, y, params);
                break;
            }
            case 17: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 33: {
                actor = new Actor(40, type, x, y, params);
                break;
            }
            case 34: {
                actor = new Actor(43, type, x, y, params);
                break;
            }
            case 117: {
                actor = new Actor(119, type, x, y, params);
                break;
            }
            case 43: {
                actor = new Actor(102, type, x, y, params);
                break;
            }
            case 106: {
                actor = new Actor(27, type, x, y, params);
                break;
            }
            case 122: {
                actor = new Actor(59, type, x, y, params);
                break;
            }
            case 123: {
                actor = new Actor(137, type, x, y, params);
                break;
            }
            case 36: {
                actor = new Actor(48, type, x, y, params);
                break;
            }
            case 46: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 16: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 26: {
                actor = new Actor(36, type, x, y, params);
                break;
            }
            case 112: {
                actor = new Actor(41, type, x, y, params);
                break;
            }
            case 38: {
                actor = new Actor(50, type, x, y, params);
                break;
            }
            case 39: {
                actor = new Actor(53, -1, x, y, params);
                break;
            }
            case 107: {
                actor = new Actor(28, type, x, y, params);
                break;
            }
            case 54: {
                actor = new Actor(133, type, x, y, params);
                break;
            }
            case 1: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 119: {
                actor = new Actor(118, type, x, y, params);
                break;
            }
            case 27: {
                if (params[0] == 0) {
                    actor = new Actor(42, type, x, y, params);
                    break;
                }
                if (params[0] == 25 || params[0] == 38 || params[0] == 39) {
                    actor = new Actor(56, type, x, y, params);
                    break;
                }
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 28: {
                actor = new Actor(29, type, x, y, params);
                break;
            }
            case 58: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            case 104: {
                actor = new Actor(24, type, x, y, params);
                break;
            }
            case 21: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
            default: {
                actor = new Actor(9, type, x, y, params);
                break;
            }
        }
        actor.applyLayerField(idleFrames);
        actor.linkId = priority;
        bindActor(type, actor);
        return actor;
    }

    // Each record is a count byte followed by that many little-endian shorts.
    private static void loadLevelRecords(final byte[] script) {
        try {
            short pos = 0;
            GameCanvas.entityList = new Actor[400];
            GameCanvas.nextActorId = 0;
            GameCanvas.entityCount = 0;
            while (pos < script.length) {
                final int count = script[pos++] & 0xFF;
                final short[] record = new short[count];
                int i = 0;
                while (i < count) {
                    final int lowIndex = (pos += 2) - 2;
                    ++i;
                    record[i - 1] = (short)((script[lowIndex] & 0xFF) | (script[pos - 1] & 0xFF) << 8);
                }
                Actor actor;
                if ((actor = createActorFromRecord(record)) != null) {
                    actor.id = GameCanvas.nextActorId++;
                }
            }
        }
        catch (Exception ex) {}
    }

    private static void releaseAll() {
        for (int i = 0; i < GameCanvas.layerTileSets.length - 1; ++i) {
            if (GameCanvas.layerTileSets[i] != null) {
                GameCanvas.layerTileSets[i].setMode(1);
            }
        }
        Font.configure(1, 0);
    }

    public static boolean startTask(final int task) {
        new StringBuffer().append("StartTask(").append(task).append(")").toString();
        if (!taskRunning) {
            taskRunning = true;
        }
        // A negative index clears the task and any camera move and returns false. taskRunning has
        // already been set at this point.
        if (task < 0) {
            taskIndex = -1;
            scriptCameraTargetX = scriptCameraTargetY = 0;
            scriptCameraFrames = 0;
            return false;
        }
        taskIndex = 0;
        taskStartPos = 1;
        // Byte 0 of taskData is skipped. Each task is an unsigned little-endian length followed
        // by that many bytes. The task is found by hopping over those before it, so task 1's
        // length sits at 1 + 2 + length of task 0.
        taskEnd = readUnsignedShortLE(taskData, taskStartPos);
        while (taskIndex < task) {
            taskIndex++;
            taskStartPos += 2 + taskEnd;
            taskEnd = readUnsignedShortLE(taskData, taskStartPos);
        }
        taskStartPos += 2;
        new StringBuffer().append("TaskLength: ").append(taskEnd).append(" bytes").toString();
        // taskEnd turns from a length into an absolute end offset within taskData.
        taskEnd += taskStartPos;
        taskPos = taskStartPos;
        instrCount = 0;
        waitFrames = 0;
        scriptCameraTargetX = scriptCameraTargetY = 0;
        scriptCameraFrames = 0;
        taskSprites = new Actor[40];
        animBases = new int[32];
        scriptCameraX = cameraX << 8;
        scriptCameraY = cameraY << 8;
        taskSkippable = false;
        return true;
    }

    public static void stopTask() {
        if (!taskRunning) {
            return;
        }
        taskRunning = false;
        overlayState = -1;
        taskSprites = null;
        animBases = null;
        if (taskSkippable) {
            setSoftKeys(1019, -1);
        }
        taskSkippable = false;
        resetFade();
        needsRedraw = true;
        lastDrawnAmmo = -1;
    }

    private static void runTasks() {
        do {
            stepTask();
            for (int i = 39; i >= 0; --i) {
                Actor sprite = null;
                if ((sprite = GameCanvas.taskSprites[i]) != null) {
                    sprite.think();
                }
            }
        } while (taskPos < taskEnd && instrCount != 0);
        stopTask();
    }

    // Runs script opcodes until a wait, a blocking instruction or the end of the task.
    private static void stepTask() {
        if (taskPos == taskEnd && waitFrames == 0) {
            stopTask();
            return;
        }
        if (scriptCameraFrames > 0) {
            scriptCameraX = (scriptCameraX * (scriptCameraFrames - 1) + scriptCameraTargetX) / scriptCameraFrames;
            scriptCameraY = (scriptCameraY * (scriptCameraFrames - 1) + scriptCameraTargetY) / scriptCameraFrames;
            scriptCameraFrames--;
        }
        for (int i = 0; i < 40; ++i) {
            Actor sprite = null;
            if ((sprite = GameCanvas.taskSprites[i]) != null) {
                if ((sprite.flags & 0x20000000) == 0x0) {
                    sprite.nextFrame();
                    if ((sprite.flags & 0x8000000) != 0x0 && sprite.animationEnded()) {
                        sprite.resetOffset();
                        sprite.vx = sprite.vy = 0;
                    }
                }
            }
        }
        while (true) {
            if (waitFrames > 0) {
                --waitFrames;
                return;
            }
            if (taskPos >= taskEnd) {
                break;
            }
            final int opStart = taskPos;
            final byte opcode = GameCanvas.taskData[taskPos++];
            ++instrCount;
            // The StringBuffer lines build trace text that is discarded.
            switch (opcode) {
                case 21: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int unused = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int kind = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int x = readUnsignedShortLE(taskData, taskPos);
                    taskPos += 2;
                    final int y = readUnsignedShortLE(taskData, taskPos);
                    taskPos += 2;
                    final int anim = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(slot).append("].New(").append(unused).append(", ").append(kind).append(", ").append(x).append(", ").append(y).append(", ").append(anim).append(");").toString();
                    GameCanvas.taskSprites[slot] = new Actor(kind, x, y, anim);
                    if (kind == 0) {
                        GameCanvas.taskSprites[slot].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(slot).append("].Delete();").toString();
                    GameCanvas.taskSprites[slot] = null;
                    break;
                }
                case 23: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int mask = readIntLE(taskData, taskPos);
                    taskPos += 4;
                    new StringBuffer().append("Sprite[").append(slot).append("].AddFlags(0x").append(Integer.toHexString(mask)).append(");").toString();
                    GameCanvas.taskSprites[slot].flags |= mask;
                    break;
                }
                case 24: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int mask = readIntLE(taskData, taskPos);
                    taskPos += 4;
                    new StringBuffer().append("Sprite[").append(slot).append("].RemoveFlags(0x").append(Integer.toHexString(mask)).append(");").toString();
                    GameCanvas.taskSprites[slot].flags &= ~mask;
                    break;
                }
                case 31: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int velX = readShortLE(taskData, taskPos);
                    taskPos += 2;
                    final int velY = readShortLE(taskData, taskPos);
                    taskPos += 2;
                    final Actor sprite = GameCanvas.taskSprites[slot];
                    if (sprite.params == null) {
                        sprite.params = new int[2];
                    }
                    sprite.params[0] = velX * 256;
                    sprite.params[1] = velY * 256;
                    break;
                }
                case 42: {
                    final int waitPlusOne = (GameCanvas.taskData[taskPos++] & 0xFF) + 1;
                    new StringBuffer().append("Wait(").append(waitPlusOne - 1).append(");").toString();
                    GameCanvas.waitFrames = waitPlusOne - 1;
                    break;
                }
                case 27: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int anim = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int baseIndex = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(slot).append("].SetAnimEx(").append(anim).append(", ").append(baseIndex).append(");").toString();
                    GameCanvas.taskSprites[slot].setAnimation(anim + GameCanvas.animBases[baseIndex]);
                    break;
                }
                case 46: {
                    final int baseIndex = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int base = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("SetAnimBase(").append(baseIndex).append(", ").append(base).append(");").toString();
                    GameCanvas.animBases[baseIndex] = base;
                    break;
                }
                case 30: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int x = readUnsignedShortLE(taskData, taskPos);
                    taskPos += 2;
                    final int y = readUnsignedShortLE(taskData, taskPos);
                    taskPos += 2;
                    new StringBuffer().append("Sprite[").append(slot).append("].SetPos(").append(x).append(", ").append(y).append(");").toString();
                    GameCanvas.taskSprites[slot].posX = x << 8;
                    GameCanvas.taskSprites[slot].posY = y << 8;
                    break;
                }
                case 11: {
                    final int x = readUnsignedShortLE(taskData, taskPos);
                    taskPos += 2;
                    final int y = readUnsignedShortLE(taskData, taskPos);
                    taskPos += 2;
                    final int frames = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Camera.MoveTo(").append(x).append(", ").append(y).append(", ").append(frames).append(");").toString();
                    scriptCameraTargetX = x << 8;
                    scriptCameraTargetY = y << 8;
                    if (frames == 0) {
                        GameCanvas.scriptCameraX = scriptCameraTargetX;
                        GameCanvas.scriptCameraY = scriptCameraTargetY;
                    }
                    scriptCameraFrames = frames;
                    break;
                }
                case 26: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int anim = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(slot).append("].SetAnim(").append(anim).append(");").toString();
                    GameCanvas.taskSprites[slot].setAnimation(anim);
                    break;
                }
                case 25: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    int moduleSub;
                    if ((moduleSub = (GameCanvas.taskData[taskPos++] & 0xFF)) == 255) {
                        moduleSub = -1;
                    }
                    int module;
                    if ((module = (GameCanvas.taskData[taskPos++] & 0xFF)) == 255) {
                        module = -1;
                    }
                    new StringBuffer().append("Sprite[").append(slot).append("].SetModule(").append(moduleSub).append(", ").append(module).append(");").toString();
                    if (moduleSub < 0 && module < 0) {
                        GameCanvas.taskSprites[slot].moduleState = 0;
                        break;
                    }
                    GameCanvas.taskSprites[slot].moduleSub = moduleSub;
                    GameCanvas.taskSprites[slot].module = module;
                    GameCanvas.taskSprites[slot].moduleState = -1;
                    break;
                }
                case 29: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(slot).append("].ApplyAnimOff();").toString();
                    GameCanvas.taskSprites[slot].resetOffset();
                    break;
                }
                case 33: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int palette = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(slot).append("].SetPalette(").append(palette).append(");").toString();
                    GameCanvas.taskSprites[slot].palette = palette;
                    break;
                }
                case 41: {
                    final int slot = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("WaitEndAnim(").append(slot).append(");").toString();
                    if (!GameCanvas.taskSprites[slot].animationEnded()) {
                        taskPos = opStart;
                        --instrCount;
                        return;
                    }
                    break;
                }
                case 43: {
                    final int event = GameCanvas.taskData[taskPos++] & 0xFF;
                    final int arg = GameCanvas.taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Event(").append(event).append(", ").append(arg).append(");").toString();
                    triggerEvent(event, arg);
                    break;
                }
                default: {
                    new StringBuffer().append("ERROR !!! (Instr: ").append(GameCanvas.instrCount).append(",  OpCodePos: ").append(taskPos).append("/").append(GameCanvas.taskEnd).append(")").toString();
                    break;
                }
            }
            if (taskPos == taskEnd) {
                return;
            }
        }
    }

    public static void activateSprite(final int id) {
        Actor entity = null;
        if ((entity = findEntityById(id)) != null) {
            entity.activate();
        }
    }

    private static void deactivateSprite(final int id) {
        Actor entity = null;
        if ((entity = findEntityById(id)) != null) {
            entity.deactivate();
        }
    }

    private static void triggerEvent(final int event, final int arg) {
        new StringBuffer().append("TriggerEvent(").append(event).append(", ").append(arg).append(")...").toString();
        if (event == 20) {
            advanceLevel();
            return;
        }
        if (event == 0) {
            switch (arg) {
                case 0: {
                    Backdrop.lockedKeys = 0;
                    return;
                }
                case 1: {
                    Backdrop.lockedKeys = 294911;
                    return;
                }
                case 2: {
                    Actor.player.flags &= 0xFF7FFFFF;
                    return;
                }
                case 3: {
                    Actor.player.flags |= 0x800000;
                    return;
                }
                case 4: {
                    Backdrop.lockedKeys = 0;
                    Actor.player.flags &= 0xFF7FFFFF;
                    return;
                }
                case 5: {
                    Actor.player.rearm();
                    return;
                }
                case 6: {
                    Actor.player.stun();
                    return;
                }
            }
        }
        else {
            if (event == 4) {
                switch (arg) {
                    case 0: {
                        GameCanvas.fadeState = 0;
                        GameCanvas.fadeMax = 0;
                        GameCanvas.fadeStep = 0;
                        return;
                    }
                    case 3:
                    case 6: {
                        GameCanvas.fadeMax = 20;
                        GameCanvas.fadeState = 3;
                        return;
                    }
                    case 1: {
                        GameCanvas.fadeMax = 20;
                        GameCanvas.fadeState = 1;
                        GameCanvas.fadeStep = 20;
                        return;
                    }
                    case 4: {
                        GameCanvas.fadeMax = 20;
                        GameCanvas.fadeState = 4;
                        GameCanvas.fadeStep = 20;
                        return;
                    }
                    case 2: {
                        GameCanvas.fadeMax = 20;
                        GameCanvas.fadeState = 2;
                        return;
                    }
                    case 5: {
                        GameCanvas.fadeMax = 20;
                        GameCanvas.fadeState = 5;
                        return;
                    }
                }
            }
            else if (event == 3) {
                activateSprite(arg);
                return;
            }
            if (event == 6) {
                deactivateSprite(arg);
                return;
            }
            if (event == 11) {
                setSpriteDrawMode(arg);
                return;
            }
            if (event == 2) {
                GameCanvas.cameraMode = arg;
                return;
            }
            if (event == 21 || event == 22 || event == 23 || event == 24 || event == 25) {
                GameCanvas.overlayState = 0;
                GameCanvas.overlayTextId = arg;
                GameCanvas.overlayType = event;
                GameCanvas.overlayTicks = 0;
                return;
            }
            if (event == 26) {
                GameCanvas.overlayState = 1;
                return;
            }
            if (event == 15) {
                shakeCamera(arg);
                return;
            }
            if (event == 16) {
                GameCanvas.hudFlags = 0;
                return;
            }
            if (event == 17) {
                GameCanvas.hudFlags = 983055;
                return;
            }
            if (event == 18) {
                if (arg == 0) {
                    Actor.player.params[11] = 1;
                    return;
                }
                if (arg == 1) {
                    Actor.player.params[11] = 0;
                    return;
                }
            }
            else {
                if (event == 30) {
                    startLoading(9);
                    if (arg < 10) {
                        GameCanvas.minigameRound = arg + 10;
                        return;
                    }
                    GameCanvas.minigameRound = arg;
                    return;
                }
                else if (event == 31) {
                    GameCanvas.overlayState = 2;
                    GameCanvas.overlayTextId = arg;
                    Backdrop.lockedKeys = 16416;
                    GameCanvas.menuSelection = 0;
                    GameCanvas.textPageState = -1;
                    return;
                }
                else if (event == 32) {
                    Actor.activateType(arg);
                    return;
                }
                else if (event == 19) {
                    // Sets taskSkippable, so stopTask will restore the icons when the task ends.
                    taskSkippable = true;
                    setSoftKeys(1036, -1);
                    return;
                }
                else if (event == 35) {
                    playSound(arg);
                    return;
                }
                else if (event == 36) {
                    Actor.player.params[45]++;
                    return;
                }
                else if (event == 41) {
                    GameCanvas.pendingSoundReset = 1;
                    return;
                }
            }
        }
    }

    private static void drawOverlay(final int textId, final int type) {
        int y = 0;
        int x = 0;
        int anchor = 0;
        if (type == 21) {
            anchor = Graphics.HCENTER | Graphics.TOP;
            x = 110;
            y = -5;
        }
        else if (type == 22) {
            anchor = Graphics.HCENTER | Graphics.TOP;
            x = 110;
            y = 15;
        }
        else if (type == 23) {
            anchor = Graphics.HCENTER | Graphics.VCENTER;
            x = 110;
            y = 78;
        }
        else if (type == 24) {
            anchor = Graphics.LEFT | Graphics.BOTTOM;
            x = 8;
            y = 137;
        }
        else if (type == 25) {
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
            x = 212;
            y = 137;
        }
        if (GameCanvas.overlayState == 0) {
            // The shadow steps down from 8. overlayTicks 0–2 give 8, 3–5 give 7, 6–8 give 6, and 9
            // or more give 0.
            if (GameCanvas.overlayTicks < 9) {
                GameCanvas.textFont.colorIndex = 8 - GameCanvas.overlayTicks / 3;
            }
            else if (GameCanvas.overlayTicks >= 9) {
                GameCanvas.textFont.colorIndex = 0;
            }
        }
        GameCanvas.textFont.drawStringWrapped(GameCanvas.graphics, getText(textId), x, y, 212, anchor);
    }

    private static void advanceOverlay() {
        // overlayTicks is raised before drawing, so the overlay is drawn with ticks 1 to 11, eleven
        // frames in all, and is then cleared.
        if (GameCanvas.overlayTicks < 11) {
            ++GameCanvas.overlayTicks;
            drawOverlay(GameCanvas.overlayTextId, GameCanvas.overlayType);
            return;
        }
        GameCanvas.overlayTicks = 0;
        GameCanvas.overlayState = -1;
    }

    private static void showMessage(final int textId) {
        drawMessageBox(getText(textId));
    }

    // Reveals the text word by word inside the dialog box
    private static void drawScrollingText(final String text, final int x, final int y, final int width, final int height) {
        if (GameCanvas.textEnd < text.length() - 1 && GameCanvas.menuSelection < GameCanvas.textLineMax) {
            int advance = 3;
            int j = GameCanvas.textEnd + 1;
            while (j < text.length()) {
                final char ch;
                if ((ch = text.charAt(j)) == ' ' || ch == '/' || ch == '-' || ch == '\n' || j == text.length() - 1) {
                    advance = j - GameCanvas.textEnd;
                    if (j == text.length() - 1) {
                        advance = j - GameCanvas.textEnd + 1;
                        break;
                    }
                    break;
                }
                else {
                    ++j;
                }
            }
            if (GameCanvas.textPageState < 0) {
                GameCanvas.textEnd += advance;
                if (GameCanvas.textEnd > text.length() - 1) {
                    GameCanvas.textEnd = text.length();
                }
                // If the revealed text no longer fits, the last word is taken back and
                // textPageState 0 marks the page as full. It no longer fits when its wrapped height
                // plus textPadding exceeds height - 6.
                if (GameCanvas.textFont.wrappedHeight(text.substring(GameCanvas.textStart, GameCanvas.textEnd), width) + GameCanvas.textPadding > height - 6) {
                    GameCanvas.textPageState = 0;
                    GameCanvas.textEnd -= advance;
                }
            }
            else if (GameCanvas.textPageState == 1) {
                // textPageState 1 starts a new page just after the last shown character, which
                // skips the separator. Near the end, both bounds are clamped to the last index so
                // substring stays in range.
                GameCanvas.textPageState = -1;
                GameCanvas.textStart = ++GameCanvas.textEnd;
                if (GameCanvas.textStart >= text.length()) {
                    GameCanvas.textStart = (GameCanvas.textEnd = text.length() - 1);
                }
            }
        }
        else {
            // When finished, this pins menuSelection at the limit and clears overlayState and
            // textPageState, so later calls redraw the same text without advancing.
            GameCanvas.menuSelection = GameCanvas.textLineMax;
            GameCanvas.overlayState = -1;
            GameCanvas.textPageState = -1;
        }
        // The clip is a fixed band from y 137 to 174 whatever y is, so only text inside that band
        // is visible.
        GameCanvas.graphics.setClip(0, 137, 220, 38);
        GameCanvas.textFont.drawStringWrapped(GameCanvas.graphics, text.substring(GameCanvas.textStart, GameCanvas.textEnd), x, y, width, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.setClip(0, 0, 220, 176);
    }

    private static void drawTextBox(final String text) {
        drawScrollingText(text, 5, 5, 160, 50);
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
     * menuIndex wraps within 0..unlockedLevelCount - 1 and becomes level on confirm. With
     * unlockedLevelCount 0 it stays at 0.
     */
    private static void handleLevelMenuInput() {
        if (isKeyPressed(49184)) {
            playSound(9);
            GameCanvas.level = GameCanvas.menuIndex;
            startLoading(5);
            GameCanvas.menuIndex = 0;
            GameCanvas.needsRedraw = true;
        }
        else if (isKeyPressed(1028)) {
            playSound(3);
            --GameCanvas.menuIndex;
            if (GameCanvas.menuIndex < 0) {
                GameCanvas.menuIndex = GameCanvas.unlockedLevelCount - 1;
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
            if (GameCanvas.menuIndex > GameCanvas.unlockedLevelCount - 1) {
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

    private static void handleMainMenuInput() {
        if (isKeyPressed(49184)) {
            playSound(9);
            GameCanvas.mainMenuIndex = GameCanvas.menuIndex;
            if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1022) {
                if (!hasProgress()) {
                    changeScreen(21);
                    return;
                }
                changeScreen(14);
                promptTextId = 1071;
                return;
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1025) {
                changeScreen(13);
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1026) {
                changeScreen(14);
                promptTextId = 1067;
                return;
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1037) {
                changeScreen(12);
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1023) {
                changeScreen(16);
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1024) {
                changeScreen(22);
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1059) {
                minigameFromMenu = true;
                startLoading(9);
                minigameRound = 10;
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1027) {
                changeScreen(24);
                stopSound();
                GameCanvas.linkAOpened = true;
                saveState();
                Dialog.showPrimary(getText(1029), 0);
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1086) {
                changeScreen(98);
                stopSound();
                GameCanvas.linkBOpened = true;
                saveState();
                Dialog.showSecondary(getText(1029), 0);
            }
            else if (GameCanvas.menuItems[GameCanvas.menuIndex] == 1038) {
                changeScreen(20);
            }
            GameCanvas.menuIndex = 0;
        }
        else {
            if (isKeyPressed(1028)) {
                playSound(3);
                --GameCanvas.menuIndex;
                if (GameCanvas.menuIndex < 0) {
                    GameCanvas.menuIndex = GameCanvas.menuItems.length - 1;
                }
                GameCanvas.needsRedraw = true;
                return;
            }
            if (!isKeyPressed(2304)) {
                return;
            }
            playSound(3);
            ++GameCanvas.menuIndex;
            if (GameCanvas.menuIndex > GameCanvas.menuItems.length - 1) {
                GameCanvas.menuIndex = 0;
            }
        }
        GameCanvas.needsRedraw = true;
    }

    private static void handlePauseMenuInput() {
        if (isKeyPressed(49184)) {
            playSound(9);
            if (GameCanvas.pauseMenuItems[GameCanvas.menuIndex] == 1018) {
                if (GameCanvas.currentScreen == 11) {
                    changeScreen(5);
                }
                else {
                    changeScreen(9);
                    setSoftKeys(1019, -1);
                }
            }
            else {
                if (GameCanvas.pauseMenuItems[GameCanvas.menuIndex] == 1014) {
                    changeScreen(14);
                    promptTextId = 1080;
                    return;
                }
                if (GameCanvas.pauseMenuItems[GameCanvas.menuIndex] == 1015) {
                    changeScreen(14);
                    promptTextId = 1068;
                    return;
                }
                if (GameCanvas.pauseMenuItems[GameCanvas.menuIndex] == 1026) {
                    changeScreen(14);
                    promptTextId = 1067;
                    return;
                }
                if (GameCanvas.pauseMenuItems[GameCanvas.menuIndex] == 1023) {
                    changeScreen(16);
                    return;
                }
                if (GameCanvas.pauseMenuItems[GameCanvas.menuIndex] == 1024) {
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
                GameCanvas.menuIndex = GameCanvas.pauseMenuItems.length - 1;
            }
            GameCanvas.needsRedraw = true;
        }
        else if (isKeyPressed(2304)) {
            playSound(3);
            ++GameCanvas.menuIndex;
            if (GameCanvas.menuIndex > GameCanvas.pauseMenuItems.length - 1) {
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
                setSoftKeys(1019, -1);
            }
        }
    }

    private static void drawTitleScreen() {
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        GameCanvas.backdrop.drawAnimFrame(GameCanvas.graphics, 0, 0, 110, 88, 0, 0, 0);
        if (GameCanvas.animFrame % 10 < 5) {
            GameCanvas.textFont.drawString(GameCanvas.graphics, getText(1021), 110, GameCanvas.playAreaHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawDimmedBackground() {
        GameCanvas.backdrop.drawAnimFrame(GameCanvas.graphics, 1, 0, 110, 88, 0, 0, 0);
    }

    // Moves the value by 2 towards one bound and reverses direction on reaching it
    private static int oscillate(final int value, final int upper, final int lower) {
        int next;
        if (GameCanvas.blinkDirection) {
            next = value + 2;
        }
        else {
            next = value - 2;
        }
        if (next >= upper || next <= lower) {
            next = (GameCanvas.blinkDirection ? upper : lower);
            GameCanvas.blinkDirection = !GameCanvas.blinkDirection;
        }
        return next;
    }

    public static boolean hasProgress() {
        if (1 + GameCanvas.level > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a copy one element shorter with the first match of item left out, e.g. {5, 7, 9}
     * without 7 gives {5, 9}. item must occur in the array. With no match, every element is copied
     * and the last copy indexes past the end of the shorter array, throwing
     * ArrayIndexOutOfBoundsException. An empty array fails earlier, with
     * NegativeArraySizeException.
     */
    private static short[] removeItem(final short[] items, final int item) {
        final short[] result = new short[items.length - 1];
        int i = 0;
        int dest = 0;
        while (i < items.length) {
            if (items[i] == item) {
                ++i;
            }
            if (i < items.length) {
                result[dest] = items[i];
            }
            ++i;
            ++dest;
        }
        return result;
    }

    private static void drawMainMenu() {
        GameCanvas.highlightPulse = oscillate(GameCanvas.highlightPulse, 55, 20);
        final int firstRowY = 88 - (GameCanvas.menuItems.length - 1) * 11 / 2;
        // Unless menuDirty is set, only the cursor column around menuCursorX is restored from the
        // backdrop each frame, erasing the previous cursor frame.
        if (!GameCanvas.menuDirty) {
            GameCanvas.graphics.setClip(GameCanvas.menuCursorX - 10, firstRowY - 20, 20, GameCanvas.menuItems.length * 11 + 90);
            drawDimmedBackground();
            GameCanvas.graphics.setClip(0, 0, 220, 176);
        }
        // Full repaint happens only when needsRedraw is set. It also records linkAEntryRow, which
        // the marker code below relies on.
        if (GameCanvas.needsRedraw) {
            GameCanvas.graphics.setClip(0, 0, 220, 176);
            if (GameCanvas.menuDirty) {
                drawDimmedBackground();
            }
            for (int i = 0; i < GameCanvas.menuItems.length; ++i) {
                GameCanvas.textFont.colorIndex = 0;
                if (GameCanvas.menuItems[i] == 1027) {
                    GameCanvas.linkAEntryRow = i;
                }
                if (i == GameCanvas.menuIndex) {
                    drawRowHighlight(GameCanvas.graphics, 0, firstRowY + 12 * i - 5, 220, 11, 16411947, GameCanvas.highlightPulse);
                }
                else {
                    drawRowHighlight(GameCanvas.graphics, 0, firstRowY + 12 * i - 5, 220, 11, 0, 20);
                }
                if (GameCanvas.menuItems[i] == 1027 && !GameCanvas.linkAOpened) {
                    drawMenuText(GameCanvas.graphics, getText(GameCanvas.menuItems[i]), 110, firstRowY + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    GameCanvas.textFont.drawString(GameCanvas.graphics, getText(GameCanvas.menuItems[i]), 110, firstRowY + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            GameCanvas.needsRedraw = false;
            GameCanvas.menuDirty = false;
        }
        // Every frame the selected row is repainted alone, so the oscillating highlightPulse
        // animates without a full redraw.
        GameCanvas.graphics.setClip(0, firstRowY + 12 * GameCanvas.menuIndex - 5, 220, 11);
        drawDimmedBackground();
        drawRowHighlight(GameCanvas.graphics, 0, firstRowY + 12 * GameCanvas.menuIndex - 5, 220, 11, 16411947, GameCanvas.highlightPulse);
        // Entries 1027 and 1086 drop their first two characters when selected. While linkAOpened is
        // false they go through drawMenuText.
        if (GameCanvas.menuItems[GameCanvas.menuIndex] != 1027 && GameCanvas.menuItems[GameCanvas.menuIndex] != 1086 || GameCanvas.linkAOpened) {
            GameCanvas.textFont.drawString(GameCanvas.graphics, (GameCanvas.menuItems[GameCanvas.menuIndex] == 1027 || GameCanvas.menuItems[GameCanvas.menuIndex] == 1086) ? getText(GameCanvas.menuItems[GameCanvas.menuIndex]).substring(2) : getText(GameCanvas.menuItems[GameCanvas.menuIndex]), 110, firstRowY + 12 * GameCanvas.menuIndex, Graphics.HCENTER | Graphics.VCENTER);
        }
        else {
            drawMenuText(GameCanvas.graphics, getText(GameCanvas.menuItems[GameCanvas.menuIndex]).substring(2), 110, firstRowY + 12 * GameCanvas.menuIndex, Graphics.HCENTER | Graphics.VCENTER);
        }
        // A marker blinks 5 frames on and 5 off on the 1027 row while linkAOpened is false. It also
        // blinks on the row after while linkBOpened is false and bonusUnlocked is set. A
        // linkAEntryRow of 0 shows neither marker.
        if (!GameCanvas.linkAOpened && GameCanvas.linkAEntryRow > 0) {
            if (GameCanvas.menuIndex != GameCanvas.linkAEntryRow) {
                GameCanvas.graphics.setClip(190, firstRowY + 12 * GameCanvas.linkAEntryRow - 5, 30, 11);
                drawDimmedBackground();
                drawRowHighlight(GameCanvas.graphics, 0, firstRowY + 12 * GameCanvas.linkAEntryRow - 5, 220, 11, 0, 20);
            }
            if (GameCanvas.animFrame % 10 < 5) {
                GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 22, 0, 218, firstRowY + 12 * GameCanvas.linkAEntryRow + 5, 0, 0, 0);
            }
        }
        if (!GameCanvas.linkBOpened && GameCanvas.linkAEntryRow > 0 && GameCanvas.bonusUnlocked) {
            if (GameCanvas.menuIndex != GameCanvas.linkAEntryRow + 1) {
                GameCanvas.graphics.setClip(190, firstRowY + 12 * (GameCanvas.linkAEntryRow + 1) - 5, 30, 11);
                drawDimmedBackground();
                drawRowHighlight(GameCanvas.graphics, 0, firstRowY + 12 * (GameCanvas.linkAEntryRow + 1) - 5, 220, 11, 0, 20);
            }
            else {
                GameCanvas.graphics.setClip(0, firstRowY + 12 * GameCanvas.menuIndex - 5, 220, 11);
            }
            if (GameCanvas.animFrame % 10 < 5) {
                GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 22, 0, 218, firstRowY + 12 * (GameCanvas.linkAEntryRow + 1) + 5, 0, 0, 0);
            }
        }
    }

    private static void drawLevelMenu() {
        GameCanvas.highlightPulse = oscillate(GameCanvas.highlightPulse, 55, 20);
        if (!GameCanvas.menuDirty) {
            GameCanvas.graphics.setClip(GameCanvas.menuCursorX - 10, 30, 20, GameCanvas.menuItems.length * 11 + 50);
            drawDimmedBackground();
            GameCanvas.graphics.setClip(0, 0, 220, 176);
        }
        if (GameCanvas.needsRedraw) {
            GameCanvas.graphics.setClip(0, 0, 220, 176);
            if (GameCanvas.menuDirty) {
                drawDimmedBackground();
            }
            for (int i = 0; i < GameCanvas.unlockedLevelCount; ++i) {
                GameCanvas.graphics.setClip(0, 50 + 11 * GameCanvas.menuIndex - 5, 220, 11);
                drawDimmedBackground();
                GameCanvas.graphics.setClip(0, 0, 220, 176);
                if (i == GameCanvas.menuIndex) {
                    drawRowHighlight(GameCanvas.graphics, 0, 50 + 11 * i - 5, 220, 11, 16411947, GameCanvas.highlightPulse);
                }
                else {
                    drawRowHighlight(GameCanvas.graphics, 0, 50 + 11 * i - 5, 220, 11, 0, 20);
                }
                GameCanvas.graphics.setClip(20, 0, 180, 176);
                GameCanvas.textFont.colorIndex = 0;
                GameCanvas.textFont.drawString(GameCanvas.graphics, getText(GameCanvas.menuItems[i]), 20, 50 + 11 * i, Graphics.LEFT | Graphics.VCENTER);
            }
            GameCanvas.needsRedraw = false;
            GameCanvas.menuDirty = false;
        }
        GameCanvas.graphics.setClip(0, 50 + 11 * GameCanvas.menuIndex - 5, 220, 11);
        drawDimmedBackground();
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        drawRowHighlight(GameCanvas.graphics, 0, 50 + 11 * GameCanvas.menuIndex - 5, 220, 11, 16411947, GameCanvas.highlightPulse);
        drawMenuText(GameCanvas.graphics, getText(GameCanvas.menuItems[GameCanvas.menuIndex]), 20, 50 + 11 * GameCanvas.menuIndex, Graphics.LEFT | Graphics.VCENTER);
    }

    // Draws a menu entry, scrolling it sideways when it is too wide to fit
    private static void drawMenuText(final Graphics g, final String text, final int x, final int y, final int anchor) {
        // A different text restarts the scroll offset menuTextScroll at 0.
        if (!text.equals(GameCanvas.lastMenuText)) {
            GameCanvas.menuTextScroll = 0;
        }
        GameCanvas.lastMenuText = text;
        GameCanvas.textFont.measure(text);
        GameCanvas.menuTextWidth = Font.lastWidth;
        int leftEdge = x;
        // Graphics.RIGHT (8) and HCENTER (1) shift leftEdge to the text's left edge for the fit
        // test below.
        if ((anchor & Graphics.RIGHT) != 0x0) {
            leftEdge -= GameCanvas.menuTextWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0x0) {
            leftEdge -= GameCanvas.menuTextWidth >> 1;
        }
        if (GameCanvas.currentScreen == 6 && GameCanvas.menuTextWidth > 160) {
            GameCanvas.textFont.drawString(g, text, 186 - GameCanvas.menuTextWidth / 2, y, anchor);
            return;
        }
        // Text wider than the screen minus twice its left margin scrolls. Centred at 110, a
        // 201-pixel text gives leftEdge = 10 and 201 > 200. It moves 2 pixels left per call inside
        // the 180-wide clip. Once it has scrolled its full width, menuTextScroll -180 brings it
        // back in from the right.
        if (GameCanvas.currentScreen != 6 && GameCanvas.menuTextWidth > 220 - leftEdge * 2) {
            GameCanvas.graphics.setClip(20, 0, 180, 176);
            GameCanvas.textFont.drawString(g, text, x - GameCanvas.menuTextScroll, y, anchor);
            GameCanvas.menuTextScroll += 2;
            if (-GameCanvas.menuTextScroll + GameCanvas.menuTextWidth <= 0) {
                GameCanvas.menuTextScroll = -180;
            }
            return;
        }
        GameCanvas.textFont.drawString(g, text, x, y, anchor);
    }

    private static void drawMenuBackground() {
        if (11 == GameCanvas.currentScreen || 11 == GameCanvas.lastScreen) {
            drawFrame();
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
        GameCanvas.textFont.colorIndex = 0;
        GameCanvas.textFont.drawString(GameCanvas.graphics, getText(1028), 110, 17, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawPauseMenu() {
        GameCanvas.highlightPulse = oscillate(GameCanvas.highlightPulse, 55, 20);
        final int firstRowY = 88 - (GameCanvas.pauseMenuItems.length - 1) * 11 / 2;
        GameCanvas.graphics.clipRect(0, 0, 220, 176);
        drawMenuBackground();
        for (int i = 0; i < GameCanvas.pauseMenuItems.length; ++i) {
            if (i == GameCanvas.menuIndex) {
                drawRowHighlight(GameCanvas.graphics, 0, firstRowY + 12 * i - 5, 220, 11, 16411947, GameCanvas.highlightPulse);
            }
            else {
                drawRowHighlight(GameCanvas.graphics, 0, firstRowY + 12 * i - 5, 220, 11, 0, 20);
            }
            GameCanvas.textFont.drawString(GameCanvas.graphics, getText(GameCanvas.pauseMenuItems[i]), 110, firstRowY + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Integer approximation of sqrt(x * x + y * y)
    public static int approxHypot(final int x, final int y) {
        final int absX = (x >= 0) ? x : (-x);
        final int absY = (y >= 0) ? y : (-y);
        final int smaller = (absX > absY) ? absY : absX;
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    private static void drawGameHud() {
        // The 0xF0 group takes the whole HUD pass. It blacks 40-pixel bands at the top and bottom
        // and scrolls the text of decoyEntity. Setting needsRedraw and lastDrawnAmmo to -1 makes
        // the next normal pass repaint the icon and the digits.
        if ((GameCanvas.hudFlags & 0xF0) != 0x0) {
            GameCanvas.graphics.setClip(0, 0, 220, 176);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 220, 40);
            GameCanvas.graphics.fillRect(0, 136, 220, 40);
            drawScrollingText(getText(GameCanvas.decoyEntity.params[6]), GameCanvas.mediumStep * 220 / 220, 141, 220 - GameCanvas.barWidth * 220 / 220, GameCanvas.hudHeight * 176 / 176);
            // A full page (textPageState 0) plays animation 4 and finished text plays animation 3,
            // both at the bottom-right corner.
            if (GameCanvas.menuSelection >= GameCanvas.textLineMax || GameCanvas.textPageState == 0) {
                if (GameCanvas.textPageState == 0) {
                    GameCanvas.hudActor.setAnimation(4);
                }
                else {
                    GameCanvas.hudActor.setAnimation(3);
                }
                GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, GameCanvas.hudActor.animIndex, GameCanvas.hudActor.frameIndex, 205, 176, 0, 0, 0);
                GameCanvas.hudActor.nextFrame();
            }
            GameCanvas.needsRedraw = true;
            GameCanvas.lastDrawnAmmo = -1;
            return;
        }
        if ((GameCanvas.hudFlags & 0xF00000) != 0x0) {
            // params[35] maps from 0..200 onto 0..94 pixels. For example, 100 fills 47 pixels
            // upward from y 152. Above 200 the group is cleared from hudFlags. While it is set,
            // this branch returns early and the rest of the HUD is skipped.
            final int fillHeight = Actor.player.params[35] * 94 / 200;
            GameCanvas.graphics.setClip(203, 48, 14, 98);
            GameCanvas.graphics.setColor(1613039);
            GameCanvas.graphics.fillRect(205, 152 - fillHeight, 8, fillHeight);
            GameCanvas.hudActor.sprite.drawFrame(GameCanvas.graphics, 0, 205, 50, 0);
            GameCanvas.graphics.setClip(0, 0, 220, 176);
            if (Actor.player.params[35] > 200) {
                GameCanvas.hudFlags &= 0xFF0FFFFF;
            }
            return;
        }
        if ((GameCanvas.hudFlags & 0xF0000) != 0x0) {
            GameCanvas.graphics.setClip(0, 157, 220, 20);
            int healthWidth;
            if ((healthWidth = Actor.player.health * Layout.sizes[3] / Backdrop.healthMax) <= 0) {
                healthWidth = 0;
            }
            // The bar is repainted only when its width changed, a redraw is pending or taskRunning
            // is false. Health of 1 or less shows the bar empty.
            if (!GameCanvas.taskRunning || GameCanvas.needsRedraw || healthWidth != GameCanvas.lastBarWidth) {
                GameCanvas.lastBarWidth = healthWidth;
                GameCanvas.graphics.setColor(5777201);
                GameCanvas.graphics.fillRoundRect(43, 161, Layout.sizes[3], 9, 3, 3);
                if (Actor.player.health > 1) {
                    GameCanvas.graphics.setColor(15745862);
                    GameCanvas.graphics.fillRoundRect(43, 161, healthWidth, 9, 3, 3);
                }
                else {
                    GameCanvas.graphics.setColor(5777201);
                    GameCanvas.graphics.fillRoundRect(43, 161, Layout.sizes[3], 9, 3, 3);
                }
            }
            if (GameCanvas.needsRedraw) {
                if (isFinalStage()) {
                    GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 18, 0, 36, 176, 0, 0, 0);
                }
                else {
                    GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 11, 0, 36, 176, 0, 0, 0);
                }
                GameCanvas.needsRedraw = false;
                GameCanvas.lastDrawnAmmo = -1;
            }
        }
        // lastDrawnAmmo holds the last ammo drawn, so the digits are redrawn only when ammo
        // changes. A value of -1 forces a redraw.
        if ((GameCanvas.hudFlags & 0x80000) != 0x0 && GameCanvas.lastDrawnAmmo != GameCanvas.ammo) {
            GameCanvas.lastDrawnAmmo = GameCanvas.ammo;
            GameCanvas.graphics.setClip(167, 160, 40, 13);
            if (isFinalStage()) {
                GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 18, 0, 36, 175, 0, 0, 0);
            }
            else {
                GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 11, 0, 36, 175, 0, 0, 0);
            }
            drawScoreDigits(GameCanvas.graphics, 173, 173);
        }
        if ((GameCanvas.hudFlags & 0xF00) != 0x0) {
            GameCanvas.graphics.setClip(0, 0, 220, 157);
            GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 25, GameCanvas.animFrame % GameCanvas.hudActor.sprite.frameCount(25), 190, 13, 0, 0, 0);
            GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 26, GameCanvas.animFrame % GameCanvas.hudActor.sprite.frameCount(26), 190, 13 + 150 * (100 - Backdrop.gaugePercent) / 100, 0, 0, 0);
        }
    }

    // Black bars at the top and bottom that open or close the screen
    private static void drawTransition() {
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

    private static void drawScoreDigits(final Graphics graphics, final int x, final int y) {
        // Splits ammo into hundreds, tens and ones. Digit d uses sprite frame d + 3, and each
        // digit starts after the previous frame's width. For example, 472 draws frames 7, 10 and
        // 5. Values outside 0..999 give a hundreds digit above 9 or negative digits and select
        // other frames.
        final int hundreds = GameCanvas.ammo / 100;
        final int tens = (GameCanvas.ammo - hundreds * 100) / 10;
        final int ones = GameCanvas.ammo % 10;
        GameCanvas.hudActor.sprite.drawFrame(graphics, hundreds + 3, x, y, 0);
        final int hundredsWidth;
        GameCanvas.hudActor.sprite.drawFrame(graphics, tens + 3, x + (hundredsWidth = GameCanvas.hudActor.sprite.frameWidth(hundreds + 3)), y, 0);
        GameCanvas.hudActor.sprite.drawFrame(graphics, ones + 3, x + hundredsWidth + GameCanvas.hudActor.sprite.frameWidth(tens + 3), y, 0);
    }

    /**
     * Sets the font colour for the row. For color 16411947 it also draws the animated cursor at
     * menuCursorX. A row with zero width or height changes nothing.
     */
    private static void drawHighlight(final int y, final int width, final int height, final int color) {
        if (width > 0 && height > 0) {
            if (color == 16411947) {
                GameCanvas.textFont.colorIndex = 3;
                GameCanvas.hudActor.sprite.drawAnimFrame(GameCanvas.graphics, 20, GameCanvas.animFrame % GameCanvas.hudActor.sprite.frameCount(20), GameCanvas.menuCursorX, y + 5, 0, 0, 0);
            }
            else {
                GameCanvas.textFont.colorIndex = 0;
            }
            return;
        }
    }

    private static void drawRowHighlight(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int highlight) {
        drawHighlight(y, width, height, color);
    }

    private static void setSoftKeys(final int left, final int right) {
        if (GameCanvas.leftSoftKeyText != left || GameCanvas.rightSoftKeyText != right) {
            GameCanvas.leftSoftKeyText = left;
            GameCanvas.rightSoftKeyText = right;
        }
    }

    private static void drawSoftKeys() {
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        if (14 == GameCanvas.currentScreen || 13 == GameCanvas.currentScreen || 15 == GameCanvas.currentScreen || 21 == GameCanvas.currentScreen || 22 == GameCanvas.currentScreen || 20 == GameCanvas.currentScreen || 12 == GameCanvas.currentScreen || 6 == GameCanvas.currentScreen || 16 == GameCanvas.currentScreen || 17 == GameCanvas.currentScreen || 19 == GameCanvas.currentScreen) {
            fillColorRect(0, 0, 176 - GameCanvas.barHeight, 220, GameCanvas.barHeight);
        }
        if (GameCanvas.textFont != null) {
            GameCanvas.textFont.colorIndex = 0;
        }
        // Negative values hide a label. Left label 1019 is drawn as sprite frame 14 instead of
        // text.
        if (GameCanvas.leftSoftKeyText >= 0) {
            if (GameCanvas.leftSoftKeyText == 1019) {
                GameCanvas.hudActor.sprite.drawFrame(GameCanvas.graphics, 14, 2, 175, Graphics.BOTTOM | Graphics.LEFT);
            }
            else {
                GameCanvas.textFont.drawString(GameCanvas.graphics, getText(GameCanvas.leftSoftKeyText), 2, 175, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (GameCanvas.rightSoftKeyText >= 0) {
            GameCanvas.textFont.drawString(GameCanvas.graphics, getText(GameCanvas.rightSoftKeyText), 218, 175, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static void resetToMenu() {
        if (GameCanvas.currentScreen == 5 || GameCanvas.currentScreen == 9) {
            stopTask();
            changeScreen(8);
        }
    }

    private static void handleConfirmInput() {
        setSoftKeys(1014, 1015);
        if (isKeyPressed(49184)) {
            // deathCount rises and the level is restored before switching to screen 5. When
            // savedActorStates exist on the final stage, the music restarts through stopSound and
            // then playSound(-1).
            ++GameCanvas.deathCount;
            applyLevelColor();
            restoreLevelState();
            changeScreen(5);
            if (GameCanvas.savedActorStates != null && isFinalStage()) {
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
        // screen. wipeRadius is never reset here.
        GameCanvas.wipeRadius += 25;
        if (GameCanvas.wipeRadius > 110) {
            GameCanvas.wipeRadius = 110;
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        GameCanvas.graphics.fillRect(110 - GameCanvas.wipeRadius, 88 - GameCanvas.wipeRadius * 176 / 220, GameCanvas.wipeRadius * 2, GameCanvas.wipeRadius * 2 * 176 / 220);
    }

    private static void drawWipe() {
        GameCanvas.graphics.setClip(0, 0, 220, 176);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 220, 176);
        expandWipe();
        if (GameCanvas.wipeRadius >= 110) {
            GameCanvas.textFont.drawStringWrapped(GameCanvas.graphics, getText(1081), 110, 88, 220, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static void startGame() {
        if (GameCanvas.currentScreen == 5) {
            setKeyMask(294911, 0);
            GameCanvas.curtainHeight = 0;
            changeScreen(7);
            // Raises unlockedLevelCount to level + 2 and caps it at 7, so level 2 gives 4 and level
            // 6 gives 7. It is saved right after.
            if (GameCanvas.unlockedLevelCount < 1 + GameCanvas.level + 1) {
                GameCanvas.unlockedLevelCount = 1 + GameCanvas.level + 1;
            }
            if (GameCanvas.unlockedLevelCount >= 8) {
                GameCanvas.unlockedLevelCount = 7;
            }
            saveState();
        }
    }

    private static void checkCurtainClosed() {
      // Also proceeds without a key once curtainHeight passes 83, when the curtain drawn by
      // animateCurtain covers the whole screen.
      if(isKeyPressed(49184) || curtainHeight > 83) {
         resetGame(false);
         prepareSpecial();
         changeScreen(15);
      }

   }

    private static void updateResults() {
      ++resultsTick;
      if(resultsTick < 20) {
         if(isKeyPressed(49184)) {
            playSound(9);
            resultsTick = 20;
            return;
         }
      } else {
         if(isKeyPressed(49184)) {
            playSound(9);
            // On level 6, the first pass turns on hard mode with difficulty 2 and sets
            // loadTargetScreen to 23. A pass already in hard mode sets it to 25.
            if(level == 6) {
               if(!hardModeUnlocked) {
                  loadTargetScreen = 23;
                  changeScreen(97);
                  hardModeUnlocked = true;
                  difficulty = 2;
                  saveState();
               } else {
                  loadTargetScreen = 25;
               }

               changeScreen(97);
            } else {
               advanceLevel();
            }

            deathCount = 0;
            elapsedSeconds = 0;
            elapsedMillis = 0L;
            return;
         }

         if(isKeyPressed(65536) && level != 6) {
            playSound(9);
            changeScreen(6);
            deathCount = 0;
            return;
         }
      }

      if(resultsTick % 5 == 0 && resultsTick <= 20) {
         needsRedraw = true;
      }

      if(resultsTick >= 20) {
         if(level == 6) {
            setSoftKeys(1037, -1);
         } else {
            setSoftKeys(1037, 1013);
         }
      }

   }

    private static void drawResults() {
      if(needsRedraw) {
         backdrop.drawAnimFrame(graphics, 2, 0, 110, 88, 0, 0, 0);
         textFont.drawString(graphics, getText(1017), 110, 10, Graphics.HCENTER | Graphics.TOP);
         // Each line of the panel appears five ticks after the one before it.
         if(resultsTick >= 0) {
            graphics.setColor(-1);
            graphics.drawRect(0, 40, 219, 69);
            drawHighlight(41, 204, 70, 2630944);
            textFont.drawString(graphics, getText(1040), 5, 46, Graphics.TOP | Graphics.LEFT);
            textFont.drawString(graphics, "" + (elapsedSeconds / 60 < 10?"0":"") + elapsedSeconds / 60 + ":" + (elapsedSeconds % 60 < 10?"0":"") + elapsedSeconds % 60, 200, 46, Graphics.TOP | Graphics.RIGHT);
            if(resultsTick >= 5) {
               textFont.drawString(graphics, getText(1041), 5, 62, Graphics.TOP | Graphics.LEFT);
               textFont.drawString(graphics, formatNumber(Actor.player.params[45]), 200, 62, Graphics.TOP | Graphics.RIGHT);
               if(resultsTick >= 10) {
                  textFont.drawString(graphics, getText(1076), 5, 78, Graphics.TOP | Graphics.LEFT);
                  textFont.drawString(graphics, formatNumber(Actor.player.params[44]), 200, 78, Graphics.TOP | Graphics.RIGHT);
                  if(resultsTick >= 15) {
                     textFont.drawString(graphics, getText(1082), 5, 94, Graphics.TOP | Graphics.LEFT);
                     textFont.drawString(graphics, formatNumber(deathCount), 200, 94, Graphics.TOP | Graphics.RIGHT);
                     if(resultsTick >= 20) {
                        graphics.setColor(-1);
                        graphics.drawRect(0, 120, 219, 31);
                        drawHighlight(121, 203, -3, 1193046);
                        textFont.drawString(graphics, getText(1043), 5, 131, Graphics.TOP | Graphics.LEFT);
                        textFont.drawString(graphics, formatNumber(levelScore), 200, 131, Graphics.TOP | Graphics.RIGHT);
                     }

                     if(newHighScore && resultsTick % 10 < 5) {
                        textFont.drawString(graphics, getText(1044), 110, 152, Graphics.HCENTER | Graphics.TOP);
                     }
                  }
               }
            }
         }
      }

   }

    private static void handleHardModeUnlockedInput() {
      if(isKeyPressed(49184)) {
         playSound(9);
         changeScreen(25);
      }

   }

    private static void drawHardModeUnlocked() {
      if(needsRedraw) {
         graphics.setClip(0, 0, 220, 176);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 220, 176);
         textFont.colorIndex = 3;
         textFont.drawStringWrapped(graphics, getText(1069), 110, 58, 220, Graphics.HCENTER | Graphics.TOP);
      }

   }

    private static void animateCurtain() {
      graphics.setClip(0, 0, 220, 176);
      // Each call closes the bars by 4 pixels. At curtainHeight 84 the top bar covers rows 0 to 93
      // and the bottom bar starts at row 82, so all 176 rows are black.
      curtainHeight += 4;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 220, curtainHeight + 10);
      graphics.fillRect(0, 166 - curtainHeight, 220, curtainHeight + 10);
   }

    private static void resetLevelState() {
      finishQueue = new Actor[150];
      finishQueueCount = 0;
      drawQueue = new Actor[150];
      drawQueueCount = 0;
      effectList = new Effect[50];
      effectCount = 0;
      entityList = null;
      entityCount = 0;
      levelScore = 0;
      clearCurrentItem();
      overlayTicks = 0;
      overlayState = -1;
      resetTextState();
      Actor.clearAll();
      Backdrop.reset();
      Actor.clearAll();
      resetSessionFields();
      bubbleDelay = 0;
   }

    private static void resetTextState() {
      menuSelection = 0;
      textStart = 0;
      textEnd = 0;
      textPageState = -1;
   }

    public static void clearCurrentItem() {
      if(activeActor != null) {
         activeActor.state = 0;
         activeActor.release();
         activeActor = null;
      }

   }

    private static void restoreLevelState() {
      clearCurrentItem();
      resetLevelState();
      if(savedLevel != level || savedActorStates == null) {
         loadState(true);
      }

      loadLevelRecords(levelRecords);
      sortEntitiesFrom(0);
      // Zeroed before applySnapshotState, which restores the saved ammo only when a snapshot
      // for this level exists.
      ammo = 0;
      applySnapshotState();
      Actor.player.sprite.colorIndex = 0;
      if(!isFinalStage()) {
         showProgressGauge();
      }

      if(savedLevel != level || savedActorStates == null) {
         centerCameraOnPlayer();
      }

      wipeRadius = 0;
      blackFrames = 8;
      frameCounter = 6;
      updateFrame();
      frameCounter = 6;
   }

    private static void resetSessionFields() {
      ticksPerFrame = 1;
      cameraMode = 0;
      fadeStep = 0;
      fadeState = 0;
      shakeTime = 0;
      shakeDuration = 0;
      isShaking = false;
      shakeOriginX = 0;
      shakeOriginY = 0;
      hudFlags = 983055;
      highlightPhase = 0;
      cameraX = 0;
      cameraY = 0;
      cameraTargetX = 0;
      cameraTargetY = 0;
      cameraStepX = 0;
      cameraStepY = 0;
      overlayTicks = 0;
      flashTimer = -1;
      gameOver = false;
   }

    private static void saveSessionState() {
      sessionSnapshot = null;
      sessionSnapshot = new int[31];
      sessionSnapshot[0] = Backdrop.respawnX;
      sessionSnapshot[1] = Backdrop.respawnY;
      sessionSnapshot[2] = Backdrop.respawnKills;
      sessionSnapshot[3] = Backdrop.respawnPickups;
      sessionSnapshot[4] = Backdrop.respawnFacingLeft?1:0;
      sessionSnapshot[5] = Backdrop.respawnHolstered?1:0;
      sessionSnapshot[6] = Backdrop.weaponPower;
      sessionSnapshot[7] = Backdrop.checkpointReached?1:0;
      sessionSnapshot[8] = cameraMode;
      sessionSnapshot[9] = fadeStep;
      sessionSnapshot[10] = fadeState;
      sessionSnapshot[13] = shakeTime;
      sessionSnapshot[14] = shakeDuration;
      sessionSnapshot[15] = isShaking?1:0;
      sessionSnapshot[16] = shakeOriginX;
      sessionSnapshot[17] = shakeOriginY;
      sessionSnapshot[18] = hudFlags;
      sessionSnapshot[19] = highlightPhase;
      sessionSnapshot[20] = cameraX;
      sessionSnapshot[21] = cameraY;
      sessionSnapshot[22] = cameraTargetX;
      sessionSnapshot[23] = cameraTargetY;
      sessionSnapshot[24] = cameraStepX;
      sessionSnapshot[25] = cameraStepY;
      // Slots 26 to 29 hold minCameraX, maxCameraX, minCameraY and maxCameraY in that order, and
      // slots 11 and 12 stay 0. restoreSessionState must read the same slots.
      sessionSnapshot[27] = maxCameraX;
      sessionSnapshot[29] = maxCameraY;
      sessionSnapshot[26] = minCameraX;
      sessionSnapshot[28] = minCameraY;
      sessionSnapshot[30] = ammo;
   }

    private static void restoreSessionState() {
      Backdrop.respawnX = sessionSnapshot[0];
      Backdrop.respawnY = sessionSnapshot[1];
      Backdrop.respawnKills = sessionSnapshot[2];
      Backdrop.respawnPickups = sessionSnapshot[3];
      Backdrop.respawnFacingLeft = sessionSnapshot[4] != 0;
      Backdrop.respawnHolstered = sessionSnapshot[5] != 0;
      Backdrop.weaponPower = sessionSnapshot[6];
      Backdrop.checkpointReached = sessionSnapshot[7] != 0;
      cameraMode = sessionSnapshot[8];
      fadeStep = sessionSnapshot[9];
      fadeState = sessionSnapshot[10];
      shakeTime = sessionSnapshot[13];
      shakeDuration = sessionSnapshot[14];
      isShaking = sessionSnapshot[15] != 0;
      shakeOriginX = sessionSnapshot[16];
      shakeOriginY = sessionSnapshot[17];
      hudFlags = sessionSnapshot[18];
      highlightPhase = sessionSnapshot[19];
      cameraX = sessionSnapshot[20];
      cameraY = sessionSnapshot[21];
      cameraTargetX = sessionSnapshot[22];
      cameraTargetY = sessionSnapshot[23];
      cameraStepX = sessionSnapshot[24];
      cameraStepY = sessionSnapshot[25];
      maxCameraX = sessionSnapshot[27];
      maxCameraY = sessionSnapshot[29];
      minCameraX = sessionSnapshot[26];
      minCameraY = sessionSnapshot[28];
      ammo = sessionSnapshot[30];
   }

    public static void snapshotLevelState() {
      savedLevel = level;
      savedStateCount = 0;
      savedActorStates = new int[400][];

      for(int i = 0; i < entityCount; ++i) {
         if(entityList[i].isModified()) {
            savedActorStates[savedStateCount] = entityList[i].saveState();
            ++savedStateCount;
         }
      }

      for(int i = 0; i < removedCount; ++i) {
         removedIdsBackup[i] = removedIds[i];
      }

      savedRemovedCount = removedCount;
      flashTimer = 0;
      saveSessionState();
   }

    private static void applySnapshotState() {
      if(savedLevel != level || savedActorStates == null) {
         return;
      }

      for(int i = 0; i < savedRemovedCount; ++i) {
         removedIds[i] = removedIdsBackup[i];
      }

      removedCount = savedRemovedCount;

      for(int i = 0; i < entityCount; ++i) {
         for(int j = 0; j < savedStateCount; ++j) {
            if(savedActorStates[j][0] == entityList[i].id) {
               entityList[i].restoreState(savedActorStates[j]);
               break;
            }
         }

         for(int j = 0; j < removedCount; ++j) {
            if(removedIds[j] == entityList[i].id) {
               removeEntity(entityList[i]);
               break;
            }
         }
      }

      restoreSessionState();
   }

    private static void clearSnapshotState() {
      savedActorStates = null;
      removedCount = 0;
      savedStateCount = 0;
      savedRemovedCount = 0;
      sessionSnapshot = null;
   }

    private static int digitValue(int keyCode) {
      return keyCode - Canvas.KEY_NUM0;
   }

    private static void processCheatCodes() {
      if(poundReleased) {
         keyBuffer = "";

         for(int i = 0; i < keyHistoryIndex - 1; ++i) {
            keyBuffer = keyBuffer + Integer.toString(keyHistory[i]);
         }

         keyHistoryIndex = 0;
         poundReleased = false;
         menuDirty = true;
      }

      for(int i = 0; i < cheatCodes.length; ++i) {
         if(keyBuffer.equals(cheatCodes[i])) {
            // Entering cheatCodes[i] toggles bit i of cheatFlags, which isCheatOn reads back.
            cheatFlags ^= 1 << i;
            keyBuffer = "";
         }
      }

      if(isCheatOn(5)) {
         Overlay.drawFrameTimes(graphics);
      }

      if(isCheatOn(6)) {
         Overlay.drawMemoryUse(graphics);
      }

      if(isCheatOn(4)) {
         unlockedLevelCount = levelMenuItems.length;
         needsRedraw = true;
         if(level <= 0) {
            level = 1;
         }

         if(currentScreen == 6) {
            if(Dialog.isVisible() && Dialog.isDone()) {
               menuItems = mainMenuItemsBothLinks;
            } else if(Dialog.isVisible()) {
               menuItems = mainMenuItemsOneLink;
            } else {
               menuItems = mainMenuItemsNoLinks;
            }
         }

         cheatFlags ^= 16;
      }

      if(isCheatOn(8)) {
         startGame();
         cheatFlags ^= 256;
      }

   }

    public static final boolean isCheatOn(int bit) {
      return (cheatFlags & 1 << bit) != 0;
   }

    private static byte[][] readByteArrays(DataInputStream stream) {
      try {
         short count;
         if((count = readShort(stream)) < 0) {
            return null;
         } else {
            byte[][] arrays = new byte[count][];

            for(int i = 0; i < count; ++i) {
               arrays[i] = readBytes(stream, stream.readUnsignedShort());
            }

            return arrays;
         }
      } catch (Exception e) {
         return null;
      }
   }

    // Ids from 1000 and from 2000 up select the second and the third text bank.
   private static String getText(int id) {
      if(id >= 2000) {
         int index;
         if((index = id - 2000) < minigameTexts.length) {
            return decodeText(minigameTexts, index);
         }
      } else if(id >= 1000) {
         int index;
         if((index = id - 1000) < commonTexts.length) {
            return decodeText(commonTexts, index);
         }
      } else if(id >= 0 && id < levelTexts.length) {
         return decodeText(levelTexts, id);
      }

      return null;
   }

    private static String decodeText(byte[][] bank, int index) {
      try {
         if(index < 0 || index >= bank.length) {
            return "";
         } else {
            return new String(bank[index], "UTF-8");
         }
      } catch (Exception e) {
         return " ";
      }
   }

    private static void loadMinigame() throws Exception {
      if(frameTimer == 0) {
         applyLevelColor();
         openResource("/minigame");
         inputStream.readInt();
         boardActor = new Actor();
         markerSprite = new Actor();
         topButton = new Actor();
         bottomButton = new Actor();
         boardActor.sprite = new Font();
         boardActor.sprite.load(inputStream);
         boardActor.sprite.setMode(4);
         markerSprite.sprite = boardActor.sprite;
         topButton.sprite = markerSprite.sprite;
         bottomButton.sprite = markerSprite.sprite;
         Font.configure(3, 160);
         markerSprite.sprite.setMode(3);
         Font.configure(3, 160);
         topButton.sprite.setMode(3);
         Font.configure(3, 160);
         bottomButton.sprite.setMode(3);
         Font.configure(3, 160);
         minigameTexts = readByteArrays(inputStream);
         closeResource();
      } else if(frameTimer != 1 && frameTimer == 2) {
         startNewLevel();
         roundTime = 0L;
      }

      ++frameTimer;
   }

    private static void applyLevelColor() {
      Font.keepColorLevel();
      Font.resetColorLevel();
      // A negative level plays the first entry of fontColorIndices.
      if(level >= 0) {
         Font.setColorLevel(fontColorIndices[level]);
      } else {
         Font.setColorLevel(fontColorIndices[0]);
      }

      Font.applyColorLevel();
   }

    private static void setMinigamePhase(int phase) {
      minigamePhase = phase;
      needsRedraw = true;
   }

    private static void updateMinigame() {
      if(leftSoftKeyText == 1019 && isKeyPressed(32768)) {
         changeScreen(18);
      } else {
         // Play input is read only from round 10 on; phase 6 resets minigameRound to 10.
         if(minigameRound >= 10) {
            updateMinigamePhase();
         }

      }
   }

    private static void updateMinigamePhase() {
      switch(minigamePhase) {
      case 0:
         if(isKeyPressed(16416)) {
            // While textPageState is 0, a press only sets it to 1 and the next press acts.
            // resetTextState puts it back to -1.
            if(textPageState == 0) {
               textPageState = 1;
               return;
            }

            if(messageId == 2005) {
               setMinigamePhase(1);
               setSoftKeys(1019, -1);
               roundTime = 0L;
               messageId = -1;
            } else {
               messageId = 2005;
            }

            resetTextState();
         }
         break;
      case 1:
         ++ticksSinceHint;
         roundTime += frameDuration;
         // roundTime carries over into the next round through phase 7, minus the deduction made
         // there. Reaching 50000 ends the round as lost and starts the wave.
         if(roundTime >= 50000L) {
            setMinigamePhase(2);
            setSoftKeys(-1, -1);
            roundWon = false;
            initWave();
            stopSound();
            playSound(-1);
            return;
         }

         if(isKeyPressed(8256)) {
            // The cursor stays within the board. The previous position is recorded only on a real
            // move, so drawMinigame can repaint the old tile.
            if(cursorX < boardCols - 1) {
               prevCursorX = cursorX;
               ++cursorX;
            }
         } else if(isKeyPressed(4112)) {
            if(cursorX > 0) {
               prevCursorX = cursorX;
               --cursorX;
            }
         } else if(isKeyPressed(1028)) {
            if(cursorY > 0) {
               prevCursorY = cursorY;
               --cursorY;
            }
         } else if(isKeyPressed(2304)) {
            if(cursorY < boardRows - 1) {
               prevCursorY = cursorY;
               ++cursorY;
            }
         } else if(isKeyPressed(16416)) {
            playSound(3);
            tiles[cursorY * boardCols + cursorX] = rotateBits(tiles[cursorY * boardCols + cursorX], 1);
            clearVisited();
            if(randomRange(0, 100) < 50 && ticksSinceHint > 15) {
               ticksSinceHint = 0;
               overlayState = 2;
               messageId = 2006 + randomRange(0, 4);
               textPadding = 0;
               textPageState = -1;
            }

            if(traceRoute(boardCols - 1, boardRows - 1, 1, 0, 0, 4)) {
               roundWon = true;
               stopSound();
               playSound(-1);
               setMinigamePhase(2);
               setSoftKeys(-1, -1);
            }

            traceRoute(0, 0, 4, boardCols - 1, boardRows - 1, 1);
         }
         break;
      case 2:
         setMinigamePhase(3);
         startRouteTrace();
         traceRoute(boardCols - 1, boardRows - 1, 1, 0, 0, 4);
         clearVisited();
         setSoftKeys(-1, -1);
         break;
      case 4:
         if(minigameFromMenu) {
            if(roundWon) {
               ++minigameRound;
               if(minigameRound > 17) {
                  // minigameRound is 18 here, so 15000 * 7 adds back the 15000 taken off at each of
                  // the seven advances through phase 7 (rounds 11 to 17). roundTime 40000 gives
                  // (40000 + 105000) / 1000 = 145, shown as 02:25. The sum is exact only when no
                  // deduction was clamped at zero.
                  finalTime = (int)((roundTime + (long)(15000 * (minigameRound - 11))) / 1000L);
                  setMinigamePhase(8);
                  setSoftKeys(1037, -1);
                  return;
               }

               setMinigamePhase(7);
            } else {
               setMinigamePhase(6);
            }

            setSoftKeys(1037, 1013);
         } else if(isKeyPressed(16416)) {
            if(textPageState == 0) {
               textPageState = 1;
               return;
            }

            setMinigamePhase(5);
            setSoftKeys(-1, -1);
            resetTextState();
         }
         break;
      case 5:
         if(roundWon) {
            changeScreen(5);
         } else {
            resetToMenu();
         }

         stopSound();
         clearLevelData();
         releaseAssets();
         minigameFromMenu = false;
         break;
      case 6:
         if(isKeyPressed(32768)) {
            stopSound();
            minigameRound = 10;
            clearLevelData();
            setSoftKeys(-1, -1);
            startNewLevel();
            setMinigamePhase(1);
            setSoftKeys(1019, -1);
            messageId = -1;
            roundTime = 0L;
            return;
         }

         if(isKeyPressed(65536)) {
            stopSound();
            releaseAssets();
            changeScreen(6);
            minigameFromMenu = false;
         }
         break;
      case 7:
         if(isKeyPressed(32768)) {
            stopSound();
            roundTime -= 15000L;
            if(roundTime < 0L) {
               roundTime = 0L;
            }

            clearLevelData();
            setSoftKeys(-1, -1);
            startNewLevel();
            setMinigamePhase(1);
            setSoftKeys(1019, -1);
            messageId = -1;
            return;
         }

         if(isKeyPressed(65536)) {
            stopSound();
            releaseAssets();
            changeScreen(6);
            minigameFromMenu = false;
         }
         break;
      case 8:
         if(isKeyPressed(32768)) {
            stopSound();
            releaseAssets();
            changeScreen(6);
            minigameFromMenu = false;
         }
         break;
      default:
         break;
      }

   }

    private static void clearLevelData() {
      tiles = null;
      visited = null;
      pathDirs = null;
      bubbles = null;
      roundWon = false;
   }

    private static void releaseAssets() {
      minigameTexts = null;
      Font.releaseBank(4);
      boardActor = null;
      markerSprite = null;
      topButton = null;
      bottomButton = null;
   }

    private static void updateMode() {
      drawMinigame();
   }

    private static void drawMessageBox(String text) {
      graphics.setColor(-16777216);
      int height = textFont.wrappedHeight(text, 210) + 8;
      graphics.fillRect(0, 88 - height / 2 - 1, 220, height + 1);
      fillTranslucentRect(graphics, 0, 88 - height / 2, 220, height, 5409140, 75);
      textFont.drawStringWrapped(graphics, text, 110, 88, 210, Graphics.HCENTER | Graphics.VCENTER);
   }

    private static void drawMinigame() {
      switch(minigamePhase) {
      case 0:
         drawBoard();
         drawBoardSprites();
         drawAllTiles(false);
         drawInfoPanel();
         break;
      case 1:
         drawBoard();
         drawBoardSprites();
         drawAllTiles(false);
         if(prevCursorX != cursorX || prevCursorY != cursorY) {
            redrawTile(prevCursorY, prevCursorX);
            prevCursorX = cursorX;
            prevCursorY = cursorY;
         }

         redrawTile(cursorY, cursorX);
         drawCursorAt(cursorY, cursorX);
         break;
      case 2:
         drawBoard();
         drawBoardSprites();
         drawAllTiles(false);
         // Cleared here. setMinigamePhase(3) in the next update sets it again, so phase 3 draws the
         // board once before animating.
         needsRedraw = false;
         break;
      case 3:
         if(needsRedraw) {
            drawBoard();
            drawBoardSprites();
            needsRedraw = false;
         }

         if(roundWon) {
            if((topPressed || updateTopButton()) && updateCursorSprite() && updateBottomButton()) {
               setMinigamePhase(4);
               topPressed = false;
            }
         } else {
            drawWaveBackground();
            if(waveDone) {
               setMinigamePhase(4);
            }
         }
         break;
      case 4:
         drawBoard();
         drawBoardSprites();
         if(!minigameFromMenu) {
            if(roundWon) {
               messageId = 2011;
            } else {
               messageId = 2012;
            }

            drawInfoPanel();
         }
         break;
      case 6:
         drawBoard();
         drawBoardSprites();
         drawMessageBox(getText(2014));
         break;
      case 7:
         drawBoard();
         drawBoardSprites();
         drawMessageBox(getText(2013));
         break;
      case 8:
         drawBoard();
         drawBoardSprites();
         drawMessageBox(getText(2015) + "\n" + (finalTime / 60 < 10?"0":"") + finalTime / 60 + ":" + (finalTime % 60 < 10?"0":"") + finalTime % 60);
         return;
      default:
         break;
      }

   }

    private static byte randomMask() {
      int first = randomRange(0, 4);
      int second = randomRange(0, 4);
      if(first == second) {
         second = (second + 1) % 4;
      }

      return (byte)(1 << first | 1 << second);
   }

    private static void startNewLevel() {
      initBoard();
      cursorY = 0;
      cursorX = 0;
      prevCursorY = 0;
      prevCursorX = 0;
      clearVisited();
      traceRoute(boardCols - 1, boardRows - 1, 1, 0, 0, 4);
      traceRoute(0, 0, 4, boardCols - 1, boardRows - 1, 1);
      setMinigamePhase(0);
      messageId = 2004;
   }

    private static void initBoard() {
        // minigameRound 10 picks the first pair, and with eight pairs only 10 to 17 are in range.
        // boardCols is the column count and boardRows the row count.
        int idx = (minigameRound - 10);
        boardCols = boardSizes[idx << 1];
        boardRows = boardSizes[((idx << 1) + 1)];
        maxRouteLength = ((boardCols >= boardRows) ? (((boardCols) - 1) * boardRows) : ((boardRows - 1) * boardCols));
        boardX = (52 + ((6 - boardCols) * 9));
        boardY = (40 + ((4 - boardRows) * 9));
        tiles = new byte[(boardCols * boardRows)];
        visited = new boolean[(boardCols * boardRows)];
        pathDirs = new byte[(maxRouteLength + 1)];
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                tiles[(row * boardCols + col)] = randomMask();
            }

        }

        routeLength = 0;
        pathDirs[routeLength++] = 1;
        solvePath(0, 0, routeLength, (boardCols - 1), (boardRows - 1));
        pathDirs[routeLength++] = 1;
        int x = 0;
        int y = 0;

        // Each route cell gets the side it was entered from (the previous move rotated by 2, i.e.
        // reversed) plus the side it leaves by. For example, a down move followed by a right move
        // gives 4 | 8 = 12. If the search found nothing, routeLength stays 1 and only cell (0, 0)
        // is set, to the straight 5.
        for (int i = 1; i < routeLength; i++) {
            int mask = rotateBits(pathDirs[(i - 1)], 2) | pathDirs[i];
            tiles[(y * boardCols + x)] = (byte) mask;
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
        scrambleBoard();
    }

    /**
     * Depth-first search for a route from (xPos, yPos) to the target cell that visits no cell
     * twice. On success, pathDirs[counter...] holds the move out of each cell, and routeLength is
     * the slot for the target's exit. A call with counter at maxRouteLength fails, so filled slots
     * stay below maxRouteLength and fit pathDirs together with its two fixed ends.
     */
    private static boolean solvePath(int xPos, int yPos, int counter, int finalXPos, int finalYPos) {
        if (counter >= maxRouteLength) {
            return false;
        }
        if (!((xPos >= 0) && (xPos < boardCols) && (yPos >= 0) && (yPos < boardRows))) {
            return false;
        }
        if (visited[(yPos * boardCols + xPos)]) {
            return false;
        }
        if ((xPos == finalXPos) && (yPos == finalYPos)) {
            routeLength = counter;
            return true;
        }
        byte dir = (byte) (1 << randomRange(0, 3));
        visited[(yPos * boardCols + xPos)] = true;
        for (int times = 0; times < 4; times++) {
            switch (dir) {
                case 1:
                    if (solvePath(xPos, (yPos + 1), (counter + 1), finalXPos, finalYPos)) {
                        pathDirs[counter] = dir;
                        return true;
                    }
                    break;
                case 2:
                    if (solvePath((xPos - 1), yPos, (counter + 1), finalXPos, finalYPos)) {
                        pathDirs[counter] = dir;
                        return true;
                    }
                    break;
                case 4:
                    if (solvePath(xPos, (yPos - 1), (counter + 1), finalXPos, finalYPos)) {
                        pathDirs[counter] = dir;
                        return true;
                    }
                    break;
                case 8:
                    if (solvePath((xPos + 1), yPos, (counter + 1), finalXPos, finalYPos)) {
                        pathDirs[counter] = dir;
                        return true;
                    }
                    break;
            }
            dir = rotateBits(dir, 1);
        }
        visited[(yPos * boardCols + xPos)] = false;
        return false;
    }

    private static int mapTileFrame(int mask) {
        int frame = -1;
        if (mask == 5) {
            frame = 0;
        } else if (mask == 10) {
            frame = 4;
        } else if (mask == 3) {
            frame = 8;
        } else if (mask == 9) {
            frame = 12;
        } else if (mask == 12) {
            frame = 16;
        } else if (mask == 6) {
            frame = 20;
        }
        return frame;
    }

    private static void drawLineColor(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillRectColor(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawArcColor(int x, int y, int width, int height, int startAngle, int arcAngle, int color) {
        graphics.setColor(color);
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    private static void drawInfoPanel() {
        // messageId of -1 hides the panel.
        if (messageId != -1) {
            graphics.setColor(3483672);
            graphics.fillRect(5, 132, 210, 42);
            graphics.setColor(16777215);
            graphics.drawRect(5, 132, 210, 42);
            drawScrollingText(getText(messageId), 11, 136, 170, 41);
            // The corner icon shows frame 3 once all lines are out, or frame 4 when textPageState
            // is 0.
            if (menuSelection >= textLineMax || textPageState == 0) {
                if (textPageState == 0) {
                    hudActor.setAnimation(4);
                } else {
                    hudActor.setAnimation(3);
                }
                hudActor.sprite.drawAnimFrame(graphics, hudActor.animIndex, hudActor.frameIndex, 207, 178, 0, 0, 0);
                hudActor.nextFrame();
            }
        }
    }

    private static void drawBoard() {
        graphics.setClip(0, 0, 220, 176);
        if (needsRedraw) {
            drawEntityAt(graphics, boardActor, 25, 111, 60);
            needsRedraw = false;
        } else {
            graphics.setColor(8940859);
            graphics.fillRect(boardX, boardY + 9, boardCols * 19, boardRows * 19);
        }
        graphics.setClip(0, 0, 220, 176);
        if (minigamePhase != 0) {
            textFont.drawString(graphics, getText(2016), 66, 2, Graphics.TOP | Graphics.RIGHT);
            graphics.setColor(16770048);
            graphics.fillRect(69, 4, 102, 4);
            graphics.setColor(4399623);
            graphics.fillRect(70, 5, 100, 2);
            // The bar fills with the elapsed share of 50000 across 100 px, so roundTime 12500 gives
            // 75.
            int filledWidth = (int) (((50000L - roundTime) * 100L) / 50000L);
            graphics.setColor(16711680);
            graphics.fillRect(70, 5, filledWidth, 2);
        }
    }

    private static void drawTile(int row, int col, boolean showOverlay) {
        byte mask = tiles[(row * boardCols + col)];
        int frame = (mapTileFrame(mask) >= 0) ? (mapTileFrame(mask) + 26) : 0;
        if ((showOverlay) && frame != 0) {
            drawEntityAt(graphics, boardActor, frame, (boardX + (col * 19)), (boardY + (row * 19)));
        }
    }

    private static void drawAllTiles(boolean includeUnvisited) {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                if (visited[(row * boardCols + col)]) {
                    drawTile(row, col, true);
                } else if (includeUnvisited) {
                    drawTile(row, col, false);
                }
            }

        }

    }

    private static void redrawTile(int row, int col) {
        drawTileBase(row, col, tiles[(row * boardCols + col)]);
        drawTile(row, col, visited[(row * boardCols + col)]);
    }

    private static void drawTileBase(int row, int col, int mask) {
        int frame;
        if ((frame = mapTileFrame(mask)) >= 0) {
            drawEntityAt(graphics, boardActor, frame, (boardX + (col * 19)), (boardY + (row * 19)));
        }
    }

    private static void drawCursorAt(int row, int col) {
        drawEntityAt(graphics, markerSprite, 24, (boardX + (col * 19)), (boardY + (row * 19)));
        markerSprite.nextFrame();
    }

    private static void drawBoardSprites() {
        int index = 0;
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                drawTileBase(row, col, tiles[index++]);
            }

        }

        drawEntityAt(graphics, topButton, 50, (boardX + 57), (boardY + 14));
        drawEntityAt(graphics, bottomButton, 52, ((boardX + (boardCols * 19)) - 57), ((boardY + (boardRows * 19)) - 62));
    }

    // Rotates a 4-bit direction mask left by the given number of steps.
    private static byte rotateBits(int value, int amount) {
        int shifted;
        return (byte) ((((shifted = (value << (amount % 4)))) & 0xf) | ((shifted >> 4) & 0xf));
    }

    private static void scrambleBoard() {
        for (int i = 0; i < (boardRows * boardCols); i++) {
            tiles[i] = rotateBits(tiles[i], randomRange(0, 4));
        }

    }

    private static void clearVisited() {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                visited[(row * boardCols + col)] = false;
            }

        }

    }

    private static void setCursor(int col, int row, int entrySide) {
        traceCol = col;
        traceRow = row;
        traceEntrySide = entrySide;
    }

    /**
     * traceEntrySide is the side the cursor enters the current cell through. The step fails if the
     * cell has no opening there, was already traversed, or exits off the board. Otherwise it marks
     * the cell, moves to the neighbour and sets the entry side to the reverse of the exit.
     */
    private static boolean moveCursorStep() {
        int cell = (traceRow * boardCols + traceCol);
        if ((tiles[cell] & traceEntrySide) != 0) {
            traceEntrySide = ((tiles[cell]) & (~traceEntrySide));
            if (visited[cell]) {
                return false;
            }
            visited[cell] = true;
            switch (traceEntrySide) {
                case 1:
                    if (traceRow < boardRows - 1) {
                        traceRow++;
                        break;
                    } else {
                        return false;
                    }
                case 2:
                    if (traceCol > 0) {
                        traceCol--;
                        break;
                    } else {
                        return false;
                    }
                case 4:
                    if (traceRow > 0) {
                        traceRow--;
                        break;
                    } else {
                        return false;
                    }
                case 8:
                    if (traceCol < boardCols - 1) {
                        traceCol++;
                    } else {
                        return false;
                    }
            }
            traceEntrySide = rotateBits(traceEntrySide, 2);
            return true;
        }
        return false;
    }

    /**
     * Follows the route from (col, row) as far as it goes. Reports whether it stopped at (endCol,
     * endRow) with entry side endSide, and leaves visited set on every cell passed.
     */
    private static boolean traceRoute(int col, int row, int entrySide, int endCol, int endRow,
                                        int endSide) {
        setCursor(col, row, entrySide);
        while (moveCursorStep()) ;
        if ((traceCol == endCol) && (traceRow == endRow) && (traceEntrySide == endSide)) {
            return true;
        }
        return false;
    }

    private static void startRouteTrace() {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                visited[(row * boardCols + col)] = false;
            }

        }

        clearVisited();
        setCursor((boardCols - 1), (boardRows - 1), 1);
        cursorFrame = computeSpriteFrame(traceCol, traceRow, traceEntrySide);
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
        drawEntityAt(graphics, bottomButton, 53, ((boardX + (boardCols * 19)) - 57), ((boardY + (boardRows * 19)) - 62));
        bottomButton.nextFrame();
        if (bottomButton.animationEnded()) {
            return true;
        }
        return false;
    }

    private static boolean updateCursorSprite() {
        if (cursorMoving) {
            if (!moveCursorStep()) {
                return true;
            }
            cursorFrame = computeSpriteFrame(traceCol, traceRow, traceEntrySide);
            cursorMoving = false;
        }
        drawEntityAt(graphics, boardActor, mapTileFrame(tiles[(traceRow * boardCols + traceCol)]) + cursorFrame, (boardX + (traceCol * 19)), (boardY + (traceRow * 19)));
        boardActor.nextFrame();
        if (boardActor.animationEnded()) {
            cursorMoving = true;
            boardActor.setAnimation(0);
        }
        return false;
    }

    private static int computeSpriteFrame(int col, int row, int mask) {
        byte tile = tiles[(row * boardCols + col)];
        return ((mask) < ((tile) & (~mask))) ? 2 : 3;
    }

    private static void initWave() {
        waveStartPhase = randomRange(0, 180);
        waterTop = 176;
        waveDone = false;
        bubbleDelay = 0;
        lastBubbleTime = (int) System.currentTimeMillis();
        bubbles = new int[5];
    }

    private static void drawWaveBackground() {
        int amplitude = (cos(hintWidth) * 6) >> 8;
        graphics.setClip(0, 0, 220, 176);
        if (!waveDone) {
            hintWidth += 5;
            wavePhase = waveStartPhase;
            for (int x = 0; x < 220; x++) {
                if ((x % 5) == 0) {
                    int waveOffset = (sin(wavePhase) * amplitude) >> 8;
                    fillRectColor(x, (waterTop + waveOffset), 5, (176 - (waterTop + waveOffset)), 4554741);
                    drawLineColor(x, (waterTop + waveOffset), (x + 5), (waterTop + waveOffset), 16777215);
                    wavePhase += 2;
                    if (wavePhase > 180) {
                        hintWidth++;
                        amplitude = (cos(hintWidth) * 5 + 1) >> 8;
                        wavePhase %= 180;
                    }
                    int count = randomRange(1, 5);
                    for (int j = 0; j < count; j++) {
                        int size = randomRange(4, 8);
                        drawArcColor(randomRange(x - size, (x + 5) - size), (waterTop + waveOffset) + j * 3, size, size, 0, 360, 0xffffff);
                    }

                }
            }

            waveStartPhase += 10;
            waveStartPhase %= 256;
            waterTop -= 10;
            if (waterTop < 0) {
                waveDone = true;
            }
        } else {
            fillRectColor(0, 0, 220, 176, 4554741);
        }
        if ((int) System.currentTimeMillis() - lastBubbleTime > bubbleDelay) {
            bubbleDelay = randomRange(13, 20) * 100;
            lastBubbleTime = (int) System.currentTimeMillis();
            spawnBubble();
        }
        updateBubbles();
    }

    // Each bubble packs column, phase, height and size into one int, a byte each.
    private static void spawnBubble() {
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] == 0) {
                bubbles[i] = ((randomRange(0, 11) & 0xff) << 24) | ((randomRange(0, 256) & 0xff) << 16) | (randomRange(0, 5) & 0xff);
                return;
            }
        }

    }

    private static void updateBubbles() {
        graphics.setClip(0, 0, 220, 176);
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] != 0) {

                int column = (bubbles[i] >> 24) & 0xff;
                int phase = (bubbles[i] >> 16) & 0xff;
                int height = (bubbles[i] >> 8) & 0xff;
                int size = bubbles[i] & 0xff;
                drawArcColor(220 * column / 10 + ((cos(phase) * (size + 5)) >> 8), 176 - 176 * height / 100, 2 * size + 4, 2 * size + 4, 0, 360, 0xffffff);
                height += size + 4;
                phase = (phase + 30) % 256;

                if (height > 100) {
                    bubbles[i] = 0;
                } else {
                    bubbles[i] = ((column & 0xff) << 24) | ((phase & 0xff) << 16) | ((height & 0xff) << 8) | (size & 0xff);
                }
            }
        }

    }

    public static boolean isSoundEnabled() {
        return false;
    }

    private static void resetFade() {
        fadeState = 0;
    }

    private static void loadVersionText() {
        scrollText = getText(1030);
        int index = 0;
        if ((index = scrollText.indexOf("X.X.X")) >= 0) {
            scrollText = scrollText.substring(0, index) + GloftMUM3.instance
                    .getAppProperty("MIDlet-Version") + scrollText.substring(index + 5);
        }
        textFont.wrapLines(scrollText, 220);
        scrollTextHeight = Font.lineHeight;
    }

    private static void drawScrollText() {
        graphics.setClip(0, 0, 220, 177);
        fillColorRect(0, 0, 0, 220, 177);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 220, 176);
        textFont.colorIndex = 0;
        textFont.drawStringWrapped(graphics, scrollText, 110, 176 - scrollOffset, 220, Graphics.HCENTER | Graphics.TOP);
        scrollOffset += scrollSpeed;
        // Restarts from the bottom once the text has moved scrollTextHeight past the top edge. Each
        // frame moves scrollSpeed px.
        if (scrollOffset - 176 >= scrollTextHeight) {
            scrollOffset = 0;
        }
    }

    private static void handleScrollInput() {
        if (isKeyPressed(0x10000)) {
            changeScreen(6);
            scrollText = null;
            scrollOffset = 0;
            return;
        }
        if (isKeyPressed(2304)) {
            if (scrollSpeed < maxScrollSpeed) {
                scrollSpeed++;
            }
            return;
        }
        if (isKeyPressed(1028)) {

            if (scrollSpeed > 1) {
                scrollSpeed--;
            }
        }
    }

    private static void handleOptionsInput() {
        if (isKeyPressed(0x10000)) {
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
            if (menuItems[menuIndex] == 1055) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playSound(3);
                } else {
                    stopSound();
                }
            } else if (menuItems[menuIndex] == 1056) {
                vibrationOn = !vibrationOn;
            } else if (menuItems[menuIndex] == 1065) {
                difficulty++;
                // Difficulty cycles through 0 to 1, or 0 to 2 when hardModeUnlocked is set.
                if (difficulty > (hardModeUnlocked ? 2 : 1)) {
                    difficulty = 0;
                }
            } else if (menuItems[menuIndex] == 1077) {
                changeScreen(14);
                promptTextId = 1078;
            }
            needsRedraw = true;
            if (menuItems[menuIndex] != 1055) {
                playSound(9);
            }

            return;
        }

        if (isKeyPressed(1028)) {
            playSound(3);
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
            needsRedraw = true;
            return;
        }
        if (isKeyPressed(2304)) {
            playSound(3);
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }
            needsRedraw = true;
        }
    }

    private static void drawOptionsMenu() {
        highlightPulse = oscillate(highlightPulse, 55, 20);
        int firstRowY = 88 - ((menuItems.length - 1) * 11) / 2;
        if (!needsRedraw && lastScreen != 11 && lastScreen != 18) {
            graphics.setClip(0, firstRowY + 12 * menuIndex - 5, 220, 11);
            drawDimmedBackground();
            drawRowHighlight(graphics, 0, firstRowY + 12 * menuIndex - 5, 220, 11, 16411947, highlightPulse);
            if (menuItems[menuIndex] == 1055) {
                textFont.drawString(graphics, (new StringBuffer()).append(getText(menuItems[menuIndex])).append(" ").append(soundEnabled ? getText(1057) : getText(1058)).toString(), 110, firstRowY + 12 * menuIndex, Graphics.HCENTER | Graphics.VCENTER);
            } else if (menuItems[menuIndex] == 1056) {
                textFont.drawString(graphics, (new StringBuffer()).append(getText(menuItems[menuIndex])).append(" ").append(vibrationOn ? getText(1057) : getText(1058)).toString(), 110, firstRowY + 12 * menuIndex, Graphics.HCENTER | Graphics.VCENTER);
            } else if (menuItems[menuIndex] == 1065) {
                textFont.drawString(graphics, (new StringBuffer()).append(getText(menuItems[menuIndex])).append(" ").append(getText(difficulty + 1062)).toString(), 110, firstRowY + 12 * menuIndex, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                textFont.drawString(graphics, getText(menuItems[menuIndex]), 110, firstRowY + 12 * menuIndex, Graphics.HCENTER | Graphics.VCENTER);
            }

        } else {
            graphics.setClip(0, 0, 220, 176);
            if (lastScreen == 11 || lastScreen == 18) {
                drawMenuBackground();
            } else {
                drawDimmedBackground();
            }
            for (int i = 0; i < menuItems.length; i++) {
                textFont.colorIndex = 0;
                if (i == menuIndex) {
                    drawRowHighlight(graphics, 0, firstRowY + 12 * i - 5, 220, 11, 16411947, highlightPulse);
                } else {
                    drawRowHighlight(graphics, 0, firstRowY + 12 * i - 5, 220, 11, 0x000000, 20);
                }
                if (menuItems[i] == 1055) {
                    textFont.drawString(graphics, (new StringBuffer()).append(getText(menuItems[i])).append(" ").append(soundEnabled ? getText(1057) : getText(1058)).toString(), 110, firstRowY + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
                } else if (menuItems[i] == 1056) {
                    textFont.drawString(graphics, (new StringBuffer()).append(getText(menuItems[i])).append(" ").append(vibrationOn ? getText(1057) : getText(1058)).toString(), 110, firstRowY + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
                } else if (menuItems[i] == 1065) {
                    textFont.drawString(graphics, (new StringBuffer()).append(getText(menuItems[i])).append(" ").append(getText(difficulty + 1062)).toString(), 110, firstRowY + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    textFont.drawString(graphics, getText(menuItems[i]), 110, firstRowY + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            needsRedraw = false;
        }
    }

    private static void handleDataErasedInput() {
        if (isKeyPressed(0x10000)) {
            changeScreen(16);
        }
    }

    private static void drawDataErased() {
        if (needsRedraw) {
            drawDimmedBackground();
            textFont.colorIndex = 0;
            textFont.drawString(graphics, getText(1079), 110, 75, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static void handleDifficultyMenuInput() {
        if (isKeyPressed(1028)) {
            playSound(3);
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
            needsRedraw = true;
            return;
        }
        if (isKeyPressed(2304)) {
            playSound(3);
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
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
            difficulty = menuIndex;
            startLoading(5);
            menuIndex = 0;
            needsRedraw = true;
        }
    }

    private static void drawDifficultyMenu() {
        highlightPulse = oscillate(highlightPulse, 55, 20);
        int firstRowY = 88 - ((menuItems.length - 1) * 11) / 2;
        if (needsRedraw) {
            graphics.setClip(0, 0, 220, 176);
            drawDimmedBackground();
            textFont.drawString(graphics, getText(1066), 110, 22, Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < menuItems.length; i++) {
                textFont.colorIndex = 0;
                if (i == menuIndex) {
                    drawRowHighlight(graphics, 0, firstRowY + 12 * i - 5, 220, 11, 16411947, highlightPulse);
                } else {
                    drawRowHighlight(graphics, 0, firstRowY + 12 * i - 5, 220, 11, 0x000000, 20);
                }
                textFont.drawString(graphics, getText(menuItems[i]), 110, firstRowY + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
            }

            needsRedraw = false;
            return;
        }
        graphics.setClip(0, firstRowY + 12 * menuIndex - 5, 220, 11);
        drawDimmedBackground();
        drawRowHighlight(graphics, 0, firstRowY + 12 * menuIndex - 5, 220, 11, 16411947, highlightPulse);
        textFont.drawString(graphics, getText(menuItems[menuIndex]), 110, firstRowY + 12 * menuIndex, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawHelpPage() {
		if (!needsRedraw) {
			return;
		}
		if (lastScreen == 6) {
			drawDimmedBackground();
		} else {
			graphics.setClip(0, 0, 220, 177);
			fillColorRect(0, 0, 0, 220, 177);
		}
		textFont.drawStringWrapped(graphics, getText(1072 + menuIndex), 110, 78, 176, Graphics.HCENTER | Graphics.VCENTER);
		textFont.drawString(graphics, new StringBuffer().append(menuIndex + 1).append("   ").append(helpPageCount).toString(), 110, 155, Graphics.HCENTER | Graphics.VCENTER);
		textFont.drawFrame(graphics, 47, 110 - (textFont.glyphBoxes[190] & 0xff) / 2, Font.lastLineTop, 0);
		hudActor.sprite.drawAnimFrame(graphics, 19, animFrame % hudActor.sprite.frameCount(19), 110, 155, 0, 0, 0);
	}

    private static void handleHelpInput() {
		if (isKeyPressed(4112)) {
			menuIndex--;
			// This wraps to the last level. With helpPageCount 0 it leaves menuIndex at -1.
			if (menuIndex < 0) {
				menuIndex = helpPageCount - 1;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(8256)) {
			menuIndex++;
			if (menuIndex > helpPageCount - 1) {
				menuIndex = 0;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(65536)) {
			changeScreen(lastScreen);
			return;
		}
	}

    private static void updateTransitionToMain() {
		if (frameTimer++ > 25) {
			prepareSpecial();
			changeScreen(27);
			introSprite = null;
			introEntity = null;
			frameTimer = 0;
			return;
		}
		return;
	}

    private static void updateTransitionToOptions() {
		if (frameTimer++ > 12) {
			changeScreen(2);
			introSprite = null;
			introEntity = null;
			frameTimer = 0;
			return;
		}
		return;
	}

    private static void drawLogoEnd() {
		graphics.setClip(0, 0, 220, 177);
		fillColorRect(16777215, 0, 0, 220, 177);
		if (introEntity != null) {
			introEntity.setAnimation(2);
			introEntity.draw(graphics);
			introEntity.nextFrame();
		}
	}

    private static void drawNotice() {
		if (!needsRedraw) {
			return;
		}
		needsRedraw = false;
		graphics.setClip(0, 0, 220, 177);
		fillColorRect(16777215, 0, 0, 220, 177);
		textFont.colorIndex = 5;
		textFont.drawStringWrapped(graphics, new StringBuffer().append(getText(1084)).append("\n\n").append(getText(1085)).toString(), 110, 88, 220, Graphics.HCENTER | Graphics.VCENTER);
		textFont.colorIndex = 0;
	}

    private static void drawSoundQuestion() {
		fillColorRect(16777215, 0, 0, 220, 176);
		textFont.colorIndex = 5;
		textFont.drawString(graphics, getText(1033), 110, 70, Graphics.HCENTER | Graphics.BOTTOM);
		highlightPulse = oscillate(highlightPulse, 55, 20);
		for (int i = 0; i < 2; i++) {
			drawRowHighlight(graphics, 0, 79 + 12 * i - 5, 220, 11, 16777215, 20);
			if (i == optionIndex) {
				drawRowHighlight(graphics, 0, 79 + 12 * i - 5, 220, 11, 16411947, highlightPulse);
			}
			textFont.drawString(graphics, getText(1031 + i), 110, 79 + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

    private static void handleSoundQuestionInput() {
		if (isKeyPressed(1028)) {
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = 1;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(2304)) {
			optionIndex++;
			if (optionIndex > 1) {
				optionIndex = 0;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(49184)) {
			if (optionIndex == 1) {
				soundEnabled = false;
			} else {
				soundEnabled = true;
			}
			prepareSpecial();
			playSound(9);
			changeScreen(3);
			playSound(0);
			return;
		}
		return;
	}

    private static void handleMinigameMenuInput() {
		if (isKeyPressed(65536)) {
			playSound(9);
			changeScreen(6);
			return;
		} else if (isKeyPressed(49184)) {
			playSound(9);
			minigameFromMenu = true;
			startLoading(9);
			minigameRound = 10;
			return;
		}
		return;
	}

    private static void drawMinigameMenu() {
		drawDimmedBackground();
		highlightPulse = oscillate(highlightPulse, 55, 20);
		// vertically centre the menu entries
		int top = 88 - (menuItems.length - 1) * 11 / 2;
		for (int i = 0; i < menuItems.length; i++) {
			textFont.colorIndex = 0;
			drawRowHighlight(graphics, 0, top + 12 * i - 5, 220, 11, 0, 20);
			if (i == menuIndex) {
				drawRowHighlight(graphics, 0, top + 12 * i - 5, 220, 11, 16411947, highlightPulse);
			}
			textFont.drawString(graphics, getText(menuItems[i]), 110, top + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

    private static void handleBackInput() {
		if (isKeyPressed(65536)) {
			changeScreen(6);
			return;
		}
	}

    private static void drawHighScores() {
		drawDimmedBackground();
		fillColorRect(0, 0, -5, 220, 20);
		textFont.colorIndex = 2;
		textFont.drawString(graphics, getText(1038), 110, 5, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setClip(0, 19, 220, 142);
		// Rows are 18 pixels apart, offset by highScoreListY and clipped to the band below the title
		// bar.
		for (int i = 0; i < 7; i++) {
			textFont.colorIndex = 0;
			textFont.drawString(graphics, new StringBuffer().append(getText(1083)).append(" ").append(i + 1).toString(), 27, highScoreListY + i * 18, Graphics.TOP | Graphics.LEFT);
			textFont.colorIndex = 2;
			textFont.drawString(graphics, formatNumber(highScores[i]), 193, highScoreListY + i * 18, Graphics.TOP | Graphics.RIGHT);
		}
		graphics.setClip(0, 0, 220, 176);
	}

    private static void drawYesNoQuestion() {
		if (needsRedraw) {
			if (lastScreen == 6) {
				drawDimmedBackground();
			} else if (lastScreen == 11 || lastScreen == 18) {
				drawMenuBackground();
			} else if (lastScreen == 16) {
				drawDimmedBackground();
			}
		}
		textFont.colorIndex = 0;
		textFont.drawStringWrapped(graphics, getText(promptTextId), 110, 70, 205, Graphics.HCENTER | Graphics.BOTTOM);
		highlightPulse = oscillate(highlightPulse, 55, 20);
		for (int i = 0; i < 2; i++) {
			drawRowHighlight(graphics, 0, 79 + 12 * i - 5, 220, 11, 0, 20);
			if (i == optionIndex) {
				drawRowHighlight(graphics, 0, 79 + 12 * i - 5, 220, 11, 16411947, highlightPulse);
			}
			textFont.drawString(graphics, getText(1031 + i), 110, 79 + 12 * i, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

    private static void handleYesNoQuestionInput() {
		if (isKeyPressed(1028)) {
			playSound(3);
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = 1;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(2304)) {
			playSound(3);
			optionIndex++;
			if (optionIndex > 1) {
				optionIndex = 0;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(49184)) {
			resetKeys();
			playSound(9);
			if (optionIndex == 1) {
				changeScreen(lastScreen);
				return;
			} else if (lastScreen == 6) {
				// Entries are matched by their text id rather than by position in menuItems or
				// pauseMenuItems.
				if (menuItems[menuIndex] == 1026) {
					exitRequested = true;
					return;
				} else if (menuItems[menuIndex] == 1022) {
					changeScreen(21);
					resetProgressKeepHardMode();
					saveState();
					return;
				}
			} else if (lastScreen == 11 || lastScreen == 18) {
				if (pauseMenuItems[menuIndex] == 1026) {
					exitRequested = true;
					return;
				} else if (pauseMenuItems[menuIndex] == 1015) {
					// Leaving from screen 18 also clears minigameFromMenu.
					if (lastScreen == 18) {
						minigameFromMenu = false;
					}
					loadTargetScreen = 6;
					frameTimer = 10;
					changeScreen(99);
					return;
				} else if (pauseMenuItems[menuIndex] == 1014) {
					clearSnapshotState();
					deathCount++;
					elapsedMillis = 0L;
					applyLevelColor();
					restoreLevelState();
					changeScreen(5);
					return;
				}
			} else if (lastScreen == 16) {
				changeScreen(19);
				resetProgress();
				saveState();
				return;
			}
		} else if (isKeyPressed(65536)) {
			playSound(9);
			changeScreen(lastScreen);
			return;
		}
		return;
	}

    private static void handleDialogInput() {
		if (titleMusicPending && Dialog.state != 0) {
			playSound(0);
			titleMusicPending = false;
		}
		int dialogKey = 0;
		if (isKeyPressed(1028)) {
			dialogKey = 21;
		} else if (isKeyPressed(2304)) {
			dialogKey = 32;
		} else if (isKeyPressed(4112)) {
			dialogKey = 23;
		} else if (isKeyPressed(8256)) {
			dialogKey = 24;
		} else if (isKeyPressed(65536)) {
			dialogKey = 26;
		} else if (isKeyPressed(49184)) {
			dialogKey = 25;
		}
		try {
			if (Dialog.handleKey(dialogKey)) {
				changeScreen(6);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

    private static void drawDialog() {
		try {
			Dialog.draw(graphics);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

    private static void handleMoreGamesQuestionInput() {
		if (isKeyPressed(49184)) {
			playSound(9);
			// linkAOpened is saved before the confirmation text is shown.
			if (Dialog.isVisible()) {
				changeScreen(24);
				linkAOpened = true;
				saveState();
				Dialog.showPrimary(getText(1029), 0);
				return;
			}
			changeScreen(6);
			return;
		}
		return;
	}

    private static void drawMoreGamesQuestion() {
		if (needsRedraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 220, 176);
			// The caller's colour is restored after the wrapped text is drawn.
			int previousColor = textFont.colorIndex;
			textFont.colorIndex = 3;
			textFont.drawStringWrapped(graphics, getText(1070), 110, 58, 220, Graphics.HCENTER | Graphics.TOP);
			textFont.colorIndex = previousColor;
		}
	}

    // Record layout: 7 flag/value bytes, 6 little-endian scores, lives byte, little-endian ammo
	public static void saveState() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("/mum", true);
			int offset = 0;
			saveBuffer[offset++] = (byte) (linkAOpened ? 1 : 0);
			saveBuffer[offset++] = (byte) (linkBOpened ? 1 : 0);
			saveBuffer[offset++] = (byte) level;
			saveBuffer[offset++] = (byte) difficulty;
			saveBuffer[offset++] = (byte) (hardModeUnlocked ? 1 : 0);
			saveBuffer[offset++] = (byte) unlockedLevelCount;
			saveBuffer[offset++] = (byte) (vibrationOn ? 1 : 0);
			for (int i = 0; i < 6; i++) {
				saveBuffer[offset++] = (byte) (highScores[i] & 255);
				saveBuffer[offset++] = (byte) ((highScores[i] & 0xFF00) >> 8);
				saveBuffer[offset++] = (byte) ((highScores[i] & 16711680) >> 16);
				saveBuffer[offset++] = (byte) ((highScores[i] & -16777216) >> 24);
			}
			saveBuffer[offset++] = (byte) lives;
			saveBuffer[offset++] = (byte) (ammo & 255);
			saveBuffer[offset++] = (byte) ((ammo & 0xFF00) >> 8);
			saveBuffer[offset++] = (byte) ((ammo & 16711680) >> 16);
			saveBuffer[offset] = (byte) ((ammo & -16777216) >> 24);
			store.setRecord(1, saveBuffer, 0, 36);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

    private static void loadState(boolean livesAndAmmoOnly) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("/mum", true)) != null && store.getNumRecords() > 0) {
				store.getRecord(1, saveBuffer, 0);
				int offset = 0;
				// Offsets 31 to 35 hold lives and the little-endian ammo; the full load does
				// not read them.
				if (livesAndAmmoOnly) {
					lives = saveBuffer[31] & 255;
					ammo = (saveBuffer[32] & 255) + ((saveBuffer[33] & 255) << 8) + ((saveBuffer[34] & 255) << 16) + ((saveBuffer[35] & 255) << 24);
				} else {
					linkAOpened = (saveBuffer[offset++] & 255) != 0;
					linkBOpened = (saveBuffer[offset++] & 255) != 0;
					level = saveBuffer[offset++];
					difficulty = saveBuffer[offset++] & 255;
					hardModeUnlocked = (saveBuffer[offset++] & 255) != 0;
					unlockedLevelCount = saveBuffer[offset++] & 255;
					vibrationOn = (saveBuffer[offset++] & 255) != 0;
					for (int i = 0; i < 6; i++) {
						highScores[i] = (saveBuffer[offset++] & 255) + ((saveBuffer[offset++] & 255) << 8) + ((saveBuffer[offset++] & 255) << 16) + ((saveBuffer[offset++] & 255) << 24);
					}
				}
			} else {
				store.addRecord(saveBuffer, 0, 36);
			}

			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

    private static void resetProgress() {
		// With progress, the Continue entry leaves the main menu, so the saved position moves up.
		if (hasProgress() && mainMenuIndex > 0) {
			mainMenuIndex--;
		}
		level = -1;
		lives = 3;
		ammo = 0;
		unlockedLevelCount = 0;
		difficulty = 1;
		hardModeUnlocked = false;
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = 0;
		}
		vibrationOn = true;
	}

    /**
	 * This does the same as resetProgress except that hardModeUnlocked is kept.
	 */
	private static void resetProgressKeepHardMode() {
		if (hasProgress() && mainMenuIndex > 0) {
			mainMenuIndex--;
		}
		level = -1;
		lives = 3;
		ammo = 0;
		unlockedLevelCount = 0;
		difficulty = 1;
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = 0;
		}
		vibrationOn = true;
	}

    public static final boolean isFinalStage() {
		if (6 == level) {
			return true;
		}
		return false;
	}

    // Draws a thick line into the 240x176 wrap-around back buffer, repeating it across the wrap edges
	public static void drawWrappedLine(int x1, int y1, int x2, int y2, int thickness, int color) {
		int originX = cameraX / 16 * 16;
		int originY = cameraY / 16 * 16;
		int startX = (x1 >> 8) - originX;
		int startY = (y1 >> 8) - originY;
		int wrapX = originX % 240;
		int wrapY = originY % 176;
		startX += wrapX;
		startY += wrapY;
		int endX = startX + (x2 - x1 >> 8);
		int endY = startY + (y2 - y1 >> 8);
		bufferGraphics.setColor(color);
		bufferGraphics.setClip(wrapX, wrapY, 240 - wrapX, 176 - wrapY);
		int i = 0;
		while (i < thickness) {
			bufferGraphics.drawLine(startX + i, startY + i / 2, endX + i, endY + i / 2);
			i++;
		}
		if (startX > 240 - wrapX || endX > 240 - wrapX) {
			bufferGraphics.setClip(0, wrapY, wrapX, 176 - wrapY);
			i = 0;
			while (i < thickness) {
				bufferGraphics.drawLine(startX + i - 240, startY + i / 2, endX + i - 240, endY + i / 2);
				i++;
			}
			if (startY > 176 - wrapY || endY > 176 - wrapY) {
				bufferGraphics.setClip(0, 0, wrapX, wrapY);
				i = 0;
				while (i < thickness) {
					bufferGraphics.drawLine(startX + i - 240, startY + i / 2 - 176, endX + i - 240, endY + i / 2 - 176);
					i++;
				}
			}
		}
		if (startY > 176 - wrapY || endY > 176 - wrapY) {
			bufferGraphics.setClip(wrapX, 0, 240 - wrapX, wrapY);
			i = 0;
			while (i < thickness) {
				bufferGraphics.drawLine(startX + i, startY + i / 2 - 176, endX + i, endY + i / 2 - 176);
				i++;
			}
		}
		bufferGraphics.setClip(0, 0, 240, 176);
	}

    // Numbers of 10000 and more get a space between each group of three digits
	private static String formatNumber(int value) {
		int digitCount = 0;
		String shortText = null;
		String separator = " ";
		String result = "";
		int magnitude = value;
		if (value <= 0) {
			magnitude = -magnitude;
		}
		if (magnitude < 10000) {
			shortText = new StringBuffer().append("").append(magnitude).toString();
			if (value < 0) {
				shortText = new StringBuffer().append("-").append(shortText).toString();
			}
			return shortText;
		}
		do {
			if (digitCount == 3) {
				result = new StringBuffer().append(separator).append(result).toString();
				digitCount = 0;
			}
			result = new StringBuffer().append("").append(magnitude % 10).append(result).toString();
			digitCount++;
		}
		while ((magnitude /= 10) > 0);
		if (value < 0) {
			result = new StringBuffer().append("-").append(result).toString();
		}
		return result;
	}

    private static void loadSounds() {
		try {
			releaseSound();
			DataInputStream stream;
			int clipCount;
			soundClips = new byte[clipCount = (stream = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"))).readUnsignedByte()][];
			for (int i = 0; i < clipCount; i++) {
				int length = stream.readInt();
				soundClips[i] = new byte[length];
				stream.readFully(soundClips[i], 0, length);
			}
			stream.close();
			currentSoundId = -1;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

    private static void releaseSound() {
		if (soundPlayer != null) {
			try {
				soundPlayer.close();
			} catch (Exception e) {
			}
		}
		soundClips = null;
		soundPlayer = null;
	}

    public static void playSound(int soundId) {
		if (soundEnabled && soundId >= 0) {
			try {
				// a playing clip is only interrupted by one with a lower id
				if (soundClips[soundId] != null && (soundPlayer == null || soundPlayer.getState() != Player.STARTED || currentSoundId > soundId)) {
					if (currentSoundId != soundId) {
						if (soundPlayer != null) {
							stopSound();
						}
						ByteArrayInputStream input = new ByteArrayInputStream(soundClips[soundId]);
						if (soundId >= 3) {
							soundPlayer = Manager.createPlayer(input, "audio/amr");
						} else {
							soundPlayer = Manager.createPlayer(input, "audio/midi");
						}
						soundPlayer.realize();
					} else {
						soundPlayer.stop();
					}
					soundPlayer.start();
					currentSoundId = soundId;
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	private static int stopSound() {
		try {
			if (soundPlayer == null) {
				return -1;
			}
			soundPlayer.stop();
			soundPlayer.deallocate();
			soundPlayer.close();
			soundPlayer = null;
			currentSoundId = -1;
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

    private static void pauseSound() {
		if (currentSoundId >= 0 && soundPlayer != null && soundPlayer.getState() == Player.STARTED) {
			pausedSoundId = currentSoundId;
			stopSound();
		}
	}

    private static void resumeSound() {
		if (pausedSoundId >= 0) {
			playSound(pausedSoundId);
			pausedSoundId = -1;
		}
	}

    public static void cancelPendingSound() {
		pendingSoundReset = -2;
	}

    /**
	 * Sprite ids 0 and 8 copy columns 3 and 4 into columns 0 and 1, and id 9 copies column 1 into
	 * column 0. Other ids, or the BLOOD property "1" (bloodEnabled), change nothing.
	 */
	private static void applyNoBloodFrames(int spriteId, Font sprite) {
		if (!bloodEnabled) {
			if (spriteId == 0) {
				for (int i = 0; i < sprite.frames.length; i++) {
					sprite.frames[i][0] = sprite.frames[i][3];
					sprite.frames[i][1] = sprite.frames[i][4];
				}
			} else if (spriteId == 8) {
				for (int i = 0; i < sprite.frames.length; i++) {
					sprite.frames[i][0] = sprite.frames[i][3];
					sprite.frames[i][1] = sprite.frames[i][4];
				}
			} else if (spriteId == 9) {
				for (int i = 0; i < sprite.frames.length; i++) {
					sprite.frames[i][0] = sprite.frames[i][1];
				}
			}
		}
	}

    private static void handleFinishInput() {
		if (needsRedraw) {
			return;
		} else if (isKeyPressed(49184)) {
			creditLines = null;
			changeScreen(loadTargetScreen);
			return;
		}
		return;
	}

    private static void scrollCredits() {
		if (!needsRedraw) {
			return;
		}
		graphics.setClip(0, 0, 220, 176);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 220, 176);
		graphics.setColor(16777215);
		int lineStep = textFont.lineSpacing + textFont.wrappedHeight("A", 220);
		int i = 0;
		while (i < creditLines.length) {
			// Only lines between the top and bottom margins of creditsMargin are drawn.
			if (i * lineStep - scrollOffset > creditsMargin && i * lineStep - scrollOffset < 176 - creditsMargin) {
				textFont.drawString(graphics, creditLines[i], 110, i * lineStep - scrollOffset, Graphics.HCENTER | Graphics.TOP);
			}
			i++;
		}
		if (lineStep * creditLines.length + creditsMargin - 176 < scrollOffset) {
			needsRedraw = false;
			setSoftKeys(1037, -1);
		}
		scrollOffset += 4;
	}

    /**
     * A side-scrolling stage shows the HUD's progress gauge (group 0xF00) beside the other groups.
     */
    private static void showProgressGauge() {
        hudFlags |= 0xF00;
    }

    /**
     * Fills the rectangle with rgb blended over what is already drawn; alpha is a percentage.
     */
    private static void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int rgb, int alpha) {
        int[] row = new int[width];
        int argb = (alpha * 255 / 100) << 24 | (rgb & 0xFFFFFF);
        for (int i = 0; i < width; i++) row[i] = argb;
        for (int j = 0; j < height; j++) g.drawRGB(row, 0, width, x, y + j, width, 1, true);
    }
}
