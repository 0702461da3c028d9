import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in this JVM as MicroEmulator's headless host (org.microemu.app.Headless) does with
 * --appclasspath target/classes --propertiesjad target/GloftMUM3.jad, on a 220x176 screen with
 * in-memory record stores. The game's classes live in the MIDlet's own class loader, so statics are reached by
 * name: get("currentScreen"), get("Actor.player"). One game runs at a time; start() stops the
 * one before.
 */
public final class GameHost {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    // One headless display and input thread for the whole JVM; each start gets a new host on it.
    private static final EmulatorContext CONTEXT = read(new Headless(), "context");
    // The screen as the last paint left it: paint draws straight into the display image, so reading
    // that image while a frame is drawn could catch it half done.
    private static volatile int[] shown = new int[220 * 176];

    static {
        CONTEXT.getDisplayComponent().addDisplayRepaintListener(image ->
                shown = ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 220, 176, null, 0, 220));
    }
    private static GameHost running;

    public final MIDlet midlet;
    public final RecordStoreManager saves;

    private GameHost(MIDlet midlet, RecordStoreManager saves) {
        this.midlet = midlet;
        this.saves = saves;
    }

    /** Starts the game with empty record stores. */
    public static GameHost start() {
        return start(null, "target/GloftMUM3.jad");
    }

    /** Starts the game with empty record stores and the properties of another .jad. */
    public static GameHost start(String jad) {
        return start(null, jad);
    }

    /** Starts the game again on this run's record stores, as a phone does after the game quit. */
    public GameHost restart() {
        return start(saves, "target/GloftMUM3.jad");
    }

    private static synchronized GameHost start(RecordStoreManager saves, String jad) {
        if (running != null) {
            running.stop();
        }
        if (!new java.io.File(jad).exists()) {
            throw new IllegalStateException("no " + jad + ": the tests run after mvn's process-resources");
        }
        Common host = new Common(CONTEXT);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "220", "176",
                "--appclasspath", "target/classes", "--propertiesjad", jad, "GloftMUM3"));
        host.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (saves != null) {
            host.setRecordStoreManager(saves);
        }
        host.initMIDlet(true);
        running = new GameHost(MIDletBridge.getCurrentMIDlet(), host.getRecordStoreManager());
        return running;
    }

    /** Plays from power-on to the main menu (screen 6): fire answers the sound question, any key leaves the title. */
    public GameHost toMainMenu() {
        skipUntil("the sound question", () -> getInt("currentScreen") == 2);
        tap(-5);
        waitFor("currentScreen", 3);
        tap(-1);
        skipUntil("the main menu", () -> getInt("currentScreen") == 6);
        return this;
    }

    /** From a loading screen (1) to the level (5); the loading runs without the frame pause until its last steps. */
    public void toLevel() {
        skipUntil("the level loaded", () -> getInt("currentScreen") != 1 || getInt("frameTimer") >= 90);
        waitFor("currentScreen", 5);
    }

    /** skipUntil the GameCanvas static holds the value. */
    public void skipTo(String name, int value) {
        skipUntil(name + " == " + value, () -> getInt(name) == value);
    }

    /**
     * Waits like waitUntil, but lets the game loop run its frames without the 83 ms pause meanwhile
     * (for waits without input: start-up, loading, dying). It may run some frames past the condition.
     */
    public void skipUntil(String what, BooleanSupplier condition) {
        try {
            waitUntil(what, () -> {
                set("ticksPerFrame", 0);
                return condition.getAsBoolean();
            }, 20000);
        } finally {
            set("ticksPerFrame", 1);
        }
    }

    /** Ends the game loop the game's own way (run() then destroys the MIDlet) and waits for it. */
    public void stop() {
        set("exitRequested", true);
        set("g_isGamePaused", false);
        waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
        running = null;
    }

    /**
     * Holds the game loop (as an interruption does, without its side effects), so that direct calls
     * to the game's methods do not race a frame.
     */
    public GameHost freeze() {
        set("g_isGamePaused", true);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** The game's canvas, the MIDlet's current Displayable. */
    public Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** A class of the game, as the MIDlet's class loader loaded it. */
    public Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A static field by name: "level" is GameCanvas.level, "Actor.player" is Actor.player. */
    public <T> T get(String name) {
        try {
            return (T) staticField(name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) {
        try {
            staticField(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a static method, named as in get(): call("changeScreen", 24). It runs on the calling
     * thread, alongside the game loop; what the method throws comes through unwrapped. (Through a
     * method handle: after 15 reflective calls the JDK makes an accessor class that the MIDlet's
     * class loader cannot load.)
     */
    public <T> T call(String name, Object... args) {
        int dot = name.lastIndexOf('.');
        return invoke(type(dot < 0 ? "GameCanvas" : name.substring(0, dot)), null, name.substring(dot + 1), args);
    }

    /** Calls an instance method of one of the game's objects: callOn(canvas(), "keyPressed", -5). */
    public <T> T callOn(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    private static <T> T invoke(Class<?> type, Object target, String name, Object... args) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return (T) (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A public field of one of the game's objects: of(get("Actor.player"), "health"). */
    public static <T> T of(Object o, String name) {
        try {
            return (T) o.getClass().getField(name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A public int field of one of the game's objects. */
    public static int num(Object o, String name) {
        return GameHost.<Number>of(o, name).intValue();
    }

    /** Sets a public field of one of the game's objects. */
    public static void put(Object o, String name, Object value) {
        try {
            o.getClass().getField(name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A new object of one of the game's classes: make("Font"). */
    public Object make(String name, Object... args) {
        for (Constructor<?> k : type(name).getDeclaredConstructors()) {
            if (k.getParameterCount() == args.length) {
                k.setAccessible(true);
                try {
                    return MethodHandles.lookup().unreflectConstructor(k).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** An int field of the player (Actor.player). */
    public int player(String name) {
        return num(get("Actor.player"), name);
    }

    private Field staticField(String name) {
        int dot = name.lastIndexOf('.');
        Field f = field(type(dot < 0 ? "GameCanvas" : name.substring(0, dot)), name.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    private static Field field(Class<?> c, String name) {
        try {
            return c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(c.getName() + "." + name, e);
        }
    }

    /** A field of an object's own class, whatever its access. */
    public static <T> T read(Object o, String name) {
        try {
            Field f = field(o.getClass(), name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key codes as MicroEmulator sends them: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys, '0'..'9', '#', '*'. */
    public void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    public void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** Presses and releases a key, then lets two frames run so the next tap counts on its own. */
    public void tap(int key) {
        press(key);
        release(key);
        frames(2);
    }

    /** Taps down until the cursor of a menu (the short[] static named, e.g. "menuItems") is on the entry, then confirms it. */
    public void choose(String menu, int id) {
        for (int i = 0; ((short[]) get(menu))[getInt("menuIndex")] != id; i++) {
            if (i > 12) {
                throw new AssertionError(menu + " offers no " + id);
            }
            tap(-2);
        }
        tap(-5);
    }

    /** Types a cheat code: '#' (clears what was typed), the digits, '#'. */
    public void cheat(String digits) {
        tap(35);
        for (char c : digits.toCharArray()) {
            tap(c);
        }
        tap(35);
    }

    /** Waits until the game loop has run n more frames. */
    public void frames(int n) {
        int end = getInt("animFrame") + n;
        waitUntil(n + " frames", () -> getInt("animFrame") >= end, 5000 + n * 200L);
    }

    /** Waits until the GameCanvas static holds the value. */
    public void waitFor(String name, int value) {
        try {
            waitUntil(name + " == " + value, () -> getInt(name) == value, 20000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", it is " + get(name));
        }
    }

    /** Waits until the condition holds; fails the test after timeoutMillis. */
    public void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the last finished paint showed: 220x176 ARGB pixels, row by row. */
    public int[] pixels() {
        return shown;
    }

    public int pixel(int x, int y) {
        return pixels()[y * 220 + x] & 0xFFFFFF;
    }

    // Text is drawn smoothed, so its pixels only come near its colour.
    public static boolean near(int p, int rgb) {
        return Math.abs((p >> 16 & 255) - (rgb >> 16)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) + Math.abs((p & 255) - (rgb & 255)) < 48;
    }

    /** Whether some pixel of the w x h area at (x, y) shows the colour (0xRRGGBB). */
    public boolean shows(int rgb, int x, int y, int w, int h) {
        int[] px = pixels();
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                if ((px[row * 220 + col] & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
