import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int mainState;
    public static int eventArg;
    public static int eventType;
    public static int overlayState;
    public static final short[] constShorts;
    public static int currentScreen;
    public static int previousScreen;
    public static boolean paused;
    public static boolean needsRedraw;
    public static Graphics graphics;
    public static Font font2;
    public static Actor cameraObject;
    public static Actor focusActor;
    public static boolean canRedraw;
    public static int frameCount;
    public static Font[] fontPages;
    public static int[] screenParams;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMode;
    public static Actor[] entityList;
    public static int entityCount;
    public static Effect[] effects;
    public static int effectCount;
    public static int menuIndex;
    public static short[] shortParams;
    public static int optionIndex;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int fadeStep;
    public static int fadeState;
    public static int fadeMax;
    public static int dirtyFlags;
    public static int nextInstrIndex;
    public static boolean entitiesDirty;
    public static boolean inputLocked;
    public static byte[] extraData;
    public static boolean isPlaying;
    public static boolean isFireHeld;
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
    public static Actor[] playerSlots;
    public static int[] animBases;
    public static int idleTicks;
    public static int menuSelection;
    public static int menuLast;
    public static int lastHudFlags;
    public static int resetCounter;
    public static int pendingScreen;
    public static int pendingSoundReset;

    // Record layout: type, priority, x, y, idle frames, then type-specific parameters.
    private static Actor decodeInstruction(final short[] array) {
        // n is not final because type 35 is rewritten to 11 before it is bound.
        short n = array[0];
        final short priority = array[1];
        final short n2 = array[2];
        final short n3 = array[3];
        final short idleFrames = array[4];
        // Everything after the five-field header is passed on as type-specific parameters. A
        // record shorter than five shorts throws here.
        final short[] array2 = new short[array.length - 5];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = array[5 + i];
        }
        Actor actor = null;
        switch (n) {
            case 0: {
                // Types 0 and 41 replace Actor.player rather than adding an ordinary actor.
                Actor.player = new Backdrop();
                Actor.player.setup(18954, n2, n3, array2[0] != 0, array2[1], array2[4]);
                actor = Actor.player;
                break;
            }
            case 6: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 9: {
                actor = new Actor(17168, n, n2, n3, array2);
                break;
            }
            case 10: {
                actor = new Actor(17169, n, n2, n3, array2);
                break;
            }
            case 8: {
                actor = new Effect();
                ((Effect)actor).init(19211, n2, n3, priority, array2);
                // Effects are appended at the end of the effects list and are also bound like any
                // other actor below.
                insertEffectAt(effects, (Effect)actor, effectCount, effectCount);
                effectCount++;
                break;
            }
            case 31: {
                actor = new Effect();
                ((Effect)actor).init(19212, n2, n3, priority, array2);
                insertEffectAt(effects, (Effect)actor, effectCount, effectCount);
                effectCount++;
                break;
            }
            case 11: {
                actor = new Actor(22, n, n2, n3, array2);
                break;
            }
            case 12: {
                if (array2[0] == 25 || array2[0] == 36 || array2[0] == 41) {
                    actor = new Actor(45, n, n2, n3, array2);
                    break;
                }
                if (array2[0] == 10 || array2[0] == 11) {
                    actor = new Actor(62, n, n2, n3, array2);
                    break;
                }
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 18: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 102: {
                // Types 101, 102 and 39 pass -1 as the actor's type. bindActor still receives the
                // original record type.
                actor = new Actor(20, -1, n2, n3, array2);
                break;
            }
            case 101: {
                actor = new Actor(19, -1, n2, n3, array2);
                break;
            }
            case 41: {
                Actor.player = new Backdrop();
                Actor.player.setup(100, n2, n3, false, array2[0], array2[1]);
                actor = Actor.player;
                break;
            }
            case 35: {
                actor = new Actor(44, n = 11, n2, n3, array2);
                break;
            }
            case 121: {
                actor = new Actor(58, n, n2, n3, array2);
                break;
            }
            case 57: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 23:
            case 108:
            case 113:
            case 115:
            case 116: {
                // These record types produce no actor and skip idle frames, priority and binding.
                return null;
            }
            case 2:
            case 3:
            case 4: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 105: {
                actor = new Actor(25, n, n2, n3, array2);
                break;
            }
            case 114: {
                actor = new Actor(103, n, n2, n3, array2);
                break;
            }
            case 118: {
                actor = new Actor(113, n, n2, n3, array2);
                break;
            }
            case 110: {
                actor = new Actor(37, n, n2, n3, array2);
                break;
            }
            case 49: {
                actor = new Actor(57, n, n2, n3, array2);
                break;
            }
            case 47: {
                actor = ((array2[0] < 6) ? new Actor(111, n, n2, n3, array2) : new Actor(136, n, n2, n3, array2));
                break;
            }
            case 109: {
                actor = new Actor(35, n, n2, n3, array2);
                break;
            }
            case 42: {
                actor = new Actor(54, n, n2, n3, array2);
                break;
            }
            case 48: {
                actor = new Actor(101, n, n2, n3, array2);
                break;
            }
            case 45: {
                actor = new Actor(55, n, n2, n3, array2);
                break;
            }
            case 24: {
                actor = new Actor(33, n, n2, n3, array2);
                break;
            }
            case 17: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 33: {
                actor = new Actor(40, n, n2, n3, array2);
                break;
            }
            case 34: {
                actor = new Actor(43, n, n2, n3, array2);
                break;
            }
            case 117: {
                actor = new Actor(119, n, n2, n3, array2);
                break;
            }
            case 43: {
                actor = new Actor(102, n, n2, n3, array2);
                break;
            }
            case 106: {
                actor = new Actor(27, n, n2, n3, array2);
                break;
            }
            case 122: {
                actor = new Actor(59, n, n2, n3, array2);
                break;
            }
            case 123: {
                actor = new Actor(137, n, n2, n3, array2);
                break;
            }
            case 36: {
                actor = new Actor(48, n, n2, n3, array2);
                break;
            }
            case 46: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 16: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 26: {
                actor = new Actor(36, n, n2, n3, array2);
                break;
            }
            case 112: {
                actor = new Actor(41, n, n2, n3, array2);
                break;
            }
            case 38: {
                actor = new Actor(50, n, n2, n3, array2);
                break;
            }
            case 39: {
                actor = new Actor(53, -1, n2, n3, array2);
                break;
            }
            case 107: {
                actor = new Actor(28, n, n2, n3, array2);
                break;
            }
            case 54: {
                actor = new Actor(133, n, n2, n3, array2);
                break;
            }
            case 1: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 119: {
                actor = new Actor(118, n, n2, n3, array2);
                break;
            }
            case 27: {
                if (array2[0] == 0) {
                    actor = new Actor(42, n, n2, n3, array2);
                    break;
                }
                if (array2[0] == 25 || array2[0] == 38 || array2[0] == 39) {
                    actor = new Actor(56, n, n2, n3, array2);
                    break;
                }
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 28: {
                actor = new Actor(29, n, n2, n3, array2);
                break;
            }
            case 58: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            case 104: {
                actor = new Actor(24, n, n2, n3, array2);
                break;
            }
            case 21: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
            default: {
                actor = new Actor(9, n, n2, n3, array2);
                break;
            }
        }
        // Idle frames and priority are applied after construction, for every type that produced an
        // actor.
        actor.setIdleFrames(idleFrames);
        actor.priority = priority;
        bindActor(n, actor);
        return actor;
    }
    
    // Each record is a count byte followed by that many little-endian shorts.
    private static void loadScript(final byte[] array) {
        try {
            short n = 0;
            GameCanvas.entityList = new Actor[400];
            GameCanvas.nextInstrIndex = 0;
            GameCanvas.entityCount = 0;
            while (n < array.length) {
                final int n3 = array[n++] & 0xFF;
                final short[] array2 = new short[n3];
                int i = 0;
                while (i < n3) {
                    final int n5 = (n += 2) - 2;
                    ++i;
                    // Each short is read low byte first, so bytes 0x34, 0x12 give 0x1234.
                    array2[i - 1] = (short)((array[n5] & 0xFF) | (array[n - 1] & 0xFF) << 8);
                }
                Actor actor;
                // Records that decode to null get no index, so the actors that are kept are
                // numbered without gaps.
                if ((actor = decodeInstruction(array2)) != null) {
                    actor.index = GameCanvas.nextInstrIndex++;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private static void releaseAll() {
        // The last font page is never restyled here.
        for (int i = 0; i < GameCanvas.fontPages.length - 1; ++i) {
            if (GameCanvas.fontPages[i] != null) {
                GameCanvas.fontPages[i].setStyle(1);
            }
        }
        Font.configure(1, 0);
    }

    public static boolean startTask(final int n) {
        // The text built here is discarded.
        new StringBuffer().append("StartTask(").append(n).append(")").toString();
        if (!isPlaying) {
            isPlaying = true;
        }
        // A negative index clears the task and any camera move and returns false. isPlaying has
        // already been set at this point.
        if (n < 0) {
            taskIndex = -1;
            camTargetX = camTargetY = 0;
            camMoveFrames = 0;
            return false;
        }
        taskIndex = 0;
        taskStartPos = 1;
        // Byte 0 of extraData is skipped. Each task is an unsigned little-endian length followed
        // by that many bytes. Task n is found by hopping over the n tasks before it, so task 1's
        // length sits at 1 + 2 + length of task 0.
        taskEnd = readUnsignedShortLE(extraData, taskStartPos);
        while (taskIndex < n) {
            taskIndex++;
            taskStartPos += 2 + taskEnd;
            taskEnd = readUnsignedShortLE(extraData, taskStartPos);
        }
        taskStartPos += 2;
        new StringBuffer().append("TaskLength: ").append(taskEnd).append(" bytes").toString();
        // taskEnd turns from a length into an absolute end offset within extraData.
        taskEnd += taskStartPos;
        bytePos = taskStartPos;
        instrCount = 0;
        waitFrames = 0;
        camTargetX = camTargetY = 0;
        camMoveFrames = 0;
        // Every task starts with 40 empty sprite slots and 32 zeroed animation bases. Slot and
        // base numbers in a task therefore never carry over from an earlier task.
        playerSlots = new Actor[40];
        animBases = new int[32];
        // Camera position is kept in 8.8 fixed point while a task runs.
        camX = cameraX << 8;
        camY = cameraY << 8;
        isFireHeld = false;
        return true;
    }

    public static void stopTask() {
        // Calling stopTask when no task is playing does nothing.
        if (!isPlaying) {
            return;
        }
        isPlaying = false;
        overlayState = -1;
        playerSlots = null;
        animBases = null;
        // The icons are restored only when event 19 changed them during this task.
        if (isFireHeld) {
            setIcons(1019, -1);
        }
        isFireHeld = false;
        resetScroll();
        needsRedraw = true;
        lastHudFlags = -1;
    }
    
    private static void runTasks() {
        do {
            stepTask();
            // Sprites tick from slot 39 down to 0, after the script step for the same pass.
            for (int i = 39; i >= 0; --i) {
                Actor tick = null;
                if ((tick = GameCanvas.playerSlots[i]) != null) {
                    tick.tick();
                }
            }
        } while (bytePos < taskEnd && instrCount != 0);
        stopTask();
    }
    
    // Runs script opcodes until a wait, a blocking instruction or the end of the task.
    private static void stepTask() {
        // The task stops only once the bytes are used up and any pending wait has drained. This
        // lets a final Wait still hold the last frames.
        if (bytePos == taskEnd && waitFrames == 0) {
            stopTask();
            return;
        }
        if (camMoveFrames > 0) {
            // Eases the camera toward its target by an equal share each frame, landing on it
            // exactly when one frame is left. For example, 0 toward 2560 over 4 frames gives 640,
            // 1280, 1920, then 2560.
            camX = (camX * (camMoveFrames - 1) + camTargetX) / camMoveFrames;
            camY = (camY * (camMoveFrames - 1) + camTargetY) / camMoveFrames;
            camMoveFrames--;
        }
        for (int i = 0; i < 40; ++i) {
            Actor updateAnimation = null;
            if ((updateAnimation = GameCanvas.playerSlots[i]) != null) {
                // Sprites with flag 0x20000000 are not animated. With flag 0x8000000, a finished
                // animation resets the offset and stops the sprite.
                if ((updateAnimation.flags & 0x20000000) == 0x0) {
                    updateAnimation.animate();
                    if ((updateAnimation.flags & 0x8000000) != 0x0 && updateAnimation.isAnimDone()) {
                        updateAnimation.resetOffset();
                        updateAnimation.vx = updateAnimation.vy = 0;
                    }
                }
            }
        }
        while (true) {
            if (waitFrames > 0) {
                --waitFrames;
                return;
            }
            if (bytePos >= taskEnd) {
                break;
            }
            final int n = bytePos;
            final byte b = GameCanvas.extraData[bytePos++];
            ++instrCount;
            // The StringBuffer lines build trace text that is discarded.
            switch (b) {
                case 21: {
                    final int n2 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n4 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n5 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n6 = readUnsignedShortLE(extraData, bytePos);
                    bytePos += 2;
                    final int n7 = readUnsignedShortLE(extraData, bytePos);
                    bytePos += 2;
                    final int n8 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(n2).append("].New(").append(n4).append(", ").append(n5).append(", ").append(n6).append(", ").append(n7).append(", ").append(n8).append(");").toString();
                    // Creating a sprite replaces whatever was in that slot.
                    GameCanvas.playerSlots[n2] = new Actor(n5, n6, n7, n8);
                    // Sprites created with type 0 get flag 0x4000000.
                    if (n5 == 0) {
                        final Actor actor = GameCanvas.playerSlots[n2];
                        actor.flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    final int n9 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(n9).append("].Delete();").toString();
                    GameCanvas.playerSlots[n9] = null;
                    break;
                }
                case 23: {
                    final int n11 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int int1 = readIntLE(extraData, bytePos);
                    bytePos += 4;
                    new StringBuffer().append("Sprite[").append(n11).append("].AddFlags(0x").append(Integer.toHexString(int1)).append(");").toString();
                    final Actor actor2 = GameCanvas.playerSlots[n11];
                    actor2.flags |= int1;
                    break;
                }
                case 24: {
                    final int n13 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int int2 = readIntLE(extraData, bytePos);
                    bytePos += 4;
                    new StringBuffer().append("Sprite[").append(n13).append("].RemoveFlags(0x").append(Integer.toHexString(int2)).append(");").toString();
                    final Actor actor3 = GameCanvas.playerSlots[n13];
                    actor3.flags &= ~int2;
                    break;
                }
                case 31: {
                    final int n15 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n17 = readShortLE(extraData, bytePos);
                    bytePos += 2;
                    final int n18 = readShortLE(extraData, bytePos);
                    bytePos += 2;
                    final Actor actor4 = GameCanvas.playerSlots[n15];
                    if (actor4.extraInts == null) {
                        actor4.extraInts = new int[2];
                    }
                    // The signed script values are scaled by 256 into 8.8 fixed point.
                    actor4.extraInts[0] = n17 * 256;
                    actor4.extraInts[1] = n18 * 256;
                    break;
                }
                case 42: {
                    // The byte is stored unchanged as waitFrames, so Wait(0) does not pause.
                    // Wait(n) makes the next n calls return early, one frame each.
                    final int waitFrames = (GameCanvas.extraData[bytePos++] & 0xFF) + 1;
                    new StringBuffer().append("Wait(").append(waitFrames - 1).append(");").toString();
                    GameCanvas.waitFrames = waitFrames - 1;
                    break;
                }
                case 27: {
                    final int n19 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n21 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n22 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(n19).append("].SetAnimEx(").append(n21).append(", ").append(n22).append(");").toString();
                    // The frame is the script value plus a base set by opcode 46. A base of 10
                    // with value 3 selects animation 13.
                    GameCanvas.playerSlots[n19].setAnim(n21 + GameCanvas.animBases[n22]);
                    break;
                }
                case 46: {
                    final int n23 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n24 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("SetAnimBase(").append(n23).append(", ").append(n24).append(");").toString();
                    GameCanvas.animBases[n23] = n24;
                    break;
                }
                case 30: {
                    final int n25 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n27 = readUnsignedShortLE(extraData, bytePos);
                    bytePos += 2;
                    final int n28 = readUnsignedShortLE(extraData, bytePos);
                    bytePos += 2;
                    new StringBuffer().append("Sprite[").append(n25).append("].SetPos(").append(n27).append(", ").append(n28).append(");").toString();
                    // Positions are unsigned script values stored in 8.8 fixed point.
                    GameCanvas.playerSlots[n25].posX = n27 << 8;
                    GameCanvas.playerSlots[n25].posY = n28 << 8;
                    break;
                }
                case 11: {
                    final int n29 = readUnsignedShortLE(extraData, bytePos);
                    bytePos += 2;
                    final int n30 = readUnsignedShortLE(extraData, bytePos);
                    bytePos += 2;
                    final int n31 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("Camera.MoveTo(").append(n29).append(", ").append(n30).append(", ").append(n31).append(");").toString();
                    camTargetX = n29 << 8;
                    camTargetY = n30 << 8;
                    // A zero frame count snaps the camera to the target. Otherwise the move is
                    // eased over that many frames at the top of stepTask.
                    if (n31 == 0) {
                        GameCanvas.camX = camTargetX;
                        GameCanvas.camY = camTargetY;
                    }
                    camMoveFrames = n31;
                    break;
                }
                case 26: {
                    final int n32 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n34 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(n32).append("].SetAnim(").append(n34).append(");").toString();
                    GameCanvas.playerSlots[n32].setAnim(n34);
                    break;
                }
                case 25: {
                    final int n35 = GameCanvas.extraData[bytePos++] & 0xFF;
                    int n37;
                    // The byte 255 stands for -1, meaning none. When both values are none, only
                    // moduleState is reset to 0.
                    if ((n37 = (GameCanvas.extraData[bytePos++] & 0xFF)) == 255) {
                        n37 = -1;
                    }
                    int n38;
                    if ((n38 = (GameCanvas.extraData[bytePos++] & 0xFF)) == 255) {
                        n38 = -1;
                    }
                    new StringBuffer().append("Sprite[").append(n35).append("].SetModule(").append(n37).append(", ").append(n38).append(");").toString();
                    if (n37 < 0 && n38 < 0) {
                        GameCanvas.playerSlots[n35].moduleState = 0;
                        break;
                    }
                    GameCanvas.playerSlots[n35].moduleSub = n37;
                    GameCanvas.playerSlots[n35].module = n38;
                    GameCanvas.playerSlots[n35].moduleState = -1;
                    break;
                }
                case 29: {
                    final int n39 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(n39).append("].ApplyAnimOff();").toString();
                    GameCanvas.playerSlots[n39].resetOffset();
                    break;
                }
                case 33: {
                    final int n41 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n43 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(n41).append("].SetPalette(").append(n43).append(");").toString();
                    GameCanvas.playerSlots[n41].palette = n43;
                    break;
                }
                case 41: {
                    final int n44 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("WaitEndAnim(").append(n44).append(");").toString();
                    if (!GameCanvas.playerSlots[n44].isAnimDone()) {
                        // The blocking instruction is rewound to its opcode byte and not counted,
                        // so it runs again on the next call until the animation ends.
                        bytePos = n;
                        --instrCount;
                        return;
                    }
                    break;
                }
                case 43: {
                    final int n46 = GameCanvas.extraData[bytePos++] & 0xFF;
                    final int n47 = GameCanvas.extraData[bytePos++] & 0xFF;
                    new StringBuffer().append("Event(").append(n46).append(", ").append(n47).append(");").toString();
                    triggerEvent(n46, n47);
                    break;
                }
                default: {
                    // Unknown opcodes consume only their opcode byte, so any operands after them
                    // are read as the next opcodes.
                    new StringBuffer().append("ERROR !!! (Instr: ").append(GameCanvas.instrCount).append(",  OpCodePos: ").append(bytePos).append("/").append(GameCanvas.taskEnd).append(")").toString();
                    break;
                }
            }
            // Returns right after the last instruction, so the next call drains any wait or stops
            // the task.
            if (bytePos == taskEnd) {
                return;
            }
        }
    }
    
    public static void activateSprite(final int n) {
        Actor activate = null;
        if ((activate = findEntityById(n)) != null) {
            activate.activate();
        }
    }
    
    private static void deactivateSprite(final int n) {
        Actor deactivate = null;
        if ((deactivate = findEntityById(n)) != null) {
            deactivate.deactivate();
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
                    Backdrop.mode = 0;
                    return;
                }
                case 1: {
                    Backdrop.mode = 294911;
                    return;
                }
                case 2: {
                    // Clears bit 0x800000, the same bit that case 3 sets.
                    Actor.player.flags &= 0xFF7FFFFF;
                    return;
                }
                case 3: {
                    Actor.player.flags |= 0x800000;
                    return;
                }
                case 4: {
                    Backdrop.mode = 0;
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
            // Events 21 to 25 start the timed text overlay. The event type picks the text's
            // placement in drawOverlay, and arg is the text id.
            if (event == 21 || event == 22 || event == 23 || event == 24 || event == 25) {
                GameCanvas.overlayState = 0;
                GameCanvas.eventArg = arg;
                GameCanvas.eventType = event;
                GameCanvas.idleTicks = 0;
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
                GameCanvas.dirtyFlags = 0;
                return;
            }
            if (event == 17) {
                GameCanvas.dirtyFlags = 983055;
                return;
            }
            if (event == 18) {
                // Only arg 0 and arg 1 are handled here. Any other value does nothing.
                if (arg == 0) {
                    ((Actor)Actor.player).extraInts[11] = 1;
                    return;
                }
                if (arg == 1) {
                    ((Actor)Actor.player).extraInts[11] = 0;
                    return;
                }
            }
            else {
                if (event == 30) {
                    startScreen(9);
                    if (arg < 10) {
                        // Arguments below 10 are shifted up by 10, so 3 becomes 13. Arguments of
                        // 10 and above pass through, so 0 and 10 both give 10.
                        GameCanvas.pendingScreen = arg + 10;
                        return;
                    }
                    GameCanvas.pendingScreen = arg;
                    return;
                }
                else if (event == 31) {
                    GameCanvas.overlayState = 2;
                    GameCanvas.eventArg = arg;
                    Backdrop.mode = 16416;
                    GameCanvas.menuSelection = 0;
                    GameCanvas.menuLast = -1;
                    return;
                }
                else if (event == 32) {
                    Actor.handleEvent(arg);
                    return;
                }
                else if (event == 19) {
                    // Sets isFireHeld, so stopTask will restore the icons when the task ends.
                    isFireHeld = true;
                    setIcons(1036, -1);
                    return;
                }
                else if (event == 35) {
                    playSound(arg);
                    return;
                }
                else if (event == 36) {
                    ((Actor)Actor.player).extraInts[45]++;
                    return;
                }
                else if (event == 41) {
                    GameCanvas.pendingSoundReset = 1;
                    return;
                }
            }
        }
    }
    
    private static void drawOverlay(final int n, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        // An unknown overlay type leaves position and alignment at 0.
        if (n2 == 21) {
            n5 = 17;
            n4 = 110;
            n3 = -5;
        }
        else if (n2 == 22) {
            n5 = 17;
            n4 = 110;
            n3 = 15;
        }
        else if (n2 == 23) {
            n5 = 3;
            n4 = 110;
            n3 = 78;
        }
        else if (n2 == 24) {
            n5 = 36;
            n4 = 8;
            n3 = 137;
        }
        else if (n2 == 25) {
            n5 = 40;
            n4 = 212;
            n3 = 137;
        }
        if (GameCanvas.overlayState == 0) {
            // The shadow steps down from 8. idleTicks 0–2 give 8, 3–5 give 7, 6–8 give 6, and 9 or
            // more give 0.
            if (GameCanvas.idleTicks < 9) {
                GameCanvas.font2.shadow = 8 - GameCanvas.idleTicks / 3;
            }
            else if (GameCanvas.idleTicks >= 9) {
                GameCanvas.font2.shadow = 0;
            }
        }
        GameCanvas.font2.drawText(GameCanvas.graphics, getText(n), n4, n3, 212, n5);
    }
    
    private static void advanceOverlay() {
        // idleTicks is raised before drawing, so the overlay is drawn with ticks 1 to 11, eleven
        // frames in all, and is then cleared.
        if (GameCanvas.idleTicks < 11) {
            ++GameCanvas.idleTicks;
            drawOverlay(GameCanvas.eventArg, GameCanvas.eventType);
            return;
        }
        GameCanvas.idleTicks = 0;
        GameCanvas.overlayState = -1;
    }

    private static void showMessage(final int textId) {
        String text = getText(textId);
        drawMessageBox(text);
    }
}
