/**
 * Places a model at a fixed point: the constructor copies the coordinates into both fixed and
 * current position and hides the stage, and getBounds reports the fixed point. update,
 * removeFromGame and contains do nothing, contains always reporting no hit.
 */
public final class FixedBody extends Entity {
	public int fixedX;
	public int fixedY;
	public int fixedZ;
	public boolean paused2;

	public FixedBody(int x, int y, int z, Model model) {
		super(0, false, new Projector(2000.0f, 0, 0), null, x, y, z);
		this.model = model;
		stage.visible = false;
		fixedX = x;
		fixedY = y;
		fixedZ = z;
		posX = x;
		posY = y;
		posZ = z;
		paused2 = false;
	}

	public final Vector3D getBounds(Vector3D vector) {
		vector.xComponent = fixedX;
		vector.yComponent = fixedY;
		vector.zComponent = fixedZ;
		return vector;
	}

	public final void setVisible(boolean visible) {
		stage.visible = visible;
	}

	public final void pause() {
		paused2 = true;
	}

	public final void resume() {
		paused2 = false;
		// Resuming hides the stage again, so setVisible(true) is needed after each resume.
		stage.visible = false;
	}

	public final void update(long dt) {
	}

	public final void removeFromGame() {
	}

	public final boolean contains(int x, int y, int z) {
		return false;
	}
}
