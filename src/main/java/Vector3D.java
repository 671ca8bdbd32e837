/**
 * 3D vector with fixed-point components (12 fractional bits).
 *
 * Fields: xComponent, yComponent, zComponent
 */
public final class Vector3D {
    public int xComponent;
    public int yComponent;
    public int zComponent;

    public Vector3D(int xComponent, int yComponent, int zComponent) {
        this.xComponent = xComponent;
        this.yComponent = yComponent;
        this.zComponent = zComponent;
    }

    public Vector3D() {
        this.zComponent = 0;
        this.yComponent = 0;
        this.xComponent = 0;
    }

    public Vector3D(Vector3D other) {
        this.xComponent = other.xComponent;
        this.yComponent = other.yComponent;
        this.zComponent = other.zComponent;
    }

    /** Copies components from other vector. */
    public final void setFrom(Vector3D other) {
        this.xComponent = other.xComponent;
        this.yComponent = other.yComponent;
        this.zComponent = other.zComponent;
    }

    public final void set(int x, int y, int z) {
        this.xComponent = x;
        this.yComponent = y;
        this.zComponent = z;
    }

    /**
     * Fixed-point dot product: ((a * b) >> 12) summed over x,y,z, with int products.
     */
    public final int dotFixed(Vector3D other) {
        // Int products overflow once two components multiply past about 2^31, for example both
        // above 46340; use dot() for larger values.
        return (this.xComponent * other.xComponent >> 12) +
               (this.yComponent * other.yComponent >> 12) +
               (this.zComponent * other.zComponent >> 12);
    }

    /** Fixed-point dot product with 64-bit products. */
    public final int dot(Vector3D other) {
        return (int)(((long)this.xComponent * other.xComponent >> 12) +
                     ((long)this.yComponent * other.yComponent >> 12) +
                     ((long)this.zComponent * other.zComponent >> 12));
    }

    /**
     * Fixed-point cross product. Input: other. Output: result.
     * Each component uses (a * b) >> 12 to keep fixed-point precision.
     */
    public final Vector3D cross(Vector3D other, Vector3D result) {
        // Products are int, so components above about 46340 overflow; unit vectors of 4096 are
        // well in range.
        result.xComponent = (this.yComponent * other.zComponent >> 12) - (this.zComponent * other.yComponent >> 12);
        result.yComponent = (this.zComponent * other.xComponent >> 12) - (this.xComponent * other.zComponent >> 12);
        result.zComponent = (this.xComponent * other.yComponent >> 12) - (this.yComponent * other.xComponent >> 12);
        return result;
    }

    public final Vector3D add(Vector3D other, Vector3D result) {
        result.xComponent = this.xComponent + other.xComponent;
        result.yComponent = this.yComponent + other.yComponent;
        result.zComponent = this.zComponent + other.zComponent;
        return result;
    }

    /** In-place addition: this = this + other. */
    public final void addAssign(Vector3D other) {
        this.xComponent += other.xComponent;
        this.yComponent += other.yComponent;
        this.zComponent += other.zComponent;
    }

    public final Vector3D subtract(Vector3D other, Vector3D result) {
        result.xComponent = this.xComponent - other.xComponent;
        result.yComponent = this.yComponent - other.yComponent;
        result.zComponent = this.zComponent - other.zComponent;
        return result;
    }

    /** In-place subtraction: this = this - other. */
    public final void subtractAssign(Vector3D other) {
        this.xComponent -= other.xComponent;
        this.yComponent -= other.yComponent;
        this.zComponent -= other.zComponent;
    }

    /** Fixed-point scalar multiplication: (scalar * component) >> 12 for each component. */
    public final void scale(int scalar) {
        this.xComponent = (int)((long)scalar * this.xComponent >> 12);
        this.yComponent = (int)((long)scalar * this.yComponent >> 12);
        this.zComponent = (int)((long)scalar * this.zComponent >> 12);
    }

    /** Fixed-point division: (component << 12) / scalar for each component. */
    public final Vector3D divideInto(int scalar, Vector3D result) {
        // The shift is int, so components above 2^19 overflow before dividing; a scalar of zero
        // throws.
        result.xComponent = (this.xComponent << 12) / scalar;
        result.yComponent = (this.yComponent << 12) / scalar;
        result.zComponent = (this.zComponent << 12) / scalar;
        return result;
    }

    /** In-place division: this = this / scalar (fixed-point). */
    public final void divide(int scalar) {
        this.xComponent = (this.xComponent << 12) / scalar;
        this.yComponent = (this.yComponent << 12) / scalar;
        this.zComponent = (this.zComponent << 12) / scalar;
    }

    /**
     * Normalize to unit length: scales all components by MathUtil.invSqrt of the squared length.
     */
    public final Vector3D normalizeInto(Vector3D result) {
        // The reciprocal root of the squared length is the multiplier; a zero vector stays zero.
        int length = MathUtil.invSqrt((int)(((long)this.xComponent * this.xComponent >> 12) +
                                               ((long)this.yComponent * this.yComponent >> 12) +
                                               ((long)this.zComponent * this.zComponent >> 12)));
        // Products are int, so very large components overflow here even though the length sum uses
        // long.
        result.xComponent = this.xComponent * length >> 12;
        result.yComponent = this.yComponent * length >> 12;
        result.zComponent = this.zComponent * length >> 12;
        return result;
    }

    /** In-place normalization. */
    public final void normalize() {
        this.normalizeInto(this);
    }

    /** Returns the length (integer sqrt of dot(this, this)). */
    public final int length() {
        return MathUtil.sqrt(((long)this.xComponent * this.xComponent >> 12) +
                             ((long)this.yComponent * this.yComponent >> 12) +
                             ((long)this.zComponent * this.zComponent >> 12));
    }

    // Names the game code uses for the methods above.
    public final void add(Vector3D other) { addAssign(other); }
    public final void shiftBy(Vector3D other) { addAssign(other); }
    public final void subtract(Vector3D other) { subtractAssign(other); }
    public final void scaleTo(int scalar) { scale(scalar); }
    public final int magnitude() { return length(); }

    /** Writes this vector scaled by scalar (fixed point) into result. */
    public final Vector3D scaleTo(int scalar, Vector3D result) {
        result.setFrom(this);
        result.scale(scalar);
        return result;
    }

    public final String toString() {
        return "AEVector3D | " + this.xComponent + ",\t" + this.yComponent + ",\t" + this.zComponent;
    }
}
