/**
 * Scene renderer that manages multiple NodeList batches.
 * Contains: scene (Camera), nodeLists (NodeList[]), listFlags (boolean[]), rootNode (ActionListener).
 *
 * The class allocates one default NodeList at construction; more lists can be added.
 */
public final class SceneRenderer {
    public Camera scene = null;
    private NodeList[] nodeLists = new NodeList[1];
    private boolean[] listFlags;
    private ActionListener rootNode;
    private View renderer;

    public SceneRenderer(View renderer) {
        this.nodeLists[0] = new NodeList();
        this.listFlags = new boolean[1];
        this.listFlags[0] = true;
        this.renderer = renderer;
    }

    /** Sets the scene camera and recomputes the root node (top of the scene graph). */
    public final void setCamera(Camera camera) {
        this.scene = camera;
        // rootNode is worked out once here; reparenting the camera later needs another setScene
        // call.
        this.scene.invalidate();
        this.rootNode = this.scene;
        while (this.rootNode.parent != null) {
            this.rootNode = this.rootNode.parent;
        }
    }

    /**
     * Updates the node and the camera's tree, then traverses the node
     * with the scene camera and this SceneRenderer.
     */
    public final void add(ActionListener node) {
        try {
            if (node != null && this.nodeLists != null && this.scene != null) {
                node.update(false);
                // Updating the top of the camera's tree also refreshes the camera's own matrix.
                if (this.rootNode != null) {
                    this.rootNode.update(false);
                } else {
                    this.scene.update(false);
                }
                // Traversal fills the node lists; nothing is drawn until update() runs.
                node.traverse(this.scene, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For every list: draws its nodes, clears the renderer if the list's flag is set,
     * and empties the list for the next frame.
     */
    public final void update() {
        // Lists run in index order, so list 0 is drawn first; the renderer update after a flagged
        // list clears depth, so later lists draw over it.
        for (int i = 0; i < this.nodeLists.length; i++) {
            this.nodeLists[i].refreshAll();
            if (this.listFlags[i]) {
                this.renderer.update();
            }
            // Lists are emptied every frame; nodes must be added again by the next render().
            this.nodeLists[i].clear();
        }
    }

    /** Same as update() but first passes the time value to the nodes. */
    public final void update(long dt) {
        for (int i = 0; i < this.nodeLists.length; i++) {
            this.nodeLists[i].update(dt);
            this.nodeLists[i].refreshAll();
            if (this.listFlags[i]) {
                this.renderer.update();
            }
            this.nodeLists[i].clear();
        }
    }

    /** Appends a new NodeList + flag, growing the arrays by 1. */
    public final void addList(boolean enableRendering) {
        // Lists and flags grow together so both arrays keep the same length; update() indexes them
        // side by side.
        NodeList[] newLists = new NodeList[this.nodeLists.length + 1];
        System.arraycopy(this.nodeLists, 0, newLists, 0, this.nodeLists.length);
        newLists[this.nodeLists.length] = new NodeList();
        this.nodeLists = newLists;

        boolean[] newFlags = new boolean[this.listFlags.length + 1];
        System.arraycopy(this.listFlags, 0, newFlags, 0, this.listFlags.length);
        newFlags[this.listFlags.length] = enableRendering;
        this.listFlags = newFlags;
    }

    /** Shortcut to addList(true). */
    public final void pushList() {
        this.addList(true);
    }

    /** Adds a node to the specified list by index. */
    public final void addNode(int listIndex, Node2 node) {
        // listIndex is the node's renderOrder; it must be below the number of lists or this
        // throws.
        this.nodeLists[listIndex].add(node);
    }
}
