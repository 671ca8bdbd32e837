/*
 * Wraps the shared Graphics3D: acquire binds the target, update clears only the depth buffer, and
 * release unbinds. Because color clearing is off, whatever was drawn before stays visible, and
 * each depth clear lets the next batch of nodes draw over earlier ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * View that binds the M3G Graphics3D to the target graphics and clears the depth buffer.
 */
public final class Renderer3D extends View {
    public static Graphics3D graphics3D;
    private static Background background;

    public Renderer3D() {
        graphics3D = Graphics3D.getInstance();
        if (background == null) {
            background = new Background();
            background.setColorClearEnable(false);
            background.setDepthClearEnable(true);
        }
    }

    public final void acquire(Graphics graphics) {
        try {
            graphics3D.bindTarget(graphics);
        } catch (Exception e) {
            // If binding fails, the target is released so Graphics3D is not left half-bound.
            graphics3D.releaseTarget();
        }
    }

    public final void update() {
        try {
            graphics3D.clear(background);
        } catch (Exception e) {
        }
    }

    public final void release(Graphics graphics) {
        try {
            graphics3D.releaseTarget();
        } catch (Exception e) {
        }
    }
}
