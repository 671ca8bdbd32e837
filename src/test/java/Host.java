import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite in MicroEmulator's headless host, as the README's start commands
 * do in its window: the suite's .jad, record stores in files and JSR-75's file system, both under
 * user.home (the build points it into target/).
 */
final class Host {
    private Host() {}

    static MIDlet start(String className) throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "target/deep.jad", className});
        for (int i = 0; i < 500; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals(className)
                    && Display.getDisplay(midlet).getCurrent() != null) {
                return midlet;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException(className + " did not start");
    }

    /** The folder that a FileConnection URL's path starts from. */
    static File fileSystem() {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem");
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
