/**
 * Abstract camera node holding lens settings, viewport size and six frustum planes. cornerOffsets
 * are plane normals in camera space, cornerPoints the same normals after the world transform, and
 * planeDistances holds one offset per plane.
 */
public abstract class Camera extends NodeBase {

    // Lens parameters
    public int distance;
    public int farClip, nearClip;

    // Viewport dimensions
    public int screenWidth, screenHeight;

    // Cached projection factors
    public int focalX, focalY;

    // Frustum data
    public int[] planeDistances;
    public Vector3D[] cornerPoints;
    public Vector3D[] cornerOffsets;

    // Temporaries
    public static Vector3D tmpUp = new Vector3D();
    /**
     * These temporaries are static, so every camera shares them and updateTransform overwrites
     * them on each call.
     */
    public static Vector3D tmpForward = new Vector3D();
    public static Vector3D tmpRight = new Vector3D();

    /**
     * Planes 0 and 1 lie along -z and +z with length 4096, which is 1.0 in the 12-bit fixed point
     * used by the >> 12 shifts.
     */
    public Camera(int width, int height, int fov, int farClip, int nearClip) {
        cornerOffsets = new Vector3D[6];
        cornerPoints = new Vector3D[6];
        for (int i = cornerPoints.length - 1; i >= 0; --i) {
            cornerPoints[i] = new Vector3D();
        }
        planeDistances = new int[6];

        // Plane normals along the view axis; the four side planes are set in setLens
        cornerOffsets[0] = new Vector3D( 0,  0, -4096);
        cornerOffsets[1] = new Vector3D( 0,  0,  4096);
        cornerOffsets[2] = new Vector3D();
        cornerOffsets[3] = new Vector3D();
        cornerOffsets[4] = new Vector3D();
        cornerOffsets[5] = new Vector3D();

        // Setup viewport
        screenWidth = width;
        screenHeight = height;
        // This must run after the screen size is set, because setLens divides by screenHeight. A
        // height of 0 throws ArithmeticException.
        setLens(fov, farClip, nearClip);
    }

    /**
     * The arrays and their Vector3D elements are new, so setLens and update on the copy leave the
     * original's planes alone.
     */
    public Camera(Camera original) {
        super(original);
        distance     = original.distance;
        farClip      = original.farClip;
        nearClip     = original.nearClip;

        // Copy corner arrays
        cornerPoints = new Vector3D[original.cornerPoints.length];
        cornerOffsets = new Vector3D[original.cornerOffsets.length];
        planeDistances = new int[original.planeDistances.length];
        System.arraycopy(original.cornerPoints, 0, cornerPoints, 0, original.cornerPoints.length);
        System.arraycopy(original.cornerOffsets, 0, cornerOffsets, 0, original.cornerOffsets.length);
        System.arraycopy(original.planeDistances, 0, planeDistances, 0, original.planeDistances.length);
        for (int i = cornerPoints.length - 1; i >= 0; --i) {
            cornerPoints[i] = new Vector3D(cornerPoints[i]);
            cornerOffsets[i] = new Vector3D(cornerOffsets[i]);
        }

        // Copy focal lengths
        focalX       = original.focalX;
        focalY       = original.focalY;

        // Copy dimensions
        screenWidth  = original.screenWidth;
        screenHeight = original.screenHeight;
    }

    public final void update(boolean forceDirty) {
        // The matrix and planes are rebuilt only when the node is dirty or the caller forces it.
        if (!dirty && !forceDirty) return;

        // Update world matrix
        if (parent != null) {
            matrix = parent.matrix.multiplyInto(localTransform, worldMatrix());
        } else {
            matrix.copyFrom(localTransform);
        }

        // Transform corner offsets with rotation and position
        cornerPoints = matrix.transformPoints(cornerOffsets, cornerPoints);

        // Rebuild orientation vectors from current rotation
        tmpUp = matrix.getTranslation(tmpUp);
        tmpForward = matrix.getAxisZ(tmpForward);
        tmpRight.setFrom(tmpForward);

        // Build the far and near planes
        tmpForward.scale(-farClip);
        tmpRight.scale(-nearClip);
        tmpForward.addAssign(tmpUp);
        tmpRight.addAssign(tmpUp);

        // Store plane distances in fixed-point
        planeDistances[0] = tmpForward.dotFixed(cornerPoints[0]);
        // Each planeDistances entry pairs with the cornerPoints entry at the same index, and
        // visibility reads them that way.
        planeDistances[1] = tmpRight.dotFixed(cornerPoints[1]);
        planeDistances[2] = tmpUp.dotFixed(cornerPoints[2]);
        planeDistances[3] = tmpUp.dotFixed(cornerPoints[3]);
        planeDistances[4] = tmpUp.dotFixed(cornerPoints[4]);
        planeDistances[5] = tmpUp.dotFixed(cornerPoints[5]);

        dirty = false;
        forceUpdate = false;
    }

    public void setLens(int fov, int far, int near) {
        distance = fov;
        farClip = far;
        nearClip = near;

        // Sine and cosine of half the field of view
        int direction = MathUtil.sin(fov >> 1);
        int angle = MathUtil.cos(fov >> 1);

        // Update corner offsets for edge planes (left, right, up, down)
        cornerOffsets[2].set(angle, 0, -direction);
        cornerOffsets[3].set(-angle, 0, -direction);
        cornerOffsets[4].set(0, -angle, -direction);
        cornerOffsets[5].set(0, angle, -direction);

        // Focal length calc
        focalX = (direction << 12) / angle;
        // focalX is sin/cos of the half angle in 12-bit fixed point: sin 2048 and cos 3547 give
        // 2364, and a cosine of 0 throws. focalY multiplies by the aspect before the shift:
        // 320x240 gives 5461 and then 3151.
        focalY = focalX * (((screenWidth << 12) / screenHeight)) >> 12;
    }

    /**
     * The value passed in becomes the field-of-view argument of setLens.
     */
    public final void setDistance(int distance) { setLens(distance, farClip, nearClip); }

    /**
     * Returns true only for points no farther than farClip that land inside the screen rectangle.
     */
    public final boolean projectToScreen(Vector3D output) {
        Vector3D projected;

        // Reject points beyond the far clip distance
        if ((projected = matrix.inverseTransformPoint(output)).zComponent > farClip) {
            return false;
        }

        // Divide by distance for perspective projection
        int dy = (focalY * projected.zComponent) >> 12;
        // Both divisors scale with depth, so a depth of 0 makes them zero and the point is
        // rejected.
        int dx = (focalX * projected.zComponent) >> 12;

        // Avoid division by zero
        if (dy == 0 || dx == 0) return false;

        // Map to pixel coordinates
        projected.xComponent = -(((((projected.xComponent << 11) / dy) * screenWidth) >> 12) - (screenWidth >> 1));
        // Each axis maps plus or minus its divisor to the screen edges, centred at half the size.
        // x is mirrored: x equal to dy gives 0, and x equal to -dy gives screenWidth, which the
        // bounds test rejects.
        projected.yComponent = ((((projected.yComponent << 11) / dx) * screenHeight) >> 12) + (screenHeight >> 1);

        // Check if inside screen bounds
        if (projected.xComponent < 0 || projected.yComponent < 0 ||
            projected.xComponent >= screenWidth || projected.yComponent >= screenHeight) {
            return false;
        }

        return true;
    }

    /**
     * Returns 0 when outside, 1 when crossing a plane and 2 when inside. Planes are tested from 5
     * down to 0, and the first plane that decides ends the test.
     */
    public final byte visibility(BoundingSphere sphere) {
        // Test sphere against all 6 frustum planes
        for (int i = 5; i >= 0; --i) {
            int distance;
            if ((distance = sphere.center.dotFixed(cornerPoints[i]) - planeDistances[i]) < -sphere.radius) {
                return 0;   // Completely outside frustum
            }
            if (MathUtil.abs(distance) < sphere.radius) {
                return 1;   // Intersects frustum boundary
            }
        }
        return 2;           // Completely inside frustum
    }

    /** Layers the camera draws; a node is drawn when its flags share a bit with this mask. */
    public int layerMask = -1;

    /**
     * 0 culls groups against the frustum; 1 or 2 is returned by cull as is, so 2 passes every
     * group through untested.
     */
    private short cullMode;

    public final int getLayerMask(int nodeFlags) {
        return layerMask & nodeFlags;
    }

    public final void setCullMode(short mode) {
        cullMode = mode;
    }

    /** The culling result for a group's bounds: 0 outside, 1 crossing, 2 inside. */
    public final byte cull(BoundingSphere sphere) {
        if (cullMode != 0) {
            return (byte) cullMode;
        }
        return visibility(sphere);
    }

    /** Turns the camera, which looks along its -z axis, towards the point (x, y, z). */
    public final void lookAt(int x, int y, int z) {
        tmpRight.set(localTransform.transX - x, localTransform.transY - y, localTransform.transZ - z);
        localTransform.lookAt(tmpRight);
        invalidate();
    }

    /** Rolls the camera about its view axis, in 4096 units per turn. */
    public final void setRoll(int angle) {
        localTransform.rotateZ(angle);
        invalidate();
    }

    public final void setOrientation(int x, int y, int z) { setRotation(x, y, z); }

    /** Brings the world matrix up to date and returns this camera as the body to measure from. */
    public final Camera refreshBody(Camera previous) {
        update(false);
        return this;
    }

    /** Writes point minus the camera's world position into out. */
    public final Vector3D relativeTo(Vector3D point, Vector3D out) {
        out.set(point.xComponent - matrix.transX, point.yComponent - matrix.transY, point.zComponent - matrix.transZ);
        return out;
    }

    /** The world position that positions made by relativeTo are measured from: the camera's own. */
    public final Vector3D toWorldPosition(Vector3D relative) {
        return matrix.getTranslation(new Vector3D());
    }
    public final void setZoom(int fov) { setDistance(fov); }
    /** Projects a world point to screen pixels in place; false when it is off screen. */
    public final boolean isVisible(Vector3D point) { return projectToScreen(point); }
    /** Writes the view matrix, the inverse of the camera's world matrix, into m. */
    public final FixedMatrix getViewMatrix(FixedMatrix m) { return matrix.invertInto(m); }

    public abstract void render();

    /**
     * The factory always builds a CameraNode.
     */
    public static final Camera create(int w, int h, int fov, int far, int near) {
        return new CameraNode(w, h, fov, far, near);
    }

    /**
     * Attach and detach do nothing for cameras and cannot be overridden.
     */
    public final void traverse(Camera camera, SceneRenderer scene) {} 
    public final void traverseChildren(Camera camera, SceneRenderer scene) {}
}
