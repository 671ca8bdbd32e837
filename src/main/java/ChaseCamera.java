/**
 * Moves a follower node, origin, after a target node and turns it to face a point tied to the
 * target. The constructor records the origin's offset from the target and links both nodes in an
 * IkConstraint. Each update then eases the follower 1/256 of the way toward that offset, carried
 * through the target's matrix, and builds a perpendicular frame aimed at the look point.
 * snapToTarget jumps the follower to the follow point, after which update only runs the constraint
 * until release is called. currentPosition, targetPosition and smoothedOffset are scratch buffers
 * rewritten on every update, while cameraPosition carries the eased position from call to call.
 */
public final class ChaseCamera implements Solver {

    public ActionListener target;
    public ActionListener anchor;
    public ActionListener origin;

    public Vector3D currentPosition;
    public Vector3D targetPosition;
    public Vector3D cameraPosition;
    public Vector3D smoothedOffset;
    public Vector3D initState;

    public boolean enabled;
    private Vector3D lookOffset = new Vector3D();
    private Vector3D offsetTarget = new Vector3D();
    private IkConstraint tracker;
    private boolean snapped = false;
    private boolean inverted;

    public ChaseCamera(ActionListener targetNode, ActionListener originNode) {
        this(targetNode, originNode, null);
    }

    public ChaseCamera(ActionListener targetNode, ActionListener originNode, Vector3D initialOffset) {
        target = targetNode;
        origin = originNode;
        enabled = true;
        initState = initialOffset;
        if (initialOffset != null) {
            // The caller's vector is normalized in place and kept by reference as initState.
            initialOffset.normalize();
        }
        // These fields are always null on entry, so all four buffers exist before the early return
        // below, and update relies on that.
        if (currentPosition == null) {
            currentPosition = new Vector3D();
        }
        if (targetPosition == null) {
            targetPosition = new Vector3D();
        }
        if (cameraPosition == null) {
            cameraPosition = new Vector3D();
        }
        if (smoothedOffset == null) {
            smoothedOffset = new Vector3D();
        }
        // With a missing node there is no tracker or anchor and the follow offset stays zero until
        // setOffset is called; setTarget or setOrigin can create the tracker later.
        if (targetNode == null || originNode == null) {
            return;
        }
        tracker = new IkConstraint(targetNode, originNode);
        // find root of target hierarchy
        anchor = targetNode;
        while (anchor.parent != null) {
            anchor = anchor.parent;
        }
        // find root of view hierarchy
        ActionListener root;
        for (root = originNode; root.parent != null; root = root.parent) {
        }
        // if both share the same root, no anchor is needed
        if (root == anchor) {
            anchor = null;
        }
        // A Camera origin has the forward direction negated in update, so the frame's third axis
        // points from the look point back toward the camera.
        inverted = originNode instanceof Camera;
        // Follow offset is origin minus target position; update and snapToTarget push it through
        // the target's matrix, so this spacing is what the camera keeps chasing.
        offsetTarget = originNode.getPosition().subtract(targetNode.getPosition(), new Vector3D());
    }

    /**
     * Creates the tracker on the first non-null node and repoints its bone; anchor and the follow
     * offset are not recomputed.
     */
    public void setTarget(ActionListener node) {
        target = node;
        if (tracker == null && node != null) {
            tracker = new IkConstraint(node, origin);
        }
        if (tracker != null) {
            tracker.bone = node;
        }
    }

    /**
     * Same as setTarget, but for the tracker's tip, and it also re-derives inverted from the new
     * node.
     */
    public void setOrigin(ActionListener node) {
        origin = node;
        if (tracker == null && node != null) {
            tracker = new IkConstraint(target, node);
        }
        if (tracker != null) {
            tracker.tip = node;
        }
        inverted = node instanceof Camera;
    }

    public void setCameraPosition(Vector3D position) {
        cameraPosition.setFrom(position);
    }

    /**
     * Requires a non-null target; sets snapped, so update runs only the tracker until release
     * clears it.
     */
    public void snapToTarget() {
        snapped = true;
        cameraPosition = target.matrix.transformPointPrecise(offsetTarget, cameraPosition);
        origin.setPosition(cameraPosition);
    }

    public void release() {
        snapped = false;
    }

    public void update() {
        int shift;
        if (!enabled) {
            return;
        }
        if (snapped) {
            tracker.update();
            return;
        }
        if (target == null) {
            return;
        }

        currentPosition = target.getUp();
        currentPosition.normalize();
        // compute the desired camera position in world space
        targetPosition = target.matrix.transformPointPrecise(offsetTarget, targetPosition);
        // interpolate between current camera position and target position
        shift = 8;
        // Subtraction binds tighter than >>, so each axis moves by (camera - goal) >> 8: camera
        // 1000 and goal 3560 give -2560 >> 8 = -10, so x becomes 1010. The shift floors, so a gap
        // of 1 to 255 with the camera above the goal stays put, while a gap below the goal closes
        // by 1 per call.
        cameraPosition.xComponent -= cameraPosition.xComponent - targetPosition.xComponent >> shift;
        cameraPosition.yComponent -= cameraPosition.yComponent - targetPosition.yComponent >> shift;
        cameraPosition.zComponent -= cameraPosition.zComponent - targetPosition.zComponent >> shift;
        // direction from the camera to the look-at point
        targetPosition = target.matrix.transformPointPrecise(lookOffset, targetPosition);
        targetPosition.xComponent -= cameraPosition.xComponent;
        targetPosition.yComponent -= cameraPosition.yComponent;
        targetPosition.zComponent -= cameraPosition.zComponent;

        if (inverted) {
            targetPosition.xComponent = -targetPosition.xComponent;
            targetPosition.yComponent = -targetPosition.yComponent;
            targetPosition.zComponent = -targetPosition.zComponent;
        }
        targetPosition.normalize();

        // Side is up × forward, normalized; up is then rebuilt as forward × side, so the three
        // axes passed to setOrientation are mutually perpendicular even when the target's up is
        // not.
        smoothedOffset = currentPosition.cross(targetPosition, smoothedOffset);
        smoothedOffset.normalize();
        currentPosition = targetPosition.cross(smoothedOffset, currentPosition);
        origin.setOrientation(smoothedOffset, currentPosition, targetPosition);
        origin.setPosition(cameraPosition);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
        tracker.enabled = flag;
    }

    /**
     * Writes the same field as setCameraPosition; both overwrite the eased position, so the next
     * update eases from here.
     */
    public void setCameraOffset(Vector3D offset) {
        cameraPosition.setFrom(offset);
    }

    /**
     * Look point in the target's frame, applied from the next update on.
     */
    public void setLookOffset(Vector3D offset) {
        lookOffset.setFrom(offset);
    }

    /**
     * Replaces the follow offset captured by the constructor; it takes effect on the next update
     * or snapToTarget.
     */
    public void setOffset(Vector3D offset) {
        offsetTarget.setFrom(offset);
    }

}
