/**
 * Runs a menu view over a StageScene. load builds the scene across repeated calls, then sets up
 * the view and theme and starts the clock. update measures wall-clock time per frame, advances the
 * scene and the view, and draws the view. Until load completes, and after release, update and
 * handleKey do nothing.
 */
public final class GameScreen extends BaseCanvas {
	private long startTime;
	private long lastTime;
	private long frameDelta;
	private long totalTime;
	private boolean running;
	private StageScene menuScreen;
	private BattleView menu;

	public final void release() {
		if (menuScreen != null) {
			menuScreen.release();
		}
		menuScreen = null;

		// The scene is now null, so update and handleKey must stay off until load sets this flag
		// again.
		running = false;
		System.gc();
	}

	public final void load() {
		if (menuScreen == null) {
			menuScreen = new StageScene(0);
		}
		// Loading is done over several calls: load returns until the scene is ready, so the
		// caller must keep calling it.
		if (!menuScreen.ready) {
			menuScreen.load();
			return;
		}
		ResourceLoader.loadImage("/data/interface/logo.png");
		GameState2.setElapsedTime(0L);
		menu = new BattleView();
		menu.setMode(0);
		UiTheme.setTheme(false);
		System.gc();
		startTime = System.currentTimeMillis();
		lastTime = System.currentTimeMillis();
		running = true;
	}

	public final boolean isActive() {
		return running;
	}

	public final void update(int dt) {
		if (!running) {
			return;
		}
		startTime = System.currentTimeMillis();
		// Gap since the previous update began, for example 16 ms, passed to the view alongside the
		// caller's dt.
		frameDelta = startTime - lastTime;
		lastTime = startTime;
		totalTime += frameDelta;
		menuScreen.update();
		menu.update(dt, (int) frameDelta);
		updateBattle();
	}
	private void updateBattle() {
		menu.draw();
	}

	public final void handleKey(int keyCode) {
		if (!running)
			return;
		// Every code reaches the view's own handler first; matched codes then add a move or
		// action, and two different codes both map to onBack.
		menu.handleKey(keyCode);
		if (keyCode == 4)
			menu.moveLeft();
		if (keyCode == 32)
			menu.moveRight();
		if (keyCode == 2)
			menu.moveUp((int) frameDelta);
		if (keyCode == 64)
			menu.moveDown((int) frameDelta);
		if (keyCode == 256)
			menu.confirm();
		if (keyCode == 262144)
			menu.onBack();
		if (keyCode == 16384)
			menu.onBack();
		if (keyCode == 8192)
			menu.onMenu();
	}
}
