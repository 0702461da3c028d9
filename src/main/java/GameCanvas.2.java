import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int levelCount;
    public static DataInputStream inputStream;
    public static int eventArg;
    public static int eventType;
    public static int overlayState;
    public static final short[] fontWidths;
    public static final short[] heightTable;
    public static final short[] constShorts;
    public static final short[] indexTable;
    public static int currentScreen;
    public static int nextScreen2;
    public static int frameTimer;
    public static boolean paused;
    public static boolean dataDirty;
    public static boolean needsRedraw;
    public static byte[][] bgLayers;
    public static byte[][] fgLayers;
    public static byte[][] collisionLayers;
    public static Graphics graphics;
    public static Font[] actors;
    public static Font font2;
    public static Actor cameraObject;
    public static Actor shadowEntity;
    public static boolean needsRedraw2;
    public static boolean paused2;
    public static int animFrame;
    public static int mapCols;
    public static int mapHeight;
    public static Font[] fontPages;
    public static byte[][] maskData;
    public static byte[][] paletteData2;
    public static int[] colorArray;
    public static int[] tileHeights;
    public static int stageVersion;
    public static byte[] mapPalette;
    public static boolean gameOver;
    public static int cameraX;
    public static int cameraY;
    public static int lastDeltaX;
    public static int lastDeltaY;
    public static int offsetX2;
    public static int offsetY;
    public static int deltaX;
    public static int deltaY;
    public static int maxCameraX;
    public static int maxCameraY;
    public static int maxX;
    public static int maxY;
    public static Actor activeActor;
    public static int cameraMode;
    public static Actor[] entityList;
    public static int entityCount;
    public static Actor[] pendingRemoval;
    public static int hudY;
    public static Actor[] drawQueue;
    public static int drawQueueCount;
    public static Effect[] effectList;
    public static int effectCount;
    public static int bonusCount;
    public static int menuIndex;
    public static int continues;
    public static int optionIndex;
    public static int overlayDelay;
    public static int fadeStep;
    public static int fadeState;
    public static int fadeMax;
    public static int timerF;
    /** Screen shake state */
    private static int shakeTime;
    private static int shakeDuration;
    private static boolean isShaking;
    private static int shakeOriginX;
    private static int shakeOriginY;
    public static long frameDuration;
    public static int fpsTicks;
    public static int fpsDisplay;
    public static int menuTimer;
    public static short[] removedIds;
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
    public static boolean entitiesDirty;
    public static Font currentMenu;
    public static Actor introEntity;
    public static int loadStepIndex;
    public static int frameCounter;
    public static boolean fullUpdateFrame;
    public static int avgX;
    public static int avgY;
    public static int bulletCount;
    public static boolean isPlaying;
    public static boolean isFireHeld;
    public static int camTargetX;
    public static Actor[] playerSlots;
    public static int idleTicks;
    public static Actor decoyEntity;
    public static int deathCount;
    public static int levelScore;
    public static long elapsedMillis;
    public static int flashTimer;
    public static int keyHistoryIndex;
    public static int menuTop;
    public static int hintTimer2;
    public static int cursorX;
    public static int titleWidth;
    public static int dialogIndex;
    public static int buttonWidth;
    public static int boardY;
    public static int cursorCol;
    public static int creditsOffset;
    public static int hintWidth;
    public static int finishTimer;
    public static int[] highScores;

    // Redraws only the tile strips that came into view since the last tracked position.
    private static void updateTrackedPosition(int x, int y, int slot, int layer, int cellWidth, int cellHeight, int spanX, int spanY) {
        int tileX = x / cellWidth;
        int tileY = y / cellHeight;
        int oldTileX = prevPosX[slot] / cellWidth;
        int oldTileY = prevPosY[slot] / cellHeight;
        if (tileX == prevTileX[slot] && tileY == prevTileY[slot]) {
            prevPosX[slot] = x;
            prevPosY[slot] = y;
            return;
        }
        // A full redraw is needed on first use, when both stored tiles are -1, or when the move
        // covers the whole span on either axis, since then the old and new views share no tiles.
        if (prevTileX[slot] == -1 && prevTileY[slot] == -1 || (tileX - oldTileX > 0 ? tileX - oldTileX : -(tileX - oldTileX)) >= spanX || (tileY - oldTileY > 0 ? tileY - oldTileY : -(tileY - oldTileY)) >= spanY) {
            drawRect(layer, tileX, tileY, tileX + spanX, tileY + spanY);
        } else {
            // startX and startY take the smaller of the old and new tile, and endX and endY the
            // other one. Old tile 3 and new tile 5 give startX 3 and endX 5.
            int startX = x >= prevPosX[slot] ? oldTileX : tileX;
            int startY = y >= prevPosY[slot] ? oldTileY : tileY;
            int endX = tileX + oldTileX - startX;
            int endY = tileY + oldTileY - startY;
            int colLeft;
            // The column strip covers the newly exposed columns. Moving right from tile 3 to tile
            // 5 with span 15 gives colLeft 18 and colRight 20, so columns 18 and 19 are redrawn.
            int colRight = colLeft = prevPosX[slot] < x ? startX + spanX : startX;
            colRight = colRight - startX + endX;
            // The pixel position moved but the tile column did not, so one edge column on the
            // moving side is redrawn: the last visible column when moving right, the first when
            // moving left.
            if (colLeft == colRight) {
                if (x > prevPosX[slot]) {
                    colLeft--;
                } else if (x < prevPosX[slot]) {
                    colRight++;
                }
            }
            int colTop;
            // colTop is always the new tile row, so the column strip spans the rows of the new
            // view.
            int colBottom = colTop = prevPosY[slot] <= y ? endY : startY;
            drawRect(layer, colLeft, colTop, colRight, colBottom + spanY);
            // The row strip covers only the columns shared by the old and new views, so the corner
            // already drawn by the column strip is not drawn twice.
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
            drawRect(layer, rowLeft, rowTop, rowRight, rowBottom);
        }
        prevTileX[slot] = tileX;
        prevTileY[slot] = tileY;
        prevPosX[slot] = x;
        prevPosY[slot] = y;
    }

    public static void markCameraDirty() {
        // Slot 1 tracks the camera, using 16-pixel cells and a span of 15 by 11 tiles. That is 240
        // by 176 pixels, the size of the wrapped buffer that drawTileRegion writes into.
        updateTrackedPosition(cameraX, cameraY, 1, 0, 16, 16, 15, 11);
    }

    private static void drawTileRegion(int layer, int left, int top, int right, int bottom) {
        // Only the right and bottom edges are clamped. colorArray[layer] serves as the layer's
        // width in tiles and tileHeights[layer] as its height.
        if (right > colorArray[layer]) right = colorArray[layer];
        if (bottom > tileHeights[layer]) bottom = tileHeights[layer];
        if (left == right || top == bottom) return;
        int col = left;
        while (col < right) {
            for (int row = top; row < bottom; row++) {
                int index = col + row * colorArray[layer];
                // Buffer positions wrap modulo 240 and 176, so the buffer scrolls as a ring and
                // drawBackgroundWrapped unwraps it in four pieces.
                int drawX = col * 16 % 240;
                int drawY = row * 16 % 176;
                drawTileFrame(bufferGraphics, index, drawX, drawY, 0);
                drawTileFrame(bufferGraphics, index, drawX, drawY, 1);
            }
            col++;
        }
    }

    private static boolean hasEntityAt(int index) {
        // Converts the linear index to a column and row using layer 0's width, then checks that
        // layer 2 map cell with Actor.isSolid.
        return Actor.isSolid(getTileAt(index % colorArray[0], index / colorArray[0]));
    }

    private static void drawTileIfPresent(Graphics graphics, int index, int x, int y) {
        if (paletteData2[2] == null || index >= paletteData2[2].length) return;
        if (hasEntityAt(index)) drawTileFrame(graphics, index, x, y, 1);
    }

    public static void drawMapRegion(Graphics graphics, int left, int top, int right, int bottom, int pass) {
        int startCol = left / 16;
        int startRow = top / 16;
        int endCol = right / 16;
        int endRow = bottom / 16;
        if (startCol < 0) {
            startCol = 0;
        } else if (endCol >= colorArray[2]) {
            endCol = colorArray[2] - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        } else if (endRow >= tileHeights[2]) {
            endRow = tileHeights[2] - 1;
        }
        // Both bounds are inclusive. The screen position is the tile's pixel position minus the
        // camera.
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                if (pass == 1) {
                    drawTileIfPresent(graphics, col + row * colorArray[2], col * 16 - cameraX + 0, row * 16 - cameraY + 0);
                } else if (pass == 0) {
                    drawTileFrame(GameCanvas.graphics, col + row * colorArray[0], col * 16 - cameraX + 0, row * 16 - cameraY + 0, 0);
                    drawTileFrame(GameCanvas.graphics, col + row * colorArray[1], col * 16 - cameraX + 0, row * 16 - cameraY + 0, 1);
                }
            }
        }
    }

    private static void drawTileFrame(Graphics graphics, int index, int x, int y, int layer) {
        if (paletteData2[layer] == null || index >= paletteData2[layer].length || index < 0) return;
        int tile;
        // Tile value 255 marks an empty cell.
        if ((tile = paletteData2[layer][index] & 0xff) == 255) return;
        int transform = 0;
        int drawX = x;
        int drawY = y;
        byte flipBits = 0;
        // Layers without mask data are never flipped.
        if (layer < maskData.length && maskData[layer] != null) {
            flipBits = maskData[layer][index >> 2];
        }
        // two flip bits per tile, four tiles per byte
        int bit = 1 << 7 - ((index & 3) << 1);
        // For index 5 the flags come from maskData[layer][1], with the bit pair 0x20 and 0x10. The
        // higher bit adds transform 2 and moves y by 16; the lower bit adds transform 1 and moves
        // x by 16. With both set, the transform is 3.
        if ((flipBits & bit) != 0) {
            transform = 2;
            drawY += 16;
        }
        if ((flipBits & bit >> 1) != 0) {
            transform |= 1;
            drawX += 16;
        }
        fontPages[layer].drawGlyph(graphics, tile, drawX, drawY, transform);
    }

    private static void drawBackgroundWrapped(int x, int y, Image image) {
        // With x 250, offsetX is 10. The left piece is 230 wide and shows buffer columns 10 to
        // 239, and the right piece at screen x 230 shows columns 0 to 9. Coordinates must not be
        // negative, because % keeps the sign of x.
        int offsetX = x % 240;
        int offsetY = y % 176;
        int leftWidth = 240 - offsetX;
        int rightWidth = offsetX;
        int topHeight = 176 - offsetY;
        int bottomHeight = offsetY;
        drawBackgroundTile(0, 0, leftWidth, topHeight, 0 - offsetX, 0 - offsetY, image);
        drawBackgroundTile(0 + leftWidth, 0, rightWidth, topHeight, 0 + leftWidth, 0 - offsetY, image);
        drawBackgroundTile(0, 0 + topHeight, leftWidth, bottomHeight, 0 - offsetX, 0 + topHeight, image);
        drawBackgroundTile(0 + leftWidth, 0 + topHeight, rightWidth, bottomHeight, 0 + leftWidth, 0 + topHeight, image);
    }

    private static void drawBackgroundTile(int x, int y, int width, int height, int imageX, int imageY, Image image) {
        drawClippedImage(graphics, image, clipX, clipY, clipW, clipH, x, y, width, height, imageX, imageY);
    }

    private static void drawClippedImage(Graphics graphics, Image image, int areaX, int areaY, int areaWidth, int areaHeight, int x, int y, int width, int height, int imageX, int imageY) {
        int right = x + width;
        int areaRight = areaX + areaWidth;
        int bottom = y + height;
        int areaBottom = areaY + areaHeight;
        // right and bottom are taken before x and y move, so the far edges are clamped against the
        // original extent.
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
        // An empty intersection draws nothing. setClip replaces any clip the caller had set.
        if (width <= 0 || height <= 0) return;
        graphics.setClip(x, y, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so imageX, imageY is the image's top-left
        // corner.
        graphics.drawImage(image, imageX, imageY, 20);
    }

    private static int tileIndexAt(int layer, int col, int row) {
        return tileIndexOf(layer, col, row);
    }

    private static int tileIndexOf(int layer, int col, int row) {
        return col < 0 || col >= colorArray[layer] || row < 0 || row >= tileHeights[layer] ? -1 : row * colorArray[layer] + col;
    }

    public static int getTileAt(int col, int row) {
        int index;
        if ((index = tileIndexAt(2, col, row)) < 0) return -1;
        // The byte is sign-extended, so stored values 128 to 255 read back as negative. A stored
        // 255 reads as -1, the same value returned for a cell outside the map.
        return mapPalette[index];
    }

    public static boolean setTileAt(int col, int row, int value) {
        int index;
        if ((index = tileIndexAt(2, col, row)) < 0) {
            return false;
        }

        // Only the low 8 bits of value are kept.
        mapPalette[index] = (byte) value;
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
        for (int page = 0; page < fontPages.length; page++) {
            if (fontPages[page] != null) {
                fontPages[page].dirty = mode;
            }
        }
        resetTouch(0);
        markCameraDirty();
    }

    /**
     * Exchange sort, ascending by depth from start onward; findEntityById depends on this order.
     */
    private static void sortEntitiesFrom(int start) {
        for (int first = start; first < entityCount - 1; first++) {
            for (int second = first; second < entityCount; second++) {
                if (entityList[first].depth > entityList[second].depth) {
                    Actor tmp = entityList[first];
                    entityList[first] = entityList[second];
                    entityList[second] = tmp;
                }
            }
        }
    }

    public static Actor findEntityById(int id) {
        if (id < 0) return null;
        // This is a binary search on depth. Capping hi at id relies on depths being distinct,
        // non-negative and sorted ascending, so the entry whose depth equals id cannot sit past
        // index id.
        int lo = 0, hi = Math.min(entityCount - 1, id);
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            int midId = entityList[mid].depth;
            if (midId > id) hi = mid - 1;
            else if (midId < id) lo = mid + 1;
            else return entityList[mid];
        }
        return null;
    }

    private static void insertEntityAt(Actor[] entities, Actor entity, int idx, int count) {
        if (idx < 0 || idx >= entities.length) return;
        // Writes entities[count], so count must stay below entities.length.
        for (int i = count; i > idx; i--) entities[i] = entities[i - 1];
        entities[idx] = entity;
    }

    private static void addPendingRemoval(Actor actor) {
        // Capped at 150, the size of pendingRemoval, and extra actors are dropped. hudY is the
        // fill count and updateFrame resets it every frame.
        if (hudY < 150) {
            pendingRemoval[hudY] = actor;
            hudY++;
        }
    }

    public static void addEntity(Actor entity) {
        // Entities beyond 400 are silently dropped.
        if (entityCount < 400) {
            entityList[entityCount] = entity;
            entityCount++;
        }
    }

    public static void removeEntity(Actor actor) {
        if (actor == null) return;
        // The id is recorded only while removedIds has room; menuTimer is its fill count.
        if (actor.id != -1 && menuTimer < removedIds.length)
            removedIds[menuTimer++] = (short) actor.id;
        // Removal is deferred. The actor is only flagged here and later dropped by
        // compactEntityList, so entityList indices stay valid while updateFrame iterates.
        actor.flags |= 0x40000;
        entitiesDirty = true;
        if (actor.type == 35 && actor.state == 1 && activeActor == actor) {
            activeActor.state = 0;
            activeActor = null;
            actor.onRemoved();
        }
    }

    private static void compactEntityList() {
        int removed = 0;
        int copied = 0;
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
        int removed = 0;
        int copied = 0;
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
                        // Stage 0 loads one step per frame from the single stream opened here, so
                        // the cases must run in this order. Each readInt skips one value ahead of
                        // the next block, and frames 2 and 5 do nothing.
                        openResource("/cm");
                        currentMenu = new Font();
                        inputStream.readInt();
                        currentMenu.load(inputStream);
                        currentMenu.setBounds(0, 0, -1, -1);
                        currentMenu.build();
                        introEntity = new Actor();
                        introEntity.font = currentMenu;
                        introEntity.posX = 110 << 8;
                        introEntity.posY = 88 - Actor.centerOffset << 8;
                        introEntity.setFrame(1);
                        introEntity.layer = 60;
                        continues = 0;
                        break;
                    case 1:
                        inputStream.readInt();
                        font2 = new Font();
                        font2.load(inputStream);
                        font2.setMode(2);
                        break;
                    case 3:
                        inputStream.readInt();
                        cameraObject = new Actor();
                        shadowEntity = new Actor();
                        decoyEntity = new Actor();
                        cameraObject.font = new Font();
                        cameraObject.font.load(inputStream);
                        cameraObject.font.setMode(2);
                        shadowEntity.font = cameraObject.font;
                        decoyEntity.font = cameraObject.font;
                        decoyEntity.parent = null;
                        break;
                    case 4:
                        bgLayers = readByteArrays(inputStream);
                        loadStageData();
                        break;
                    case 6:
                        loadSounds();
                        Font.selectFont(2, 20);
                        break;
                    case 7:
                        highScores = new int[7];
                }
                // The post-increment compares the old value, so the switch happens only after more
                // than 51 frames and once drawIntro has cleared needsRedraw.
                if ((frameTimer++) > 50 && !needsRedraw) changeScreen(26);
                break;
            case 1:
                tick();
                break;
            case 2:
                handleOptionsInput();
                break;
            case 3:
                handleAnyKey();
                break;
            case 4:
                changeScreen(6);
                break;
            case 5:
                if (isPlaying) stepTask();
                // The camera is clamped before moveCameraTo, so the redrawn strips match the final
                // position, and entities update after that.
                clampCamera();
                moveCameraTo(cameraX, cameraY);
                updateFrame();
                elapsedMillis += frameDuration;
                break;
            case 6:
                handleSubMenuInput();
                break;
            case 7:
                updateFrame();
                checkPauseKey();
                break;
            case 8:
                handleConfirmInput();
                if (currentScreen != 8) {}
                break;
            case 9:
                updateMenuInput();
                break;
            case 11:
            case 18:
                handleShopInput();
                break;
            case 12:
                handleMainMenuInput();
                break;
            case 13:
                handleScrollInput();
                break;
            case 14:
                handleMenuInput2();
                break;
            case 15:
                updateIntroTimer();
                break;
            case 16:
                handleMenuInput();
                break;
            case 17:
                handleConfirmInput2();
                break;
            case 19:
                handleStartKey();
                break;
            case 20:
                handleBackInput();
                break;
            case 21:
                handleMenuNav();
                break;
            case 22:
                handleLevelSelectInput();
                break;
            case 23:
                checkSkipKey();
                break;
            case 24:
            case 98:
                handleDeviceKeys();
                break;
            case 25:
                handleSaveConfirm();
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
                // Steps fire on exact values, so frameTimer must be a multiple of 10 on entry, or
                // the reset and prepare steps are skipped. Starting from 0, reset runs on the 3rd
                // tick, prepare on the 5th, and screen 6 follows on the 10th.
                frameTimer += 10;
                if (frameTimer == 30) {
                    resetGame(true);
                    releaseAssets();
                } else if (frameTimer == 50) {
                    prepareSpecial();
                } else if (frameTimer >= 100) changeScreen(6);
                break;
            case 100:
                // Allocation is spread over several frames, with steps 0 to 2 idle. Step 6 sets
                // currentScreen directly and leaves frameTimer unchanged.
                if (loadStepIndex == 0) {
                } else if (loadStepIndex == 1) {
                } else if (loadStepIndex == 2) {
                } else if (loadStepIndex == 3) {
                    actors = new Font[64];
                } else if (loadStepIndex == 4) {
                    pendingRemoval = new Actor[150];
                    drawQueue = new Actor[150];
                } else if (loadStepIndex == 5) {
                    effectList = new Effect[50];
                } else if (loadStepIndex == 6) {
                    currentScreen = 0;
                }
                loadStepIndex++;
                break;
        }
        // Runs after the screen handler, so a handler that sets overlayState to 2 gets its update
        // in the same frame.
        if (overlayState == 2) updateOverlay();
    }

    private static boolean isDrawBefore(Actor first, Actor second) {
        // Lower layers draw first. Within a layer, the final stage orders by posY with the upper
        // actor first, and other stages draw the rightmost actor first. On ties, the new actor
        // goes ahead of the queued one.
        return first.layer == second.layer ? (isFinalStage() ? first.posY <= second.posY : first.posX >= second.posX) : first.layer < second.layer;
    }

    private static void queueForDraw(Actor actor) {
        for (int index = 0; index < drawQueueCount; index++) {
            if (isDrawBefore(actor, drawQueue[index])) {
                insertEntityAt(drawQueue, actor, index, drawQueueCount);
                drawQueueCount++;
                // Clamping keeps the count at length - 1. Once the queue is full, each insertion
                // pushes the last-ordered actor off the end, and an actor appended at the end is
                // stored but not counted.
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

    private static boolean needsUpdate(Actor actor) {
        // The listed types are never queued through this check. For all other types the result
        // matches isPersistent, with flag 0x80000000 added.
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
        // Every 6th call is a full update. On the other calls only types 7, 45, 35 and 25 think,
        // and every other actor keeps its needsDraw from the last time it thought.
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
        hudY = 0;
        if (isPlaying) {
            if (isFireHeld && isKeyPressed(32768)) {
                runTasks();
                resetKeys();
            } else {
                // playerSlots must hold at least 40 entries; slots update from 39 down to 0.
                for (index = 39; index >= 0; index--) {
                    if ((actor = playerSlots[index]) == null) continue;
                    actor.think();
                    actor.needsDraw = needsUpdate(actor);
                    if (actor.needsDraw) queueForDraw(actor);
                }
            }
        }

        for (index = 0; index < entityCount; index++) {
            actor = entityList[index];
            if (fullUpdateFrame || actor.type == 7 || actor.type == 45 || actor.type == 35 || actor.type == 25) {
                actor.think();
                actor.needsDraw = needsUpdate(actor);
            }
            if (actor.needsDraw) queueForDraw(actor);

            if (actor.dormant || actor.type == 33 || actor.type == 18954) {
                // Actors already flagged for removal are skipped, so finish() is never called on
                // them.
                if ((actor.flags & 0x40000) == 0 && isPersistent(actor)) addPendingRemoval(actor);
            } else if (actor.type == 7) removeEntity(actor);
        }

        // finish() runs after the loop so it cannot disturb iteration; compaction then drops the
        // flagged actors.
        for (index = 0; index < hudY; index++)
            pendingRemoval[index].finish();
        compactEntityList();
        if (isKeyPressed(32768) && currentScreen == 5) changeScreen(11);
    }

    private static void drawQueuedEntities() {
        Actor actor = null;
        for (int index = 0; index < drawQueueCount; index++) {
            (actor = drawQueue[index]).draw(graphics);
            actor.update();
        }
    }

    private static void drawEntityAt(Graphics graphics, Actor entity, int frame, int x, int y) {
        try {
            entity.setFrame(frame);
            // Turns screen coordinates into world coordinates in 8.8 fixed point. The shift binds
            // after the addition, so this is (x + cameraX) << 8.
            entity.posX = x + cameraX - 0 << 8;
            entity.posY = y + cameraY - 0 << 8;
            entity.paint(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawIntro() {
        // 16777215 is 0xFFFFFF, white; the fill covers the whole 220 by 176 screen.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 220, 176);
        if (introEntity != null) {
            introEntity.draw(graphics);
            introEntity.update();
            // Clearing needsRedraw releases stage 0, which waits for it after frame 50.
            if (introEntity.isFinished()) {
                needsRedraw = false;
                introEntity.setFrame(0);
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
            // Counting up from 0, the text shows on ticks 1 to 3, 8 to 11 and 16. flashTimer then
            // returns to -1, which means off.
            if ((flashTimer += 1) % 8 < 4) {
                // The font mode is saved and restored so the flashing text does not change it for
                // later text.
                int savedMode = font2.dirty;
                font2.dirty = 3;
                font2.drawText(graphics, getText(1020), 214, 18, 220, 24);
                font2.dirty = savedMode;
            }
            if (flashTimer >= 16) {
                flashTimer = -1;
            }
        }

        Actor.player.drawStatus(graphics);
        if (isPlaying) {
            if (overlayState == 0) {
                // idleTicks counts only frames in which overlayState is 0 while playing.
                idleTicks++;
                drawOverlay(eventArg, eventType);
            } else if (overlayState == 1)
                advanceOverlay();
            else if (overlayState == 2)
                showMessage(eventArg);
        }
        drawHud2();
        drawTransition();
    }

    private static int clamp(int val, int lo, int hi) {
        return Math.min(Math.max(val, lo), hi);
    }

    public static void updateCamera2() {
        // Positions are 8.8 fixed point. The player sits 88 pixels from the left and 104 from the
        // top of the 220 by 157 view.
        cameraX = (Actor.player.posX >> 8) - 88;
        cameraY = (Actor.player.posY >> 8) - 104;
        maxCameraX = mapCols * 16 - 220;
        maxCameraY = mapHeight * 16 - 157;
        maxY = 0;
        maxX = 0;
        // A map with 30 columns gives maxCameraX 480 - 220 = 260. If the map is smaller than the
        // view, the maximum is negative and clamp returns it, since hi wins whenever hi < lo.
        cameraX = clamp(cameraX, maxX, maxCameraX);
        cameraY = clamp(cameraY, maxY, maxCameraY);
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
        int angle = sin(90 * shakeTime);
        // The offset scales down linearly from 7 toward 0 over the duration and is added to
        // cameraY every tick. shakeDuration must be at least 1, because 0 makes this division
        // throw.
        cameraY += (7 * (shakeDuration - shakeTime) * angle >> 8) / shakeDuration + randomRange(0, 0);
        shakeTime++;
        if (shakeTime > shakeDuration) {
            stopShake();
        }
    }
}
