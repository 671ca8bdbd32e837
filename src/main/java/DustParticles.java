/*
 * Keeps a billboard grid of dust sprites scattered at random in a cube around the mesh origin,
 * each running its own countdown timer. The constructor and reset both seed positions, zero the
 * scales and stagger the timers around spawnDelay. update grows a sprite while its timer lies
 * between 0 and spawnDelay, fades its alpha once the timer passes zero, and hides it after -1024.
 * The mesh must be a Billboard, size must be at least 2, jitter must be positive and spawnDelay
 * must be nonzero, because nextInt and the growth division depend on them.
 */
import java.util.Random;

public final class DustParticles {

    public Node2 mesh;
    private int[] timers;
    private int spawnDelay;
    private int size;
    private int jitter;

    public DustParticles(int count, Script script, int texU, int texV, int texWidth, int texHeight, int spriteSize, int size, int spawnDelay, int jitter, byte flags) {
        this.size = size;
        this.spawnDelay = spawnDelay;
        this.jitter = jitter;
        timers = new int[count];
        mesh = Node2.createGrid(0, texU, texV, texWidth, texHeight, spriteSize, size, count, flags);
        mesh.accept(script);
        Billboard billboard;
        int[] positions = (billboard = (Billboard) mesh).positions;
        int[] scales = billboard.getScales();
        Random random = new Random();

        for (int i = 0; i < count; i++) {
            // Each coordinate falls in [-size/4, size/4). For example, size 400 gives nextInt(200)
            // - 100, which is -100..99.
            positions[3 * i] = random.nextInt(size >> 1) - (size >> 2);
            positions[3 * i + 1] = random.nextInt(size >> 1) - (size >> 2);
            positions[3 * i + 2] = random.nextInt(size >> 1) - (size >> 2);
            scales[i] = 0;
            // Timers start within about jitter/2 of spawnDelay. For example, jitter 200 and delay
            // 1000 give 900..1099. A timer at or above spawnDelay falls to the hide branch in
            // update until it counts down into range.
            timers[i] = random.nextInt(jitter) - (jitter >> 1) + this.spawnDelay;
        }
    }

    public final void dispose() {
        if (mesh != null) {
            mesh.dispose();
        }

        mesh = null;
    }

    public final void reset() {
        Billboard billboard;
        int[] positions = (billboard = (Billboard) mesh).positions;
        int[] scales = billboard.getScales();
        int[] colors = billboard.colors;
        Random random = new Random();

        for (int i = 0; i < scales.length; i++) {
            positions[3 * i] = random.nextInt(size >> 1) - (size >> 2);
            positions[3 * i + 1] = random.nextInt(size >> 1) - (size >> 2);
            positions[3 * i + 2] = random.nextInt(size >> 1) - (size >> 2);
            scales[i] = 0;
            // Unlike the constructor, reset also restores every colour to -1, so faded sprites
            // become fully opaque again.
            colors[i] = -1;
            timers[i] = random.nextInt(jitter) - (jitter >> 1) + spawnDelay;
        }
    }

    public final void refresh() { reset(); }

    public final void update(int elapsed) {
        int[] scales = ((Billboard) mesh).getScales();
        int[] colors = ((Billboard) mesh).colors;
        // This is the per-frame scale step that makes a sprite reach roughly size over the
        // spawnDelay window. For example, elapsed 50, size 400 and delay 1000 give 20 per frame,
        // truncated by integer division.
        int growth = elapsed * size / spawnDelay;

        for (int i = 0; i < scales.length; i++) {
            // The three phases are growing (0 < timer < spawnDelay), fading (-1024 < timer <= 0)
            // and hidden (anything else, including timers not yet below spawnDelay).
            if (timers[i] > 0 && timers[i] < spawnDelay) {
                scales[i] += growth;
            } else if (timers[i] <= 0 && timers[i] > -1024) {
                // Fade out the alpha channel, keeping the colour white
                int alpha = (colors[i] >> 24 & 255) - (elapsed >> 2);

                if (alpha < 0) {
                    alpha = 0;
                }

                colors[i] = alpha << 24 | 16777215;
            } else {
                scales[i] = 0;
            }

            timers[i] -= elapsed;
        }

    }
}
