/**
 * Builds a panel that lists the hero's cargo as selections in tab 0, one per item with an icon and
 * a "count x name" label. When the hero's item array is null, it shows a single text-only entry
 * instead. drawPosition writes a text label, then GameState2.getGold(), a slash and the hero's
 * capacity near the panel's bottom edge.
 */
public final class CargoScreen extends TipPanel {
	public CargoScreen(int i, int j, int k, int l) {
		configure(i, j, k, l, null, Display2.texts.getString(266));
		Unit cargo[] = GameState2.getHero().items;
		Selection selections[] = null;
		// A null array still yields one placeholder entry, but an empty array yields no entries at
		// all.
		if (cargo == null) {
			selections = new Selection[1];
			selections[0] = new Selection(Display2.texts.getString(30));
		} else {
			selections = new Selection[cargo.length];
			// For example, an item of kind 3 with count 5 loads "/data/interface/cargo_3.png" and
			// gets the label "5x " followed by the text at index Constants.pairsB[3][0].
			for (int i1 = 0; i1 < cargo.length; i1++)
				selections[i1] = new Selection(ResourceLoader.loadImage(new StringBuffer()
						.append("/data/interface/")
						.append("cargo_").append(cargo[i1].kind).append(".png").toString()),
						cargo[i1].kind, new StringBuffer()
								.append(cargo[i1].count)
								.append("x ").append(Display2.texts.getString(Constants.pairsB[cargo[i1].kind][0])).toString());

		}
		setTabBag(0, selections);
		updateLayout();
	}

	public final void drawPosition() {
		String s = new StringBuffer().append(Display2.texts.getString(60)).append(":")
				.append(GameState2.getGold()).append("/")
				.append(GameState2.getHero().getCapacity()).toString();
		TextRenderer.drawText(s, left + width / 2, top + height - 16, 0, 24);
	}
}
