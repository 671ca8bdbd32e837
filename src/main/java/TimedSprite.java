/**
 * An entity whose destruction plays out over several updates. update moves it to state 3 once the
 * stage hull drops to zero or below, and starts the behavior at the node's world offset. It
 * reaches state 4 when the behavior finishes or there is none. removeFromGame calls the base class
 * only outside states 3 and 4, and renders the behavior during state 3.
 */
public final class TimedSprite extends Entity {

    private long elapsed;

    public TimedSprite(final int id, final boolean defaultIsoScale,
            final Projector isoWorld, final Node2 node, final int x,
            final int y, final int z) {
        super(id, defaultIsoScale, isoWorld, node, x, y, z);
        stage.radius = node.scale;
        // nextInt(8096) returns 0 to 8095, so the scale falls between 4096 and 12191.
        int size = 4096 + Display2.random.nextInt(8096);
        node.setScale(size, size, size);
    }

    public final void update(final long time) {
        elapsed = time;
        if (stage.hull <= 0 && super.state != 3
            && super.state != 4) {
            stage.enabled = false;
            camera.reset();
            super.state = 3;
            if (behavior != null) {
                offset = node.toWorld(offset);
                behavior.start(offset.xComponent, offset.yComponent, offset.zComponent);
            }
        }
        switch (super.state) {
            case 3:
                if (behavior != null) {
                    if (behavior.isFinished()) {
                        super.state = 4;
                    }
                } else {
                    super.state = 4;
                }
                break;
            default:
                break;
        }
    }

    public final void removeFromGame() {
        if (super.state != 4 && super.state != 3) {
            super.removeFromGame();
        }
        if (super.state == 3 && behavior != null) {
            behavior.render(elapsed);
        }
    }

    public final boolean contains(final int cellX, final int cellY,
            final int cellZ) {
        // Always false, so no cell ever hits this sprite.
        return false;
    }
}
