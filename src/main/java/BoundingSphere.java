/**
 * World-space bounds of a scene node: a centre and a radius in the same fixed-point units as the
 * positions. Groups grow their sphere to enclose the spheres of their children.
 */
public final class BoundingSphere {
    public Vector3D center = new Vector3D();
    public int radius;

    /** Places the sphere at (x, y, z) with radius r. */
    public final void set(int x, int y, int z, int r) {
        center.set(x, y, z);
        radius = r;
    }

    /**
     * Grows this sphere to the smallest sphere that encloses both it and other. A sphere already
     * inside this one leaves it unchanged; one that contains this sphere replaces it.
     */
    public final void enclose(BoundingSphere other) {
        long dx = other.center.xComponent - center.xComponent;
        long dy = other.center.yComponent - center.yComponent;
        long dz = other.center.zComponent - center.zComponent;
        // The differences are longs, so squaring coordinates far apart cannot overflow int. The
        // cast truncates the root: a gap of (3, 4, 5) gives 7.07, stored as 7.
        long distance = (long) Math.sqrt((double) (dx * dx + dy * dy + dz * dz));
        if (distance + other.radius <= radius) {
            return;
        }
        if (distance + radius <= other.radius) {
            center.setFrom(other.center);
            radius = other.radius;
            return;
        }
        // The new sphere spans from the far side of this one to the far side of the other.
        long newRadius = (distance + radius + other.radius) / 2;
        // Example: radius 10, other radius 4 at distance 20 gives newRadius 17, so the centre
        // moves 7 units toward the other sphere.
        long shift = newRadius - radius;
        // distance is above 0 here, since at distance 0 one of the two containment tests above has
        // already returned.
        center.xComponent += (int) (dx * shift / distance);
        center.yComponent += (int) (dy * shift / distance);
        center.zComponent += (int) (dz * shift / distance);
        radius = (int) newRadius;
    }
}
