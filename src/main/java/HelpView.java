public final class HelpView {
	private ListItem log = new ListItem(5, 12, Display2.screenWidth - 10, Display2.screenHeight
			- 30, "");

	/**
	 * Sum of deltaTime since the last scroll step; a step is taken only once it passes 200, which
	 * limits the scroll rate while a key is held.
	 */
	private int scrollAccumulator = 0;

	/**
	 * Creates the help view with the M.A.I. icon and an empty text.
	 */
	public HelpView() {
		log.setIcon(CargoCatalog.packedRecord1, "M.A.I.", true);
	}

	/**
	 * Sets the text message for the log.
	 * 
	 * @param text
	 *            message to be displayed.
	 */
	public final void show(String text) {
		log.setText(text);
		log.resetScroll();
	}

	/**
	 * Returns true if the view should process the action.
	 * 
	 * @param action
	 *            action to be executed.
	 * @return false for the key code 131072, true otherwise.
	 */
	public final boolean handleKey(int action) {
		if (action == 131072)
			return false;

		return true;
	}

	/**
	 * Called with the current key state. Always returns true to indicate
	 * successful processing.
	 * 
	 * @param keyState
	 *            current state of keys.
	 * @param deltaTime
	 *            time elapsed since the last frame.
	 * @return true.
	 */
	public final boolean update(int keyState, int deltaTime) {
		// Accumulates the time elapsed.
		scrollAccumulator += deltaTime;

		// Then:
		if (scrollAccumulator > 200) {
			// Scroll down?
			if ((keyState & 2) != 0) {
				// Cleared only when a scroll key is held, so after an idle period the first press
				// scrolls at once. With both bits set, one call scrolls down and then up.
				scrollAccumulator = 0;
				log.scrollDown(deltaTime);
			}

			// Scroll up?
			if ((keyState & 0x40) != 0) {
				scrollAccumulator = 0;
				log.scrollUp(deltaTime);
			}
		}

		// Refreshes.
		refresh();

		// Notifies that the input was successfully scrolled.
		return true;
	}

	/**
	 * Refreshes the screen showing the log and the controls of the view.
	 */
	public final void refresh() {
		// Paints the background.
		UiTheme.drawBackground();

		// Sets the header information.
		UiTheme.drawTitle(Display2.texts.getString(4));

		// Draws the log.
		log.paint();

		// Sets the message.
		UiTheme.drawBottomBarsEx("0: " + Display2.texts.getString(65), "0: "
				+ Display2.texts.getString(65), false);
	}
}
