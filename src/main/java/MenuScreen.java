import javax.microedition.lcdui.Image;

/**
 * Stage 0 is the menu; stages 1 and 2 show the two logos; after that screens[0] is shown.
 * update draws each frame and handleKey handles keys, only in stage 0.
 */
public final class MenuScreen extends BaseCanvas {
	private Image developerLogo, abyssLogo;

	private boolean active;

	private long stageStartTime;

	private int stage, selectedOption, previewIndex;

	private byte[] previewData;

	/**
	 * Loads the two splash images.
	 */
	public final void load() {
		// Try to load the images into memory.
		try {
			developerLogo = ResourceLoader
					.loadImage("/data/interface/fishlabs.png");
			abyssLogo = ResourceLoader
					.loadImage("/data/interface/abyss.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Records the start of this stage.
		stageStartTime = System.currentTimeMillis();
		stage = 0;

		// Indicates that the screen has been activated.
		active = true;

		// Resets the selected option.
		selectedOption = 0;

		System.gc();
	}

	/**
	 * Releases the two logos and deactivates the screen.
	 */
	public final void release() {
		// Removes the references to the two logos used during the animation.
		developerLogo = null;
		abyssLogo = null;

		// Indicates that the screen has been reset.
		active = false;
	}

	/**
	 * Checks if the screen is active.
	 * 
	 * @return true if the screen is active.
	 */
	public final boolean isActive() {
		return active;
	}

	/**
	 * Handles the keys while the menu is shown: moves the selection, cycles
	 * the preview and confirms the selected option.
	 * 
	 * @param state
	 *            state of the key.
	 */
	public final void handleKey(int state) {
		// Only the menu stage handles keys.
		if (stage == 0) {
			// If the key code is 2,
			if (state == 2) {
				// And the current option is the second one,
				if (selectedOption == 1) {
					// Switch to the first one.
					selectedOption--;
				}
			}

			// If the key code is 64,
			if (state == 64) {
				// And the current option is the first one,
				if (selectedOption == 0) {
					// Switch to the second one.
					selectedOption++;
				}
			}

			// Wraps to 0 after the last record. previewData stays null until the first press, so
			// no preview is drawn before then.
			if (state == 32768) {
				previewIndex++;
				if (previewIndex >= CargoCatalog.packedRecords.length)
					previewIndex = 0;

				previewData = CargoCatalog.packedRecords[previewIndex];
			}

			// If the confirm key has been pressed,
			if (state == 256 || state == 16384) {
				// The first option turns sound on, the second off.
				Display2.soundEnabled = (selectedOption == 0);

				// Then if is the second option,
				if (selectedOption == 1) {
					// The second option sets mode 3 and the first sets mode 1; soundEnabled above
					// is true only for the first.
					Display2.mode = 3;
				} else {
					Display2.mode = 1;
				}

				// Starts the intro music at full volume (nothing plays with sound off).
				Display2.soundManager.setVolume(100);
				Display2.soundManager.playTrack(0);

				// Gets ready for the next frame.
				stageStartTime = System.currentTimeMillis();
				// The start time is set only here, so both logo timings count from the confirm
				// press.
				stage = 1;
			}
		}
	}

	/**
	 * Draws the current stage of the screen.
	 * 
	 * @param keyState
	 *            key state.
	 */
	public final void update(int keyState) {
		Display2.graphics.setColor(UiTheme.backgroundColor);
		Display2.graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);

		// If the game displays the main menu.
		if (stage == 0) {
			// Draws the main menu to the screen.
			Display2.graphics
					.drawImage(
							LoadingScreen.getLogo(),
							((Display2.screenWidth) >> 1),
							10,
							javax.microedition.lcdui.Graphics.TOP
									| javax.microedition.lcdui.Graphics.HCENTER);

			// Draws the two options.
			UiTheme
					.drawLabel(
							Display2.texts
									.getString(6)
									+ " "
									+ Display2.texts
											.getString(14),
							0, Display2.screenHeight >> 1, Display2.screenWidth, selectedOption == 0);

			UiTheme.drawLabel(
			//
					Display2.texts
							.getString(6)
							+ " "
							+ Display2.texts
									.getString(15),
					0, (Display2.screenHeight >> 1) + TextRenderer.getLineHeight(), Display2.screenWidth, selectedOption == 1);

			// Draws a control information.
			UiTheme.drawBottomBarsEx(Display2.texts.getString(265), "",
					false);

			if (previewData != null) {
				Sizes.drawIcon(previewData, 0, 40, 0);
				TextRenderer.drawText(
						CargoCatalog.characterNames[previewIndex],
						40, 40, 0);
			}

			// Else if the game is currently displaying
			// the developer logo.
		} else if (stage == 1) {
			// Moves to the next stage after three seconds.
			Display2.graphics.drawImage(developerLogo,
					(Display2.screenWidth / 2), (Display2.screenHeight / 2),
					javax.microedition.lcdui.Graphics.HCENTER
							| javax.microedition.lcdui.Graphics.VCENTER);

			if (System.currentTimeMillis() - stageStartTime > 3000) {
				stage++;
			}

			// Else if the game is displaying the abyss sub
			// logo.
		} else if (stage == 2) {
			// Moves to the next stage six seconds after the stage start time.
			Display2.graphics.drawImage(abyssLogo, (Display2.screenWidth / 2),
					(Display2.screenHeight / 2),
					javax.microedition.lcdui.Graphics.HCENTER
							| javax.microedition.lcdui.Graphics.VCENTER);

			// Measured from the confirm press, not from entering stage 2, so this logo shows for
			// about three seconds after the first.
			if (System.currentTimeMillis() - stageStartTime > 6000) {
				stage++;
			}
		} else {
			// Both logos have been shown, switches to the first screen.
			Display2.screenManager.setScreen(Display2.screens[0]);
		}
	}
}
