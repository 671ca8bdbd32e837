/**
 * Abstract handler for key input and periodic updates.
 */
public abstract class BaseCanvas {

  /**
   * Implementations receive raw key codes.
   */
  public abstract void keyPressed(int key);

  public abstract void keyReleased(int key);

  public abstract void update();

  public abstract void reset();
     

  public abstract boolean isActive();
}
