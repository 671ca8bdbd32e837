/**
 * Drives a pool of 20 billboard particles that stream from an emitter point. Each emitAt call adds
 * elapsed to a shared spawn timer. Once the timer exceeds 100, it respawns at most one expired
 * particle at the given point, with lifetime 2000 and a random y speed of 10..49. Every other
 * particle loses elapsed from its lifetime, advances along y by its speed, and gets an alpha of
 * lifetime/2000 scaled to 4096. draw only queues the mesh with the renderer, and the alias methods
 * forward to draw, dispose and emit.
 */
public final class ParticleEmitter {

    private Node2 mesh;
    private int[] vertices;
    private int[] lifetimes;
    private int spawnTimer;
    private int[] speeds;
    private int currentIndex;
    private int[] alphas;

    public ParticleEmitter() {
        new Vector3D();
        new Vector3D();
        speeds = new int[20];
        alphas = new int[20];
        vertices = new int[60];
        lifetimes = new int[20];
        mesh = Node2.createGrid(0, 128, 32, 0, 64, 32, 120, 20, (byte) 2);
        mesh.accept(ResourceManager.getScript(2));
        mesh.renderOrder = 2;
        // The mesh's own position array replaces the local 60-slot array, so writes below move the
        // rendered sprites.
        vertices = ((Billboard) mesh).positions;

        // Park all particles far away until they are spawned
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = 100000;
        }
    }

    public final void dispose() {
        mesh.dispose();
        mesh = null;
        vertices = null;
    }

    public final void emit(Vector3D origin, int elapsed) {
        emitAt(origin.xComponent, origin.yComponent, origin.zComponent, elapsed);
    }

    public final void emitAt(int x, int y, int z, int elapsed) {
        spawnTimer += elapsed;
        // The positions array is fetched again on each call, so this method always writes to the
        // mesh's current array.
        vertices = ((Billboard) mesh).positions;
        boolean isFull = false;

        for (int i = 0; i < vertices.length; i += 3) {
            currentIndex = i / 3;

            // The isFull flag caps spawning at one particle per call, even when several have
            // expired.
            if (lifetimes[currentIndex] <= 0 && !isFull && spawnTimer > 100) {
                spawnTimer = 0;
                alphas[currentIndex] = 4096;
                vertices[i] = x;
                vertices[i + 1] = y;
                vertices[i + 2] = z;
                lifetimes[currentIndex] = 2000;
                speeds[currentIndex] = 10 + Display2.random.nextInt(40);
                isFull = true;
            } else {
                lifetimes[currentIndex] -= elapsed;
                vertices[i + 1] += speeds[currentIndex];
                // For example, lifetime 500 gives 500/2000 * 4096 = 1024. Negative lifetimes give
                // negative values until the slot is respawned.
                alphas[currentIndex] = (int) (lifetimes[currentIndex] / 2000.0F * 4096.0F);
            }
        }
    }

    public final void draw() {
        Display2.renderer.add(mesh);
    }

    public final void animate() { draw(); }
    public final void release() { dispose(); }
    public final void integrate(Vector3D origin, int elapsed) { emit(origin, elapsed); }
    public final void record(Vector3D origin, int elapsed) { emit(origin, elapsed); }
    public final void update(Vector3D origin, int elapsed) { emit(origin, elapsed); }
}
