/**
 * Builds, runs and tears down one play scene made of a scenery node, three base craft, equipment
 * layers with their effects, and unit arrays. advance is called repeatedly: at phase 0 it builds
 * the scene and, unless mode is 0, the rider world through buildStage; at phase 1 it spawns units
 * by the current ship's typeId or the stage number, builds labels, links unit projectors and sets
 * finished. Every later call, with finished set, repeats both steps in one go. Each frame the host
 * calls updateEffects and drawScene or drawSceneStatic and polls the two triggers. Units report
 * back through the on* counters via their camera reference, and dispose releases everything and
 * resets the phase. All spawning reads static GameState2 data and the shared Display2.random.
 */
public final class Level {
    /**
     * Set by the constructor, 3 by default. 0 and 1 select the two branches of setupModeUnits, any
     * value other than 0 makes the phase 0 step build the world, and phase 1 turns any value other
     * than 3 into 3 after using it once.
     */
    private int mode;
    /**
     * Static, so every instance tests points in isInside against the same shape.
     */
    public static Shape defaultShape;
    /**
     * One x, y, z row per hero slot, read by setupModeUnits mode 1, so only the first three heroes
     * have a row.
     */
    private static final int[][] presetPositions = new int[][]{new int[]{-1100, 200, 1100}, new int[]{-951, 161, -1500}, new int[]{-823, 115, -4100}};
    /**
     * Loaded once and kept across rebuilds; drawScene hands it to the renderer each frame.
     */
    private Node2 rootNode;
    /**
     * Recreated at each phase 0 step. Most layers from makeLayer and every label layer from
     * buildLabels attach to it.
     */
    private MapLayer healthBar;
    /**
     * Used instead of healthBar by layer types 12 to 14 and handed to each RocketUnit from
     * createUnitAt.
     */
    private MapLayer meterBar;
    private MapLayer shieldBar;
    /**
     * Holds the squadron of each layer built by makeLayer, in creation order. It grows by one slot
     * per call and is animated, updated and disposed as a group.
     */
    private Node2[] effects;
    /**
     * Label squadrons for primary units, one entry or two when a unit of layer value 19 needs the
     * second icon.
     */
    private Node2[] topLabels;
    private Node2[] bottomLabels;
    /**
     * Built by buildStage. It stays null when the scene was built with mode 0 or buildStage threw
     * before the assignment, which is why the phase 1 step and linkUnits check it.
     */
    public RideController world;
    public Entity[] primaryUnits;
    public Entity[] secondaryUnits;
    /**
     * Player craft. spawnPlayerUnits fills it; typeId 6 and stage 19 waves replace it; typeId 7
     * and stage 7 waves overwrite slots of the existing array.
     */
    public Entity[] playerUnits;
    /**
     * Always three slots: slot 0 is the actor's creature model, or null in the final stage, and
     * slots 1 and 2 are Ship2 craft placed by setupScene.
     */
    public Entity[] baseUnits;
    /**
     * Shared with the world as its overlay at the end of phase 1; several waves copy it into unit
     * models.
     */
    public Model route;
    private Model altRoute;
    private Model spawnRoute;
    public Objective[] objectives;
    /**
     * Primary units still to be dealt with: the primary count at the end of phase 1, lowered by
     * onDestroyed and onLost.
     */
    public int pendingCount;
    /**
     * Secondary units still counted, lowered by reset.
     */
    public int remainingTargets;
    private int destroyedCount;
    private int removedSecondary;
    /**
     * Player units that count toward the status percentage, lowered by refresh.
     */
    private int aliveCount;
    /**
     * Progress string in the form alive percent, slash, required percent, rebuilt at the end of
     * phase 1 and by refresh.
     */
    public String statusText;
    public int hitCount;
    /**
     * Counts onDestroyed calls since the last phase 1 step, which clears it.
     */
    private int eventCount;
    public Condition primaryTrigger;
    public Condition secondaryTrigger;
    /**
     * Only spawnWave typeId 9 writes it, as 151000.
     */
    public int maxTime;
    /**
     * Counts advance calls; 0 means the next call builds the scene, 1 means it spawns units.
     * dispose sets it back to 0.
     */
    private int phase;
    /**
     * Once true, every advance call rebuilds the scene and respawns units in the same call and
     * returns true.
     */
    public boolean finished;
    /**
     * Turn angle from setupScene's base craft placement plus 2048, or 0 when assets are not
     * loaded; buildStage applies it as the vehicle's offset, so setupScene must run first.
     */
    private int baseOffset;
    /**
     * Tint from the actor's layout before scaling; setupScene scales it by usage and updateEffects
     * by the world's speed factor to get the background colour.
     */
    private float tintRed;
    private float tintGreen;
    private float tintBlue;
    /**
     * Background fill colour channels, each clamped to 0 through 255.
     */
    private int bgRed;
    private int bgGreen;
    private int bgBlue;
    /**
     * Static switch that changes where the vehicle is pushed and where stations are placed, and
     * whether base craft 2 is marked; nothing in this class clears it.
     */
    public static boolean assetsLoaded;
    public static GameState destination;

    static {
        // Built once when the class loads, before any instance exists.
        Level.defaultShape = new NearbyZone(0, 0, 0, 0, 0, 0, 10000);
    }

    /**
     * Mode 3 takes the regular wave path in advance, with no one-time setupModeUnits call.
     */
    public Level() {
        this(3);
    }

    /**
     * Only the mode and the step state are set here; all scene content comes from advance.
     */
    public Level(final int mode) {
        this.statusText = "";
        this.mode = mode;
        this.phase = 0;
        this.finished = false;
    }

    public static final void setAssetsLoaded() {
        Level.assetsLoaded = true;
    }

    // The first call builds the scene, the second one spawns and links the units.
    public final boolean advance() {
        // A finished level rebuilds from scratch, so both this block and the next run in the same
        // call and the scene and units stay in step.
        if (this.phase == 0 || this.finished) {
            // Routes and triggers are cleared because each wave branch sets only the ones it
            // needs, and values left from the previous build would otherwise leak into the new
            // one.
            this.route = null;
            this.spawnRoute = null;
            this.altRoute = null;
            this.secondaryTrigger = null;
            this.primaryTrigger = null;
            // Both bars are built from script 2 with identical settings and are then used by
            // different layer types.
            this.healthBar = new MapLayer(ResourceManager.getScript(2), 96, 0, 127, 32, 10, 700, 100, 500);
            this.meterBar = new MapLayer(ResourceManager.getScript(2), 96, 0, 127, 32, 10, 700, 100, 500);
            this.setupScene();
            // Mode 0 skips the world; world then keeps whatever an earlier build left there, or
            // null on a fresh level.
            if (this.mode != 0) {
                this.buildStage();
                // With assets loaded and a vehicle present, the world is pushed toward base craft
                // 2; otherwise by a fixed vector.
                if (Level.assetsLoaded && this.world.vehicle != null) {
                    this.world.applyImpulse(this.baseUnits[2].node.getX(), this.baseUnits[2].node.getY(), this.baseUnits[2].node.getZ());
                } else {
                    this.world.applyImpulse(10, 0, 5000);
                }
                // Stage 1 gets an extra push on top of the one above.
                if (GameState2.getStage() == 1) {
                    this.world.applyImpulse(0, 0, -110000);
                }
            }
        }
        if (this.phase == 1 || this.finished) {
            this.spawnPlayerUnits();
            // Routing by mode and ship: in mode 3 a ship that is not fixed, or any ship in the
            // final stage, uses spawnWave; any other mode runs setupModeUnits once and then
            // becomes mode 3; a fixed, non-empty ship outside the final stage uses spawnEventWave;
            // a fixed, empty ship outside the final stage spawns nothing more.
            if ((this.mode == 3 && !GameState2.currentShip().isFixed) || (this.mode == 3 && GameState2.isFinalStage())) {
                this.spawnWave();
            } else if (this.mode != 3) {
                this.setupModeUnits();
                this.mode = 3;
            } else if (!GameState2.currentShip().isEmpty() && GameState2.currentShip().isFixed) {
                this.spawnEventWave();
            }
            // Labels must come before linkUnits and after spawning, because buildLabels adds
            // layers to the units just created.
            this.buildLabels();
            this.linkUnits();
            if (this.world != null) {
                // When world is null the route still exists but is not shown.
                this.world.overlay = this.route;
            }
            // Both counts start from the array sizes. The two subtracted fields are never changed
            // in this class, so they stay 0 unless other code sets them.
            this.remainingTargets = ((this.secondaryUnits != null) ? (this.secondaryUnits.length - this.removedSecondary) : 0);
            this.pendingCount = ((this.primaryUnits != null) ? (this.primaryUnits.length - this.destroyedCount) : 0);
            this.aliveCount = 0;
            // For typeId 7 only player craft of the ship's own species count. Example: 20 player
            // craft with 6 of matching species index give aliveCount 6.
            if (GameState2.currentShip().typeId == 7) {
                if (this.playerUnits != null) {
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (((Ship) this.playerUnits[i]).species.index == GameState2.currentShip().index) {
                            ++this.aliveCount;
                        }
                    }
                }
            } else {
                this.aliveCount = ((this.playerUnits != null) ? this.playerUnits.length : 0);
            }
            // Example: aliveCount 6, total 10 and percent 80 give "60%/80%". With total 0 the
            // float division gives infinity or NaN, which the int cast turns into
            // Integer.MAX_VALUE or 0.
            this.statusText = new StringBuffer().append((int) ((float) this.aliveCount / GameState2.currentShip().total * 100.0f)).append("%/").append(GameState2.currentShip().percent).append("%").toString();
            this.eventCount = 0;
            this.finished = true;
        }
        // The phase advances on every call, so after two calls it passes 1 and only the finished
        // flag keeps later calls rebuilding.
        ++this.phase;
        // Returns false only after the phase 0 step of a level that is not yet finished.
        if (this.finished) {
            return true;
        }
        return false;
    }

    public final void setupScene() {
        // Reused across rebuilds, but script 0 is applied to it again on each call.
        if (this.rootNode == null) {
            this.rootNode = ResourceManager.getGeometry(9991);
        }
        this.rootNode.accept(ResourceManager.getScript(0));
        this.baseUnits = new Entity[3];
        // In the final stage slot 0 stays null, so isInsidePrimaryZone and drawing skip it.
        if (GameState2.isFinalStage()) {
            this.baseUnits[0] = null;
        } else {
            this.baseUnits[0] = new CreatureModel(GameState2.getCurrentActor());
        }
        final Vector3D vec = new Vector3D();
        Vector3D vec1 = new Vector3D(vec);
        this.baseOffset = 0;
        // Slot 0 is set above, so only slots 1 and 2 are placed here, and the slot 0 branch below
        // is never taken.
        for (int slot = 1; slot <= 2; ++slot) {
            // Without a current actor the placement block is skipped and both craft take vec1 at
            // its zero start.
            if (GameState2.getCurrentActor() != null) {
                if (slot == 0) {
                    this.baseOffset = GameState2.getCurrentActor().name.length() + GameState2.getCurrentActor().techLevel * 3;
                    this.baseOffset = this.baseOffset % 16 * 256;
                } else {
                    // Each slot turns the offset further by 300 when techLevel is above 4 and by
                    // -300 otherwise, so slot 2 is turned twice as far as slot 1.
                    this.baseOffset += ((GameState2.getCurrentActor().techLevel > 4) ? 300 : -300);
                }
                // Example with techLevel 5: slot 1 has offset 300 and z 90000 + 900 = 90900; slot
                // 2 has offset 600 and z 110000 + 1800 = 111800.
                vec.zComponent = ((slot == 1) ? 90000 : 110000);
                final Vector3D vec2 = vec;
                vec2.zComponent += this.baseOffset * 3;
                final FixedMatrix matrix;
                (matrix = new FixedMatrix()).setAngleY(this.baseOffset);
                vec1 = matrix.rotateVector(vec, vec1);
                final Vector3D vec3 = vec1;
                vec3.yComponent = 0;
            }
            this.baseUnits[slot] = new Ship2(15, ResourceManager.getGeometry(15), vec1.xComponent, vec1.yComponent, vec1.zComponent);
            ((Ship2) this.baseUnits[slot]).setThrottle(this.baseOffset + 2048);
        }
        // After the loop, the 2048 step is added to slot 2's offset. Example: techLevel 5 ends
        // with 600 + 2048 = 2648, which buildStage gives the vehicle; without loaded assets it
        // becomes 0.
        this.baseOffset += 2048;
        if (!Level.assetsLoaded) {
            this.baseOffset = 0;
        } else {
            ((Ship2) this.baseUnits[2]).markTarget();
        }
        ((Ship2) this.baseUnits[1]).engage();
        // Colour rows picked by layout kinds 13 to 17, as kind minus 13.
        final short[][] ss = new short[][]{{255, 255, 128}, {98, 118, 255}, {234, 149, 55}, {239, 90, 95}, {154, 220, 109}};
        final byte[] layout = Bank.getLayout(GameState2.getCurrentActor());
        // The layout is read as (kind, value) byte pairs. The first pair whose kind is 13 to 17
        // sets the tint to value/100 × 1.5 × its row, and the method returns. Example: kind 14,
        // value 40 give ratio 0.4 and row {98, 118, 255}, so the tint is 58.8, 70.8, 153. With
        // usage 2 the background becomes 117, 141 and 255, the last clamped from 306.
        for (int i = 0; i < layout.length; i += 2) {
            if (layout[i] > 12 && layout[i] < 18) {
                float ratio;
                this.tintRed = (ratio = layout[i + 1] / 100.0f) * 1.5f * ss[layout[i] - 13][0];
                this.tintGreen = ratio * 1.5f * ss[layout[i] - 13][1];
                this.tintBlue = ratio * 1.5f * ss[layout[i] - 13][2];
                ratio = GameState2.getCurrentActor().getUsage();
                // Clamping keeps each channel in 0 to 255 whatever the usage factor is. If no pair
                // matches, the tints and background keep earlier values, 0 on a new instance.
                this.bgRed = MathUtil.max(0, MathUtil.min(255, MathUtil.max(0, (int) (this.tintRed * ratio))));
                this.bgGreen = MathUtil.max(0, MathUtil.min(255, MathUtil.max(0, (int) (this.tintGreen * ratio))));
                this.bgBlue = MathUtil.max(0, MathUtil.min(255, MathUtil.max(0, (int) (this.tintBlue * ratio))));
                return;
            }
        }
    }

    private void spawnPlayerUnits() {
        // A non-empty typeId 6 ship gets its player craft from spawnWave instead, so the array
        // from here is not built.
        if (!GameState2.currentShip().isEmpty() && (GameState2.currentShip().typeId == 6 || (GameState2.currentShip().isFixed && GameState2.currentShip().typeId == 6))) {
            return;
        }
        int kind = 0;
        int weight = 0;
        // The final stage uses 49 slots with fixed kinds; other stages use 20 slots picked at
        // random.
        this.playerUnits = new Entity[GameState2.isFinalStage() ? 49 : 20];
        final byte[] layout = Bank.getLayout(GameState2.getCurrentActor());
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (GameState2.isFinalStage()) {
                // Kinds follow the slot index in tens: slots 0 to 9 are kind 13, slots 10 to 19
                // kind 14, and so on up to slots 40 to 48 as kind 17.
                kind = 13 + i / 10;
            } else {
                // walk the (kind, chance) pairs of the layout until one is picked
                boolean picked = false;
                // A roll below the pair's chance takes its kind and moves the cursor to the next
                // pair, wrapping at the end of the layout; a miss sends the cursor back to pair 0.
                // Example with layout {13, 50, 14, 100}: unit 0 retries pair 0 until a roll below
                // 50 picks kind 13, then unit 1 gets kind 14 at once and the cursor wraps to 0.
                while (!picked) {
                    if (Display2.random.nextInt(100) < layout[weight + 1]) {
                        kind = layout[weight];
                        picked = true;
                        weight += 2;
                        if (weight >= layout.length) {
                            weight = 0;
                        }
                    } else {
                        weight = 0;
                    }
                }
            }
            // With no position given, every regular player craft starts at the origin.
            this.playerUnits[i] = this.createPlayerUnit(kind, null);
        }
    }

    private Ship createPlayerUnit(final int kind, final FixedBody at) {
        // The kind indexes both the geometry table and the species table, so it must be valid for
        // both.
        final short geometryId = CargoCatalog.fishIds[kind];
        int x = 0;
        int y = 0;
        int z = 0;
        // When a position is given the craft starts 20000 behind it along z.
        if (at != null) {
            x = at.fixedX;
            y = at.fixedY;
            z = at.fixedZ - 20000;
        }
        final Ship ship;
        (ship = new Ship(geometryId, ResourceManager.getGeometry(geometryId), CargoCatalog.getSpecies()[kind], x, y, z)).camera = this;
        ship.node.renderOrder = 2;
        ship.behavior = new Behavior(1, 2);
        return ship;
    }

    public final void buildStage() {
        try {
            // The zone geometry follows the hero's level; the equipment is then read twice, first
            // to size the arrays and then to build the layers.
            final Node2 zone = ResourceManager.getGeometry(CargoCatalog.tableIndices[GameState2.getHero().level]);
            zone.renderOrder = 2;
            final Equipment[] equipment = GameState2.getHero().slots;
            int segmentCount = 0;
            int groupCount = 0;
            int soloCount = 0;
            Layer2[] groupLayers = null;
            Layer2 soloLayer = null;
            if (equipment != null) {
                for (int i = 0; i < equipment.length; ++i) {
                    if (equipment[i] != null) {
                        // Types 0 and 1 share the group segment, type 2 takes the solo segment,
                        // and other types count for neither.
                        switch (equipment[i].type) {
                            case 0:
                            case 1: {
                                ++groupCount;
                                break;
                            }
                            case 2: {
                                ++soloCount;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            // The segment count is the number of non-empty categories, 0 to 2. Example: equipment
            // types {0, 1, 2, 5} give groupCount 2, soloCount 1 and two segments.
            if (soloCount > 0) {
                ++segmentCount;
            }
            if (groupCount > 0) {
                ++segmentCount;
                groupLayers = new Layer2[groupCount];
            }
            final Projector body;
            (body = new Projector(1200.0f, GameState2.getHero().getAttack(), segmentCount)).setRange(GameState2.getHero().weaponRange);
            body.setBias(GameState2.getHero().effectRange);
            // The world is assigned before the layers are made, because makeLayer uses
            // world.vehicle for types 3 to 5 and 15 to 17.
            this.world = new RideController(body);
            this.world.course = this;
            this.world.attach(zone);
            // Uses the baseOffset left by setupScene.
            this.world.vehicle.setOffset(0, this.baseOffset, 0);
            final int[] points = new int[]{0, 0, 0};
            // Three ints make one marker point, all at zero.
            final Behavior marker = new Behavior(points.length / 3, 0);
            this.world.marker = marker;
            if (equipment != null) {
                for (int i = 0; i < equipment.length; ++i) {
                    if (equipment[i] != null) {
                        // Only active items get layers, while the first pass counted inactive ones
                        // too, so the group array can keep null slots at its lowest indices.
                        if (equipment[i].isActive()) {
                            final Layer2 layer;
                            (layer = this.makeLayer(equipment[i].slot, equipment[i].firstValue, equipment[i].secondValue, equipment[i].thirdValue, equipment[i].bonusD)).layerKind = equipment[i].type;
                            switch (equipment[i].type) {
                                case 0:
                                case 1: {
                                    // Group layers fill the array from the end: with two active
                                    // items the first gets range (1, 2) and goes to index 1, the
                                    // second gets (0, 2) and goes to index 0.
                                    layer.setRange(groupCount - 1, groupLayers.length);
                                    groupLayers[--groupCount] = layer;
                                    break;
                                }
                                case 2: {
                                    // With several active type 2 items only the last one's layer
                                    // is kept.
                                    soloLayer = layer;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // The group segment takes index 0 when present, and the solo layer takes the next free
            // index, 0 or 1.
            int segment = 0;
            if (groupLayers != null) {
                this.world.setSegments(groupLayers, segment++);
            }
            if (soloLayer != null) {
                this.world.setSegment(soloLayer, segment);
            }
            GameState2.getHero().rebuildActiveSlots();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final Layer2 makeLayer(final int type, final int count, final int width, final int height, final int depth) {
        Layer2 layer = null;
        Squadron squadron = null;
        // Every type uses healthBar except 12 to 14, which use meterBar, and 15 to 17, which pick
        // shieldBar but skip the attach below.
        MapLayer mapLayer = this.healthBar;
        // The type must be one of the listed cases; any other leaves layer null and the owner
        // assignment below throws NullPointerException.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 42: {
                layer = new Layer2(count, 10, -1, height, width, depth, new Vector3D(0, 0, 200), new Vector3D());
                // Type 42 uses icon 6766; the other listed types take their icon from iconIds by
                // type.
                squadron = new Squadron(layer, ResourceManager.getGeometry((type == 42) ? 6766 : ((int) CargoCatalog.iconIds[type])), 1000);
                break;
            }
            case 3:
            case 4:
            case 5: {
                layer = new Layer2(count, 1, -1, height, width, depth, new Vector3D(0, 0, 2200), new Vector3D());
                final Node2 grid;
                (grid = Node2.createGrid(0, 128, 64, 0, 96, 32, 300, 1, (byte) 2)).accept(ResourceManager.getScript(2));
                ((Billboard) grid).colors = new int[]{-16711936};
                grid.renderOrder = 2;
                // Types 3 to 5 become variants 0 to 2 of a mirrored body tied to the world's
                // vehicle, which must already exist.
                squadron = new MirroredBody(layer, grid, this.world.vehicle, type - 3);
                break;
            }
            case 12:
            case 13:
            case 14: {
                layer = new Layer2(count, 1, -1, height, width, depth, new Vector3D(), new Vector3D());
                final Node2 geometry;
                (geometry = ResourceManager.getGeometry(16)).renderOrder = 2;
                // Types 12 to 14 all build the same chase effect; the type only chooses meterBar
                // as map layer.
                squadron = new ChaseScene(layer, geometry, -16711936, true);
                mapLayer = this.meterBar;
                break;
            }
            case 15:
            case 16:
            case 17: {
                // This layer is built with count 0, and its height is used for both extents. The
                // real count and width go to the TargetTracker instead.
                layer = new Layer2(0, 1, -1, height, height, depth, new Vector3D(), new Vector3D());
                final Node2 grid;
                (grid = Node2.createGrid(0, 128, 64, 0, 96, 32, 500, 1, (byte) 2)).accept(ResourceManager.getScript(2));
                ((Billboard) grid).colors = new int[]{-16711936};
                grid.renderOrder = 2;
                // Types 15 to 17 become tracker variants 0 to 2.
                squadron = new TargetTracker(layer, grid, this.world.vehicle, count, type - 15, width);
                mapLayer = this.shieldBar;
                break;
            }
            default:
                break;
        }
        layer.owner = this;
        if (type != 15 && type != 16 && type != 17) {
            layer.attach(mapLayer);
        }
        // Each layer's squadron is added to effects so that drawing, updating and disposal reach
        // it; the array is copied into one a slot longer on every call.
        if (this.effects == null) {
            this.effects = new Node2[]{squadron};
        } else {
            final Node2[] effects;
            System.arraycopy(this.effects, 0, effects = new Node2[this.effects.length + 1], 0, this.effects.length);
            effects[effects.length - 1] = squadron;
            this.effects = effects;
        }
        return layer;
    }

    public final void setupSecondaryStation() {
        // Makes a single team 1 station of type 5 as the only secondary unit.
        this.secondaryUnits = new Entity[1];
        this.secondaryUnits[0] = this.createUnitOfKind(1, 0, 5, false, null);
        // With assets loaded and a vehicle present, the station sits at base craft 2 offset by
        // (-3000, +1000, +5000); otherwise it lands up to 700 either side of the vehicle in x and
        // y and 2000 ahead in z, which needs world and its vehicle.
        if (Level.assetsLoaded && this.world.vehicle != null) {
            ((Station) this.secondaryUnits[0]).setPosition(this.baseUnits[2].node.getX() - 3000, this.baseUnits[2].node.getY() + 1000, this.baseUnits[2].node.getZ() + 5000);
        } else {
            ((Station) this.secondaryUnits[0]).setPosition(this.world.vehicle.getX() + (-700 + Display2.random.nextInt(1400)), this.world.vehicle.getY() + (-700 + Display2.random.nextInt(1400)), this.world.vehicle.getZ() + 2000);
        }
        // It follows its own copy of the current route, if one exists.
        if (this.route != null) {
            this.secondaryUnits[0].model = this.route.copy();
        }
        this.secondaryUnits[0].stage.setLimit(9999999);
    }

    public final void spawnWave() {
        // Builds units for the current ship's typeId; every branch sets only the unit arrays,
        // routes and triggers it needs, and advance has already cleared the rest.
        final ShipInfo currentInfo = GameState2.currentShip();
        if (currentInfo == null) {
            return;
        }
        // An empty ship runs the mode 0 setup by switching mode for the call and back to 3, so
        // secondary heroes patrol the base route.
        if (currentInfo.isEmpty()) {
            this.mode = 0;
            this.setupModeUnits();
            this.mode = 3;
            int count;
            // Past stage 11, a roll below 25 plus the stage adds 0 to 3 craft near (0, 0, 15000);
            // a count of 0 adds none. Example: stage 15 gives a 40 percent chance.
            if (GameState2.getStage() > 11 && Display2.random.nextInt(100) < 25 + GameState2.getStage() && (count = 0 + Display2.random.nextInt(4)) > 0) {
                this.primaryUnits = new Entity[count];
                final Model model = new Model(new int[]{0, 0, 15000});
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(2, 0, CargoCatalog.pickType(), true, model.pointAt(0));
                }
            }
            return;
        }
        switch (currentInfo.typeId) {
            case 0: {
                // One target at a random x and z, each 40000 to 119999 in size with a random sign.
                this.route = new Model(new int[]{(40000 + Display2.random.nextInt(80000)) * ((Display2.random.nextInt(2) == 0) ? 1 : -1), 0, (40000 + Display2.random.nextInt(80000)) * ((Display2.random.nextInt(2) == 0) ? 1 : -1)});
                this.primaryUnits = new Entity[1];
                this.primaryUnits[0] = this.createUnitOfKind(2, 0, CargoCatalog.pickType(), true, this.route.pointAt(0));
                this.primaryUnits[0].deactivate();
                // Example: baseValue 20 and rank 3 give a radius of 300 + 60 = 360.
                final int bonus = GameState2.currentShip().baseValue * GameState2.getRank();
                this.primaryUnits[0].stage.setRadius(300 + bonus);
                this.primaryTrigger = new Condition(1, 0, this);
                return;
            }
            case 1:
            case 2: {
                // Two or three route points. Example: a duration of 20 gives 3 + int(3 × 2) = 9
                // units.
                this.route = this.makeRandomRoute(2 + Display2.random.nextInt(2));
                this.primaryUnits = new Entity[3 + (int) (3.0f * (GameState2.currentShip().getDuration() / 10.0f))];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    // The last unit is placed on the final route point and marked as exiting; both
                    // triggers watch it by index.
                    this.primaryUnits[i] = this.createUnitOfKind(2, 0, CargoCatalog.pickType(), true, (i == this.primaryUnits.length - 1) ? this.route.pointAt(this.route.pointCount() - 1) : this.route.pointAt(Display2.random.nextInt(this.route.pointCount())));
                    this.primaryUnits[i].deactivate();
                }
                ((Station) this.primaryUnits[this.primaryUnits.length - 1]).setExiting(true);
                this.primaryTrigger = new Condition(11, this.primaryUnits.length - 1, this);
                this.secondaryTrigger = new Condition(12, this.primaryUnits.length - 1, this);
                return;
            }
            case 3: {
                this.route = this.makeRandomRoute(2 + Display2.random.nextInt(2));
                this.primaryUnits = new Entity[3 + (int) (3.0f * (GameState2.currentShip().getDuration() / 10.0f))];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(2, 0, CargoCatalog.pickType(), true, this.route.pointAt(Display2.random.nextInt(this.route.pointCount())));
                    this.primaryUnits[i].deactivate();
                }
                this.primaryTrigger = new Condition(0, 0, this);
                return;
            }
            case 4: {
                // Attackers use fixed spawn points and the team opposite posX, while the five
                // scenery defenders use posX's team.
                this.spawnRoute = new Model(new int[]{10000, 0, 100000, 10000, 0, 150000, 10000, 0, 200000});
                this.primaryUnits = new Entity[2 + (int) (4.0f * (GameState2.currentShip().getDuration() / 10.0f))];
                final int opposing = (currentInfo.posX == 0) ? 1 : 0;
                final int posX = currentInfo.posX;
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(opposing, 0, CargoCatalog.pickType(), true, this.spawnRoute.pointAt(Display2.random.nextInt(this.spawnRoute.pointCount())));
                    this.primaryUnits[i].deactivate();
                }
                this.secondaryUnits = new Entity[5];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(posX, 3, 11, false, null);
                    // Example: rank 3 and stage 10 give the defenders a radius of 100 + 6 + 20 =
                    // 126.
                    this.secondaryUnits[i].stage.setRadius(100 + GameState2.getRank() * 2 + GameState2.getStage() * 2);
                    ((SceneView) this.secondaryUnits[i]).started = true;
                }
                ((SceneView) this.secondaryUnits[0]).setPlacement(5500, -300, 20000);
                ((SceneView) this.secondaryUnits[1]).setPlacement(14500, 3000, 17000);
                ((SceneView) this.secondaryUnits[2]).setPlacement(4000, -2000, 12000);
                ((SceneView) this.secondaryUnits[3]).setPlacement(17000, -6000, 10000);
                ((SceneView) this.secondaryUnits[4]).setPlacement(11000, 7000, 8000);
                this.primaryTrigger = new Condition(0, 0, this);
                this.secondaryTrigger = new Condition(5, 0, this);
                return;
            }
            case 5: {
                // Two random route points up to 2500 off-axis in x and y, at z 80000 to 109999 and
                // 120000 to 149999.
                this.route = new Model(new int[]{-2500 + Display2.random.nextInt(5000), -2500 + Display2.random.nextInt(5000), 80000 + Display2.random.nextInt(30000), -2500 + Display2.random.nextInt(5000), -2500 + Display2.random.nextInt(5000), 120000 + Display2.random.nextInt(30000)});
                final int guardCount = 2 + Display2.random.nextInt(2);
                final int extraCount = 2 + (int) (2.0f * (GameState2.currentShip().getDuration() / 10.0f));
                final int opposing = (currentInfo.posX == 0) ? 1 : 0;
                this.primaryUnits = new Entity[guardCount + extraCount];
                // Two or three guards are scattered up to 10000 either side of route point 1 on
                // each axis and wait unstarted; the trigger counts the guards.
                for (int i = 0; i < guardCount; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(opposing, 3, 11, true, this.route.pointAt(1));
                    this.primaryUnits[i].deactivate();
                    ((SceneView) this.primaryUnits[i]).started = false;
                    ((SceneView) this.primaryUnits[i]).setPlacement(this.route.pointAt(1).fixedX - 10000 + Display2.random.nextInt(20000), this.route.pointAt(1).fixedY - 10000 + Display2.random.nextInt(20000), this.route.pointAt(1).fixedZ - 10000 + Display2.random.nextInt(20000));
                }
                for (int i = guardCount; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(opposing, 0, CargoCatalog.pickType(), true, this.route.pointAt(Display2.random.nextInt(this.route.pointCount())));
                    this.primaryUnits[i].deactivate();
                }
                this.primaryTrigger = new Condition(7, guardCount, this);
                break;
            }
            case 6: {
                // All captured player craft start at route point 0 with twice their speed as
                // limit, and attackers spawn at point 1 or 2.
                this.altRoute = new Model(new int[]{20000, 0, -40000, 20000, 0, 40000, 20000, 0, 90000});
                this.playerUnits = new Entity[currentInfo.total];
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    this.playerUnits[i] = this.createPlayerUnit(currentInfo.index, this.altRoute.pointAt(0));
                    ((Ship) this.playerUnits[i]).setCaptured(true);
                    this.playerUnits[i].stage.setLimit(this.playerUnits[i].stage.speed * 2);
                }
                this.primaryUnits = new Entity[2 + (int) (4.0f * (GameState2.currentShip().getDuration() / 10.0f))];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 0, CargoCatalog.pickType(), true, this.altRoute.pointAt(1 + Display2.random.nextInt(this.altRoute.pointCount() - 1)));
                    this.primaryUnits[i].deactivate();
                }
                this.primaryTrigger = new Condition(0, 0, this);
                // The secondary trigger needs the ship's craft that are not yet counted, total
                // minus progress.
                this.secondaryTrigger = new Condition(8, currentInfo.total - currentInfo.progress, this);
                return;
            }
            case 7: {
                // A short duration can give zero attackers, in which case the array is set to null
                // rather than left empty.
                this.primaryUnits = new Entity[0 + (int) (3.0f * (GameState2.currentShip().getDuration() / 10.0f))];
                if (this.primaryUnits.length > 0) {
                    for (int i = 0; i < this.primaryUnits.length; ++i) {
                        this.primaryUnits[i] = this.createUnitOfKind(1, 0, CargoCatalog.pickType(), true, null);
                    }
                } else {
                    this.primaryUnits = null;
                }
                // Reuses the array built by spawnPlayerUnits and fills at most total + 3 slots,
                // bounded by its length.
                for (int i = 0; i < currentInfo.total + 3 && i < this.playerUnits.length; ++i) {
                    this.playerUnits[i] = this.createPlayerUnit(currentInfo.index, null);
                }
                this.primaryTrigger = new Condition(13, currentInfo.index, currentInfo.total, this);
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                // Example: duration 10 gives 2 escorts and 15 + 15 + 2 = 32 units; the first 30
                // are timed sprites scattered around a random center, and the trigger counts those
                // 30.
                final Model model = new Model(new int[]{-20000 + Display2.random.nextInt(40000), 0, 20000 + Display2.random.nextInt(40000)});
                final int escortCount = (int) (2.0f * (GameState2.currentShip().getDuration() / 10.0f));
                this.primaryUnits = new Entity[15 + (int) (15.0f * (GameState2.currentShip().getDuration() / 10.0f)) + escortCount];
                for (int i = 0; i < this.primaryUnits.length - escortCount; ++i) {
                    this.primaryUnits[i] = this.createUnitAt(model.pointAt(0), 9996);
                }
                for (int i = this.primaryUnits.length - escortCount; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(2, 0, CargoCatalog.pickType(), true, null);
                }
                this.primaryTrigger = new Condition(7, this.primaryUnits.length - escortCount, this);
                this.maxTime = 151000;
                return;
            }
            case 10: {
                final Model model = new Model(new int[]{-20000 + Display2.random.nextInt(40000), 0, 20000 + Display2.random.nextInt(40000)});
                // Builds 16 to 26 units: rockets around the center, then one craft of type 1 at
                // the center in the last slot, which the trigger excludes.
                this.primaryUnits = new Entity[Display2.random.nextInt(11) + 15 + 1];
                for (int i = 0; i < this.primaryUnits.length - 1; ++i) {
                    this.primaryUnits[i] = this.createUnitAt(model.randomOffset(), 13);
                }
                this.primaryUnits[this.primaryUnits.length - 1] = this.createUnitOfKind(2, 0, 1, true, model.pointAt(0));
                this.primaryTrigger = new Condition(7, this.primaryUnits.length - 1, this);
                return;
            }
            case 11: {
                // Primary units are team 3 type 19 stations; the ship's total sets how many moving
                // secondaries exist, and the trigger tracks the ship's current value.
                this.primaryUnits = new Entity[2 + (int) (4.0f * (GameState2.currentShip().getDuration() / 10.0f))];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(3, 0, 19, true, null);
                }
                this.secondaryUnits = new Entity[GameState2.currentShip().total];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(3, 7, 9994, false, null);
                }
                this.secondaryTrigger = new Condition(14, GameState2.currentShip().current, this);
                this.primaryTrigger = new Condition(0, 0, this);
                return;
            }
            case 12: {
                // The first total slots are moving units, followed by team 0 stations; the trigger
                // counts the moving ones.
                this.primaryUnits = new Entity[GameState2.currentShip().total + 2 + (int) (4.0f * (GameState2.currentShip().getDuration() / 10.0f))];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    if (i < GameState2.currentShip().total) {
                        this.primaryUnits[i] = this.createUnitOfKind(3, 7, 9994, true, null);
                    } else {
                        this.primaryUnits[i] = this.createUnitOfKind(0, 0, CargoCatalog.pickType(), true, null);
                    }
                }
                // Can be zero-length, which buildLabels and linkUnits accept.
                this.secondaryUnits = new Entity[0 + (int) (3.0f * (GameState2.currentShip().getDuration() / 10.0f))];
                if (this.secondaryUnits.length > 0) {
                    for (int i = 0; i < this.secondaryUnits.length; ++i) {
                        this.secondaryUnits[i] = this.createUnitOfKind(3, 0, 19, false, null);
                    }
                }
                this.primaryTrigger = new Condition(7, GameState2.currentShip().total, this);
                return;
            }
            default:
                break;
        }
    }

    public final void spawnEventWave() {
        // Event waves are keyed by stage number rather than ship type; stages without a case keep
        // only the units from spawnPlayerUnits.
        final ShipInfo currentInfo = GameState2.currentShip();
        switch (GameState2.getStage()) {
            case 5: {
                this.primaryUnits = new Entity[1];
                this.primaryUnits[0] = this.createUnitOfKind(2, 0, 1, true, null);
                this.primaryTrigger = new Condition(0, 0, this);
                break;
            }
            case 7: {
                // Writes into the 20-slot array from spawnPlayerUnits, so total must fit in it.
                for (int i = 0; i < currentInfo.total; ++i) {
                    this.playerUnits[i] = this.createPlayerUnit(currentInfo.index, null);
                }
                this.primaryTrigger = new Condition(13, currentInfo.index, currentInfo.total, this);
                break;
            }
            case 10: {
                this.primaryUnits = new Entity[4];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(3, 0, 19, true, null);
                }
                this.secondaryUnits = new Entity[GameState2.currentShip().total];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(3, 7, 9994, false, null);
                }
                this.secondaryTrigger = new Condition(14, GameState2.currentShip().current, this);
                this.primaryTrigger = new Condition(0, 0, this);
                break;
            }
            case 19: {
                // Captured player craft start at route point 1, the first attacker at point 2, the
                // other attackers at point 3 and the three secondaries at point 0.
                this.altRoute = new Model(new int[]{-20000, 0, -40000, -20000, 0, 30000, -20000, 0, 100000, -20000, 0, 130000});
                this.playerUnits = new Entity[currentInfo.total];
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    this.playerUnits[i] = this.createPlayerUnit(currentInfo.index, this.altRoute.pointAt(1));
                    ((Ship) this.playerUnits[i]).setCaptured(true);
                    this.playerUnits[i].stage.setLimit(this.playerUnits[i].stage.speed * 2);
                }
                this.primaryUnits = new Entity[3];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 0, CargoCatalog.pickType(), true, this.altRoute.pointAt((i == 0) ? 2 : 3));
                    this.primaryUnits[i].deactivate();
                }
                this.secondaryUnits = new Entity[3];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(0, 0, 19, false, this.altRoute.pointAt(0));
                }
                this.primaryTrigger = new Condition(0, 0, this);
                this.primaryTrigger = new Condition(0, 0, this);
                this.secondaryTrigger = new Condition(8, currentInfo.total - currentInfo.progress, this);
                break;
            }
            case 21: {
                this.route = new Model(new int[]{0, 0, 200000});
                this.setupSecondaryStation();
                // The anchor position is set first and then replaced by a point between base craft
                // 2 and base craft 0, the offset shrunk by divide(12288); base craft 0 must exist,
                // so this stage cannot be the final one.
                this.secondaryUnits[0].node.setPosition(this.world.getAnchorPos());
                final Vector3D vec = new Vector3D();
                final Vector3D vec2 = new Vector3D();
                vec.setFrom(this.baseUnits[0].getBounds(vec));
                final Vector3D target = this.baseUnits[2].getBounds(vec2);
                vec.subtractAssign(target);
                vec.divide(12288);
                target.addAssign(vec);
                this.secondaryUnits[0].node.setPosition(target);
                this.secondaryUnits[0].node.setDelta(0, 0, -10000);
                this.secondaryUnits[0].deactivate();
                this.primaryUnits = new Entity[3];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(2, 0, CargoCatalog.pickType(), true, this.route.pointAt(0));
                    this.primaryUnits[i].deactivate();
                }
                this.primaryTrigger = new Condition(0, 0, this);
                break;
            }
            case 23: {
                final Model model = new Model(new int[]{80000, 0, 120000});
                // Eighteen rockets are scattered around the center by randomOffset.
                this.primaryUnits = new Entity[20];
                for (int i = 0; i < this.primaryUnits.length - 2; ++i) {
                    this.primaryUnits[i] = this.createUnitAt(model.randomOffset(), 13);
                }
                // Slots 18 and 19 become craft. The trigger counts the 18 drifters before them.
                for (int i = this.primaryUnits.length - 2; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(2, 0, CargoCatalog.pickType(), true, model.pointAt(0));
                }
                this.primaryTrigger = new Condition(7, this.primaryUnits.length - 2, this);
                break;
            }
            case 25: {
                final Model model = new Model(new int[]{-200000, 0, -200000});
                this.secondaryUnits = new Entity[3];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    // The first secondary is type 5 and the others type 2; all start at the
                    // world's anchor, aligned to the vehicle, each with its own fixed drift.
                    this.secondaryUnits[i] = this.createUnitOfKind(1, 0, (i == 0) ? 5 : 2, false, null);
                    this.secondaryUnits[i].node.setPosition(this.world.getAnchorPos());
                    this.secondaryUnits[i].node.alignTo(this.world.vehicle.matrix);
                    this.secondaryUnits[i].node.setDelta((i == 0) ? 800 : ((i == 1) ? -1000 : -30), (i == 0) ? 340 : ((i == 1) ? -130 : -300), (i == 0) ? 700 : ((i == 1) ? -500 : -100));
                    this.secondaryUnits[i].stage.setRadius(32000);
                }
                // Only the first secondary follows the far route.
                this.secondaryUnits[0].model = model;
                this.primaryUnits = new Entity[6];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 0, CargoCatalog.pickType(), true, null);
                    this.primaryUnits[i].node.alignTo(this.world.vehicle.matrix);
                    // Attackers line up in 2000 steps per axis: unit 0 at (-40000, -6000, 10000),
                    // unit 5 at (-30000, 4000, 20000).
                    this.primaryUnits[i].node.placeAt(-40000 + i * 2000, -6000 + i * 2000, 10000 + i * 2000);
                }
                this.primaryTrigger = new Condition(0, 0, this);
                break;
            }
            case 27: {
                this.route = new Model(new int[]{120000, 0, 130000});
                this.primaryUnits = new Entity[1];
                this.primaryUnits[0] = this.createUnitOfKind(1, 0, 5, true, this.route.pointAt(0));
                this.primaryUnits[0].deactivate();
                // The pickup radius is five times the unit's speed.
                this.primaryUnits[0].stage.setRadius((int) this.primaryUnits[0].stage.speed * 5);
                this.primaryUnits[0].onEvent(5);
                ((Station) this.primaryUnits[0]).setExiting(true);
                this.primaryTrigger = new Condition(11, 0, this);
                this.secondaryTrigger = new Condition(12, 0, this);
                break;
            }
            case 29: {
                this.spawnRoute = new Model(new int[]{-30000, 0, 30000, -30000, 0, 130000, -30000, 0, 200000});
                // One type is picked once and shared by all five attackers: two at point 0, one at
                // point 1 and two at point 2.
                final int pickType = CargoCatalog.pickType();
                this.primaryUnits = new Entity[5];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 0, pickType, true, this.spawnRoute.pointAt((i < 2) ? 0 : ((i < 3) ? 1 : 2)));
                    this.primaryUnits[i].deactivate();
                }
                this.secondaryUnits = new Entity[5];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(1, 3, 11, false, null);
                    this.secondaryUnits[i].stage.setRadius(100 + GameState2.getRank() * 5 + 50);
                    ((SceneView) this.secondaryUnits[i]).started = true;
                    // Five scenery defenders start hidden at fixed placements along the x = -30000
                    // line of the spawn route.
                    this.secondaryUnits[i].hide();
                }
                ((SceneView) this.secondaryUnits[0]).setPlacement(-30000 - 7500, -1300, 20000);
                ((SceneView) this.secondaryUnits[1]).setPlacement(-22500, 4000, 17000);
                ((SceneView) this.secondaryUnits[2]).setPlacement(-31000, -3000, 13000);
                ((SceneView) this.secondaryUnits[3]).setPlacement(-20000, -7000, 10000);
                ((SceneView) this.secondaryUnits[4]).setPlacement(-29000, 8000, 8000);
                this.primaryTrigger = new Condition(0, 0, this);
                this.secondaryTrigger = new Condition(5, 0, this);
                break;
            }
            case 31: {
                this.route = new Model(new int[]{-160000, 0, 30000});
                this.primaryUnits = new Entity[4];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 0, CargoCatalog.pickType(), true, this.route.pointAt(0));
                    this.primaryUnits[i].deactivate();
                    ((Station) this.primaryUnits[i]).setExiting(true);
                }
                this.secondaryUnits = new Entity[2];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(1, 0, CargoCatalog.pickType(), false, null);
                    this.secondaryUnits[i].node.setPosition(this.world.getAnchorPos());
                    this.secondaryUnits[i].node.alignTo(this.world.vehicle.matrix);
                    // Two escorts leave the anchor in opposite directions and follow copies of the
                    // route.
                    this.secondaryUnits[i].node.setDelta((i == 0) ? 400 : -300, (i == 0) ? 40 : -30, (i == 0) ? 400 : -300);
                    this.secondaryUnits[i].model = this.route.copy();
                    this.secondaryUnits[i].stage.setRadius(32000);
                }
                this.primaryTrigger = new Condition(16, 0, this);
                this.secondaryTrigger = new Condition(17, 0, this);
                break;
            }
            case 35: {
                this.route = new Model(new int[]{20000, 0, 120000});
                this.primaryUnits = new Entity[3];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    // The first unit is type 10, the other two type 0.
                    this.primaryUnits[i] = this.createUnitOfKind(2, 0, (i == 0) ? 10 : 0, true, this.route.pointAt(0));
                    this.primaryUnits[i].deactivate();
                }
                this.primaryUnits[0].stage.setRadius((int) this.primaryUnits[0].stage.speed * 5);
                this.primaryUnits[0].onEvent(5);
                this.primaryTrigger = new Condition(1, 0, this);
                break;
            }
            case 42: {
                this.spawnRoute = new Model(new int[]{170000, 0, 0, 240000, 0, 0});
                // Both routes hold the same two points; three attackers spawn at each.
                this.route = this.spawnRoute.copy();
                this.primaryUnits = new Entity[6];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(2, 0, CargoCatalog.pickType(), true, this.spawnRoute.pointAt((i < 3) ? 0 : 1));
                    this.primaryUnits[i].deactivate();
                }
                this.primaryTrigger = new Condition(0, 0, this);
                break;
            }
            case 43: {
                this.altRoute = new Model(new int[]{150000, 0, 0, 0, 0, 0});
                this.primaryUnits = new Entity[8];
                for (int i = 0; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 0, CargoCatalog.pickType(), true, null);
                }
                this.secondaryUnits = new Entity[7];
                // Two team 1 escorts, then five team 3 type 19 units parked on the route start
                // with their own route copies.
                for (int i = 0; i < 2; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(1, 0, CargoCatalog.pickType(), false, null);
                }
                for (int i = 2; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(3, 0, 19, false, this.altRoute.pointAt(0));
                    this.secondaryUnits[i].deactivate();
                    this.secondaryUnits[i].model = this.altRoute.copy();
                }
                this.primaryTrigger = new Condition(0, 0, this);
                break;
            }
            case 45: {
                this.altRoute = new Model(new int[]{0, -60000, 0, 0, 0, 0});
                final Vector3D vec = new Vector3D();
                final Vector3D vec2 = new Vector3D();
                // The group spot lies between base craft 2 and base craft 0, the offset shrunk by
                // divide(28672); base craft 0 must exist.
                vec.setFrom(this.baseUnits[0].getBounds(vec));
                final Vector3D target = this.baseUnits[2].getBounds(vec2);
                vec.subtractAssign(target);
                vec.divide(28672);
                target.addAssign(vec);
                this.secondaryUnits = new Entity[7];
                // Four team 1 units spread up to 3000 either way around that spot; only the first
                // two get the 32000 limit.
                for (int i = 0; i < 4; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(1, 0, CargoCatalog.pickType(), false, null);
                    if (i < 2) {
                        this.secondaryUnits[i].stage.setLimit(32000);
                    }
                    this.secondaryUnits[i].node.setPosition(target);
                    this.secondaryUnits[i].node.setDelta(-3000 + Display2.random.nextInt(6000), -3000 + Display2.random.nextInt(6000), -3000 + Display2.random.nextInt(6000));
                    this.secondaryUnits[i].node.alignTo(this.world.vehicle.getTarget());
                }
                for (int i = 4; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(3, 0, 19, false, this.altRoute.pointAt(0));
                    this.secondaryUnits[i].model = this.altRoute.copy();
                }
                this.primaryUnits = new Entity[12];
                // Five unstarted scenery guards placed 10000 to 29999 ahead, then seven stations.
                for (int i = 0; i < 5; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 3, 11, true, null);
                    ((SceneView) this.primaryUnits[i]).started = false;
                    ((SceneView) this.primaryUnits[i]).setPlacement(10000 + Display2.random.nextInt(20000), -10000 + Display2.random.nextInt(20000), 10000 + Display2.random.nextInt(20000));
                    this.primaryUnits[i].stage.setLimit(this.primaryUnits[i].stage.speed * 2);
                }
                for (int i = 5; i < this.primaryUnits.length; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 0, CargoCatalog.pickType(), true, null);
                }
                this.primaryTrigger = new Condition(0, 0, this);
                break;
            }
            case 47: {
                this.secondaryUnits = new Entity[5];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    this.secondaryUnits[i] = this.createUnitOfKind(1, 0, CargoCatalog.pickType(), false, null);
                    if (i < 2) {
                        this.secondaryUnits[i].stage.setLimit(32000);
                    }
                }
                this.primaryUnits = new Entity[9];
                for (int i = 0; i < 5; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 3, 11, true, null);
                    ((SceneView) this.primaryUnits[i]).started = false;
                    ((SceneView) this.primaryUnits[i]).setPlacement(10000 + Display2.random.nextInt(20000), -10000 + Display2.random.nextInt(20000), 10000 + Display2.random.nextInt(20000));
                }
                for (int i = 5; i < this.primaryUnits.length - 1; ++i) {
                    this.primaryUnits[i] = this.createUnitOfKind(0, 0, CargoCatalog.pickType(), true, null);
                }
                // The last primary is a type 7 unit with a high limit and event 6, with destroyed
                // cleared after that event; objectives for stage 47 refer to it by index.
                this.primaryUnits[this.primaryUnits.length - 1] = this.createUnitOfKind(0, 0, 7, true, null);
                this.primaryUnits[this.primaryUnits.length - 1].stage.setLimit(32000);
                this.primaryUnits[this.primaryUnits.length - 1].onEvent(6);
                this.primaryUnits[this.primaryUnits.length - 1].destroyed = false;
                this.primaryTrigger = new Condition(0, 0, this);
                break;
            }
            default:
                break;
        }
        // Built last because stage 47's objectives read the primary array's length.
        this.objectives = this.makeObjectives(GameState2.getStage());
    }

    public final void setupModeUnits() {
        switch (this.mode) {
            case 0: {
                // Mode 0 needs both base craft, since their positions make the patrol route.
                final Ship2 first = (Ship2) this.baseUnits[1];
                final Ship2 second = (Ship2) this.baseUnits[2];
                (this.altRoute = new Model(new int[]{first.posX2, first.posY2, first.posZ2 + 3000, second.posX2, second.posY2, second.posZ2 + 3000, 0, 0, 6000})).looping = true;
                if (GameState2.getCurrentActor().heroes == null) {
                    break;
                }
                this.secondaryUnits = new Entity[GameState2.getCurrentActor().heroes.length];
                for (int i = 0; i < this.secondaryUnits.length; ++i) {
                    // Heroes are team 1 when the actor is at home and team 0 otherwise; the type
                    // comes from each hero's level.
                    this.secondaryUnits[i] = this.createUnitOfKind(GameState2.getCurrentActor().isHome() ? 1 : 0, 0, CargoCatalog.tableIndices[GameState2.getCurrentActor().heroes[i].level], false, null);
                    this.secondaryUnits[i].model = this.altRoute.copy();
                    // About half the heroes get setStart(0) on their route copy, chosen at random.
                    if (Display2.random.nextInt(2) == 0) {
                        this.secondaryUnits[i].model.setStart(0);
                    }
                }
                break;
            }
            case 1: {
                final HeroStats[] units;
                if ((units = GameState2.getCurrentActor().heroes) != null) {
                    this.secondaryUnits = new Entity[units.length];
                    for (int i = 0; i < units.length; ++i) {
                        this.secondaryUnits[i] = this.createSimpleUnit(CargoCatalog.tableIndices[units[i].level]);
                        // The preset row sets a position first, and the second placeAt replaces it
                        // with a spacing of 50000 along z.
                        this.secondaryUnits[i].node.placeAt(Level.presetPositions[i][0], Level.presetPositions[i][1], Level.presetPositions[i][2]);
                        this.secondaryUnits[i].node.placeAt(0, 0, i * 50000);
                    }
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void buildLabels() {
        this.topLabels = null;
        this.bottomLabels = null;
        // Example: rank 4 and stage 12 give int(2.67) + int(2.4) = 4, so the primary label layer
        // gets 7.
        final int bonus = (int) (GameState2.getRank() / 1.5f) + (int) (GameState2.getStage() / 5.0f);
        Layer2 extraLayer = null;
        if (this.primaryUnits != null) {
            final Layer2 layer;
            (layer = new Layer2(3 + bonus, 4, -1, 3000, 500, 16.0f, null, null)).owner = this;
            layer.attach(this.healthBar);
            // Each pass replaces the array, so its size follows the last primary unit only: two
            // slots if that unit's layer is 19, one otherwise.
            for (int i = 0; i < this.primaryUnits.length; ++i) {
                if (this.primaryUnits[i].layer == 19) {
                    this.topLabels = new Node2[2];
                } else {
                    this.topLabels = new Node2[1];
                }
            }
            final Squadron squadron = new Squadron(layer, ResourceManager.getGeometry(CargoCatalog.iconIds[8]), 1000);
            this.topLabels[0] = squadron;
            if (this.topLabels.length == 2) {
                (extraLayer = new Layer2(3 + bonus, 6, -1, 3000, 600, 15.0f, null, null)).owner = this;
                extraLayer.attach(this.healthBar);
                final Squadron squadron2 = new Squadron(extraLayer, ResourceManager.getGeometry(6767), 1000);
                this.topLabels[1] = squadron2;
            }
            for (int i = 0; i < this.primaryUnits.length; ++i) {
                // Paused units get no label layer; layer 19 units take the second label layer when
                // it exists.
                if (!this.primaryUnits[i].paused) {
                    if (this.primaryUnits[i].layer == 19) {
                        this.primaryUnits[i].addLayer(extraLayer, 0);
                    } else {
                        this.primaryUnits[i].addLayer(layer, 0);
                    }
                }
            }
        }
        if (this.secondaryUnits != null && this.secondaryUnits.length > 0) {
            final Layer2 layer;
            (layer = new Layer2(3 + (int) (bonus * 0.8f), 10, -1, 3000, 500, 16.0f, null, null)).owner = this;
            layer.attach(this.healthBar);
            layer.sorted = true;
            for (int i = 0; i < this.secondaryUnits.length; ++i) {
                if (this.secondaryUnits[i].layer == 19) {
                    this.bottomLabels = new Node2[2];
                } else {
                    this.bottomLabels = new Node2[1];
                }
            }
            final Squadron squadron = new Squadron(layer, ResourceManager.getGeometry(CargoCatalog.iconIds[2]), 1000);
            this.bottomLabels[0] = squadron;
            if (this.bottomLabels.length == 2) {
                (extraLayer = new Layer2(5 + bonus, 10, -1, 3000, 600, 15.0f, null, null)).owner = this;
                extraLayer.attach(this.healthBar);
                final Squadron squadron2 = new Squadron(extraLayer, ResourceManager.getGeometry(6767), 1000);
                this.bottomLabels[1] = squadron2;
            }
            for (int i = 0; i < this.secondaryUnits.length; ++i) {
                // Only secondaries that are not Ship2, or that are paused, get labels, and the
                // first secondary of a fixed ship in stage 26 is left out.
                if (!(this.secondaryUnits[i] instanceof Ship2) || this.secondaryUnits[i].paused) {
                    if (i != 0 || !GameState2.currentShip().isFixed || GameState2.getStage() != 26) {
                        if (this.secondaryUnits[i].layer == 19) {
                            this.secondaryUnits[i].addLayer(extraLayer, 0);
                        } else {
                            this.secondaryUnits[i].addLayer(layer, 0);
                        }
                    }
                }
            }
        }
        // Labels draw with render order 2, like the other scene geometry.
        if (this.topLabels != null) {
            for (int i = 0; i < this.topLabels.length; ++i) {
                this.topLabels[i].renderOrder = 2;
            }
        }
        if (this.bottomLabels != null) {
            for (int i = 0; i < this.bottomLabels.length; ++i) {
                this.bottomLabels[i].renderOrder = 2;
            }
        }
    }

    public final void linkUnits() {
        // Primary projectors attach to the world's vehicle except for ship types 6, 11 and 4,
        // which link them differently below.
        if (GameState2.currentShip().typeId != 6 && GameState2.currentShip().typeId != 11 && GameState2.currentShip().typeId != 4 && this.primaryUnits != null && this.world != null) {
            for (int i = 0; i < this.primaryUnits.length; ++i) {
                this.primaryUnits[i].stage.attachTo(this.world.attachVehicle);
            }
        }
        if (this.primaryUnits != null && this.world != null) {
            final Projector[] array = new Projector[this.primaryUnits.length];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.primaryUnits[i].stage;
            }
            // The vehicle gets every primary projector as a target.
            this.world.attachVehicle.attachTargets(array);
        }
        if (this.playerUnits != null && this.world != null) {
            final Projector[] array = new Projector[this.playerUnits.length];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.playerUnits[i].stage;
            }
            // The vehicle gets every player projector as a follower, and each player projector is
            // then attached to it.
            this.world.attachVehicle.attachFollowers(array);
        }
        if (this.playerUnits != null && this.world != null) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                this.playerUnits[i].stage.attachTo(this.world.attachVehicle);
            }
        }
        if (this.secondaryUnits != null && this.world != null) {
            final Projector[] subjects = new Projector[this.secondaryUnits.length];
            for (int i = 0; i < subjects.length; ++i) {
                subjects[i] = this.secondaryUnits[i].stage;
            }
            // Secondary projectors become the vehicle's subjects, replacing any earlier array.
            this.world.attachVehicle.subjects = subjects;
        }
        // For a non-empty typeId 6 ship, each primary gets all player projectors and the vehicle,
        // in the last slot, as followers; this needs playerUnits and world to exist.
        if (!GameState2.currentShip().isEmpty() && GameState2.currentShip().typeId == 6 && this.primaryUnits != null) {
            final Projector[] array;
            (array = new Projector[this.playerUnits.length + 1])[array.length - 1] = this.world.attachVehicle;
            for (int i = 0; i < array.length - 1; ++i) {
                array[i] = this.playerUnits[i].stage;
            }
            for (int i = 0; i < this.primaryUnits.length; ++i) {
                this.primaryUnits[i].stage.attachFollowers(array);
            }
        }
        if (this.primaryUnits != null && this.secondaryUnits != null) {
            Projector[] array = new Projector[this.secondaryUnits.length + 1];
            // Ship types 6, 11 and 4 give primaries only the secondary projectors; other types put
            // the vehicle first, so secondary i sits at index i + 1.
            if (!GameState2.currentShip().isEmpty() && (GameState2.currentShip().typeId == 6 || GameState2.currentShip().typeId == 11 || GameState2.currentShip().typeId == 4)) {
                array = new Projector[this.secondaryUnits.length];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = this.secondaryUnits[i].stage;
                }
            } else {
                array[0] = this.world.attachVehicle;
                for (int i = 1; i < array.length; ++i) {
                    array[i] = this.secondaryUnits[i - 1].stage;
                }
            }
            for (int i = 0; i < this.primaryUnits.length; ++i) {
                this.primaryUnits[i].stage.attachFollowers(array);
            }
        }
        // Each secondary targets all primaries.
        if (this.primaryUnits != null && this.secondaryUnits != null) {
            final Projector[] array = new Projector[this.primaryUnits.length];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.primaryUnits[i].stage;
            }
            for (int i = 0; i < this.secondaryUnits.length; ++i) {
                this.secondaryUnits[i].stage.attachTargets(array);
            }
        }
    }

    public final Entity createSimpleUnit(final int type) {
        final Node2 geometry;
        (geometry = ResourceManager.getGeometry(type)).renderOrder = 2;
        // A plain entity at the origin with no behavior or camera set.
        return new StaticEntity(type, geometry, 0, 0, 0);
    }

    public final Entity createUnitAt(final FixedBody at, final int type) {
        final int baseX = (at != null) ? at.fixedX : 0;
        final int baseY = (at != null) ? at.fixedY : 0;
        final int baseZ = (at != null) ? at.fixedZ : 0;
        // Each axis is spread from -10000 to 9999 around the given point, or around the origin
        // when none is given.
        final int x = baseX + Display2.random.nextInt(20000) - 10000;
        final int y = baseY + Display2.random.nextInt(20000) - 10000;
        final int z = baseZ + Display2.random.nextInt(20000) - 10000;
        final Node2 geometry;
        (geometry = ResourceManager.getGeometry(type)).renderOrder = 2;
        Entity entity = null;
        // Only types 13 and 9996 are handled; any other leaves entity null and the camera
        // assignment throws NullPointerException.
        if (type == 13) {
            final Projector body = new Projector(1000.0f, 4, 1);
            (entity = new RocketUnit(13, true, body, geometry, x, y, z)).behavior = new Behavior(1, 1);
            ((RocketUnit) entity).unit = this.meterBar;
        } else if (type == 9996) {
            final Projector body = new Projector(1000.0f, 1, 1);
            entity = new TimedSprite(9996, true, body, geometry, x, y, z);
            entity.behavior = new Behavior(1, 0);
            // The timed sprite records its spawn point as its origin.
            entity.node.setOrigin(x, y, z);
        }
        entity.camera = this;
        return entity;
    }

    public final Entity createUnitOfKind(final int team, final int kind, final int type, final boolean primary, final FixedBody at) {
        final int baseX = (at != null) ? at.fixedX : 0;
        final int baseY = (at != null) ? at.fixedY : 0;
        final int baseZ = (at != null) ? at.fixedZ : 0;
        // Each axis is spread from -20000 to 19999; for ship typeId 6 the spread is divided by 10,
        // rounding toward zero, so units gather within about 2000.
        int spreadX = Display2.random.nextInt(40000) - 20000;
        int spreadY = Display2.random.nextInt(40000) - 20000;
        int spreadZ = Display2.random.nextInt(40000) - 20000;
        int tight = 0;
        if (GameState2.currentShip() != null && GameState2.currentShip().typeId == 6) {
            tight = 1;
        }
        if (tight != 0) {
            spreadX /= 10;
            spreadY /= 10;
            spreadZ /= 10;
        }
        final int x = baseX + spreadX;
        final int y = baseY + spreadY;
        final int z = baseZ + spreadZ;
        Entity entity = null;
        Behavior behavior = null;
        final Node2 geometry;
        (geometry = ResourceManager.getGeometry(type)).renderOrder = 2;
        final Projector body;
        // Types inside the table get weight from spawnWeights and health from spawnLimits plus 15
        // per rank and 4 per stage. Example: a limit of 100 with rank 3 and stage 10 gives 185;
        // types past the table, such as 9994, get weight 2000 and health 20.
        if (type < CargoCatalog.spawnWeights.length) {
            final int health = CargoCatalog.spawnLimits[type] + GameState2.getRank() * 15 + GameState2.getStage() * 4;
            body = new Projector(CargoCatalog.spawnWeights[type], health, 1);
        } else {
            body = new Projector(2000.0f, 20, 1);
        }
        switch (kind) {
            case 0: {
                entity = new Station(type, team, primary, body, geometry, x, y, z);
                // Type 19 stations get behavior mode 2; other stations mode 0.
                behavior = new Behavior(1, (type == 19) ? 2 : 0);
                break;
            }
            case 3: {
                entity = new SceneView(type, team, primary, body, geometry, x, y, z);
                final Shape[] meshes;
                (meshes = new Shape[1])[0] = new TouchZone(x, y, z, 0, 300, 0, 4000, 4000, 15000);
                ((SceneView) entity).meshes = meshes;
                final int[] points = new int[]{360, 186, -3370, -844, -507, 880, -449, 437, -983, 880, -275, -983, 360, 186, 4243, 0, 0, 0};
                (behavior = new Behavior(points.length / 3, 0)).setPoints(points);
                break;
            }
            case 5: {
                entity = new Station(type, team, primary, body, geometry, x, y, z);
                behavior = new Behavior(1, 0);
                break;
            }
            case 6: {
                // Kind 6 divides x and z, the spread included, by 3, takes the unspread y, and
                // gets no behavior.
                entity = new Station(type, team, primary, body, geometry, x / 3, baseY, z / 3);
                break;
            }
            case 7: {
                // Kind 7 ignores the computed position and starts at the origin; the ship type
                // reads currentShip without a null check, giving radius 32 for typeId 12 and 65
                // otherwise.
                entity = new MovingEntity(type, primary, body, geometry, 0, 0, 0);
                behavior = new Behavior(1, 0);
                body.setRadius((GameState2.currentShip().typeId == 12) ? 32 : 65);
                break;
            }
            default:
                // Any other kind leaves entity null, and the camera assignment throws
                // NullPointerException.
                break;
        }
        entity.camera = this;
        entity.behavior = behavior;
        return entity;
    }

    public final Model makeRandomRoute(final int n) {
        // Points move forward in z: each x is 60000 to 99999, y is 0, and each z is the previous z
        // plus 60000 to 99999. Example with n = 2: a first z of 75000 gives a second z between
        // 135000 and 174999.
        final int[] points = new int[n * 3];
        for (int i = 0; i < points.length; i += 3) {
            points[i] = 60000 + Display2.random.nextInt(40000);
            points[i + 1] = 0;
            if (i != 0) {
                // i - 1 is the previous point's z.
                points[i + 2] = points[i - 1] + 60000 + Display2.random.nextInt(40000);
            } else {
                points[i + 2] = 60000 + Display2.random.nextInt(40000);
            }
        }
        return new Model(points);
    }

    public final Objective[] makeObjectives(final int difficulty) {
        // Cleared first, so stages without a case leave objectives null and the field and return
        // value agree.
        this.objectives = null;
        switch (difficulty) {
            case 5: {
                (this.objectives = new Objective[5])[0] = new Objective(644, 1, 5, 5000);
                this.objectives[1] = new Objective(645, 0, 6, 0);
                this.objectives[2] = new Objective(646, 1, 6, 1);
                this.objectives[3] = new Objective(647, 10, 12, 0);
                this.objectives[4] = new Objective(648, 1, 18, 0);
                break;
            }
            case 19: {
                (this.objectives = new Objective[2])[0] = new Objective(766, 1, 8, 0);
                this.objectives[1] = new Objective(767, 1, 6, 1);
                break;
            }
            case 21: {
                (this.objectives = new Objective[2])[0] = new Objective(788, 3, 5, 15000);
                this.objectives[1] = new Objective(789, 3, 8, 0);
                break;
            }
            case 23: {
                (this.objectives = new Objective[2])[0] = new Objective(806, 2, 5, 3000);
                this.objectives[1] = new Objective(807, 2, 6, 0);
                break;
            }
            case 25: {
                (this.objectives = new Objective[4])[0] = new Objective(826, 5, 5, 15000);
                this.objectives[1] = new Objective(827, 3, 6, 0);
                this.objectives[2] = new Objective(828, 3, 6, 1);
                this.objectives[3] = new Objective(829, 5, 6, 2);
                break;
            }
            case 27: {
                (this.objectives = new Objective[5])[0] = new Objective(873, 3, 12, 0);
                this.objectives[1] = new Objective(874, 0, 6, 0);
                this.objectives[2] = new Objective(875, 1, 1, 0);
                this.objectives[3] = new Objective(876, 1, 14, 0);
                this.objectives[4] = new Objective(877, 1, 6, 2);
                break;
            }
            case 29: {
                (this.objectives = new Objective[2])[0] = new Objective(883, 1, 5, 2000);
                this.objectives[1] = new Objective(884, 7, 6, 0);
                break;
            }
            case 31: {
                (this.objectives = new Objective[5])[0] = new Objective(900, 5, 5, 2000);
                this.objectives[1] = new Objective(901, 0, 16, 0);
                this.objectives[2] = new Objective(902, 6, 6, 1);
                this.objectives[3] = new Objective(903, 4, 6, 2);
                this.objectives[4] = new Objective(904, 5, 6, 3);
                break;
            }
            case 35: {
                (this.objectives = new Objective[3])[0] = new Objective(934, 1, 16, 0);
                this.objectives[1] = new Objective(935, 11, 6, 0);
                this.objectives[2] = new Objective(936, 11, 12, 0);
                break;
            }
            case 42: {
                // The two arrays split indices 0 to 5 in halves, the same split spawnEventWave
                // stage 42 uses for its units at its two spawn points.
                final int[] ids = {0, 1, 2};
                final int[] ids2 = {3, 4, 5};
                (this.objectives = new Objective[4])[0] = new Objective(971, 1, 5, 5000);
                this.objectives[1] = new Objective(972, 1, 8, ids);
                this.objectives[2] = new Objective(973, 10, 15, 0);
                this.objectives[3] = new Objective(974, 1, 8, ids2);
                break;
            }
            case 43: {
                (this.objectives = new Objective[3])[0] = new Objective(982, 1, 5, 60000);
                this.objectives[1] = new Objective(983, 1, 6, 0);
                this.objectives[2] = new Objective(984, 9, 6, 1);
                break;
            }
            case 45: {
                (this.objectives = new Objective[2])[0] = new Objective(1004, 0, 5, 30000);
                this.objectives[1] = new Objective(1005, 1, 6, 0);
                break;
            }
            case 47: {
                (this.objectives = new Objective[25])[0] = new Objective(1024, 5, 5, 30000);
                this.objectives[1] = new Objective(1025, 2, 6, 0);
                // Several entries point at the last primary slot, 8 for stage 47, so primaries
                // must be built before this call.
                this.objectives[2] = new Objective(1026, 2, 17, this.primaryUnits.length - 1);
                this.objectives[3] = new Objective(1027, 9, 6, 2);
                this.objectives[4] = new Objective(1028, 0, 19, this.primaryUnits.length - 1);
                this.objectives[5] = new Objective(1029, 1, 6, 4);
                this.objectives[6] = new Objective(1030, 9, 1, this.primaryUnits.length - 1);
                this.objectives[7] = new Objective(1031, 1, 6, 6);
                this.objectives[8] = new Objective(1032, 0, 6, 7);
                this.objectives[9] = new Objective(1033, 9, 6, 8);
                this.objectives[10] = new Objective(1034, 9, 6, 9);
                this.objectives[11] = new Objective(1035, 5, 6, 10);
                this.objectives[12] = new Objective(1036, 9, 6, 11);
                this.objectives[13] = new Objective(1037, 0, 6, 12);
                this.objectives[14] = new Objective(1038, 5, 6, 13);
                this.objectives[15] = new Objective(1039, 0, 6, 14);
                this.objectives[16] = new Objective(1040, 1, 6, 15);
                this.objectives[17] = new Objective(1041, 0, 6, 16);
                this.objectives[18] = new Objective(1042, 1, 6, 17);
                this.objectives[19] = new Objective(1043, 2, 6, 18);
                this.objectives[20] = new Objective(1044, 2, 6, 19);
                this.objectives[21] = new Objective(1045, 2, 6, 20);
                this.objectives[22] = new Objective(1046, 5, 6, 21);
                this.objectives[23] = new Objective(1047, 0, 6, 22);
                this.objectives[24] = new Objective(1048, 1, 6, 23);
                break;
            }
            default:
                break;
        }
        return this.objectives;
    }

    public final void onDestroyed(final int type, final boolean silent) {
        // Each destruction lowers pendingCount; only a non-silent loss of a type other than 13
        // counts as a kill.
        --this.pendingCount;
        ++this.eventCount;
        if (!silent && type != 13) {
            GameState2.incrementKills();
        }
    }

    public final void onLost() {
        // A lost unit lowers the pending count without counting as a kill or an event.
        --this.pendingCount;
    }

    public final void reset() {
        --this.remainingTargets;
    }

    public final void refresh() {
        // Same formula as the end of phase 1, run with the lowered count. Example: total 10 and
        // count dropping from 6 to 5 give "50%/" followed by the required percent.
        --this.aliveCount;
        this.statusText = new StringBuffer().append((int) ((float) this.aliveCount / GameState2.currentShip().total * 100.0f)).append("%/").append(GameState2.currentShip().percent).append("%").toString();
    }

    public final void incrementHits() {
        ++this.hitCount;
    }

    public final boolean isInside(final Vector3D vec, final boolean b) {
        // Only the point is tested, against the shared static shape; the flag is ignored.
        if (Level.defaultShape.contains(vec.xComponent, vec.yComponent, vec.zComponent)) {
            return true;
        }
        return false;
    }

    public final boolean isInsideSecondaryZone(final Vector3D vec) {
        if (this.baseUnits != null) {
            // Tests against base craft 1; slot 1 is set on every setupScene, so only a null array
            // needs a check.
            return this.baseUnits[1].contains(vec.xComponent, vec.yComponent, vec.zComponent);
        }
        return false;
    }

    public final boolean isInsidePrimaryZone(final Vector3D vec) {
        // Slot 0 is null in the final stage, so both checks keep this from dereferencing it.
        if (this.baseUnits != null && this.baseUnits[0] != null && !GameState2.isFinalStage()) {
            return this.baseUnits[0].contains(vec.xComponent, vec.yComponent, vec.zComponent);
        }
        return false;
    }

    public final void drawScene(final long n) {
        // The background fill comes first, then scenery, effects and labels, then each unit array,
        // with base craft last so they draw over the rest.
        Display2.graphics.setColor(this.bgRed, this.bgGreen, this.bgBlue);
        Display2.graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        Display2.renderer.add(this.rootNode);
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                this.effects[i].animate2();
            }
        }
        if (this.topLabels != null) {
            for (int i = 0; i < this.topLabels.length; ++i) {
                this.topLabels[i].animate2();
            }
        }
        if (this.bottomLabels != null) {
            for (int i = 0; i < this.bottomLabels.length; ++i) {
                this.bottomLabels[i].animate2();
            }
        }
        if (this.primaryUnits != null) {
            for (int i = 0; i < this.primaryUnits.length; ++i) {
                // Each unit is stepped by the time value before drawing.
                this.primaryUnits[i].update(n);
                this.primaryUnits[i].draw();
            }
        }
        if (this.secondaryUnits != null) {
            for (int i = 0; i < this.secondaryUnits.length; ++i) {
                this.secondaryUnits[i].update(n);
                this.secondaryUnits[i].draw();
            }
        }
        if (this.playerUnits != null) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                this.playerUnits[i].update(n);
                this.playerUnits[i].draw();
            }
        }
        if (this.baseUnits != null) {
            for (int i = 0; i < this.baseUnits.length; ++i) {
                if (this.baseUnits[i] != null) {
                    this.baseUnits[i].update(n);
                    this.baseUnits[i].draw();
                }
            }
        }
    }

    /**
     * Same order as drawScene, but units are only drawn and never stepped, so the scene holds
     * still.
     */
    public final void drawSceneStatic(final long n) {
        Display2.graphics.setColor(this.bgRed, this.bgGreen, this.bgBlue);
        Display2.graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        Display2.renderer.add(this.rootNode);
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                this.effects[i].animate2();
            }
        }
        if (this.topLabels != null) {
            for (int i = 0; i < this.topLabels.length; ++i) {
                this.topLabels[i].animate2();
            }
        }
        if (this.bottomLabels != null) {
            for (int i = 0; i < this.bottomLabels.length; ++i) {
                this.bottomLabels[i].animate2();
            }
        }
        if (this.primaryUnits != null) {
            for (int i = 0; i < this.primaryUnits.length; ++i) {
                this.primaryUnits[i].draw();
            }
        }
        if (this.secondaryUnits != null) {
            for (int i = 0; i < this.secondaryUnits.length; ++i) {
                this.secondaryUnits[i].draw();
            }
        }
        if (this.playerUnits != null) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                this.playerUnits[i].draw();
            }
        }
        if (this.baseUnits != null) {
            for (int i = 0; i < this.baseUnits.length; ++i) {
                if (this.baseUnits[i] != null) {
                    this.baseUnits[i].draw();
                }
            }
        }
    }

    public final void updateEffects(final long n) {
        if (this.world != null) {
            // The background colour follows the world's speed factor each tick, replacing the
            // usage-based colour set by setupScene.
            final float speedFactor = this.world.getSpeedFactor();
            this.bgRed = MathUtil.max(0, MathUtil.min(255, MathUtil.max(0, (int) (this.tintRed * speedFactor))));
            this.bgGreen = MathUtil.max(0, MathUtil.min(255, MathUtil.max(0, (int) (this.tintGreen * speedFactor))));
            this.bgBlue = MathUtil.max(0, MathUtil.min(255, MathUtil.max(0, (int) (this.tintBlue * speedFactor))));
        }
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                ((Squadron) this.effects[i]).update(n);
            }
        }
        if (this.topLabels != null) {
            for (int i = 0; i < this.topLabels.length; ++i) {
                ((Squadron) this.topLabels[i]).update(n);
            }
        }
        if (this.bottomLabels != null) {
            for (int i = 0; i < this.bottomLabels.length; ++i) {
                ((Squadron) this.bottomLabels[i]).update(n);
            }
        }
    }

    public final boolean isPrimaryTriggered(final int n) {
        // No trigger means not triggered, so waves without a trigger never report done through
        // this method.
        if (this.primaryTrigger != null) {
            return this.primaryTrigger.check(n);
        }
        return false;
    }

    public final void clearTriggers() {
        this.primaryTrigger = null;
        this.secondaryTrigger = null;
    }

    public final boolean isSecondaryTriggered(final int n) {
        if (this.secondaryTrigger != null) {
            return this.secondaryTrigger.check(n);
        }
        return false;
    }

    public final void dispose() {
        // Cached resources are unloaded before the units release their own parts.
        ResourceManager.unloadAll();
        if (this.baseUnits != null) {
            for (int i = 0; i < this.baseUnits.length; ++i) {
                if (this.baseUnits[i] != null) {
                    // Slot 0 can be null in the final stage, so each base slot is checked.
                    this.baseUnits[i].release();
                    this.baseUnits[i] = null;
                }
            }
        }
        this.baseUnits = null;
        if (this.healthBar != null) {
            this.healthBar.dispose();
        }
        this.healthBar = null;
        if (this.meterBar != null) {
            this.meterBar.dispose();
        }
        this.meterBar = null;
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                this.effects[i].dispose();
            }
        }
        this.effects = null;
        if (this.topLabels != null) {
            for (int i = 0; i < this.topLabels.length; ++i) {
                this.topLabels[i].dispose();
            }
        }
        this.topLabels = null;
        if (this.bottomLabels != null) {
            for (int i = 0; i < this.bottomLabels.length; ++i) {
                this.bottomLabels[i].dispose();
            }
        }
        this.bottomLabels = null;
        if (this.world != null) {
            this.world.dispose();
        }
        this.world = null;
        if (this.primaryUnits != null) {
            for (int i = 0; i < this.primaryUnits.length; ++i) {
                this.primaryUnits[i].release();
            }
        }
        this.primaryUnits = null;
        if (this.secondaryUnits != null) {
            for (int i = 0; i < this.secondaryUnits.length; ++i) {
                this.secondaryUnits[i].release();
            }
        }
        this.secondaryUnits = null;
        if (this.playerUnits != null) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                this.playerUnits[i].release();
            }
        }
        this.playerUnits = null;
        if (this.route != null) {
            this.route.release();
        }
        this.route = null;
        if (this.altRoute != null) {
            this.altRoute.release();
        }
        this.altRoute = null;
        if (this.spawnRoute != null) {
            this.spawnRoute.release();
        }
        this.spawnRoute = null;
        this.objectives = null;
        this.primaryTrigger = null;
        this.secondaryTrigger = null;
        // With phase back at 0 the next advance rebuilds the scene; finished is not reset, and
        // advance tests it as well.
        this.phase = 0;
        // A garbage collection is requested once everything has been dropped.
        System.gc();
    }
}
