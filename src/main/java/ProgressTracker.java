import java.util.Vector;

/**
 * Tracks engagements with the level's primary units and drives the camera through them.
 *
 * The tracker is armed after each engagement, which lets the gameplay screen show the mission's
 * task, and reset when that task is closed. When an enabled primary unit comes within
 * ENGAGE_RANGE of the player's vehicle for the first time, an engagement starts: the tracker
 * becomes active, the look-at constraint turns the camera towards the unit, and update reports
 * combat, so the gameplay screen stops taking driving keys and shows the combat HUD (show). After
 * SHOW_TIME milliseconds, or once the unit's hull is gone and the tracker has been locked for
 * LOCK_TIME milliseconds, the engagement ends, the camera returns to its default mode and the
 * tracker is armed again, so the player can fight. skip ends an engagement at once. Each unit is
 * engaged once.
 *
 * The static methods set the chase camera's offsets for the four camera modes.
 */
public final class ProgressTracker {
    /** Distance on every axis within which a primary unit is engaged. */
    public static final int ENGAGE_RANGE = 20000;
    /** Time the camera stays on a defeated unit before the engagement ends. */
    public static final int LOCK_TIME = 2000;
    /** Time the camera shows a unit that is still fighting before control returns. */
    public static final int SHOW_TIME = 3000;

    /** No engagement runs, and the mission's task may be shown. */
    public boolean armed;
    /** An engagement is running. */
    public boolean active;
    /** The engaged unit is defeated and the engagement is winding down. */
    public boolean locked;

    private ChaseCamera chase;
    private IkConstraint look;
    private Level level;
    private Entity target;
    private int lockTimer;
    private int showTimer;
    /** The units already engaged. */
    private Vector engaged = new Vector();

    private static Vector3D scratch = new Vector3D();

    public ProgressTracker(ChaseCamera chase, IkConstraint look, Level level) {
        this.chase = chase;
        this.look = look;
        this.level = level;
        this.armed = true;
        // The combat HUD that the gameplay screen draws is this tracker's.
        Display2.hud = this;
    }

    /**
     * Advances the engagement by dt milliseconds and returns true while one runs. The route menu
     * plays no part in an engagement.
     */
    public final boolean update(int dt, ChaseCamera camera, Menu menu) {
        // The camera passed each frame replaces the stored one, so finish resets the camera in use
        // now.
        chase = camera;
        if (!active) {
            // target is stored even when null; begin reads it.
            if ((target = findTarget()) != null) {
                begin();
            }
            return active;
        }
        // A lost stage counts as defeat as well as an empty hull. lockTimer starts from 0 on that
        // frame.
        if (!locked && (target.stage == null || target.stage.hull <= 0)) {
            locked = true;
            lockTimer = 0;
        }
        // showTimer keeps running while locked, but only LOCK_TIME can end a locked engagement.
        // The test is strict: with 50 ms frames, 3000 is reached on the 60th frame and the
        // engagement ends on the 61st.
        showTimer += dt;
        if (!locked && showTimer > SHOW_TIME) {
            finish();
            return active;
        }
        if (locked) {
            lockTimer += dt;
            if (lockTimer > LOCK_TIME) {
                finish();
            }
        }
        return active;
    }

    /** Ends a running engagement at once. */
    public final void skip() {
        if (active) {
            finish();
        }
    }

    /**
     * Drops any engagement and disarms the tracker: the gameplay screen calls this when the task
     * that an armed tracker let it show is closed, and the next engagement arms it again.
     */
    public final void reset() {
        finish();
        // This must follow finish, which arms the tracker again.
        armed = false;
    }

    /** Draws the engaged unit's hull as a bar across the top of the screen. */
    public final void show() {
        if (target == null || target.stage == null) {
            return;
        }
        int width = Display2.screenWidth >> 1;
        int x = (Display2.screenWidth - width) >> 1;
        int y = 4;
        Display2.graphics.setColor(UiTheme.darkColor);
        Display2.graphics.fillRect(x - 1, y - 1, width + 2, 6);
        Display2.graphics.setColor(UiTheme.highlightColor);
        // Multiplying before dividing keeps small percentages. On a 240-wide screen the bar is 120
        // wide at x 60, and 50% fills 60 pixels.
        Display2.graphics.fillRect(x, y, width * target.stage.hullPercent / 100, 4);
    }

    private Entity findTarget() {
        if (level.world == null || level.world.vehicle == null || level.primaryUnits == null) {
            return null;
        }
        Node2 vehicle = level.world.vehicle;
        Entity best = null;
        // Distance is the largest axis gap, and the test is strict. Gaps of 15000, 3000 and 19000
        // give 19000, which engages; 20000 does not. The nearest such unit wins.
        int bestDistance = ENGAGE_RANGE;
        for (int i = 0; i < level.primaryUnits.length; i++) {
            Entity unit = level.primaryUnits[i];
            if (unit == null || unit.node == null || unit.stage == null || !unit.stage.enabled || unit.stage.hull <= 0 || engaged.contains(unit)) {
                continue;
            }
            scratch = unit.node.getCenter(scratch);
            int dx = MathUtil.abs(scratch.xComponent - vehicle.matrix.transX);
            int dy = MathUtil.abs(scratch.yComponent - vehicle.matrix.transY);
            int dz = MathUtil.abs(scratch.zComponent - vehicle.matrix.transZ);
            int distance = MathUtil.max(dx, MathUtil.max(dy, dz));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = unit;
            }
        }
        return best;
    }

    private void begin() {
        active = true;
        armed = false;
        locked = false;
        showTimer = 0;
        // Nothing removes units from engaged, so each unit is engaged at most once for this
        // tracker's lifetime.
        engaged.addElement(target);
        // The chase camera keeps the position; the constraint turns it towards the unit.
        look.bone = target.node;
        look.enabled = true;
    }

    private void finish() {
        active = false;
        locked = false;
        target = null;
        look.enabled = false;
        if (level.world != null && level.world.vehicle != null) {
            // Without a world the bone keeps the unit's node, though the constraint is off.
            look.bone = level.world.vehicle;
        }
        armed = true;
        resetMode(chase, level);
    }

    /** Default mode: behind and above the player's vehicle, looking ahead of it. */
    public static final void resetMode(ChaseCamera camera, Level level) {
        if (level.world != null && level.world.vehicle != null) {
            camera.setTarget(level.world.vehicle);
        }
        camera.release();
        setOffsets(camera, 0, 1500, -5000, 0, 0, 3000);
    }

    /** Orbit mode: off to the side of the vehicle, looking at it. */
    public static final void setOrbitMode(ChaseCamera camera) {
        setOffsets(camera, 5000, 1000, 0, 0, 0, 0);
    }

    /** Follow mode: close behind the vehicle. */
    public static final void setFollowMode(ChaseCamera camera) {
        setOffsets(camera, 0, 600, -2500, 0, 0, 3000);
    }

    /** Top mode: high above the vehicle, looking down on it. */
    public static final void setTopMode(ChaseCamera camera) {
        setOffsets(camera, 0, 9000, -500, 0, 0, 500);
    }

    private static void setOffsets(ChaseCamera camera, int x, int y, int z, int lookX, int lookY, int lookZ) {
        scratch.set(x, y, z);
        camera.setOffset(scratch);
        scratch.set(lookX, lookY, lookZ);
        camera.setLookOffset(scratch);
    }
}
