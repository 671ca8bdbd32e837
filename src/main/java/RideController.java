/**
 * Controls one player vehicle frame by frame. The input methods set one-tick flags and tilt, and
 * update turns them, or an overlapped or chosen zone, into steering and forward motion. update
 * also runs the boost and cooldown clock in elapsed, pulses and repairs the attached Projector on
 * timers, and moves the sensors, overlay and HUD to follow. With auto drive on, which is the
 * default, update reads course, moves the tether between the two sensors when depth leaves the
 * allowed band, records depth extremes and places the marker once hull is gone. syncState and
 * render then submit what is visible for drawing, and vehicle must be attached before update runs.
 */
public final class RideController
{
  public Projector attachVehicle;
  public Node2 vehicle;
  private Node2 rearVehicle;
  private IkConstraint tether;
  private InputManager chain;
  private Vector3D anchorPos;
  private Vector3D pivot;

  public SnowEffect effects;
  private CrosshairRenderer hud;
  public Behavior marker;
  private ParticleEmitter skidmarks; 
  public Level course;
  public Model overlay;
  /**
   * Multiplier on forward motion each tick: 2 normally, boostDuration while a boost runs.
   */
  private int phase;
  /**
   * Set to 1 or -1 by accelerate and brake, and cleared by update in ticks that applyZones did not
   * steer.
   */
  private int steerInput;
  /**
   * Set to 1 or -1 by turnRight and turnLeft; it drives the lateral offset and holds tilt from
   * decaying.
   */
  private int brakeInput;
  /**
   * Roll offset that update applies, negated, as the vehicle's z offset.
   */
  private int tilt;
  public int segmentIndex;
  private long ticksSinceCheck;
  private long ticksSinceReset;
  private int lastSpeedLimit;
  public boolean paused;
  private long deltaTime;
  /**
   * Boost clock in delta units: counts up during a boost, is set to minus the cooldown when the
   * boost ends, and becomes usable again once back at 0.
   */
  private int elapsed;
  public boolean launched;
  public boolean autoDrive;
  private boolean boostEnabled;
  /**
   * True once applyZones has steered this tick, which skips zone following, manual input and tilt
   * handling.
   */
  private boolean lawApplied;
  private Vector3D velocity;
  private Vector3D trail;
  private FixedMatrix matrices = new FixedMatrix();
  private int baseDepth;
  public int depth;
  private float speedScale;
  private int speedBonus;
  public boolean hasZone;
  public Entity activeZone;
  public boolean onBoostZone;
  private Vector3D contactPoint;
  private Node2 leftSensor;
  private Node2 rightSensor;
  private int leftOffset;
  private int rightOffset;
  private boolean laneChanged;
  private int lateral;
  private int yawAccum;
  /**
   * Boost timing is shared by all instances, and each constructor overwrites it from the settings.
   */
  private static int boostDuration;
  private static int boostWindow;
  private static int boostCooldown;

  static
  {
    RideController.boostDuration = 5;
    RideController.boostWindow = 5000;
    RideController.boostCooldown = 20000;
  }

  public RideController(final Projector attachVehicle) {
    this.attachVehicle = attachVehicle;
    this.attachVehicle.enabled = true;
    this.anchorPos = new Vector3D();
    this.pivot = new Vector3D();
    this.contactPoint = new Vector3D();
    this.velocity = new Vector3D();
    this.trail = new Vector3D();
    this.tilt = 1;
    this.effects = new SnowEffect();
    this.hud = new CrosshairRenderer();
    this.skidmarks = new ParticleEmitter();
    this.segmentIndex = -1;
    this.lastSpeedLimit = this.attachVehicle.getSpeedLimit();
    this.phase = 2;
    this.launched = false;
    this.autoDrive = true;
    this.hasZone = false;
    this.activeZone = null;
    final GameState gs = GameState2.getCurrentActor();
    final GameSettings settings = GameState2.getSettings();
    this.baseDepth = gs.cost;
    this.depth = this.baseDepth;
    RideController.boostWindow = settings.boostWindow;
    RideController.boostDuration = settings.boostDuration;
    RideController.boostCooldown = settings.boostCooldown;
    // A cooldown of zero or less stops startBoost from ever starting a boost.
    this.boostEnabled = (RideController.boostCooldown > 0);
    this.speedScale = settings.speedScale;
    this.speedBonus = settings.speedBonus;
    // For example, a scale of 1.0 and a bonus of 25 give 1.25.
    this.speedScale += this.speedBonus / 100.0f;
    this.leftSensor = ResourceManager.getGeometry(9993);
    this.leftSensor.renderOrder = 2;
    this.rightSensor = ResourceManager.getGeometry(9997);
    this.rightSensor.renderOrder = 2;
    this.rearVehicle = ResourceManager.getGeometry(6768);
    this.rearVehicle.renderOrder = 3;
        final NodeGroup rearGroup = new NodeGroup();
	  rearGroup.addChild(this.rearVehicle);
    // The tether links leftSensor to rearVehicle; update retargets its bone to whichever sensor
    // the depth has crossed.
    this.tether = new IkConstraint(this.leftSensor, this.rearVehicle);
    this.tether.enabled = true;
    (this.chain = new InputManager()).addChild(this.tether);
    // Both offsets are the gap between the base depth and a depth limit, shifted left by 3, so a gap
    // of 100 becomes 800; a base depth below a limit gives a negative offset.
    this.leftOffset = this.baseDepth - settings.minDepth << 3;
    this.rightOffset = this.baseDepth - settings.maxDepth << 3;
  }

  public final void attach(final Node2 vehicle) {
    this.vehicle = vehicle;
    final int[] ct;
    // The frame range is applied only when the catalog has one for this kind; the orientation is
    // reset either way.
    if ((ct = CargoCatalog.getAnimRange(vehicle.kind, GameState2.getSettings().useTrackHint ? 1 : 0)) != null)
    {
		vehicle.setFrameRange(ct[0], ct[1]);
		vehicle.setFlags((byte)2);
    }
    vehicle.matrix.setEulerAngles(0, 0, 0);
  }

  public final void applyVehicle() {
    // Re-reading the limit means a deliberate change does not set off the vibration update gives
    // when the limit falls below the recorded value.
    this.lastSpeedLimit = this.attachVehicle.getSpeedLimit();
  }

  public final void startBoost() {
    // Starts only when no boost runs and the cooldown has finished; trail starts from the current
    // world velocity.
    if (!this.launched && this.boostEnabled && this.elapsed >= 0) {
      this.elapsed = 0;
      this.phase = RideController.boostDuration;
      this.launched = true;
      this.vehicle.toWorld(this.velocity);
      this.trail.setFrom(this.velocity);
    }
  }

  public final boolean isActive() {
    return this.elapsed >= 0;
  }

  public final float getBoostFraction()
	{
		// The window is split into sixths: with a window of 6000, elapsed 500 gives 0.5, 3000
		// gives 1 and 5500 gives 0.5, so the value ramps up over the first sixth and down over the
		// last. During cooldown it is negative.
		final float total = RideController.boostWindow / 6;
		float val = this.elapsed / total;
		if (val < 1.0f) {
			return val;
		}
		if (val > 5.0f) {
			val = 6.0f - val;
			return val;
		}
		return 1.0f;
	}

  public final float getBoostRatio()
	{
	float val;
		// During cooldown, elapsed runs from minus the cooldown up to 0, so the ratio rises from 0
		// to 1: a cooldown of 20000 with elapsed -5000 gives 0.75, and any non-negative elapsed
		// gives 1.
		if ((val = elapsed / (float)boostCooldown) > 0) {
			val = 1.0f;
		}
		else {
			val = 1.0f + val;
		}
		return val;
	}

  public final void markIntro() {
    this.overlay = null;
  }

  public final boolean isStopped() {
    return this.getHull() <= 0;
  }

  public final void advance(final long step) {
    // segmentIndex stays -1 until setSegment or setSegments runs, so nothing advances before then.
    if (this.segmentIndex >= 0) {
      this.attachVehicle.advance(this.segmentIndex, step, false);
    }
  }

  public final void setSegment(final Layer2 layer, final int segIndex) {
    this.attachVehicle.setSegment(layer, segIndex);
    this.segmentIndex = 0;
  }

  public final void setSegments(final Layer2[] layers, final int segIndex) {
    this.attachVehicle.setSegments(layers, segIndex);
    this.segmentIndex = 0;
  }

  public final int getHull() {
    return this.attachVehicle.hull;
  }

  public final int getHullPercent() {
    return this.attachVehicle.hullPercent;
  }

  public final void advanceSegment() {
    ++this.segmentIndex;
    // Wraps past the last slot, so with 3 slots the index goes 0, 1, 2, 0; the new index is also
    // stored in the settings.
    if (this.segmentIndex > this.attachVehicle.slotCount - 1) {
      this.segmentIndex = 0;
    }
    GameState2.getSettings().segmentIndex = this.segmentIndex;
  }

  public final boolean isOnSegment() {
    // The checks run in order, so a negative index or missing layers never reach the array access;
    // only the first entry of the row is tested.
    return this.segmentIndex >= 0 && this.attachVehicle.layers != null && this.attachVehicle.layers[this.segmentIndex] != null && this.attachVehicle.layers[this.segmentIndex][0].active;
  }

  public final int getSegmentFlag() {
    return this.attachVehicle.flagAt(this.segmentIndex);
  }

  public final Vector3D getAnchorPos() {
    return this.vehicle.toLocal(this.anchorPos);
  }

  public final float getSpeedFactor() {
    // Depths up to 15000 give a factor of 1, and it falls linearly above that, so 22500 gives 0.5.
    // It can go negative above 30000 if clamp has no upper bound.
    return 1.0f - MathUtil.clamp(0, this.depth - 15000) / 15000.0f;
  }

  public final void setVehicleEnabled(final boolean b) {
    this.attachVehicle.enabled = b;
  }

  public final void setZone(final Entity obj) {
    this.activeZone = obj;
    this.onBoostZone = false;
    // A null zone clears hasZone; a FixedBody zone is replaced by its model's nextZone on each
    // tick of update.
    this.hasZone = (this.activeZone != null);
    if (this.activeZone != null && this.activeZone instanceof FixedBody) {
      this.onBoostZone = true;
    }
  }

  public final boolean isOnSecondaryZone() {
    return this.activeZone == this.course.baseUnits[1];
  }

  public final boolean isOnPrimaryZone() {
    // The null check keeps a cleared zone, which is null, from matching an empty first slot.
    if (this.course.baseUnits[0] != null) {
      return this.activeZone == this.course.baseUnits[0];
    }
    return false;
  }

  public final void applyImpulse(final int dx, final int dy, final int dz) {
    this.vehicle.moveBy(dx, dy, dz);
    this.attachVehicle.transform.setTranslation(dx, dy, dz);
  }

  public final void update(final long delta) {
    if (this.paused) {
      return;
    }
    // Depth drops by one eighth of the sub's height (y) and is floored at 500.
    this.depth = this.baseDepth - (this.vehicle.getY() >> 3);
    // A base depth of 3000 with y 8000 gives 2000, while y 24000 gives 0, which is raised to 500.
    this.depth = ((this.depth > 500) ? this.depth : 500);
    this.velocity = this.vehicle.toWorld(this.velocity);
    this.deltaTime = delta;
    // The cooldown ends early when it would finish within three ticks: elapsed -100 with delta 40
    // gives -100 + 120 > 0, so elapsed becomes 0 and then 40 after the add below.
    if (this.elapsed < 0 && this.elapsed + 3L * delta > 0L) {
      HudBar.showStatusMessage(4, this);
      this.elapsed = 0;
    }
    this.elapsed +=(int) delta;
    if (this.launched) {
      // Once the window passes, motion drops back to phase 2 and the cooldown starts as a negative
      // elapsed.
      if (this.elapsed > RideController.boostWindow) {
        this.phase = 2;
        this.launched = false;
        this.elapsed = -RideController.boostCooldown;
      }
      if (this.skidmarks != null) {
        this.skidmarks.record(this.velocity, (int)this.deltaTime);
        this.trail.setFrom(this.velocity);
      }
    }
    // Each of the three applyZones calls that finds an overlap steers, moves the vehicle and sets
    // lawApplied, so more than one array can act in a single tick.
    this.lawApplied = false;
    if (this.autoDrive) {
      this.applyZones(this.course.baseUnits);
      this.applyZones(this.course.secondaryUnits);
      this.applyZones(this.course.primaryUnits);
    }
    if (this.hasZone && this.activeZone != null && !this.lawApplied) {
      // Zone following blends the vehicle's normal toward the direction to the zone by five times
      // delta before moving forward, so a longer tick turns the nose further.
      if (this.onBoostZone) {
        this.activeZone = ((FixedBody)this.activeZone).model.nextZone();
      }
      if (this.activeZone != null) {
        this.pivot = this.activeZone.getBounds(this.pivot);
        this.pivot.subtractAssign(this.vehicle.toLocal(this.velocity));
        this.pivot.normalize();
        this.anchorPos.setFrom(this.vehicle.getNormal(this.anchorPos));
        this.anchorPos.normalize();
        this.pivot.subtractAssign(this.anchorPos);
        this.pivot.scale((int)(this.deltaTime * 5.0f));
        this.contactPoint = this.anchorPos.add(this.pivot, this.contactPoint);
        this.contactPoint.normalize();
        this.vehicle.matrix.lookAt(this.contactPoint);
        if (this.steerInput == 0 && this.brakeInput == 0) {
          this.correctDrift((int)this.deltaTime);
        }
        this.vehicle.moveForward((int) delta * this.phase);
      }
      else {
        // When nextZone yields null, the zone state is cleared.
        this.setZone(null);
      }
    }
    else if (!this.lawApplied) {
      // Speed is steerInput times delta / 3 in integer division, then scaled: delta 30 with scale
      // 1.25 gives 12, and a delta below 3 gives 0.
      this.vehicle.setForwardSpeed((int)(this.speedScale *(this.steerInput * (int) delta / 3)));
      this.lateral = (int) (this.speedScale * (this.brakeInput * (int) delta / 3));
      this.vehicle.setOffsetZ(this.lateral);
      this.yawAccum += (int)(this.speedScale * (this.steerInput * (int) delta / 3));
      if (this.steerInput == 0 && this.brakeInput == 0) {
        this.correctDrift((int) delta);
      }
      this.vehicle.moveForward((int) delta * this.phase);
    }
    if (!this.lawApplied) {
      ((Node2) this.vehicle).offsetZ = -this.tilt;
      // With no turn input, tilt decays by delta / 5: with delta 50, a tilt of 25 goes to 15, then
      // 5, then -5, and stops there because the negative side moves only while below -10.
      if (this.tilt > 0 && this.brakeInput == 0) {
        this.tilt =(int)(this.tilt - delta / 5L);
      }
      else if (this.tilt < -delta / 5L && this.brakeInput == 0) {
        this.tilt =(int)(this.tilt + delta / 5L);
      }
      // Inputs last one tick, so held input must be sent again every frame.
      this.steerInput = (this.brakeInput = 0);
    }
    if (this.depth > GameState2.getSettings().minDepth && GameState2.getSettings().checkLimit > 0 && GameState2.getSettings().checkInterval > 0) {
      this.ticksSinceCheck += delta;
      // The counter keeps its value while depth is at or below minDepth and resumes once depth
      // rises again.
      if (this.ticksSinceCheck > GameState2.getSettings().checkInterval) {
        this.ticksSinceCheck = 0L;
        this.attachVehicle.pulse();
      }
    }
    if (GameState2.getSettings().autoRepair && this.attachVehicle.hull < this.attachVehicle.maxHull) {
      this.ticksSinceReset += delta;
      // While hull is below its maximum, flush runs each time more than 600 delta units have built
      // up.
      if (this.ticksSinceReset > 600L) {
        this.ticksSinceReset = 0L;
        this.attachVehicle.flush();
      }
    }
    this.attachVehicle.update(delta);
    this.effects.update(delta, Display2.renderer.scene.matrix, false);
    this.hud.update(this.vehicle.matrix);
    // This assignment shares the vehicle's matrix object rather than copying it.
    this.attachVehicle.transform = this.vehicle.matrix;
    // Both sensors track the vehicle's x and z at the fixed heights computed in the constructor.
    this.leftSensor.attachTo(this.vehicle.getX(), this.leftOffset, this.vehicle.getZ());
    this.rightSensor.attachTo(this.vehicle.getX(), this.rightOffset, this.vehicle.getZ());
    if (this.overlay != null) {
      this.overlay.updatePosition(this.vehicle.getX(), this.vehicle.getY(), this.vehicle.getZ());
    }
    // Without auto drive, the speed-limit sound, lane sensors, depth records and stop marker are
    // all skipped.
    if (!this.autoDrive) {
      if (this.skidmarks != null) {
        this.skidmarks.record(this.velocity, (int)this.deltaTime);
        this.trail.setFrom(this.velocity);
      }
      return;
    }
    // A drop in the speed limit vibrates once and records the new limit; a rise is not recorded
    // here.
    if (this.lastSpeedLimit > this.attachVehicle.getSpeedLimit()) {
      Display2.vibrate(110);
      this.lastSpeedLimit = this.attachVehicle.getSpeedLimit();
    }
    this.laneChanged = false;
    // Leaving the band by more than 200 switches the tether: with minDepth 1000 and maxDepth 5000,
    // depth 5300 picks the right sensor, 700 picks the left, and 900 picks neither.
    if (this.depth > GameState2.getSettings().maxDepth + 200) {
      this.anchorPos = this.rightSensor.toLocal(this.anchorPos);
      this.tether.bone = this.rightSensor;
      this.laneChanged = true;
    }
    else if (this.depth < GameState2.getSettings().minDepth - 200) {
      this.anchorPos = this.leftSensor.toLocal(this.anchorPos);
      this.tether.bone = this.leftSensor;
      this.laneChanged = true;
    }
    // Because of the else, one tick can update only one of the two depth records.
    if (this.depth > GameState2.getTargetScore()) {
      GameState2.setTargetScore(this.depth);
    }
    else if (this.depth < GameState2.getMaxScore()) {
      GameState2.setMaxScore(this.depth);
    }
    if (this.laneChanged) {
      // The rear vehicle is pushed out by the far clip distance and brought back by 4200, and the
      // input chain is switched off.
      this.rearVehicle.moveForward(Display2.renderer.scene.farClip);
      this.rearVehicle.moveForward(-4200);
      this.chain.setEnabled(false);
    }
    if (this.velocity.length() > 500000) {
      this.vehicle.moveBy(20000, this.velocity.yComponent, 20000);
    }
    if (this.isStopped()) {
      this.spawnMarker(delta);
    }
  }

  // Steers toward the first zone the vehicle overlaps and marks the frame as handled
  private void applyZones(final Entity[] zones) {
    // On a hit, the hit box, shifted 100 on x, is blended with the vehicle normal much as in
    // update's zone following; the result goes into velocity, and drift correction always runs.
    if (zones != null) {
      for (int i = 0; i < zones.length; ++i) {
        if (zones[i] != null) {
          if (zones[i].overlaps(this.vehicle.toLocal(this.pivot))) {
            this.pivot = zones[i].getHitBox(this.vehicle.toLocal(this.pivot));
            if (this.pivot != null) {
              ((Vector3D)this.pivot).xComponent += 100;
              this.anchorPos.setFrom(this.vehicle.getNormal(this.anchorPos));
              this.pivot.subtractAssign(this.anchorPos);
              this.pivot.scale((int)(this.deltaTime * 5.0f));
              this.velocity = this.anchorPos.add(this.pivot, this.velocity);
              this.velocity.normalize();
              this.vehicle.matrix.lookAt(this.velocity);
              this.vehicle.moveForward((int) this.deltaTime * this.phase);
              this.correctDrift((int) this.deltaTime);
              this.lawApplied = true;
              return;
            }
          }
        }
      }
    }
  }

  public final void turnRight(final long delta) {
    this.brakeInput = 1;
    if (this.tilt < 384) {
      // Tilt can overshoot by one delta, so 380 plus 30 gives 410, after which it stops growing.
      this.tilt = (int)(this.tilt + delta);
    }
  }

  public final void turnLeft(final long delta) {
    this.brakeInput = -1;
    if (this.tilt > -384) {
      this.tilt = (int)(this.tilt - delta);
    }
  }

  public final void accelerate(final long n) {
    // The argument is ignored; only the direction flag is kept.
    this.steerInput = 1;
  }

  public final void brake(final long n) {
    this.steerInput = -1;
  }

  public final void correctDrift(final int delta) {
    this.matrices.reset();
    // n is the turn step, halved by the shifts below; -n >> 1 rounds toward negative infinity, so
    // an n of 5 gives -3 one way and 2 the other.
    final int n = MathUtil.mod(delta, 60);
    this.anchorPos = this.vehicle.getRight(this.anchorPos);
    this.pivot = this.vehicle.getForward(this.pivot);
    this.matrices.reset();
    final int dotValue = this.matrices.getAxisY().dot(this.pivot);
    final int dotValue2;
    // When the right axis has a negative dot with the y axis, the vehicle always yaws against the
    // sign of the forward dot; otherwise it yaws only while the forward dot's magnitude is
    // strictly between 128 and 3968.
    if ((dotValue2 = this.matrices.getAxisY().dot(this.anchorPos)) < 0) {
      if (dotValue > 0) {
        this.vehicle.yaw(-n >> 1);
      }
      else {
        this.vehicle.yaw(n >> 1);
      }
    }
    else if ((dotValue > 128 && dotValue < 3968) || (dotValue < -128 && dotValue > -3968)) {
      if (dotValue < 0) {
        this.vehicle.yaw(n >> 1);
      }
      else {
        this.vehicle.yaw(-n >> 1);
      }
    }
  }

  private void spawnMarker(final long delta) {
    // Disabling the vehicle right after placing the marker means later stopped ticks place nothing
    // until setVehicleEnabled(true) is called.
    if (this.attachVehicle.enabled) {
      this.marker.place(this.vehicle.getX(), this.vehicle.getY(), this.vehicle.getZ());
    }
    this.attachVehicle.enabled = false;
  }

  public final void resetSegment() {
    this.attachVehicle.clearAt(this.segmentIndex);
  }

  public final void dispose() {
    // update and syncState dereference these fields, so neither may run after dispose.
    this.course = null;
    if (this.marker != null) {
      this.marker.release();
    }
    this.marker = null;
    if (this.hud != null) {
      this.hud.release();
    }
    this.hud = null;
    if (this.effects != null) {
      this.effects.release();
    }
    this.effects = null;
    if (this.skidmarks != null) {
      this.skidmarks.release();
    }
    this.skidmarks = null;
    System.gc();
  }

  public final void syncState(final boolean underZone) {
    // A stopped vehicle draws only the marker and the effects.
    if (this.isStopped()) {
      this.marker.update(this.deltaTime);
      this.effects.render();
      return;
    }
    Display2.renderer.add(this.vehicle);
    // The rear vehicle is drawn only in ticks where update switched the tether's sensor.
    if (this.laneChanged) {
      Display2.renderer.add(this.rearVehicle);
    }
    this.effects.render();
    if (!this.paused && underZone) {
      Display2.renderer.add(this.leftSensor);
      Display2.renderer.add(this.rightSensor);
    }
    // Skid marks are drawn during a boost or with auto drive off, which matches when update
    // records them.
    if (this.launched || !this.autoDrive) {
      this.skidmarks.draw();
    }
  }
   
	public final void render(final boolean game, final Camera camera) {
		if (this.isStopped() || this.paused || !game) {
			return;
		}
		this.hud.draw(camera);
	}
	
}
