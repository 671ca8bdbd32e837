/**
 * Implements an entity that bobs in place and arms itself when an enabled projector comes within
 * 3000 on every axis of its world position; it then spins and explodes. update runs a state
 * machine: 5 waits with the hull refilled, 1 is armed, 999 plays the explosion behaviour, 3 is
 * destruction by lost hull with the unit effect, 0 turns into 5, and 4 ends all work.
 * removeFromGame draws the node or the active effect for each state. explode can also be triggered
 * from outside, as TargetTracker does when it pulls this unit close.
 */
public final class RocketUnit extends Entity {

    private Point3 lastX;
    private long lastTime;
    private long timer;
    private Projector projector2;
    public MapLayer unit;
    private Vector3D position2;

    public RocketUnit(int type, boolean muted, Projector projector, Node2 node2, int x, int y, int z) {
        super(type, muted, projector, node2, x, y, z);
        lastX = new Point3();
        position2 = new Vector3D();
        // The stage renders with the node's matrix; update reassigns it each frame in case the
        // node's matrix changed.
        stage.transform = node2.matrix;
        position2.set(x, y, z);
        // The unit starts in state 5 (waiting), so the hull check below cannot destroy it until it
        // arms.
        state = 5;
        node2.setFrame(0, 0);
        node2.updateTransform();
    }

    public final void release() {
        super.release();
        projector2 = null;
        unit = null;
    }

    public final void explode() {
        // Damage of 25 goes to the projector picked in the last update, when each axis of the
        // offset stored there is within 3000 either way, as for arming.
        if (lastX.posX < 3000.0F && lastX.posX > -3000.0F && lastX.posY < 3000.0F && lastX.posY > -3000.0F && lastX.posZ < 3000.0F && lastX.posZ > -3000.0F) {
            projector2.damage(25);
        }

        // State 999 hands later updates to the explosion branch and skips the projector scan.
        state = 999;

        if (behavior != null) {
            behavior.startAt(node.getPosition().xComponent, node.getPosition().yComponent, node.getPosition().zComponent);
        }

        stage.enabled = false;
        camera.onDestroyed(layer, stage.broken);
    }

    public final void update(long elapsed) {
        if (state == 4) {
            return;
        }

        lastTime = elapsed;
        stage.transform = node.matrix;

        if (state != 4 && state != 3 && state != 999) {
            stage.update(elapsed);
            Projector[] tiles;

            if ((tiles = stage.projectors) != null) {
                int tilesCount = 0;
                projector2 = null;

                for (int i = 0; i < tiles.length; i++) {
                    if (tiles[i].enabled) {
                        // position receives the projector's point, while position2 is refreshed as
                        // the node's world position. Their difference per axis goes into lastX,
                        // which explode reads later.
                        position = tiles[i].project(position);
                        position2 = node.toWorld(position2);
                        lastX.posX = position2.xComponent - position.xComponent;
                        lastX.posY = position2.yComponent - position.yComponent;
                        lastX.posZ = position2.zComponent - position.zComponent;

                        // The state != 1 check arms the unit only once. break keeps i as the index
                        // of the projector that armed it.
                        if (state != 1 && lastX.posX < 3000.0F && lastX.posX > -3000.0F && lastX.posY < 3000.0F && lastX.posY > -3000.0F && lastX.posZ < 3000.0F && lastX.posZ > -3000.0F) {
                            state = 1;
                            node.setFrame(1, 1);
                            node.setFlags((byte) 2);
                            timer = 0L;
                            stage.onHit(stage.maxHull);
                            tilesCount = i;
                            break;
                        }
                    }
                }

                // projector2 comes from the arming index, or index 0 when nothing armed, because
                // tilesCount starts at 0. explode damages whichever projector this picks.
                projector2 = stage.getProjector(tilesCount);
            }

            // Only states 0 and 1 reach this check, because 3, 4 and 999 skip the whole block and
            // 5 is excluded.
            if (stage.hull <= 0 && state != 5 && state != 3 && state != 4) {
                stage.enabled = false;
                camera.onDestroyed(layer, stage.broken);
                state = 3;
                timer = 0L;

                if (unit != null) {
                    unit.activateAt(position2.xComponent, position2.yComponent, position2.zComponent);
                }
            }
        }

        timer += elapsed;
        // The node bobs by sine(timer) >> 6 every frame, in every state except 4.
        node.translate(0, MathUtil.sine((int) timer) >> 6, 0);

        switch (state) {
            case 0:
                state = 5;
                return;

            case 1:
                // timer also rose at the bob step, so it gains 2 * elapsed here. The 2000
                // threshold is therefore about 1000 ms of elapsed time.
                timer += elapsed;
                node.rotate(0, (int) elapsed << 1, 0);

                if (timer > 2000L) {
                    explode();
                    return;
                }

                return;

            case 2:
            default:
                return;

            case 3:
                if (unit != null) {
                    unit.update(elapsed);
                }

                // As in state 1, the double increment ends the destruction effect after about 1000
                // ms.
                timer += elapsed;

                if (timer > 2000L) {
                    state = 4;
                    stage.onHit(0);
                    return;
                }

                return;

            case 5:
                stage.onHit(stage.maxHull);
                return;

            case 999:
                node.scaleTo(2048, 2048, 2048);
                node.rotate(0, (int) elapsed << 1, 0);

                // Without a behaviour, the explosion finishes in the same frame.
                if (behavior != null) {
                    if (behavior.isDone()) {
                        state = 4;
                        stage.onHit(0);
                        return;
                    }

                    return;
                }

                state = 4;
                stage.onHit(0);
                return;
        }

    }

    public final void removeFromGame() {
        if (state == 4) {
            return;
        }

        if (state == 5) {
            Display2.renderer.add(node);
        } else if (state != 3 && state != 4) {
            Display2.renderer.add(node);
        }

        if (state == 3 && unit != null) {
            unit.animate2();
        }

        if (state == 999 && behavior != null) {
            behavior.update(lastTime);
        }
    }

    public final boolean contains(int x, int y, int z) {
        // Always returns false, so this unit never reports a hit point.
        return false;
    }
}
