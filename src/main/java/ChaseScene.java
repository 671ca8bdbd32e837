/**
 * Missile scene that steers the missile toward the nearest valid target.
 */
public final class ChaseScene extends Squadron
{
  public ParticleEmitter physicsWorld;
  public Beam particleSystem;

  // cache
  private static Vector3D targetPos;    //  missile position or aim point of a target
  private static Vector3D hitPoint;     //  missile position
  // vector buffer
  private static Vector3D scratchVec = new Vector3D();
  private static int deltaX;
  private static int deltaY;
  private static int deltaZ;
  
  /** If false, scene will not direct missile towards nearest target. */
  private boolean autoChase;



  public ChaseScene(Layer2 pager, Node2 parent, int cameraId, boolean forceUpdate)
  {
    super(pager, null, 1000);
    new FixedMatrix();
    physicsWorld              = new ParticleEmitter();
    particleSystem            = new Beam();

    super.anchor = parent;
    super.anchor.setScale(8192, 8192, 8192);
    autoChase = forceUpdate;
    targetPos = new Vector3D();
  }

  public final void dispose()
  {
    super.dispose();
    if (physicsWorld != null)
      physicsWorld.dispose();
    physicsWorld = null;
    if (particleSystem != null)
      particleSystem.dispose();
    particleSystem = null;
  }

  public final void animate2()
  {
    super.model.step();
    if (super.model.active)
    {
      particleSystem.animate();
      Display2.renderer.add(super.anchor);
    }

    // Physics animates even when the model is inactive. Particles and the scene-graph pass run
    // only while it is active.
    physicsWorld.animate();
  }

  public final void update(long timeStep)
  {
    super.model.advance(timeStep);
    // The missile position is copied into the shared buffer first, because reset and moveTo both
    // read it.
    targetPos.setFrom(super.model.positions[0]);
    if (super.model.resetRequested)
    {
      particleSystem.reset(targetPos);
      super.model.resetRequested = false;
    }
    super.anchor.moveTo(targetPos);

    // orient node in direction of travel
    scratch2.setFrom(super.model.velocities[0]);
    scratch2.normalize();
    super.anchor.matrix.lookAt(scratch2);

    // adjust direction of travel toward target
    if (super.model.active)
    {
      int millis = (int) timeStep;
      // Steering stops in the last 1500 time units before timeLimit, so the missile flies straight
      // at the end.
      if (autoChase && super.model.timestamps[0] < super.model.timeLimit - 1500)
        // edit the velocity direction to fly toward the target for awhile
        aimAtNearest(timeStep);

      // step physics and particle effects at the missile position
      targetPos.setFrom(super.model.positions[0]);
      // Physics receives a quarter of the truncated time step.
      physicsWorld.integrate(targetPos, millis / 4);
      particleSystem.update(targetPos);

      if (targetPos.zComponent == Layer2.PARKED)
        super.model.active = false;
    }
  }

  /**
   * Picks the enabled, intact, unblocked target with the smallest squared distance and bends the
   * missile velocity toward it. Does nothing when there are no targets or none lies in range.
   */
  private void aimAtNearest(long timeStep)
  {
    Projector[] objects = super.model.projectors;
    if (objects == null) return;

    int idx = -1;
    int nearest = Integer.MAX_VALUE;      // begin with huge distance
    int magnitude;

    for (int i = 0; i < objects.length; i++)
      if (objects[i].enabled && !objects[i].isDestroyed() && !objects[i].isBlocked())
      {
        hitPoint = super.model.positions[0];
        // Overwrites the shared targetPos, so after this call update re-reads the missile position
        // before using it again.
        targetPos = objects[i].getAimPoint(targetPos);
        deltaX = hitPoint.xComponent  - targetPos.xComponent;
        deltaY = hitPoint.yComponent  - targetPos.yComponent;
        deltaZ = hitPoint.zComponent  - targetPos.zComponent;

        // only targets within 15000 units on every axis are considered
        if (deltaX < 15000 && deltaX > -15000 && deltaY < 15000 && deltaY > -15000 && deltaZ < 15000 && deltaZ > -15000)
        {
          magnitude = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
          if (magnitude < nearest)
          {
            nearest = magnitude;
            idx = i;
          }
        }
      }

    if (idx < 0) return;
    targetPos = objects[idx].getAimPoint(targetPos);
    //  scratch: vector from missile to target
    scratch2.xComponent = targetPos.xComponent - super.model.positions[0].xComponent;
    scratch2.yComponent = targetPos.yComponent - super.model.positions[0].yComponent;
    scratch2.zComponent = targetPos.zComponent - super.model.positions[0].zComponent;
    scratchVec.setFrom(super.model.velocities[0]);
    // Correction is the missile-to-target offset minus the current velocity, so a velocity already
    // pointing at the target gets little change.
    scratch2.subtractAssign(scratchVec);
    // scale the velocity correction by the time step
    scratch2.scale((int) timeStep);
    //  add correction to missile velocity, then rescale to speed in 12-bit fixed point
    super.model.velocities[0] = scratchVec.add(scratch2, super.model.velocities[0]);
    super.model.velocities[0].normalize();
    // Scaling by speed << 12 and then shifting right by 12 keeps the fractional bits of the
    // normalized vector. For example, speedFactor * timeStep = 3 with a component of 2048 gives
    // 2048 * 12288 >> 12 = 6144.
    super.model.velocities[0].scale((int)(super.model.speedFactor * timeStep) << 12);
    super.model.velocities[0].xComponent >>= 12;
    super.model.velocities[0].yComponent >>= 12;
    super.model.velocities[0].zComponent >>= 12;
  }
}
