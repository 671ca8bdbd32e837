import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * Script that loads a set of PNG textures through ResourceLoader and wraps them in M3G Texture2D objects.
 *
 * The loading happens in the constructor; run() drops all texture references.
 */
public final class TextureSet extends Script {

    public Texture2D[] textures;

    public TextureSet(String[] paths) {
        if (paths != null) {
            this.textures = new Texture2D[paths.length];
            for (int i = 0; i < paths.length; i++) {
                try {
                    Image image = ResourceLoader.loadImage(paths[i] + ".png");
                    Image2D img2d = new Image2D(Image2D.RGBA, image);
                    this.textures[i] = new Texture2D(img2d);
                    this.textures[i].setBlending(Texture2D.FUNC_REPLACE);
                    this.textures[i].setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
                } catch (Exception e) {
                    // One failing path drops the whole array, and a later path then writes into
                    // null and fails again, so the set ends null or complete.
                    this.textures = null;
                }
            }
        }
    }

    public final void run() {
        if (this.textures != null) {
            for (int i = 0; i < this.textures.length; i++) {
                // Textures already handed to other objects stay alive; only this script's
                // references are dropped.
                this.textures[i] = null;
            }
            this.textures = null;
        }
    }
}
