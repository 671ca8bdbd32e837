import javax.microedition.lcdui.Image;

public final class CrosshairRenderer {
	private int[] projected;

	private Image crosshairImage;

	private Vector3D projector = new Vector3D();

	/**
	 * Creates the crosshair. The image is taken from the resources.
	 */
	public CrosshairRenderer() {
		try {
			crosshairImage = ResourceLoader
					.loadImage("/data/interface/crosshair.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		projected = new int[3];
	}

	/**
	 * Updates the position of the crosshair based on the specified matrix.
	 * 
	 * @param matrix
	 *            matrix the crosshair is placed in front of.
	 */
	public final void update(FixedMatrix matrix) {
		// The point lies 5 units along the matrix's third column from its translation: transZ 100
		// and m22 2 give z 110.
		projected[0] = matrix.transX + 5 * matrix.m02;
		projected[1] = matrix.transY + 5 * matrix.m12;
		projected[2] = matrix.transZ + 5 * matrix.m22;

		// projected is only scratch space, and release sets it to null, so update must not run
		// after release.
		projector.set(projected[0], projected[1], projected[2]);
	}

	/**
	 * Releases all the resources used by the crosshair.
	 */
	public final void release() {
		// Releases the resources.
		projected = null;
		crosshairImage = null;
	}

	/**
	 * Draws the crosshair image at the current projected position using the
	 * current camera.
	 * 
	 * @param camera
	 *            current camera.
	 */
	public final void draw(Camera camera) {
		// Projects the crosshair to the screen.
		camera.projectToScreen(projector);

		// Draws the crosshair.
		Display2.graphics.drawImage(crosshairImage, projector.xComponent,
				projector.yComponent,
				javax.microedition.lcdui.Graphics.HCENTER
						| javax.microedition.lcdui.Graphics.VCENTER);
	}
}
