/**
 * Composite node that contains and propagates events/updates to a set of child nodes.
 * Uses an intrusive linked list: firstChild points to the first child,
 * each child's 'sibling' field points to the next sibling.
 * This does NOT use M3G's Group -- it is a purely game-engine-level concept.
 *
 * traverse() triggers child traversal; update() cascades through all children.
 */
public class NodeGroup extends ActionListener {
    public ActionListener firstChild = null;

    public NodeGroup() {
    }

    public NodeGroup(NodeGroup source) {
        super(source);
        ActionListener child = source.firstChild;
        while (child != null) {
            this.addChild(child.copy());
            child = child.sibling;
        }
    }

    public final ActionListener copy() {
        return new NodeGroup(this);
    }

    public final void addChild(ActionListener child) {
        if (child != null) {
            child.parent = this;
            // Children are pushed on the front, so iteration runs newest first; copies therefore
            // list children in reverse.
            child.sibling = this.firstChild;
            this.firstChild = child;
        }
    }

    public final void traverse(Camera scene, SceneRenderer sceneRenderer) {
        if (this.visible) {
            // Mode 1 lets each child run its own test, mode 2 passes children on untested; any
            // other value skips the subtree.
            byte result = scene.cull(this.bounds);
            switch (result) {
                case 1: {
                    // Children run their own tests
                    ActionListener current = this.firstChild;
                    while (current != null) {
                        current.traverse(scene, sceneRenderer);
                        current = current.sibling;
                    }
                    break;
                }
                case 2: {
                    // Children are passed on without further tests
                    ActionListener current = this.firstChild;
                    while (current != null) {
                        current.traverseChildren(scene, sceneRenderer);
                        current = current.sibling;
                    }
                    break;
                }
            }
        }
    }

    public final void traverseChildren(Camera scene, SceneRenderer sceneRenderer) {
        if (this.visible) {
            ActionListener current = this.firstChild;
            while (current != null) {
                current.traverseChildren(scene, sceneRenderer);
                current = current.sibling;
            }
        }
    }

    public void update(boolean force) {
        if (this.dirty || force) {
            // Only a changed parent forces recomputing this matrix; children are forced when this
            // node's matrix changed.
            if (this.forceUpdate || force) {
                if (this.parent != null) {
                    this.matrix = this.parent.matrix.multiplyInto(this.localTransform, this.worldMatrix());
                } else {
                    this.matrix.copyFrom(this.localTransform);
                }
            }
            ActionListener current = this.firstChild;
            while (current != null) {
                current.update(this.forceUpdate || force);
                current = current.sibling;
            }
            this.bounds.set(this.matrix.transX, this.matrix.transY, this.matrix.transZ, 0);
            current = this.firstChild;
            while (current != null) {
                // bounds is seeded with this node's translation and then merged with each
                // child's, so it must run after the children update.
                this.bounds.enclose(current.bounds);
                current = current.sibling;
            }
            // Both flags clear only after children finish, so a partial update leaves this node
            // dirty.
            this.dirty = false;
            this.forceUpdate = false;
        }
    }

    public final String describe(String indent, int depth) {
        for (int i = 0; i < depth; i++) {
            // The indent grows by two spaces per depth level, and the input string carries the
            // text already built.
            indent = indent + "  ";
        }
        String result = indent + " |\t" + this.bounds.center.xComponent + "\t\t" + this.bounds.center.yComponent +
                       "\t\t" + this.bounds.center.zComponent + "\t\t" + this.bounds.radius + "\n";
        depth++;
        ActionListener current = this.firstChild;
        while (current != null) {
            result = current.describe(result, depth);
            current = current.sibling;
        }
        return result;
    }

    public final void applyParams(int param1, int param2) {
        ActionListener current = this.firstChild;
        while (current != null) {
            current.applyParams(param1, param2);
            current = current.sibling;
        }
    }

    public final void setFlags(byte flags) {
        ActionListener current = this.firstChild;
        while (current != null) {
            current.setFlags(flags);
            current = current.sibling;
        }
    }

    public final void refresh() {
        ActionListener current = this.firstChild;
        while (current != null) {
            current.refresh();
            current = current.sibling;
        }
    }
}
