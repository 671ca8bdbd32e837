/**
 * Orients the tip node so that one of its axes points from the bone towards the tip,
 * using a hint vector (or the up vector) to fix the remaining rotation.
 */
public final class IkConstraint implements Solver {

    public static Vector3D targetPos;
    public static Vector3D tmpRotation;
    public static Vector3D tmpVec;

    /** The node whose position the tip is aimed from. */
    public ActionListener bone;

    /** The node that gets oriented. */
    public ActionListener tip;

    /** Hint vector giving the preferred orientation during solving. */
    public Vector3D hint;

    /** Selects how the basis is completed (0, 1 or 2). */
    public int mode;

    /** Root of bone's tree, or null if bone and tip share the same root. */
    public ActionListener rootBone;

    public boolean enabled;

    /**
     * Creates a constraint without hint vector, in mode 0.
     */
    public IkConstraint(ActionListener bone, ActionListener tip) {
        this(bone, tip, null, 0);
    }

    /**
     * Creates a constraint with hint vector and mode.
     *
     * @param bone the node the tip is aimed from
     * @param tip the node that gets oriented
     * @param hint preferred orientation hint (may be null)
     * @param mode how the basis is completed
     */
    public IkConstraint(ActionListener bone, ActionListener tip, Vector3D hint, int mode) {
        this.bone = bone;
        this.tip = tip;
        this.mode = mode;
        this.enabled = true;
        this.hint = hint;

        // Lazy-init shared temp vectors
        if (targetPos == null) {
            targetPos = new Vector3D();
        }
        if (tmpRotation == null) {
            tmpRotation = new Vector3D();
        }
        if (tmpVec == null) {
            tmpVec = new Vector3D();
        }

        if (hint != null) {
            this.hint.normalize();
        }

        // Find the root of bone's tree.
        this.rootBone = bone;
        // Follows parent links to the top of bone's tree; a cycle in the parent chain would never
        // end.
        while (this.rootBone.parent != null) {
            this.rootBone = this.rootBone.parent;
        }

        // Find the root of tip's tree.
        ActionListener cursor = tip;
        while (cursor.parent != null) {
            cursor = cursor.parent;
        }
        // Clearing rootBone tells solve() that the render update of the shared root already
        // refreshes bone.
        if (cursor == this.rootBone) {
            // Same tree: no separate root update is needed before solving
            this.rootBone = null;
        }
    }

    public final void setHint(Vector3D hint, int mode) {
        this.hint = hint;
        this.mode = mode;
        if (this.hint != null) {
            this.hint.normalize();
        }
    }

    /**
     * Computes the direction from bone to tip in the space of the tip's parent,
     * builds an orthogonal basis from it and the hint, and applies it to the tip.
     */
    public final void update() {
        if (!this.enabled) {
            return;
        }

        if (this.rootBone != null) {
            // Bone sits in another tree, so that tree is updated first to make bone's world
            // position current.
            this.rootBone.update(false);
        }

        // Bone position, expressed in the space of the tip's parent
        targetPos = this.bone.transformPoint(targetPos);
        // Requires tip to have a parent; a tip at the root throws here.
        targetPos = this.tip.parent.matrix.inverseTransformPoint(targetPos);
        // Direction from the bone towards the tip
        tmpRotation = this.tip.getPosition(tmpRotation);
        tmpRotation.subtractAssign(targetPos);
        // tmpRotation now holds the unit direction from bone to tip, 4096 long.
        tmpRotation.normalize();

        // Determine hint vector
        if (this.hint != null) {
            tmpVec.setFrom(this.hint);
        } else {
            // Up is +y at length 4096, one unit in 12-bit fixed point.
            tmpVec.set(0, 4096, 0);  // default up vector
        }

        // Axis perpendicular to hint and direction
        targetPos = tmpVec.cross(tmpRotation, targetPos);
        targetPos.normalize();

        // Fallback: if the result is nearly zero, use the X axis instead of the hint
        int hintLen = targetPos.length();
        // A direction parallel to the hint gives a cross product near zero, so +x is used instead
        // to keep the basis defined.
        if (hintLen < 4) {
            tmpVec.set(4096, 0, 0);
            targetPos = tmpVec.cross(tmpRotation, targetPos);
            targetPos.normalize();
        }

        // Complete the basis depending on mode
        switch (this.mode) {
            case 0:
                // Modes 0 and 2 rebuild the second axis so the three axes are perpendicular; mode
                // 1 rebuilds the direction instead.
                tmpVec = tmpRotation.cross(targetPos, tmpVec);
                break;

            case 1:
                tmpRotation = targetPos.cross(tmpVec, tmpRotation);
                break;

            case 2:
                tmpVec = tmpRotation.cross(targetPos, tmpVec);
                break;
        }

        // Apply the basis to the tip
        this.tip.setOrientation(targetPos, tmpVec, tmpRotation);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
