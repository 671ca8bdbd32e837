import javax.microedition.lcdui.Image;

/**
 * Detail screen for one Selection: icon, title, scrollable text and a label/value table at the
 * bottom. bind must run before paint, because paint reads entry and textBox.
 */
public final class DetailPanel {
	private Selection entry;

	private Image icon;

	private String subtitle;

	private String title;

	private String[] labels;

	private String[] values;

	private ListItem textBox;

	private Image[] cargoIcons;

	private Image warningIcon;

	private boolean flagged;

	private boolean[] cargoOk;

	private int separatorY, titleIndent;

	/**
	 * Assigns data to the label and text fields based on the details of the
	 * specified Selection.
	 * 
	 * @param selection
	 *            selection to get the details from, may be a unit, skill,
	 *            item or mission.
	 * @param control
	 *            unused.
	 */
	public final void bind(Selection selection, boolean control) {
		this.entry = selection;

		// If is assigned a skill,
		if (selection.hasSkill()) {
			titleIndent = 31;

			title = Display2.texts
					.getString(Constants.pairsA[selection
							.getTargetId()][0]);

			subtitle = Display2.texts
					.getString(Constants.pairsA[selection
							.getTargetId()][1]);

			// Checks through all known types.
			switch (selection.skill.type) {
			case 0:
			case 1:
				labels = new String[] {
						Display2.texts.getString(48),
						Display2.texts.getString(49),
						Display2.texts.getString(52),
						Display2.texts.getString(56) };
				break;

			case 2:
				labels = new String[] {
						Display2.texts.getString(54),
						Display2.texts.getString(55),
						Display2.texts.getString(49),
						Display2.texts.getString(56) };

				break;

			case 3:
				labels = new String[] {
						Display2.texts.getString(50),
						Display2.texts.getString(51),
						Display2.texts.getString(245) };
				break;

			case 4:
				labels = new String[] {
						Display2.texts.getString(50),
						Display2.texts.getString(245) };
				break;

			case 5:
				labels = new String[] { Display2.texts.getString(57) };
				break;

			case 6:
			case 7:
				labels = new String[] { Display2.texts.getString(57) };
				break;

			case 8:
			case 10:
				// No attribute rows for these types; only the cost row is added further down.
				labels = null;
				values = null;
				break;

			case 9:
				labels = new String[] {
						Display2.texts.getString(56),
						Display2.texts.getString(53),
						Display2.texts.getString(51) };
				break;
			}

			// If there's any label assigned,
			if (labels != null) {
				// Creates a list of values encountered.
				values = new String[labels.length];

				// Then each value is adjusted based on the label encountered.
				for (int i = 0; i < values.length; i++) {
					// Gets the value and adjusts it as needed.
					values[i] = "" + selection.skill.getValue(i);
					// These checks compare references, so they hold only while getString returns
					// the same String instance for the same id.
					if (labels[i] == Display2.texts.getString(49)
							|| labels[i] == Display2.texts.getString(51)
							|| labels[i] == Display2.texts.getString(53))
						values[i] += " ms";

					else if (labels[i] == Display2.texts.getString(54)
							|| labels[i] == Display2.texts.getString(245))
						values[i] += " m";

					else if (labels[i] == Display2.texts.getString(52)) {
						// Divides by 3, then drops the last digit to a multiple of ten, except
						// that a last digit of 5 rounds up: 47 gives 15 then 20, and 36 gives 12
						// then 10.
						int damage = Integer.parseInt(values[i]);

						// Scales the value down and rounds it by its last digit.
						damage /= 3;
						if (((damage + damage % 10) % 10) == 0) {
							damage += damage % 10;
						} else {
							damage -= damage % 10;
						}
						values[i] = damage + " m";
					}

					else if (labels[i] == Display2.texts.getString(57)
							|| labels[i] == Display2.texts.getString(55))
						values[i] = "+" + values[i] + "%";

					// A zero under label 51 shows "-", replacing the " ms" text added above.
					if (labels[i] == Display2.texts.getString(51)
							&& selection.skill.getValue(i) == 0)
						values[i] = "-";

				}
			}
			// Or else if is assigned to a unit,
		} else if (selection.hasUnit()) {
			// Computes the bonus values for the unit.
			int rangeBonus = selection.unit.weaponAttack
					+ selection.unit.bonusAttack;
			int defenseBonus = selection.unit.bonusDefense;
			// Works out to power times rate, truncated: power 20 and rate 1.5 give 30.
			int powerBonus = (int) (selection.unit.moveBonus / 100.0F
					* selection.unit.scale * 100.0F);

			titleIndent = 31;

			// Sets the unit name.
			title = Display2.texts
					.getString(Constants.pairsC[selection.getTargetId()][0]);

			subtitle = Display2.texts.getString(Constants.pairsC[selection
					.getTargetId()][1]);

			// Sets the labels and the values.
			labels = new String[] {
					Display2.texts.getString(59),
					Display2.texts.getString(60),
					Display2.texts.getString(329),
					Display2.texts.getString(58), };
			// Each bonus is appended only when positive, so zero or negative bonuses show the base
			// value alone. Rate is shown times 100, so 1.25 shows as 125.
			values = new String[] {
					selection.unit.baseAttack
							+ (rangeBonus > 0 ? "+" + rangeBonus : ""),
					selection.unit.baseDefense
							+ (defenseBonus > 0 ? "t+" + defenseBonus
									+ "t" : ""),
					"" + selection.unit.slotCount,
					(int) (selection.unit.scale * 100.0F)
							+ (powerBonus > 0 ? "+" + powerBonus : "") };

			// If is assigned to an item,
		} else if (selection.hasItem()) {
			titleIndent = 18;

			subtitle = "";

			// paint draws the warning icon over the main icon only when this is false and the item
			// lists cargo ids.
			flagged = (selection.item.count > 0);

			warningIcon = ResourceLoader
					.loadImage("/data/interface/x_1.png");

			title = Display2.texts
					.getString(Constants.pairsB[selection.item.kind][0]);

			// Lists the required cargo in the text.
			if (selection.item.ids != null) {
				subtitle = Display2.texts
						.getString(330)
						+ ":\n\n";
				// Each id indexes getItemTemplates(), and amounts is read at the same index, so
				// amounts must be at least as long as ids.
				for (int i = 0; i < selection.item.ids.length; i++) {
					subtitle += selection.item.amounts[i]
							+ "t "
							+ Display2.texts
									.getString(Constants.pairsB[CargoCatalog
											.getItems()[selection.item.ids[i]].kind][0])
							+ "\n";
				}
				subtitle += "\n";
			}
			subtitle += Display2.texts
					.getString(Constants.pairsB[selection.item.kind][1]);
			labels = new String[] { Display2.texts.getString(42) };
			// Left blank because paint draws the item's min and max level counters on item rows
			// instead of values.
			values = new String[] { "" };

			// Loads an icon for each cargo.
			if (selection.item.ids != null) {
				cargoIcons = new Image[selection.item.ids.length];
				// Parallel to cargoIcons: entry i is true when the current level's units hold any
				// of cargo ids[i].
				cargoOk = new boolean[cargoIcons.length];

				for (int i = 0; i < cargoIcons.length; i++) {
					cargoIcons[i] = ResourceLoader
							.loadImage("/data/interface/cargo_"
									+ selection.item.ids[i] + ".png");
					cargoOk[i] = Unit.hasAny(selection.item.ids[i],
							GameState2.getHero().items);
				}
			} else {
				// cargoOk keeps the previous bind's array here; paint reads it only while
				// cargoIcons is not null.
				cargoIcons = null;
			}
		} else if (selection.hasNpc()) {
			titleIndent = 18;
			// Sets the title to the name of the npc.
			title = selection.npc.getLabel();

			// Sets the subtitle to the mission title.
			subtitle = GameState2
					.formatMessage(
							selection.npc.getHint(),
							(selection.npc.typeId == 6) ? ""
									+ selection.npc.percent
									: selection.npc.locationName);
			// Counting mission types 15, 16, 18 and 21 append current progress against capacity,
			// for example " 3 / 10".
			if (selection.npc.typeId == 16) {
				subtitle += " " + GameState2.getKills() + " / "
				+ selection.npc.bonus;
			} else if (selection.npc.typeId == 18) {
				subtitle += " " + GameState2.getMoves() + " / "
				+ selection.npc.bonus;
			} else if (selection.npc.typeId == 21) {
				subtitle += " " + GameState2.getBonus() + " / "
				+ selection.npc.bonus;
			} else if (selection.npc.typeId == 15) {
				subtitle += " " + GameState2.getSteps() + " / "
				+ selection.npc.bonus;
			}

			// Sets the information of the mission.
			String limit = (selection.npc.total < 0) ? Display2.texts
					.getString(335) : "" + selection.npc.total;
					// A negative total shows text 335. For the mission returned by
					// getSecondMission with a positive total, the limit becomes position over
					// total: index 2 of 5 gives "3/5".
					if (selection.npc == GameState2.otherShip()
							&& selection.npc.total > 0) {
						limit = (selection.npc.index + 1) + "/" + selection.npc.total;
					}
					// Difference of goal and progress: goal 500 and progress 120 show "380 $".
					String reward = (selection.npc.goal - selection.npc.progress)
					+ " $";

					// Sets the labels and values.
					if (selection.npc.isFixed) {
						labels = null;
						values = null;
					} else if (selection.npc.typeId == 14
							|| selection.npc.typeId == 13) {
						labels = new String[] { Display2.texts
								.getString(332) };
						values = new String[] { reward };
					} else if (selection.npc.typeId == 8) {
						labels = new String[] {
								Display2.texts.getString(334),
						Display2.texts.getString(245),
						Display2.texts.getString(333),
						Display2.texts.getString(331),
						Display2.texts.getString(332) };
						values = new String[] {
								selection.npc.locationName,
								selection.npc.level + " m",
								(selection.npc.distance == 0) ? Display2.texts
										.getString(310)
										: selection.npc.distance + " km", limit,
										reward, };
					} else {
						// Mission is assigned:
						int phase = selection.npc.getDuration();
						// Phase below 4 uses text 273, phases 4 to 7 use 274, and 8 or more use
						// 275.
						String p_text = Display2.texts.getString((phase < 4) ? 273
								: (phase < 8) ? 274 : 275);
						labels = new String[] {
								Display2.texts.getString(334),
						Display2.texts.getString(245),
						Display2.texts.getString(333),
						Display2.texts.getString(39),
						Display2.texts.getString(332) };
						values = new String[] {
								selection.npc.locationName,
								selection.npc.level + " m",
								(selection.npc.distance == 0) ? Display2.texts
										.getString(310)
										: selection.npc.distance + " km", p_text,
										reward };

					}
					Sizes.setIcon(selection.npc.data);
		}

		// Adds the cost field if it must be shown.
		if (!selection.hasNpc() && !selection.hasItem()) {
			// If there's a label set:
			String[] copyL;
			String[] copyV;

			// A null values array (skill types 8 and 10) yields a table with only the cost row.
			// Otherwise labels is assumed to be non-null and the same length as values.
			if (values == null) {
				copyL = new String[1];
				copyV = new String[1];
			} else {
				copyL = new String[labels.length + 1];
				copyV = new String[values.length + 1];

				// Transfers the last values from the label/value array.
				System.arraycopy(labels, 0, copyL, 0, labels.length);
				System.arraycopy(values, 0, copyV, 0, values.length);
			}

			// Returns with the last line set showing the price.
			copyL[copyL.length - 1] = Display2.texts
					.getString(42);
			copyV[copyV.length - 1] = (selection.getCost()) + " $";

			// Assigns the results.
			values = copyV;
			labels = copyL;
		}

		// Adjusts the position of the list format based on the number of
		// attributes.
		separatorY = Display2.screenHeight - 10
		- ((values == null) ? 0 : values.length * 10 + 6);

		int shift = (selection.hasItem() && cargoIcons != null) ? 22 : 0;

		// The text box fills the space between the header and the table. With Display2.screenHeight 200,
		// three rows and no cargo row, separatorY is 200 - 10 - 36 = 154 and the box height is 154
		// - 36 = 118. The cargo icon row moves it down by 22 and shrinks it by the same amount.
		textBox = new ListItem(5, 34 + shift, Display2.screenWidth - 10,
				separatorY - 2 - 12 - 22 - shift, subtitle);

		if (selection.hasNpc() && !selection.npc.isFixed) {
			// Sets also the thumbnail.
			textBox.setIcon(selection.npc.data,
					Display2.texts
							.getString(142)
					+ ":\n" + selection.npc.name, true);
		}

		// Finally sets the icons for the specified Selection.
		try {
			// If the are details for a unit:
			if (selection.hasUnit()) {
				// A ready unit uses the "b" image, otherwise the "a" image.
				boolean ready = selection.unit.changed;
				icon = ResourceLoader
						.loadImage("/data/interface/equipment/u"
								+ selection.getTargetId() + ((ready) ? "b" : "a") + ".png");
				// If are details for a skill.
			} else if (selection.hasSkill()) {
				icon = ResourceLoader
						.loadImage("/data/interface/equipment/slot_"
								+ selection.getTargetId() + ".png");
				// Else if the are details for a mission.
			} else if (selection.hasNpc()) {
				if (selection.npc.isFixed) {
					icon = ResourceLoader
							.loadImage("/data/interface/mission_story.png");
				} else {
					icon = ResourceLoader.loadImage("/data/interface/mission_"
							+ selection.npc.typeId + ".png");
					// If is a transfer mission, gives an icon
					// to the background of the list item.
					if (selection.npc.typeId == 13
							|| selection.npc.typeId == 14) {
						Image thumbnail = ResourceLoader
								.loadImage("/data/interface/cargo_"
										+ selection.npc.offsetX + ".png");
						// Transfer types 13 and 14 show the cargo image with its count.
						textBox.setThumbnail(thumbnail,
								selection.npc.offsetY,
								selection.npc.offsetX);
					}
					// Types 7 and 6 show the item icon without a count.
					if (selection.npc.typeId == 7 || selection.npc.typeId == 6) {
						Image thumbnail = ResourceLoader
								.loadImage("/data/interface/cargo_"
										+ selection.npc.index + ".png");
						textBox.setThumbnail(thumbnail, -1,
								selection.npc.index);
					}
				}
				// Or else is for a machinery.
			} else {
				icon = ResourceLoader
						.loadImage("/data/interface/cargo_"
								+ selection.getTargetId() + ".png");
			}
		} catch (Exception ex) {
			// A failed load keeps the icon from the previous bind; paint skips the icon only when
			// it is null.
			ex.printStackTrace();
		}
	}

	/**
	 * Scrolls the text down by the given delta.
	 * 
	 * @param delta
	 */
	public final void scrollDown(int delta) {
		textBox.scrollDown(delta);
	}

	/**
	 * Scrolls the text up by the given delta.
	 * 
	 * @param delta
	 */
	public final void scrollUp(int delta) {
		textBox.scrollUp(delta);
	}

	/**
	 * Draws the detail view into its screen.
	 */
	public final void paint() {
		// Draws the background.
		UiTheme.drawBackground();

		// Sets the header.
		UiTheme.drawTitle(Display2.texts
				.getString(226));

		// Sets the highlight color for the details frame.
		Display2.graphics.setColor(UiTheme.highlightColor);
		Display2.graphics.drawRect(3, 3 + 9, Display2.screenWidth - 7, 18);

		// Draws the icon.
		if (icon != null) {
			Display2.graphics.drawImage(icon, 5, 5 + 9, 0);
		}

		// Draws the warning icon if necessary.
		if (entry.hasItem() && !flagged && cargoIcons != null) {
			// Drawn over the main icon when the item has cargo ids but count is zero or below.
			Display2.graphics.drawImage(warningIcon, 5, 5 + 9, 0);
		}

		// Draws the title.
		UiTheme.drawText(title, 4 + 3 + titleIndent, 7 + 9, Display2.screenWidth
				- titleIndent - 12, 0);

		// Draws the cargo icons if necessary.
		if (entry.hasItem() && cargoIcons != null) {
			for (int i = 0; i < cargoIcons.length; i++) {
				// Cargo icons are 22 px apart, and a "+" is drawn 4 px left of every icon after
				// the first.
				Display2.graphics.drawImage(cargoIcons[i], 4 + i * 22,
						25 + 9, 0);

				// Draws a warning icon on top of the icon if
				// the level doesn't have any units of this cargo.
				if (!cargoOk[i]) {
					Display2.graphics.drawImage(warningIcon, 4 + i * 22,
							25 + 9, 0);
				}

				// Draws a plus symbol in between of the icons.
				if (i > 0) {
					TextRenderer.drawText("+", 4 + i * 22 - 4, 25 + 9
							+ 8, 0);
				}
			}
		}

		// Draws the text box.
		textBox.paint();

		// Draws a small line above the labels.
		Display2.graphics.drawLine(3, separatorY, Display2.screenWidth - 6, separatorY);

		// Go for all the labels.
		int y = separatorY;
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				// Rows are 10 px apart, matching the 10 per row reserved for separatorY in bind.
				Display2.graphics.drawLine(3, y, Display2.screenWidth - 4, y);
				// Draws the label.
				TextRenderer.drawText(labels[i], 4, y, 0);

				// Highlights the value in red while blinking if the mission
				// requirement is not met.
				if (entry.hasNpc() && UiTheme.isBlinkOn()
						&& //
						(((labels[i] == Display2.texts
								.getString(245)) && (entry.npc.level > GameState2
										.getHero().maxDepth || entry.npc.level < GameState2
										.getHero().minDepth))//
								|| (labels[i] == Display2.texts
										.getString(333) &&
										entry.npc.distance > GameState2.getHero().getSpeed())//
										|| (labels[i] == Display2.texts
												.getString(331) && entry.npc.total > 0)//
						)) {
					// Drawn only on blink frames, so the value flashes. It is marked when the depth
					// lies outside the hull's min and max depth, when the distance exceeds the hull's
					// range (getSpeed km), or on the 331 row when total is positive.
					Display2.graphics.setColor(255, 0, 0);
					Display2.graphics
							.fillRect(
									Display2.screenWidth - 6 - TextRenderer.stringWidth(values[i]),
									y + 1,
									TextRenderer.stringWidth(values[i]) + 3,
									TextRenderer.getLineHeight() - 1);
					// Restores the highlight color so later lines and rows are not drawn red.
					Display2.graphics.setColor(UiTheme.highlightColor);
				}

				// On item rows every row shows the level range instead of values[i].
				if (entry.hasItem()) {
					// Displays the minimum value.
					UiTheme.drawCoinValue(entry.item.minLevel, false, Display2.screenWidth - 4
							- TextRenderer.stringWidth(" $  - " + entry.item.maxLevel), y, 0, 18);

					UiTheme.drawValueWithCoin(" - ", entry.item.maxLevel, false, Display2.screenWidth - 4, y, 0, 18);
				} else {
					// Draws any other value.
					TextRenderer.drawText(values[i], Display2.screenWidth
							- 4, y, 0, 18);
				}

				// Jumps one line for the next value.
				y += 10;
			}
		}
	}
}
