public final class NearbyZone extends Shape {
	private int radius;

	public int centerX;

	public int centerY;

	public int centerZ;

	/**
	 * Creates the bounding box with the specified force field values. The
	 * position and force field radius is set accordingly.
	 * 
	 */
	public NearbyZone(int x, int y, int z, int width, int height, int depth,
			int radius) {
		super(x, y, z, width, height, depth);

		this.radius = radius;

		setPosition(x, y, z);
	}

	/**
	 * Checks if the specified points collides with this box.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public final boolean collides(int x, int y, int z) {
		if (containsPoint(x, y, z)) {
			return true;
		}

		return super.collides(x, y, z);
	}

	/**
	 * Checks if the specified point is contained in the force field area.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public final boolean containsPoint(int x, int y, int z) {
		// Strict bounds: a point exactly radius away on any axis is outside. The area is a cube of
		// side 2 * radius around the center.
		if (x - centerX < radius && x - centerX > -radius && y - centerY < radius
				&& y - centerY > -radius && z - centerZ < radius
				&& z - centerZ > -radius) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the position of this bounding box.
	 * 
	 */
	public final void setPosition(int x, int y, int z) {
		super.setPosition(x, y, z);

		// Then sets the collision position itself.
		centerX = x + extentX;
		centerY = y + extentY;
		centerZ = z + extentZ;
	}
}
