// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    /** Reads no scene: returns no objects. */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        return new Object3D[0];
    }
}
