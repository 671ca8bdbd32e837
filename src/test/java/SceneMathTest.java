/*
 * Checks the fixed-point maths and the scene graph. Values count 4096 as one and angles count 4096
 * per full turn, so 1024 is a quarter turn. The first tests cover trigonometry, roots, vectors and
 * matrices. Later tests build groups, cameras, chase and aiming helpers, sprites and particles,
 * and check how transforms, bounds and visibility reach from parents to children. Each test builds
 * its own objects, so no state is shared between tests. The helpers near and sameTurn compare
 * results within a tolerance, because fixed-point rounding rarely gives exact values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of the fixed-point maths and the scene graph that the flight rests on. */
public class SceneMathTest {
    /**
     * Passes when the two values differ by at most the tolerance, so a tolerance of 0 demands
     * equality; the message shows both values.
     */
    private static void near(int expected, int actual, int tolerance) {
        assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
    }

    /** Both matrices turn the same vector to the same place. */
    private static void sameTurn(FixedMatrix expected, FixedMatrix actual) {
        // Compares the two rotations through their effect on one vector rather than entry by
        // entry, so two matrices that turn alike pass even if rounding differs; each component may
        // differ by up to 8.
        Vector3D v1 = expected.rotateVector(new Vector3D(1000, 2000, 3000), new Vector3D());
        Vector3D v2 = actual.rotateVector(new Vector3D(1000, 2000, 3000), new Vector3D());
        near(v1.xComponent, v2.xComponent, 8);
        near(v1.yComponent, v2.yComponent, 8);
        near(v1.zComponent, v2.zComponent, 8);
    }

    @Test
    public void sineAndCosineUse4096PerTurnAnd4096ForOne() {
        // sin(1024) is a quarter turn, giving 4096, which is one; -1024 wraps to 3072, and adding
        // 4096 gives the same value again.
        assertEquals(0, MathUtil.sin(0));
        assertEquals(4096, MathUtil.sin(1024));
        assertEquals(0, MathUtil.sin(2048));
        assertEquals(-4096, MathUtil.sin(3072));
        assertEquals(-4096, MathUtil.sin(-1024));
        assertEquals(MathUtil.sin(100), MathUtil.sin(100 + 4096));
        // An eighth of a turn gives 4096 * sqrt(2) / 2 = 2896.3, so one unit of rounding is
        // allowed.
        near(2896, MathUtil.sin(512), 1);
        assertEquals(4096, MathUtil.cos(0));
        assertEquals(-4096, MathUtil.cos(2048));
    }

    @Test
    public void inverseTrigonometryReturnsAngles() {
        // The first argument is the y part: atan2(4096, 0) points straight up, a quarter turn, and
        // the zero vector gives 0 rather than failing.
        assertEquals(1024, MathUtil.atan2(4096, 0));
        assertEquals(2048, MathUtil.atan2(0, -4096));
        assertEquals(-1024, MathUtil.atan2(-4096, 0));
        assertEquals(512, MathUtil.atan2(3000, 3000));
        assertEquals(0, MathUtil.atan2(0, 0));
        assertEquals(1024, MathUtil.asin(4096));
        // 2048 is one half, and asin(0.5) is a twelfth of a turn: 4096 / 12 = 341.3.
        near(341, MathUtil.asin(2048), 1);
        near(-341, MathUtil.asin(-2048), 1);
        // The 17 angles from -1000 to 1000 stay within a quarter turn either side of zero, where
        // asin can return them, so both round trips must come back within 2 units.
        for (int a = -1000; a <= 1000; a += 125) {
            near(a, MathUtil.asin(MathUtil.sin(a)), 2);
            near(a, MathUtil.atan2(MathUtil.sin(a), MathUtil.cos(a)), 2);
        }
    }

    @Test
    public void rootsAreFixedPoint() {
        // The root is taken in fixed point: sqrt(4096) is sqrt(1) = 1, giving 4096, and
        // sqrt(16384) is sqrt(4) = 2, giving 8192.
        assertEquals(4096, MathUtil.sqrt(4096));
        assertEquals(8192, MathUtil.sqrt(16384));
        assertEquals(0, MathUtil.sqrt(0));
        // Bank's distance: sqrt(d * d << 12) >> 12 is d.
        assertEquals(500, MathUtil.sqrt((long) 500 * 500 << 12) >> 12);
        // The inverse root of 1 is 1 and of 4 is one half (2048); zero input gives 0 rather than a
        // division by zero.
        assertEquals(4096, MathUtil.invSqrt(4096));
        assertEquals(2048, MathUtil.invSqrt(16384));
        assertEquals(0, MathUtil.invSqrt(0));
    }

    @Test
    public void vectorsNormalizeToUnitLength() {
        Vector3D v = new Vector3D(3000, 4000, 0);
        // A 3-4-5 triangle: the length of (3000, 4000, 0) is 5000 within rounding.
        near(5000, v.length(), 2);
        v.normalize();
        // Normalizing scales each part by 4096 / 5000: 3000 gives 2457.6 and 4000 gives 3276.8.
        near(2458, v.xComponent, 2);
        near(3277, v.yComponent, 2);
        near(4096, v.length(), 3);
        Vector3D zero = new Vector3D();
        // Normalizing the zero vector leaves it at length 0 instead of dividing by zero.
        zero.normalize();
        assertEquals(0, zero.length());
        Vector3D x = new Vector3D(4096, 0, 0);
        // x cross y gives +z with length 4096, so the cross product is right-handed in these
        // units.
        Vector3D z = x.cross(new Vector3D(0, 4096, 0), new Vector3D());
        assertEquals(4096, z.zComponent);
        // scaleTo sets the length, so a unit z vector becomes 32768, which is eight units.
        Vector3D s = new Vector3D(0, 0, 4096).scaleTo(32768, new Vector3D());
        assertEquals(32768, s.zComponent);
    }

    @Test
    public void matricesRotateInvertAndCompose() {
        FixedMatrix m = new FixedMatrix();
        // A quarter turn about y carries +z onto +x.
        m.setEulerAngles(0, 1024, 0);
        Vector3D out = m.rotateVector(new Vector3D(0, 0, 4096), new Vector3D());
        near(4096, out.xComponent, 1);
        near(0, out.zComponent, 1);

        m.setEulerAngles(300, -500, 200);
        m.setTranslation(1000, -2000, 3000);
        Vector3D p = m.transformPoint(new Vector3D(500, 600, 700));
        // The inverse must undo both the turn and the translation, within 4 units after the
        // rounding of two transforms.
        FixedMatrix inverse = m.invertInto(new FixedMatrix());
        Vector3D back = inverse.transformPoint(new Vector3D(p));
        near(500, back.xComponent, 4);
        near(600, back.yComponent, 4);
        near(700, back.zComponent, 4);
        back = m.inverseTransformPoint(p);
        near(500, back.xComponent, 4);
        near(700, back.zComponent, 4);

        FixedMatrix a = new FixedMatrix();
        a.setTranslation(100, 0, 0);
        FixedMatrix b = new FixedMatrix();
        b.setEulerAngles(0, 1024, 0);
        b.setTranslation(0, 0, 50);
        // The product applies b first and then a. Traced: b turns (0, 0, 4096) to (4096, 0, 0) and
        // adds (0, 0, 50); a then adds 100 in x, giving (4196, 0, 50).
        FixedMatrix ab = a.multiplyInto(b, new FixedMatrix());
        Vector3D q = ab.transformPoint(new Vector3D(0, 0, 4096));
        Vector3D q2 = a.transformPoint(b.transformPoint(new Vector3D(0, 0, 4096)));
        near(q2.xComponent, q.xComponent, 2);
        near(q2.zComponent, q.zComponent, 2);

        FixedMatrix r = new FixedMatrix();
        r.setEulerAngles(100, 200, 300);
        // The y angle reads back as it was set.
        assertEquals(200, r.getAngleY());
        FixedMatrix fromQ = new FixedMatrix();
        // Converting to a quaternion and back must give the same rotation.
        fromQ.setFromQuaternion(r.toQuaternion());
        sameTurn(r, fromQ);
        // Near a half turn 4096 plus the trace is not positive, and the largest diagonal entry
        // leads.
        r.setEulerAngles(-270, 1966, -300);
        fromQ.setFromQuaternion(r.toQuaternion());
        sameTurn(r, fromQ);
    }

    @Test
    public void anglesAreReadFromTheMatrixAfterItTurnsOtherwise() {
        // setAngleY keeps the x angle that a multiply gave the matrix.
        FixedMatrix tilt = new FixedMatrix();
        tilt.setEulerAngles(300, 0, 0);
        FixedMatrix m = new FixedMatrix();
        // A fresh matrix is used elsewhere in these tests as no turn at all, so after the multiply
        // it carries only the tilt's x angle.
        m.multiplyBy(tilt);
        m.setAngleY(200);
        FixedMatrix expected = new FixedMatrix();
        expected.setEulerAngles(300, 200, 0);
        sameTurn(expected, m);
    }

    @Test
    public void groupTransformsReachTheirChildren() {
        NodeGroup group = new NodeGroup();
        // A node with no parent shares one matrix object for world and local, so writing one
        // writes the other.
        Camera camera = Camera.create(240, 320, 800, 100, 31768);
        // A node without a parent writes its world matrix and its local matrix as one.
        assertSame(camera.matrix, camera.localTransform);
        camera.setPosition(0, 0, 500);
        group.addChild(camera);
        group.setPosition(1000, 2000, 3000);
        group.update(false);
        // The world position is the group's position plus the child's offset: z is 3000 + 500 =
        // 3500. The local matrix keeps the 500.
        assertEquals(1000, camera.matrix.transX);
        assertEquals(2000, camera.matrix.transY);
        assertEquals(3500, camera.matrix.transZ);
        assertEquals(500, camera.localTransform.transZ);
        // The update clears the group's dirty flag.
        assertFalse(group.dirty);

        // Turning the group a quarter turn about y carries the child's offset round with it.
        group.setRotation(0, 1024, 0);
        group.update(false);
        // The child's offset (0, 0, 500) turns to (500, 0, 0), so x becomes 1000 + 500 and z stays
        // at 3000.
        near(1500, camera.matrix.transX, 2);
        near(3000, camera.matrix.transZ, 2);

        // Moving the child alone marks the group dirty, so the next update reaches it.
        camera.setPosition(0, 100, 500);
        assertTrue(group.dirty);
        group.update(false);
        // The new local y of 100 is added to the group's 2000.
        assertEquals(2100, camera.matrix.transY);
    }

    @Test
    public void groupBoundsEncloseTheirChildren() {
        NodeGroup group = new NodeGroup();
        Node2 sprite = Node2.createGrid(0, 128, 32, 0, 64, 32, 400, 15, (byte) 2);
        sprite.setPosition(3000, 0, 0);
        group.addChild(sprite);
        group.update(true);
        // The child's bounds are centred at its world position.
        assertEquals(3000, sprite.bounds.center.xComponent);
        assertEquals(200, sprite.bounds.radius);
        BoundingSphere bounds = group.bounds;
        // A centre of 1600 and radius 1600 is the sphere from x = 0 to x = 3200, the child's far
        // edge at 3000 + 200, so the group's bounds also reach its own origin.
        assertTrue(bounds.radius >= 1600);
        near(1600, bounds.center.xComponent, 1);
    }

    @Test
    public void camerasSeeWhatIsInFrontOfThem() {
        Camera camera = Camera.create(240, 320, 800, 100, 31768);
        camera.update(true);
        // The camera looks along its -z axis.
        BoundingSphere ahead = new BoundingSphere();
        ahead.set(0, 0, -5000, 100);
        // The test expects 2 for a sphere straight ahead and 0 for one behind.
        assertEquals(2, camera.visibility(ahead));
        BoundingSphere behind = new BoundingSphere();
        behind.set(0, 0, 5000, 100);
        assertEquals(0, camera.visibility(behind));
        // A copy with a narrower lens leaves the original's planes alone.
        BoundingSphere aside = new BoundingSphere();
        aside.set(-2000, 0, -5000, 100);
        assertEquals(2, camera.visibility(aside));
        Camera narrow = (Camera) camera.copy();
        narrow.setLens(200, 100, 31768);
        narrow.update(true);
        // Updating the original after the copy shows that the copy's new lens did not change the
        // original's planes; the sphere off to the side is lost only to the narrow copy.
        camera.update(true);
        assertEquals(2, camera.visibility(aside));
        assertEquals(0, narrow.visibility(aside));
        Vector3D point = new Vector3D(0, 0, -5000);
        // A point straight ahead projects to (120, 160), half of the first two numbers given to
        // create.
        assertTrue(camera.projectToScreen(point));
        assertEquals(120, point.xComponent);
        assertEquals(160, point.yComponent);
    }

    @Test
    public void aimedNodesGetPerpendicularUnitAxes() {
        // The chase camera above and behind its target looks down at it: the target's up is not
        // perpendicular to the view, yet the camera's axes come out unit length.
        Camera target = Camera.create(240, 320, 800, 100, 31768);
        Camera chase = Camera.create(240, 320, 800, 100, 31768);
        chase.setPosition(0, 3000, -3000);
        ChaseCamera follower = new ChaseCamera(target, chase);
        follower.setCameraPosition(new Vector3D(0, 3000, -3000));
        follower.update();
        // The chase camera's y axis must keep unit length, 4096, within 8, even though the
        // target's up is not perpendicular to the view.
        near(4096, chase.localTransform.getAxisY(new Vector3D()).length(), 8);

        // Aimed along (1, 0, 1), the tip's x axis is up x direction, whose components sum to 0.
        NodeGroup group = new NodeGroup();
        Camera tip = Camera.create(240, 320, 800, 100, 31768);
        tip.setPosition(1000, 0, 1000);
        group.addChild(tip);
        Camera bone = Camera.create(240, 320, 800, 100, 31768);
        group.update(true);
        bone.update(true);
        new IkConstraint(bone, tip).update();
        Vector3D x = tip.localTransform.getAxisX(new Vector3D());
        // The direction (1, 0, 1) and up (0, 1, 0) give up x direction = (1, 0, -1); normalized,
        // that is (2896, 0, -2896).
        near(2896, x.xComponent, 4);
        near(0, x.yComponent, 4);
        near(-2896, x.zComponent, 4);
    }

    /** A texture set holding one texture. */
    private static TextureSet oneTexture() {
        // Builds the set with one Texture2D in its array, enough for accept to find a texture.
        TextureSet texture = new TextureSet(null);
        texture.textures = new javax.microedition.m3g.Texture2D[] {
                new javax.microedition.m3g.Texture2D(new javax.microedition.m3g.Image2D(javax.microedition.m3g.Image2D.RGBA, null))};
        return texture;
    }

    @Test
    public void copiedSpritesAndQuadsTakeATexture() {
        // The test has no asserts: it passes when accepting a texture on the copied quad and on
        // the sprite's frame does not throw.
        TextureSet texture = oneTexture();
        ((Node2) new QuadMesh(0, 2, (byte) 2).copy()).accept(texture);
        ((Node2) Node2.createGrid(0, 128, 32, 0, 64, 32, 400, 15, (byte) 2).createFrame()).accept(texture);
    }

    @Test
    public void dustGrowsToFullOpacityBeforeItFades() {
        TextureSet texture = oneTexture();
        // Timers start between 900 and 1099, so about half of them start at or above the delay.
        DustParticles dust = new DustParticles(40, texture, 96, 0, 127, 32, 128, 400, 1000, 200, (byte) 2);
        // Four updates of 50 add 200 to each timer.
        for (int frame = 0; frame < 4; frame++) {
            dust.update(50);
        }
        int[] colors = ((Billboard) dust.mesh).colors;
        for (int i = 0; i < colors.length; i++) {
            // -1 is 0xFFFFFFFF, with every channel, alpha included, at full value, so every
            // particle must be fully opaque after these updates.
            assertEquals(-1, colors[i]);
        }
    }
}
