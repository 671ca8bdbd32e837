/**
 *  This class represents a point in the three dimensional space.
 */
public final class Point3 {
	/**
	 * Public variables encapsulating the x and y position.
	 */
	public float posX, posY;

	/**
	 * Set by its initializer; the constructor clears only posX and posY.
	 */
	public float posZ = 0.0F;

	/**
	 * Resets the position of this point to (0,0,0).
	 */
	public Point3() {
		posX = posY = 0;
	}

	/*
	 * Returns a verbose string describing the state of the point.
	 */
	public final String toString() {
		return "x: " + posX + "   y: " + posY + "   z: " + posZ;
	}
}
