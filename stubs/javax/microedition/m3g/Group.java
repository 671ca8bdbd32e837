// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }
}
