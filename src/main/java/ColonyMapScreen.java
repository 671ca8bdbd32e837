/*
 * Runs an interactive map screen. Nodes read from terrain records are drawn on a grid, a selector
 * cursor is steered inside a reachable circle around the current actor's node, and the nodes under
 * it become stations that an animated side view lists by posX against depth bands. The single
 * state field drives both handleKey() and render(): 0 browses the map with a two-item menu, 5
 * overlays the tip panel, 1 and 3 animate the selector into and out of the side view, 2 cycles
 * stations, 4 shows a confirm dialog, and 6 follows a confirmed source action. start() must run
 * before update() or handleKey(), and setSource() after it because it reads nodePositions; after
 * clearCaches() start() must run again. A confirmed station ends in finishSelection(), and the
 * static Display2.trail buffer carries recent positions across visits for drawRoutes().
 */
import javax.microedition.lcdui.Image;

public final class ColonyMapScreen
{
	/**
	 * Eight colors drawn as concentric filled circles around a hovered catalog item's node,
	 * outermost first, each 20 px narrower: 160, 140 and so on down to 20.
	 */
	private static final int[] ringColors =
	{
		-16755805, -16752451,
		-16748839, -14382613,
		-10046209, -8207873,
		-5253121, -3677185
	};

	/**
	 * Colors for trail segments. Display2.trail holds twice this many ints (six x,y points), and
	 * drawRoutes() gives the newest segment index 0.
	 */
	private static final int[] linkColors =
	{
		-6697217, -8864001,
		-11360014, -14448148,
		-16748839, -16752443
	};

	/**
	 * One row per achievement 13 to 17 and catalog item 13 to 17; column idx colors a ring 70 -
	 * 10*idx px wide, so seven rings from 70 down to 10.
	 */
	private static final int[][] bandColors =
	{
		{-15113829, -12683887,
		 -9859964, -6904457,
		-4080534, -1650592,
		     -8616},
		{-16753748, -16685127,
		-16681015, -16677159,
		-16673559, -16670474,
		-16602625},
		{-15968874, -14788475,
		-13476753, -12033959,
		-10656701, -9541839,
		 -8754907},
		{-15181915, -12691811,
		 -9875578, -6928530,
		-4112040, -1688764,
 		   -51401},
		{-16359528, -15765367,
		-15039625, -14313116,
	    -13652654, -12992957,
		-12596680}
	};

	/**
	 * Accumulated milliseconds; in state 5 it is reset whenever it passes 200, which throttles tip
	 * panel scrolling.
	 */
	private int elapsed;
	/**
	 * Last frame's delta. handleKey() turns it into a frame count of 1000 / frameDelta to size the
	 * animation steps.
	 */
	private int frameDelta;
	/**
	 * update() does nothing until start() sets this, so it never draws from arrays that
	 * clearCaches() nulled.
	 */
	private boolean ready;

	/**
	 * areaHeight switches between the full UiTheme.barY and barY minus the bottom icon strip
	 * (iconHeight + 8).
	 */
	private int areaWidth;
	private int areaHeight;

	private int areaLeft;
	private int areaTop;

	/**
	 * Top-left corner of the selector, not its centre; the centre is cursor plus half the icon
	 * size.
	 */
	private float cursorX;
	private float cursorY;

	private int iconWidth;
	private int iconHeight;

	/**
	 * Set by render() from the cursor and the icon size. handleKey() uses them as the pick box, so
	 * picking relies on a frame having been drawn after the last cursor move.
	 */
	private int mapRight;
	private int mapBottom;

	/**
	 * Selector position during the side-view animations, advanced by stepX/stepY each frame.
	 */
	private float animX, animY;
	private float stepX, stepY;

	/**
	 * Four triples of (color, top y, height), filled once in start().
	 */
	private int[] zoneBands;
	private float deltaX, deltaY;

	private ConfirmDialog messageBox;
	private TipPanel tipPanel;

	/**
	 * Screen mode, 0 to 6, read by handleKey(), render(), drawSelector(), isRunning() and
	 * isSelecting().
	 */
	private int state;

	/**
	 * Stations for the picked nodes, sorted by posX; routeCoords holds their x,y pairs in the same
	 * order.
	 */
	private GameState[] routes;
	/**
	 * x,y pairs per node: node id n sits at indices 2n and 2n + 1.
	 */
	private short[] nodePositions;

	/**
	 * Scratch list of picked node ids.
	 */
	private short[] selectedNodes = new short[200];
	/**
	 * Where each station's big icon is drawn in the side view, parallel to routes.
	 */
	private short[] labelPositions;

	private float[] routeCoords;
	private int routeIndex;

	/**
	 * -1 shows nothing extra, -3 shows the achievement band rings, and 0 or more shows the rings
	 * of that catalog item.
	 */
	private int hoverIndex;
	/**
	 * Used as the width of the reachable circle. Example: areaWidth 120 gives iconWidth 20 and
	 * arcRadius 38.
	 */
	private int arcRadius;

	/**
	 * Screen position of the current actor's node, the centre of the reachable circle.
	 */
	private int targetX, targetY;

	private Image colonistIcon, colonistIcon2;
	private Image rebelIcon, rebelIcon2;
	private Image missionIcon, homeIcon;
	private Image maskIcon;

	private Image colonistBigIcon, colonistBigIcon2;
	private Image rebelBigIcon, rebelBigIcon2;
	private Image missionBigIcon, homeBigIcon;
	private Image maskBigIcon;

	private Image radiationMap, pressureMap;

	private Vector3D offsetVec = new Vector3D();

	/**
	 * Reused int for node ids, text widths, depth percentages and y positions within one frame.
	 */
	private int scratch;
	private String hoverText;
	private String statusText;

	/**
	 * Set by setSource(). It swaps the pick key from 256 to 16384 and skips the menu and the
	 * station cycling.
	 */
	public boolean hasSource;
	private int sourceId;

	private ShipInfo source;
	private ShipInfo linkSource;

	/**
	 * finishSelection() moves to the chosen station only when this is set; start() clears it.
	 */
	public boolean committed;

	/**
	 * Recomputed every frame in states 2, 4 and 6. While the pulse is on, a false value hides the
	 * matching map image and label so the violated limit blinks.
	 */
	private boolean radiationOk;
	private boolean pressureOk;
	private boolean outOfRange;

	/**
	 * Per-node flags choosing the rebel or colonist icon and its second variant.
	 */
	public boolean[] linked;
	public boolean[] known;

	/**
	 * menuItems is one-hot: the entry at menuIndex is 1 and the other is 0.
	 */
	private int menuIndex;
	private int[] menuItems;

	private boolean menuOpen;

	private int menuX;
	private int menuY;
	private int menuWidth;

	/**
	 * While dragging is true the modifier bits move the cursor. pendingConfirm makes
	 * finishSelection() in stage 3 show its message on the first call and return to state 2 on the
	 * second.
	 */
	private boolean dragging;
	private boolean pendingConfirm;
	/**
	 * Kept from update() so drawSelector() can push its arrows outward for held directions.
	 */
	private int lastModifiers;

	/**
	 * After this call, start() reloads the images and bands and reallocates selectedNodes.
	 */
	public final void clearCaches()
	{
		radiationMap = null;
		pressureMap = null;
		// start() reloads the images when this icon is missing.
		colonistIcon = null;
		// update() then returns early, so render() never reads the nulled arrays.
		ready = false;
		zoneBands = null;
		routes = null;
		nodePositions = null;
		selectedNodes = null;
		labelPositions = null;
		routeCoords = null;

		System.gc();
	}

	public final boolean isRunning()
	{
		// True only while browsing the map (state 0) or viewing the tip panel (state 5).
		if(state == 0 || state == 5)
			return true;
		else
			return false;
	}

	/**
	 * Places the cursor on the ship's node when its locationId is above 0, or on the actor's node
	 * when the value is null. A non-null ship at location 0 leaves the cursor where it was.
	 */
	public final void setSource(ShipInfo value)
	{
		menuOpen = true;
		hoverIndex = -1;

		dragging = false;
		source = value;
		linkSource = null;

		// A fixed ship also makes render() blink the mission icon when its location is 0.
		if(value != null && value.isFixed)
			linkSource = value;

		hasSource = value != null;
		sourceId = value == null ? -1 : value.locationId;

		if(sourceId > 0)
		{
			cursorX = nodePositions[sourceId << 1] - (iconWidth >> 1);
			cursorY = nodePositions[(sourceId << 1) + 1] - (iconHeight >> 1);
		}

		if(!hasSource)
		{
			cursorX = targetX - (iconWidth >> 1);
			cursorY = targetY - (iconHeight >> 1);
		}

		state = 0;
		areaHeight = UiTheme.barY;

		// With a source the menu stays closed, and key 16384 becomes the pick key.
		if(hasSource)
			menuOpen = false;
	}

	public final void start()
	{
		hasSource = false;

		// Refreshed on every start, so icon variants follow the current game flags.
		linked = GameState2.getMarkedCells();
		known = Bank.getFlags();

		hoverIndex = -1;
		areaHeight = UiTheme.barY;
		areaWidth = UiTheme.barX;

		areaLeft = 3;
		areaTop = 11;
		iconWidth = iconHeight = areaWidth / 6;
		arcRadius = (iconWidth << 1) - 2;

		int bonusPct;

		// effectRange is a percentage bonus: with 50, arcRadius 38 becomes 1.5 * 38 = 57.
		if((bonusPct = GameState2.getHero().effectRange) != 0)
			arcRadius = (int)((float)(100 + bonusPct) /
			  100.0F * (float)arcRadius);

		// Status title: a text, then the move count out of 200 in parentheses.
		statusText = new StringBuffer().append(
		  Display2.texts.getString(73)).append(
		  "     (").append(Display2.texts.getString(227)).append(
		  ": ").append(
		  GameState2.getMoves()).append("/").append(
		  200).append(")").toString();

		// Bands are laid out over the map height minus the icon strip; the full height is restored
		// at the end of the block.
		areaHeight = UiTheme.barY - (iconHeight + 8);

		if(zoneBands == null)
		{
			// Each band runs from its top to about the map bottom, so later bands cover the lower
			// part of earlier ones and leave stripes. Example: areaTop 11 and height 80 give tops
			// 21, 41, 61, 81 and heights 59, 39, 19, 10.
			zoneBands = new int[12];
			zoneBands[0] = -10046209;
			zoneBands[1] = areaTop + (areaHeight >> 3);
			zoneBands[2] = areaHeight - zoneBands[1];
			zoneBands[3] = -16748839;
			zoneBands[4] = areaTop + (areaHeight >> 3) + (areaHeight >> 2);
			zoneBands[5] = areaHeight - zoneBands[4];
			zoneBands[6] = -16755805;
			zoneBands[7] = areaTop + (areaHeight >> 3) + (areaHeight >> 1);
			zoneBands[8] = areaHeight - zoneBands[7];
			zoneBands[9] = -16765091;
			zoneBands[10] = areaTop + (areaHeight >> 3) +
			  (areaHeight >> 2) + (areaHeight >> 1);
			zoneBands[11] = areaHeight - zoneBands[10] + areaTop;
			areaHeight = UiTheme.barY;
		}

		// All images load together, with colonistIcon as the marker that they are present.
		if(colonistIcon == null)
		{
			colonistIcon = ResourceLoader.loadImage(
			  "/data/interface/p_colonists_0.png");
			colonistIcon2 = ResourceLoader.loadImage(
			  "/data/interface/p_colonists_1.png");
			rebelIcon = ResourceLoader.loadImage(
			  "/data/interface/p_rebels_0.png");
			rebelIcon2 = ResourceLoader.loadImage(
			  "/data/interface/p_rebels_1.png");
			missionIcon = ResourceLoader.loadImage(
			  "/data/interface/p_mission.png");
			homeIcon = ResourceLoader.loadImage(
			  "/data/interface/p_home.png");
			maskIcon = ResourceLoader.loadImage(
			  "/data/interface/p_mask.png");
			colonistBigIcon = ResourceLoader.loadImage(
			  "/data/interface/p_colonists_big_0.png");
			colonistBigIcon2 = ResourceLoader.loadImage(
			  "/data/interface/p_colonists_big_1.png");
			rebelBigIcon = ResourceLoader.loadImage(
			  "/data/interface/p_rebels_big_0.png");
			rebelBigIcon2 = ResourceLoader.loadImage(
			  "/data/interface/p_rebels_big_1.png");
			missionBigIcon = ResourceLoader.loadImage(
			  "/data/interface/p_mission_big.png");
			homeBigIcon = ResourceLoader.loadImage(
			  "/data/interface/p_home_big.png");
			maskBigIcon = ResourceLoader.loadImage(
			  "/data/interface/p_mask_big.png");
			radiationMap = ResourceLoader.loadImage(
			  "/data/interface/map_radiation.png");
			pressureMap = ResourceLoader.loadImage(
			  "/data/interface/map_pressure.png");
		}

		if(selectedNodes == null)
			selectedNodes = new short[200];

		// Each terrain record is 4 bytes, and bytes 1 and 2 are percentages of width and height.
		// Example: byte 50 with areaWidth 120 gives x = 3 + 60 = 63. The node id is the record
		// index.
		if(nodePositions == null)
		{
			byte[] data = MapLoader.getTerrain();
			nodePositions = new short[
			  (data.length / 4) * 2];

			int index = 0;

			for(int index2 = 0; index2 < data.length; index2 += 4)
			{
				nodePositions[index++] = (short)(areaLeft +
				  (int)((data[index2 + 1] / 100.0F) * areaWidth));
				nodePositions[index++] = (short)(areaTop +
				  (int)((data[index2 + 2] / 100.0F) * areaHeight));
			}
		}

		targetX = nodePositions[GameState2.getCurrentActor(
		  ).id << 1];

		targetY = nodePositions[(GameState2.getCurrentActor(
		  ).id << 1) + 1];

		cursorX = targetX - (iconWidth >> 1);
		cursorY = targetY - (iconHeight >> 1);

		// Allocated once as 12 ints set to -1, so drawRoutes() stops at unused, non-positive
		// entries.
		if(Display2.trail == null)
		{
			Display2.trail = new int[(linkColors.length << 1)];

			for(int index = 0; index < Display2.trail.length; index++)
				Display2.trail[index] = -1;
		}

		// When the buffer is full the last pair is overwritten, so the current position always
		// lands in the final slot.
		if(Display2.trailLength == Display2.trail.length)
			Display2.trailLength = Display2.trail.length - 2;

		Display2.trail[Display2.trailLength++] = targetX;
		Display2.trail[Display2.trailLength++] = targetY;

		state = 0;
		committed = false;
		messageBox = new ConfirmDialog();
		menuItems = new int[2];

		// menuIndex survives between starts, so the last chosen menu item stays highlighted.
		for(int index = 0; index < menuItems.length; index++)
		{
			menuItems[index] = 0;

			if(index == menuIndex)
				menuItems[index] = 1;
		}

		menuX = 1;

		// The menu sits 32 px above the screen bottom plus 10 px per item.
		menuY = Display2.screenHeight - 32 -
		  (menuItems.length * 10);

		menuWidth = 70;
		menuOpen = true;
		dragging = false;
		pendingConfirm = false;

		System.gc();

		ready = true;
	}

	public final boolean handleKey(int keyCode)
	{
		if(state == 0)
		{
			// Key 16384 without a source toggles the menu; dragging is always its opposite.
			if(keyCode == 16384 && !hasSource)
			{
				menuOpen = !menuOpen;
				dragging = !menuOpen;

				if(dragging)
				{
					// The -5/+5 pair leaves the cursor in place but runs moveCursor()'s clamping,
					// pulling it back inside the circle and the area.
					moveCursor(-5, 0);
					moveCursor(5, 0);
				}

				return true;
			}

			if(menuOpen)
			{
				// Key 256 runs the highlighted item: 0 starts dragging, 1 opens the tip panel in
				// state 5. It returns before the pick test below.
				if(keyCode == 256)
				{
					if(menuItems[0] == 1)
					{
						dragging = true;
						hoverIndex = -1;
						moveCursor(-5, 0);
						moveCursor(5, 0);
					}
					else if(menuItems[1] == 1)
					{
						if(tipPanel == null)
							tipPanel = new TipPanel();

						state = 5;
					}

					menuOpen = false;
					return true;
				}

				// Key 64 moves the highlight forward and key 2 backward, both wrapping around the
				// two items.
				if(keyCode == 64)
				{
					menuItems[menuIndex] = 0;

					if(menuIndex <
					  menuItems.length - 1)
						menuIndex++;
					else
						menuIndex = 0;

					menuItems[menuIndex] = 1;
				}

				if(keyCode == 2)
				{
					menuItems[menuIndex] = 0;

					if(menuIndex > 0)
						menuIndex--;
					else
						menuIndex =
						  menuItems.length - 1;

					menuItems[menuIndex] = 1;
				}
			}

			// Pick: a node counts when it lies strictly inside the box from the cursor to
			// mapRight/mapBottom and strictly closer than half an icon width to the selector
			// centre. With iconWidth 20, a node 10 px away is excluded.
			if((!hasSource && keyCode == 256) ||
			   (hasSource && keyCode == 16384))
			{
				int count = 0;

				for(int idx = 0; idx < nodePositions.length; idx += 2)
				{
					if(nodePositions[idx] > cursorX && nodePositions[idx] < mapRight &&
					   nodePositions[idx + 1] > cursorY && nodePositions[idx + 1] < mapBottom)
					{
						deltaX = (cursorX + (iconWidth >> 1)) - nodePositions[idx];
						deltaY = (cursorY + (iconHeight >> 1)) - nodePositions[idx + 1];

						if(MathUtil.abs(MathUtil.sqrtFixed(
							(long)(deltaX * deltaX + deltaY * deltaY) << 12) >> 12) < (iconWidth >> 1))
						{
							// selectedNodes holds 200 entries; start() reallocates it after
							// clearCaches().
							selectedNodes[count++] = (short)(idx / 2);
						}
					}
				}

				// Nothing under the selector keeps the screen in state 0.
				if(count == 0)
					return true;

				areaHeight = UiTheme.barY - (iconHeight + 8);
				// Without a source, state 1 animates into the side view; with a source, state 2 is
				// entered at once.
				state = hasSource ? 2 : 1;
				routeCoords = new float[count * 2];

				for(int idx = 0; idx < routeCoords.length; idx += 2)
				{
					routeCoords[idx] = nodePositions[selectedNodes[idx / 2] << 1];
					routeCoords[idx + 1] = nodePositions[(selectedNodes[idx / 2] << 1) + 1];
				}

				short[] routeNodes = new short[count];
				System.arraycopy(selectedNodes, 0, routeNodes, 0, count);

				if(routeNodes.length <= 0)
				{
					routes = null;
					state = 0;
					return true;
				}

				routes = MapLoader.loadStations(routeNodes);

				int idx2;

				// Bubble sort by posX that swaps the routeCoords pair with each station so both
				// arrays keep matching indices. It repeats until a pass makes no swap.
				do
				{
					idx2 = 1;

					for(int idx3 = 1; idx3 < routes.length; idx3++)
					{
						if(routes[idx3 - 1].posX > routes[idx3].posX)
						{
							GameState tmpRoute = routes[idx3 - 1];
							float tmp1 = routeCoords[2 * (idx3 - 1)];
							float tmp2 = routeCoords[(2 * (idx3 - 1)) + 1];

							routes[idx3 - 1] = routes[idx3];
							routeCoords[2 * (idx3 - 1)] = routeCoords[2 * idx3];
							routeCoords[(2 * (idx3 - 1)) + 1] = routeCoords[(2 * idx3) + 1];

							routes[idx3] = tmpRoute;
							routeCoords[2 * idx3] = tmp1;
							routeCoords[(2 * idx3) + 1] = tmp2;
							idx2 = 0;
						}
					}
				}
				while(idx2 == 0);

				labelPositions = new short[routes.length * 2];

				for(int idx3 = 0; idx3 < routes.length; idx3++)
				{
					// x stretches the pick box across the whole width. Example: cursorX 40, box
					// width 20, station at map x 50 gives 0.5, so x = areaLeft + 60 for width 120.
					// y maps posY between zoneBands[1] and areaHeight - 2 * zoneBands[11].
					float tmp1 = ((areaLeft + (int)((routes[idx3
					  ].posX / 100.0F) * areaWidth)) - cursorX) / (mapRight - cursorX);

					labelPositions[2 * idx3] = (short)(areaLeft + (int)(tmp1 * areaWidth));
					labelPositions[(2 * idx3) + 1] = (short)(zoneBands[1] + (int)((routes[idx3
					  ].posY / 100.0F) * (areaHeight - (2 * zoneBands[11]))));
				}

				// Frames per second at the last delta. Dividing the distance by it makes the move
				// take about one second: a delta of 50 gives 20 frames.
				float tmp1 = (1000.0F / frameDelta);

				// The target is the icon slot at the bottom right. areaHeight is reduced here, so
				// adding iconHeight + 8 gives the full height.
				stepX = ((areaLeft + areaWidth -
				  cursorX - iconWidth - 4.0F) / tmp1);

				stepY = ((areaTop + (areaHeight +
				  (iconHeight + 8)) - cursorY - iconHeight - 4.0F) / tmp1);

				animX = cursorX;
				animY = cursorY;

				// With a source there is no animation: the selector and icons are placed at their
				// end positions, and the source's station is preselected.
				if(hasSource)
				{
					animX = areaLeft + areaWidth - iconWidth - 4;

					animY = areaTop + (areaHeight +
					  (iconHeight + 8)) - iconHeight - 4;

					for(int idx3 = 0; idx3 < routeCoords.length; idx3 += 2)
					{
						routeCoords[idx3] += (float)(areaLeft + areaWidth -
						  cursorX - iconWidth - 4);

						routeCoords[idx3 + 1] += (float)(areaTop + (areaHeight +
						  (iconHeight + 8)) - cursorY - iconHeight - 4);
					}

					for(int idx3 = 0; idx3 < routes.length; idx3++)
					{
						if(routes[idx3].id == sourceId)
						{
							routeIndex = idx3;
							break;
						}
					}
				}
			}

			// Key 8192 in state 0 gives the only false result of handleKey().
			if(keyCode == 8192)
			{
				hoverIndex = -1;
				return false;
			}
		}
		else if(state == 2)
		{
			if(!hasSource)
			{
				// Keys 4 and 32 cycle through the stations, wrapping at both ends.
				if(keyCode == 4)
				{
					if(routeIndex > 0)
						routeIndex--;
					else if(routes != null)
						routeIndex = routes.length - 1;
				}

				if(keyCode == 32)
				{
					if(routeIndex < routes.length - 1 && routes != null)
						routeIndex++;
					else
						routeIndex = 0;
				}

				// A confirm dialog opens only for a station other than the current actor's.
				// outOfRange comes from the last rendered frame and adds a warning line.
				if((keyCode == 256 || keyCode == 16384) && !hasSource &&
				  !routes[routeIndex].isSameAs(GameState2.getCurrentActor()))
				{
					messageBox.setMessage(new StringBuffer(
					  ).append(Display2.texts.getString(334)).append(": ").append(
					  routes[routeIndex].name).append("\n").append(outOfRange ? new StringBuffer(
					  ).append(Display2.texts.getString(255)).append("\n").toString() : "").append(
					  Display2.texts.getString(247)).toString(), true);

					state = 4;
				}
			}
		}
		else if(state == 4)
		{
			if(keyCode == 256)
			{
				// Yes without a source finishes the selection. With a source it toggles the other
				// ship: choosing the one already set clears it, otherwise it is set, its mission
				// is removed and its tier is charged. State 6 then takes no keys here, and
				// isRunning() reports false.
				if(messageBox.isYes())
				{
					if(!hasSource)
					{
						finishSelection();
						return true;
					}
					else if(GameState2.otherShip() == source)
					{
						GameState2.setOther(ShipInfo.EMPTY);
					}
					else
					{
						GameState2.setOther(source);

						GameState2.getCurrentActor(
						  ).removeMission(source);

						GameState2.addGold(-source.tier);
					}

					state = 6;
					return true;
				}

				// Any other answer returns to station cycling; keys 4 and 32 move the dialog's
				// choice.
				state = 2;
			}

			if(keyCode == 4)
				messageBox.selectYes();

			if(keyCode == 32)
				messageBox.selectNo();
		}
		else if(state == 5)
		{
			// Keys 256 and 16384 adopt the tip panel's selection as hoverIndex; 8192 closes the
			// panel without changing it.
			if(keyCode == 256 || keyCode == 16384)
			{
				hoverIndex = tipPanel.getSelected();
				state = 0;
				menuOpen = true;
			}

			if(keyCode == 8192)
			{
				state = 0;
				menuOpen = true;
			}

			return true;
		}

		if(keyCode == 8192)
		{
			switch(state)
			{
				// Key 8192 reverses the animation: the steps are negated, the selector starts from
				// the corner, and the full height is restored. Without a source state 3 plays back
				// to the map; with one, state 0 is entered directly.
				case 2:
					state = hasSource ? 0 : 3;
					stepX = -stepX;
					stepY = -stepY;

					animX = areaLeft + areaWidth - iconWidth - 4;

					animY = areaTop + (areaHeight +
					  (iconHeight + 8)) - iconHeight - 4;

					areaHeight = UiTheme.barY;
					break;
			}
		}

		return true;
	}

	public final void finishSelection()
	{
		// When full, the pairs shift one left to drop the oldest, and the length points at the
		// last pair so the next start() overwrites it.
		if(Display2.trailLength >= Display2.trail.length)
		{
			for(int index = 2; index < Display2.trail.length; index += 2)
			{
				Display2.trail[index - 2] = Display2.trail[index];
				Display2.trail[index - 1] = Display2.trail[index + 1];
			}

			Display2.trailLength = Display2.trail.length - 2;
		}

		if(committed)
		{
			// In stage 5 the first mission also moves to the chosen station.
			if(GameState2.getStage() == 5)
				GameState2.getFirstMission().setLocationId(routes[routeIndex].id);

			GameState2.moveTo(routes[routeIndex]);
			Level.destination = null;
			Level.setAssetsLoaded();
			GameState2.incrementSteps();
		}
		else
		{
			// In stage 3 without a commit, the first call shows a message and the second returns
			// to state 2; neither switches screens.
			if(GameState2.getStage() == 3)
			{
				if(!pendingConfirm)
				{
					messageBox.showMessage(Display2.texts.getString(288));
					pendingConfirm = true;
					return;
				}

				state = 2;
				pendingConfirm = false;
				return;
			}

			// Not committed: pending values are cleared, a round passes, and the actor stays put.
			// A different chosen station is kept as Level.destination.
			GameState2.pendingRoute = -1;
			GameState2.pendingShip = -1;
			GameState2.pendingMode = -1;
			GameState2.incrementRounds();

			GameState2.moveTo(GameState2.getCurrentActor());

			if(routes != null && !routes[routeIndex
			  ].isSameAs(GameState2.getCurrentActor()))
				Level.destination = routes[routeIndex];

			Stats.commitProgress();
		}

		Display2.screenManager.setScreen(Display2.screens[2]);
	}

	public final boolean isSelecting()
	{
		// True only while stations are being cycled (state 2).
		if(state == 2)
			return true;
		else
			return false;
	}

	public final boolean update(int modifiers, int delta)
	{
		if(!ready)
			return true;

		elapsed += delta;
		frameDelta = delta;

		// The theme timer runs only when there is no source and nothing is committed.
		if(!hasSource && !committed)
			UiTheme.advanceTimer(delta);

		lastModifiers = modifiers;

		if(state == 0 && !menuOpen && dragging)
		{
			if(!hasSource)
			{
				// Bits 0x4 and 0x20 move left and right, 0x2 and 0x40 up and down, at delta/20 px:
				// 2.5 px for a 50 ms frame. Each axis is clamped separately.
				if((modifiers & 0x4) != 0)
					moveCursor(-(float)delta / 20.0F, 0.0F);

				if((modifiers & 0x20) != 0)
					moveCursor((float)delta / 20.0F, 0.0F);

				if((modifiers & 0x2) != 0)
					moveCursor(0.0F, -(float)delta / 20.0F);

				if((modifiers & 0x40) != 0)
					moveCursor(0.0F, (float)delta / 20.0F);
			}
		}
		else if(state == 5)
		{
			// Tip panel scrolling happens at most once per 200 ms.
			if(elapsed > 200)
			{
				elapsed = 0;

				if((modifiers & 0x2) != 0)
					tipPanel.moveUp();

				if((modifiers & 0x40) != 0)
					tipPanel.moveDown();
			}
		}

		render();
		return true;
	}

	private void render()
	{
		// The background is skipped only under the tip panel overlay.
		if(state != 5)
			UiTheme.drawBackground();

		switch(state)
		{
			case 1:
				Display2.graphics.setColor(-16755805);

				Display2.graphics.fillRect(areaLeft, areaTop,
				  areaWidth, areaHeight + (iconHeight + 8));

				// Animation into the side view: the selector heads for the corner slot while the
				// station icons shift by the same steps each frame.
				drawSelector((int)animX, (int)animY,
				  iconWidth, iconHeight, lastModifiers);

				if(animX < (areaLeft + areaWidth) -
				   iconWidth - 4)
					animX += stepX;

				if(animY < (areaTop + (areaHeight +
				   (iconHeight + 8))) - iconHeight - 4)
					animY += stepY;

				for(int idx = 0; idx < routeCoords.length; idx += 2)
				{
					routeCoords[idx] += stepX;
					routeCoords[idx + 1] += stepY;

					int nodeId = routes[idx >> 1].id;

					Image image = linked[nodeId] ? (known[nodeId
					  ] ? rebelIcon2 : rebelIcon) : (known[
					  nodeId] ? colonistIcon2 : colonistIcon);

					Display2.graphics.drawImage(image,
					  (int)routeCoords[idx], (int)routeCoords[idx + 1], 3);

					if(routes[idx >> 1].id == GameState2.getCurrentActor().id)
					{
						Display2.graphics.drawImage(homeIcon,
						  (int)routeCoords[idx], (int)routeCoords[idx + 1], 3);
					}
				}

				// Once both axes reach the corner, the selector snaps there and state 2 starts at
				// the first station.
				if(animX >= (areaLeft + areaWidth) -
				   iconWidth - 4 && animY >= (areaTop +
				   (areaHeight + (iconHeight + 8))) -
				   iconHeight - 4)
				{
					animX = (areaLeft + areaWidth) -
					  iconWidth - 4;

					animY = (areaTop + (areaHeight +
					  (iconHeight + 8))) - iconHeight - 4;

					state = 2;
					routeIndex = 0;
				}

				break;

			case 0:
			case 5:
				Display2.graphics.setColor(-16755805);
				Display2.graphics.fillRect(areaLeft, areaTop,
				  areaWidth, areaHeight);

				Display2.graphics.setClip(areaLeft, areaTop,
				  areaWidth, areaHeight);

				// The outer loop is over rings, so every item's outer ring is drawn before any
				// inner ring and inner rings stay on top where items overlap.
				if(hoverIndex == -3)
				{
					for(int idx = 0; idx < bandColors[0].length; idx++)
					{
						for(int idx2 = 0; idx2 < bandColors.length; idx2++)
						{
							if(!GameState2.getAchieved(
							  )[13 + idx2]) continue;

							scratch = CargoCatalog.getItems()[13 + idx2].row;

							Display2.graphics.setColor(
							  bandColors[idx2][idx]);

							Display2.graphics.fillArc((nodePositions[scratch << 1
							  ] - 35) + (idx * 5), (nodePositions[(scratch << 1) + 1
							  ] - 35) + (idx * 5), 70 - (idx * 10), 70 - (idx * 10),
							  0, 360);
						}
					}

					// Outline of the reachable circle around the current actor's node.
					Display2.graphics.setColor(0);
					Display2.graphics.drawArc((targetX -
					  (arcRadius >> 1)), (targetY - (arcRadius >> 1)),
					  arcRadius, arcRadius, 0, 360);
				}
				else if(hoverIndex >= 0)
				{
					scratch = CargoCatalog.getItems()[hoverIndex].row;

					for(int idx = 0; idx < ringColors.length; idx++)
					{
						Display2.graphics.setColor(ringColors[idx]);

						Display2.graphics.fillArc((nodePositions[scratch << 1
						  ] - 80) + (idx * 10), (nodePositions[(scratch << 1) +
						  1] - 80) + (idx * 10), 160 - (idx * 20), 160 - (idx * 20),
						  0, 360);
					}

					Display2.graphics.setColor(0);
					Display2.graphics.drawArc((targetX -
					  (arcRadius >> 1)), (targetY - (arcRadius >> 1)),
					  arcRadius, arcRadius, 0, 360);
				}
				else
				{
					// With no hover, the reachable circle is filled instead of outlined.
					Display2.graphics.setColor(-16748839);
					Display2.graphics.fillArc((targetX - (arcRadius >> 1)),
					  (targetY - (arcRadius >> 1)), arcRadius, arcRadius, 0, 360);
				}

				Display2.graphics.setClip(0, 0,
				  Display2.screenWidth, Display2.screenHeight);

				Display2.graphics.setColor(0);

				// Grid lines at a quarter, half and three quarters of each side.
				Display2.graphics.drawLine(areaLeft + (areaWidth >> 2), areaTop,
				  areaLeft + (areaWidth >> 2), areaTop + areaHeight);

				Display2.graphics.drawLine(areaLeft + (areaWidth >> 1), areaTop,
				  areaLeft + (areaWidth >> 1), areaTop + areaHeight);

				Display2.graphics.drawLine(areaLeft + (areaWidth - (areaWidth >> 2)), areaTop,
				  areaLeft + (areaWidth - (areaWidth >> 2)), areaTop + areaHeight);

				Display2.graphics.drawLine(areaLeft, areaTop + (areaHeight >> 2),
				  areaLeft + areaWidth, areaTop + (areaHeight >> 2));

				Display2.graphics.drawLine(areaLeft, areaTop + (areaHeight >> 1),
				  areaLeft + areaWidth, areaTop + (areaHeight >> 1));

				Display2.graphics.drawLine(areaLeft, areaTop + (areaHeight -
				  (areaHeight >> 2)), areaLeft + areaWidth, areaTop + (areaHeight -
				  (areaHeight >> 2)));

				if(!hasSource && dragging)
				{
					drawRoutes();

					drawSelector((int)cursorX,(int) cursorY,
					  iconWidth, iconHeight, lastModifiers);
				}

				// Pick box for handleKey(): the cursor's top-left plus one icon size.
				mapRight = (int)cursorX + iconWidth;
				mapBottom = (int)cursorY + iconHeight;

				for(int idx = 0; idx < nodePositions.length; idx += 2)
				{
					int idx2 = idx >> 1;

					Image image = linked[idx2] ? known[idx2
					  ] ? rebelIcon2 : rebelIcon : known[idx2
					  ] ? colonistIcon2 : colonistIcon;

					// Anchor 3 centres each icon on its node point.
					Display2.graphics.drawImage(image,
					  nodePositions[idx], nodePositions[idx + 1], 3);
				}

				Display2.graphics.drawImage(homeIcon,
				  nodePositions[GameState2.getCurrentActor().id << 1],
				  nodePositions[(GameState2.getCurrentActor().id << 1) + 1], 3);

				if((sourceId > 0 || (hasSource &&
				   linkSource != null)) && UiTheme.isBlinkOn())
				{
					Display2.graphics.drawImage(missionIcon,
					  nodePositions[sourceId << 1], nodePositions[
					  (sourceId << 1) + 1], 3);
				}

				ShipInfo[] ships = GameState2.getShips();

				for(int idx = 0; idx < ships.length; idx++)
				{
					// Empty slots are skipped unless a non-empty source exists. With a source,
					// every slot draws the source in place of its own ship.
					if(ships[idx] == null || !ships[idx].valid)
					{
						if(!hasSource || source == null ||
						   source.isEmpty())
							continue;
					}

					ShipInfo ship = hasSource ? source : ships[idx];

					scratch = ship.locationId;

					if(UiTheme.isBlinkOn())
					{
						Display2.graphics.drawImage(missionIcon,
						  nodePositions[scratch << 1],
						  nodePositions[(scratch << 1) + 1], 3);
					}

					scratch = TextRenderer.stringWidth(
					  ship.getLabel());

					// Labels running past the right edge shift left by the overflow. Example: x
					// 100, width 40, edge 123 gives a shift of 17.
					if(nodePositions[ship.locationId << 1] + scratch > areaLeft + areaWidth)
						scratch = (nodePositions[ship.locationId << 1] + scratch) - (areaLeft + areaWidth);
					else
						scratch = 0;

					TextRenderer.drawText(ship.getLabel(),
					  nodePositions[ship.locationId << 1] -
					  scratch, nodePositions[(ship.locationId << 1
					  ) + 1] - 10, ship.isFixed ? 0 : 1);
				}

				if(hoverIndex >= 0)
				{
					// The hover line sits above the menu when it is open, otherwise 16 px above
					// the map bottom.
					int y = menuOpen ? menuY - 16 : areaTop + areaHeight - 16;

					Display2.graphics.drawImage(tipPanel.getIcon(
					  hoverIndex), areaLeft + 2, y, 0);

					TextRenderer.drawText(new StringBuffer().append(Display2.texts.getString(Constants.pairsB[hoverIndex][0])).append(
					  "  (").append(CargoCatalog.getSpecies()[hoverIndex].getFrom()).append("t - ").append(
					  CargoCatalog.getSpecies()[hoverIndex].getTo()).append("t)").toString(),
					  areaLeft + 22, y + 1, 0);
				}

				if(tipPanel != null && state == 5)
					tipPanel.render();

				if(menuOpen)
				{
					// Panel height is 12 + (items + 1) * 10 - 5, which is 37 for the two items.
					UiTheme.drawPanel("", menuX, menuY,
					  menuWidth, (12 + ((menuItems.length + 1) * 10)) -
					  5);

					UiTheme.drawLabel(Display2.texts.getString(
					  259), menuX, menuY + 12, menuWidth, menuItems[0] == 1);

					UiTheme.drawLabel(Display2.texts.getString(
					  260), menuX, menuY + 12 + 10, menuWidth, menuItems[1] == 1);
				}
				else
				{
					if(state == 5 || hasSource)
						break;
					else
						UiTheme.setRedraw(UiTheme.isPulseOn());
				}

				break;

			case 2:
			case 4:
			case 6:
				radiationOk = true;
				pressureOk = true;
				outOfRange = false;

				scratch = Bank.depthPercent(
				  routes[routeIndex].cost);

				// Percentages 0 and 100 become -15 and 115, so a limit of exactly 0 or 100 does
				// not count them as in range.
				if(scratch == 0)
					scratch = -15;
				else if(scratch == 100)
					scratch = 115;

				if(scratch > Bank.depthPercent(GameState2.getHero(
				  ).maxDepth) || scratch < Bank.depthPercent(GameState2.getHero(
				   ).minDepth))
				{
					outOfRange = true;

					// While the pulse is on, the violated side is hidden: below the minimum hides
					// the radiation side, above the maximum the pressure side.
					if(UiTheme.isPulseOn())
					{
						if(scratch < Bank.depthPercent(GameState2.getHero(
						  ).minDepth))
							radiationOk = false;
						else
							pressureOk = false;
					}
				}

				Display2.graphics.setColor(-5253121);
				Display2.graphics.fillRect(areaLeft, areaTop, areaWidth - 1, areaHeight);

				for(int idx = 0; idx < zoneBands.length; idx += 3)
				{
					Display2.graphics.setColor(zoneBands[idx]);
					Display2.graphics.fillRect(areaLeft, zoneBands[idx
					  + 1], areaWidth - 1, zoneBands[idx + 2]);

					Display2.graphics.setColor(0);
					Display2.graphics.drawLine(areaLeft, zoneBands[idx
					  + 1], areaLeft + areaWidth, zoneBands[idx + 1]);
				}

				for(int idx = 0; idx < 2; idx++)
				{
					scratch = idx == 0 ? Bank.depthPercent(GameState2.getHero(
					  ).minDepth) : Bank.depthPercent(GameState2.getHero(
					   ).maxDepth);

					// The limit maps into the same y range as the labels, 2 px lower. It then
					// snaps to a band top within screenHeight / 20 (16 px at height 320).
					scratch = (zoneBands[1] + (int)((scratch / 100.0F) * (areaHeight -
					  (2 * zoneBands[11])))) + 2;

					// Snap the limit line to a nearby band edge
					for(int idx2 = 1; idx2 < zoneBands.length - 1; idx2 += 3)
					{
						if(MathUtil.abs(scratch - zoneBands[idx2]) < Display2.screenHeight / 20)
							scratch = zoneBands[idx2];
					}

					if(idx == 0)
					{
						if(radiationOk)
							TextRenderer.drawText(Display2.texts.getString(306), areaLeft +
							  radiationMap.getWidth() + 7, scratch - 16, 0);

						// The minimum's bar covers from the top down to its line and the maximum's
						// from its line to the bottom. The scratch adjustment sets where the 8 px
						// hatched strip starts.
						UiTheme.drawBar(areaLeft, areaTop, areaWidth, scratch - areaTop);
						scratch -= 7;
					}
					else
					{
						if(pressureOk)
							TextRenderer.drawText(Display2.texts.getString(307), areaLeft +
							  pressureMap.getWidth() + 7, scratch + 4, 0);

						UiTheme.drawBar(areaLeft, scratch, areaWidth, (areaTop +
						  areaHeight) - scratch);

						scratch--;
					}

					Display2.graphics.setColor(0);
					Display2.graphics.setClip(areaLeft, scratch, areaWidth - 1, 8);

					// Hatching: diagonal strokes every 3 px across the strip, clipped to it.
					for(int idx2 = -4; idx2 < areaLeft + areaWidth; idx2 += 3)
						Display2.graphics.drawLine(idx2, scratch + 6, idx2 + 4, scratch + 2);

					Display2.graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
				}

				TextRenderer.drawText("15000", areaLeft + areaWidth - 1,
				  zoneBands[1], 1, 34);

				TextRenderer.drawText("20000", areaLeft + areaWidth - 1,
				  zoneBands[4], 1, 34);

				TextRenderer.drawText("25000", areaLeft + areaWidth - 1,
				  zoneBands[7], 1, 34);

				TextRenderer.drawText("30000", areaLeft + areaWidth - 1,
				  zoneBands[10], 1, 34);

				if(radiationOk)
					Display2.graphics.drawImage(radiationMap,
					  areaLeft + 2, areaTop + 2, 0);

				if(pressureOk)
					Display2.graphics.drawImage(pressureMap,
					  areaLeft + 2, (areaTop + areaHeight) - 2, 36);

				Display2.graphics.setColor(UiTheme.backgroundColor);

				// Bottom strip: an info box on the left and the selector's icon slot on the right.
				Display2.graphics.fillRect(areaLeft - 2, areaTop +
				  areaHeight + 1, (areaWidth - iconWidth) - 6, iconHeight + 6);

				Display2.graphics.fillRect(areaLeft + areaWidth -
				  iconWidth - 6, areaTop + areaHeight + 1, iconWidth + 6,
				  iconHeight + 6);

				Display2.graphics.setColor(-16755805);

				Display2.graphics.fillRect(areaLeft + (areaWidth - iconWidth) - 4,
				  (areaTop + areaHeight) + 3, iconWidth + 3, iconHeight + 3);

				Display2.graphics.setColor(UiTheme.highlightColor);

				Display2.graphics.drawRect(areaLeft - 2, areaTop +
				  areaHeight + 1, (areaWidth - iconWidth) - 6, iconHeight + 6);

				Display2.graphics.drawRect(areaLeft + areaWidth -
				  iconWidth - 6, areaTop + areaHeight + 1,
				  iconWidth + 6, iconHeight + 6);

				drawSelector((int)animX, (int)animY, iconWidth,
				  iconHeight, lastModifiers);

				for(int idx = 0; idx < routeCoords.length; idx += 2)
				{
					int nodeId = routes[idx >> 1].id;

					Image image = linked[nodeId] ? known[nodeId
					  ] ? rebelIcon2 : rebelIcon : known[nodeId
					  ] ? colonistIcon2 : colonistIcon;

					Display2.graphics.drawImage(image,
					  (int)routeCoords[idx], (int)routeCoords[idx + 1], 3);

					// A valid ship 0 or 1 at this station adds a blinking mission icon; the
					// selected station also gets the mask.
					if((GameState2.getShips()[0] != null &&
					   GameState2.getShips()[0].valid &&
					   routes[idx / 2].id == GameState2.getShips()[0].locationId) ||
					   (GameState2.getShips()[1] != null && GameState2.getShips()[1].valid &&
					   routes[idx / 2].id == GameState2.getShips()[1].locationId))
					{
						if(UiTheme.isBlinkOn())
							Display2.graphics.drawImage(missionIcon,
							  (int)routeCoords[idx], (int)routeCoords[idx + 1], 3);
					}

					if(idx == routeIndex * 2)
					{
						Display2.graphics.drawImage(maskIcon,
						  (int)routeCoords[idx], (int)routeCoords[idx + 1], 3);
					}

					if(routes[idx >> 1].id == GameState2.getCurrentActor().id)
					{
						Display2.graphics.drawImage(homeIcon, (int)routeCoords[idx],
						  (int)routeCoords[idx + 1], 3);

						if(idx == routeIndex * 2)
						{
							Display2.graphics.drawImage(maskIcon,
							  (int)routeCoords[idx], (int)routeCoords[idx + 1], 3);
						}
					}
				}

				if(!hasSource)
				{
					Display2.graphics.setColor(-9049112);
					// Left and right arrows signal cycling and move 2 px outward while the
					// matching bit is held.
					int left = (lastModifiers & 0x4) != 0 ? 2 : 0;
					int right = (lastModifiers & 0x20) != 0 ? 2 : 0;

					if(routes != null)
					{
						Display2.graphics.fillTriangle((areaLeft + 4) - left, areaTop +
						  (areaHeight >> 1), areaLeft + 10, (areaTop + (areaHeight >> 1)) -
						  6 - left, areaLeft + 10, areaTop + (areaHeight >> 1) +
						  6 + left);

						Display2.graphics.fillTriangle(areaLeft + areaWidth - 4 +
						  right, areaTop + (areaHeight >> 1), areaLeft + areaWidth - 10,
						  (areaTop + (areaHeight >> 1)) - 6 - right, areaLeft +
						  areaWidth - 10, areaTop + (areaHeight >> 1) + 6 +
						  right);
					}
				}

				int hoverIdx = -1;

				for(int idx = 0; idx < labelPositions.length; idx += 2)
				{
					Image image = null;

					Image baseIcon;

					if(routes[idx >> 1].id == GameState2.getCurrentActor().id)
					{
						baseIcon = homeBigIcon;
					}
					else
					{
						int nodeId = routes[idx >> 1].id;

						baseIcon = linked[nodeId] ? (known[nodeId
						  ] ? rebelBigIcon2 : rebelBigIcon) : (known[
						  nodeId] ? colonistBigIcon2 : colonistBigIcon);
					}

					// The selected station gets the mask 1 px up and left of its big icon and is
					// remembered for the text below.
					if(idx == routeIndex * 2)
					{
						hoverIdx = idx;
						image = maskBigIcon;
					}

					if(baseIcon != null)
					{
						if((GameState2.getShips()[0] != null && GameState2.getShips()[0].valid && routes[idx / 2].id == GameState2.getShips()[0].locationId) ||
						   (GameState2.getShips()[1] != null && GameState2.getShips()[1].valid && routes[idx / 2].id == GameState2.getShips()[1].locationId))
						{
							if(UiTheme.isBlinkOn())
								Display2.graphics.drawImage(missionBigIcon,
								  labelPositions[idx], labelPositions[idx + 1], 0);
							else
								Display2.graphics.drawImage(baseIcon,
								  labelPositions[idx], labelPositions[idx + 1], 0);
						}
						else
						{
							Display2.graphics.drawImage(baseIcon, labelPositions[idx],
							  labelPositions[idx + 1], 0);
						}
					}

					if(image != null)
					{
						Display2.graphics.drawImage(image, labelPositions[idx] - 1,
						  labelPositions[idx + 1] - 1, 0);
					}
				}

				if(hoverIdx >= 0)
				{
					int idx2 = hoverIdx;
					hoverText = "";

					if(GameState2.getShips()[0] != null && GameState2.getShips()[0].valid &&
					   routes[idx2 / 2].id == GameState2.getShips()[0].locationId)
					{
						hoverText = new StringBuffer().append("  \n").append(
						  "(").append(GameState2.getShips()[0].getLabel()).append(")").toString();
					}
					else if(GameState2.getShips()[1] != null && GameState2.getShips()[1].valid &&
					  routes[idx2 / 2].id == GameState2.getShips()[1].locationId)
					{
						hoverText = new StringBuffer().append("  \n").append(
						  "(").append(GameState2.getShips()[1].getLabel()).append(")").toString();
					}
					else if(hasSource && source.locationId == routes[idx2 / 2].id)
					{
						hoverText = new StringBuffer().append("  \n").append(
						  "(").append(source.getLabel()).append(")").toString();
					}

					scratch = MathUtil.max(TextRenderer.stringWidth(
					  routes[idx2 >> 1].name), TextRenderer.stringWidth(
					  hoverText));

					if(labelPositions[idx2] + scratch + 14 > areaLeft + areaWidth)
						scratch = (labelPositions[idx2] + scratch + 14) - (areaLeft + areaWidth);
					else
						scratch = 0;

					// "< " and " >" appear only when a previous or next station exists. Both lines
					// shift left by any overflow, with 14 px extra for the arrows.
					TextRenderer.drawText(new StringBuffer().append(
					  !hasSource && idx2 > 0 ? "< " : "   ").append(
					  routes[idx2 >> 1].name).append(!hasSource && idx2 < labelPositions.length - 2 ? " >" : "  ").toString(),
					  labelPositions[idx2] - scratch, labelPositions[idx2 + 1] - 10, 0);

					TextRenderer.drawText(hoverText, labelPositions[idx2] -
					  scratch, labelPositions[idx2 + 1], 0);
				}

				// Tech level shows as "?" for unknown stations. The cost line needs room for a
				// third text line and neither limit blinking.
				TextRenderer.drawText(Display2.texts.getString(Constants.statusIds[GameState2.getMarkedCells(
				  )[routes[routeIndex].id] ? 1 : 0]), areaLeft + 2,
				  areaTop + areaHeight + 2, 0);

				TextRenderer.drawText(new StringBuffer().append(
				  Display2.texts.getString(44)).append(":  ").append(
				  known[routes[routeIndex].id] ? new StringBuffer().append("").append(routes[routeIndex].techLevel).toString() : "?").toString(), areaLeft + 2,
				  areaTop + areaHeight + 2 + TextRenderer.getLineHeight(), 0);

				if(iconHeight > TextRenderer.getLineHeight() * 2 &&
				   radiationOk && pressureOk)
				{
					TextRenderer.drawText(new StringBuffer().append(
					  Display2.texts.getString(245)).append(":  ").append(
					  routes[routeIndex].cost).toString(), areaLeft + 2, (areaTop +
					  areaHeight) + 2 + (2 * TextRenderer.getLineHeight()), 0);
				}

				if(state == 4)
					messageBox.draw();

				break;

			case 3:
				Display2.graphics.setColor(-16755805);
				Display2.graphics.fillRect(areaLeft, areaTop, areaWidth, areaHeight);

				drawSelector((int)animX, (int)animY, iconWidth, iconHeight, lastModifiers);

				// Animation back: the negated steps move the selector until it reaches the cursor
				// again, then state 0 resumes.
				if(cursorX < (float)animX)
					animX += stepX;

				if(cursorY < (float)animY)
					animY += stepY;

				for(int idx = 0; idx < routeCoords.length; idx += 2)
				{
					routeCoords[idx] += stepX;
					routeCoords[idx + 1] += stepY;

					int nodeId = routes[idx >> 1].id;

					Image image = linked[nodeId] ? (known[nodeId
					  ] ? rebelIcon2 : rebelIcon) : (known[
					  nodeId] ? colonistIcon2 : colonistIcon);

					Display2.graphics.drawImage(image,
					  (int)routeCoords[idx], (int)routeCoords[idx + 1], 3);

					if(routes[idx / 2].id == GameState2.getCurrentActor().id)
					{
						Display2.graphics.drawImage(homeIcon, (int)routeCoords[idx],
						  (int)routeCoords[idx + 1], 3);
					}
				}

				if(cursorX >= animX && cursorY >= animY)
				{
					state = 0;
					routeIndex = 0;
				}

				break;
		}

		// Hint texts depend on the state and on whether a source is set; other states get empty
		// hints.
		UiTheme.drawTitle(statusText);

		if(state == 5)
		{
			UiTheme.drawHint(Display2.texts.getString(265), Display2.texts.getString(65));
			return;
		}
		else if(state == 0)
		{
			if(hasSource)
			{
				UiTheme.drawHint(Display2.texts.getString(74), Display2.texts.getString(65));
				return;
			}

			UiTheme.drawHint(Display2.texts.getString(67), Display2.texts.getString(65));
			return;
		}
		else if(state == 2)
		{
			if(hasSource)
			{
				UiTheme.drawHint("", Display2.texts.getString(65));
				return;
			}

			UiTheme.drawHint(Display2.texts.getString(41), Display2.texts.getString(65));
			return;
		}

		UiTheme.drawHint("", "");
	}

	private void moveCursor(float dx, float dy)
	{
		cursorX += dx;
		cursorY += dy;

		deltaX = (cursorX + (iconWidth >> 1)) - targetX;
		deltaY = (cursorY + (iconHeight >> 1)) - targetY;

		int dist;

		// Keep the selector inside the reachable radius around the current location
		if(MathUtil.abs(dist = MathUtil.sqrtFixed(
		  (long)(deltaX * deltaX + deltaY * deltaY) << 12) >> 12) >= (arcRadius >> 1) - (iconWidth >> 1))
		{
			offsetVec.set((int)deltaX << 12,
			  (int)deltaY << 12, 0);

			offsetVec.normalize();

			offsetVec.scale(((arcRadius >> 1) -
			  (iconWidth >> 1)) << 12);

			cursorX = targetX + (offsetVec.xComponent / 4096.0F) -
			  (iconWidth >> 1);

			cursorY = targetY + (offsetVec.yComponent / 4096.0F) -
			  (iconHeight >> 1);
		}

		// The selector is then kept within the map area; touching the top returns before the
		// bottom check.
		if(cursorX <= (float)areaLeft)
			cursorX = areaLeft;
		else if(cursorX + iconWidth >= areaLeft + areaWidth)
			cursorX = (areaLeft + areaWidth) - iconWidth;

		if(cursorY <= (float)areaTop)
		{
			cursorY = areaTop;
			return;
		}

		if(cursorY + iconHeight >= areaTop + areaHeight)
			cursorY = (areaTop + areaHeight) - iconHeight;
	}

	private void drawSelector(int x, int y, int width, int height, int mods)
	{
		int halfW = width >> 1;
		int halfH = height >> 1;

		Display2.graphics.setColor(-9049112);
		Display2.graphics.drawArc(x, y, width, height, 0, 360);

		// Each arrow moves 2 px outward while its direction bit is held; arrows appear only in
		// state 0.
		int offLeft = (mods & 0x4) != 0 ? 2 : 0;
		int offRight = (mods & 0x20) != 0 ? 2 : 0;
		int offTop = (mods & 0x2) != 0 ? 2 : 0;
		int offBottom = (mods & 0x40) != 0 ? 2 : 0;

		if(state == 0)
		{
			Display2.graphics.fillTriangle((x - 4) - offLeft, y + halfH,
			  x - 1, (y + halfH) + 3 + offLeft, x - 1, (y + halfH) - 3 - offLeft);

			Display2.graphics.fillTriangle(x + width + 5 + offRight, y + halfH,
			  x + width + 2, (y + halfH) + 3 + offRight, x + width + 2, (y + halfH) -
			  3 - offRight);

			Display2.graphics.fillTriangle(x + halfW, (y - 4) - offTop,
			  (x + halfW) - 3 - offTop, y - 1, (x + halfW) + 4 + offTop, y - 1);

			Display2.graphics.fillTriangle(x + halfW, (y + height) + 5 + offBottom,
			  (x + halfW) - 2 - offBottom, (y + height) + 2, (x + halfW) + 3 + offBottom,
			  (y + height) + 2);
		}

		// Color is left at 0 for the drawing that follows.
		Display2.graphics.setColor(0);
	}

	private void drawRoutes()
	{
		// Segments start from the second point and stop at the first non-positive coordinate.
		for(int idx = 2; idx < Display2.trail.length; idx += 2)
		{
			if(Display2.trail[idx] <= 0)
				return;

			if(Display2.trail[idx + 1] <= 0)
				return;

			// Newest segments get low indices. With trailLength 12, the segment ending at idx 10
			// uses color 0 and the one at idx 2 uses color 4.
			Display2.graphics.setColor(linkColors[(Display2.trailLength / 2) -
			  (idx / 2) - 1]);

			if(Display2.trail[idx - 1] > 0 && Display2.trail[idx - 2] > 0)
			{
				Display2.graphics.drawLine(Display2.trail[idx - 2],
				  Display2.trail[idx - 1], Display2.trail[idx],
				  Display2.trail[idx + 1]);
			}
		}
	}
}
