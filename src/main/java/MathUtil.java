/**
 * Static fixed-point maths shared by the 3D code and the game logic. Values use 12 fractional
 * bits (4096 = 1.0) and angles run 4096 per turn (1024 = 90 degrees).
 */
public final class MathUtil {

    /** Quarter-wave sine table: SINE[a] = sin(a / 4096 turn) * 4096 for a = 0..1024. */
    private static final int[] SINE = new int[1025];

    static {
        for (int i = 0; i <= 1024; i++) {
            // Adding 0.5 before floor rounds to nearest: SINE[0] is 0, SINE[512] is 2896 and
            // SINE[1024] is 4096.
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
        }
    }

    private MathUtil() {
    }

    public static int abs(int v) {
        // Integer.MIN_VALUE has no positive int, so it comes back unchanged and negative.
        return v < 0 ? -v : v;
    }

    /** Absolute value of a sum; IkConstraint uses it to test a vector for a near-zero length. */
    public static int length(int v) {
        return v < 0 ? -v : v;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Raises value to at least lower; there is no upper bound: clamp(0, -5) is 0, clamp(0, 7) is 7. */
    public static int clamp(int lower, int value) {
        return value < lower ? lower : value;
    }

    /** Caps ratio at limit: lerp(1.0f, 0.25f) is 0.25, lerp(1.0f, 3.0f) is 1.0. */
    public static float lerp(float limit, float ratio) {
        return ratio > limit ? limit : ratio;
    }

    /** Remainder of value / divisor with the sign of value, as the % operator: mod(75, 60) is 15. */
    public static int mod(int value, int divisor) {
        return value % divisor;
    }

    /** Sine of an angle in 4096-per-turn units, scaled by 4096. */
    public static int sin(int angle) {
        // The mask wraps any angle into one turn, negatives too: -1 becomes 4095 and 5120 becomes
        // 1024.
        angle &= 4095;
        if (angle <= 1024) {
            return SINE[angle];
        } else if (angle <= 2048) {
            // The second quarter mirrors the first: angle 1536 reads SINE[512]. The last two
            // quarters are the first two negated.
            return SINE[2048 - angle];
        } else if (angle <= 3072) {
            return -SINE[angle - 2048];
        }
        return -SINE[4096 - angle];
    }

    public static int sine(int angle) {
        return sin(angle);
    }

    public static int cos(int angle) {
        return sin(angle + 1024);
    }

    /**
     * Angle of (x, y) in 4096-per-turn units, from -2048 to 2048; atan2(4096, 0) is 1024 and
     * atan2(0, 0) is 0.
     */
    public static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // Widening to long before negating and squaring keeps the squares from overflowing int.
        long ax = x < 0 ? -(long) x : x;
        long ay = y < 0 ? -(long) y : y;
        int r = (int) isqrt(ax * ax + ay * ay);
        int angle;
        // The smaller side is looked up in the steep part of the table, where it is precise.
        if (ay <= ax) {
            angle = arcSine((int) ((ay << 12) / r));
        } else {
            angle = 1024 - arcSine((int) ((ax << 12) / r));
        }
        if (x < 0) {
            angle = 2048 - angle;
        }
        return y < 0 ? -angle : angle;
    }

    /** Inverse sine of a 4096-scaled value, from -1024 to 1024 (a quarter turn either way). */
    public static int asin(int v) {
        if (v >= 4096) {
            return 1024;
        }
        if (v <= -4096) {
            return -1024;
        }
        // 16777216 is 4096 squared, so c is the 4096-scaled cosine. asin(2048) takes c = 3547, and
        // atan2(2048, 3547) gives 341.
        int c = (int) isqrt(16777216L - (long) v * v);
        return atan2(v, c);
    }

    /** First-quadrant angle whose sine is closest to s (0..4096). */
    private static int arcSine(int s) {
        int lo = 0;
        int hi = 1024;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (SINE[mid] < s) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Of the two neighbours around s, the closer is returned; a tie goes to the higher angle.
        if (lo > 0 && s - SINE[lo - 1] < SINE[lo] - s) {
            return lo - 1;
        }
        return lo;
    }

    /** Fixed-point square root: sqrt(4096) is 4096, sqrt(16384) is 8192. */
    public static int sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        // Shifting by 12 first keeps 12 fractional bits in the root: 4096 becomes 2^24, whose root
        // is 4096.
        return (int) isqrt(v << 12);
    }

    /** Same fixed-point square root as sqrt. */
    public static int sqrtFixed(long v) {
        return sqrt(v);
    }

    /** Fixed-point reciprocal square root: invSqrt(4096) is 4096, invSqrt(16384) is 2048; 0 gives 0. */
    public static int invSqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        long root = isqrt((long) v << 12);
        if (root == 0) {
            return 0;
        }
        return (int) ((1L << 24) / root);
    }

    /** Integer square root, rounded down. */
    private static long isqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        // The double root can be one off for large values; the loops below correct it to the exact
        // floor.
        long r = (long) Math.sqrt((double) v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }
}
