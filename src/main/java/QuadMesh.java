/*
 * Renders a batch of independent textured quads as a single M3G mesh. Vertex data lives in short
 * and byte arrays that are copied into VertexArrays, and setData refills them whenever the
 * geometry changes. accept attaches a texture and caches its width, which setData then uses to
 * scale UVs. traverse computes a camera-relative transform and queues the node in the
 * SceneRenderer list chosen by renderOrder; animate2 later draws the mesh with that transform.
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

/**
 * Mesh made of textured quads.
 * Each quad has 4 vertices drawn as two strips of 3 indices.
 */
public final class QuadMesh extends Node2 {

    /**
     * Static scratch objects shared by every instance; animate2 uses them to turn the fixed-point
     * transform into an M3G Transform.
     */
    private static float[] tmpMatrix;
    private static Transform tmpTransform;
    static {
        tmpTransform = new Transform();
        tmpMatrix = new float[16];
    }

    /**
     * Zero bias vectors passed to setPositions and setTexCoords, so vertex values are used
     * unshifted.
     */
    private static float[] origin = new float[]{0f, 0f, 0f};
    private static float[] zeroUV = new float[]{0f, 0f};

    private Mesh mesh;
    private Appearance appearance;
    private VertexBuffer vertexBuffer;
    private VertexArray positions;
    private VertexArray texCoords;
    private TriangleStripArray strips;
    private short[] positionData;   // vertex position buffer
    private byte[] texCoordData;
    private int quadCount;       // number of quads in the mesh
    private int textureWidth;    // width of the bound texture (for UV normalization)
    /**
     * -1 is 0xFFFFFFFF, opaque white as an ARGB default color, which the modulated texture
     * multiplies by.
     */
    public int defaultColor = -1;

    /**
     * @param quadCount number of quads
     * @param blendPreset blend mode: 0=none, 1 and 3=alpha, 2=additive
     */
    public QuadMesh(int nodeId, int quadCount, byte blendPreset) {
        this.kind = nodeId;

        if (this.appearance == null) {
            this.appearance = new Appearance();
            if (blendPreset != 0) {
                CompositingMode comp = new CompositingMode();
                switch (blendPreset) {
                    case 1: case 3:         // alpha blend
                        comp.setBlending(CompositingMode.ALPHA);
                        break;
                    case 2:                 // additive
                        comp.setBlending(CompositingMode.ALPHA_ADD);
                        break;
                }
                // Blended quads skip depth writes so they do not hide each other, but keep the
                // depth test so opaque geometry still hides them.
                comp.setDepthWriteEnable(false);
                comp.setDepthTestEnable(true);
                appearance.setCompositingMode(comp);
            }
            // Culling is off, so each quad shows from both sides whatever its winding.
            PolygonMode poly = new PolygonMode();
            poly.setCulling(PolygonMode.CULL_NONE);
            poly.setShading(PolygonMode.SHADE_FLAT);
            poly.setPerspectiveCorrectionEnable(false);
            appearance.setPolygonMode(poly);
        }

        this.quadCount = quadCount;
        // Four vertices per quad, with three short position components and two byte UV components
        // each; for example, quadCount 2 gives 24 shorts and 16 bytes.
        this.positionData = new short[quadCount * 4 * 3];
        this.texCoordData = new byte[quadCount * 4 * 2];

        this.vertexBuffer = new VertexBuffer();
        // VertexArray arguments are vertex count, components per vertex and bytes per component.
        this.positions = new VertexArray(quadCount * 4, 3, 2);
        this.texCoords = new VertexArray(quadCount * 4, 2, 1);
        this.positions.set(0, quadCount * 4, this.positionData);
        this.texCoords.set(0, quadCount * 4, this.texCoordData);
        this.vertexBuffer.setPositions(this.positions, 1.0f, origin);
        // The initial UV scale is 1/256; setData replaces it with 1/textureWidth.
        this.vertexBuffer.setTexCoords(0, this.texCoords, 0.00390625f, zeroUV);

        // Build shared triangle indices: two triangles per quad, each with 3 indices
        int[] indices = new int[quadCount * 3 * 2];
        int vertexOffset = 0;
        // Per quad the triangles are (0,2,1) and (3,2,0), which share the 0-2 diagonal;
        // vertexOffset advances by 4, so the second quad uses vertices 4 to 7.
        for (int idx = 0; idx < indices.length; idx += 6, vertexOffset += 4) {
            indices[idx] = vertexOffset;
            indices[idx + 1] = vertexOffset + 2;
            indices[idx + 2] = vertexOffset + 1;
            indices[idx + 3] = vertexOffset + 3;
            indices[idx + 4] = vertexOffset + 2;
            indices[idx + 5] = vertexOffset;
        }

        // Build strip lengths: each triangle uses 3 indices
        int[] stripLengths = new int[quadCount * 2];
        // Every strip is exactly 3 indices, so each strip is one triangle.
        for (int idx = 0; idx < stripLengths.length; idx++) {
            stripLengths[idx] = 3;
        }

        this.strips = new TriangleStripArray(indices, stripLengths);
        this.mesh = new Mesh(this.vertexBuffer, this.strips, this.appearance);
    }

    /** Clone constructor: shares geometry and buffers with the source. */
    public QuadMesh(QuadMesh source) {
        // The vertex arrays and mesh are shared, so setData on a copy changes the geometry of the
        // source too.
        this.quadCount = source.quadCount;
        this.mesh = source.mesh;
        this.appearance = source.appearance;
        this.vertexBuffer = source.vertexBuffer;
        this.positions = source.positions;
        this.texCoords = source.texCoords;
        this.strips = source.strips;
        this.positionData = source.positionData;
        this.texCoordData = source.texCoordData;
        this.textureWidth = source.textureWidth;
        this.scale = source.scale;
        this.visible = source.visible;
        this.renderOrder = source.renderOrder;
    }

    public final ActionListener copy() {
        return new QuadMesh(this);
    }

    public final void dispose() {
        this.mesh = null;
        this.vertexBuffer = null;
        this.positions = null;
        this.texCoords = null;
        this.strips = null;
        this.positionData = null;
        this.texCoordData = null;
    }

    /** Draws the mesh with the cached transform. */
    public final void animate2() {
        // The transform is copied into a float array first because M3G's Transform is set from
        // floats.
        this.transform.toFloatArray(tmpMatrix);
        tmpTransform.set(tmpMatrix);
        Renderer3D.graphics3D.render(this.mesh, tmpTransform);
    }

    /** Adds this node to the SceneRenderer for deferred rendering. */
    public final void traverse(Camera scene, SceneRenderer sceneRenderer) {
        if (this.visible) {
            // The inverse camera matrix times the world matrix gives a view-space transform, which
            // is kept for animate2.
            this.transform = scene.matrix.invertInto(this.transform);
            this.transform.multiplyBy(this.matrix);
            sceneRenderer.addNode(this.renderOrder, this);
        }
    }

    /** Updates vertex positions, UVs, and default color, then recomputes bounding radius. */
    public final void setData(int[] positions, int[] texCoords) {
        // Values are narrowed to short and byte, so anything outside those ranges wraps. positions
        // may hold at most 12 values per quad and texCoords at most 8.
        for (int i = 0; i < positions.length; i++) {
            this.positionData[i] = (short) positions[i];
        }
        this.positions.set(0, 4 * this.quadCount, this.positionData);
        this.mesh.getVertexBuffer().setPositions(this.positions, 1.0f, origin);
        for (int i = 0; i < texCoords.length; i++) {
            this.texCoordData[i] = (byte) texCoords[i];
        }
        this.texCoords.set(0, 4 * this.quadCount, this.texCoordData);
        // Dividing by the texture width maps texel coordinates to 0 to 1; with width 64,
        // coordinate 32 becomes 0.5.
        this.mesh.getVertexBuffer().setTexCoords(0, this.texCoords, 1.0f / this.textureWidth, zeroUV);
        this.mesh.getVertexBuffer().setDefaultColor(this.defaultColor);
        // scale becomes the largest squared vertex distance, then its root shifted right by 6;
        // vertex (300,400,0) gives 250000, root 500, so scale 7.
        this.scale = 0;
        for (int i = 0; i < positions.length; i += 3) {
            int distSq = positions[i] * positions[i] + positions[i + 1] * positions[i + 1] + positions[i + 2] * positions[i + 2];
            if (this.scale < distSq) {
                this.scale = distSq;
            }
        }
        this.scale = MathUtil.sqrt((long) this.scale) >> 6;
    }

    /** Binds a TextureSet script's first texture to this mesh and caches the texture width. */
    public final void accept(Script script) {
        // The script must be a TextureSet, and only its first texture's image is used. Modulate
        // blending lets defaultColor tint the texture.
        Texture2D tex = new Texture2D(((TextureSet) script).textures[0].getImage());
        tex.setBlending(Texture2D.FUNC_MODULATE);
        tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        tex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        this.appearance.setTexture(0, tex);
        this.textureWidth = tex.getImage().getWidth();
    }
}
