/**
 * Draws a trail of 12 quads behind a moving point. Each move writes a new front quad between the
 * current and previous positions, shifts older quads back, and passes corners relative to the
 * current point to a QuadMesh placed there. setStart collapses the trail and arms dirty so that
 * the next move starts at zero length, and flush queues the mesh for the frame.
 */
public final class Beam {

    // Beam rendering nodes
    private Node2 renderer;
    private Vector3D position;
    private boolean dirty;

    // Visual properties
    public int width;

    public Beam() {
        width = 120;
        position = new Vector3D();
        dirty = false;

        // Create the quad mesh
        renderer = Node2.createGroup(0, 12, (byte) 2);
        renderer.setScript(ResourceManager.getScript(2));
        renderer.renderOrder = 2;

        // Initialize vertices
        vertices = new int[12 * 12];
        // Both arrays hold 144 ints: 12 quads of 4 corners of x, y, z.
        points = new int[12 * 12];

        // Setup quads
        int startRow = 17, endRow = 17;
        texCoords = new int[12 * 8];
        // Starting at 8 leaves quad 0 with all-zero texture coordinates; quad k from 1 to 11 gets
        // u 79 and v 16 + k on every corner.
        for (int i = 8; i < texCoords.length; i += 8, ++startRow, ++endRow) {
            texCoords[i] = 79;
            texCoords[i + 1] = startRow;
            texCoords[i + 2] = 79;
            texCoords[i + 3] = startRow;

            texCoords[i + 4] = 79;
            texCoords[i + 5] = endRow;
            texCoords[i + 6] = 79;
            texCoords[i + 7] = endRow;
        }
    }

    public final void dispose() {
        // setPoints, moveTo and flush all use renderer, so none of them may be called after
        // dispose.
        renderer.dispose();
        renderer = null;
    }

    private int[] vertices, points;
    private int[] texCoords;

    
    public final void setPoints(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Width widens the quad along x only: x1 of 1000 with width 120 gives corners at x 880 and
        // 1120.
        vertices[0] = x1 - width;
        vertices[1] = y1;
        vertices[2] = z1;
        vertices[3] = x1 + width;
        vertices[4] = y1;
        vertices[5] = z1;
        vertices[6] = x2 + width;
        vertices[7] = y2;
        vertices[8] = z2;
        vertices[9] = x2 - width;
        vertices[10] = y2;
        vertices[11] = z2;

        // Shift older segments back by one quad
        for (int i = vertices.length - 1; i >= 12 + 11; i -= 12) {
            vertices[i] = vertices[i - 12];
            vertices[i - 1] = vertices[i - 13];
            vertices[i - 2] = vertices[i - 14];
            vertices[i - 3] = vertices[i - 15];
            vertices[i - 4] = vertices[i - 16];
            vertices[i - 5] = vertices[i - 17];
            vertices[i - 6] = vertices[i - 18];
            vertices[i - 7] = vertices[i - 19];
            vertices[i - 8] = vertices[i - 20];
            vertices[i - 9] = vertices[i - 21];
            vertices[i - 10] = vertices[i - 22];
            vertices[i - 11] = vertices[i - 23];
        }

        // Make vertices relative to the first point
        for (int i = 0; i < vertices.length; i += 3) {
            // Corners are stored relative to the newest point, which setOffset adds back: corner
            // 880 with x1 1000 becomes -120.
            points[i] = vertices[i] - x1;
            points[i + 1] = vertices[i + 1] - y1;
            points[i + 2] = vertices[i + 2] - z1;
        }

        // Update mesh
        renderer.setOffset(x1, y1, z1);
        ((QuadMesh) renderer).setData(points, texCoords);
    }

    public final void moveTo(Vector3D pos) {
        // After setStart, position jumps to pos first, so the first quad has zero length instead
        // of reaching back to the start point.
        if (dirty) {
            position.setFrom(pos);
            dirty = false;
        }
        setPoints(pos.xComponent, pos.yComponent, pos.zComponent,
                  position.xComponent, position.yComponent, position.zComponent);
        position.setFrom(pos);
    }

    // Collapse the whole trail onto the start point
    public final void setStart(Vector3D start) {
        for (int i = 0; i < vertices.length; i += 3) {
            vertices[i]     = start.xComponent;
            vertices[i + 1] = start.yComponent;
            vertices[i + 2] = start.zComponent;
        }
        position.setFrom(start);
        dirty = true;
    }

    // Queue the beam for drawing
    public final void flush() {
        Display2.renderer.add(renderer);
    }

    public final void animate() { flush(); }
    public final void reset(Vector3D start) { setStart(start); }
    public final void update(Vector3D pos) { moveTo(pos); }
    public final void addPoint(Vector3D pos) { moveTo(pos); }
    public final void release() { dispose(); }
}
