// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    private int specular;

    /** Only SPECULAR (8192) is asked for. */
    public int getColor(int target) {
        // Ignores target and always returns 0 here, unlike JSR-184.
        return specular;
    }
}
