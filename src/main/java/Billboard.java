/*
 * Draws many copies of one textured quad as camera-facing sprites. The constructor builds one quad
 * mesh and one appearance. traverse multiplies the inverse camera matrix by the node matrix and
 * queues the node, and animate2 later places each sprite with that transform, so traverse must run
 * first. Per-sprite data lives in parallel arrays: x, y, z triples in positions, a default color
 * in colors, and optional full sizes in scales. Copies from createFrame share the mesh and
 * appearance but get their own arrays.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Billboard extends Node2 {
   /**
    * Shared by all instances and overwritten for each sprite in animate2.
    */
   private static Transform transform2 = new Transform();
   private static Vector3D ve = new Vector3D();
   private Appearance appearance;
   private int count;
   private Mesh mesh;
   public int[] positions;
   public int[] colors;
   /**
    * Full per-sprite sizes, halved when drawn; null means every sprite uses scale.
    */
   private int[] scales;
   /**
    * Half the size: the quad spans -1 to 1, so size 16 gives scale 8 and a quad 16 units wide.
    */
   private float scale;

   public Billboard(int nodeType, int textureSize, int u1, int v1, int u2, int v2, int size, int count, byte blendMode) {
      super.kind = nodeType;
      this.appearance = new Appearance();
      // Mode 0 keeps the default appearance. Other modes turn off depth writes but keep depth
      // tests, so sprites are hidden by nearer geometry without hiding each other. Modes 1 and 3
      // share a blend setting, and other values keep the default blending.
      if (blendMode != 0) {
         CompositingMode compositing = new CompositingMode();
         switch(blendMode) {
         case 1:
         case 3:
            compositing.setBlending(64);
            break;
         case 2:
            compositing.setBlending(65);
            break;
         default:
            break;
         }

         compositing.setDepthWriteEnable(false);
         compositing.setDepthTestEnable(true);
         this.appearance.setCompositingMode(compositing);
      }

      PolygonMode polygonMode;
      (polygonMode = new PolygonMode()).setCulling(160);
      polygonMode.setShading(164);
      polygonMode.setPerspectiveCorrectionEnable(false);
      this.appearance.setPolygonMode(polygonMode);
      this.count = count;
      this.positions = new int[3 * count];
      this.colors = new int[count];

      for(int i = 0; i < this.colors.length; ++i) {
         // -1 sets every ARGB bit, which is opaque white.
         this.colors[i] = -1;
      }

      VertexBuffer vertexBuffer = new VertexBuffer();
      VertexArray vertexPositions;
      (vertexPositions = new VertexArray(4, 3, 1)).set(0, 4, new byte[]{-1, 1, 0, 1, 1, 0, 1, -1, 0, -1, -1, 0});
      VertexArray texCoords;
      (texCoords = new VertexArray(4, 2, 2)).set(0, 4, new short[]{(short)u1, (short)v1, (short)u2, (short)v1, (short)u2, (short)v2, (short)u1, (short)v2});
      vertexBuffer.setPositions(vertexPositions, 1.0F, new float[]{0.0F, 0.0F, 0.0F});
      vertexBuffer.setTexCoords(0, texCoords, 1.0F / (float)textureSize, new float[]{0.0F, 0.0F});
      // Two strips of one triangle each, which together cover the square.
      int[] stripIndices = new int[]{0, 2, 1, 3, 2, 0};
      int[] stripLengths = new int[]{3, 3};
      TriangleStripArray triangles = new TriangleStripArray(stripIndices, stripLengths);
      this.mesh = new Mesh(vertexBuffer, triangles, this.appearance);
      super.scale = size >> 1;
      this.scale = (float)(size >> 1);
      this.scales = null;
   }

   /**
    * The copy shares this mesh and its appearance, so a texture bound through either is seen by
    * both.
    */
   public Billboard(Billboard other) {
      this.count = other.count;
      this.positions = new int[3 * this.count];
      this.colors = new int[this.count];
      System.arraycopy(other.colors, 0, this.colors, 0, this.colors.length);
      System.arraycopy(other.positions, 0, this.positions, 0, this.positions.length);
      this.mesh = other.mesh;
      this.appearance = other.appearance;
      super.scale = ((NodeBase) other).scale;
      this.scale = other.scale;
      super.visible = other.visible;
      super.renderOrder = other.renderOrder;
      if (other.scales != null) {
         this.scales = new int[this.count];
         System.arraycopy(other.scales, 0, this.scales, 0, this.scales.length);
      }

   }

   public final ActionListener createFrame() {
      return new Billboard(this);
   }

   public final void dispose() {
      this.appearance = null;
      this.mesh = null;
      this.positions = null;
      this.colors = null;
      this.scales = null;
   }

   public final void traverse(Camera camera, SceneRenderer renderer) {
      if (super.visible) {
         // Puts the node into camera space, which animate2 relies on.
         super.transform = camera.matrix.invertInto(super.transform);
         super.transform.multiplyBy(super.matrix);
         renderer.addNode(super.renderOrder, this);
      }
   }

   public final void animate2() {
      int offset = 0;

      // one quad per sprite, positions are stored as x, y, z triples
      for(int i = 0; i < this.count; offset += 3) {
         ve.set(this.positions[offset], this.positions[offset + 1], this.positions[offset + 2]);
         ve = super.transform.transformPoint(ve);
         transform2.setIdentity();
         // No rotation is copied into transform2, so every quad stays unrotated in camera space
         // and faces the viewer.
         transform2.postTranslate((float)ve.xComponent, (float)ve.yComponent, (float)ve.zComponent);
         if (this.scales != null) {
            // Stored sizes are halved here, e.g. 20 draws like scale 10.
            transform2.postScale((float)(this.scales[i] >> 1), (float)(this.scales[i] >> 1), (float)(this.scales[i] >> 1));
         } else {
            transform2.postScale(this.scale, this.scale, this.scale);
         }

         // The vertex buffer is shared, so its default color is set right before each sprite is
         // rendered.
         this.mesh.getVertexBuffer().setDefaultColor(this.colors[i]);
         Renderer3D.graphics3D.render(this.mesh, transform2);
         ++i;
      }

   }

   public final void accept(Script script) {
      Texture2D texture;
      (texture = new Texture2D(((TextureSet)script).textures[0].getImage())).setBlending(227);
      texture.setFiltering(208, 210);
      texture.setWrapping(240, 240);
      this.appearance.setTexture(0, texture);
   }

   public final int[] getScales() {
      // Filled lazily with the full size, e.g. scale 8 gives 16 for each sprite. The array itself
      // is returned, so callers set sizes by writing into it, and from then on animate2 uses it
      // instead of scale.
      if (this.scales == null) {
         this.scales = new int[this.count];

         for(int i = 0; i < this.scales.length; ++i) {
            this.scales[i] = (int)this.scale << 1;
         }
      }

      return this.scales;
   }
}
