/**
 * Moves a Camera along one of two fixed routes. The constructor hands routeTable, the chosen row
 * and one value from that row to Track. Each update advances the track to the given time and
 * copies its position, look-at vector and roll into the renderer.
 */
public final class TrackCamera {

    private long       startTime;
    public Camera renderer        = Camera.create(Display2.screenWidth,
                                         Display2.screenHeight,
                                         800, 100, 31768);
    private Track   track;
    /**
     * Each row is a run of eight-value groups.
     */
    private static final int[][] routeTable = {
        {0, 0, 0, 20000,
         0, -300, 0, 800, 15000,
         15000, 5000, -5000, -128,
         1400, 0, 800, 30000, 0,
         0, -20000, 0, 2048, 0,
         800, 45000, -15000, -5000,
         10000, 128, 3072, 0, 800,
         60000, 0, 0, 20000, 0,
         3796, 0, 800},
        {5000, 150000, 5000, 0, -1024,
         1024, 0, 800, 20000, 120000,
         5000, 0, -500, 1024, 0, 800,
         30000, 20000, 0, 0, 0, 1024,
         0, 800, 40000, 0, -3000,
         -20000, 0, 2048, 0, 800,
         55000, 30000, 0, 0, 0, 1024,
         0, 800, 65000, 30000, 0, -50000,
         0, 1800, 0, 800, 70000, 6000,
         1000, -116000, 0, 2048, 0, 800
        }};

    public TrackCamera(final int width, final int height,
            final int trackIndex) {
        renderer.setCullMode((short) 2);
        track = new Track(routeTable, trackIndex,
                routeTable[trackIndex]
                [routeTable[trackIndex].length - 8]);
    }

    public final void update(final long time) {
        // The first update stores its time, and later calls leave startTime unchanged.
        if (startTime == 0) {
            startTime = time;
        }
        track.update(time);
        renderer.setPosition(track.outPos.xComponent, track.outPos.yComponent,
                track.outPos.zComponent);
        renderer.lookAt(track.outVel.xComponent, track.outVel.yComponent,
                track.outVel.zComponent);
        renderer.setRoll(track.outRot);
    }
}
