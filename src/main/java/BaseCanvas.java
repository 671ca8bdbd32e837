/**
 * A screen that ScreenManager drives: load is called once per tick until isActive returns true,
 * then update runs once per tick with the held key bits and handleKey once per newly pressed key.
 */
public abstract class BaseCanvas {

  /**
   * Runs one frame; keys holds the action bits that are held down (see GameScreen2).
   */
  public abstract void update(int keys);

  public abstract void handleKey(int key);

  /**
   * Does at most one loading step per call; callers repeat it until isActive returns true.
   */
  public abstract void load();

  public abstract void release();
     

  public abstract boolean isActive();
}
