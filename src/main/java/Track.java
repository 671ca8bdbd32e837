/**
 * Animates values along a closed path of keyframes with cubic Hermite interpolation. Each key
 * holds a time in [0], a position in [1..3], a second vector in [4..6] and a scalar in [7]. The
 * constructor copies keys from a flat int array; init derives central-difference tangents with
 * computeTangents and then per-segment arc lengths with computeArcLength, which interpolates and
 * so needs the tangents first. evaluate wraps a time into the loop, finds the segment and writes
 * outPos, outVel and outRot, and the last key blends back into the first to close the loop.
 */
public final class Track {
    /**
     * Position tangents, three floats per key plus a copy of key 0's tangent at index pointCount
     * that the closing segment reads as its end tangent.
     */
    public float[] xTangents;
    /**
     * Tangents of channels [4..6], laid out like xTangents.
     */
    public float[] yTangents;
    /**
     * Scalar tangents of channel [7], one per key plus the same closing copy.
     */
    public float[] lengths;
    /**
     * Arc length of each segment, filled by computeArcLength.
     */
    public float[] pointsX;
    /**
     * Running fraction of totalLength reached at the end of each segment.
     */
    public float[] arcParams;
    /**
     * Previous sample point while computeArcLength sums chords.
     */
    public float[] tmpDerivs;
    private int[] tmpA= new int[3];
    private int[] tmpB = new int[3];
    /**
     * Period of the animation; the last segment runs from the last key time up to this value.
     */
    private long loopLength;
    private int[][] controlPoints;
    public Vector3D outPos = new Vector3D();
    public Vector3D outVel = new Vector3D();
    public int outRot = 0;
    public int pointCount = 0;
    public float totalLength;
    
    /**
     * Reads row n of array; a null array or null row leaves the track empty with pointCount 0, and
     * evaluate then returns without writing anything.
     */
    public Track(final int[][] array, final int n, final long loopLength) {
        this.loopLength = loopLength;
        if(array != null) {
            if (array[n] == null) {
                return;
            }
            // Each control point is stored as 8 consecutive ints
            this.controlPoints = new int[array[n].length/8][];
            // Integer division drops any trailing ints that do not fill a whole key.
            for (int i = 0; i < array[n].length / 8; i++) {
                this.controlPoints[i] = new int[8];
                System.arraycopy(array[n], i * 8, this.controlPoints[i], 0, 8);
            }
            this.init();
        }
    }
    
    private void init() {
        if(this.controlPoints == null) {
            return;
        }
        this.pointCount = this.controlPoints.length;
        // Arrays get one slot past the key count to hold the closing copies.
        this.xTangents = new float[(this.pointCount + 1) * 3];
        this.yTangents = new float[(this.pointCount + 1) * 3];
        this.lengths = new float[this.pointCount + 1];
        this.pointsX = new float[(this.pointCount + 1) * 3];
        this.arcParams = new float[(this.pointCount + 1) * 3];
        this.tmpDerivs = new float[3];
        this.computeTangents();
        this.computeArcLength();
    }
    
    public final void update(final long n) {
        evaluate(n);
    }

    /**
     * Needs at least two keys; with fewer the outputs keep their last values.
     */
    public final void evaluate(final long n) {
        if(this.pointCount < 2) {
            return;
        }
        long n2 = n;
        // Times above loopLength wrap by remainder, while a time equal to it is left as is; a long
        // remainder by zero throws ArithmeticException, so loopLength must be nonzero once times
        // exceed it.
        if(n2  > this.loopLength) {
            n2 = n2 % this.loopLength;
        }
        // With two keys only segment 0 is used and the parameter is time over the second key's
        // time, reaching 1 at that key.
        if(this.pointCount == 2) {
            this.interpolate((float)n2/this.controlPoints[1][0], 0);
            return;
        }
        // Searches from the last key down for the first one whose time is strictly below the
        // wrapped time; if there is none, nothing is written.
        for(int i = this.pointCount - 1; i >= 0; --i) {
            if(this.controlPoints[i][0] < n2) {
                float n3;
                if (i == 0) {
                    n3 = (float) (n2 - this.controlPoints[i][0]) / (this.controlPoints[i + 1][0] - this.controlPoints[i][0]);
                } else if(i == this.pointCount - 1) {
                    // The closing segment spans up to loopLength. Example: keys at 0, 100, 250
                    // with loopLength 400 and time 300 pick segment 2 with parameter 50 / 150 =
                    // 0.333; time 120 picks segment 1 with 20 / 150 = 0.133.
                    n3 = (float)(n2 - this.controlPoints[i][0]) / (this.loopLength - this.controlPoints[i][0]);
                } else {
                    n3 = (float)(n2 - this.controlPoints[i][0]) / (this.controlPoints[i + 1][0] - this.controlPoints[i][0]);
                }
                interpolate(n3, i);
                break;
            }
        }
    }
    
    // Cubic Hermite interpolation on segment n2 at parameter n
    private void interpolate(final float n, final int n2) {
        // Hermite weights: n5 and n7 weight the start and end values, n6 and n8 the start and end
        // tangents. At n=0 only n5 is 1 and at n=1 only n7 is 1, so the curve passes through both
        // keys; n=0.5 gives 0.5, 0.125, 0.5 and -0.125.
        final float n3 = n * n;
        final float n4 = n3 * n;
        final float n5 = 2.0f * n4 - 3.0f * n3 + 1.0f;
        final float n6 = n4 - 2.0f * n3 + n;
        final float n7 = -2.0f * n4 + 3.0f * n3;
        final float n8 = n4 - n3;
        this.tmpA[0] = this.controlPoints[n2][1];
        this.tmpA[1] = this.controlPoints[n2][2];
        this.tmpA[2] = this.controlPoints[n2][3];
        // The last segment ends at key 0.
        if(n2 == this.controlPoints.length - 1) {
            this.tmpB[0] = this.controlPoints[0][1];
            this.tmpB[1] = this.controlPoints[0][2];
            this.tmpB[2] = this.controlPoints[0][3];
        }
        else {
            this.tmpB[0] = this.controlPoints[n2 + 1][1];
            this.tmpB[1] = this.controlPoints[n2 + 1][2];
            this.tmpB[2] = this.controlPoints[n2 + 1][3];
        }
        // For the last segment the end tangent index (n2 + 1) * 3 reaches the closing copy;
        // results are truncated to int.
        this.outPos.xComponent = (int) (n5 * this.tmpA[0] + n6 * this.xTangents[n2 * 3] + n7 * this.tmpB[0] + n8 * this.xTangents[(n2 + 1) * 3]);
        this.outPos.yComponent = (int) (n5 * this.tmpA[1] + n6 * this.xTangents[n2 * 3 + 1] + n7 * this.tmpB[1] + n8 * this.xTangents[(n2 + 1) * 3 + 1]);
        this.outPos.zComponent = (int) (n5 * this.tmpA[2] + n6 * this.xTangents[n2 * 3 + 2] + n7 * this.tmpB[2] + n8 * this.xTangents[(n2 + 1) * 3 + 2]);
        this.tmpA[0] = this.controlPoints[n2][4];
        this.tmpA[1] = this.controlPoints[n2][5];
        this.tmpA[2] = this.controlPoints[n2][6];
        if(n2 == this.controlPoints.length - 1) {
            this.tmpB[0] = this.controlPoints[0][4];
            this.tmpB[1] = this.controlPoints[0][5];
            this.tmpB[2] = this.controlPoints[0][6];
        }
        else {
            this.tmpB[0] = this.controlPoints[n2 + 1][4];
            this.tmpB[1] = this.controlPoints[n2 + 1][5];
            this.tmpB[2] = this.controlPoints[n2 + 1][6];
        }
        this.outVel.xComponent = (int) (n5 * this.tmpA[0] + n6 * this.yTangents[n2 * 3] + n7 * this.tmpB[0] + n8 * this.yTangents[(n2 + 1) * 3]);
        this.outVel.yComponent = (int) (n5 * this.tmpA[1] + n6 * this.yTangents[n2 * 3 + 1] + n7 * this.tmpB[1] + n8 * this.yTangents[(n2 + 1) * 3 + 1]);
        this.outVel.zComponent = (int) (n5 * this.tmpA[2] + n6 * this.yTangents[n2 * 3 + 2] + n7 * this.tmpB[2] + n8 * this.yTangents[(n2 + 1) * 3 + 2]);
        this.tmpA[0] = this.controlPoints[n2][7];
        if(n2 == this.controlPoints.length - 1) {
            this.tmpB[0] = this.controlPoints[0][7];
        }
        else {
            this.tmpB[0] = this.controlPoints[n2 + 1][7];
        }
        // The scalar channel blends with the per-key values in lengths as tangents.
        this.outRot = (int) (n5 * this.tmpA[0] + n6 * this.lengths[n2] + n7 * this.tmpB[0] + n8 * this.lengths[n2 + 1]);
    }
    
    /**
     * Each segment is measured by summing straight chords between evenly spaced parameter samples.
     * It moves the outputs through interpolate, so the outputs must be evaluated again afterwards.
     */
    public final void computeArcLength() {
        if(this.pointCount <= 1) {
            this.totalLength = 0.0f;
            return;
        }
        this.totalLength = 0.0f;
        for(int i = 0; i < this.pointCount; ++i) {
            int n = 1;
            float n3;
            // Double the sample count until the segment length changes by less than 0.5%
            for(float n2 = 1.0f, n4 = 0.0f; n2 > 0.005; n2 = (this.pointsX[i] - n4) / this.pointsX[i], n4 = this.pointsX[i], n *= 2) {
                n3 = 1.0f / n;
                // Each pass starts from the key position, the point at parameter 0.
                this.tmpDerivs[0] = this.controlPoints[i][1];
                this.tmpDerivs[1] = this.controlPoints[i][2];
                this.tmpDerivs[2] = this.controlPoints[i][3];
                this.pointsX[i] = 0.0f;
                for(int j = 1; j <= n; ++j) {
                    this.interpolate(j * n3, i);
                    final float[] pointsX = this.pointsX;
                    final int n5 = i;
                    pointsX[n5] += Math.sqrt((this.outPos.xComponent - this.tmpDerivs[0]) * (this.outPos.xComponent - this.tmpDerivs[0]) + (this.outPos.yComponent - this.tmpDerivs[1]) * (this.outPos.yComponent - this.tmpDerivs[1]) + (this.outPos.zComponent - this.tmpDerivs[2]) * (this.outPos.zComponent - this.tmpDerivs[2]));
                    this.tmpDerivs[0] = this.outPos.xComponent;
                    this.tmpDerivs[1] = this.outPos.yComponent;
                    this.tmpDerivs[2] = this.outPos.zComponent;
                }
            }
            this.totalLength += this.pointsX[i];
        }
        // Example: segment lengths 30 and 70 give a total of 100 and fractions 0.3 and 1.0.
        for(int i = 0; i < this.pointCount; ++i) {
            if(i == 0) {
                this.arcParams[i] = this.pointsX[i] / this.totalLength;
            }
            else {
                this.arcParams[i] = this.arcParams[i - 1] + this.pointsX[i] / this.totalLength;
            }
        }
    }
    
    /**
     * Each key's tangent is half the difference between its next and previous keys, wrapping at
     * both ends, so neighbours at x 10 and 50 give 20. The three channels are handled the same
     * way.
     */
    public final void computeTangents() {
        if(this.pointCount > 1) {
            this.xTangents[0] = 0.0f;
            this.xTangents[1] = 0.0f;
            this.xTangents[2] = 0.0f;
            this.xTangents[(this.pointCount - 1) * 3] = 0.0f;
            this.xTangents[(this.pointCount - 1) * 3 + 1] = 0.0f;
            this.xTangents[(this.pointCount - 1) * 3 + 2] = 0.0f;
            for(int i = 0; i < this.pointCount; ++i) {
                if(i == this.pointCount - 1) {
                    this.tmpA[0] = this.controlPoints[0][1];
                    this.tmpA[1] = this.controlPoints[0][2];
                    this.tmpA[2] = this.controlPoints[0][3];
                }
                else {
                    this.tmpA[0] = this.controlPoints[i + 1][1];
                    this.tmpA[1] = this.controlPoints[i + 1][2];
                    this.tmpA[2] = this.controlPoints[i + 1][3];
                }
                if(i == 0) {
                    this.tmpB[0] = this.controlPoints[this.controlPoints.length - 1][1];
                    this.tmpB[1] = this.controlPoints[this.controlPoints.length - 1][2];
                    this.tmpB[2] = this.controlPoints[this.controlPoints.length - 1][3];
                }
                else {
                    this.tmpB[0] = this.controlPoints[i - 1][1];
                    this.tmpB[1] = this.controlPoints[i - 1][2];
                    this.tmpB[2] = this.controlPoints[i - 1][3];
                }
                this.xTangents[i * 3] = 0.5f * (this.tmpA[0] - this.tmpB[0]);
                this.xTangents[i * 3 + 1] = 0.5f * (this.tmpA[1] - this.tmpB[1]);
                this.xTangents[i * 3 + 2] = 0.5f * (this.tmpA[2] - this.tmpB[2]);
            }
            // The closing copy lets segment pointCount-1 end with key 0's tangent.
            this.xTangents[this.pointCount * 3] = this.xTangents[0];
            this.xTangents[this.pointCount * 3 + 1] = this.xTangents[1];
            this.xTangents[this.pointCount * 3 + 2] = this.xTangents[2];
            this.yTangents[0] = 0.0f;
            this.yTangents[1] = 0.0f;
            this.yTangents[2] = 0.0f;
            this.yTangents[(this.pointCount - 1) * 3] = 0.0f;
            this.yTangents[(this.pointCount - 1) * 3 + 1] = 0.0f;
            this.yTangents[(this.pointCount - 1) * 3 + 2] = 0.0f;
            for(int i = 0; i < this.pointCount; ++i) {
                if(i == this.pointCount - 1) {
                    this.tmpA[0] = this.controlPoints[0][4];
                    this.tmpA[1] = this.controlPoints[0][5];
                    this.tmpA[2] = this.controlPoints[0][6];
                }
                else {
                    this.tmpA[0] = this.controlPoints[i + 1][4];
                    this.tmpA[1] = this.controlPoints[i + 1][5];
                    this.tmpA[2] = this.controlPoints[i + 1][6];
                }
                if(i == 0) {
                    this.tmpB[0] = this.controlPoints[this.controlPoints.length - 1][4];
                    this.tmpB[1] = this.controlPoints[this.controlPoints.length - 1][5];
                    this.tmpB[2] = this.controlPoints[this.controlPoints.length - 1][6];
                }
                else {
                    this.tmpB[0] = this.controlPoints[i - 1][4];
                    this.tmpB[1] = this.controlPoints[i - 1][5];
                    this.tmpB[2] = this.controlPoints[i - 1][6];
                }
                this.yTangents[i * 3] = 0.5f * (this.tmpA[0] - this.tmpB[0]);
                this.yTangents[i * 3 + 1] = 0.5f * (this.tmpA[1] - this.tmpB[1]);
                this.yTangents[i * 3 + 2] = 0.5f * (this.tmpA[2] - this.tmpB[2]);
            }
            this.yTangents[this.pointCount * 3] = this.yTangents[0];
            this.yTangents[this.pointCount * 3 + 1] = this.yTangents[1];
            this.yTangents[this.pointCount * 3 + 2] = this.yTangents[2];
            this.lengths[0] = 0.0f;
            this.lengths[this.pointCount - 1] = 0.0f;
            for(int i = 0; i < this.pointCount; ++i) {
                if(i == this.pointCount - 1) {
                    this.tmpA[0] = this.controlPoints[0][7];
                }
                else {
                    this.tmpA[0] = this.controlPoints[i + 1][7];
                }
                if(i == 0) {
                    this.tmpB[0] = this.controlPoints[this.controlPoints.length - 1][7];
                }
                else {
                    this.tmpB[0] = this.controlPoints[i - 1][7];
                }
                // Scalar tangent, same central difference on channel [7].
                this.lengths[i] = 0.5f * (this.tmpA[0] - this.tmpB[0]);
            }
            this.lengths[this.pointCount] = this.lengths[0];
        }
    }
}
