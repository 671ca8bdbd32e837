// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    int duration;

    public int getDuration() {
        return duration;
    }
}
