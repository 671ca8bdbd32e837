/*
 * Draws the in-game HUD and keeps its timers: gauges for cargo weight, shield and hull, a vertical
 * depth track with a marker, weapon, booster, autofire and autopilot boxes, timed hints, cargo and
 * bonus panels, mission status lines, notifications and a scrolling end text. loadImages must run
 * first, after Display2 knows the screen size and GameState2 has a hero and settings, because it
 * loads the images and works out every layout value from them. After that the game calls draw once
 * per frame with the frame's elapsed milliseconds, and the timers advance only inside those calls.
 * The show/set methods change only static state, which the next draw picks up.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HudBar
{
	private static Image segmentImage;
	private static Image barEndImage;
	private static Image shieldIcon;
	private static Image hullIcon;
	private static Image boosterIcon;
	private static Image autofireIcon;
	private static Image autopilotIcon;
	private static Image weightIcon;
	private static Image weightBoxImage;
	private static Image radiationImage;
	private static Image pressureWarningImage;
	private static Image radiationWarningImage;
	private static Image pressureImage;
	private static Image menuImage;
	private static Image laserIcon;
	private static Image harpoonIcon;
	private static Image cargoIcon;

	private static Sprite numberSprite;

	private static Image hullImage;
	private static Image hullStatusIcon;
	private static Image[] weaponIcons;

	private static String[] weaponNames;

	public static int hullTextX;
	public static int hullTextY;

	private static int centerX;
	private static int barY;
	private static int gaugeWidth;
	private static int segmentWidth;
	private static int segmentCount;
	private static int leftPadFlag;
	private static int rightGaugeWidth;
	private static int rightSegmentCount;
	private static int rightPadFlag;
	private static int weightBoxWidth;
	private static int digitTensX;
	private static int digitOnesX;
	private static int digitPercentX;
	private static int trackLength;
	private static int fillStartY;
	private static int fillHeight;
	/**
	 * Left x of the 3-pixel depth track, 6 pixels in from the right screen edge; the depth marker
	 * triangles are drawn just to its left.
	 */
	private static int trackX; // gauge position
	/**
	 * Track pixels per depth unit; the track spans 15000 depth units, starting at depth 15000 at y
	 * 33.
	 */
	private static float pixelsPerUnit;
	/**
	 * Loops from 0 to 2000 ms while out of range and sets which warning image is drawn; it is not
	 * reset when the player comes back into range.
	 */
	private static int flashTimer;
	/**
	 * The cargo/bonus panel shows while this is under 5000; loadImages sets it to 10000 so nothing
	 * shows until showCargo or showBonus resets it.
	 */
	private static int cargoTimer;
	private static int outOfRangeTimer;
	private static int hullTimer;
	private static int hintTimer;
	private static int markerY;
	private static int messageX;
	private static int messageY;
	private static int scrollY;
	private static int textWidth;
	/**
	 * hullPercent from the previous frame; draw compares against it to spot damage.
	 */
	private static int lastHullPercent;

	private static String hintText;

	private static String messageLine = "";
	private static String cargoLine = "";
	private static String[] dialogLines;
	private static String[] notifyLines;

	private static boolean damaging;
	private static boolean hintVisible;
	private static boolean hintOnLeft;
	private static boolean hintWide;

	private static boolean cargoMode;

	private static boolean warningActive;
	private static boolean outOfRange;
	private static boolean hasBooster;
	private static boolean hasShield;
	private static boolean hasHull;

	private static String bonusText = "";

	private static Image cargoItemIcon;

	public static boolean compactLayout;

	private static boolean showCursor;

	private static boolean salvageMode;

	private HudBar()
	{
	}

	public static final void loadImages()
	{
		try
		{
			segmentImage = ResourceLoader.loadImage("/data/interface/i_bar.png");
			barEndImage = ResourceLoader.loadImage("/data/interface/i_barend.png");
			shieldIcon = ResourceLoader.loadImage("/data/interface/i_shield.png");
			hullIcon = ResourceLoader.loadImage("/data/interface/i_hull.png");
			laserIcon = ResourceLoader.loadImage("/data/interface/i_laser.png");
			harpoonIcon = ResourceLoader.loadImage("/data/interface/i_harpoon.png");
			boosterIcon = ResourceLoader.loadImage("/data/interface/i_booster.png");
			autofireIcon = ResourceLoader.loadImage("/data/interface/i_autofire.png");
			autopilotIcon = ResourceLoader.loadImage("/data/interface/i_autopilot.png");
			weightIcon = ResourceLoader.loadImage("/data/interface/i_weight.png");
			weightBoxImage = ResourceLoader.loadImage("/data/interface/i_weight_box.png");
			radiationImage = ResourceLoader.loadImage("/data/interface/display_radiation.png");
			radiationWarningImage = ResourceLoader.loadImage("/data/interface/display_warning_radiation.png");
			pressureImage = ResourceLoader.loadImage("/data/interface/display_pressure.png");
			pressureWarningImage = ResourceLoader.loadImage("/data/interface/display_warning_pressure.png");
			menuImage = ResourceLoader.loadImage("/data/interface/menu.png");
			numberSprite = new Sprite(ResourceLoader.loadImage("/data/interface/numbers.png"), 14, 12);
			hullImage = ResourceLoader.loadImage("/data/interface/hull.png");

			// The three digit sprite columns are 14 pixels apart, which matches the 14-pixel frame
			// width used for numberSprite, so tens, ones and the percent frame sit side by side
			// around the centre.
			digitTensX = (Display2.screenWidth / 2) - 21;
			digitOnesX = (Display2.screenWidth / 2) - 7;
			digitPercentX = (Display2.screenWidth / 2) + 7;

			weightBoxWidth = weightBoxImage.getWidth();
			rightPadFlag = 0;
			leftPadFlag = 0;
			centerX = Display2.screenWidth >> 1;
			barY = Display2.screenHeight - 17;
			// Shield and hull gauges each fill the space beside the centre boxes. For example, a
			// screen 176 wide gives centerX 88 and 88-22-1-4-3 = 58, which is even, so it becomes
			// 57 with leftPadFlag 1.
			gaugeWidth = (centerX - 22 - 1 - 4 - 3);
			rightGaugeWidth = (Display2.screenWidth - 4 - 11 - weightBoxWidth - 3);
			// gauge widths are kept odd; the flags shift the bar end by one pixel
			if ((gaugeWidth % 2) == 0)
			{
				gaugeWidth--;
				leftPadFlag = 1;
			}
			if ((rightGaugeWidth % 2) == 0)
			{
				rightGaugeWidth--;
				rightPadFlag = 1;
			}
			segmentWidth = segmentImage.getWidth();
			// The extra segment covers the remainder of the division; draw clips the last one at
			// the gauge width.
			segmentCount = (gaugeWidth / segmentWidth) + 1;
			rightSegmentCount = (rightGaugeWidth / segmentWidth) + 1;
			// Track height is what is left after 33 pixels at the top and 34 at the bottom. A
			// 167-pixel screen gives 100, so pixelsPerUnit is 100/15000.
			trackLength = (Display2.screenHeight - 33 - 17 - 13 - 4);
			trackX = Display2.screenWidth - 6;
			pixelsPerUnit = trackLength / 15000.0F;
			// Safe depth band mapped onto the track. With trackLength 100, a minDepth of 18000
			// gives y 33+20 = 53.
			fillStartY = 33 + (int) ((GameState2.getHero().minDepth - 15000) * pixelsPerUnit);
			fillHeight = 33 + (int) ((GameState2.getHero().maxDepth - 15000) * pixelsPerUnit) - fillStartY;
			hullTextX = Display2.screenWidth - 28;
			hullTextY = trackLength;
			hintVisible = false;
			cargoTimer = 10000;
			textWidth = (Display2.screenWidth - 5);
			// Each gauge and booster box is drawn only when the settings hold at least one of that
			// item. These flags are read once here, so later changes to the counts show up only
			// after the next loadImages.
			hasBooster = (GameState2.getSettings().boosterCount > 0);
			hasShield = (GameState2.getSettings().shieldCount > 0);
			hasHull = (GameState2.getSettings().hullCount > 0);

			weaponIcons = new Image[2];
			weaponNames = new String[2];
			for (int i = 0; i < 2; i++)
			{
				// Index 0 is the laser and index 1 the harpoon, which matches the getSegmentFlag()
				// == 2 test used in showStatusMessage and draw.
				weaponIcons[i] = ((i == 0) ? laserIcon : harpoonIcon);
				weaponNames[i] = Display2.texts.getString(Constants.pairsD[i]);
			}
			messageLine = "";
			cargoLine = "";
			dialogLines = null;
			showCursor = false;
			salvageMode = false;
			cargoItemIcon = null;
		}
		catch (Exception ex)
		{
			// If a load fails, the fields after it keep their previous values and the exception is
			// only printed.
			ex.printStackTrace();
		}
	}

	public static final void releaseImages()
	{
		autofireIcon = null;
		autopilotIcon = null;
		segmentImage = null;
		barEndImage = null;
		boosterIcon = null;
		cargoIcon = null;
		harpoonIcon = null;
		hullIcon = null;
		menuImage = null;
		pressureImage = null;
		laserIcon = null;
		radiationImage = null;
		pressureWarningImage = null;
		radiationWarningImage = null;
		shieldIcon = null;
		cargoItemIcon = null;
	}

	/**
	 * Picks the hint text for the given type and shows it for about one second. Types 0 to 2 need
	 * a weapon segment (segmentIndex not -1), type 3 needs a booster and an active player, and
	 * type 4 needs a booster; in those cases the method returns without touching the current hint.
	 * Left-side hints go by the weapon box and right-side hints by the booster box. A type outside
	 * 0 to 7 keeps the previous text but shows it again.
	 */
	public static final void showStatusMessage(int type, RideController player)
	{
		switch (type)
		{
			case 0:
				if (player.segmentIndex == -1)
				{
					return;
				}
				hintText = weaponNames[((player.getSegmentFlag() == 2) ? 1 : 0)];
				hintOnLeft = true;
				break;
			case 1:
				if (player.segmentIndex == -1)
				{
					return;
				}
				hintText = Display2.texts.getString(12) + " " + Display2.texts.getString(14);
				hintOnLeft = true;
				break;
			case 2:
				if (player.segmentIndex == -1)
				{
					return;
				}
				hintText = Display2.texts.getString(12) + " " + Display2.texts.getString(15);
				hintOnLeft = true;
				break;
			case 3:
				if ((!hasBooster) || (!player.isActive()))
				{
					return;
				}
				hintText = Display2.texts.getString(137);
				hintOnLeft = false;
				break;
			case 4:
				if (!hasBooster)
				{
					return;
				}
				hintText = Display2.texts.getString(138);
				hintOnLeft = false;
				break;
			case 5:
				hintText = Display2.texts.getString(323) + " " + Display2.texts.getString(14);
				hintOnLeft = false;
				break;
			case 6:
				hintText = Display2.texts.getString(323) + " " + Display2.texts.getString(15);
				hintOnLeft = false;
				break;
			case 7:
				hintText = Display2.texts.getString(294);
				hintOnLeft = false;
				break;
		}
		// A hint wider than half the screen minus 15 pixels can't fit beside the centre boxes, so
		// drawHint anchors it to the screen edge and draw hides the weapon and booster boxes while
		// it shows.
		hintWide = (TextRenderer.stringWidth(hintText) > (Display2.screenWidth / 2) - 11 - 4);
		hintTimer = 0;
		hintVisible = true;
	}

	/**
	 * The line is drawn at x, y on every draw until the cargo timer clears it or it is replaced.
	 */
	public static final void setMessage(int x, int y, String text)
	{
		messageX = x;
		messageY = y;
		messageLine = text;
	}

	public static final void prepareScrollText()
	{
		// The blank lines put space between the three text blocks as they scroll. The wrap width
		// leaves a 10-pixel margin on each side.
		dialogLines = TextRenderer.wrap(Display2.texts.getString(26) + "\n\n\n\n\n\n" + Display2.texts.getString(28) + "\n\n\n\n\n\n" + Display2.texts.getString(27), Display2.screenWidth - 20);
	}

	public static final void scroll(int amount)
	{
		// drawDialog draws the block at screenHeight + 10 - scrollY, so growing values move the
		// text upward.
		scrollY += amount;
	}

	public static final boolean isDialogScrolledOut()
	{
		// True once the whole wrapped block, plus a 20-pixel margin, has scrolled past the top.
		// Without prepared text it stays false.
		if (dialogLines != null && scrollY > TextRenderer.getBlockHeight(dialogLines) + Display2.screenHeight + 20)
		{
			return true;
		}
		return false;
	}

	public static final void setNotifyText(String text)
	{
		if (text == "")
		{
			text = null;
		}
		// Notifications are wrapped to the screen width minus 5 and drawn by drawNotification only
		// while no message or cargo line is pending.
		notifyLines = TextRenderer.wrap(text, textWidth);
	}

	public static final void showBonus(int amount)
	{
		if (amount > 0)
		{
			// Restarting the timer shows the bonus, blinking, for 5000 ms of draw time.
			cargoTimer = 0;
			bonusText = "+ " + amount + " $";
		}
		else
		{
			bonusText = "";
			// Starting past 5000 skips the panel entirely, so the cargo and mission status lines
			// show again on the next frame.
			cargoTimer = 5001;
		}
	}

	/**
	 * Starts a 5000 ms cargo panel. Mission cargo takes its icon from the ship type (1 gives
	 * recovery, anything else salvage). Salvage shows only a text line. Normal cargo loads the
	 * icon for its type and shows the name with the weight in tons, for example "name   12t".
	 * Types 13 and above also set an extra message line.
	 */
	public static final void showCargo(int cargoType, int weight, boolean salvage, boolean missionCargo)
	{
		salvageMode = salvage;
		cargoTimer = 0;
		cargoMode = salvage;
		if (missionCargo)
		{
			messageLine = cargoLine = Display2.texts.getString(293);
			String kind = GameState2.currentShip().typeId == 1 ? "recovery" : "salvage";
			cargoIcon = ResourceLoader.loadImage("/data/interface/cargo_" + kind + ".png");
		}
		else if (salvage)
		{
			messageLine = Display2.texts.getString(143);
		}
		else
		{
			boolean common = cargoType < 13;
			cargoIcon = ResourceLoader.loadImage("/data/interface/cargo_" + cargoType + ".png");
			messageLine = common ? "" : Display2.texts.getString(293);
			cargoLine = Display2.texts.getString(Constants.pairsB[cargoType][0]) + "   " + weight + "t";
		}
		// Moves the free-position message off screen; the panel draws the text itself at the top
		// left.
		messageX = -100;
		messageY = -100;
	}

	public static final boolean isSalvageMode()
	{
		return salvageMode;
	}

	/**
	 * Draws the radiation or pressure warning each frame while player.depth is outside
	 * minPos..maxPos, and deals damage once the grace period has passed. Back inside the range,
	 * all state resets, so a new excursion starts a fresh 5000 ms grace period.
	 */
	public static final void updateWarning(long elapsed, RideController player, boolean noDamage)
	{
		int depth = player.depth;
		if ((depth < GameState2.getHero().minDepth) || (depth > GameState2.getHero().maxDepth))
		{
			if (!warningActive)
			{
				warningActive = true;
			}

			// Before damage starts, this timer counts total time out of range. Once damaging is
			// set, it is reused as the 250 ms tick between damage calls.
			outOfRangeTimer = (int) (outOfRangeTimer + elapsed);
			flashTimer = (int) (flashTimer + elapsed);

			boolean tooDeep = depth > GameState2.getHero().maxDepth;
			outOfRange = true;
			// after the grace period, damage is dealt every 250 ms
			if ((damaging) && (!noDamage))
			{
				if (outOfRangeTimer > 250)
				{
					outOfRangeTimer = 0;
					if (tooDeep)
					{
						// The damage grows with distance past the limit. At depth 36000,
						// (36000-30000)/2000 = 3 goes to MathUtil.clamp before 2 is added; the
						// shield case measures how far the player is above 15000.
						player.attachVehicle.changeHull(2 + MathUtil.clamp(0, (depth - 30000) / 2000));
					}
					else
					{
						player.attachVehicle.changeShield(2 + MathUtil.clamp(0, (15000 - depth) / 2000));
					}
				}
			}

			// First half of each 2000 ms cycle shows the warning image and the second half the
			// plain display. The grace check runs only in the second half, so damage can start up
			// to a second after 5000 ms.
			if (flashTimer > 1000)
			{
				if (flashTimer > 2000)
				{
					flashTimer = 0;
				}
				Display2.graphics.drawImage(tooDeep ? pressureImage : radiationImage, Display2.screenWidth >> 1, 39, 17);
				if (outOfRangeTimer > 5000)
				{
					damaging = true;
				}
			}
			else
			{
				Display2.graphics.drawImage(depth > GameState2.getHero().maxDepth ? pressureWarningImage : radiationWarningImage, Display2.screenWidth >> 1, 39, 17);
			}
		}
		else
		{
			// Resetting everything here means a new trip out of range gets a full grace period,
			// and no damage is dealt until then.
			warningActive = false;
			outOfRangeTimer = 0;
			damaging = false;
			outOfRange = false;
		}
	}

	public static final void drawHint(String text, boolean onLeft)
	{
		if (hintWide)
		{
			// A wide hint hugs the screen edge on its own side and grows inward. A narrow hint
			// starts 14 pixels from the centre and grows outward, away from the centre boxes.
			TextRenderer.drawText(text, onLeft ? 3 : Display2.screenWidth - 2 - 1, barY - 1, 0, (onLeft ? 1 : 2) | 0x20);
		}
		else
		{
			TextRenderer.drawText(text, centerX + (onLeft ? -14 : 14), barY - 1, 0, (onLeft ? 2 : 1) | 0x20);
		}
	}

	public static final void draw(long elapsed, long missionTime, RideController player, boolean autofireOn)
	{
		// Same mapping as the band. With trackLength 100, depth 22500 gives 33 + 50 = 83. Depths
		// above 15000, or past the bottom, are clamped to the track ends.
		markerY = (33 + (int) ((player.depth - 15000) * pixelsPerUnit));
		if (markerY > 33 + trackLength)
		{
			markerY = (33 + trackLength);
		}
		else if (markerY <= 33)
		{
			markerY = 33;
		}

		Display2.graphics.setColor(UiTheme.darkColor);
		Display2.graphics.fillRect(13, 3, rightGaugeWidth, 11);
		Display2.graphics.setColor(UiTheme.highlightColor);
		// Weight fill is proportional. For example, 30 of 60 tons on a 121-pixel gauge fills 60
		// pixels.
		Display2.graphics.fillRect(13, 3, (int) ((float) GameState2.getHero().itemWeight / GameState2.getHero().getCapacity() * rightGaugeWidth), 11);
		Display2.graphics.setClip(13, 3, rightGaugeWidth, 11);
		for (int i = 0; i < rightSegmentCount; i++)
		{
			// Segments step by segmentWidth - 1, so neighbours overlap by one pixel. The clip set
			// just before cuts the last one at the gauge edge and is reset to the full screen
			// afterward.
			Display2.graphics.drawImage(segmentImage, 13 + i * (segmentWidth - 1), 3, 0);
		}
		Display2.graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);

		Display2.graphics.fillRect(2, 2, 11, 13);
		Display2.graphics.drawImage(weightIcon, 2, 2, 0);

		Display2.graphics.fillRect(Display2.screenWidth - 2 - weightBoxWidth - 3 - rightPadFlag, 2, 3, 13);
		Display2.graphics.drawImage(barEndImage, Display2.screenWidth - 2 - weightBoxWidth - 3 - rightPadFlag, 2, 0);
		// The weight box turns the highlight colour only when the load exactly equals capacity.
		Display2.graphics.setColor(GameState2.getHero().itemWeight == GameState2.getHero().getCapacity() ? UiTheme.highlightColor : UiTheme.darkColor);
		Display2.graphics.fillRect(Display2.screenWidth - 2 - weightBoxWidth, 3, weightBoxWidth, 11);
		Display2.graphics.drawImage(weightBoxImage, Display2.screenWidth - 2, 3, 24);
		TextRenderer.drawText(GameState2.getHero().itemWeight + "/" + GameState2.getHero().getCapacity() + "t", Display2.screenWidth - 2 - 2, 3, 0, 18);

		Display2.graphics.setColor(UiTheme.darkColor);
		Display2.graphics.fillRect(trackX, 33, 3, trackLength);
		Display2.graphics.setColor(UiTheme.highlightColor);
		// While out of range, the safe band blinks with UiTheme.isBlinkOn.
		if ((((outOfRange) && (UiTheme.isBlinkOn()))) || (!outOfRange))
		{
			Display2.graphics.fillRect(trackX, fillStartY, 3, fillHeight);
		}
		Display2.graphics.setColor(-15790321);
		Display2.graphics.drawRect(trackX, 33, 3, trackLength);
		// A dark triangle with a smaller highlight triangle on top gives the marker an outline; it
		// points right at the track.
		Display2.graphics.fillTriangle(trackX - 4, markerY + 6, trackX + 2, markerY, trackX - 4, markerY - 6);
		Display2.graphics.setColor(UiTheme.highlightColor);
		Display2.graphics.fillTriangle(trackX - 3, markerY + 4, trackX + 1, markerY, trackX - 3, markerY - 4);

		// Warnings are drawn after the track so they lie over it; noDamage is false here, so the
		// HUD frame also applies depth damage.
		updateWarning(elapsed, player, false);

		if (hintVisible)
		{
			// The hint stays up for just over 1000 ms of summed frame time, then the hidden boxes
			// come back.
			hintTimer = (int) (hintTimer + elapsed);
			drawHint(hintText, hintOnLeft);
			if (hintTimer > 1000)
			{
				hintVisible = false;
				hintWide = false;
			}
		}

		if (player.segmentIndex != -1)
		{
			if (!hintWide)
			{
				Display2.graphics.setColor(UiTheme.highlightColor);
				Display2.graphics.fillRect(centerX - 11 - 1, barY - 13 - 1, 11, 13);
				Display2.graphics.setColor(UiTheme.darkColor);
				// Dark fill from the top covers the part of the weapon box not yet recharged. A
				// fraction of 0.25 leaves (1-0.25)*13 = 9 of 13 pixels dark.
				Display2.graphics.fillRect(centerX - 11 - 1, barY - 13 - 1, 11, (int) ((1.0F - player.attachVehicle.getFraction(player.segmentIndex)) * 13.0F));
				Display2.graphics.drawImage(weaponIcons[((player.getSegmentFlag() == 2) ? 1 : 0)], centerX - 11 - 1, barY - 13 - 1, 0);
			}
			Display2.graphics.setColor(UiTheme.highlightColor);
			if (!autofireOn)
			{
				Display2.graphics.setColor(UiTheme.darkColor);
			}
			Display2.graphics.fillRect(centerX - 11 - 1, barY + 1, 11, 13);
			Display2.graphics.drawImage(autofireIcon, centerX - 11 - 1, barY + 1, 0);
		}

		if ((!hintWide) && (hasBooster))
		{
			// While boosting the box is dark; the cooldown then refills it.
			Display2.graphics.setColor(UiTheme.darkColor);
			if (!player.launched)
			{
				Display2.graphics.setColor(UiTheme.highlightColor);
			}
			Display2.graphics.fillRect(centerX + 1, barY - 13 - 1, 11, 13);
			Display2.graphics.setColor(UiTheme.darkColor);
			// The dark fill covers 1 minus the boost ratio of the box height, the same way as the
			// weapon box.
			Display2.graphics.fillRect(centerX + 1, barY - 13 - 1, 11, (int) ((1.0F - player.getBoostRatio()) * 13.0F));
			Display2.graphics.drawImage(boosterIcon, centerX + 1, barY - 13 - 1, 0);
		}
		Display2.graphics.setColor(UiTheme.darkColor);
		Display2.graphics.fillRect(centerX + 1, barY + 1, 11, 13);
		// When player.hasZone is set, the autopilot box pulses with UiTheme.isPulseOn.
		if ((player.hasZone) && (UiTheme.isPulseOn()))
		{
			Display2.graphics.setColor(UiTheme.highlightColor);
			Display2.graphics.fillRect(centerX + 1, barY + 1, 11, 13);
		}
		Display2.graphics.drawImage(autopilotIcon, centerX + 1, barY + 1, 0);

		if (hasShield)
		{
			Display2.graphics.setColor(UiTheme.darkColor);
			Display2.graphics.fillRect(13, barY + 2, gaugeWidth, 11);
			Display2.graphics.setColor(UiTheme.highlightColor);
			// shieldPercent 50 fills half of gaugeWidth, for example 28 of 57 pixels.
			Display2.graphics.fillRect(13, barY + 2, (int) (player.attachVehicle.shieldPercent / 100.0F * gaugeWidth), 11);
			Display2.graphics.setClip(13, barY + 2, gaugeWidth, 11);
			for (int k = 0; k < segmentCount; k++)
			{
				Display2.graphics.drawImage(segmentImage, 13 + k * (segmentWidth - 1), barY + 2, 0);
			}
			Display2.graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);

			Display2.graphics.fillRect(2, barY + 1, 11, 13);
			Display2.graphics.drawImage(shieldIcon, 2, barY + 1, 0);

			Display2.graphics.fillRect(centerX - 1 - 11 - 2 - 3 - leftPadFlag, barY + 1, 3, 13);
			Display2.graphics.drawImage(barEndImage, centerX - 1 - 11 - 2 - 3 - leftPadFlag, barY + 1, 0);
		}
		if (hasHull)
		{
			Display2.graphics.setColor(UiTheme.darkColor);
			Display2.graphics.fillRect(centerX + 2 + 2 + 22, barY + 2, gaugeWidth, 11);
			Display2.graphics.setColor(UiTheme.highlightColor);
			Display2.graphics.fillRect(centerX + 2 + 2 + 22, barY + 2, (int) (player.attachVehicle.hullPercent / 100.0F * gaugeWidth), 11);
			Display2.graphics.setClip(centerX + 2 + 2 + 22, barY + 2, gaugeWidth, 11);
			for (int k = 0; k < segmentCount; k++)
			{
				Display2.graphics.drawImage(segmentImage, centerX + 2 + 2 + 22 + k * (segmentWidth - 1), barY + 2, 0);
			}
			Display2.graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);

			Display2.graphics.fillRect(centerX + 2 + 11 + 2, barY + 1, 11, 13);
			Display2.graphics.drawImage(hullIcon, centerX + 2 + 11 + 2, barY + 1, 0);

			Display2.graphics.fillRect(Display2.screenWidth - 2 - 2 - leftPadFlag, barY + 1, 3, 13);
			Display2.graphics.drawImage(barEndImage, Display2.screenWidth - 2 - 2 - leftPadFlag, barY + 1, 0);
		}

		// A drop below last frame's value restarts the large hull readout. The timer only advances
		// on blink-on frames, so the readout lasts longer than 3000 ms of real time. After that a
		// small icon and percentage stay at the bottom of the track until the hull is back to 100.
		int percent = player.getHullPercent();
		// a drop restarts the large hull readout
		if (lastHullPercent > percent)
		{
			hullTimer = 0;
		}
		if ((percent < 100) && (hullTimer < 3000))
		{
			if (UiTheme.isBlinkOn())
			{
				hullTimer = (int) (hullTimer + elapsed);
				int iconY = 41 + pressureWarningImage.getHeight();
				Display2.graphics.drawImage(hullImage, centerX, iconY, 17);
				// percent is below 100 here, so the two frames are its digits (73 gives frames 7
				// and 3). Frame 10 is drawn after them in the third column.
				numberSprite.setFrame(percent / 10);
				numberSprite.setPosition(digitTensX, iconY + 14);
				numberSprite.paint(Display2.graphics);
				numberSprite.setFrame(percent % 10);
				numberSprite.setPosition(digitOnesX, iconY + 14);
				numberSprite.paint(Display2.graphics);
				numberSprite.setFrame(10);
				numberSprite.setPosition(digitPercentX, iconY + 14);
				numberSprite.paint(Display2.graphics);
			}
		}
		else if (percent < 100)
		{
			if (hullStatusIcon == null)
			{
				// Loaded on first need and kept afterward; releaseImages does not clear it.
				hullStatusIcon = ResourceLoader.loadImage("/data/interface/hull_icon.png");
			}
			Display2.graphics.drawImage(hullStatusIcon, 14 + hullTextX - 4 - TextRenderer.stringWidth(percent + "%"), 33 + hullTextY - 2, 40);
			TextRenderer.drawText(percent + "%", 14 + hullTextX - 2, 33 + hullTextY - 2, 0, 34);
		}
		lastHullPercent = percent;

		Display2.graphics.drawImage(menuImage, 1, Display2.screenHeight - 4, 20);

		if (messageLine != "")
		{
			TextRenderer.drawText(messageLine, messageX, messageY, 1);
		}
		// While the panel runs it replaces the status area. Bonus text blinks, normal cargo shows
		// icon and line, and salvage or mission cargo shows messageLine. The frame that passes
		// 5000 ms clears all three texts, which lets drawNotification run again.
		if (cargoTimer < 5000)
		{
			cargoTimer = (int) (cargoTimer + elapsed);
			if (bonusText != "")
			{
				if (UiTheme.isBlinkOn())
				{
					TextRenderer.drawText(bonusText, 14, 18, 0);
				}
			}
			else if (!cargoMode)
			{
				if (cargoIcon != null)
				{
					Display2.graphics.drawImage(cargoIcon, 14, 17, 0);
				}
				TextRenderer.drawText(cargoLine, 36, 18, 0);
			}
			else
			{
				TextRenderer.drawText(messageLine, 14, 18, 0);
			}

			if (cargoTimer >= 5000)
			{
				messageLine = "";
				cargoLine = "";
				bonusText = "";
			}
		}
		else if (notifyLines == null)
		{
			// Status area when no panel or notification is active. The mission time is drawn
			// first, then a ship-type line (6, 11 or 7) or a stage hint over the same spot.
			if (missionTime > 0L)
			{
				TextRenderer.drawText(TimeFormat.format(missionTime), 14, 18, 1);
			}
			String[] lines = null;

			if (GameState2.currentShip().typeId == 6)
			{
				TextRenderer.drawText(Display2.texts.getString(295) + ": " + player.course.statusText, 14, 18, 1);
			}
			else if (GameState2.currentShip().typeId == 11)
			{
				// Remaining count is current minus the course's hit count, shown over the ship's
				// total.
				TextRenderer.drawText(Display2.texts.getString(296) + ": " + (GameState2.currentShip().current - player.course.hitCount) + " / " + GameState2.currentShip().total, 14, 18, 1);
			}
			else if (GameState2.currentShip().typeId == 7)
			{
				if (cargoItemIcon == null)
				{
					// Loaded once per load cycle; loadImages and releaseImages reset it so the
					// next mission picks its own cargo icon.
					cargoItemIcon = ResourceLoader.loadImage("/data/interface/cargo_" + GameState2.currentShip().index + ".png");
				}
				TextRenderer.drawText(Display2.texts.getString(297) + ": ", 14, 18, 1);
				Display2.graphics.drawImage(cargoItemIcon, 14 + TextRenderer.stringWidth(Display2.texts.getString(297) + ": ") + 3, 15, 0);
				TextRenderer.drawText("x " + player.course.primaryTrigger.remaining, 14 + TextRenderer.stringWidth(Display2.texts.getString(297) + ": ") + 23, 18, 1);
			}
			else if (GameState2.getStage() == 1)
			{
				lines = TextRenderer.wrap(Display2.texts.getString(337), Display2.screenWidth - 5 - 14);
			}
			else if (GameState2.getStage() == 2)
			{
				lines = TextRenderer.wrap(Display2.texts.getString(338), Display2.screenWidth - 5 - 14);
			}
			else if ((GameState2.getStage() == 5) && (GameState2.getSettings().mode != 0) && (player.course.isPrimaryTriggered(0)))
			{
				lines = TextRenderer.wrap(Display2.texts.getString(340), Display2.screenWidth - 5 - 14);
			}
			else if ((GameState2.getStage() == 5) && (GameState2.getSettings().mode == 0))
			{
				lines = TextRenderer.wrap(Display2.texts.getString(341), Display2.screenWidth - 5 - 14);
			}
			else if (GameState2.getStage() == 6)
			{
				lines = TextRenderer.wrap(Display2.texts.getString(339), Display2.screenWidth - 5 - 14);
			}
			if ((lines != null) && (UiTheme.isBlinkOn()))
			{
				// Wrapped stage hints blink, and two-line hints move up 6 pixels so they stay in
				// the top strip.
				TextRenderer.drawText(lines, 14, 18 - (lines.length > 1 ? 6 : 0), 1);
			}

		}

		drawNotification();
	}

	public static final void setShowCursor(boolean show)
	{
		showCursor = show;
	}

	public static final void drawDialog()
	{
		if (dialogLines != null)
		{
			TextRenderer.drawText(dialogLines, Display2.screenWidth >> 1, Display2.screenHeight + 10 - scrollY, 0, 3);
		}
	}

	public static final void drawNotification()
	{
		// Notifications give way to any pending message or cargo line. The compact layout stacks
		// them upward from 10 pixels above the bottom, 10 pixels per line; otherwise multi-line
		// text starts 6 pixels higher than single-line text.
		if ((notifyLines != null) && (messageLine == "") && (cargoLine == ""))
		{
			if (compactLayout)
			{
				TextRenderer.drawText(notifyLines, 5, Display2.screenHeight - 10 - 10 * notifyLines.length, 0);
			}
			else
			{
				if (notifyLines.length > 1)
				{
					TextRenderer.drawText(notifyLines, 14, 12, 0);
				}
				else
				{
					TextRenderer.drawText(notifyLines, 14, 18, 0);
				}
			}
		}
		if (showCursor)
		{
			// With the cursor flag set, the logo from LoadingScreen is drawn centred near the top,
			// independent of the notification.
			Display2.graphics.drawImage(LoadingScreen.getLogo(), Display2.screenWidth / 2, 10, 17);
		}
	}
}
