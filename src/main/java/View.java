import javax.microedition.lcdui.Graphics;

public abstract class View {
	public abstract void acquire(Graphics g);

	public abstract void release(Graphics g);

	public abstract void update();
	
	/**
	 * Returns a new default view.
	 * @return the default view
	 */
	public static final View createDefault(){
		return new Renderer3D();
	}
}
