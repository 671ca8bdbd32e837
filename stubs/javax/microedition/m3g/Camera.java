// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Takes any values; M3G throws on invalid ones.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
