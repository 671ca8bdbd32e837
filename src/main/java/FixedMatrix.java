// FixedMatrix
// Represents a matrix for 3D affine transformations, using fixed-point values.
// Values use 12 fractional bits: 4096 represents 1.0 in floating-point.

public final class FixedMatrix {

	// Euler rotation order.
	private short eulerOrder;

	// Scale
	private int scaleX, scaleY, scaleZ;

	// Rotation
	private int m00, m10, m20, m01, m11, m21;
	public int m02, m12, m22;

	// Translation
	public int transX, transY, transZ;

	// Euler rotations;
	private int angleX, angleY, angleZ;

	// Has the matrix been altered such that we need to recalculate the angles for queries?
	// We need the angles in the matrix for queries even if we construct the matrix directly
	// from angles for speed, so we defer calculation to query until needed.
	private boolean dirty;

	/**
	 * A single shared temporary used by lookAt to avoid allocating.
	 */
	private static Vector3D scratch = new Vector3D();

	// Constructors

	// Create an identity matrix:
	public FixedMatrix() {
		reset();
		// 0 selects the XYZ case in setEulerAngles and extractAngles.
		eulerOrder = 0;
	}

	// Create a matrix with the same values as an existing one:
	public FixedMatrix(FixedMatrix m) {
		scaleX = m.scaleX;
		scaleY = m.scaleY;
		scaleZ = m.scaleZ;
		m00 = m.m00;
		m10 = m.m10;
		m20 = m.m20;
		m01 = m.m01;
		m11 = m.m11;
		m21 = m.m21;
		m02 = m.m02;
		m12 = m.m12;
		m22 = m.m22;
		transX = m.transX;
		transY = m.transY;
		transZ = m.transZ;
		angleX = m.angleX;
		angleY = m.angleY;
		angleZ = m.angleZ;
		// eulerOrder is not copied, so it stays at its default of 0.
		dirty = m.dirty;
	}
	
	// Methods:
	
	// Reset to an identity matrix:
	public final void reset() {
		scaleZ = 4096;
		scaleY = 4096;
		scaleX = 4096;
		m00 = 4096;
		m01 = 0;
		m02 = 0;
		m10 = 0;
		m11 = 4096;
		m12 = 0;
		m20 = 0;
		m21 = 0;
		m22 = 4096;
		transZ = 0;
		transY = 0;
		transX = 0;
		angleZ = 0;
		angleY = 0;
		angleX = 0;
		dirty = false;
	}

	// Copy transformation values from an existing Matrix
	public final void copyFrom(FixedMatrix m) {
		scaleX = m.scaleX;
		scaleY = m.scaleY;
		scaleZ = m.scaleZ;
		m00 = m.m00;
		m10 = m.m10;
		m20 = m.m20;
		m01 = m.m01;
		m11 = m.m11;
		m21 = m.m21;
		m02 = m.m02;
		m12 = m.m12;
		m22 = m.m22;
		transX = m.transX;
		transY = m.transY;
		transZ = m.transZ;
		angleX = m.angleX;
		angleY = m.angleY;
		angleZ = m.angleZ;
		dirty = m.dirty;
	}

	// Multiply this matrix by another
	public final void multiplyBy(FixedMatrix m) {
		// The first two columns are saved because they are overwritten before the later columns
		// are computed. The third column needs no copy: m02, m12 and m22 are each written only
		// after the last row that reads them.
		int m00T = m00; int m01T = m01; int m10T = m10; int m11T = m11; int m20T = m20; int m21T = m21;
		// The translation is updated before scale and rotation because it must use this matrix's
		// old rotation and scale. Moving these lines below the rotation update changes the result.
		transX = transX + (scaleX * ( ( (m00*m.transX)>>12) +  ( (m01*m.transY)>>12) + ((m02*m.transZ)>>12) ) >>12);
		transY = transY + (scaleY * ( ( (m10*m.transX)>>12) +  ( (m11*m.transY)>>12) + ((m12*m.transZ)>>12) ) >>12);
		transZ = transZ + (scaleZ * ( ( (m20*m.transX)>>12) +  ( (m21*m.transY)>>12) + ((m22*m.transZ)>>12) ) >>12);
		scaleX = (scaleX*m.scaleX)>>12;
		scaleY = (scaleY*m.scaleY)>>12;
		scaleZ = (scaleZ*m.scaleZ)>>12;
		m00 = ( ((m00T*m.m00)>>12) +  ((m01T*m.m10)>>12)  + ((m02*m.m20)>>12) );
		m10 = ( ((m10T*m.m00)>>12) +  ((m11T*m.m10)>>12)  + ((m12*m.m20)>>12) );
		m20 = ( ((m20T*m.m00)>>12) +  ((m21T*m.m10)>>12)  + ((m22*m.m20)>>12) );
		m01 = ( ((m00T*m.m01)>>12) +  ((m01T*m.m11)>>12)  + ((m02*m.m21)>>12) );
		m11 = ( ((m10T*m.m01)>>12) +  ((m11T*m.m11)>>12)  + ((m12*m.m21)>>12) );
		m21 = ( ((m20T*m.m01)>>12) +  ((m21T*m.m11)>>12)  + ((m22*m.m21)>>12) );
		m02 = ( ((m00T*m.m02)>>12) +  ((m01T*m.m12)>>12)  + ((m02*m.m22)>>12) );
		m12 = ( ((m10T*m.m02)>>12) +  ((m11T*m.m12)>>12)  + ((m12*m.m22)>>12) );
		m22 = ( ((m20T*m.m02)>>12) +  ((m21T*m.m12)>>12)  + ((m22*m.m22)>>12) );
		dirty = true;
	}
	
	// Multiply this matrix by another with enhanced precision, then bring each rotation
	// axis back to unit length.
	public final void multiplyByPrecise(FixedMatrix m)
	{
		// Copies taken as long so that the products below are computed in 64 bits. Two 4096-scaled
		// values near 2^16 or more would overflow an int product before the shift.
		long m00T = this.m00;
		long m01T = this.m01;
		long m10T = this.m10;
		long m11T = this.m11;
		long m20T = this.m20;
		long m21T = this.m21;

        transX = (int)(transX + (scaleX * (   ((long)m00*m.transX >>12) +  ((long)m01*m.transY >>12) + ((long)m02*m.transZ >>12) ) >>12));
		transY = (int)(transY + (scaleY * (   ((long)m10*m.transX >>12) +  ((long)m11*m.transY >>12) + ((long)m12*m.transZ >>12) ) >>12));
		transZ = (int)(transZ + (scaleZ * (   ((long)m20*m.transX >>12) +  ((long)m21*m.transY >>12) + ((long)m22*m.transZ >>12) ) >>12));

		scaleX = (int)((long)scaleX*m.scaleX >>12);
		scaleY = (int)((long)scaleY*m.scaleY >>12);
		scaleZ = (int)((long)scaleZ*m.scaleZ >>12);

		m00 = (int)( (m00T*m.m00 >>12) + (m01T*m.m10   >>12)  + ((long)m02*m.m20 >>12) );
		m10 = (int)( (m10T*m.m00 >>12) + (m11T*m.m10   >>12)  + ((long)m12*m.m20 >>12) );
		m20 = (int)( (m20T*m.m00 >>12) + (m21T*m.m10   >>12)  + ((long)m22*m.m20 >>12) );
		
		m01 = (int)( (m00T*m.m01 >>12) + (m01T*m.m11   >>12)  + ((long)m02*m.m21 >>12) );
		m11 = (int)( (m10T*m.m01 >>12) + (m11T*m.m11   >>12)  + ((long)m12*m.m21 >>12) );
		m21 = (int)( (m20T*m.m01 >>12) + (m21T*m.m11   >>12)  + ((long)m22*m.m21 >>12) );
		
		m02 = (int)( (m00T*m.m02 >>12) + (m01T*m.m12   >>12)  + ((long)m02*m.m22 >>12) );
		m12 = (int)( (m10T*m.m02 >>12) + (m11T*m.m12   >>12)  + ((long)m12*m.m22 >>12) );
		m22 = (int)( (m20T*m.m02 >>12) + (m21T*m.m12   >>12)  + ((long)m22*m.m22 >>12) );

		
		// Now the matrix is constructed we bring the axes back to unit length because rounding errors
		// from fixed point degrade the precision:
		int invmaginv = MathUtil.invSqrt((int)(((long)m00*m00 >>12) + ((long)m10*m10 >>12) + ((long)m20*m20 >>12)));

		m00 = m00*invmaginv >>12;
		m10 = m10*invmaginv >>12;
		m20 = m20*invmaginv >>12;

		invmaginv = MathUtil.invSqrt((int)(((long)m01*m01 >>12) + ((long)m11*m11 >>12) + ((long)m21*m21 >>12)));

		m01 = m01*invmaginv >>12;
		m11 = m11*invmaginv >>12;
		m21 = m21*invmaginv >>12;

		invmaginv = MathUtil.invSqrt((int)(((long)m02*m02 >>12) + ((long)m12*m12 >>12) + ((long)m22*m22 >>12)));

		m02 = m02*invmaginv >>12;
		m12 = m12*invmaginv >>12;
		m22 = m22*invmaginv >>12;

		dirty = true;
	}	
	
	// Get result of multiplying this matrix by another
	public final FixedMatrix multiplyInto(FixedMatrix m, FixedMatrix result)
	{
		// Re-express translation
		result.transX = transX + (scaleX * ( ( (m00*m.transX)>>12) +  ( (m01*m.transY)>>12) + ((m02*m.transZ)>>12) ) >>12);
		result.transY = transY + (scaleY * ( ( (m10*m.transX)>>12) +  ( (m11*m.transY)>>12) + ((m12*m.transZ)>>12) ) >>12);
		result.transZ = transZ + (scaleZ * ( ( (m20*m.transX)>>12) +  ( (m21*m.transY)>>12) + ((m22*m.transZ)>>12) ) >>12);

		result.scaleX = (scaleX*m.scaleX)>>12;
		result.scaleY = (scaleY*m.scaleY)>>12;
		result.scaleZ = (scaleZ*m.scaleZ)>>12;

		
		result.m00 = ( ((m00*m.m00)>>12) +  ((m01*m.m10)>>12)  + ((m02*m.m20)>>12) );
		result.m10 = ( ((m10*m.m00)>>12) +  ((m11*m.m10)>>12)  + ((m12*m.m20)>>12) );
		result.m20 = ( ((m20*m.m00)>>12) +  ((m21*m.m10)>>12)  + ((m22*m.m20)>>12) );
														
		result.m01 = ( ((m00*m.m01)>>12) +  ((m01*m.m11)>>12)  + ((m02*m.m21)>>12) );
		result.m11 = ( ((m10*m.m01)>>12) +  ((m11*m.m11)>>12)  + ((m12*m.m21)>>12) );
		result.m21 = ( ((m20*m.m01)>>12) +  ((m21*m.m11)>>12)  + ((m22*m.m21)>>12) );
														
		result.m02 = ( ((m00*m.m02)>>12) +  ((m01*m.m12)>>12)  + ((m02*m.m22)>>12) );
		result.m12 = ( ((m10*m.m02)>>12) +  ((m11*m.m12)>>12)  + ((m12*m.m22)>>12) );
		result.m22 = ( ((m20*m.m02)>>12) +  ((m21*m.m12)>>12)  + ((m22*m.m22)>>12) );

		result.dirty = true;
		return result;
	}
	
	// Translate the matrix by x, y, z
	public final void translate(int x, int y, int z) {
		transX += x;
		transY += y;
		transZ += z;
	}

	// Translate the matrix by a Vector3D
	public final void translateBy(Vector3D v) {
		transX += v.xComponent;
		transY += v.yComponent;
		transZ += v.zComponent;
	}
	
	// Set the translation of the matrix
	public final void setTranslation(int x, int y, int z) {
		transX = x;
		transY = y;
		transZ = z;
	}

	// Set the translation of the matrix from a Vector3D
	public final void setTranslationFrom(Vector3D t) {
		transX = t.xComponent;
		transY = t.yComponent;
		transZ = t.zComponent;
	}

	// Move along the Z axis by d
	public final void translateAlongZ(int d) {
		// Moves along the rotated Z column. Scale is not applied.
		transX += (m02 * d) >>12;
		transY += (m12 * d) >>12;
		transZ += (m22 * d) >>12;
	}

	// Get the translation of the matrix
	public final Vector3D getTranslation(Vector3D t) {
		t.xComponent = transX;
		t.yComponent = transY;
		t.zComponent = transZ;
		return t;
	}

	// Get the translation of the matrix in a new Vector3D
	public final Vector3D getTranslation() {
		return new Vector3D(transX, transY, transZ);
	}
	
	// Get the Z axis of the matrix in Vector3D v
	public final Vector3D getAxisZ(Vector3D v) {
		v.xComponent = m02;
		v.yComponent = m12;
		v.zComponent = m22;
		return v;
	}
	
	// Get the Y axis of the matrix in a new Vector3D
	public final Vector3D getAxisY() {
		return new Vector3D(m01, m11, m21);
	}

	// Get the Y axis of the matrix in Vector3D v
	public final Vector3D getAxisY(Vector3D v) {
		v.xComponent = m01;
		v.yComponent = m11;
		v.zComponent = m21;
		return v;
	}

	// Get the X axis of the matrix in Vector3D v
	public final Vector3D getAxisX(Vector3D v) {
		v.xComponent = m00;
		v.yComponent = m10;
		v.zComponent = m20;
		return v;
	}

	
	// Set the Euler rotation order
	public final void setEulerOrder(short o) {
		// A changed order re-reads the angles from the current matrix under the new order, so the
		// stored angles describe the same rotation. The matrix itself is not rebuilt.
		if (eulerOrder == o) return;
		eulerOrder = o;
		extractAngles();
		dirty = false;
	}
	
	// Add to the current rotations of the matrix
	public final void addAngles(int x, int y, int z) {
		// Stale angles are extracted first, so the increment applies to the matrix's real current
		// rotation.
		if (dirty) {
			extractAngles();
			dirty = false;
		}
		this.angleX += x;
		this.angleY += y;
		this.angleZ += z;
		setEulerAngles(angleX, angleY, angleZ);
	}
	
	// Rotate the X and Y axes of the matrix about its Z axis
	public final void rotateX(int rad) {
		int s, c;
		s = MathUtil.sin(rad);
		c = MathUtil.cos(rad);
        int oneminusc =   4096 - c;

		int u =  0, v =  0, w =  0;
		int  r20 = 0, r21 = 0, r22 =  0;
		int r01 =  0, r02= 0, r11 = 0;
		int c2 =  0, r10 = 0, r12 = 0;
		
		// This is an axis-angle rotation about the unit column (m02, m12, m22): u, v and w are the
		// (1 - cos) cross terms and the r values form the rotation matrix. The axis must be unit
		// length in 4096 units for the terms to be correct.
		u   = ((((oneminusc*m02)>>12)*m22)>>12);
		v   = ((((oneminusc*m12)>>12)*m22)>>12);
		w   = ((((oneminusc*m02)>>12)*m12)>>12);

		// r20..r22 hold the sine terms until they are overwritten below
		r21  =  (s*m12) >> 12;
		r22  = (s*m02) >> 12;
		r20 = (s*m22) >> 12;

		c2   =  c     +	((((oneminusc*m02)>>12)*m02)>>12);
		r01  =  w - r20;
		r02  =  u + r21;
		r10  =  w + r20;
		r11  = c  +	((((oneminusc*m12)>>12)*m12)>>12);
		r12  =  v - r22;
		r20  =  u - r21;
		r21  =  v + r22;
		r22  =  c  +	((((oneminusc*m22)>>12)*m22)>>12);
		
		// The old X column is kept in u and w because m00 and m10 are overwritten before m10 and
		// m20 are computed.
		u   = m00;
		w   = m10;
		
		// Rotate the X axis about the Z axis
		m00  =   ( (u*c2) >>12) + ( (w*r01)>>12) + ( (m20*r02)>>12);
		m10  =   ( (u*r10) >>12) + ( (r11*m10)>>12) + ( (m20*r12)>>12);
		m20  =   ( (u*r20)>>12) + ( (r21*w)>>12) + ( (r22*m20)>>12);
		

		// Rebuild the Y axis as Z cross X
		m01=  ( (  (m12*m20) >>12) - (  (m22*m10 ) >>12));
		m11=  ( (  (m22*m00) >>12) - (  (m02 *m20) >>12));
		m21=  ( (  (m02*m10) >>12) - (  (m12 *m00) >>12));
		
        int invmaginv = MathUtil.invSqrt(
        		( (m01*m01) >>12)+
        		( (m11*m11) >>12)+
        		( (m21*m21) >>12));

		// Normalise it
        m01 = (m01*invmaginv)>>12;
        m11 = (m11*invmaginv)>>12;
        m21 = (m21*invmaginv)>>12;
        

		// Rebuild the X axis as Y cross Z
		m00=  (((m22*m11) >>12) - ((m12*m21)>>12));
		m10=  (((m02*m21) >>12) - ((m22*m01)>>12));
		m20=  (((m12*m01) >>12) - ((m02*m11)>>12));
		dirty = true;
	}

	// Rotate the Z and X axes of the matrix about its Y axis
	public final void rotateY(int rad) {

		int s, c;
		s = MathUtil.sin(rad);
		c = MathUtil.cos(rad);
        int oneminusc =   4096 - c;

		int u =  0, v =  0, w =  0;
		int  r20 = 0, r21 = 0, r22 =  0;
		int r01 =  0, r02= 0, r11 = 0;
		int c2 =  0, r10 = 0, r12 = 0;
		
		// The same scheme as rotateX, using the Y column (m01, m11, m21) as the rotation axis.
		u   = ((((oneminusc*m01)>>12)*m21)>>12);
		v   = ((((oneminusc*m11)>>12)*m21)>>12);
		w   = ((((oneminusc*m01)>>12)*m11)>>12);

		// r20..r22 hold the sine terms until they are overwritten below
		r21  =  (s*m11) >> 12;
		r22  = (s*m01) >> 12;
		r20 = (s*m21) >> 12;

		c2   =  c     +	((((oneminusc*m01)>>12)*m01)>>12);
		r01  =  w - r20;
		r02  =  u + r21;
		r10  =  w + r20;
		r11  = c  +	((((oneminusc*m11)>>12)*m11)>>12);
		r12  =  v - r22;
		r20  =  u - r21;
		r21  =  v + r22;
		r22  =  c  +	((((oneminusc*m21)>>12)*m21)>>12);
		
		// The old Z column is kept in u and w because m02 and m12 are overwritten before m12 and
		// m22 are computed.
		u   = m02;
		w   = m12;
		
		// Rotate the Z axis about the Y axis
		m02  =   ( (u*c2) >>12) + ( (w*r01)>>12) + ( (m22*r02)>>12);
		m12  =   ( (u*r10) >>12) + ( (r11*m12)>>12) + ( (m22*r12)>>12);
		m22  =   ( (u*r20)>>12) + ( (r21*w)>>12) + ( (r22*m22)>>12);
		

		// Rebuild the X axis as Y cross Z
		m00=  ( (  (m22*m11) >>12) - (  (m12*m21)   >>12) );
		m10=  ( (  (m02*m21) >>12) - (  (m22*m01)   >>12) );
		m20=  ( (  (m12*m01) >>12) - (  (m02*m11)   >>12) );
		
        int invmaginv = MathUtil.invSqrt(
        		((m00*m00) >>12 )+ 
        		 ((m10*m10) >>12 )+
        		 ((m20*m20) >>12 ));

		// Normalise it
        m00 = (m00*invmaginv)>>12;
        m10 = (m10*invmaginv)>>12;
        m20 = (m20*invmaginv)>>12;

		// Rebuild the Z axis as X cross Y
		m02=  (((m21*m10) >>12) - ((m11*m20)>>12));
		m12=  (((m01*m20) >>12) - ((m21*m00)>>12));
		m22=  (((m11*m00) >>12) - ((m01*m10)>>12));
		
		dirty = true;
	}

	// Rotate the Y and Z axes of the matrix about its X axis
	public final void rotateZ(int rad) {

		int s, c;
		s = MathUtil.sin(rad);
		c = MathUtil.cos(rad);
		
        int u =  0, v =  0, w =  0;
        int  r20 = 0, r21 = 0, r22 =  0;
        int r01 =  0, r02= 0, r11 = 0;
        int r10 = 0, r12 = 0;

        int oneminusc =   4096 - c;
		
        // The same scheme as rotateX, using the X column (m00, m10, m20) as the rotation axis.
        u   = (( (oneminusc*m00) >>12) * m20) >>12;
		v   = (( (oneminusc*m10) >>12) * m20) >>12;
		w   = (( (oneminusc*m00) >>12) * m10) >>12;

		// r20..r22 hold the sine terms until they are overwritten below
		r21  =  (s*m10) >> 12;
		r22  = (s*m00) >> 12;
		r20 = (s*m20) >> 12;

		int c2   =  c     +	((((oneminusc*m00)>>12)*m00)>>12);
		r01  =  w - r20;
		r02  =  u + r21;
		r10  =  w + r20;
		r11  = c  +	((((oneminusc*m10)>>12)*m10)>>12);
		r12  =  v - r22;
		r20  =  u - r21;
		r21  =  v + r22;
		r22  =  c  +	((((oneminusc*m20)>>12)*m20)>>12);
		
		u   = m01;
		w   = m11;
		
		// Rotate the Y axis about the X axis
		m01  =   ( (u*c2) >>12) + ( (w*r01)>>12) + ( (m21*r02)>>12);
		m11  =   ( (u*r10) >>12) + ( (r11*m11)>>12) + ( (m21*r12)>>12);
		m21  =   ( (u*r20)>>12) + ( (r21*w)>>12) + ( (r22*m21)>>12);

		// Rebuild the Z axis as X cross Y
		m02=  ( (  (m10*m21) >>12) - (  (m20*m11) >>12));
		m12=  ( (  (m20*m01) >>12) - (  (m00 *m21) >>12));
		m22=  ( (  (m00*m11) >>12) - (  (m10 *m01) >>12));
		
        int invmaginv = MathUtil.invSqrt(
        		((m02*m02) >>12)+
        		 ((m12*m12) >>12)+
        		 ((m22*m22) >>12));

		// Normalise it
		 m02 = (m02*invmaginv)>>12;
		 m12 = (m12*invmaginv)>>12;
		 m22 = (m22*invmaginv)>>12;

		// Rebuild the Y axis as Z cross X
		m01=  (((m12*m20) >>12) - ((m22*m10)>>12));
		m11=  (((m22*m00) >>12) - ((m02*m20)>>12));
		m21=  (((m02*m10) >>12) - ((m12*m00)>>12));
		
		dirty = true;
	}

	// Set the Y Euler angle, keeping the X and Z angles the matrix has
	public final void setAngleY(int y) {
		if (dirty) {
			extractAngles();
			dirty = false;
		}
		setEulerAngles(angleX, y, angleZ);
	}

	// Set the Euler angles of the matrix
	public final void setEulerAngles (int tx, int ty, int tz) {
        // Building from angles leaves the stored angles exact, so dirty is cleared. If eulerOrder
        // is outside 0 to 5, the angles are stored but the rotation entries are left unchanged.
        angleX = tx;
		angleY = ty;
		angleZ = tz;
		dirty = false;
		int su, sv, sw;
		int cu, cv, cw;
		su = MathUtil.sin(tx);
		sv = MathUtil.sin(ty);
		sw = MathUtil.sin(tz);
		cu = MathUtil.cos(tx);
		cv = MathUtil.cos(ty);
		cw = MathUtil.cos(tz);
		// Each case writes all nine rotation entries. Scale and translation are not touched.
		switch (eulerOrder) {
			case 0: // XYZ
				m00 =       (cv * cw)>>12                                               ; m01 =      -((cv * sw)>>12)                                                 ; m02 =  sv                        ;
				m10 =       ((((cw * su)>>12) * sv)>>12)  +  ((cu * sw)>>12)            ; m11 =       ((cu * cw)>>12)  -  ((((sv * sw)>>12) * su)>>12) ; m12= -( (cv * su) >>12)           ;
				m20 =       -((((cu * cw)>>12) * sv)>>12)  +  ((su * sw)>>12)           ; m21 =       ((cw * su)>>12)  +  ((((sv * sw)>>12) * cu)>>12) ; m22=  (cu * cv) >>12                         ;

				return;
			case 1: // XZY
				m00 =       (cv * cw)>>12                                                ; m01 =       -sw                                   ; m02 =        (cw * sv) >>12                         ;
				m10 =       ((su * sv)>>12)  +  ((((cv * sw)>>12) * cu)>>12)             ; m11 =       (cu * cw)>>12                         ; m12= -((cv * su)>>12)  +  ((((sv * sw)>>12) * cu)>>12)               ;
				m20 =       -((cu * sv)>>12)  +  ((((cv * sw)>>12) * su)>>12)            ; m21 =       (cw * su) >>12                        ; m22=  ((cu * cv)>>12)   +  ((((sv * sw)>>12) * su)>>12)             ;

				return;
			case 2: // YXZ
				m00 =       ((cv * cw)>>12) + ((((su * sw)>>12) * sv)>>12)                      ; m01 =  ((((sv * cw)>>12) * su)>>12) - ((cv * sw)>>12)   ; m02 =  (cu * sv)>>12    ;
				m10 =       (cu * sw)>>12                                                       ; m11 =  (cu * cw)>>12                                    ; m12 = -su    ;
				m20 =       -((sv * cw)>>12) + ((((su * sw)>>12) * cv)>>12)                     ; m21 =  ((((cv * cw)>>12) * su)>>12) + ((sv * sw)>>12)   ; m22= (cu * cv)>>12                       ;
				return;
			case 3: // YZX
				m00 =       (cv * cw) >>12                ; m01 =        ((su * sv)>>12) - ((((cu * cv)>>12) * sw)>>12)        ; m02 =       ((cu * sv)>>12) + ((((cv * su)>>12) * sw)>>12)              ;
				m10 =       sw                            ; m11 =        (cu * cw)>>12                                         ; m12 =      -((cw * su)>>12)                                     ;
				m20 =       -((cw * sv)>>12)              ; m21 =        ((cv * su)>>12) + ((((cu * sv)>>12) * sw)>>12)        ; m22=        ((cu * cv)>>12) - ((((su * sv)>>12) * sw)>>12)             ;
				return;

			case 5: // ZYX
				m00 =        (cv * cw)>>12                                         ; m01 =        ((((cw * sv)>>12) * su)>>12) - ((cu * sw)>>12)    ; m02 =        ((((cw * sv)>>12) * cu)>>12) + ((su * sw)>>12)     ;
				m10 =        (cv * sw)>>12                                         ; m11 =        ((cu * cw)>>12) + ((((sv * sw)>>12) * su)>>12)    ; m12 =       -((cw * su)>>12) + ((((sv * sw)>>12) * cu)>>12)           ;
				m20 =        -sv                                                   ; m21 =        (cv * su)>>12                                     ; m22=    (cu * cv)>>12            ;

				return;
			case 4: // ZXY
				m00 =        ((cv * cw)>>12)  -  ((((su * sv)>>12) * sw)>>12)      ; m01 =       -((cu * sw)>>12)                                   ; m02 =   ((cw * sv)>>12) + ((((cv * su)>>12) * sw)>>12)                              ;
				m10 =        ((((su * sv)>>12) * cw)>>12) + ((cv * sw)>>12)        ; m11 =       (cu * cw)>>12                                      ; m12 =  -((((cv * su)>>12) * cw)>>12) + ((sv * sw)>>12)                             ;
				m20 =        -((cu * sv)>>12)                                      ; m21 =        su                                                ; m22= (cu * cv)>>12                            ;

				return;
		}
	}

	/**
	 * Returns the cached angle, extracting it first if the rotation changed since the angles were
	 * last known.
	 */
	public final int getAngleY() {
		if (dirty) {
			extractAngles();
			dirty = false;
		}
		return angleY;
	}
	
	private void extractAngles() {
		// Each case reads the middle angle from the single entry that is its sine. At or beyond
		// ±2048 the other two angles cannot be separated, so the last angle is fixed at 0 and the
		// first takes the whole rotation. An order outside 0 to 5 leaves the angles unchanged.
		switch (eulerOrder) {
			case 0: // XYZ
				angleY = MathUtil.asin(m02);
				if (angleY < 2048) {
					if (angleY > -2048) {
						angleX =  MathUtil.atan2(-m12,m22);
						angleZ =  MathUtil.atan2(-m01,m00);
					}
					else {
						angleX =  -MathUtil.atan2(m10,m11);
						angleZ = 0;
					}
				} else {
					angleX =  MathUtil.atan2(m10,m11);
					angleZ = 0;
				}
				return;
			case 1: // XZY
				angleZ =  MathUtil.asin(-m01);
				if (angleZ < 2048) {
					if (angleZ > -2048) {
						angleX =  MathUtil.atan2(m21,m11);
						angleY =  MathUtil.atan2(m02,m00);
					} else {
						angleX =  -MathUtil.atan2(-m20,m22);
						angleY = 0;
					}
				} else {
					angleX =  MathUtil.atan2(-m20,m22);
					angleY = 0;
				}
				return;	
			case 2: // YXZ
				angleX =  MathUtil.asin(-m12);
				if (angleX < 2048) {
					if (angleX > -2048) {
						angleY = MathUtil.atan2(m02,m22);
						angleZ =  MathUtil.atan2(m10,m11);
					} else {
						angleY =  -MathUtil.atan2(-m01,m00);
						angleZ = 0;
					}
				} else {
					angleY =  MathUtil.atan2(-m01,m00);
					angleZ = 0;
				}
				return;
			case 3: // YZX
				angleZ =  MathUtil.asin(m10);
				if (angleZ < 2048) {
					if (angleZ > -2048) {
						angleY = MathUtil.atan2(-m20,m00);
						angleX =  MathUtil.atan2(-m12,m11);
					} else {
						angleY =  -MathUtil.atan2(m21,m22);
						angleX = 0;
					}
				} else {
					angleY =  MathUtil.atan2(m21,m22);
					angleX = 0;
				}
				return;
			case 4: // ZXY
				angleX =  MathUtil.asin(m21);
				if (angleX < 2048) {
					if (angleX > -2048) {
						angleZ = MathUtil.atan2(-m01,m11);
						angleY =  MathUtil.atan2(-m20,m22);
					} else {
						angleZ =  -MathUtil.atan2(m02,m00);
						angleY = 0;
					}
				} else {
					angleZ =  MathUtil.atan2(m02,m00);
					angleY = 0;
				}
				return;
			case 5: // ZYX
				angleY =  MathUtil.asin(-m20);
				if (angleY < 2048) {
					if (angleY > -2048) {
						angleZ = MathUtil.atan2(m10,m00);
						angleX =  MathUtil.atan2(m21,m22);
					} else {
						angleZ =  -MathUtil.atan2(-m01,m02);
						angleX = 0;
					}
				} else {
					angleZ = MathUtil.atan2(-m01,m02);
					angleX = 0;
				}
				return;
		}
	}
	
	// Set the rotation of the matrix from a rotation/quaternion of x, y, z and w.
	// NOTE: Doesn't update the scale or translation of the matrix.
	public final void setFromQuaternionParts( int x, int y, int z, int w ){
		// The quaternion must be unit length in 4096 units. Doubling first makes every product
		// below equal 2xy and similar terms after a single shift.
		int x2 = x + x ; int y2 = y + y; int z2 = z + z;
		int xx = (x * x2)>>12;  int xy =  (x * y2)>>12;  int xz =  (x * z2)>>12;
		int yy = (y * y2)>>12;  int yz = (y * z2)>>12;  int zz =  (z * z2)>>12;
		int wx = (w * x2)>>12; int wy = (w * y2)>>12;	int wz = (w * z2)>>12;

		m00 = 4096 - yy - zz; m01= xy - wz;      m02= xz + wy;
		m10 = xy + wz;  m11 = 4096 - xx - zz;  m12= yz - wx;
		m20   = xz - wy;   m21 = wx + yz;   m22 = 4096 - xx - yy;
		dirty = true;
	}
	
	public final void setFromQuaternion(Quaternion q){
		setFromQuaternionParts(q.x, q.y, q.z, q.w);
	}

	// quaternion impl
	private int nextAxis(int i) {
		// This cycles 0 to 1, 1 to 2, and 2 to 0, giving the two axes that follow i.
		return i < 2 ? i + 1 : 0;
	}
	
	/**
	 * The index is row + column*3, so i*4 picks the diagonal and i + j*3 picks row i, column j.
	 * Any other index returns 0.
	 */
	private final int getMatrixEntry(int i) {
		switch(i) {
			case 0: return m00;
			case 1: return m10;
			case 2: return m20;
			case 3: return m01;
			case 4: return m11;
			case 5: return m21;
			case 6: return m02;
			case 7: return m12;
			case 8: return m22;
		}
		return 0;
	}

	public final Quaternion toQuaternion(Quaternion q) {
		int t;
		// Check the diagonal
		if( (t = 4096+m00+m11+m22) > 0) {
			// Set w
			int s = MathUtil.sqrt( (long) t );
			q.w = s>>1;
			// Set x, y and z
			int is = 8388608/s;
			q.x = ((m21-m12)*is)>>12;
			q.y = ((m02-m20)*is)>>12;
			q.z  = ((m10-m01)*is)>>12;
			return q;
		}
		else
		{
			int i = 0; 
			// When the trace is not positive, the largest diagonal entry is used as the pivot,
			// which keeps the square root argument as large as possible.
			if (m11 > m00) i = 1;
			if (m22 > getMatrixEntry(i*4)) i = 2;
			int j = nextAxis(i);
			int k = nextAxis(j);
			int s = MathUtil.sqrt((long)(4096+getMatrixEntry(i*4) - getMatrixEntry(j*4) - getMatrixEntry(k*4)) );
			switch (i) {
				case 0: q.x = s>>1 ; break;
				case 1: q.y = s>>1 ; break;
				case 2: q.z = s>>1 ; break;
			}
			// Guards the division; with s = 0 the remaining components come out as 0.
			if (s != 0)
				s = 8388608/s;
			
			switch (j) {
				case 0: q.x = ((getMatrixEntry(i+j*3)+getMatrixEntry(j+i*3))*s)>>12 ; break; 
				case 1: q.y = ((getMatrixEntry(i+j*3)+getMatrixEntry(j+i*3))*s)>>12 ; break;
				case 2: q.z = ((getMatrixEntry(i+j*3)+getMatrixEntry(j+i*3))*s)>>12 ; break;
			}
			
			switch (k) {
				case 0: q.x = ((getMatrixEntry(i+k*3)+getMatrixEntry(k+i*3))*s)>>12 ; break;
				case 1: q.y = ((getMatrixEntry(i+k*3)+getMatrixEntry(k+i*3))*s)>>12 ; break;
				case 2: q.z = ((getMatrixEntry(i+k*3)+getMatrixEntry(k+i*3))*s)>>12 ; break;
			}
			q.w = ((getMatrixEntry(k+j*3) - getMatrixEntry(j+k*3))*s)>>12 ;
		}
		return q;
	}

	public final Quaternion toQuaternion()	{
		return toQuaternion( new Quaternion() );
	}
	
	// Scale the matrix by x, y and z
	public final void scale(int x, int y, int z) {
		// Multiplies the existing scale; 2048 halves it and 4096 leaves it unchanged.
		scaleX = (scaleX*x)>>12;
		scaleY = (scaleY*y)>>12;
		scaleZ = (scaleZ*z)>>12;
	}

	// Set the scale of the matrix
	public final void setScale(int x, int y, int z) {
		scaleX = x;
		scaleY = y;
		scaleZ = z;
	}
	
	// Get the current Scale of the matrix
	public final Vector3D getScale(Vector3D s) {
		s.xComponent = scaleX;
		s.yComponent = scaleY;
		s.zComponent = scaleZ;
		return s;
	}
	
	// Invert a matrix and put in the matrix supplied
	public final FixedMatrix invertInto(FixedMatrix m) {
		// Inverting assumes the rotation part is orthonormal, so its inverse is its transpose;
		// only scale needs dividing. 16777216 is 4096*4096, so dividing it by a fixed-point scale
		// gives the fixed-point reciprocal: a scale of 8192 (2.0) becomes 2048 (0.5). A zero scale
		// throws ArithmeticException.
		m.scaleX = 16777216/scaleX;
		m.scaleY = 16777216/scaleY;
		m.scaleZ = 16777216/scaleZ;

		// The rotation part is transposed
		m.m00 = m00;
		m.m01 = m10;
		m.m02 = m20;
		m.m10 = m01;
		m.m11 = m11;
		m.m12 = m21;
		m.m20 = m02;
		m.m21 = m12;
		m.m22 = m22;

		// The inverse translation is minus the transposed rotation applied to the old translation,
		// then scaled by the reciprocal scale. The transposed entries are read back from m, so the
		// rotation copy above must run first.
		m.transX = m.scaleX*(-(m.m00*transX>>12) - (m.m01*transY>>12) - (m.m02*transZ>>12))>>12;
		m.transY = m.scaleY*(-(m.m10*transX>>12) - (m.m11*transY>>12) - (m.m12*transZ>>12))>>12;
		m.transZ = m.scaleZ*(-(m.m20*transX>>12) - (m.m21*transY>>12) - (m.m22*transZ>>12))>>12;
		m.dirty = true;
		return m;
	}

	// Set the axes (not re-orthonormalised)
	public final void setAxes (Vector3D xAxis, Vector3D yAxis, Vector3D zAxis) {
		// The vectors are written as columns. They are not checked or normalised, so invertInto
		// and inverseTransformPoint are only correct if they are orthonormal.
		m00 = xAxis.xComponent;
		m01 = yAxis.xComponent;
		m02 = zAxis.xComponent;
		m10 = xAxis.yComponent;
		m11 = yAxis.yComponent;
		m12 = zAxis.yComponent;
		m20 = xAxis.zComponent;
		m21 = yAxis.zComponent;
		m22 = zAxis.zComponent;
		dirty = true;
	}

	// Create an array of floats from the matrix
	public final void toFloatArray(float[] d){
		// The output is row-major, with translation in the last column. Scale and rotation are
		// both 4096-based, so their product is divided by 4096*4096 = 16777216. For example,
		// 4096*4096 gives 1.0.
		d[0] = scaleX*m00* ((float)1/16777216);  d[1]  = scaleY*m01* ((float)1/16777216);  d[2]  = scaleZ*m02* ((float)1/16777216);   d[3]  = transX;
		d[4]  = scaleX*m10* ((float)1/16777216); d[5]  = scaleY*m11* ((float)1/16777216);  d[6]  = scaleZ*m12* ((float)1/16777216);   d[7]  = transY;
		d[8] = scaleX*m20* ((float)1/16777216); d[9]  = scaleY*m21* ((float)1/16777216);  d[10]  = scaleZ*m22* ((float)1/16777216);   d[11] = transZ;
		d[12]=0f;                            d[13] = 0f;                                 d[14]=0f;                                 d[15] =1;
	}

	public final String toString()
	{
		String str = "";
		// Scaled entries shifted back to 4096 units, one matrix row per line.
		str += "|\t" + (scaleX*m00>>12) + ",\t" + (scaleY*m01>>12) + ",\t" + (scaleZ*m02>>12) + ",\t" + transX + "\t|\n";
		str += "|\t" + (scaleX*m10>>12) + ",\t" + (scaleY*m11>>12) + ",\t" + (scaleZ*m12>>12) + ",\t" + transY + "\t|\n";
		str += "|\t" + (scaleX*m20>>12) + ",\t" + (scaleY*m21>>12) + ",\t" + (scaleZ*m22>>12) + ",\t" + transZ + "\t|\n";
		return str;
	}

	// Functions for use transforming entities
	
	// Transform by the matrix in place
	public final Vector3D transformPoint(Vector3D transformThis) {
		int x = transformThis.xComponent;
		int y = transformThis.yComponent;
		int z = transformThis.zComponent;
		// Scale is folded into each rotation entry before the point is multiplied. The integer
		// products can overflow for large coordinates.
		transformThis.xComponent =        
				( ( ( ( scaleX*m00 )>>12 ) * x ) >>12 ) +
				( ( ( ( scaleY*m01 )>>12 ) * y ) >>12 ) +
				( ( ( ( scaleZ*m02 )>>12 ) * z ) >>12 ) + transX;
		transformThis.yComponent =        
				( ( ( ( scaleX*m10 )>>12 ) * x ) >>12 ) +
				( ( ( ( scaleY*m11 )>>12 ) * y ) >>12 ) +
				( ( ( ( scaleZ*m12 )>>12 ) * z ) >>12 ) + transY;
		transformThis.zComponent =        
				( ( ( ( scaleX*m20 )>>12 ) * x ) >>12 ) +
				( ( ( ( scaleY*m21 )>>12 ) * y ) >>12 ) +
				( ( ( ( scaleZ*m22 )>>12 ) * z ) >>12 ) + transZ;
		return transformThis;
	}

	
	// Transform by the matrix with enhanced precision.
	public final Vector3D transformPointPrecise(Vector3D transformThis, Vector3D result){
		// Only the multiply by the coordinate is widened to long. The scale times rotation product
		// is still an int.
		long resultX =
				( ( ( ( scaleX*m00 )>>12 ) * (long)transformThis.xComponent ) >>12 ) +
				( ( ( ( scaleY*m01 )>>12 ) * (long)transformThis.yComponent ) >>12 ) +
				( ( ( ( scaleZ*m02 )>>12 ) * (long)transformThis.zComponent ) >>12 ) + transX;
		long resultY =
				( ( ( ( scaleX*m10 )>>12 ) * (long)transformThis.xComponent ) >>12 ) +
				( ( ( ( scaleY*m11 )>>12 ) * (long)transformThis.yComponent ) >>12 ) +
				( ( ( ( scaleZ*m12 )>>12 ) * (long)transformThis.zComponent ) >>12 ) + transY;
		long resultZ =
				( ( ( ( scaleX*m20 )>>12 ) * (long)transformThis.xComponent ) >>12 ) +
				( ( ( ( scaleY*m21 )>>12 ) * (long)transformThis.yComponent ) >>12 ) +
				( ( ( ( scaleZ*m22 )>>12 ) * (long)transformThis.zComponent ) >>12 ) + transZ;
	
		
		result.xComponent = (int)resultX;
		result.yComponent = (int)resultY;
		result.zComponent = (int)resultZ;
		return result;
	}

	// Rotate by the matrix (no scale or translation) and place in result
	public final Vector3D rotateVector(Vector3D transformThis, Vector3D result) {

		result.xComponent =       ( (m00 * transformThis.xComponent)  >>12) +
				( (m01 * transformThis.yComponent)  >>12) +
				( (m02 * transformThis.zComponent)  >>12) ;

		result.yComponent =       ( (m10 * transformThis.xComponent)  >>12) +
				( (m11 * transformThis.yComponent)  >>12) +
				( (m12 * transformThis.zComponent)  >>12) ;

		result.zComponent =       ( (m20 * transformThis.xComponent)  >>12) +
				( (m21 * transformThis.yComponent)  >>12) +
				( (m22 * transformThis.zComponent)  >>12) ;

		return result;
	}
	
	// Rotate with enhanced precision.
	public final Vector3D rotateVectorPrecise(Vector3D transformThis, Vector3D result) {

		// Full 64-bit products, so coordinates far beyond the int-safe range can be rotated, as
		// long as each result fits in an int.
		long rx =    (((long)m00 * (long)transformThis.xComponent)  >>12) +
				     (((long)m01 * (long)transformThis.yComponent)  >>12) +
				     (((long)m02 * (long)transformThis.zComponent)  >>12) ;

		long ry =    (((long)m10 * (long)transformThis.xComponent)  >>12) +
				     (((long)m11 * (long)transformThis.yComponent)  >>12) +
				     (((long)m12 * (long)transformThis.zComponent)  >>12) ;

		long rz =    (((long)m20 * (long)transformThis.xComponent)  >>12) +
				     (((long)m21 * (long)transformThis.yComponent)  >>12) +
				     (((long)m22 * (long)transformThis.zComponent)  >>12) ;

		result.xComponent = (int) rx;
		result.yComponent = (int) ry;
		result.zComponent = (int) rz;

		return result;
	}

	
	// Utility functions that can be handy to have
	
	// Rotate a set of vectors (no scale or translation)
	public final Vector3D[] transformPoints(Vector3D[] transformThese, Vector3D[] results) {
		// Only the rotation is applied, with no scale or translation. The loop runs over
		// results.length, so transformThese must be at least as long, and every results element
		// must be non-null.
		for (int i = results.length-1; i>=0; i--) {	
			results[i].xComponent =        ( (m00 * transformThese[i].xComponent) >>12)  +
					( (m01 * transformThese[i].yComponent) >>12)  +
					( (m02 * transformThese[i].zComponent) >>12) ;

			results[i].yComponent =        ( (m10 * transformThese[i].xComponent) >>12)  +
					( (m11 * transformThese[i].yComponent) >>12)  +
					( (m12 * transformThese[i].zComponent) >>12) ;

			results[i].zComponent =        ( (m20 * transformThese[i].xComponent) >>12)  +
					( (m21 * transformThese[i].yComponent) >>12)  +
					( (m22 * transformThese[i].zComponent) >>12) ;      
		}
		return results;
	}

	
	// Inverse transform a point
	public final Vector3D inverseTransformPoint (Vector3D transformThis) {
		// These locals shadow the fields and hold the reciprocal scales, 16777216 = 4096*4096. A
		// zero field scale throws ArithmeticException.
		int scaleX = 16777216/this.scaleX;
		int scaleY = 16777216/this.scaleY;
		int scaleZ = 16777216/this.scaleZ;

		// Calculate the translation component
		int invTx = scaleX*(-(m00*transX>>12) - (m10*transY>>12) - (m20*transZ>>12))>>12;
		int invTy = scaleY*(-(m01*transX>>12) - (m11*transY>>12) - (m21*transZ>>12))>>12;
		int invTz = scaleZ*(-(m02*transX>>12) - (m12*transY>>12) - (m22*transZ>>12))>>12;


		int x = transformThis.xComponent;
		int y = transformThis.yComponent;
		int z = transformThis.zComponent;
		// Indices are read transposed here (m00, m10, m20 for x), which inverts the rotation for
		// an orthonormal matrix.
		transformThis.xComponent = ( ((scaleX*m00>>12)*x>>12) + ((scaleY*m10>>12)*y>>12) + ((scaleZ*m20>>12)*z>>12) ) + invTx;
		transformThis.yComponent = ( ((scaleX*m01>>12)*x>>12) + ((scaleY*m11>>12)*y>>12) + ((scaleZ*m21>>12)*z>>12) ) + invTy;
		transformThis.zComponent = ( ((scaleX*m02>>12)*x>>12) + ((scaleY*m12>>12)*y>>12) + ((scaleZ*m22>>12)*z>>12) ) + invTz;
		return transformThis;
	}
	
	// Names the game code uses for the methods above
	public final void multiply(FixedMatrix m) { multiplyBy(m); }
	public final void setRotation(int x, int y, int z) { setEulerAngles(x, y, z); }
	public final void rotate(int x, int y, int z) { addAngles(x, y, z); }
	public final void setDirection(Vector3D direction) { lookAt(direction); }
	public final Vector3D transform(Vector3D direction, Vector3D result) { return rotateVector(direction, result); }

	// Point the Z axis at the direction given, leaving the Y axis (almost) upright
	// Use a static variable to prevent allocations in this method
	public final void lookAt(Vector3D direction) {
		 // scratch is static, so every instance shares it. The direction is normalised into it,
		 // leaving the argument unchanged.
		 scratch.setFrom(direction);
		 scratch.normalize();
		 m02 =   scratch.xComponent;
		 m12 =   scratch.yComponent;
		 m22 =   scratch.zComponent;

		 // World up (0, 4096, 0) is used as a temporary Y to derive X = up cross Z. A direction
		 // parallel to Y gives a zero cross product here.
		 m01 =  0;
		 m11 =  4096;
		 m21 =  0;

		 m00 =  ((m11 * m22)>>12) - ((m21 * m12)>>12);
		 m10 = ((m21 * m02)>>12) - ((m01*m22)>>12);
		 m20  = ((m01*m12)>>12) - ((m11*m02)>>12);
		 
		 scratch.xComponent = m00;
		 scratch.yComponent = m10;
		 scratch.zComponent = m20;
		 
		 scratch.normalize();
		 
		 m00 = scratch.xComponent;
		 m10 = scratch.yComponent;
		 m20  = scratch.zComponent;

		 // Y is rebuilt as Z cross X so that it is perpendicular to the new forward, which is why
		 // it is only almost upright.
		 m01  =  ((m12 * m20)>>12) - ((m22 * m10)>>12);
		 m11  =  ((m22 * m00)>>12) - ((m02 * m20)>>12);
		 m21  =  ((m02 * m10)>>12) - ((m12 * m00)>>12);
		 
		 scratch.xComponent = m01;
		 scratch.yComponent = m11;
		 scratch.zComponent = m21;
		 
		 scratch.normalize();
		 
		 m01 = scratch.xComponent;
		 m11 = scratch.yComponent;
		 m21 = scratch.zComponent;
	}
	
}
