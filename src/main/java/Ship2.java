/**
 * Static entity that plays activation frames while a point is within range and pulls far ships in
 * to a fixed distance.
 */
public class Ship2 extends StaticEntity {

    // Engagement flags
    public boolean active;
    public boolean retreating;
    public boolean hasTarget;

    // Selection shapes
    public Shape[] weapons;

    public Ship2(int x, Node2 node, int posX, int posY, int posZ) {
        super(x, node, posX, posY, posZ);

        // The position is set again after the superclass constructor.
        super.posX = posX;
        super.posY = posY;
        super.posZ = posZ;

        // Without a node no touch zone is built, so isInside returns false and projectPoint
        // returns null.
        if (node == null) {
            return;
        }

        // Special render setup for type 15
        if (x == 15) {
            this.node.renderOrder = 2;
            this.node.refresh();
            this.node.setSpeed(1);

            active = false;
            retreating = false;
            // contains uses this radius as the half-size of its box.
            stage.setRadius(15000);
        }
        // Set selection zones for the ship 
        weapons = new Shape[1];
        // A single box zone of 15000 by 15000 by 8000 around the spawn point.
        weapons[0] = new TouchZone(posX, posY, posZ, 0, 0, 0, 15000, 15000, 8000);

        hasTarget = false;
    }

    public final void markTarget() {
        hasTarget = true;
    }

    /**
     * Moves the node along its y axis.
     */
    public final void setThrottle(int speed) {
        node.translate(0, speed, 0);
    }

    public void removeFromGame() {
        super.removeFromGame();
    }

    public void update(long elapsed) {

        // Engagement states
        if (active) {
            // Once activation reaches frame 19, frames 20 to 39 play and retreating is set so the
            // freeze branch is skipped.
            if (node.getCurrentFrame() == 19) {

                // Keep engage animation playing until complete
                node.setRange(20, 39);
                node.setFlags((byte) 2);

                retreating = true;
            }
        } else if (!retreating) {
            
            // Freeze
            node.setSpeed(1);
            node.setRange(1, 1);
            node.setFlags((byte) 2);
            // The z position is half of this frame's elapsed time.
            node.setPosition(0, 0, (int) elapsed >> 1);
        }

        // Transform the position into scene space
        position = Display2.renderer.scene.transformPoint(position);

        // Offset of the ship from the transformed position
        offset.set(posX2, posY2, posZ2);
        offset.subtract(position, scratchVector);

        // Clamp far ships to a fixed distance
        int dist;
        // A ship beyond 30000 is moved to 30000 along its direction from the transformed position.
        if ((dist = scratchVector.length()) > 30000) {
            scratchVector.normalize();
            scratchVector.scale(30000);
            scratchVector.addAssign(position);
            node.setOffset(scratchVector);

            // Shrink in proportion to the clamped distance
            int inv = (int) (30000.0F / dist * 4096.0F);
            // A ship at 60000 gets scale 2048, which is half size.
            node.setScale(inv, inv, inv);
        } else {
            node.setScale(4096, 4096, 4096);

            // Restore defaults
            node.setOffset(posX2, posY2, posZ2);
        }
    }

    /**
     * An open box with half-size stage.radius around posX2, posY2, posZ2. Each call also engages
     * or disengages the ship as a side effect.
     */
    public boolean contains(int x, int y, int z) {
        if (x - posX2 < stage.radius
                && x - posX2 > -stage.radius
                && y - posY2 < stage.radius
                && y - posY2 > -stage.radius
                && z - posZ2 < stage.radius
                && z - posZ2 > -stage.radius) {
            engage();
            return true;
        }
        disengage();
        return false;
    }

    /**
     * Starts the activation frames once, when inactive: a ship without a target always, a ship with
     * a target only when no mission is running.
     */
    public final void engage() {

        // Ships without target show the activation sequence
        if (!active && (!hasTarget || GameState2.currentShip() == ShipInfo.EMPTY)) {
            node.setRange(1, 19);
            node.setSpeed(1);
            node.setFlags((byte) 1);

            // Mark as activating
            active = true;
        }
    }

    public final void disengage() {
        if (active) {
            // The new range ends at the frame reached so far.
            node.setRange(1, node.getCurrentFrame());
            node.setFlags((byte) 3);

            // Restore defaults
            active = false;
            retreating = false;
        }
    }

    /**
     * Only the first zone is tested.
     */
    public boolean isInside(Vector3D pos) {
        if (weapons != null) {
            return weapons[0].containsPoint(pos.xComponent, pos.yComponent, pos.zComponent);
        }
        return false;
    }

    public Vector3D projectPoint(Vector3D pos) {
        if (weapons != null) {
            return weapons[0].toLocal(pos);
        }
        return null;
    }
}
