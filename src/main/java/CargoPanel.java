/*
 * Draws and drives a two-tab cargo screen. Tab 0 lists the hold's units, each adjusted one unit at
 * a time against gold. Tab 1 lists units from EncounterGenerator that are bought through a
 * TransferHelper amount picker. setCargo wraps each Unit in a Selection, lazily loads icons and
 * refreshes the hold load kept in coins. Each input method first serves whichever modal state is
 * open (editing, cargoSelected or warning) and falls back to the inherited menu navigation only
 * when none is. Leaving edit mode, or confirming a transfer, writes the list back to the hero and
 * the current actor, then rebuilds both tabs.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CargoPanel extends EquipmentMenu
{
	/**
	 * cargoIcons is indexed by Unit.kind and sized to the catalog; arrowIcons holds three images
	 * used for unowned rows on tab 1.
	 */
	private Image[] cargoIcons, arrowIcons;
	public Unit[] cargoList;
	/**
	 * editing is the tab 0 buy/sell mode, cargoSelected means the tab 1 amount picker is open, and
	 * warning means the message box is shown.
	 */
	private boolean editing, cargoSelected, warning;
	private int coins;
	private TransferHelper transferHelper;
	private ConfirmDialog messageBox;
	private Sprite coinSprite;
	
	public CargoPanel( String[] title, String p1 )
	{
		super( title, p1 );
		this.iconWidth = 18;
		editing = false;
		cargoIcons = new Image[CargoCatalog.getItems().length];
		transferHelper = new TransferHelper();
		messageBox = new ConfirmDialog();
		// The first row sits below the title, the tab strip and the column header row, which
		// drawItems draws at contentY - rowHeight.
		this.contentY = top + 11 + tabHeight + rowHeight + 2;
	}
	
	public final void unloadImages()
	{
		super.unloadImages();
		// Everything dropped here is reloaded lazily by setCargo through its null checks;
		// coinSprite is kept.
		cargoList = null;
		cargoIcons = null;
		arrowIcons = null;
	}

	public final void setCargo( int tab, Unit[] items )
	{
		// Only tab 0 is mirrored in cargoList, and it is set even when items is null; a null list
		// then skips the rest, leaving the tab's bag unchanged.
		if( tab == 0 )
		{
			cargoList = items;
		}
		
		if( items == null )
		{
			return;
		}
		
		if( arrowIcons == null )
		{
			arrowIcons = new Image[3];

			for(int i = 0; i < arrowIcons.length; i++ )
			{
				arrowIcons[ i ] = ResourceLoader.loadImage( "/data/interface/x_" + (i + 1) + ".png" );
			}
		}
		
		if( coinSprite == null )
		{
			Image coinImg = ResourceLoader.loadImage("/data/interface/coins.png");
			// The coin strip holds five frames side by side, so each frame is a fifth of the image
			// width; drawRow picks a frame by ratio.
			coinSprite = new Sprite( coinImg, coinImg.getWidth() / 5, coinImg.getHeight() );
		}
		
		if( cargoIcons == null )
		{
			cargoIcons = new Image[CargoCatalog.getItems().length];
		}
		
		Selection[] selections = new Selection[ items.length ];
		
		for( int i = 0; i < items.length; i++ )
		{
			selections[i] = new Selection( items[i] );
			
			// Icons are cached per kind, so duplicate kinds load once; kind must stay below
			// CargoCatalog.getItems().length, the array size.
			if ( cargoIcons[items[i].kind] == null )
			{
				cargoIcons[items[i].kind] = ResourceLoader.loadImage("/data/interface/cargo_" + items[i].kind + ".png" );
			}
		}
		
		setTabBag( tab, selections );
		// coins holds the units in the hold, not the player's money; drawHeader shows it over the
		// capacity.
		coins = GameState2.getHero().itemWeight;
		updateLayout();
	}
	
	public final boolean hasOpenDialog()
	{
		// All three flags are cleared only through onSelect, so a caller sees a dialog until
		// select is pressed.
		if( editing || cargoSelected || warning )
		{
			return true;
		}
		
		return false;
	}
	
	public final void pageUp()
	{
		int i = 0;
		
		// Only in edit mode, this applies previousTab five times, each step charged and counted
		// separately; outside edit mode it does nothing.
		if( editing )
		{
			i = 0;

			for( ; i < 5; i++)
			{
				previousTab();
			}
		}
	}
	
	public final void pageDown()
	{
		int i = 0;
		
		if( editing )
		{
			i = 0;

			for( ; i < 5; i++)
			{
				nextTab();
			}
		}
	}
	
	public final void previousTab()
	{
		if(editing)
		{
			// A positive delta is credited to gold and lowers the hold load by one. moveUp and
			// moveDown are blocked while editing, so selectedRow is still the row that entered
			// edit mode.
			int delta = ( (Selection)tabData[currentTab][selectedRow] ).item.transfer(false, coins);
			if (delta > 0) coins--;

			GameState2.addGold(delta);	
			updateLayout();
		}
		else
		{
			if( cargoSelected )
			{
				// With the picker open, left and right change the transfer amount instead of
				// switching tabs.
				transferHelper.increase();
			}

			else
			{
				if( !warning )
				{
					super.previousTab();
				}
			}
		}
	}
	
	public final void nextTab()
	{
		if( editing )
		{
			// Mirror of previousTab: a negative delta is charged to gold and raises the hold load
			// by one, e.g. delta -15 takes 15 gold and moves coins from 7 to 8.
			int delta = ( (Selection)tabData[currentTab][selectedRow] ).item.transfer( true, coins );
			
			if( delta < 0 )
			{
				coins++;
			}

			GameState2.addGold(delta);	
			updateLayout();
		}
		else
		{
			if ( cargoSelected )
			{
				transferHelper.decrease();
			}

			else
			{
				if ( !warning )
				{
					super.nextTab();
				}
			}
		}
	}
	
	public final void onSelect()
	{
		// The select press that dismisses a warning is consumed and does nothing else.
		if( warning )
		{
			warning = false;
			return;
		}

		if( tabData[currentTab] == null )
		{
			return;
		}

		if( tabData[currentTab][selectedRow] == null )
		{
			return;
		}

		Unit item = ( (Selection)tabData[currentTab][selectedRow] ).item;

		if ( currentTab == 0 )
		{
			// An unowned unit whose level exceeds gold cannot start editing; the message gets the
			// shortfall, e.g. level 120 with 50 gold shows 70.
			if ( item.count == 0 && GameState2.getGold() < item.level )
			{
				messageBox.showMessage( GameState2.formatMessage( Display2.texts.getString( 85 ), "" + (item.level - GameState2.getGold() ) ) );
				warning = true;
				return;
			}
			
			// Select toggles edit mode, and the press that leaves it commits the changes.
			editing = !editing;
			
			if( !editing )
			{
				// Units are split by the collectItems flag into the hero's items and the current
				// actor's ships, then tab 0 is rebuilt as their merge, replacing cargoList with
				// fresh data.
				GameState2.getHero().resetItems( Unit.collectItems( cargoList, true ) );
				GameState2.getCurrentActor().ships = Unit.collectItems( cargoList, false );
				setCargo(0, Unit.merge(GameState2.getHero().items, GameState2.getCurrentActor().ships));
				setCargo( 1, EncounterGenerator.getSortedItems() );
				updateLayout();
			}
		}

		else
		{
			if( cargoSelected )
			{
				if( transferHelper.isActive() )
				{
					// An inactive picker or a zero amount charges nothing; the picker just closes
					// below.
					if( transferHelper.amount > 0 )
					{
						GameState2.addGold( -transferHelper.amount );
						// These reads of tabData must come before setCargo(1) replaces the tab's
						// rows.
						cargoList = Unit.consume(((Selection)this.tabData[this.currentTab][this.selectedRow]).item, cargoList, transferHelper.amount);
                        GameState2.markVisited(((Selection)this.tabData[this.currentTab][this.selectedRow]).item.kind);
						GameState2.getHero().resetItems(Unit.collectItems(cargoList, true));
						GameState2.getCurrentActor().ships = Unit.collectItems(cargoList, false);
						GameState2.updateUnitLevels();
						setCargo(0, Unit.merge(GameState2.getHero().items, GameState2.getCurrentActor().ships));
						setCargo(1, EncounterGenerator.getSortedItems());
						updateLayout();
					}
				}

				// The picker closes on every confirm path, whether or not anything was bought.
				cargoSelected = false;
			}

			else
			{
				// Only units with a nonzero count can open the picker.
				if ( item.count > 0 )
				{
					cargoSelected = true;
					transferHelper.start( item );
				}
			}
		}
	}
	
	public final void moveUp()
	{
		// Row navigation is locked during every modal state.
		if( !editing && !warning && !cargoSelected )
		{
			super.moveUp();
		}
	}
	
	public final void moveDown()
	{
		if( !editing && !warning && !cargoSelected )
		{
			super.moveDown();
		}
	}
	
	public final void drawHeader()
	{
		// The fill is midColor except while editing at or above capacity, where it alternates
		// between midColor and highlightColor as isBlinkOn changes.
		if( ( editing && coins >= GameState2.getHero().getCapacity() && UiTheme.isBlinkOn() ) || ( !editing || coins < GameState2.getHero().getCapacity() ) )
		{
			Display2.graphics.setColor( UiTheme.midColor );
		}

		else
		{
			Display2.graphics.setColor( UiTheme.highlightColor );
		}

		Display2.graphics.fillRect( left + 4, top + height - 14,
				width - 8, 10 );
		Display2.graphics.setColor( UiTheme.highlightColor );
		Display2.graphics.drawRect( left + 4, top + height - 14, width -  8, 10 );
		// The label reads text 60, a colon, then load over capacity, e.g. 12/20.
		infoText = Display2.texts.getString( 60 )+":"+ coins + "/" + GameState2.getHero().getCapacity();
		TextRenderer.drawText( infoText, Display2.screenWidth / 2, top + height - 14, 0, 24 );
	}
	
	public final void render()
	{
		super.render();
				
		// The load bar belongs to tab 0 only; the picker and message box draw over the list.
		if( currentTab==0 )
		{
			drawHeader();
		}
		
		if( cargoSelected )
		{
			transferHelper.draw();
		}
		
		if(warning)
		{
			messageBox.draw();
		}
	}
	
	public final void drawItems()
	{
		if( tabData[currentTab] == null )
		{
			return;
		}
		
		Display2.graphics.setColor( UiTheme.highlightColor );
		Display2.graphics.drawRect( left + 4, contentY - rowHeight + 2, width -
				5 - 3, rowHeight - 2 );
		TextRenderer.drawText( currentTab == 0 ? Display2.texts.getString( 47 ) :
			Display2.texts.getString( 268 ), contentX + 3, contentY - rowHeight + 5, 0 );
		TextRenderer.drawText( currentTab == 0 ? Display2.texts.getString( 79 ) : "", left + width -
				4 - 2, contentY - rowHeight + 5, 0, 18 );
		
		Object rowData;
		
		// Rows run from firstVisibleRow through firstVisibleRow + lastVisibleRow, e.g. 3 and 4
		// draw rows 3 to 7, stopping early at the first null entry.
		for( int row = firstVisibleRow; row < tabData[currentTab].length &&
			tabData[currentTab][row] != null && row < firstVisibleRow +
			lastVisibleRow + 1; row++ )
		{
			rowData = null;
									
			if(row == selectedRow)
			{
				// The selected row is highlighted as separate blocks behind the left count column,
				// the icon and the name.
				Display2.graphics.fillRect( left + 4, contentY + (row - firstVisibleRow) * rowHeight + 2, 23,
						rowHeight - 1 );
				Display2.graphics.fillRect( contentX + 22 + 2, contentY + 
						( row - firstVisibleRow ) * rowHeight + 2, iconWidth +
						2,  rowHeight - 1 );
				
				// On tab 0 the name strip stops short of a 22-pixel right column that holds the
				// owned count; tab 1 has no such column, so its strip is wider.
				if(currentTab==0)
					Display2.graphics.fillRect( contentX + 22 + 2 + iconWidth + 3,
							contentY + ( row - firstVisibleRow ) * rowHeight + 2,
							width - contentX - 
							iconWidth - 22 - 22 - 3 - 3 - 3 - scrollMargin,  rowHeight - 1 );
				else Display2.graphics.fillRect( contentX + 22 + 2 + iconWidth + 3,
						contentY + ( row - firstVisibleRow ) * rowHeight + 2,
						width - contentX - 
						iconWidth - 22 + 3 - 9 - scrollMargin,  rowHeight - 1 );
				
				if(currentTab==0) Display2.graphics.fillRect( left + width - scrollMargin - 4 - 22, 
						contentY + ( row - firstVisibleRow ) * rowHeight + 2, 23, 
						rowHeight - 1 );
			}
			
			drawRow( tabData[currentTab][row], row );
		}
	}
	
	public final void drawRow( Object row, int selection )
	{
		Unit item = ( (Selection)row ).item;
		Display2.graphics.drawImage( cargoIcons[item.kind], contentX + 22 + 3,
				contentY + ( selection - firstVisibleRow ) * rowHeight + 3, 0 );
		// The left column shows pending on tab 0 and the available count on tab 1, in the
		// unselected style unless this row is selected.
		TextRenderer.drawText( currentTab == 0 ? ( item.pending +
				"t" ) : ( item.count + " X" ), contentX + 22,
				contentY + ( selection - firstVisibleRow ) * rowHeight + 1,
				selectedRow==selection? 0 : 1, 18 );
		// The name gets 25 extra pixels on tab 1, where no right column takes the space.
		UiTheme.drawText( Display2.texts.getString( Constants.pairsB[item.kind][0] ) + " ", contentX + 22 + iconWidth + 6, contentY +
				( selection - firstVisibleRow ) * rowHeight + 1, width - contentX - iconWidth - 22 - 22 - 3 - 3 - 3 - scrollMargin + ( currentTab==1 ? 25 : 2 ),
                        selectedRow==selection? 0 : 1 );

		if( currentTab == 0)
		{
			// If an unowned unit costs more than current gold, drawCoinValue draws its price
			// instead of the plain level and coin.
			if( item.count == 0 && item.level > GameState2.getGold() )
			{
				UiTheme.drawCoinValue( item.level, item.count == 0,
						contentX + 22 + iconWidth + 6, contentY + ( selection - firstVisibleRow ) * rowHeight + 1 + 8, 0, 0 );
			}
			else
			{
				TextRenderer.drawText( item.level + "" , contentX + 22 +
					iconWidth + 6 , contentY + ( selection - firstVisibleRow ) * rowHeight + 1 + 8, 0, 0 );
				// The frame is the ratio scaled over the frame range and truncated, e.g. ratio 0.5
				// with five frames gives (int)(0.5 * 4) = 2.
				coinSprite.setFrame( (int)( item.getRatio() * (coinSprite.getRawFrameCount() - 1.0F) ) );
				coinSprite.setPosition( TextRenderer.stringWidth( item.level + " " ) + contentX + 22 +
					iconWidth + 6, contentY + ( selection - firstVisibleRow ) * rowHeight + 1 + 8 + 2 );
				coinSprite.paint( Display2.graphics );
			}
			TextRenderer.drawText( item.count + "t", left + width - 4 - scrollMargin - 22 + 1, 
					contentY + ( selection - firstVisibleRow ) * rowHeight + 1, selectedRow==selection? 0 : 1 );
			// The arrows blink on the row being edited to show that left and right change its
			// count.
			if(editing && selection==selectedRow && UiTheme.isBlinkOn())
			{
				TextRenderer.drawText( "<", contentX + 22, contentY +
						( selection - firstVisibleRow ) * rowHeight + 1 + 8, 0, 18 );
				TextRenderer.drawText( ">", left + width - 4 - scrollMargin - 22 + 1, 
						contentY + ( selection - firstVisibleRow ) * rowHeight + 1 + 8, 0 );
			}
 		}
		
		else
		{
			if( item.count == 0 )
			{
				int time = item.timer;
				// Unowned units show an arrow chosen by timer: 1 gives arrowIcons[1], a value
				// equal to ids.length gives arrowIcons[0], and anything else gives arrowIcons[2];
				// when ids.length is 1, the first test wins.
				Display2.graphics.drawImage( time == 1 ? arrowIcons[1] : ( time == item.ids.length ? arrowIcons[0] : arrowIcons[2] ), contentX + 22 + 3, contentY + 
						( selection - firstVisibleRow ) * rowHeight + 3, 0 );
			}
		}
	}
}
