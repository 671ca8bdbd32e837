// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void releaseTarget() {
    }

    public void clear(Background background) {
    }

    /**
     * Draws nothing, even unbound; M3G throws then.
     */
    public void render(Node node, Transform transform) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }
}
