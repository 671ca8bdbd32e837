/**
 * Adds a second, axis-aligned box to a Shape. The box is centred on position plus extent, and its
 * half-sizes come from the last three constructor arguments. contains reports true only for points
 * strictly inside that box that Shape's own contains also accepts.
 */
public final class TouchZone extends Shape {

	private int halfWidth;
	private int halfHeight;
	private int halfDepth;

	public TouchZone(int i, int j, int k, int l, int i1, int j1, int k1, int l1,
			int i2) {
		super(i, j, k, l, i1, j1);
		// Integer halving drops odd remainders, so a size of 7 gives a half-width of 3.
		halfWidth = k1 / 2;
		halfHeight = l1 / 2;
		halfDepth = i2 / 2;
	}

	public final boolean contains(int i, int j, int k) {
		if (isInside(i, j, k))
			return super.contains(i, j, k);
		else
			return false;
	}

	public final boolean isInside(int i, int j, int k) {
		return i > (posX + extentX) - halfWidth
				&& i < (posX + extentX) + halfWidth
				&& j > (posY + extentY) - halfHeight
				&& j < (posY + extentY) + halfHeight
				&& k > (posZ + extentZ) - halfDepth
				&& k < (posZ + extentZ) + halfDepth;
	}

	public final void moveTo(int i, int j, int k) {
		super.moveTo(i, j, k);
	}
}
