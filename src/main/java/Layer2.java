/**
 * A weapon layer: a pool of projectiles fired from a projector's matrix. Each projectile has a
 * position, a velocity and an age; a parked projectile sits at z = 50000 with age -1. Projectiles
 * fly in straight lines at speedFactor units per millisecond until they are older than timeLimit
 * or come within hitRadius of one of the target projectors.
 *
 * interval is the reload time that Projector.updateLayer compares with elapsed. A layer that is
 * not enabled does no damage: it locks the first target it hits (target, hasTarget), which is how
 * the catching layers of TargetTracker work.
 */
public final class Layer2 {
    /** z of a parked projectile. */
    public static final int PARKED = 50000;

    public Vector3D[] positions;
    public Vector3D[] velocities;
    /** Muzzle offsets in the firing matrix's space, one per projectile. */
    public Vector3D[] offsets;
    /** Age of each projectile in milliseconds, -1 while parked. */
    public int[] timestamps;

    /** Lifetime of a projectile in milliseconds. */
    public int timeLimit;
    /** Projectile speed in units per millisecond. */
    public float speedFactor;
    /** Reload time in milliseconds, and the time since the last shot. */
    public int interval;
    public int elapsed;
    /** Damage dealt by one hit. */
    public int value;
    /** Distance within which a projectile hits a target projector. */
    public int hitRadius;
    public int layerKind;

    /** Set while any projectile is in flight; drawing clears it once all are parked again. */
    public boolean changed;
    /** Set while any projectile is in flight. */
    public boolean active;
    public boolean enabled = true;
    public boolean disabled;
    public boolean sorted;
    /** Set by a shot so that trails restart at the muzzle. */
    public boolean resetRequested;

    /** The entity locked by a layer that is not enabled. */
    public Entity target;
    public boolean hasTarget;
    public boolean targetChanged;

    /** The projectors this layer can hit; shared with the owning projector's children. */
    public Projector[] projectors;
    /** The owning projector's followers (the creatures around the sub), which it can hit too. */
    public Projector[] followers;
    public Level owner;
    /** The squadron that draws a layer whose slots are added by addLayer. */
    public Squadron squadron;

    private MapLayer impact;
    private Vector3D direction;
    private Vector3D scratch = new Vector3D();
    private int next;

    /**
     * @param count number of projectiles
     * @param value damage per hit
     * @param mode unused selector, -1 for every caller
     * @param interval reload time in milliseconds
     * @param timeLimit projectile lifetime in milliseconds
     * @param speed projectile speed in units per millisecond
     * @param offset muzzle offset in the firing matrix's space, or null for none
     * @param direction firing direction in the firing matrix's space; null or zero fires along z
     */
    public Layer2(int count, int value, int mode, int interval, int timeLimit, float speed, Vector3D offset, Vector3D direction) {
        this.value = value;
        this.interval = interval;
        this.timeLimit = timeLimit;
        this.speedFactor = speed;
        this.hitRadius = 1000;
        this.direction = direction;
        allocate(count, offset);
    }

    private void allocate(int count, Vector3D offset) {
        positions = new Vector3D[count];
        velocities = new Vector3D[count];
        offsets = new Vector3D[count];
        timestamps = new int[count];
        for (int i = 0; i < count; i++) {
            positions[i] = new Vector3D(0, 0, PARKED);
            velocities[i] = new Vector3D();
            offsets[i] = offset != null ? new Vector3D(offset) : new Vector3D();
            timestamps[i] = -1;
        }
        next = 0;
    }

    /** Gives the layer count projectile slots, drawn by the given squadron. */
    public final void addLayer(int count, Squadron owner) {
        // The old first offset is read before allocate replaces the arrays; if there were no slots
        // before, the new ones get no offset. Every projectile in flight is dropped.
        allocate(count, offsets.length > 0 ? offsets[0] : null);
        squadron = owner;
    }

    /** Sets the effect shown where a projectile hits. */
    public final void attach(MapLayer effect) {
        impact = effect;
    }

    /**
     * Tells a layer of a group its slot and the group size; the slots fire in turn, so each
     * starts its reload a share of the interval later.
     */
    public final void setRange(int slot, int count) {
        if (count > 0) {
            // Multiplying before dividing keeps small shares: interval 900, slot 1 of 3 gives
            // elapsed -300, so this slot reaches its reload 300 ms after slot 0.
            elapsed = -(interval * slot / count);
        }
    }

    /**
     * Fires the next parked projectile from the matrix. A charged shot fires every parked
     * projectile at once. Returns false when none was free.
     */
    public final boolean trigger(FixedMatrix from, long delta, boolean charged) {
        boolean fired = false;
        for (int n = 0; n < positions.length; n++) {
            // The search starts after the last fired slot and wraps, so shots rotate through the
            // pool. With no slots nothing fires and false is returned.
            int i = (next + n) % positions.length;
            if (timestamps[i] < 0) {
                positions[i].setFrom(offsets[i]);
                from.transformPoint(positions[i]);
                // A zero direction has no heading to normalise, so the matrix's z axis is used
                // instead.
                if (direction == null || (direction.xComponent == 0 && direction.yComponent == 0 && direction.zComponent == 0)) {
                    from.getAxisZ(velocities[i]);
                } else {
                    from.rotateVector(direction, velocities[i]);
                }
                // update multiplies each component by the distance flown and shifts right by 12
                // bits, so it reads this heading in 12-bit fixed point.
                velocities[i].normalize();
                timestamps[i] = 0;
                next = (i + 1) % positions.length;
                fired = true;
                if (!charged) {
                    break;
                }
            }
        }
        if (fired) {
            active = true;
            changed = true;
            resetRequested = true;
        }
        return fired;
    }

    /** Advances the reload timer and every projectile in flight by dt milliseconds. */
    public final void update(long dt) {
        // The reload timer runs on every call, with or without shots in flight;
        // Projector.updateLayer compares it with interval.
        elapsed += (int) dt;
        // A locked target that was caught or salvaged (its part stopped or hidden) is let go. The
        // parked position tells the catching layer's tracker that the lock has ended.
        if (target != null && (target.stage == null || !target.stage.enabled || !target.stage.visible)) {
            target = null;
            targetChanged = false;
            for (int i = 0; i < positions.length; i++) {
                if (timestamps[i] < 0) {
                    positions[i].set(0, 0, PARKED);
                }
            }
        }
        for (int i = 0; i < positions.length; i++) {
            if (timestamps[i] < 0) {
                continue;
            }
            // Distance flown is speedFactor times age. With speedFactor 2.5 and age 100 it is 250;
            // after dt 16 the age is 116 and the distance 290, so the shot moves 40 units along
            // its heading.
            int before = (int) (speedFactor * timestamps[i]);
            timestamps[i] += (int) dt;
            // The test is strictly greater, so a shot exactly timeLimit old still moves and can
            // hit this frame.
            if (timestamps[i] > timeLimit) {
                park(i);
                continue;
            }
            // The velocity stays the unit heading the shot was fired with; the shot moves on to
            // where its age puts it along that heading, so no rounding adds up from frame to frame.
            int after = (int) (speedFactor * timestamps[i]);
            Vector3D v = velocities[i];
            // The long product keeps fast, long-lived shots from overflowing int. A heading of
            // 4096 on x moves x by (4096*290>>12) - (4096*250>>12) = 40.
            positions[i].xComponent += (int) (((long) v.xComponent * after >> 12) - ((long) v.xComponent * before >> 12));
            positions[i].yComponent += (int) (((long) v.yComponent * after >> 12) - ((long) v.yComponent * before >> 12));
            positions[i].zComponent += (int) (((long) v.zComponent * after >> 12) - ((long) v.zComponent * before >> 12));
            changed = true;
            checkHit(i);
        }
        // Shots parked above by age or by a hit may leave none in flight, so active is recomputed
        // after the loop.
        refresh();
    }

    private void checkHit(int i) {
        // Followers are tested only when no projector was hit, so a shot hits at most one target.
        if (!checkHit(i, projectors)) {
            checkHit(i, followers);
        }
    }

    /**
     * A weapon hits only parts that still have hull; a catching layer also locks wrecks and
     * converted catches, which it pulls in.
     */
    private boolean checkHit(int i, Projector[] targets) {
        if (targets == null) {
            return false;
        }
        for (int j = 0; j < targets.length; j++) {
            Projector p = targets[j];
            if (p == null || !p.enabled || (enabled && p.isDestroyed())) {
                continue;
            }
            scratch = p.getPosition(scratch);
            int dx = positions[i].xComponent - scratch.xComponent;
            int dy = positions[i].yComponent - scratch.yComponent;
            int dz = positions[i].zComponent - scratch.zComponent;
            // The test is a box, not a sphere. With hitRadius 1000, offsets of 999 on all three
            // axes hit though the straight distance is about 1730. A target exactly hitRadius away
            // on any axis is missed.
            if (dx < hitRadius && dx > -hitRadius && dy < hitRadius && dy > -hitRadius && dz < hitRadius && dz > -hitRadius) {
                if (enabled) {
                    p.damage(value);
                } else if (target == null && p.entity != null) {
                    target = p.entity;
                    hasTarget = true;
                    targetChanged = true;
                }
                if (impact != null) {
                    impact.apply(positions[i], null);
                }
                // Every hit parks the shot, whether it dealt damage, took a lock or did neither.
                park(i);
                return true;
            }
        }
        return false;
    }

    private void park(int i) {
        timestamps[i] = -1;
        positions[i].set(0, 0, PARKED);
        // A slot counts as parked by its age of -1 alone; trigger and update test only the age.
        velocities[i].set(0, 0, 0);
    }

    /** Recomputes active from the projectiles in flight; drawing calls it once per frame. */
    public final void refresh() {
        active = false;
        for (int i = 0; i < positions.length; i++) {
            if (timestamps[i] >= 0) {
                active = true;
                return;
            }
        }
    }

    public final void step() { refresh(); }
    public final void advance(long dt) { update(dt); }

    /** Parks every projectile and drops the links to targets and effects. */
    public final void release() {
        // update still works after release: every slot is parked, and checkHit returns false for
        // the null target lists.
        for (int i = 0; i < positions.length; i++) {
            park(i);
        }
        projectors = null;
        followers = null;
        target = null;
        hasTarget = false;
        impact = null;
        squadron = null;
        owner = null;
    }
}
