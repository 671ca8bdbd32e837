/*
 * Turns a list of missions into rows of a tabbed equipment menu and draws them. setItems builds
 * Selection rows that mix header texts with missions, and it loads mission icons into an 18-slot
 * cache on demand. drawRow then paints each mission's icon, reward, name, distance and direction
 * arrow, and render adds a footer with the hero's speed. Icons load only in setItems, so drawRow
 * shows an icon only for a typeId cached there; missions marked isFixed use one shared story image
 * instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MissionPanel extends EquipmentMenu {

    private Image storyImage;
    private Image[] icons;
    private Sprite arrowSprite;
    private String infoText2;

    /**
     * The icon cache is indexed by typeId and has 18 slots. setItems indexes it without a bound
     * check, so typeId must be 0 to 17 there.
     */
    public MissionPanel(String[] modes, String currencyKey) {
        super(modes, currencyKey);

        // Width of the icon column; names and distances start at contentX + iconWidth + 5.
        this.iconWidth = 18;

        // Initialize icon cache
        icons = new Image[18];

        // Prepare arrow sprite
        Image sprite = ResourceLoader.loadImage("/data/interface/arrows.png");
        // Frames are square with the image height as their side, so the arrow strip is cut into
        // height-wide frames, and drawRow picks one by the mission's direction.
        arrowSprite = new Sprite(sprite, sprite.getHeight(), sprite.getHeight());
    }

    public final void setItems(int tabIndex, ShipInfo[] missions) {
        // A null list yields a single text row instead of an empty tab.
        if (missions == null) {
            Selection[] placeholder = new Selection[1];
            placeholder[0] = new Selection(Display2.texts.getString(209));
            super.setTabBag(tabIndex, placeholder);
            return;
        }
        if (storyImage == null) {
            // Loaded once, on the first call with a non-null list, and kept for every fixed
            // mission.
            storyImage = ResourceLoader.loadImage("/data/interface/mission_story.png");
        }
        Selection[] contents = null;

        // Prepare variable missions slots
        if (tabIndex == 1) {
            if (missions == null || missions.length <= 0) {
                super.setTabBag(tabIndex, contents);
                return;
            }
            // One header row plus every mission; this tab lists all missions, fixed or not, and
            // caches an icon for each.
            contents = new Selection[missions.length + 1];
            contents[0] = new Selection(Display2.texts.getString(309));

            // Pre-cache icon images
            for (int i = 0; i < missions.length; ++i) {
                missions[i].computeDirection();
                contents[i + 1] = new Selection(missions[i]);
                int iconType = missions[i].typeId;
                if (icons[iconType] == null) {
                    icons[iconType] = ResourceLoader.loadImage("/data/interface/mission_" + iconType + ".png");
                }
            }
        } else {

            // At the final stage only the second slot is listed
            if (GameState2.isFinalStage()) {
                // This reads missions[1], so the branch needs a list of at least two; when that
                // slot is null or empty, contents stays null.
                if (missions[1] != null && !missions[1].isEmpty()) {
                    contents = new Selection[2];
                    contents[0] = new Selection(Display2.texts.getString(309));

                    missions[1].computeDirection();
                    contents[1] = new Selection(missions[1]);
                }
            } else {

                // Two extra rows when a second mission exists
                contents = new Selection[missions[1] != null && !missions[1].isEmpty() ? 4 : 2];
                contents[0] = new Selection(Display2.texts.getString(308));

                missions[0].computeDirection();
                contents[1] = new Selection(missions[0]);

                // Include next mission slot if exists
                if (contents.length > 2) {
                    contents[2] = new Selection(Display2.texts.getString(309));

                    missions[1].computeDirection();
                    contents[3] = new Selection(missions[1]);
                }
            }

            // Pre-cache icon images for all missions
            for (int i = 0; i < missions.length; ++i) {
                if (missions[i] == null || missions[i].isEmpty() || (missions[i].isFixed)) continue;
                int iconType = missions[i].typeId;
                if (icons[iconType] == null) {
                    icons[iconType] = ResourceLoader.loadImage("/data/interface/mission_" + iconType + ".png");
                }
            }
        }
        super.setTabBag(tabIndex, contents);
    }

    public final void render() {
        super.render();
        drawHeader();
    }

    public final void drawHeader() {

        // Draw speed indicator
        Display2.graphics.setColor(UiTheme.midColor);
        // A bar 10 px tall sits 14 px above the panel bottom, inset 4 px on each side.
        Display2.graphics.fillRect(left + 4, top + height - 14, width - 8, 10);
        Display2.graphics.setColor(UiTheme.highlightColor);
        Display2.graphics.drawRect(left + 4, top + height - 14, width - 8, 10);

        // Overwrites the inherited infoText on every frame with the hero's current speed.
        infoText = Display2.texts.getString(52) + ": " + (GameState2.getHero().getSpeed()) + "km";
        TextRenderer.drawText(infoText, Display2.screenWidth / 2, top + height - 14, 0, 24);
    }

    public final void drawRow(Object value, int row) {
        Selection selection = (Selection) value;

        if (selection.hasNpc()) {

            // Mission type icon aligned with row
            if ((selection.npc.typeId < icons.length && icons[selection.npc.typeId] != null) || selection.npc.isFixed) {
                // Rows are placed relative to the first visible row: with rowHeight 20 and
                // firstVisibleRow 3, row 5 sits 40 px below contentY.
                Display2.graphics.drawImage(
                        selection.npc.isFixed ? storyImage : icons[selection.npc.typeId], 
                        contentX + 2, contentY + (row - firstVisibleRow) * rowHeight + getRowHeight() / 2 + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }

            // Regular missions show their details
            if (!selection.npc.isFixed) {

                // Display mission reward detail
                UiTheme.drawValueWithCoin(
                    "",
                    selection.npc.posY,
                    false, 
                    left + width - 4 - scrollMargin,
                    contentY + (row - firstVisibleRow) * rowHeight + 1, 
                    selectedRow == row ? 0 : 1, 
                    18);

                // posY goes on the row's first line and tier 8 px lower, both anchored at left +
                // width - 4 - scrollMargin; style 0 marks the selected row and 1 the rest.
                UiTheme.drawCoinValue(
                    selection.npc.tier,
                    true, 
                    left + width - 4 - scrollMargin,
                    contentY + (row - firstVisibleRow) * rowHeight + 1 + 8, 
                    selectedRow == row ? 0 : 1, 
                    18);

                // Display mission name
                UiTheme.drawText(selection.npc.getLabel(), contentX + iconWidth + 5, contentY + (row - firstVisibleRow) * rowHeight + 1,
                        width - contentX - iconWidth - 4 - 4 - scrollMargin - 30 - 2,
                        selectedRow == row ? 0 : 1);
            } else {

                // Draw selection background
                if (row == selectedRow) {
                    // The highlight spans the text area, and below it the name gets the 30 px that
                    // regular rows keep for the reward column.
                    Display2.graphics.fillRect(contentX + iconWidth + 4, contentY + (row - firstVisibleRow) * rowHeight + 2, width
                            - contentX - iconWidth - 4 - 4 - scrollMargin, rowHeight - 1);
                }

                // Story missions use the full row width
                UiTheme.drawText(selection.npc.getLabel(), contentX + iconWidth + 5, contentY + (row - firstVisibleRow) * rowHeight + 1,
                        width - contentX - iconWidth - 4 - 4 - scrollMargin - 2,
                        selectedRow == row ? 0 : 1);
            }

            // Distance, or a note when the mission is at the current location
            if (selection.npc.valid) {

                // Text 310 replaces the distance when the mission's location is the current
                // actor's id; otherwise the line reads, for example, "- 120 km -".
                infoText2 = (selection.npc.locationId == GameState2.getCurrentActor().id ?
                    Display2.texts.getString(310) : "- " + selection.npc.distance + " km -");
                
                TextRenderer.drawText(infoText2,
                        contentX + iconWidth + 5,
                        contentY + (row - firstVisibleRow) * rowHeight + 1 + 8,
                        selectedRow == row ? 0 : 1);
            }

            if (!selection.npc.isFixed) {

                // Draw direction indicator
                arrowSprite.setFrame(selection.npc.direction);
                // The arrow sits 3 px right of the width of infoText2, the field the distance line
                // last set, and 2 px lower than that line.
                arrowSprite.setPosition(
                        contentX + iconWidth + 5 + TextRenderer.stringWidth(infoText2) + 3,
                        contentY + (row - firstVisibleRow) * rowHeight + 1 + 8 + 2);
                arrowSprite.paint(Display2.graphics);
            }
        } else if (selection.isInvalid()) {
            // A row without a mission draws its plain text only when isInvalid holds.
            TextRenderer.drawText(selection.text, contentX + 3, contentY + (row - firstVisibleRow) * rowHeight + 5, 0);
        }
    }
}
