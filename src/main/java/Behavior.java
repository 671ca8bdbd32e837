/**
 * Runs a timed explosion. With more than one tile it staggers particle animations by cumulative
 * random delays and enlarges and flags the flash once the last particle's delay passes; otherwise
 * only the flash node is shown. Callers place it with render(x, y, z) and optional per-particle
 * offsets, then call update with each frame's time, which both advances the effect and queues
 * nodes for drawing. isFinished reports when the timeline is over.
 */
public final class Behavior {

    // Explosion resources
    public MapLayer[] explosions;
    private int[] delays, offsets;
    public Node2 flash;
    private int elapsed;

    public Behavior(int tileCount, int effectType) {
        // A count of 0 or 1 leaves explosions and delays null, which switches every method to
        // flash-only mode.
        if (tileCount > 1) {

            // Prepare particle tile animations
            explosions = new MapLayer[tileCount];

            // Build explosion delays sequence
            delays = new int[tileCount];

            // Initialize animated tiles
            for (int i = 0; i < explosions.length; ++i) {
                explosions[i] = new MapLayer(ResourceManager.getScript(2), 96, 0, 127, 32, 10, 1000, 200, 3000);

                // Compute accumulated delay offsets
                if (i == 0) {
                    delays[i] = 0;
                } else {
                    // Each delay adds 1000 to 1999 ms to the one before: draws of 250 and 700 give
                    // delays 0, 1250 and 2950.
                    delays[i] = delays[i - 1] + Display2.random.nextInt(1000) + 1000;
                }
            }
        }

        // Set up the flash node
        if (effectType == 2) {
            flash = ResourceManager.getGeometry(9995);
            flash.setSpeed(60);
            // 2048 is half of the 4096 that other nodes use as their default scale; update raises
            // it to 16384 when the last delay passes.
            flash.setScale(2048, 2048, 2048);
        } else {
            flash = ResourceManager.getGeometry(9992);
            flash.setSpeed(100);
        }
        flash.renderOrder = 2;
        flash.refresh();
    }

    public final void dispose() {
        // Only particle resources are released; flash is left as it is.
        delays = null;
        offsets = null;

        if (explosions != null) {
            for (int i = 0; i < explosions.length; ++i) {
                if (explosions[i] != null) {
                    explosions[i].dispose();
                }
            }
        }
        explosions = null;
    }

    public final void setOffsets(int[] positions) {
        if (explosions == null) return;

        // offsets in groups of three as x, y, z
        if (positions.length != 3 * explosions.length) {
            System.out.println("Explosion offset size must be 3 * explosion count");
            Display2.exitHandler.exit();
        }
        offsets = positions;
    }

    public final int getCount() {
        if (explosions != null) {
            return explosions.length;
        }
        // Flash-only mode counts as one.
        return 1;
    }

    public final void render(int px, int py, int pz) {
        if (explosions != null) {
            for (int i = 0; i < explosions.length; ++i) {

                // Apply positional offset per particle
                if (offsets != null) {
                    explosions[i].setTile(px + offsets[3 * i], py + offsets[3 * i + 1], pz + offsets[3 * i + 2]);
                } else {
                    explosions[i].setTile(px, py, pz);
                }
            }

            // Position base flash
            flash.setOffset(px, py, pz);
        } else {

            // Without particles only the flash is shown
            flash.setOffset(px, py, pz);
            // In flash-only mode the flags are set on placement; with particles, update sets them
            // once the last delay passes.
            flash.setFlags((byte) 1);
        }
    }

    public final void update(long elapsed) {
        // The long frame time is added to an int total, and the compound assignment narrows it.
        this.elapsed += elapsed;

        if (explosions != null) {
            for (int i = 0; i < explosions.length; ++i) {

                // Stop a waiting particle once its delay has passed
                if (explosions[i].active) {
                    if (this.elapsed > delays[i]) {

                        // The last particle also triggers the flash
                        if (i == explosions.length - 1) {
                            flash.setScale(16384, 16384, 16384);
                            flash.setFlags((byte) 1);
                        }
                        explosions[i].stop();
                    }
                } else {

                    // Running particles advance; the flash is drawn with the last one
                    if (i == explosions.length - 1) {
                        // The flash is queued only from the last particle's branch, so it is not
                        // drawn until that particle's active flag is false.
                        Display2.renderer.add(flash);
                    }
                    explosions[i].update(elapsed);
                    explosions[i].animate2();
                }
            }
        } else {
            Display2.renderer.add(flash);
        }
    }

    // Names the entities use for the calls above.
    public final void start(int px, int py, int pz) { render(px, py, pz); }
    public final void startAt(int px, int py, int pz) { render(px, py, pz); }
    public final void setTarget(int px, int py, int pz) { render(px, py, pz); }
    public final void place(int px, int py, int pz) { render(px, py, pz); }
    /**
     * This render(long) is an overload that advances the effect rather than positioning it; a
     * single numeric argument selects it.
     */
    public final void render(long elapsed) { update(elapsed); }
    public final void draw(long elapsed) { update(elapsed); }
    public final void tick(int elapsed) { update(elapsed); }
    public final void advance(int elapsed) { update(elapsed); }
    public final boolean isDone() { return isFinished(); }
    public final void release() { dispose(); }
    public final void setPoints(int[] positions) { setOffsets(positions); }

    /** Milliseconds the effect has run. */
    public final int getFrame() {
        return elapsed;
    }

    public final boolean isFinished() {
        if (explosions != null) {
            // The effect ends one second after the last delay, so delays ending at 2950 finish
            // after 3950 ms; flash-only mode ends after 4000 ms.
            return this.elapsed > delays[delays.length - 1] + 1000;
        }
        return this.elapsed > 4000;
    }
}
