/**
 * Base class for collision shapes with a position, extents
 * and optional child shapes.
 */

public abstract class Shape
{
  public Shape[] children;
  
  
  /**
   * toLocal returns this shared vector, so the next call on any shape overwrites an earlier
   * result.
   */
  private static Vector3D tmpVec = new Vector3D();
  
  
  public Shape(int x, int y, int z, int dx, int dy, int dz)
  {
    posX = x;
    posY = y;
    posZ = z;
    extentX = dx;
    extentY = dy;
    extentZ = dz;
  }
  
  
  /**
   * Gives the normalised direction from this shape's position to aim.
   */
  public final Vector3D toLocal(Vector3D aim)
  {
    tmpVec.set(aim.xComponent - posX, aim.yComponent - posY, aim.zComponent - posZ);
    tmpVec.normalize();
    return tmpVec;
  }
  
  
  public void setPosition(int x, int y, int z)
  {
    // Children are moved to the same point recursively before this shape's own position changes.
    if (children != null)
    {
      for (int i = 0; i < children.length; i++)
        children[i].setPosition(x, y, z);
    }
    posX = x;
    posY = y;
    posZ = z;
  }


  /**
   * Each child is tested against this shape's own position, not the x, y, z passed in. The result
   * is true at the first child hit and false when there are no children.
   */
  public boolean collides(int x, int y, int z)
  {
    if (children != null)
    {
      for (int i = 0; i < children.length; i++)
        if (children[i].collides(posX, posY, posZ))
          return true;
    }
    
    return false;
  }  
  
  
  public boolean containsPoint(int x, int y, int z)
  {
    return false;
  }

  /**
   * These aliases forward directly, so subclass overrides of collides and setPosition apply
   * through them.
   */
  public boolean contains(int x, int y, int z) { return collides(x, y, z); }
  public void moveTo(int x, int y, int z) { setPosition(x, y, z); }
  public final void setOrigin(int x, int y, int z) { setPosition(x, y, z); }
  public final void update(int x, int y, int z) { setPosition(x, y, z); }
  public final Vector3D getHitPoint(Vector3D aim) { return toLocal(aim); }
  public final Vector3D getContact(Vector3D aim) { return toLocal(aim); }
  
  
  public int posX;
  public int posY;
  public int posZ;
  
  public int extentX;
  public int extentY;
  public int extentZ;
}
