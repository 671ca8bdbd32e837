/**
 * Computes a point from a model's first position and first offset, and advances that model each
 * step before calling resetMirror.
 */
public final class MirroredBody
extends TargetTracker
{
  private Vector3D tempVec;

  public MirroredBody(final Layer2 obj, final Node2 node, final Node2 group, final int collidable) {
    super(obj, null, group, -1, collidable, -1);
    this.tempVec = new Vector3D();
  }

  public final Vector3D mirrorOffset(final Vector3D vec) {
    this.tempVec.setFrom(((Squadron)this).model.offsets[0]);
    int i = 0;
    ((Vector3D)this.tempVec).xComponent *= -2;
    ((Vector3D)this.tempVec).yComponent *= -2;
    ((Vector3D)this.tempVec).zComponent *= -2;
    // The result is position minus twice the offset, so position (10,0,0) with offset (3,0,0)
    // gives (4,0,0); vec is overwritten and returned.
    vec.setFrom(((Squadron)this).model.positions[0]);
    vec.addAssign(this.tempVec);
    return vec;
  }

  public final void advance(final long step) {
    ((Squadron)this).model.update(step);
    this.resetMirror();
  }
}
