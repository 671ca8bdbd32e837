/**
 * Moves a world node each tick toward a target and steers it there. The target is a stage
 * projector waypoint, a waypoint reached through the model, or the model's own target. update runs
 * a small state machine. State 0 enters 1, the steering state. Hull at or below zero enters 3,
 * which waits for the behavior to finish and then enters 4. In state 4 the node sinks until 30000
 * below origin, or is hidden. State 5 waits to come back in range. removeFromGame draws the body
 * and trail, contains tests the sensors, and transitionOut gives the collision item to the hero.
 */
public final class Station extends Entity
{
	/**
	 * Bound on the x and y of the node-transformed heading. When both lie inside it and the target
	 * is within 35000 on every axis, update calls stage.advance.
	 */
	private int proximityRange = 500;
	/**
	 * Base forward speed, multiplied by delta for moveForward. It is restored when a boost ends
	 * and overwritten by onEvent.
	 */
	private float defaultSpeed = 2.1F;
	/**
	 * Stored into currentTurnRate, not the speed, for non-19 types and after each boost ends.
	 */
	private float fallbackSpeed = 2.0F;
	/**
	 * Percent chance, against nextInt(100), that a boost draws a fresh duration.
	 */
	private int boostChance = 20;

	private ParticleEmitter bodyModel = null;

	/**
	 * Node position cached at the start of update. The deflection code later reuses it as a
	 * scratch heading.
	 */
	private Vector3D position3 = new Vector3D();	
	/**
	 * Spawn or setPosition point. The trail resets to it, and state 4 measures sink depth from it.
	 */
	private Vector3D origin = new Vector3D();
	private Vector3D target = new Vector3D();
	/**
	 * First holds target minus node position, then is reused as a normalized direction.
	 */
	private Vector3D velocity = new Vector3D();
	/**
	 * Shared scratch matrix for every instance, filled by node.getMatrix in update.
	 */
	private static FixedMatrix gravityVector = new FixedMatrix();

	/**
	 * Index into stage.projectors. A value of -1 means no projector was chosen this tick.
	 */
	private int pathIndex;
	private boolean boostEnabled;
	/**
	 * Accumulated delta. The waypoint choice is redone when it passes 5000.
	 */
	private int retargetTimer;
	private int boostTimer;
	private int boostDuration;
	/**
	 * Accumulated delta. A trail point is added and this resets once it passes 200.
	 */
	private int pathTimer;

	/**
	 * Waypoint followed this tick. It is reset to null at each pass through the projector branch
	 * and stays null when steering at a model target.
	 */
	private Projector currentSegment = null;
	public boolean hasDirectTarget;
	private long lastDelta;
	private boolean exiting;
	public boolean fellIntoPit;
	public boolean caught;
	private Beam trailEffect;
	/**
	 * While true the heading is not steered, so the node keeps moving straight.
	 */
	private boolean wandering;
	private float currentSpeed;
	private float currentTurnRate;
	/**
	 * When non-null, each shape follows the stage translation every tick and is tested by
	 * contains.
	 */
	private Shape[] sensors;			
	public boolean locked;
	public boolean interactive;
	public int variant;

	public Station(int entityType, int variant, boolean hasBehavior, Projector levelGeom, Node2 world, int startX, int startY, int startZ)
	{
		super(entityType, hasBehavior, levelGeom, world, startX, startY, startZ);

		this.variant = variant;
		this.origin.set(startX, startY, startZ);

		// True for every entity type other than 19. The collapse, sinking and canLeave logic
		// depend on it.
		this.destroyed = (entityType != 19);
		this.bodyModel = new ParticleEmitter();

		this.trailEffect = new Beam();
		this.trailEffect.width = 50;
		this.trailEffect.reset(this.origin);
		// Boosting needs a behavior and a stage above 15, and type 19 switches it off again below.
		this.boostEnabled = (hasBehavior && GameState2.getStage() > 15);

		if(entityType == 19)
		{
			world.setFrame(64);
			world.setPlayMode((byte)2);
			this.boostEnabled = false;
			this.currentSpeed = 2.1F;
			this.currentTurnRate = 1.5F;
		} else {
			int[] animRange;
			// A null range leaves the world's animation frames untouched.
			if((animRange = CargoCatalog.getAnimRange(world.kind, variant)) != null)
			{
				world.setFrameRange(animRange[0], animRange[1]);
				world.setPlayMode((byte)2);
			}

			this.currentSpeed = this.defaultSpeed;
			this.currentTurnRate = this.fallbackSpeed;
		}

		this.exiting = false;
		this.fellIntoPit = false;
		this.caught = false;
		this.wandering = false;
		// Item that transitionOut later offers to the hero.
		this.collision = EncounterGenerator.randomItem();
		this.interactive = true;
	}

	/**
	 * After this, update skips the body and trail work, because it checks bodyModel for null.
	 */
	public final void release()
	{
		super.release();

		if(this.bodyModel != null)
			this.bodyModel.release();
		this.bodyModel = null;

		if(this.trailEffect != null)
			this.trailEffect.release();
		this.trailEffect = null;

		this.currentSegment = null;
		this.sensors = null;
	}

	public final void setExiting(boolean exiting)
	{
		this.exiting = exiting;
		// transitionOut reads collision only when not exiting, so clearing it here is consistent
		// with that path.
		if(exiting)
			this.collision = null;
	}

	public final boolean canLeave()
	{
		return (this.exiting && !this.destroyed);
	}

	public final boolean isInactive()
	{
		return (!this.destroyed);
	}

	/**
	 * Clears destroyed and hides the node, which makes canLeave false from then on. When not
	 * exiting, the item goes to the hero only if canCarry accepts its count; either way HudBar
	 * shows it, with the third argument true when it was refused.
	 */
	public final void transitionOut()
	{
		this.destroyed = false;
		this.setVisible(false);

		if(this.exiting)
		{
			HudBar.showCargo(0, 0, false, true);
		} else {
			if(GameState2.getHero().canCarry(this.collision.count))
			{
				GameState2.addBonus(1);
				GameState2.getHero().addItem(this.collision);
				HudBar.showCargo(this.collision.kind, this.collision.count, false, false);
			} else {
				HudBar.showCargo(this.collision.kind, this.collision.count, true, false);
			}
		}
	}

	public final void setPosition(int x, int y, int z)
	{
		this.posX = x;
		this.posY = y;
		this.posZ = z;

		this.node.setPosition(x, y, z);
		this.origin.set(x, y, z);

		// Restarts the trail at the new spot, so it begins from the new origin.
		if(this.trailEffect != null)
			this.trailEffect.reset(this.origin);
	}

	/**
	 * Fixes the speed and stops boosting for good, but leaves the turn rate as it is; for example,
	 * onEvent(3) gives a steady speed of 3.0.
	 */
	public final void onEvent(int targetSpeed)
	{
		this.boostEnabled = false;
		this.defaultSpeed = targetSpeed;
		this.currentSpeed = this.defaultSpeed;
	}

	public final void update(long delta)
	{
		// In state 4 with destroyed false, the node is only hidden. Timers, steering and
		// collisions are all skipped.
		if(this.state == 4 && !this.destroyed)
		{
			this.setVisible(false);
			return;
		}

		this.boostTimer = (int)(this.boostTimer + delta);
		this.retargetTimer = (int)(this.retargetTimer + delta);
		this.lastDelta = delta;
		this.position3 = this.node.getPosition(this.position3);

		if(this.bodyModel != null)
		{
			// The body emitter sits 32768 units behind the node along its heading, except in
			// states 3 and 4, where it sits at the node itself.
			this.position.setFrom(this.position3);
			if(this.state != 4 && this.state != 3)
			{
				this.offset = this.node.getDirection(this.offset);
				this.offset.normalize();
				this.offset.scaleTo(32768, this.offset);
				this.position.subtract(this.offset);
			}

			this.bodyModel.update(this.position, (int)delta);

			this.pathTimer = (int)(this.pathTimer + delta);
			if(this.pathTimer > 200)
			{
				if(this.trailEffect != null)
					this.trailEffect.addPoint(this.position3);
				this.pathTimer = 0;
			}
		}

		// Keeps the stage transform in step with the node matrix before the stage updates.
		this.stage.transform = this.node.matrix;

		if(this.state != 4 && this.state != 3)
		{
			this.stage.update(delta);

			Projector[] paths;
			if((paths = this.stage.projectors) != null && this.bodyModel != null)
			{
				// Unlocked clears the choice. Locked keeps pathIndex unless its projector was
				// disabled, which unlocks but leaves the index in place.
				if(!this.locked)
				{
					this.pathIndex = -1;
				} else if(this.pathIndex < 0 || paths[this.pathIndex].enabled)
				{
				} else {
					this.locked = false;
				}
				this.currentSegment = null;

				// Every five seconds pick a new waypoint, preferring a random one within reach
				if(this.retargetTimer > 5000)
				{
					// Wandering always stops after one 5000 window; otherwise it starts with a 20
					// percent chance.
					if(this.wandering)
					{
						this.wandering = false;
					} else {
						this.wandering = (Display2.random.nextInt(100) < 20);
					}
					this.retargetTimer = 0;

					// With a 30 percent chance and at least two projectors, up to five random
					// draws are made. The first enabled projector within 50000 on every axis is
					// locked; if none qualifies, index 0 is used.
					if(Display2.random.nextInt(100) < 30 && paths.length > 1)
					{
						this.locked = false;
						for(int i = 0; i < 5 && !this.locked; i++)
						{
							this.pathIndex = Display2.random.nextInt(paths.length);
							if(paths[this.pathIndex].enabled)
							{
								this.position = paths[this.pathIndex].getPosition(this.position);
								if(this.position3.xComponent - this.position.xComponent < 50000 && this.position3.xComponent - this.position.xComponent > -50000 && this.position3.yComponent - this.position.yComponent < 50000 && this.position3.yComponent - this.position.yComponent > -50000 && this.position3.zComponent - this.position.zComponent < 50000 && this.position3.zComponent - this.position.zComponent > -50000)
								{
									this.locked = true;
									break;
								}
							}
						}

						if(!this.locked)
							this.pathIndex = 0;						
					} else {
						this.pathIndex = 0;
					}

					// The chosen index survives only if it is enabled, unoccupied and within the
					// 50000 box, or it becomes -1. The locked flag itself is left as it was.
					if(paths[this.pathIndex].enabled && !paths[this.pathIndex].isOccupied())
					{
						this.position = paths[this.pathIndex].getPosition(this.position);
						if(this.position3.xComponent - this.position.xComponent < 50000 && this.position3.xComponent - this.position.xComponent > -50000 && this.position3.yComponent - this.position.yComponent < 50000 && this.position3.yComponent - this.position.yComponent > -50000 && this.position3.zComponent - this.position.zComponent < 50000 && this.position3.zComponent - this.position.zComponent > -50000)
						{
						} else {
							this.pathIndex = -1;
						}
					} else {
						this.pathIndex = -1;
					}
				} else if(!this.locked)
				{
					for(int i = 0; i < paths.length; i++)
					{
						if(paths[i].enabled && !paths[i].isOccupied())
						{
							this.position = paths[i].getPosition(this.position);
							if(this.position3.xComponent - this.position.xComponent < 50000 && this.position3.xComponent - this.position.xComponent > -50000 && this.position3.yComponent - this.position.yComponent < 50000 && this.position3.yComponent - this.position.yComponent > -50000 && this.position3.zComponent - this.position.zComponent < 50000 && this.position3.zComponent - this.position.zComponent > -50000)
							{
								this.pathIndex = i;
								break;
							}
						}
					}
				}

				this.hasDirectTarget = false;
				// With no usable projector and a model present, the node steers at the model's
				// target while the stage is enabled. Otherwise it falls back to waypoint 0.
				if(this.pathIndex == -1 && this.model != null)
				{
					if(this.model.getTarget() != null && this.stage.enabled)
					{
						this.model.update(this.stage.transform.transX, this.stage.transform.transY, this.stage.transform.transZ);
						if(this.model.getTarget() != null)
						{
							this.target.xComponent = this.model.getTarget().fixedX;
							this.target.yComponent = this.model.getTarget().fixedY;
							this.target.zComponent = this.model.getTarget().fixedZ;
							this.hasDirectTarget = true;
						}
					} else {
						this.pathIndex = 0;
						this.currentSegment = this.stage.getWaypoint(this.pathIndex);
						this.position = this.currentSegment.getPosition(this.position);
						this.target.xComponent = this.position.xComponent;
						this.target.yComponent = this.position.yComponent;
						this.target.zComponent = this.position.zComponent;
					}
				} else {
					// Reached with -1 only when model is null, so waypoint 0 is used instead.
					if(this.pathIndex < 0)
					{
						this.pathIndex = 0;
					}

					this.currentSegment = this.stage.getWaypoint(this.pathIndex);
					this.position = this.currentSegment.getPosition(this.position);
					this.target.xComponent = this.position.xComponent;
					this.target.yComponent = this.position.yComponent;
					this.target.zComponent = this.position.zComponent;
				}
			} else if(this.model != null)
			{
				this.model.update(this.stage.transform.transX, this.stage.transform.transY, this.stage.transform.transZ);
				if(this.model.getTarget() != null)
				{
					this.target.xComponent = this.model.getTarget().fixedX;
					this.target.yComponent = this.model.getTarget().fixedY;
					this.target.zComponent = this.model.getTarget().fixedZ;
					this.hasDirectTarget = true;
				}
			} else {
				// No projectors and no model: state 5 waits to be brought back into range.
				this.state = 5;
			}
		}

		this.velocity.xComponent = this.target.xComponent - this.position3.xComponent;
		this.velocity.yComponent = this.target.yComponent - this.position3.yComponent;
		this.velocity.zComponent = this.target.zComponent - this.position3.zComponent;

		// While hidden in state 5, the node measures toward camera.world.attachVehicle. Coming
		// within 10000 on every axis resumes steering. This replaces velocity before state 5 in
		// the switch tests it.
		if(!this.visible && this.state == 5)
		{
			this.position = camera.world.attachVehicle.getPosition(this.position);
			this.velocity.xComponent = this.position.xComponent - this.position3.xComponent;
			this.velocity.yComponent = this.position.yComponent - this.position3.yComponent;
			this.velocity.zComponent = this.position.zComponent - this.position3.zComponent;
			if(this.velocity.xComponent < 10000 && this.velocity.xComponent > -10000 && this.velocity.yComponent < 10000 && this.velocity.yComponent > -10000 && this.velocity.zComponent < 10000 && this.velocity.zComponent > -10000)
			{
				this.state = 1;
				this.stage.enabled = true;
			}
		}

		if(this.sensors != null)
		{
			for(int i = 0; i < this.sensors.length; i++)
			{
				this.sensors[i].update(this.stage.transform.transX, this.stage.transform.transY, this.stage.transform.transZ);
			}
		}

		// Runs once per collapse, because state 3 or 4 blocks re-entry. A visible node reports
		// onDestroyed, adding a combo for variant 2 when the stage is not broken; a hidden one
		// reports onLost.
		if(this.stage.hull <= 0 && this.state != 3 && this.state != 4)
		{
			if(this.visible)
			{
				if(this.variant == 2 && !this.stage.broken)
				{
					GameState2.incrementCombo();
				}
				camera.onDestroyed(this.layer, this.stage.broken);
			} else {
				camera.onLost();
			}

			this.state = 3;
			if(this.behavior != null)
			{
				this.behavior.start(this.position3.xComponent, this.position3.yComponent, this.position3.zComponent);
			}

			int maxScore = 0;
			float multiplier = 0.0F;
			int currentMax = 0;
			// Swaps in geometry 17 at the current spot and makes that spot the origin, so state 4
			// sinks from here. The trail is dropped.
			if(this.destroyed)
			{
				this.origin.setFrom(this.position3);
				this.node = ResourceManager.getGeometry(17);
				this.node.renderOrder = 2;
				this.node.placeAt(this.position3);
				this.stage.transform = this.node.matrix;

				this.stage.entity = this;
				this.trailEffect.release();
				this.trailEffect = null;
			}
		}

		switch(this.state)
		{
			case 0:
				this.state = 1;
				break;
			case 1:
				// After 5000 without a boost, speed becomes 4 and turn rate 1.3. Only a
				// boostChance roll draws a new duration of 5000 to 7999; otherwise the old one is
				// reused. The first duration is 0, so such a boost ends on the next tick.
				if(this.boostEnabled)
				{
					if(this.boostTimer > 5000 && this.currentSpeed != 4F)
					{
						if(Display2.random.nextInt(100) < this.boostChance)
						{
							this.boostDuration = Display2.random.nextInt(3000) + 5000;
						}
						this.boostTimer = 0;
						this.currentSpeed = 4F;
						this.currentTurnRate = 1.3F; 
					}

					if(this.currentSpeed == 4F && this.boostTimer > this.boostDuration)
					{
						this.boostTimer = 0;
						this.currentSpeed = this.defaultSpeed;
						this.currentTurnRate = this.fallbackSpeed;
					}
				}

				// Near a waypoint, within 8000 on every axis, the offset is converted into
				// node-local space before normalizing.
				if(this.currentSegment != null && !this.hasDirectTarget && this.velocity.xComponent < 8000 && this.velocity.xComponent > -8000 && this.velocity.yComponent < 8000 && this.velocity.yComponent > -8000 && this.velocity.zComponent < 8000 && this.velocity.zComponent > -8000)
				{
					this.velocity = this.node.toLocal(this.velocity);
				}

				this.velocity.normalize();
				// offset keeps the world direction for turning. velocity becomes its node-matrix
				// transform with y negated, and is used only by the proximity test below.
				this.offset.setFrom(this.velocity);
				this.velocity = this.node.getMatrix(gravityVector).transform(this.offset, this.velocity);
				this.velocity.yComponent = -this.velocity.yComponent;

				if(!this.hasDirectTarget && this.currentSegment != null && this.velocity.xComponent < this.proximityRange && this.velocity.xComponent > -this.proximityRange && this.velocity.yComponent < this.proximityRange && this.velocity.yComponent > -this.proximityRange && this.target.xComponent - this.position3.xComponent < 35000 && this.target.xComponent - this.position3.xComponent > -35000 && this.target.yComponent - this.position3.yComponent < 35000 && this.target.yComponent - this.position3.yComponent > -35000 && this.target.zComponent - this.position3.zComponent < 35000 && this.target.zComponent - this.position3.zComponent > -35000)
				{
					if(this.currentSegment.enabled && !this.currentSegment.isOccupied())
					{
						// An occupied or disabled segment unlocks the choice instead of advancing.
						this.stage.advance(0, delta, false);
					} else {
						this.locked = false;
					}
				}

				// Turn the heading toward the target by at most the turn rate
				if(!this.wandering)
				{
					// The difference between the target direction and the current heading is
					// scaled by delta times the turn rate, then added to the heading. For example,
					// delta 20 at 2.0 gives a nudge of 40 before renormalizing.
					this.position.setFrom(this.node.getDirection(this.position));
					this.offset.subtract(this.position);
					this.offset.normalize();
					this.offset.scale((int)(delta * this.currentTurnRate));
					this.velocity = this.position.add(this.offset, this.velocity);
					this.velocity.normalize();

					this.node.matrix.setDirection(this.velocity);
				}

				// Runs even while wandering; for example, delta 20 at 2.1 moves 42 units.
				this.node.moveForward((int)(delta * this.currentSpeed));
				break;
			case 3:
				this.interactive = false;
				if(this.behavior != null)
				{
					if(this.behavior.isFinished())
					{
						this.state = 4;
					}
				} else {
					this.state = 4;
				}
				break;
			case 4:
				// Sinks by delta/2 per tick unless dirty; for example, delta 33 gives -16. Once
				// 30000 below origin, fellIntoPit is set and the node is hidden.
				if(this.destroyed && this.stage.enabled)
				{
					if(!this.dirty)
					{
						this.node.translate(0, -(int)delta / 2, 0);
					}
					if(this.node.getPosition(this.position).yComponent < this.origin.yComponent - 30000)
					{
						this.fellIntoPit = true;
					    this.setVisible(false);
					}
				} else {
					this.setVisible(false);
				}				
				break;
			case 5:
				// Resumes steering only when visible and within 50000 of the velocity vector set
				// above.
				if(this.visible && this.velocity.xComponent < 50000 && this.velocity.xComponent > -50000 && this.velocity.yComponent < 50000 && this.velocity.yComponent > -50000 && this.velocity.zComponent < 50000 && this.velocity.zComponent > -50000)
				{
					this.state = 1;
					this.stage.enabled = true;
				}
				break;
		}

		Entity[] planes;
		// For each base unit the node touches, the heading is pulled toward the deflect vector
		// with weight delta times 5. The node then takes an extra forward step.
		if(this.interactive && (planes = camera.baseUnits) != null)
		{
			for(int i = 0; i < planes.length; i++)
			{
				if(planes[i] != null && planes[i].collides(this.node.getPosition(this.offset)))
				{
					this.offset = planes[i].deflect(this.node.getPosition(this.offset));
					if(this.offset != null)
					{
						this.position.setFrom(this.node.getDirection(this.position));
						this.offset.subtract(this.position);
						this.offset.scale((int)(delta * 5.0F));
						this.position3 = this.position.add(this.offset, this.position3);
						this.position3.normalize();

						this.node.matrix.setDirection(this.position3);
						this.node.moveForward((int)(delta * this.currentSpeed));
					}
				}
			}
		}
	}

	/**
	 * Draws the node, body and trail while active, or while a collapsed destroyed node's stage is
	 * enabled. In state 3 it draws again once the behavior frame passes 1, and it advances the
	 * behavior by the last update delta.
	 */
	public final void removeFromGame()
	{
		if(this.state != 4 && this.state != 3 || this.destroyed && this.stage.enabled)
		{
			super.removeFromGame();
			if(this.bodyModel != null)
				this.bodyModel.draw();
			if(this.trailEffect != null)
				this.trailEffect.flush();
		}
		if(this.state == 3 && this.behavior != null && this.behavior.getFrame() > 1)
		{
			super.removeFromGame();
		}
		if(this.state == 3 && this.behavior != null)
		{
			this.behavior.update(this.lastDelta);
		}
	}

	public final boolean contains(int x, int y, int z)
	{
		// Collapsed nodes in states 3 and 4, or nodes without sensors, never report containment.
		if(this.state != 4 && this.state != 3)
		{
			if(this.sensors != null)
			{
				for(int i = 0; i < this.sensors.length; i++)
				{
					if(this.sensors[i].contains(x, y, z))
						return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
}
