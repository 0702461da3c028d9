import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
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
    private static GameHost running;

    public final MIDlet midlet;
    public final RecordStoreManager saves;

    private GameHost(MIDlet midlet, RecordStoreManager saves) {
        this.midlet = midlet;
        this.saves = saves;
    }

    /** Starts the game with empty record stores. */
    public static GameHost start() {
        return start(null);
    }

    /** Starts the game again on this run's record stores, as a phone does after the game quit. */
    public GameHost restart() {
        return start(saves);
    }

    private static synchronized GameHost start(RecordStoreManager saves) {
        if (running != null) {
            running.stop();
        }
        if (!new java.io.File("target/GloftMUM3.jad").exists()) {
            throw new IllegalStateException("no target/GloftMUM3.jad: the tests run after mvn's process-resources");
        }
        Common host = new Common(CONTEXT);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "220", "176",
                "--appclasspath", "target/classes", "--propertiesjad", "target/GloftMUM3.jad", "GloftMUM3"));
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
        waitFor("currentScreen", 2);
        tap(-5);
        waitFor("currentScreen", 3);
        tap(-1);
        waitFor("currentScreen", 6);
        return this;
    }

    /** Ends the game loop the game's own way (run() then destroys the MIDlet) and waits for it. */
    public void stop() {
        set("shouldDrawFrame", true);
        waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
        running = null;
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
     * thread, alongside the game loop.
     */
    public <T> T call(String name, Object... args) {
        int dot = name.lastIndexOf('.');
        for (Method m : type(dot < 0 ? "GameCanvas" : name.substring(0, dot)).getDeclaredMethods()) {
            if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return (T) m.invoke(null, args);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException(name);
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

    private static <T> T read(Object o, String name) {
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

    /** What the screen shows now: 220x176 ARGB pixels, row by row. */
    public int[] pixels() {
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return img.getRGB(0, 0, 220, 176, null, 0, 220);
    }

    public int pixel(int x, int y) {
        return pixels()[y * 220 + x] & 0xFFFFFF;
    }
}
