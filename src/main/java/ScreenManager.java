/**
 * Shows one of the four screens (Display2.screens) and drives it through BaseCanvas. A screen that
 * is not active yet gets one load call per tick, while the loading screen animates on its own
 * thread; once it is active it gets update once per tick and handleKey once per new key.
 */
public final class ScreenManager {
    /**
     * The play screen (screens[1] or [2]) the player left for the main menu, which the main
     * menu's Continue returns to; null when there is none.
     */
    public static BaseCanvas currentScreen;

    /** The screen shown. */
    public BaseCanvas current;
    private DeepMIDlet midlet;
    private LoadingScreen loadingScreen;
    /**
     * True while the loading screen runs; it keeps each start paired with one stop.
     */
    private boolean loadingShown;
    /** The screen setScreen asked for, shown at the start of the next tick; null when none. */
    private BaseCanvas requested;
    /** A key handed over by onKey, delivered on the next tick; -1 means none. */
    private int postedKey = -1;

    /**
     * GameScreen2 starts the loading screen before it builds the screens, so it counts as shown.
     */
    public ScreenManager(DeepMIDlet midlet, LoadingScreen loadingScreen) {
        this.midlet = midlet;
        this.loadingScreen = loadingScreen;
        loadingShown = true;
    }

    /**
     * Clears what the screens keep for the run in progress: the screen Continue returns to and
     * the route trail of the sea map. GameState2.resetGame calls it for a new or loaded game.
     */
    public static void reset() {
        currentScreen = null;
        Display2.trail = null;
        Display2.trailLength = 0;
    }

    /**
     * Shows the given screen from the next tick on. The switch waits for the tick so that a
     * screen that asks for another one in the middle of its own frame is not released under it.
     */
    public final void setScreen(BaseCanvas screen) {
        requested = screen;
    }

    /**
     * Releases the shown screen and shows the given one; the same screen is released and loaded
     * again (a restarted flight). Until it is active the loading screen is shown.
     */
    private void show(BaseCanvas screen) {
        // The outgoing screen is released first, even when it is the same object that is shown
        // again, so it loads from scratch.
        if (current != null) {
            current.release();
        }
        current = screen;
        // The game canvas must be what the display shows once a screen changes.
        if (midlet.getDisplay().getCurrent() != Display2.canvas) {
            midlet.getDisplay().setCurrent(Display2.canvas);
        }
        // The loading screen starts only if it is not already running, so it is never started
        // twice.
        if (!screen.isActive() && !loadingShown) {
            loadingScreen.start(true);
            loadingShown = true;
        }
    }

    /**
     * Takes a key that does not come from the canvas' key events (Display2.pressedKey, posted by
     * code) and delivers it to the shown screen on the next tick, once.
     */
    public final void onKey(int key) {
        postedKey = key;
        // Clearing Display2.pressedKey keeps the same key from being read there again.
        Display2.pressedKey = -1;
    }

    /**
     * Runs one tick: a load step of the shown screen while it is not active, otherwise one frame
     * of it.
     */
    public final void tick(int keys) {
        // Once quitting is set, no screen is loaded, updated or sent keys.
        if (Display2.quitting) {
            return;
        }
        if (requested != null) {
            BaseCanvas screen = requested;
            // The request is cleared before show runs, so a setScreen made during release or show
            // is kept for the next tick.
            requested = null;
            show(screen);
        }
        if (current == null) {
            return;
        }
        if (!current.isActive()) {
            current.load();
            // The loading screen stops on the tick the load finishes, and that tick gives no
            // update.
            if (current.isActive() && loadingShown) {
                loadingScreen.stop();
                loadingShown = false;
            }
            // A screen gets its first update and key only on the tick after it became active.
            return;
        }
        if (postedKey != -1) {
            // The key is cleared before dispatch, so a key that handleKey posts is kept for the
            // next tick.
            int key = postedKey;
            postedKey = -1;
            dispatchKey(key);
        }
        current.update(keys);
    }

    /**
     * Hands a newly pressed key to the shown screen; -1 (nothing pending) and 0 (a repeat, no new
     * bit) are not delivered, nor are keys while the screen is still loading.
     */
    public final void dispatchKey(int key) {
        // Only positive keys reach the screen.
        if (key > 0 && current != null && current.isActive()) {
            current.handleKey(key);
        }
    }
}
