/**
 * Builds a creature's pieces from a GameState and makes them one collision and draw object. The
 * constructor collects the nodes, gives each piece kind a sphere or box collider offset from its
 * node, sets animation frames by kind and records every node's home position. update keeps each
 * node within 30000 units of the scene position by pulling far nodes onto that radius and
 * shrinking them. contains tests the colliders and remembers the one hit, which getHitBox reads,
 * so contains or overlaps must run first; shift moves nodes and homes together.
 */
public final class CreatureModel extends StaticEntity
{
   static {
      // Unused list of piece types
      short[] pieceTypes = new short[]{3301, 3302, 3304, 3305, 3306, 3309, 3310};
   }

   /**
    * Pieces in the order collectNodes gives them; index i matches shapes[i] and
    * positions[3i..3i+2].
    */
   private Node2[] nodes;
   private int[] positions;
   /**
    * Collider found by the last successful contains; getHitBox reads it.
    */
   private int hitIndex;
   /**
    * Half-size of a cube around the origin that must hold a point before any collider is tested.
    */
   private int extent;
   private Vector3D tempPosition = new Vector3D();
   private Vector3D tempVector = new Vector3D();

   public CreatureModel(GameState state) {
      super(-1, null, 0, 0, 0);
      this.stage.setSize(15000);
      Creature.reset();
      Creature creature = new Creature(state);
      this.nodes = new Node2[creature.getCount()];
      this.nodes = creature.collectNodes(this.nodes);
      this.extent = 0;
      super.shapes = new Shape[this.nodes.length];

      for(int i = 0; i < this.nodes.length; ++i) {
         // The result is stored back in the field, so it holds this node's position for the
         // collider cases below.
         tempPosition = this.nodes[i].getPosition(tempPosition);
         // extent becomes the largest absolute coordinate of any node, e.g. nodes at
         // (1000,-7000,300) and (4000,2000,0) give 7000.
         if (MathUtil.abs(tempPosition.xComponent) > this.extent) {
            this.extent = MathUtil.abs(tempPosition.xComponent);
         }

         if (MathUtil.abs(tempPosition.yComponent) > this.extent) {
            this.extent = MathUtil.abs(tempPosition.yComponent);
         }

         if (MathUtil.abs(tempPosition.zComponent) > this.extent) {
            this.extent = MathUtil.abs(tempPosition.zComponent);
         }

         NearbyZone collider;
         switch(this.nodes[i].kind) {
         case 3300:
            collider = new NearbyZone(tempPosition.xComponent, tempPosition.yComponent + 2000, tempPosition.zComponent, 0, 0, 0, 5000);
            super.shapes[i] = collider;
            break;
         case 3301:
         case 3302:
            collider = new NearbyZone(tempPosition.xComponent, tempPosition.yComponent, tempPosition.zComponent, 0, 0, 0, 4000);
            super.shapes[i] = collider;
            break;
         case 3303:
         case 3311:
            collider = new NearbyZone(tempPosition.xComponent, tempPosition.yComponent - 2000, tempPosition.zComponent, 0, 0, 0, 5000);
            super.shapes[i] = collider;
            break;
         case 3304:
         case 3310:
            // These kinds offset the collider by a node-local vector turned by the node's matrix;
            // the shared static scratch vector is overwritten on the way.
            tempVector.set(0, -250, 1150);
            StaticEntity.scratchVector = this.nodes[i].matrix.rotateVector(tempVector, StaticEntity.scratchVector);
            tempVector.setFrom(StaticEntity.scratchVector);
            tempVector.addAssign(tempPosition);
            collider = new NearbyZone(tempVector.xComponent, tempVector.yComponent, tempVector.zComponent, 0, 0, 0, 3000);
            super.shapes[i] = collider;
            break;
         case 3305:
         case 3307:
            collider = new NearbyZone(tempPosition.xComponent, tempPosition.yComponent, tempPosition.zComponent, 0, 0, 0, 8000);
            super.shapes[i] = collider;
            break;
         case 3306:
         case 3308:
            tempVector.set(0, 0, 1150);
            StaticEntity.scratchVector = this.nodes[i].matrix.rotateVector(tempVector, StaticEntity.scratchVector);
            tempVector.addAssign(tempPosition);
            TouchZone zone = new TouchZone(tempPosition.xComponent, tempPosition.yComponent, tempPosition.zComponent, 0, 0, 0, 8500, 6000, 8500);
            super.shapes[i] = zone;
            break;
         case 3309:
            tempVector.set(0, -270, 0);
            StaticEntity.scratchVector = this.nodes[i].matrix.rotateVector(tempVector, StaticEntity.scratchVector);
            tempVector.setFrom(StaticEntity.scratchVector);
            tempVector.addAssign(tempPosition);
            collider = new NearbyZone(tempVector.xComponent, tempVector.yComponent, tempVector.zComponent, 0, 0, 0, 4000);
            super.shapes[i] = collider;
         }

         // Kinds 3301 to 3303 get no animation. The others get speed 60 for 3304, 800 for 3300 and
         // 170 for the rest, and play mode 1 when the range is a single frame, else 2.
         int[] anchors = anchorIndices(this.nodes[i].kind, state.isHome());
         if (anchors != null) {
            this.nodes[i].setSpeed(this.nodes[i].kind == 3304 ? 60 : (this.nodes[i].kind == 3300 ? 800 : 170));
            this.nodes[i].setFrameRange(anchors[0], anchors[1]);
            this.nodes[i].setPlayMode((byte)(anchors[0] == anchors[1] ? 1 : 2));
         }
      }

      // Pads the cube by 5000, so a largest coordinate of 7000 gives 12000.
      this.extent += 5000;
      this.positions = new int[this.nodes.length * 3];

      for(int i = 0; i < this.nodes.length; ++i) {
         this.positions[i * 3] = this.nodes[i].getX();
         this.positions[i * 3 + 1] = this.nodes[i].getY();
         this.positions[i * 3 + 2] = this.nodes[i].getZ();
      }

   }

   /**
    * Frame range per piece kind, chosen by the flag. Kinds 3300, 3311, 3307 and 3308 get 0..1 when
    * the flag is true and 2..3 when it is false. Kinds 3305, 3306, 3309 and 3310 get the single
    * frame 0 or 2. Kind 3304 gets 0..2, kinds 3301..3303 get null, and unlisted kinds get 0..0.
    */
   private int[] anchorIndices(int piece, boolean female) {
      int[] ret = new int[2];
      switch(piece) {
      case 3300:
      case 3311:
         ret[0] = female ? 0 : 2;
         ret[1] = female ? 1 : 3;
         break;
      case 3301:
      case 3302:
      case 3303:
         return null;
      case 3304:
         ret[0] = 0;
         ret[1] = 2;
         break;
      case 3305:
      case 3306:
      case 3309:
      case 3310:
         ret[0] = female ? 0 : 2;
         ret[1] = ret[0];
         break;
      case 3307:
      case 3308:
         ret[0] = female ? 0 : 2;
         ret[1] = female ? 1 : 3;
      }

      return ret;
   }

   /**
    * dt is unused. Each node's offset from the scene position to its home is measured. Beyond
    * 30000 the node is placed 30000 along that direction with a 4096-based scale of 30000/dist,
    * e.g. 60000 away gives 2048, half size; otherwise it goes back home at the full scale 4096.
    */
   public final void update(long dt) {
      for(int i = 0; i < this.nodes.length; ++i) {
         tempPosition = Display2.renderer.scene.getPosition(tempPosition);
         tempVector.set(this.positions[i * 3], this.positions[i * 3 + 1], this.positions[i * 3 + 2]);
         tempVector.subtract(tempPosition, StaticEntity.scratchVector);
         int dist = StaticEntity.scratchVector.length();
         if (dist > 30000) {
            StaticEntity.scratchVector.normalize();
            StaticEntity.scratchVector.scale(30000);
            StaticEntity.scratchVector.addAssign(tempPosition);
            this.nodes[i].moveTo(StaticEntity.scratchVector);
            int scale = (int)(30000.0F / (float)dist * 4096.0F);
            this.nodes[i].setScale(scale, scale, scale);
         } else {
            this.nodes[i].setScale(4096, 4096, 4096);
            this.nodes[i].setPosition(this.positions[i * 3], this.positions[i * 3 + 1], this.positions[i * 3 + 2]);
         }
      }

   }

   /**
    * Adds every node to the renderer.
    */
   public final void removeFromGame() {
      for(int i = 0; i < this.nodes.length; ++i) {
         Display2.renderer.add(this.nodes[i]);
      }
   }

   /**
    * Always reports the origin.
    */
   public final Vector3D getBounds(Vector3D pt) {
      pt.set(0, 0, 0);
      return pt;
   }

   public final Node2 getRoot() {
      return this.nodes[0];
   }

   /**
    * Moving the stored homes too keeps update from snapping the nodes back to their old places.
    */
   public final void shift(int x, int y, int z) {
      for(int i = 0; i < this.nodes.length; ++i) {
         this.nodes[i].translate(x, y, z);
         this.positions[i * 3] += x;
         this.positions[i * 3 + 1] += y;
         this.positions[i * 3 + 2] += z;
      }

   }

   /**
    * Cube test against the stage's radius on all three axes.
    */
   public final boolean isInside(int x, int y, int z) {
      return x < stage.radius && x > -stage.radius && y < stage.radius && y > -stage.radius && z < stage.radius && z > -stage.radius;
   }

   /**
    * Cube test first, then the first collider in index order that holds the point; on a hit its
    * index is stored for getHitBox.
    */
   public final boolean contains(int x, int y, int z) {
      if (x < this.extent && x > -this.extent && y < this.extent && y > -this.extent && z < this.extent && z > -this.extent && super.shapes != null) {
         for(int i = 0; i < super.shapes.length; ++i) {
            if (super.shapes[i].contains(x, y, z)) {
               this.hitIndex = i;
               return true;
            }
         }
      }

      return false;
   }

   public final boolean overlaps(Vector3D pt) {
      return this.contains(pt.xComponent, pt.yComponent, pt.zComponent);
   }

   public final Vector3D getHitBox(Vector3D force) {
      return super.shapes != null ? super.shapes[this.hitIndex].getHitPoint(force) : null;
   }

   /**
    * Disposes each node; nodes and positions are null afterwards, so the model cannot be used
    * again.
    */
   public final void release() {
      if (this.nodes != null) {
         for(int i = 0; i < this.nodes.length; ++i) {
            if (this.nodes[i] != null) {
               this.nodes[i].dispose();
               this.nodes[i] = null;
            }
         }
      }

      this.nodes = null;
      this.positions = null;
   }
}
