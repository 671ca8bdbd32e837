// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

/** The game never reads a transform back, so none is kept. */
public class Transform {
    public void set(float[] matrix) {
    }

    public void set(Transform transform) {
    }

    public void setIdentity() {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postScale(float sx, float sy, float sz) {
    }
}
