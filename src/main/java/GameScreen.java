public final class GameScreen extends BaseCanvas {
	private long startTime;
	private long lastTime;
	private long frameDelta;
	private long totalTime;
	private boolean running;
	private StageScene menuScreen;
	private BattleView battleScreen;

	/**
	 * Releases the menu scene and stops updates; the battle view is kept.
	 */
	public final void stop() {
		if (menuScreen != null) {
			menuScreen.release();
		}
		menuScreen = null;

		running = false;
		System.gc();
	}

	public final void start() {
		if (menuScreen == null) {
			menuScreen = new StageScene(0);
		}
		// Loading is done over several calls: start returns until the scene is ready, so the
		// caller must keep calling it.
		if (!menuScreen.ready) {
			menuScreen.load();
			return;
		}
		ResourceLoader.loadImage("/data/interface/logo.png");
		GameState2.setTime(0L);
		battleScreen = new BattleView();
		battleScreen.init(0);
		UiTheme.setTheme(false);
		System.gc();
		startTime = System.currentTimeMillis();
		lastTime = System.currentTimeMillis();
		running = true;
	}

	public final boolean isRunning() {
		return running;
	}

	public final void update(int dt) {
		if (!running) {
			return;
		}
		startTime = System.currentTimeMillis();
		// Frame time is measured here independently of dt and is passed to the battle view and to
		// the up and down handlers.
		frameDelta = startTime - lastTime;
		lastTime = startTime;
		totalTime += frameDelta;
		menuScreen.update();
		battleScreen.update(dt, (int) frameDelta);
		updateBattle();
	}
	private void updateBattle() {
		battleScreen.process();
	}

	public final void handleKey(int keyCode) {
		if (!running)
			return;
		battleScreen.keyPressed(keyCode);
		// Key codes are single bits tested for equality, so combined key masks trigger none of
		// these.
		if (keyCode == 4)
			battleScreen.onLeft();
		if (keyCode == 32)
			battleScreen.onRight();
		if (keyCode == 2)
			battleScreen.onUp((int) frameDelta);
		if (keyCode == 64)
			battleScreen.onDown((int) frameDelta);
		if (keyCode == 256)
			battleScreen.onFire();
		if (keyCode == 262144)
			battleScreen.onBack();
		if (keyCode == 16384)
			battleScreen.onBack();
		if (keyCode == 8192)
			battleScreen.onMenu();
	}
}
