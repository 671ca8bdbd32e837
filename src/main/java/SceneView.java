/**
 * Scene entity whose collision volume is made of several shapes.
 */
public final class SceneView extends Entity {

    /**
     * Collision shapes, moved to the stage transform's translation by setPlacement and by animated
     * updates; contains and hitTest check them in order.
     */
    public Shape[] meshes;
    /**
     * The dt of the last update, reused by removeFromGame when drawing the destruction behavior.
     */
    private long elapsedTime;
    /**
     * Turns on node animation in update; false until set from outside.
     */
    public boolean started;
    /**
     * Reference point for the state-5 arrival checks; set from the constructor's screen
     * coordinates or from setPlacement.
     */
    private Vector3D baseOffset = new Vector3D();
    private Vector3D cameraOffset = new Vector3D();
    private Vector3D hitPoint = new Vector3D();
    private Vector3D delta = new Vector3D();
    private Vector3D viewOffset = new Vector3D();
    private Projector currentNode;
    /**
     * A frame created from the parent, drawn instead of node when the node is far from the scene
     * camera.
     */
    private Node2 cachedView;
    private boolean useCached;
    /**
     * Index of the shape that last passed hitTest; getHitBox reads it, and it starts at 0.
     */
    private int activeIndex;

    static {
        int[][] firstPoints = {{0, 1700, 6061},
            {0, 1995, -6212}, {805, 1779, 927}, {-805, 1779, 927}};
        int[][] secondPoints = {{-680, -78, 3602},
            {680, -78, 3602}, {-3119, 1157, -1937}, {3119, 1157, -1937},
            {-2127, -1364, -812}, {2127, -1364, -812}};
        Vector3D[] firstDirections = {new Vector3D(0, 0, 4096),
            new Vector3D(0, 0, -4096), new Vector3D(4096, 0, 0),
            new Vector3D(-4096, 0, 0)};
        Vector3D[] secondDirections = {new Vector3D(0, 0, 4096),
            new Vector3D(0, 0, 4096), new Vector3D(0, 4096, 0),
            new Vector3D(0, 4096, 0), new Vector3D(0, -4096, 0),
            new Vector3D(0, -4096, 0)};
    }

    public SceneView(int typeIndex, int nodeIndex, boolean startLive,
            Projector projection, Node2 parent, int screenX, int screenY, int screenZ) {
        super(typeIndex, startLive, projection, parent, screenX, screenY, screenZ);
        // stage shares the parent's transform object until setPlacement or animation replaces it
        // with the node's.
        stage.transform = parent.transform;
        baseOffset.set(screenX, screenY, screenZ);
        started = false;
        cachedView = (Node2) parent.createFrame();
        int[] placement;
        // A non-null range is a start and end frame pair; the parent then plays it in play mode 2.
        if ((placement = CargoCatalog.getAnimRange(parent.kind, nodeIndex)) != null) {
            parent.setFrameRange(placement[0], placement[1]);
            parent.setPlayMode((byte) 2);
        }
    }

    public void release() {
        super.release();
        meshes = null;
        currentNode = null;
        // After release the offsets are null, so update or setPlacement would fail.
        baseOffset = null;
        cameraOffset = null;
        hitPoint = null;
        delta = null;
    }

    public void setPlacement(int x, int y, int z) {
        posX = x;
        this.posY = y;
        posZ = z;
        node.setPosition(x, y, z);
        // stage follows the node's transform and each shape moves to its translation, keeping
        // collision in step with the new placement.
        stage.transform = node.transform;
        baseOffset.set(x, y, z);
        cameraOffset.set(x, y, z);
        if (meshes != null) {
            for (int i = 0; i < meshes.length; ++i) {
                meshes[i].setOrigin(stage.transform.transX, stage.transform.transY, stage.transform.transZ);
            }
        }
    }

    public Vector3D getBounds(Vector3D v) {
        return node.getCenter(v);
    }

    public void update(long dt) {
        elapsedTime = dt;
        int distance;
        int scale;
        int i;
        // The stage updates every frame, even while the node is destroyed and no longer animating.
        stage.update(dt);
        // States 3 and 4 are the destruction states; animation stops once either is reached.
        if (started && state != 3 && state != 4) {
            node.animate((int) dt);
            stage.transform = node.transform;
            if (meshes != null) {
                for (i = 0; i < meshes.length; ++i) {
                    meshes[i].setOrigin(stage.transform.transX, stage.transform.transY, stage.transform.transZ);
                }
            }
        }
        // position is refreshed from the scene camera each frame; viewOffset then becomes node
        // minus camera, and distance is its length.
        position = Display2.renderer.scene.getPosition(position);
        super.offset.set(node.getX(), node.getY(),
                node.getZ());
        super.offset.subtract(position, viewOffset);
        distance = viewOffset.length();
        // far away: draw a scaled-down copy pulled in to 30000 units from the camera
        if (distance > 30000) {
            cachedView.setTransform(node.transform);
            viewOffset.normalize();
            viewOffset.scale(30000);
            viewOffset.addAssign(position);
            cachedView.setPosition(viewOffset);
            // Scale is fixed-point with 4096 as 1.0: at distance 60000 the copy gets 30000 / 60000
            // * 4096 = 2048, half size at half the distance, so its apparent size matches the
            // node's.
            scale = (int) (30000.0F / (float) distance * 4096.0F);
            cachedView.setScale(scale, scale, scale);
            useCached = true;
        } else {
            // Near the camera the copy returns to full scale at the node's spot, and node itself
            // is drawn.
            cachedView.setScale(4096, 4096, 4096);
            cachedView.setPosition(node.getX(),
                    node.getY(), node.getZ());
            useCached = false;
        }
        // Zero health starts destruction once: the stage is deactivated, the level counts it as
        // destroyed (or as lost when hidden), and any behavior starts at the node's position.
        if (stage.hull <= 0 && state != 3 && state != 4) {
            stage.enabled = false;
            if (visible) {
                camera.onDestroyed(layer, stage.broken);
            } else {
                camera.reset();
            }
            state = 3;
            if (behavior != null) {
                super.offset = node.getPosition(super.offset);
                behavior.start(super.offset.xComponent,
                        super.offset.yComponent, super.offset.zComponent);
            }
        }
        switch (state) {
            // State 3 waits for the behavior to report done; with no behavior it moves to 4 on the
            // first pass.
            case 3:
                if (behavior != null) {
                    if (behavior.isDone()) {
                        state = 4;
                        break;
                    }
                    break;
                }

                state = 4;
                break;
            case 4:
                break;
            // State 5 looks for the first enabled projector whose projected point lies within
            // 50000 units of baseOffset on every axis, stores that point in hitPoint, and then
            // checks hitPoint itself.
            case 5:
                if (state != 4 && state != 3) {
                    Projector[] nodes;
                    if ((nodes = stage.projectors) != null) {
                        currentNode = null;

                        for (i = 0; i < nodes.length; ++i) {
                            if (nodes[i].enabled) {
                                // project writes into position, so the camera position read
                                // earlier is overwritten; it is read again at the start of the
                                // next update.
                                position = nodes[i]
                                        .project(position);
                                if (baseOffset.xComponent
                                        - position.xComponent < 50000
                                        && baseOffset.xComponent
                                        - position.xComponent > -50000
                                        && baseOffset.yComponent
                                        - position.yComponent < 50000
                                        && baseOffset.yComponent
                                        - position.yComponent > -50000
                                        && baseOffset.zComponent
                                        - position.zComponent < 50000
                                        && baseOffset.zComponent
                                        - position.zComponent > -50000) {
                                    // The matched index is fetched through stage.getNode and
                                    // projected a second time; that result, not the first
                                    // projection, becomes hitPoint.
                                    currentNode = stage
                                            .getNode(i);
                                    position = currentNode
                                            .project(position);
                                    hitPoint.xComponent = position.xComponent;
                                    hitPoint.yComponent = position.yComponent;
                                    hitPoint.zComponent = position.zComponent;
                                    break;
                                }
                            }
                        }
                    }
                }

                // If no projector matched, hitPoint still holds its earlier value, and the test
                // below uses that.
                delta.xComponent = hitPoint.xComponent
                        - baseOffset.xComponent;
                delta.yComponent = hitPoint.yComponent
                        - baseOffset.yComponent;
                delta.zComponent = hitPoint.zComponent
                        - baseOffset.zComponent;
                // Bounds are strict: a difference of exactly 50000 on any axis keeps the entity in
                // state 5. Inside the box it switches to state 1 and the stage is enabled.
                if (delta.xComponent < 50000
                        && delta.xComponent > -50000
                        && delta.yComponent < 50000
                        && delta.yComponent > -50000
                        && delta.zComponent < 50000
                        && delta.zComponent > -50000) {
                    state = 1;
                    stage.enabled = true;
                }
                break;
        }

    }

    /**
     * Draws nothing in state 4. Otherwise it queues the far copy or the node, following the choice
     * the last update made, and in state 3 also draws the behavior with the last dt.
     */
    public void removeFromGame() {
        if (state == 4) {
            return;
        }
        Display2.renderer.add(useCached ? cachedView : node);
        int i = 0;
        if (state == 3 && behavior != null) {
            behavior.draw(elapsedTime);
        }
    }

    /**
     * True when any shape contains the point; an entity in state 4 contains nothing. Unlike
     * hitTest, it leaves activeIndex unchanged.
     */
    public boolean contains(int x, int y, int z) {
        if (state == 4) {
            return false;
        } else if (state == 4) {
            return false;
        } else {
            for (int i = 0; i < meshes.length; ++i) {
                if (meshes[i].contains(x, y, z)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Contact from the shape hitTest last matched, or null when there are no shapes.
     */
    public Vector3D getHitBox(Vector3D v) {
        return meshes != null ? meshes[activeIndex].getContact(v) : null;
    }

    /**
     * Goes through hitTest, so it also moves activeIndex.
     */
    public boolean overlaps(Vector3D v) {
        return hitTest(v.xComponent, v.yComponent, v.zComponent);
    }

    /**
     * Stops at the first colliding shape and records its index for getHitBox; later shapes are not
     * tested.
     */
    public boolean hitTest(int x, int y, int z) {
        if (state == 4) {
            return false;
        } else {
            for (int i = 0; i < meshes.length; ++i) {
                if (meshes[i].collides(x, y, z)) {
                    activeIndex = i;
                    return true;
                }
            }
            return false;
        }
    }

}
