// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private final Object image;

    /** Accepts a null image, which has a width of 0. */
    public Image2D(int format, Object image) {
        // The format goes unchecked; M3G throws on unknown ones.
        this.image = image;
    }

    public int getWidth() {
        return image instanceof Image ? ((Image) image).getWidth() : 0;
    }
}
