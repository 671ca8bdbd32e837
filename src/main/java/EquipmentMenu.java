/*
 * Builds and draws a tabbed list of Selection rows for equipment and hero units. setTabBag and
 * setTabItems fill tabData and tabRowCounts for one tab, load each row's icon into the slotIcons
 * or equipIcons cache on first use, and then call updateLayout. Header rows made from text strings
 * are skipped by moveUp, moveDown and updateLayout, which also wrap at both ends. render draws the
 * panel, logo, tabs, visible rows and scroll bar, with drawItems painting the highlight boxes and
 * drawRow the icon, name and coin value of each row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tabbed user interface for managing inventory. This implementation
 * is tailored to the graphical style of the game rather than focusing
 * on making a generic tabbed interface.
 */
public class EquipmentMenu extends TabPanel {

	/**
	 * Width of the icon cell; the selection fills and text offsets in drawItems and drawRow are
	 * laid out from it.
	 */
	public int iconWidth = 31;
	public Image[] slotIcons;
	/**
	 * Unit icons are indexed by target id, plus the catalog entry count when the unit's changed
	 * flag is set, so the second half of the array holds the "b" images and the first half the "a"
	 * images.
	 */
	public Image[]  equipIcons;
	public String infoText;
	public Image logo;
	
	public EquipmentMenu( String[] tabNames, String title ) {
		this( 0, 0, Display2.screenWidth, Display2.screenHeight, tabNames, title );
	}

	public EquipmentMenu( int x, int y, int width, int height, String[] tabNames, String title ) {
		super( x, y, width, height, tabNames, title );
		
		try {
			// If the catalog throws, the error is printed and the caches stay null.
			slotIcons = new Image[ CargoCatalog.getEquipmentTypes().length ];

			equipIcons = new Image[ CargoCatalog.getEntries().length * 2 ];
		} catch ( Exception e ) {
			e.printStackTrace();

		}
		if(logo==null){
			// Uses logo 2 when Stats.isComplete is true, otherwise 0 when the current actor is
			// home and 1 when it is not.
			logo = ResourceLoader.loadImage("/data/interface/logo_"+(Stats.isComplete()?2:(GameState2.getCurrentActor().isHome())?0:1) + "_t.png");
		}
		}
	/**
	 * setTabBag, setTabItems and drawRow index these arrays directly.
	 */
	public void unloadImages(){
		slotIcons = null;
		equipIcons = null;
	}

	/**
	 * Builds one tab as: a text 79 header, the hero's own unit row, a text 69 header, then one row
	 * per entry of slots.slots, with Selection(y) standing for empty slot y. For example, two
	 * slots with the second empty give five rows: header, unit, header, equipment, empty slot 1. A
	 * tab index beyond tabData is reported and ignored.
	 */
	public final void setTabBag(int tab,HeroStats slots){
		if(tab> tabData.length - 1){
			System.out.println( "ERROR: Tab " + tab + " not available!" );
			return;
		}
		Selection data[] = null;
		int offset =0;
		int count = 0;Equipment[]equipment  = slots.slots;

		
			count = equipment.length;
			data = new Selection[ count + 3 ];
			data[ offset++ ] = new Selection( Display2.texts.getString(79 ));
			data[ offset++ ] = new Selection( slots );
			boolean stats = slots.changed;
			int index = (data[ offset-1 ].getTargetId() + (stats?CargoCatalog.getEntries().length:0));
			if ( equipIcons[index] == null ) {
				equipIcons[index] = ResourceLoader.loadImage(  "/data/interface/equipment/u" + data[ offset - 1  ].getTargetId() + ((stats)?"b":"a") + ".png" );
			}
			data[ offset++ ] = new Selection( Display2.texts.getString( 69 ) );
			for ( int y = 0; y < count; ++y ) {
				if(equipment[ y ]!=null){
					data[ offset++ ] = new Selection( equipment[ y ] );	
					if ( slotIcons[data[ offset - 1  ].getTargetId()] == null ) {
						slotIcons[data[ offset - 1  ].getTargetId()] = ResourceLoader.loadImage( "/data/interface/equipment/slot_" + data[ offset - 1 ].getTargetId() + ".png" );
					} } else {
						data[ offset++ ] = new Selection(y);	
					}
				}
			
			// sort the slot rows by target id
			boolean valid;
			do {
				valid = true;
				// Starting i at 4 makes the first comparison between rows 3 and 4, so the three
				// leading rows never move; passes repeat until one makes no swap.
				for ( int i = 4;i < data.length; i++ ){
					if(data[i-1].getTargetId()>data[i].getTargetId()){
						Selection tem = data[i-1];
						data[i-1]=data[i];
						data[i]=tem;
						valid = false;
					}
				}
			} while(!valid);
		
		tabData[ tab ] = data;
		if ( tabData[ tab ] == null ) {
			tabRowCounts[ tab ] = 0;
		} else if ( tabData[ tab ].length == 0 ) {
			tabData[ tab ] = null;
			tabRowCounts[ tab ] = 0;
		} else {
			tabRowCounts[ tab ] = tabData[ tab ].length;
		}
		// lastVisibleRow becomes the full row count, so the loop bound in drawItems covers the
		// whole tab.
		lastVisibleRow = tabData[tab].length;
		tabRowCounts[ tab ] = lastVisibleRow;
		updateLayout();
	}
	
	/**
	 * Lays out an optional text 68 header with one row per unit, then an optional text 69 header
	 * with one row per equipment. Each header appears only when its section has entries, and with
	 * neither section data stays null and the tab gets zero rows. For 2 units and 3 equipment,
	 * countH and countS are 1 and there are 7 rows: header 0, units 1–2, header 3, equipment 4–6.
	 */
	public final void setTabItems( int tab, Equipment[] equipment, HeroStats[] units ) {
		if ( tab > tabData.length - 1 ) {
			System.out.println( "ERROR: Tab " + tab + " not available!" );
			return;
		}
		Selection data[] = null;
		int offset = 0;
		int count = 0, countU = 0,countH = 0,countS = 0;
		
			countU = units == null ? 0 : units.length;
			// header rows for the unit and equipment sections
			countH = countU > 0 ? 1 : 0;
			count = equipment == null ? 0 : equipment.length;
			if ( count > 0 ) {
				countS = 1;
			}
			if ( count + countU + countH + countS > 0 ) {
				data = new Selection[ count + countU + countH + countS];
			}
			
		if ( countH > 0 ) {
			data[ offset++ ] = new Selection( Display2.texts.getString( 68 ) );
		}
		for ( int y = 0; y < countU; ++y ) {
			data[ offset++ ] = new Selection( units[ y ] );
			boolean stats = units[y].changed;
			int index = (data[ offset-1 ].getTargetId() + (stats?CargoCatalog.getEntries().length:0));
			if ( equipIcons[index] == null ) {
				equipIcons[index] = ResourceLoader.loadImage(  "/data/interface/equipment/u" + data[ offset - 1  ].getTargetId() + ((stats)?"b":"a") + ".png" );
			}
		}
		
		if ( countS > 0 ) {
			data[ offset++ ] = new Selection( Display2.texts.getString( 69 ) );
		}
		
		for ( int y = 0; y < count; ++y ) {
			data[ offset++ ] = new Selection( equipment[ y ] );	
			if ( slotIcons[data[ offset - 1  ].getTargetId()] == null ) {
				slotIcons[data[ offset - 1  ].getTargetId()] = ResourceLoader.loadImage( "/data/interface/equipment/slot_" + data[ offset - 1 ].getTargetId() + ".png" );
			}
		}
		if(data != null){
		// Keeps the selection inside the new range; for example, selectedRow 9 with 7 rows becomes
		// 6.
		if(data.length>0&&selectedRow>=data.length){
			this.selectedRow=data.length-1;
			}
		
			boolean valid;
			do {
				valid = true;
				// The first comparison pairs row countU+countH+countS, the first equipment row,
				// with the row after it, so only equipment rows are ordered by target id. In the
				// 7-row example i starts at 5, comparing rows 4 and 5.
				for ( int i = 1 + countU + countH + countS;i < data.length; i++ ){
					if(data[i-1].getTargetId()>data[i].getTargetId()){
						Selection tem = data[i-1];
						data[i-1]=data[i];
						data[i]=tem;
						valid = false;
					}
				}
			} while(!valid);
		}
		
		tabData[ tab ] = data;
		
		if ( tabData[ tab ] == null ) {
			tabRowCounts[ tab ] = 0;
		} else {
			tabRowCounts[ tab ] = tabData[ tab ].length;
		}
		updateLayout();
	}
	
	/**
	 * Scans upward for a valid row, lowering tries once for each invalid row passed. The parent
	 * step runs only if a valid row exists above. If the row it lands on is still invalid, the
	 * method recurses while tries is above zero.
	 */
	public void moveUp() {
		boolean move = false;
		int tries = selectedRow;
		for ( int i = selectedRow; i > 0; --i ) {
			if ( ( ( Selection )tabData[ currentTab ][ i - 1 ] ).valid) {
				move = true;
				break;
			}
			tries--;
		}
		// Wraps when the selection is on row 0, or on row 1 below an invalid row 0. It jumps to
		// the last row and sets firstVisibleRow to rowCount - lastVisibleRow - 1 so that row is on
		// screen.
		if ( selectedRow == 0 || ( selectedRow == 1 && !( ( Selection )tabData[ currentTab ][ 0 ] ).valid) ) {
			tries = tabRowCounts[ currentTab ] - 1;
			selectedRow = tabRowCounts[ currentTab ] - 1;
			firstVisibleRow = tabRowCounts[ currentTab ] - lastVisibleRow - 1;
			
		}
		if ( move ) { 
			super.moveUp();
		}
		if(tries>0){
			if ( !( ( Selection )tabData[ currentTab ][ selectedRow ] ).valid ) {
				moveUp();
			}
		}
		updateLayout();
	
	}
	
	/**
	 * Mirrors moveUp: it scans downward for a valid row, raising tries for each invalid one, and
	 * steps only if one is found.
	 */
	public void moveDown() {
		boolean move = false;
		int tries = selectedRow;
		for ( int i = selectedRow; i < tabRowCounts[ currentTab ] - 1; ++i ) {
			if ( ( ( Selection )tabData[ currentTab ][ i + 1 ] ).valid ) {
				move = true;
				break;
			}
			tries++;
		}
		// From the last row it wraps to row 0 and scrolls back to the top.
		if ( selectedRow == tabRowCounts[ currentTab ] - 1 ) {
			tries = 0;
			selectedRow = 0;
			firstVisibleRow = 0;
		}
		if ( move ) {
			super.moveDown();
		}
		// Recursion skips an invalid landing row and stops once tries reaches the last row index.
		if(tries<tabRowCounts[ currentTab ] -1){
			if( !( ( Selection )tabData[ currentTab ][ selectedRow ] ).valid){
				moveDown();
			}
		}
		
		updateLayout();
		
	}
	
	public final void updateLayout() {
		super.updateLayout();
		// ensure that the first selection is always valid
		if ( tabRowCounts[ currentTab ] > 0 
				&& selectedRow == 0 && !isSelectedEnabled() ) {
			// Only row 0 is checked, so a single step is taken.
			++selectedRow;
			super.updateLayout();
		}
	}
	
	public final boolean isSelectedEnabled() {
		// An empty tab reports false, so tabData is never indexed there.
		if ( tabRowCounts[ currentTab ] == 0 ) {
			return false;
		}
		return ( ( Selection )tabData[ currentTab ][ selectedRow ] ).valid;
	}
	
	public void render() {
		drawBackground();
		UiTheme.drawPanel( title, left, top, width, height );
			// Anchors the logo's bottom-right corner 20 pixels from the right edge and 30 pixels
			// plus the bar height above the bottom.
			Display2.graphics.drawImage(logo, Display2.screenWidth-20,Display2.screenHeight-30-UiTheme.getBarHeight(), Graphics.BOTTOM | Graphics.RIGHT);
			drawTabs();
		drawItems();
		drawScrollBar();
		
		
	}

	public void drawHeader() {
		// background
		Display2.graphics.setColor(UiTheme.midColor);
		Display2.graphics.fillRect(left + 4, top + height - 14, width - 8, 10);
		// outline
		Display2.graphics.setColor(UiTheme.highlightColor);
		Display2.graphics.drawRect(left + 4, top + height - 14, width - 8, 10);
		// Shows text 329 followed by used slots over slot capacity, centred on the screen, in a
		// 10-pixel bar 14 pixels above the panel's bottom edge.
		infoText = Display2.texts.getString(329)+":"+GameState2.getHero().countSlots() +"/"+GameState2.getHero().slotCount;
		TextRenderer.drawText(infoText, Display2.screenWidth/2, top + height - 14, 0, 24);
	}

	public void drawItems() {
		if(tabData[currentTab]==null ) return;
		Display2.graphics.setColor(UiTheme.highlightColor);
		// Draws at most lastVisibleRow + 1 rows starting at firstVisibleRow, stopping early at the
		// array end or at a null row.
		for ( int i = firstVisibleRow; 
				i < tabData[ currentTab ].length 
				&& tabData[ currentTab ][ i ] != null 
				&& i < firstVisibleRow + lastVisibleRow + 1; 
		++i ) {
			Selection temp;
			// Header rows get a filled mid-colour box. The colour is then reset to highlightColor
			// so that later selection fills use it.
			if ( ( temp = ( Selection )tabData[ currentTab ][ i ] ).isInvalid() ) {
				Display2.graphics.setColor(UiTheme.midColor);
				Display2.graphics.fillRect(left + 4, contentY + ((i - firstVisibleRow) * rowHeight) + 2 , width - 5 - scrollMargin - 3,  rowHeight-2);
				Display2.graphics.setColor(UiTheme.highlightColor);
				Display2.graphics.drawRect(left + 4,contentY+((i-firstVisibleRow)*rowHeight)+2, width - 5 - scrollMargin - 3,rowHeight-2);
			} else {
				if ( i == selectedRow ) {
					// The selected row is filled as three separate cells, for the icon, the name
					// and the price.
					Display2.graphics.fillRect(left + 4, contentY + ((i - firstVisibleRow) * rowHeight) + 2 , iconWidth + 3, rowHeight-1);
					Display2.graphics.fillRect(contentX+iconWidth + 4, contentY + ((i - firstVisibleRow) * rowHeight) + 2, width - contentX -iconWidth- 4 - 4 - scrollMargin -34, rowHeight-1);
					Display2.graphics.fillRect(left + width-5-33 -scrollMargin, contentY + ((i - firstVisibleRow) * rowHeight) + 2, 35, rowHeight-1);
					
				}
			}
             
			drawRow( tabData[ currentTab ][ i ], i );
		}
	}
	/**
	 * Each row's top is contentY + (index - firstVisibleRow) * rowHeight, so with firstVisibleRow
	 * 3, row 5 is drawn two rows down. Text uses style 0 on the selected row and 1 on the others.
	 */
	public void drawRow( Object row, int index ) {
		Selection temp;
		if ( ( temp = ( Selection )row ).isInvalid()) {
			// Header rows draw only their text.
			TextRenderer.drawText(temp.text,  contentX + 3, contentY + ( ( index - firstVisibleRow ) * rowHeight ) +5, 0 );
		} else {	
			if (temp.hasUnit()) {
				// Picks the icon with the same offset scheme the loaders use: level, plus the
				// catalog entry count when the unit is changed.
				Display2.graphics.drawImage( equipIcons[(temp.unit.level + ((temp.unit.changed)?CargoCatalog.getEntries().length:0))] , contentX + 2, 
						contentY + ( ( index - firstVisibleRow ) * rowHeight ) + getRowHeight() /2 + 1, Graphics.VCENTER | Graphics.LEFT);
				
				TextRenderer.drawText(Display2.texts.getString( Constants.pairsC[temp.unit.level][0]),  contentX + iconWidth+5 , 
						contentY + ( ( index - firstVisibleRow ) * rowHeight )+1, ( ( index == selectedRow ) ? 0 : 1 ) );
				
					
				
				// The red coin shows only on tab 1, when the price less the current hull's trade-in
				// worth exceeds the player's gold.
				UiTheme.drawCoinValue(temp.unit.getTotal(), ((temp.unit.getTotal()-GameState2.getHero().getTotal())<=GameState2.getGold()?false:currentTab==1), 
						left+width - 4 - scrollMargin + 2, contentY + ( ( index - firstVisibleRow ) * rowHeight ) + 1,  
						 ( ( index == selectedRow ) ? 0 : 1 ), 18 );
			} else if(temp.hasSkill()){
				if(currentTab==0){
					Display2.graphics.drawRect(
							left+4, contentY + ( 
									( index - firstVisibleRow ) * rowHeight ) + 2 + 4,
									 iconWidth+2, 
									 rowHeight - 2 - 8 );
				}
				Display2.graphics.drawImage( slotIcons[temp.skill.slot], contentX + 2
						, contentY + ( ( index - firstVisibleRow ) * rowHeight ) + getRowHeight() /2 + 1, Graphics.VCENTER | Graphics.LEFT);
				// The name is wrapped to the space between the icon and the price column, and at
				// most two lines are drawn, 8 pixels apart.
				String[] temp2  =TextRenderer.wrap(Display2.texts.getString( Constants.pairsA[temp.skill.slot][0]),
						width - contentX-iconWidth - 4 - 4 - scrollMargin-30);
				for(int i = 0;i < temp2.length && i < 2;i ++){
					TextRenderer.drawText(temp2[i],
							contentX + iconWidth+5,contentY + ( ( index - firstVisibleRow ) * rowHeight )+1+i*8, 
							( ( index == selectedRow ) ? 0 : 1 ) );
				}
				// Unlike unit rows, the flag here depends only on the tab being 1, not on the
				// player's gold.
				UiTheme.drawCoinValue(temp.skill.getWorth(), currentTab==1, 
						left+width - 4 - scrollMargin + 2, contentY + ( ( index - firstVisibleRow ) * rowHeight ) + 1,  
						 ( ( index == selectedRow ) ? 0 : 1 ), 18 );
			}
				else if(temp.hasIndex()){
					// An empty-slot row shows text 70, an empty icon frame and "-" in the price
					// column.
					TextRenderer.drawText(Display2.texts.getString( 70),  contentX + iconWidth + 5, 
							contentY + ( ( index - firstVisibleRow ) * rowHeight )+3, ( ( index == selectedRow ) ? 0 : 1 ) );
					 Display2.graphics.drawRect(
								left + 4, contentY + ( 
										( index - firstVisibleRow ) * rowHeight ) + 2 + 4,
											  iconWidth+2 , 
											  rowHeight - 2 - 8 );
					 TextRenderer.drawText( "-",
							 left + width - 4 - scrollMargin, 
							 contentY + ( ( index - firstVisibleRow ) * rowHeight )+1, ( ( index == selectedRow ) ? 0 : 1 ), 18 );
			}
				
		}
	}

	public int getRowHeight() {
		return 18;
	}

	public final int getTabHeight() {
		// Adds 4 pixels to the text line height.
		return TextRenderer.getLineHeight() + 4;
	}
	
}
