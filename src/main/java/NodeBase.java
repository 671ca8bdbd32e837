/**
 * Rebuilds a node's world matrix from its parent's and refits its bounds, with the center at the
 * world translation and the radius this.scale times the largest axis scale.
 */
public abstract class NodeBase extends ActionListener {

    public int scale;

    // Per-frame temporary buffer
    public static Vector3D tmpVector = new Vector3D();

    public NodeBase(NodeBase original) {
        super(original);

        // Inherit internal properties
        scale = original.scale;
    }

    public NodeBase() {
        scale = 0;
    }

    // Update scenegraph, recompose hierarchy as needed
    public void update(boolean forceDirty) {

        if (forceDirty || dirty) {

            // Chain local to world
            if (parent != null) {
                matrix = parent.matrix.multiplyInto(localTransform, worldMatrix());
            } else {
                matrix.copyFrom(localTransform);
            }

            // Extract scale factors
            tmpVector = matrix.getScale(tmpVector);
            // The >> 12 divides by 4096: axis scales 4096, 8192 and 2048 with scale 500 give 8192
            // * 500 >> 12 = 1000.
            int scale = (MathUtil.max(MathUtil.max(
                            MathUtil.abs(tmpVector.xComponent),
                            MathUtil.abs(tmpVector.yComponent)),
                            MathUtil.abs(tmpVector.zComponent)) * this.scale) >> 12;

            // tmpVector is static and shared by every node, so its value holds only until the next
            // update.
            tmpVector = matrix.getTranslation(tmpVector);

            // Submit draw request with final values
            bounds.set(tmpVector.xComponent, tmpVector.yComponent, tmpVector.zComponent, scale);

            dirty = false;
            forceUpdate = false;
        }
    }

    public final String describe(String result, int level) {
        for (int i = 0; i < level; ++i) {
            // Adds two spaces per level and then a newline, so level 2 adds four spaces.
            result += "  ";
        }
        result += "\n";
        return result;
    }
}
