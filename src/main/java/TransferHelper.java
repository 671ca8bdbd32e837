/**
 * CargoPanel's amount picker: after start(item) the player steps amount between 0 and the number
 * of batches the item offers (its count), and CargoPanel reads amount on confirm.
 */
public final class TransferHelper
{
	/** The chosen amount, 0 up to the item's count. */
	public int amount;
	private int maximum;
	private Unit item;
	private String[] ingredientNames;

	public TransferHelper()
	{
	}

	/**
	 * Opens the picker for item with one batch chosen (none if the item offers none).
	 */
	public final void start(Unit item)
	{
		this.item = item;
		maximum = item.count;
		// With a count of 0, amount stays 0 and isActive is false.
		amount = maximum > 0 ? 1 : 0;
		// The names of the ingredients a batch uses, shown under the amount.
		ingredientNames = new String[item.ids == null ? 0 : item.ids.length];
		for (int i = 0; i < ingredientNames.length; i++)
		{
			// Each name is the first text of the ingredient's pairsB entry.
			ingredientNames[i] = Display2.texts.getString(Constants.pairsB[item.ids[i]][0]);
		}
	}

	/**
	 * True while a started picker has something to choose from.
	 */
	public final boolean isActive()
	{
		return item != null && maximum > 0;
	}

	public final void increase()
	{
		if (amount < maximum)
		{
			amount++;
		}
	}

	public final void decrease()
	{
		if (amount > 0)
		{
			amount--;
		}
	}

	/**
	 * Draws the picker centred on the screen: the item's name as the title, the amount between
	 * blinking arrows, and what each batch uses scaled by the amount.
	 */
	public final void draw()
	{
		if (item == null)
		{
			return;
		}
		int lineHeight = TextRenderer.getLineHeight();
		int boxWidth = Display2.screenWidth - 40;
		// 12 above the amount line, one line for it and one blank, one per ingredient, and 6
		// below. With lineHeight 10 and two ingredients this gives 58.
		int boxHeight = 12 + lineHeight * (2 + ingredientNames.length) + 6;
		// The box leaves 20 pixels on each side.
		int x = (Display2.screenWidth - boxWidth) / 2;
		int y = (Display2.screenHeight - boxHeight) / 2;
		UiTheme.fillDimPattern();
		UiTheme.drawPanel(Display2.texts.getString(Constants.pairsB[item.kind][0]), x, y, boxWidth, boxHeight, true);
		int centreX = Display2.screenWidth >> 1;
		TextRenderer.drawText(amount + " / " + maximum, centreX, y + 12, 0, 24);
		if (UiTheme.isBlinkOn())
		{
			TextRenderer.drawText("<", x + 6, y + 12, 0);
			TextRenderer.drawText(">", x + boxWidth - 6, y + 12, 0, 18);
		}
		for (int i = 0; i < ingredientNames.length; i++)
		{
			// The per-batch amount times the chosen amount: 3t per batch at amount 4 shows 12t.
			// amounts needs at least as many entries as ids.
			TextRenderer.drawText(item.amounts[i] * amount + "t " + ingredientNames[i], x + 6, y + 12 + lineHeight * (2 + i), 1);
		}
	}
}
