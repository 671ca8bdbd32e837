/**
 * Four public integer components; the no-argument constructor sets x, y and z to 0 and w to 1 <<
 * 12, that is 4096.
 */
public final class Quaternion {
    public int x;
    public int y;
    public int z;
    public int w;

    public Quaternion(int x, int y, int z, int w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
    public Quaternion() {
        this(0, 0, 0, 1 << 12);
    }

    public final String toString() {
        return "AEQuaternion | " + x + ",\t" + y + ",\t" + z + ",\t" + w;
    }
}
