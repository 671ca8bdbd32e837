/**
 * Modal choice box with three rows over a dimmed screen: a wrapped message, two option labels
 * chosen by setup, and a fixed third label, with selected cycling through 0 to 2. When twoOption
 * and compact are both set, row 1 is hidden: moveUp and moveDown skip it, and draw shifts row 2
 * into its place. setup has to run before draw, since it sets the position and height.
 */
public final class OptionMenu {
	public int selected;
	private int menuX;
	private int menuY;
	private int menuWidth;
	private String[] labels;
	private int menuHeight;
	private String[] wrappedLines;
	private boolean twoOption;
	private boolean compact;
	
	public OptionMenu() {
		labels = new String[3];
		menuWidth = 20 + TextRenderer.stringWidth(Display2.texts.getString(249));
		labels[2] = Display2.texts.getString(65);
		wrappedLines = TextRenderer.wrap(Display2.texts.getString(248), menuWidth - 10);
	}
	
	public final void setup(boolean compact, boolean twoOption) {
		selected = 0;
		this.twoOption = twoOption;
		this.compact = compact;
		labels[0] = Display2.texts.getString(compact ? 249 : 250);
		labels[1] = Display2.texts.getString(compact ? 251 : twoOption ? 241 : 253);
		// One row fewer when row 1 is hidden. The box is centred by placing half of the message
		// height plus the row height above mid-screen.
		int rows = twoOption && compact ? 4 : 5;
		menuY = (Display2.screenHeight >> 1) - ((TextRenderer.getBlockHeight(wrappedLines) + rows * TextRenderer.getLineHeight()) >> 1);
		menuX = (Display2.screenWidth - menuWidth) / 2;
		menuHeight = TextRenderer.getBlockHeight(wrappedLines) + TextRenderer.getLineHeight() * (rows + 1);
	}
	
	public final void moveUp() {
		if (selected > 0) {
			selected--;
		} else {
			selected = 2;
		}

		// Recurses once past the hidden row; for example, from 2 to 1 and then on to 0.
		if (twoOption && compact && selected == 1) {
			moveUp();
		}
	}
	
	public final void moveDown() {
		if (selected < 2) {
			selected += 1;
		} else {
			selected = 0;
		}
		
		if (twoOption && compact && selected == 1) {
			moveDown();
		}
	}
	
	public final void draw() {
		UiTheme.fillDimPattern();
		UiTheme.drawPanel("", menuX, menuY, menuWidth, menuHeight, true);
		TextRenderer.drawText(wrappedLines, menuX + 5, menuY + 17, 0);
		for (int i = 0; i < labels.length; i++) {
			if (!twoOption || !compact || i != 1) {
				// Rows are 10 pixels apart below the message; in the compact two-option case, row
				// 2 takes slot 1.
				UiTheme.drawLabel(labels[i], menuX, menuY + 12 + TextRenderer.getBlockHeight(wrappedLines) + 10 + (twoOption && compact && i == 2 ? i - 1 : i) * 10, menuWidth, selected == i);
			}
		}
	}
}
