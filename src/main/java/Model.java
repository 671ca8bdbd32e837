/**
 * A sequence of checkpoints that tracks a player's progress
 * along a route.
 */
public final class Model
{
  private FixedBody[] checkpoints;
  public boolean looping = false;
  public int currentIndex = 0;


  public Model(int[] vertices)
  {
    // Each x, y, z triple becomes one checkpoint, and one or two leftover values are dropped. For
    // example, 7 values give 2 checkpoints.
    checkpoints = new FixedBody[vertices.length / 3];
    for (int i = 0; i + 2 < vertices.length; i += 3 )
      checkpoints[i / 3] = new FixedBody(vertices[i], vertices[i + 1],  vertices[i + 2], this);
  }


  public final void clear()
  {
    // After this call, every method that reads the checkpoints throws a NullPointerException.
    checkpoints = null;
  }


  public final FixedBody getCheckpoint(int index)
  {
    // An index past the end returns null, while a negative index throws.
    if (index < checkpoints.length) return checkpoints[index];
    else return null;
  }


  public final FixedBody getCurrent()
  {
    FixedBody result = null;

    // Once the last checkpoint is reached without looping, currentIndex equals the length and this
    // returns null.
    if (currentIndex < checkpoints.length)
      result = checkpoints[currentIndex];
    return result;
  }


  public final FixedBody getLast()
  {
    return checkpoints[checkpoints.length - 1];
  }


  /**
   * currentIndex moves to i + 1 only while it is below the last index. Checkpoint i is then hidden
   * and paused either way.
   */
  public final void completeCheckpoint(int i)
  {
    // advance to the next marker explicitly
    if (currentIndex < checkpoints.length - 1)
      currentIndex = i + 1;
    checkpoints[i].setVisible(false);
    checkpoints[i].pause();
  }


  public final int size()
  {
    return checkpoints.length;
  }


  /**
   * Only the current checkpoint is tested, and each axis difference must lie strictly inside
   * ±2000. A difference of 1999 counts, and 2000 does not.
   */
  public final void tryReach(int x, int y, int z)
  {
    // the current checkpoint is reached within 2000 units on every axis
    if (currentIndex < checkpoints.length &&
        x - checkpoints[currentIndex].fixedX < 2000 &&
        x - checkpoints[currentIndex].fixedX > -2000 &&
        y - checkpoints[currentIndex].fixedY < 2000 &&
        y - checkpoints[currentIndex].fixedY > -2000 &&
        z - checkpoints[currentIndex].fixedZ < 2000 &&
        z - checkpoints[currentIndex].fixedZ > -2000)
    {
      checkpoints[currentIndex].setVisible(false);
      checkpoints[currentIndex].pause();
      currentIndex++;
      // With looping set, passing the last checkpoint wraps to 0 and resumes every paused
      // checkpoint. Without it, currentIndex stays at the length.
      if (looping && currentIndex > checkpoints.length - 1)
      {
        currentIndex = 0;
        for (int j = 0; j < checkpoints.length; j++)
          checkpoints[j].resume();
      }

      // The newly current checkpoint is made visible.
      if (currentIndex < checkpoints.length)
        checkpoints[currentIndex].setVisible(true);
    }
  }


  // Names the level, the controller and the stations use for the calls above.
  public final FixedBody pointAt(int index) { return getCheckpoint(index); }
  /**
   * Each of these aliases forwards to one of the methods above with no extra logic.
   */
  public final int pointCount() { return size(); }
  public final FixedBody getTarget() { return getCurrent(); }
  public final FixedBody getEntity() { return getCurrent(); }
  public final FixedBody nextZone() { return getCurrent(); }
  public final FixedBody destination() { return getLast(); }
  public final void update(int x, int y, int z) { tryReach(x, y, z); }
  public final void updatePosition(int x, int y, int z) { tryReach(x, y, z); }
  public final void release() { clear(); }


  /** A checkpoint picked at random. */
  public final FixedBody randomOffset()
  {
    // The pick ignores currentIndex and can return an already reached checkpoint.
    return checkpoints[Display2.random.nextInt(checkpoints.length)];
  }


  /** Makes checkpoint index the one to reach next. */
  public final void setStart(int index)
  {
    // The index is not range-checked. A value at or past the length makes getCurrent return null.
    currentIndex = index;
  }


  public final Model copy()
  {
    // The copy is rebuilt from coordinates only. It keeps the looping flag, but its currentIndex
    // starts at 0 and its checkpoints are new objects.
    int[] vertices = new int[checkpoints.length * 3];
    for (int i = 0; i < checkpoints.length; i++)
    {
      vertices[3 * i] = checkpoints[i].fixedX;
      vertices[3 * i + 1] = checkpoints[i].fixedY;
      vertices[3 * i + 2] = checkpoints[i].fixedZ;
    }

    Model result = new Model(vertices);
    result.looping = looping;
    return result;
  }
}
