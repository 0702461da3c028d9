import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

   public static int levelCount;
   public static DataInputStream inputStream;
   public static int gameFlag;
   public static int hudFlag;
   public static int stageMode;
   public static final short[] levelTable;
   public static final short[] heightTable;
   public static final short[] winFrames;
   public static final short[] idleFrames;
   public static final short[] constShorts;
   public static final short[] indexTable;
   public static final short[] pauseFrames;
   public static int currentScreen;
   public static int nextScreen2;
   public static int lastScreen;
   public static int loadStepIndex;
   public static boolean dataDirty;
   public static boolean needsRedraw;
   public static byte[][] bgLayers;
   public static byte[][] fgLayers;
   public static byte[][] collisionLayers;
   public static Graphics graphics;
   public static Font font2;
   public static Actor cameraObject;
   public static Font backdrop;
   public static volatile boolean painting;
   public static int frameCount;
   public static byte[] levelData;
   public static byte[][] paletteData2;
   public static int[] colorArray;
   public static int[] itemOffsets;
   public static byte[] paletteData;
   public static boolean gameOver;
   public static int cameraX;
   public static int cameraY;
   public static int offsetX2;
   public static int offsetY;
   public static int deltaX;
   public static int deltaY;
   public static int savedA;
   public static int savedB;
   public static int savedC;
   public static int savedD;
   public static Actor activeActor;
   public static int cameraMode;
   public static Actor[] entityList;
   public static int entityCount;
   public static Actor[] pendingRemoval;
   public static int pendingRemovalCount;
   public static Actor[] drawQueue;
   public static int drawQueueCount;
   public static Effect[] effectList;
   public static int effectCount;
   public static int level;
   public static int bonusCount;
   public static int bestTime;
   public static int difficulty;
   public static boolean hardMode;
   public static short[] animTable;
   public static int fadeStep;
   public static int fadeState;
   public static int exitDelay;
   public static int leftIcon;
   private static int shakeTime;
   private static int shakeDuration;
   private static boolean isShaking;
   private static int shakeOriginX;
   private static int shakeOriginY;
   public static long frameDuration;
   public static int dirtyFlags;
   public static int highlightPhase;
   public static int[] highlightColors;
   public static int[][] pathPoints;
   public static int savedStateCount;
   public static int savedRemovedCount;
   public static short[] removedIdsBackup;
   public static int savedLevel;
   public static int removedCount;
   public static short[] removedIds;
   private static final Random random;
   public static final int[] scoreTable;
   public static int clipX;
   public static int clipY;
   public static int clipW;
   public static int clipH;
   public static int frameTimer;
   public static int frameCounter;
   public static int avgX;
   public static int avgY;
   public static int bulletCount;
   public static final int[] levelSounds;
   public static int taskIndex;
   public static int taskStartPos;
   public static int taskEnd;
   public static int bytePos;
   public static int instrCount;
   public static int waitFrames;
   public static int camX;
   public static int camY;
   public static int camTargetX;
   public static int camTargetY;
   public static int camMoveFrames;
   public static int idleTicks;
   public static int textStart;
   public static int textEnd;
   public static int menuSelection;
   public static int textPadding;
   public static int textLineMax;
   public static int menuLast;
   public static final int maxLevel;
   public static boolean menuDirty;
   public static int musicItemIndex;
   public static int columnCounter;
   public static int stageCounter;
   public static int lastHudFlags;
   public static int spareR;
   public static int hintTimer;
   public static int elapsedSeconds;
   public static int deathCount;
   public static int levelScore;
   public static long elapsedMillis;
   public static int menuTimer;
   public static boolean newHighScore;
   public static int checkpointState;
   public static String keyBuffer;
   public static int[] keyHistory;
   public static boolean cheatCodeEntered;
   public static int promptTimer;
   public static int keyHistoryIndex;
   public static final String[] cheatCodes;
   public static int roundNumber;
   public static int finalTime;
   public static boolean tutorialShown;
   public static long timeLeft;
   public static boolean roundWon;
   public static int minigamePhase;
   public static int hintTimer2;
   public static Actor cursorSpriteA;
   public static Actor markerSprite;
   public static Actor topButton;
   public static Actor bottomButton;
   public static int messageId;
   public static byte[] tiles;
   public static boolean[] visited;
   public static int cursorY;
   public static int cursorX;
   public static int prevCursorY;
   public static int prevCursorX;
   public static int[] bubbles;
   public static byte[] pathDirs;
   public static int boardWidth;
   public static int boardHeight;
   public static boolean topPressed;
   public static boolean waveDone;
   public static int bottomPressedFlag;

   private static void checkPauseKey() {
      // Also proceeds without a key once hintTimer passes 83, when the curtain drawn by
      // animateCurtain covers the whole screen.
      if(isKeyPressed(49184) || hintTimer > 83) {
         resetGame(false);
         prepareSpecial();
         changeScreen(15);
      }

   }

   private static void updateIntroTimer() {
      ++menuTimer;
      if(menuTimer < 20) {
         if(isKeyPressed(49184)) {
            playSound(9);
            // A confirm press during the first 20 ticks only jumps to tick 20, showing every line
            // at once. The next press then acts.
            menuTimer = 20;
            return;
         }
      } else {
         if(isKeyPressed(49184)) {
            playSound(9);
            // On level 6, the first pass turns on hard mode with difficulty 2 and sets nextScreen2
            // to 23. A pass already in hard mode sets it to 25.
            if(level == 6) {
               if(!hardMode) {
                  nextScreen2 = 23;
                  changeScreen(97);
                  hardMode = true;
                  difficulty = 2;
                  buildPalette();
               } else {
                  nextScreen2 = 25;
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

         // Not offered on level 6, which also gets no right icon below.
         if(isKeyPressed(65536) && level != 6) {
            playSound(9);
            changeScreen(6);
            deathCount = 0;
            return;
         }
      }

      // While the lines appear, the panel is redrawn at ticks 5, 10, 15 and 20, one new line each
      // time.
      if(menuTimer % 5 == 0 && menuTimer <= 20) {
         needsRedraw = true;
      }

      if(menuTimer >= 20) {
         if(level == 6) {
            setIcons(1037, -1);
         } else {
            setIcons(1037, 1013);
         }
      }

   }

   private static void drawTimerPanel() {
      if(needsRedraw) {
         backdrop.draw(graphics, 2, 0, 110, 88, 0, 0, 0);
         font2.drawString(graphics, getText(1017), 110, 10, 17);
         // Each line of the panel appears five ticks after the one before it.
         if(menuTimer >= 0) {
            graphics.setColor(-1);
            graphics.drawRect(0, 40, 219, 69);
            drawHighlight(41, 204, 70, 2630944);
            font2.drawString(graphics, getText(1040), 5, 46, 20);
            // Minutes and seconds are each padded to two digits, so 125 seconds shows 02:05. From
            // 6000 seconds the minutes take three digits.
            font2.drawString(graphics, "" + (elapsedSeconds / 60 < 10?"0":"") + elapsedSeconds / 60 + ":" + (elapsedSeconds % 60 < 10?"0":"") + elapsedSeconds % 60, 200, 46, 24);
            if(menuTimer >= 5) {
               font2.drawString(graphics, getText(1041), 5, 62, 20);
               font2.drawString(graphics, formatNumber(((Actor)Actor.player).values[45]), 200, 62, 24);
               if(menuTimer >= 10) {
                  font2.drawString(graphics, getText(1076), 5, 78, 20);
                  font2.drawString(graphics, formatNumber(((Actor)Actor.player).values[44]), 200, 78, 24);
                  if(menuTimer >= 15) {
                     font2.drawString(graphics, getText(1082), 5, 94, 20);
                     font2.drawString(graphics, formatNumber(deathCount), 200, 94, 24);
                     if(menuTimer >= 20) {
                        graphics.setColor(-1);
                        graphics.drawRect(0, 120, 219, 31);
                        drawHighlight(121, 203, -3, 1193046);
                        font2.drawString(graphics, getText(1043), 5, 131, 20);
                        font2.drawString(graphics, formatNumber(levelScore), 200, 131, 24);
                     }

                     // Blinks with a period of 10 ticks, shown during the first 5 of each.
                     if(newHighScore && menuTimer % 10 < 5) {
                        font2.drawString(graphics, getText(1044), 110, 152, 17);
                     }
                  }
               }
            }
         }
      }

   }

   private static void checkSkipKey() {
      if(isKeyPressed(49184)) {
         playSound(9);
         changeScreen(25);
      }

   }

   private static void drawClearedBanner() {
      if(needsRedraw) {
         graphics.setClip(0, 0, 220, 176);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 220, 176);
         font2.alignMode = 3;
         font2.drawWrapped(graphics, getText(1069), 110, 58, 220, 17);
      }

   }

   private static void animateCurtain() {
      graphics.setClip(0, 0, 220, 176);
      // Each call closes the bars by 4 pixels. At hintTimer 84 the top bar covers rows 0 to 93 and
      // the bottom bar starts at row 82, so all 176 rows are black.
      hintTimer += 4;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 220, hintTimer + 10);
      graphics.fillRect(0, 166 - hintTimer, 220, hintTimer + 10);
   }

   private static void resetLevelState() {
      pendingRemoval = new Actor[150];
      pendingRemovalCount = 0;
      drawQueue = new Actor[150];
      drawQueueCount = 0;
      effectList = new Effect[50];
      effectCount = 0;
      entityList = null;
      entityCount = 0;
      levelScore = 0;
      clearCurrentItem();
      idleTicks = 0;
      stageMode = -1;
      resetTextState();
      Actor.clearAll();
      Backdrop.reset();
      Actor.clearAll();
      resetSessionFields();
      bottomPressedFlag = 0;
   }

   private static void resetTextState() {
      menuSelection = 0;
      textStart = 0;
      textEnd = 0;
      menuLast = -1;
   }

   public static void clearCurrentItem() {
      if(activeActor != null) {
         activeActor.refCount = 0;
         activeActor.release();
         activeActor = null;
      }

   }

   private static void restoreLevelState() {
      clearCurrentItem();
      resetLevelState();
      // A fresh loadState runs only when the level changed or no snapshot exists.
      // applySnapshotState returns early on this same test.
      if(savedLevel != level || pathPoints == null) {
         loadState(true);
      }

      loadScript(paletteData);
      sortEntitiesFrom(0);
      // Zeroed before applySnapshotState, which restores the saved bestTime only when a snapshot
      // for this level exists.
      bestTime = 0;
      applySnapshotState();
      ((Actor)Actor.player).sprite.alignMode = 0;
      if(!isFinalStage()) {
         setupStage();
      }

      if(savedLevel != level || pathPoints == null) {
         updateCamera2();
      }

      spareR = 0;
      exitDelay = 8;
      frameCounter = 6;
      updateFrame();
      // Set again after updateFrame, so the next frame starts from 6 whatever that call left in
      // it.
      frameCounter = 6;
   }

   private static void resetSessionFields() {
      frameCount = 1;
      cameraMode = 0;
      fadeStep = 0;
      fadeState = 0;
      shakeTime = 0;
      shakeDuration = 0;
      isShaking = false;
      shakeOriginX = 0;
      shakeOriginY = 0;
      // 983055 is 0xF000F, with bits 0 to 3 and 16 to 19 set.
      dirtyFlags = 983055;
      highlightPhase = 0;
      cameraX = 0;
      cameraY = 0;
      offsetX2 = 0;
      offsetY = 0;
      deltaX = 0;
      deltaY = 0;
      idleTicks = 0;
      checkpointState = -1;
      gameOver = false;
   }

   private static void saveSessionState() {
      highlightColors = null;
      highlightColors = new int[31];
      highlightColors[0] = Backdrop.scrollX;
      highlightColors[1] = Backdrop.scrollY;
      highlightColors[2] = Backdrop.baseTile;
      highlightColors[3] = Backdrop.cycle;
      highlightColors[4] = Backdrop.flipH?1:0;
      highlightColors[5] = Backdrop.flipV?1:0;
      highlightColors[6] = Backdrop.alpha;
      highlightColors[7] = Backdrop.visible?1:0;
      highlightColors[8] = cameraMode;
      highlightColors[9] = fadeStep;
      highlightColors[10] = fadeState;
      highlightColors[13] = shakeTime;
      highlightColors[14] = shakeDuration;
      highlightColors[15] = isShaking?1:0;
      highlightColors[16] = shakeOriginX;
      highlightColors[17] = shakeOriginY;
      highlightColors[18] = dirtyFlags;
      highlightColors[19] = highlightPhase;
      highlightColors[20] = cameraX;
      highlightColors[21] = cameraY;
      highlightColors[22] = offsetX2;
      highlightColors[23] = offsetY;
      highlightColors[24] = deltaX;
      highlightColors[25] = deltaY;
      // Slots 26 to 29 hold savedC, savedA, savedD and savedB in that order, and slots 11 and 12
      // stay 0. restoreSessionState must read the same slots.
      highlightColors[27] = savedA;
      highlightColors[29] = savedB;
      highlightColors[26] = savedC;
      highlightColors[28] = savedD;
      highlightColors[30] = bestTime;
   }

   private static void restoreSessionState() {
      Backdrop.scrollX = highlightColors[0];
      Backdrop.scrollY = highlightColors[1];
      Backdrop.baseTile = highlightColors[2];
      Backdrop.cycle = highlightColors[3];
      Backdrop.flipH = highlightColors[4] != 0;
      Backdrop.flipV = highlightColors[5] != 0;
      Backdrop.alpha = highlightColors[6];
      Backdrop.visible = highlightColors[7] != 0;
      cameraMode = highlightColors[8];
      fadeStep = highlightColors[9];
      fadeState = highlightColors[10];
      shakeTime = highlightColors[13];
      shakeDuration = highlightColors[14];
      isShaking = highlightColors[15] != 0;
      shakeOriginX = highlightColors[16];
      shakeOriginY = highlightColors[17];
      dirtyFlags = highlightColors[18];
      highlightPhase = highlightColors[19];
      cameraX = highlightColors[20];
      cameraY = highlightColors[21];
      offsetX2 = highlightColors[22];
      offsetY = highlightColors[23];
      deltaX = highlightColors[24];
      deltaY = highlightColors[25];
      savedA = highlightColors[27];
      savedB = highlightColors[29];
      savedC = highlightColors[26];
      savedD = highlightColors[28];
      bestTime = highlightColors[30];
   }

   public static void snapshotLevelState() {
      savedLevel = level;
      savedStateCount = 0;
      // Room for 400 saved states. More than 400 modified entities would overflow this array.
      pathPoints = new int[400][];

      for(int i = 0; i < entityCount; ++i) {
         if(entityList[i].isModified()) {
            pathPoints[savedStateCount] = entityList[i].saveState();
            ++savedStateCount;
         }
      }

      for(int i = 0; i < removedCount; ++i) {
         // removedIdsBackup must be at least removedCount long.
         removedIdsBackup[i] = removedIds[i];
      }

      savedRemovedCount = removedCount;
      // 0 marks a snapshot as taken; resetSessionFields sets -1.
      checkpointState = 0;
      saveSessionState();
   }

   private static void applySnapshotState() {
      if(savedLevel != level || pathPoints == null) {
         return;
      }

      for(int i = 0; i < savedRemovedCount; ++i) {
         removedIds[i] = removedIdsBackup[i];
      }

      removedCount = savedRemovedCount;

      for(int i = 0; i < entityCount; ++i) {
         for(int j = 0; j < savedStateCount; ++j) {
            // Saved states are matched by id, which saveState must place at index 0. Each entity
            // takes the first match only.
            if(pathPoints[j][0] == entityList[i].id) {
               entityList[i].restoreState(pathPoints[j]);
               break;
            }
         }

         // Ids in removedIds are removed again after restoring, so an entity both saved and
         // removed ends up removed.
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
      pathPoints = (int[][])null;
      removedCount = 0;
      savedStateCount = 0;
      savedRemovedCount = 0;
      highlightColors = null;
   }

   private static int digitValue(int keyCode) {
      // Maps the digit key codes 48 to 57 onto 0 to 9, so 53 gives 5.
      return keyCode - 48;
   }

   private static void processInputBuffer() {
      if(cheatCodeEntered) {
         keyBuffer = "";

         // The last entry in keyHistory is left out of the code string.
         for(int i = 0; i < keyHistoryIndex - 1; ++i) {
            keyBuffer = keyBuffer + Integer.toString(keyHistory[i]);
         }

         keyHistoryIndex = 0;
         cheatCodeEntered = false;
         menuDirty = true;
      }

      for(int i = 0; i < cheatCodes.length; ++i) {
         if(keyBuffer.equals(cheatCodes[i])) {
            // Entering cheatCodes[i] toggles bit i of promptTimer, which isFlagSet reads back.
            promptTimer ^= 1 << i;
            keyBuffer = "";
         }
      }

      if(isFlagSet(5)) {
         Overlay.drawPrimary(graphics);
      }

      if(isFlagSet(6)) {
         Overlay.drawSecondary(graphics);
      }

      if(isFlagSet(4)) {
         bonusCount = levelTable.length;
         needsRedraw = true;
         // Level is raised to at least 1.
         if(level <= 0) {
            level = 1;
         }

         if(currentScreen == 6) {
            if(Dialog.isShown() && Dialog.isAccepted()) {
               animTable = winFrames;
            } else if(Dialog.isShown()) {
               animTable = idleFrames;
            } else {
               animTable = constShorts;
            }
         }

         // 16 is bit 4, so this effect fires once and clears its own flag. Bits 5 and 6 stay set
         // and act on every call.
         promptTimer ^= 16;
      }

      if(isFlagSet(8)) {
         startGame();
         // 256 is bit 8, cleared the same way after one start.
         promptTimer ^= 256;
      }

   }

   public static final boolean isFlagSet(int bit) {
      return (promptTimer & 1 << bit) != 0?true:false;
   }

   private static byte[][] readByteArrays(DataInputStream stream) {
      try {
         short count;
         // A negative count gives null. Each entry is a byte block preceded by an unsigned 16-bit
         // length, and any read failure also gives null.
         if((count = readShort(stream)) < 0) {
            return (byte[][])null;
         } else {
            byte[][] arrays = new byte[count][];

            for(int i = 0; i < count; ++i) {
               arrays[i] = readBytes(stream, stream.readUnsignedShort());
            }

            return arrays;
         }
      } catch (Exception e) {
         return (byte[][])null;
      }
   }

   // Ids from 1000 and from 2000 up select the second and the third text bank.
   private static String getText(int id) {
      if(id >= 2000) {
         int index;
         if((index = id - 2000) < collisionLayers.length) {
            return decodeText(collisionLayers, index);
         }
      } else if(id >= 1000) {
         int index;
         if((index = id - 1000) < bgLayers.length) {
            return decodeText(bgLayers, index);
         }
      } else if(id >= 0 && id < fgLayers.length) {
         return decodeText(fgLayers, id);
      }

      // Negative ids and ids past the end of a bank give null.
      return null;
   }

   private static String decodeText(byte[][] bank, int index) {
      try {
         // An index out of range gives an empty string; a decoding failure gives a single space.
         if(index < 0 || index >= bank.length) {
            return "";
         } else {
            return new String(bank[index], "UTF-8");
         }
      } catch (Exception e) {
         return " ";
      }
   }

   private static void loadStage() throws Exception {
      if(loadStepIndex == 0) {
         beginMusic();
         openResource("/minigame");
         inputStream.readInt();
         cursorSpriteA = new Actor();
         markerSprite = new Actor();
         topButton = new Actor();
         bottomButton = new Actor();
         cursorSpriteA.sprite = new Font();
         cursorSpriteA.sprite.load(inputStream);
         cursorSpriteA.sprite.setMode(4);
         // All four actors hold one Font, so a setMode through any of them changes the same
         // object.
         markerSprite.sprite = cursorSpriteA.sprite;
         topButton.sprite = markerSprite.sprite;
         bottomButton.sprite = markerSprite.sprite;
         Font.configure(3, 160);
         markerSprite.sprite.setMode(3);
         Font.configure(3, 160);
         topButton.sprite.setMode(3);
         Font.configure(3, 160);
         bottomButton.sprite.setMode(3);
         Font.configure(3, 160);
         collisionLayers = readByteArrays(inputStream);
         loadStageData();
      } else if(loadStepIndex != 1 && loadStepIndex == 2) {
         startNewLevel();
         timeLeft = 0L;
      }

      ++loadStepIndex;
   }

   private static void beginMusic() {
      Font.openSession();
      Font.prepareTrack();
      // A negative level plays the first entry of levelSounds.
      if(level >= 0) {
         Font.playTrack(levelSounds[level]);
      } else {
         Font.playTrack(levelSounds[0]);
      }

      Font.closeSession();
   }

   private static void setScreenMode(int phase) {
      minigamePhase = phase;
      needsRedraw = true;
   }

   private static void updateMenuInput() {
      if(leftIcon == 1019 && isKeyPressed(32768)) {
         changeScreen(18);
      } else {
         // Play input is read only from round 10 on; phase 6 resets roundNumber to 10.
         if(roundNumber >= 10) {
            updateModeInput();
         }

      }
   }

   private static void updateModeInput() {
      int roll;
      switch(minigamePhase) {
      case 0:
         if(isKeyPressed(16416)) {
            // While menuLast is 0, a press only sets it to 1 and the next press acts.
            // resetTextState puts it back to -1.
            if(menuLast == 0) {
               menuLast = 1;
               return;
            }

            // The first press shows message 2005; the second starts play with the timer at zero.
            if(messageId == 2005) {
               setScreenMode(1);
               setIcons(1019, -1);
               timeLeft = 0L;
               messageId = -1;
            } else {
               messageId = 2005;
            }

            resetTextState();
         }
         break;
      case 1:
         ++hintTimer2;
         timeLeft += frameDuration;
         // timeLeft carries over into the next round through phase 7, minus the deduction made
         // there. Reaching 50000 ends the round as lost and starts the wave.
         if(timeLeft >= 50000L) {
            setScreenMode(2);
            setIcons(-1, -1);
            roundWon = false;
            initWave();
            stopSound();
            playSound(-1);
            return;
         }

         if(isKeyPressed(8256)) {
            // The cursor stays within the board. The previous position is recorded only on a real
            // move, so drawMode can repaint the old tile.
            if(cursorX < boardWidth - 1) {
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
            if(cursorY < boardHeight - 1) {
               prevCursorY = cursorY;
               ++cursorY;
            }
         } else if(isKeyPressed(16416)) {
            playSound(3);
            tiles[cursorY * boardWidth + cursorX] = rotateBits(tiles[cursorY * boardWidth + cursorX], 1);
            clearVisited();
            // On a roll below 50, and only after more than 15 phase-1 ticks since the last one, a
            // rotation shows a message picked from 2006 up and restarts the hint count.
            if((roll = randomRange(0, 100)) < 50 && hintTimer2 > 15) {
               hintTimer2 = 0;
               stageMode = 2;
               messageId = 2006 + randomRange(0, 4);
               textPadding = 0;
               menuLast = -1;
            }

            // A true result from the search starting at the last cell ends the round as won. The
            // second search, from the first cell, runs either way.
            if(moveCursorTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4)) {
               roundWon = true;
               stopSound();
               playSound(-1);
               setScreenMode(2);
               setIcons(-1, -1);
            }

            moveCursorTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
         }
         break;
      case 2:
         setScreenMode(3);
         resetBoard();
         moveCursorTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
         clearVisited();
         setIcons(-1, -1);
         break;
      case 4:
         if(tutorialShown) {
            if(roundWon) {
               ++roundNumber;
               if(roundNumber > 17) {
                  // roundNumber is 18 here, so 15000 * 7 adds back the 15000 taken off at each of
                  // the seven advances through phase 7 (rounds 11 to 17). timeLeft 40000 gives
                  // (40000 + 105000) / 1000 = 145, shown as 02:25. The sum is exact only when no
                  // deduction was clamped at zero.
                  finalTime = (int)((timeLeft + (long)(15000 * (roundNumber - 11))) / 1000L);
                  setScreenMode(8);
                  setIcons(1037, -1);
                  return;
               }

               setScreenMode(7);
            } else {
               setScreenMode(6);
            }

            setIcons(1037, 1013);
         } else if(isKeyPressed(16416)) {
            if(menuLast == 0) {
               menuLast = 1;
               return;
            }

            setScreenMode(5);
            setIcons(-1, -1);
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
         tutorialShown = false;
         break;
      case 6:
         if(isKeyPressed(32768)) {
            stopSound();
            // A retry after a loss starts over from round 10 with the time at zero.
            roundNumber = 10;
            clearLevelData();
            setIcons(-1, -1);
            startNewLevel();
            setScreenMode(1);
            setIcons(1019, -1);
            messageId = -1;
            timeLeft = 0L;
            return;
         }

         if(isKeyPressed(65536)) {
            stopSound();
            releaseAssets();
            changeScreen(6);
            tutorialShown = false;
         }
         break;
      case 7:
         if(isKeyPressed(32768)) {
            stopSound();
            // Advancing to the next round takes 15000 off the running time, which leaves that much
            // more room before the 50000 limit in phase 1. The time is clamped so it never goes
            // below zero.
            timeLeft -= 15000L;
            if(timeLeft < 0L) {
               timeLeft = 0L;
            }

            clearLevelData();
            setIcons(-1, -1);
            startNewLevel();
            setScreenMode(1);
            setIcons(1019, -1);
            messageId = -1;
            return;
         }

         if(isKeyPressed(65536)) {
            stopSound();
            releaseAssets();
            changeScreen(6);
            tutorialShown = false;
         }
         break;
      case 8:
         if(isKeyPressed(32768)) {
            stopSound();
            releaseAssets();
            changeScreen(6);
            tutorialShown = false;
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
      collisionLayers = (byte[][])null;
      Font.releaseBank(4);
      cursorSpriteA = null;
      markerSprite = null;
      topButton = null;
      bottomButton = null;
   }

   private static void updateMode() {
      drawMode();
   }

   private static void drawMessageBox(String text) {
      graphics.setColor(-16777216);
      int height = font2.measureWrapped(text, 210) + 8;
      // The box is centred on row 88, half of the 176-row screen, with a one-pixel opaque black
      // edge above. Text 30 high gives height 38, black from row 68 and tint from row 69.
      graphics.fillRect(0, 88 - height / 2 - 1, 220, height + 1);
      fillTranslucentRect(graphics, 0, 88 - height / 2, 220, height, 5409140, 75);
      font2.drawWrapped(graphics, text, 110, 88, 210, 3);
   }

   private static void drawMode() {
      switch(minigamePhase) {
      case 0:
         drawBoard();
         drawBoardSprites();
         drawInfoPanel2(false);
         drawInfoPanel();
         break;
      case 1:
         drawBoard();
         drawBoardSprites();
         drawInfoPanel2(false);
         // The old cursor tile is repainted only after a move; then the current one is drawn with
         // the cursor.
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
         drawInfoPanel2(false);
         // Cleared here. setScreenMode(3) in the next update sets it again, so phase 3 draws the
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
            // Short-circuit order matters. While topPressed is true, updateTopButton is skipped.
            // updateCursorSprite runs only once the top button reports true, and
            // updateBottomButton only once the cursor does. Phase 4 starts when all three report
            // true.
            if((topPressed || updateTopButton()) && updateCursorSprite() && updateBottomButton()) {
               setScreenMode(4);
               topPressed = false;
            }
         } else {
            drawWaveBackground();
            if(waveDone) {
               setScreenMode(4);
            }
         }
         break;
      case 4:
         drawBoard();
         drawBoardSprites();
         if(!tutorialShown) {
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
         // Bumping a repeat to the next bit keeps two distinct bits set as long as both draws lie
         // in 0 to 3. For example, 2 and 2 give bits 2 and 3, mask 12.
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
      moveCursorTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
      // The same two searches as after each rotation, run once on the new board.
      moveCursorTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
      setScreenMode(0);
      messageId = 2004;
   }

}
