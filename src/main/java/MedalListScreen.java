import javax.microedition.lcdui.Image;

public final class MedalListScreen extends EquipmentMenu {
	private Image[] medalIcons;

	/**
	 * Creates the medal list menu with the specified names.
	 * 
	 * @param names
	 *            list of medal names.
	 */
	public MedalListScreen(String[] names, String title) {
		super(names, title);
		iconWidth = 18;

		// Loads the three medal icons.
		medalIcons = new Image[5];
		// Slots 0 to 2 hold medal_1 to medal_3; slots 3 and 4 are filled below with the cover
		// pair.
		for (int i = 0; i < medalIcons.length - 2; i++) {
			medalIcons[i] = ResourceLoader
					.loadImage("/data/interface/medal_" + (i + 1) + ".png");
		}

		// Loads the two cover icons depending on the state of the current actor.
		int coverIndex = (GameState2.getCurrentActor().isHome()) ? 4 : 6;
		// coverIndex 4 loads medal_4 and medal_5, otherwise medal_6 and medal_7.
		medalIcons[3] = ResourceLoader
				.loadImage("/data/interface/medal_"
						+ coverIndex + ".png");
		medalIcons[4] = ResourceLoader
				.loadImage("/data/interface/medal_"
						+ (coverIndex + 1) + ".png");

		// Sets entries to the medal items.
		int check[] = Stats.getStates();

		// Counts positive states only. It stays 0 when getStates returns null, and then no tab is
		// set.
		int validEntries = 0;
		if (check != null) {
			for (int i = 0; i < check.length; i++) {
				if (check[i] > 0)
					validEntries++;
			}

			// Creates the menu items.
			Selection entries[] = new Selection[check.length];

			for (int i = 0; i < entries.length; i++) {
				entries[i] = new Selection(i, check[i]);
			}

			setTabBag(1, entries);
		}

		// Creates the information string.
		infoText = Display2.texts.getString(63) + ": "
				+ validEntries + "/" + Stats.thresholds.length;
	}

	/**
	 * Overwritten to draw the info text.
	 */
	public final void render() {
		// The info box is drawn after the list so it lies on top of the bottom rows.
		super.render();

		// Draws the info text at the bottom.
		drawHeader();
	}

	/**
	 * Draws a box at the bottom of the screen and displays the number of
	 * medals.
	 */
	public final void drawHeader() {
		Display2.graphics.setColor(UiTheme.midColor);
		Display2.graphics.fillRect(left + 4, top + height - 4 - 10,
				width - 8, 10);

		Display2.graphics.setColor(UiTheme.highlightColor);
		Display2.graphics.drawRect(left + 4, top + height - 4 - 10,
				width - 8, 10);

		TextRenderer.drawText(infoText, (Display2.screenWidth / 2), (top
				+ height - 4 - 10), 0, 24);
	}

	/**
	 * Draws the medal item passed for reference.
	 * 
	 * @param medal
	 *            medal item to be drawn.
	 * @param row
	 *            row index where the component is located.
	 */
	public final void drawRow(Object medal, int row) {
		Selection entry = (Selection) medal;
		// If it's the selected item, we draw a box around it.
		if (row == selectedRow) {
			// The highlight starts right of the icon column. Rows are offset by firstVisibleRow so
			// the first visible row draws at contentY.
			Display2.graphics.fillRect(contentX + iconWidth + 4, contentY
					+ (row - firstVisibleRow) * rowHeight + 2,
					width - contentX - iconWidth - 4 - 4 -
							scrollMargin, rowHeight - 1);
		}

		// Index 0 shows the cover pair, swapped when selected. Any other index n uses medalIcons[n
		// - 1], so n must lie between 1 and 5.
		Image icon = null;

		// Then draws the icon of the medal.
		if (entry.index == 0)
			icon = (selectedRow == row) ? medalIcons[3] : medalIcons[4];
		else
			icon = medalIcons[entry.index - 1];

		Display2.graphics.drawImage(icon, contentX + 4, contentY + (row
				- firstVisibleRow) * rowHeight + getRowHeight() / 2 + 1,
				javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.VCENTER);

		// Finally draws the text string right of the medal icon.
		UiTheme.drawText(
				Display2.texts.getString(Constants.statementIdPairs[entry.count][0]),
				contentX + iconWidth + 5, contentY + (row - firstVisibleRow)
						* rowHeight + 1, width - contentX - iconWidth - 4 -
						4 - scrollMargin - 2, selectedRow == row ? 0
						: 1);
	}
}
