// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    /**
     * Leaves out unchanged, unlike JSR-184.
     */
    public void getTransform(Transform out) {
    }

    public void setTransform(Transform transform) {
    }

    public void setTranslation(float x, float y, float z) {
    }
}
