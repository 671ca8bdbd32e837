/**
 * Root of the game's own scene graph. A node has a local matrix (localTransform), a world matrix
 * (matrix) rebuilt from its parent's world matrix on update, a bounding sphere in world space
 * (bounds) and the links of its parent's intrusive child list (parent, sibling).
 *
 * dirty means the node or something below it must be updated; forceUpdate means the node's own
 * local matrix changed, so its world matrix and those of its children must be rebuilt.
 */
public abstract class ActionListener {
    public ActionListener parent;
    public ActionListener sibling;

    /** Local matrix, relative to the parent. */
    public FixedMatrix localTransform = new FixedMatrix();
    /**
     * World matrix: the parent's world matrix times localTransform. A node without a parent uses
     * its local matrix object as its world matrix, so writes to either are the same.
     */
    public FixedMatrix matrix = localTransform;
    /** World-space bounds, used by the camera's visibility test. */
    public BoundingSphere bounds = new BoundingSphere();

    /**
     * Both flags start true, so the first update builds the world matrix and bounds before
     * anything reads them.
     */
    public boolean dirty = true;
    public boolean forceUpdate = true;
    /** A node that is not visible is skipped by traversal and submits nothing. */
    public boolean visible = true;
    /** Layer bits, tested against the camera's layer mask. */
    public int flags;
    /** Model or piece id of the node. */
    public int kind;

    /**
     * This vector is shared by every node. mapVector copies its input here because rotateVector
     * writes into the vector it is also reading from.
     */
    private static Vector3D scratch = new Vector3D();

    public ActionListener() {
    }

    /** Copies the local matrix and the settings; the copy is not linked into any tree. */
    public ActionListener(ActionListener original) {
        // copyFrom fills the copy's own matrix instead of sharing the original's. The copy's
        // matrix still refers to its localTransform until worldMatrix splits them.
        localTransform.copyFrom(original.localTransform);
        visible = original.visible;
        flags = original.flags;
        kind = original.kind;
    }

    public abstract ActionListener copy();

    /** Rebuilds the world matrix and bounds when dirty or forced. */
    public abstract void update(boolean force);

    /** Tests the node against the camera and submits what is visible to the renderer. */
    public abstract void traverse(Camera camera, SceneRenderer renderer);

    /** Submits the node to the renderer without the visibility test. */
    public abstract void traverseChildren(Camera camera, SceneRenderer renderer);

    /** Appends a text description of the node at the given depth. */
    public abstract String describe(String text, int depth);

    /** Sets the animation frame range; nodes without animation ignore it. */
    public void applyParams(int first, int last) {
    }

    /** Sets the animation play mode; nodes without animation ignore it. */
    public void setFlags(byte mode) {
    }

    /** Restarts the node's animation; nodes without animation ignore it. */
    public void refresh() {
    }

    /** The world matrix to write, split from the local one once the node has a parent. */
    protected final FixedMatrix worldMatrix() {
        // While matrix is the same object as localTransform, writing the world matrix would
        // overwrite the local one. The first call therefore gives the node its own world matrix,
        // and later calls return that same object.
        if (matrix == localTransform) {
            matrix = new FixedMatrix();
        }
        return matrix;
    }

    /** Marks the local matrix changed, and every ancestor as needing an update. */
    public final void invalidate() {
        // Only this node is forced, because its local matrix changed. Ancestors are only marked
        // dirty so that an update from the root reaches this node. The loop stops at the node
        // whose parent is null.
        forceUpdate = true;
        for (ActionListener node = this; node != null; node = node.parent) {
            node.dirty = true;
        }
    }

    public final void setEnabled(boolean enabled) {
        visible = enabled;
    }

    // Local placement

    public final Vector3D getPosition() {
        return localTransform.getTranslation();
    }

    public final Vector3D getPosition(Vector3D out) {
        return localTransform.getTranslation(out);
    }

    public final int getX() {
        return localTransform.transX;
    }

    public final int getY() {
        return localTransform.transY;
    }

    public final int getZ() {
        return localTransform.transZ;
    }

    public final void setPosition(int x, int y, int z) {
        localTransform.setTranslation(x, y, z);
        invalidate();
    }

    public final void setPosition(Vector3D position) {
        localTransform.setTranslationFrom(position);
        invalidate();
    }

    public final void translate(int x, int y, int z) {
        localTransform.translate(x, y, z);
        invalidate();
    }

    public final void translate(Vector3D delta) {
        localTransform.translateBy(delta);
        invalidate();
    }

    /**
     * Only the position is set; rotation and scale stay as they were.
     */
    public final void setPose(Vector3D position) {
        setPosition(position);
    }

    /** Sets the Euler angles (4096 per turn) of the local matrix. */
    public final void setRotation(int x, int y, int z) {
        // At 4096 per turn, 1024 is a quarter turn and 2048 a half turn.
        localTransform.setEulerAngles(x, y, z);
        invalidate();
    }

    /** Adds to the Euler angles of the local matrix. */
    public final void rotate(int x, int y, int z) {
        localTransform.addAngles(x, y, z);
        invalidate();
    }

    public final void setScale(int x, int y, int z) {
        localTransform.setScale(x, y, z);
        invalidate();
    }

    /** Sets the local axes; they should be unit length and perpendicular. */
    public final void setOrientation(Vector3D xAxis, Vector3D yAxis, Vector3D zAxis) {
        localTransform.setAxes(xAxis, yAxis, zAxis);
        invalidate();
    }

    /** Replaces the local matrix with a copy of m. */
    public final void setTransform(FixedMatrix m) {
        // The values are copied, so later changes to m do not move the node.
        localTransform.copyFrom(m);
        invalidate();
    }

    // World queries

    /** The world up (y) axis, in a new vector. */
    public final Vector3D getUp() {
        return matrix.getAxisY();
    }

    /** Writes the world position into out. */
    public Vector3D transformPoint(Vector3D out) {
        return matrix.getTranslation(out);
    }

    /**
     * Writes the world position into point (as transformPoint): the callers read it as the node's
     * place (zone tests, distances, the sub's trail), and pass in vectors that hold last frame's
     * values, so mapping their contents would accumulate.
     */
    public final Vector3D toWorld(Vector3D point) {
        return matrix.getTranslation(point);
    }

    /** The same as toWorld, under the other name the callers use. */
    public final Vector3D toLocal(Vector3D point) {
        return matrix.getTranslation(point);
    }

    /** Turns a direction from this node's space into world space, in place. */
    public final Vector3D mapVector(Vector3D direction) {
        // direction is both the input and the output of the rotation, so the input is read from
        // the scratch copy.
        scratch.setFrom(direction);
        return matrix.rotateVector(scratch, direction);
    }
}
