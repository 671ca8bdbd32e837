/*
 * Builds a single-tab list of the cargo types the player has unlocked and draws it with icons and
 * wrapped labels. The constructor counts the achieved flags, adds one or two header rows in front
 * of one entry per flag, and hands the array to setTabBag before updateLayout runs. getIcon and
 * getSelected match entries by their index field. render draws the background, the panel frame,
 * the visible rows and the scroll bar, in that order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists the discovered cargo types with their icons.
 *
 * @see EquipmentMenu
 */
public class TipPanel extends EquipmentMenu
{
  public TipPanel()
  {
    super(Display2.screenWidth / 8, Display2.screenHeight / 6, Display2.screenWidth - Display2.screenWidth / 4, 2 * Display2.screenHeight / 3, null, Display2.texts.getString(260));
    Unit[] raw = CargoCatalog.getItems();
    boolean[] knownTypes = GameState2.getAchieved();

    int dynamicItems = 0;
    // The last five flags are skipped here and in the fill loop below, so both loops cover the
    // same indices and the array size matches the entries written. raw needs an entry for every
    // counted index.
    for (int i = 0; i < knownTypes.length - 5; i++)
      if (knownTypes[i])
        dynamicItems++;

    // Allocate headers
    int headerOffset = 1;
    // A second header is added when any of flags 13 to 17 is set, which moves the first item entry
    // from slot 1 to slot 2.
    if (knownTypes[13] || knownTypes[14] || knownTypes[15] || knownTypes[16] || knownTypes[17])
      headerOffset++;
    
    Selection[] templates = new Selection[headerOffset + dynamicItems];
    // The headers use the negative ids -1 and -3, so getIcon, which ignores negative ids, never
    // returns their images.
    templates[0] = new Selection(ResourceLoader.loadImage("/data/interface/x_1.png"), -1, Display2.texts.getString(324));
    if (headerOffset == 2)    // optional second header
      templates[1] = new Selection(ResourceLoader.loadImage("/data/interface/cargo_17.png"), -3, Display2.texts.getString(261));
    int entry = headerOffset;
    for (int i = 0; i < knownTypes.length - 5; i++)
      if (knownTypes[i])
        templates[entry++] = new Selection(ResourceLoader.loadImage("/data/interface/cargo_" + raw[i].kind + ".png"), raw[i].kind, Display2.texts.getString(Constants.pairsB[raw[i].kind][0]));

    // The list is stored as tab 0, which getSelected reads directly.
    super.setTabBag(0, templates);
    updateLayout();
  }
  
  
  /**
   * Searches only the current tab and returns the first image whose index equals cargoId. It
   * returns null for a negative id or when nothing matches.
   */
  public final Image getIcon(int cargoId)
  {
    if (cargoId >= 0)
      for (int i = 0; i < tabData[currentTab].length; i++)
        if ((tabData[currentTab][i] != null) && (((Selection)tabData[currentTab][i]).index == cargoId))
          return ((Selection)tabData[currentTab][i]).image;
    return null;
  }
  
  
  /**
   * Reads tab 0 whatever tab is shown. It gives -1 for an empty row and also the header ids -1 or
   * -3.
   */
  public final int getSelected()
  {
    if (tabData[0][selectedRow] != null)
      return ((Selection)tabData[0][selectedRow]).index;
    else
      return -1;
  }
  
  
  public final void drawItems()
  {
    if (tabData == null) return;
    Display2.graphics.setColor(UiTheme.highlightColor);
    // Rows are drawn from firstVisibleRow through firstVisibleRow + lastVisibleRow, and the loop
    // stops at the first null row. For example, first 3 and last 5 draw rows 3 to 8.
    for (int i = firstVisibleRow; i < tabData[currentTab].length; i++)
    {
      if (tabData[currentTab][i] == null || i >= (firstVisibleRow + lastVisibleRow + 1)) break;
      // The highlight is drawn only for a valid selected row: one 21-pixel box behind the icon and
      // one bar behind the text.
      if (i == selectedRow && ((Selection)tabData[currentTab][i]).valid)
      {
        Display2.graphics.fillRect(left + 4, contentY + (i - firstVisibleRow) * rowHeight + 2, 21, rowHeight - 1);
        Display2.graphics.fillRect(contentX + 18 + 4, contentY + (i - firstVisibleRow) * rowHeight + 2, width - 18 - 10 - scrollMargin, rowHeight - 1);
      }
      drawRow(tabData[currentTab][i], i);
    }
    drawFooter();
  }
  
  

  public void drawFooter()
  {
    UiTheme.drawLabelEx(Display2.texts.getString(41), 
        left, top + height - 16, width, true, true);
  }



  public final void drawRow(Object e, int index)
  {
    Selection selection = (Selection)e;

    if (selection.hasImage())
    {
      // The icon is vertically centred in its row using getRowHeight, which is fixed at 18.
      Display2.graphics.drawImage(selection.image, contentX + 2, contentY + (index - firstVisibleRow) * rowHeight + getRowHeight() / 2 + 1, Graphics.LEFT | Graphics.VCENTER);
      // Text wider than the space after the 18-pixel icon column is wrapped, and only the first
      // two wrapped lines are drawn, 10 pixels apart. Style 0 marks the selected row and style 1
      // the rest.
      if (TextRenderer.stringWidth(selection.text) > width - 18 - 10 - scrollMargin)
      {
        String[] info = TextRenderer.wrap(selection.text, width - 18 - 10 - scrollMargin);
        TextRenderer.drawText(info[0], contentX + 18 + 5, contentY + (index - firstVisibleRow) * rowHeight, selectedRow == index ? 0 : 1);
        TextRenderer.drawText(info[1], contentX + 18 + 5, contentY + (index - firstVisibleRow) * rowHeight + 10, selectedRow == index ? 0 : 1);
      }
      else
        TextRenderer.drawText(selection.text, contentX + 18 + 5, contentY + (index - firstVisibleRow) * rowHeight + 3, selectedRow == index ? 0 : 1);
    }
    else if (!((Selection)e).valid)
      TextRenderer.drawText(selection.text, contentX + width / 2, contentY + (index - firstVisibleRow) * rowHeight + 3, 1, 24);
  }



  public final void render()
  {
    drawBackground();
    UiTheme.drawPanel(title, left, top, width, height);
    drawItems();
    drawScrollBar();
  }



  public final int getRowHeight()
  {
    return 18;
  }
}
