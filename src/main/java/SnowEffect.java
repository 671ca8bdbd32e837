/**
 * Drives 15 falling flakes drawn as one billboard sprite whose positions array holds x, y and z
 * for each flake. update counts each flake's life down by dt, moves it by its own speed, and
 * respawns expired ones through the given view matrix; render queues the sprite.
 */
public final class SnowEffect {
	private int[] snowX;
	private int[] snowY;
	private int[] snowSpeed;
	private Vector3D tempPoint;
	private Vector3D tempVector;
	private Node2 sprite;

	public SnowEffect() {
		tempPoint = new Vector3D();
		tempVector = new Vector3D();
		snowSpeed = new int[15];
		snowX = new int[45];
		// Holds each flake's remaining life in ms, not a coordinate; starting at 0 makes every
		// flake expired, so they appear one per update over the first 15 updates.
		snowY = new int[15];
		sprite = Node2.createGrid(0, 128, 32, 0, 64, 32, 400, 15, (byte) 2);
		sprite.accept(ResourceManager.getScript(2));
		sprite.renderOrder = 2;
		snowX = ((Billboard) sprite).positions;
		for (int i = 0; i < snowX.length; i++) {
			snowX[i] = 100000;
		}
		for (int i = 0; i < snowSpeed.length; i++) {
			// Per-flake speed from 250 to 549, added to y on each update.
			snowSpeed[i] = 250 + Display2.random.nextInt(300);
		}
	}

	public final void release() {
		sprite.dispose();
		sprite = null;
		snowX = null;
	}

	public final void update(long dt, FixedMatrix viewMatrix, boolean breeze) {
		boolean needNewFlake = false;
		snowX = ((Billboard) sprite).positions;
		for (int i = 0; i < snowX.length; i += 3) {
			int index = i / 3;
			// At most one expired flake is respawned per update
			if (!needNewFlake && snowY[index] <= 0) {
				int newX = Display2.random.nextInt(18000) - 9000;
				int newY = -5000 - Display2.random.nextInt(10000);
				int newZ;
				if (breeze) {
					// Depth is -5500 to -14499 with breeze, else -31000 to -48999; x spans -9000
					// to 8999 and y -5000 to -14999.
					newZ = -(10000 + Display2.random.nextInt(9000) - 4500);
				} else {
					newZ = -(40000 + Display2.random.nextInt(18000) - 9000);
				}
				tempVector.set(newX, newY, newZ);
				tempPoint = viewMatrix.transformPointPrecise(tempVector, tempPoint);
				snowX[i] = tempPoint.xComponent;
				snowX[i + 1] = tempPoint.yComponent;
				snowX[i + 2] = tempPoint.zComponent;
				snowY[index] = 2500;
				needNewFlake = true;
			} else {
				snowY[index] = (int) (snowY[index] - dt);

				snowX[i + 1] += snowSpeed[index];
				if (!breeze) {
					// Without breeze each flake also drifts by an eighth of the matrix's Z axis.
					tempVector = viewMatrix.getAxisZ(tempVector);
					snowX[i] += tempVector.xComponent >> 3;
					snowX[i + 1] += tempVector.yComponent >> 3;
					snowX[i + 2] += tempVector.zComponent >> 3;
				}
			}
		}
		((Billboard) sprite).positions = snowX;
	}

	public final void render() {
		Display2.renderer.add(sprite);
	}
}
