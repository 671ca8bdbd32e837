/**
 * Two-tab screen driven by handleKey and update. On tab 0 it shows the player's statistics as two
 * overlaid scrolling panels, with labels on the left and right-aligned values, both filled by
 * refreshText from GameState2. On tab 1 it shows a selectable list, and confirming an entry whose
 * Stats state is nonzero opens a message dialog that blocks navigation until it is dismissed. The
 * awaitingConfirm flag is the state shared by key handling and drawing, and update both scrolls
 * and paints the whole screen on each call.
 */
public final class GearView {
	/**
	 * Top offset in pixels for both panels; it also shortens their height so they end above the
	 * bottom bar and an 18-pixel gap.
	 */
	private static int margin = 30;
	private boolean awaitingConfirm;
	private ConfirmDialog notifier;
	private MedalListScreen menu = new MedalListScreen(new String[]{Display2.texts.getString(64), Display2.texts.getString(63)}, Display2.texts.getString(64));
	private ListItem topPanel;
	private ListItem bottomPanel;
	
	public GearView() {
		awaitingConfirm = false;
		// The dialog is inset 20 pixels from each side and starts a third of the way down the
		// screen.
		notifier = new ConfirmDialog(20, Display2.screenHeight / 3, Display2.screenWidth - 40);
		topPanel = new ListItem(10, margin, Display2.screenWidth - 20, Display2.screenHeight - margin - UiTheme.getBarHeight() - 18, "");
		topPanel.lineCount = 1;
		// Same rectangle as topPanel, so each right-aligned value line sits beside the label in
		// the same row.
		bottomPanel = new ListItem(10, margin, Display2.screenWidth - 20, Display2.screenHeight - margin - UiTheme.getBarHeight() - 18, "");
		bottomPanel.alignRight = true;
		refreshText();
	}
	
	public final void refreshText() {
		topPanel.setIconAndLabel(GameState2.getImageData(), GameState2.getPortrait(), GameState2.getPlayerName(), true);
		bottomPanel.setIconAndLabel(GameState2.getImageData(), GameState2.getPortrait(), GameState2.getPlayerName(), true);
		// These 18 label lines pair by position with the 18 value lines built below, so adding or
		// reordering a row needs a change in both lists.
		String allModeText = Display2.texts.getString(141);
		allModeText += "\n" + Display2.texts.getString(71);
		allModeText += "\n" + Display2.texts.getString(82);
		allModeText += "\n" + Display2.texts.getString(79);
		allModeText += "\n" + Display2.texts.getString(319);
		allModeText += "\n" + Display2.texts.getString(320);
		allModeText += "\n" + Display2.texts.getString(37);
		allModeText += "\n" + Display2.texts.getString(322);
		allModeText += "\n" + Display2.texts.getString(321);
		allModeText += "\n" + Display2.texts.getString(72);
		allModeText += "\n" + Display2.texts.getString(313);
		allModeText += "\n" + Display2.texts.getString(311);
		allModeText += "\n" + Display2.texts.getString(312);
		allModeText += "\n" + Display2.texts.getString(316);
		allModeText += "\n" + Display2.texts.getString(317);
		allModeText += "\n" + Display2.texts.getString(314);
		allModeText += "\n" + Display2.texts.getString(318);
		allModeText += "\n" + Display2.texts.getString(315);
		topPanel.setText(allModeText);
		allModeText = "" + GameState2.getRank();
		// Elapsed time as hours and minutes; for example, 5400000 ms becomes 01:30.
		allModeText += "\n" + TimeFormat.formatHm(GameState2.getElapsedTime());
		allModeText += "\n" + GameState2.getGold() + " " + "$";
		allModeText += "\n" + Display2.texts.getString(Constants.pairsC[GameState2.getHero().level][0]);
		allModeText += "\n" + GameState2.getHero().rawSlotBonus;
		allModeText += "\n" + GameState2.getHero().getAttack();
		allModeText += "\n" + GameState2.getSteps();
		allModeText += "\n" + GameState2.getMaxScore() + " " + "m";
		allModeText += "\n" + GameState2.getTargetScore() + " " + "m";
		allModeText += "\n" + GameState2.getKills();
		allModeText += "\n" + GameState2.getShots();
		allModeText += "\n" + GameState2.getWave();
		allModeText += "\n" + GameState2.getLives();
		allModeText += "\n" + GameState2.getPoints() + "t";
		allModeText += "\n" + GameState2.getRetries();
		allModeText += "\n" + GameState2.getMoves();
		allModeText += "\n" + GameState2.getTurns();
		allModeText += "\n" + GameState2.getBonus();
		bottomPanel.setText(allModeText);
	}
	
	public final boolean handleKey(int keyCode) {
		// Keys 256 and 0x4000 act only on tab 1; on tab 0 they fall through to the navigation
		// checks.
		if (keyCode == 256 || keyCode == 0x4000) {
			if (menu.currentTab == 1 && !awaitingConfirm) {
				Selection currentSelection = (Selection) menu.getSelectedItem();
				// Entries with a zero state show nothing, but the key is still consumed.
				if (Stats.getStates()[currentSelection.count] != 0) {
					// Reads the threshold at index - 1, so the selected entry is expected to have
					// an index of at least 1. This is also the only case in which update shows the
					// left button label.
					notifier.showMessage(GameState2.formatMessage(Display2.texts.getString(Constants.statementIdPairs[currentSelection.count][1]), Stats.thresholds[currentSelection.count][currentSelection.index - 1] + ""));
					awaitingConfirm = true;
				}
				return true;
			}
		}
		
		// While the dialog is open every key is consumed. Only 256 on tab 1 closes it, and 0x4000
		// leaves it open.
		if (awaitingConfirm) {
			if (menu.currentTab == 1 && keyCode == 256) {
				awaitingConfirm = false;
			}
			
			return true;
		} else {
			if (keyCode == 4) {
				menu.previousTab();
			}
			
			if (keyCode == 32) {
				menu.nextTab();
			}
			
			if (keyCode == 2) {
				menu.moveUp();
			}
			
			if (keyCode == 64) {
				menu.moveDown();
			}
			
			// 8192 is the only key that returns false, and only when no dialog is open.
			if (keyCode == 8192) {
				return false;
			}
			
			return true;
		}
	}
	
	public final boolean isMenuVisible() {
		if (menu.currentTab == 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Bit 2 of flags scrolls down and bit 0x40 scrolls up, both by frames / 2, so 5 frames move 2.
	 * Scrolling applies only on tab 0.
	 */
	public final void update(int flags, int frames) {
		if ((flags & 2) != 0 && menu.currentTab == 0) {
			topPanel.scrollDown(frames / 2);
			bottomPanel.scrollDown(frames / 2);
		}
		
		if ((flags & 0x40) != 0 && menu.currentTab == 0) {
			topPanel.scrollUp(frames / 2);
			bottomPanel.scrollUp(frames / 2);
		}
		
		UiTheme.drawBackground();
		menu.render();
		String leftButtonText = "";
		if (menu.currentTab == 0) {
			topPanel.paint();
			bottomPanel.paint();
			leftButtonText = Display2.texts.getString(65);
		} else {
			leftButtonText = ((Selection)menu.getSelectedItem()).index > 0 ? Display2.texts.getString(226) : "";
		}
		UiTheme.drawHint(leftButtonText, Display2.texts.getString(65));
		
		// Drawn last, so the dialog covers the menu and panels.
		if (awaitingConfirm) {
			notifier.draw();
		}
	}
}
