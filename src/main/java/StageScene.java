/**
 * StageScene: 3D stage scene. Loads a level (or, in mode 1, a preview of the
 * party's models), sets up the cameras and drives the per-frame update.
 */
public final class StageScene extends BaseCanvas {
    /**
     * 1 previews the party's models with no level; any other value loads a Level, and 0 and 2 also
     * pick the active camera.
     */
    private int mode;
    public Level stage;

    // Camera / render
    private TrackCamera clock;
    private Camera camera;
    private RideController world;

    public IkConstraint background;
    public ChaseCamera attachment;

    private SnowEffect particles;

    // Unused camera tables
    static {
        int[][] defaultCam = {
            { 0, 850, 1500 },
            { 1000, -300, 3000 },
            { 0, 2000, 0 },
        };
        int[][] defaultTarget = {
            { 0, 650, 0 },
            { 0, 0, 0 },
            { 0, 0, 0 },
        };
    }

    /**
     * Timing for update: lastTime is the previous call's time, frameDelta the gap in milliseconds,
     * and totalTime and elapsedMs running sums of those gaps.
     */
    private long currentTime;
    private long lastTime;
    private long frameDelta;
    private long totalTime;
    private int elapsedMs;

    /**
     * Set by load when it finishes and cleared by release; update does nothing while false.
     */
    public boolean ready;
    private ActionListener effects;

    // Model preview
    private Vector3D poseBuffer = new Vector3D();
    /**
     * Index into stage.secondaryUnits whose pose the preview camera group follows.
     */
    private int currentIndex;
    private Node2[] actors;
    /**
     * Holds the preview camera as its child, so setting the group's pose or moving it moves the
     * camera.
     */
    private NodeGroup actorGroup;

    public StageScene(int mode) {
        this.mode = mode;
    }

    /**
     * Disposes the world and level and unlinks the IK bone and tip and the chase camera's target
     * and origin before dropping the references, then requests a collection. A later load builds a
     * new level.
     */
    public final void release() {
        if (world != null) {
            world.dispose();
        }
        world = null;
        camera = null;
        if (stage != null) {
            stage.dispose();
        }
        stage = null;
        if (background != null) {
            background.bone = null;
            background.tip = null;
        }
        background = null;
        if (attachment != null) {
            attachment.setTarget((ActionListener) null);
            attachment.setOrigin((ActionListener) null);
        }
        attachment = null;
        effects = null;
        ready = false;
        poseBuffer = null;
        actors = null;
        System.gc();
    }

    /**
     * Meant to be called repeatedly: while stage.advance() reports unfinished work it returns at
     * once and ready stays false. Once past that point, ready is set even if an exception was
     * caught.
     */
    public final void load() {
        try {
            if (mode != 1) {
                if (stage == null) {
                    stage = new Level(mode);
                }
                // Not finished loading yet: try again on the next call
                if (!stage.advance()) {
                    return;
                }
                // A level without a world falls back to a standalone SnowEffect for particles.
                world = stage.world;
                if (world != null) {
                    world.setVehicleEnabled(false);
                    particles = world.effects;
                } else {
                    particles = new SnowEffect();
                }
                currentIndex = 0;
                clock = new TrackCamera(Display2.screenWidth, Display2.screenHeight, 0);

                // Mode 0 views through the track camera; mode 2 builds a fixed camera.
                switch (mode) {
                    case 0:
                        Display2.renderer.setCamera(clock.renderer);
                        break;
                    case 1:
                        camera.setOrientation(380, 2048, 0);
                        break;
                    case 2:
                        camera = Camera.create(Display2.screenWidth, Display2.screenHeight, 800, 100, 31768);
                        camera.setOrientation(0, 1024, 0);
                        Display2.renderer.setCamera(camera);
                        break;
                    default:
                        break;
                }
            } else {
                // One geometry per party hero, chosen through CargoCatalog.tableIndices by that
                // hero's level.
                if (GameState2.getCurrentActor().heroes != null) {
                    HeroStats[] partyHeroes = GameState2.getCurrentActor().heroes;
                    actors = new Node2[partyHeroes.length];
                    for (int i = 0; i < actors.length; i++) {
                        actors[i] = ResourceManager.getGeometry(CargoCatalog.tableIndices[partyHeroes[i].level]);
                    }
                    camera = Camera.create(Display2.screenWidth, Display2.screenHeight, 800, 100, 31768);
                    camera.setPosition(0, 1000, -1400);
                    camera.setRotation(400, 2048, 0);
                    actorGroup = new NodeGroup();
                    actorGroup.addChild(camera);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // Both clocks start now, so the first update's delta covers only the time since loading
        // ended.
        currentTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
        ready = true;
    }

    public final boolean isActive() {
        return ready;
    }

    /**
     * Needs a loaded stage; partId indexes secondaryUnits directly.
     */
    public final void setPartModel(int partId, int modelId) {
        stage.secondaryUnits[partId].node = ResourceManager.getGeometry(modelId);
        stage.secondaryUnits[partId].node.renderOrder = 2;
    }

    /**
     * Creates the preview camera group on first use, places it at the chosen unit's pose and makes
     * that camera active; detach returns to the track camera.
     */
    public final void showPart(int id) {
        currentIndex = id;
        if (camera == null || actorGroup == null) {
            camera = Camera.create(Display2.screenWidth, Display2.screenHeight, 800, 100, 31768);
            camera.setPosition(0, 1000, -2200);
            camera.setRotation(400, 2048, 0);
            actorGroup = new NodeGroup();
            actorGroup.addChild(camera);
            actorGroup.setFlags((byte) 2);
        }
        actorGroup.setPose(stage.secondaryUnits[currentIndex].getPose(poseBuffer));
        Display2.renderer.setCamera(camera);
    }

    public final void detach() {
        Display2.renderer.setCamera(clock.renderer);
    }

    public final void handleKey(int commandId) {
    }

    public final void update() {
        update(0);
    }

    /**
     * Each bit moves the preview group by as many units as milliseconds passed: 2 and 64 move it
     * along x in opposite directions, 4 and 32 along y. At 33 ms per frame with bit 2 set, the
     * group moves 33 units; setting both bits of a pair cancels out.
     */
    public final void update(int cameraFlags) {
        if (!ready) {
            return;
        }
        currentTime = System.currentTimeMillis();
        frameDelta = currentTime - lastTime;
        lastTime = currentTime;
        totalTime += frameDelta;
        elapsedMs = (int) (elapsedMs + frameDelta);
        // Mode 1 has neither a track camera nor a level.
        if (clock != null) {
            clock.update(System.currentTimeMillis());
        }

        if (actorGroup != null) {
            // When a level exists, the pose is reset from the unit each frame before the key
            // movement is added.
            if (stage != null) {
                actorGroup.setPose(stage.secondaryUnits[currentIndex].getPose(poseBuffer));
            }
            if ((cameraFlags & 2) != 0) {
                actorGroup.translate((int) frameDelta, 0, 0);
            }
            if ((cameraFlags & 64) != 0) {
                actorGroup.translate(-((int) frameDelta), 0, 0);
            }
            if ((cameraFlags & 4) != 0) {
                actorGroup.translate(0, (int) frameDelta, 0);
            }
            if ((cameraFlags & 32) != 0) {
                actorGroup.translate(0, -((int) frameDelta), 0);
            }
        }

        if (particles != null) {
            particles.update(frameDelta, Display2.renderer.scene.matrix, true);
        }

        postUpdate();
    }

    /**
     * The level draws only outside mode 1. The view is acquired and released around the renderer
     * update, and the catch releases it too, so a failed frame does not leave the graphics held.
     */
    private void postUpdate() {
        try {
            if (mode != 1) {
                stage.updateEffects(frameDelta);
                stage.drawScene(frameDelta);
                if (effects != null) {
                    effects.setEnabled(true);
                }
                particles.render();
            }
            Display2.view.acquire(Display2.graphics);
            Display2.renderer.update(System.currentTimeMillis());
            Display2.view.update();
            Display2.view.release(Display2.graphics);
        } catch (Exception e) {
            Display2.view.release(Display2.graphics);
            e.printStackTrace();
        }
    }
}
