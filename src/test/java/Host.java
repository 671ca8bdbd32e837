import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite in MicroEmulator's headless host, as the README's start commands
 * do in its window: the suite's .jad, record stores in files and JSR-75's file system, both under
 * user.home (the build points it into target/). The host loads the MIDlet's classes itself, so
 * the game's classes are reached by name through the MIDlet's class loader.
 */
final class Host {
    /** Key codes of the device's keys. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    /**
     * A state that waitFor polls. An exception thrown here ends the wait and reaches the caller.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    private Host() {}

    /**
     * Starts the named MIDlet and returns it once it is the current MIDlet and has set a
     * displayable. It polls at most 500 times, 10 ms apart, so it gives up after about five
     * seconds.
     */
    static MIDlet start(String className) throws Exception {
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", System.getProperty("deep.jad"), className});
        MIDlet midlet = null;
        for (int i = 0; i < 500 && midlet == null; i++) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current != null && current.getClass().getName().equals(className)
                    && Display.getDisplay(current).getCurrent() != null) {
                midlet = current;
            }
            Thread.sleep(10);
        }
        if (midlet == null) {
            throw new IllegalStateException(className + " did not start");
        }
        return midlet;
    }

    /** Starts the game and waits for its start prompt. */
    static MIDlet startGame() throws Exception {
        final MIDlet game = start("DeepMIDlet");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The null check matters because, before Display2 has filled its screens, both
                // sides are null and would compare equal.
                return screen(game, 3) != null && shown(game) == screen(game, 3);
            }
        });
        return game;
    }

    /** The folder that a FileConnection URL's path starts from. */
    static File fileSystem() {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem");
    }

    static Object field(Object owner, String name) throws Exception {
        return find(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        find(owner.getClass(), name).set(owner, value);
    }

    /**
     * getDeclaredField sees only the class's own fields, so the search walks up the superclasses.
     * The first match wins, so a field in a subclass hides a superclass field of the same name.
     */
    private static Field find(Class type, String name) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The game class of this name, as the host loaded it. */
    static Class type(MIDlet game, String name) throws Exception {
        // The host loads the game's classes itself. A class of the same name on the test's own
        // class path would be a distinct class with its own statics.
        return game.getClass().getClassLoader().loadClass(name);
    }

    /** A static field of a game class. */
    static Object get(MIDlet game, String className, String name) throws Exception {
        return find(type(game, className), name).get(null);
    }

    /** Calls a method of an object (or, with a Class, a static one) by name. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, so the first method found
                // with that count is called. invoke unboxes Integer arguments for int parameters.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner instanceof Class ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object screen(MIDlet game, int index) throws Exception {
        Object[] screens = (Object[]) get(game, "Display2", "screens");
        // Null until Display2 has created its screens.
        return screens == null ? null : screens[index];
    }

    /** The screen the screen manager shows, once it has loaded. */
    static Object shown(MIDlet game) throws Exception {
        Object manager = get(game, "Display2", "screenManager");
        Object current = manager == null ? null : field(manager, "current");
        // A screen that is not yet active counts as not shown, so waits succeed only once it has
        // loaded.
        return current != null && ((Boolean) call(current, "isActive")).booleanValue() ? current : null;
    }

    /** Presses and releases a key on the game's canvas, leaving the game loop time to see it. */
    static void key(MIDlet game, int code) throws Exception {
        Displayable canvas = Display.getDisplay(game).getCurrent();
        keyEvent(canvas, "keyPressed", code);
        Thread.sleep(60);
        keyEvent(canvas, "keyReleased", code);
        Thread.sleep(60);
    }

    /**
     * Hands a key event ("keyPressed" or "keyReleased") to the canvas under its lock, which the
     * game's frame holds, so that it does not land between the frame reading the new keys and
     * clearing them, where a press would be lost.
     */
    static void keyEvent(Object canvas, String event, int code) throws Exception {
        synchronized (canvas) {
            call(canvas, event, Integer.valueOf(code));
        }
    }

    /** Waits until the screen manager shows Display2.screens[index], loaded. */
    static void waitForScreen(final MIDlet game, final int index) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return shown(game) == screen(game, index);
            }
        });
    }

    static void waitFor(Condition condition) throws Exception {
        // Gives up after 60 s, polling every 20 ms. The condition is checked before the deadline,
        // so it is always tried at least once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
