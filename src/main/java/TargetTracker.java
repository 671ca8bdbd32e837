/**
 * Locks onto the squadron model's target, pulls it toward the camera each frame, and draws a line
 * box joining the locked point to its image under the transform node. update clears the lock when
 * the model reports a change. It then records the target node, world point and hull on first
 * sight, and drops the lock if the hull falls or a paused target leaves view while not charging.
 * Otherwise it moves the target closer until within 400, where a layer-13 target explodes, a
 * paused ship is tried for a catch, and a station transitions out.
 */
public class TargetTracker extends Squadron {

    public int[] boxPoints;
    public int[] lineVertices;
    public int[] lineColors;
    public Node2 lineMesh;
    public Node2 unitMesh;
    /**
     * Each row holds four line colour values, picked by the constructor's color index, which must
     * be 0..2.
     */
    public static int[][] PATTERNS = {{34, 104, 34, 104}, {29, 101, 29, 101}, {2, 104, 2, 104}};
    public boolean active;
    public int offset;
    public Vector3D point;
    public Node2 transform;
    public int power;
    public int lockedHull;

    public TargetTracker(Layer2 layer, Node2 scale, Node2 position, int flags, int color, int tint) {
        super(layer, null, 10000);
        active = false;
        offset = 40;
        layer.enabled = false;
        // The tracker registers on the layer only for positive flags.
        if (flags > 0) {
            layer.addLayer(flags, this);
        }
        anchor = scale;
        transform = position;
        unitMesh = null;
        point = new Vector3D();
        power = tint;
        lineMesh = Node2.createGroup(0, 2, (byte) 2);
        lineMesh.accept(ResourceManager.getScript(2));
        ((QuadMesh) lineMesh).defaultColor = -16711936;
        lineMesh.renderOrder = 2;
        boxPoints = new int[24];
        lineVertices = new int[24];
        lineColors = new int[16];
        // The loop runs twice (16 / 8), and each pass writes the same eight values for four line
        // endpoints.
        for (int i = 0; i < lineColors.length; i += 8) {
            lineColors[i] = PATTERNS[color][0];
            lineColors[i + 1] = PATTERNS[color][1];
            lineColors[i + 2] = PATTERNS[color][2];
            lineColors[i + 3] = PATTERNS[color][1];
            lineColors[i + 4] = PATTERNS[color][2];
            lineColors[i + 5] = PATTERNS[color][3];
            lineColors[i + 6] = PATTERNS[color][0];
            lineColors[i + 7] = PATTERNS[color][3];
        }
    }

    public final void dispose() {
        super.dispose();
        lineMesh.dispose();
        lineMesh = null;
    }

    public final void animate2() {
        super.model.refresh();

        if (anchor != null) {
            Display2.renderer.add(anchor);
        }

        if (super.model.hasTarget) {
            Display2.renderer.add(lineMesh);
        }
    }

    private void resetTarget() {
        // The target must be non-null here, because dirty is cleared on it unconditionally.
        if (super.model.target != null && super.model.target.paused) {
            ((Ship) super.model.target).resetHealth();
        }
        super.model.target.dirty = false;
        super.model.target = null;
        unitMesh = null;
        active = false;
        HudBar.setMessage(0, 0, "");
        // Every reset path through this method grants a life and clears the HUD message.
        GameState2.gainLife();
        super.model.targetChanged = false;
    }

    public void update(long elapsed) {
        if (active && super.model.targetChanged) {
            resetTarget();
        }

        super.model.update(elapsed);

        if (super.model.target != null) {
            if (unitMesh == null) {
                // Converts point in place to the target's world position, offset by the scene
                // node's position.
                point = super.model.target.node.toWorld(point);
                point.subtractAssign(Display2.renderer.scene.getPosition());

                unitMesh = super.model.target.node;
                // The hull is captured at lock time, so any later damage breaks the lock in the
                // check below.
                lockedHull = super.model.target.stage.hull;
                active = true;

                if (super.model.target.paused && !super.model.target.isActive()) {
                    ((Ship) super.model.target).onHit(power);

                    if (Display2.renderer.scene.isVisible(Squadron.scratch2)) {
                        HudBar.setMessage(Squadron.scratch2.xComponent + 10, Squadron.scratch2.yComponent - 10, new StringBuffer().append("").append(((Ship) super.model.target).getLevel()).toString());
                    }
                }

                super.model.targetChanged = false;
            }

            // The lock breaks when the target takes damage, or when a paused target is off screen
            // and not charging.
            if (super.model.target.stage.hull < lockedHull || super.model.target.paused && !Display2.renderer.scene.isVisible(unitMesh.toWorld(point)) && !((Ship) super.model.target).isCharging) {
                resetTarget();
            } else if ((super.model.target.destroyed && (super.model.target.isActive() || super.model.target.isSuspended())) || super.model.target.layer == 13 || super.model.target.paused && ((Ship) super.model.target).isCharging) {
                // positions[0] gets the target's world point, and point becomes the vector from
                // the target to the scene node.
                super.model.positions[0].setFrom(unitMesh.toWorld(point));
                point = Display2.renderer.scene.toWorld(point);
                point.subtractAssign(super.model.positions[0]);
                super.model.target.dirty = true;

                // A paused ship shrinks as it nears. For example, distance 1000 gives scale 2000,
                // and anything at 2048 or more stays capped at 4096.
                if (super.model.target.paused) {
                    ((Ship) super.model.target).setScale(MathUtil.clamp(0, MathUtil.min(4096, point.length() << 1)));
                }

                // Within 400 units the pull ends. A layer-13 target is a RocketUnit and explodes,
                // a paused ship is tried for a catch, and anything else is treated as a Station.
                if (point.length() <= 400) {
                    if (super.model.target.layer == 13) {
                        ((RocketUnit) super.model.target).explode();
                        return;
                    }

                    if (super.model.target.paused) {
                        // A failed catch drops the target entirely and restores its health instead
                        // of going through resetTarget.
                        if (!((Ship) super.model.target).tryCatch()) {
                            unitMesh = null;
                            active = false;
                            super.model.hasTarget = false;
                            ((Ship) super.model.target).resetHealth();
                            super.model.target = null;
                            return;
                        }

                        return;
                    }

                    ((Station) super.model.target).transitionOut();
                    active = false;
                    unitMesh = null;
                    return;
                }

                // Pull the locked unit towards the camera
                point.normalize();
                // The step length grows with elapsed, so the pull speed stays tied to frame time.
                point.scale((int) elapsed * 10);
                unitMesh.translate(point);
            } else if (super.model.target.paused) {
                super.model.positions[0].setFrom(unitMesh.toWorld(point));
                Squadron.scratch2 = unitMesh.toWorld(Squadron.scratch2);

                if (!super.model.target.isActive() && Display2.renderer.scene.isVisible(Squadron.scratch2)) {
                    HudBar.setMessage(Squadron.scratch2.xComponent + 10, Squadron.scratch2.yComponent - 10, new StringBuffer().append("").append(((Ship) super.model.target).getLevel()).toString());
                }
            }
        }

        updateLines();
    }

    public Vector3D transformPoint(Vector3D out) {
        out.setFrom(transform.toWorld(point));
        return out;
    }

    public final void resetMirror() {
        updateLines();
    }

    public final void updateLines() {
        // point is overwritten from positions[0] on every call, so earlier conversions in update
        // do not carry over.
        point.setFrom(super.model.positions[0]);

        if (anchor != null) {
            anchor.setPosition(point);
        }

        if (super.model.hasTarget) {
            // A parked z coordinate means the model has no real position, so the lock and its
            // lines are dropped.
            if (point.zComponent == Layer2.PARKED) {
                super.model.hasTarget = false;
                unitMesh = null;
                active = false;
                return;
            }

            // Slots 0–5 and 12–17 hold horizontal and vertical segments of half-length offset
            // around the locked point. For example, offset 40 spans x - 40 to x + 40.
            boxPoints[0] = point.xComponent - offset;
            boxPoints[1] = point.yComponent;
            boxPoints[2] = point.zComponent;
            boxPoints[3] = point.xComponent + offset;
            boxPoints[4] = point.yComponent;
            boxPoints[5] = point.zComponent;
            boxPoints[12] = point.xComponent;
            boxPoints[13] = point.yComponent - offset;
            boxPoints[14] = point.zComponent;
            boxPoints[15] = point.xComponent;
            boxPoints[16] = point.yComponent + offset;
            boxPoints[17] = point.zComponent;
            // The second set of endpoints is built around the point as mapped through the
            // transform node.
            point = transformPoint(point);
            boxPoints[6] = point.xComponent + offset;
            boxPoints[7] = point.yComponent;
            boxPoints[8] = point.zComponent;
            boxPoints[9] = point.xComponent - offset;
            boxPoints[10] = point.yComponent;
            boxPoints[11] = point.zComponent;
            boxPoints[18] = point.xComponent;
            boxPoints[19] = point.yComponent + offset;
            boxPoints[20] = point.zComponent;
            boxPoints[21] = point.xComponent;
            boxPoints[22] = point.yComponent - offset;
            boxPoints[23] = point.zComponent;

            // Vertices relative to the mesh position
            for (int i = 0; i < boxPoints.length; i += 3) {
                // Vertices are stored relative to the transformed point, which also becomes the
                // mesh position below.
                lineVertices[i] = boxPoints[i] - point.xComponent;
                lineVertices[i + 1] = boxPoints[i + 1] - point.yComponent;
                lineVertices[i + 2] = boxPoints[i + 2] - point.zComponent;
            }

            lineMesh.setPosition(point.xComponent, point.yComponent, point.zComponent);
            ((QuadMesh) lineMesh).setData(lineVertices, lineColors);
        }
    }
}
