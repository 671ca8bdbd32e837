/**
 * Models a creature in the 3D scene that swims forward, animates according to its layer, and can
 * be hit, killed and caught as cargo. The constructor places the creature and sizes its catch.
 * update runs each tick with a time delta. It drives movement, the charge/sway cycle started by
 * onHit or by a drop in stage.hull, and the switch to state 4 once hull reaches zero. In state 4
 * the body drifts, and tryCatch pays out item 18 instead of the species item. Static scratch
 * vectors and matrices are shared by every instance, so each call overwrites them and results must
 * not be kept across calls.
 */
public final class Ship extends StaticEntity
{
    private static Vector3D scratchVecA = new Vector3D();
    private static int scatterOffsets[] = new int[3];
    private static int scatterDeltas[] = new int[3];
    private static Vector3D position2 = new Vector3D();
    private static Vector3D rotation = new Vector3D();

    private static FixedMatrix scratchMatrixA = new FixedMatrix();
    /**
     * Rotation applied every tick during a charge; it is re-rolled each time hitTimer reaches
     * 2000.
     */
    private FixedMatrix swayMatrix;

    /**
     * Wrapped to 0..4095 in update and used as the argument to MathUtil.sin in the layer
     * animations.
     */
    private int animPhase;
    /**
     * Forward distance for this tick: the raw delta, or the delta times speedFactor while
     * charging.
     */
    private int moveDelta;
    private float speedFactor;
    /**
     * Accumulates delta during a charge; at 2000 it is turned into health loss and reset.
     */
    private int hitTimer;
    private int maxHealth;
    private int health;

    public Species species;
    /**
     * stage.hull seen at the previous update; a higher value than the current hull starts a
     * charge.
     */
    private int lastTime;

    private Node2 attachment;

    public boolean isCharging;
    /**
     * Set only by onHit. It decides whether health running out kills the ship or just refills it,
     * and whether the state-4 body rises.
     */
    private boolean hasLifeLeft;
    public boolean dead;
    /**
     * Recorded even when update returns early, so removeFromGame can advance behavior by it.
     */
    private int lastDelta;

    /**
     * Number of cargo units a catch yields.
     */
    public int targetId;
    public boolean transformed;
    public boolean isCaptured;
    private boolean isAlga;

    public Ship(int _id, Node2 _node, Species _species, int _x, int _y, int _z)
    {
        super(_id, false, new Projector(1500F, _species.size * 2, 0), _node, _x, _y, _z);
        swayMatrix = new FixedMatrix();
        isCharging = false;
        hasLifeLeft = false;
        dead = false;
        super.stage.entity = this;
        // Creatures are the paused entities: catching layers pull them in and weigh them, and
        // label layers pass them by.
        paused = true;
        species = _species;
        // Algae never move forward or start a charge from a hull drop, start at health 0, and
        // yield exactly species.size.
        isAlga = _id == 4444 || _id == 4445 || _id == 4443 || _id == 4446 || _id == 4447;
        if(isAlga)
        {
            _node.rotate(256, 0, 0);
            targetId = _species.size;
        } else
        {
            // Catch varies by -25%..+24% of size, floored at 1: size 20 with nextInt 0 gives 20 +
            // (int)-5.0 = 15; with 49 gives 20 + (int)4.8 = 24.
            targetId = MathUtil.max(1, _species.size + (int)((float)(-25 + Display2.random.nextInt(50)) / 100F * (float)_species.size));
        }
        // For example, strength 5 gives speedFactor about 3.27 and maxHealth 2100 + 1050 = 3150,
        // so getLevel starts at 4.
        speedFactor = 1.0F + (float)_species.strength / 2.2F;
        maxHealth = 2100 + (int)((float)_species.strength / 10F * 2100F);
        super.state = 0;
        lastTime = super.stage.hull;
        // All-zero coordinates give a random heading and a position in -30000..28999 per axis;
        // otherwise the position is jittered to -8000..+7999 around the given point.
        if(_z == 0 && _y == 0 && _x == 0)
        {
            rotation.set(-4096 + Display2.random.nextInt(8192), -4096 + Display2.random.nextInt(8192), -4096 + Display2.random.nextInt(8192));
            rotation.normalize();
            node.matrix.setDirection(rotation);
            position2.set(-30000 + Display2.random.nextInt(59000), -30000 + Display2.random.nextInt(59000), -30000 + Display2.random.nextInt(59000));
        } else
        {
            position2.set(_x - 8000 + Display2.random.nextInt(16000), _y - 8000 + Display2.random.nextInt(16000), _z - 8000 + Display2.random.nextInt(16000));
        }
        node.setPosition(position2);
        super.spawnY = position2.yComponent;
        // species whose model has a second, separately animated part
        if(_id == 4424 || _id == 4427 || _id == 4430 || _id == 4432 || _id == 4434 || _id == 4440 || _id == 4436 || _id == 4438)
        {
            attachment = ResourceManager.getGeometry(_id + 1);
            attachment.renderOrder = 2;
            attachment.setMatrix(node.matrix);
        }
        setActive(true);
        intact = true;
        // Must follow the maxHealth assignment, since it copies that value into health.
        resetHealth();
        isCaptured = false;
        transformed = false;
    }

    public final void setCaptured(boolean flag)
    {
        isCaptured = flag;
        if(flag)
        {
            rotation.set(0, 0, 4096);
            node.matrix.setDirection(rotation);
        }
        // A single update with a random delta in -1024..1023, which may be negative.
        update((long)(-1024 + Display2.random.nextInt(2048)));
        super.stage.step(10);
        // Resynced after stage.step so the next update does not read a hull change made by the
        // step as a drop.
        lastTime = super.stage.hull;
    }

    public final void onHit(int val)
    {
        // Lets this charge end in death instead of a health refill.
        hasLifeLeft = true;
        isCharging = true;
        hitTimer = 0;
        speedFactor = 1.0F + (float)species.strength / 2.2F;
        // The base speed is restored and then scaled: val 50 halves it, val 100 zeroes it.
        speedFactor *= 1.0F - (float)val / 100F;
    }

    public final void resetHealth()
    {
        health = isAlga ? 0 : maxHealth;
        hitTimer = 0;
        isCharging = false;
        hasLifeLeft = false;
    }

    public final int getLevel()
    {
        // Integer division: health 3150 gives 4, -500 gives 1, -1500 gives 0.
        return health / 1000 + 1;
    }

    public final boolean tryCatch()
    {
        // In state 4 the body is always hidden (scale 0); otherwise it is hidden only if the hero
        // can carry targetId units.
        if(super.state == 4 || super.state != 4 && GameState2.getHero().canCarry(targetId))
        {
            setActive(false);
            intact = false;
            node.setScaleXYZ(0, 0, 0);
            if(super.state != 4)
            {
                // With current ship type 7, the camera refreshes only when the species index
                // matches.
                if(GameState2.currentShip().typeId == 7)
                {
                    if(species.index == GameState2.currentShip().index)
                        camera.refresh();
                } else
                {
                    camera.refresh();
                }
            }
        }
        if(super.state == 4)
        {
            // Returns true even when the hold is full and nothing is added.
            Unit item = CargoCatalog.getItems()[18].copyWithCount(targetId);
            if(GameState2.getHero().canCarry(item.count))
            {
                GameState2.consume(targetId);
                GameState2.getHero().addItem(item);
                HudBar.showCargo(item.kind, item.count, false, false);
            } else
            {
                HudBar.showCargo(item.kind, item.count, true, false);
            }
            transformed = false;
        } else
        {
            if(attachment != null)
                attachment.setMatrix(node.matrix);
            // The body is restored to scale 4096 and reported full; returning false keeps the ship
            // in play.
            if(!GameState2.getHero().canCarry(targetId))
            {
                HudBar.showCargo(species.index, targetId, true, false);
                node.setScaleXYZ(4096, 4096, 4096);
                if(attachment != null)
                    attachment.setMatrix(node.matrix);
                hasLifeLeft = false;
                dead = false;
                return false;
            }
            GameState2.getHero().addItem(CargoCatalog.getItems()[species.index].copyWithCount(targetId));
            HudBar.showCargo(species.index, targetId, false, false);
            GameState2.recordCatch(species.index);
        }
        return true;
    }

    public final void setScale(int j)
    {
        node.setScaleXYZ(j, j, j);
        // attachment copies node.matrix, so it must be resynced after any scale change.
        if(attachment != null)
            attachment.setMatrix(node.matrix);
    }

    public final void update(long l)
    {
        lastDelta = (int)l;
        if(!super.stage.enabled || dead)
            return;
        if(!isAlga)
        {
            moveDelta = (int)l;
            // A hull drop outside state 4 starts a charge without onHit; with hasLifeLeft false,
            // that charge only refills health when it runs out.
            if(lastTime > super.stage.hull && super.state != 4)
                isCharging = true;
            lastTime = super.stage.hull;
        }
        if(isCharging)
        {
            speedFactor += 0.01F;
            hitTimer += l;
            moveDelta = (int)((float)l * speedFactor);
            // Doubling l speeds up both the animation phase and the state-4 rise.
            l <<= 1;
            if(hitTimer < 2000)
            {
                node.matrix.multiply(swayMatrix);
            } else
            {
                // Loss is half the accumulated time: hitTimer 2016 costs 1008, so 3150 health
                // lasts about four cycles.
                health -= hitTimer >> 1;
                if(!isCaptured)
                {
                    // Sway angles fall in -(spread/2)..spread/2; Random.nextInt needs spread
                    // positive, so moveDelta must be at least 2.
                    int spread = moveDelta >> 1;
                    swayMatrix.setRotation(-(spread >> 1) + Display2.random.nextInt(spread), -(spread >> 1) + Display2.random.nextInt(spread), 0);
                }
                hitTimer = 0;
            }
            if(health <= 0)
                if(hasLifeLeft)
                {
                    dead = true;
                    HudBar.setMessage(0, 0, "");
                } else
                {
                    resetHealth();
                }
        }
        // When hull reaches zero, the model swaps to geometry 14 once (while intact), the
        // attachment is dropped and the stage is rebound. targetId becomes a third plus one (20
        // gives 7), and state 4 is entered for the next tick.
        if(!isAlga && super.stage.hull <= 0 && super.state != 4)
        {
            position2 = node.getPosition(position2);
            if(intact)
            {
                node = ResourceManager.getGeometry(14);
                node.renderOrder = 2;
                node.setPosition(position2);
                attachment = null;
                super.stage.transform = node.matrix;
                super.stage.entity = this;
                transformed = true;
                targetId = targetId / 3 + 1;
            }
            position2.shiftBy(camera.world.getAnchorPos());
            int i = 0;
            float f = 0.0F;
            int n = 0;
            // removeFromGame advances this behavior while the ship stays in state 4.
            behavior.start(node.getX(), node.getY(), node.getZ());
            GameState2.incrementKills();
            super.state = 4;
            if(GameState2.currentShip().typeId == 7)
            {
                if(species.index == GameState2.currentShip().index)
                    camera.refresh();
            } else
            {
                camera.refresh();
            }
            return;
        }
        // State 4 skips forward motion and layer animation and deactivates the ship beyond 40000
        // units.
        if(super.state == 4)
        {
            if(!hasLifeLeft)
                node.translate(0, (int)l / 3, 0);
            if(attachment != null)
                attachment.setMatrix(node.matrix);
            if(isFarAway())
                setActive(false);
            return;
        }
        // Layer 4429 animates in place without moving forward.
        if(!isAlga && layer != 4429)
        {
            node.moveForward(moveDelta);
            animPhase += (int)l;
            animPhase &= 0xfff;
        }
        // Each layer selects a pulsing scale or a rocking rotation. Shifts set the amplitude, and
        // shifting the phase left by 1 or 2 doubles or quadruples the frequency.
        switch(layer)
        {
        default:
            break;

        case 4422:
            node.setScaleXYZ(4096, MathUtil.sin(animPhase) / 3, 4096);
            break;

        case 4423:
            scratchMatrixA.setRotation(0, MathUtil.sin(animPhase) >> 7, 0);
            node.matrix.multiply(scratchMatrixA);
            break;

        case 4426:
            node.setScaleXYZ(4096, 4096 + (MathUtil.sin(animPhase << 1) >> 2), 4096);
            break;

        // These cases dereference attachment, which the constructor creates only for the same id
        // values; they copy node.matrix before adding their own motion.
        case 4424:
            attachment.setMatrix(node.matrix);
            attachment.setLocalScale(4096, 4096, 4096 + (MathUtil.sin(animPhase << 2) >> 2));
            break;

        case 4427:
        case 4432:
        case 4436:
            attachment.setMatrix(node.matrix);
            // The attachment rocks opposite to the body with four times its amplitude (>>6 against
            // >>8).
            scratchMatrixA.setRotation(-(MathUtil.sin(animPhase) >> 6), 0, 0);
            attachment.matrix.multiply(scratchMatrixA);
            scratchMatrixA.setRotation(MathUtil.sin(animPhase) >> 8, 0, 0);
            node.matrix.multiply(scratchMatrixA);
            break;

        case 4430:
        case 4434:
        case 4440:
            attachment.setMatrix(node.matrix);
            // Same pattern about the y axis, with amplitudes >>5 and >>7.
            scratchMatrixA.setRotation(0, MathUtil.sin(animPhase) >> 5, 0);
            attachment.matrix.multiply(scratchMatrixA);
            scratchMatrixA.setRotation(0, -(MathUtil.sin(animPhase) >> 7), 0);
            node.matrix.multiply(scratchMatrixA);
            break;

        case 4438:
            attachment.setMatrix(node.matrix);
            attachment.setScaleXYZ(4096, 4096 + (MathUtil.sin(animPhase << 2) >> 2), 4096);
            break;

        case 4442:
            node.setScaleXYZ(4096, 4096, 4096 + (MathUtil.sin(animPhase << 2) >> 2));
            break;
        }
        // Uncaptured ships out of range are relocated instead of removed.
        if(!isCaptured && isFarAway())
            scatterParts();
    }

    private boolean isFarAway()
    {
        // Also stores relativePos, which scatterParts reads immediately afterwards.
        body = Display2.renderer.scene.refreshBody(body);
        super.relativePos = body.relativeTo(node.getPosition(scratchVecA), super.relativePos);
        if(super.relativePos.magnitude() > 40000)
            return true;
        return false;
    }

    private void scatterParts()
    {
        for(int i = 0; i < scatterOffsets.length; i++)
            scatterOffsets[i] = -2048 + Display2.random.nextInt(4096);

        // The vertical offset is halved so placements lean horizontal; the normalized direction is
        // kept in scatterOffsets.
        position2.set(scatterOffsets[0], scatterOffsets[1] >> 1, scatterOffsets[2]);
        position2.normalize();
        scatterOffsets[0] = position2.xComponent;
        scatterOffsets[1] = position2.yComponent;
        scatterOffsets[2] = position2.zComponent;
        position2.scaleTo(30000);
        position2.add(Display2.renderer.scene.toWorldPosition(super.relativePos));
        node.setPosition(position2);
        for(int j = 0; j < scatterDeltas.length; j++)
        {
            scatterDeltas[j] = -15000 + Display2.random.nextInt(30000);
            // Subtracting the placement direction tilts the random heading back toward the centre
            // it was placed around.
            scatterDeltas[j] -= scatterOffsets[j];
        }

        rotation.set(scatterDeltas[0], scatterDeltas[1], scatterDeltas[2]);
        rotation.normalize();
        node.matrix.setDirection(rotation);
    }

    public final void removeFromGame()
    {
        if(attachment != null)
            Display2.renderer.add(attachment);
        Display2.renderer.add(node);
        // Advances only in state 4 with an unfinished behavior, using the delta from the latest
        // update.
        if(super.state != 4 || behavior == null || behavior.isFinished())
            return;
        behavior.advance(lastDelta);
    }

    public final boolean contains(int i, int j, int k)
    {
        // No point is ever reported inside.
        return false;
    }
}
