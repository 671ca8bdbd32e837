/**
 * Simple dynamic list of Node2 objects used by SceneRenderer.
 * Grows by one element each time the array is full (no doubling strategy).
 * Provides update, draw, and clear operations over all contained nodes.
 */
public final class NodeList {
    public Node2[] nodes;
    public int size;

    public NodeList() {
        this.nodes = null;
        this.size = 0;
    }

    /** Appends node, growing the backing array by 1 if needed. */
    public final void add(Node2 node) {
        if (this.nodes == null) {
            // Adding four nodes to an empty list allocates arrays of length 1, 2, 3 and 4, copying
            // each time.
            this.nodes = new Node2[1];
            this.nodes[0] = node;
            this.size = 1;
        } else if (this.size == this.nodes.length) {
            // Grow by one: copy existing elements into a larger array.
            Node2[] expanded = new Node2[this.nodes.length + 1];
            System.arraycopy(this.nodes, 0, expanded, 0, this.nodes.length);
            expanded[this.nodes.length] = node;
            this.nodes = expanded;
            this.size++;
        } else {
            this.nodes[this.size] = node;
            this.size++;
        }
    }

    /** Resets logical size to 0 without discarding the backing array. */
    public final void clear() {
        // Old references stay in the array until overwritten, so cleared nodes are not freed.
        this.size = 0;
    }

    /** Passes the time value to each node. */
    public final void update(long dt) {
        for (int i = 0; i < this.size; i++) {
            this.nodes[i].update(dt);
        }
    }

    /** Pass 1: draws every node. Pass 2: calls onEnter on every node. */
    public final void refreshAll() {
        // Every node is drawn before any onEnter call; merging the two loops would let onEnter run
        // between draws.
        for (int i = 0; i < this.size; i++) {
            this.nodes[i].animate2();
        }
        for (int i = 0; i < this.size; i++) {
            this.nodes[i].onEnter();
        }
    }
}
